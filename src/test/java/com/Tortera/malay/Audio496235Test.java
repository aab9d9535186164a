package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import media.MediaServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * Audio496235 from its launcher: an asset, a podcast feed that its manager expands, and a live stream,
 * all from the media stand-in on localhost:8000.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio496235Test {

    private MediaServer server;
    private Host host;
    private ActivityController<Audio496235> controller;
    private Audio496235 screen;
    private AudioService player;

    @Before
    public void startServer() throws Exception {
        // The screen's addresses name port 8000, which another test run may hold for a while
        for (int wait = 0; server == null; wait++) {
            try {
                server = MediaServer.start(8000);
            } catch (java.net.BindException busy) {
                if (wait == 1200)
                    throw busy;
                Thread.sleep(100);
            }
        }
        host = new Host();
        host.registerTracks("Audio496235", 10000);
        player = host.service(AudioService.class);
    }

    @After
    public void stopServer() {
        host.close();
        if (server != null)
            server.stop();
    }

    private void launch() throws Exception {
        controller = Robolectric.buildActivity(Audio496235.class, host.launcherIntent("Audio496235")).setup();
        screen = controller.get();
        host.settle();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private void click(int id) throws Exception {
        screen.findViewById(id).performClick();
        host.settle();
    }

    private void menu(int id) throws Exception {
        shadowOf(screen).clickMenuItem(id);
        host.settle();
    }

    private View row(int position) throws Exception {
        list().scrollToPosition(position);
        host.settle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private void play(int position) throws Exception {
        row(position).performClick();
        host.settle();
    }

    // Long-presses a row and picks Track info, its only context item; the lookup waits for settle()
    private Dialog askTrackInfo(int position) throws Exception {
        row(position).performLongClick();
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        assertEquals(1, items.getCount());
        items.performItemClick(null, 0, 0);
        return ShadowDialog.getLatestDialog();
    }

    // Settles until the live stream's lookup, a real request to the stand-in, has answered
    private Dialog trackInfo(Dialog progress) throws Exception {
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == progress; i++) {
            Thread.sleep(10);
            host.settle();
        }
        return ShadowDialog.getLatestDialog();
    }

    // Robolectric prepares a managed dialog only when it creates it; Android prepares it on each show
    private void close(Dialog info) {
        info.dismiss();
        screen.removeDialog(2);
    }

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    private MenuItem refreshItem() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    @Test
    public void opensByExpandingItsFeedRefreshesAndNextLaunchLoadsTheSavedList() throws Exception {
        launch();
        assertEquals("Malay Audio 3", screen.getSupportActionBar().getTitle().toString());
        assertEquals(PlaylistStatus.SAVED, Audio496235_PlaylistManager.getStatus(screen));
        PlaylistAdapter adapter = (PlaylistAdapter) list().getAdapter();
        assertEquals(Arrays.asList("Drone", "Episode 1: Low tone", "Episode 3: High tone", "Tone Radio"),
                Arrays.asList(adapter.getItem(0).title, adapter.getItem(1).title, adapter.getItem(3).title,
                        adapter.getItem(4).title));
        assertNull(refreshItem().getActionView());

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        host.settle();
        assertNull(refreshItem().getActionView());
        assertEquals(5, list().getAdapter().getItemCount());

        // Without the feed, only the saved list can fill the next launch
        server.stop();
        server = null;
        controller.pause().stop().destroy();
        launch();
        assertEquals(5, list().getAdapter().getItemCount());
    }

    @Test
    public void aFeedThatCannotBeFetchedEndsInAnErrorAndStopsTheSpinner() throws Exception {
        server.stop();
        server = null;
        launch();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio496235_PlaylistManager.getStatus(screen));
        assertNotNull(refreshItem());
        assertNull(refreshItem().getActionView());
    }

    @Test
    public void aTappedRowPlaysAndItsNotificationLeadsBackWithoutAutoplay() throws Exception {
        launch();
        play(0);
        assertTrue(player.isPlaying());
        assertEquals("Drone", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio496235.class.getName(), back.getComponent().getClassName());
        Audio496235 reopened = Robolectric.buildActivity(Audio496235.class, back).setup().get();
        host.settle();
        assertEquals("Drone", player.getCurrentItem().title);
        assertEquals("Drone", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void pausesResumesAndStopsFromTheMenu() throws Exception {
        launch();
        play(1);
        click(R.id.pause);
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(player.isPlaying());
        menu(R.id.stop);
        assertTrue(player.isStopped());
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void movesByNextAndPreviousAndRepeatsATrackAtItsEnd() throws Exception {
        launch();
        play(1);
        click(R.id.next);
        assertEquals("Episode 2: Middle tone", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Episode 1: Low tone", text(R.id.track_title));
        click(R.id.indicator_repeat);
        host.pass(10500);
        assertEquals("Episode 1: Low tone", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void draggingTheBarSeeks() throws Exception {
        launch();
        play(2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 7000, true);
        host.settle();
        assertEquals(7000, player.getPosition());
        assertEquals("0:07", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuGoToTheSharedFile() throws Exception {
        launch();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        SharedPreferences shared = screen.getSharedPreferences("com.Tortera.malay.AudioActivity", Context.MODE_PRIVATE);
        assertEquals(Arrays.asList("SHUFFLE", "ONE_TRACK"),
                Arrays.asList(shared.getString("PLAYLIST_MODE", null), shared.getString("REPEAT_MODE", null)));

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_all);
        assertEquals(Arrays.asList("SEQUENTIAL", "ALL_TRACKS"),
                Arrays.asList(shared.getString("PLAYLIST_MODE", null), shared.getString("REPEAT_MODE", null)));
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusLineAndAnAssetsTags() throws Exception {
        launch();
        Dialog info = trackInfo(askTrackInfo(4));
        assertEquals("Tone Radio\n\nTone 1 (440 Hz)", shown(info, R.id.title_text));
        assertEquals("The stream is online\nListeners: 0 now, 0 unique\nPeak listeners: 0\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", shown(info, R.id.shoutcast_text));
        assertNull(shown(info, R.id.artist_text));
        close(info);

        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio496235/drone.wav")) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Sox");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Drones");
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2025");
        }
        askTrackInfo(0);
        host.settle();
        info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Drone", "Sox", "Drones", "2025", null, "A deep drone at 110 Hz."),
                Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text), shown(info, R.id.album_text),
                        shown(info, R.id.year_text), shown(info, R.id.shoutcast_text), shown(info, R.id.description_text)));
    }

    @Test
    public void aStreamWithoutStatusShowsItsItemAndIsNotAskedAgainAndCancelStopsALookup() throws Exception {
        launch();
        server.stop();
        server = null;
        Dialog info = trackInfo(askTrackInfo(4));
        assertEquals(Arrays.asList("Tone Radio", null, "A live stream of the media server."),
                Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.shoutcast_text),
                        shown(info, R.id.description_text)));
        close(info);
        // The remembered stream shows at once, without a lookup
        askTrackInfo(4);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        close(ShadowDialog.getLatestDialog());

        Dialog progress = askTrackInfo(0);
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        launch();
        play(0);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsBackTheListControlsAndTheInfoDialog() throws Exception {
        launch();
        play(3);
        trackInfo(askTrackInfo(4));
        controller.recreate();
        screen = controller.get();
        // What Android does for a managed dialog that was showing (Robolectric leaves it out)
        screen.showDialog(2);
        host.settle();
        assertEquals(5, list().getAdapter().getItemCount());
        assertEquals("Episode 3: High tone", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Tone Radio\n\nTone 1 (440 Hz)", shown(info, R.id.title_text));
    }

    @Test
    public void eachStartBindsTheCacheAndASyncPassResetsAStalePlayingRecord() throws Exception {
        launch();
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemState("http://localhost:8000/tone3.wav", CacheItem.CacheState.STREAMING);
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("http://localhost:8000/tone3.wav").state);
    }
}
