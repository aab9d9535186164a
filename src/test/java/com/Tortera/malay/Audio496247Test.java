/*
 * Runs the shared jobs against Audio496247 and covers its listener-based track info. The tests
 * check a file's info, a toast for an asset that cannot be opened, a cancelled lookup, and a row
 * switched to a live stream whose status page first answers and then fails. The screen's own state
 * fields are read directly, to see where each path leaves things.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// Audio496247: a static list of two assets and a remote file; its track info runs through
// Audio496247TrackDataListener and its siblings
@RunWith(RobolectricTestRunner.class)
public class Audio496247Test extends Audio4962xxJobs {

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496247.class;
    }

    @Override
    List<String> titles() {
        return List.of("Buzz", "Whistle", "Tone 1");
    }

    private Audio496247 screen() {
        return (Audio496247) screen;
    }

    // Audio496247TrackInfoLoadedCallback for a file, Audio496247TrackInfoFailure for an asset that can't
    // be opened; cancelling drops the lookup
    @Test
    public void aFilesInfoAMissingAssetsToastAndCancel() throws Exception {
        trackInfo(1);
        // The progress dialog is showing before settle() lets the lookup finish.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle();
        assertEquals("Whistle", infoText(R.id.title_text));
        assertEquals("A whistle at 1568 Hz.", infoText(R.id.description_text));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());
        // The screen records that its info dialog is up.
        assertTrue(screen().showingTrackInfo);

        // Points the asset at a name that is not among the assets, so opening it fails.
        item(0).uri = "missing.wav";
        trackInfo(0);
        host.settle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        // The failure path clears the pending item as well as toasting.
        assertNull(screen().pendingTrackItem);

        trackInfo(2);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertNull(screen().trackInfoTask);
        // Whistle is left over from row 1's info: a cancel nulls the task but keeps the last title
        // shown.
        assertEquals("Whistle", screen().trackInfoTitle);
    }

    // Audio496247TrackDataListener for a live stream: the server's figures, or the track alone when its
    // status page fails; a stream that failed is then shown at once (Audio496247TrackInfoFallback)
    @Test
    public void aStreamsInfoShowsTheServersFiguresOrTheTrackAlone() throws Exception {
        AudioItem stream = item(2);
        // The type is changed on the adapter's own item, so the next lookup treats the remote file
        // as a stream and asks the server for figures.
        stream.type = AudioItem.Type.STREAM;
        trackInfo(2);
        host.settle();
        assertEquals("Tone 1\n\nTone 1 (440 Hz)", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 0 now, 0 unique"));

        media.stop();
        media = null;
        trackInfo(2);
        host.settle();
        // With the server stopped, the failed address is kept, the title falls back to the track's
        // own and the figures are empty.
        assertEquals(stream.uri, screen().lastUrl);
        assertEquals("Tone 1", screen().trackInfoTitle);
        assertEquals("", screen().trackInfoShoutcast);

        // With the title cleared, the next lookup for the failed stream starts no task and shows
        // the track at once, filling the title again.
        screen().trackInfoTitle = null;
        trackInfo(2);
        // Checked before settle(): no background task was created for the failed stream.
        assertNull(screen().trackInfoTask);
        host.settle();
        assertEquals("Tone 1", screen().trackInfoTitle);
        assertNull(screen().pendingTrackItem);
    }
}
