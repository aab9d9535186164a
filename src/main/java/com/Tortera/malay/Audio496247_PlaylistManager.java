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
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio496247_PlaylistManager extends IntentService {
    // constants
    private static final String PACKAGE_NAME = "com.Tortera.malay";
    // actions
    public static final String ACTION_LOAD = PACKAGE_NAME + ".Audio496247.PlaylistManager.action.LOAD";
    /**
     * Actions, broadcasts and the preferences file are all named from PACKAGE_NAME, so changing it
     * renames every one of them and leaves a previously stored status under the old preferences
     * name.
     */
    public static final String ACTION_EXPAND = PACKAGE_NAME + ".Audio496247.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = PACKAGE_NAME + ".Audio496247.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = PACKAGE_NAME + ".Audio496247.PlaylistManager.action.CANCEL";
    // broadcasts
    public static final String BCAST_PLAYLIST_LOADED =
            PACKAGE_NAME + ".Audio496247.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BCAST_PLAYLIST_NOT_LOADED =
            PACKAGE_NAME + ".Audio496247.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BCAST_PLAYLIST_EXPANDED =
            PACKAGE_NAME + ".Audio496247.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BCAST_PLAYLIST_SAVED =
            PACKAGE_NAME + ".Audio496247.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BCAST_ERROR =
            PACKAGE_NAME + ".Audio496247.PlaylistManager.broadcast.ERROR";

    /**
     * Extras use a shorter prefix without ".Audio496247", so getActionPrefix() matches actions and
     * broadcasts but never extra keys.
     */
    private static final String EXTRA_PREFIX = PACKAGE_NAME + ".PlaylistManager";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    /**
     * Public so callers can set the age limit; a value of 0 or less turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    // preferences
    static final String PREFERENCES_NAME =
            PACKAGE_NAME + ".Audio496247.PlaylistManager";
    private static final String PREFERENCE_STATUS = "STATUS";
    // fields
    private static Playlist currentPlaylist;
    /**
     * The volatile fields are written by onStartCommand on the main thread while onHandleIntent
     * runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    /**
     * Creates a LOAD Intent to get a playlist file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio496247_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check, so intents from here never give STALE; the
        // one-day default applies only when the extra is absent.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Loads a playlist of AudioItems.
     * @param filename
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {
            try {
                // Taken before load() so the time spent reading the file does not count towards
                // its age.
                final long nowMillis = System.currentTimeMillis();
                playlistFile.load(this, filename);
                // On cancel no status is set here, so it stays LOADING as the caller set it, and
                // null is returned; a loader error sets ERROR_LOADING.
                if (!(playlistFile.isCancelled() || playlistFile.hasFailed())) {
                    final long modifiedAgeMillis =
                            nowMillis - playlistFile.timestamp;
                    if (maxAgeMillis > 0L) {
                        // have a max age for the playlist
                        if (modifiedAgeMillis < 0L || modifiedAgeMillis > maxAgeMillis) {
                            // playlist is too old - notify that it's expired and return
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // playlist file was loaded successfully
                    result = playlistFile.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    // set as current playlist in AudioService
                    AudioService.onPlaylistLoaded(result);
                } else if (playlistFile.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Reads the status of any playlist load or expand request that
     * was made by this service.
     *
     * @param context
     * @return
     *
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see PlaylistStatus
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sp = context.getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);

        if (sp != null) {
            if (sp.contains(PREFERENCE_STATUS)) {
                String statusText = sp.getString(
                        PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
                // Enum.valueOf throws IllegalArgumentException if the stored text is not a
                // PlaylistStatus name.
                result =
                        PlaylistStatus.valueOf(statusText);
            }
        }
        return result;
    }

    /**
     * Creates an Audio496247_PlaylistManager
     *
     * @see IntentService
     */
    public Audio496247_PlaylistManager() {
        super("Audio496247_PlaylistManager");
    }

    public static String getActionPrefix() {
        // Matches the start of every ACTION_* and BCAST_* constant, not the EXTRA_* keys.
        return PACKAGE_NAME + ".Audio496247.PlaylistManager.";
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, null filename or empty filename falls through to ERROR_SAVING and an
        // error broadcast, the same as an IOException.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null) {
                return;
            }
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                // Send a local broadcast so anyone can listen for that.
                Intent localIntent =
                        new Intent();
                localIntent.setAction(BCAST_PLAYLIST_SAVED);
                localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Puts the filename in the Intent
                localIntent.putExtra(EXTRA_FILENAME, filename);
                // Broadcasts the Intent to receivers in this app.
                broadcastManager.sendBroadcast(localIntent);
                // Returning here is what keeps a successful save from also reporting ERROR_SAVING.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the status of any playlist load or expand request that
     * was made by this service.
     * <p />
     * This value can be checked by calling code.
     *
     * @param newStatus the new value of the status
     *
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see PlaylistStatus
     */
    private void setStatus(PlaylistStatus newStatus) {
        // readStatus and the is* checks read only the preference, never this field, so they see a
        // status only after this write; it is never reset on destroy, so the last status outlives
        // the service.
        status = newStatus;
        SharedPreferences sp = getSharedPreferences(PREFERENCES_NAME,
                Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor spe = sp.edit();
            if (spe != null) {
                spe.putString(PREFERENCE_STATUS, newStatus.name());
                // commit() writes the status synchronously
                spe.commit();
            }
        }
    }

    /**
     * Sends a broadcast about an error in a playlist load or expand request.
     *
     * @param filename a String describing the name of the playlist file which was
     *                 being loaded, or null if no filename was used.
     *
     * @see #ACTION_LOAD
     * @see #ACTION_EXPAND
     * @see #ACTION_SAVE
     * @see PlaylistStatus
     */
    private void broadcastError(final String filename,
            final String playlistId) {
        // Send a local broadcast so anyone can listen for that.
        Intent localIntent =
                new Intent();
        localIntent.setAction(BCAST_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Puts the status in the Intent
        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            localIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        // Broadcasts the Intent to receivers in this app.
        broadcastManager.sendBroadcast(localIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING);
    }

    /**
     * Called when the IntentService is created.
     * Overridden to create an instance of LocalBroadcastManager
     * for when a playlist load or expand request finishes
     * and the calling unit needs to be notified.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not cancelled when the service is destroyed; a load or expand is.
        if (status != PlaylistStatus.SAVING && playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            playlistFile.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null &&
                (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * @param intent
     * @see IntentService
     * @see Intent
     * @see #onStartCommand(Intent, int, int)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // default max age is one day
                final long max_age_millisecs =
                        intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                DateUtils.DAY_IN_MILLIS);
                Playlist result = null;
                if (filename != null && !"".equals(filename)) {
                    result = loadPlaylist(filename, max_age_millisecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked before the result so a cancelled load reports CANCELLED_LOADING rather
                // than the STALE, NOT_FOUND or ERROR_LOADING status loadPlaylist may have set.
                if (cancelled || (playlistFile != null &&
                        playlistFile.isCancelled())
                        || (expander != null &&
                        expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (result == null) {
                    // playlist file not loaded - for whatever reason
                    // the status should show this.
                    final Intent localIntent = new Intent();
                    localIntent.setAction(BCAST_PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Carries the status loadPlaylist left (STALE, NOT_FOUND or ERROR_LOADING) so
                    // receivers can tell why.
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    // Broadcasts the Intent to receivers in this app.
                    broadcastManager.sendBroadcast(localIntent);
                } else {
                    if (result != null) {
                        // Send a local broadcast so anyone can listen for that.
                        final Intent localIntent = new Intent();
                        localIntent.setAction(BCAST_PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Puts the filename and playlist id in the Intent
                        currentPlaylist = result;
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                result.id);
                        // Broadcasts the Intent to receivers in this app.
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                Resources resources = null;
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the static current playlist; with none there is
                // nothing to expand and ERROR_EXPANDING is reported.
                Playlist srcplaylist = currentPlaylist;
                // the extras name the res string arrays to
                // get the new entries from
                Playlist result = null;
                if (srcplaylist != null) {
                    final String expandedId = srcplaylist.id;
                    // All four resource ids must name string arrays; a missing extra leaves 0, and
                    // getStringArray then throws Resources.NotFoundException.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // check if a filename is given, then check if the
                    // service should automatically save after expanding
                    final boolean saveAfterExpanding = (!"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, srcplaylist.id);
                        return;
                    } else if (srcplaylist != null) {
                        // Resources are fetched only when not cancelled, so a cancel here skips
                        // building.
                        resources = getResources();
                    }
                    if (resources != null) {
                        // The builder takes the source id and name, and the fields copied below
                        // keep the rest of its metadata, so the expanded playlist keeps the same
                        // id.
                        expander = new Playlist.PlaylistBuilder(
                                srcplaylist.id,
                                srcplaylist.name);
                        if (expander != null) {
                            final String[] files =
                                    resources.getStringArray(filesResId);
                            final String[] titles =
                                    resources.getStringArray(titlesResId);
                            final String[] descriptions =
                                    resources.getStringArray(descriptionsResId);
                            final String[] trackTypes =
                                    resources.getStringArray(trackTypesResId);
                            expander.description = srcplaylist.description;
                            expander.version = srcplaylist.version;
                            expander.author = srcplaylist.author;
                            expander.date = srcplaylist.date;
                            result = expander.addTracks(files, titles,
                                    descriptions, trackTypes).build();
                        }
                    }
                    if (expander != null && expander.isCancelled()) {
                        // do broadcast that we cancelled it
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, expandedId);
                        return;
                    }
                    if (result == null) {
                        // did not expand
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, expandedId);
                        } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(srcplaylist);
                        if (result != null) {
                            // Send a local broadcast so anyone can listen for that.
                            final Intent localIntent = new Intent();
                            localIntent.setAction(BCAST_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // set the expanded playlist as the current playlist
                            currentPlaylist = result;
                            // Puts the expanded playlist id in the Intent
                            localIntent.putExtra(EXTRA_PLAYLIST_ID,
                                    result.id);
                            // Broadcasts the Intent to receivers in this app.
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // also check if the service should automatically save
                        if (saveAfterExpanding) {
                            savePlaylist(result, filename);
                        }
                    }
                } else {
                    // no previous playlist to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static current playlist is at the time; if it is null the
                // save reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = currentPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // nothing more to do here -
                // onStartCommand handles cancellation of loader or expander
            }
        }
    }

    /**
     * Called when startService is called with an Intent including
     * this IntentService subclass in the ComponentName.
     *
     * @param intent the Intent used to call startService()
     * @param flags see <a href="https://developer.android.com/reference/android/app/Service.html#onStartCommand%28android.content.Intent,%20int,%20int%29">android.app.Service</a>
     * @param startId see <a href="https://developer.android.com/reference/android/app/Service.html#onStartCommand%28android.content.Intent,%20int,%20int%29">android.app.Service</a>
     * @return see <a href="https://developer.android.com/reference/android/app/Service.html#onStartCommand%28android.content.Intent,%20int,%20int%29">android.app.Service</a>
     * @see #onHandleIntent(Intent)
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while onHandleIntent may be busy on the worker thread, which is
        // why the shared fields are volatile.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // handled here rather than in onHandleIntent so the cancel
            // takes effect without waiting behind queued requests
            cancelled = true;
            if (playlistFile != null) {
                playlistFile.state =
                        Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            // clean up and stop
            stopSelf();
        }
        // The CANCEL intent is still queued for onHandleIntent, which does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
