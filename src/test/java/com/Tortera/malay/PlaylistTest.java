/*
 * Exercises Playlist and AudioItem directly: building a list from a screen's resource arrays,
 * expanding a podcast entry from a feed on MediaServer, saving and loading through PlaylistLoader,
 * moving the current index under the repeat and shuffle modes, and parcelling an AudioItem. The
 * list helper builds a throwaway playlist of asset tracks whose files, titles and descriptions are
 * all the given strings, so a track's title is its own string.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileNotFoundException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import media.MediaServer;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Playlist list(String... titles) {
        // Every track is typed asset, so building the list needs no network.
        String[] types = new String[titles.length];
        Arrays.fill(types, "asset");
        return new Playlist.PlaylistBuilder("Test/list", "test").addTracks(titles, titles, titles, types).build();
    }

    @Test
    public void buildsAScreenListFromItsResources() throws Exception {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // The id is set before fromResources; the assertion below expects the folder to be
        // Audio496228, the part of the id before the slash.
        builder.id = "Audio496228/playlist_931418_787860_496228";
        Playlist playlist = builder.fromResources(context, R.array.Audio496228_track_files,
                R.array.Audio496228_track_titles, R.array.Audio496228_track_descriptions,
                R.array.Audio496228_track_types).build();

        assertEquals(4, playlist.size());
        assertEquals("Audio496228", playlist.folder);
        AudioItem asset = playlist.getItem(0);
        assertTrue(asset.isAsset());
        // open throws if the asset is missing, so this line checks that the file exists at
        // folder/uri in the assets.
        context.getAssets().open(playlist.folder + "/" + asset.uri).close();
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertFalse(playlist.getItem(3).isDownloadable());
        assertFalse(Playlist.isExpandable(context, R.array.Audio496228_track_types, R.array.Audio496228_track_files));
        assertTrue(Playlist.isExpandable(context, R.array.Audio496235_track_types, R.array.Audio496235_track_files));
    }

    @Test
    public void expandsAPodcastFromItsFeedAndFailsOnAMissingOne() throws Exception {
        MediaServer server = MediaServer.start(0);
        try {
            String base = "http://localhost:" + server.port() + "/";
            // One asset and one podcast entry pointing at the server's podcast.xml; build is
            // expected to expand the podcast entry from that feed.
            Playlist playlist = new Playlist.PlaylistBuilder("Audio496235/x", "x")
                    .addTracks(new String[] {"drone.wav", base + "podcast.xml"}, new String[] {"Drone", "Feed"},
                            new String[] {"d", "f"}, new String[] {"asset", "podcast"})
                    .build();

            // One asset plus three episodes gives 4 tracks, so the episodes sit at indices 1 to 3
            // and index 3 is tone3.wav on the server.
            assertEquals(4, playlist.size());
            assertEquals("Episode 1: Low tone", playlist.getItem(1).title);
            assertEquals(base + "tone3.wav", playlist.getUri(3));
            assertTrue(playlist.getItem(3).isDownloadable());

            // A feed the server does not have makes build return null instead of throwing.
            assertNull(new Playlist.PlaylistBuilder("Audio496235/x", "x")
                    .addTracks(new String[] {base + "missing.xml"}, new String[] {"Feed"}, new String[] {"f"},
                            new String[] {"podcast"})
                    .build());
        }
        finally {
            server.stop();
        }
    }

    @Test
    public void savesAndLoadsKeepingTheExpansionTime() throws Exception {
        // Taken before the save so that the stored timestamp can be bounded on both sides.
        long before = System.currentTimeMillis();
        Playlist playlist = list("a", "b");
        new Playlist.PlaylistLoader(playlist).save(context, "t.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        long stamp = loader.timestamp;
        assertTrue(stamp >= before && stamp <= System.currentTimeMillis());
        Playlist loaded = loader.createPlaylist(context);
        assertTrue(loaded.isSameAs(playlist) && !loaded.isEqualTo(playlist));
        assertTrue(loaded.hasSameTracks(playlist));

        // A re-save of the loaded copy keeps its age growing, so after a day it is stale
        Thread.sleep(5);
        new Playlist.PlaylistLoader(loaded).save(context, "t.json");
        loader = new Playlist.PlaylistLoader();
        loader.load(context, "t.json");
        assertEquals(stamp, loader.timestamp);

        loader = new Playlist.PlaylistLoader();
        // A loader already marked CANCELLED is expected to stay cancelled through load.
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        loader.load(context, "t.json");
        assertTrue(loader.isCancelled());

        try {
            // A missing file must raise FileNotFoundException; fail() runs only if load returns
            // normally.
            new Playlist.PlaylistLoader().load(context, "none.json");
            fail();
        }
        catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void advancesAndGoesBackByTheRepeatRules() {
        Playlist playlist = list("a", "b", "c");
        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.repeatMode = Playlist.RepeatMode.OFF;

        // A new list's first MANUAL advance is expected to land on index 0, and with repeat OFF,
        // previous from index 0 is refused.
        assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());
        playlist.setCurrentIndex(2);
        // At the last track with repeat OFF, a COMPLETED advance returns false and leaves the
        // index at 2.
        assertFalse(playlist.advance(Playlist.AdvanceReason.COMPLETED));
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps in both directions: forward from 2 to 0, then back from 0 to 2.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(0, playlist.getCurrentIndex());
        playlist.previous();
        assertEquals(2, playlist.getCurrentIndex());

        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        playlist.setCurrentIndex(1);
        // ONE_TRACK repeats only on COMPLETED; a MANUAL advance still moves on, from 1 to 2.
        playlist.advance(Playlist.AdvanceReason.COMPLETED);
        assertEquals(1, playlist.getCurrentIndex());
        playlist.advance(Playlist.AdvanceReason.MANUAL);
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndKeepsTheDisplayOrder() {
        Playlist playlist = list("a", "b", "c", "d", "e");
        playlist.repeatMode = Playlist.RepeatMode.OFF;
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(3);
        // Shuffling starts from index 3; getCurrentIndex and getItem still use display positions,
        // as the "d" check below shows.
        playlist.shuffle();

        Set<Integer> played = new HashSet<>();
        played.add(playlist.getCurrentIndex());
        // With repeat OFF, advance returns false after the last shuffled track, so 5 distinct
        // indices mean every track played exactly once.
        while (playlist.advance(Playlist.AdvanceReason.COMPLETED))
            played.add(playlist.getCurrentIndex());
        assertEquals(5, played.size());
        assertEquals("d", playlist.getItem(3).title);

        // Going back from the last played track retraces the same order to the start
        int steps = 0;
        while (playlist.previous())
            steps++;
        // Five played tracks take four steps back to the first one played, which was index 3.
        assertEquals(4, steps);
        assertEquals(3, playlist.getCurrentIndex());
    }

    @Test
    public void anAudioItemCrossesAParcel() {
        AudioItem item = list("a").getItem(0);
        item.artist = "Ann";
        Parcel parcel = Parcel.obtain();
        // writeParcelable records the class along with the fields, and setDataPosition(0) rewinds
        // the parcel so readParcelable reads from the start.
        parcel.writeParcelable(item, 0);
        parcel.setDataPosition(0);
        AudioItem copy = parcel.readParcelable(AudioItem.class.getClassLoader());
        parcel.recycle();

        assertTrue(copy.isSameAs(item) && copy.isAsset());
        assertEquals("Ann", copy.artist);
        assertFalse(AudioItem.areSame(copy, AudioItem.empty()));
    }
}
