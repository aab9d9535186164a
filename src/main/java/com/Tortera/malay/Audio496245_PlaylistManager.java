package com.Tortera.malay;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.Tortera.malay.Playlist.PlaylistBuilder;
import com.Tortera.malay.Playlist.PlaylistLoader;
import com.Tortera.malay.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that loads, expands and saves the playlist one request at a time on its worker
 * thread. Status is kept both in a field and in SharedPreferences, and results are posted as local
 * broadcasts.
 */
public class Audio496245_PlaylistManager extends IntentService {

	private static final String APP_PACKAGE = "com.Tortera.malay";
	private static final String PACKAGE_NAME = APP_PACKAGE + ".Audio496245";
	private static final String ACTION_PREFIX = PACKAGE_NAME + ".PlaylistManager.";
	/**
	 * The preference file name is the action prefix without its trailing dot, e.g.
	 * "com.Tortera.malay.Audio496245.PlaylistManager".
	 */
	private static final String PREF_NAME = ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1);
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	/**
	 * Extra keys are built from APP_PACKAGE, not PACKAGE_NAME, so they lack the Audio496245
	 * segment that action names carry. Senders must use these exact constants.
	 */
	private static final String EXTRA_FILENAME = APP_PACKAGE + ".PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = APP_PACKAGE + ".PlaylistManager.extra.MAX_AGE_MILLISECS";
	static Intent createLoadIntent(Context context, String filename) {
		// Creates an intent to launch the PlaylistManager.
		// Does not send an intent to startService().
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio496245_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 makes loadPlaylist skip the age check, so the file is used however old it
		// is.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// force load
		return loadIntent;
	}
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String EXTRA_FILES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = APP_PACKAGE + ".PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = APP_PACKAGE + ".PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String PLAYLIST_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String PLAYLIST_NOT_LOADED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String PLAYLIST_EXPANDED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String PLAYLIST_SAVED_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String ERROR_BROADCAST_ACTION = ACTION_PREFIX + "broadcast.ERROR";
	private static final String EXTRA_PLAYLIST_ID = APP_PACKAGE + ".PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = APP_PACKAGE + ".PlaylistManager.extra.STATUS";
	
	/**
	 * Set in onStartCommand on the main thread and read in onHandleIntent on the worker thread,
	 * hence volatile. It is only ever set to true, so after a cancel, later requests on this
	 * instance also report cancellation.
	 */
	private volatile boolean cancelled;
	
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistBuilder playlistExpander;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/* =========================================================================================
		The playlist status is saved to SharedPreferences, making it persistent so that other
		parts of the app can query it by calling readStatus(), which returns the last status
		written to Preferences, even when the manager is not running.
		Status and error messages are also posted as local broadcasts.
	   ========================================================================================= */
	private LocalBroadcastManager broadcastManager;
	/**
	 * Static, so the playlist stays reachable through getCurrentPlaylist() after this service
	 * instance is destroyed.
	 */
	private static Playlist currentPlaylist;
    
    public Audio496245_PlaylistManager() {
        super("Audio496245_PlaylistManager");
    }
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so its write is not marked cancelled. Only a
		// loading loader is cancelled here.
		if (status != PlaylistStatus.SAVING &&
			playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
			playlistLoader.state = LoaderState.CANCELLED;
		if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
			playlistExpander.cancel();
		super.onDestroy();
	} // onDestroy

/* ====================================================================================
					Static methods (query current service Activity)
   ==================================================================================== */   
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;}

	/**
	 * Works without a running service. Returns UNKNOWN when nothing has been stored yet. valueOf
	 * throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS"))
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	} // readStatus
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);}
		
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.LOADING || readStatus == PlaylistStatus.EXPANDING);}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus readStatus = readStatus(contextWrapper);
		return (readStatus == PlaylistStatus.SAVING || readStatus == PlaylistStatus.EXPANDING);}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}	
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private Playlist loadPlaylist
		(String filename, long maxAgeMillisecs) {
		// Read a serialized object from the specified file and use it to build a Playlist object.
		// @param filename Name of the file to load serialized items from.
		// @param maxAgeMillisecs Maximum age of the file data for it to be considered fresh,
		//			in milliseconds.
		// @return The loaded Playlist, or null if it could not be loaded.
		// If the file is more than maxAgeMillisecs old, the playlist is not built from it.
		Playlist playlist = null;

		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The time is taken before reading, so the age is measured from the start of the
				// request, not the end of a slow read.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				// A cancelled loader writes no status here and null is returned, so the status
				// stays LOADING as set by the caller; a failed one writes ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
					// A timestamp in the future gives a negative age and counts as stale. Example:
					// now 10000, timestamp 4000, max 5000 gives age 6000, so STALE.
					if (maxAgeMillisecs <= 0L || (age >= 0L && age <= maxAgeMillisecs)) {
						playlist = playlistLoader.createPlaylist(this);
						writeStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} // maxAgeMillisecs <= 0L || age is within range
					else
						writeStatus(PlaylistStatus.STALE);
				} // PlaylistLoader not cancelled
				else if (playlistLoader.hasFailed())
					writeStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				// This catch must stay before the IOException one, since FileNotFoundException is
				// a subclass. A missing file gets its own NOT_FOUND status.
				writeStatus(PlaylistStatus.NOT_FOUND);
			} // Caught FileNotFoundException
			catch (IOException ioe) {
				ioe.printStackTrace();
				writeStatus(PlaylistStatus.ERROR_LOADING);
			} // Caught IOException
		} // playlistLoader != null

		return playlist;
	} // loadPlaylist
	
	/**
	 * On success this writes SAVED and sends a saved broadcast. A missing argument or an
	 * IOException writes ERROR_SAVING and sends an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			writeStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} // null playlist or filename
		writeStatus(PlaylistStatus.SAVING);
		playlistLoader = new PlaylistLoader(playlist);
		if (playlistLoader == null)
			return;
		try {
			playlistLoader.save(this, filename);
			writeStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(PLAYLIST_SAVED_BROADCAST_ACTION);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			broadcastManager.sendBroadcast(broadcast);
			// Returning here skips the error reporting that follows the catch.
			return;
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
		writeStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	} // savePlaylist

	/**
	 * commit() writes synchronously, so readStatus from another component sees the new status as
	 * soon as this returns.
	 */
	private void writeStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences preferences = this.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			} // Got the Preferences editor
		} // Got the SharedPreferences
	} // writeStatus
	
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(ERROR_BROADCAST_ACTION);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends the status current at call time, so writeStatus must be called before this.
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(broadcast);
	} // broadcastError
		
/* ====================================================================================
		   Event handlers
   ==================================================================================== */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// If the intent is non-null and it is a request to cancel, cancel the running
		//	loader and expander and stop the service.
		if (intent != null) {
			String action = intent.getAction();
			// onStartCommand runs on the main thread even while onHandleIntent is busy. This lets
			// a cancel reach the running work instead of waiting in the queue. The intent is still
			// queued by super, and onHandleIntent ignores it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		} // non-null intent
		return super.onStartCommand(intent, flags, startId);
	} // onStartCommand

	@Override
	protected void onHandleIntent(Intent intent) {
		// Main handler for intents sent via startService().
		// Loads a serialized playlist file, expands the current playlist or saves it.
		if (intent != null) {
			Playlist playlist;
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				writeStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, data older than one day (86,400,000 ms) is stale.
				// createLoadIntent always passes 0.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);	// one day
				if (filename == null || "".equals(filename)) {
					writeStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} // null or blank filename
				else {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// A playlist read before the cancel arrived is neither stored as current nor
					// broadcast as loaded. AudioService.onPlaylistLoaded has already been called
					// inside loadPlaylist.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
						(playlistExpander != null && playlistExpander.isCancelled())) {
						writeStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} // We loaded the playlist but were then cancelled
					else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_LOADED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced only on success, so a failed load
							// keeps the previous one.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} // loaded a valid playlist
					else {
						Intent broadcast = new Intent();
						broadcast.setAction(PLAYLIST_NOT_LOADED_BROADCAST_ACTION);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// Carries whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(broadcast);
					} // null returned from loadPlaylist
				} // filename specified
			} // LOAD intent
			else if (ACTION_EXPAND.equals(action)) {
				writeStatus(PlaylistStatus.EXPANDING);
				// EXPAND needs a playlist already set by a successful LOAD or by
				// setCurrentPlaylist(). Otherwise it reports ERROR_EXPANDING.
				final Playlist incompletePlaylist = currentPlaylist;
				if (incompletePlaylist != null) {
					String playlistId = incompletePlaylist.id;
					playlist = null;
					// Missing ids default to 0. getStringArray throws Resources.NotFoundException
					// for 0, so all four ids must be supplied.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test. If the extra is true, savePlaylist then
					// reports ERROR_SAVING.
					boolean saveAfterExpanding = (!"".equals(filename) && 
												  intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, incompletePlaylist.id);
						return;
					} // cancelled
					else if (incompletePlaylist != null) {
						Resources resources = getResources();
						if (resources != null) {
							playlistExpander = new PlaylistBuilder(incompletePlaylist.id, incompletePlaylist.title);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.description = incompletePlaylist.description;
								playlistExpander.coverArt = incompletePlaylist.coverArt;
								playlistExpander.category = incompletePlaylist.category;
								playlistExpander.tags = incompletePlaylist.tags;
								// The screen's class, which the player's notification opens
								playlistExpander.ownerClassName = incompletePlaylist.ownerClassName;
								playlist = playlistExpander.
									addTracks(files, titles, descriptions, trackTypes).
									build();
							} // playlistExpander != null
						} // resources != null
					} // playlist != null
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						writeStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} // cancelled via playlistExpander.cancel()
					else if (playlist != null) {
						writeStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(incompletePlaylist);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(PLAYLIST_EXPANDED_BROADCAST_ACTION);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saving runs after the expanded broadcast, so listeners hear EXPANDED
						// before SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} // playlist != null
					else {
						writeStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} // incomplete playlist != null
				else {
					writeStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} // EXPAND intent
			else if (ACTION_SAVE.equals(action)) {
				// savePlaylist writes SAVING again itself unless its arguments are missing.
				writeStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} // SAVE intent
			else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand().
			} // CANCEL intent
		} // non-null intent
	} // onHandleIntent
	
} // class Audio496245_PlaylistManager
