package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.util.Arrays;

/**
 * Audio496233 from its launcher: a list built at once from three assets and a remote file.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio496233Test {

    private Host host;
    private ActivityController<Audio496233> controller;
    private Audio496233 screen;
    private AudioService player;

    @After
    public void closeHost() {
        host.close();
    }

    @Before
    public void launch() throws Exception {
        host = new Host();
        host.registerTracks("Audio496233", 10000);
        controller = Robolectric.buildActivity(Audio496233.class, host.launcherIntent("Audio496233")).setup();
        screen = controller.get();
        host.settle();
        player = host.service(AudioService.class);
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
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.settle();
        return list.findViewHolderForAdapterPosition(position).itemView;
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

    private static String shown(Dialog dialog, int id) {
        TextView view = (TextView) dialog.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : null;
    }

    // The decoder's tags of one of the screen's assets
    private void tagAsset(String file, String artist, String album, String year) throws Exception {
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = screen.getAssets().openFd("Audio496233/" + file)) {
            DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, artist);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, album);
            ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, year);
        }
    }

    @Test
    public void opensWithItsTitleControlsAndWholeListAtOnce() {
        assertEquals("Malay Audio 2", screen.getSupportActionBar().getTitle().toString());
        assertEquals("No track", text(R.id.track_title));
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter();
        assertEquals(4, adapter.getItemCount());
        assertEquals("Tone 2", adapter.getItem(3).title);
        // A list built from the resources can't be refreshed
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void aTappedRowPlaysAndItsNotificationLeadsBackWithoutAutoplay() throws Exception {
        play(1);
        assertTrue(player.isPlaying());
        assertEquals("Middle", player.getCurrentItem().title);
        assertEquals("Middle", text(R.id.track_title));
        assertEquals("0:10", text(R.id.time_total));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

        Notification notification = shadowOf(player).getLastForegroundNotification();
        Intent back = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(Audio496233.class.getName(), back.getComponent().getClassName());
        assertTrue(back.getBooleanExtra("fromNotification", false));
        Audio496233 reopened = Robolectric.buildActivity(Audio496233.class, back).setup().get();
        host.settle();
        assertEquals("Middle", player.getCurrentItem().title);
        assertEquals("Middle", ((TextView) reopened.findViewById(R.id.track_title)).getText().toString());
    }

    @Test
    public void pausesResumesAndStopsFromTheMenu() throws Exception {
        play(0);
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
    public void movesByNextAndPreviousAndOnAtATracksEnd() throws Exception {
        play(0);
        click(R.id.next);
        assertEquals("Middle", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Low", text(R.id.track_title));
        host.pass(10500);
        assertEquals("Middle", player.getCurrentItem().title);
        assertTrue(player.isPlaying());
    }

    @Test
    public void draggingTheBarSeeks() throws Exception {
        play(2);
        SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 4000, true);
        host.settle();
        assertEquals(4000, player.getPosition());
        assertEquals("0:04", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuGoToTheSharedFile() throws Exception {
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        android.content.SharedPreferences shared =
                screen.getSharedPreferences("com.Tortera.malay.AudioActivity", Context.MODE_PRIVATE);
        assertEquals(Arrays.asList("SHUFFLE", "ALL_TRACKS"),
                Arrays.asList(shared.getString("PLAYLIST_MODE", null), shared.getString("REPEAT_MODE", null)));

        menu(R.id.shuffle_mode_off);
        menu(R.id.repeat_mode_single);
        assertEquals(Arrays.asList("SEQUENTIAL", "ONE_TRACK"),
                Arrays.asList(shared.getString("PLAYLIST_MODE", null), shared.getString("REPEAT_MODE", null)));
        Menu options = shadowOf(screen).getOptionsMenu();
        screen.onPrepareOptionsMenu(options);
        assertTrue(options.findItem(R.id.repeat_mode_single).isChecked());
    }

    @Test
    public void trackInfoShowsAnAssetsArtistAlbumAndYear() throws Exception {
        tagAsset("mid.wav", "Sox", "Tones", "2024");
        Dialog progress = askTrackInfo(1);
        assertTrue(progress.isShowing());
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Middle", "Sox", "Tones", "2024", null, "A middle tone at 392 Hz."),
                Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text), shown(info, R.id.album_text),
                        shown(info, R.id.year_text), shown(info, R.id.shoutcast_text), shown(info, R.id.description_text)));
    }

    @Test
    public void trackInfoOfUnreadableTagsShowsTheItemAndCancelStopsTheLookup() throws Exception {
        askTrackInfo(3);
        host.settle();
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(Arrays.asList("Tone 2", null), Arrays.asList(shown(info, R.id.title_text), shown(info, R.id.artist_text)));
        info.dismiss();

        Dialog progress = askTrackInfo(0);
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() throws Exception {
        play(0);
        menu(R.id.goto_current_track);
        assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsBackTheListControlsAndTheInfoDialog() throws Exception {
        tagAsset("low.wav", "Sox", "Tones", "2023");
        play(0);
        askTrackInfo(0);
        host.settle();
        controller.recreate();
        screen = controller.get();
        // What Android does for a managed dialog that was showing (Robolectric leaves it out)
        screen.showDialog(2);
        host.settle();
        assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
        assertEquals("Low", text(R.id.track_title));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
        Dialog info = ShadowDialog.getLatestDialog();
        assertTrue(info.isShowing());
        assertEquals("Sox", shown(info, R.id.artist_text));
    }

    @Test
    public void eachStartBindsTheCacheAndASyncPassResetsAStalePlayingRecord() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.setItemState("http://localhost:8000/tone2.wav", CacheItem.CacheState.PLAYING);
        controller.pause().stop().restart().start().resume();
        host.settle();
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem("http://localhost:8000/tone2.wav").state);
    }
}
