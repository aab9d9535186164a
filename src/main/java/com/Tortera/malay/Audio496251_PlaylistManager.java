/*
 * Loads, expands and saves playlists on a background worker and reports each outcome through local
 * broadcasts. onStartCommand handles the CANCEL action at once on the main thread: it sets a flag
 * and cancels the running loader or builder. onHandleIntent then handles LOAD, EXPAND and SAVE one
 * intent at a time. Every status change goes through setStatus, which keeps the status in a field
 * and also writes it to shared preferences, so the static readStatus helpers can answer from any
 * context. The loaded or expanded playlist lives in a static field that EXPAND and SAVE read, so a
 * successful load or a setCurrentPlaylist call must come before them.
 */
package com.Tortera.malay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService it handles queued intents one at a time on its own worker thread; the
 * volatile fields are also read and written from the main thread by onStartCommand and onDestroy.
 */
public class Audio496251_PlaylistManager extends IntentService {

    /**
     * Also names the shared-preferences file through PREF_FILE, and getActionPrefix returns it
     * with a trailing dot.
     */
    private static final String ACTION_PREFIX = "com.Tortera.malay.Audio496251.PlaylistManager";

    // Extras use a shorter prefix than actions and broadcasts
    private static final String EXTRA_PREFIX = "com.Tortera.malay.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";

    /**
     * Broadcast actions extend the action prefix, so the error broadcast is ACTION_PREFIX followed
     * by ".broadcast.ERROR".
     */
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + ".broadcast";

    private static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + ".PLAYLIST_NOT_LOADED";

    private static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + ".PLAYLIST_EXPANDED";

    private static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + ".PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + ".ERROR";
    /**
     * A value of zero or less turns off the age check in loadPlaylist; when the extra is absent,
     * onHandleIntent uses one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    /**
     * This and the next three extras hold resource ids of string arrays that the expand step
     * reads; an absent extra reads as 0.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + ".extra.FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + ".extra.PLAYLIST_ID";

    /**
     * Carries PlaylistStatus.name() in the error and not-loaded broadcasts, so receivers can
     * rebuild the enum with valueOf.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + ".extra.STATUS";

    private static final String PREF_FILE =
            ACTION_PREFIX;

    private static final String PREF_STATUS_KEY =
            "STATUS";

    /**
     * Static, so it outlives each service instance and is shared with callers through
     * getCurrentPlaylist and setCurrentPlaylist; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist = null;

    /**
     * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it,
     * so it must be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set by onStartCommand on the main thread and read by onHandleIntent on the worker; nothing
     * in this class resets it to false.
     */
    private volatile boolean cancelled;

    /**
     * Holds the most recent builder so that a cancel or onDestroy can stop a running expansion.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Holds the most recent loader, used for both loading and saving, so that a cancel or
     * onDestroy can reach it.
     */
    private volatile Playlist.PlaylistLoader store;

    /**
     * Set in onCreate; both broadcast paths use it.
     */
    private LocalBroadcastManager broadcastManager;

    public Audio496251_PlaylistManager() {
        // The name given to IntentService becomes the name of its worker thread.
        super("Audio496251_PlaylistManager");
    }

    /**
     * Builds an explicit load intent with a maximum age of 0L, which turns off the staleness
     * check, so a load started this way never ends as STALE.
     */
    static Intent newLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
                Audio496251_PlaylistManager.ACTION_LOAD,
                null, context, Audio496251_PlaylistManager.class
        );
        intent.putExtra(
                Audio496251_PlaylistManager.EXTRA_FILENAME, filename
        );
        intent.putExtra(
                Audio496251_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L
        );
        return intent;
    }

    /**
     * Returns null unless the file loads and is young enough. Example: with maxAgeMillisecs
     * 3,600,000, now 10,000,000 and store.timestamp 5,000,000, the age is 5,000,000, which exceeds
     * the limit, so the status becomes STALE and the result is null. A timestamp later than now
     * gives a negative age and is also STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        // Assigned to the field before loading so that onStartCommand can cancel it while load
        // runs.
        store = new Playlist.PlaylistLoader();

        if (store != null) {
            try {
                // The time is read before the load, so the time spent loading does not count
                // toward the age.
                final long now = System.currentTimeMillis();

                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file becomes NOT_FOUND instead of ERROR_LOADING.
                store.load(this, filename);

                // On cancel this returns null without changing the status, which is left as
                // LOADING; on failure it stores ERROR_LOADING.
                if (store.isCancelled() || store.hasFailed()) {
                    if (store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return result;
                }

                final long ageMillisecs = now - store.timestamp;

                if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    result = store.createPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService is told only about a fresh playlist; stale and failed loads do
                    // not reach it.
                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Returns UNKNOWN when the key has never been written. A stored string that matches no
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(
                        Audio496251_PlaylistManager.PREF_FILE, MODE_PRIVATE
                );

        if (prefs != null) {
            if (prefs.contains(Audio496251_PlaylistManager.PREF_STATUS_KEY)) {
                String statusString =
                        prefs.getString(
                                Audio496251_PlaylistManager.PREF_STATUS_KEY,
                                PlaylistStatus.UNKNOWN.name()
                        );

                status = PlaylistStatus.valueOf(statusString);
            }
        }

        return status;
    }

    /**
     * The trailing dot means that appending "action.LOAD" to the result gives exactly ACTION_LOAD.
     */
    public static String getActionPrefix() {
        return Audio496251_PlaylistManager.ACTION_PREFIX + ".";
    }

    /**
     * Lets callers provide the playlist that EXPAND and SAVE work on without loading a file.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        Audio496251_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * A null playlist, a null or empty filename, or an IOException all end in the shared failure
     * branch, which sets ERROR_SAVING and broadcasts an error with the filename. Only a completed
     * save gives SAVED and the PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean savedPlaylist = false;

        if (playlist != null && filename != null) {
            if (!"".equals(filename)) {
                setStatus(PlaylistStatus.SAVING);

                // Replaces the loader field with one wrapping the playlist; while the status is
                // SAVING, onDestroy leaves this loader alone.
                store = new Playlist.PlaylistLoader(playlist);

                if (store == null) {
                    return;
                }

                try {
                    store.save(this, filename);

                    savedPlaylist = true;

                    setStatus(PlaylistStatus.SAVED);

                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(
                            Audio496251_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(
                            Audio496251_PlaylistManager.EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } catch (IOException e) {
                    // savedPlaylist stays false here, so the check below reports the failure.
                    e.printStackTrace();
                }
            }
        }

        if (!savedPlaylist) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * commit writes synchronously instead of in the background like apply, so by the time a
     * following broadcast goes out, readStatus already returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        SharedPreferences prefs =
                getSharedPreferences(
                        Audio496251_PlaylistManager.PREF_FILE, MODE_PRIVATE
                );

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(
                        Audio496251_PlaylistManager.PREF_STATUS_KEY,
                        status.name()
                );

                editor.commit();
            }
        }
    }

    /**
     * Sends the current status field, so callers set the failure status first. The filename and
     * playlist id are added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audio496251_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            broadcastIntent.putExtra(
                    Audio496251_PlaylistManager.EXTRA_FILENAME,
                    filename
            );
        }

        if (playlistId != null) {
            broadcastIntent.putExtra(
                    Audio496251_PlaylistManager.EXTRA_PLAYLIST_ID,
                    playlistId
            );
        }

        broadcastManager.sendBroadcast(broadcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return Audio496251_PlaylistManager.currentPlaylist;
    }

    /**
     * This helper and the two below read the persisted status, so they work from any context
     * without a reference to the running service.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return Audio496251_PlaylistManager.readStatus(contextWrapper)
                == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio496251_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = Audio496251_PlaylistManager.readStatus(contextWrapper);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // onCreate runs before any intent reaches onHandleIntent, so the manager is ready for
        // every broadcast.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While a save is in progress the loader is left to finish; otherwise a running or pending
        // loader is marked cancelled.
        if (status != PlaylistStatus.SAVING && store != null && (store.isRunning() || store.isPending())) {
            store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();

            // The status is set to LOADING before anything else, so the static query helpers
            // report it while the file is read.
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // newLoadIntent always sets 0 here; the one-day default applies only to intents
                // built without the extra.
                final long maxAgeMillisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once, before any loader is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist loadedPlaylist =
                        loadPlaylist(filename, maxAgeMillisecs);

                // Cancellation takes precedence: even a playlist that loaded is discarded, and the
                // status becomes CANCELLED_LOADING.
                if (cancelled ||
                        (store != null && store.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast, so a receiver that
                        // calls getCurrentPlaylist sees the new one.
                        Audio496251_PlaylistManager.currentPlaylist = loadedPlaylist;

                        broadcastIntent.putExtra(
                                EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, loadedPlaylist.id);

                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status here can be STALE, NOT_FOUND or ERROR_LOADING, depending on how
                    // loadPlaylist ended.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding builds a new playlist with the source playlist's id and title, plus
                // tracks from four resource string arrays.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist sourcePlaylist = Audio496251_PlaylistManager.currentPlaylist;
                String originalPlaylistId = null;
                Playlist newPlaylist = null;
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                String filename =
                        intent.getStringExtra(EXTRA_FILENAME);

                // An empty filename turns off saving. A null filename does not; with the flag set,
                // savePlaylist then reports ERROR_SAVING.
                boolean saveAfterExpanding =
                        "".equals(filename)
                                ? false
                                : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                if (sourcePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                originalPlaylistId = sourcePlaylist.id;

                // A cancel that arrives before building starts stops the work early and reports
                // the source playlist's id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, sourcePlaylist.id);
                    return;
                } else if (sourcePlaylist != null) {
                    final Resources resources = getResources();

                    if (resources != null) {
                        expander = new Playlist.PlaylistBuilder(
                                sourcePlaylist.id, sourcePlaylist.title);

                        if (expander != null) {
                            // Resource id 0 does not name an array, so all four resource-id extras
                            // must be supplied for getStringArray to succeed.
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);

                            // Copies the source playlist's metadata, so the expanded playlist
                            // differs from the source only in its tracks.
                            expander.description = sourcePlaylist.description;
                            expander.coverArt = sourcePlaylist.coverArt;
                            expander.category = sourcePlaylist.category;
                            expander.source = sourcePlaylist.source;
                            // The screen's class, which the player's notification opens
                            expander.ownerClassName = sourcePlaylist.ownerClassName;

                            newPlaylist =
                                    expander
                                            .addTracks(files, titles, descriptions, trackTypes)
                                            .build();
                        }
                    }
                }

                // Checked again after the build, because a cancel from the main thread can arrive
                // while addTracks runs.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                    return;
                }

                if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // AudioService receives the source playlist, not the newly built one.
                    AudioService.onPlaylistExpanded(sourcePlaylist);

                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The static playlist is replaced before the broadcast and before the
                        // optional save, which writes the new playlist.
                        Audio496251_PlaylistManager.currentPlaylist = newPlaylist;

                        broadcastIntent.putExtra(
                                EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }

                    if (saveAfterExpanding) {
                        savePlaylist(newPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, originalPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever playlist is current; savePlaylist sets SAVING again and
                // handles a null playlist or filename.
                setStatus(PlaylistStatus.SAVING);

                final Playlist sourcePlaylist = Audio496251_PlaylistManager.currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(sourcePlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel reaches work that is
        // already running. The CANCEL intent is still passed to super, and onHandleIntent ignores
        // it when its turn comes. stopSelf then leads to onDestroy, which repeats the
        // cancellation.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (store != null) {
                    store.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
