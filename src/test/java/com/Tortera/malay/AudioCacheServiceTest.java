/*
 * Tests AudioCacheService under Robolectric against a MediaServer on a free local port. Each test
 * binds the service the way a screen does and requests a download by URL. It then pumps started
 * services and the main looper until the expected cache state or local broadcast appears. The
 * fixture records ERROR, DELETED and SAVED broadcasts in arrival order and keeps every controller
 * it builds so tearDown can destroy them. It also resets the shared cache file's static entry
 * before each test. Assertions check the files on disk, the cache's records and that no download
 * notification is left.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import media.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, plus "bound" for the controller bindCache builds; tearDown
     * destroys every value, so a test that removes one must destroy it itself.
     */
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Filled on the main looper by recorder and read by the await predicates, so a broadcast is
     * only seen after the looper has been idled.
     */
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };
    private MediaServer server;
    /**
     * Pre-incremented before each startCommand, so every delivery in a test gets a distinct id
     * starting at 1.
     */
    private int startId;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port; url() reads it back through server.port().
        server = MediaServer.start(0);
        // Mounted storage is the default state here; refusedDownloadLeavesNoNotification switches
        // it to read-only to make the cache refuse.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Puts null for the shared cache file's entry, as the restart step does, so a test does
        // not begin with a map an earlier test left in the static store.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        IntentFilter filter = new IntentFilter("com.Tortera.malay.AudioCache.broadcast.ERROR");
        filter.addAction("com.Tortera.malay.AudioCache.broadcast.DELETED");
        filter.addAction("com.Tortera.malay.AudioCacheSaver.broadcast.SAVED");
        // A filter lacking CATEGORY_DEFAULT would not match broadcasts that carry it, while
        // broadcasts without categories match either way.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        // LocalBroadcastManager's instance is shared across tests, so the receiver must go before
        // the list it writes to is discarded.
        LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
        for (ServiceController<? extends Service> service : services.values()) {
            service.destroy();
        }
        server.stop();
    }

    private String url(String name) {
        return "http://localhost:" + server.port() + "/" + name;
    }

    // The host's part: Robolectric runs no started service by itself, so each is run here, one instance a class.
    private void runStartedServices() throws Exception {
        // getNextStartedService removes each intent it returns, so the loop drains the queue,
        // including starts made by the commands it runs.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            String name = intent.getComponent().getClassName();
            if (!services.containsKey(name)) {
                services.put(name, Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create());
            }
            services.get(name).withIntent(intent).startCommand(0, ++startId);
        }
    }

    /**
     * At most 500 rounds, each with a 10 ms real sleep so download threads can progress and 100 ms
     * of looper time, about 5 s real; the condition is checked before each round and asserted once
     * more so a timeout fails the test.
     */
    private void await(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            runStartedServices();
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertTrue(done.getAsBoolean());
    }

    // As a screen binds it: the service from the binder, then the shared and the screen's own cache file.
    private AudioCacheService bindCache() throws Exception {
        // Only create() is run; the bound service is never given a start command here, matching a
        // service that exists only because a screen bound it.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
        services.put("bound", controller);
        AudioCacheService cache = (AudioCacheService) ((ServiceBinder<?>) controller.get().onBind(new Intent())).serviceRef.get();
        cache.selectFile("audio_cache.dat");
        cache.loadAndMerge("Audio496228_cache.dat");
        // Loading may queue service starts; waiting until the queue is empty lets them run before
        // the test begins.
        await(() -> shadowOf(app).peekNextStartedService() == null);
        return cache;
    }

    private void assertNoDownloadNotification() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Looked up by the notification id the service uses, so any other notification does not
        // affect the check.
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadEndsStoredPlaysAndIsReadBackAfterRestart() throws Exception {
        AudioCacheService cache = bindCache();
        Intent play = new Intent("test.AUTOPLAY");
        assertTrue(cache.startDownload(url("tone1.wav"), false, true, PendingIntent.getBroadcast(app, 1, play, 0)));
        await(() -> cache.isCached(url("tone1.wav")));
        File file = new File(cache.getFilePath(url("tone1.wav")));
        assertEquals(new File("stubs/media/files/tone1.wav").length(), file.length());
        // Index 0 means the PendingIntent passed to startDownload was the first broadcast the
        // application sent.
        assertEquals("test.AUTOPLAY", shadowOf(app).getBroadcastIntents().get(0).getAction());
        // the saver writes on its own thread: the service has taken the save once SAVED is back
        await(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith("SAVED")));
        assertNoDownloadNotification();

        // nothing changed since the save, so the service saves nothing when it goes
        services.remove("bound").destroy();
        assertNull(shadowOf(app).peekNextStartedService());
        // With the entry cleared, the record the second binding finds has to come from what was
        // saved to the file.
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        AudioCacheService restarted = bindCache();
        await(() -> restarted.isCached(url("tone1.wav")));
        // The restarted cache points at the same file the first one wrote, not a new copy.
        assertEquals(file.getPath(), restarted.getItem(url("tone1.wav")).filePath);

        // A stored track is not fetched again, and no "Downloading" notification stays behind.
        assertTrue(restarted.download(url("tone1.wav")));
        // download reports success here without queuing any start, which shows the stored copy was
        // used.
        assertNull(shadowOf(app).peekNextStartedService());
        assertNoDownloadNotification();
    }

    @Test
    public void refusedDownloadLeavesNoNotification() throws Exception {
        AudioCacheService cache = bindCache();
        // read-only storage: the cache policy refuses downloads
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED_READ_ONLY);
        // download returns false and queues nothing, so no download service ever starts to post a
        // notification.
        assertFalse(cache.download(url("tone3.wav")));
        assertNull(shadowOf(app).peekNextStartedService());
        assertNoDownloadNotification();
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService cache = bindCache();
        String stream = url("stream");
        cache.download(stream);
        // Cancelling is done only once the item is DOWNLOADING, so it interrupts a transfer
        // already running rather than a queued request.
        await(() -> cache.getItem(stream).state == CacheItem.CacheState.DOWNLOADING);
        cache.cancelDownload(stream);
        await(() -> cache.getItem(stream).state == CacheItem.CacheState.CANCELLED);
        assertFalse(new File(cache.getFilePath(stream)).exists());
        // Neither the final file nor its ".part" file remains after the cancel.
        assertFalse(new File(cache.getFilePath(stream) + ".part").exists());
        assertNoDownloadNotification();
    }

    @Test
    public void deleteIntentRemovesFileAndRecord() throws Exception {
        AudioCacheService cache = bindCache();
        cache.download(url("tone2.wav"));
        await(() -> cache.isCached(url("tone2.wav")));
        File file = new File(cache.getFilePath(url("tone2.wav")));

        Intent delete = new Intent("com.Tortera.malay.AudioCache.action.DELETE", null, app, AudioCacheService.class);
        delete.putExtra("com.Tortera.malay.extra.FROM_URI", url("tone2.wav"));
        // Delivered to the same controller bindCache made, so the delete acts on the instance
        // whose records the test then checks.
        services.get("bound").withIntent(delete).startCommand(0, ++startId);
        await(() -> broadcasts.stream().anyMatch(b -> b.getAction().endsWith("DELETED")));
        assertFalse(file.exists());
        assertFalse(cache.isCached(url("tone2.wav")));
    }

    @Test
    public void failedDownloadReportsItsError() throws Exception {
        AudioCacheService cache = bindCache();
        cache.download(url("missing.wav"));
        await(() -> cache.getItem(url("missing.wav")).state == CacheItem.CacheState.ERROR);
        // the key in FILE, the text in ERROR_MESSAGE
        Intent error = broadcasts.stream()
                .filter(b -> url("missing.wav").equals(b.getStringExtra("com.Tortera.malay.extra.FILE"))).findFirst().get();
        // The error text begins with the HTTP status the server returned for the unknown name.
        assertTrue(error.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE").startsWith("404"));
        assertFalse(new File(cache.getFilePath(url("missing.wav"))).exists());
        assertNoDownloadNotification();
    }
}
