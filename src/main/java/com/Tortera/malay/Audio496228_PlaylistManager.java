/*
 * Runs playlist LOAD, EXPAND and SAVE requests one at a time on the IntentService worker thread.
 * CANCEL is acted on at once in onStartCommand on the main thread. Every step records a
 * PlaylistStatus both in a field and in SharedPreferences, so other components can poll it through
 * readStatus and its helpers, and results go out as local broadcasts. The last playlist that was
 * loaded or expanded is kept in a static field, so EXPAND and SAVE depend on an earlier LOAD or a
 * call to setCurrentPlaylist. The loader and builder are volatile because the main thread cancels
 * them while the worker thread uses them.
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

public class Audio496228_PlaylistManager extends IntentService
{

    /**
     * Replaced by every load and every save. CANCEL and onDestroy stop it by setting its state
     * directly.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    private volatile Playlist.PlaylistBuilder builder;
    
    /**
     * Set by CANCEL and never cleared in this class, so any later LOAD or EXPAND handled by the
     * same instance reports cancellation.
     */
    private volatile boolean cancelled;

    private LocalBroadcastManager broadcastManager;

    /**
     * Mirrors the last setStatus call and supplies the STATUS extra in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives each service instance. It is written by the loaded and expanded
     * broadcasts and by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;

    public Audio496228_PlaylistManager()
    {
        super("Audio496228_PlaylistManager");
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
    	// While saving, the loader is the one wrapping the playlist being written, so it is not
    	// cancelled and the save can finish. The builder is cancelled in every state.
    	if (this.status != PlaylistStatus.SAVING)
    	{
	        if (this.loader != null && (this.loader.isRunning() || this.loader.isPending()))
	        {
	            this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
	        }
    	}
        
        if (this.builder != null && (this.builder.isRunning() || this.builder.isPending()))
        {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
    	String action;
    	String filename;
    	String playlistId;

        // A null intent does nothing.
        if (intent != null)
        {
            action = intent.getAction();

            if ("com.Tortera.malay.Audio496228.PlaylistManager.action.LOAD".equals(action))
            {
                this.setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                // The default maximum age is one day. createLoadIntent passes 0, which accepts a
                // playlist of any age.
                long maxAge = intent.getLongExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

                // A missing or empty filename fails at once; when the filename is null, the error
                // broadcast carries no FILENAME extra.
                if (filename == null || "".equals(filename))
                {
                    this.setStatus(PlaylistStatus.ERROR_LOADING);
                    this.broadcastError(filename, null);
                }
                else
                {
                    Playlist playlist = this.loadPlaylist(filename, maxAge);
                    // Cancellation is checked after loading finishes, so a playlist read before
                    // CANCEL arrived is still discarded.
                    if (!this.cancelled && (this.loader == null || !this.loader.isCancelled())
                        && (this.builder == null || !this.builder.isCancelled()))
                    {
                        // A null result sends NOT_LOADED with whatever status loadPlaylist last
                        // set, for example STALE or NOT_FOUND.
                        if (playlist != null)
                            this.sendPlaylistLoadedBroadcast(playlist, filename);
                        else
                            this.sendPlaylistNotLoadedBroadcast(filename);
                    }
                    else
                    {
                        this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(filename, null);
                    }
                }
            }
            else if ("com.Tortera.malay.Audio496228.PlaylistManager.action.EXPAND".equals(action))
            {
                this.setStatus(PlaylistStatus.EXPANDING);
                
                // Expansion starts from the shared static playlist, not from anything in the
                // intent.
                Playlist source = Audio496228_PlaylistManager.currentPlaylist; 
                if (source == null)
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, null);
                    return;
                }
                
                playlistId = source.id;

                // All four array resources are read with getStringArray below, so each extra must
                // name a string-array resource.
                int filenamesResId = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID", 0);
                int titlesResId = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID", 0);
                int descrsResId =intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                int trktypesResId = intent.getIntExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                // Saving happens only when SAVE_AFTER_EXPANDING is true and the filename is not
                // empty. A null filename passes this test, but savePlaylist then rejects it with
                // ERROR_SAVING.
                boolean save = (!"".equals(filename)) ? intent.getBooleanExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;

                Playlist playlistExpanded = null; 
                
                if (this.cancelled)
                {
                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, source.id);
                    return;
                }
                else if (source != null)
                {
                	Resources resources = this.getResources();
                	if (resources != null)
                	{
	                	// The new builder takes the id and title from the source. Version, author,
	                	// description and date are copied next, and the tracks come from the four
	                	// arrays.
	                	this.builder = new Playlist.PlaylistBuilder(source.id, source.title);
	                	if (this.builder != null)
	                	{
	                		String[] filenames = resources.getStringArray(filenamesResId);
	                		String[] titles = resources.getStringArray(titlesResId);
	                		String[] descrs = resources.getStringArray(descrsResId);
	                		String[] trktypes = resources.getStringArray(trktypesResId);
	                		
	                		this.builder.version = source.version;
	                		this.builder.author = source.author;
	                        this.builder.description = source.description;
	                        this.builder.date = source.date;
	                		
	                		playlistExpanded = this.builder
	    						.addTracks(filenames, titles, descrs, trktypes)
	    						.build();
	                	}
                	}
                }

                // If the builder was cancelled while building, the result is dropped even when
                // build returned a playlist.
                if (this.builder != null && this.builder.isCancelled())
                {
                	this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    this.broadcastError(null, playlistId);
                    return;
                }
                
                if (playlistExpanded != null)
                {
                	// AudioService receives the source playlist, while the broadcast below stores
                	// and announces the expanded one.
                	this.setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(source);

                    this.sendPlaylistExpandedBroadcast(playlistExpanded);

        			// A save moves the status on to SAVING, then to SAVED or ERROR_SAVING, after
        			// EXPANDED has already been broadcast.
        			if (save)
        			{
        				this.savePlaylist(playlistExpanded, filename);
        			}
        			
                }
                else
                {
                    this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                    this.broadcastError(null, playlistId);
                }
            }
            else if ("com.Tortera.malay.Audio496228.PlaylistManager.action.SAVE".equals(action))
            {
                // Saves whatever static playlist is current; when it is null, the result is
                // ERROR_SAVING and an error broadcast.
                this.setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME");
                this.savePlaylist(Audio496228_PlaylistManager.currentPlaylist, filename);
            }
            else if ("com.Tortera.malay.Audio496228.PlaylistManager.action.CANCEL".equals(action))
            {
                // Do nothing, this case is entirely handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Queued intents run one after another, so CANCEL is handled here as soon as it arrives to
        // reach an operation already running. super still queues the intent, and onHandleIntent
        // ignores it.
        if (intent != null && "com.Tortera.malay.Audio496228.PlaylistManager.action.CANCEL".equals(intent.getAction()))
        {
            this.cancelled = true;
            if (this.loader != null)
                this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (this.builder != null)
                this.builder.cancel();
            this.stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Loads the playlist stored under the given file name.
     * 
     * @param filename Name of the playlist file
     * @param maxAge Max age in milliseconds allowed for the playlist. A value of 0 means any age
     * @return The loaded playlist, or null if it could not be loaded or is too old
     */
    private Playlist loadPlaylist(String filename, long maxAge)
    {
        Playlist playlist = null;

        this.loader = new Playlist.PlaylistLoader();
        if (this.loader != null)
            try
            {
                // The time is taken before loading, so the age is measured from the start of the
                // request.
                long operStart = System.currentTimeMillis();
                this.loader.load(this, filename);

                // For a cancelled or failed load, this returns null and leaves the status
                // unchanged.
                if (this.loader.isCancelled() || this.loader.hasFailed())
                    return playlist;

                long playlistAge = operStart - this.loader.timestamp;
                // Example: with a maxAge of 86400000 and a timestamp two days before operStart,
                // the age is 172800000, so the result is STALE. A timestamp after operStart gives
                // a negative age and is also STALE. A maxAge of 0 skips the check.
                if (maxAge > 0 && (playlistAge < 0 || playlistAge > maxAge))
                {
                    this.setStatus(PlaylistStatus.STALE);
                    return null;
                }
                
                // FRESH is set and AudioService is told before the caller sends any broadcast.
                playlist = this.loader.createPlaylist(this);
                this.setStatus(PlaylistStatus.FRESH);
                AudioService.onPlaylistLoaded(playlist);
            }
            catch (FileNotFoundException e)
            {
                this.setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e)
            {
                e.printStackTrace();
                this.setStatus(PlaylistStatus.ERROR_LOADING);
            }

        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // A null playlist, or a null or empty filename, skips straight to ERROR_SAVING below.
        if (playlist != null && filename != null && !"".equals(filename))
        {
            this.setStatus(PlaylistStatus.SAVING);
        	
            // Replacing the loader here is why onDestroy leaves it running while the status is
            // SAVING.
            this.loader = new Playlist.PlaylistLoader(playlist);
            if (this.loader == null)
                return;
            try
            {
                this.loader.save(this, filename);
                this.setStatus(PlaylistStatus.SAVED);
                this.sendPlaylistSavedBroadcast(filename);
                // This return keeps a successful save out of the error path that follows; an
                // IOException falls through to it.
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }

        this.setStatus(PlaylistStatus.ERROR_SAVING);
        this.broadcastError(filename, null);
    }

    private void sendPlaylistLoadedBroadcast(Playlist playlist, String filename)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // The shared current playlist changes only when a loaded playlist is announced.
            Audio496228_PlaylistManager.currentPlaylist = playlist;
            
            intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistNotLoadedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", this.status.name());
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void sendPlaylistExpandedBroadcast(Playlist playlist)
    {
        if (playlist != null)
        {
            Intent intent = new Intent();
            intent.setAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            
            Audio496228_PlaylistManager.currentPlaylist = playlist;
            
            intent.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void sendPlaylistSavedBroadcast(String filename)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(intent);
    }

    private void setStatus(PlaylistStatus newStatus)
    {
        this.status = newStatus;

        // commit writes synchronously, so readStatus sees the new value as soon as this returns.
        SharedPreferences settings = this.getSharedPreferences("com.Tortera.malay.Audio496228.PlaylistManager",
            ContextWrapper.MODE_PRIVATE);
        if (settings != null)
        {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null)
            {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent intent = new Intent();
        intent.setAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.STATUS", this.status.name());
        if (filename != null)
            intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            intent.putExtra("com.Tortera.malay.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * This prefix is shared by every action and broadcast string used here.
     */
    public static String getActionPrefix()
    {
        return "com.Tortera.malay.Audio496228.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist()
    {
        return Audio496228_PlaylistManager.currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist)
    {
        Audio496228_PlaylistManager.currentPlaylist = playlist; 
    }

    static PlaylistStatus readStatus(ContextWrapper context)
    {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences settings = context.getSharedPreferences(
        		"com.Tortera.malay.Audio496228.PlaylistManager", ContextWrapper.MODE_PRIVATE);
        if (settings != null)
        {
            // When the key is absent the result is UNKNOWN; otherwise the stored enum name goes
            // through valueOf.
            if (settings.contains("STATUS"))
                status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio496228_PlaylistManager.readStatus(context);
        return (status.equals(PlaylistStatus.LOADING)
            || status.equals(PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio496228_PlaylistManager.readStatus(context);
        return (status.equals(PlaylistStatus.SAVING)
            || status.equals(PlaylistStatus.EXPANDING));
    }
    
    static boolean isExpanding(ContextWrapper context)
    {
        PlaylistStatus status = Audio496228_PlaylistManager.readStatus(context);
        return (status.equals(PlaylistStatus.EXPANDING));
    }
    

    /**
     * With a maximum age of 0, the load accepts a stored playlist of any age.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent("com.Tortera.malay.Audio496228.PlaylistManager.action.LOAD", null, context,
        		Audio496228_PlaylistManager.class);
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

}
