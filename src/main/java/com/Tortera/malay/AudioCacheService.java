/*
 * Runs as an Android service that keeps one current AudioCacheMap of audio items keyed by source
 * URI, and coordinates the loader, saver, downloader and updater services through in-process local
 * broadcasts. Requests arrive as start commands or as controller method calls. Downloads are
 * started with FileDownloader, and their results return to FileDownloaderReceiver, which updates
 * item state, the pending-key set and the active-download counter that keeps the service in the
 * foreground. Cache files are switched by filename and kept in the static cacheMaps table, while
 * loadingFile and savingFile stop a second load or save of the same file from starting while one
 * is in flight. Item changes reported by the map stamp lastChangeTime. When the last active
 * download ends, or when the service is destroyed, a save starts if that stamp is newer than the
 * last SAVED reply; selecting another file and save commands also start saves.
 */
package com.Tortera.malay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public class AudioCacheService extends Service implements AudioCacheController {

    // Process-wide table from cache filename to its map, created lazily by putCacheMap and null
    // until the first put, so getCacheMap has to handle that case. Because the field is static,
    // entries outlive any single service instance. ConcurrentHashMap rejects null keys and values,
    // which is why putCacheMap turns a null map into a removal.
    private static Map<String, AudioCacheMap> cacheMaps;

    // Registers map under filename, replacing any earlier map for that name, or removes the entry
    // when map is null. A null or empty filename is ignored, so a call made before any file is
    // selected, when currentFile is still empty, stores nothing.
    public static void putCacheMap(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0) {
            // invalid argument - ignore
            return;
        }
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<>();
        }
        if (cacheMaps != null) {
            if (map != null) {
                cacheMaps.put(filename, map);
            } else {
                cacheMaps.remove(filename);
            }
        }
    }

    // Returns the map stored for filename, or null when the name is null or empty, when nothing
    // has been stored yet, or when no entry exists. switchFile reads null as "no copy in memory"
    // and starts a load from disk.
    public static AudioCacheMap getCacheMap(String filename) {
        if (filename == null || filename.length() == 0) {
            // invalid argument - ignore
            return null;
        }
        if (cacheMaps != null) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    // Starts a save of the current map only when a change was recorded after the last confirmed
    // save. startSaver then drops the request if currentFile is empty or a save of that name is
    // already running.
    private void saveCurrent() {
        if (hasUnsavedChanges()) {
            startSaver(currentFile, currentMap);
        }
    }

    // Turns delete results reported by a map into DELETED or ERROR broadcasts. switchFile,
    // onCreate and the loader receiver give this callback to every map they make current, so
    // results from whichever map is selected reach this service.
    private AudioCacheMap.DeleteCallback mapCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDeleteResult(String key, String path, boolean success) {
            if (success) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    // Starts with an empty map so controller calls have something to act on before any file is
    // selected. onCreate attaches itemListener to it, which this initializer does not do.
    AudioCacheMap currentMap = new AudioCacheMap(mapCallback);
    // Optional outside listener that itemListener forwards each state change to after broadcasting
    // it. When it is null, forwarding is skipped.
    private AudioCacheController.StatusListener listener;
    // Set as statusListener on the current map. Each item state change stamps lastChangeTime,
    // which is what makes hasUnsavedChanges() true. The change is then sent as a STATUS_CHANGE
    // broadcast and passed on to listener.
    private AudioCacheController.StatusListener itemListener = new AudioCacheController.StatusListener() {

        @Override
        public void onStateChanged(String value, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            // forward message
            AudioCacheService.this.sendStateChanged(value, state);
            if (AudioCacheService.this.listener != null) {
                AudioCacheService.this.listener.onStateChanged(value, state);
            }
        }
    };
    // An empty string means no file is selected. In that case selectFile merges the existing
    // entries into the new file, and startDownload tags its requests with an empty cache filename.
    private String currentFile = "";
    // Name of a file whose load waits for the running save to finish. It is cleared when loadFile
    // starts that name or when a LOADED reply for it arrives.
    private String queuedFile = "";
    // Name of the cache file with a save in flight. It is null until onCreate sets it to an empty
    // string and is reset when the saver replies, so a second save of the same name is dropped in
    // the meantime.
    private String savingFile;
    // Name of the cache file with a plain load in flight. loadFile sets it and the loader receiver
    // clears it on reply; merge loads started by loadAndMerge do not use it.
    private String loadingFile;
    // Wall-clock milliseconds of the last item change, of a merge, or of a load of the current
    // file.
    private long lastChangeTime;
    // Taken from the saver's TIMESTAMP extra on SAVED, not from this service's clock. A save is
    // due while lastChangeTime is greater than this value.
    private long lastSaveTime;
    // Number of downloads that hold the service in the foreground. startDownload raises it and
    // results lower it. It is clamped at zero, and reaching zero starts a save if one is due and
    // removes the foreground notification.
    private int activeDownloads;

    // Built once by getNotificationBuilder and then reused, so progress events only change its
    // text and progress bar before rebuilding.
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // Stored in the "com.Tortera.malay.AudioCacheService" preferences under "notfound_" + file name, which
    // loadAndMerge checks. apply() writes in the background, but later reads in this process see
    // the value at once.
    private static void markNotFound(Context context, String filename) {
        // Null or empty names are not recorded.
        if (filename == null || filename.length() == 0) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("com.Tortera.malay.AudioCacheService", Context.MODE_PRIVATE);
        if (prefs == null) {
            return;
        }
        SharedPreferences.Editor edit = prefs.edit();
        if (edit != null) {
            edit.putBoolean("notfound_" + filename, true);
            edit.apply();
        }
    }

    // Starts AudioCacheLoader for filename unless the name is null, empty or already being loaded.
    // loadingFile is set before the service starts, so repeat requests for the same name are
    // dropped until the loader receiver clears it on LOADED, CANCELLED, FILE_NOT_FOUND or ERROR.
    final void loadFile(String filename) {
        if (filename == null || filename.length() == 0 || filename.equals(loadingFile)) {
            return; // invalid argument
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.Tortera.malay.extra.FILENAME", filename);
        loadingFile = filename; // so that we can ignore multiple requests
        startService(intent);

        // A queued request for this same file is now being served, so its queue entry is dropped.
        if (filename.equals(queuedFile)) {
            queuedFile = ""; // no longer queued
        }
    }

    // Starts AudioCacheSaver for filename. The request is ignored when the name is null or empty,
    // when the map is null, or when that name is already being saved. savingFile stays set until
    // AudioCacheSaverReceiver sees SAVED, CANCELLED or ERROR for it.
    private void startSaver(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() == 0 || map == null || filename.equals(savingFile)) // invalid argument
        {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);

        // the saver picks the map up from the static cache by its filename
        putCacheMap(filename, map);
        intent.putExtra("com.Tortera.malay.extra.FILENAME", filename);

        savingFile = filename;
        // ContextCompat calls startForegroundService on Android O and later and startService on
        // older versions, so the saver can start while the app is in the background.
        ContextCompat.startForegroundService(this, intent);
    }

    // Makes filename the current file. A map already in the static table is reused and rebound to
    // this service's callback and listener. When load is true, the previous current map's entries
    // are merged into it first, unless both are the same object. With no stored map, a fresh empty
    // map is registered and a load is started, and the previous entries are not carried over at
    // this point.
    private void switchFile(String filename, boolean load) {
        // get the cached instance from our cache map. We don't want to reload the file if we already have a copy.
        AudioCacheMap map = getCacheMap(filename);
        if (map == null) {
            currentMap = new AudioCacheMap(mapCallback);
            currentMap.statusListener = itemListener;
            // add this map to the service.
            AudioCacheService.putCacheMap(filename, currentMap);
            // and load this file with the help of the loader
            loadFile(filename);
        } else {
            map.callback = mapCallback;
            map.statusListener = itemListener;
            if (load && currentMap != null && map != currentMap) {
                // carry the entries of the current map over.
                map.mergeFrom(currentMap);
            }
            // use it as the current selection
            currentMap = map;
        }
        // Updated in both branches, so later downloads are tagged with the new name and download
        // events are matched against it.
        currentFile = filename;
    }

    // Example: an item change at 5000 ms after a SAVED that reported 4000 ms gives true. A later
    // SAVED that reports 6000 ms makes it false until the next change.
    private boolean hasUnsavedChanges() {
        return lastChangeTime > lastSaveTime;
    }

    // Lazily builds the ongoing download notification on the "audio_cache" channel, which onCreate
    // creates on Android O and later. The same builder object is then changed by each later
    // setContentText and setProgress call.
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = (new NotificationCompat.Builder(getApplicationContext(), "audio_cache"))
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    // Keys of downloads started by startDownload or announced by DOWNLOADING events. The field is
    // null rather than an empty set: each removal site sets it back to null once the set drains,
    // and isPending checks for null first.
    private Set<String> pendingDownloads;

    // Handles the saver's replies. Only a reply naming the file in savingFile counts; replies for
    // other names are ignored. Each of the three outcomes clears savingFile and then starts any
    // file that was queued behind the save.
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.malay.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                // name of the cache file that was saved
                String fn = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
                if (fn != null && fn.equals(savingFile)) {
                    // lastSaveTime is updated only on SAVED. After CANCELLED or ERROR,
                    // hasUnsavedChanges() stays true, so the next saveCurrent() tries again.
                    // It takes the saver's snapshot time, so a change made while it wrote still counts.
                    lastSaveTime = intent.getLongExtra("com.Tortera.malay.extra.TIMESTAMP", 0);
                    AudioCacheService.this.broadcastSaved(fn);
                    savingFile = ""; // mark
                    // but we have a file waiting?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.Tortera.malay.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
                if (fn != null && fn.equals(savingFile)) {
                    AudioCacheService.this.broadcastCancelled(fn);
                    savingFile = ""; // mark
                    // but we have a file waiting?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            } else if ("com.Tortera.malay.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fn = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
                if (fn != null && fn.equals(savingFile)) {
                    AudioCacheService.this.broadcastError();
                    savingFile = ""; // mark
                    // but we have a file waiting?
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }
            }
        }
    }

    // Handles the loader's replies. Replies flagged MERGE_AND_DELETE belong to loadAndMerge
    // requests and fold another cache file into the current map. Plain replies finish a loadFile
    // request and only matter for currentFile or loadingFile.
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.malay.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                // name of the cache file that was loaded
                String fn = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
                // The flag echoes the request's MERGE_AND_DELETE extra and tells merge loads apart
                // from plain loads.
                boolean cleanup = intent.getBooleanExtra("com.Tortera.malay.extra.MERGE_AND_DELETE", false);
                if (cleanup) {
                    // merge the contents of this cache file into the current map and then delete this file and clear it from the service.
                    boolean success = false;
                    if (fn != null && fn.length() > 0) {
                        // Merging the current file into itself is skipped. success stays false and
                        // nothing is broadcast.
                        if (!fn.equals(AudioCacheService.this.currentFile)) {
                            // Only a map already in the static table can be merged. With nothing
                            // stored under fn, nothing changes and no LOADED broadcast is sent.
                            AudioCacheMap map = getCacheMap(fn);
                            if (map != null) {
                                // merge.
                                if (map != null) {
                                    map.callback = AudioCacheService.this.mapCallback;
                                    map.statusListener = AudioCacheService.this.itemListener;
                                    // The previous current map's entries go into the map for fn.
                                    // That map then becomes current and is stored under
                                    // currentFile, so from here on it is the one saved under the
                                    // current name.
                                    if (map != AudioCacheService.this.currentMap && AudioCacheService.this.currentMap != null) {
                                        map.mergeFrom(currentMap);
                                    }
                                    // then select the merged map
                                    AudioCacheService.this.currentMap = map;
                                    // store it under the current file name
                                    putCacheMap(AudioCacheService.this.currentFile, AudioCacheService.this.currentMap);
                                }

                                // 2) then delete the file.
                                File file = getFileStreamPath(fn);
                                // getFileStreamPath resolves fn inside the app's private files
                                // directory. The delete runs in a FileDeleteTask only if the file
                                // exists, and its result is not used.
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // to service a request to delete the file, use the FileDeleteTask.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean success) {
                                            // .. just ignore
                                        }
                                    });
                                    task.execute(path);
                                }

                                // remember the fact that we've deleted this file so we won't attempt to load it again
                                // mark it as not found in preferences
                                markNotFound(AudioCacheService.this, fn);

                                // fn is dropped from the static table, since its contents now live
                                // under currentFile.
                                if (fn != null && fn.length() > 0 && AudioCacheService.cacheMaps != null) {
                                    AudioCacheService.cacheMaps.remove(fn);
                                }
                                success = true;
                            }
                        }
                    }

                    // broadcast load event.
                    if (success) {
                        // The merge counts as a change, so the next saveCurrent writes the
                        // combined map under the current name.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fn);
                    }
                } else {
                    // is this the current file
                    if (fn != null && fn.length() > 0 && fn.equals(AudioCacheService.this.currentFile)) {
                        // switch to the loaded map and merge the entries of the current map into it.
                        switchFile(fn, true);
                        // A LOADED reply for the current file also satisfies a queued request for
                        // that name.
                        if (fn.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        // The loaded entries count as unsaved, so the merged map is written on the
                        // next save. In the LOADED branch, loadingFile is cleared only here, for
                        // the current file.
                        lastChangeTime = System.currentTimeMillis();
                        AudioCacheService.this.broadcastLoaded(fn);
                        loadingFile = "";
                    }
                }
            } else if ("com.Tortera.malay.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fn = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
                // Only a cancel for the file being loaded is reported and clears loadingFile.
                if (fn != null && fn.equals(AudioCacheService.this.loadingFile)) {
                    AudioCacheService.this.broadcastCancelled(fn);
                    loadingFile = ""; // loading no longer
                }
            } else if ("com.Tortera.malay.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fn = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
                boolean cleanup = intent.getBooleanExtra("com.Tortera.malay.extra.MERGE_AND_DELETE", false);
                // Remembering the missing file stops loadAndMerge from asking the loader for it
                // again. No error is broadcast for a merge request.
                if (cleanup) {
                    // just mark it as not found in the preferences
                    markNotFound(AudioCacheService.this, fn);
                } else {
                    // For a plain load, only the file being loaded reports an error and clears
                    // loadingFile.
                    if (fn != null && fn.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = ""; // no longer loading.
                    }
                }
            } else if ("com.Tortera.malay.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                // Loader errors on merge requests are dropped without a broadcast.
                boolean cleanup = intent.getBooleanExtra("com.Tortera.malay.extra.MERGE_AND_DELETE", false);
                if (!cleanup) {
                    String fn = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
                    if (fn != null && fn.equals(AudioCacheService.this.loadingFile)) {
                        AudioCacheService.this.broadcastError();
                        loadingFile = ""; // no longer loading.
                    }
                }
            }
        }
    }

    // A downloader receiver that catches all events generated by the downloader service.
    public class FileDownloaderReceiver extends BroadcastReceiver {

        /**
         * Each branch acts on a key when the event belongs to the current cache file or when the
         * current map tracks that key, so a download started under an earlier file can still
         * update the current map.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String audioCacheFilename = intent.getStringExtra("com.Tortera.malay.extra.AUDIO_CACHE_FILENAME");
            // Compares the cache filename recorded when the download started with the file that is
            // current now. Example: a download started under "a" whose event arrives after
            // selectFile("b") gives false.
            boolean useCurrentMap = audioCacheFilename != null && audioCacheFilename.equals(currentFile);
            if ("com.Tortera.malay.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                // get the key and filename.
                String key = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
                // Adding the key to the pending set again is harmless, since the set ignores
                // duplicates.
                if (key != null && key.length() > 0 && (useCurrentMap || currentMap.isTracked(key))) {
                    // this is an item we're tracking.
                    String path = intent.getStringExtra("com.Tortera.malay.extra.TO_PATH");
                    currentMap.setState(key, CacheItem.CacheState.DOWNLOADING);
                    // add to pending
                    AudioCacheService.this.addPending(key);
                    // send broadcast
                    AudioCacheService.this.broadcastDownloading(key, path);
                }
            }
            // This starts a new if chain rather than continuing with else-if; each intent has a
            // single action, so only one branch still runs.
            if ("com.Tortera.malay.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                // retrieve key of the item that was downloaded
                String key = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
                if (key != null && key.length() > 0) {
                    // we're tracking this item?
                    if (useCurrentMap || currentMap.isTracked(key)) {
                        // 1) update the item status to downloaded
                        String to = intent.getStringExtra("com.Tortera.malay.extra.TO_PATH");
                        // deleteCached sets the flag false after a delete; here it is set true
                        // together with the DOWNLOADED state.
                        currentMap.setFlag(key, true);
                        currentMap.setState(key, CacheItem.CacheState.DOWNLOADED);

                        // 2) on auto play, send the pending intent to trigger playback
                        if (intent.getBooleanExtra("com.Tortera.malay.extra.AUTOPLAY", false)) {
                            // The autoplay PendingIntent is sent as soon as the file is in place.
                            // A PendingIntent that was cancelled meanwhile is ignored.
                            PendingIntent autoplay = intent.getParcelableExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT");
                            if (autoplay != null) {
                                try {
                                    autoplay.send();
                                } catch (PendingIntent.CanceledException e) {
                                    // ignore
                                }
                            }
                        }

                        // decrement on active
                        boolean decrement = useCurrentMap || isPending(key);

                        // 3) remove from pending
                        if (pendingDownloads != null) {
                            // decrement was computed before this removal because isPending would
                            // return false afterwards.
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // 4) broadcast completion
                        AudioCacheService.this.broadcastDownloaded(key, to);

                        // 5) decrement active downloads and stop foreground service on none active
                        if (decrement) {
                            // Example: with two downloads active, the first DOWNLOADED leaves 1
                            // and the service stays in the foreground. The second leaves 0, starts
                            // a save if one is due and removes the notification. Events for the
                            // current file count even when the key is not pending, so the value is
                            // clamped at zero.
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                // NOTE: use this time to save current cache map
                                saveCurrent();
                                stopForeground(true);
                            }
                        }
                    }

                    // This runs even when the key was also tracked in the current map above, so
                    // both can be updated. The updater's reply arrives at
                    // AudioCacheUpdaterReceiver, which releases the download slot if the key is
                    // still pending.
                    if (!useCurrentMap) {
                        // this event was not intended for our current audio cache file,
                        // so the matching audio cache file is updated by the updater service
                        String save = intent.getStringExtra("com.Tortera.malay.extra.TO_PATH");
                        if (audioCacheFilename != null && !audioCacheFilename.isEmpty() && key != null && !key.isEmpty() && save != null && !save.isEmpty()) {
                            Intent updater = new Intent("com.Tortera.malay.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                // All original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first; the keys set below then override or add to them.
                                updater.putExtras(intent.getExtras());
                            }
                            // update the intent data
                            updater.putExtra("com.Tortera.malay.extra.AUDIO_CACHE_FILENAME", audioCacheFilename);
                            updater.putExtra("com.Tortera.malay.extra.KEY", key);
                            updater.putExtra("com.Tortera.malay.extra.PATH", save);
                            // Now start the service and just wait for it to fire back a response
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
            } else if ("com.Tortera.malay.FileDownloader.broadcast.PROGRESS".equals(action)) {
                // get the key
                String key = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
                if (key != null && key.length() > 0 && (useCurrentMap || currentMap.isTracked(key))) {
                    // Missing byte counts default to 0.
                    long progress = intent.getLongExtra("com.Tortera.malay.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.Tortera.malay.extra.TOTAL_BYTES", 0);

                    String text = "";
                    String localPath = intent.getStringExtra("com.Tortera.malay.extra.TO_PATH");
                    if (localPath != null) {
                        // show only the file name
                        text = localPath;
                        // A backslash is the fallback separator. For
                        // example, "/data/a/b.mp3" shows as "b.mp3", and a path with no separator
                        // is shown whole.
                        int index = text.lastIndexOf('/');
                        if (index < 0) {
                            index = text.lastIndexOf('\\');
                        }
                        if (index >= 0) {
                            text = text.substring(index + 1);
                        }
                    }

                    // just update the progress on our notification
                    Notification notification = getNotificationBuilder()
                            .setContentText(text)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    // Uses the same id as startForeground, so this replaces the content of the
                    // foreground notification instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.Tortera.malay.FileDownloader.broadcast.CANCELLED".equals(action)) {
                // get the key of the download that was cancelled
                String key = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
                // The item's state is updated whenever the key is tracked. The pending set and the
                // counter change only for events of the current file or for keys that are still
                // pending.
                if (key != null && key.length() > 0 && (useCurrentMap || currentMap.isTracked(key))) {
                    currentMap.setState(key, CacheItem.CacheState.CANCELLED);

                    if (useCurrentMap || AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decrement active downloads and stop foreground service on none active
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // NOTE: use this time to save current cache map
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.Tortera.malay.FileDownloader.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
                if (key != null && key.length() > 0 && (useCurrentMap || currentMap.isTracked(key))) {
                    currentMap.setState(key, CacheItem.CacheState.ERROR);

                    // With a message, the error names the key. Without one, a generic error with
                    // an empty FILE extra is sent.
                    String errorMessage = intent.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        AudioCacheService.this.broadcastErrorFor(key, errorMessage);
                    } else {
                        AudioCacheService.this.broadcastError();
                    }

                    if (useCurrentMap || AudioCacheService.this.isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // decrement active downloads and stop foreground service on none active
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // NOTE: use this time to save current cache map
                            saveCurrent();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    // Handles AudioCacheUpdater replies for downloads recorded under another cache file. Only keys
    // still pending release a slot, so a key already settled by FileDownloaderReceiver is not
    // counted twice.
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.Tortera.malay.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.Tortera.malay.extra.KEY");
                if (key != null && key.length() > 0) {
                    String to = intent.getStringExtra("com.Tortera.malay.extra.PATH");

                    // on auto play, send the pending intent to trigger playback
                    if (intent.getBooleanExtra("com.Tortera.malay.extra.AUTOPLAY", false)) {
                        PendingIntent autoplay = intent.getParcelableExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT");
                        if (autoplay != null) {
                            try {
                                autoplay.send();
                            } catch (PendingIntent.CanceledException e) {
                                // ignore
                            }
                        }
                    }

                    // decrement on active
                    boolean decrement = isPending(key);
                    if (decrement) {
                        // remove from pending
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // broadcast completion
                        AudioCacheService.this.broadcastDownloaded(key, to);

                        // decrement active downloads and stop foreground service on none active
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            // NOTE: use this time to save current cache map
                            saveCurrent();
                            stopForeground(true);
                        }
                    } else {
                        // ONLY signal and do not stop foreground service.
                        AudioCacheService.this.broadcastDownloaded(key, to);
                    }
                }
            } else if ("com.Tortera.malay.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // get the key of the download that was cancelled
                String key = intent.getStringExtra("com.Tortera.malay.extra.KEY");
                // An updater cancel or error sends no broadcast; it only undoes the pending entry
                // and the counter.
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // decrement active downloads and stop foreground service on none active
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // NOTE: use this time to save current cache map
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            } else if ("com.Tortera.malay.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String key = intent.getStringExtra("com.Tortera.malay.extra.KEY");
                if (key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    // decrement active downloads and stop foreground service on none active
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        // NOTE: use this time to save current cache map
                        saveCurrent();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    // All broadcasts below go through the in-process LocalBroadcastManager and carry
    // CATEGORY_DEFAULT.
    private void broadcastSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Tortera.malay.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }


    // Used for both saver and loader cancellations; the broadcast carries only the FILENAME.
    final void broadcastCancelled(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.CANCELLED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Tortera.malay.extra.FILENAME", filename);
        broadcaster.sendBroadcast(broadcast);
    }

    // Sent for downloads into the current map and for updater SAVED replies, with the same
    // FROM_URI and TO_PATH extras.
    final void broadcastDownloaded(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.DOWNLOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.Tortera.malay.extra.FROM_URI", key);
        broadcast.putExtra("com.Tortera.malay.extra.TO_PATH", path);

        broadcaster.sendBroadcast(broadcast);
    }

    // Sent by mapCallback and by the deleteCached task when a cached file was removed.
    final void broadcastDeleted(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.DELETED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.Tortera.malay.extra.FROM_URI", key);
        broadcast.putExtra("com.Tortera.malay.extra.TO_PATH", path);

        broadcaster.sendBroadcast(broadcast);
    }


    // The key goes under FILE and the text under ERROR_MESSAGE. broadcastError below sends an
    // empty FILE and no message.
    final void broadcastErrorFor(String key, String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Tortera.malay.extra.ERROR_MESSAGE", message);
        broadcast.putExtra("com.Tortera.malay.extra.FILE", key);

        broadcaster.sendBroadcast(broadcast);
    }


    final void broadcastError() {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Tortera.malay.extra.FILE", "");

        broadcaster.sendBroadcast(broadcast);
    }

    // Sent after a plain load of the current file and after a successful merge, with the loaded
    // file's name.
    final void broadcastLoaded(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.LOADED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Tortera.malay.extra.FILENAME", filename);

        broadcaster.sendBroadcast(broadcast);
    }

    // The map saved is always currentMap; filename only picks the name it is saved under. For
    // example, SAVE_CACHE naming "x" saves the current entries as "x".
    private void saveFile(String filename) {
        startSaver(filename, currentMap);
    }

    // Sent when FileDownloaderReceiver sees a DOWNLOADING event for a key it acts on.
    void broadcastDownloading(String key, String path) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.DOWNLOADING");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Tortera.malay.extra.FROM_URI", key);
        broadcast.putExtra("com.Tortera.malay.extra.TO_PATH", path);

        broadcaster.sendBroadcast(broadcast);
    }

    // False for a null key or when no pending set exists.
    final boolean isPending(String key) {
        return (pendingDownloads != null && key != null && pendingDownloads.contains(key));
    }

    // Creates the set on first use. Callers pass the download key.
    private void addPending(String path) {
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(path);
    }

    // Assigned in onCreate. Every broadcast and receiver registration goes through it, so none of
    // them may run before onCreate.
    LocalBroadcastManager broadcaster;
    private FileDownloaderReceiver downloaderReceiver;

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    public AudioCacheService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this instance.
        return new ServiceBinder<>(this);
    }

    // Sets up the broadcaster and the notification manager first, because the receivers and
    // broadcasts depend on them, and then registers the four receivers. Each registration is
    // guarded by a null check, so one instance never registers the same receiver twice.
    @Override
    public void onCreate() {
        super.onCreate();

        // whenever we instantiate. During broadcast, we can send all events through this instance.
        broadcaster = LocalBroadcastManager.getInstance(this);

        // get the notification manager.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // create our channels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // IMPORTANCE_LOW together with disabled lights, vibration and badge keeps download
            // progress quiet. The channel id matches the one the builder uses.
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create a new instance of the current map, if null.
        if (currentMap == null || currentMap == AudioCacheMap.EMPTY_MAP) {
            // A null map or the shared EMPTY_MAP is replaced, so the listener below is never
            // attached to the shared empty instance.
            currentMap = new AudioCacheMap(mapCallback);
        }
        // From here on, item changes in the current map stamp lastChangeTime and are broadcast.
        currentMap.statusListener = itemListener;

        // register a receiver for download events.
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.malay.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.Tortera.malay.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.Tortera.malay.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.Tortera.malay.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.Tortera.malay.FileDownloader.broadcast.ERROR");
            // Listing CATEGORY_DEFAULT in the filter lets broadcasts that carry that category
            // still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();

            if (downloaderReceiver != null) {
                broadcaster.registerReceiver(downloaderReceiver, filter);
            }
        }

        // register a receiver for save events
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.malay.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.Tortera.malay.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.Tortera.malay.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            if (saverReceiver != null) {
                broadcaster.registerReceiver(saverReceiver, filter);
                // No save is in flight when the service starts.
                savingFile = "";
            }
        }

        // register a receiver for load events
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.malay.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.Tortera.malay.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.Tortera.malay.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.Tortera.malay.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            if (loaderReceiver != null) {
                broadcaster.registerReceiver(loaderReceiver, filter);
                // No load is in flight when the service starts.
                loadingFile = "";
            }
        }

        // register a receiver for updater events
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.Tortera.malay.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.Tortera.malay.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.Tortera.malay.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();

            if (updaterReceiver != null) {
                broadcaster.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    // Receivers are unregistered before saveCurrent, so this instance never receives the saver's
    // reply to that final save. The map is then detached from the callback and listener so it no
    // longer calls into a dead service.
    @Override
    public void onDestroy() {
        // unregister download receiver
        if (downloaderReceiver != null) {
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        // unregister save receiver.
        if (saverReceiver != null) {
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        // unregister load receiver.
        if (loaderReceiver != null) {
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveCurrent();

        if (currentMap != null) {
            currentMap.statusListener = null;
            currentMap.callback = null;
        }

        // After this, controller methods see a null map and return their defaults.
        currentMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    // Returning true asks the system to call onRebind when a client binds again after all clients
    // have unbound.
    @Override
    public boolean onUnbind(Intent intent) {
        // ignore
        return true;
    }

    // Dispatches on the intent action. START and SET_ITEM only ensure the service is running,
    // DOWNLOAD runs startDownload, and DELETE runs deleteCached.
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // ignore startId parameter.
        // ignore flags.
        final String action = intent.getAction();

        if (action.equals("com.Tortera.malay.AudioCache.action.START")) {
            // nothing to do
        } else if (action.equals("com.Tortera.malay.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFile; // use default.
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.Tortera.malay.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED set, the save is skipped unless a change is newer than the last
            // SAVED reply. Without it, the save always starts, subject to startSaver's own checks.
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveFile(filename); // throw into the background service.
            }
        } else if (action.equals("com.Tortera.malay.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.Tortera.malay.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFile; // use default.
            }

            // If the fallback currentFile is empty, loadFile returns without starting anything.
            loadFile(filename);

        } else if (action.equals("com.Tortera.malay.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if (action.equals("com.Tortera.malay.AudioCache.action.DOWNLOAD")) {

            String key = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.Tortera.malay.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.Tortera.malay.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT");

            startDownload(key, overwrite, autoplay, autoplayIntent);

        } else if (action.equals("com.Tortera.malay.AudioCache.action.DELETE")) {
            String key = intent.getStringExtra("com.Tortera.malay.extra.FROM_URI");
            deleteCached(key);
        }

        // Don't restart the service if the system kills it;
        // everything we require is set up in onCreate.
        return START_NOT_STICKY;
    }

    // -- controller implementation --
    @SuppressWarnings("WeakerAccess")
    void sendStateChanged(String key, CacheItem.CacheState state) {
        // broadcast a change in state so UI elements can refresh
        Intent broadcast = new Intent();
        // The state is sent under STATUS by its enum name, and the key is sent under FILE.
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.STATUS_CHANGE");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.Tortera.malay.extra.STATUS", state.name());
        broadcast.putExtra("com.Tortera.malay.extra.FILE", key);

        broadcaster.sendBroadcast(broadcast);
    }

    // Unlike broadcastErrorFor, this puts the message text under FILE and adds no ERROR_MESSAGE.
    void broadcastErrorString(String message) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.AudioCache.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);

        broadcast.putExtra("com.Tortera.malay.extra.FILE", message);
        broadcaster.sendBroadcast(broadcast);
    }

    @Override
    public final void setProgress(String key, int progress) {
        // The controller setters act on the current map only and do nothing once onDestroy has
        // cleared it.
        if (currentMap != null) {
            currentMap.setProgress(key, progress);
        }
    }

    @Override
    public final void setItemState(String key, CacheItem.CacheState state) {
        if (currentMap != null) {
            currentMap.setState(key, state);
        }
    }

    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (currentMap != null) {
            currentMap.setFlag(key, flag);
        }
    }

    // Returns true when a download was started, the key was already pending, or the file is
    // already cached on disk; returns false when nothing started. The counter and the foreground
    // notification are taken before any check, so every exit that starts nothing has to give them
    // back.
    @Override
    public final boolean startDownload(String from, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // ensure not downloading this item again... otherwise this has no effect.
        if (isPending(from)) {
            // A repeat request for a pending key returns before the counter is touched.
            return true;
        }

        // Clears any filename left over from an earlier progress event.
        Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();

        // keep track of active downloads.
        ++activeDownloads;

        // start the foreground service.
        startForeground(R.id.audio_download_notification, notification);

        if (currentMap != null && from != null && from.length() > 0) {
            // overwrite skips this cache check. A cached entry whose file is gone falls through to
            // a new download.
            if (!overwrite && currentMap.isCached(from)) {
                String filename = currentMap.getFilePath(from);

                File file = new File(filename);
                if (file.exists()) {
                    // The file is on disk, so the item is ready without a download.
                    currentMap.setState(from, CacheItem.CacheState.READY);
                    // send broadcast event
                    Intent already_in_cache = new Intent();
                    already_in_cache.setAction("com.Tortera.malay.AudioCache.broadcast.ALREADY_IN_CACHE");
                    already_in_cache.addCategory(Intent.CATEGORY_DEFAULT);
                    already_in_cache.putExtra("com.Tortera.malay.extra.FROM_URI", from);
                    already_in_cache.putExtra("com.Tortera.malay.extra.TO_PATH", filename);

                    broadcaster.sendBroadcast(already_in_cache);
                    // no download started: give back the count and the foreground taken above
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        stopForeground(true);
                    }
                    return true;
                } else {
                    // download the file...
                    if (CachePolicy.canDownload()) {
                        // save, with status queued
                        currentMap.setState(from, CacheItem.CacheState.QUEUED);
                        // ensure the temp directory is ready
                        //noinspection ResultOfMethodCallIgnored
                        new File(currentMap.getDirectory()).mkdirs();

                        // The item's path is set to the temp path before the downloader starts.
                        String temp = currentMap.getTempPath(from);
                        currentMap.setPath(from, temp);

                        Intent download = new Intent(this, FileDownloader.class);
                        download.putExtra("com.Tortera.malay.extra.FROM_URI", from);
                        download.putExtra("com.Tortera.malay.extra.TO_PATH", currentMap.getFilePath(from));
                        download.putExtra("com.Tortera.malay.extra.ACCEPT_HEADER", "audio/*");
                        download.putExtra("com.Tortera.malay.extra.AUTOPLAY", autoplay);
                        // The current name travels with the request, and FileDownloaderReceiver
                        // compares it with currentFile to decide useCurrentMap.
                        download.putExtra("com.Tortera.malay.extra.AUDIO_CACHE_FILENAME", currentFile);
                        download.putExtra("com.Tortera.malay.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            download.putExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        // The downloader always gets OVERWRITE false; the overwrite argument only
                        // decides whether the cache check above runs.
                        download.putExtra("com.Tortera.malay.extra.OVERWRITE", false);
                        ArrayList<String> undesirables = new ArrayList<>();
                        // Audio is requested through the Accept header, and HTML responses are
                        // listed as unacceptable.
                        undesirables.add("text/html");
                        download.putStringArrayListExtra("com.Tortera.malay.extra.UNACCEPTABLE_MIME_TYPES", undesirables);

                        // start the service.
                        startService(download);

                        // pending state
                        addPending(from);
                        // One download slot stays held until a DOWNLOADED, CANCELLED or ERROR
                        // event, or an updater reply, releases it.
                        return true;
                    }
                }
            } else {
                // download the file...
                if (CachePolicy.canDownload()) {
                    // save, with status queued
                    currentMap.setState(from, CacheItem.CacheState.QUEUED);
                    // ensure the temp directory is ready
                    //noinspection ResultOfMethodCallIgnored
                    new File(currentMap.getDirectory()).mkdirs();

                    // update path
                    String temp = currentMap.getTempPath(from);
                    currentMap.setPath(from, temp);

                    // Builds the same downloader request as the cached-file branch above, for keys
                    // that are not cached or when overwrite is set.
                    Intent download = new Intent(this, FileDownloader.class);
                    download.putExtra("com.Tortera.malay.extra.FROM_URI", from);
                    download.putExtra("com.Tortera.malay.extra.TO_PATH", currentMap.getFilePath(from));
                    download.putExtra("com.Tortera.malay.extra.ACCEPT_HEADER", "audio/*");
                    download.putExtra("com.Tortera.malay.extra.AUTOPLAY", autoplay);
                    download.putExtra("com.Tortera.malay.extra.AUDIO_CACHE_FILENAME", currentFile);
                    download.putExtra("com.Tortera.malay.extra.TIMESTAMP", System.currentTimeMillis());
                    if (autoplayIntent != null) {
                        download.putExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT", autoplayIntent);
                    }

                    download.putExtra("com.Tortera.malay.extra.OVERWRITE", false);
                    ArrayList<String> undesirables = new ArrayList<>();
                    undesirables.add("text/html");
                    download.putStringArrayListExtra("com.Tortera.malay.extra.UNACCEPTABLE_MIME_TYPES", undesirables);

                    // start the service.
                    startService(download);

                    // pending state
                    addPending(from);
                    return true;
                }
            }
        }

        // Returns false when there is no map, when the key is null or empty, or when
        // CachePolicy.canDownload() refuses.
        // no download started: give back the count and the foreground taken above
        activeDownloads--;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
        return false;
    }

    // Plain download with no overwrite and no autoplay.
    @Override
    public final boolean download(String from) {
        return startDownload(from, false, false, null);
    }

    @Override
    public final void cancelDownload(String from) {
        // Only a queued or downloading item is cancelled, and other states are left alone. The
        // outcome arrives later as a CANCELLED broadcast, which sets the state and releases the
        // download slot.
        if (currentMap != null && from != null && from.length() > 0) {
            CacheItem.CacheState state = currentMap.getState(from);
            if (state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
                Intent killer = new Intent("com.Tortera.malay.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
                killer.putExtra("com.Tortera.malay.extra.FROM_URI", from);
                killer.putExtra("com.Tortera.malay.extra.TIMESTAMP", System.currentTimeMillis());
                // The current name lets the cancel event be matched to this cache file by
                // FileDownloaderReceiver.
                killer.putExtra("com.Tortera.malay.extra.AUDIO_CACHE_FILENAME", currentFile);
                // just send the cancel event.
                startService(killer);
            }
        }
    }

    @Override
    public final boolean deleteCached(final String key) {
        // Returns true once the key is cached in the current map and CachePolicy.canDownload()
        // allows it, and false otherwise. An existing file is deleted in a FileDeleteTask and the
        // item is reset only on success. When the path points at no file, the item is reset at
        // once. An empty path leaves the item unchanged.
        if (currentMap != null && key != null && key.length() > 0 && CachePolicy.canDownload() && currentMap.isCached(key)) {
            final String path = currentMap.getFilePath(key);
            if (path != null && path.length() > 0) {
                final File file = new File(path);
                if (file.exists()) {
                    // the result goes to this map, even if another file is selected or the service is destroyed first
                    final AudioCacheMap map = currentMap;
                    // to service a request to delete the file, use the FileDeleteTask.
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                        @Override
                        public void onResult(boolean success) {
                            if (success) {
                                map.setFlag(key, false);
                                map.setState(key, CacheItem.CacheState.READY);
                                broadcastDeleted(key, path);
                            } else {
                                // The failure message includes the path that could not be deleted.
                                broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                    return true;
                }
                // The file is already gone, so the entry is reset right away and no DELETED
                // broadcast is sent.
                currentMap.setFlag(key, false);
                currentMap.setState(key, CacheItem.CacheState.READY);
            }
            return true;
        }
        return false;
    }

    @Override
    public final CacheItem getItem(String key) {
        // Falls back to CacheItem.empty() once onDestroy has cleared the map.
        if (currentMap != null) {
            return currentMap.getItem(key);
        } else {
            return CacheItem.empty();
        }
    }

    @Override
    public final boolean isTracked(String from) {
        if (currentMap != null) {
            return currentMap.isTracked(from);
        } else {
            return false;
        }
    }

    @Override
    public final boolean isCached(String from) {
        if (currentMap != null) {
            return currentMap.isCached(from);
        } else {
            return false;
        }
    }

    @Override
    public final String getFilePath(String from) {
        // Returns an empty string, not null, when there is no map.
        if (currentMap != null) {
            return currentMap.getFilePath(from);
        } else {
            return "";
        }
    }


    @Override
    public final void selectFile(String filename) {
        // Switches the current map to filename, and the same name is a no-op. With no file
        // selected yet, the current entries are merged into a map already stored for the new name.
        // Otherwise the current map is stored and saved under its old name before switching
        // without a merge.
        if (filename.length() == 0) {
            return;  // invalid arguments (ignore)
        }
        // save and reload
        if (currentMap != null) {
            if (filename.equals(currentFile)) {
                // already loaded this file.
                return;
            }
            if (currentFile == null || currentFile.length() <= 0) {
                // no file selected yet: keep the current entries in the new map
                switchFile(filename, true);
                return;
            }
            // ensure map is stored.
            putCacheMap(currentFile, currentMap);
            // ensure save is initiated.
            saveFile(currentFile);
        }
        // Also reached when currentMap is null; the switch then happens without any save.
        switchFile(filename, false);
    }


    @Override
    public final void loadAndMerge(String filename) {
        // Asks the loader to read filename with MERGE_AND_DELETE; AudioCacheLoaderReceiver then
        // merges it into the current map and deletes the file. Names marked not found in
        // preferences are skipped, and so is the current file.
        if (filename.length() == 0) {
            return;  // invalid arguments (ignore)
        }
        boolean skipped = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = getSharedPreferences("com.Tortera.malay.AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                // The flag is set by markNotFound after a completed merge or after the loader
                // reports the file missing.
                skipped = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        if (skipped) {
            return;
        }

        // do not attempt merge of current file (pointless)
        if (filename.equals(currentFile)) {
            return;
        }

        // merge the contents of this cache file into the current map and then delete this file and clear it from the service.
        Intent loader = new Intent(this, AudioCacheLoader.class);
        loader.putExtra("com.Tortera.malay.extra.FILENAME", filename);
        // The merge flag is echoed back in the loader's replies, which send them to the
        // merge-and-delete handling instead of the plain load path.
        loader.putExtra("com.Tortera.malay.extra.MERGE_AND_DELETE", true);
        startService(loader);
    }
}
