package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

// Audio496245: an asset, a podcast feed whose episodes the manager expands, and a remote file
@RunWith(RobolectricTestRunner.class)
public class Audio496245Test extends PlaylistScreenJobs {

    @Override
    Class<? extends Activity> type() {
        return Audio496245.class;
    }

    @Override
    List<String> titles() {
        return Arrays.asList("Ping", "Episode 1: Low tone", "Episode 2: Middle tone", "Episode 3: High tone", "Tone 3");
    }

    @Override
    List<String> descriptions() {
        return Arrays.asList("A ping at 1319 Hz.", "A 1.5 second sine tone at 440 Hz.",
                "A 1.5 second sine tone at 660 Hz.", "A 1.5 second sine tone at 880 Hz.",
                "A remote tone at 880 Hz; it can be downloaded.");
    }

    private MenuItem refreshItem() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void expandsOnTheFirstLaunchAndLoadsTheSavedListOnTheNext() {
        open();
        assertEquals(Arrays.asList("LOAD", "EXPAND"), host.managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio496245_PlaylistManager.readStatus(activity));
        screen.pause().stop().destroy();
        host.run();

        host.managerActions.clear();
        open();
        // The loaded list is saved back at once
        assertEquals(Arrays.asList("LOAD", "SAVE"), host.managerActions);
        assertEquals(titles(), shownTitles());
    }

    @Test
    public void refreshExpandsAgainAndAnUnreachableFeedStopsTheSpinnerWithAnError() throws Exception {
        open();
        host.managerActions.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        host.run();
        assertEquals(Arrays.asList("EXPAND"), host.managerActions);
        assertEquals(PlaylistStatus.SAVED, Audio496245_PlaylistManager.readStatus(activity));
        assertNull(refreshItem().getActionView());

        breakTheServer();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        host.run();
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio496245_PlaylistManager.readStatus(activity));
        assertNull(refreshItem().getActionView());
        assertEquals(titles(), shownTitles());
    }
}
