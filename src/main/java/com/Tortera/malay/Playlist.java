/*
 * Holds a fixed list of tracks and keeps the cursor state that navigation moves: the current
 * index, the modes and a cached shuffled order. PlaylistBuilder collects AudioItems from resource
 * arrays, or by pulling RSS feeds over HTTP, and build() freezes them into a Playlist.
 * PlaylistLoader writes a Playlist to a private JSON file and reads it back. Reading is two steps:
 * load parses the file into a JSONObject, then createPlaylist turns that object into a Playlist.
 * advance and previous both walk playOrder(), which returns either an identity order or the cached
 * shuffle. The cursor fields are volatile because other threads move them while screens read them.
 */
package com.Tortera.malay;

import android.content.Context;
import android.content.res.Resources;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * A list of tracks with its current index and its shuffle and repeat modes. The tracks never
 * change once built, so the screens, the managers' worker threads and the service can read one
 * instance at the same time. Shuffling makes a play order for advance and previous; getItem keeps
 * the display order.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    /**
     * ONE_TRACK affects only advance with reason COMPLETED. ALL_TRACKS makes both advance and
     * previous wrap around.
     */
    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    public enum BuildMode { AUTOMATIC }

    /**
     * Only COMPLETED lets ONE_TRACK hold the current track. MANUAL always moves on.
     */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator is shared by every playlist. shuffle() locks on it because shuffles may run on
     * several threads at the same time.
     */
    private static final Random random = new Random();

    public String id;
    public String ownerClassName;
    public String name;
    public String title;
    public String description;
    public String author;
    public String version;
    public String date;
    public String category;
    public String coverArt;
    public String copyright;
    public String tags;
    public String source;
    /** Asset folder: the part of the id before its first '/', e.g. "Audio496228". */
    public String folder;
    /**
     * Read on every playOrder() call, so a change applies to the next advance or previous.
     * Switching back to SEQUENTIAL keeps shuffleOrder, and it is used again if SHUFFLE returns.
     */
    public volatile ShuffleMode shuffleMode;
    public volatile RepeatMode repeatMode;
    /** The player's state for this list, copied from the service by the screens. */
    public volatile AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;

    /**
     * The constructor wraps this list read-only. The builder and the loader each pass a list that
     * nothing else keeps.
     */
    private final List<AudioItem> items;
    /**
     * Volatile so an index set on one thread is seen by the others. setCurrentIndex does not
     * range-check it.
     */
    private volatile int currentIndex = -1;
    // Shuffled play order; made again whenever its size no longer fits
    private volatile int[] shuffleOrder;
    // When the tracks were expanded (or built); saving keeps it, so a re-save doesn't freshen it
    private long timestamp;

    private Playlist(List<AudioItem> items) {
        this.items = Collections.unmodifiableList(items);
    }

    /**
     * True when the resource list holds a podcast entry, whose tracks come from its feed.
     */
    public static boolean isExpandable(Context context, int trackTypesId, int trackFilesId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(trackTypesId);
        String[] files = resources.getStringArray(trackFilesId);

        // The loop stops at the shorter array, so a type that has no matching file entry is never
        // looked at.
        for (int i = 0; i < types.length && i < files.length; i++) {
            if (AudioItem.Type.fromName(types[i]) == AudioItem.Type.PODCAST)
                return true;
        }
        return false;
    }

    /**
     * Called by the screens before they match the service's list; the model keeps no count of
     * duplicate uris, indexOf(String) simply takes the first.
     */
    public static void resetDuplicateUrlCount() {
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    // Null for an invalid index
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index) {
        AudioItem item = getItem(index);
        // Null both for an invalid index and for a track whose uri is null.
        return item != null ? item.uri : null;
    }

    // -1 when no track is current
    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // Any value is accepted. For an out-of-range index, getCurrentItem gives null and advance
        // and previous act as if no track were current.
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrentIndex(int index) {
        // The default -1 is never reported as current.
        return isValidIndex(index) && index == currentIndex;
    }

    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            // Matching uses AudioItem.isSameAs, and the first matching track wins.
            if (items.get(i).isSameAs(item))
                return i;
        }
        return -1;
    }

    public int indexOf(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // A null uri never matches, not even a track whose own uri is null.
            if (uri != null && uri.equals(items.get(i).uri))
                return i;
        }
        return -1;
    }

    /**
     * Same playlist: compares ids, so a reloaded or expanded copy counts. False for null or a
     * missing id.
     */
    public boolean isSameAs(Playlist other) {
        return other != null && id != null && id.equals(other.id);
    }

    // The very same object
    public boolean isEqualTo(Object other) {
        return this == other;
    }

    /**
     * The same tracks in the same play order, so shuffling one of them need not shuffle the other.
     */
    public boolean hasSameTracks(Playlist other) {
        if (other == this)
            return true;
        if (other == null || other.size() != size())
            return false;

        // Compares tracks in play order, not display order. For a list in SHUFFLE mode with no
        // cached order, this call creates one as a side effect.
        int[] order = playOrder();
        int[] otherOrder = other.playOrder();
        for (int i = 0; i < order.length; i++) {
            if (!items.get(order[i]).isSameAs(other.items.get(otherOrder[i])))
                return false;
        }
        return true;
    }

    /**
     * Makes a new random play order. The current track comes first, so the others all follow it.
     */
    public void shuffle() {
        int count = items.size();
        List<Integer> rest = new ArrayList<>();
        // The index is read once, so a concurrent setCurrentIndex cannot leave the current track
        // both in the front slot and in the shuffled rest.
        int current = currentIndex;

        for (int i = 0; i < count; i++) {
            if (i != current)
                rest.add(i);
        }
        synchronized (random) {
            Collections.shuffle(rest, random);
        }

        int[] order = new int[count];
        int next = 0;
        // Example: with 3 tracks and current 1, rest is [0, 2]; if it shuffles to [2, 0] the order
        // is [1, 2, 0]. With no valid current index, rest already holds every index and fills the
        // whole order.
        if (isValidIndex(current))
            order[next++] = current;
        for (Integer index : rest)
            order[next++] = index;

        // One volatile write publishes the finished array.
        shuffleOrder = order;
    }

    /**
     * Moves to the next track of the play order. An automatic advance in ONE_TRACK stays on the
     * track; ALL_TRACKS wraps to the start. Returns false when there is no next track (the end
     * of the list otherwise, or an empty list), leaving the index as it was.
     */
    public boolean advance(AdvanceReason reason) {
        int[] order = playOrder();
        if (order.length == 0)
            return false;

        // The result is -1 when no track is current. The increment below then turns it into 0, so
        // the first track of the play order plays.
        int position = positionOf(order, currentIndex);
        // With ONE_TRACK, a MANUAL advance still moves on, and so does an advance when no track is
        // current.
        if (position != -1 && reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK)
            return true;

        // Example: order [2, 0, 1] with current 1 gives position 2, then 3, which equals the
        // length. Under ALL_TRACKS it wraps to 0 and current becomes 2. Otherwise the method
        // returns false and current stays 1.
        position++;
        if (position >= order.length) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            position = 0;
        }
        currentIndex = order[position];
        return true;
    }

    /**
     * Moves to the previous track of the play order; ALL_TRACKS wraps to the end. Returns false
     * at the start otherwise, or for an empty list.
     */
    public boolean previous() {
        int[] order = playOrder();
        if (order.length == 0)
            return false;

        int position = positionOf(order, currentIndex);
        // With no current track, previous picks the first track of the play order, not the last.
        if (position == -1) {
            position = 0;
        }
        else if (position == 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS)
                return false;
            // Example: order [2, 0, 1] with current 2 is at position 0. Under ALL_TRACKS it wraps
            // to 1, the last track.
            position = order.length - 1;
        }
        else
            position--;

        currentIndex = order[position];
        return true;
    }

    private int[] playOrder() {
        int count = items.size();

        if (shuffleMode == ShuffleMode.SHUFFLE) {
            int[] order = shuffleOrder;
            // The tracks never change in number, so in practice the order is made on first use in
            // SHUFFLE mode. The length check also covers an order cached while the count differed.
            if (order == null || order.length != count) {
                shuffle();
                order = shuffleOrder;
            }
            return order;
        }

        // A new identity array is made on every call, so callers may keep it without sharing it.
        int[] order = new int[count];
        for (int i = 0; i < count; i++)
            order[i] = i;
        return order;
    }

    /**
     * Linear search that returns -1 when the index does not appear in the order.
     */
    private static int positionOf(int[] order, int index) {
        for (int i = 0; i < order.length; i++) {
            if (order[i] == index)
                return i;
        }
        return -1;
    }

    private static String folderOf(String id) {
        // Example: "a/b/c" gives "a". "/x" gives "" because the slash must come after index 0. A
        // null id or an id with no slash also gives "".
        int slash = id != null ? id.indexOf('/') : -1;
        return slash > 0 ? id.substring(0, slash) : "";
    }

    /**
     * Builds a playlist: on a screen from its four resource arrays, in a manager from the seed's
     * id and name, with addTracks expanding each podcast entry from its feed on the calling
     * thread. build() gives null when a feed could not be read or the build was cancelled.
     */
    public static class PlaylistBuilder {

        public String id;
        public String ownerClassName;
        public String name;
        public String title;
        public String description;
        public String author;
        public String version;
        public String date;
        public String category;
        public String coverArt;
        public String copyright;
        public String tags;
        public String source;
        public BuildMode buildMode = BuildMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;

        /**
         * Filled only by addTracks on the calling thread. build copies it.
         */
        private final List<AudioItem> tracks = new ArrayList<>();
        /**
         * These flags are volatile because cancel() and the state queries may come from another
         * thread. failed is only touched by the thread that runs addTracks and build.
         */
        private volatile boolean cancelled;
        private volatile boolean running;
        private volatile boolean built;
        private boolean failed;
        /**
         * Holds the feed being read, so cancel() can disconnect it. It is null between feeds.
         */
        private volatile HttpURLConnection connection;

        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId,
                                             int typesId) {
            Resources resources = context.getResources();
            // The four arrays are matched by index. files drives the loop, so titles, descriptions
            // and types must be at least as long.
            return addTracks(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        /**
         * Adds one track per entry; a podcast entry adds the enclosures of its feed's items. Stops
         * at the first feed that fails, or when cancelled.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // The finally block clears running even when an exception escapes, so isRunning never
            // stays true after a failed or aborted call.
            running = true;
            try {
                // Cancel and failure are checked before each entry, so the loop stops at the next
                // entry boundary.
                for (int i = 0; i < files.length && !cancelled && !failed; i++) {
                    AudioItem.Type type = AudioItem.Type.fromName(types[i]);

                    if (type == AudioItem.Type.PODCAST) {
                        try {
                            addFeed(files[i]);
                        }
                        catch (IOException | XmlPullParserException e) {
                            // The failure is recorded, not thrown. Tracks added so far stay in the
                            // list, but build() returns null, so they are never used.
                            failed = true;
                        }
                        catch (RuntimeException e) {
                            // cancel() disconnecting from another thread can break the connection in use
                            if (!cancelled)
                                throw e;
                        }
                    }
                    else
                        tracks.add(new AudioItem(type, files[i], titles[i], descriptions[i]));
                }
            }
            finally {
                running = false;
            }
            return this;
        }

        // RSS 2.0: each item with an enclosure becomes a url track with the item's title and text
        private void addFeed(String feedUrl) throws IOException, XmlPullParserException {
            HttpURLConnection feed = (HttpURLConnection) new URL(feedUrl).openConnection();
            // The connection is published before the cancelled check. A cancel that comes earlier
            // is caught by the check, and one that comes later finds the connection to disconnect.
            connection = feed;
            try {
                // A 15 s connect or read timeout surfaces as an IOException, which marks the build
                // failed.
                feed.setConnectTimeout(15000);
                feed.setReadTimeout(15000);
                if (cancelled)
                    return;
                // Any status other than 200 counts as a failed feed.
                if (feed.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException("HTTP " + feed.getResponseCode() + " for " + feedUrl);

                InputStream in = feed.getInputStream();
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(in, null);

                String itemTitle = null, itemText = null, enclosure = null;
                boolean inItem = false;
                // Cancel is checked on every parse event. A cancelled read just returns, leaving a
                // partial list that build() rejects.
                for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT && !cancelled;
                     event = parser.next()) {
                    // getName is null for text and other non-tag events. The literal-first equals
                    // calls below handle that.
                    String tag = parser.getName();

                    if (event == XmlPullParser.START_TAG) {
                        // Title, description and enclosure are read only inside an item, so the
                        // channel's own title is ignored. The fields are reset at each item so
                        // values from one item cannot carry into the next.
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = itemText = enclosure = null;
                        }
                        else if (inItem && "title".equals(tag))
                            itemTitle = parser.nextText();
                        else if (inItem && "description".equals(tag))
                            itemText = parser.nextText();
                        else if (inItem && "enclosure".equals(tag))
                            enclosure = parser.getAttributeValue(null, "url");
                    }
                    else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
                        inItem = false;
                        // An item with no enclosure url adds no track.
                        if (enclosure != null)
                            tracks.add(new AudioItem(AudioItem.Type.URL, enclosure, itemTitle, itemText));
                    }
                }
            }
            finally {
                // The field is cleared before disconnecting, so a later cancel() never reaches a
                // finished connection.
                connection = null;
                feed.disconnect();
            }
        }

        public Playlist build() {
            // Set even when null is returned, so isPending stays false after any build() call.
            built = true;
            if (cancelled || failed)
                return null;

            // Copied so that tracks added after build cannot reach the playlist already returned.
            Playlist playlist = new Playlist(new ArrayList<>(tracks));
            playlist.id = id;
            playlist.ownerClassName = ownerClassName;
            playlist.name = name;
            playlist.title = title;
            playlist.description = description;
            playlist.author = author;
            playlist.version = version;
            playlist.date = date;
            playlist.category = category;
            playlist.coverArt = coverArt;
            playlist.copyright = copyright;
            playlist.tags = tags;
            playlist.source = source;
            playlist.folder = folderOf(id);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // The build time becomes the playlist's timestamp. save stores it and createPlaylist
            // restores it.
            playlist.timestamp = System.currentTimeMillis();
            return playlist;
        }

        // May be called from another thread; a feed being read is disconnected
        public void cancel() {
            cancelled = true;
            // A local copy, since addFeed may clear the field at the same moment.
            HttpURLConnection feed = connection;
            if (feed != null)
                feed.disconnect();
        }

        public boolean isCancelled() {
            return cancelled;
        }

        // Adding tracks
        public boolean isRunning() {
            return running;
        }

        // Not yet built
        public boolean isPending() {
            // False while tracks are being added and after build(). True before addTracks runs and
            // between addTracks and build().
            return !built && !running;
        }
    }

    /**
     * Reads and writes a playlist as JSON in the app's own files. load() throws
     * FileNotFoundException for a missing file, stops when state becomes CANCELLED, and sets
     * timestamp to the time the stored tracks were expanded.
     */
    public static class PlaylistLoader {

        public enum LoaderState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        /**
         * Other threads cancel by writing CANCELLED here directly. setState never replaces it.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * The stored timestamp from the last successful load, or the saved playlist's timestamp
         * after save.
         */
        public long timestamp;

        private Playlist playlist;
        /**
         * Kept between load and createPlaylist, which needs a successful load first.
         */
        private JSONObject stored;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public void load(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            StringBuilder text = new StringBuilder();

            // Opens a file in the app's private storage. A missing file throws
            // FileNotFoundException, an IOException, which is rethrown after marking the loader
            // FAILED.
            try (Reader reader = new InputStreamReader(context.openFileInput(filename), "UTF-8")) {
                char[] buffer = new char[4096];
                int count;
                while ((count = reader.read(buffer)) != -1) {
                    // Checked after each read of up to 4096 chars. On cancel the method returns
                    // without parsing, so stored and timestamp keep their earlier values.
                    if (isCancelled())
                        return;
                    text.append(buffer, 0, count);
                }
                stored = new JSONObject(text.toString());
                // A missing or non-numeric timestamp throws JSONException, which is rethrown below
                // as an IOException.
                timestamp = stored.getLong("timestamp");
                setState(LoaderState.DONE);
            }
            catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        public Playlist createPlaylist(Context context) throws IOException {
            if (stored == null)
                throw new IOException("No playlist loaded");

            try {
                JSONArray items = stored.getJSONArray("items");
                List<AudioItem> tracks = new ArrayList<>();
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.getJSONObject(i);
                    // Only type, uri, title and description go through the constructor. The other
                    // tag fields are set afterwards.
                    AudioItem track = new AudioItem(AudioItem.Type.fromName(item.getString("type")),
                            text(item, "uri"), text(item, "title"), text(item, "description"));
                    track.artist = text(item, "artist");
                    track.album = text(item, "album");
                    track.year = text(item, "year");
                    track.composer = text(item, "composer");
                    tracks.add(track);
                }

                Playlist loaded = new Playlist(tracks);
                loaded.id = text(stored, "id");
                loaded.ownerClassName = text(stored, "ownerClassName");
                loaded.name = text(stored, "name");
                loaded.title = text(stored, "title");
                loaded.description = text(stored, "description");
                loaded.author = text(stored, "author");
                loaded.version = text(stored, "version");
                loaded.date = text(stored, "date");
                loaded.category = text(stored, "category");
                loaded.coverArt = text(stored, "coverArt");
                loaded.copyright = text(stored, "copyright");
                loaded.tags = text(stored, "tags");
                loaded.source = text(stored, "source");
                loaded.folder = folderOf(loaded.id);
                // A missing key throws JSONException and an unknown mode name throws
                // IllegalArgumentException. Both become an IOException below.
                loaded.shuffleMode = ShuffleMode.valueOf(stored.getString("shuffleMode"));
                loaded.repeatMode = RepeatMode.valueOf(stored.getString("repeatMode"));
                // Uses the loader's stored value rather than the current time, so the stored age
                // of the tracks is kept.
                loaded.timestamp = timestamp;
                return loaded;
            }
            catch (JSONException | IllegalArgumentException e) {
                throw new IOException("Unreadable playlist", e);
            }
        }

        /**
         * Needs the constructor that takes a playlist, since it reads playlist.items and its
         * fields.
         */
        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);
            try {
                JSONArray items = new JSONArray();
                for (AudioItem track : playlist.items) {
                    // org.json's put with a null value removes the key, so null fields are left
                    // out. text() reads a missing key back as null, so they round-trip.
                    items.put(new JSONObject()
                            .put("type", track.type.name())
                            .put("uri", track.uri)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("artist", track.artist)
                            .put("album", track.album)
                            .put("year", track.year)
                            .put("composer", track.composer));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", playlist.timestamp)
                        .put("id", playlist.id)
                        .put("ownerClassName", playlist.ownerClassName)
                        .put("name", playlist.name)
                        .put("title", playlist.title)
                        .put("description", playlist.description)
                        .put("author", playlist.author)
                        .put("version", playlist.version)
                        .put("date", playlist.date)
                        .put("category", playlist.category)
                        .put("coverArt", playlist.coverArt)
                        .put("copyright", playlist.copyright)
                        .put("tags", playlist.tags)
                        .put("source", playlist.source)
                        .put("shuffleMode", playlist.shuffleMode.name())
                        .put("repeatMode", playlist.repeatMode.name())
                        .put("items", items);

                try (Writer writer = new OutputStreamWriter(
                        context.openFileOutput(filename, Context.MODE_PRIVATE), "UTF-8")) {
                    writer.write(json.toString());
                }
                timestamp = playlist.timestamp;
                setState(LoaderState.DONE);
            }
            catch (IOException e) {
                setState(LoaderState.FAILED);
                throw e;
            }
            catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unwritable playlist " + filename, e);
            }
        }

        // A cancel written from another thread is not overwritten
        private void setState(LoaderState newState) {
            // Once CANCELLED, later FAILED or DONE states are dropped, so hasFailed stays false
            // for a cancelled load or save.
            if (state != LoaderState.CANCELLED)
                state = newState;
        }

        private static String text(JSONObject json, String key) {
            // isNull is true both for a missing key and for JSON null. Other values pass through
            // optString, which turns numbers into text.
            return json.isNull(key) ? null : json.optString(key);
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }
    }
}
