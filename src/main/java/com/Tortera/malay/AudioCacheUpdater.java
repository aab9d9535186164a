/*
 * Marks one key as downloaded in a named cache file on the IntentService worker thread, then
 * reports the outcome by local broadcast.
 */
package com.Tortera.malay;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as stored in a cache file other than the current one
 * (AUDIO_CACHE_FILENAME), and saves that file. The map kept under that name in AudioCacheService's
 * static cache is updated if there is one, so a later save of it keeps the record; otherwise the file is
 * read. Started with startForegroundService. The result (SAVED or ERROR) echoes every extra of the
 * request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_update_notification, AudioCacheSaver.notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Tortera.malay.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.Tortera.malay.extra.KEY");
        Intent result;
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(filename);
            if (map == null) {
                try {
                    map = AudioCacheMap.load(this, filename);
                } catch (FileNotFoundException e) {
                    map = new AudioCacheMap(null);
                }
            }
            // Each of these three calls notifies the map's statusListener separately, if one is
            // set; a map freshly loaded here has none.
            map.setFlag(key, true);
            map.setState(key, CacheItem.CacheState.DOWNLOADED);
            map.setPath(key, intent.getStringExtra("com.Tortera.malay.extra.PATH"));
            // When the map came from the static cache, the saved file also holds whatever other
            // changes that map had.
            map.save(this, filename);
            result = new Intent("com.Tortera.malay.AudioCacheUpdater.broadcast.SAVED");
        } catch (IOException e) {
            result = new Intent("com.Tortera.malay.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Echoes KEY, PATH and AUDIO_CACHE_FILENAME, so a receiver knows which download the result
        // is for.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
