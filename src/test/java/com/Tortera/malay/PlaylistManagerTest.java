/*
 * Runs each screen's playlist-manager IntentService under Robolectric, one intent at a time, and
 * records in heard the status strings the manager writes to its preference file and the broadcasts
 * it sends through LocalBroadcastManager. listen must be called before the first intent so both
 * sources are hooked up. handle then builds, runs and destroys one service per intent and idles
 * the main looper, so queued broadcasts arrive before the assertions. The tests cover round trips
 * of LOAD, EXPAND with save and reload, a stale file, cancellation during and before expansion, a
 * missing feed, and a hand-off to AudioService.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Supplier;

import media.MediaServer;

/**
 * The managers driven by the intents their screens send: statuses as stored in the preference file
 * and broadcasts, in the order heard. The screens' remote tracks are on the media stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key starts with this prefix; the receiver strips it so heard shows bare keys
     * such as FILENAME and PLAYLIST_ID.
     */
    private static final String EXTRA = "com.Tortera.malay.PlaylistManager.extra.";

    private final Context context = RuntimeEnvironment.getApplication();
    private final List<String> heard = new ArrayList<>();
    private SharedPreferences statusFile; // held: preference listeners are weakly referenced
    /**
     * Records the new value of whichever key changed, so statuses enter heard in the order they
     * were written; a removed key adds null.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> heard.add(prefs.getString(key, null));
    /**
     * Set by listen and unregistered after each test.
     */
    private BroadcastReceiver receiver;

    // LocalBroadcastManager's one instance outlives the test: its receiver must not hear later tests
    @After
    public void stopListening() {
        // Null when a test never calls listen, as in aFreshLoadGivesThePlayerTheListItWaitsFor.
        if (receiver != null)
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver);
    }

    /**
     * Each manager is driven through its own static setter, load-intent factory and getter,
     * because their names differ from one manager to the next.
     */
    @Test
    public void manager228RoundTrip() throws Exception {
        roundTrip(Audio496228_PlaylistManager.class, "28", Audio496228_PlaylistManager::setCurrentPlaylist,
                Audio496228_PlaylistManager::createLoadIntent, Audio496228_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager233RoundTrip() throws Exception {
        roundTrip(Audio496233_PlaylistManager.class, "33", Audio496233_PlaylistManager::setLoadedPlaylist,
                Audio496233_PlaylistManager::createLoadIntent, Audio496233_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager235RoundTrip() throws Exception {
        roundTrip(Audio496235_PlaylistManager.class, "35", Audio496235_PlaylistManager::setSharedPlaylist,
                Audio496235_PlaylistManager::createLoadIntent, Audio496235_PlaylistManager::getSharedPlaylist);
    }

    @Test
    public void manager240RoundTrip() throws Exception {
        roundTrip(Audio496240_PlaylistManager.class, "40", Audio496240_PlaylistManager::setCurrentPlaylist,
                Audio496240_PlaylistManager::createLoadIntent, Audio496240_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager243RoundTrip() throws Exception {
        roundTrip(Audio496243_PlaylistManager.class, "43", Audio496243_PlaylistManager::setLoadedPlaylist,
                Audio496243_PlaylistManager::createLoadIntent, Audio496243_PlaylistManager::getLoadedPlaylist);
    }

    @Test
    public void manager245RoundTrip() throws Exception {
        roundTrip(Audio496245_PlaylistManager.class, "45", Audio496245_PlaylistManager::setCurrentPlaylist,
                Audio496245_PlaylistManager::createLoadIntent, Audio496245_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager247RoundTrip() throws Exception {
        roundTrip(Audio496247_PlaylistManager.class, "47", Audio496247_PlaylistManager::setCurrentPlaylist,
                Audio496247_PlaylistManager::createLoadIntent, Audio496247_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void manager251RoundTrip() throws Exception {
        // This manager's load-intent factory is newLoadIntent rather than createLoadIntent.
        roundTrip(Audio496251_PlaylistManager.class, "51", Audio496251_PlaylistManager::setCurrentPlaylist,
                Audio496251_PlaylistManager::newLoadIntent, Audio496251_PlaylistManager::getCurrentPlaylist);
    }

    @Test
    public void staleFileIsNotLoaded() throws Exception {
        // Listening starts before the SAVE so that its SAVING and SAVED statuses also appear in
        // heard.
        listen("45");
        // The screen's onStop save, then the file's tracks are made two days old
        Audio496245_PlaylistManager.setCurrentPlaylist(seed("45"));
        handle(Audio496245_PlaylistManager.class, intent("45", "SAVE"));
        // getFileStreamPath resolves the name in the app's private files directory, which is where
        // the SAVE just wrote it.
        File file = context.getFileStreamPath(file("45"));
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Two days against the one-day MAX_AGE of the LOAD below: 172 800 000 ms old versus 86 400
        // 000 allowed, so the load must report STALE and not load the file.
        json.put("timestamp", System.currentTimeMillis() - 2 * DateUtils.DAY_IN_MILLIS);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));

        handle(Audio496245_PlaylistManager.class, load("45", DateUtils.DAY_IN_MILLIS));

        // Each intent's statuses come before its broadcasts, and the NOT_LOADED broadcast carries
        // the reason in STATUS.
        assertEquals(Arrays.asList("SAVING", "SAVED", "PLAYLIST_SAVED {FILENAME=Audio496245_playlist.json}",
                "LOADING", "STALE", "PLAYLIST_NOT_LOADED {FILENAME=Audio496245_playlist.json, STATUS=STALE}"), heard);
    }

    @Test
    public void aFreshLoadGivesThePlayerTheListItWaitsFor() {
        // The service is only created here; it is started below by a direct onStartCommand call.
        AudioService player = Robolectric.buildService(AudioService.class).create().get();
        // The 28 screen's real tracks, with the seed's id copied over so that the saved file and
        // the PLAY intent both name the same list.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context).fromResources(context,
                array("28", "files"), array("28", "titles"), array("28", "descriptions"), array("28", "types"));
        builder.id = seed("28").id;
        Audio496228_PlaylistManager.setCurrentPlaylist(builder.build());
        handle(Audio496228_PlaylistManager.class, intent("28", "SAVE"));
        // PLAY arrives before the list is loaded, so the player is left waiting for that id;
        // assertSame then requires the load to hand the player the manager's own instance.
        player.onStartCommand(new Intent(AudioService.ACTION_PLAY).putExtra(AudioService.EXTRA_PLAYLIST_ID, builder.id), 0, 1);

        // Uses the manager's own load intent, which carries no MAX_AGE extra.
        handle(Audio496228_PlaylistManager.class, Audio496228_PlaylistManager.createLoadIntent(context, file("28")));

        assertSame(Audio496228_PlaylistManager.getCurrentPlaylist(), player.getPlaylist());
        // Left alive, it would still wait for the list when a later test's manager loads it
        player.onDestroy();
    }

    @Test
    public void cancelWhileExpanding() throws Exception {
        listen("45");
        Audio496245_PlaylistManager.setCurrentPlaylist(seed("45"));
        // Only created: handleIntent runs the EXPAND later on this thread while the screen thread
        // calls onStartCommand with CANCEL on the same instance.
        IntentServiceController<Feed245> manager = Robolectric.buildIntentService(Feed245.class, expand("45")).create();

        // A feed server that answers nothing keeps the expansion waiting for the reply until the
        // CANCEL. HttpURLConnection is not made to be disconnected while it sets up or sends its
        // request, so the CANCEL comes once the request is in and the worker reads the reply.
        Thread worker = Thread.currentThread();
        // Port 0 lets the system choose a free port; the socket accepts the one connection but
        // never writes a reply.
        try (ServerSocket feed = new ServerSocket(0)) {
            // accept gives up after 20 s, so a manager that never connects ends the screen thread
            // with an exception instead of hanging the join.
            feed.setSoTimeout(20000);
            // Feed245 writes this URL into the podcast entry, so the expansion connects to the
            // socket above.
            Feed245.url = "http://localhost:" + feed.getLocalPort() + "/podcast.xml";
            Thread screen = new Thread(() -> {
                try (Socket reading = feed.accept()) {
                    BufferedReader request = new BufferedReader(new InputStreamReader(reading.getInputStream(), "UTF-8"));
                    // Reads header lines up to the blank line that ends the request, so the reply
                    // wait starts only once the whole request is in.
                    while (!request.readLine().isEmpty())
                        ;
                    // Polls the worker's stack once a millisecond, up to 10000 times, for a frame
                    // named parseHTTP; if none appears, the CANCEL is sent anyway after about ten
                    // seconds.
                    for (int wait = 0; wait < 10000 && Arrays.stream(worker.getStackTrace())
                            .noneMatch(frame -> frame.getMethodName().equals("parseHTTP")); wait++)
                        Thread.sleep(1);
                    // The EXPAND had startId 1, so this is 2. The manager must act on CANCEL in
                    // onStartCommand itself, because its worker is still inside the EXPAND.
                    manager.get().onStartCommand(intent("45", "CANCEL"), 0, 2);
                }
                catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
                catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            });
            screen.start();
            // Runs the EXPAND on this thread, the one the screen thread watches; it returns once
            // the CANCEL ends the wait for the reply.
            manager.handleIntent();
            // Joining before the try block closes the server socket keeps the connection open
            // until the screen thread has sent its CANCEL.
            screen.join();
        }
        // Delivers the broadcasts queued during the expansion; handleIntent alone does not run the
        // main looper.
        shadowOf(Looper.getMainLooper()).idle();

        // No SAVING appears although the EXPAND asked to save: the cancelled expansion never
        // reaches it.
        assertEquals(Arrays.asList("EXPANDING", "CANCELLED_EXPANDING",
                "ERROR {PLAYLIST_ID=Audio496245/playlist_931418_787860_496245, STATUS=CANCELLED_EXPANDING}"), heard);
    }

    @Test
    public void cancelBeforeExpanding() {
        listen("40");
        Audio496240_PlaylistManager.setCurrentPlaylist(seed("40"));
        IntentServiceController<Audio496240_PlaylistManager> manager =
                Robolectric.buildIntentService(Audio496240_PlaylistManager.class, expand("40")).create();
        // The CANCEL reaches the instance before its EXPAND is handled, yet the expected list
        // still shows EXPANDING before the cancellation.
        manager.get().onStartCommand(intent("40", "CANCEL"), 0, 1);
        manager.handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("EXPANDING", "CANCELLED_EXPANDING",
                "ERROR {PLAYLIST_ID=Audio496240/playlist_931418_787860_496240, STATUS=CANCELLED_EXPANDING}"), heard);
    }

    @Test
    public void missingFeedIsAnExpandingError() throws Exception {
        listen("45");
        Audio496245_PlaylistManager.setCurrentPlaylist(seed("45"));
        // Port 0 picks a free port, and missing.xml is a path the test expects the server to fail,
        // giving ERROR_EXPANDING.
        MediaServer media = MediaServer.start(0);
        Feed245.url = "http://localhost:" + media.port() + "/missing.xml";
        // Stopping in finally keeps the server from outliving a failed handle.
        try {
            handle(Feed245.class, expand("45"));
        }
        finally {
            media.stop();
        }

        assertEquals(Arrays.asList("EXPANDING", "ERROR_EXPANDING",
                "ERROR {PLAYLIST_ID=Audio496245/playlist_931418_787860_496245, STATUS=ERROR_EXPANDING}"), heard);
    }

    /** The 245 manager with its podcast entry's feed at url, a server of the test's own. */
    public static class Feed245 extends Audio496245_PlaylistManager {
        /**
         * Static because Robolectric builds the service from the class, so no instance exists to
         * set it on; each test assigns it before handling a Feed245 intent.
         */
        static String url;

        @Override
        public Resources getResources() {
            Resources resources = super.getResources();
            // A new Resources over the same assets, metrics and configuration, so only
            // getStringArray behaves differently.
            return new Resources(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration()) {
                @Override
                public String[] getStringArray(int id) {
                    String[] items = super.getStringArray(id);
                    // Every array passes through here; only items holding the fixed podcast URL
                    // change, and all other items are returned unchanged.
                    for (int i = 0; i < items.length; i++)
                        items[i] = items[i].replace("http://localhost:8000/podcast.xml", url);
                    return items;
                }
            };
        }
    }

    /**
     * LOAD of a missing file, EXPAND of the screen's list with SAVE_AFTER_EXPANDING, then the
     * manager's own load intent finds the saved list.
     */
    private void roundTrip(Class<? extends IntentService> manager, String nn, Consumer<Playlist> setPlaylist,
                           BiFunction<Context, String, Intent> loadIntent, Supplier<Playlist> playlist)
            throws Exception {
        String file = file(nn), id = seed(nn).id;
        listen(nn);
        // A podcast entry's feed is on the sample server
        MediaServer media = Playlist.isExpandable(context, array(nn, "types"), array(nn, "files"))
                ? Host.startSampleServer() : null;
        try {
            // A one-day MAX_AGE, but no file exists yet, so the expected statuses start LOADING,
            // NOT_FOUND.
            handle(manager, load(nn, DateUtils.DAY_IN_MILLIS));
            // The seed carries only id and owner; the EXPAND fills its tracks from the resource
            // arrays and, with SAVE_AFTER_EXPANDING, writes the file the next load reads.
            setPlaylist.accept(seed(nn));
            handle(manager, expand(nn));
            // Kept before the reload so that the reloaded list's URIs can be compared with it.
            Playlist expanded = playlist.get();
            handle(manager, loadIntent.apply(context, file));

            assertEquals(Arrays.asList("LOADING", "NOT_FOUND",
                    "PLAYLIST_NOT_LOADED {FILENAME=" + file + ", STATUS=NOT_FOUND}",
                    "EXPANDING", "EXPANDED", "SAVING", "SAVED",
                    "PLAYLIST_EXPANDED {PLAYLIST_ID=" + id + "}", "PLAYLIST_SAVED {FILENAME=" + file + "}",
                    "LOADING", "FRESH", "PLAYLIST_LOADED {FILENAME=" + file + ", PLAYLIST_ID=" + id + "}"), heard);
            assertEquals(uris(expanded), uris(playlist.get()));
            // A podcast entry becomes the feed's three episodes
            assertEquals(context.getResources().getStringArray(array(nn, "files")).length
                    + (Playlist.isExpandable(context, array(nn, "types"), array(nn, "files")) ? 2 : 0),
                    expanded.size());
        }
        finally {
            // Null when the screen has no podcast entry and no server was started.
            if (media != null)
                media.stop();
        }
    }

    // The seed the screen hands over before EXPAND or SAVE
    private Playlist seed(String nn) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // For 45 this gives Audio496245/playlist_931418_787860_496245, the PLAYLIST_ID the ERROR
        // broadcasts are expected to carry.
        builder.id = "Audio4962" + nn + "/playlist_931418_787860_4962" + nn;
        builder.ownerClassName = "com.Tortera.malay.Audio4962" + nn;
        return builder.build();
    }

    private static String file(String nn) {
        // For 45 this gives Audio496245_playlist.json.
        return "Audio4962" + nn + "_playlist.json";
    }

    private int array(String nn, String name) {
        // Looks the array up by name at run time so one helper serves every screen; getIdentifier
        // returns 0 when no such array exists.
        return context.getResources().getIdentifier("Audio4962" + nn + "_track_" + name, "array",
                context.getPackageName());
    }

    private Intent intent(String nn, String action) {
        // The action and the explicit class are both built from nn, and every intent carries the
        // FILENAME extra.
        Intent intent = new Intent("com.Tortera.malay.Audio4962" + nn + ".PlaylistManager.action." + action);
        intent.setClassName(context, "com.Tortera.malay.Audio4962" + nn + "_PlaylistManager");
        return intent.putExtra(EXTRA + "FILENAME", file(nn));
    }

    private Intent load(String nn, long maxAge) {
        // MAX_AGE is put as a long, so the manager must read it as a long.
        return intent(nn, "LOAD").putExtra(EXTRA + "MAX_AGE_MILLISECS", maxAge);
    }

    private Intent expand(String nn) {
        // Resource ids, not the arrays themselves, are sent; the manager reads the arrays through
        // its own getResources, which is what lets Feed245 rewrite the feed URL.
        return intent(nn, "EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", array(nn, "files"))
                .putExtra(EXTRA + "TITLES_RES_ID", array(nn, "titles"))
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", array(nn, "descriptions"))
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", array(nn, "types"))
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    // One service instance an intent, as startService gives when the last one has stopped
    private void handle(Class<? extends IntentService> manager, Intent intent) {
        // Destroying after the one intent means the next handle gets a fresh instance; idling then
        // delivers that intent's broadcasts.
        Robolectric.buildIntentService(manager, intent).create().handleIntent().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Hears the manager's stored status and its broadcasts, with their extras
    private void listen(String nn) {
        String prefix = "com.Tortera.malay.Audio4962" + nn + ".PlaylistManager.";
        // The prefix without its trailing dot names the preference file the manager writes its
        // statuses to.
        statusFile = context.getSharedPreferences(prefix.substring(0, prefix.length() - 1), Context.MODE_PRIVATE);
        statusFile.registerOnSharedPreferenceChangeListener(statusListener);

        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                "PLAYLIST_SAVED", "ERROR"})
            filter.addAction(prefix + "broadcast." + name);
        // Without this category the filter would not match broadcasts that carry CATEGORY_DEFAULT,
        // because an IntentFilter rejects any intent whose categories it does not list.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent broadcast) {
                // A TreeMap sorts the keys, so FILENAME comes before PLAYLIST_ID and STATUS,
                // matching the order in the expected strings.
                TreeMap<String, Object> extras = new TreeMap<>();
                for (String key : broadcast.getExtras().keySet())
                    extras.put(key.substring(EXTRA.length()), broadcast.getExtras().get(key));
                // For example, an action ending in broadcast.PLAYLIST_SAVED with a FILENAME extra
                // is recorded as PLAYLIST_SAVED {FILENAME=Audio496245_playlist.json}.
                heard.add(broadcast.getAction().substring(prefix.length() + "broadcast.".length()) + " " + extras);
            }
        };
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, filter);
    }

    /**
     * Collects each track's URI in index order, so two lists compare equal only if their tracks
     * are in the same order.
     */
    private static List<String> uris(Playlist playlist) {
        List<String> uris = new ArrayList<>();
        for (int i = 0; i < playlist.size(); i++)
            uris.add(playlist.getUri(i));
        return uris;
    }
}
