/*
 * Tests AudioService's playback state machine with ShadowMediaPlayer in place of a real decoder.
 * setUp registers one-second media for an asset and three URLs and captures each new player's
 * shadow. It also records every local broadcast as its action's last part followed by any extras.
 * Tests hand the service a Playlist and drive it with start commands. They advance main looper
 * time so that a track's end fires its completion, then compare the recorded events, playlist
 * index and service state with what each action should produce. stop() unregisters the receiver
 * and destroys the service after every test.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    /**
     * Tracks built by urlList are URL + index, for example ".../tone0", and are found by that
     * string in the media info registered in setUp.
     */
    private static final String URL = "http://localhost:8000/tone";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Entries read like "STATE_CHANGED Playing" or "TRACK_CHANGED 0", built by the receiver from
     * the action suffix and extras.
     */
    private final List<String> events = new ArrayList<>();
    private AudioService service;
    /**
     * Updated by the create listener, so it always holds the shadow of the most recently created
     * player; the error test fires its listener through it.
     */
    private ShadowMediaPlayer lastPlayer;
    private BroadcastReceiver receiver;

    // LocalBroadcastManager's one instance outlives the test, and a player left alive would still
    // hear the playlist managers of later tests
    @After
    public void stop() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // The service was built with create() only, so onDestroy is called directly to release its
        // player.
        service.onDestroy();
    }

    @Before
    public void setUp() throws Exception {
        // Every track lasts one second; the asset is keyed by its file descriptor's range
        try (AssetFileDescriptor asset = app.getAssets().openFd("Audio496228/chime.wav")) {
            // MediaInfo(1000, 0) is a 1000 ms track with no preparation delay, so preparing
            // completes on the next looper idle.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new MediaInfo(1000, 0));
        }
        for (int i = 0; i < 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + i), new MediaInfo(1000, 0));
        // Every player the service creates reports here, replacing the earlier one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> lastPlayer = shadow);

        IntentFilter filter = new IntentFilter();
        for (String action : Arrays.asList(AudioService.BROADCAST_STATE_CHANGED, AudioService.BROADCAST_POSITION_CHANGED,
                AudioService.BROADCAST_NOW_PLAYING_TEXT_CHANGED, AudioService.BROADCAST_TRACK_CHANGED,
                AudioService.BROADCAST_ERROR))
            filter.addAction(action);
        // Broadcasts carrying the default category only match a filter that includes it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared action prefix, so "com.Tortera.malay.broadcast.STATE_CHANGED"
                // becomes "STATE_CHANGED".
                String name = intent.getAction().substring("com.Tortera.malay.broadcast.".length());
                // Extras are appended in this fixed order, each after a space, so expected strings
                // in the tests must follow it.
                for (String extra : Arrays.asList(AudioService.EXTRA_STATE, AudioService.EXTRA_NOW_PLAYING_TEXT,
                        AudioService.EXTRA_ERROR_MESSAGE, AudioService.EXTRA_SEEK_POSITION, AudioService.EXTRA_TRACK_INDEX)) {
                    if (intent.hasExtra(extra))
                        name += " " + intent.getExtras().get(extra);
                }
                events.add(name);
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);

        // Only onCreate runs; every action after this comes through onStartCommand from command().
        service = Robolectric.buildService(AudioService.class).create().get();
    }

    /**
     * Titles are passed as both the titles and the descriptions, and every track has type "url".
     */
    private static Playlist urlList(String id, int count) {
        String[] files = new String[count];
        String[] titles = new String[count];
        String[] types = new String[count];
        for (int i = 0; i < count; i++) {
            files[i] = URL + i;
            titles[i] = "Tone " + i;
            types[i] = "url";
        }
        return new Playlist.PlaylistBuilder(id, "test").addTracks(files, titles, titles, types).build();
    }

    private void command(String action, int index) {
        // Index -1 is sent for actions that take no track; idling afterward runs the posted work
        // so its broadcasts reach events before any assertion.
        service.onStartCommand(new Intent(action).putExtra(AudioService.EXTRA_TRACK_INDEX, index), 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Plays to the end of the current track
    private void finishTrack() {
        // 1000 ms is one registered track length, so a playing track reaches its end and its
        // completion handling runs within this call.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    @Test
    public void playsPausesResumesAndStopsAnAssetWithStateBroadcasts() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Audio496228/playlist", "test")
                .addTracks(new String[] {"chime.wav"}, new String[] {"Chime"}, new String[] {""}, new String[] {"asset"});
        // The notification's tap target is taken from this owner, as the assertion on the content
        // intent checks.
        builder.ownerClassName = AndromoActivity.class.getName();
        service.setPlaylist(builder.build());

        command(service.getPlayAction(), 0);
        // Events arrive in this order: text, track index, then the Preparing and Playing states.
        assertEquals(Arrays.asList("NOW_PLAYING_TEXT_CHANGED Chime", "TRACK_CHANGED 0", "STATE_CHANGED Preparing",
                "STATE_CHANGED Playing"), events);
        assertTrue(service.isPlaying() && service.hasTrack() && !service.isStreaming());
        assertEquals(1000, service.getDuration());
        assertEquals("Chime", service.getNowPlayingText());

        // Tapping the notification reopens the list's screen, without its autoplay
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(AndromoActivity.class.getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));

        events.clear();
        command(service.getPauseAction(), -1);
        command(service.getPlayAction(), 0);
        command(service.getStopAction(), -1);
        assertEquals(Arrays.asList("STATE_CHANGED Paused", "STATE_CHANGED Playing", "STATE_CHANGED Stopped"), events);
        assertFalse(service.hasTrack());
        // After a stop the position reads -1 and no track is held.
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void movesByNextAndPreviousAndAtTrackEndsByTheRepeatMode() {
        Playlist playlist = urlList("Test/list", 3);
        service.setPlaylist(playlist);

        command(service.getPlayAction(), 0);
        command(service.getNextAction(), -1);
        assertEquals(1, playlist.getCurrentIndex());
        command(service.getPrevAction(), -1);
        // After two previous commands from track 1 the index is 0, so the second one does not move
        // below the first track.
        command(service.getPrevAction(), -1);
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying() && service.isStreaming());

        // OFF: on to the next track, and stopped after the last one
        finishTrack();
        assertEquals(1, playlist.getCurrentIndex());
        finishTrack();
        // The first of these two ends moves to track 2 and the second ends the list; the index
        // stays at 2 while the service stops.
        finishTrack();
        assertEquals(2, playlist.getCurrentIndex());
        assertTrue(service.isStopped());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        // Starting at track 2 with ALL_TRACKS makes its end wrap to 0, not stop.
        command(service.getPlayAction(), 2);
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // With ONE_TRACK the same track, index 0, plays again and the service keeps playing.
        finishTrack();
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(service.isPlaying());
    }

    @Test
    public void shufflePlaysTheListsShuffledOrderToItsEnd() {
        Playlist playlist = urlList("Test/list", 3);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        service.setPlaylist(playlist);

        // The list's own play order, once it differs from the display order
        List<Integer> order = new ArrayList<>();
        // Reshuffles until the play order differs from [0, 1, 2], so a service that ignores
        // shuffle and plays in display order fails the comparison.
        while (order.isEmpty() || order.equals(Arrays.asList(0, 1, 2))) {
            order.clear();
            // Index -1 puts the list before its first track, so each advance walks the whole
            // shuffled order until advance returns false.
            playlist.setCurrentIndex(-1);
            playlist.shuffle();
            while (playlist.advance(Playlist.AdvanceReason.MANUAL))
                order.add(playlist.getCurrentIndex());
        }
        // Reset again so the service starts from the beginning of that same order instead of where
        // the probe left off.
        playlist.setCurrentIndex(-1);

        List<Integer> played = new ArrayList<>();
        command(service.getPlayAction(), -1);
        while (service.isPlaying()) {
            played.add(playlist.getCurrentIndex());
            finishTrack();
        }
        assertEquals(order, played);
    }

    @Test
    public void seeksAndBroadcastsThePosition() {
        service.setPlaylist(urlList("Test/list", 1));
        command(service.getPlayAction(), 0);
        // Pausing first keeps the position from moving, so the seek's value can be read back
        // exactly.
        command(service.getPauseAction(), -1);
        events.clear();

        service.seekTo(400);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(400, service.getPosition());
        // Exactly one event is expected, so the seek must broadcast no state change.
        assertEquals(Arrays.asList("POSITION_CHANGED 400"), events);
    }

    @Test
    public void aSourceThatFailsToPrepareStopsBeforeTheError() {
        // A 500 ms preparation delay keeps the new player preparing, because idle() runs posted
        // work without advancing the clock.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URL + 0), new MediaInfo(1000, 500));
        service.setPlaylist(urlList("Test/list", 1));
        command(service.getPlayAction(), 0);
        events.clear();

        // The error reaches the player while it is still preparing; the service must report
        // Stopped before the ERROR text.
        lastPlayer.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("STATE_CHANGED Stopped",
                "ERROR " + app.getString(R.string.error_unable_to_play_track)), events);
    }

    @Test
    public void playsTheCachedDownloadInsteadOfTheAddress() {
        AudioCacheMap cache = new AudioCacheMap(null);
        // The flag and path together make URL + 0 read as cached at /cache/tone0.wav.
        cache.setFlag(URL + 0, true);
        cache.setPath(URL + 0, "/cache/tone0.wav");
        AudioCacheService.putCacheMap("audio_cache.dat", cache);
        // Media info for the local path lets the shadow player open it; isStreaming false shows
        // the path was used rather than the address.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("/cache/tone0.wav"), new MediaInfo(1000, 0));
        try {
            service.setPlaylist(urlList("Test/list", 1));
            command(service.getPlayAction(), 0);
            assertTrue(service.isPlaying());
            assertFalse(service.isStreaming());
        }
        finally {
            // Clears the static entry even if an assertion fails, so later tests do not find this
            // record.
            AudioCacheService.putCacheMap("audio_cache.dat", null);
        }
    }

    @Test
    public void aPlayRequestForAnotherListWaitsUntilItsManagerLoadsIt() throws Exception {
        // The service holds a different list, so the request for "Test/list" cannot be served from
        // it.
        service.setPlaylist(urlList("Other/list", 1));
        Intent load = new Intent().setClassName(app, "com.Tortera.malay.Audio496228_PlaylistManager");
        Intent play = new Intent(AudioService.ACTION_PLAY)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, "Test/list")
                .putExtra(AudioService.EXTRA_TITLE, "Tone 1")
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT,
                        android.app.PendingIntent.getService(app, 1, load, 0));
        // The request carries the target list's id, track index 1 and a PendingIntent that starts
        // that list's manager by class name.
        service.onStartCommand(play, 0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.isStopped());
        // The service stays stopped and sends the load intent, which appears as the next started
        // service.
        assertEquals(load.getComponent(), shadowOf(app).getNextStartedService().getComponent());

        Playlist loaded = urlList("Test/list", 2);
        // The loaded list is delivered through the static callback; once idled, the service
        // switches to it and plays the index from the waiting request.
        AudioService.onPlaylistLoaded(loaded);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(service.getPlaylist() == loaded && service.isPlaying());
        assertEquals(1, loaded.getCurrentIndex());
    }
}
