package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

// Audio496243: a static list of an asset, a live stream and a remote file
@RunWith(RobolectricTestRunner.class)
public class Audio496243Test extends PlaylistScreenJobs {

    @Override
    Class<? extends Activity> type() {
        return Audio496243.class;
    }

    @Override
    List<String> titles() {
        return Arrays.asList("Hum", "Tone Radio", "Tone 2");
    }

    @Override
    List<String> descriptions() {
        return Arrays.asList("A hum at 220 Hz.", "A live stream of the media server.",
                "A remote tone at 660 Hz; it can be downloaded.");
    }

    @Test
    public void aLiveStreamsInfoShowsTheServersFigures() throws Exception {
        open();
        trackInfo(1);
        host.settle();
        String nl = System.getProperty("line.separator");
        assertEquals("Tone Radio" + nl + nl + "Tone 1 (440 Hz)", infoText(R.id.title_text));
        assertEquals(String.join(nl, "The stream is online", "Listeners: 0 now, 0 unique", "Peak listeners: 0",
                "Max listeners: 32", "Bitrate: 64 kbps"), infoText(R.id.shoutcast_text));
    }

    @Test
    public void aLiveStreamThatCantBeReachedShowsJustTheTrack() throws Exception {
        open();
        // No server answers there
        ((PlaylistAdapter) ((RecyclerView) activity.findViewById(R.id.recycler)).getAdapter()).getItem(1).uri =
                "http://localhost:1/stream";
        trackInfo(1);
        host.settle();
        assertTrue(showing(2));
        assertEquals("Tone Radio", infoText(R.id.title_text));
        assertEquals(descriptions().get(1), infoText(R.id.description_text));
        assertEquals(View.GONE, dialog(2).findViewById(R.id.shoutcast_text).getVisibility());
    }

    // The static list never asks its manager; a NOT_LOADED answer would have it expanded and adopted
    @Test
    public void aNotLoadedAnswerExpandsTheListThroughTheManager() throws Exception {
        open();
        Intent notLoaded = new Intent("com.Tortera.malay.Audio496243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        LocalBroadcastManager.getInstance(activity).sendBroadcast(notLoaded.addCategory(Intent.CATEGORY_DEFAULT));
        host.settle();

        assertEquals(Arrays.asList("PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), managerSaid);
        Playlist expanded = Audio496243_PlaylistManager.getLoadedPlaylist();
        assertEquals("Audio496243/playlist_931418_787860_496243", expanded.id);
        assertSame(expanded, player().getPlaylist());
        assertEquals(titles(), shownTitles());
    }
}
