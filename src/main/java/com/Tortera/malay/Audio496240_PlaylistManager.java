/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast. Each step writes a PlaylistStatus both to the
 * status field and to shared preferences, so the static readStatus helpers let other components
 * see progress without binding to the service. The loaded or expanded playlist is kept in the
 * static currentPlaylist, which SAVE writes out and EXPAND builds on, so both act on a playlist
 * only after a LOAD or setCurrentPlaylist has stored one. Cancellation arrives through
 * onStartCommand on the calling thread and reaches the worker through the volatile flag and the
 * loader and expander objects.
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
 * An {@link IntentService} that loads, expands and saves playlists and broadcasts
 * the outcome of each operation.
 */
public class Audio496240_PlaylistManager extends IntentService {
    /**
     * Action strings matched with equals in onHandleIntent and onStartCommand; each begins with
     * the value returned by getActionPrefix.
     */
    static class Actions {
        static String ACTION_LOAD = "com.Tortera.malay.Audio496240.PlaylistManager.action.LOAD";
        static String ACTION_EXPAND = "com.Tortera.malay.Audio496240.PlaylistManager.action.EXPAND";
        static String ACTION_SAVE = "com.Tortera.malay.Audio496240.PlaylistManager.action.SAVE";
        static String ACTION_CANCEL = "com.Tortera.malay.Audio496240.PlaylistManager.action.CANCEL";
    }

    /**
     * Last status written by persistStatus; broadcastError and the not-loaded broadcast copy its
     * name into the STATUS extra, so it has to be set before those broadcasts are built.
     */
    private volatile PlaylistStatus status;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class; once set, LOAD results are
     * reported as cancelled and EXPAND stops before building.
     */
    private volatile boolean cancelRequested;
    /**
     * Holds the loader of the latest load or save; volatile because onStartCommand and onDestroy
     * change its state from the main thread while the worker uses it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Obtained in onCreate, which runs before any intent reaches onHandleIntent, so every
     * broadcast sent from the worker finds it set.
     */
    private LocalBroadcastManager broadcaster;
    /**
     * Static, so the playlist outlives a single service instance and can be read through
     * getCurrentPlaylist; set after a successful LOAD or EXPAND, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    public Audio496240_PlaylistManager() {
        super("Audio496240_PlaylistManager");
        // Only the field starts at UNKNOWN; the stored preference keeps whatever a previous run
        // wrote until the first persistStatus call.
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds the intent for a LOAD of the given file; the caller still has to start the service
     * with it.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Create and return an intent fire up this service for its LOAD action
        Intent i = new Intent(
                "com.Tortera.malay.Audio496240.PlaylistManager.action.LOAD", null, context,
                Audio496240_PlaylistManager.class);
        i.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the age check in loadPlaylist, which applies only when ageMs >
        // 0; a LOAD intent without this extra gets one day instead.
        i.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return i;
    }

    /**
     * Returns the loaded playlist, or null when the load is cancelled, fails, is stale or the file
     * is not found, persisting STALE, FRESH, NOT_FOUND or ERROR_LOADING to match. A cancelled or
     * failed loader returns without persisting, which leaves the status at LOADING. The new loader
     * goes into the field before load() so that a CANCEL arriving mid-load can reach it.
     */
    private Playlist loadPlaylist (String filename, long ageMs) {
        Playlist playlist = null;
        // Load the play list

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Load the playlist, if it exists and is younger than maxAge
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Loading was cancelled or errored out; abort this load operation
                    return playlist;
                }
                // Age is measured from when loading started: with ageMs = 86,400,000 (one day) and
                // a timestamp 90,000,000 ms before start, age exceeds the limit and the playlist
                // is marked STALE; a negative age means the timestamp lies after start.
                long age = start - loader.timestamp;
                if (ageMs > 0 && (age < 0 || age > ageMs)) {
                    // The playlist was too old (or incorrectly dated in the future); don't load it
                    persistStatus(PlaylistStatus.STALE);
                } else {
                    // The playlist isn't too old; read it
                    playlist = loader.createPlaylist(this);
                    // Store the loading status
                    persistStatus(PlaylistStatus.FRESH);
                    // Hand the loaded playlist to the AudioService
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException ex) {
                // Loading wasn't successful; record this
                persistStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                // Loading wasn't successful; record this
                ex.printStackTrace();
                persistStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the stored preference, not the status field, so any ContextWrapper in the
     * app can call them, including while the worker is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = readStatus(context);
        return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when the key is absent; the stored string has to be a PlaylistStatus
     * name, as persistStatus writes it, for valueOf to succeed.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        // Get the SharedPreferences
        SharedPreferences sp = contextWrapper.getSharedPreferences("com.Tortera.malay.Audio496240.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            if (sp.contains("STATUS")) {
                status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * commit writes synchronously, so a readStatus call after this returns sees the new value; the
     * field is updated first so broadcasts built right afterwards carry the same status.
     */
    private void persistStatus(PlaylistStatus status) {
        this.status = status;
        // Get the SharedPreferences
        SharedPreferences sp = getSharedPreferences("com.Tortera.malay.Audio496240.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sp != null) {
            // Write the status value to the SharedPreferences
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString("STATUS", status.name());
                spe.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Saves through a PlaylistLoader wrapping the playlist; a null playlist or a null or empty
     * name skips straight to ERROR_SAVING. Each path sends one broadcast: PLAYLIST_SAVED with the
     * file name, or ERROR carrying the status.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        boolean success = false;
        if (playlist != null && fileName != null && !("".equals(fileName))) {
            persistStatus(PlaylistStatus.SAVING);
            // Save the loaded playlist
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    success = true;
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Store the saving status
                persistStatus(success ? PlaylistStatus.SAVED : PlaylistStatus.ERROR_SAVING);
                // Send an intent to broadcast the playlist save operation's outcome
                Intent ok = new Intent();
                if (success) {
                    ok.setAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    ok.addCategory(Intent.CATEGORY_DEFAULT);
                    ok.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", fileName);
                    broadcaster.sendBroadcast(ok);
                }
                // broadcastError runs after the status became ERROR_SAVING, so its STATUS extra
                // reports that value.
                if (!success) {
                    // Let anyone who's listening know that the play list couldn't be saved
                    broadcastError(fileName, null);
                }
            }
        } else {
            // Nothing to save; report the failure
            persistStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        }

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get a broadcast manager
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While the status is SAVING the loader, which is then the save loader, keeps its state;
        // an expander is cancelled whatever the status.
        if (!(status == PlaylistStatus.SAVING)) {
            // Cancel any load in progress
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // Cancel any expand in progress
        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Sends the ERROR broadcast with the current status name; the file name and playlist id extras
     * are added only when non-null, so receivers must expect either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent error = new Intent();
        error.setAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", status.name());
        if (!(filename == null)) {
            error.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        }
        if (!(playlistId == null)) {
            error.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcaster.sendBroadcast(error);
    }

    /**
     * Shared prefix of the action and broadcast strings; the extra keys use a different prefix
     * that lacks Audio496240.
     */
    public static String getActionPrefix() {
        return "com.Tortera.malay.Audio496240.PlaylistManager.";
    }

    /**
     * @param intent Intent to handle
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService hands intents to this method one at a time on its worker thread, so LOAD,
        // EXPAND and SAVE never overlap here; only CANCEL, acted on in onStartCommand, affects one
        // that is running.
        Intent ok = null;
        if (intent != null) {
            final String action = intent.getAction();
            if (Actions.ACTION_LOAD.equals(action)) {
                persistStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is one day; createLoadIntent passes 0 to turn it
                // off.
                long ageMs = intent.getLongExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS);
                if (filename != null && !("".equals(filename))) {
                    Playlist playlist = loadPlaylist(filename, ageMs);
                    // Cancellation is checked after loading finishes, so a late cancel reports
                    // CANCELLED_LOADING and ERROR even when loadPlaylist has already stored FRESH
                    // and handed the playlist to AudioService.
                    if (!cancelRequested && (loader == null || !loader.isCancelled()) &&
                            (expander == null || !expander.isCancelled())) {
                        if (playlist != null) {
                            // Build and send an intent to broadcast play list loaded outcome
                            ok = new Intent();
                            ok.setAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            ok.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the one that later EXPAND and SAVE
                            // intents work on.
                            currentPlaylist = playlist;
                            ok.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
                            ok.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcaster.sendBroadcast(ok);
                        } else {
                            // Build and send an intent to broadcast play list not loaded outcome
                            ok = new Intent();
                            ok.setAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            ok.addCategory(Intent.CATEGORY_DEFAULT);
                            // STATUS here is what loadPlaylist left behind: STALE, NOT_FOUND or
                            // ERROR_LOADING, or still LOADING when the loader failed without
                            // throwing.
                            ok.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", status.name());
                            ok.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
                            broadcaster.sendBroadcast(ok);
                        }
                    } else {
                        // Store the cancelled status
                        persistStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                } else {
                    // Let anyone who's listening know that loading failed
                    persistStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (Actions.ACTION_EXPAND.equals(action)) {
                Resources r = null;
                String filename;
                boolean persist = false;
                persistStatus(PlaylistStatus.EXPANDING);

                // The local copy shadows the static field; the static one is replaced with the
                // expanded playlist further down.
                Playlist currentPlaylist = getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    // Four string-array resource ids supplying parallel track data; each missing
                    // extra defaults to 0.
                    int fileResId = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titleResId = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descResId = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int typeResId = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the flag and a name other than the empty
                    // string; a null name still sets persist, and savePlaylist then reports
                    // ERROR_SAVING.
                    if (!"".equals(filename) && intent.getBooleanExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)) {
                        persist = true;
                    }
                    Playlist expandedPlaylist = null;
                    // A CANCEL received before building stops here with CANCELLED_EXPANDING and
                    // the playlist id in the error broadcast.
                    if (cancelRequested) {
                        // Store the cancelled status
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if (currentPlaylist != null && (r = getResources()) != null) {
                        // Set up the expander
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                        if (expander != null) {
                            // Expand the playlist
                            String[] files = r.getStringArray(fileResId);
                            String[] titles = r.getStringArray(titleResId);
                            String[] descriptions = r.getStringArray(descResId);
                            String[] types = r.getStringArray(typeResId);
                            expander.author = currentPlaylist.author;
                            expander.copyright = currentPlaylist.copyright;
                            expander.description = currentPlaylist.description;
                            expander.date = currentPlaylist.date;
                            expandedPlaylist = expander.addTracks(files, titles, descriptions, types).build();
                        }
                    }
                    // A cancel during addTracks or build is checked before the result, so it takes
                    // precedence even when a playlist was produced.
                    if (expander != null && expander.isCancelled()) {
                        // Store the cancelled status
                        persistStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        // Store the expanded status
                        persistStatus(PlaylistStatus.EXPANDED);
                        // Notify the AudioService of the expansion
                        AudioService.onPlaylistExpanded(currentPlaylist);
                        if (expandedPlaylist != null) {
                            // Build and send an intent to broadcast the play list expansion outcome
                            ok = new Intent();
                            ok.setAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            ok.addCategory(Intent.CATEGORY_DEFAULT);
                            // Assigning the static field, not the local, makes the expanded
                            // playlist the one later SAVE intents write.
                            Audio496240_PlaylistManager.currentPlaylist = expandedPlaylist;
                            ok.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                            broadcaster.sendBroadcast(ok);
                        }
                        // The save runs within this same call, so SAVING and then SAVED or
                        // ERROR_SAVING follow EXPANDED, and a separate broadcast reports the save.
                        if (persist) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        // Store the error status
                        persistStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // Store the error status
                    persistStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (Actions.ACTION_SAVE.equals(action)) {
                // SAVING is stored before savePlaylist checks its arguments, so a missing playlist
                // or name still passes through SAVING on the way to ERROR_SAVING.
                persistStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                // Saves whatever the static field holds now, which is null if nothing has been
                // loaded or set.
                savePlaylist(currentPlaylist, filename);
            } else if (Actions.ACTION_CANCEL.equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // CANCEL is handled here on the main thread, before the intent is queued, so it
            // reaches a load or expand already running on the worker; the super call below still
            // queues it, and onHandleIntent does nothing with it.
            if (Actions.ACTION_CANCEL.equals(action)) {
                cancelRequested = true;
                // Cancel any load in progress
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                // Cancel any expand in progress
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

}
