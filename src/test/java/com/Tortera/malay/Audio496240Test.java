/*
 * Runs the shared playlist-screen jobs against Audio496240 and adds checks of its own. These cover
 * track info for a remote file read from decoder tags, a failed lookup and a cancelled one,
 * autoplay from the launching intent happening only once, a menu refresh saved through
 * Audio496240_PlaylistManager, and the cache sync on restart. The base class launches the screen
 * before each test and tears it down after, so every test starts with screen, controller, host and
 * media set. Row positions follow titles(): 0 is Beep, 1 is Tone 1, 2 is Tone 3.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.media.MediaMetadataRetriever;
import android.view.View;

import java.io.File;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

// Audio496240: a static list of an asset and two remote tones; its track info runs through
// Audio496240TrackDataListener and its siblings
@RunWith(RobolectricTestRunner.class)
public class Audio496240Test extends Audio4962xxJobs {

    /**
     * The remote file at row 1. The decoder tag and the failure below are keyed on a data source
     * built from this exact URL with no headers, so they apply only when the screen opens this
     * same address.
     */
    private static final String TONE1 = "http://localhost:8000/tone1.wav";

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496240.class;
    }

    @Override
    List<String> titles() {
        // Order matters: tests index rows by position in this list, and the base class compares it
        // with the adapter's titles.
        return List.of("Beep", "Tone 1", "Tone 3");
    }

    @Test
    public void trackInfoShowsAFilesTitleTagAndDescription() throws Exception {
        // Registers a title tag for Tone 1's data source, so the retriever reads A440 when the
        // screen opens it.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TONE1, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_TITLE, "A440");
        trackInfo(1);
        // The progress dialog is up before the lookup runs; the info dialog only appears after
        // settle() lets the work finish.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        host.settle();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        String nl = System.getProperty("line.separator");
        // The title label joins the item's title and the tag with a blank line, using the platform
        // line separator: Tone 1, two separators, then A440.
        assertEquals("Tone 1" + nl + nl + "A440", infoText(R.id.title_text));
        assertEquals("A remote tone at 440 Hz; it can be downloaded.", infoText(R.id.description_text));
        // A plain file has no server figures, so the stream label is hidden.
        assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
    }

    // Robolectric's removeDialog forgets the dialog without dismissing it, so a removed dialog is
    // seen as gone from the screen's dialogs.
    @Test
    public void trackInfoFailureToastsAndCancelStopsTheLookup() throws Exception {
        // Makes opening Tone 1 throw, so the lookup fails and the screen toasts instead of showing
        // info.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TONE1, new HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        trackInfo(1);
        host.settle();
        assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        // After the failure, neither the progress dialog (id 3) nor the info dialog (id 2) stays
        // registered with the screen.
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));

        // Row 2 has no registered failure. Cancelling its progress dialog before settle() must
        // drop the lookup, so no dialog remains and the toast count stays at the one from the
        // first failure.
        trackInfo(2);
        shadowOf(screen).getDialogById(3).cancel();
        host.settle();
        assertNull(shadowOf(screen).getDialogById(3));
        assertNull(shadowOf(screen).getDialogById(2));
        assertEquals(1, ShadowToast.shownToastCount());
    }

    // The track the launching intent asks for plays once: a rotation after Next doesn't go back to it
    @Test
    public void anAutoplayedTrackIsNotStartedAgainByRotation() throws Exception {
        // Tears down the screen the base class launched, so a new one can start with the
        // AutoPlayTrack extra set to row 0.
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(type(), host.launcherIntent(name()).putExtra("AutoPlayTrack", 0)).setup();
        screen = controller.get();
        // 2.5 s lets the autoplay start; each track lasts 10 s, so Beep is still current.
        host.pass(2500);
        assertEquals("Beep", player().getCurrentItem().title);
        click(R.id.next);
        // Recreating keeps the launching intent and its extra. Tone 1 still being current shows
        // the extra was not acted on a second time.
        controller.recreate();
        host.settle();
        assertEquals("Tone 1", player().getCurrentItem().title);
    }

    @Test
    public void refreshExpandsThroughItsManagerAndSaves() throws Exception {
        // menu() clicks and then settles, so the expansion and the save are done before the
        // checks.
        menu(R.id.refresh);
        assertEquals(PlaylistStatus.SAVED, Audio496240_PlaylistManager.readStatus(screen));
        // The saved list is written under the screen's name in the files directory.
        assertTrue(new File(screen.getFilesDir(), "Audio496240_playlist.json").exists());
        // The screen shows the list its manager expanded
        assertSame(Audio496240_PlaylistManager.getCurrentPlaylist().getItem(2), item(2));
    }

    @Test
    public void boundCacheSyncClearsALostDownload() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        // Marks Tone 1 as downloaded in the cache service. The sync that runs when the screen
        // restarts treats the download as lost and puts it back to NONE.
        cache.setItemState(TONE1, CacheItem.CacheState.DOWNLOADED);
        // Pause and stop only, not destroy, so restart() brings back the same screen and binds the
        // cache service again.
        controller.pause().stop();
        controller.restart();
        host.settle();
        assertEquals(CacheItem.CacheState.NONE, cache.getItem(TONE1).state);
    }
}
