/*
 * Lets screen-level tests run against one object that plays the system's part. The constructor
 * queues AsyncTask work instead of running it, clears the shared cache entry and registers binders
 * for AudioService and AudioCacheService. service() builds each service class once and reuses it
 * for binds and starts alike. settle() alternates main-looper idling, delivery of queued start
 * intents and one background task until a full pass finds nothing to do. pass() puts elapsed time
 * between two settles, and close() destroys every service service() built.
 */
package com.Tortera.malay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

import media.MediaServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What Android and the device do for a screen under Robolectric: the launcher's intent, the
 * services the screen binds and starts (created once, as the system keeps them), the background
 * threads of its tasks, and the decoder's media info for its tracks.
 */
final class Host {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per class, filled lazily by service(); offerBinding and deliver both go through
     * it, so a bind and a start reach the same object.
     */
    private final Map<Class<?>, Service> services = new HashMap<>();
    /**
     * FIFO queue of AsyncTask bodies; settle polls one per pass, so the main looper is idled
     * between tasks.
     */
    private final ArrayDeque<Runnable> background = new ArrayDeque<>();
    // Robolectric lists every bind among the started services too; these intents are only bound
    private final List<Intent.FilterComparison> bindOnly = new ArrayList<>();
    private int startId;

    Host() {
        // AsyncTasks run when settle() says so, so a test can act while one is still pending
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // The cache's maps are static: a fresh app starts without the records of earlier tests
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        // Robolectric connects a bind only to a binder offered for the bind's intent
        bindOnly.add(new Intent.FilterComparison(offerBinding(AudioService.class, AudioService.ACTION_START)));
        // ACTION_PLAY gets a binder but stays out of bindOnly, so a start sent with that intent is
        // still delivered to the service.
        offerBinding(AudioService.class, AudioService.ACTION_PLAY);
        bindOnly.add(new Intent.FilterComparison(offerBinding(AudioCacheService.class, null)));
    }

    /**
     * Creating the service through service() and calling onBind now means the binder exists before
     * any screen binds; the intent is returned so it can be matched later in deliver.
     */
    private Intent offerBinding(Class<? extends Service> type, String action) {
        Intent intent = new Intent(action, null, app, type);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(app, type), service(type).onBind(intent));
        return intent;
    }

    <T extends Service> T service(Class<T> type) {
        Service service = services.get(type);
        if (service == null) {
            service = Robolectric.buildService(type).create().get();
            services.put(type, service);
        }
        // type.cast fails with ClassCastException if the map ever held another class under this
        // key.
        return type.cast(service);
    }

    /** Ends the services it made, as the system does when the app goes, so none hears a later test. */
    void close() {
        // Bound services made in the constructor are included, since they were built through
        // service() too.
        for (Service service : services.values())
            service.onDestroy();
    }

    /**
     * Starts a media stand-in of the test's own on a free port and routes the sample addresses,
     * http://localhost:8000/..., to it, as a proxy would: no test needs port 8000 itself, which
     * another program may hold. Once the server stops, those addresses refuse connections.
     */
    static MediaServer startSampleServer() throws IOException {
        MediaServer media = MediaServer.start(0);
        Proxy to = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), media.port()));
        // The selector is installed for the whole JVM and nothing here resets it, so it applies to
        // every later connection, in this test and after.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return List.of("localhost".equals(uri.getHost()) && uri.getPort() == 8000 ? to : Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        return media;
    }

    /** The intent the launcher sends for the screen's launcher entry. */
    Intent launcherIntent(String screen) {
        // setPackage restricts the query to this app's activities.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        for (ResolveInfo entry : app.getPackageManager().queryIntentActivities(main, 0)) {
            // A screen name such as "Foo" must match the activity "<package>.Foo" exactly; nested
            // or other-package names are not found.
            if (entry.activityInfo.name.equals(app.getPackageName() + "." + screen))
                return Intent.makeMainActivity(new ComponentName(app, entry.activityInfo.name))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        }
        throw new IllegalArgumentException("no launcher entry for " + screen);
    }

    /**
     * Lets the decoder play the screen's tracks, each lasting millis: assets by their file range,
     * the others by their address, a podcast's episodes as its feed lists them.
     */
    void registerTracks(String screen, int millis) throws Exception {
        Resources res = app.getResources();
        String pkg = app.getPackageName();
        // Resource ids are found by name, for example "Foo_track_files"; a missing array gives id
        // 0.
        Playlist list = new Playlist.PlaylistBuilder(screen + "/tracks", screen).fromResources(app,
                res.getIdentifier(screen + "_track_files", "array", pkg),
                res.getIdentifier(screen + "_track_titles", "array", pkg),
                res.getIdentifier(screen + "_track_descriptions", "array", pkg),
                res.getIdentifier(screen + "_track_types", "array", pkg)).build();
        // A null list registers nothing.
        for (int i = 0; list != null && i < list.size(); i++) {
            AudioItem item = list.getItem(i);
            DataSource source;
            if (item.isAsset()) {
                // Assets are keyed by the file descriptor's range, so the same folder/uri path
                // used at play time must be opened here.
                try (AssetFileDescriptor asset = app.getAssets().openFd(list.folder + "/" + item.uri)) {
                    source = DataSource.toDataSource(asset);
                }
            }
            else
                source = DataSource.toDataSource(item.uri);
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(millis, 0));
        }
    }

    /** Runs the main looper, the started services and the background tasks until all are idle. */
    void settle() throws Exception {
        boolean busy = true;
        while (busy) {
            // Idling first lets posted work queue the starts and tasks the inner steps then
            // handle.
            shadowOf(Looper.getMainLooper()).idle();
            // The loop ends only after a pass in which no start was delivered and no task was run.
            busy = false;
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                deliver(started);
                busy = true;
            }
            if (!background.isEmpty()) {
                // One task per pass, so results a task posts to the main looper are handled before
                // the next task starts.
                background.poll().run();
                busy = true;
            }
        }
    }

    /** Settles, lets time pass on the main looper (tracks play on), and settles again. */
    void pass(long millis) throws Exception {
        settle();
        // Playback advances only on looper time, so a track of millis length ends within this
        // step; the second settle then handles what the end started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        settle();
    }

    @SuppressWarnings("unchecked")
    private void deliver(Intent intent) throws Exception {
        Class<?> type = Class.forName(intent.getComponent().getClassName());
        // FilterComparison matches action, data, type, class, package, component and categories
        // but not extras, so starts that are really bind records are skipped.
        if (bindOnly.contains(new Intent.FilterComparison(intent)))
            return;
        if (IntentService.class.isAssignableFrom(type)) {
            // Its worker thread handles each intent in turn
            Robolectric.buildIntentService((Class<? extends IntentService>) type, intent).create().handleIntent().destroy();
        }
        else
            service((Class<? extends Service>) type).onStartCommand(intent, 0, ++startId);
    }
}
