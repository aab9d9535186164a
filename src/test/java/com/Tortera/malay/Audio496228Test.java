/*
 * Overrides tell the shared Audio4962xxJobs base which screen to launch, which titles it lists and
 * which track it plays first. The tests open the track-info dialog for one item and check what it
 * shows once host.settle has run the queued work.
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

// Audio496228: a static list of two assets, a remote file and a live stream; the screen starts
// playing its first track by itself
@RunWith(RobolectricTestRunner.class)
public class Audio496228Test extends Audio4962xxJobs {

    @Override
    Class<? extends AndromoActivity> type() {
        return Audio496228.class;
    }

    @Override
    List<String> titles() {
        return List.of("Chime", "Bell", "Tone 1", "Tone Radio");
    }

    @Override
    String autoplayed() {
        return "Chime";
    }

    @Test
    public void streamTrackInfoShowsTheServersFigures() throws Exception {
        // Index 3 is Tone Radio, the live stream; a progress dialog shows while its server is
        // asked.
        trackInfo(3);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        host.settle();
        assertEquals("Tone Radio\n\nTone 1 (440 Hz)", infoText(R.id.title_text));
        String figures = infoText(R.id.shoutcast_text);
        // Only the start and end of the figures are compared, so the lines between them are left
        // unchecked.
        assertTrue(figures, figures.startsWith("The stream is online\nListeners: 0 now, 0 unique"));
        assertTrue(figures, figures.endsWith("Bitrate: 64 kbps"));
        assertEquals("A live stream of the media server.", infoText(R.id.description_text));
    }

    @Test
    public void aFailedLookupShowsTheTrackWithoutFigures() throws Exception {
        // Stopping and dropping media makes the status lookup fail.
        media.stop();
        media = null;
        trackInfo(3);
        host.settle();
        assertEquals("Tone Radio", infoText(R.id.title_text));
        assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).isShown());
    }

    @Test
    public void anAssetThatCannotBeOpenedEndsInAToast() throws Exception {
        // Pointing Bell at an asset that doesn't exist makes its tags unreadable; the screen must
        // then also let go of pendingInfoItem.
        item(1).uri = "missing.wav";
        trackInfo(1);
        host.settle();
        assertEquals("Unable to get the track info.", ShadowToast.getTextOfLatestToast());
        assertNull(((Audio496228) screen).pendingInfoItem);
    }

    @Test
    public void cancellingTheLookupShowsNothing() throws Exception {
        trackInfo(3);
        Dialog progress = ShadowDialog.getLatestDialog();
        // Cancelling must leave the progress dialog as the latest one, so that no info dialog
        // followed, and must clear metadataTask.
        progress.cancel();
        host.settle();
        assertFalse(progress.isShowing());
        assertTrue(ShadowDialog.getLatestDialog() == progress);
        assertNull(((Audio496228) screen).metadataTask);
    }
}
