/*
 * Runs the shared jobs against Audio496245, whose podcast feed row the manager expands into three
 * episodes. Its own tests check that the next launch loads the saved list, and that refresh shows
 * a spinner as the menu item's action view until expansion ends, either saved or in
 * ERROR_EXPANDING. The file-info path with a cancel is checked as well. Row 0 is the asset Ping
 * and row 4 is the remote file Tone 3.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

// Audio496245: an asset, a podcast feed whose episodes the manager expands, and a remote file
@RunWith(RobolectricTestRunner.class)
public class Audio496245Test extends Audio4962xxJobs {

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496245.class;
    }

    @Override
    List<String> titles() {
        return List.of("Ping", "Episode 1: Low tone", "Episode 2: Middle tone", "Episode 3: High tone", "Tone 3");
    }

    @Override
    List<String> openingStatuses() {
        // Nothing is saved before the first launch, so loading finds nothing, and the manager
        // expands the feed and saves the result.
        return List.of("LOADING", "NOT_FOUND", "EXPANDING", "EXPANDED", "SAVING", "SAVED");
    }

    private Audio496245 screen() {
        return (Audio496245) screen;
    }

    // The toolbar's menu is made on a later frame; started services wait for settle()
    private MenuItem refreshItem() {
        // Only idles the main looper, so the refresh work stays pending and the spinner can be
        // seen while the refresh is still running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void theNextLaunchLoadsTheSavedList() throws Exception {
        // Settled after destroy and then cleared, so the statuses checked below belong to the new
        // launch only.
        controller.pause().stop().destroy();
        host.settle();
        statuses.clear();
        // Launches by the literal name, which equals name() here.
        controller = Robolectric.buildActivity(Audio496245.class, host.launcherIntent("Audio496245")).setup();
        screen = controller.get();
        host.settle();
        // The loaded list is saved back at once
        assertEquals(List.of("LOADING", "FRESH", "SAVING", "SAVED"), statuses);
        assertEquals(titles(), shownTitles());
    }

    @Test
    public void refreshExpandsAgainAndAnUnreachableFeedStopsTheSpinnerWithAnError() throws Exception {
        statuses.clear();
        shadowOf(screen).clickMenuItem(R.id.refresh);
        // A non-null action view is the spinner; it is checked before settle(), while the refresh
        // is still running.
        assertNotNull(refreshItem().getActionView());
        host.settle();
        assertEquals(List.of("EXPANDING", "EXPANDED", "SAVING", "SAVED"), statuses);
        // Once the list is SAVED, the action view is removed.
        assertNull(refreshItem().getActionView());

        // The feed's server goes
        media.stop();
        // Nulled so that close() does not stop the server again.
        media = null;
        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        host.settle();
        // With the feed unreachable, the manager stores ERROR_EXPANDING, and that status also
        // clears the spinner.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio496245_PlaylistManager.readStatus(screen));
        assertNull(refreshItem().getActionView());
        // The list shown keeps the titles from the earlier expansion.
        assertEquals(titles(), shownTitles());
    }

    // A file shows its title and description after the progress dialog; cancelling drops the lookup
    @Test
    public void aFilesInfoAndCancel() throws Exception {
        // Row 4 is the remote file; its progress dialog is cancelled before the lookup can finish.
        trackInfo(4);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        // Cancelling nulls both the running task and the pending title.
        assertNull(screen().infoTask);
        assertNull(screen().trackTitle);

        trackInfo(0);
        host.settle();
        assertEquals("Ping", infoText(R.id.title_text));
        assertEquals("A ping at 1319 Hz.", infoText(R.id.description_text));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());
    }
}
