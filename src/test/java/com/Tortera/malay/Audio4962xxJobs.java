/*
 * Holds the launch, teardown and helper methods that each screen's test uses, plus tests that run
 * once for every subclass. Those tests cover the title, the list and opening statuses, service
 * binding and cache sync, playback from a tapped row and its notification, pause and stop, next
 * and previous with repeat, seeking, the shuffle and repeat modes, the go-to-current menu, and
 * rotation with the info dialog open. Subclasses supply type() and titles() and may override
 * assetRow(), openingStatuses() and autoplayed(). launch() builds everything before each test and
 * close() undoes it. Helpers that act on the screen mostly call host.settle(), so background work
 * has run before the assertions.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import media.MediaServer;

/**
 * The jobs every playlist screen does, through Audio496233, Audio496235, Audio496243, Audio496245,
 * Audio496247 or Audio496251 launched from its launcher entry; every track lasts 10 s. The sample
 * remote tracks are on the media stand-in the test starts (Host.startSampleServer). Each screen's
 * test runs these and the screen's own track-info and manager paths.
 */
abstract class Audio4962xxJobs {

    Host host;
    /**
     * Set to null by tests that stop it themselves, so close() stops it only once.
     */
    MediaServer media;
    /**
     * Tests that rebuild the screen replace both controller and screen together.
     */
    ActivityController<? extends AndromoActivity> controller;
    AndromoActivity screen;
    // The statuses the screen's manager stores, in turn
    final List<String> statuses = new ArrayList<>();
    private SharedPreferences statusFile; // held: preference listeners are weakly referenced
    /**
     * Appends the value now stored under the changed key, so statuses lists each status string in
     * the order the manager writes it.
     */
    private final SharedPreferences.OnSharedPreferenceChangeListener statusListener =
            (prefs, key) -> statuses.add(prefs.getString(key, null));

    /**
     * The screen class to launch; name(), the launcher intent and the preference and cache file
     * names all come from its simple name.
     */
    abstract Class<? extends AndromoActivity> type();

    // The titles the list shows once open
    abstract List<String> titles();

    // An asset track, followed by another track
    int assetRow() {
        return 0;
    }

    // What the manager goes through while the screen opens: a static list is built at once,
    // without it
    List<String> openingStatuses() {
        return List.of();
    }

    String name() {
        // Used as the prefix of asset paths, the cache file, the status preference file and the
        // playlist id.
        return type().getSimpleName();
    }

    // The title of the track the screen starts playing by itself, or null
    String autoplayed() {
        // No subclass shown overrides this, so the opening checks expect a stopped player with
        // play shown.
        return null;
    }

    // The list's first remote file
    String remoteTrack() {
        // Has no end condition: it depends on the list holding a URL row, such as Tone 1 at row 1
        // in Audio496240.
        for (int i = 0; ; i++)
            if (item(i).type == AudioItem.Type.URL)
                return item(i).uri;
    }

    @Before
    public void launch() throws Exception {
        // Started first, and media is set at once, so close() still stops the server if a later
        // step throws, since JUnit runs @After even when @Before fails.
        media = Host.startSampleServer();
        host = new Host();
        // Sets this screen's cache map to null before any screen reads it.
        AudioCacheService.putCacheMap(name() + "_cache.dat", null);
        // Registers every track of the screen as 10000 ms long, which is why the times read 0:10
        // and the seek bar's maximum is 10000.
        host.registerTracks(name(), 10000);
        // The manager keeps its status in this preference file. The listener is registered before
        // the launch so that it catches the opening statuses.
        statusFile = host.app.getSharedPreferences("com.Tortera.malay." + name() + ".PlaylistManager", Context.MODE_PRIVATE);
        statusFile.registerOnSharedPreferenceChangeListener(statusListener);
        // setup() drives the new screen through create, start, resume and visible.
        controller = Robolectric.buildActivity(type(), host.launcherIntent(name())).setup();
        screen = controller.get();
        host.settle();
    }

    // A screen left started, or a service left running, would still hear the next test's
    // broadcasts
    @After
    public void close() {
        try {
            // The finally stops the server even if the teardown throws; media is null when a test
            // has already stopped it.
            controller.pause().stop().destroy();
            host.close();
        }
        finally {
            if (media != null)
                media.stop();
        }
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Reads titles from the adapter rather than from views, so rows off screen count too; with no
     * adapter the list is empty.
     */
    List<String> shownTitles() {
        List<String> shown = new ArrayList<>();
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            shown.add(adapter.getItem(i).title);
        return shown;
    }

    AudioItem item(int position) {
        return ((PlaylistAdapter) list().getAdapter()).getItem(position);
    }

    View row(int position) throws Exception {
        // Scrolls and lets 20 ms pass so the row is laid out before its view holder is looked up.
        list().scrollToPosition(position);
        host.pass(20);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    // Long press on the row, then its context menu's only item, Track info
    void trackInfo(int position) throws Exception {
        row(position).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        // Guards that the context menu holds exactly one entry, so position 0 is Track info.
        assertEquals(1, contextMenu.getListView().getAdapter().getCount());
        assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
        // Clicks position 0 with no view and does not settle, so callers see the progress dialog
        // first.
        contextMenu.getListView().performItemClick(null, 0, 0);
    }

    // Robolectric prepares a kept dialog only when it first creates it, so a test reads the info
    // dialog's labels once
    String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    // The label's text, or null where the info dialog hides it
    String infoShown(int id) {
        View label = ShadowDialog.getLatestDialog().findViewById(id);
        return label.getVisibility() == View.VISIBLE ? infoText(id) : null;
    }

    // The decoder's tags of one of the screen's assets
    void tagAsset(String file, String artist, String album, String year) throws Exception {
        // Maps each file descriptor to asset@offset, so the data source built here matches the one
        // the screen builds when it opens the same asset, and the tags apply to it.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        // The try-with-resources closes the descriptor; only the offset and length it gave are
        // kept.
        try (AssetFileDescriptor asset = screen.getAssets().openFd(name() + "/" + file)) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void opensWithTitleControlsAndListAndSyncsTheCacheWhileStarted() throws Exception {
        // Looks up the title string by name, so each screen needs a resource named after it
        // followed by _activity_title.
        int title = screen.getResources().getIdentifier(name() + "_activity_title", "string", screen.getPackageName());
        assertEquals(screen.getString(title), screen.getSupportActionBar().getTitle().toString());
        assertEquals(titles(), shownTitles());
        // Static lists record no statuses while opening; screens whose manager expands a feed
        // override openingStatuses().
        assertEquals(openingStatuses(), statuses);
        // For example, Audio496240 gives Audio496240/playlist_931418_787860_496240, because
        // substring(5) drops the leading Audio.
        assertEquals(name() + "/playlist_931418_787860_" + name().substring(5), player().getPlaylist().id);
        String playing = autoplayed();
        assertEquals(playing == null ? AudioService.PlaybackState.Stopped : AudioService.PlaybackState.Playing,
                player().getState());
        assertEquals(playing == null ? "No track" : playing, text(R.id.track_title));
        assertEquals(playing == null, shown(R.id.play));
        assertEquals(playing != null, shown(R.id.pause));

        // A restart's sync puts a track the player isn't playing back to STOPPED
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Marks the first remote track as streaming although the player is stopped, so the sync
        // after the restart has something to reset.
        cache.setItemState(remoteTrack(), CacheItem.CacheState.STREAMING);
        controller.pause().stop();
        // Stopping the screen unbinds both of its service connections.
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        controller.restart().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(remoteTrack()).state);
    }

    // A stop before the player's connection arrives still unbinds it
    @Test
    public void aStopBeforeThePlayerConnectsUnbindsIt() throws Exception {
        controller.pause().stop();
        // restart() binds again, and the stop comes before host.settle() could deliver the
        // connection.
        controller.restart().stop();
        assertTrue(shadowOf(host.app).getBoundServiceConnections().isEmpty());
    }

    @Test
    public void tappedRowPlaysAndItsNotificationReopensTheScreenWithoutAutoplay() throws Exception {
        String title = titles().get(assetRow());
        row(assetRow()).performClick();
        // 2.5 s of play, so the current time shows 0:02 of the 10 s track.
        host.pass(2500);
        assertEquals(title, player().getCurrentItem().title);
        assertEquals(title, text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertTrue(screen.findViewById(R.id.seekbar).isEnabled());

        Notification notification = shadowOf(player()).getLastForegroundNotification();
        assertEquals(title, notification.extras.getString(Notification.EXTRA_TITLE));
        // Sending the content intent records a started activity, which is then used to build a new
        // screen as tapping the notification would.
        notification.contentIntent.send();
        Intent reopen = shadowOf(host.app).getNextStartedActivity();
        assertEquals(type().getName(), reopen.getComponent().getClassName());
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(type(), reopen).setup();
        screen = controller.get();
        host.settle();
        // Playback went on through the reopen, not restarted from zero by an autoplay.
        assertTrue(player().isPlaying() && player().getPosition() >= 2000);
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        row(assetRow()).performClick();
        host.settle();
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertTrue(shown(R.id.play));
        // The time blinks while paused
        int visibility = screen.findViewById(R.id.time_current).getVisibility();
        host.pass(500);
        assertTrue(visibility != screen.findViewById(R.id.time_current).getVisibility());

        click(R.id.play);
        assertTrue(player().isPlaying());
        assertEquals(titles().get(assetRow()), player().getCurrentItem().title);
        // and stops blinking
        host.pass(500);
        // After another 500 ms, both the pause button and the time are visible.
        assertTrue(shown(R.id.pause) && shown(R.id.time_current));

        menu(R.id.stop);
        assertTrue(player().isStopped());
        assertTrue(shown(R.id.play));
        // Stopping leaves an empty track title, not the No track text shown at launch.
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndAdvanceAtTheEndByRepeatMode() throws Exception {
        // Needs a row after the asset; in Audio496251, for example, the asset at row 3 is followed
        // by the stream at row 4.
        String first = titles().get(assetRow()), second = titles().get(assetRow() + 1);
        row(assetRow()).performClick();
        host.settle();
        click(R.id.next);
        assertEquals(second, player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals(first, text(R.id.track_title));

        // 10 s reaches the end of the first track, and with repeat off the player moves on to the
        // second.
        host.pass(10000);
        assertEquals(second, player().getCurrentItem().title);
        // One click sets ONE_TRACK, as the cycle test shows, so at its end the second track plays
        // again.
        click(R.id.indicator_repeat);
        host.pass(10000);
        assertEquals(second, text(R.id.track_title));
        assertTrue(player().isPlaying());
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        row(assetRow()).performClick();
        host.settle();
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        assertEquals(10000, seekBar.getMax());
        // Calls the listener directly, as a user drag (fromUser true) to 5000 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.settle();
        assertEquals(5000, player().getPosition());
        assertEquals(5000, seekBar.getProgress());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptInTheSharedFile() throws Exception {
        // The modes are kept in one preference file whose name does not depend on the screen.
        SharedPreferences modes = host.app.getSharedPreferences("com.Tortera.malay.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        List<String> cycle = new ArrayList<>();
        // Starting from OFF, three clicks go through ONE_TRACK and ALL_TRACKS and back to OFF.
        for (int i = 0; i < 3; i++) {
            click(R.id.indicator_repeat);
            cycle.add(modes.getString("REPEAT_MODE", null) + ": " + ShadowToast.getTextOfLatestToast());
        }
        assertEquals(List.of("ONE_TRACK: Repeating the current track", "ALL_TRACKS: Repeating all tracks",
                "OFF: Repeat is off"), cycle);

        // The menu items set a mode directly instead of cycling through them.
        menu(R.id.repeat_mode_all);
        menu(R.id.shuffle_mode_off);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    }

    @Test
    public void goToCurrentTrackToastsAsCoded() throws Exception {
        menu(R.id.goto_current_track);
        // Nothing has been played, so there is no current track to go to.
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsBackListControlsAndTheInfoDialog() throws Exception {
        String title = titles().get(assetRow());
        row(assetRow()).performClick();
        // Opens the info dialog while the asset plays; the activity is then recreated.
        trackInfo(assetRow());
        host.settle();
        assertEquals(title, infoText(R.id.title_text));

        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(titles(), shownTitles());
        assertEquals(title, text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        // Android shows a dialog that was open again, as Robolectric doesn't
        screen.showDialog(2);
        assertEquals(title, infoText(R.id.title_text));
        assertEquals(item(assetRow()).description, infoText(R.id.description_text));
    }
}
