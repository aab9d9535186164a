/*
 * Runs playlist load, expand and save requests one at a time on a background worker, with each
 * intent's action choosing the branch in onHandleIntent. Each step records its progress through
 * setStatus, which updates the instance field and also stores the status name in shared
 * preferences, so the static is...Expanding queries can read it from any component without a
 * service instance. The current playlist lives in a static field shared across service instances:
 * a successful load stores it, expansion reads and replaces it, and save writes it out. Results go
 * out as local broadcasts carrying filename, playlist id or status extras. A CANCEL intent is
 * acted on in onStartCommand, which sets the cancel flag and cancels the current loader or
 * builder.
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

public class Audio496243_PlaylistManager extends IntentService {
    /**
     * Static so it outlives each service instance; an IntentService can be destroyed between
     * requests, and a later EXPAND or SAVE reads this through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * These fields are written on the main thread by onStartCommand and onDestroy and read on the
     * worker thread in onHandleIntent, so volatile makes those writes visible across threads.
     */
    private volatile PlaylistStatus status;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;

    public Audio496243_PlaylistManager() {
        super(Audio496243_PlaylistManager.class.getSimpleName());

        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * Builds a LOAD request whose max age is explicitly 0, which switches off the staleness check
     * in loadPlaylist; a LOAD intent without that extra falls back to one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(
            "com.Tortera.malay.Audio496243.PlaylistManager.action.LOAD",
            null,
            context,
            Audio496243_PlaylistManager.class
        );
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the loader was cancelled or failed, or when the file is stale, missing or
     * unreadable; only on success is FRESH set and AudioService told. The caller tells these cases
     * apart through the status field and the cancel flags.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // Kept in the field rather than a local so onStartCommand and onDestroy can mark it
        // cancelled while the load is still running.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Captured before loading, so the time spent reading the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                // No status is set on this path; onHandleIntent decides between CANCELLED_LOADING
                // and a not-loaded broadcast.
                if ((loader.isCancelled()) || (loader.hasFailed())) {
                    return playlist;
                }
                long ageMillis = (now - loader.timestamp);
                // Only checked when maxAgeMillis > 0. A negative age (timestamp later than now)
                // also counts as stale. Example: with maxAge 86400000 and timestamp 90000000 ms
                // before now, the result is STALE.
                if ((maxAgeMillis > 0L) &&
                        ((ageMillis < 0L) || (ageMillis > maxAgeMillis)))
                {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }

                playlist = loader.createPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException fnfex) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the stored status rather than the instance field, so it works from any component, and
     * returns UNKNOWN when no status has ever been stored. A stored name must match a
     * PlaylistStatus constant, since valueOf throws IllegalArgumentException otherwise.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
            "com.Tortera.malay.Audio496243.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if ((prefs != null) && prefs.contains("STATUS")) {
            String statusStr = prefs.getString(
                "STATUS",
                PlaylistStatus.UNKNOWN.name()
            );
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    public static String getActionPrefix() {
        return "com.Tortera.malay.Audio496243.PlaylistManager.";
    } 

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    } 

    /**
     * A null playlist or a null or empty filename ends with ERROR_SAVING and an error broadcast
     * before any loader is created.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) ||
            (filename == null) ||
            ("".equals(filename)))
        {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);

            return;
        }

        setStatus(PlaylistStatus.SAVING);
        // Kept in the field, and status is already SAVING, so onDestroy leaves this save running
        // instead of cancelling it.
        loader = new Playlist.PlaylistLoader(playlist);
        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent saveIntent = new Intent();
                saveIntent.setAction("com.Tortera.malay.Audio496243.PlaylistManager.broadcast.PLAYLIST_SAVED");
                saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
                saveIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);

                broadcastManager.sendBroadcast(saveIntent);
            } catch (IOException ioex) {
                ioex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Callers rely on the order: broadcastError and the not-loaded broadcast read the status
     * field, so setStatus has to run first for the right status to go into the extra.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(
            "com.Tortera.malay.Audio496243.PlaylistManager",
            Context.MODE_PRIVATE
        );
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                // commit writes synchronously, so the static getStatus readers see the new value
                // as soon as this returns.
                editor.commit();            // Blocks, but we're on a background thread so it should be ok.
            }
        }
    }

    /**
     * The status extra is always present and comes from the current status field; filename and
     * playlist id are attached only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.malay.Audio496243.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (
            getStatus(context) == PlaylistStatus.EXPANDING
        );
    }

    /**
     * EXPANDING counts here and in isSavingOrExpanding, so an expansion reports as busy to both
     * checks.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (
            (status == PlaylistStatus.LOADING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (
            (status == PlaylistStatus.SAVING) ||
            (status == PlaylistStatus.EXPANDING)
        );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained once here; every broadcast in this class goes through it, so they stay inside
        // the app's own process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    } 

    @Override
    public void onDestroy() {
        // A save in progress is left alone so the file write is not cut off; otherwise a pending
        // or running loader is marked CANCELLED directly through its state field.
        if (
            (status != PlaylistStatus.SAVING) &&
            (loader != null) &&
            ((loader.isRunning()) || (loader.isPending()))
        ) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if ((expander != null) && ((expander.isRunning()) || (expander.isPending()))) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if ("com.Tortera.malay.Audio496243.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                // The one-day default applies only when the extra is absent; createLoadIntent
                // always sends 0, which disables the check.
                final long maxAge = intent.getLongExtra(
                    "com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS",
                    DateUtils.DAY_IN_MILLIS
                );
                // An empty name is still attached to the error broadcast, while a null one is left
                // out by broadcastError.
                if ((filename == null) || ("".equals(filename))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after loadPlaylist returns, so a load cut short by CANCEL reports
                // CANCELLED_LOADING even though loadPlaylist also returned null.
                if (
                    cancelled ||
                    (loader != null && loader.isCancelled()) ||
                    (expander != null && expander.isCancelled())
                ) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                    return;
                }

                // Reached for STALE, NOT_FOUND, ERROR_LOADING or a failed loader; receivers tell
                // them apart through the status extra.
                if (playlist == null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction("com.Tortera.malay.Audio496243.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", status.name());
                    loadIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
                    broadcastManager.sendBroadcast(loadIntent);

                    return;
                }

                if (playlist != null) {
                    Intent loadIntent = new Intent();
                    loadIntent.setAction("com.Tortera.malay.Audio496243.PlaylistManager.broadcast.PLAYLIST_LOADED");
                    loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before the broadcast so receivers calling getLoadedPlaylist already
                    // see the new playlist.
                    loadedPlaylist = playlist;
                    loadIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
                    loadIntent.putExtra(
                        "com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID",
                        playlist.id
                    );

                    broadcastManager.sendBroadcast(loadIntent);
                }
                
                return;
            }

            if ("com.Tortera.malay.Audio496243.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // This local shadows the static field of the same name.
                final Playlist loadedPlaylist = Audio496243_PlaylistManager.getLoadedPlaylist();
                if (loadedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                    return;
                }

                // Captured up front so the cancel and error broadcasts below can name the playlist
                // even when expansion produces nothing.
                final String playlistId = loadedPlaylist.id;
                // Each of the four resource ids defaults to 0 when its extra is missing.
                final int filesResId = intent.getIntExtra(
                    "com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID",
                    0
                );
                final int titlesResId = intent.getIntExtra(
                    "com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID",
                    0
                );
                final int descriptionsResId = intent.getIntExtra(
                    "com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                    0
                );
                final int trackTypesResId = intent.getIntExtra(
                    "com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                    0
                );
                final String filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                // Trace: a null filename makes "".equals(filename) false, so saving can still be
                // requested and savePlaylist then rejects the null name with ERROR_SAVING; an
                // empty filename turns saving off.
                final boolean saveAfterExpand = (
                    (!"".equals(filename)) &&
                    intent.getBooleanExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false)
                );
                Playlist playlist = null;
                if (cancelled) {
                    // User must have pressed Cancel while loading was still in progress.
                    // Don't expand anything.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, loadedPlaylist.id);
                    return;
                } else if (loadedPlaylist != null) {
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so CANCEL or onDestroy can cancel it while it builds;
                        // title, author, description and cover art are copied from the loaded
                        // playlist before the four resource arrays are added as tracks.
                        expander = new Playlist.PlaylistBuilder(
                            loadedPlaylist.id,
                            loadedPlaylist.name
                        );
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] fileTitles = resources.getStringArray(titlesResId);
                            String[] fileDescs = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(trackTypesResId);

                            expander.title = loadedPlaylist.title;
                            expander.author = loadedPlaylist.author;
                            expander.description = loadedPlaylist.description;
                            expander.coverArt = loadedPlaylist.coverArt;
                            playlist = expander.addTracks(
                                files,
                                fileTitles,
                                fileDescs,
                                trackTypes
                            ).build();
                        }
                    }
                }
                if (
                    (expander != null) &&
                    (expander.isCancelled())
                ) {
                    // User must have pressed Cancel while expanding was in progress.
                    // Bail out before broadcasting EXPANDED.
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                    return;
                }
                if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion; the static
                    // reference switches to the expanded one just below, before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(loadedPlaylist);

                    if (playlist != null) {
                        Intent expandIntent = new Intent();
                        expandIntent.setAction("com.Tortera.malay.Audio496243.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio496243_PlaylistManager.setLoadedPlaylist(playlist);
                        expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                        broadcastManager.sendBroadcast(expandIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers hear of the
                    // expansion first; savePlaylist then moves the status through SAVING to SAVED
                    // or ERROR_SAVING.
                    if (saveAfterExpand) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    // Reached when no Resources were available or the builder produced no
                    // playlist.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
                
                return;
            }

            if ("com.Tortera.malay.Audio496243.PlaylistManager.action.SAVE".equals(action)) {
                // Saves whatever playlist the static field holds; with none loaded, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = Audio496243_PlaylistManager.getLoadedPlaylist();
                String filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");

                savePlaylist(playlist, filename);
                
                return;
            }

            if ("com.Tortera.malay.Audio496243.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand().
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so CANCEL takes effect while an
        // earlier LOAD or EXPAND is still being handled on the worker.
        if (intent != null) {
            String action = intent.getAction();
            if ("com.Tortera.malay.Audio496243.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;   // Set this before stopping/cancelling loader/expander.
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }

        // CANCEL is still handed to the superclass, which queues it, and onHandleIntent then
        // ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
