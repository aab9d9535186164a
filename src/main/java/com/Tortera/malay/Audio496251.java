/*
 * Runs one playlist's player screen: it builds or loads the list, shows it through a
 * PlaylistAdapter, sends play, pause, seek and skip to AudioService as intents, and mirrors the
 * service's local broadcasts back into the controls. Start-up takes one of three paths (manager
 * still expanding, saved-file load, resource arrays), and the manager's LOADED and EXPANDED
 * broadcasts end in adoptManagerPlaylist, which hands the list to the service. A CacheSyncTask
 * reconciles download records whenever the list or the cache binding changes. Track info runs
 * through dialog 3, whose preparation starts a lookup, and dialog 2, which shows the result from
 * fields that survive in the saved instance bundle. Services and receivers are bound in onStart
 * and released in onStop, so updates only arrive while the screen is visible.
 */
package com.Tortera.malay;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * This is the audio player screen of playlist Audio496251. It binds to AudioService for playback
 * and to AudioCacheService for the download records, listens for local broadcasts from the player
 * and from its playlist manager, and keeps the shuffle and repeat modes in the preferences that
 * every screen shares. Track info is looked up through AudioItemListener,
 * Audio496251TrackInfoLoadedCallback, ResetTrackInfoTask and TrackInfoFailedTask.
 */
public class Audio496251 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

    /**
     * Every list this screen builds has this id; the service and the manager match lists by it.
     * Its part before "/" is the playlist folder, where the asset tracks lie.
     */
    private static final String PLAYLIST_FOLDER = "Audio496251";
    /**
     * Here that gives the folder "Audio496251" plus the list name; onPrepareDialog prefixes asset
     * URIs with PLAYLIST_FOLDER and "/", so an asset item with uri "a.mp3" is opened as
     * "Audio496251/a.mp3".
     */
    private static final String PLAYLIST_ID = PLAYLIST_FOLDER + "/playlist_931418_787860_496251";
    // Save, load and expand all name this file.
    private static final String PLAYLIST_FILE = "Audio496251_playlist.json";

    /**
     * Static, so one checker serves every instance; isParentReachable asks it with the string
     * "material".
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Decides whether the options menu keeps its refresh item; it is set only on the expandable
     * paths in onCreate or restored from the bundle.
     */
    private boolean needRefreshAction;
    /**
     * Holds a spinner request made while refreshItem was still null, so onCreateOptionsMenu can
     * start the spinner once the menu exists.
     */
    private boolean startProgressWhenReady;
    /**
     * Cached result of Playlist.isExpandable; it gates the save in onStop and the reload in
     * onRestart, and is saved in the instance bundle.
     */
    private boolean playlistExpandable;
    /**
     * The last text put in the title label; Stopped and NOW_PLAYING_TEXT_CHANGED compare it with
     * the no_track string before blanking it, and updatePlayerControls replaces it only when it is
     * null or reads no_track.
     */
    private String statusText;
    /**
     * Null whenever the menu has no refresh item, which startRefreshAnimation and
     * stopRefreshAnimation treat as nothing to animate.
     */
    private MenuItem refreshItem;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * The list the adapter shows; null until it is built or loaded, and replaced by the service's
     * instance in onServiceConnected or by the manager's in adoptManagerPlaylist.
     */
    private Playlist playlist;
    /**
     * -1 means there is no track to auto-play.
     */
    private int autoPlayTrack = -1;

    /**
     * Set up once in onCreate; refreshTrackList swaps the adapter's playlist and savePlaybackState
     * reads the layout manager's first fully visible row.
     */
    protected RecyclerView trackList;
    protected LinearLayoutManager trackLayoutManager;
    private TextView totalTimeView;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private SeekBar seekBar;
    private Toast toast;

    /**
     * Null before the first connection and again after onDestroy; it is not cleared on disconnect.
     */
    private AudioService audioService;
    /**
     * serviceBound follows the live connection, while serviceBindRequested records that
     * bindService was called, and onStop unbinds only when the latter is set.
     */
    private boolean serviceBound;
    private boolean serviceBindRequested;

    /**
     * Kept as a field so onStop and playTrackAt pass the same connection object to unbindService
     * and bindService.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        // This runs on every bind. When the service already holds the same playlist, the activity
        // switches to the service's instance, so the adapter and the service share one list and
        // one current track.
        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // The binder's serviceRef gives the service object itself, which every later call in
            // this class uses directly.
            audioService = (AudioService)((ServiceBinder)iBinder).serviceRef.get();
            serviceBound = true;
            // The controls are refreshed before the playlist is reconciled below, so they reflect
            // whatever list the service held at connect time.
            updatePlayerControls();
            // While the service has this playlist paused, the current-time label blinks.
            if (isPlayingPlaylist() && audioService.isPaused()) {
                blinkTimer.start();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with an empty playlist gets this activity's playlist, with auto-start
                // off, so nothing starts playing by itself.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    handOver(playlist);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    // Like handOver, this resets the index and turns auto-start off, but
                    // setPlaylist is not called, since the service already holds this very
                    // instance.
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    ((PlaylistAdapter)trackList.getAdapter()).setPlaylist(servicePlaylist);
                }
                // A track requested through the launching intent plays once.
                if (autoPlayTrack >= 0) {
                    // playTrackAt returns without effect when the index has no item, so an
                    // out-of-range extra plays nothing and is still cleared.
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                }
            }
            // Both indicators are redrawn from the stored preferences on each connection.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy.
            serviceBound = false;
        }

    };

    private AudioCacheService audioCacheService;
    private boolean cacheBound;

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Like the player, the cache service is reached through the binder's serviceRef.
            audioCacheService = (AudioCacheService)((ServiceBinder)iBinder).serviceRef.get();
            cacheBound = true;
            // The shared cache file is selected before this activity's own cache file is loaded
            // and merged.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio496251_cache.dat");
            // The sync starts only after both files are merged, so it sees the combined records;
            // startCacheSync does nothing while playlist is still null.
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // audioCacheService stays set here; onStop clears it together with the binding.
            cacheBound = false;
        }

    };

    /**
     * At most one sync is tracked; startCacheSync and onStop cancel the previous one before
     * dropping it.
     */
    private CacheSyncTask cacheTask;
    /**
     * Each receiver is non-null exactly while registered: onStart registers it when null, and
     * onStop unregisters it and sets it back to null.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    // Dialog 2 shows these fields; Audio496251TrackInfoLoadedCallback and ResetTrackInfoTask write
    // them.
    private View trackInfoView;
    /**
     * Scroll offset of dialog 2's ScrollView: captured on save, applied when the dialog is
     * prepared, and reset to 0 for each new result.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * True from when a result is put in the fields until dialog 2 is closed; onPrepareDialog fills
     * dialog 2 only while it is set, and onCreate treats it as a dialog to restore.
     */
    boolean showingTrackInfo;

    // The item whose info dialog 3 is getting, and the lookup doing it
    AudioItem pendingTrackItem;
    /**
     * Non-null while a lookup runs; the dialog 3 cancel listener does nothing when it is null, and
     * onDestroy cancels it.
     */
    TrackInfoTask trackInfoTask;
    // The last live-stream URL whose status page could not be read or understood
    volatile String lastBadHtml;

    /**
     * Its value when blinking stops is irrelevant, because stopBlinking forces the label visible.
     */
    private boolean blinkOn;
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            // Each tick flips the current-time label between visible and invisible.
            currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
            blinkOn = !blinkOn;
        }

    });
    /**
     * Created with the activity on the main thread, so runnables posted to it run there after the
     * current callback has returned.
     */
    private final Handler uiHandler = new Handler();
    /**
     * applyThemeColors overwrites these, starting from onCreate.
     */
    private int primaryIconTint = 0xDFFFFFFF;
    private int secondaryIconTint = 0xDFFFFFFF;

    private Runnable progressUpdater = new Runnable() {

        // This reposts itself every 1000 ms only while the service is playing, so the loop ends by
        // itself once playback stops.
        @Override
        public void run() {
            // After onDestroy the service reference is null, and the loop ends here without
            // posting itself again.
            if (audioService == null) {
                return;
            }
            // getPosition() returns -1 when no position is known, and the label then reads 0:00.
            int pos = audioService.getPosition();
            // A -1 position reaches setProgress too; SeekBar clamps it into its range.
            seekBar.setProgress(pos);
            setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

    };

    @Override
    public void onTrackClick(int position) {
        // Negative positions are ignored.
        if (position >= 0) {
            playTrackAt(position);
        }
    }

    /**
     * Track info is the one item offered. Its group id, 6, selects the action; its id is the track
     * index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        // The index comes from the adapter; if getItem gives null for it, no header or item is
        // added.
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, index, 0, R.string.audio_context_menu_track_info);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496251_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the up navigation has a parent is decided by the shared checker with the string
        // "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Play hands the activity's playlist to the service and starts at its current index, or at
        // 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                // handOver runs even when the service already holds a list, so the instance shown
                // here is the one the service plays and its auto-start stays off.
                handOver(playlist);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
                // PLAYER_TYPE 0 matches the value onStart binds with.
                intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause is sent whatever list the service is on.
                startService(new Intent(audioService.getPauseAction(), null, this, AudioService.class));
            }
        } else if (id == R.id.prev || id == R.id.next) {
            // When the service is playing this playlist, prev and next go to the service.
            // Otherwise only the selection moves and the list is redrawn.
            if (isPlayingPlaylist()) {
                startService(new Intent(id == R.id.prev ? audioService.getPrevAction() : audioService.getNextAction(), null, this, AudioService.class));
            } else if (playlist != null) {
                if (id == R.id.prev) {
                    playlist.previous();
                } else {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                }
                // A full redraw is used because both the previously and the newly selected rows
                // change.
                trackList.getAdapter().notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between SEQUENTIAL and SHUFFLE.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles from OFF to ONE_TRACK to ALL_TRACKS and back to OFF.
            switch (loadRepeatMode()) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                default:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Group 6 is the only group onCreateTrackContextMenu adds; anything else goes to the base
        // class.
        if (item.getGroupId() != 6) {
            return super.onContextItemSelected(item);
        }
        // The item id is the track index that onCreateTrackContextMenu stored.
        AudioItem audioItem = playlist != null ? playlist.getItem(item.getItemId()) : null;
        if (audioItem != null) {
            pendingTrackItem = audioItem;
            // Only dialog 3 is shown here. Its onPrepareDialog starts the lookup, whose result
            // replaces it with dialog 2.
            showDialog(3);
        }
        // The selection is consumed even when the index no longer maps to an item, in which case
        // nothing is shown.
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio496251_activity_title);
        // The controls are inflated into the stub before any of their views is looked up below;
        // findViewById would return null for them otherwise.
        ViewStub musicControlsStub = (ViewStub)findViewById(R.id.music_controls);
        musicControlsStub.setLayoutResource(R.layout.music_controls);
        musicControlsStub.inflate();
        playButton = (ImageButton)findViewById(R.id.play);
        pauseButton = (ImageButton)findViewById(R.id.pause);
        // One listener serves all six controls; onClick dispatches on the view id.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat }) {
            findViewById(id).setOnClickListener(this);
        }
        trackTitleView = (TextView)findViewById(R.id.track_title);
        currentTimeView = (TextView)findViewById(R.id.time_current);
        totalTimeView = (TextView)findViewById(R.id.time_total);
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                // Only drags by the user seek, and only while the service is playing this
                // playlist. Calls to setProgress from code arrive with fromUser set to false.
                if (fromUser && audioService != null) {
                    if (isPlayingPlaylist()) {
                        audioService.seekTo(position);
                    }
                    // The label follows the drag even when no seek is sent, so the user sees the
                    // chosen time.
                    setCurrentTime(TimeFormatter.format(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        // This restores what onSaveInstanceState wrote, so the keys must match. A restored
        // pendingTrackItem means the lookup was interrupted: it starts again when dialog 3 comes
        // back.
        boolean restoringTrackInfo = false;
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // An open info dialog or an unfinished lookup both count as restoring, which lets the
            // playlist load below accept a saved file of any age.
            restoringTrackInfo = showingTrackInfo || pendingTrackItem != null;
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        // -1, the default, means there is no track to auto-play. A value is used once, in
        // onServiceConnected or in refreshTrackList.
        autoPlayTrack = bundle == null ? getIntent().getIntExtra("AutoPlayTrack", -1) : -1;
        // There are three start paths. If the manager is still expanding, the activity waits for
        // its broadcast. If the list has a podcast, the stored playlist is loaded (and expanded
        // when there is none). Otherwise the playlist is built directly from the resource arrays.
        if (Audio496251_PlaylistManager.isExpanding(this)) {
            // On a fresh start both flags are computed here; after a restore they were already
            // read from the bundle.
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio496251_track_types, R.array.Audio496251_track_files);
            }
            // refreshItem is still null this early, so this only records the request in
            // startProgressWhenReady for onCreateOptionsMenu.
            startRefreshAnimation();
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496251_track_types, R.array.Audio496251_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // The maximum age is one day, or none while a track info dialog is being restored.
                loadPlaylist(restoringTrackInfo ? 0L : DateUtils.DAY_IN_MILLIS);
            } else {
                // This path never uses the manager, so needRefreshAction keeps its restored value
                // or false, and onCreateOptionsMenu then removes the refresh item.
                playlist = newPlaylistBuilder().fromResources(this, R.array.Audio496251_track_files, R.array.Audio496251_track_titles, R.array.Audio496251_track_descriptions, R.array.Audio496251_track_types).build();
                // The player is not connected yet here, so the auto-play branch in
                // refreshTrackList is skipped and onServiceConnected plays the track instead.
                refreshTrackList();
            }
        }
        // The hardware volume keys control music volume while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
        // Passing -1 makes the icon tint come from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {

            // Track info dialog
            case 2: {
                // The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
                // its labels and scroll view; a fresh one is inflated each time the dialog is
                // created.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways of closing the dialog clear showingTrackInfo, so a
                                // later save records it as closed.
                                showingTrackInfo = false;
                            }

                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }

                        })
                        .create();
            }

            // Progress dialog while track info is loading
            case 3: {
                // The spinner is indeterminate because no lookup progress is reported to it.
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling aborts a running lookup and removes dialog 3, so the next
                        // showDialog(3) builds it again and starts a new lookup.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                return loadingDialog;
            }

            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        // Sharing is switched off on every screen.
        menu.removeItem(R.id.share);
        // refreshItem is kept only when the refresh action is needed. A spinner that was requested
        // before the menu existed starts here.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // The ad is loaded again into the same layout onCreate used.
        AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onDestroy() {
        // A running lookup is cancelled and the pending item dropped when the activity is
        // destroyed.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        // With the reference dropped, progressUpdater returns at once if it still runs.
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This screen always answers goto_current_track with a toast and consumes the
                // item.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                return true;

            case R.id.shuffle_mode_on:
                // Menu choices pass no message, so showToast stays silent and only the indicator
                // and preference change.
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_all:
            case R.id.repeat_mode_off:
            case R.id.repeat_mode_single:
                // Without a playlist the repeat items fall through to the base class and nothing
                // is stored.
                if (playlist != null) {
                    setRepeatMode(item.getItemId() == R.id.repeat_mode_all ? Playlist.RepeatMode.ALL_TRACKS
                            : item.getItemId() == R.id.repeat_mode_single ? Playlist.RepeatMode.ONE_TRACK : Playlist.RepeatMode.OFF, null);
                    return true;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved before the list is rebuilt.
                savePlaybackState();
                expandPlaylist();
                return true;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, AudioService.class));
                }
                return true;

            default:
                break;

        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The scroll position is saved on every pause.
        savePlaybackState();
    }

    /**
     * With managed dialogs this runs on every showDialog call. Dialog 2 is filled from the
     * trackInfo fields; dialog 3 starts the lookup for pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // After a restore with showingTrackInfo true, the same fields read back from the bundle
        // refill the labels of the recreated dialog.
        if (id == 2 && showingTrackInfo && trackInfoView != null) {
            TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
            // An empty or null title shows the track_has_no_title string instead.
            titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            // Each optional section shows its heading, line and text only when its value is
            // non-empty.
            showTrackInfoSection(R.id.artist_heading, R.id.artist_line, R.id.artist_text, trackInfoArtist);
            showTrackInfoSection(R.id.album_heading, R.id.album_line, R.id.album_text, trackInfoAlbum);
            showTrackInfoSection(R.id.year_heading, R.id.year_line, R.id.year_text, trackInfoYear);
            showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line, R.id.shoutcast_text, trackInfoShoutcast);
            showTrackInfoSection(R.id.description_heading, R.id.description_line, R.id.description_text, trackInfoDescription);
            // The scroll restore is posted so it runs after the text has been laid out.
            // ScrollView.scrollTo clamps to the current content height, so an earlier call would
            // be cut short.
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            scrollView.post(new Runnable() {

                @Override
                public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                }

            });
        } else if (id == 3) {
            // Copied to a final local for the runnables below, since pendingTrackItem can be
            // cleared before they run.
            final AudioItem item = pendingTrackItem;
            if (item == null) {
                // With no item to look up, the spinner is removed once this showDialog has
                // returned.
                uiHandler.post(new Runnable() {

                    @Override
                    public void run() {
                        removeDialog(3);
                    }

                });
            } else if (item.type.isLiveStream()) {
                // A live stream's status page is fetched only when its URL is not the one that
                // failed last; otherwise the dialog shows the item alone.
                if (isNewBadHtml(item.uri)) {
                    // The task is stored before execute so the dialog 3 cancel listener can reach
                    // it from the moment it starts.
                    RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new AudioItemListener(this, item));
                    trackInfoTask = remoteInfoTask;
                    remoteInfoTask.execute(item.uri);
                } else {
                    uiHandler.post(new ResetTrackInfoTask(this, item));
                }
            } else if (item.isAsset()) {
                AssetInfoTask assetInfoTask = new AssetInfoTask(new Audio496251TrackInfoLoadedCallback(this, item));
                try {
                    // openFd throws IOException for a missing asset and for an asset stored
                    // compressed in the package.
                    AssetFileDescriptor assetFileDescriptor = getAssets().openFd(PLAYLIST_FOLDER + "/" + item.uri);
                    // The task is recorded only once the descriptor opened, so a failed open
                    // leaves no task for the cancel listener.
                    trackInfoTask = assetInfoTask;
                    assetInfoTask.execute(assetFileDescriptor);
                } catch (IOException e) {
                    // With the item dropped, a later onSaveInstanceState writes no
                    // GettingTrackInfo key, so a recreated activity does not retry this asset.
                    pendingTrackItem = null;
                    uiHandler.post(new TrackInfoFailedTask(this));
                }
            } else {
                StreamInfoTask streamInfoTask = new StreamInfoTask(new Audio496251TrackInfoLoadedCallback(this, item));
                trackInfoTask = streamInfoTask;
                // Anything neither live nor an asset is read through its URI by a StreamInfoTask,
                // with the same callback as assets.
                streamInfoTask.execute(item.uri);
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Each time the menu opens, the submenu items matching the stored shuffle and repeat modes
        // are checked.
        menu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on).setChecked(true);
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        menu.findItem(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.id.repeat_mode_single
                : repeatMode == Playlist.RepeatMode.ALL_TRACKS ? R.id.repeat_mode_all : R.id.repeat_mode_off).setChecked(true);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Only an expandable playlist is synced again. EXPANDED status expands it again; SAVED
        // schedules a load with a one-day maximum age.
        if (playlistExpandable) {
            AdHelper.reset();
            // The status records what the manager last did with this playlist; statuses other than
            // EXPANDED and SAVED leave the list as it is.
            PlaylistStatus status = Audio496251_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Every key written here is read back in onCreate; rename both together.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // A finished or cancelled lookup has no pending item, so the key is omitted and onCreate
        // reads null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The dialog's scroll offset is captured only while it is showing.
        if (showingTrackInfo && trackInfoView != null) {
            // The live offset is read from the dialog's scroll view, since the field is otherwise
            // only set on restore and reset.
            trackInfoScrollY = trackInfoView.findViewById(R.id.scrollview).getScrollY();
            // When no dialog is showing the key is absent and onCreate falls back to 0.
            savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // serviceBindRequested prevents a second bindService call while the first connection is
        // still pending. onStop clears both flags.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            // The START action with PLAYER_TYPE 0 goes on the bind intent; playTrackAt binds again
            // with its own play intent.
            Intent intent = new Intent("com.Tortera.malay.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service when needed, so the connection arrives even
            // when nothing is playing.
            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Receivers are registered once per start and unregistered in onStop.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Tortera.malay.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.ERROR");
            // Both filters add CATEGORY_DEFAULT, so a broadcast matches only if it carries no
            // category or only that one.
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        if (playlistManagerReceiver == null) {
            // Action names are built from the manager's prefix, the same way
            // PlaylistManagerReceiver compares them.
            IntentFilter intentFilter = new IntentFilter(Audio496251_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
            intentFilter.addAction(Audio496251_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction(Audio496251_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_SAVED");
            intentFilter.addAction(Audio496251_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction(Audio496251_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
        // The controls are updated even before the service connects; with no service they show the
        // "no track" state.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The playlist is saved unless the manager is already saving or expanding.
        if (playlistExpandable && !Audio496251_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if (cacheTask != null) {
            // The task reads audioCacheService, which is cleared below, so it is stopped first.
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBindRequested) {
            // Unbinding only after a bind was requested avoids calling unbindService for a
            // connection that was never bound, which throws.
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        // The cache service is unbound unconditionally, matching the bind that every onStart
        // makes.
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        // The blink starts again when the player connects on the next start
        stopBlinking();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The progress updater stops with the screen; the next start posts it again.
        seekBar.removeCallbacks(progressUpdater);
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int musicControlsColor, int themeTintColor) {
        // -1 means there is no swatch, so the control background stays as it is, but the icon tint
        // is still applied.
        if (musicControlsColor != -1) {
            findViewById(R.id.music_controls).setBackgroundColor(musicControlsColor);
        }
        applyThemeColors(themeTintColor);
    }

    private class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.Tortera.malay.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra is a PlaybackState name; valueOf throws for null or an unknown
                // name.
                switch (AudioService.PlaybackState.valueOf(intent.getStringExtra("com.Tortera.malay.extra.STATE"))) {

                    case Preparing:
                        // Preparing already counts as active for the buttons, so pause shows, and
                        // the position restarts at zero.
                        setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;

                    case Stopped:
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // On stop the title is cleared, unless it already reads "no track".
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        // Playing refreshes the full controls, which sets the new duration and
                        // restarts progressUpdater.
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);
                        blinkTimer.start();
                        break;

                    default:
                        break;

                }
                // The list is redrawn after every state broadcast, whichever state it was.
                trackList.getAdapter().notifyDataSetChanged();
            } else if ("com.Tortera.malay.broadcast.POSITION_CHANGED".equals(action)) {
                // A missing extra moves the bar and label to 0.
                int position = intent.getIntExtra("com.Tortera.malay.extra.SEEK_POSITION", 0);
                seekBar.setProgress(position);
                setCurrentTime(TimeFormatter.format(position));
            } else if ("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.Tortera.malay.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else if (audioService.isStopped() && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                    // While the service is stopped, a now-playing text is blanked unless the title
                    // already reads "no track".
                    title = "";
                }
                setTrackTitle(title);
            } else if ("com.Tortera.malay.broadcast.ERROR".equals(action)) {
                // Error text replaces the title; a missing message leaves the title unchanged.
                String message = intent.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    private class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            String prefix = Audio496251_PlaylistManager.getActionPrefix();
            // The names are rebuilt on each broadcast from the same prefix onStart registered them
            // with.
            if ((prefix + "broadcast.PLAYLIST_LOADED").equals(action)) {
                adoptManagerPlaylist(true);
            } else if ((prefix + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ((prefix + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                adoptManagerPlaylist(false);
                // The spinner stops even when the manager has no current playlist to hand over.
                stopRefreshAnimation();
            } else if ((prefix + "broadcast.ERROR").equals(action)) {
                // Only a failed expansion ends the refresh spinner. Save and load errors leave the
                // UI as it is.
                if (PlaylistStatus.ERROR_EXPANDING.name().equals(intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.STATUS"))) {
                    stopRefreshAnimation();
                }
            }
        }

    }

    /**
     * This brings the cache records of this playlist in line with the files on disk and with what
     * the player is doing. The list is redrawn when a record changed.
     */
    private class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            // The fields are read once into locals, so the loop keeps one snapshot even if the
            // activity replaces or clears them meanwhile.
            Playlist playlist = Audio496251.this.playlist;
            AudioCacheService cache = audioCacheService;
            AudioService service = audioService;
            boolean modified = false;
            // With no list or no cache service there is nothing to reconcile, and no redraw
            // follows.
            if (playlist == null || cache == null) {
                return false;
            }
            // Both policies are read once per run, before the loop.
            boolean cacheEnabled = CachePolicy.isCacheEnabled();
            boolean autoCacheEnabled = CachePolicy.canDownload();
            // The current item matters only while the service is on this same list; otherwise
            // AudioItem.empty() is used and itemIsCurrent stays false.
            boolean playlistIsCurrent = service != null && playlist.isSameAs(service.getPlaylist());
            AudioItem currentItem = playlistIsCurrent ? service.getCurrentItem() : AudioItem.empty();
            // isCancelled is checked on each pass, so a cancel from onStop or startCacheSync ends
            // the loop early.
            for (int i = 0; i < playlist.size() && !isCancelled(); ++i) {
                AudioItem item = playlist.getItem(i);
                String uri = item.uri;
                boolean itemIsCurrent = playlistIsCurrent && item.isSameAs(currentItem);
                // Untracked URIs skip the record checks but can still get a play state below.
                if (cache.isTracked(uri)) {
                    CacheItem cacheItem = cache.getItem(uri);
                    // A downloaded item loses its flag when its file is gone or caching is off; a
                    // finished download gets the flag when its file is there, else no state.
                    if (cacheItem.downloaded) {
                        if (!(cacheEnabled && fileExists(cacheItem.filePath))) {
                            cache.setItemFlag(uri, false);
                            modified = true;
                        }
                    } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                        if (cacheEnabled && fileExists(cacheItem.filePath)) {
                            cache.setItemFlag(uri, true);
                        } else {
                            cache.setItemState(uri, CacheItem.CacheState.NONE);
                        }
                        // Every DOWNLOADED record without the flag counts as a change, whichever
                        // branch ran.
                        modified = true;
                    }
                    // While the player is known, queued downloadable items are downloaded when
                    // auto-caching is on, and a play state left on an item not playing becomes
                    // STOPPED.
                    if (service != null) {
                        if (cacheItem.state == CacheItem.CacheState.QUEUED) {
                            if (autoCacheEnabled && item.isDownloadable()) {
                                // Starting a download does not set modified.
                                cache.download(uri);
                            }
                        } else if ((cacheItem.state == CacheItem.CacheState.PLAYING || cacheItem.state == CacheItem.CacheState.STREAMING) && !itemIsCurrent) {
                            cache.setItemState(uri, CacheItem.CacheState.STOPPED);
                            modified = true;
                        }
                    }
                }
                // Only the item the service is playing from this playlist gets a play state:
                // STREAMING or PLAYING while playing, PAUSED while paused.
                if (itemIsCurrent && (service.isPlaying() || service.isPaused())) {
                    // Example: the service is paused on track 3 of this list; track 3 becomes
                    // PAUSED, while a tracked PLAYING or STREAMING record on any other track
                    // became STOPPED above.
                    cache.setItemState(uri, service.isPaused() ? CacheItem.CacheState.PAUSED
                            : service.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                    modified = true;
                }
            }
            return modified;
        }

        @Override
        protected void onPostExecute(Boolean modified) {
            // onPostExecute runs on the UI thread, so the adapter is notified here rather than
            // from the loop.
            if (modified) {
                trackList.getAdapter().notifyDataSetChanged();
            }
        }

    }

    /**
     * The playlist manager service rebuilds the playlist from the resource arrays. The empty
     * playlist with the fixed id is set as the manager's current playlist first.
     * SAVE_AFTER_EXPANDING writes the result to the same file name that the load reads.
     */
    private void expandPlaylist() {
        Intent expand = new Intent(Audio496251_PlaylistManager.getActionPrefix() + "action.EXPAND", null, getApplicationContext(), Audio496251_PlaylistManager.class);
        // The empty list carries this screen's id and stored modes, so the expanded result is
        // matched to this screen by its id.
        Audio496251_PlaylistManager.setCurrentPlaylist(newPlaylistBuilder().build());
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496251_track_files);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496251_track_titles);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496251_track_descriptions);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496251_track_types);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    /**
     * The manager saves its current playlist, so that playlist is set just before the SAVE intent
     * is sent.
     */
    private void savePlaylist() {
        Intent save = new Intent(Audio496251_PlaylistManager.getActionPrefix() + "action.SAVE", null, this, Audio496251_PlaylistManager.class);
        save.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
        Audio496251_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    /**
     * This asks the playlist manager to load the saved file no older than maxAge (0: any age). It
     * answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {
        Intent load = Audio496251_PlaylistManager.newLoadIntent(this, PLAYLIST_FILE);
        // Example: onCreate passes DAY_IN_MILLIS, so a file saved more than a day ago is refused,
        // the manager answers PLAYLIST_NOT_LOADED, and the receiver calls expandPlaylist.
        load.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    // Every list of this screen has its id, the stored modes and this class as its owner.
    private Playlist.PlaylistBuilder newPlaylistBuilder() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = PLAYLIST_ID;
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        // The owner is the runtime class name, so a subclass records its own name.
        builder.ownerClassName = getClass().getName();
        return builder;
    }

    /**
     * The activity adopts the manager's playlist with the stored modes, which stay authoritative,
     * and hands it to the service. A loaded list is written back through the manager (an expanded
     * one is saved by the expansion itself), and the controls follow it.
     */
    private void adoptManagerPlaylist(boolean loaded) {
        Playlist managerPlaylist = Audio496251_PlaylistManager.getCurrentPlaylist();
        // Nothing changes without a manager playlist; only the EXPANDED handler still stops the
        // spinner after this returns.
        if (managerPlaylist == null) {
            return;
        }
        playlist = managerPlaylist;
        playlist.repeatMode = loadRepeatMode();
        playlist.shuffleMode = loadShuffleMode();
        // The service gets the list before refreshTrackList runs, so the auto-play check there
        // compares against the new list.
        syncServicePlaylist(playlist);
        refreshTrackList();
        updateShuffleIndicator(playlist.shuffleMode);
        updateRepeatIndicator(playlist.repeatMode);
        if (loaded) {
            savePlaylist();
            updatePlayerControls();
            if (isPlayingPlaylist() && audioService.isPaused()) {
                blinkTimer.start();
            }
        }
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist yet, newPlaylist is handed over as it is. A playlist with
        // the same id as newPlaylist is replaced after its current track is carried across. Any
        // other playlist stays with the service untouched.
        if (audioService == null) {
            // Before the player connects there is nothing to sync; onServiceConnected hands the
            // list over later.
            return;
        }
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null) {
            // An equal list is handed over directly; a list with the same id but other content
            // goes through the index carry-over; any other list returns.
            if (!servicePlaylist.isEqualTo(newPlaylist)) {
                if (!servicePlaylist.isSameAs(newPlaylist)) {
                    return;
                }
                // The service's own index is used only while it still points at the item the
                // service is playing. Otherwise that item is looked up again in newPlaylist, first
                // as an item and then by its URI; -1 means it was not found.
                AudioItem currentItem = audioService.getCurrentItem();
                int trackIndex = servicePlaylist.getCurrentIndex();
                // Example: the service's list has index 5 but is playing an item now at 2 in
                // newPlaylist; the check fails at 5, indexOf finds 2, and newPlaylist's current
                // index becomes 2.
                if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), currentItem)) {
                    trackIndex = -1;
                    if (currentItem != null) {
                        trackIndex = newPlaylist.indexOf(currentItem);
                        if (trackIndex == -1) {
                            trackIndex = newPlaylist.indexOf(currentItem.uri);
                        }
                    }
                }
                // An index that was not found leaves newPlaylist's own current index unchanged.
                if (newPlaylist.isValidIndex(trackIndex)) {
                    newPlaylist.setCurrentIndex(trackIndex);
                }
            }
        }
        // Reached when the service has no list, an equal one, or a same-id one after the
        // carry-over.
        handOver(newPlaylist);
    }

    /**
     * Whenever this screen hands the service a playlist, a pending start is cancelled, so nothing
     * starts playing by itself.
     */
    private void handOver(Playlist newPlaylist) {
        // The caller must have a non-null audioService; onServiceConnected, onClick, playTrackAt
        // and syncServicePlaylist all check it first.
        audioService.setPlaylist(newPlaylist);
        audioService.trackIndex = 0;
        audioService.setAutoStart(false);
    }

    /**
     * The adapter is created only once; after that only its playlist is swapped. The scroll
     * position saved by savePlaybackState is then restored.
     */
    private void refreshTrackList() {
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        if (adapter == null) {
            // The row layout passed here is specific to this playlist.
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496251));
        } else {
            adapter.setPlaylist(playlist);
        }
        startCacheSync();
        // The row comes from this activity's own preferences, written by savePlaybackState; it is
        // 0 when nothing was saved.
        trackLayoutManager.scrollToPosition(getPreferences(Context.MODE_PRIVATE).getInt("listIndex", 0));
        // A track requested through the launching intent plays when the service is stopped, or
        // paused on another playlist: something playing is never interrupted. The request is
        // cleared whether or not the track was started.
        if (playlist != null && audioService != null && autoPlayTrack >= 0) {
            // && binds tighter than ||, so this reads: stopped, or else paused on a different
            // list.
            if (audioService.isStopped() || audioService.isPaused() && !playlist.isSameAs(audioService.getPlaylist())) {
                playTrackAt(autoPlayTrack);
            }
            autoPlayTrack = -1;
        }
    }

    /**
     * A null or empty path counts as missing.
     */
    private boolean fileExists(String filePath) {
        // The stored path goes through audioCacheService.getFilePath before the check, and the
        // field, not the task's copy, is used.
        return filePath != null && filePath.length() > 0 && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    // Shared by every screen, so they all see the same shuffle and repeat modes.
    private SharedPreferences getPlayerPreferences() {
        return getSharedPreferences("com.Tortera.malay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode is stored as the enum name under "REPEAT_MODE", with OFF as the default.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        // valueOf throws for a stored name that is not a RepeatMode constant.
        return Playlist.RepeatMode.valueOf(getPlayerPreferences().getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
    }

    /**
     * The mode is stored as the enum name under "PLAYLIST_MODE", with SEQUENTIAL as the default.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        return Playlist.ShuffleMode.valueOf(getPlayerPreferences().getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
    }

    /**
     * This stores the first fully visible row; -1, meaning no row is fully visible, is stored as
     * 0.
     */
    private void savePlaybackState() {
        // commit writes at once; onPause and the refresh action both call this.
        getPreferences(Context.MODE_PRIVATE).edit().putInt("listIndex", Math.max(trackLayoutManager.findFirstCompletelyVisibleItemPosition(), 0)).commit();
    }

    /**
     * The mode is applied to both the activity's and the service's playlist, then its name is
     * saved under "PLAYLIST_MODE", which loadShuffleMode reads.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // Switching back to SEQUENTIAL only changes the mode field; no reordering is done
                // here.
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only when it does not hold the same tracks in the same
            // order as playlist: after onServiceConnected both can be one instance, shuffled above.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        getPlayerPreferences().edit().putString("PLAYLIST_MODE", shuffleMode.name()).commit();
        showToast(message);
    }

    /**
     * The repeat mode goes to the service, the playlist, the indicator and the "REPEAT_MODE"
     * preference, in that order.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            // The service gets the mode through its setter, while the activity's list gets the
            // field directly.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        getPlayerPreferences().edit().putString("REPEAT_MODE", repeatMode.name()).commit();
        showToast(message);
    }

    private void setCurrentTime(String time) {
        currentTimeView.setText(time);
    }

    private void setTotalTime(String time) {
        totalTimeView.setText(time);
    }

    /**
     * statusText is kept for onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        trackTitleView.setText(title);
    }

    /**
     * If the menu has not been built yet, startProgressWhenReady keeps the request for
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            // The refresh item's action view is replaced by the refresh_progress layout in place
            // of its icon.
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        // Example: from onCreate with no menu yet, refreshItem is null, so the flag becomes true
        // and onCreateOptionsMenu starts the spinner later.
        startProgressWhenReady = refreshItem == null;
    }

    /**
     * This also clears any pending start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    private void playTrackAt(int index) {
        // An index whose item is null is ignored, and nothing is sent to the service.
        if (playlist == null || playlist.getItem(index) == null) {
            return;
        }
        // The index is set first, so handOver passes a list with this track already selected.
        playlist.setCurrentIndex(index);
        if (audioService != null) {
            handOver(playlist);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, AudioService.class);
            intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", index);
            startService(intent);
            // If the connection has dropped, the play intent is also used to bind again, and
            // onServiceConnected then refreshes the controls.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerControls();
            }
        }
    }

    /**
     * A cache sync runs once the cache service is bound and a list is shown; a running one is
     * cancelled first.
     */
    private void startCacheSync() {
        // Nothing runs until both the cache connection and a list exist; onServiceConnected and
        // refreshTrackList each call this, so whichever comes second starts the sync.
        if (cacheBound && playlist != null) {
            if (cacheTask != null) {
                // The old task is only flagged; its loop sees isCancelled and stops.
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.execute();
        }
    }

    private void stopBlinking() {
        blinkTimer.stop();
        // The label is forced visible so stopping mid-blink never leaves it hidden.
        currentTimeView.setVisibility(View.VISIBLE);
    }

    private boolean isPlayingPlaylist() {
        // A null on either side gives false; isSameAs decides whether the service's list is this
        // one.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only while showTransport is true and
     * the service is on this playlist.
     */
    private void updatePlayPauseButtons(boolean showTransport) {
        boolean showPauseButton = showTransport && isPlayingPlaylist();
        playButton.setVisibility(showPauseButton ? View.GONE : View.VISIBLE);
        pauseButton.setVisibility(showPauseButton ? View.VISIBLE : View.GONE);
    }

    private void updatePlayerControls() {
        // If the service is not playing this playlist, the controls are reset to the "no track"
        // state.
        if (!isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            if (trackList.getAdapter() != null) {
                trackList.getAdapter().notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        // When hasTrack is false, the max, times and title stay as they were and only the progress
        // is zeroed.
        if (audioService.hasTrack()) {
            // The seek bar's range is the track duration, so progress, getPosition and seekTo all
            // use the same units.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when none is shown or it still reads "no track", so text
            // set by a broadcast is kept.
            if (statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            int pos = audioService.getPosition();
            seekBar.setProgress(pos != -1 ? pos : 0);
            setCurrentTime(pos != -1 ? TimeFormatter.format(pos) : "0:00");
            int duration = audioService.getDuration();
            setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
            // One updater runs at a time.
            seekBar.removeCallbacks(progressUpdater);
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // The button follows isPlaying, so a paused or preparing track shows play here.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    // SEQUENTIAL shows the shuffle icon in the secondary tint; SHUFFLE only switches to the primary
    // tint.
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
            shuffleIndicator.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        } else {
            shuffleIndicator.setImageResource(R.drawable.ic_shuffle_black_24dp);
            shuffleIndicator.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
        }
    }

    // ONE_TRACK uses the repeat-one icon. ONE_TRACK and ALL_TRACKS use the primary tint, and OFF
    // uses the secondary tint.
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        repeatIndicator.setImageResource(repeatMode == Playlist.RepeatMode.ONE_TRACK ? R.drawable.ic_repeat_one_black_24dp : R.drawable.ic_repeat_black_24dp);
        repeatIndicator.setColorFilter(repeatMode == Playlist.RepeatMode.OFF ? secondaryIconTint : primaryIconTint, PorterDuff.Mode.SRC_IN);
    }

    /**
     * One Toast is reused, so rapid taps replace its text instead of queuing several toasts. A null
     * message shows nothing.
     */
    private void showToast(String message) {
        if (message != null) {
            if (toast == null) {
                // Created lazily with empty text; the real text is set just below.
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * A primaryColor of -1 takes the tint from the toolbar theme; any other value is used
     * directly. The secondary tint, used for shuffle and repeat, starts equal to the primary and
     * is derived from the theme when one resolves.
     */
    private void applyThemeColors(int primaryColor) {
        // A result of 0 counts as no theme.
        int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (primaryColor != -1) {
            primaryIconTint = primaryColor;
        } else if (themeResId != 0) {
            // With -1 and no theme, the previous tint stays, which is the field's initial value on
            // the first call.
            primaryIconTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeResId));
        }
        // Example: given a swatch colour, primary becomes it, and secondary is derived from the
        // theme with that colour passed in, or equals it when no theme resolves.
        secondaryIconTint = themeResId != 0 ? ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResId), primaryIconTint) : primaryIconTint;
        // Transport buttons and texts take the primary tint; the indicators start in the secondary
        // tint until the indicator update methods recolour them by mode.
        for (int id : new int[] { R.id.play, R.id.pause, R.id.prev, R.id.next }) {
            ((ImageView)findViewById(id)).setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] { R.id.indicator_shuffle, R.id.indicator_repeat }) {
            ((ImageView)findViewById(id)).setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        for (int id : new int[] { R.id.track_title, R.id.time_current, R.id.time_total }) {
            ((TextView)findViewById(id)).setTextColor(primaryIconTint);
        }
    }

    // Shows a section of dialog 2 (heading, line and text) when its value is non-empty; null counts
    // as empty.
    private void showTrackInfoSection(int headingId, int lineId, int textId, String value) {
        int visibility = value != null && value.length() > 0 ? View.VISIBLE : View.GONE;
        trackInfoView.findViewById(headingId).setVisibility(visibility);
        trackInfoView.findViewById(lineId).setVisibility(visibility);
        TextView text = (TextView)trackInfoView.findViewById(textId);
        // Text is set even when the section is hidden, so an earlier value never lingers in the
        // view.
        text.setText(value);
        text.setVisibility(visibility);
    }

    /**
     * This is true only for a non-null URL that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewBadHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * AudioItemListener hands a live stream's metadata here; null (a failed lookup) shows the item
     * alone. The lookup references are cleared at once. The dialog swap is posted to uiHandler, so
     * it runs after the lookup's callback has returned.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // Both run at once, before the post, so a cancel on dialog 3 in between finds no task to
        // stop.
        clearTrackInfoTask();
        clearPendingTrackItem();
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                removeDialog(3);
                trackInfoTitle = item.title;
                trackInfoShoutcast = "";
                // This is an identity comparison: only null or the StreamMetadata.empty()
                // instance counts as having no metadata.
                if (metadata != null && metadata != StreamMetadata.empty()) {
                    // The platform line separator joins the title lines and the status block.
                    String newLine = System.getProperty("line.separator");
                    // The song title follows the item title after a blank line.
                    if (metadata.getTitle().length() > 0) {
                        // Example: item "Radio X" with song "Song" gives "Radio X", a blank line,
                        // then "Song".
                        trackInfoTitle = item.title + newLine + newLine + metadata.getTitle();
                    }
                    // Five lines: online state, current and unique listeners, peak, max and
                    // bitrate.
                    trackInfoShoutcast = getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                            + newLine + getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners)
                            + newLine + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                            + newLine + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                            + newLine + getString(R.string.metadata_bitrate, metadata.bitrate);
                }
                // A stream has no artist, album or year, so their sections stay hidden.
                trackInfoArtist = "";
                trackInfoAlbum = "";
                trackInfoYear = "";
                trackInfoDescription = item.description;
                resetTrackInfoScroll();
                showingTrackInfo = true;
                // showingTrackInfo is set first because onPrepareDialog fills dialog 2 only while
                // it is true.
                showDialog(2);
            }

        });
    }

    // The three steps the small track-info classes take besides filling the fields: the lookup
    // has ended, its item is dropped, and the new dialog starts scrolled to the top.
    // onPrepareDialog fills the labels when dialog 2 shows.
    void clearTrackInfoTask() {
        // Called from the callback classes and from showTrackInfo; the task itself is not
        // cancelled here.
        trackInfoTask = null;
    }

    void clearPendingTrackItem() {
        pendingTrackItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

}
