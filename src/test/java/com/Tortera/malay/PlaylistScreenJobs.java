package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.BindException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import media.MediaServer;

/**
 * The jobs of every playlist screen, on one screen launched from its launcher entry with the media
 * stand-in on port 8000 (the tracks' addresses). Every track lasts 3 s; track 0 is an asset.
 * Robolectric prepares a kept dialog only when it first makes it, so a test shows the info dialog once.
 */
abstract class PlaylistScreenJobs {

    Host host;
    MediaServer media;
    ActivityController<? extends Activity> screen;
    Activity activity;
    // The broadcasts of the screen's playlist manager, by their last name part
    final List<String> managerSaid = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> launched = new ArrayList<>();
    private final BroadcastReceiver managerListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            managerSaid.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
    };

    abstract Class<? extends Activity> type();

    // The titles and descriptions the list shows once open
    abstract List<String> titles();

    abstract List<String> descriptions();

    String name() {
        return type().getSimpleName();
    }

    @Before
    public void setUp() throws Exception {
        // Another test run on this machine may hold the port a while
        for (int i = 0; media == null; i++) {
            try {
                media = MediaServer.start(8000);
            }
            catch (BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        host = new Host();
        host.registerTracks(name(), 3000);

        IntentFilter filter = new IntentFilter();
        for (String said : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
            filter.addAction("com.Tortera.malay." + name() + ".PlaylistManager.broadcast." + said);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(managerListener, filter);
    }

    // Every screen is closed, so none of its receivers hears the next test's broadcasts
    @After
    public void tearDown() {
        for (ActivityController<? extends Activity> controller : launched) {
            if (!controller.get().isDestroyed())
                controller.pause().stop().destroy();
        }
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(managerListener);
        // The services go too: they listen on the one LocalBroadcastManager every test shares
        host.service(AudioCacheService.class).onDestroy();
        player().onDestroy();
        if (media != null)
            media.stop();
    }

    Activity open() throws Exception {
        return open(host.launcherIntent(name()));
    }

    Activity open(Intent intent) throws Exception {
        screen = Robolectric.buildActivity(type(), intent).setup();
        launched.add(screen);
        host.settle();
        return activity = screen.get();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    List<String> shownTitles() {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            titles.add(((PlaylistAdapter) adapter).getItem(i).title);
        return titles;
    }

    View row(int position) throws Exception {
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
        list.scrollToPosition(position);
        host.pass(20);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    void tap(int id) throws Exception {
        activity.findViewById(id).performClick();
        host.settle();
    }

    void menu(int id) throws Exception {
        shadowOf(activity).clickMenuItem(id);
        host.settle();
    }

    // Long press on the row, then its context menu's only item, Track info; the lookup waits for settle()
    void trackInfo(int position) throws Exception {
        row(position).performLongClick();
        AlertDialog contextMenu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", contextMenu.getListView().getAdapter().getItem(0).toString());
        contextMenu.getListView().performItemClick(null, 0, 0);
    }

    Dialog dialog(int id) {
        return shadowOf(activity).getDialogById(id);
    }

    boolean showing(int id) {
        return dialog(id) != null && dialog(id).isShowing();
    }

    String infoText(int id) {
        return ((TextView) dialog(2).findViewById(id)).getText().toString();
    }

    SharedPreferences modes() {
        return activity.getSharedPreferences("com.Tortera.malay.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithTitleControlsAndListAndSyncsTheCache() throws Exception {
        String remote = "http://localhost:8000/" + (name().equals("Audio496243") ? "tone2.wav" : "tone3.wav");
        AudioCacheService cache = host.service(AudioCacheService.class);
        cache.selectFile("audio_cache.dat");
        host.settle();
        cache.setItemState(remote, CacheItem.CacheState.PLAYING);

        open();
        String title = activity.getString(activity.getResources().getIdentifier(name() + "_activity_title",
                "string", activity.getPackageName()));
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(titles(), shownTitles());
        assertEquals(titles().get(0), ((TextView) row(0).findViewById(android.R.id.text1)).getText().toString());
        // The player got the screen's list, under its own id
        assertEquals(name() + "/playlist_931418_787860_" + name().substring(5), player().getPlaylist().id);
        // The cache sync puts a track the player isn't playing back to STOPPED
        assertEquals(CacheItem.CacheState.STOPPED, cache.getItem(remote).state);
    }

    @Test
    public void playsATappedRowAndItsNotificationReopensTheScreenWithoutAutoplay() throws Exception {
        open();
        row(0).performClick();
        host.settle();
        assertTrue(player().isPlaying());
        assertEquals(titles().get(0), player().getCurrentItem().title);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(titles().get(0), text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());

        host.pass(1000);
        assertEquals("0:01", text(R.id.time_current));
        Intent tap = shadowOf(shadowOf(player()).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(type().getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        open(tap);
        assertTrue(player().isPlaying() && player().getPosition() >= 1000);
        assertTrue(shown(R.id.pause));
        assertEquals(titles().get(0), text(R.id.track_title));
    }

    @Test
    public void pausesResumesAndStops() throws Exception {
        open();
        tap(R.id.play);
        assertEquals(titles().get(0), player().getCurrentItem().title);
        host.pass(1000);

        tap(R.id.pause);
        assertTrue(player().isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // The time blinks while paused
        int before = activity.findViewById(R.id.time_current).getVisibility();
        host.pass(500);
        assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(player().isPlaying() && player().getPosition() >= 1000);
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));

        menu(R.id.stop);
        assertTrue(player().isStopped() && shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousAndTheAdvanceAtATracksEndByTheRepeatMode() throws Exception {
        open();
        row(0).performClick();
        host.settle();
        tap(R.id.next);
        assertEquals(titles().get(1), text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(titles().get(0), player().getCurrentItem().title);

        // Repeat off: on to the next track at the end; repeat one: the same track again
        host.pass(3000);
        assertEquals(titles().get(1), text(R.id.track_title));
        tap(R.id.indicator_repeat);
        host.pass(3000);
        assertEquals(titles().get(1), player().getCurrentItem().title);
        assertTrue(player().isPlaying());
    }

    @Test
    public void seeksByDraggingTheBar() throws Exception {
        open();
        row(0).performClick();
        host.settle();
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.settle();
        assertEquals(2000, player().getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptInTheSharedFile() throws Exception {
        open();
        tap(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        List<String> cycle = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            tap(R.id.indicator_repeat);
            cycle.add(modes().getString("REPEAT_MODE", null) + ": " + ShadowToast.getTextOfLatestToast());
        }
        assertEquals(Arrays.asList("ONE_TRACK: " + activity.getString(R.string.repeating_current_song),
                "ALL_TRACKS: " + activity.getString(R.string.repeating_all_songs),
                "OFF: " + activity.getString(R.string.repeat_is_off)), cycle);

        menu(R.id.repeat_mode_single);
        menu(R.id.shuffle_mode_off);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getPlaylist().repeatMode);
    }

    @Test
    public void showsAFilesInfoAfterTheProgressDialogAndCancels() throws Exception {
        open();
        // A lookup cancelled with its progress dialog shows nothing
        trackInfo(0);
        dialog(3).cancel();
        host.settle();
        assertFalse(showing(3) || showing(2));

        trackInfo(0);
        assertTrue(showing(3));
        host.settle();
        assertFalse(showing(3));
        assertTrue(showing(2));
        assertEquals(titles().get(0), infoText(R.id.title_text));
        assertEquals(descriptions().get(0), infoText(R.id.description_text));
        assertEquals(View.GONE, dialog(2).findViewById(R.id.shoutcast_text).getVisibility());
    }

    @Test
    public void goToCurrentTrackSaysNoTrackIsPlaying() throws Exception {
        open();
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsBackListControlsAndTheInfoDialog() throws Exception {
        open();
        row(0).performClick();
        trackInfo(0);
        host.settle();
        assertTrue(showing(2));

        screen.recreate();
        activity = screen.get();
        host.settle();
        assertEquals(titles(), shownTitles());
        assertTrue(shown(R.id.pause));
        assertEquals(titles().get(0), text(R.id.track_title));
        // Android brings back a managed dialog that was showing; Robolectric leaves that to the test
        activity.showDialog(2);
        assertEquals(titles().get(0), infoText(R.id.title_text));
        assertEquals(descriptions().get(0), infoText(R.id.description_text));
    }
}
