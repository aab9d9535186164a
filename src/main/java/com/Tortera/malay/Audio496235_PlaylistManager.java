/*
 * Runs playlist load, save and expand requests one at a time on a background worker, started by
 * intents whose actions and extras use the prefixed keys below. Each request moves a status value
 * through stages and writes it to private preferences, so the static query methods can report
 * progress to other components. A loaded or expanded playlist is kept in a static field and
 * announced through local broadcasts, and errors and cancellations go out as an error broadcast
 * carrying the status name. A cancel intent is acted on in onStartCommand, before it is queued, by
 * flagging the loader and builder that the worker is currently using.
 */
package com.Tortera.malay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio496235_PlaylistManager extends IntentService {

    /**
     * Prefix for actions, broadcasts and the preferences file; getKeyPrefix exposes it so
     * receivers can build matching broadcast filters.
     */
    private static final String kKeyPrefix = "com.Tortera.malay.Audio496235.PlaylistManager.";

    // Intent extras use a shorter prefix than actions and broadcasts.
    private static final String kExtraPrefix = "com.Tortera.malay.PlaylistManager.";

    private static final String kPreferencesName = "com.Tortera.malay.Audio496235.PlaylistManager";

    private static final String kPreferenceStatus = "STATUS";

    /**
     * 24 hours, used only when a load intent carries no max-age extra.
     */
    private static final long kDefaultMaxAgeMillisecs = 86400000L;


    /**
     * Static so the playlist outlives a single service instance and can be read by
     * getSharedPlaylist from other classes in the process.
     */
    private static Playlist sharedPlaylist;
    private LocalBroadcastManager localBroadcastManager;

    private static final String kExtraMaxAgeMillisecs = kExtraPrefix + "extra.MAX_AGE_MILLISECS";


    private static final String kExtraFilename = kExtraPrefix + "extra.FILENAME";

    private static final String kExtraStatus = kExtraPrefix + "extra.STATUS";


    private static final String kExtraSaveAfterExpanding = kExtraPrefix + "extra.SAVE_AFTER_EXPANDING";


    private static final String kExtraFilesResourceId = kExtraPrefix + "extra.FILES_RES_ID";


    private static final String kExtraTitlesResourceId = kExtraPrefix + "extra.TITLES_RES_ID";

    private static final String kExtraDescriptionsResourceId = kExtraPrefix + "extra.DESCRIPTIONS_RES_ID";

    private static final String kExtraTrackTypesResourceId = kExtraPrefix + "extra.TRACK_TYPES_RES_ID";


    private static final String kExtraPlaylistId = kExtraPrefix + "extra.PLAYLIST_ID";


    private static final String kActionLoad = kKeyPrefix + "action.LOAD";
    private static final String kActionExpand = kKeyPrefix + "action.EXPAND";
    private static final String kActionCancel = kKeyPrefix + "action.CANCEL";
    private static final String kActionSave = kKeyPrefix + "action.SAVE";

    private static final String kBroadcastCategoryDefault = "android.intent.category.DEFAULT";

    private static final String kBroadcastPlaylistLoaded = kKeyPrefix + "broadcast.PLAYLIST_LOADED";
    private static final String kBroadcastPlaylistNotLoaded = kKeyPrefix + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String kBroadcastPlaylistExpanded = kKeyPrefix + "broadcast.PLAYLIST_EXPANDED";

    private static final String kBroadcastPlaylistSaved = kKeyPrefix + "broadcast.PLAYLIST_SAVED";

    private static final String kBroadcastError = kKeyPrefix + "broadcast.ERROR";


    /**
     * Volatile because the worker thread assigns it while onStartCommand and onDestroy read it on
     * the main thread to cancel work in progress.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;

    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Set on the main thread by a cancel intent and read by the worker between steps; nothing in
     * this class clears it again.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;


    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio496235_PlaylistManager() {
        super("Audio496235_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(kActionLoad, null, context,
                Audio496235_PlaylistManager.class);
        intent.putExtra(kExtraFilename, filename);

        // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist built by
        // this intent is accepted however old its file is.
        intent.putExtra(kExtraMaxAgeMillisecs,0L);

        return intent;

    }

    /**
     * Returns null for a stale, missing, unreadable, cancelled or failed load, and the status it
     * leaves behind tells the caller which case happened.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // Taken before the load, so the age is measured from the start of the request
                // rather than from when reading finished.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long elapsed = now - playlistLoader.timestamp;

                    // With a 24-hour max age, a file stamped 25 hours ago gives elapsed 90,000,000
                    // > 86,400,000 and is STALE; a timestamp in the future gives a negative
                    // elapsed and is also treated as stale.
                    if ((maxAgeMillisecs > 0)
                            && ((elapsed < 0) || (elapsed > maxAgeMillisecs))) {

                        setStatus(PlaylistStatus.STALE);

                    } else {

                        playlist = playlistLoader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the new playlist here, before onHandleIntent
                        // stores it as the shared playlist and broadcasts.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;

    }


    public static String getKeyPrefix() {
        return kKeyPrefix;
    }


    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }



    private void savePlaylist(Playlist playlist, String playlistFilename) {

        // A null or empty filename, or no playlist to write, fails at once with ERROR_SAVING and
        // an error broadcast, without touching storage.
        if ((playlist == null)
                || (playlistFilename == null)
                || ("".equals(playlistFilename))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);

        // Reuses the loader field so a cancel or onDestroy during the write sees this save's
        // loader.
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }

        boolean error = false;
        try {
            playlistLoader.save(this, playlistFilename);
            setStatus(PlaylistStatus.SAVED);
            Intent intent = new Intent();
            intent.setAction(kBroadcastPlaylistSaved);
            intent.addCategory(kBroadcastCategoryDefault);
            intent.putExtra(kExtraFilename, playlistFilename);
            localBroadcastManager.sendBroadcast(intent);
        } catch (IOException e) {
            e.printStackTrace();
            error = true;
        }

        if (error) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistFilename, null);
        }
    }


    /**
     * Reads the persisted status, so it works from any component without a reference to the
     * running service; before the first request it returns UNKNOWN. Enum valueOf throws if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPref
                = context.getSharedPreferences(kPreferencesName, MODE_PRIVATE);
        if ((sharedPref != null) && sharedPref.contains(kPreferenceStatus)) {
            status = PlaylistStatus.valueOf(sharedPref.getString(kPreferenceStatus,
                    PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Keeps the in-memory copy for broadcasts and writes the same value with a synchronous commit,
     * so a getStatus call right after sees it.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPref
                = getSharedPreferences(kPreferencesName, MODE_PRIVATE);
        if (sharedPref != null) {
            SharedPreferences.Editor editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(kPreferenceStatus, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The status name tells receivers why the request ended, for example ERROR_LOADING versus
     * CANCELLED_LOADING; filename and id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(kBroadcastError);
        intent.addCategory(kBroadcastCategoryDefault);
        intent.putExtra(kExtraStatus, status.name());
        if (filename != null) {
            intent.putExtra(kExtraFilename, filename);
        }
        if (playlistId != null) {
            intent.putExtra(kExtraPlaylistId, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING)
                || (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING)
                || (status == PlaylistStatus.EXPANDING));
    }


    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }


    /**
     * A loader that is saving is left alone so a write in progress is not cut off; any other
     * pending or running load and any active expansion are cancelled.
     */
    @Override
    public void onDestroy() {

        if ((status != PlaylistStatus.SAVING)
                && (playlistLoader != null)
                && (playlistLoader.isPending() || playlistLoader.isRunning())) {
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((playlistExpander != null)
                && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();

    }

    /**
     * Runs on the IntentService worker thread, one intent after another, so only one load, save or
     * expand is active at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (kActionLoad.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                final String playlistFilename
                        = intent.getStringExtra(kExtraFilename);

                // Missing extra falls back to the 24-hour default; an explicit 0 from
                // createLoadIntent disables the age check.
                final long maxAgeMillisecs
                        = intent.getLongExtra(kExtraMaxAgeMillisecs,
                        kDefaultMaxAgeMillisecs);

                if ((playlistFilename == null)
                        || ("".equals(playlistFilename))) {

                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);

                } else {

                    Playlist playlist
                            = loadPlaylist(playlistFilename, maxAgeMillisecs);
                    // Cancellation wins over the result: even a playlist that finished loading is
                    // dropped if a cancel arrived meanwhile.
                    if (cancelled
                            ||
                            ((playlistLoader != null) && (playlistLoader.isCancelled()))
                            ||
                            ((playlistExpander != null) && (playlistExpander.isCancelled()))
                            ) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(kBroadcastPlaylistLoaded);
                            broadcast_intent.addCategory(kBroadcastCategoryDefault);
                            // The shared playlist is replaced before sending so a receiver that
                            // calls getSharedPlaylist gets the new one.
                            setSharedPlaylist(playlist);
                            broadcast_intent.putExtra(kExtraFilename, playlistFilename);
                            broadcast_intent.putExtra(kExtraPlaylistId, playlist.id);
                            localBroadcastManager.sendBroadcast(broadcast_intent);
                        }
                    } else {
                        Intent broadcast_intent = new Intent();
                        broadcast_intent.setAction(kBroadcastPlaylistNotLoaded);
                        broadcast_intent.addCategory(kBroadcastCategoryDefault);
                        // Carries the status left by loadPlaylist, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        broadcast_intent.putExtra(kExtraStatus, status.name());
                        broadcast_intent.putExtra(kExtraFilename, playlistFilename);
                        localBroadcastManager.sendBroadcast(broadcast_intent);
                    }
                }

            } else if (kActionSave.equals(action)) {
                setStatus(PlaylistStatus.SAVING);

                final String playlistFilename
                        = intent.getStringExtra(kExtraFilename);
                // Saves whatever playlist is currently shared; savePlaylist rejects the request if
                // none has been loaded.
                savePlaylist(sharedPlaylist, playlistFilename);
            } else if (kActionCancel.equals(action)) {
                // Cancelling is handled in onStartCommand.
            } else if (kActionExpand.equals(action)) {


                // Expansion builds a new playlist from four string-array resources whose ids come
                // in the intent, keeping the shared playlist's id and metadata.
                setStatus(PlaylistStatus.EXPANDING);

                final Playlist playlist = sharedPlaylist;

                if (playlist != null) {
                    final String playlistId = playlist.id;

                    // Each resource id extra defaults to 0 when absent.
                    final int filesResourceId
                            = intent.getIntExtra(
                            kExtraFilesResourceId, 0);

                    final int titlesResourceId
                            = intent.getIntExtra(
                            kExtraTitlesResourceId, 0);

                    final int descriptionsResourceId
                            = intent.getIntExtra(
                            kExtraDescriptionsResourceId, 0);

                    final int trackTypesResourceId
                            = intent.getIntExtra(
                            kExtraTrackTypesResourceId, 0);


                    final String saveAfterExpandingPlaylistFilename
                            = intent.getStringExtra(
                            kExtraFilename);

                    // True only if the flag is set and the filename is not empty; a null filename
                    // still passes here and is then rejected by savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpandingPlaylist
                            = (!("".equals(saveAfterExpandingPlaylistFilename))
                            && intent.getBooleanExtra(kExtraSaveAfterExpanding, false));


                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before this point skips reading resources entirely.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            playlistExpander
                                    = new Playlist.PlaylistBuilder(playlist.id, playlist.name);

                            if (playlistExpander != null) {


                                final String[] filenames
                                        = res.getStringArray(filesResourceId);

                                final String[] titles
                                        = res.getStringArray(titlesResourceId);

                                final String[] descriptions
                                        = res.getStringArray(descriptionsResourceId);

                                final String[] trackTypes
                                        = res.getStringArray(trackTypesResourceId);

                                // Metadata is copied from the original; id and name were given to
                                // the builder's constructor.
                                playlistExpander.author = playlist.author;
                                playlistExpander.source = playlist.source;
                                playlistExpander.description = playlist.description;
                                playlistExpander.coverArt = playlist.coverArt;
                                playlistExpander.ownerClassName = playlist.ownerClassName;

                                // The four arrays are passed together; addTracks returns the
                                // builder so build can be chained.
                                expandedPlaylist = playlistExpander
                                        .addTracks(filenames, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }


                    // Checked after build because onStartCommand or onDestroy may cancel the
                    // builder while tracks are being added.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the original playlist, before the shared field is
                        // replaced with the expanded one below.
                        AudioService.onPlaylistExpanded(playlist);


                        if (expandedPlaylist != null) {
                            Intent broadcast_intent = new Intent();
                            broadcast_intent.setAction(kBroadcastPlaylistExpanded);
                            broadcast_intent.addCategory(kBroadcastCategoryDefault);
                            setSharedPlaylist(expandedPlaylist);
                            broadcast_intent.putExtra(kExtraPlaylistId, expandedPlaylist.id);
                            localBroadcastManager.sendBroadcast(broadcast_intent);
                        }

                        // Saving happens after the expanded broadcast, so receivers hear EXPANDED
                        // first and SAVED or an error afterwards.
                        if (saveAfterExpandingPlaylist) {
                            savePlaylist(expandedPlaylist, saveAfterExpandingPlaylistFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist has been loaded or shared yet, so there is nothing to expand and
                    // no id to report.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String action = intent.getAction();
            if (kActionCancel.equals(action)) {
                cancelled = true;

                if (playlistLoader != null) {
                    // Marks the loader cancelled directly; the loader and the worker's checks in
                    // onHandleIntent react to this state.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stops the service, which leads to onDestroy cancelling any loader or builder
                // still running.
                stopSelf();
            }
        }

        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
}
