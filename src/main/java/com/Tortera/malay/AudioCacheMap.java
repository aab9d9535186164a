/*
 * Holds the per-track cache records in memory and reads and writes them as one binary file of
 * records. Every setter creates the record if it is missing and changes one field under the map's
 * lock. It then reports the key's state to statusListener outside the lock. load and save share a
 * fixed record layout: key, state name, downloaded flag, file path, progress.
 */
package com.Tortera.malay;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.util.AtomicFile;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

/**
 * The cache records of one cache file (e.g. "audio_cache.dat"), by track address. Used from the main
 * thread, from the screens' CacheSyncTask and from the saver's thread, hence synchronized. Every change
 * is reported to statusListener.
 */
public class AudioCacheMap {

    public interface DeleteCallback {
        void onDeleteResult(String key, String path, boolean success);
    }

    /**
     * A shared map with no callback; anything written into it is seen by every user of EMPTY_MAP.
     */
    public static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

    public DeleteCallback callback;
    public AudioCacheController.StatusListener statusListener;

    /**
     * Only touched while holding this map's monitor; item() relies on its callers holding it.
     */
    private final Map<String, CacheItem> items = new HashMap<>();

    public AudioCacheMap(DeleteCallback callback) {
        this.callback = callback;
    }

    // Copies the entries of other into this map; other's entry wins where both have the key.
    public void mergeFrom(AudioCacheMap other) {
        // Other's entries are copied under other's lock, which is released before this one is
        // taken. So two maps merging into each other never hold both locks at once.
        Map<String, CacheItem> copy;
        synchronized (other) {
            copy = new HashMap<>(other.items);
        }
        synchronized (this) {
            for (Map.Entry<String, CacheItem> entry : copy.entrySet()) {
                CacheItem from = entry.getValue();
                // Fields are copied into this map's own record, creating it if needed, so the two
                // maps never share a CacheItem. No listener is told of these changes.
                CacheItem item = item(entry.getKey());
                item.state = from.state;
                item.downloaded = from.downloaded;
                item.filePath = from.filePath;
                item.progress = from.progress;
            }
        }
    }

    public synchronized boolean isTracked(String key) {
        return items.containsKey(key);
    }

    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.CacheState getState(String key) {
        return getItem(key).state;
    }

    /**
     * A set on an untracked key starts tracking it, with its other fields as a new CacheItem has
     * them.
     */
    public void setState(String key, CacheItem.CacheState state) {
        synchronized (this) {
            item(key).state = state;
        }
        changed(key);
    }

    public void setFlag(String key, boolean downloaded) {
        synchronized (this) {
            item(key).downloaded = downloaded;
        }
        changed(key);
    }

    public void setProgress(String key, int progress) {
        synchronized (this) {
            item(key).progress = progress;
        }
        changed(key);
    }

    public void setPath(String key, String path) {
        synchronized (this) {
            item(key).filePath = path;
        }
        changed(key);
    }

    // The file of a tracked key ("" when it has none); any other argument is taken as a path already.
    public synchronized String getFilePath(String keyOrPath) {
        CacheItem item = items.get(keyOrPath);
        if (item != null) {
            return item.filePath;
        }
        // A null argument yields "" instead of null.
        return keyOrPath != null ? keyOrPath : "";
    }

    // The app's own folder on external storage, where downloads go.
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(),
                "Android/data/com.Tortera.malay/files/audio_cache").getPath();
    }

    // One file per address: the hex MD5 of the address plus the extension of its last path segment.
    public String getTempPath(String key) {
        // For a last segment "song.mp3", lastIndexOf gives 4 and the extension is ".mp3". A
        // segment with no dot, or an address with no path, gives no extension.
        String name = Uri.parse(key).getLastPathSegment();
        int dot = name != null ? name.lastIndexOf('.') : -1;
        String extension = dot >= 0 ? name.substring(dot) : "";
        try {
            // %032x pads with leading zeros, which BigInteger drops, so every name has 32 hex
            // digits before the extension. IOException is caught because getBytes with a charset
            // name can throw UnsupportedEncodingException.
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
            return new File(getDirectory(), String.format("%032x", new BigInteger(1, digest)) + extension).getPath();
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    // Reads the cache file of that name from the app's private files.
    public static AudioCacheMap load(Context context, String filename) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        // A missing file surfaces as FileNotFoundException from openRead, which AudioCacheLoader
        // and AudioCacheUpdater each handle apart from other read errors.
        try (DataInputStream in = new DataInputStream(new AtomicFile(context.getFileStreamPath(filename)).openRead())) {
            // A count of zero or less gives an empty map; a file cut short ends in an EOFException
            // from the reads.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = map.item(in.readUTF());
                item.state = CacheItem.CacheState.valueOf(in.readUTF());
                item.downloaded = in.readBoolean();
                item.filePath = in.readUTF();
                item.progress = in.readInt();
                // no download survives the process that ran it: it waits in the queue again
                if (item.state == CacheItem.CacheState.DOWNLOADING) {
                    item.state = CacheItem.CacheState.QUEUED;
                }
            }
        } catch (IllegalArgumentException e) {
            throw new IOException(e);
        }
        return map;
    }

    // Writes a snapshot of the records to the cache file of that name, replacing it whole or not at all.
    public synchronized void save(Context context, String filename) throws IOException {
        // Because save is synchronized, no setter can change a record mid-write, so the file is
        // one consistent snapshot.
        AtomicFile file = new AtomicFile(context.getFileStreamPath(filename));
        FileOutputStream stream = file.startWrite();
        try {
            DataOutputStream out = new DataOutputStream(stream);
            out.writeInt(items.size());
            for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                out.writeUTF(item.state.name());
                out.writeBoolean(item.downloaded);
                out.writeUTF(item.filePath);
                out.writeInt(item.progress);
            }
            out.flush();
            file.finishWrite(stream);
        } catch (IOException e) {
            // failWrite drops the partial output, and the previous file stays as it was.
            file.failWrite(stream);
            throw e;
        }
    }

    /**
     * Get-or-create; callers hold this map's lock, except load, whose map no other thread sees
     * yet.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    private void changed(String key) {
        // The field is read once, so a listener cleared by another thread between the check and
        // the call cannot cause a NullPointerException.
        AudioCacheController.StatusListener listener = statusListener;
        if (listener != null) {
            listener.onStateChanged(key, getState(key));
        }
    }
}
