package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio496240 launched from its launcher entry: a static list of an asset and two remote tones.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio496240Test {

    private static final String TONE1 = "http://localhost:8000/tone1.wav";

    private Host host;
    private ActivityController<Audio496240> controller;
    private Audio496240 screen;

    @After
    public void closeHost() {
        host.close();
    }

    @Before
    public void launch() throws Exception {
        host = new Host();
        host.registerTracks("Audio496240", 10000);
        controller = Robolectric.buildActivity(Audio496240.class, host.launcherIntent("Audio496240")).setup();
        screen = controller.get();
        host.settle();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private boolean shows(int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    private View row(int position) throws Exception {
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.pass(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private AudioService player() {
        return host.service(AudioService.class);
    }

    private void menu(int id) throws Exception {
        screen.onOptionsItemSelected(new RoboMenuItem(id));
        host.settle();
    }

    // Long press on the row, then the context menu's only item
    private void trackInfo(int position) throws Exception {
        assertTrue(row(position).performLongClick());
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), contextMenu.getListView().getAdapter().getItem(0).toString());
        contextMenu.getListView().performItemClick(null, 0, 0);
    }

    @Test
    public void opensWithItsTitleListAndIdleControls() throws Exception {
        assertEquals("Malay Audio 4", screen.getSupportActionBar().getTitle());
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(3, adapter.getItemCount());
        assertEquals("Tone 1", ((TextView) row(1).findViewById(android.R.id.text1)).getText().toString());
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertTrue(shows(R.id.play));
        assertFalse(shows(R.id.pause));
    }

    @Test
    public void rowTapPlaysAndTheNotificationReopensTheScreen() throws Exception {
        row(1).performClick();
        host.pass(2000);
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals("0:02", text(R.id.time_current));
        assertEquals("0:10", text(R.id.time_total));
        assertTrue(shows(R.id.pause));
        assertEquals(10000, ((SeekBar) screen.findViewById(R.id.seekbar)).getMax());

        Intent tap = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        Audio496240 reopened = Robolectric.buildActivity(Audio496240.class, tap).setup().get();
        host.settle();
        assertEquals("Tone 1", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void pauseBlinksTheTimeAndResumeAndStopWork() throws Exception {
        row(1).performClick();
        host.pass(1000);
        screen.findViewById(R.id.pause).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Paused, player().getState());
        assertTrue(shows(R.id.play));
        Set<Integer> seen = new HashSet<>();
        for (int i = 0; i < 4; i++) {
            host.pass(300);
            seen.add(screen.findViewById(R.id.time_current).getVisibility());
        }
        assertEquals(new HashSet<>(Arrays.asList(View.VISIBLE, View.INVISIBLE)), seen);

        screen.findViewById(R.id.play).performClick();
        host.settle();
        assertEquals(AudioService.PlaybackState.Playing, player().getState());
        for (int i = 0; i < 4; i++) {
            host.pass(300);
            assertTrue(shows(R.id.time_current));
        }

        menu(R.id.stop);
        assertEquals(AudioService.PlaybackState.Stopped, player().getState());
        assertTrue(shows(R.id.play));
    }

    @Test
    public void nextPreviousAndAdvanceAtTheEnd() throws Exception {
        row(0).performClick();
        host.settle();
        screen.findViewById(R.id.next).performClick();
        host.settle();
        assertEquals("Tone 1", text(R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        host.settle();
        assertEquals("Beep", text(R.id.track_title));
        host.pass(10500);
        assertEquals("Tone 1", text(R.id.track_title));
        assertEquals(1, player().getPlaylist().getCurrentIndex());
    }

    @Test
    public void draggingTheBarSeeks() throws Exception {
        row(1).performClick();
        host.settle();
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 6000, true);
        host.settle();
        assertEquals(6000, player().getPosition());
        assertEquals("0:06", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuInTheSharedFile() throws Exception {
        SharedPreferences modes = screen.getSharedPreferences("com.Tortera.malay.AudioActivity", 0);
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals("SHUFFLE", modes.getString("PLAYLIST_MODE", null));
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        menu(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", modes.getString("PLAYLIST_MODE", null));

        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ONE_TRACK", modes.getString("REPEAT_MODE", null));
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals("ALL_TRACKS", modes.getString("REPEAT_MODE", null));
        menu(R.id.repeat_mode_off);
        assertEquals("OFF", modes.getString("REPEAT_MODE", null));
    }

    @Test
    public void trackInfoShowsAFilesTitleTagAndDescription() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE1, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        trackInfo(1);
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        String nl = System.getProperty("line.separator");
        assertEquals("Tone 1" + nl + nl + "A440", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A remote tone at 440 Hz; it can be downloaded.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
    }

    // Robolectric's removeDialog forgets the dialog without dismissing it, so a removed dialog is
    // seen as gone from the screen's dialogs.
    @Test
    public void trackInfoFailureToastsAndCancelStopsTheLookup() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TONE1, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        trackInfo(1);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));

        trackInfo(2);
        shadowOf(screen).getDialogById(3).cancel();
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void goToCurrentTrackToasts() throws Exception {
        menu(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsBackListControlsAndTheInfoDialog() throws Exception {
        row(2).performClick();
        host.settle();
        trackInfo(0);
        host.settle();
        controller.recreate();
        screen = controller.get();
        host.settle();
        assertEquals(3, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Tone 3", text(R.id.track_title));
        assertTrue(shows(R.id.pause));
        // Android brings back a managed dialog that was showing; Robolectric leaves that to the test
        assertTrue(screen.showingTrackInfo);
        screen.showDialog(2);
        Dialog info = shadowOf(screen).getDialogById(2);
        assertEquals("Beep", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A beep at 1000 Hz.", ((TextView) info.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void refreshExpandsThroughItsManagerAndSaves() throws Exception {
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio496240_PlaylistManager.readStatus(screen));
        assertTrue(new File(screen.getFilesDir(), "Audio496240_playlist.json").exists());
        // The screen shows the list its manager expanded
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertSame(Audio496240_PlaylistManager.getCurrentPlaylist().getItem(2), adapter.getItem(2));
    }

    @Test
    public void boundCacheSyncClearsALostDownload() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemState(TONE1, CacheItem.CacheState.DOWNLOADED);
        controller.pause().stop();
        controller.restart();
        host.settle();
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(TONE1).state);
    }
}
