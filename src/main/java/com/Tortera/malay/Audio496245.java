/*
 * Shows one audio playlist as a RecyclerView list with play, pause, seek, previous, next, shuffle
 * and repeat controls, and lets a track be played, downloaded, shared, inspected or set as a
 * ringtone, notification or alarm sound. Playback runs in AudioService and downloads in
 * AudioCacheService, both bound in onStart and unbound in onStop, and the player reports back
 * through local broadcasts handled by AudioServiceReceiver. The list is built straight from
 * resource arrays, or, when expandable, comes from the Audio496245_PlaylistManager service, whose
 * result broadcasts PlaylistManagerReceiver turns into a new playlist field that is also handed to
 * the player. Shuffle and repeat choices persist in a named preferences file, list position and
 * playback state in the activity's own preferences, and dialog and status state in the instance
 * Bundle. CacheSyncTask reconciles each track's cache record with the files on storage and with
 * the player's state.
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
 * The activity is its own click listener for the transport controls and receives row clicks and
 * context-menu requests from PlaylistAdapter, so every user action on a track or control ends up
 * in one of this class's handler methods.
 */
public class Audio496245 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

	// Saved state and preference keys
	private static final String AUTOPLAY_TRACK = "AutoPlayTrack";
	/**
	 * AUTOPLAY_TRACK is read only as an intent extra. LIST_INDEX, PLAYER_STATE and CURRENT_TRACK
	 * go to getPreferences, REPEAT_MODE and PLAYLIST_MODE go to the named file from
	 * getActivityPreferences, and the remaining keys live only in the instance-state Bundle.
	 */
	private static final String SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String LIST_INDEX = "listIndex";
	private static final String PLAYER_STATE = "playerState";
	private static final String CURRENT_TRACK = "currentTrack";
	/**
	 * Both modes are stored as enum names and read back with valueOf, so renaming a RepeatMode or
	 * ShuffleMode constant makes an old stored value throw when read.
	 */
	private static final String REPEAT_MODE = "REPEAT_MODE";
	private static final String PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String LAST_BAD_7HTML = "LastBad7Html";
	private static final String STATUS_TEXT = "StatusText";
	private static final String NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_TITLE = "TrackInfoTitle";
	private static final String TRACK_INFO_ARTIST = "TrackInfoArtist";
	private static final String TRACK_INFO_ALBUM = "TrackInfoAlbum";
	private static final String TRACK_INFO_YEAR = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";

	// Dialog IDs
	private static final int DIALOG_TRACK_INFO_ID = 2;
	/**
	 * These ids go through showDialog, so onCreateDialog builds each dialog once and
	 * onPrepareDialog runs on every show; the getting-info dialog's prepare step is what starts
	 * the info task.
	 */
	private static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	
	// Request types for setting sounds
	private static final int REQUEST_TYPE_RINGTONE = 1;
	/**
	 * These values double as the permission request codes passed to requestPermissions and matched
	 * in onRequestPermissionsResult; setSoundWithPermission maps them onto the RingtoneManager
	 * TYPE_ constants that setTrackAs expects.
	 */
	private static final int REQUEST_TYPE_NOTIFICATION = 2;
	private static final int REQUEST_TYPE_ALARM = 3;
	
	/**
	 * -1 means not looked up yet. onCreate fills it once from AppInfo, and the share fallbacks
	 * read it.
	 */
	int appNameResId = -1;  // Used for sharing track
	
	/**
	 * Set only from onToolbarSwatchReady when it receives a real color, and then painted onto the
	 * music controls background.
	 */
	private int toolbarColor;  // Used to set music controls background

	// Values used when getting track info
	volatile String lastBadHtml;

	private static boolean flagEnabled = true;
	/**
	 * Static, so one checker is shared by every instance of this activity; isParentReachable is
	 * its only user here.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Local broadcasts from the player, ringtone and playlist services
	private LocalBroadcastManager broadcastManager;
	/**
	 * Each receiver is non-null only between its registration in onStart and its removal in
	 * onStop, and the null checks in onStart keep a receiver from being registered twice.
	 */
	private AudioServiceReceiver serviceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;

	/** The action to retry after getting permissions; -1 means none */
	private int pendingRequestType = -1;

	/** The item to retry after getting permissions; -1 means none */
	private int pendingTrackIndex = -1;

	// GUI colors
	private int activeColor = 0xDFFFFFFF;			// Color of playback buttons, and track title text
	/**
	 * Both start at the same value; applyColorTheme overwrites them from the toolbar theme or
	 * swatch, and the indicator updaters pick between them by mode.
	 */
	private int inactiveColor = 0xDFFFFFFF;		// Color of shuffle/repeat buttons (when inactive)

	// Cache handling
	private AudioCacheService cacheService;
	/**
	 * True from the cache connection's callback until onStop or a disconnect; startCacheSync does
	 * nothing while it is false.
	 */
	private boolean cacheBound;
	/**
	 * At most one sync pass is kept; startCacheSync cancels the old one before starting another
	 * and onStop cancels and drops it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * The Player Type we're using.  This is returned by PodcastPreferences.getPlayerType().
	 */
	private PlayerType playerType = PlayerType.STREAM;

	// Track whose info is being read, and the task reading it
	AudioItem pendingItem;
	/**
	 * Non-null while a metadata read is running; the progress dialog's cancel listener and
	 * onDestroy cancel it, and showTrackInfo clears it when the read reports back.
	 */
	TrackInfoTask infoTask;

	/** The index of the track to start automatically; -1 means none */
	private int autoPlayTrack = -1;

	private AudioCacheController cacheController;

	/**
	 * Stays -1 until onCreate reads the default display's rotation.
	 */
	private int displayRotation = -1;
	/**
	 * The track-info dialog's contents. showTrackInfo fills them, onPrepareDialog copies them into
	 * trackInfoView, and onSaveInstanceState and onCreate carry them across recreation.
	 */
	String trackTitle;
	String trackArtist;
	String trackAlbum;
	String trackYear;
	String trackShoutcast;
	String trackDescription;
	/**
	 * Vertical scroll of the info dialog's ScrollView, captured in onSaveInstanceState and
	 * reapplied by a posted scrollTo in onPrepareDialog.
	 */
	int trackInfoScrollY;
	private View trackInfoView;

	/**
	 * Decided in onCreate by Playlist.isExpandable; it selects loading through the playlist
	 * manager instead of building from resources, and it gates reloading in onRestart and saving
	 * in onStop.
	 */
	private boolean playlistExpandable;
	/**
	 * Mirrors the last text given to setTrackTitle, including error messages; several places
	 * compare it with the no_track string to decide whether newer text may replace it.
	 */
	private String statusText;
	private boolean autoPlayPending;
	private boolean retainingInstance;
	/**
	 * Controls whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists.
	 */
	private boolean needRefreshAction;

	private Playlist playlist;
	boolean showingTrackInfo;
	/**
	 * Remembers a spinner request made before the options menu existed; onCreateOptionsMenu
	 * honours it once refreshItem is found.
	 */
	private boolean startProgressWhenReady;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Null until the options menu is created with a refresh item, and null again when the menu
	 * drops that item.
	 */
	private MenuItem refreshItem;

	/** Our connection to the player service; null until connected */
	private AudioService playerService;

	// Views showing duration, position and title
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;  // Disappears instead of disabled when paused
	private Toast toast = null;

	private boolean canSetRingtone = false;
	private boolean canSetNotificationSound = false;
	private boolean canSetAlarmSound = false;
	private boolean canShare = false;
	private boolean showShareAction = false;
    private boolean serviceBound = false;	// True after we've been bound, until we're actually unbound
	private boolean serviceBinding = false;	// True after we've requested binding, until we're unbound

	// Blinking current time while paused
	private boolean blinkVisible = false;
	/**
	 * Created with no looper argument, so it posts to the thread that builds the activity;
	 * showTrackInfo and the info-dialog code use it to move work onto that thread or to run after
	 * the current callback returns.
	 */
	private final Handler handler = new Handler();
	/**
	 * Each run flips currentTimeView between visible and invisible and toggles blinkVisible, so
	 * repeated runs make the elapsed time blink while paused; stopTitleBlink stops the timer and
	 * forces the view visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(
			new Runnable() {
				public void run() {
					if (currentTimeView != null) {
						currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
						blinkVisible = !blinkVisible;
					}
				}
			}
	);

	/**
	 * Refreshes the seek bar and elapsed time from the player and reposts itself every 1000 ms
	 * only while the player is playing, so the loop ends on its own after pause or stop. A
	 * position of -1 from the player is shown as 0:00.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (playerService == null) { return; }
			if (seekBar != null) {
				// Update progress info and plan to update again
				int position = playerService.getPosition();
				if (position != -1) {
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				} else {
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (playerService.isPlaying()) {
					seekBar.postDelayed(progressRunnable, 1000);
				}
			}
		}
	};

	// Connection to the player service
	private ServiceConnection playerConnection = new ServiceConnection() {
		// Runs each time the bind from onStart or playTrack completes. It stores the service,
		// refreshes the controls, reconciles which playlist the player holds, and then performs
		// any autoplay request from the launching intent.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Save reference to player service
			playerService = (AudioService )((ServiceBinder )binder).serviceRef.get();
			// serviceBound is set only once the connection exists. onStop unbinds whether or not
			// this has run.
			serviceBound = true;

			// Called before the playlist handoff, so the controls reflect whatever list the player
			// already had; the blink restarts if that list is ours and paused.
			updatePlaybackViews();
			if (playerService != null && isPlayingPlaylist() &&
					playerService.getState() == AudioService.PlaybackState.Paused) {
				if (blinker != null) { blinker.start(); }
			}

			// If list isn't already in player, put it there; if the player has the same list, use its copy
			if (playlist != null && playerService != null) {
				// An empty player gets our list with autostart off. If the player already holds
				// the same list, we adopt its object so both sides share one playlist and the
				// adapter is repointed to it. A different non-empty list in the player is left
				// alone.
				Playlist serviceList = playerService.getPlaylist();
				if (serviceList == null || serviceList.size() == 0) {
					playerService.setPlaylist(playlist);
					playerService.trackIndex = 0;
					playerService.setAutoStart(false);
				} else {
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						playerService.trackIndex = 0;
						playerService.setAutoStart(false);
						PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
						if (adapter != null) { adapter.setPlaylist(serviceList); }
					}
				}

				// autoPlayTrack comes from the launching intent's extra; it is played once and
				// reset to -1 so a later reconnection does not start it again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// Set repeat/shuffle indicators
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	// Connection to the cache service
	private ServiceConnection cacheConnection = new ServiceConnection() {
		// Picks the shared cache file, merges this activity's own cache file into it, and only
		// then starts a sync pass, so the pass reads the merged records.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {

			// Save reference to cache service
			cacheService = (AudioCacheService )((ServiceBinder )binder).serviceRef.get();
			cacheBound = true;

			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio496245_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			cacheController = null;
		}
	};

	/**
	 * Builds the share text for a track as "title (artist, album, year)" plus the address when
	 * showsUrl is true, falling back to the bare address when there is no title. Example: title
	 * "Song", no artist, album "B", year "1999" gives "Song (B, 1999)"; an empty title with
	 * address "x" gives "x". The label is always wrapped in the listening_to string.
	 */
	private String buildTrackLabel(AudioItem audioItem) {
		String label = "";
		if (audioItem != null) {
			// Title (Artist, Album, Year)
			String 	title = audioItem.title,
					artist = audioItem.artist,
					album = audioItem.album,
					year = audioItem.year;
			// Null and empty strings count the same, so a blank field never adds a stray comma or
			// empty parentheses.
			boolean hasArtist = (artist != null) && (artist.length() > 0),
						hasAlbum = (album != null) && (album.length() > 0),
						hasYear = (year != null) && (year.length() > 0);
			if (title != null && title.length() > 0) {
				label = title;
				if (hasArtist || hasAlbum || hasYear) {
					label += " (";
					// Tracks whether anything has been written inside the parentheses, so the ", "
					// separator appears only between two present fields.
					boolean didSomething = false;
					if (hasArtist) {
						label += artist;
						didSomething = true;
					}
					if (hasAlbum) {
						if (didSomething) { label += ", "; }
						label += album;
						didSomething = true;
					}
					if (hasYear) {
						if (didSomething) { label += ", "; }
						label += year;
					}
					label += ")";
				}

				// Append the track's address if it has one
				if (audioItem.showsUrl()) {
					if (label.length() > 0) { label += " "; }
					label += audioItem.uri;
				}
			} else {
				String url = audioItem.uri;
				if (url != null && url.length() > 0) {
					label = audioItem.uri;
				}
			}
		}

		// Return the format
		return getString(R.string.listening_to, label);
	}

	/**
	 * Maps a RingtoneManager type onto the name used in error toasts. Any other value throws, and
	 * setTrackAs, its only caller, passes only the three handled TYPE_ constants.
	 */
	private String getSoundTypeName(int type) {
		int sound;
		switch (type) {
			case RingtoneManager.TYPE_ALARM :
				sound = R.string.alarm_sound;
				break;

			case RingtoneManager.TYPE_RINGTONE :
				sound = R.string.ringtone;
				break;

			case RingtoneManager.TYPE_NOTIFICATION :
				sound = R.string.notification_sound;
				break;

			default :
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(sound);
	}

	/**
	 * Records the action and track first, because a permission request finishes asynchronously and
	 * onRequestPermissionsResult reads pendingTrackIndex. If storage write permission is already
	 * granted, the sound is set at once and the pending pair cleared; otherwise the request is
	 * made with the type as its request code, either directly or after a rationale dialog.
	 */
	private void setSoundWithPermission(int type, final int track) {
		// Set up to retry this command
		pendingRequestType = type;
		pendingTrackIndex = track;

		boolean gotPermission = true;

		// If we don't have external storage permissions, ask for those
		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

			// We have to get permissions first
			gotPermission = false;

			// Android reports true here after an earlier refusal, so the user first sees the
			// explanation; OK sends the real request and Cancel or dismissal clears the pending
			// pair.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain why, then ask
				showConfirmDialog(getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// The dialog passes one listener to both buttons, so this switch
								// separates them by which; any non-positive answer abandons the
								// pending action.
								switch (which) {
									case DialogInterface.BUTTON_POSITIVE :
										// Ask for the permission; the result retries the pending action
										ActivityCompat.requestPermissions(Audio496245.this,
												new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestType);
										break;

									case DialogInterface.BUTTON_NEGATIVE :
									default:
										pendingRequestType = -1;
										pendingTrackIndex = -1;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								// Clear the pending action on cancellation
								pendingRequestType = -1;
								pendingTrackIndex = -1;
							}
						}
				);
			} else {
				ActivityCompat.requestPermissions(this,
						new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type);
			}
		}

		// Reached only when permission was already held; a request still in flight leaves the
		// pending pair set for the result callback.
		if (gotPermission) {
			// We've got permission, so do it!
			switch (type) {
				case REQUEST_TYPE_RINGTONE :
					setTrackAs(track, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_TYPE_NOTIFICATION :
					setTrackAs(track, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_TYPE_ALARM :
					setTrackAs(track, RingtoneManager.TYPE_ALARM);
					break;

				default :
					// Do nothing (it's an invalid type)
			}

			// Return to null value; we're done!
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * A single Toast is reused and its text replaced, so quick successive mode changes update one
	 * message instead of queueing several; null or empty text shows nothing.
	 */
	private void showToast(String text) {
		if (text != null && text.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Before Android M the write-settings permission is granted at install time, so only M and
	 * later ask Settings.System.canWrite.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * A missing TelephonyManager is treated as having telephony; only an explicit PHONE_TYPE_NONE
	 * reports false, which hides the ringtone menu item and blocks setting a ringtone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony;
		TelephonyManager telephonyManager = (TelephonyManager )getSystemService(TELEPHONY_SERVICE);
		hasTelephony = telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		return hasTelephony;
	}

	/**
	 * Stores the pending action and asks the user to open the system write-settings screen for
	 * this package. That screen returns through onActivityResult with request code 50, which
	 * retries setSoundWithPermission so the storage permission is checked next.
	 */
	private void requestWriteSettingsPermission(final int type, final int track) {
		// Set for callback using these
		pendingRequestType = type;
		pendingTrackIndex = track;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE :
								// Open the system settings; the result retries the pending action
								Intent intent =
										new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
								intent.setData(Uri.parse("package:com.Tortera.malay"));
								startActivityForResult(intent, 50);
								break;

							case DialogInterface.BUTTON_NEGATIVE :
							default:
								pendingRequestType = -1;
								pendingTrackIndex = -1;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Clear the pending action on cancellation
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				}
		);
	}

	/**
	 * One listener handles both buttons and must switch on which; the cancel listener covers back
	 * and outside taps, which call neither button.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener clickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, clickListener)
				.setNegativeButton(android.R.string.cancel, clickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The playing flag is forced false unless the player holds this activity's playlist, so
	 * another list's playback shows the play button here. Exactly one of play and pause is visible
	 * at a time, and both buttons are looked up lazily.
	 */
	private void updatePlayPauseButtons(boolean playing) {
		playing = playing && isPlayingPlaylist();

		if (playButton == null) { playButton = (ImageButton )findViewById(R.id.play); }
		if (playButton != null) {
			if (playing) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) { pauseButton = (ImageButton )findViewById(R.id.pause); }
		if (pauseButton != null) {
			if (playing) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * The seek bar is looked up again on every call because onStop nulls the field. When the
	 * player holds our list the bar is enabled and synced to duration and position; otherwise
	 * every control is reset to its idle look and the list redrawn.
	 */
	private void updatePlaybackViews() {
		// Update SeekBar controls and track title for playing track
        seekBar = (SeekBar )findViewById(R.id.seekbar);
        if (seekBar != null) {
			if (playerService != null && isPlayingPlaylist()) {
				seekBar.setEnabled(true);
				if (playerService.hasTrack()) {
					seekBar.setMax(playerService.getDuration());
					// The now-playing text replaces the title only when no title view is cached,
					// no status is recorded, or the placeholder is shown, so an error or
					// receiver-set message is not overwritten.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(playerService.getNowPlayingText());
					}

					// Restart automatic updates
					int position = playerService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					int duration = playerService.getDuration();
					setTotalTimeText((duration != -1) ? TimeFormatter.format(duration) : "0:00");
					if (playerService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				// Only user drags seek, and only when the player holds our list; the elapsed time
				// still follows the thumb in either case.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser && playerService != null) {
							if (isPlayingPlaylist()) { playerService.seekTo(progress); }
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}
				});

				updatePlayPauseButtons(playerService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopTitleBlink();

				// The list is redrawn so rows stop reflecting a track this activity no longer
				// controls.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}
	}

	/**
	 * Needs both the timer and the view; the view is forced visible because the blink may have
	 * stopped in its invisible phase.
	 */
	private void stopTitleBlink() {
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setCurrentTimeText(String value) {
		if (currentTimeView == null) {
			currentTimeView = (TextView )findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(value);
		}
	}

	private void setTotalTimeText(String value) {
		if (totalTimeView == null) {
			totalTimeView = (TextView )findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(value);
		}
	}

	/**
	 * statusText is recorded even when the view cannot be found, so onSaveInstanceState still
	 * saves the latest message.
	 */
	private void setTrackTitle(String value) {
		statusText = value;
		if (trackTitleView == null) { trackTitleView = (TextView )findViewById(R.id.track_title); }
		if (trackTitleView != null) {
			trackTitleView.setText(value);
		}
	}

	/**
	 * Moves our playlist's cursor, takes the item from the adapter, and needs both that item and a
	 * player; then hands the list over with autostart off and sends the play action with
	 * TRACK_INDEX. With our list of 10 tracks and track 3, the service is started with index 3 of
	 * that list.
	 */
	private void playTrack(int track) {
		// Start playing track n
		if (playlist != null) { playlist.setCurrentIndex(track); }
		PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
		AudioItem audioItem = (adapter != null) ? adapter.getItem(track) : null;
		if (audioItem != null && playerService != null) {
			// Set playlist and index into service and tell it to play
			playerService.setPlaylist(playlist);
			playerService.trackIndex = 0;
			playerService.setAutoStart(false);

			Intent intent = new Intent(playerService.getPlayAction(), null,
					this, playerService.getClass());
			intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", track);
			startService(intent);
			// Clearing the cached title view makes updatePlaybackViews treat the title as missing
			// and fetch fresh now-playing text.
			trackTitleView = null;
			// Reached when playerService is still set from an earlier connection but onStop or a
			// disconnect cleared serviceBound; the view refresh then happens in onServiceConnected
			// instead.
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackViews();
		}
	}

	/**
	 * If the menu has not been built yet, the request is remembered and onCreateOptionsMenu starts
	 * the spinner once refreshItem exists.
	 */
	private void startRefreshSpinner() {
		startProgressWhenReady = (refreshItem == null);
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
		}
	}

	private void stopRefreshSpinner() {
		if (refreshItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Receiver to read and display playback status from service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the player holds this activity's playlist, so playback
		 * of another list never changes these controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingPlaylist()) { return; }

			if ("com.Tortera.malay.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.Tortera.malay.extra.STATE");
				intent.getIntExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
				// valueOf throws if the state extra is missing or names no PlaybackState constant.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
				switch (state) {
					case Preparing :
						if (playerService != null) { setTrackTitle(playerService.getNowPlayingText()); }
						updatePlayPauseButtons(true);
						stopTitleBlink();
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
						break;

					// The title is blanked on stop unless it already shows the no_track
					// placeholder, which then stays.
					case Stopped :
						if (seekBar == null) { seekBar = (SeekBar )findViewById(R.id.seekbar); }
						if (seekBar != null) { seekBar.setProgress(0); }
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopTitleBlink();
						if (statusText != null &&
								!statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					case Playing :
						updatePlaybackViews();
						updatePlayPauseButtons(true);
						stopTitleBlink();
						break;

					// Pause keeps the position and starts the blinking time; Playing and Preparing
					// stop it.
					case Paused :
						updatePlayPauseButtons(false);
						if (blinker != null) { blinker.start(); }
						break;

					default :
						// Do nothing
						break;
				}

				// Rows are redrawn after every state change so per-track state in the list matches
				// the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			} else if ("com.Tortera.malay.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.Tortera.malay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
			} else if ("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Empty text becomes the placeholder. Non-empty text arriving after the player
				// stopped is blanked, unless the title already shows the placeholder.
				String text = intent.getStringExtra("com.Tortera.malay.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else {
					// Ignore the text once playback has stopped
					if (playerService != null &&
							playerService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						text = "";
					}
				}
				setTrackTitle(text);
			} else if ("com.Tortera.malay.broadcast.TRACK_CHANGED".equals(action)) {
				// Do nothing
			} else if ("com.Tortera.malay.broadcast.ERROR".equals(action)) {
				// An error message becomes the title and statusText, so updatePlaybackViews will
				// not overwrite it with now-playing text.
				String errorMsg = intent.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE");
				if (errorMsg != null) {
					setTrackTitle(errorMsg);
				}
			}
		}
	}

	/**
	 * Receiver for caching status from the cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Nothing to do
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
	 * Receives the playlist manager's results: a loaded list is adopted and saved, a missing saved
	 * list triggers an expand, an expanded list is adopted and ends the spinner, and an expand
	 * error also ends the spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Just got playlist; save and show it, and hand it to the player if it's playing this list
				boolean isPlayingList = (playerService != null) &&
						(playerService.getPlaylist() == null ||
						playerService.getPlaylist().isSameAs(playlist));
				// The modes are read before the swap and copied onto the new list, so a reload
				// keeps the user's shuffle and repeat choice.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio496245_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// playlistLoaded runs before the view refresh, so the adapter receives a list
					// whose current index already follows the player's track.
					playlistLoaded(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// The loaded list is written back through the manager right after it is shown.
					savePlaylist();
					// The player gets the new list only if it was on this list or had no list. Its
					// trackIndex resets to 0.
					if (isPlayingList) {
						playerService.setPlaylist(playlist);
						playerService.trackIndex = 0;
					}

					// Update play/pause
					updatePlaybackViews();
					// After the swap, a paused player on this list gets the blinking time back,
					// since updatePlaybackViews does not start the blink.
					if (playerService != null && isPlayingPlaylist() &&
							playerService.getState() == AudioService.PlaybackState.Paused) {
						if (blinker != null) { blinker.start(); }
					}
				}
			} else if ("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist; generate one
				expandPlaylist();
			} else if ("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Expanded playlist; show it, and hand it to the player if it's playing this list
				boolean isPlayingList = (playerService != null) &&
						(playerService.getPlaylist() == null ||
						playerService.getPlaylist().isSameAs(playlist));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist newPlaylist = Audio496245_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					playlistLoaded(playlist);
					refreshPlaylistView();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (isPlayingList) {
						playerService.setPlaylist(playlist);
						playerService.trackIndex = 0;
					}
				}

				// Reset progress indicator
				stopRefreshSpinner();
			} else if ("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// No-op
			} else if ("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws if the status extra names no PlaylistStatus constant; only
					// ERROR_EXPANDING changes anything here.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_SAVING :
							break;

						case ERROR_LOADING :
							break;

						case ERROR_EXPANDING :
							// Reset progress indicator
							stopRefreshSpinner();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * The intent carries only the file name, so the list itself reaches the manager through the
	 * static setCurrentPlaylist before the service starts.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Tortera.malay.Audio496245.PlaylistManager.action.SAVE", null,
				this, Audio496245_PlaylistManager.class);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496245_playlist.json");
		Audio496245_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a cache sync pass once the cache service is bound and a list is shown. A pass still
	 * running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheBound && playlist != null) {
			if (cacheSyncTask != null) {
				// cancel(true) only requests a stop; the running pass checks isCancelled before
				// each track and onPostExecute skips the redraw once cancelled.
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task is not bound to this activity's fields by itself, so the reference must be
			// set before execute; doInBackground reads everything through it.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * The answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; onCreate passes one day
	 * (86,400,000 ms) normally and 0 when track info was being shown or read.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		// Read the saved playlist; the result comes back as a broadcast
		Intent intent = new Intent("com.Tortera.malay.Audio496245.PlaylistManager.action.LOAD", null,
				this, Audio496245_PlaylistManager.class);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496245_playlist.json");
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);
	}

	/**
	 * Seeds the manager with an empty list carrying this activity's id, modes and owner class, and
	 * passes the resource array ids it should expand from. The answer arrives as PLAYLIST_EXPANDED
	 * or ERROR, and the spinner started here is stopped by either.
	 */
	private void expandPlaylist() {
		// Tell the service to expand this playlist
		Intent intent = new Intent("com.Tortera.malay.Audio496245.PlaylistManager.action.EXPAND", null,
				getApplicationContext(), Audio496245_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		// Same id as the static list built in onCreate.
		builder.id = "Audio496245/playlist_931418_787860_496245";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Audio496245_PlaylistManager.setCurrentPlaylist(builder.build());
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID", R.array.Audio496245_track_files);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio496245_track_titles);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio496245_track_descriptions);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio496245_track_types);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496245_playlist.json");
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		startRefreshSpinner();
	}

	/**
	 * The adapter is created once and afterwards only repointed at the current list. A cache sync
	 * pass is restarted, the list scrolls to the index saved by savePlaybackState, and any pending
	 * autoplay runs if the player is free.
	 */
	private void refreshPlaylistView() {
		if (recyclerView == null) { return; }
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this,
					playlist, R.layout.audio_list_row_audio496245));

		} else {
			PlaylistAdapter adapter = (PlaylistAdapter )recyclerView.getAdapter();
			if (adapter != null) { adapter.setPlaylist(playlist); }
		}
		startCacheSync();

		// Scroll to the saved list position
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) { layoutManager.scrollToPosition(listIndex); }
		}

		// Start the requested track if the player isn't busy with this list
		if (playlist != null && playerService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
				// && binds tighter than ||, so this plays when the player is stopped, or when it
				// is paused on another list; a player that is playing, or paused on this same
				// list, is not interrupted.
				if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(playerService.getPlaylist());
				if (playerService.isStopped() || playerService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				// Nothing was pending, so the autoplay flag is left as it is.
				return;
			}

			// Autoplay no longer pending
			autoPlayPending = false;
		}
	}

	/**
	 * Hands a freshly loaded list to the player while keeping its place. If the player holds an
	 * unrelated list, nothing is handed over. Otherwise, unless the player's list equals the
	 * playlist field, the new list's current index is set to the player's current track, found by
	 * item first and then by address; then the player's state is copied and the list installed.
	 */
	private void playlistLoaded(Playlist newPlaylist) {
		// Keep the player's current track and state when it's playing the same list
		if (playerService != null && newPlaylist != null) {
			Playlist serviceList = playerService.getPlaylist();
			if (serviceList != null) {
				Playlist.resetDuplicateUrlCount();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSameAs(newPlaylist)) {
						return;
					}
					// The player's own index is trusted only when the item at that index matches
					// the player's current item; otherwise the item is searched for in the new
					// list.
					int index = serviceList.getCurrentIndex();
					if (index == -1 || !AudioItem.areSame(serviceList.getItem(index), playerService.getCurrentItem())) {
						AudioItem current = playerService.getCurrentItem();
						if (current != null) {
							index = newPlaylist.indexOf(current);
							if (index == -1) {
								index = newPlaylist.indexOf(current.uri);
							}
						} else {
							index = -1;
						}
					}
					// An index of -1 or one past the new list's end leaves the new list's current
					// index untouched.
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				newPlaylist.playbackState = playerService.getState();
			}
			// With no list in the player yet, the new list is installed directly without copying
			// any playback state.
			playerService.setPlaylist(newPlaylist);
			playerService.trackIndex = 0;
		}
	}

	/** Returns SharedPreferences in private mode for this activity */
	private SharedPreferences getActivityPreferences() {
		return getSharedPreferences("com.Tortera.malay.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * The stored default is OFF and valueOf never returns null, so the fallbacks to the playlist,
	 * the player or OFF run only when no preferences object is returned. An unknown stored name
	 * makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		// Read the mode from preferences; fall back to the playlist's or the service's
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			String s = preferences.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(s);
		}
		if (repeatMode == null) {
			if (playlist != null) {
				repeatMode = playlist.repeatMode;
			} else if (playerService != null) {
				repeatMode = playerService.getRepeatMode();
			} else {
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}

		return repeatMode;
	}

	/**
	 * Same lookup as getRepeatMode with SEQUENTIAL as the default; the fallbacks run only when no
	 * preferences object is returned.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;

		// Read the mode from preferences; fall back to the playlist's or the service's
		SharedPreferences preferences = getActivityPreferences();
		if (preferences != null) {
			String s = preferences.getString(PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(s);
		}
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffleMode = playlist.shuffleMode;
			} else if (playerService != null) {
				shuffleMode = playerService.getShuffleMode();
			} else {
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return shuffleMode;
	}

	/**
	 * SHUFFLE only recolors with activeColor and keeps the current drawable; every other mode
	 * restores the shuffle icon with inactiveColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode playlistMode) {
		ImageButton indicator = (ImageButton )findViewById(R.id.indicator_shuffle);
		if (indicator != null) {
			switch (playlistMode) {
				case SEQUENTIAL:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * ONE_TRACK switches to the repeat-one drawable; OFF and unknown modes use inactiveColor, the
	 * repeating modes activeColor.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode playlistMode) {
		ImageView indicator = (ImageView )findViewById(R.id.indicator_repeat);
		if (indicator != null) {
			switch (playlistMode) {
				case OFF:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					indicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
					break;

				default :
					indicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					indicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * Applies the mode to our list and to the player's list. Our list is shuffled when shuffle
	 * turns on; the player's list is reshuffled only when hasSameTracks says it differs from ours
	 * or we have no list, so a list both sides share is not shuffled twice. The choice is then
	 * committed to preferences.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		// Save in our playlist and in the service's
		Playlist servicesList = (playerService != null) ? playerService.getPlaylist() : null;
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		if (servicesList != null) {
			servicesList.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist != null ? !servicesList.hasSameTracks(playlist) : true)) {
					servicesList.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MODE, shuffleMode.name());
				// commit writes synchronously, so the choice is stored before the toast appears
				// and before the next getShuffleMode read.
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Unlike shuffle, repeat goes through the player's setRepeatMode rather than editing its list
	 * directly.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		// Set in service
		if (playerService != null) { playerService.setRepeatMode(repeatMode); }

		// Set in our playlist
		if (playlist != null) { playlist.repeatMode = repeatMode; }

		// Update indicator
		updateRepeatIndicator(repeatMode);

		// Update shared preferences
		SharedPreferences prefs = getActivityPreferences();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Stores the first fully visible row, using 0 when none is fully visible, plus the playlist's
	 * state and current index; refreshPlaylistView scrolls back to that row.
	 */
	private void savePlaybackState() {
		if (layoutManager != null) {
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) { listIndex = 0; }

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, listIndex);
					if (playlist != null) {
						// playlist.playbackState must be non-null here because name() is called on
						// it.
						editor.putString(PLAYER_STATE, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * The common gate for the controls and receivers: true only when the player exists and holds a
	 * list isSameAs ours.
	 */
	private boolean isPlayingPlaylist() {
		return playerService != null &&
				playlist != null &&
				playlist.isSameAs(playerService.getPlaylist());
	}

	/** True when the cache service knows the file and it exists on storage */
	private boolean isCachedFilePresent(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0 &&
				new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Returns false so the base activity leaves window coloring alone.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	/**
	 * Applies the passed menu color to our GUI controls
	 * @param menuColor The color to use for the controls, or -1 to take it from the toolbar theme
	 */
	private void applyColorTheme(int menuColor) {
		// Control buttons use the menu color; shuffle/repeat use a color derived from the toolbar theme
		if (menuColor == -1) {
			int playerTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (playerTheme != 0) {
				menuColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, playerTheme));
				activeColor = menuColor;
			}
		} else {
			activeColor = menuColor;
		}
		// The inactive color starts as the active one and is replaced by the theme's secondary
		// text color, derived from activeColor, whenever the toolbar theme resolves.
		inactiveColor = activeColor;
		int playerTheme = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (playerTheme != 0) {
			inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, playerTheme), activeColor);
		}
		// Transport buttons and time texts take activeColor; the shuffle and repeat indicators
		// start with inactiveColor, and their update methods recolor them by mode later.
		ImageView image = (ImageView )findViewById(R.id.play);
		if (image != null) { image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
		image = (ImageView )findViewById(R.id.pause);
		if (image != null) { image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

		TextView textView = (TextView )findViewById(R.id.track_title);
		if (textView != null) { textView.setTextColor(activeColor); }
		textView = (TextView )findViewById(R.id.time_current);
		if (textView != null) { textView.setTextColor(activeColor); }

		image = (ImageView )findViewById(R.id.prev);
		if (image != null) { image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }
		image = (ImageView )findViewById(R.id.next);
		if (image != null) { image.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN); }

		image = (ImageView )findViewById(R.id.indicator_shuffle);
		if (image != null) { image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
		image = (ImageView )findViewById(R.id.indicator_repeat);
		if (image != null) { image.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN); }
		textView = (TextView )findViewById(R.id.time_total);
		if (textView != null) { textView.setTextColor(activeColor); }
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio496245_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() { return false; }

	@Override
	protected boolean isParentReachable() {
		// Checked through the shared static checker with the "material" key.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * Always yields "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If we get back from Settings, handle setting permissions
		switch (requestCode) {
			// Request code 50 is the one requestWriteSettingsPermission starts the settings screen
			// with. If the user granted access and an action is pending, it is retried, which
			// checks the storage permission next; otherwise the pending pair is cleared.
			case 50 :
				if (canWriteSettings()) {
					if (pendingRequestType != -1 && pendingTrackIndex != -1) {
						setSoundWithPermission(pendingRequestType, pendingTrackIndex);
					}
				} else {
					// If they skip setting permissions, clear pending data
					pendingRequestType = -1;
					pendingTrackIndex = -1;
				}
				break;

			default :
				// Do nothing
		}
		// The superclass sees every result, including code 50.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Dispatches the music control buttons by view id; actions that need the player do nothing
	 * while it is not connected.
	 */
	@Override
	public void onClick(View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (playerService != null) {
					// Tell the service what list to play
					playerService.setPlaylist(playlist);
					playerService.trackIndex = 0;
					Intent intent = new Intent(playerService.getPlayAction(), null,
							this, playerService.getClass());
					intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX",
							(playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
					startService(intent);

					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (playerService != null) {
					startService(new Intent(playerService.getPauseAction(),
							null, this, playerService.getClass()));
				}
			} else if (id == R.id.stop) {
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(),
							null, this, playerService.getClass()));
				}
			} else if (id == R.id.prev) {
				// While the player holds our list, previous and next are sent to it; otherwise
				// only our playlist's cursor moves and the rows redraw, with no playback started.
				if (isPlayingPlaylist()) {
					startService(new Intent(playerService.getPrevAction(),
							null, this, playerService.getClass()));
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				if (isPlayingPlaylist()) {
					startService(new Intent(playerService.getNextAction(),
							null, this, playerService.getClass()));
				} else {
					if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// Toggles between the two shuffle modes, taking the current one from preferences.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
							getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
							getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Click cycles from off to one track, to all tracks, and back to off
				Playlist.RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
					case OFF : {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
								getString(R.string.repeating_current_song));
						break;
					}

					case ONE_TRACK : {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
								getString(R.string.repeating_all_songs));
						break;
					}

					case ALL_TRACKS : {
						setRepeatMode(Playlist.RepeatMode.OFF,
								getString(R.string.repeat_is_off));
						break;
					}

					default :
						break;
				}
			}
		}
	}

	/**
	 * Sets up the controls and list, restores Bundle state, reads the autoplay request, then
	 * either asks the playlist manager for the list or builds it from resources. The player and
	 * cache bindings happen later in onStart, so the playlist and the player meet in
	 * onServiceConnected or in the receiver, whichever runs last.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Set up to listen for local broadcasts
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio496245_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub )findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// View.NO_ID means the inflated root keeps the id from its own layout instead of
			// taking a new one.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Listen for clicks on the playback controls
		if (playButton == null) { playButton = (ImageButton )findViewById(R.id.play); }
		if (playButton != null) { playButton.setOnClickListener(this); }
		if (pauseButton == null) { pauseButton = (ImageButton )findViewById(R.id.pause); }
		if (pauseButton != null) { pauseButton.setOnClickListener(this); }
		ImageButton button = (ImageButton )findViewById(R.id.prev);
		if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton )findViewById(R.id.next);
		if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton )findViewById(R.id.indicator_shuffle);
		if (button != null) { button.setOnClickListener(this); }
		button = (ImageButton )findViewById(R.id.indicator_repeat);
		if (button != null) { button.setOnClickListener(this); }

		// Setup to display the playlist
		recyclerView = (RecyclerView )findViewById(R.id.recycler);
        // The RecyclerView is required: it is used here without a null check and by many handlers
        // later.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getAppNameResId(this);
		}

		// Restore state
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
			lastBadHtml = savedInstanceState.getString(LAST_BAD_7HTML);
			pendingItem = (AudioItem )savedInstanceState.getParcelable(GETTING_TRACK_INFO);
			trackTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
			trackAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
			trackArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
			trackYear = savedInstanceState.getString(TRACK_INFO_YEAR);
			trackShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
			trackDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT);
			if (statusText != null) { setTrackTitle(statusText); }
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
		}

		// Check if we're starting on a particular track
		Intent intent = this.getIntent();
		// The autoplay extra is honoured only on a fresh start, so recreation after rotation does
		// not restart the track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra(AUTOPLAY_TRACK, -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// Load the playlist unless the playlist manager is still working on it
		if (!Audio496245_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio496245_track_types, R.array.Audio496245_track_files);
			if (playlistExpandable) {
				// Read previous tracks from file and set to check for updates
				needRefreshAction = true;
				// One day normally; 0 when the track info dialog was showing or a track-info read
				// was pending before recreation.
				long maxAge = (!showingTrackInfo && (pendingItem == null)) ? DateUtils.DAY_IN_MILLIS : 0;
				loadPlaylist(maxAge);
			} else {
				// Build the static list from resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio496245/playlist_931418_787860_496245";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						R.array.Audio496245_track_files,
						R.array.Audio496245_track_titles,
						R.array.Audio496245_track_descriptions,
						R.array.Audio496245_track_types);
				resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshPlaylistView();
			}
		} else {
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio496245_track_types, R.array.Audio496245_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio496245_PlaylistManager.isExpanding(this)) {
				startRefreshSpinner();
			}
		}

		// Use the media volume control
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Add content ads
		AdHelper.loadContentAd(this, (LinearLayout )findViewById(R.id.contentAdLayout));

		// Save display orientation
		Display display = ((WindowManager )getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) { displayRotation = display.getRotation(); }

		// Color the music controls from the toolbar theme
		// -1 asks applyColorTheme to use the toolbar theme. onToolbarSwatchReady applies the
		// swatch color later.
		applyColorTheme(-1);
	}

	/**
	 * Context-menu handler. The item id carries the track index and the group id selects the
	 * action; onCreateTrackContextMenu adds groups 1 to 4 and 6. An id of -1 is left to the superclass.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int groupId = item.getGroupId();
		int track = item.getItemId();

		if (track == -1) {
			return super.onContextItemSelected(item);
		}

		switch (groupId) {
			case 6 : {
				// Track info
				if (playlist != null) {
					// Group 6 only records the item and shows the progress dialog; onPrepareDialog
					// for that dialog starts the actual metadata read.
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						audioItem.type.isLiveStream();
						pendingItem = audioItem;
						showDialog(DIALOG_GETTING_TRACK_INFO_ID);
					}
				}
				break;
			}

			// Each sound action runs only if enabled; without write-settings access the settings
			// request comes first and its result retries through setSoundWithPermission.
			case 1 :
				if (canSetRingtone) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_TYPE_RINGTONE, track);
					} else {
						requestWriteSettingsPermission(REQUEST_TYPE_RINGTONE, track);
					}
				}
				break;

			case 2 :
				if (canSetNotificationSound) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_TYPE_NOTIFICATION, track);
					} else {
						requestWriteSettingsPermission(REQUEST_TYPE_NOTIFICATION, track);
					}
				}
				break;

			case 3 :
				if (canSetAlarmSound) {
					if (canWriteSettings()) {
						setSoundWithPermission(REQUEST_TYPE_ALARM, track);
					} else {
						requestWriteSettingsPermission(REQUEST_TYPE_ALARM, track);
					}
				}
				break;

			// Shares the track label as plain text through the system chooser; a missing item
			// shows a toast that tells a missing list from a missing item.
			case 4 : {
				if (canShare) {
					AudioItem audioItem = (playlist != null) ?
							playlist.getItem(track) : null;
					Intent intent = null;
					if (audioItem != null) {
						String label = buildTrackLabel(audioItem);

						// Use the "Share" system to send the track to someone else
						if (label.length() == 0) {
							label = getString(R.string.listening_to,
									AppInfo.getAppName(this, appNameResId));
						}
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, label);
					} else {
						final int errorMessage = (playlist != null) ?
								R.string.error_could_not_get_selected_item :
								R.string.error_no_playlist;
						Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			}

			case 11 : {
				// Download the track, then play it
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets a fresh code from UniqueIds.next(), so
						// neither reuses an existing PendingIntent registered with the same code.
						int requestCode = UniqueIds.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.Tortera.malay.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", track);
						playIntent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_MANAGER_PREFIX",
								Audio496245_PlaylistManager.getActionPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.Tortera.malay.extra.TITLE", title);
						}
						Intent loadIntent = Audio496245_PlaylistManager.createLoadIntent(this,
								"Audio496245_playlist.json");
						playIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
						PendingIntent service = PendingIntent.getService(this, requestCode, playIntent, 0);
						// Without a pending play intent the download is not started at all.
						if (service == null) {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
							return true;
						}
						// When the cache service is bound, it is called directly; otherwise the
						// same request goes out as a start intent to AudioCacheService.
						if (cacheService != null) {
							cacheService.startDownload(audioItem.uri, false, true, service);
						} else {
							Intent intent = new Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Tortera.malay.extra.AUTOPLAY", true);
							intent.putExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT", service);
							startService(intent);
						}
						getEventName();
						getActivityTitleForAnalytics();
					}
				}
				break;
			}

			case 12 : {
				// Add this item to the download queue
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					// Only downloadable, non-live items are queued; the same rule applies to
					// download-and-play.
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(audioItem.uri);
						} else {
							Intent intent = new Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
							intent.putExtra("com.Tortera.malay.extra.AUTOPLAY", false);
							startService(intent);
						}
					}
				}
				break;
			}

			case 13 : {
				// Remove this item from the download queue
				if (playlist != null && cacheService != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						cacheService.cancelDownload(audioItem.uri);
					}
				}
				break;
			}

			case 14 :
			case 15 :
				playTrack(track);
				getEventName();
				getActivityTitleForAnalytics();
				break;

			case 16 : {
				// Pause and stop act only on the track the player is currently on in this same
				// list, so a menu opened on another row does nothing.
				if (playerService != null && playlist != null &&
						playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					playerService.trackIndex = 0;
					playerService.setAutoStart(false);
					Intent intent = new Intent(playerService.getPauseAction(),
							null, this, playerService.getClass());
					startService(intent);
				}
				break;
			}

			case 17 : {
				if (playerService != null && playlist != null &&
						playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(track)) {
					playerService.trackIndex = 0;
					playerService.setAutoStart(false);
					Intent intent = new Intent(playerService.getStopAction(),
							null, this, playerService.getClass());
					startService(intent);
				}
				break;
			}

			case 18 : {
				// Rewind the track to its start
				if (playerService != null && playlist != null) {
					boolean changed = false;
					if (playlist.isSameAs(playerService.getPlaylist()) && playlist.isCurrentIndex(track)) {
						playerService.trackIndex = 0;
						playerService.setAutoStart(false);
						playerService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(track), 0);
						}
						changed = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(track), 0);
						changed = true;
					}
					if (changed) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) { adapter.notifyDataSetChanged(); }
					}
				}
				break;
			}

			case 19 : {
				// Delete the downloaded file
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(track);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.uri);
						} else {
							Intent intent = new Intent("com.Tortera.malay.AudioCache.action.DELETE",
									null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
							startService(intent);
						}
					}
				}
				break;
			}

			// Unknown groups go to the superclass; every handled group returns true even when its
			// guard did nothing.
			default :
				return super.onContextItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case DIALOG_TRACK_INFO_ID : {
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			}

			case DIALOG_GETTING_TRACK_INFO_ID : {
				ProgressDialog progressDialog = new ProgressDialog(this);
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling while a read runs stops the task, forgets the item, and
						// removes the dialog so the next showDialog builds a fresh one.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							pendingItem = null;
							Audio496245.this.removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				return progressDialog;
			}

			default :
				return super.onCreateDialog(id);
		}
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case DIALOG_TRACK_INFO_ID : {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView )trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						textView.setText((trackTitle != null && trackTitle.length() > 0) ?
								trackTitle : getString(R.string.track_has_no_title));
					}
					View view = trackInfoView.findViewById(R.id.artist_heading);
					View divider = trackInfoView.findViewById(R.id.artist_line);
					textView = (TextView )trackInfoView.findViewById(R.id.artist_text);
					if (trackArtist != null && trackArtist.length() > 0) {
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (divider != null) { divider.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackArtist);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) { view.setVisibility(View.GONE); }
						if (divider != null) { divider.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					view = trackInfoView.findViewById(R.id.album_heading);
					divider = trackInfoView.findViewById(R.id.album_line);
					textView = (TextView )trackInfoView.findViewById(R.id.album_text);
					if (trackAlbum != null && trackAlbum.length() > 0) {
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (divider != null) { divider.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackAlbum);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) { view.setVisibility(View.GONE); }
						if (divider != null) { divider.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					view = trackInfoView.findViewById(R.id.year_heading);
					divider = trackInfoView.findViewById(R.id.year_line);
					textView = (TextView )trackInfoView.findViewById(R.id.year_text);
					if (trackYear != null && trackYear.length() > 0) {
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (divider != null) { divider.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackYear);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) { view.setVisibility(View.GONE); }
						if (divider != null) { divider.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					view = trackInfoView.findViewById(R.id.shoutcast_heading);
					divider = trackInfoView.findViewById(R.id.shoutcast_line);
					textView = (TextView )trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackShoutcast != null && trackShoutcast.length() > 0) {
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (divider != null) { divider.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackShoutcast);
							textView.setVisibility(View.VISIBLE);
						}
					} else {
						if (view != null) { view.setVisibility(View.GONE); }
						if (divider != null) { divider.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
					view = trackInfoView.findViewById(R.id.description_heading);
					divider = trackInfoView.findViewById(R.id.description_line);
					textView = (TextView )trackInfoView.findViewById(R.id.description_text);
					if (trackDescription != null && trackDescription.length() > 0) {
						if (view != null) { view.setVisibility(View.VISIBLE); }
						if (divider != null) { divider.setVisibility(View.VISIBLE); }
						if (textView != null) {
							textView.setText(trackDescription);
							textView.setVisibility(View.VISIBLE);

							final ScrollView scrollView = (ScrollView )
									trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll happens after the dialog lays out its
								// content; scrolling earlier would be clamped to the unmeasured
								// height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (view != null) { view.setVisibility(View.GONE); }
						if (divider != null) { divider.setVisibility(View.GONE); }
						if (textView != null) { textView.setVisibility(View.GONE); }
					}
				}
				break;
			}

			case DIALOG_GETTING_TRACK_INFO_ID : {
				// Picks a reader by item kind: a live stream goes to RemoteInfoTask unless its
				// address last failed, an asset goes to AssetInfoTask, and anything else to
				// StreamInfoTask. Each reader reports through showTrackInfo.
				final AudioItem item = pendingItem;
				if (item != null) {
					if (item.type.isLiveStream()) {
						if (isDifferentFromLastHtml(item.uri)) {
							this.pendingItem = item;

							RemoteInfoTask remoteInfoTask = new RemoteInfoTask(
									new TrackInfoTask.Callback() {
										@Override
										public void onTrackInfo(StreamMetadata metadata) {
											// null: the page can't be read, so this stream isn't asked again
											if (metadata == null)
												lastBadHtml = item.uri;
											showTrackInfo(item, metadata);
										}
									});
							infoTask = remoteInfoTask;
							remoteInfoTask.execute(new String[] {item.uri});
							return;
						}
						// An address equal to lastBadHtml gets empty metadata at once instead of
						// another network read.
						showTrackInfo(item, StreamMetadata.empty());
						return;
					}

					this.pendingItem = item;
					TrackInfoTask.Callback callback = new TrackInfoTask.Callback() {
						@Override
						public void onTrackInfo(StreamMetadata metadata) {
							showTrackInfo(item, metadata);
						}
					};
					if (item.isAsset()) {
						AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
						infoTask = assetInfoTask;
						try {
							// Find the file in the playlist's asset folder
							String fileName = item.uri;
							String assetDirectory = playlist.folder;
							// Example: folder "audio" and uri "a.mp3" open "audio/a.mp3"; a null
							// or empty folder opens "a.mp3".
							String path = (assetDirectory != null && !"".equals(assetDirectory)) ?
									assetDirectory + "/" + fileName : fileName;

							// Open the file from the assets and start reading it
							assetInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(path)});
							return;
						} catch (IOException e) {
							// When the asset cannot be opened, the dialog still ends with empty
							// info; the call is posted so it runs after this prepare step returns.
							e.printStackTrace();
							infoTask = null;
							pendingItem = null;
							if (handler != null) {
								handler.post(new Runnable() {
									@Override
									public void run() {
										showTrackInfo(item, StreamMetadata.empty());
									}
								});
							}
							return;
						}
					}
					StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
					infoTask = streamInfoTask;
					streamInfoTask.execute(new String[] {item.uri});
					return;
				}

				// With no pending item there is nothing to read, so the progress dialog is removed
				// on the next turn of the handler.
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public void run() {
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					});
				}
				break;
			}

			default :
				// Do nothing for other dialogs
				break;
		}
	}

	/**
	 * False for a null address and for the address that last failed; true otherwise. Example: with
	 * lastBadHtml "u1", "u1" gives false and "u2" gives true.
	 */
	private boolean isDifferentFromLastHtml(String url) {
		boolean isDifferent = false;
		if (url != null) {
			isDifferent = true;	// Not null
			if (url.equals(lastBadHtml)) {
				isDifferent = false;
			}
		}
		return isDifferent;
	}

	/**
	 * May be called from a reader's callback, so the task and item are cleared at once and the UI
	 * work is posted to the handler. With metadata, the title becomes the item title, a blank line
	 * and the stream title, and a status block lists online state, listeners and bitrate; artist,
	 * album and year are always cleared.
	 */
	void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
		infoTask = null;
		pendingItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);

					// Fill the track info, adding the stream's status if we got any
					String shoutcastText;
					// Compared by reference with StreamMetadata.empty(), so only that exact object
					// counts as no metadata.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String separator = System.getProperty("line.separator");
						trackTitle = (metadata.getTitle().length() > 0) ?
								(audioItem.title + separator + separator + metadata.getTitle()) : audioItem.title;
						// A non-zero status picks the online string; 0 picks offline.
						shoutcastText =
								getString(metadata.status != 0 ?
										R.string.metadata_status_online : R.string.metadata_status_offline) +
										separator +
										getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
										getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
										getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
										getString(R.string.metadata_bitrate, metadata.bitrate);
					} else {
						trackTitle = audioItem.title;
						shoutcastText = "";
					}
					trackShoutcast = shoutcastText;
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isDifferentFromLastHtml(audioItem.uri);
				}
			});
		}
	}

	// The three steps the small track-info classes take where showTrackInfo clears its task,
	// clears its item and resets the scroll. onPrepareDialog fills DIALOG_TRACK_INFO_ID's views.
	void clearTrackInfoTask() {
		infoTask = null;
	}

	void clearPendingTrackItem() {
		pendingItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * Share is kept only when showShareAction is set; refresh is kept only when needRefreshAction
	 * is set, and a spinner requested earlier starts now that refreshItem exists, which also
	 * clears startProgressWhenReady.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Add sharing item if shareable
		MenuItem item;
		if (showShareAction) {
			item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Add refresh item if expandable
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) { startRefreshSpinner(); }
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.loadContentAd(this, (LinearLayout )findViewById(R.id.contentAdLayout));
	}

	/**
	 * Only the info task and references are dropped here; service unbinding and receiver removal
	 * already happened in onStop.
	 */
	@Override
	protected void onDestroy() {
		// Don't hold the background task if it exists
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		pendingItem = null;

		playerService = null;
		super.onDestroy();
	}
	
	/**
	 * Refresh saves the list position before re-expanding. The shuffle items leave handled false,
	 * so the superclass also receives them; the repeat items count as handled only when a playlist
	 * exists.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh :
				savePlaybackState();
				expandPlaylist();
				getEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			case R.id.repeat_mode_all :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_off :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;

			case R.id.repeat_mode_single :
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;

			case R.id.share :
				// Uses the player's now-playing text when it has a track, adding the address when
				// the item shows it; otherwise the label of our list's current item; if both give
				// nothing, the app name wrapped in listening_to.
				String shareText = "";
				if (playerService != null && playerService.hasTrack()) {
					String currentTitle = playerService.getNowPlayingText();
					if (currentTitle != null && currentTitle.length() > 0 &&
							!currentTitle.equals(getString(R.string.no_track))) {
						shareText = getString(R.string.listening_to, currentTitle);
					}
					AudioItem currentItem = playerService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						shareText += (shareText.length() > 0 ? " " : "") + currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					shareText = buildTrackLabel(playlist.getCurrentItem());
				}

				// Use the "Share" system to send the track to someone else
				if (shareText.length() == 0) {
					shareText = getString(R.string.listening_to,
							AppInfo.getAppName(this, appNameResId));
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;

			case R.id.shuffle_mode_off :
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;

			case R.id.shuffle_mode_on :
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;

			case R.id.stop:
				if (playerService != null) {
					startService(new Intent(playerService.getStopAction(),
							null, this, playerService.getClass()));
				}
				handled = true;
				break;

			default:
				break;
		}
		return handled ? true : super.onOptionsItemSelected(item);
	}

	/**
	 * Check marks are reset from the stored modes each time the menu opens, so toggles made with
	 * the indicator buttons show here too.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Check the current shuffle and repeat modes
		int selectedId;
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				selectedId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) ?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(selectedId);
				if (item != null) { item.setChecked(true); }
			}
		}
		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				selectedId = R.id.repeat_mode_off;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					case ONE_TRACK :
						selectedId = R.id.repeat_mode_single;
						break;

					case ALL_TRACKS :
						selectedId = R.id.repeat_mode_all;
						break;

					default :
						break;
				}
				item = subMenu.findItem(selectedId);
				if (item != null) { item.setChecked(true); }
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case REQUEST_TYPE_RINGTONE:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_TYPE_NOTIFICATION:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_TYPE_ALARM:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default :
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}

		// Return to null value; we're done!
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saved on every pause so refreshPlaylistView can scroll back after a reload.
		savePlaybackState();

		retainingInstance = false;
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Reload or re-expand the playlist depending on what the playlist manager last did
		if (playlistExpandable) {
			AdHelper.reset();

			PlaylistStatus status = Audio496245_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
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
		// Set here and cleared in onPause.
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Save the track whose info we were reading
		if (pendingItem != null) {
			outState.putParcelable(GETTING_TRACK_INFO, pendingItem);
		}
		outState.putString(LAST_BAD_7HTML, lastBadHtml);

		// Save track info if we were showing it
		outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
		// The scroll is read from the live view only while the dialog is showing; otherwise the
		// last stored value is kept in the field.
		if (showingTrackInfo && trackInfoView != null) {
			// Get scroll position from view and save it
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				trackInfoScrollY = view.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE, trackTitle);
		outState.putString(TRACK_INFO_ALBUM, trackAlbum);
		outState.putString(TRACK_INFO_ARTIST, trackArtist);
		outState.putString(TRACK_INFO_YEAR, trackYear);
		outState.putString(TRACK_INFO_SHOUTCAST, trackShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION, trackDescription);

		// Save progress state and remote/refresh state
		outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistExpandable);

		outState.putString(STATUS_TEXT, statusText);
	}

	@Override
	protected void onStart() {
		// Pairs with onStop: the player bind is requested at most once until onStop resets both
		// flags, the cache service is bound on every start, and each receiver is registered only
		// if not already present.
		super.onStart();

		// Remember the player type in use
		playerType = PodcastPreferences.getPlayerType(this);

		// Bind to the player Service, creating if needed
		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.Tortera.malay.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound in onStop
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Register to receive updates from player Service
		if (serviceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Tortera.malay.broadcast.STATE_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.POSITION_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.TRACK_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			serviceReceiver = new AudioServiceReceiver();
			if (serviceReceiver != null) { broadcastManager.registerReceiver(serviceReceiver, filter); }
		}

		// Register to receive results from the ringtone service
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Tortera.malay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Tortera.malay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) { broadcastManager.registerReceiver(ringtoneReceiver, filter); }
		}

		// Register to receive results from the playlist manager
		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Tortera.malay.Audio496245.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) { broadcastManager.registerReceiver(playlistReceiver, filter); }
		}

		updatePlaybackViews();
	}

	/**
	 * Undoes onStart in reverse: saves an expandable list unless the manager is busy with it,
	 * cancels the sync pass, unbinds both services, stops the blink, unregisters all receivers and
	 * drops cached views.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it
		if (playlistExpandable && !Audio496245_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// Stop syncing the cache state
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the player service
		if (serviceBinding) {
			// Unbind whenever a bind was requested. Both flags reset so the next onStart binds
			// again.
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is bound on every onStart, so it is unbound on every stop to match.
		unbindService(cacheConnection);
		cacheBound = false;

		// The blink starts again when the player connects on the next start
		stopTitleBlink();

		// Stop receiving broadcasts
		if (serviceReceiver != null) {
			broadcastManager.unregisterReceiver(serviceReceiver);
			serviceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cleared so the lazy lookups find fresh views after the next start.
		trackTitleView = null;
		seekBar = null;

		// Stop showing refresh notice
		stopRefreshSpinner();
	}

	@Override
	public final void onTrackClick(int track) {
		// Start playing that track
		if (track < 0) { return; }
		playTrack(track);

		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
		if (playlist != null && playlist.isValidIndex(track)) {
			AudioItem audioItem = playlist.getItem(track);
			if (audioItem != null) {
				menu.setHeaderTitle(audioItem.title);

				// Add Track Info item
				menu.add(6, track, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Optional items for setting sounds and sharing
			if (canSetRingtone && hasTelephony()) {
				menu.add(1, track, 0,
						R.string.audio_context_menu_ringtone);
			}
			if (canSetNotificationSound) {
				menu.add(2, track, 0,
						R.string.audio_context_menu_notification_sound);
			}
			if (canSetAlarmSound) {
				menu.add(3, track, 0,
						R.string.audio_context_menu_alarm_sound);
			}
			if (canShare) {
				menu.add(4, track, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int menuColor, int mainColor) {
		// Set the music controls swatch background and menu colors
		if (menuColor != -1) {
			toolbarColor = menuColor;
			LinearLayout layout = (LinearLayout )findViewById(R.id.music_controls);
			if (layout != null) { layout.setBackgroundColor(toolbarColor); }
		}
		applyColorTheme(mainColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index holds an
	 * item, the item is not a live stream, and, for ringtones, the device has telephony; only then
	 * does SetRingtoneService get the item, folder and type. Each failed check shows its own
	 * toast.
	 */
	private void setTrackAs(int track, int ringtoneType) {
		// External storage is needed to set the sound
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(track)) {
					audioItem = playlist.getItem(track);
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
								getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
						return;
					}
					if (!hasTelephony() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Tortera.malay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
				getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
	}

	/**
	 * Runs a cache reconciliation pass off the main thread and returns Boolean true when any
	 * record changed; onPostExecute redraws the list only for true and when not cancelled.
	 */
	final class CacheSyncTask extends AsyncTask {
		Audio496245 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object object) {
			Boolean refresh = (Boolean )object;
			if (!isCancelled() && refresh && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) { adapter.notifyDataSetChanged(); }
			}
		}

		@Override
		protected final Object doInBackground(Object params[]) {
			boolean needUpdate = false;
			// Needs both a playlist and the cache service. With a player, records are also aligned
			// with what it is playing; without one, only file existence is checked.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean storageReady = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.canDownload();
				if (activity.playerService != null) {
					boolean isList = activity.playlist.isSameAs(activity.playerService.getPlaylist());
					// When the player holds another list, the empty item is used so no track here
					// counts as current.
					AudioItem current = isList ? activity.playerService.getCurrentItem() : AudioItem.empty();
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String fileReference = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(current);

							// Make sure if anything's marked as cached that the file is really there
							if (activity.cacheService.isTracked(fileReference)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileReference);
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.isCachedFilePresent(cacheItem.filePath))) {
										activity.cacheService.setItemFlag(fileReference, false);
										needUpdate = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Test whether a downloaded file still exists and if not, reset to NONE
									if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.cacheService.setItemFlag(fileReference, true);
									} else {
										activity.cacheService.setItemState(fileReference, CacheItem.CacheState.NONE);
									}
									needUpdate = true;
								}

								// Start queued downloads, and reset items that say they're playing but aren't
								CacheItem.CacheState itemState = cacheItem.state;
								// Queued items start downloading only when policy allows, and only
								// downloadable non-live ones.
								if (downloadAllowed && itemState == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.cacheService.download(audioItem.uri);
									}
								} else if ((itemState == CacheItem.CacheState.PLAYING ||
										itemState == CacheItem.CacheState.STREAMING) &&
										(!isList || !isCurrent)) {
									activity.cacheService.setItemState(fileReference, CacheItem.CacheState.STOPPED);
									needUpdate = true;
								}
							}

							// Mark the current track with the player's state
							if (isList && isCurrent) {
								if (activity.playerService.isPlaying()) {
									CacheItem.CacheState state = activity.playerService.isStreaming() ?
											CacheItem.CacheState.STREAMING :
											CacheItem.CacheState.PLAYING;
									activity.cacheService.setItemState(fileReference, state);
									needUpdate = true;
								} else if (activity.playerService.isPaused()) {
									activity.cacheService.setItemState(fileReference, CacheItem.CacheState.PAUSED);
									needUpdate = true;
								}
							}
						}
					}
				} else {
					// No player, but we still have to verify cache state
					int count = activity.playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem current = activity.playlist.getItem(i);
						if (current != null) {
							String fileReference = current.uri;
							if (activity.cacheService.isTracked(fileReference)) {
								CacheItem cacheItem = activity.cacheService.getItem(fileReference);
								if (cacheItem.downloaded) {
									if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
										continue;
									}
									activity.cacheService.setItemFlag(fileReference, false);
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// Test whether a downloaded file still exists and if not, reset to NONE
									if (storageReady && activity.isCachedFilePresent(cacheItem.filePath)) {
										activity.cacheService.setItemFlag(fileReference, true);
									} else {
										activity.cacheService.setItemState(fileReference, CacheItem.CacheState.NONE);
									}
								} else {
									continue;
								}
								needUpdate = true;
							}
						}
					}
				}
			}

			return Boolean.valueOf(needUpdate);
		}
	}
}
