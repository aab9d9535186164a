/*
 * Tests a screen whose list is built from resources: the menu has no refresh item, an asset's info
 * shows its tags, and the remote file's unreadable tags leave only the item's own text.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.List;

// Audio496233: a list built at once from three assets and a remote file; its track info is inline
@RunWith(RobolectricTestRunner.class)
public class Audio496233Test extends Audio4962xxJobs {

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496233.class;
    }

    @Override
    List<String> titles() {
        return List.of("Low", "Middle", "High", "Tone 2");
    }

    @Test
    public void aListBuiltFromTheResourcesCantBeRefreshed() {
        assertNull(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh));
    }

    @Test
    public void trackInfoShowsAnAssetsArtistAlbumAndYear() throws Exception {
        // mid.wav is the file of Middle, index 1; its tags are set before the lookup.
        tagAsset("mid.wav", "Sox", "Tones", "2024");
        trackInfo(1);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle();
        // The expected null for shoutcast_text follows from the item being an asset, with no
        // server figures to show.
        assertEquals(Arrays.asList("Middle", "Sox", "Tones", "2024", null, "A middle tone at 392 Hz."),
                Arrays.asList(infoShown(R.id.title_text), infoShown(R.id.artist_text), infoShown(R.id.album_text),
                        infoShown(R.id.year_text), infoShown(R.id.shoutcast_text), infoShown(R.id.description_text)));
    }

    @Test
    public void trackInfoOfUnreadableTagsShowsTheItemAndCancelStopsTheLookup() throws Exception {
        // Index 3 is Tone 2, the remote file; its artist comes back null because no tag could be
        // read.
        trackInfo(3);
        host.settle();
        assertEquals(Arrays.asList("Tone 2", null), Arrays.asList(infoShown(R.id.title_text), infoShown(R.id.artist_text)));
        ShadowDialog.getLatestDialog().dismiss();

        // The second lookup, on Low, is cancelled while its progress dialog shows; that dialog
        // staying the latest proves that no info dialog opened.
        trackInfo(0);
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
    }
}
