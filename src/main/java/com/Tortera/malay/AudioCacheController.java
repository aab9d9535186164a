/*
 * Declares the calls a bound client makes on the download cache, plus the listener through which
 * cache changes are reported.
 */
package com.Tortera.malay;

import android.app.PendingIntent;

/**
 * What a bound client can ask of the download cache (AudioCacheService). Keys are track addresses.
 */
public interface AudioCacheController {

    interface StatusListener {
        /**
         * AudioCacheMap calls this after each setState, setFlag, setProgress or setPath, outside
         * its lock, with the key's state at that moment.
         */
        void onStateChanged(String key, CacheItem.CacheState state);
    }

    // saved playback position in ms
    void setProgress(String key, int progress);

    void setItemState(String key, CacheItem.CacheState state);

    // marks the track's file as fully downloaded, or not
    void setItemFlag(String key, boolean downloaded);

    boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    boolean download(String from);

    void cancelDownload(String from);

    boolean deleteCached(String key);

    // never null: CacheItem.empty() for an untracked key
    CacheItem getItem(String key);

    boolean isTracked(String key);

    boolean isCached(String key);

    // the file of a tracked key, or the given path itself
    String getFilePath(String keyOrPath);

    void selectFile(String filename);

    void loadAndMerge(String filename);
}
