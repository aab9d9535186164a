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

import java.io.IOException;
import java.net.BindException;
import java.net.ServerSocket;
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

    // The toolbar's menu is made on a later frame; started services wait for settle()
    private MenuItem refreshItem() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    }

    @Test
    public void expandsOnTheFirstLaunchAndLoadsTheSavedListOnTheNext() throws Exception {
        open();
        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        screen.pause().stop().destroy();
        host.settle();

        managerSaid.clear();
        open();
        // The loaded list is saved back at once
        assertEquals(Arrays.asList("PLAYLIST_LOADED", "PLAYLIST_SAVED"), managerSaid);
        assertEquals(titles(), shownTitles());
    }

    @Test
    public void refreshExpandsAgainAndAnUnreachableFeedStopsTheSpinnerWithAnError() throws Exception {
        open();
        managerSaid.clear();
        shadowOf(activity).clickMenuItem(R.id.refresh);
        assertNotNull(refreshItem().getActionView());
        host.settle();
        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        assertNull(refreshItem().getActionView());

        // The feed's server goes; whatever then holds its port closes every connection at once
        media.stop();
        media = null;
        try (ServerSocket refuser = holdPort8000()) {
            Thread closer = new Thread(() -> {
                try {
                    while (true)
                        refuser.accept().close();
                }
                catch (IOException closed) {
                    // the test is over
                }
            });
            closer.start();
            shadowOf(activity).clickMenuItem(R.id.refresh);
            assertNotNull(refreshItem().getActionView());
            host.settle();
        }
        assertEquals(PlaylistStatus.ERROR_EXPANDING, Audio496245_PlaylistManager.readStatus(activity));
        assertNull(refreshItem().getActionView());
        assertEquals(titles(), shownTitles());
    }

    private static ServerSocket holdPort8000() throws Exception {
        for (int i = 0; ; i++) {
            try {
                return new ServerSocket(8000);
            }
            catch (BindException e) {
                if (i == 600)
                    throw e;
                Thread.sleep(200);
            }
        }
    }
}
