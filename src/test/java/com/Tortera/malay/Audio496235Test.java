/*
 * The tests check the statuses the playlist manager passes through on opening and on refresh, that
 * a failed refresh still clears the spinner and leaves the saved list for the next launch, and the
 * inline info for the stream and an asset. A stream whose status can't be read is remembered and
 * shown again without another lookup.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

// Audio496235: an asset, a podcast feed that its manager expands, and a live stream; its track info
// is inline
@RunWith(RobolectricTestRunner.class)
public class Audio496235Test extends Audio4962xxJobs {

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496235.class;
    }

    @Override
    List<String> titles() {
        return List.of("Drone", "Episode 1: Low tone", "Episode 2: Middle tone", "Episode 3: High tone", "Tone Radio");
    }

    @Override
    List<String> openingStatuses() {
        // Loading finds no list (NOT_FOUND), after which the feed is expanded and the result
        // saved.
        return List.of("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED");
    }

    /**
     * Its action view is the spinner: set while a refresh runs, null once it ends.
     */
    private MenuItem refreshItem() {
        return shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);
    }

    // Robolectric prepares a managed dialog only when it creates it; Android prepares it on each show
    private void closeInfo() {
        ShadowDialog.getLatestDialog().dismiss();
        // Removing managed dialog 2, the one the info is shown in, makes the next show create the
        // dialog and so prepare it anew.
        screen.removeDialog(2);
    }

    @Test
    public void refreshExpandsAgainAFeedThatCannotBeFetchedStopsTheSpinnerAndTheNextLaunchLoadsTheSavedList() throws Exception {
        // Cleared so that only the refresh's statuses are compared; a refresh starts at EXPANDING,
        // not LOADING.
        statuses.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        host.settle();
        assertNull(refreshItem().getActionView());
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);

        // Without media the feed can't be fetched, so expansion ends in ERROR_EXPANDING.
        media.stop();
        media = null;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        host.settle();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio496235_PlaylistManager.getStatus(screen));
        assertNull(refreshItem().getActionView());

        // Without the feed, only the saved list can fill the next launch
        controller.pause().stop().destroy();
        // A new screen from the launcher intent, as a fresh start would build it.
        controller = Robolectric.buildActivity(Audio496235.class, host.launcherIntent(name())).setup();
        screen = controller.get();
        host.settle();
        // The episode titles can only come from the list SAVED by the first refresh.
        assertEquals(titles(), shownTitles());
    }

    @Test
    public void trackInfoShowsTheStreamsStatusLineAndAnAssetsTags() throws Exception {
        // Index 4 is Tone Radio, the live stream.
        trackInfo(4);
        host.settle();
        assertEquals("Tone Radio\n\nTone 1 (440 Hz)", infoShown(R.id.title_text));
        // The text spells out the status line's fields: status online, 0 current and 0 unique
        // listeners, peak 0, max 32 and bitrate 64.
        assertEquals("The stream is online\nListeners: 0 now, 0 unique\nPeak listeners: 0\nMax listeners: 32\n"
                + "Bitrate: 64 kbps", infoShown(R.id.shoutcast_text));
        // A stream shows no artist.
        assertNull(infoShown(R.id.artist_text));
        closeInfo();

        tagAsset("drone.wav", "Sox", "Drones", "2025");
        trackInfo(0);
        host.settle();
        assertEquals(Arrays.asList("Drone", "Sox", "Drones", "2025", null, "A deep drone at 110 Hz."),
                Arrays.asList(infoShown(R.id.title_text), infoShown(R.id.artist_text), infoShown(R.id.album_text),
                        infoShown(R.id.year_text), infoShown(R.id.shoutcast_text), infoShown(R.id.description_text)));
    }

    @Test
    public void aStreamWithoutStatusShowsItsItemAndIsNotAskedAgainAndCancelStopsALookup() throws Exception {
        // Dropping media makes the status lookup fail.
        media.stop();
        media = null;
        trackInfo(4);
        host.settle();
        assertEquals(Arrays.asList("Tone Radio", null, "A live stream of the media server."),
                Arrays.asList(infoShown(R.id.title_text), infoShown(R.id.shoutcast_text),
                        infoShown(R.id.description_text)));
        closeInfo();
        // The remembered stream shows at once, without a lookup
        trackInfo(4);
        // Only the main looper is run, with no settle, so this AlertDialog can only be the info
        // dialog shown from memory, not one that follows a lookup.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.support.v7.app.AlertDialog);
        closeInfo();

        // A lookup on Drone, the asset, is cancelled; its progress dialog staying the latest shows
        // that no info dialog followed.
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
