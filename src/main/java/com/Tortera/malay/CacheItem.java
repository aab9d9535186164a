/*
 * A mutable record of one track's cache state, download flag, file path and saved position, with
 * one shared empty instance for lookups that find nothing.
 */
package com.Tortera.malay;

/**
 * The cache record of one track, kept in an AudioCacheMap under the track's address.
 */
public class CacheItem {

    // STATUS_CHANGE broadcasts and the saved records carry these by name.
    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    /**
     * empty() always returns this one instance; its fields are public, so callers must treat it as
     * read-only to keep it at its defaults.
     */
    private static final CacheItem EMPTY = new CacheItem();

    public CacheState state = CacheState.NONE;
    // true once the file at filePath holds the whole download
    public boolean downloaded;
    // absolute path of the downloaded file, "" when none
    public String filePath = "";
    // saved playback position in ms
    public int progress;

    // Shared item for untracked keys; never stored in a map, so it stays empty.
    public static CacheItem empty() {
        return EMPTY;
    }
}
