/*
 * Runs the shared jobs against Audio496243 and checks its inline track info. It covers a file's
 * title and description, a cancelled lookup clearing the screen's task and title fields, a live
 * stream's server figures, and a stream whose status page cannot be fetched. A last test sends the
 * manager's not-loaded broadcast by hand and checks that the list is expanded, saved and given to
 * the player. Rows are 0 Hum (asset), 1 Tone Radio (stream) and 2 Tone 2 (file).
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Dialog;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

// Audio496243: a static list of an asset, a live stream and a remote file; its track info is inline
@RunWith(RobolectricTestRunner.class)
public class Audio496243Test extends Audio4962xxJobs {

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496243.class;
    }

    @Override
    List<String> titles() {
        return List.of("Hum", "Tone Radio", "Tone 2");
    }

    private Audio496243 screen() {
        // The fields read below belong to Audio496243, so the base class's screen is cast.
        return (Audio496243) screen;
    }

    // A file shows its title and description after the progress dialog; cancelling drops the lookup
    @Test
    public void aFilesInfoAndCancel() throws Exception {
        trackInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelled before settle(), so the lookup has not delivered yet; the screen answers by
        // nulling its task and its pending title.
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertNull(screen().trackInfoTask);
        assertNull(screen().trackInfoTitle);

        // The asset on row 0 then works normally after the cancel.
        trackInfo(0);
        host.settle();
        assertEquals("Hum", infoText(R.id.title_text));
        assertEquals("A hum at 220 Hz.", infoText(R.id.description_text));
        // An asset has no server figures, so the stream label is not shown.
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void aLiveStreamsInfoShowsTheServersFigures() throws Exception {
        trackInfo(1);
        host.settle();
        // The title label joins the track's title and the song title the server reports, with a
        // blank line between them.
        assertEquals("Tone Radio\n\nTone 1 (440 Hz)", infoText(R.id.title_text));
        // The figures come from the sample server started in launch(); each is rendered on its own
        // line, with no trailing newline.
        assertEquals("The stream is online\nListeners: 0 now, 0 unique\nPeak listeners: 0\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", infoText(R.id.shoutcast_text));
    }

    // As coded, a status page that can't be fetched leaves the track's own title and description
    @Test
    public void aLiveStreamThatCantBeReachedShowsTheTrackAlone() throws Exception {
        // Stopping the server makes the status page unreachable; nulling media keeps close() from
        // stopping it a second time.
        media.stop();
        media = null;
        trackInfo(1);
        host.settle();
        assertEquals("Tone Radio", infoText(R.id.title_text));
        assertEquals("A live stream of the media server.", infoText(R.id.description_text));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());
    }

    // The static list never asks its manager; a NOT_LOADED answer has the list expanded and adopted
    @Test
    public void aNotLoadedAnswerExpandsTheListThroughTheManager() throws Exception {
        // Sent as if from the manager: its action prefix plus broadcast.PLAYLIST_NOT_LOADED, with
        // the default category added.
        Intent notLoaded = new Intent("com.Tortera.malay.Audio496243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(notLoaded.addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();

        // The static list opened with no statuses, so these four come from this broadcast alone,
        // in the order the manager stores them.
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        Playlist expanded = Audio496243_PlaylistManager.getLoadedPlaylist();
        // The id is built as in the base class: the screen's name, a fixed playlist part, then the
        // name's digits after Audio.
        assertEquals("Audio496243/playlist_931418_787860_496243", expanded.id);
        // Same instance, so the player holds the manager's loaded list itself.
        assertSame(expanded, player().getPlaylist());
        assertEquals(titles(), shownTitles());
    }
}
