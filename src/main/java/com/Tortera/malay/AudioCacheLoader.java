/*
 * Loads one named cache file on the IntentService worker thread and reports the outcome by a local
 * broadcast.
 */
package com.Tortera.malay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file for AudioCacheService, one request at a time. The map read is put in the service's
 * static cache under the file name before the result is broadcast; the broadcast echoes the request's
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
        Intent result;
        try {
            // The map is published before the broadcast goes out, so a receiver of LOADED can
            // fetch it by name. On a failed read nothing is put in the cache.
            AudioCacheService.putCacheMap(filename, AudioCacheMap.load(this, filename));
            result = new Intent("com.Tortera.malay.AudioCacheLoader.broadcast.LOADED");
        } catch (FileNotFoundException e) {
            result = new Intent("com.Tortera.malay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } catch (IOException e) {
            result = new Intent("com.Tortera.malay.AudioCacheLoader.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
