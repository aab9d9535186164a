/*
 * Runs the shared jobs against Audio496251, whose first row is a podcast feed expanded into three
 * episodes, followed by the asset Gong at row 3 and the live stream Tone Radio at row 4.
 * assetRow() is set to 3 so that the shared playback tests tap the asset; the row after it is the
 * stream. Its own tests cover loading the saved list on the next launch, refresh with the spinner
 * through success and an error broadcast, and the file, failure, cancel and stream paths of track
 * info.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.Toolbar;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

// Audio496251: a podcast whose episodes the manager expands, an asset and a live stream; its track
// info runs through AudioItemListener, Audio496251TrackInfoLoadedCallback, ResetTrackInfoTask and
// TrackInfoFailedTask
@RunWith(RobolectricTestRunner.class)
public class Audio496251Test extends Audio4962xxJobs {

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496251.class;
    }

    @Override
    List<String> titles() {
        return List.of("Episode 1: Low tone", "Episode 2: Middle tone", "Episode 3: High tone", "Gong", "Tone Radio");
    }

    @Override
    int assetRow() {
        // The asset sits after the three episodes. The shared tests also play the row after it,
        // which here is the stream.
        return 3;
    }

    // No saved list yet: the manager expands one and saves it
    @Override
    List<String> openingStatuses() {
        return List.of("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED");
    }

    private Audio496251 screen() {
        return (Audio496251) screen;
    }

    private View spinner() {
        // The refresh item's action view, which is non-null while a refresh spins; it is read
        // straight away, without idling the looper.
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh).getActionView();
    }

    @Test
    public void theNextLaunchLoadsTheSavedListAndRefreshExpandsItAgain() throws Exception {
        // There is no settle() before the clear, so the save triggered by stopping the old screen
        // is caught as well.
        controller.pause().stop().destroy();
        statuses.clear();
        controller = Robolectric.buildActivity(Audio496251.class, host.launcherIntent(name())).setup();
        screen = controller.get();
        host.settle();
        // The list is saved when the screen stops; the next launch loads it and saves it back
        assertEquals(List.of("SAVING", "SAVED", "LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(titles(), shownTitles());

        statuses.clear();
        // The spinner is checked before settle(), while the expansion is still pending.
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(spinner());
        host.settle();
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        assertNull(spinner());
        assertEquals(titles(), shownTitles());

        // A feed that can't be fetched ends the expansion in ERROR_EXPANDING, which stops the spinner
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(spinner());
        // The error is sent by hand with the manager's action prefix and a status extra, so only
        // the screen's handling of the broadcast is exercised.
        Intent error = new Intent(Audio496251_PlaylistManager.getActionPrefix() + "broadcast.ERROR")
                .putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", "ERROR_EXPANDING");
        LocalBroadcastManager.getInstance(screen).sendBroadcast(error);
        // Idling the main looper is enough to deliver the local broadcast; no settle() is needed.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(spinner());
    }

    // Audio496251TrackInfoLoadedCallback for a file, TrackInfoFailedTask for an asset that can't be
    // opened; cancelling drops the lookup
    @Test
    public void aFilesInfoAMissingAssetsToastAndCancel() throws Exception {
        trackInfo(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle();
        assertEquals("Gong", infoText(R.id.title_text));
        assertEquals("A gong at 165 Hz.", infoText(R.id.description_text));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());

        // Row 3 is renamed to a file that is not among the assets, so opening it fails and the
        // screen toasts.
        item(3).uri = "missing.wav";
        trackInfo(3);
        host.settle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(screen().pendingTrackItem);

        // Row 0 is an episode. Cancelling its lookup nulls the task but keeps Gong, the last title
        // shown.
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertNull(screen().trackInfoTask);
        assertEquals("Gong", screen().trackInfoTitle);
    }

    // AudioItemListener for the live stream: the server's figures, or the track alone when its status
    // page fails; a stream that failed is then shown at once (ResetTrackInfoTask)
    @Test
    public void aStreamsInfoShowsTheServersFiguresOrTheTrackAlone() throws Exception {
        // Row 4 is already a stream, so unlike Audio496247Test no type change is needed.
        AudioItem stream = item(4);
        trackInfo(4);
        host.settle();
        assertEquals("Tone Radio\n\nTone 1 (440 Hz)", infoText(R.id.title_text));
        assertTrue(infoText(R.id.shoutcast_text).startsWith("The stream is online\nListeners: 0 now, 0 unique"));

        media.stop();
        media = null;
        trackInfo(4);
        host.settle();
        // On failure the stream's address is kept in lastBadHtml, the title is the track's own,
        // and the figures are empty.
        assertEquals(stream.uri, screen().lastBadHtml);
        assertEquals("Tone Radio", screen().trackInfoTitle);
        assertEquals("", screen().trackInfoShoutcast);

        // Clearing the title makes the next lookup show the failed stream at once, without a task.
        screen().trackInfoTitle = null;
        trackInfo(4);
        assertNull(screen().trackInfoTask);
        host.settle();
        assertEquals("Tone Radio", screen().trackInfoTitle);
        assertNull(screen().pendingTrackItem);
    }
}
