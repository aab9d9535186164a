/*
 * Runs a playlist screen: it lists the tracks, binds to a playback service and a cache service,
 * and sends play, pause, stop and skip requests to the player as intents, redrawing its controls
 * from the player's state broadcasts. onStart binds both services and registers three local
 * broadcast receivers, and onStop unbinds and unregisters them, so the service fields and
 * receivers are tied to that span. A fixed playlist is built straight from resource arrays. An
 * expandable one is loaded, expanded and saved by a separate playlist manager service that reports
 * back by broadcast, and each new list is reconciled with the player's before it is shown. Shuffle
 * and repeat modes persist in shared preferences and are copied onto both playlists. Around this
 * sit the track info dialogs with their background loaders, setting a track as ringtone,
 * notification or alarm sound behind permission prompts, and a background task that keeps cache
 * entries in step with files on disk and with playback.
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
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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
 * Listens to its own control buttons through onClick and to track taps and long presses through
 * the PlaylistAdapter callbacks; the AndromoActivity hooks it overrides set the toolbar,
 * navigation and analytics titles.
 */
public class Audio496240 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

    /**
     * -1 until it is looked up in onCreate.
     */
    int appNameResId = -1;

    /**
     * Overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType                              playerType = PlayerType.STREAM;
    /**
     * When true, the options menu keeps the refresh item. onCreate sets it for expandable
     * playlists, and it is carried across recreation in the bundle.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean                                 needRefreshAction;
    /**
     * Set by startRefreshAnimation when no refresh menu item exists yet, so onCreateOptionsMenu
     * starts the spinner once the item is created; stopRefreshAnimation clears it.
     */
    private boolean                                 startProgressWhenReady;
    /**
     * The last text passed to setTrackTitle, kept even when the title view is missing. The Stopped
     * and now-playing handlers compare it with the no_track string, and it survives recreation
     * through the bundle.
     */
    private String                                  statusText;
    /**
     * The refresh menu item, or null when the menu has none or has not been built yet; the refresh
     * spinner is attached to it as an action view.
     */
    private MenuItem                                refreshItem;
    /**
     * True while the track info dialog (id 2) is open. Its OK and cancel handlers clear it and
     * onSaveInstanceState stores it; when it is set at creation, the playlist load uses a max age
     * of 0.
     */
    boolean                         showingTrackInfo;
    /**
     * The sound request (1 ringtone, 2 notification, 3 alarm) and the track index that wait on the
     * write-settings screen or the storage permission prompt; -1 in both means nothing is pending.
     */
    private   int                   pendingPermissionRequest = -1;
    private   int                   pendingPermissionTrack   = -1;
    /**
     * True when the resource arrays describe a playlist that the playlist manager must load or
     * expand, instead of a list built directly from resources; it gates the save in onStop and the
     * reload in onRestart.
     */
    private boolean                 playlistExpandable;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * When set, the first track plays once both the playlist and the service are ready; onCreate
     * clears it, and refreshTrackList and the player connection each consume it.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean                                 playFirstPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and cleared again in onPause.
     */
    private boolean                                 retainingConfig;

    /**
     * The list this activity shows. It may be swapped for the instance the service or the playlist
     * manager holds, so comparisons between lists go through isSameAs rather than identity.
     */
    private Playlist playlist;

    private AudioCacheController pendingLoader;

    /**
     * The track rows. The adapter is created on the first refreshTrackList and only re-pointed
     * afterwards; restoring the saved row goes through trackLayoutManager.
     */
    protected RecyclerView trackList;

    protected LinearLayoutManager trackLayoutManager;

    private TextView totalTimeView;

    private TextView currentTimeView;

    private TextView trackTitleView;

    private ImageButton playButton;

    private ImageButton pauseButton;

    private SeekBar seekBar;

    /**
     * The bound playback service, set in onServiceConnected and dropped only in onDestroy;
     * serviceBound tracks the connection itself.
     */
    private AudioService audioService;
    private boolean      serviceBound = false;

    /**
     * On connect, the service's playlist and this one are reconciled before any pending autoplay
     * starts, so the play request goes to a service that already holds this list.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioService = (AudioService)binder.serviceRef.get();
            serviceBound = true;
            updatePlayerControls();
            // While the service has this playlist paused, the current-time label blinks.
            if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An idle service (no playlist, or an empty one) is given this list with autostart
                // turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                } else if (playlist.isSameAs(servicePlaylist)) {
                    playlist = servicePlaylist;
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }
                // A track index from the launching intent wins over playFirstPending. Whichever
                // runs is consumed, so it plays once; playTrackAt hands the service this playlist
                // again before playing.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                } else if (playFirstPending) {
                    playTrackAt(0);
                    playFirstPending = false;
                }
            }
            // The indicators reflect the stored preferences, not the service's modes.
            updateShuffleIndicator(loadShuffleMode());
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            // Only the flag drops; audioService keeps its last reference until onDestroy.
            serviceBound = false;
        }

    };

    /**
     * One Toast reused by showToast, so a new message replaces the one on screen instead of
     * queueing behind it.
     */
    private Toast        toast = null;
    private boolean      serviceBindRequested = false;
    /**
     * Each flag gates one context-menu entry in onCreateTrackContextMenu and its branch in
     * onContextItemSelected; all of them start false here.
     */
    private boolean      ringtoneMenuEnabled  = false;
    private boolean      notificationMenuEnabled = false;
    private boolean      alarmMenuEnabled     = false;
    private boolean      shareMenuEnabled     = false;
    /**
     * Keeps the share action in the options menu; when false, onCreateOptionsMenu removes it.
     */
    private boolean               shareMenuVisible     = false;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, read only on a fresh start; -1
     * means none, and it goes back to -1 once it has been acted on.
     */
    private int autoPlayTrack = -1;

    /**
     * The bound cache service and its bind flag, both cleared in onStop. Wherever the field is
     * null, the code falls back to starting the service with an intent.
     */
    private AudioCacheService audioCacheService;
    private boolean                                 cacheBound;
    /**
     * Once bound, the cache service loads its entries and a sync of the shown playlist starts at
     * once.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            ServiceBinder binder = (ServiceBinder)iBinder;
            audioCacheService = (AudioCacheService)binder.serviceRef.get();
            cacheBound = true;
            // File selection and the merge run before startCacheSync, so the sync reads entries
            // from the loaded files; startCacheSync also needs cacheBound, which is set just
            // above.
            audioCacheService.selectFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Audio496240_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            cacheBound = false;
            // pendingLoader is dropped with the binding; audioCacheService itself is cleared in
            // onStop.
            pendingLoader = null;
        }

    };

    /**
     * Each receiver is non-null exactly while it is registered with the local broadcast manager,
     * from onStart to onStop.
     */
    private AudioServiceReceiver    audioServiceReceiver;
    private SetRingtoneReceiver     setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * At most one cache sync runs: startCacheSync cancels the previous task, and onStop cancels
     * the current one.
     */
    private CacheSyncTask cacheTask;

    /**
     * The inflated view of dialog 2; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll position.
     */
    private View trackInfoView;
    /**
     * Content of the track info dialog. showTrackInfo writes it and onPrepareDialog reads it, and
     * it is saved and restored through the bundle so a recreated dialog shows the same text and
     * scroll offset.
     */
    int  trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * The track whose info dialog 3 is loading; it is saved as a parcelable and restored in
     * onCreate. Null when nothing loads.
     */
    AudioItem        pendingTrackItem;
    /**
     * The running info task, cancelled when the spinner is cancelled and in onDestroy.
     */
    TrackInfoTask trackInfoLoaderTask;
    /**
     * Volatile. Set by the stream loadError callback and restored from the bundle under the
     * LastBad7Html key.
     */
    volatile String               lastBadHtml;
    /**
     * Toggles the current-time label on each tick to make it blink. It starts when playback pauses
     * and is stopped by stopBlinking, which also leaves the label visible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {

        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }

    });
    private boolean      blinkOn = false;
    /**
     * Created with the activity, so it posts to the main thread's looper; dialog changes from
     * loader callbacks are posted through it.
     */
    private final Handler   uiHandler      = new Handler();
    /**
     * Rotation of the default display, recorded in onCreate; -1 until then.
     */
    private int             displayRotation = -1;
    private int         musicControlsColor;
    private static boolean               initialized = true;
    /**
     * Both tints start as the same fixed translucent white. applyThemeColors replaces them from
     * the toolbar theme or the swatch color, and the shuffle and repeat indicators read them.
     */
    private int             primaryIconTint          = 0xDFFFFFFF;
    private int             secondaryIconTint        = 0xDFFFFFFF;
    /**
     * Refreshes the seek bar and time label once a second. It reposts itself only while the
     * service is playing, so a pause ends the loop; updatePlayerControls starts it again.
     */
    private Runnable   progressUpdater  = new Runnable() {

        @Override
        public void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }
            int pos = audioService.getPosition();
            // -1 means the service has no position yet, and the label then shows 0:00.
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(pos);
                setCurrentTime("0:00");
            }
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        }

    };

    /**
     * Shared by all instances; isParentReachable asks it whether the parent screen can be reached.
     */
    private static AndromoActivity.ParentChecker navigationChecker = new AndromoActivity.ParentChecker();

    /**
     * Example: "Audio" lowercased plus "_event" gives "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Negative positions are ignored; any other position plays that track through the service.
     */
    @Override
    public void onTrackClick(int position) {
        if (position >= 0) {
            playTrackAt(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Each entry's group id names the action and its item id carries the track index, which
     * onContextItemSelected decodes. An invalid index leaves the menu empty, and a null item gets
     * the generic title and no info entry.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int index) {
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also needs a phone radio; see hasTelephony.
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, index, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio496240_activity_title);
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
        return navigationChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code of the write-settings screen
        if (requestCode == 50) {
            // Returning from the write-settings screen retries the saved sound request only when
            // writing is now allowed, and setSoundWithPermission may still ask for storage
            // permission first. A refusal clears the pending values.
            if (canWriteSettings()) {
                if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
                    setSoundWithPermission(pendingPermissionRequest, pendingPermissionTrack);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        // Buttons are told apart by view id. Each transport action is sent to the service as a
        // startService intent, not as a direct call.
        int id = view.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                // Play first hands this playlist to the service, then asks it to start at the
                // list's current index (0 without a list) with player type 0.
                audioService.setPlaylist(playlist);
                audioService.trackIndex = 0;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", playlist != null? playlist.getCurrentIndex():0);
                intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // Prev and next drive the service only when it holds this playlist; otherwise they
            // just move the local selection and redraw the rows, without starting playback.
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE; any stored mode other than SEQUENTIAL turns
            // shuffle off.
            if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast naming the new mode.
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            switch (repeatMode) {

                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;

            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index set when the menu was built; -1 marks an item that is not
        // a track action, and it goes to the base class.
        int     index   = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent intent = null;
        // Group ids are 6 for track info, 1 for ringtone, 2 for notification sound, 3 for alarm
        // sound and 4 for share, as added in onCreateTrackContextMenu. Groups 1, 2 and 3 also serve
        // as the permission request codes.
        switch (item.getGroupId()) {

            case 6: {
                // Show track info
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // Dialog 3 is the loading spinner. Its onPrepareDialog step reads
                        // pendingTrackItem and starts the matching info task.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                break;
            }

            case 1: {
                // Each sound case writes at once when system settings are writable and asks first
                // otherwise. The group id travels on as the request code that later picks the
                // sound type.
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, index);
                    } else {
                        requestWriteSettingsSound(1, index);
                    }
                }
                break;
            }

            case 2:
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, index);
                    } else {
                        requestWriteSettingsSound(2, index);
                    }
                }
                break;

            case 3:
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, index);
                    } else {
                        requestWriteSettingsSound(3, index);
                    }
                }
                break;

            case 4:
                if (shareMenuEnabled) {
                    String text;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // describeItem wraps the text in the listening_to string; an empty
                            // result falls back to the app name.
                            text = describeItem(audioItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Download and play: the play intent is wrapped in a PendingIntent that is
                        // handed to the cache service along with the download. Each PendingIntent
                        // gets its own code from UniqueIds.next(), so the system does not hand
                        // back an earlier one with a matching intent.
                        int requestCode = UniqueIds.next();
                        String title = audioItem.title;
                        intent = new Intent("com.Tortera.malay.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", index);
                        intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
                        if (playlist != null) {
                            intent.putExtra("com.Tortera.malay.extra.PLAYLIST_ID", playlist.id);
                        }
                        // The manager prefix and a second PendingIntent that loads the saved
                        // playlist json travel with the play request, next to the playlist id and
                        // title.
                        intent.putExtra("com.Tortera.malay.extra.PLAYLIST_MANAGER_PREFIX", Audio496240_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.Tortera.malay.extra.TITLE", title);
                        }
                        Intent load = Audio496240_PlaylistManager.createLoadIntent(this, "Audio496240_playlist.json");
                        intent.putExtra("com.Tortera.malay.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, UniqueIds.next(), load, 0));
                        PendingIntent pendingIntent = PendingIntent
                                .getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly. Otherwise the same
                            // download goes out as a DOWNLOAD intent carrying the autoplay
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                intent = new Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.Tortera.malay.extra.AUTOPLAY", true);
                                intent.putExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT",
                                                pendingIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            }

            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Plain download without playback; live streams and items that are not
                    // downloadable are skipped.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            intent = new Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.Tortera.malay.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            case 13: {
                // Cancelling needs a bound cache service; there is no intent fallback here.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            }

            // Both groups play the chosen track.
            case 14:
            case 15:
                playTrackAt(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case 16: {
                if (audioService == null || playlist == null) {
                    break;
                }
                // Pause and stop act only when the row is the current track of the playlist the
                // service holds. Otherwise nothing happens, but the item still counts as handled.
                boolean pauseable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (pauseable) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            }

            case 17: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean stoppable = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (stoppable) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            }

            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }
                boolean handled = false;
                // Rewind: for the active track the service seeks to 0 and the cached progress is
                // reset. For any other track only the cached progress is reset, which needs the
                // cache service. The rows redraw when either branch ran.
                boolean isActivePlaylist = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                if (isActivePlaylist) {
                    audioService.trackIndex = 0;
                    audioService.setAutoStart(false);
                    audioService.seekTo(0);
                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    }
                    handled = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    handled = true;
                }
                if (handled) {
                    RecyclerView.Adapter adapter = trackList.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
                break;
            }

            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        // Deleting goes straight to a bound cache service, and otherwise through a
                        // DELETE intent.
                        if (audioCacheService != null) {
                            audioCacheService.deleteCached(audioItem.uri);
                        } else {
                            intent = new Intent("com.Tortera.malay.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            }

            default:
                // Known groups return true even when their guards skipped the action; unknown
                // groups get the base class's answer.
                return super.onContextItemSelected(item);

        }
        return true;
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Becomes true when the bundle shows that dialog 2 was open or that a track info load was
        // pending, and the playlist load then uses max age 0.
        boolean restoringTrackInfo = false;
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio496240_activity_title);
        // The controls layout is inflated into the stub, and a null result hides the stub. The
        // buttons found below are null when their ids are missing, hence the checks.
        ViewStub musicControlsView = (ViewStub)findViewById(R.id.music_controls);
        if (musicControlsView != null) {
            musicControlsView.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID the inflated root keeps the id given in its own layout.
            musicControlsView.setInflatedId(View.NO_ID);
            View controls = musicControlsView.inflate();
            if (controls == null) {
                musicControlsView.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }
        trackList = (RecyclerView)findViewById(R.id.recycler);
        trackList.setHasFixedSize(true);
        trackLayoutManager = new LinearLayoutManager(this);
        trackList.setLayoutManager(trackLayoutManager);
        // -1 means the app name has not been looked up yet.
        if (appNameResId == -1) {
            appNameResId = AppInfo.getAppNameResId(this);
        }
        // Restores what onSaveInstanceState wrote; the keys here must match the ones written
        // there, including LastBad7Html.
        if (bundle != null) {
            restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = restoringTrackInfo;
            this.lastBadHtml = bundle.getString("LastBad7Html");
            this.pendingTrackItem = (AudioItem)bundle.getParcelable("GettingTrackInfo");
            // A load that was pending when the activity went away also counts as restoring track
            // info.
            if (this.pendingTrackItem != null) {
                restoringTrackInfo = true;
            }
            this.trackInfoTitle = bundle.getString("TrackInfoTitle");
            this.trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            this.trackInfoArtist = bundle.getString("TrackInfoArtist");
            this.trackInfoYear = bundle.getString("TrackInfoYear");
            this.trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            this.trackInfoDescription = bundle.getString("TrackInfoDescription");
            this.trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            this.statusText = bundle.getString("StatusText");
            if (this.statusText != null) {
                // A restored status line is shown at once, before any service connects.
                setTrackTitle(this.statusText);
            }
            this.startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            this.needRefreshAction = bundle.getBoolean("NeedRefreshAction");
            this.playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        // Intent extras count only on a fresh start, so recreating the activity does not autoplay
        // the same track again.
        if (intent != null && bundle == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        playFirstPending = false;
        // When the manager is already expanding, its result arrives through the receiver
        // registered in onStart. Here the flags are set on a fresh start, and the spinner starts
        // while the manager is busy.
        if (Audio496240_PlaylistManager.isExpanding(this)) {
            if (bundle == null) {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio496240_track_types, R.array.Audio496240_track_files);
            }
            if (Audio496240_PlaylistManager.isLoadingOrExpanding(this)) {
                startRefreshAnimation();
            }
        } else {
            // Otherwise the manager loads an expandable list with a max age of
            // DateUtils.DAY_IN_MILLIS (86,400,000 ms), or 0 when the info dialog is open or being
            // restored.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio496240_track_types, R.array.Audio496240_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                schedulePlaylistLoad(!this.showingTrackInfo && !restoringTrackInfo? DateUtils.DAY_IN_MILLIS:0L);
            } else {
                // A fixed list is built straight from the four resource arrays with the stored
                // shuffle and repeat modes and shown at once; its id matches the one
                // expandPlaylist uses.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.id = "Audio496240/playlist_931418_787860_496240";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio496240_track_files, R.array.Audio496240_track_titles, R.array.Audio496240_track_descriptions, R.array.Audio496240_track_types);
                resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
                resourceBuilder.shuffleMode = loadShuffleMode();
                resourceBuilder.repeatMode = loadRepeatMode();
                resourceBuilder.ownerClassName = getClass().getName();
                playlist = resourceBuilder.build();
                refreshTrackList();
            }
        }
        // Hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adMobLayout);
        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
        // -1 makes applyThemeColors derive the tints from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Builds the two managed dialogs: 2 shows track info and 3 is the spinner while it loads.
     * Their contents are set in onPrepareDialog, which runs on every showDialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog result;
        switch (id) {

            // Track info dialog
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                // Inflated with a null parent and kept in trackInfoView, since onPrepareDialog and
                // onSaveInstanceState reach the labels through it.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                result = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both ways out of the dialog clear the flag, so a later
                                // recreation does not reopen it.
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
                break;
            }

            // Progress dialog while track info is loading
            case 3: {
                ProgressDialog loadingDialog = new ProgressDialog(this);
                loadingDialog.setMessage(getString(R.string.getting_track_info));
                loadingDialog.setIndeterminate(true);
                loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the running task, drops the pending item and discards
                        // the managed dialog; with no task, the spinner simply closes.
                        if (trackInfoLoaderTask != null) {
                            trackInfoLoaderTask.cancel(true);
                            trackInfoLoaderTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }

                });
                result = loadingDialog;
                break;
            }

            default:
                result = super.onCreateDialog(id);
                break;
        }
        return result;
    }

    /**
     * The share action stays only when shareMenuVisible is set. The refresh action stays only when
     * needRefreshAction is set, and it starts spinning if a load began before the menu existed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareMenuVisible) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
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
        // Content ads are loaded again into the same layout when the base class reports a delayed
        // load.
        super.onDelayedAdLoad();
        LinearLayout adMobLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd(this, adMobLayout);
    }

    @Override
    protected void onDestroy() {
        // The info task is cancelled and its item dropped. The services were unbound in onStop, so
        // only the player reference is cleared here.
        if (trackInfoLoaderTask != null) {
            trackInfoLoaderTask.cancel(true);
            trackInfoLoaderTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {

            // This item always answers with the no_current_track toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The shuffle items leave handled false, so the base class also sees them after the
            // mode changes.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            // Repeat items take effect only when a playlist is loaded.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.refresh:
                // The scroll position is stored before the playlist is rebuilt by expanding it
                // again.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            case R.id.share: {
                // The share text prefers the service's now-playing text, plus the track URL when
                // the item shows URLs; next comes the local current item, and last the app name.
                // Example: now-playing "Song" on an item that shows URLs gives
                // listening_to("Song"), a space and the URL.
                String description = "";
                if (audioService != null && audioService.hasTrack()) {
                    String title = audioService.getNowPlayingText();
                    if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.showsUrl()) {
                        if (description.length() > 0) {
                            description += " ";
                        }
                        description += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    description = describeItem(currentItem);
                }
                if (description.length() == 0) {
                    description = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, description);
                startActivity(intent);
                handled = true;
                break;
            }

            default:
                break;

        }
        // Handled items return true; other items return whatever the base class answers.
        return handled? handled: (super.onOptionsItemSelected(item))? true: false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saving on every pause keeps the list position for the scroll restore in
        // refreshTrackList.
        savePlaybackState();
        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on each showDialog: case 2 fills the info labels, and case 3 starts the loader that
        // leads to dialog 2.
        super.onPrepareDialog(id, dialog);
        switch (id) {

            case 2: {
                // Each section (artist, album, year, stream figures, description) shows its
                // heading, line and text only when its string is non-empty, and hides all three
                // otherwise; an empty title falls back to track_has_no_title.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0)? trackInfoTitle: getString(R.string.track_has_no_title));
                    }
                    View artistSeparator = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistSeparator != null) {
                            artistSeparator.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    View albumSeparator = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumSeparator != null) {
                            albumSeparator.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    View yearSeparator = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearSeparator != null) {
                            yearSeparator.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastSeparator = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastSeparator != null) {
                            shoutcastSeparator.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    View descriptionSeparator = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after layout has measured the
                            // description. trackInfoScrollY is 0 for fresh info and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }

                                });
                            }
                        }
                    } else {
                        if (descriptionSeparator != null) {
                            descriptionSeparator.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }

            case 3: {
                final AudioItem item = pendingTrackItem;
                // With no pending item, the spinner is removed on a later turn of the message loop
                // instead of inside its own prepare step.
                if (item == null) {
                    if (uiHandler != null) {
                        uiHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                removeDialog(3);
                            }

                        });
                    }
                    break;
                }
                // For live streams, remote metadata is fetched only when the URL differs from
                // lastBadHtml. Otherwise the dialog shows the item with empty metadata.
                if (item.type.isLiveStream()) {
                    boolean changed = isNewHtml(item.uri);
                    if (changed) {
                        pendingTrackItem = item;
                        // Success goes through showTrackInfo, which clears the loader and the
                        // pending item and swaps dialog 3 for dialog 2.
                        RemoteInfoTask.Listener listener = new RemoteInfoTask.Listener() {

                            @Override
                            public void trackInfoReady(StreamMetadata metadata) {
                                showTrackInfo(item, metadata);
                            }

                            @Override
                            public void loadError(String url) {
                                // A failed load drops the pending item, closes the spinner and
                                // says so in a toast, without showing dialog 2. The URL is kept
                                // in lastBadHtml, so this stream isn't asked again.
                                lastBadHtml = url;
                                trackInfoLoaderTask = null;
                                pendingTrackItem = null;
                                new Audio496240TrackInfoFailure(Audio496240.this).run();
                            }

                        };
                        // The task is stored before execute, so the spinner's cancel handler and
                        // onDestroy can cancel it.
                        RemoteInfoTask loader = new RemoteInfoTask(listener);
                        trackInfoLoaderTask = loader;
                        loader.execute(item.uri);
                    } else {
                        showTrackInfo(item, StreamMetadata.empty());
                    }
                } else {
                    // Files and assets read their tags instead. The file info is wrapped in a
                    // StreamMetadata so showTrackInfo handles both kinds alike, and a failure
                    // clears the same fields as for streams but leaves lastBadHtml alone.
                    pendingTrackItem = item;
                    AudioInfoTask.Listener fileInfoListener = new AudioInfoTask.Listener() {

                        @Override
                        public void trackInfoReady(AudioFileInfo fileInfo) {
                            showTrackInfo(item, new StreamMetadata(fileInfo));
                        }

                        @Override
                        public void loadError(String url) {
                            trackInfoLoaderTask = null;
                            pendingTrackItem = null;
                            new Audio496240TrackInfoFailure(Audio496240.this).run();
                        }

                    };
                    // Assets open relative to the playlist folder: folder "audio" with uri "a.mp3"
                    // opens "audio/a.mp3", and a null or empty folder uses the uri alone.
                    if (item.isAsset()) {
                        String path;
                        AssetInfoTask assetInfoTask = new AssetInfoTask(fileInfoListener);
                        trackInfoLoaderTask = assetInfoTask;
                        try {
                            path = item.uri;
                            String folder = playlist.folder;
                            if (folder != null && !"".equals(folder)) {
                                path = folder + "/" + path;
                            }
                            AssetFileDescriptor assetFileDescriptor = getAssets().openFd(path);
                            assetInfoTask.execute(assetFileDescriptor);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoaderTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {

                                    @Override
                                    public void run() {
                                        new Audio496240TrackInfoFailure(Audio496240.this).run();
                                    }

                                });
                            }
                        }
                    } else {
                        // Other items that are not streams are read from their URI.
                        StreamInfoTask streamInfoTask = new StreamInfoTask(fileInfoListener);
                        trackInfoLoaderTask = streamInfoTask;
                        streamInfoTask.execute(item.uri);
                    }
                }
                break;
            }

            default:
                break;

        }
    }

    /**
     * Radio items in the shuffle and repeat submenus are checked from the stored preferences every
     * time the menu is about to show.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null) {
            SubMenu shuffleModeMenuList = shuffleModeMenu.getSubMenu();
            if (shuffleModeMenuList != null) {
                Playlist.ShuffleMode shuffleMode = loadShuffleMode();
                MenuItem shuffledItem = shuffleModeMenuList.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL? R.id.shuffle_mode_off: R.id.shuffle_mode_on);
                if (shuffledItem != null) {
                    shuffledItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null) {
            SubMenu repeatModeMenuList = repeatModeMenu.getSubMenu();
            if (repeatModeMenuList != null) {
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                int repeatModeItemId = R.id.repeat_mode_off;
                switch (repeatMode) {

                    case ONE_TRACK:
                        repeatModeItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;

                }
                MenuItem repeatItem = repeatModeMenuList.findItem(repeatModeItemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Request codes 1, 2 and 3 are the sound types from the context menu. A grant applies the
        // track saved in pendingPermissionTrack, while a denial or an empty result (an interrupted
        // request) does nothing.
        switch (requestCode) {
            case 1:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                    }
                }
                break;
            case 2:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                    }
                }
                break;
            case 3:
                if (results.length > 0) {
                    if (results[0] == PackageManager.PERMISSION_GRANTED) {
                        setTrackAsSound(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                    }
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, results);
                break;
        }
        // The pending values are cleared in every case, including codes passed to the base class.
        pendingPermissionRequest = -1;
        pendingPermissionTrack = -1;
    }

    @Override
    protected void onRestart() {
        // For expandable lists, the manager's saved status picks the step: EXPANDED expands again,
        // SAVED reloads with a one-day max age, and any other status leaves the list as it is.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.reset();
            PlaylistStatus status = Audio496240_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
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
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // The pending item is written only when set, so a missing key restores as null.
        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live view only while dialog 2 is showing. Otherwise
        // no offset is written, and onCreate reads the default 0.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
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
        playerType = PodcastPreferences.getPlayerType(this);
        // serviceBindRequested stops a second bind while the first is still pending, and onStop
        // clears both flags after unbinding. BIND_AUTO_CREATE creates the service when it is not
        // running.
        if (!serviceBound && !serviceBindRequested) {
            serviceBindRequested = true;
            Intent service = new Intent("com.Tortera.malay.audio.action.START", null, this, AudioService.class);
            service.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
            bindService(service, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is bound on every start and unbound in onStop.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        // Each receiver is created and registered only when absent. onStop unregisters it and
        // nulls it, so each start registers exactly one of each, and local broadcasts stay inside
        // this app.
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Tortera.malay.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.Tortera.malay.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Tortera.malay.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.Tortera.malay.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // The controls show the idle state until onServiceConnected redraws them, unless an
        // earlier service reference is still held.
        updatePlayerControls();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // An expandable list is saved on the way out unless the manager is already saving or
        // expanding it.
        if (playlistExpandable) {
            if (!Audio496240_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        // The player is unbound only when a bind was requested. The cache service is unbound
        // unconditionally, matching its unconditional bind in onStart.
        if (serviceBindRequested) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        unbindService(cacheConnection);
        cacheBound = false;
        audioCacheService = null;
        // The blink starts again when the player connects on the next start
        stopBlinking();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Dropping the cached views makes the next setTrackTitle and updatePlayerControls look
        // them up again.
        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int musicControlsColor, int themeTintColor) {
        // -1 means no swatch color: the controls keep their background and only the tints change.
        if (musicControlsColor != -1) {
            this.musicControlsColor = musicControlsColor;
            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.musicControlsColor);
            }
        }

        applyThemeColors(themeTintColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String  action       = intent.getAction();
            // Broadcasts are ignored unless the service holds this activity's playlist, so
            // playback of another list does not change these controls.
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.Tortera.malay.broadcast.STATE_CHANGED".equals(action)) {
                // The state extra must name a PlaybackState constant; valueOf throws for an
                // unknown or missing name.
                String      stateString = intent.getStringExtra("com.Tortera.malay.extra.STATE");
                intent.getIntExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state       = AudioService.PlaybackState.valueOf(stateString);
                switch (state) {

                    // Preparing shows the pause button and resets the progress while the track
                    // loads.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;

                    // Stopped resets the progress and shows play; a real title is blanked, while
                    // the no_track text stays in place.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    // Playing redraws the controls, which also restarts the once-a-second progress
                    // loop.
                    case Playing:
                        updatePlayerControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;

                    // Paused shows play and makes the current time blink.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;

                    default:
                        break;

                }
                // The rows redraw after every state change so they show the new state.
                RecyclerView.Adapter adapter = trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Tortera.malay.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.Tortera.malay.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormatter.format(position));
                }
            } else if ("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty title becomes no_track. A real title that arrives while the service is
                // stopped becomes empty when a real title is already shown, matching the Stopped
                // case.
                String      title = intent.getStringExtra("com.Tortera.malay.extra.NOW_PLAYING_TEXT");
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            title = "";
                        }
                    }
                }
                setTrackTitle(title);
            } else if ("com.Tortera.malay.broadcast.ERROR".equals(action)) {
                // Error messages replace the title line; a null message is ignored.
                String  message = intent.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Playlist.RepeatMode repeatMode;
            Playlist.ShuffleMode shuffleMode;
            String  action = intent.getAction();
            if ("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Whether the service should take the new list is decided before playlist is
                // replaced: it should when it holds no list, or holds one equivalent to the old
                // list.
                boolean  sendAddTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                // The manager hands over its loaded list through a static getter, and the stored
                // modes overwrite whatever the file held.
                Playlist servicePlaylist = Audio496240_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    // The loaded list is saved straight back, and the playback controls and the
                    // pause blink are then refreshed for it.
                    savePlaylist();
                    if (sendAddTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                    updatePlayerControls();
                    if (audioService != null && isPlayingPlaylist() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing saved to load, the list is built by expanding the resources
                // instead.
                expandPlaylist();
            } else if ("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same steps as a load, without the save or the blink handling, and the spinner
                // stops even when the manager has no list.
                boolean    sendAddTracks = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                repeatMode = loadRepeatMode();
                shuffleMode = loadShuffleMode();
                Playlist servicePlaylist = Audio496240_PlaylistManager.getCurrentPlaylist();
                if (servicePlaylist != null) {
                    playlist = servicePlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshTrackList();
                    updateShuffleIndicator(loadShuffleMode());
                    updateRepeatIndicator(loadRepeatMode());
                    if (sendAddTracks) {
                        audioService.setPlaylist(playlist);
                        audioService.trackIndex = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            } else if ("com.Tortera.malay.Audio496240.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra must name a PlaylistStatus constant. Only an expansion error
                // stops the spinner; save and load errors are not shown.
                String statusString = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }

    }

    /**
     * Reconciles the cache entries of every track in the shown playlist with the files on disk and
     * with what the player is doing. doInBackground runs on a worker thread and reads the
     * activity's fields directly, and onPostExecute redraws the rows on the main thread when
     * anything changed.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be set before execute(); startCacheSync does so.
         */
        Audio496240  activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean modified = false;
            // Without a playlist or a cache service nothing is checked, and the result is false.
            if (playlist != null && activity.audioCacheService != null) {
                boolean cacheEnabled = CachePolicy.isCacheEnabled();
                boolean autoCacheEnabled = CachePolicy.canDownload();
                // With a player bound, cache states are also matched to playback; without one,
                // only the downloaded flags are reconciled.
                if (activity.audioService != null) {
                    boolean playlistIsCurrent = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // The service's current item counts only when the service plays this playlist.
                    AudioItem currentItem = playlistIsCurrent? activity.audioService.getCurrentItem(): AudioItem.empty();
                    int count = activity.playlist.size();
                    // Each loop stops early once the task is cancelled.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean itemIsCurrent = item.isSameAs(currentItem);
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);

                            // A downloaded item loses its flag when its file is gone or caching is
                            // off.
                            if (cacheItem.downloaded) {
                                boolean present = cacheEnabled && activity.fileExists(cacheItem.filePath);
                                if (!present) {
                                    activity.audioCacheService.setItemFlag(uri, false);
                                    modified = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean present = cacheEnabled && activity.fileExists(cacheItem.filePath);
                                if (present) {
                                    activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                                modified = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // With automatic caching allowed, queued items that are downloadable
                            // and not live streams start downloading. Otherwise an entry left
                            // PLAYING or STREAMING for a track that is not current becomes
                            // STOPPED.
                            if (autoCacheEnabled && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!playlistIsCurrent || !itemIsCurrent)) {
                                activity.audioCacheService.setItemState(uri, CacheItem.CacheState.STOPPED);
                                modified = true;
                            }
                        }
                        // Only the current track of the active playlist gets its playback state
                        // written: STREAMING or PLAYING while playing, PAUSED while paused, and
                        // nothing when neither applies.
                        if (!(playlistIsCurrent && itemIsCurrent)) continue;
                        CacheItem.CacheState playState;
                        if (activity.audioService.isPlaying()) {
                            if (activity.audioService.isStreaming()) {
                                playState = CacheItem.CacheState.STREAMING;
                            } else {
                                playState = CacheItem.CacheState.PLAYING;
                            }
                        } else {
                            if (!activity.audioService.isPaused()) continue;
                            playState = CacheItem.CacheState.PAUSED;
                        }
                        activity.audioCacheService.setItemState(uri, playState);
                        modified = true;
                    }
                } else {
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.isTracked(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            boolean present;
                            if (cacheItem.downloaded) {
                                present = cacheEnabled && activity.fileExists(cacheItem.filePath);
                                // Same flag rules as above, with no playback states to adjust; an
                                // entry that needs no change leaves modified unset.
                                if (present) continue;
                                activity.audioCacheService.setItemFlag(uri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) continue;
                                present = cacheEnabled && activity.fileExists(cacheItem.filePath);
                                if (present) {
                                	activity.audioCacheService.setItemFlag(uri, true);
                                } else {
                                    activity.audioCacheService.setItemState(uri, CacheItem.CacheState.NONE);
                                }
                            }
                            modified = true;
                        }
                    }
                }
            }
            return new Boolean(modified);
        }

        @Override
        protected void onCancelled() {
        }

        @Override
        protected void onPostExecute(Object result) {
            // The rows redraw only for a finished, uncancelled run that changed something.
            if (!isCancelled() && ((Boolean)result).booleanValue() && activity.trackList != null) {
                RecyclerView.Adapter adapter = activity.trackList.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.Tortera.malay.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.Tortera.malay.SetRingtoneService.ERROR".equals(action);
            }
        }

    }

    /**
     * Builds the share line for one item. Example: title "Song", album "Best", no artist, year
     * "1999" gives "Song (Best, 1999)", and with showsUrl a space and the URI follow. With no
     * title the URI alone is used, a null item gives an empty string, and the result is wrapped in
     * listening_to.
     */
    private String describeItem(AudioItem item) {
        String      message = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    message = title + " (";
                    if (hasAlbum) {
                        message += album;
                        if (hasArtist) {
                            message += ", " + artist;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasArtist) {
                        message += artist;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (item.showsUrl()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += item.uri;
                }
            } else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    message = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }

    private void expandPlaylist() {
        // Expanding starts from a list with only its id, modes and owner set, registered with the
        // manager through its static setter. The intent carries the four resource arrays and asks
        // for a save to the json file afterwards, and the spinner runs until PLAYLIST_EXPANDED or
        // an expansion error arrives.
        Intent expand = new Intent("com.Tortera.malay.Audio496240.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio496240_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio496240/playlist_931418_787860_496240";
        builder.buildMode = Playlist.BuildMode.AUTOMATIC;
        builder.shuffleMode = loadShuffleMode();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Playlist playlist = builder.build();
        Audio496240_PlaylistManager.setCurrentPlaylist(playlist);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496240_track_files);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496240_track_titles);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496240_track_descriptions);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496240_track_types);
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496240_playlist.json");
        expand.putExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);
        startRefreshAnimation();
    }

    private void savePlaylist() {
        // The list travels through the manager's static setter, not through the intent, which
        // carries only the file name; the setter runs before startService.
        Intent save = new Intent("com.Tortera.malay.Audio496240.PlaylistManager.action.SAVE", null, this, Audio496240_PlaylistManager.class);
        save.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496240_playlist.json");
        Audio496240_PlaylistManager.setCurrentPlaylist(playlist);
        startService(save);
    }

    // Hands the loaded playlist to the service, keeping the service's current track selected
    private void syncServicePlaylist(Playlist newPlaylist) {
        // The service keeps its list when it holds one that is neither equal to the field playlist
        // nor the same as the new one, and it gets no new list then.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.resetDuplicateUrlCount();
                // An equal list needs no index work; only the playback state is copied below, and
                // the new list is still handed over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept when it still points at the service's current
                    // item. Otherwise that item is looked up in the new list, first as an item and
                    // then by URI, and -1 means no match.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An invalid index such as -1 leaves the new list's own selection in place.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // trackIndex is reset to 0 whenever a playlist is handed to the service, as at
            // every other setPlaylist call in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.trackIndex = 0;
        }
    }

    /**
     * Shows the current playlist, restarts the cache sync and scrolls to the row saved by
     * savePlaybackState, then runs any pending autoplay once the service is bound.
     */
    private void refreshTrackList() {
        if (trackList == null) {
            return;
        }
        // The adapter is created once and afterwards only re-pointed at the new list, keeping the
        // listeners it was built with.
        if (trackList.getAdapter() == null) {
            trackList.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio496240));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (trackLayoutManager != null) {
                trackLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                // && binds tighter than ||, so the track plays when the service is stopped, or
                // when it is paused on a different playlist.
                if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed even when it is not played because the service
                // is busy with this playlist.
                autoPlayTrack = -1;
            } else if (!playFirstPending) {
                return;
            } else {
                boolean sameAsServicePlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameAsServicePlaylist) {
                    playTrackAt(0);
                }
            }
            playFirstPending = false;
        }
    }

    private boolean fileExists(String filePath) {
        // A null or empty path, or no cache service, counts as missing; otherwise the cache
        // service maps the stored path to a file, which is then checked on disk.
        return audioCacheService != null && filePath != null && filePath.length() > 0
                && new File(audioCacheService.getFilePath(filePath)).exists();
    }

    private SharedPreferences getPlayerPreferences() {
        // The modes live in this named preferences file, while the list position uses the
        // activity's own getPreferences file.
        return getSharedPreferences("com.Tortera.malay.AudioActivity", MODE_PRIVATE);
    }

    /**
     * The mode is stored as the enum name under "REPEAT_MODE" in
     * "com.Tortera.malay.AudioActivity", with OFF as the default. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant.
     */
    private Playlist.RepeatMode loadRepeatMode() {
        Playlist.RepeatMode repeatMode;
        SharedPreferences preferences = getPlayerPreferences();
        repeatMode = preferences != null? Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())): null;
        // valueOf never yields null, so these fallbacks (playlist, then service, then OFF) apply
        // only when no preferences object is returned.
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same as loadRepeatMode, with the PLAYLIST_MODE key and SEQUENTIAL as the default; an unknown
     * stored name makes valueOf throw.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        Playlist.ShuffleMode shuffleMode;
        SharedPreferences preferences = getPlayerPreferences();
        shuffleMode = preferences != null? Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())): null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private void savePlaybackState() {
        // Stores the first fully visible row (0 when there is none) as listIndex, plus the
        // playlist's playback state name and current index; commit writes synchronously before
        // returning.
        if (trackLayoutManager != null) {
            int first = trackLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (first == -1) {
                first = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", first);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playbackState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's, stores it, and toasts the
     * message when one is given. SHUFFLE reshuffles the local list, and the service's list too
     * unless hasSameTracks matches it to the local one.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String
            message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null? audioService.getPlaylist(): null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.hasSameTracks(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("PLAYLIST_MODE", shuffleMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Sets the mode on the service, the local playlist and the indicator, then stores it; menu
     * callers pass a null message, so no toast shows.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String
            message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPlayerPreferences();
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("REPEAT_MODE", repeatMode.name());
                ed.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The manager reads the json file named here, and maxAge is passed through as
     * MAX_AGE_MILLISECS; the outcome comes back through PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxAge) {
        Intent load = new Intent("com.Tortera.malay.Audio496240.PlaylistManager.action.LOAD", null, this, Audio496240_PlaylistManager.class);
        load.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496240_playlist.json");
        load.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(load);
    }

    /**
     * The label is looked up on first use and then cached.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when the view is missing, so the text is still saved and
        // compared later.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, an item that is not a
     * live stream and, for ringtones, telephony; each failure shows its own toast. Items that pass
     * go to SetRingtoneService with the item, the playlist folder and the RingtoneManager type.
     */
    private void setTrackAsSound(int trackNumber, int soundType) {
        AudioItem audioItem;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {

            if (playlist != null) {
                if (playlist.isValidIndex(trackNumber)) {
                    audioItem = playlist.getItem(trackNumber);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getSoundTypeName(soundType)),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasTelephony() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        } else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("com.Tortera.malay.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(intent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }

            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(soundType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this class are named; any other value throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int soundType) {

        String typeName;

        switch (soundType) {

            case RingtoneManager.TYPE_RINGTONE:
                typeName = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
        return typeName;
    }

    /**
     * Stores the request, then asks for confirmation. OK opens the system write-settings screen
     * for this package with request code 50, which onActivityResult picks up; the negative button
     * or dismissal clears the pending values.
     */
    private void requestWriteSettingsSound(int requestCode, final int trackNumber) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackNumber;
        String      message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.Tortera.malay"));
                        startActivityForResult(intent, 50);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }

        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionTrack = -1;
            }

        };
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Below API level M, writing system settings needs no runtime grant, so this reports true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Setting a sound also needs the storage write permission. Without it, a rationale dialog or a
     * direct request follows and onRequestPermissionsResult finishes the job; with it, the sound
     * is set now and the pending values are cleared.
     */
    private void setSoundWithPermission(int requestCode, final int trackNumber) {
        pendingPermissionRequest = requestCode;
        pendingPermissionTrack = trackNumber;
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)){
                String      message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio496240.this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingPermissionRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }

                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionRequest = -1;
                        pendingPermissionTrack = -1;
                    }

                };
                showConfirmDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
                // pendingPermissionRequest & pendingPermissionTrack will be reset when result is reported in onRequestPermissionsResult()
            }
        } else {
            switch (requestCode) {
                case 1:
                    setTrackAsSound(trackNumber, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setTrackAsSound(trackNumber, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setTrackAsSound(trackNumber, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE reports
        // none.
        if (tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            return true;
        }
        return false;
    }

    /**
     * Example: a load started in onCreate runs before the menu exists, so refreshItem is null and
     * the flag is set; onCreateOptionsMenu then calls this again with the item, the spinner
     * appears and the flag clears.
     */
    private void startRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
        }
        startProgressWhenReady = refreshItem == null;
    }

    private void stopRefreshAnimation() {
        // Removing the action view brings back the normal refresh icon, and clearing the flag
        // keeps a later menu build from restarting the spinner.
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Selects the row locally. When both the adapter item and the service exist, it gives the
     * service this playlist and sends a play request for that index. Clearing trackTitleView makes
     * updatePlayerControls take the title from the service, and with no binding yet the play
     * intent is also used to bind.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        PlaylistAdapter adapter = (PlaylistAdapter)trackList.getAdapter();
        AudioItem audioItem = adapter != null? adapter.getItem(index): null;
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.trackIndex = 0;
            audioService.setAutoStart(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", index);
            startService(intent);
            trackTitleView = null;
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
     * cancelled first. activity is set before execute(), as CacheSyncTask requires.
     */
    private void startCacheSync() {
        if (cacheBound && playlist != null) {
            if (cacheTask != null) {
                cacheTask.cancel(true);
            }
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    private void stopBlinking() {
        // The label must have been found once; it is left visible whatever phase the blink was in.
        if (blinkTimer != null && currentTimeView != null) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private boolean isPlayingPlaylist() {
        // True whenever the service holds an equivalent playlist, whether or not it is playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause shows; pause shows only when showTransport is true and the
     * service holds this playlist.
     */
    private void updatePlayPauseButtons(boolean showTransport) {
        boolean showPauseButton = showTransport && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPauseButton? View.GONE: View.VISIBLE);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPauseButton? View.VISIBLE: View.GONE);
        }
    }

    private void updatePlayerControls() {
        // Redraws the whole control strip from the service. The seek bar is looked up on each
        // call, and without it nothing happens.
        int pos;
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        // Idle state when the service is absent or holds another list: disabled bar, 0:00 times,
        // no_track title, no blink, and the rows redrawn.
        if (audioService == null || !isPlayingPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopBlinking();
            RecyclerView.Adapter adapter = trackList.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }
        seekBar.setEnabled(true);
        if (audioService.hasTrack()) {
            // The bar's range is the track duration, in the same units that getPosition and seekTo
            // use.
            seekBar.setMax(audioService.getDuration());
            // The title is replaced only when the view was never looked up or was just dropped by
            // playTrackAt or onStop, or when it shows no_track, so a message set by a broadcast
            // stays.
            if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }
            pos = audioService.getPosition();
            if (pos != -1) {
                seekBar.setProgress(pos);
                setCurrentTime(TimeFormatter.format(pos));
            } else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            // A duration of -1 shows 0:00.
            pos = audioService.getDuration();
            if (pos != -1) {
                setTotalTime(TimeFormatter.format(pos));
            } else {
                setTotalTime("0:00");
            }
            // Starts the progress loop while playing.
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }
        // Only user drags seek, and only while the service still holds this playlist; the label
        // follows the drag either way while a service is bound.
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int position, boolean fromUser) {
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            audioService.seekTo(position);
                        }
                        setCurrentTime(TimeFormatter.format(position));
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }

        });
        // The buttons follow the service's playing state.
        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * SHUFFLE keeps the current drawable and takes the primary tint; any other mode resets the
     * shuffle icon in the secondary tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageButton shuffleIndicatorImageButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicatorImageButton == null) {
            return;
        }
        switch (shuffleMode) {

            case SEQUENTIAL:
                shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorImageButton.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;

            case SHUFFLE:
                shuffleIndicatorImageButton.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
                break;

            default:
                shuffleIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicatorImageButton.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;

        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the
     * primary tint; OFF and any other mode show the plain icon in the secondary tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicatorImageButton = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicatorImageButton == null) {
            return;
        }
        switch (repeatMode) {

            case OFF:
                repeatIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImageButton.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ONE_TRACK:
                repeatIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                repeatIndicatorImageButton.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            case ALL_TRACKS:
                repeatIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImageButton.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                repeatIndicatorImageButton.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
                break;
            default:
                repeatIndicatorImageButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicatorImageButton.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
                break;

        }
    }

    private void showToast(String message) {
        // Null or empty messages show nothing.
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * -1 takes the primary tint from the toolbar theme's primary text color, keeping the previous
     * tint when the theme attribute does not resolve; any other value is used as given. The
     * secondary tint starts as the primary and comes from the theme's secondary text color when
     * the theme resolves. Play, pause, prev, next and the text labels take the primary tint, the
     * shuffle and repeat buttons the secondary.
     */
    private void applyThemeColors(int primaryColor) {
        if (primaryColor == -1) {
            int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                primaryIconTint = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeResId));
            }
        } else {
            primaryIconTint = primaryColor;
        }
        secondaryIconTint = primaryIconTint;
        int themeId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            secondaryIconTint = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeId), primaryIconTint);
        }
        ImageView playImage = (ImageView)findViewById(R.id.play);
        if (playImage != null) {
            playImage.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView)findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitleTextView = (TextView) findViewById(R.id.track_title);
        if (trackTitleTextView != null) {
            trackTitleTextView.setTextColor(primaryIconTint);
        }
        TextView timeTextView = (TextView) findViewById(R.id.time_current);
        if (timeTextView != null) {
            timeTextView.setTextColor(primaryIconTint);
        }
        ImageView prevImage = (ImageView)findViewById(R.id.prev);
        if (prevImage != null) {
            prevImage.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextImage = (ImageView)findViewById(R.id.next);
        if (nextImage != null) {
            nextImage.setColorFilter(primaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleImage = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleImage != null) {
            shuffleImage.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatImage = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatImage != null) {
            repeatImage.setColorFilter(secondaryIconTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeTextView = (TextView) findViewById(R.id.time_total);
        if (totalTimeTextView != null) {
            totalTimeTextView.setTextColor(primaryIconTint);
        }
    }

    /**
     * Supplies the audio_main layout, which holds the music_controls stub and the recycler that
     * onCreate looks up.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * This is true only for a non-null URL that differs from lastBadHtml; null always gives false.
     */
    private boolean isNewHtml(String musicUrl) {
        if (musicUrl != null) {
            return !musicUrl.equals(lastBadHtml);
        }
        return  false;
    }

    private void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        // The loader and the pending item are cleared at once, in the calling thread; the dialog
        // swap is posted to the UI handler.
        trackInfoLoaderTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {

                @Override
                public void run() {
                    removeDialog(3);
                    String      shoutcast;
                    // Empty metadata is recognised by reference to StreamMetadata.empty(); it
                    // gives the plain title and no stream section.
                    if (metadata == null || metadata == StreamMetadata.empty()) {
                        trackInfoTitle = item.title;
                        shoutcast = "";
                    } else {
                        String  newLine = System.getProperty("line.separator");
                        // For example, title "Song" with metadata title "128k" gives "Song",
                        // a blank line, then "128k".
                        trackInfoTitle = metadata.getTitle().length() > 0? item.title + newLine + newLine + metadata.getTitle(): item.title;
                        // This produces five lines (online state, current and total listeners,
                        // peak, max and bitrate), joined with the platform line separator.
                        // A file's tags carry no stream figures, so a file gets none of them.
                        shoutcast = !item.type.isLiveStream()? "": getString(metadata.status != 0? R.string.metadata_status_online: R.string.metadata_status_offline)
                                + newLine
                                + getString(R.string.metadata_current_listeners, Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners))
                                + newLine
                                + getString(R.string.metadata_peak_listeners, Integer.valueOf(metadata.peakListeners))
                                + newLine
                                + getString(R.string.metadata_max_listeners, Integer.valueOf(metadata.maxListeners))
                                + newLine
                                + getString(R.string.metadata_bitrate, Integer.valueOf(metadata.bitrate));
                    }
                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are set empty, so their sections stay hidden in
                    // dialog 2.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Fresh info starts scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(item.uri);
                }

            });
        }
    }

    // The steps the small track-info classes (Audio496240TrackDataListener,
    // Audio496240TrackInfoLoadedCallback, Audio496240TrackInfoFallback) take: showTrackInfo itself, and
    // the three things it does besides, clearing the loader, clearing the pending item and
    // resetting the scroll. onPrepareDialog fills the labels when dialog 2 shows.
    static void showTrackInfo(Audio496240 audio, AudioItem item, StreamMetadata metadata) {
        audio.showTrackInfo(item, metadata);
    }

    static void clearTrackInfoTask(Audio496240 audio) {
        audio.trackInfoLoaderTask = null;
    }

    static void clearPendingTrackItem(Audio496240 audio) {
        audio.pendingTrackItem = null;
    }

    static void resetTrackInfoScroll(Audio496240 audio) {
        audio.trackInfoScrollY = 0;
    }

}
