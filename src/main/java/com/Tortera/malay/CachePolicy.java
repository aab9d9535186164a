/*
 * Static checks on external storage that separate reading the download cache from writing it; both
 * query Environment afresh on every call.
 */
package com.Tortera.malay;

import android.os.Environment;

/**
 * When the download cache may be used. Downloads live on external storage (AudioCacheMap.getDirectory).
 */
public final class CachePolicy {

    private CachePolicy() {
    }

    // Cached files can be read: external storage is there, perhaps read-only.
    public static boolean isCacheEnabled() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    // Files can be downloaded or deleted: external storage is there and writable.
    public static boolean canDownload() {
        // Example: with storage mounted read-only, isCacheEnabled is true but canDownload is
        // false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
