/*
 * Shows a playlist of audio tracks in a RecyclerView under a bar of play, pause, previous, next,
 * shuffle and repeat controls, and drives a bound AudioService by sending it intents. An
 * expandable list is loaded or rebuilt by Audio496228_PlaylistManager, which answers through local
 * broadcasts that PlaylistManagerReceiver turns into the playlist field; a non-expandable list is
 * built directly from array resources in onCreate. onStart binds the audio and cache services and
 * registers the receivers, and onStop saves the list, unbinds and unregisters, so the shared
 * fields audioService, cacheService, playlist and the bound flags are valid only between those two
 * calls. CacheSyncTask reconciles each track's cache record with the files on disk and with the
 * player state. Context-menu actions set a track as a ringtone, notification or alarm sound after
 * the write-settings and storage permission steps, or fetch track info through a progress dialog
 * that hands off to the track info dialog.
 */
package com.Tortera.malay;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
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
 * The activity is its own click listener for the control buttons and its own row click and row
 * context-menu listener for the PlaylistAdapter, so every user action on this screen ends up in
 * one of the methods below.
 */
public class Audio496228 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

    // Dialog ids
    private static final int DIALOG_TRACK_INFO = 2;
    /**
     * Shown while a metadata task runs. onPrepareDialog for this id is what starts the task, and
     * showTrackInfo removes this dialog before it shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    // Permission request codes
    private static final int RINGTONE_REQUEST = 1;
    /**
     * Used both as permission request codes and as the keys that requestStoragePermission and
     * onRequestPermissionsResult map to the RingtoneManager ringtone, notification and alarm
     * types.
     */
    private static final int NOTIFICATION_REQUEST = 2;
    /**
     * Must stay distinct from the other request codes, because onRequestPermissionsResult picks
     * the sound type by this value alone.
     */
    private static final int ALARM_REQUEST = 3;
    /**
     * An activity-result code for the system write-settings screen rather than a permission code;
     * onActivityResult matches on it to resume the pending sound request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    private static boolean enabled = true;

    // The parent activity checker
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    // The pending permission request and the track it applies to
    private int pendingRequestCode = -1;
    /**
     * -1 means no request is waiting. Both pending fields are set together and cleared together on
     * every outcome, and onActivityResult resumes a request only when both differ from -1.
     */
    private int pendingRequestTrack = -1;

    /**
     * Refreshed from PodcastPreferences on each onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * Created on the first showToast call and reused afterwards, with only its text replaced
     * before each show.
     */
    private Toast toast = null;

    // The colors
    private int primaryColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * Both colors start as white with alpha 0xDF (0xFFFFFFFF & 0xDFFFFFFF = 0xDFFFFFFF, about 87%
     * opaque) until applyThemeColors replaces them. The primary color tints the transport buttons
     * and the time and title text; the secondary color tints the shuffle and repeat indicators in
     * their off state.
     */
    private int secondaryColor = Color.WHITE & 0xDFFFFFFF;
    /**
     * String resource of the app name for share texts. -1 means not loaded yet, and onCreate then
     * reads it from AppInfo.
     */
    int appNameResId = -1;

    // Bound flags
    private boolean serviceBound = false;
    /**
     * Set in cacheConnection.onServiceConnected and cleared on disconnect and in onStop;
     * startCacheSync does nothing while it is false.
     */
    private boolean cacheBound = false;
    /**
     * Set when bindService is called, so onStart doesn't bind a second time while the first bind
     * is pending. onStop unbinds while it is set and clears it together with serviceBound.
     */
    private boolean bindRequested = false;

    // Context menu options
    private boolean ringtoneAllowed = false;
    /**
     * Each of these flags gates both the matching entry that onCreateTrackContextMenu adds and the
     * matching action in onContextItemSelected, so a menu entry and its handler stay in step.
     */
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = false;
    /**
     * Read by onCreateOptionsMenu: when true the share item is forced into the toolbar with an
     * icon, otherwise the item is removed from the menu.
     */
    private boolean shareActionEnabled = false;

    /**
     * Kept from onToolbarSwatchReady when the swatch background is not white, and used as the
     * background of the music controls bar.
     */
    private int toolbarColor;
    /**
     * The visibility the blinker applies on its next tick; it flips on every tick, so the current
     * time alternates between shown and hidden.
     */
    private boolean blinkVisible = false;
    /**
     * Built with the no-argument constructor while the activity is being constructed, so it posts
     * to the main thread's looper; task callbacks use it to run dialog and view work on that
     * thread.
     */
    private final Handler handler = new Handler();

    // The display rotation at creation
    private int displayRotation = -1;

    // The bound services
    private AudioService audioService;
    /**
     * Null until cacheConnection connects and set back to null in onStop; callers that need it
     * fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService cacheService;

    /**
     * Receives the AudioService binding. Besides storing the service, the connection reconciles
     * this screen's playlist with the one the service holds and runs any autoplay that had to wait
     * for the service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // The order matters: the service and bound flag are stored first so that updatePlayerUi
        // and isPlayingThisPlaylist can see them, and the playlist swap comes before autoplay so
        // that playTrack works on the reconciled list.
        @Override
        public final void onServiceConnected(ComponentName objClassName, IBinder objBinder) {

            // Cast the local binder for this object so we can get the service
            ServiceBinder serviceBinder = (ServiceBinder) objBinder;

            // Get the AudioService from the binder
            audioService = (AudioService) serviceBinder.serviceRef.get();

            // true if we're bound
            serviceBound = true;

            // Runs before the playlist swap below, so the seek bar and title first reflect
            // whatever list the service already had.
            updatePlayerUi();

            // If the service is paused on this very list when the screen binds, the blinker is
            // started so the paused state shows on the current time.
            if (audioService != null) {

                // If this playlist is paused, blink the current time
                if (isPlayingThisPlaylist() && audioService.getState() ==
                        AudioService.PlaybackState.Paused) {
                    if (blinker != null)
                        blinker.start();
                }
            }

            // Three cases. The service holds a non-empty list with the same identity as ours: we
            // adopt the service's instance, so both point at one object. It holds a different
            // non-empty list: nothing is swapped and that other list keeps playing. It holds no
            // list or an empty one: ours is handed over.
            if (playlist != null &&
                    audioService != null) {

                // See if this playlist is different from the audio
                // service's playlist. If so, swap playlists.

                Playlist audioServicePlaylist =
                        audioService.getPlaylist();

                if (audioServicePlaylist != null &&
                        audioServicePlaylist.size() != 0) {
                    if (playlist.isSameAs(audioServicePlaylist)) {
                        // After this the activity and the service share one Playlist object, so
                        // index, shuffle and state changes made through either one are seen by the
                        // other.
                        playlist = audioServicePlaylist;

                        // The service is told to start from index 0 with autostart off; playback
                        // starts only through the explicit play intents sent elsewhere.
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter playlistAdapter =
                                (PlaylistAdapter) recyclerView
                                        .getAdapter();
                        // The adapter is null when refreshAdapter has not yet run, in which case
                        // refreshAdapter later builds it from the playlist field.
                        if (playlistAdapter != null)
                            playlistAdapter.setPlaylist(audioServicePlaylist);
                    }
                }
                else {
                    // Swap in the playlist that we have
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                }

                // Requested track or normal autoplay
                if (autoPlayTrack >= 0) {
                    // A track index passed in the launch intent wins over the plain autoplay. Both
                    // markers are cleared so that refreshAdapter doesn't start playback a second
                    // time. playTrack hands our list to the service even when the service was
                    // holding another one.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending) {
                    // A fresh launch that did not come from the notification starts the first row
                    // once the service is available.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Update the "indicators"
            updateShuffleIndicator(loadShuffleMode());
            // The indicators are drawn from the saved preferences, not from the service, so they
            // match what the toggles in onClick will read.
            updateRepeatIndicator(loadRepeatMode());
        }

        // Only the flag is cleared. The binding stays until onStop unbinds it.
        @Override
        public final void onServiceDisconnected(ComponentName objClassName) {

            // false if we're bound
            serviceBound = false;
        }
    };
    /**
     * Receives the AudioCacheService binding, selects its cache files and starts the first cache
     * sync pass.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName objClassName, IBinder objBinder) {

            // Cast the local binder for this object so we can get the service
            ServiceBinder serviceBinder = (ServiceBinder) objBinder;

            // Get the AudioCacheService from the binder
            cacheService = (AudioCacheService) serviceBinder.serviceRef.get();

            // true if we're bound
            cacheBound = true;

            // Select the shared and the activity's own cache files
            cacheService.selectFile("audio_cache.dat");
            // The shared cache file is selected first and this screen's own cache file is merged
            // into it, so tracks cached through either file are known before the sync pass reads
            // them.
            cacheService.loadAndMerge("Audio496228_cache.dat");

            // Runs a pass now because the playlist may already exist when the cache service
            // connects; if it doesn't, refreshAdapter starts the pass later.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName objClassName) {

            // false if we're bound
            cacheBound = false;

            pendingPlaylistLoader = null;
        }
    };

    // Blinks the current time while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Each tick applies blinkVisible to the current time view and then flips it. Before the
        // time view has been looked up, a tick changes nothing, not even the flag.
        @Override
        public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible
                        ? View.VISIBLE : View.INVISIBLE);

                // Next state
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * At most one pass is kept: startCacheSync cancels the previous task before it starts another,
     * and onStop cancels and drops it.
     */
    private CacheSyncTask cacheSyncTask;

    // A pointer to our audio data receivers
    private AudioServiceReceiver serviceReceiver;
    /**
     * The receivers are created and registered in onStart only while these fields are null, and
     * onStop unregisters them and sets them back to null, which keeps each receiver from being
     * registered twice.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    // Broadcast manager
    private LocalBroadcastManager broadcastManager;

    // Track info view
    private View trackInfoView;
    /**
     * Together with the strings below this is the content of the track info dialog.
     * onSaveInstanceState saves it, onCreate restores it, and onPrepareDialog reads it.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set by showTrackInfo and cleared by the dialog's OK button or cancel. onPrepareDialog leaves
     * the dialog's views untouched while it is false, and onCreate loads the playlist with a max
     * age of 0 when it was true.
     */
    boolean showingTrackInfo;

    // Metadata tasks
    AudioItem pendingInfoItem;
    /**
     * The running metadata task. It is stored so that cancelling the progress dialog or destroying
     * the activity can cancel it.
     */
    TrackInfoTask metadataTask;
    /**
     * Holds the uri of the last live stream whose remote page gave no metadata. hasChangedHtml
     * compares against it, and it survives recreation under the "LastBad7Html" bundle key.
     */
    volatile String lastBadHtml;

    // Flag indicating if the playlist can be downloaded
    private boolean playlistExpandable;

    // Autoplay the first item when the playlist is constructed
    private boolean autoPlayPending;

    // Index of the track to autoplay
    private int autoPlayTrack = -1;

    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean pausedByRetain;

    // The list containing the audio items
    protected RecyclerView recyclerView;

    // The layout manager of the list
    protected LinearLayoutManager layoutManager;

    // The "refresh" menu item
    private MenuItem refreshItem;

    // Whether the refresh animation should start once the menu item exists
    private boolean refreshAnimating;

    // Whether the refresh menu item is shown
    private boolean refreshNeeded;

    // The master playlist
    private Playlist playlist;

    private AudioCacheController pendingPlaylistLoader;

    // UI stuff
    private SeekBar seekBar;
    /**
     * Lazily looked up and cached by setCurrentTimeText; the blinker and resetBlinkTitle act on it
     * only once it has been found.
     */
    private TextView currentTimeView;
    /**
     * Cached by setTotalTimeText after its first lookup.
     */
    private TextView totalTimeView;
    /**
     * Cached by setTrackTitle. playTrack and onStop set it back to null, and updatePlayerUi treats
     * null as a reason to rewrite the title from the service.
     */
    private TextView trackTitleView;
    /**
     * The last title text set, kept even when the view is missing. It is restored across
     * recreation and compared with the no_track string to decide whether the title is placeholder
     * text.
     */
    private String statusText;

    /**
     * Exactly one of the two buttons is visible at a time, as chosen by updatePlayPauseButtons.
     */
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Handler for the progress bar
    private Runnable progressUpdater = new Runnable() {
        // Updates the seek bar and current time from the service, then reschedules itself every
        // 1000 ms for as long as the service reports that it is playing. The loop ends when
        // playback stops, when the service is gone, or when onStop has cleared seekBar.
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int curTime = audioService.getPosition();

                    // A position of -1 means the service has no position yet, so the time text
                    // falls back to "0:00".
                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText(TimeFormatter.format(curTime));
                    }
                    else {
                        seekBar.setProgress(curTime);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying()) {

                        // Update again in 1000ms
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for a track. Example: title "Song", artist "A", no composer, album "B"
     * gives "Song (A, B)". With showsUrl true, a space and the uri are appended. With no title the
     * uri alone is used, and with neither the description is empty. The result is always passed
     * through the listening_to format string.
     */
    private String describeTrack(AudioItem audioItem) {

        String trackDescription = "";

        if (audioItem != null) {

            // See if we need author/album info
            String title = audioItem.title;

            if (title != null && title.length() > 0) {
                String author = audioItem.artist;
                String composer = audioItem.composer;
                String album = audioItem.album;
                boolean hasAuthor = author !=
                        null && author.length() > 0;
                boolean hasComposer = composer !=
                        null && composer.length() > 0;
                boolean hasAlbum = album !=
                        null && album.length() > 0;

                // Assume we have neither composer not album
                String name = title;

                // Add author/composer/album
                if (hasAuthor || hasComposer || hasAlbum) {
                    // The bracket holds whichever of artist, composer and album are present, in
                    // that order and separated by commas. For example, composer "C" and album "B"
                    // with no artist give " (C, B)", and an album alone gives " (B)".
                    name += " (";

                    // Add composer/album
                    if (hasAuthor) {
                        name += author;

                        if (hasComposer)
                            name += ", " + composer;

                        if (hasAlbum)
                            name += ", " + album;
                    }
                    else if (hasComposer) {
                        name += composer;

                        if (hasAlbum)
                            name += ", " + album;
                    }
                    else
                        name += album;

                    // Closing paren
                    name += ")";
                }

                // Append the track's address if it has a web address
                if (audioItem.showsUrl()) {
                    // The uri is appended after a space only because name already holds at least
                    // the title here.
                    String trackUri = audioItem.uri;

                    if (name.length() > 0)
                        name += " ";

                    name += trackUri;
                }

                // Save what the user sees
                trackDescription = name;
            }
            else {
                // Without a title the bare uri stands in as the description, provided it is
                // non-empty.
                String trackUri = audioItem.uri;

                if (trackUri != null && trackUri.length() > 0) {
                    trackDescription = audioItem.uri;
                }
            }
        }

        // The description fills the listening_to format string, so even an empty description
        // yields that string's own text.
        return getString(R.string.listening_to, trackDescription);
    }

    // Called to request the necessary permissions
    private void requestStoragePermission(int requestCode, int trackNumber) {

        // Save the request state
        pendingRequestCode = requestCode;
        // Stored before the permission check because the asynchronous paths below and
        // onRequestPermissionsResult read the row from this field.
        pendingRequestTrack = trackNumber;

        // Check if permission is already granted
        int permissionState = ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionState != PackageManager.PERMISSION_GRANTED) {
            // True after the user has declined the permission before, so an explanation dialog is
            // shown first and the system request is made only from its OK button.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Explain why the permission is needed before asking
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int button) {
                                switch (button) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the saved pendingRequestCode, which still equals
                                        // requestCode unless another request replaced it while the
                                        // dialog was open.
                                        ActivityCompat.
                                                requestPermissions(Audio496228.this,
                                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                        pendingRequestCode);
                                        break;

                                    // Cancel clears the pending request so that a later permission
                                    // result doesn't act on it.
                                    case DialogInterface.BUTTON_NEGATIVE:

                                        // Clear the pending state
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;

                                    // showConfirmDialog wires both buttons to this one listener,
                                    // so any value other than the positive button is treated as a
                                    // refusal.
                                    default:

                                        // Clear the pending state
                                        pendingRequestCode = -1;
                                        pendingRequestTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            // Back or a touch outside the dialog counts as a refusal as well.
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {

                                // Clear the pending state
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                            }
                        });
            }
            else {

                // If you don't have it and we're not displaying a dialog, go
                // ahead and get permission
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
            // Returns without acting; the sound is set later from onRequestPermissionsResult if
            // the user grants the permission.
            return;
        }

        // We have permission... do operation immediately
        switch (requestCode) {
            case RINGTONE_REQUEST:
                setAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                break;

            case NOTIFICATION_REQUEST:
                setAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;

            case ALARM_REQUEST:
                setAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                break;
        }

        // Clear the pending state
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    /**
     * maxAge is passed as the manager's max age in milliseconds; DateUtils.DAY_IN_MILLIS is
     * 86,400,000. The reply arrives in PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge) {

        // Load the playlist (will respond with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED:
        Intent playlistIntent = new Intent("com.Tortera.malay.Audio496228.PlaylistManager.action.LOAD",
                null, this, Audio496228_PlaylistManager.class);
        // The same file name is written by expandPlaylist and savePlaylist, so a load reads back
        // what those requests stored.
        playlistIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496228_playlist.json");
        playlistIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        // Returns at once; the manager's reply arrives as a broadcast that PlaylistManagerReceiver
        // handles.
        startService(playlistIntent);
    }

    /**
     * Called from the metadata task callbacks and directly from onPrepareDialog. The task and item
     * are cleared at once, so a later cancel of the progress dialog finds no task to cancel, and
     * all dialog and field work is posted to the main thread through handler.
     */
    void showTrackInfo(final AudioItem audioItem,
                               final StreamMetadata streamMetadata) {

        // Clear out the pending item
        this.metadataTask = null;
        this.pendingInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {

                    // Remove the progress dialog
                    removeDialog(DIALOG_GETTING_TRACK_INFO);

                    // Get the line separator
                    String lineSeparator = System.getProperty("line.separator");

                    // Build the track info
                    if (streamMetadata != null && streamMetadata !=
                            StreamMetadata.empty()) {

                        String songTitle = streamMetadata.getTitle();

                        // With a current song, the title is the track title, a blank line, then
                        // the song. For example, "Radio" with song "Tune" shows as "Radio", an
                        // empty line and "Tune".
                        if (songTitle.length() > 0) {

                            // Put the current song below the track title
                            trackInfoTitle = audioItem.title + lineSeparator +
                                    lineSeparator + songTitle;
                        }
                        else {

                            // Use default stream title
                            trackInfoTitle = audioItem.title;
                        }

                        // Build metadata string
                        trackInfoShoutcast =
                                getString(streamMetadata.status != 0
                                        ? R.string.metadata_status_online
                                        : R.string.metadata_status_offline) +
                                        lineSeparator +
                                        getString(R.string.metadata_current_listeners,
                                                streamMetadata.currentListeners,
                                                streamMetadata.uniqueListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_peak_listeners,
                                                streamMetadata.peakListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_max_listeners,
                                                streamMetadata.maxListeners) +
                                        lineSeparator +
                                        getString(R.string.metadata_bitrate,
                                                streamMetadata.bitrate);
                    }
                    else {

                        // Use default stream title
                        trackInfoTitle = audioItem.title;

                        // No stream metadata
                        trackInfoShoutcast = "";
                    }

                    // Fill in the collected data
                    trackInfoArtist = "";
                    // Artist, album and year are blanked on every showing, so onPrepareDialog
                    // hides those three sections for tracks shown through this path.
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    // Show the description
                    trackInfoDescription = audioItem.description;

                    // Reset the scroll position
                    trackInfoScrollY = 0;

                    // Remember to use the track info
                    showingTrackInfo = true;

                    // Show the dialog
                    showDialog(DIALOG_TRACK_INFO);

                    hasChangedHtml(audioItem.uri);
                }
            });
        }
    }

    // The three steps the small track-info classes take where showTrackInfo clears its task,
    // clears its item and resets the scroll. onPrepareDialog fills DIALOG_TRACK_INFO's labels.
    void clearTrackInfoTask() {
        metadataTask = null;
    }

    void clearPendingTrackItem() {
        pendingInfoItem = null;
    }

    void resetTrackInfoScroll() {
        trackInfoScrollY = 0;
    }

    /**
     * Sequential mode shows the shuffle icon in the secondary color and shuffle mode uses the
     * primary color. Any other value resets the icon, tints it with the secondary color and
     * returns before the shared tint at the end.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleImage = (ImageButton) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null) {

            // Get the color and drawable for this state
            int color;

            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = secondaryColor;
                    break;

                // Shuffle mode keeps whatever drawable the view already has and changes only the
                // tint.
                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    shuffleImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to this screen's list and to the service's list, redraws the indicator,
     * stores the mode's enum name under PLAYLIST_MODE for loadShuffleMode, and then shows the
     * message if there is one. Callers from the options menu pass null to skip the toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {

        // Update the playlist mode
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;

            // If we activate shuffle mode, shuffle the list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
                playlist.shuffle();
        }

        // Update the service's playlist too
        Playlist activePlaylist = (audioService != null) ? audioService.getPlaylist() : null;

        // The service list is shuffled only when hasSameTracks reports it differs from ours, or
        // when ours is null. When both fields point at one object, as onServiceConnected can
        // arrange, the shuffle above has already reordered it.
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = shuffleMode;

            // If we activate shuffle mode, shuffle the list
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !activePlaylist.hasSameTracks(playlist) : true))
                activePlaylist.shuffle();
        }

        // Indicate that shuffle mode is off/on
        updateShuffleIndicator(shuffleMode);

        // Get the preferences
        SharedPreferences preferences = getPrefs();

        // commit writes synchronously, so the next loadShuffleMode call, such as the one in
        // onPrepareOptionsMenu, reads the new value.
        if (preferences != null) {

            // Open the preferences for editing
            SharedPreferences.Editor shuffleModePreference = preferences.edit();

            if (shuffleModePreference != null) {

                // Record the shuffle mode
                shuffleModePreference.putString("PLAYLIST_MODE", shuffleMode.name());

                // Save the results
                shuffleModePreference.commit();
            }
        }

        // Verify the message passed in
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * Maps each repeat mode to an icon and tint. OFF shows the plain repeat icon in the secondary
     * color, ONE_TRACK shows the repeat-one icon in the primary color, and ALL_TRACKS shows the
     * plain repeat icon in the primary color.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null) {

            // Get the color and drawable for this state
            int color;

            switch (repeatMode) {
                case OFF:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = secondaryColor;
                    break;

                case ONE_TRACK:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    repeatImage.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatImage.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Updates the service and this screen's list, redraws the indicator and stores the enum name
     * under REPEAT_MODE, which loadRepeatMode reads back with valueOf. The toast appears only for
     * a non-empty message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // Set the repeat mode
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        if (playlist != null)
            playlist.repeatMode = repeatMode;

        // Show that the repeat mode changed
        updateRepeatIndicator(repeatMode);

        // Get the preferences
        SharedPreferences preferences = getPrefs();

        if (preferences != null) {

            // Open the preferences for editing
            SharedPreferences.Editor repeatModePreference = preferences.edit();

            if (repeatModePreference != null) {

                // Record the repeat mode
                repeatModePreference.putString("REPEAT_MODE", repeatMode.name());

                // Save the results
                repeatModePreference.commit();
            }
        }

        // Verify the message passed in
        if (message != null && message.length() > 0)
            showToast(message);
    }

    /**
     * The same click listener serves both buttons, so each caller's listener tells OK from Cancel
     * by the button value it receives.
     */
    private void showConfirmDialog(String messageText, DialogInterface.OnClickListener onClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(messageText)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Pause is shown only when playback is running and the service is playing this screen's list;
     * in every other case the Play button is shown. The buttons are looked up lazily in case they
     * were not found in onCreate.
     */
    private void updatePlayPauseButtons(boolean playing) {

        // Adjust state
        boolean shouldShow = playing && isPlayingThisPlaylist();

        // Buttons
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {

            // If this playlist is _NOT_ playing. show Play
            if (shouldShow)
                playButton.setVisibility(View.GONE);
            else
                playButton.setVisibility(View.VISIBLE);
        }

        // Pause button
        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {

            // If this playlist is playing, show Pause
            if (shouldShow)
                pauseButton.setVisibility(View.VISIBLE);
            else
                pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * A null uri counts as unchanged. While lastBadHtml is null, any non-null uri counts as
     * changed.
     */
    private boolean hasChangedHtml(String newHtml) {
        // Must be valid and different
        return newHtml != null && !newHtml.equals(lastBadHtml);
    }

    /**
     * The pending state is kept when the user agrees, because onActivityResult needs the code and
     * row to continue into requestStoragePermission after the system screen closes.
     */
    private void requestWriteSettingsPermission(int requestCode, final int trackNumber) {

        // Save the request state
        pendingRequestCode = requestCode;
        pendingRequestTrack = trackNumber;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int button) {
                        switch (button) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                // The package uri opens the system write-settings screen for this
                                // app rather than the general list.
                                intent.setData(Uri.parse("package:com.Tortera.malay"));
                                startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:

                                // Clear the pending state
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;

                            default:

                                // Clear the pending state
                                pendingRequestCode = -1;
                                pendingRequestTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        // Clear the pending state
                        pendingRequestCode = -1;
                        pendingRequestTrack = -1;
                    }
                });
    }

    // Hands a newly loaded playlist to the audio service, keeping the
    // service's current track selected in it
    private void syncServicePlaylist(Playlist newPlaylist) {
        // With no service or no new list nothing happens. With a service that holds no list, the
        // new list is handed over directly with no index matching.
        if (audioService != null && newPlaylist != null) {
            Playlist activeList = audioService.getPlaylist();

            if (activeList != null) {
                Playlist.resetDuplicateUrlCount();

                // Both callers have already assigned newPlaylist to the playlist field, so this
                // compares the service's list with the new one. When they are equal, no index
                // fix-up is needed.
                if (!activeList.isEqualTo(playlist)) {
                    // When the service holds a list with another identity, the method returns
                    // without handing over, and the service keeps that list.
                    if (!activeList.isSameAs(newPlaylist))
                        return;

                    // The service list's current index is trusted only while the item at that
                    // index is still the service's current item; otherwise the current item is
                    // looked up in the new list.
                    int listIndex = activeList.getCurrentIndex();

                    if (listIndex == -1 ||
                            !AudioItem.areSame(activeList.getItem(listIndex),
                                    audioService.getCurrentItem())) {

                        AudioItem audioItem = audioService.getCurrentItem();

                        if (audioItem != null) {
                            // The item is matched first by item and then by uri, so a track that
                            // was rebuilt with different fields is still found. For example, an
                            // item missing from the new list but with the same uri resolves to
                            // that uri's row.
                            listIndex = newPlaylist.indexOf(audioItem);

                            // Try to find the right match by URL
                            if (listIndex == -1)
                                listIndex = newPlaylist.indexOf(audioItem.uri);
                        }
                        else
                            listIndex = -1;
                    }

                    // Keep the new list in sync
                    if (newPlaylist.isValidIndex(listIndex))
                        newPlaylist.setCurrentIndex(listIndex);
                }

                // The new list takes over the service's playback state, so rows drawn from it show
                // the right playing or paused state.
                newPlaylist.playbackState = audioService.getState();
            }

            // Reached after the checks above pass, or directly when the service holds no list.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Null or empty text shows nothing.
     */
    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            if (toast == null)
                toast =
                        Toast.makeText(this, "",
                                Toast.LENGTH_SHORT);

            if (toast != null) {
                toast.setText(toastText);
                toast.show();
            }
        }
    }

    /**
     * Color.WHITE stands for "no override". In that case the primary color is taken from the
     * toolbar theme's primary text color when the attribute resolves, and otherwise keeps its
     * current value. Any other color becomes the primary color directly. onCreate passes white,
     * and onToolbarSwatchReady passes the swatch's foreground color.
     */
    private void applyThemeColors(int foregroundColor) {

        if (foregroundColor == Color.WHITE) {

            // Retrieve the style of the toolbar theme...
            int toolbarThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

            if (toolbarThemeId != 0) {

                // Get the toolbar text color from the theme
                foregroundColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, toolbarThemeId));
                primaryColor = foregroundColor;
            }
        }
        else
            primaryColor = foregroundColor;

        // Default secondary color matches primary color
        secondaryColor = primaryColor;

        // Get the secondary toolbar theme if present...
        int secondaryThemeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);

        // The secondary color resolves from the same toolbar_theme attribute and falls back to the
        // primary color. When the attribute doesn't resolve, secondary simply equals primary.
        if (secondaryThemeId != 0) {

            // Get the secondary toolbar text color from the theme
            secondaryColor =
                    ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, secondaryThemeId),
                            primaryColor);
        }

        // Apply the colors
        ImageView playImage = (ImageView) findViewById(R.id.play);

        if (playImage != null)
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView pauseImage = (ImageView) findViewById(R.id.pause);

        if (pauseImage != null)
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView trackTitle = (TextView) findViewById(R.id.track_title);

        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);

        if (trackTime != null) {
            trackTime.setTextColor(primaryColor);
        }

        ImageView prevImage = (ImageView) findViewById(R.id.prev);

        if (prevImage != null)
            prevImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView nextImage = (ImageView) findViewById(R.id.next);

        if (nextImage != null)
            nextImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        ImageView shuffleImage = (ImageView) findViewById(R.id.indicator_shuffle);

        if (shuffleImage != null)
            shuffleImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        ImageView repeatImage = (ImageView) findViewById(R.id.indicator_repeat);

        if (repeatImage != null)
            repeatImage.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);

        TextView totalTime = (TextView) findViewById(R.id.time_total);

        if (totalTime != null) {
            totalTime.setTextColor(primaryColor);
        }
    }

    /**
     * Checks external storage, the playlist, the row and the track type, then hands the item, the
     * playlist folder and the sound type to SetRingtoneService, which does the work in the
     * background. Each failure shows a long toast and sends nothing.
     */
    private void setAsSound(int trackNumber, int ringtoneType) {

        // Make sure the external store is here
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            // Get the selected position
            AudioItem audioItem = null;

            if (playlist != null) {

                if (playlist.isValidIndex(trackNumber))
                    audioItem = playlist.getItem(trackNumber);

                if (audioItem != null) {

                    // Setting a sound needs a non-streaming resource
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Make sure we have a radio
                    if (!hasPhoneRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                        return;
                    }

                    // Ask the service to perform the work
                    Intent ringtoneIntent = new Intent(this, SetRingtoneService.class);
                    ringtoneIntent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_ITEM", audioItem);
                    ringtoneIntent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    ringtoneIntent.putExtra("com.Tortera.malay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(ringtoneIntent);
                }
                else {

                    // No audio item is selected
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else {

                // No playlist is available
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else {
            // getSoundTypeName throws for any type other than the three RingtoneManager types, and
            // the callers pass only those.
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    private void setTotalTimeText(String timeString) {

        // Find the timer (cache locally until reset)
        if (totalTimeView == null)
            totalTimeView = (TextView) findViewById(R.id.time_total);

        if (totalTimeView != null)
            totalTimeView.setText(timeString);
    }

    /**
     * Selects the row, hands this screen's list to the service and sends a play intent carrying
     * the row index. The row's item is taken from the adapter, so nothing plays until
     * refreshAdapter has created the adapter, although the list's current index has already
     * changed by then. recyclerView must be non-null, as onCreate makes it.
     */
    private void playTrack(int trackIndex) {

        // Set the selected track index
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

        AudioItem audioItem = (playlistAdapter != null)
                ? playlistAdapter.getItem(trackIndex) : null;

        if (audioItem != null && audioService != null) {

            // Swap in the playlist that we have
            audioService.setPlaylist(playlist);
            // trackIndex and the auto-start flag are reset wherever this screen hands the service a
            // playlist to start.
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);

            // Request that the audio play
            Intent playerIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());

            // The extra lets the service know what to play
            playerIntent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", trackIndex);

            // Call this to tell the service to start playing this stream
            startService(playerIntent);

            // Invalidate the track title view
            trackTitleView = null;

            // Bind the service if it isn't bound
            if (!serviceBound) {
                // The flag is set before bindService so that onStart doesn't bind a second time
                // while this bind is pending. The connection callback then updates the UI.
                bindRequested = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                // With trackTitleView cleared above, updatePlayerUi rewrites the title from the
                // service's now-playing text.
                updatePlayerUi();
            }
        }
    }

    private void setCurrentTimeText(String timeString) {
        // Find the timer (cache locally until reset)
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);

        if (currentTimeView != null)
            currentTimeView.setText(timeString);
    }

    /**
     * Evaluates to "audio_event".
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Turns a RingtoneManager type into its display name for messages, and throws
     * IllegalArgumentException for any other value.
     */
    private String getSoundTypeName(int ringtoneType) {
        String soundTypeName;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                soundTypeName = getString(R.string.ringtone);
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                soundTypeName = getString(R.string.notification_sound);
                break;

            case RingtoneManager.TYPE_ALARM:
                soundTypeName = getString(R.string.alarm_sound);
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return soundTypeName;
    }

    /**
     * statusText is saved even when the view can't be found, so the value survives for
     * onSaveInstanceState and for the placeholder checks elsewhere.
     */
    private void setTrackTitle(String titleText) {

        // Save the status text
        statusText = titleText;

        // Find the title view (cache locally until reset)
        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(titleText);
    }

    // Builds the playlist from the resources and asks the playlist manager to expand it
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.Tortera.malay.Audio496228.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio496228_PlaylistManager.class);

        // The builder gets an id, the modes and the owner but no track resources; the manager
        // fills in the tracks from the array resource ids sent as extras below.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Must stay identical to the id of the canned list built in onCreate, because isSameAs is
        // what ties this screen to the service's list.
        builder.id = "Audio496228/playlist_931418_787860_496228";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The list is passed to the manager through a static setter rather than through the
        // intent, so it must be set before startService.
        Audio496228_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio496228_track_files);
        expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio496228_track_titles);
        expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio496228_track_descriptions);
        expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio496228_track_types);
        expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496228_playlist.json");
        // Asks the manager to save after expanding. Its reply arrives as PLAYLIST_EXPANDED, or as
        // ERROR with ERROR_EXPANDING.
        expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);

        // Puts the progress view into the refresh menu item, or marks it to be put there once the
        // item exists; resumeRefreshAnimation removes it when the reply arrives.
        pauseRefreshAnimation();
    }

    /**
     * Shows the current playlist, starts a cache pass, restores the saved scroll position and then
     * runs any pending autoplay. Every path that replaces the playlist field ends here.
     */
    private void refreshAdapter() {
        if (recyclerView == null)
            return;

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audio496228));
        }
        else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();

            if (playlistAdapter != null)
                playlistAdapter.setPlaylist(playlist);
        }

        startCacheSync();

        // Restore the list position
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);

        if (preferences != null) {
            // Reads the activity-private preferences that savePlaybackState writes, which are a
            // different file from getPrefs. The default 0 scrolls to the top.
            int listIndex = preferences.getInt("listIndex", 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(listIndex);
        }

        // While the service isn't bound yet, the autoplay markers stay set, and onServiceConnected
        // plays the track once it connects.
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Reads as stopped, or paused on another list. For example, a service paused on
                // this list or playing anything at all is left alone. autoPlayTrack is cleared
                // either way.
                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrack(autoPlayTrack);

                autoPlayTrack = -1;
            }
            else {
                // Without a pending autoplay there is nothing more to do.
                if (!autoPlayPending)
                    return;

                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || audioService.isPaused() && !playingThisPlaylist)
                    playTrack(0);
            }

            autoPlayPending = false;
        }
    }

    /**
     * A fixed file name for the shuffle and repeat modes, separate from the file used by
     * getPreferences(MODE_PRIVATE).
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.Tortera.malay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * A missing key gives OFF. A stored name that is not an enum constant makes valueOf throw. The
     * fallbacks to the playlist, the service and OFF apply only when the preferences object is
     * null.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.RepeatMode repeatMode;

        if (preferences != null)
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE",
                    Playlist.RepeatMode.OFF.name()));
        else
            repeatMode = null;

        if (repeatMode == null) {
            if (playlist != null)
                return playlist.repeatMode;

            if (audioService != null)
                return audioService.getRepeatMode();

            repeatMode = Playlist.RepeatMode.OFF;
        }

        return repeatMode;
    }

    /**
     * Works the same way as loadRepeatMode: a missing key gives SEQUENTIAL, an unknown name
     * throws, and the fallbacks apply only when the preferences object is null.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        SharedPreferences preferences = getPrefs();
        Playlist.ShuffleMode shuffleMode;

        if (preferences != null)
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE",
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
            shuffleMode = null;

        if (shuffleMode == null) {
            if (playlist != null)
                return playlist.shuffleMode;

            if (audioService != null)
                return audioService.getShuffleMode();

            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    private void savePlaybackState() {
        if (layoutManager != null) {
            // A result of -1, returned when no row is completely visible, is stored as 0 so that
            // refreshAdapter scrolls to the top.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (firstVisible == -1)
                firstVisible = 0;

            // Writes to the activity-private file that refreshAdapter reads the listIndex key
            // from.
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);

            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();

                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service is bound and holds a list whose identity, as isSameAs judges it,
     * matches this screen's list.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 the permission is granted at install time, so the check returns true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            return Settings.System.canWrite(this);

        return true;
    }

    private boolean hasPhoneRadio() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as having a radio; only an explicit PHONE_TYPE_NONE
        // rules out the ringtone.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * When the menu item exists, the refresh_progress layout replaces its icon now. Otherwise the
     * flag is set so that onCreateOptionsMenu applies it once the item is created.
     */
    private void pauseRefreshAnimation() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            refreshAnimating = false;
        }
        else {

            // Start once the menu item exists
            refreshAnimating = true;
        }
    }

    /**
     * Clears the item's action view so the plain icon shows again, and drops any request that is
     * still waiting for the menu.
     */
    private void resumeRefreshAnimation() {
        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);

        refreshAnimating = false;
    }

    /**
     * Redraws the player bar. The seek bar is looked up again on every call because onStop clears
     * it. The first branch serves a service that is playing this list; any other case resets the
     * bar to an idle "no track" state.
     */
    private void updatePlayerUi() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingThisPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrack()) {
                    // The seek bar's range is the track duration as the service reports it, and
                    // progress values share the same unit.
                    seekBar.setMax(audioService.getDuration());

                    // The title is rewritten only when the view was dropped, no text was set yet,
                    // or the text is the no_track placeholder, so an error message or other status
                    // text stays in place otherwise.
                    if (trackTitleView == null || statusText == null
                            || statusText.equals(getString(R.string.no_track)))
                        setTrackTitle(audioService.getNowPlayingText());

                    int curTime = audioService.getPosition();
                    String timeString;

                    if (curTime != -1) {
                        seekBar.setProgress(curTime);
                        timeString = TimeFormatter.format(curTime);
                    }
                    else {
                        seekBar.setProgress(0);
                        timeString = "0:00";
                    }

                    setCurrentTimeText(timeString);

                    int duration = audioService.getDuration();
                    setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

                    // Starts the once-a-second progress loop, which keeps running while the
                    // service reports playing.
                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressUpdater, 1000L);
                }
                else
                    seekBar.setProgress(0);

                // The listener is attached again on each call. Only changes made by the user's
                // hand seek, and only while the service is still playing this list; the time text
                // follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingThisPlaylist())
                                audioService.seekTo(progress);

                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });

                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }

            // This playlist isn't playing
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            resetBlinkTitle();

            RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();

            if (dataAdapter != null)
                dataAdapter.notifyDataSetChanged();
        }
    }

    private void savePlaylist() {
        Intent saveIntent = new Intent("com.Tortera.malay.Audio496228.PlaylistManager.action.SAVE", null, this,
                Audio496228_PlaylistManager.class);
        saveIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496228_playlist.json");
        // The list is passed through the static setter before startService, because the manager
        // reads it from there. The reply is PLAYLIST_SAVED or ERROR.
        Audio496228_PlaylistManager.setCurrentPlaylist(playlist);
        startService(saveIntent);
    }

    // Runs a cache sync pass once the cache service is bound and a list is shown
    private void startCacheSync() {
        if (cacheBound && playlist != null) {
            // A running pass is cancelled so that two passes never update the cache records at the
            // same time from this screen.
            if (cacheSyncTask != null)
                cacheSyncTask.cancel(true);

            cacheSyncTask = new CacheSyncTask();
            // owner must be set before execute because doInBackground reads the activity's fields
            // through it.
            cacheSyncTask.owner = this;
            cacheSyncTask.execute();
        }
    }

    // Stops blinking and shows the current time
    private void resetBlinkTitle() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * doInBackground runs on a background thread and reconciles each track's cache record with the
     * files on disk and, when the audio service is bound, with what is playing. It returns whether
     * any record changed, and onPostExecute, on the main thread, redraws the rows in that case
     * unless the task was cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio496228 owner;

        @Override
        protected final Object doInBackground(Object[] dummy) {

            boolean listChanged = false;

            if (owner.playlist != null && owner.cacheService != null) {

                // Get fresh status prefs
                boolean shouldCacheAudio = CachePolicy.isCacheEnabled();
                boolean shouldDownloadQueued = CachePolicy.canDownload();

                int count;

                // Make sure the audio service is bound
                if (owner.audioService != null) {

                    // Whether the service is playing this playlist
                    boolean playingThisPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());

                    // Get the actual audio item currently playing
                    AudioItem currentAudioItem = playingThisPlaylist ?
                            owner.audioService.getCurrentItem() : AudioItem.empty();

                    // Run through the list getting state updates....
                    count = owner.playlist.size();
                    // The loop checks for cancellation on each row so that a pass cancelled by
                    // startCacheSync or onStop stops early.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;
                            boolean currentlySelected = audioItem.isSameAs(currentAudioItem);

                            // Only uris the cache service tracks get their records reconciled; the
                            // playing-state update further down applies to every row.
                            if (owner.cacheService.isTracked(fromUrl)) {
                                CacheItem cacheItem = owner.cacheService.getItem(fromUrl);
                                // A record flagged as downloaded whose file is gone loses the
                                // flag. Because cachedFileExists also requires shouldCacheAudio,
                                // turning caching off clears the flag on every downloaded record,
                                // even when its file is still present.
                                if (cacheItem.downloaded) {

                                    boolean cachedFileExists =
                                            shouldCacheAudio &&
                                                    owner.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(owner.cacheService.getFilePath(cacheItem
                                                            .filePath)).exists();

                                    if (!cachedFileExists) {
                                        owner.cacheService.setItemFlag(fromUrl, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                    boolean cachedFileExists =
                                            shouldCacheAudio &&
                                                    owner.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(owner.cacheService.getFilePath(cacheItem
                                                            .filePath)).exists();

                                    if (cachedFileExists)
                                        owner.cacheService.setItemFlag(fromUrl, true);
                                    else
                                        owner.cacheService.setItemState(fromUrl, CacheItem.CacheState.NONE);

                                    listChanged = true;
                                }

                                // The state comes from the record fetched before the updates
                                // above, so a record just reset to NONE is still judged by its
                                // earlier state in this pass.
                                CacheItem.CacheState state = cacheItem.state;

                                // A queued download starts only when the policy allows downloads
                                // and the item is a downloadable, non-live track.
                                if (shouldDownloadQueued && state == CacheItem.CacheState.QUEUED) {

                                    // Start the queued download
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        owner.cacheService.download(audioItem.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING
                                        || state == CacheItem.CacheState.STREAMING)
                                        && (!playingThisPlaylist || !currentlySelected)) {
                                    owner.cacheService.setItemState(fromUrl, CacheItem.CacheState.STOPPED);
                                    listChanged = true;
                                }
                            }

                            // If we're playing this playlist and the audio item matches the
                            // currently playing playlist item, set the current state
                            if (playingThisPlaylist && currentlySelected) {
                                CacheItem.CacheState state;

                                if (owner.audioService.isPlaying()) {

                                    if (owner.audioService.isStreaming())
                                        state = CacheItem.CacheState.STREAMING;
                                    else
                                        state = CacheItem.CacheState.PLAYING;

                                    owner.cacheService.setItemState(fromUrl, state);
                                    listChanged = true;

                                }
                                else if (owner.audioService.isPaused()) {
                                    state = CacheItem.CacheState.PAUSED;
                                    owner.cacheService.setItemState(fromUrl, state);
                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
                else {

                    // Without the audio service, only the file-existence checks run; playing
                    // states are left unchanged until a pass runs with the service bound.
                    count = owner.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = owner.playlist.getItem(i);

                        if (audioItem != null) {
                            String fromUrl = audioItem.uri;

                            if (owner.cacheService.isTracked(fromUrl)) {

                                // We only care about DOWNLOADED and stored items
                                CacheItem cacheItem = owner.cacheService.getItem(fromUrl);

                                if (cacheItem.downloaded) {
                                    boolean cachedFileExists =
                                            shouldCacheAudio &&
                                                    owner.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(owner.cacheService.getFilePath(cacheItem
                                                            .filePath)).exists();

                                    if (!cachedFileExists) {
                                        owner.cacheService.setItemFlag(fromUrl, false);
                                        listChanged = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean cachedFileExists =
                                            shouldCacheAudio &&
                                                    owner.cacheService != null &&
                                                    cacheItem.filePath != null &&
                                                    cacheItem.filePath.length() > 0 &&
                                                    new File(owner.cacheService.getFilePath(cacheItem
                                                            .filePath)).exists();

                                    if (cachedFileExists)
                                        owner.cacheService.setItemFlag(fromUrl, true);
                                    else
                                        owner.cacheService.setItemState(fromUrl, CacheItem.CacheState.NONE);

                                    listChanged = true;
                                }
                            }
                        }
                    }
                }
            }

            // The Boolean is unboxed in onPostExecute.
            return new Boolean(listChanged);
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * Runs on the main thread after doInBackground. A cancelled task doesn't touch the list,
         * and the adapter is redrawn only when a record changed.
         */
        @Override
        protected final void onPostExecute(Object resultObject) {

            // See if we're done
            Boolean listChanged = (Boolean) resultObject;

            // If we got an update, update the view
            if (!isCancelled()) {
                if (listChanged) {
                    if (owner.recyclerView != null) {
                        RecyclerView.Adapter dataAdapter = owner.recyclerView
                                .getAdapter();

                        if (dataAdapter != null)
                            dataAdapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Turns the audio service's local broadcasts into UI updates. Every broadcast is dropped while
     * the service is unbound or playing another list, so another screen's playback never changes
     * this bar.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Get the intent action
            String intentAction = intent.getAction();

            // Only handle events for this playlist
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("com.Tortera.malay.broadcast.STATE_CHANGED".equals(intentAction)) {

                // Get the state
                String stateName = intent.getStringExtra("com.Tortera.malay.extra.STATE");

                intent.getIntExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);

                // A missing or unknown state name makes valueOf throw, so the service must always
                // send one of the PlaybackState names.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // A new track is being prepared: the title shows the service's now-playing
                    // text, Pause is shown, and the position returns to zero.
                    case Preparing:

                        // Show the current track
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        // Show the Pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        resetBlinkTitle();

                        // Progress bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Current time
                        setCurrentTimeText("0:00");
                        break;

                    // The seek bar may have been dropped by onStop, so it is looked up again
                    // before it is reset.
                    case Stopped:

                        // Grab the seek bar if we didn't already
                        if (seekBar == null)
                            seekBar = (SeekBar) findViewById(R.id.seekbar);

                        // Progress bar
                        if (seekBar != null)
                            seekBar.setProgress(0);

                        // Current time
                        setCurrentTimeText("0:00");

                        // Show the Play button
                        updatePlayPauseButtons(false);

                        // Stop blinking
                        resetBlinkTitle();

                        // While stopped the title is cleared unless it already shows the no_track
                        // placeholder. NOW_PLAYING_TEXT_CHANGED keeps it cleared in the same way.
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {

                            // Clear the song title until the now playing text arrives
                            setTrackTitle("");
                        }
                        break;

                    // updatePlayerUi restarts the progress loop, which stopped while playback was
                    // paused or preparing.
                    case Playing:

                        updatePlayerUi();

                        // Show the Pause button
                        updatePlayPauseButtons(true);

                        // Stop blinking
                        resetBlinkTitle();
                        break;

                    // Paused playback shows Play and starts blinking the current time; Preparing,
                    // Stopped and Playing stop the blink again.
                    case Paused:

                        // Show the Play button
                        updatePlayPauseButtons(false);

                        if (blinker != null)
                            blinker.start();
                        break;

                    default:
                        break;
                }

                // Rows are redrawn after every state change so the playing marks follow the
                // service.
                RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                if (dataAdapter != null)
                    dataAdapter.notifyDataSetChanged();
            }
            else if ("com.Tortera.malay.broadcast.POSITION_CHANGED".equals(intentAction)) {
                // The seek bar is null between onStop and the next updatePlayerUi, and updates are
                // skipped in that window.
                if (seekBar != null) {
                    int seekPos =
                            intent.getIntExtra("com.Tortera.malay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormatter.format(seekPos));
                }
            }
            else if ("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(intentAction)) {
                String nowPlayingText =
                        intent.getStringExtra("com.Tortera.malay.extra.NOW_PLAYING_TEXT");

                // An empty text becomes the no_track placeholder. While the service is stopped and
                // the title isn't already that placeholder, the text is replaced with an empty
                // string so the title stays cleared.
                if (nowPlayingText == null || nowPlayingText.length() == 0) {

                    nowPlayingText =
                            getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.PlaybackState.Stopped &&
                        statusText != null && !statusText.equals(getString(R.string.no_track))) {

                    // Keep the title cleared while stopped
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.Tortera.malay.broadcast.TRACK_CHANGED".equals(intentAction)) {
                // Nothing to do
            }
            else if ("com.Tortera.malay.broadcast.ERROR".equals(intentAction)) {

                // Set the error text
                String errorMessage = intent.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE");

                // Errors replace the title text; a missing message leaves the title unchanged.
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();
            if (!"com.Tortera.malay.SetRingtoneService.RINGTONE_SET".equals(intentAction)) {
                "com.Tortera.malay.SetRingtoneService.ERROR".equals(intentAction);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. LOADED and EXPANDED install the new list, NOT_LOADED
     * starts an expansion from the resources, ERROR statuses are inspected, and PLAYLIST_SAVED
     * needs no action.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String intentAction = intent.getAction();

            if ("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(intentAction)) {

                // Only hand the playlist to the service if it has none or is playing this one
                boolean updateService = true;

                // Decided before the playlist field is replaced, so it compares the service list
                // with the old list. With no service the answer is false; with a service that
                // holds no list it is true; with a service holding a list of another identity it
                // is false.
                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                // See what the repeat mode is
                Playlist.RepeatMode repeatMode =
                        loadRepeatMode();

                // See what the shuffle mode is
                Playlist.ShuffleMode shuffleMode =
                        loadShuffleMode();

                // Now use the new playlist
                Playlist loadedPlayList = Audio496228_PlaylistManager.getCurrentPlaylist();

                // A null list leaves the current list and UI as they are.
                if (loadedPlayList != null) {

                    playlist = loadedPlayList;

                    // Update the repeat mode
                    playlist.repeatMode = repeatMode;

                    // Update the shuffle mode
                    playlist.shuffleMode = shuffleMode;

                    // The service's current track is matched into the new list first, then the
                    // adapter is given the new list.
                    syncServicePlaylist(playlist);

                    refreshAdapter();

                    // Update the mode indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    // The loaded list is written straight back, now carrying the modes taken from
                    // the preferences.
                    savePlaylist();

                    // Replaces the service's list even when syncServicePlaylist already did, and
                    // resets its start index to 0.
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }

                    // Update the ui
                    updatePlayerUi();

                    // If this playlist is paused, blink the current time
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == AudioService.PlaybackState.Paused) {

                        // A service paused on this list shows as paused again after the reload.
                        if (blinker != null)
                            blinker.start();
                    }
                }
            }
            else if ("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(intentAction)) {

                // Build the list from the resources
                expandPlaylist();
            }
            else if ("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(intentAction)) {

                // Only hand the playlist to the service if it has none or is playing this one
                boolean updateService = true;

                if (audioService == null || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameAs(playlist))
                    updateService = false;

                // See what the repeat mode is
                Playlist.RepeatMode repeatMode =
                        loadRepeatMode();

                // See what the shuffle mode is
                Playlist.ShuffleMode shuffleMode =
                        loadShuffleMode();

                // Use the new playlist
                Playlist loadedPlayList = Audio496228_PlaylistManager.getCurrentPlaylist();

                // Works the same way as the LOADED case except that no save is sent here, because
                // expandPlaylist asked the manager to save after expanding.
                if (loadedPlayList != null) {

                    playlist = loadedPlayList;

                    // Update the repeat mode
                    playlist.repeatMode = repeatMode;

                    // Update the shuffle mode
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    // Update the recycler audio data
                    refreshAdapter();

                    // Update the mode indicators
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());

                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }

                // The refresh progress view is cleared even when the manager returned no list.
                resumeRefreshAnimation();
            }
            else if (!"com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(intentAction)
                    && "com.Tortera.malay.Audio496228.PlaylistManager.broadcast.ERROR".equals(intentAction)) {

                // Get the status
                String statusString =
                        intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.STATUS");

                if (statusString != null) {
                    // A status name that is not a PlaylistStatus constant makes valueOf throw.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);

                    // Only an expansion error needs UI work: the refresh progress view set by
                    // expandPlaylist is cleared. Save and load errors change nothing on screen.
                    switch (status) {
                        case ERROR_EXPANDING:
                            resumeRefreshAnimation();
                            break;

                        case ERROR_SAVING:
                            break;

                        case ERROR_LOADING:
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored; any other row is
     * played through playTrack.
     */
    @Override
    public final void onTrackClick(int rowPosition) {

        // Validate parameters
        if (rowPosition < 0)
            return;

        playTrack(rowPosition);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's group id names the action and its item id carries the row, which
     * onContextItemSelected reads back. Groups used here: 6 for track info, 1 for ringtone, 2 for
     * notification, 3 for alarm and 4 for share. An invalid row gets no entries at all.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu contextMenu, int rowPosition) {

        if (playlist != null && playlist.isValidIndex(rowPosition)) {

            // Get the audioItem associated with the row
            AudioItem audioItem = playlist.getItem(rowPosition);

            // Build the context menu
            if (audioItem != null) {
                contextMenu.setHeaderTitle(audioItem.title);
                // Track info is offered only when the row has an item; without an item the header
                // falls back to the generic title.
                contextMenu.add(6, rowPosition, 0,
                        R.string.audio_context_menu_track_info);
            }
            else {

                // No track info available as we have no track
                contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone support
            if (ringtoneAllowed && hasPhoneRadio()) {
                // The ringtone entry also requires a phone radio, matching the check in
                // setAsSound.
                contextMenu.add(1, rowPosition, 0, R.string
                        .audio_context_menu_ringtone);
            }

            // Notification support
            if (notificationAllowed) {
                contextMenu.add(2, rowPosition, 0, R.string
                        .audio_context_menu_notification_sound);
            }

            // Alarm  support
            if (alarmAllowed) {
                contextMenu.add(3, rowPosition, 0, R.string
                        .audio_context_menu_alarm_sound);
            }

            // Share support
            if (shareAllowed) {
                contextMenu.add(4, rowPosition, 0, R.string
                        .audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496228_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {

        // Must be unique to the activity
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * The parent class names come from an array resource rather than from code.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.
                array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // parentChecker is static, so all instances of this activity share one checker.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The system write-settings screen doesn't report the grant through resultCode, so
     * canWriteSettings is checked again instead. If it is granted, the saved request continues
     * into the storage permission step; if not, the request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the write settings screen
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingRequestTrack != -1)
                    requestStoragePermission(pendingRequestCode, pendingRequestTrack);
            }
            else {

                // Clear the pending state
                pendingRequestCode = -1;
                pendingRequestTrack = -1;
            }
        }
        // Every result, including this one, is also passed to the parent class.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control-bar buttons by view id. Transport actions become intents to the
     * service's own action strings; shuffle and repeat toggle the values stored in the
     * preferences.
     */
    @Override
    public void onClick(View view) {
        if (view != null) {
            int buttonId = view.getId();

            // Play hands this screen's list to the service, replacing whatever list it held, and
            // starts the list's current row, or row 0 when there is no list. Nothing happens until
            // the service is bound.
            if (buttonId == R.id.play) {

                if (audioService != null) {

                    // Swap in the playlist that we have
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;

                    // Request that the audio play
                    Intent playerIntent = new Intent(audioService.getPlayAction(),
                            null, this, audioService.getClass());

                    int playingTrack = (playlist != null) ? playlist.getCurrentIndex()
                            : 0;

                    // The extra lets the service know what to play
                    playerIntent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", playingTrack);

                    playerIntent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);

                    // Call this to tell the service to start playing this stream
                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (buttonId == R.id.pause) {

                if (audioService != null) {

                    // Request that the audio pause
                    Intent playerIntent = new Intent(
                            audioService.getPauseAction(), null, this,
                            audioService.getClass());

                    // Call this to tell the service to pause this stream
                    startService(playerIntent);
                }
            }
            else if (buttonId == R.id.stop) {

                if (audioService != null) {

                    // Request that the audio stop
                    Intent playerIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());

                    // Call this to tell the service to stop this stream
                    startService(playerIntent);
                }
            }
            else if (buttonId == R.id.prev) {
                // When the service isn't playing this list, only the local selection moves back
                // and the rows are redrawn. Otherwise the service is asked for the previous track;
                // audioService is non-null there because isPlayingThisPlaylist requires it.
                if (!isPlayingThisPlaylist()) {

                    if (playlist != null) {

                        // Move the selection back
                        playlist.previous();

                        RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();

                        if (dataAdapter != null)
                            dataAdapter.notifyDataSetChanged();
                    }
                    else {

                        // No stream to play!
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {

                    // Request the previous track
                    Intent playerIntent = new Intent(audioService.getPrevAction(),
                            null, this, audioService.getClass());

                    startService(playerIntent);
                }
            }
            else if (buttonId == R.id.next) {
                // Mirrors the previous button: the local selection advances with
                // AdvanceReason.MANUAL, or the service is asked for the next track when it plays
                // this list.
                if (!isPlayingThisPlaylist()) {

                    if (playlist != null) {

                        // Move the selection forward
                        playlist.advance(Playlist.AdvanceReason.MANUAL);

                        RecyclerView.Adapter dataAdapter = recyclerView
                                .getAdapter();

                        if (dataAdapter != null)
                            dataAdapter.notifyDataSetChanged();
                    }
                    else {

                        // No stream to play!
                        Toast.makeText(this, R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                }
                else {

                    // Request the next track
                    Intent playerIntent = new Intent(audioService.getNextAction(),
                            null, this, audioService.getClass());

                    startService(playerIntent);
                }
            }
            else if (buttonId == R.id.indicator_shuffle) {

                // See which mode we are in and switch to the opposite
                if (loadShuffleMode() == Playlist.ShuffleMode
                        .SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                }
                else {
                    setShuffleMode(Playlist.ShuffleMode
                                    .SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (buttonId == R.id.indicator_repeat) {

                // See which mode we are in and switch to the next mode
                Playlist.RepeatMode activeRepeatMode =
                        loadRepeatMode();

                // Toggle through the repeat modes
                switch (activeRepeatMode) {
                    case OFF:
                        setRepeatMode(
                                Playlist.RepeatMode
                                        .ONE_TRACK,
                                getString(R
                                        .string
                                        .repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(
                                Playlist.RepeatMode
                                        .ALL_TRACKS,
                                getString(R
                                        .string
                                        .repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(
                                Playlist
                                        .RepeatMode.OFF,
                                getString(R
                                        .string
                                        .repeat_is_off));
                        break;

                    default:
                        break;
                }
            }
        }
    }

    /**
     * The item id is the row set in onCreateTrackContextMenu, and -1 is passed to super. The group id
     * selects the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {

        // Get the selected menu item
        int rowPosition = item.getItemId();

        // See if the user cancelled the operation
        if (rowPosition == -1)
            return super.onContextItemSelected(item);

        // Get the action
        int actionId = item.getGroupId();

        Intent returnIntent = null;

        // Group ids select the action as built in onCreateTrackContextMenu. A handled group that
        // ends in break still returns true at the bottom.
        switch (actionId) {

            // Track info
            case 6:
                // Stores the item and shows the progress dialog; onPrepareDialog then reads
                // pendingInfoItem and starts the right metadata task.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowPosition);

                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        pendingInfoItem = audioItem;

                        // Tell the user that we're working
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            // Ringtone
            case 1:
                // A sound request first needs write-settings access and then storage access. Each
                // step's completion continues into the next, and setAsSound runs once both are
                // granted.
                if (ringtoneAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(RINGTONE_REQUEST, rowPosition);
                    else
                        requestWriteSettingsPermission(RINGTONE_REQUEST, rowPosition);
                    return true;
                }
                break;

            // Notification sound
            case 2:
                if (notificationAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(NOTIFICATION_REQUEST, rowPosition);
                    else
                        requestWriteSettingsPermission(NOTIFICATION_REQUEST, rowPosition);
                    return true;
                }
                break;

            // Alarm sound
            case 3:
                if (alarmAllowed) {
                    if (canWriteSettings())
                        requestStoragePermission(ALARM_REQUEST, rowPosition);
                    else
                        requestWriteSettingsPermission(ALARM_REQUEST, rowPosition);
                    return true;
                }
                break;

            // Share
            case 4:

                if (shareAllowed) {
                    if (playlist != null) {

                        // Get the selected audio item info
                        AudioItem audioItem = playlist.getItem(rowPosition);

                        // Call Android share intent with relevant audio item track info
                        if (audioItem != null) {

                            // describeTrack always returns the listening_to text, so the app-name
                            // fallback applies only when that formatted string itself comes out
                            // empty.
                            String listeningText = describeTrack(audioItem);

                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));

                            // Build the share intent
                            returnIntent = new Intent(Intent.ACTION_SEND);
                            returnIntent.setType("text/plain");
                            returnIntent.putExtra(Intent.EXTRA_TEXT,
                                    listeningText);
                        }
                        else {
                            Toast.makeText(this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }

                    // Without an intent, a toast has already explained why, and the case falls
                    // through to return true.
                    if (returnIntent != null) {
                        startActivity(returnIntent);
                        return true;
                    }
                }
                break;

            // Download and play when done
            case 11:
                // Download then play. A play intent for AudioService carries the row, the list id,
                // the manager's action prefix, the title and a PendingIntent that loads the stored
                // list, and the cache service fires the wrapping PendingIntent after a successful
                // download.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(rowPosition);
                    if (audioItem != null && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {

                        // Each PendingIntent gets a fresh request code from UniqueIds. Two
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // the same one by the platform, and an older one's extras could be used.
                        int playerRequestId = UniqueIds.next();

                        // Get a local copy of playlist info to pass to the service
                        Playlist localPlaylist = playlist;

                        String trackTitle = audioItem.title;

                        // Ask the audio service to autoplay the completed download
                        Intent playerIntent =
                                new Intent("com.Tortera.malay.audio.action.PLAY", null, this,
                                        AudioService.class);

                        // The extra lets the service know what to play
                        playerIntent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", rowPosition);

                        playerIntent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);

                        // Tell the service what the return path should be
                        if (localPlaylist != null)
                            playerIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_ID",
                                    localPlaylist.id);
                        playerIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio496228_PlaylistManager.getActionPrefix());

                        if (trackTitle != null && !trackTitle.isEmpty())
                            playerIntent.putExtra("com.Tortera.malay.extra.TITLE", trackTitle);

                        // Lets the service load the playlist itself
                        Intent playlistLoadIntent = Audio496228_PlaylistManager
                                .createLoadIntent(this, "Audio496228_playlist.json");

                        playerIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, UniqueIds.next(), playlistLoadIntent, 0));

                        // Pending intent will fire if the download was successful
                        PendingIntent playerPendingIntent = PendingIntent
                                .getService(this,
                                        playerRequestId,
                                        playerIntent,
                                        0);

                        if (playerPendingIntent != null) {

                            // If we have a cache service, ask it to cache the audio
                            if (cacheService != null) {
                                cacheService.startDownload(audioItem.uri,
                                        false, true, playerPendingIntent);
                            }
                            else {

                                // This will create the service
                                Intent cacheIntent = new
                                        Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("com.Tortera.malay.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT", playerPendingIntent);
                                startService(cacheIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                            return true;
                        }

                        Toast.makeText(this,
                                R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                        return true;
                    }
                }
                break;

            // Download
            case 12:
                // A plain download with no autoplay, restricted to downloadable non-live tracks.
                // As with case 11, an unbound cache service is started through an intent.
                if (playlist != null) {

                    // Get the selected audio item info
                    AudioItem audioItem = playlist.getItem(rowPosition);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {

                        if (cacheService != null) {
                            cacheService.download(audioItem.uri);
                            return true;
                        }

                        // This will create the service
                        Intent cacheIntent = new
                                Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        cacheIntent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
                        cacheIntent.putExtra("com.Tortera.malay.extra.AUTOPLAY", false);
                        startService(cacheIntent);
                        return true;
                    }
                }
                break;

            // Cancel download
            case 13:
                // Cancelling needs the bound cache service; without it the case falls through to
                // return true with no effect.
                if (playlist != null && cacheService != null) {

                    // Get the selected audio item info
                    AudioItem audioItem =
                            playlist.getItem(rowPosition);

                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                        return true;
                    }
                }
                break;

            // Play
            case 14:
            // Both play groups start the row through playTrack.
            case 15:
                playTrack(rowPosition);

                getEventName();
                getActivityTitleForAnalytics();
                return true;

            // Pause
            case 16:
                // Pause is sent only when the service plays this list and the row is its current
                // row, so pausing from another row does nothing.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    Intent playerIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(playerIntent);
                    return true;
                }
                break;

            // Stop
            case 17:
                // Stop has the same guard as pause: this list must be playing in the service, and
                // the row must be its current row.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrentIndex(rowPosition)) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);

                    Intent playerIntent = new Intent(
                            audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(playerIntent);
                    return true;
                }
                break;

            // Restart from the beginning
            case 18:
                // On the current row of this list, playback seeks to 0 and the stored progress is
                // reset. On any other row only the stored progress is reset, which requires the
                // cache service. The rows are redrawn when something changed.
                if (audioService != null && playlist != null) {
                    boolean updated = false;

                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrentIndex(rowPosition)) {
                        audioService.trackIndex = 0;
                        audioService.setAutoStart(false);

                        // Reset the seek position
                        audioService.seekTo(0);

                        if (cacheService != null)
                            cacheService.setProgress(playlist.getUri(rowPosition), 0);

                        updated = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setProgress(playlist.getUri(rowPosition), 0);
                        updated = true;
                    }

                    if (updated) {
                        RecyclerView.Adapter dataAdapter = recyclerView.getAdapter();
                        if (dataAdapter != null) {
                            dataAdapter.notifyDataSetChanged();
                            return true;
                        }
                    }
                }
                break;

            // Delete the cached file
            case 19:
                // Deletes the cached file through the bound cache service, or starts the service
                // with a DELETE intent carrying the uri.
                if (playlist != null) {

                    AudioItem audioItem = playlist.getItem(rowPosition);

                    if (audioItem != null) {

                        if (cacheService != null) {
                            cacheService.deleteCached(audioItem.uri);
                            return true;
                        }

                        // This will create the service
                        Intent deleteIntent = new Intent("com.Tortera.malay.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        deleteIntent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
                        startService(deleteIntent);
                        return true;
                    }
                }
                break;

            // Groups this activity doesn't know go to the parent class.
            default:
                // Let the system handle it
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Get the broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.
                string.Audio496228_activity_title);

        // The controls stub is replaced by the music_controls layout. NO_ID leaves the inflated
        // root with the id from its own layout instead of renaming it.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.music_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controlsView = controlsStub.inflate();

            if (controlsView == null)
                controlsStub.setVisibility(View.GONE);
        }

        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        ImageButton imageButton = (ImageButton) findViewById(R.id.prev);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.next);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        imageButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (imageButton != null)
            imageButton.setOnClickListener(this);

        // Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The layout must contain this RecyclerView; later code such as playTrack and the
        // receivers uses it without a null check.
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved once per instance; -1 marks it as not yet loaded.
        if (appNameResId == -1)
            appNameResId = AppInfo.getAppNameResId(this);

        // Restore any bundled data
        boolean restoringTrackInfo = false;

        // A recreated activity restores the track-info fields, the title, the refresh flags and
        // whether the list is expandable from the bundle written by onSaveInstanceState.
        if (savedInstanceState != null) {

            // Restore the transient Info
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;

            // Get the last bad HTML
            lastBadHtml = savedInstanceState.getString("LastBad7Html");

            // Restore the item whose info was being fetched
            pendingInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");

            // A fetch that was in progress when the activity was destroyed also counts as
            // restoring track info, which affects the max age chosen below.
            if (pendingInfoItem != null)
                restoringTrackInfo = true;

            // Restore media info
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Set the status text
            statusText = savedInstanceState.getString("StatusText");

            if (statusText != null)
                setTrackTitle(statusText);

            // Restore the state of the animation
            refreshAnimating = savedInstanceState.getBoolean(
                    "StartProgressWhenActionReady");

            refreshNeeded = savedInstanceState.
                    getBoolean("NeedRefreshAction");

            // Restore whether or not the playlist is expandable
            playlistExpandable = savedInstanceState.
                    getBoolean("PlaylistIsExpandable");
        }

        boolean fromNotification = false;

        // Get any intent we got
        Intent intent = getIntent();

        // Launch extras are read only on a fresh start, so a recreated activity does not replay
        // the autoplay request.
        if (intent != null && savedInstanceState == null) {

            // Get the track number if we've got one
            autoPlayTrack =
                    intent.getIntExtra("AutoPlayTrack", -1);

            fromNotification = intent.getBooleanExtra(
                    "fromNotification", false);
        }

        // Autoplay on a fresh start that didn't come from the notification
        autoPlayPending = (savedInstanceState == null && !fromNotification);

        // When the playlist manager is already loading or expanding, no new request is sent; the
        // flags are set up so that the reply from the running request is handled.
        if (!Audio496228_PlaylistManager
                .isLoadingOrExpanding(this)) {

            // See if we have an expandable list
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Audio496228_track_types,
                            R.array.Audio496228_track_files);

            if (playlistExpandable) {

                // refreshNeeded puts the refresh item in the menu. The load asks for a max age of
                // 0 instead of a day when track info was showing or being fetched.
                refreshNeeded = true;

                // Load the playlist (will respond with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED:
                loadPlaylist((!this.showingTrackInfo) &&
                        (!restoringTrackInfo)
                        ? DateUtils
                        .DAY_IN_MILLIS
                        : 0);
            }
            else {

                // Not expandable. Build canned list
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio496228/playlist_931418_787860_496228";
                // fromResources fills the tracks from the four array resources, so the canned list
                // goes straight to refreshAdapter with no playlist manager round trip.
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Audio496228_track_files,
                        R.array.Audio496228_track_titles,
                        R.array.Audio496228_track_descriptions,
                        R.array.Audio496228_track_types);
                trackBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                trackBuilder.shuffleMode = loadShuffleMode();
                trackBuilder.repeatMode = loadRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();

                refreshAdapter();
            }
        }
        else {
            // The expandable flag is recomputed only on a fresh start; a recreated activity keeps
            // the value restored from the bundle.
            if (savedInstanceState == null) {
                // See if we have an expandable list
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Audio496228_track_types,
                                R.array.Audio496228_track_files);

                refreshNeeded = playlistExpandable;
            }

            // The refresh progress view is shown while an expansion is still running.
            if (Audio496228_PlaylistManager
                    .isExpanding(this))
                pauseRefreshAnimation();
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.
                id.contentAdLayout));

        // Save the initial rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // White means no override, so the control colors come from the toolbar theme until
        // onToolbarSwatchReady supplies a swatch color.
        applyThemeColors(Color.WHITE);
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog drops them. The track
     * info view is kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
     * read its scroll position. OK and cancel both clear showingTrackInfo.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch (id) {

            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.
                        layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;

            case DIALOG_GETTING_TRACK_INFO:
                // Cancelling the progress dialog cancels the running task and removes the dialog,
                // so the next showDialog builds a new one. With no task running, a cancel only
                // dismisses it.
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R
                        .string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {

                        // Cancel any pending tasks
                        if (metadataTask != null) {

                            metadataTask.cancel(true);
                            metadataTask = null;

                            // Clear any pending info item
                            pendingInfoItem = null;

                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                dialog = progressDialog;
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Create the menu items
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.
                menu.audio_list_options_menu, menu);

        // Make the share action look like an action
        if (shareActionEnabled) {

            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable
                            .ic_share_black_24dp);
                }
            }
        }
        else {

            // Get rid of the action
            menu.removeItem(R.id.share);
        }

        // See if we should have the refresh menu
        if (refreshNeeded) {

            // Save the menu item
            refreshItem = menu.findItem(R.id.refresh);

            // Start the pending animation
            if (refreshAnimating)
                pauseRefreshAnimation();
        }
        else {

            // Clear the menu reference
            refreshItem = null;

            // Without an expandable list, the refresh item is removed and the field is cleared, so
            // pauseRefreshAnimation only records requests.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {

        super.onDelayedAdLoad();

        // The content ad is loaded again after the parent's delayed ad load.
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.
                id.contentAdLayout));
    }

    /**
     * Cancels any metadata task so that its callback does not run showTrackInfo on a destroyed
     * activity, and drops the references to the item and the service.
     */
    @Override
    protected void onDestroy() {

        // Cancel the pending info task
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    /**
     * handled tracks whether this method consumed the item. Unhandled items, and the shuffle items
     * deliberately, also go to the parent, and the method returns false only when the parent
     * declines.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Playlist.ShuffleMode shuffleMode;
        Playlist.RepeatMode repeatMode;

        boolean handled = true;

        switch (item.getItemId()) {

            case R.id.goto_current_track:
                // This item shows the no_current_track message on every selection.
                Toast.makeText(this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                break;

            case R.id.refresh:

                // The scroll position is saved first so that refreshAdapter restores it when the
                // expanded list arrives.
                savePlaybackState();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.repeat_mode_all:

                // The repeat items apply only when a list exists; without one the parent class
                // handles the item.
                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;

                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_off:

                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.OFF;

                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.repeat_mode_single:

                if (playlist != null) {
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;

                    setRepeatMode(repeatMode, null);
                }
                else
                    handled = false;
                break;

            case R.id.share:

                String listeningText = "";

                // A service with a track supplies the now-playing text even when it plays another
                // list, with the track uri appended when the item shows its url. Otherwise this
                // list's current row is described by describeTrack.
                if (audioService != null && audioService.hasTrack()) {

                    String streamTitle = audioService.getNowPlayingText();

                    if (streamTitle != null && streamTitle.length() > 0 &&
                            !streamTitle.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, streamTitle);

                    // Also add the track's address if it has one
                    AudioItem selectedItem = audioService
                            .getCurrentItem();
                    if (selectedItem != null && selectedItem.showsUrl()) {

                        if (listeningText.length() > 0)
                            listeningText += " ";

                        listeningText += selectedItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    listeningText = describeTrack(playlist.getCurrentItem());
                }

                // We always send an intent
                if (listeningText.length() == 0) {
                    listeningText = getString(R.string.listening_to,
                            AppInfo.getAppName(
                                    this, appNameResId));
                }

                // Build the share intent
                Intent returnIntent = new Intent(Intent.ACTION_SEND);
                returnIntent.setType("text/plain");
                returnIntent.putExtra(Intent.EXTRA_TEXT, listeningText);

                startActivity(returnIntent);
                break;

            case R.id.shuffle_mode_off:

                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

                setShuffleMode(shuffleMode, null);

                // Also passed on to the parent
                handled = false;
                break;

            case R.id.shuffle_mode_on:

                shuffleMode = Playlist.ShuffleMode.SHUFFLE;

                setShuffleMode(shuffleMode, null);

                // Also passed on to the parent
                handled = false;
                break;

            case R.id.stop:

                // Stop is sent to the service regardless of which list it is playing.
                if (audioService != null) {

                    // Request that the audio stop
                    Intent playerIntent = new Intent(
                            audioService.getStopAction(), null, this,
                            audioService.getClass());

                    startService(playerIntent);
                }
                break;

            default:
                handled = false;
                break;
        }

        // Defer to the parent
        if (!handled) {
            if (!super.onOptionsItemSelected(item))
                return false;
        }

        return true;
    }

    @Override
    protected void onPause() {

        super.onPause();

        // Saves the scroll position and playback state on every pause so that refreshAdapter can
        // restore them.
        savePlaybackState();

        // Reset the retain flag
        pausedByRetain = false;
    }

    /**
     * For the info dialog, fills six sections from the track-info fields. The title falls back to
     * track_has_no_title, and each other section's heading, divider and text are hidden when its
     * value is empty. For the progress dialog, starts the metadata task that fits the pending
     * item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        super.onPrepareDialog(id, dialog);

        if (id == DIALOG_TRACK_INFO) {

            // Without showingTrackInfo the dialog keeps whatever content it had; the view may also
            // be missing if the dialog was built elsewhere.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleView = (TextView) trackInfoView
                    .findViewById(R.id.title_text);

            if (titleView != null) {

                if (trackInfoTitle != null &&
                        trackInfoTitle.length() > 0)
                    titleView.setText(trackInfoTitle);
                else
                    titleView.setText(R.
                    string.track_has_no_title);
            }

            // Set or clear the artist name
            View artistHeading =
                    trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView
                    .findViewById(R.id.artist_line);
            TextView artistView = (TextView)
                    trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null &&
                    trackInfoArtist.length() > 0) {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.VISIBLE);

                if (artistLine != null)
                    artistLine.setVisibility(View.VISIBLE);

                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (artistHeading != null)
                    artistHeading.setVisibility(View.GONE);

                if (artistLine != null)
                    artistLine.setVisibility(View.GONE);

                if (artistView != null)
                    artistView.setVisibility(View.GONE);
            }

            // Set or clear the album name
            View albumHeading =
                    trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.
                    findViewById(R.id.album_line);
            TextView albumView = (TextView)
                    trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.VISIBLE);

                if (albumLine != null)
                    albumLine.setVisibility(View.VISIBLE);

                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (albumHeading != null)
                    albumHeading.setVisibility(View.GONE);

                if (albumLine != null)
                    albumLine.setVisibility(View.GONE);

                if (albumView != null)
                    albumView.setVisibility(View.GONE);
            }

            // Set or clear the year
            View yearHeading =
                    trackInfoView.findViewById(R.id.year_heading);
            View yearLine =
                    trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView)
                    trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.VISIBLE);

                if (yearLine != null)
                    yearLine.setVisibility(View.VISIBLE);

                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (yearHeading != null)
                    yearHeading.setVisibility(View.GONE);

                if (yearLine != null)
                    yearLine.setVisibility(View.GONE);

                if (yearView != null)
                    yearView.setVisibility(View.GONE);
            }

            // Set or clear the shoutcast info
            View shoutcastHeading =
                    trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView
                    .findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView)
                    trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null &&
                    trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.VISIBLE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            }
            else {
                if (shoutcastHeading != null)
                    shoutcastHeading.setVisibility(View.GONE);

                if (shoutcastLine != null)
                    shoutcastLine.setVisibility(View.GONE);

                if (shoutcastView != null)
                    shoutcastView.setVisibility(View.GONE);
            }

            // Set or clear the description
            View descriptionHeading =
                    trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine =
                    trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView)
                    trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null &&
                    trackInfoDescription.length() > 0) {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.VISIBLE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView)
                            trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // The scroll is posted so that it runs after the dialog has laid out its
                        // text; scrolling before layout would have no height to scroll into.
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {

                                // Restore the scroll
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            }
            else {
                if (descriptionHeading != null)
                    descriptionHeading.setVisibility(View.GONE);

                if (descriptionLine != null)
                    descriptionLine.setVisibility(View.GONE);

                if (descriptionView != null)
                    descriptionView.setVisibility(View.GONE);
            }
        }

        else if (id == DIALOG_GETTING_TRACK_INFO) {

            // Get the selected item
            final AudioItem pendingItem = pendingInfoItem;

            // Three paths. A live stream reads its remote page, or shows at once without metadata
            // when the uri matches lastBadHtml. An asset reads the bundled file through a
            // descriptor. Anything else reads the stream at its uri.
            if (pendingItem != null) {

                // Live streams get their info from the remote host
                if (pendingItem.type.isLiveStream()) {

                    // Only need to fetch the page if it has changed.
                    if (hasChangedHtml(pendingItem.uri)) {

                        // The remote page is fetched only when the uri differs from
                        // lastBadHtml. Otherwise the info is shown at once, without stream
                        // metadata.
                        pendingInfoItem = pendingItem;

                        RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new
                                TrackInfoTask.AfterCompletion() {
                                    @Override
                                    public final void execute(StreamMetadata streamMetadata) {
                                        // null: the page can't be read, so this stream isn't asked again
                                        if (streamMetadata == null)
                                            lastBadHtml = pendingItem.uri;
                                        showTrackInfo(pendingItem, streamMetadata);
                                    }
                                });

                        // Stored so that a cancel of the progress dialog or onDestroy can stop the
                        // fetch.
                        metadataTask = remoteInfoTask;

                        remoteInfoTask.execute(pendingItem.uri);
                        return;
                    }

                    // Show the info without stream metadata
                    showTrackInfo(pendingItem, StreamMetadata.empty());
                    return;
                }

                pendingInfoItem = pendingItem;

                TrackInfoTask.AfterCompletion afterCompletion = new
                        TrackInfoTask.AfterCompletion() {
                            @Override
                            public final void execute(StreamMetadata streamMetadata) {
                                showTrackInfo(pendingItem, streamMetadata);
                            }
                        };

                // Asset tracks are opened from the app's assets.
                if (pendingItem.isAsset()) {

                    AssetInfoTask assetInfoTask = new AssetInfoTask(afterCompletion);

                    metadataTask = assetInfoTask;

                    try {
                        String assetPath = pendingItem.uri;

                        // Prepend the folder to the path
                        String folder = playlist.folder;

                        // The playlist folder is prefixed when it is non-empty. For example,
                        // folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty
                        // folder leaves the uri unchanged. The playlist field must be non-null
                        // here.
                        if (folder != null && !("".equals(folder)))
                            assetPath = folder + "/" + assetPath;

                        // Get the metadata for the track
                        assetInfoTask.execute(getAssets().openFd(assetPath));
                        // openFd throws IOException when the asset is missing or stored
                        // compressed, which leads to the error path below.
                        return;
                    }
                    catch (IOException ioException) {

                        // An asset that can't be opened ends the fetch. The task and the item are
                        // cleared, the progress dialog is removed and a toast says so.
                        ioException.printStackTrace();

                        metadataTask = null;
                        pendingInfoItem = null;

                        // We don't have data to show
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    new ShowTrackInfoErrorTask(Audio496228.this).run();
                                }
                            });
                        }

                        return;
                    }
                }

                // Read the info from the stream
                StreamInfoTask streamInfoTask = new StreamInfoTask(afterCompletion);

                metadataTask = streamInfoTask;

                // Every path that starts a task returns, so the dialog stays up until
                // showTrackInfo removes it.
                streamInfoTask.execute(pendingItem.uri);
                return;
            }

            // With no item to fetch, the progress dialog is removed. The removal is posted so that
            // it happens after showDialog has finished with the dialog.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        // Clear the progress indicator
                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                });
            }
        }
    }

    /**
     * Checks the shuffle and repeat radio items that match the stored preferences each time the
     * menu is shown.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Update shuffle mode item
        MenuItem shuffleMainMenuItem =
                menu.findItem(R.id.shuffle_mode);

        if (shuffleMainMenuItem != null) {
            SubMenu shuffleSubMenu =
                    shuffleMainMenuItem.getSubMenu();

            if (shuffleSubMenu != null) {

                MenuItem shuffleMenuItem = shuffleSubMenu.findItem(
                        (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                                R.id.shuffle_mode_off : R.id.shuffle_mode_on));
                if (shuffleMenuItem != null)
                    shuffleMenuItem.setChecked(
                            true);
            }
        }

        // Update repeat items
        MenuItem repeatModeMenuItem =
                menu.findItem(R.id.repeat_mode);

        if (repeatModeMenuItem != null) {
            SubMenu repeatMainMenuItem =
                    repeatModeMenuItem.getSubMenu();

            // See which item we want
            if (repeatMainMenuItem != null) {

                // OFF is the default; the switch changes the item only for ONE_TRACK and
                // ALL_TRACKS.
                int repeatMenuItemId = R.id.repeat_mode_off;

                Playlist.RepeatMode repeatMode = loadRepeatMode();
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatMenuItemId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        repeatMenuItemId = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }

                MenuItem repeatMenuItem =
                        repeatMainMenuItem.findItem(repeatMenuItemId);

                if (repeatMenuItem != null)
                    repeatMenuItem.setChecked(
                            true);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The result carries only the request code, so the row comes from pendingRequestTrack. A
     * denied or interrupted request sets nothing, and the pending state is cleared for every code,
     * including codes passed on to the parent class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        switch (requestCode) {
            case RINGTONE_REQUEST:
                // grantResults is empty when the request was interrupted, so its length is checked
                // before the first entry is read.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case NOTIFICATION_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case ALARM_REQUEST:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingRequestTrack, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Clear the pending state
        pendingRequestCode = -1;
        pendingRequestTrack = -1;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed. A finished expansion is run again, and a saved list
        // is loaded with a one-day max age; other statuses leave the list as it is.
        if (playlistExpandable) {

            // Resets the ad helper's state before the screen comes back.
            AdHelper.reset();

            // See what the playlist state is
            PlaylistStatus status =
                    Audio496228_PlaylistManager
                            .readStatus(this);

            if (status == PlaylistStatus.EXPANDED)
                expandPlaylist();
            else if (status == PlaylistStatus.SAVED)
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {

        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {

        // This is called before onPause
        pausedByRetain = true;

        // Use the parent as normal
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {

        // The keys written here are the ones onCreate reads back when the activity is recreated.
        super.onSaveInstanceState(savedInstanceState);

        // The item whose info is being fetched is saved as a Parcelable, so onCreate can treat the
        // screen as restoring track info.
        if (pendingInfoItem != null)
            savedInstanceState.putParcelable(
                    "GettingTrackInfo", pendingInfoItem);

        // Save the HTML (used to see if we still have the same page
        savedInstanceState.putString("LastBad7Html",
                lastBadHtml);

        // Save the fact that we're showing track info
        savedInstanceState.putBoolean("ShowingTrackInfo",
                showingTrackInfo);

        // Save the scroll position for the track info dialog
        if (showingTrackInfo && trackInfoView != null) {

            View scrollView = trackInfoView
                    .findViewById(R.id.scrollview);

            // The live scroll position of the info dialog is captured so that onPrepareDialog can
            // restore it after recreation. When no dialog is showing, no key is written and
            // onCreate defaults it to 0.
            if (scrollView != null) {

                // Keep the scroll Y
                trackInfoScrollY = scrollView.getScrollY();

                // Send the scroll Y
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Save the media info
        savedInstanceState.putString("TrackInfoTitle",
                trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum",
                trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist",
                trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear",
                trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast",
                trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription",
                trackInfoDescription);

        // Save whether the refresh animation is pending
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
                refreshAnimating);

        // Save if we should have a refresh menu option
        savedInstanceState.putBoolean("NeedRefreshAction",
                refreshNeeded);

        // Save whether or not the playlist is expandable
        savedInstanceState.putBoolean("PlaylistIsExpandable",
                playlistExpandable);

        // Restored in onCreate and applied straight to the title view.
        savedInstanceState.putString("StatusText",
                statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Maintain the current stream type
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind it
        if (!serviceBound && !bindRequested) {

            bindRequested = true;

            // Get the audio service
            Intent playerIntent = new Intent("com.Tortera.malay.audio.action.START",
                    null, this, AudioService.class);

            playerIntent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);

            // BIND_AUTO_CREATE creates the service if it isn't running, and the binding lasts
            // until onStop unbinds it.
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Bind the cache service; onStop unbinds it
        bindService(new Intent(this, AudioCacheService.class), cacheConnection,
                Context.BIND_AUTO_CREATE);

        // Receive important updates from the audio service
        if (serviceReceiver == null) {

            // Set up an intent filter
            IntentFilter filter = new IntentFilter("com.Tortera.malay.broadcast.STATE_CHANGED");

            // Add the actions
            filter.addAction("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Tortera.malay.broadcast.POSITION_CHANGED");
            filter.addAction("com.Tortera.malay.broadcast.TRACK_CHANGED");
            filter.addAction("com.Tortera.malay.broadcast.ERROR");

            // The three receivers are registered with the local broadcast manager, so they hear
            // only broadcasts sent inside this app.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            serviceReceiver = new AudioServiceReceiver();

            // Register the receiver
            if (serviceReceiver != null)
                broadcastManager.registerReceiver(serviceReceiver, filter);
        }

        // Receive notifications from the Ringtone service
        if (ringtoneReceiver == null) {

            // Set up an intent filter
            IntentFilter filter = new IntentFilter("com.Tortera.malay.SetRingtoneService.RINGTONE_SET");

            // Add the actions
            filter.addAction("com.Tortera.malay.SetRingtoneService.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            ringtoneReceiver = new SetRingtoneReceiver();

            // Register the receiver
            if (ringtoneReceiver != null)
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
        }

        // Receive updates from the playlist manager
        if (playlistReceiver == null) {

            // Set up an intent filter
            IntentFilter filter = new IntentFilter("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_LOADED");

            // Add the actions
            filter.addAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Tortera.malay.Audio496228.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Create the receiver
            playlistReceiver = new PlaylistManagerReceiver();

            // Register the receiver
            if (playlistReceiver != null)
                broadcastManager.registerReceiver(playlistReceiver, filter);
        }

        // Redraws the bar on every start; seekBar was cleared in onStop and is looked up again
        // here.
        updatePlayerUi();
    }

    @Override
    protected void onStop() {
        // Saves the list unless the manager is already saving or expanding, then cancels the cache
        // pass, unbinds both services, stops the blink and unregisters all three receivers,
        // undoing what onStart set up.
        super.onStop();

        // Save the playlist
        if (playlistExpandable &&
                !Audio496228_PlaylistManager.
                        isSavingOrExpanding(this))
            savePlaylist();

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbind
        if (bindRequested) {
            // Unbinds whenever a bind was requested; a service that was also started keeps running.
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }

        // Unbound on every stop to match the bind that onStart makes on every start; the field is
        // cleared so that later code falls back to intents.
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        // The blink starts again when the player connects on the next start
        resetBlinkTitle();

        // Get rid of the receiver
        if (serviceReceiver != null) {
            // Each receiver field is set back to null after unregistering so that the next onStart
            // registers a new receiver.
            broadcastManager.unregisterReceiver(serviceReceiver);
            serviceReceiver = null;
        }

        // Get rid of ringtone receiver
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        // Get rid of playlist receiver
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // Forget the text view
        trackTitleView = null;

        // Forget the progress bar
        seekBar = null;

        // With seekBar cleared above, a pending progressUpdater run finds it null and stops
        // rescheduling itself. The refresh progress view is removed here, and the menu does not
        // bring it back on the next start unless a new request sets the flag.
        resumeRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {

        // Record the color for tinting the controls background
        if (backgroundColor != Color.WHITE) {
            // A white swatch background is ignored and the controls keep their previous
            // background.
            toolbarColor = backgroundColor;

            // Tint the background
            LinearLayout linearLayout = (LinearLayout) findViewById(R.id.music_controls);

            if (linearLayout != null)
                linearLayout.setBackgroundColor(toolbarColor);
        }

        // Apply theme colors to UI, but override primary color
        applyThemeColors(foregroundColor);
    }

    @Override
    protected void onUserLeaveHint () {}

    @Override
    protected void setContentView() {
        // Supplies the audio_main layout that holds the list, the controls stub and the ad area
        // that onCreate looks up.
        setContentView(R.
                layout.audio_main);
    }
}
