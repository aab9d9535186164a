package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import media.MediaServer;

/**
 * Audio496228 launched from its launcher entry: every track lasts 10 s, and the screen starts
 * playing its first track by itself.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio496228Test {

    private Host host;
    private ActivityController<Audio496228> controller;
    private Audio496228 screen;

    @After
    public void closeHost() {
        host.close();
    }

    @Before
    public void launch() throws Exception {
        host = new Host();
        host.registerTracks("Audio496228", 10000);
        controller = Robolectric.buildActivity(Audio496228.class, host.launcherIntent("Audio496228")).setup();
        screen = controller.get();
        host.settle();
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private View row(int position) throws Exception {
        list().scrollToPosition(position);
        host.pass(20);
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    // Long press on the row, then its context menu's only item, Track info
    private void trackInfo(int position) throws Exception {
        row(position).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
        contextMenu.getListView().performItemClick(null, 0, 0);
    }

    // Robolectric prepares a kept dialog only when it first creates it, so each test shows the
    // info dialog once
    private String infoText(int id) {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
    }

    @Test
    public void opensWithTitleControlsAndListAndPlaysTheFirstTrack() {
        assertEquals("Malay Audio 1", screen.getSupportActionBar().getTitle().toString());
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Chime", ((TextView) list().getChildAt(0).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Chime", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shown(R.id.pause));
        assertFalse(shown(R.id.play));
    }

    @Test
    public void tappedRowPlaysAndItsNotificationReopensTheScreenWithoutAutoplay() throws Exception {
        row(1).performClick();
        host.pass(2000);
        assertEquals("Bell", player().getCurrentItem().title);
        assertEquals("Bell", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        Notification notification = shadowOf(player()).getLastForegroundNotification();
        assertEquals("Bell", notification.extras.getString(Notification.EXTRA_TITLE));
        notification.contentIntent.send();
        Intent reopen = shadowOf(host.app).getNextStartedActivity();
        assertEquals(Audio496228.class.getName(), reopen.getComponent().getClassName());
        assertTrue(reopen.getBooleanExtra("fromNotification", false));

        controller.pause().stop();
        Audio496228 reopened = Robolectric.buildActivity(Audio496228.class, reopen).setup().get();
        host.settle();
        assertEquals("Bell", player().getCurrentItem().title);
        assertEquals("Bell", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(shown(R.id.play));

        click(R.id.play);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Chime", player().getCurrentItem().title);
        assertTrue(shown(R.id.pause));

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shown(R.id.play));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextPreviousAndAdvanceAtTheEndByRepeatMode() throws Exception {
        click(R.id.next);
        assertEquals("Bell", player().getCurrentItem().title);
        click(R.id.prev);
        assertEquals("Chime", text(R.id.track_title));

        host.pass(10000);
        assertEquals("Bell", player().getCurrentItem().title);

        click(R.id.indicator_repeat);
        host.pass(10000);
        assertEquals("Bell", text(R.id.track_title));
    }

    @Test
    public void draggingTheSeekBarSeeks() throws Exception {
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 5000, true);
        host.settle();
        assertEquals(5000, player().getPosition());
        assertEquals(5000, seekBar.getProgress());
        assertEquals("0:05", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptInTheSharedFile() throws Exception {
        SharedPreferences modes = host.app.getSharedPreferences("com.Tortera.malay.AudioActivity", 0);

        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());

        click(R.id.indicator_repeat);
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));
    }

    @Test
    public void streamTrackInfoShowsTheServersFigures() throws Exception {
        // The sample stream is on port 8000; this test's own stand-in takes a free port
        MediaServer media = MediaServer.start(0);
        try {
            ((PlaylistAdapter) list().getAdapter()).getItem(3).uri = "http://localhost:" + media.port() + "/stream";
            trackInfo(3);
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            host.settle();
        }
        finally {
            media.stop();
        }
        assertEquals("Tone Radio\n\nTone 1 (440 Hz)", infoText(R.id.title_text));
        String figures = infoText(R.id.shoutcast_text);
        assertTrue(figures, figures.startsWith("The stream is online\nListeners: 0 now, 0 unique"));
        assertTrue(figures, figures.endsWith("Bitrate: 64 kbps"));
        assertEquals("A live stream of the media server.", infoText(R.id.description_text));
    }

    @Test
    public void aFailedLookupShowsTheTrackWithoutFigures() throws Exception {
        // No server answers there
        ((PlaylistAdapter) list().getAdapter()).getItem(3).uri = "http://localhost:1/stream";
        trackInfo(3);
        host.settle();
        assertEquals("Tone Radio", infoText(R.id.title_text));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void cancellingTheLookupShowsNothing() throws Exception {
        trackInfo(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertNull(screen.metadataTask);
    }

    @Test
    public void goToCurrentTrackToastsAsCoded() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    // An asset's info: its title and description (this screen shows no tags)
    @Test
    public void rotationBringsBackListControlsAndTheInfoDialog() throws Exception {
        trackInfo(1);
        host.settle();
        assertEquals("Bell", infoText(R.id.title_text));
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(4, list().getAdapter().getItemCount());
        assertEquals("Chime", text(R.id.track_title));
        assertTrue(shown(R.id.pause));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Bell", infoText(R.id.title_text));
        assertEquals("A one second bell tone at 784 Hz, bundled with the app.", infoText(R.id.description_text));
    }

    @Test
    public void cacheServiceIsBoundWhileStartedAndSyncStopsStaleRows() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemState("http://localhost:8000/tone1.wav", CacheItem.CacheState.STREAMING);
        controller.pause().stop();
        assertEquals(2, shadowOf(host.app).getUnboundServiceConnections().size());
        controller.restart().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("http://localhost:8000/tone1.wav").state);
    }
}
