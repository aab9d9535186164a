package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.SparseArray;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import media.MediaServer;

/**
 * The jobs every playlist screen does, run on one screen launched from its launcher entry. The
 * subclasses name the screen and what its list holds; track 0 is an asset in each.
 */
@Config(shadows = PlaylistScreenJobs.RealManagedDialogs.class)
abstract class PlaylistScreenJobs {

    /**
     * Robolectric's activity shows a dialog id once prepared and keeps it out of the framework's
     * managed dialogs; the screens rely on the framework's: onPrepareDialog on every show, and the
     * dialogs shown again after a restart.
     */
    @Implements(Activity.class)
    public static class RealManagedDialogs extends ShadowActivity {
        @RealObject
        private Activity real;

        @ForType(Activity.class)
        interface Framework {
            @Direct
            boolean showDialog(int id, Bundle args);

            @Direct
            void dismissDialog(int id);

            @Direct
            void removeDialog(int id);
        }

        @Implementation
        protected void showDialog(int id) {
            reflector(Framework.class, real).showDialog(id, null);
        }

        @Implementation
        protected boolean showDialog(int id, Bundle args) {
            return reflector(Framework.class, real).showDialog(id, args);
        }

        @Implementation
        protected void dismissDialog(int id) {
            reflector(Framework.class, real).dismissDialog(id);
        }

        @Implementation
        protected void removeDialog(int id) {
            reflector(Framework.class, real).removeDialog(id);
        }
    }

    ScreenHost host;
    MediaServer media;
    ServerSocket refuser;
    ActivityController<? extends Activity> screen;
    Activity activity;

    abstract Class<? extends Activity> type();

    // The titles and descriptions the list shows once open
    abstract List<String> titles();

    abstract List<String> descriptions();

    String nn() {
        return type().getSimpleName().substring("Audio4962".length());
    }

    @Before
    public void setUp() throws Exception {
        media = onPort8000(() -> MediaServer.start(8000));
        host = new ScreenHost(nn());
    }

    @After
    public void tearDown() throws Exception {
        if (host != null)
            host.destroy();
        if (media != null)
            media.stop();
        if (refuser != null)
            refuser.close();
    }

    // The tracks' addresses name port 8000, which another test run on this machine may hold a while
    static <T> T onPort8000(Callable<T> bind) throws Exception {
        for (int i = 0; ; i++) {
            try {
                return bind.call();
            }
            catch (BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
    }

    // The media server goes, and whatever asks port 8000 gets its connection closed at once
    void breakTheServer() throws Exception {
        media.stop();
        media = null;
        refuser = onPort8000(() -> new ServerSocket(8000));
        Thread closer = new Thread(() -> {
            try {
                while (true)
                    refuser.accept().close();
            }
            catch (IOException closed) {
                // the test is over
            }
        });
        closer.setDaemon(true);
        closer.start();
    }

    Activity open() {
        screen = host.launch(type());
        return activity = screen.get();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    List<String> shownTitles() {
        PlaylistAdapter adapter = (PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; adapter != null && i < adapter.getItemCount(); i++)
            titles.add(adapter.getItem(i).title);
        return titles;
    }

    void tap(int id) {
        activity.findViewById(id).performClick();
        host.run();
    }

    void menu(int id) {
        shadowOf(activity).clickMenuItem(id);
        host.run();
    }

    void playRow(int row) {
        ((PlaylistAdapter.OnTrackClickListener) activity).onTrackClick(row);
        host.run();
    }

    // The row's context menu, Track info
    void trackInfo(int row) {
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(6);
        activity.onContextItemSelected(item);
    }

    Dialog dialog(int id) {
        SparseArray<?> managed = ReflectionHelpers.getField(activity, "mManagedDialogs");
        Object dialog = managed != null ? managed.get(id) : null;
        return dialog != null ? ReflectionHelpers.getField(dialog, "mDialog") : null;
    }

    boolean showing(int id) {
        return dialog(id) != null && dialog(id).isShowing();
    }

    String dialogText(int id) {
        return ((TextView) dialog(2).findViewById(id)).getText().toString();
    }

    SharedPreferences modes() {
        return activity.getSharedPreferences("com.Tortera.malay.AudioActivity", Context.MODE_PRIVATE);
    }

    @Test
    public void opensWithTitleControlsAndListAndSyncsTheCache() throws Exception {
        String remote = "http://localhost:8000/tone" + (nn().equals("43") ? 2 : 3) + ".wav";
        host.cache.selectFile("audio_cache.dat");
        host.run();
        host.cache.setItemState(remote, CacheItem.CacheState.PLAYING);

        open();
        String title = activity.getString(activity.getResources().getIdentifier("Audio4962" + nn() + "_activity_title",
                "string", activity.getPackageName()));
        assertEquals(title, ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        assertTrue(shown(R.id.play) && !shown(R.id.pause));
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        assertEquals(titles(), shownTitles());
        // The list the player got is the screen's, under its own id and owner
        assertEquals("Audio4962" + nn() + "/playlist_931418_787860_4962" + nn(), host.player.getPlaylist().id);
        // The cache sync puts a track the player isn't playing back to STOPPED
        host.await(() -> host.cache.getItem(remote).state == CacheItem.CacheState.STOPPED);
    }

    @Test
    public void playsATappedRowAndItsNotificationReopensTheScreenWithoutAutoplay() {
        open();
        playRow(0);
        assertTrue(host.player.isPlaying());
        assertEquals(titles().get(0), host.player.getCurrentItem().title);
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(titles().get(0), text(R.id.track_title));
        assertEquals("0:03", text(R.id.time_total));
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        assertTrue(seekBar.isEnabled());
        assertEquals(3000, seekBar.getMax());

        host.play(1000);
        assertEquals("0:01", text(R.id.time_current));
        Intent tap = shadowOf(shadowOf(host.player).getLastForegroundNotification().contentIntent).getSavedIntent();
        assertEquals(type().getName(), tap.getComponent().getClassName());
        assertTrue(tap.getBooleanExtra("fromNotification", false));
        activity = host.launch(type(), tap).get();
        assertTrue(host.player.isPlaying() && host.player.getPosition() >= 1000);
        assertTrue(shown(R.id.pause));
        assertEquals(titles().get(0), text(R.id.track_title));
    }

    @Test
    public void pausesResumesAndStops() {
        open();
        tap(R.id.play);
        assertEquals(titles().get(0), host.player.getCurrentItem().title);
        host.play(1000);

        tap(R.id.pause);
        assertTrue(host.player.isPaused() && shown(R.id.play) && !shown(R.id.pause));
        // The time blinks while paused
        int before = activity.findViewById(R.id.time_current).getVisibility();
        host.play(500);
        assertNotEquals(before, activity.findViewById(R.id.time_current).getVisibility());

        tap(R.id.play);
        assertTrue(host.player.isPlaying() && host.player.getPosition() >= 1000);
        assertTrue(shown(R.id.time_current) && shown(R.id.pause));

        menu(R.id.stop);
        assertTrue(host.player.isStopped() && shown(R.id.play) && !shown(R.id.pause));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousAndTheAdvanceAtATracksEndByTheRepeatMode() {
        open();
        playRow(0);
        tap(R.id.next);
        assertEquals(titles().get(1), text(R.id.track_title));
        tap(R.id.prev);
        assertEquals(titles().get(0), host.player.getCurrentItem().title);

        // Repeat off: on to the next track at the end; repeat one: the same track again
        host.play(3000);
        assertEquals(titles().get(1), text(R.id.track_title));
        tap(R.id.indicator_repeat);
        host.play(3000);
        assertEquals(titles().get(1), host.player.getCurrentItem().title);
        assertTrue(host.player.isPlaying());

    }

    @Test
    public void seeksByDraggingTheBar() {
        open();
        playRow(0);
        SeekBar seekBar = activity.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
        host.run();
        assertEquals(2000, host.player.getPosition());
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatByButtonAndMenuAreKeptInTheSharedFile() {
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
        assertEquals(Playlist.RepeatMode.ONE_TRACK, host.player.getPlaylist().repeatMode);
    }

    @Test
    public void showsAFilesInfoAfterTheProgressDialogAndCancels() throws Exception {
        open();
        trackInfo(0);
        assertTrue(showing(3));
        host.await(() -> showing(2));
        assertFalse(showing(3));
        assertEquals(titles().get(0), dialogText(R.id.title_text));
        assertEquals(descriptions().get(0), dialogText(R.id.description_text));
        assertEquals(View.GONE, dialog(2).findViewById(R.id.shoutcast_text).getVisibility());
        dialog(2).cancel();

        // A lookup cancelled with its progress dialog shows nothing
        PausedExecutorService lookups = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(lookups);
        trackInfo(0);
        dialog(3).cancel();
        host.run();
        lookups.runAll();
        host.run();
        assertFalse(showing(2) || showing(3));
    }

    @Test
    public void goToCurrentTrackSaysNoTrackIsPlaying() {
        open();
        menu(R.id.goto_current_track);
        assertEquals(activity.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rotationBringsBackListControlsAndTheInfoDialog() throws Exception {
        open();
        playRow(0);
        trackInfo(0);
        host.await(() -> showing(2));

        screen.recreate();
        activity = screen.get();
        host.run();
        assertEquals(titles(), shownTitles());
        assertTrue(shown(R.id.pause));
        assertEquals(titles().get(0), text(R.id.track_title));
        assertTrue(showing(2));
        assertEquals(titles().get(0), dialogText(R.id.title_text));
    }
}
