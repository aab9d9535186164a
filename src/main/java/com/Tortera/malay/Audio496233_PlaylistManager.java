/*
 * Runs playlist work on IntentService's worker thread. LOAD reads a playlist file, EXPAND rebuilds
 * the in-memory playlist with tracks from string-array resources, and SAVE writes it out, with
 * outcomes sent as local broadcasts. onHandleIntent dispatches on the action. loadPlaylist and
 * savePlaylist do the file work through a Playlist.PlaylistLoader, and expansion uses a
 * Playlist.PlaylistBuilder. Status is kept in a volatile field and in private SharedPreferences,
 * where the static helpers read it. The static loadedPlaylist carries a load's result to later
 * EXPAND or SAVE intents, and CANCEL is acted on in onStartCommand.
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

public class Audio496233_PlaylistManager extends IntentService {

    /**
     * Written by setStatus on the worker thread and read in onDestroy on the main thread, hence
     * volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of the latest load or save. onStartCommand and onDestroy mark it cancelled
     * from the main thread while onHandleIntent may still be using it.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set by a CANCEL intent and not cleared anywhere in this class. Once set, a LOAD's result is
     * turned into CANCELLED_LOADING, and an EXPAND with a stored playlist stops before its builder
     * is created.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single intent: a LOAD stores its result here for a later EXPAND or
     * SAVE, and other classes reach it through the static accessors.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcaster;

    /**
     * Builds an explicit LOAD intent for this service. The max-age extra is 0, which loadPlaylist
     * treats as accepting any age; without the extra, onHandleIntent would default to one day.
     */
    static Intent createLoadIntent(final Context c, final String filename) {

        final Intent i = new Intent("com.Tortera.malay.Audio496233.PlaylistManager.action.LOAD", null, c,
                Audio496233_PlaylistManager.class);
        i.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        i.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return i;
    }

    public Audio496233_PlaylistManager() {
        super("Audio496233_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled; every broadcast sent from onHandleIntent goes
        // through it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A running or pending loader is marked cancelled on teardown, except while status is
        // SAVING. In that case the loader is the one savePlaylist created for writing, and it is
        // left alone.
        if (!PlaylistStatus.SAVING.equals(status) && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // CANCEL is acted on here on the main thread, because onHandleIntent only reaches an
        // intent after the ones queued before it finish. The intent still goes to super and is
        // queued, and onHandleIntent then does nothing with it.
        if (intent != null && "com.Tortera.malay.Audio496233.PlaylistManager.action.CANCEL".equals(intent.getAction())) {

            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(final Intent intent) {

        if (intent != null) {

            final String action = intent.getAction();

            Resources r;
            String filename = null;
            Playlist p = null;

            if ("com.Tortera.malay.Audio496233.PlaylistManager.action.LOAD".equals(action)) {

                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                // A missing max-age extra means 86400000 ms, 24 hours.
                final long maxAge = intent.getLongExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);
                final Intent broadcast;

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {

                    p = loadPlaylist(filename, maxAge);

                    // The loaded result is dropped as cancelled if the service flag is set or
                    // either worker reports itself cancelled, even when p is non-null.
                    if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {

                        if (p != null) {

                            if (p != null) {

                                broadcast = new Intent();
                                broadcast.setAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast goes out, so a
                                // receiver calling getLoadedPlaylist finds it.
                                Audio496233_PlaylistManager.loadedPlaylist = p;
                                broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
                                broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", p.id);

                                broadcaster.sendBroadcast(broadcast);
                            }

                        } else {

                            // Reached when p is null without cancellation. The STATUS extra
                            // carries what loadPlaylist left: STALE, NOT_FOUND, ERROR_LOADING, or
                            // LOADING if the loader reported failure without throwing.
                            broadcast = new Intent();
                            broadcast.setAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", status.name());
                            broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);

                            broadcaster.sendBroadcast(broadcast);
                        }

                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

                return;

            } else if ("com.Tortera.malay.Audio496233.PlaylistManager.action.EXPAND".equals(action)) {

                setStatus(PlaylistStatus.EXPANDING);

                // Expansion works on the playlist left by an earlier LOAD, EXPAND or
                // setLoadedPlaylist. With none, p stays null and ERROR_EXPANDING is reported
                // without a playlist id.
                final Playlist storedPlaylist = loadedPlaylist;
                String playlistId = null;
                int filesResource = 0;
                int titlesResource = 0;
                int descriptionsResource = 0;
                int trackTypesResource = 0;
                boolean saveAfterExpanding = false;

                if (storedPlaylist != null) {

                    playlistId = storedPlaylist.id;
                    filesResource = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResource = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID", 0);
                    descriptionsResource = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResource = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                    // Saving after expansion needs the SAVE_AFTER_EXPANDING flag and a filename
                    // that is not empty. A null filename passes this test, and savePlaylist then
                    // reports ERROR_SAVING.
                    saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, storedPlaylist.id);
                        return;

                    } else if (storedPlaylist != null && (r = getResources()) != null) {

                        // The builder is published in this.expander before tracks are added, so
                        // CANCEL or onDestroy on the main thread can cancel it mid-build. Only id
                        // and name go in here; the lines below copy the other metadata.
                        final Playlist.PlaylistBuilder expander = this.expander = new Playlist.PlaylistBuilder(storedPlaylist.id, storedPlaylist.name);

                        if (expander != null) {

                            final String[] files = r.getStringArray(filesResource);
                            final String[] titles = r.getStringArray(titlesResource);
                            final String[] descriptions = r.getStringArray(descriptionsResource);
                            final String[] trackTypes = r.getStringArray(trackTypesResource);

                            expander.description = storedPlaylist.description;
                            expander.author = storedPlaylist.author;
                            expander.category = storedPlaylist.category;
                            expander.version = storedPlaylist.version;

                            p = expander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }

                } else {
                    p = null;
                }

                // This reads the field, not the block-local builder. A cancelled builder wins over
                // a built playlist: CANCELLED_EXPANDING is reported with the id captured earlier.
                if (storedPlaylist != null && expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);

                } else if (p != null) {

                    setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives storedPlaylist, the playlist as it was before
                    // expansion, while the expanded p replaces loadedPlaylist below.
                    AudioService.onPlaylistExpanded(storedPlaylist);
                    final Intent broadcast;

                    if (p != null) {

                        broadcast = new Intent();
                        broadcast.setAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        Audio496233_PlaylistManager.loadedPlaylist = p;
                        broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", p.id);

                        broadcaster.sendBroadcast(broadcast);
                    }

                    // Saving runs after the EXPANDED broadcast on the same worker thread, moving
                    // status on to SAVING and then SAVED or ERROR_SAVING.
                    if (saveAfterExpanding) {
                        savePlaylist(p, filename);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }

            } else if ("com.Tortera.malay.Audio496233.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE writes whatever loadedPlaylist holds now; if it is null, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                savePlaylist(Audio496233_PlaylistManager.loadedPlaylist, filename);

            } else if ("com.Tortera.malay.Audio496233.PlaylistManager.action.CANCEL".equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Loads filename through a new PlaylistLoader stored in this.loader, so cancellation from the
     * main thread can reach it. Returns a playlist only when the load succeeds and is fresh
     * enough; otherwise it returns null, and status records why.
     */
    private final Playlist loadPlaylist(final String filename, final long maxAge) {

        Playlist p = null;
        final Playlist.PlaylistLoader loader = this.loader = new Playlist.PlaylistLoader();

        if (loader != null) {

            try {
                final long start = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.hasFailed()) {

                    // Age runs from the loader's timestamp to the start of this load. Example:
                    // maxAge 86400000 with a timestamp 90000000 ms earlier gives an age above
                    // maxAge, so status becomes STALE and null is returned. A timestamp after
                    // start gives a negative age, which is also STALE.
                    final long age = start - loader.timestamp;

                    // A maxAge of 0 or less turns off the age check.
                    if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {

                        p = loader.createPlaylist(this);

                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent runs its
                        // cancellation check.
                        AudioService.onPlaylistLoaded(p);

                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }

            } catch (final FileNotFoundException fne) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file gives NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Writes p to filename through a new PlaylistLoader wrapping p. That loader replaces
     * this.loader, which is why onDestroy leaves the loader alone while status is SAVING. A null
     * p, or a null or empty filename, reports ERROR_SAVING without touching the loader.
     */
    private final void savePlaylist(final Playlist p, final String filename) {

        if (p == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(p);

        if (loader != null) {

            try {

                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                final Intent broadcast = new Intent();
                broadcast.setAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);

                broadcaster.sendBroadcast(broadcast);

            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Updates the field and persists the enum name under STATUS with commit(), which writes
     * synchronously. getStatus in other components therefore reads the new value once this
     * returns.
     */
    private final void setStatus(final PlaylistStatus status) {

        this.status = status;

        final SharedPreferences sp = getSharedPreferences("com.Tortera.malay.Audio496233.PlaylistManager", MODE_PRIVATE);
        SharedPreferences.Editor ed;

        if (sp != null && (ed = sp.edit()) != null) {
            ed.putString("STATUS", status.name());
            ed.commit();
        }
    }

    /**
     * Sends the ERROR broadcast with the current status name. The filename and playlist id extras
     * are added only when non-null: LOAD and SAVE errors pass a filename, and EXPAND errors pass
     * an id.
     */
    private void broadcastError(final String filename, final String playlistId) {

        final Intent broadcast = new Intent();
        broadcast.setAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            broadcast.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(broadcast);
    }

    /**
     * Prefix shared by the action and broadcast names used here; the extra keys do not start with
     * it.
     */
    public static final String getActionPrefix() {
        return "com.Tortera.malay.Audio496233.PlaylistManager.";
    }

    /**
     * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
     * if the stored name matches no PlaylistStatus constant.
     */
    static final PlaylistStatus getStatus(final ContextWrapper cw) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences sp = cw.getSharedPreferences("com.Tortera.malay.Audio496233.PlaylistManager", MODE_PRIVATE);

        if (sp != null && sp.contains("STATUS")) {
            status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static final boolean isExpanding(final ContextWrapper cw) {
        return PlaylistStatus.EXPANDING.equals(getStatus(cw));
    }

    /**
     * True only while the persisted status is LOADING or EXPANDING; any final or error state gives
     * false.
     */
    static final boolean isLoadingOrExpanding(final ContextWrapper cw) {

        final PlaylistStatus status = getStatus(cw);

        return PlaylistStatus.LOADING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    static final boolean isSavingOrExpanding(final ContextWrapper cw) {

        final PlaylistStatus status = getStatus(cw);

        return PlaylistStatus.SAVING.equals(status) || PlaylistStatus.EXPANDING.equals(status);
    }

    /**
     * Replaces the shared playlist that the next EXPAND or SAVE works on.
     */
    static final void setLoadedPlaylist(Playlist p) {
        loadedPlaylist = p;
    }

    static final Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

}
