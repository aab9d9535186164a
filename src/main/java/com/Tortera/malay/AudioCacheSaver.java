/*
 * Saves one kept cache map to its file as a foreground IntentService and reports the outcome by
 * local broadcast. Requests queue on the worker thread, but onStartCommand first runs on the main
 * thread for each of them.
 */
package com.Tortera.malay;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map that AudioCacheService keeps under FILENAME in its static cache to that file. Started
 * with startForegroundService, so it goes to the foreground at once. The result (SAVED, CANCELLED when
 * no map is kept under the name, ERROR) echoes FILENAME; SAVED also carries in TIMESTAMP the time the
 * snapshot was taken.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    // The quiet notification of the cache's foreground workers, on AudioCacheService's channel.
    static Notification notification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setShowWhen(false)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A service started with startForegroundService must call startForeground soon after
        // starting. So it is done here for every request, before queuing, rather than in
        // onHandleIntent, where a queued request could wait too long.
        startForeground(R.id.audio_cache_save_notification, notification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // The time is read before save, so every change made before it is in the written file;
        // later changes may or may not be.
        long time = System.currentTimeMillis();
        Intent result;
        if (map == null) {
            result = new Intent("com.Tortera.malay.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                map.save(this, filename);
                result = new Intent("com.Tortera.malay.AudioCacheSaver.broadcast.SAVED");
                result.putExtra("com.Tortera.malay.extra.TIMESTAMP", time);
            } catch (IOException e) {
                result = new Intent("com.Tortera.malay.AudioCacheSaver.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Only FILENAME is echoed, not the request's other extras.
        result.putExtra("com.Tortera.malay.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
