/*
 * Runs an audio playlist screen. It builds or loads a Playlist, shows it in a RecyclerView, and
 * controls playback through a bound AudioService, while a bound AudioCacheService tracks
 * downloaded copies of tracks. Playback commands go out as started-service intents. Results from
 * the services and the playlist manager come back as local broadcasts, which the inner receivers
 * handle. The activity's playlist field and the service's playlist are kept in step by handing one
 * to the other, and isPlayingCurrentPlaylist gates most UI work on the service playing the same
 * list. Binding and receiver registration happen in onStart and are undone in onStop, and shuffle
 * and repeat modes persist in a shared preferences file.
 */
package com.Tortera.malay;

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

public class Audio496235 extends AndromoActivity implements
		View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener,
		PlaylistAdapter.OnTrackLongClickListener {

	/**
	 * Name of the cache service's log file, passed to selectFile once the cache service connects.
	 */
	private static final String CACHE_LOG_FILENAME = "audio_cache.dat";
	/**
	 * State file the cache service loads and merges right after selectFile in onServiceConnected.
	 */
	private static final String CACHE_STATE_FILENAME = "Audio496235_cache.dat";

	private static boolean enabled = true;

	/**
	 * Shared by all instances; isParentReachable asks it whether the parent screen can be reached,
	 * passing the "material" argument.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	// Toolbar color
	private int toolbarColor;

	/**
	 * Last text passed to setTrackTitle. It is saved as StatusText and compared with the no_track
	 * text to decide whether a fresh title is needed.
	 */
	private String statusText;

	/**
	 * Null until the service connects, and again after onDestroy; almost every playback path
	 * checks it before use.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;

	/**
	 * True from onServiceConnected until a disconnect or onStop; startCacheSync runs a pass only
	 * while it is set.
	 */
	private boolean cacheBound;
	private AudioCacheService audioCacheService;

	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;

	private CacheSyncTask cacheSyncTask;

	/**
	 * Root of the info dialog's layout, inflated in onCreateDialog and read by onPrepareDialog and
	 * onSaveInstanceState.
	 */
	private View trackInfoView;
	/**
	 * Vertical scroll of the info dialog; it is saved only while the dialog is showing and
	 * reapplied after the dialog's layout pass.
	 */
	int trackInfoScrollY;
	/**
	 * The trackInfo strings fill the info dialog, and a null or empty one hides that section. All
	 * six round-trip through the saved instance state.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched. It is saved as a Parcelable so that onPrepareDialog for
	 * the progress dialog still has an item after the activity is recreated.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * The running info fetch, kept so that cancelling the progress dialog or onDestroy can cancel
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * URL of the last live stream whose metadata came back null; isNewBadHtml is false for that
	 * URL. Volatile, so a write on one thread is seen by reads on another.
	 */
	volatile String lastBadHtml;

	/**
	 * Set when the track resources describe a playlist the playlist manager must expand; it
	 * enables loading, refreshing and saving through that manager.
	 */
	private boolean playlistExpandable;
	/**
	 * Requests playing track 0 once the list and the service are both ready; onServiceConnected
	 * and refreshList consume it.
	 */
	private boolean autoPlayPending;
	/**
	 * Set in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean retainedInstance;

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * The options-menu refresh item, or null when the menu isn't built yet or refresh was removed
	 * from it.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when refresh progress was requested before the menu existed; onCreateOptionsMenu then
	 * shows it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Keeps the refresh item in the options menu; it is set only for expandable playlists.
	 */
	private boolean refreshNeeded;
	/**
	 * True while the info dialog is up; its OK button or a cancel clears it.
	 */
	boolean showingTrackInfo;

	// The loaded playlist
	private Playlist playlist;

	private AudioCacheController cacheController;

	private SeekBar seekBar;
	private TextView timeCurrentView;
	private TextView timeTotalView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * -1 means not looked up yet; onCreate fills it from AppInfo.
	 */
	int appNameResId = -1;

	// Permission request identifiers
	private int pendingPermissionRequest = -1;
	private int pendingPermissionTrack = -1;

	/**
	 * Overwritten in onStart from PodcastPreferences.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * One Toast is reused by showToast, so a new message replaces the previous one instead of
	 * queuing behind it.
	 */
	private Toast toast = null;

	// Accent is the color applied to some thumbs, etc.
	// Secondary is applied to the unselected mode indicator.
	private int accentColor = 0xDFFFFFFF;
	/**
	 * Both keep this default until applyThemeColors resolves them from the theme or from the
	 * toolbar swatch.
	 */
	private int secondaryColor = 0xDFFFFFFF;

	/**
	 * Bound turns true in onServiceConnected. Binding records that bindService was called, so
	 * onStart won't bind twice and onStop knows it must unbind.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBinding = false;

	/**
	 * Gate the ringtone, notification, alarm and share entries of the track context menu and the
	 * matching handlers in onContextItemSelected.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationSoundEnabled = false;
	private boolean alarmSoundEnabled = false;
	private boolean shareEnabled = false;
	/**
	 * When true, the share item stays in the options menu as an always-shown action; otherwise it
	 * is removed.
	 */
	private boolean shareAsAction = false;

	/**
	 * Visibility to apply on the next blink tick; it flips on each tick.
	 */
	private boolean blinkState = false;

	/**
	 * Created along with the activity, so runnables posted to it run on the main thread and may
	 * touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	// To track display rotation changes
	private int displayRotation = -1;

	/**
	 * Track index from the launching intent's AutoPlayTrack extra, or -1 for none; it is cleared
	 * once used so it plays at most once.
	 */
	private int autoPlayTrack = -1;

	/**
	 * Connection for AudioService; its callback is where a pending auto-play finally starts when
	 * the playlist was ready before the service.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			// The service object comes from the binder's serviceRef; the code below checks it for
			// null before using it.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			audioServiceBound = true;

			// Redraws the seek bar, times and buttons from whatever state the service already has.
			updatePlaybackUi();

			// A service paused on this same list restarts the blinking time display.
			if (audioService != null && isPlayingCurrentPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				startBlinking();
			}

			// If the audio service isn't already playing the correct playlist then
			// update the service to use the loaded playlist.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				if (serviceList != null && serviceList.size() != 0) {
					// Same list as the service's: the activity adopts the service's instance, so
					// both sides share one object and its current index, and the adapter is given
					// that instance.
					if (playlist.isSameAs(serviceList)) {
						playlist = serviceList;
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList);
						}
					}
				} else {
					// The service has no list or an empty one, so it takes this activity's list
					// without auto-starting.
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				}

				// A track from the launching intent wins over the generic pending auto-play of
				// track 0, and both are cleared so they fire once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			// The indicators are read from the stored preferences, so they are right even before
			// any playlist has loaded.
			updateModeIndicators();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Only the flag changes; audioService keeps its last reference until onDestroy.
			audioServiceBound = false;
		}
	};

	/**
	 * Connection for AudioCacheService; the cache must pick and merge its files before a sync pass
	 * reads item states.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName className, IBinder binder) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;

			// The log file is selected first, then the saved state is merged, and a sync pass
			// compares the cache entries with the files on disk.
			audioCacheService.selectFile(CACHE_LOG_FILENAME);
			audioCacheService.loadAndMerge(CACHE_STATE_FILENAME);
			startCacheSync();
		}

		@Override
		public final void onServiceDisconnected(ComponentName className) {
			// Clearing the flag stops startCacheSync from scheduling passes until the next bind.
			cacheBound = false;
			cacheController = null;
		}
	};

	// Blinks the current time while playback is paused
	private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
		@Override
		public final void run() {
			// Skipped until the time view has been looked up, since there is nothing to blink yet.
			if (Audio496235.this.timeCurrentView != null) {
				Audio496235.this.timeCurrentView.setVisibility((Audio496235.this.blinkState ? View.VISIBLE : View.INVISIBLE));
				Audio496235.this.blinkState = !Audio496235.this.blinkState;
			}
		}
	});

	/**
	 * Polls the service once a second while it plays and reschedules itself. Once isPlaying turns
	 * false it stops, and updatePlaybackUi posts it again later.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// -1 means the service has no position; the bar is given -1 and the text falls
					// back to 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for an item: the title, an optional bracket of artist, album and year,
	 * and the URI for items that show their URL. For title "Intro", artist "Band", album "Live"
	 * and no year the text is "Intro (Band, Live)". With no title it is just the URI, and with
	 * neither it is empty before going into the listening_to format.
	 */
	private String getNowPlayingText(AudioItem item) {
		String text = "";
		if (item != null) {
			if (item.title != null &&
					item.title.length() > 0) {
				text = item.title;

				String artist = item.artist;
				String album = item.album;
				String year = item.year;

				boolean hasArtist = (artist != null &&
					artist.length() > 0);
				boolean hasAlbum = (album != null &&
					album.length() > 0);
				boolean hasYear = (year != null &&
					year.length() > 0);
				// Only the fields that are present get a comma before them, so album alone gives
				// "(Live)" and never a leading comma.
				if (hasArtist || hasAlbum || hasYear) {
					text += " (";
					if (hasArtist) {
						text += artist;
						if (hasAlbum) {
							text += ", ";
							text += album;
						}
						if (hasYear) {
							text += ", ";
							text += year;
						}
					} else if (hasAlbum) {
						text += album;
						if (hasYear) {
							text += ", ";
							text += year;
						}
					} else if (hasYear) {
						text += year;
					}
					text += ")";
				}
				// If the item is streaming live audio from Shoutcast then add the url
				if (item.showsUrl()) {
					if (text.length() > 0) {
						text += " ";
					}
					text += item.uri;
				}
			} else if (item.uri != null &&
				item.uri.length() > 0) {
				text = item.uri;
			}
		}
		return getString(R.string.listening_to, text);
	}

	/**
	 * The ringtone type code (1 ringtone, 2 notification, 3 alarm) doubles as the permission
	 * request code, and onRequestPermissionsResult maps it back.
	 * pendingPermissionRequest holds that type code and pendingPermissionTrack holds the track
	 * index. A value of -1 in either means nothing is pending.
	 */
	private void requestRingtonePermission(int ringtoneType, int trackIndex) {
		// The pending values are stored first because the rationale dialog and the permission
		// callback both run later and read them back.
		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionTrack = trackIndex;

		// If storage permission is already granted, the ringtone is applied now and the pending
		// values are cleared at the end.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial a confirm dialog explains the request. OK asks again with
			// the stored type code as the request code, while Cancel or cancelling the dialog
			// clears the pending values.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
					new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							switch (button) {
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(
										Audio496235.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										Audio496235.this.pendingPermissionRequest);
									break;
								case DialogInterface.BUTTON_NEGATIVE:
								default:
									Audio496235.this.pendingPermissionRequest = -1;
									Audio496235.this.pendingPermissionTrack = -1;
									break;
							}
						}
					},
					new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio496235.this.pendingPermissionRequest = -1;
							Audio496235.this.pendingPermissionTrack = -1;
						}
					}
				);
				return;
			}
			// First request: the ringtone type code serves as the request code, so
			// onRequestPermissionsResult can pick the matching RingtoneManager type.
			ActivityCompat.requestPermissions(this,
					new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
					ringtoneType);
			return;
		}
		// Codes 1, 2 and 3 map to ringtone, notification and alarm; any other code sets nothing
		// but still clears the pending values.
		switch (ringtoneType) {
			case 1:
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case 2:
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case 3:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
		}
		this.pendingPermissionRequest = -1;
		this.pendingPermissionTrack = -1;
	}

	/**
	 * Asks the playlist manager service to load the saved playlist JSON. The answer comes back to
	 * PlaylistManagerReceiver as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter starts an
	 * expansion.
	 */
	private void loadPlaylist(long maxAgeInMillis) {
		Intent intent = new Intent("com.Tortera.malay.Audio496235.PlaylistManager.action.LOAD",
				null, this, Audio496235_PlaylistManager.class);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496235_playlist.json");
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeInMillis);
		startService(intent);
	}

	/**
	 * Fills the info dialog fields for the basic or live-stream view. Artist, album and year are
	 * cleared so that onPrepareDialog hides those sections.
	 */
	private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
		String mediaDescription;
		// Metadata counts only when it is neither null nor the shared empty instance, and that
		// second test compares by identity.
		if (metadata != null &&
			metadata != StreamMetadata.empty()) {
			String newLine = System.getProperty("line.separator");
			// A stream title goes under the item title after a blank line; for example "Radio" and
			// "Song" give "Radio", an empty line, then "Song".
			if (metadata.getTitle().length() > 0) {
				trackInfoTitle = item.title + newLine + newLine + metadata.getTitle();
			} else {
				trackInfoTitle = item.title;
			}
			// Five lines joined by the line separator: online or offline status, current and
			// unique listeners, peak listeners, maximum listeners, and bitrate.
			mediaDescription =
				getString(metadata.status != 0 ?
					R.string.metadata_status_online :
					R.string.metadata_status_offline) + newLine +
				getString(R.string.metadata_current_listeners,
					Integer.valueOf(metadata.currentListeners),
					Integer.valueOf(metadata.uniqueListeners)) + newLine +
				getString(R.string.metadata_peak_listeners,
					Integer.valueOf(metadata.peakListeners)) + newLine +
				getString(R.string.metadata_max_listeners,
					Integer.valueOf(metadata.maxListeners)) + newLine +
				getString(R.string.metadata_bitrate,
					Integer.valueOf(metadata.bitrate));
		} else {
			trackInfoTitle = item.title;
			mediaDescription = "";
		}
		trackInfoShoutcast = mediaDescription;
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * Called when a fetch finishes. Posting to the handler runs the dialog calls on the main
	 * thread, whichever thread makes this call.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// Closes the progress dialog before the info dialog opens; removeDialog also
					// discards it, so it is rebuilt fresh next time.
					removeDialog(3);
					setTrackInfo(item, metadata);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);
					isNewBadHtml(item.uri);
				}
			});
		}
	}

	// The three steps the small track-info classes take where showTrackInfo clears the task,
	// clears the pending item and resets the scroll. onPrepareDialog fills the labels.
	void clearTrackInfoTask() {
		trackInfoTask = null;
	}

	void clearPendingTrackItem() {
		pendingTrackInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * SEQUENTIAL shows the shuffle icon in the secondary color, and SHUFFLE keeps the current icon
	 * in the accent color. Any other mode gets the icon in the secondary color and returns early.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int color;
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = accentColor;
					break;
				default:
					shuffleIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Applies a shuffle mode to both the activity's list and the service's list, redraws the
	 * indicator, stores the mode under PLAYLIST_MODE, and toasts the message if one is given.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		Playlist audioServicePlaylist;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		} else {
			audioServicePlaylist = null;
		}
		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			// The service's list is reshuffled only when this activity has no list or
			// hasSameTracks says the two differ, so a matching service list isn't shuffled on top
			// of the activity's own shuffle.
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE &&
					(playlist == null || !audioServicePlaylist.hasSameTracks(playlist))) {
				audioServicePlaylist.shuffle();
			}
		}

		updateShuffleIndicator(shuffleMode);

		// Save the playlist mode setting
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				// commit writes synchronously, so the next getShuffleMode call, such as the next
				// indicator tap, already reads the new value.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * OFF shows the repeat icon in the secondary color. ONE_TRACK shows the repeat-one icon and
	 * ALL_TRACKS the repeat icon, both in the accent color. The filter set after the switch is the
	 * one that remains.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				case OFF:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ONE_TRACK:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = accentColor;
					break;
				case ALL_TRACKS:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(
						ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = accentColor;
					break;
				default:
					repeatIndicator.setImageDrawable(
						getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * Sets the mode on the service and on the local list, redraws the indicator, and stores the
	 * mode under REPEAT_MODE for getRepeatMode.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences preferences = getPlayerPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Both buttons share one click listener, which tells them apart by the button constant, so
	 * each listener passed here must handle BUTTON_POSITIVE and BUTTON_NEGATIVE.
	 */
	private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
			DialogInterface.OnCancelListener cancelListener) {
		new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
	}

	/**
	 * Shows pause or play, never both. Pause needs both the caller's flag and the service playing
	 * this list, so while another list plays the play button shows.
	 */
	private void updatePlayPauseButtons(boolean showPauseButton) {
		showPauseButton = showPauseButton && isPlayingCurrentPlaylist();

		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null) {
			if (showPauseButton)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null) {
			if (showPauseButton)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	/**
	 * False when the cache service is unbound or the path is null or empty; otherwise the path is
	 * resolved through the cache service before the file check.
	 */
	private boolean cachedFileExists(String path) {
		return audioCacheService != null && path != null && path.length() > 0
				&& new File(audioCacheService.getFilePath(path)).exists();
	}

	/**
	 * True only for a non-null URL that differs from the one remembered in lastBadHtml.
	 */
	private boolean isNewBadHtml(String url) {
		return (url != null && !url.equals(lastBadHtml));
	}

	/**
	 * Used when system settings can't be written. OK opens the system screen for this package with
	 * request code 50, and onActivityResult resumes with the stored values; Cancel or cancelling
	 * clears them.
	 */
	private void requestWriteSettingsPermission(int ringtoneType, int trackIndex) {
		this.pendingPermissionRequest = ringtoneType;
		this.pendingPermissionTrack = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public final void onClick(DialogInterface dialog, int button) {
					switch (button) {
						case DialogInterface.BUTTON_POSITIVE:
							Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
							intent.setData(Uri.parse("package:com.Tortera.malay"));
							startActivityForResult(intent, 50);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
						default:
							Audio496235.this.pendingPermissionRequest = -1;
							Audio496235.this.pendingPermissionTrack = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					Audio496235.this.pendingPermissionRequest = -1;
					Audio496235.this.pendingPermissionTrack = -1;
				}
			}
		);
	}

	// Hands the newly loaded playlist to the audio service, keeping the current track if possible
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Nothing happens without both a service and a new list.
		if (audioService != null && newPlaylist != null) {
			Playlist oldPlaylist = audioService.getPlaylist();
			if (oldPlaylist != null) {
				Playlist.resetDuplicateUrlCount();
				// Runs when the service's list differs from the activity's current one, which the
				// callers have already set to newPlaylist. A list for which isSameAs is false is
				// left in the service untouched and not replaced.
				if (!oldPlaylist.isEqualTo(playlist)) {
					if (!oldPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					// If the old index is -1, or the service's current item no longer sits at it,
					// the item is searched in the new list, first as an item and then by its uri.
					// A -1 result fails isValidIndex and leaves the new list's index as it was.
					int oldIndex = oldPlaylist.getCurrentIndex();
					if (oldIndex == -1 || !AudioItem.areSame(oldPlaylist.getItem(oldIndex), audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							oldIndex = newPlaylist.indexOf(audioServiceItem);
							if (oldIndex == -1) {
								oldIndex = newPlaylist.indexOf(audioServiceItem.uri);
							}
						} else {
							oldIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(oldIndex)) {
						newPlaylist.setCurrentIndex(oldIndex);
					}
				}
				// The new list takes the service's playback state, so that savePlaylistState
				// stores the state the service actually has.
				newPlaylist.playbackState = audioService.getState();
			}
			// Everywhere this class hands a list to the service, it also resets trackIndex to 0.
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Ignores null or empty messages. The Toast is created lazily and then reused, so a new
	 * message replaces the text already shown.
	 */
	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * -1 asks for the toolbar theme's primary text color; as an int, -1 is also opaque white, so a
	 * requested white takes this path too. With no toolbar_theme, the accent keeps its previous
	 * value.
	 */
	private void applyThemeColors(int requestedAccentColor) {
		if (requestedAccentColor == -1) {
			int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				requestedAccentColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.wrapTheme(this, themeResId));
				accentColor = requestedAccentColor;
			}
		} else {
			accentColor = requestedAccentColor;
		}

		// The secondary color starts as the accent. When a toolbar theme exists, it is replaced by
		// that theme's secondary text color, computed from the accent.
		secondaryColor = accentColor;
		int themeResId = ThemeUtils.resolveThemeResId(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.wrapTheme(this, themeResId), accentColor);
		}

		// Set the colors for the control buttons and information text
		ImageView imageView = (ImageView) findViewById(R.id.play);
		// The accent colors the transport buttons, the title and the times. The secondary color
		// goes to the shuffle and repeat indicators, which the indicator updaters recolor later by
		// mode.
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.pause);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView;
		textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
		imageView = (ImageView) findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		imageView = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(accentColor);
		}
	}

	/**
	 * Checks, in order: external storage mounted, a playlist, a valid index, not a live stream,
	 * and telephony for the ringtone type. Each failure shows a long toast and returns; on success
	 * SetRingtoneService gets the item, the playlist folder and the type.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem;
				if (playlist.isValidIndex(position)) {
					audioItem = playlist.getItem(position);
				} else {
					audioItem = null;
				}
				if (audioItem != null) {
					if (audioItem.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
						return;
					}

					// Notification and alarm sounds are allowed without telephony; only the
					// ringtone type needs it.
					if (!hasTelephony() &&
							type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this,
								R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						return;
					}

					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.Tortera.malay.SetRingtoneService.RINGTONE_TYPE", type);
					startService(intent);
					return;
				}
				Toast.makeText(this,
						R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this,
					R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
						getRingtoneTypeName(type)),
				Toast.LENGTH_LONG).show();
	}

	/**
	 * The view is looked up once and cached; unlike the title view and the seek bar, onStop
	 * doesn't drop it.
	 */
	private void setTotalTimeText(String text) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(text);
		}
	}

	/**
	 * Plays the track at position in this activity's list through the service.
	 */
	private void playTrack(int position) {
		// Update the index here so the view doesn't try to use an old value
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}
		// Needs an adapter item at that position and a connected service; otherwise only the
		// list's current index has changed.
		PlaylistAdapter playlistAdapter = (PlaylistAdapter) recyclerView.getAdapter();
		if ((playlistAdapter != null ? playlistAdapter.getItem(position) : null) != null
				&& audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);

			// The play intent uses the service's own play action and class, and carries the index
			// under TRACK_INDEX.
			Intent playPositionIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playPositionIntent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", position);
			startService(playPositionIntent);
			// Dropping the cached title view makes updatePlaybackUi treat the title as stale and
			// fetch the service's now-playing text.
			trackTitleView = null;

			// Bind to the service if necessary
			if (!audioServiceBound) {
				// When not yet bound, the same intent is used to bind, and onServiceConnected
				// redraws the UI instead.
				audioServiceBinding = true;
				bindService(playPositionIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
				return;
			}
			updatePlaybackUi();
		}
	}

	private void setCurrentTimeText(String text) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(text);
		}
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Maps a RingtoneManager type to its display name; any other type throws
	 * IllegalArgumentException, so callers pass only the three types.
	 */
	private String getRingtoneTypeName(int type) {
		int typeNameId;
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				typeNameId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				typeNameId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				typeNameId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return getString(typeNameId);
	}

	/**
	 * statusText is updated even when the view isn't found, so the saved state and the no_track
	 * comparisons keep the latest title.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	/**
	 * Asks the playlist manager to build the full playlist from the track arrays and save it, then
	 * shows refresh progress. The result arrives as PLAYLIST_EXPANDED, which hides the progress,
	 * or as ERROR with ERROR_EXPANDING.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.Tortera.malay.Audio496235.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio496235_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio496235/playlist_931418_787860_496235";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();

		// Use a shared playlist instead of serializing the playlist
		Audio496235_PlaylistManager.setSharedPlaylist(builder.build());
		// Only the resource array ids travel in the intent, not their contents.
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID",
				R.array.Audio496235_track_files);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Audio496235_track_titles);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Audio496235_track_descriptions);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Audio496235_track_types);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496235_playlist.json");
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		showRefreshProgress();
	}

	/**
	 * Shows the current list. It creates the adapter on first use and otherwise swaps in the list,
	 * then starts a cache sync and scrolls back to the saved listIndex.
	 */
	private void refreshList() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
					R.layout.audio_list_row_audio496235));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		startCacheSync();

		// Restore the list position
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		if (preferences != null) {
			// Written by savePlaylistState into the activity's own preferences, not the player
			// preferences file.
			int index = preferences.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}

		// Auto-play fires only when the service is stopped, or paused on a different list. &&
		// binds tighter than ||, so a service paused on this same list is left alone.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(autoPlayTrack);
				}
				// The intent's track is used up even when it didn't start playing.
				autoPlayTrack = -1;
			} else {
				// autoPlayPending asks for track 0; without it there is nothing more to do.
				if (!autoPlayPending) {
					return;
				}
				boolean matches = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || audioService.isPaused() && !matches) {
					playTrack(0);
				}
			}
			autoPlayPending = false;
		}
	}

	/**
	 * Player settings file that holds PLAYLIST_MODE and REPEAT_MODE, separate from the activity's
	 * own preferences that hold the list position.
	 */
	private SharedPreferences getPlayerPreferences() {
		return getSharedPreferences("com.Tortera.malay.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Reads REPEAT_MODE, defaulting to OFF; valueOf throws IllegalArgumentException for a stored
	 * name with no matching constant. The fallbacks to the list, then the service, then OFF apply
	 * only when no preferences object comes back.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		SharedPreferences preferences = getPlayerPreferences();
		Playlist.RepeatMode repeatMode;
		if (preferences != null) {
			repeatMode = Playlist.RepeatMode.valueOf(
				preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		} else {
			repeatMode = null;
		}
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
	 * Reads PLAYLIST_MODE, defaulting to SEQUENTIAL, with the same valueOf rule and the same
	 * fallback order as getRepeatMode.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		SharedPreferences preferences = getPlayerPreferences();
		Playlist.ShuffleMode shuffleMode;
		if (preferences != null) {
			shuffleMode = Playlist.ShuffleMode.valueOf(
				preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
		} else {
			shuffleMode = null;
		}
		if (shuffleMode == null) {
			if (playlist != null)
				return playlist.shuffleMode;
			if (audioService != null)
				return audioService.getShuffleMode();
			shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return shuffleMode;
	}

	/**
	 * Saves the first fully visible row, with NO_POSITION mapped to 0, for refreshList to scroll
	 * back to. It also saves the list's playback state and current index.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION) {
				index = 0;
			}
			SharedPreferences preferences = getPreferences(MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putInt("listIndex", index);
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
	 * True only when both exist and the service's list isSameAs this one; most UI updates and both
	 * receivers' handling depend on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Below API 23 there is no per-app grant for writing system settings, so writing counts as
	 * allowed.
	 */
	private boolean canWriteSettings() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	/**
	 * A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE rules out setting a
	 * ringtone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
				(TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		return telephonyManager == null ||
				telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Swaps a progress layout into the refresh action. If the menu isn't built yet, the request is
	 * stored and onCreateOptionsMenu shows it.
	 */
	private void showRefreshProgress() {
		boolean startWhenReady;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			startWhenReady = false;
		} else {
			// The menu item isn't there yet, so show the progress once it is
			startWhenReady = true;
		}
		startProgressWhenReady = startWhenReady;
	}

	/**
	 * Zeroes the bar and the time text; used when the service reports Stopped.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTimeText("0:00");
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Redraws the player controls from the service. With this list playing and a track loaded, it
	 * sets the bar range, title, times and listener and starts polling. With this list but no
	 * track it zeroes the bar. Otherwise it disables everything, shows no_track and stops
	 * blinking.
	 */
	private void updatePlaybackUi() {
		// Looked up on every call because onStop drops the reference.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed only when the view was dropped, nothing was shown
					// yet, or it shows no_track, so a title set by a broadcast isn't overwritten.
					if (trackTitleView == null ||
							statusText == null ||
							statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int position = audioService.getPosition();
					String positionText;
					if (position != -1) {
						seekBar.setProgress(position);
						positionText = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);

					// -1 means the duration is unknown, and 0:00 is shown instead.
					int duration = audioService.getDuration();
					setTotalTimeText(duration != -1 ? TimeFormatter.format(duration) : "0:00");

					// Polling starts only while playing, and progressUpdater stops itself when
					// playback ends.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each redraw. A drag seeks only while this list plays at
				// that moment, but the time text follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public final void onProgressChanged(SeekBar bar, int progress,
												  boolean fromUser) {
						if (fromUser && audioService != null) {
							// Only seek if the correct playlist is playing
							if (isPlayingCurrentPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTimeText(TimeFormatter.format(progress));
						}
					}

					@Override
					public final void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public final void onStopTrackingTouch(SeekBar bar) {
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}

			// Reached when the service is absent or plays another list.
			seekBar.setEnabled(false);
			seekBar.setProgress(0);

			updatePlayPauseButtons(false);

			setCurrentTimeText("0:00");
			setTotalTimeText("0:00");
			setTrackTitle(getString(R.string.no_track));

			showStatusView();

			// Redraws the rows so they match the reset state.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Starts a cache sync pass once the cache service is bound and a list is shown. A pass still
	 * running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheBound && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			cacheSyncTask = new CacheSyncTask();
			// The task reads the playlist and both services through this reference, so it must be
			// set before execute.
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Hands the current list to the playlist manager through its static shared slot and asks it to
	 * save the JSON file.
	 */
	private void savePlaylist() {
		Intent intent = new Intent("com.Tortera.malay.Audio496235.PlaylistManager.action.SAVE",
				null, this, Audio496235_PlaylistManager.class);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496235_playlist.json");

		// Use a shared playlist instead of serializing the playlist
		Audio496235_PlaylistManager.setSharedPlaylist(playlist);
		startService(intent);
	}

	private void startBlinking() {
		if (blinkController != null) {
			blinkController.start();
		}
	}

	/**
	 * Stops blinking and leaves the time visible, so the last blink tick can't leave it hidden;
	 * this needs the time view to have been looked up.
	 */
	private void showStatusView() {
		if (blinkController != null && timeCurrentView != null) {
			blinkController.stop();
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void updateModeIndicators() {
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	/**
	 * Negative positions are ignored; any other goes to playTrack, which also checks that the
	 * adapter has that item.
	 */
	@Override
	public final void onTrackClick(int position) {
		if (position < 0) {
			return;
		}
		playTrack(position);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * The group id names the action and the item id carries the track position, and
	 * onContextItemSelected reads both back. Groups 1 to 3 equal the ringtone type codes used by
	 * requestRingtonePermission.
	 */
	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position) {
		if (playlist != null && playlist.isValidIndex(position)) {
			// Track info is offered only for a non-null item; a null item gets the generic header
			// instead.
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			// Ringtone needs telephony as well, matching the check in setRingtone.
			if (ringtoneEnabled && hasTelephony()) {
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationSoundEnabled) {
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmSoundEnabled) {
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio496235_activity_title);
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
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returning from the write settings screen
		if (requestCode == 50) {
			// Request code 50 comes from requestWriteSettingsPermission. If writing is now allowed
			// and both pending values are set, the ringtone flow restarts and moves on to storage
			// permission; otherwise the pending values are cleared.
			if (canWriteSettings()) {
				if (pendingPermissionRequest != -1 && pendingPermissionTrack != -1) {
					requestRingtonePermission(pendingPermissionRequest, pendingPermissionTrack);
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
	public void onClick(View v) {
		if (v != null) {
			switch (v.getId()) {
				case R.id.play:
					// Play hands the list to the service and asks it to play the list's current
					// index, or 0 when there is no list.
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;

						Intent intent =
							new Intent(audioService.getPlayAction(), null,
								this, audioService.getClass());
						intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
						startService(intent);

						getAnalyticsEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						startService(new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass()));
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						startService(new Intent(audioService.getStopAction(), null,
							this, audioService.getClass()));
					}
					break;
				case R.id.prev:
					// While this list plays, previous and next go through the service. Otherwise
					// they only move the list's own cursor and redraw the rows, so a later play
					// starts from there; with no list, a long toast says so.
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getPrevAction(), null,
							this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.previous();

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						startService(new Intent(audioService.getNextAction(), null,
							this, audioService.getClass()));
					} else if (playlist != null) {
						playlist.advance(Playlist.AdvanceReason.MANUAL);

						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between the two modes based on the stored value, not on the list's
					// own field.
					if (getShuffleMode() ==
							Playlist.ShuffleMode.SEQUENTIAL) {
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
								getString(R.string.audio_shuffle_is_on));
					} else {
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
								getString(R.string.audio_shuffle_is_off));
					}
					break;
				case R.id.indicator_repeat:
					// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast
					// for each step.
					Playlist.RepeatMode repeatMode = getRepeatMode();
					switch (repeatMode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF,
									getString(R.string.repeat_is_off));
							break;
						default:
							break;
					}
					break;
				default:
					break;
			}
		}
	}

	/**
	 * Acts on the group id set by onCreateTrackContextMenu, with the item id as the track
	 * position. An item id of -1 goes to super. A case that ends in break still returns true, so
	 * only unknown groups reach super.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}
		int groupId = item.getGroupId();
		// Track info opens the progress dialog, whose onPrepareDialog starts the fetch for
		// pendingTrackInfoItem.
		if (groupId == 6) {
			// Track info
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if (audioItem != null) {
					audioItem.type.isLiveStream();
					pendingTrackInfoItem = audioItem;
					showDialog(3);
				}
			}
			return true;
		}
		// Groups 1 to 3 go straight to the storage-permission step when settings can be written;
		// otherwise they go through the write-settings screen first.
		switch (groupId) {
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(1, itemId);
					} else {
						requestWriteSettingsPermission(1, itemId);
					}
					return true;
				}
				break;
			case 2:
				if (notificationSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(2, itemId);
					} else {
						requestWriteSettingsPermission(2, itemId);
					}
					return true;
				}
				break;
			case 3:
				if (alarmSoundEnabled) {
					if (canWriteSettings()) {
						requestRingtonePermission(3, itemId);
					} else {
						requestWriteSettingsPermission(3, itemId);
					}
					return true;
				}
				break;
			case 4:
				// The share text comes from getNowPlayingText; when that is empty, the app name
				// goes into the listening_to format instead.
				if (shareEnabled) {
					Intent sendIntent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(itemId);
						if (audioItem != null) {
							String nowPlayingText = getNowPlayingText(audioItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appNameResId));
							}
							sendIntent = new Intent(Intent.ACTION_SEND);
							sendIntent.setType("text/plain");
							sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (sendIntent != null) {
						startActivity(sendIntent);
						return true;
					}
				}
				break;
			// Download and play: a pending play intent for AudioService goes along with the
			// download request. It carries the track index, playlist id, manager prefix, title and
			// a pending load intent.
			case 11:
				// Download and play
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from UniqueIds, so separate
						// requests don't share or overwrite one PendingIntent.
						int requestCode = UniqueIds.next();
						Playlist currentPlaylist = playlist;
						String title = audioItem.title;
						Intent playIntent = new Intent("com.Tortera.malay.audio.action.PLAY",
								null, this, AudioService.class);
						playIntent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null) {
							playIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						playIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_MANAGER_PREFIX",
								Audio496235_PlaylistManager.getKeyPrefix());
						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.Tortera.malay.extra.TITLE", title);
						}
						Intent loadIntent = Audio496235_PlaylistManager.createLoadIntent(this,
								"Audio496235_playlist.json");
						playIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_LOAD_INTENT",
								PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
						PendingIntent audioServiceIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (audioServiceIntent != null) {
							// With the cache service bound, the download starts directly.
							// Otherwise a DOWNLOAD intent starts the service with AUTOPLAY and the
							// pending play intent.
							if (audioCacheService != null) {
								audioCacheService.startDownload(audioItem.uri, false, true, audioServiceIntent);
							} else {
								Intent downloadIntent = new Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD",
										null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
								downloadIntent.putExtra("com.Tortera.malay.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.Tortera.malay.extra.AUTOPLAY_INTENT",
										audioServiceIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
							return true;
						}
						Toast.makeText(this, R.string.error_unable_to_start_audio_service,
								Toast.LENGTH_LONG).show();
						return true;
					}
				}
				break;
			// Download only: the same bound and unbound paths, with AUTOPLAY false.
			case 12:
				// Download
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.download(audioItem.uri);
							return true;
						}
						Intent downloadIntent = new Intent("com.Tortera.malay.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
						downloadIntent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
						downloadIntent.putExtra("com.Tortera.malay.extra.AUTOPLAY", false);
						startService(downloadIntent);
						return true;
					}
				}
				break;
			// Cancelling needs a bound cache service; when unbound, the case breaks and still
			// returns true.
			case 13:
				// Cancel download
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.uri);
						return true;
					}
				}
				break;
			// Both groups play the chosen track.
			case 14:
			case 15:
				playTrack(itemId);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				return true;
			// Pause, and stop below, act only when this list is playing and the item is its
			// current one.
			case 16:
				// Pause item
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			case 17:
				// Stop item
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
					return true;
				}
				break;
			// Reset: on the current item of the playing list it seeks to 0 and zeroes the cached
			// progress. On any other item it zeroes the cached progress, but only with the cache
			// service bound.
			case 18:
				// Reset item
				if (audioService != null && playlist != null) {
					boolean handled = false;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(itemId), 0);
						}
						handled = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(itemId), 0);
						handled = true;
					}
					if (handled) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
							return true;
						}
					}
				}
				break;
			// Delete removes the cached copy directly, or through a DELETE intent when the cache
			// service isn't bound.
			case 19:
				// Delete item
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(itemId);
					if (audioItem != null) {
						if (audioCacheService != null) {
							audioCacheService.deleteCached(audioItem.uri);
							return true;
						}
						Intent deleteIntent = new Intent("com.Tortera.malay.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
						deleteIntent.putExtra("com.Tortera.malay.extra.FROM_URI", audioItem.uri);
						startService(deleteIntent);
						return true;
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Sets up the screen in order: toolbar, player controls, list, restored state, launch extras,
	 * then the playlist. Colors come last because applyThemeColors looks up the views inflated
	 * earlier.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		// Set up the toolbar
		setToolbarTitle(R.string.Audio496235_activity_title);

		// The controls come from a ViewStub, and a failed inflate hides the stub.
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			// NO_ID keeps the inflated root's own id, so R.id.music_controls still finds it
			// in onToolbarSwatchReady.
			musicControlsStub.setInflatedId(View.NO_ID);
			if (musicControlsStub.inflate() == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Get a reference to the play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		// Each button is optional in the layout; the activity's onClick tells them apart by id.
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// Configure the list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Tells RecyclerView that adapter changes don't change its own size.
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1)
			appNameResId = AppInfo.getAppNameResId(this);

		// True when the info dialog or its fetch is being restored; loadPlaylist then gets a
		// maximum age of 0.
		boolean restoringTrackInfo;

		// Process the saved instance state
		if (savedInstanceState != null) {
			// Info box
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key strings must match those written in onSaveInstanceState exactly.
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A fetch in progress also counts as restoring track info.
			if (pendingTrackInfoItem != null) {
				restoringTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Process the intent
		Intent intent = getIntent();
		// Launch extras are read only on a fresh start, so a recreated activity doesn't replay the
		// auto-play track.
		if (intent != null && savedInstanceState == null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// Loading starts only when the playlist manager isn't already loading or expanding, so a
		// recreated activity doesn't queue a second job.
		if (!Audio496235_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio496235_track_types,
					R.array.Audio496235_track_files);

			if (playlistExpandable) {
				refreshNeeded = true;
				// The maximum age is 86400000 ms, 24 hours, or 0 while the info dialog is showing
				// or being restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			} else {
				// A non-expandable list is built at once from the four resource arrays, takes its
				// modes from the stored preferences, and is shown.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio496235/playlist_931418_787860_496235";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Audio496235_track_files,
						R.array.Audio496235_track_titles,
						R.array.Audio496235_track_descriptions,
						R.array.Audio496235_track_types);
				resourceBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClassName = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// On a fresh start while the manager is busy, the expandable flags are computed here;
			// on recreation they come from the saved state.
			if (savedInstanceState == null) {
				refreshNeeded = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio496235_track_types, R.array.Audio496235_track_files);
			}

			// An expansion already running keeps the refresh spinner visible.
			if (Audio496235_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// The hardware volume keys then adjust the music stream on this screen.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));

		// Get a reference to the display
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// This also loads the accent color
		applyThemeColors(-1);
	}

	/**
	 * Dialog 2 is the track info dialog, and dialog 3 is the progress dialog shown while info is
	 * fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
			case 2:
				// Kept in a field so that onPrepareDialog can fill it and onSaveInstanceState can
				// read its scroll position.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true)
					.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public final void onClick(DialogInterface dialog, int button) {
							Audio496235.this.showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public final void onCancel(DialogInterface dialog) {
							Audio496235.this.showingTrackInfo = false;
						}
					})
					.create();
			case 3: {
				ProgressDialog gettingTrackInfoProgressDlg = new ProgressDialog(this);
				gettingTrackInfoProgressDlg.setMessage(getString(R.string.getting_track_info));
				gettingTrackInfoProgressDlg.setIndeterminate(true);
				gettingTrackInfoProgressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Attempt to cancel the task
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return gettingTrackInfoProgressDlg;
			}
			default:
				return super.onCreateDialog(id);
		}
	}

	/**
	 * Builds the options menu; the share and refresh items are removed unless enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Create the main menu
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareAsAction) {
			MenuItem menuItem = menu.findItem(R.id.share);
			if (menuItem != null) {
				menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (menuItem != null) {
					menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					menuItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			// Disable the share menu options
			menu.removeItem(R.id.share);
		}

		// Refresh exists only for expandable lists. Its item is kept so refresh progress can
		// replace its action view, and a deferred progress request is shown now.
		if (refreshNeeded) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshProgress();
			}
		} else {
			// Disable the refresh menu options
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this,
				(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Cancels any info fetch; binding and receivers were already released in onStop.
	 */
	@Override
	protected void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;

		audioService = null;

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			case R.id.goto_current_track:
				// Only shows the no_current_track toast.
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;

			case R.id.refresh:
				// Save the playlist and track positions
				savePlaylistState();
				// Generate the expanded playlist and automatically save it
				expandPlaylist();

				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// The repeat items apply only when there is a playlist; otherwise they fall through to
			// super.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;

			// Share prefers the service's now-playing text unless it is empty or no_track, and
			// adds the URI of a current item that shows its URL. With no service track it uses the
			// list's current item, and with nothing at all the app name.
			case R.id.share: {
				String nowPlayingText = "";
				if (audioService != null &&
					audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null &&
						trackTitle.length() > 0 &&
						!trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentAudioItem = audioService.getCurrentItem();
					if (currentAudioItem != null && currentAudioItem.showsUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentAudioItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = nowPlayingText.length() == 0
						? getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId))
						: nowPlayingText;
				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(sendIntent);
				handled = true;
				break;
			}

			// The shuffle items set the mode but still report unhandled, so super sees them as
			// well.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;

			case R.id.stop:
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(),
							null, this, audioService.getClass()));
				}
				handled = true;
				break;

			default:
				handled = false;
				break;
		}

		if (!handled) {
			if (super.onOptionsItemSelected(item)) {
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * Saves the list position and state for the next refreshList.
	 */
	@Override
	protected void onPause() {
		super.onPause();

		// Save the list index and selection so they can be restored
		savePlaylistState();

		retainedInstance = false;
	}

	/**
	 * Dialog 2 is filled from the trackInfo fields; dialog 3 starts the fetch for
	 * pendingTrackInfoItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == 2) {
			// Each section's heading, divider and text are shown only for a non-empty value;
			// otherwise they are set to GONE so they take no space.
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleView != null) {
					titleView.setText((trackInfoTitle != null &&
							trackInfoTitle.length() > 0) ?
						trackInfoTitle : getString(R.string.track_has_no_title));
				}
				View artistHeadingView = trackInfoView.findViewById(R.id.artist_heading);
				View artistLineView = trackInfoView.findViewById(R.id.artist_line);
				TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.VISIBLE);
					if (artistLineView != null) artistLineView.setVisibility(View.VISIBLE);
					if (artistTextView != null) {
						artistTextView.setText(trackInfoArtist);
						artistTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeadingView != null) artistHeadingView.setVisibility(View.GONE);
					if (artistLineView != null) artistLineView.setVisibility(View.GONE);
					if (artistTextView != null) artistTextView.setVisibility(View.GONE);
				}
				View albumHeadingView = trackInfoView.findViewById(R.id.album_heading);
				View albumLineView = trackInfoView.findViewById(R.id.album_line);
				TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.VISIBLE);
					if (albumLineView != null) albumLineView.setVisibility(View.VISIBLE);
					if (albumTextView != null) {
						albumTextView.setText(trackInfoAlbum);
						albumTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeadingView != null) albumHeadingView.setVisibility(View.GONE);
					if (albumLineView != null) albumLineView.setVisibility(View.GONE);
					if (albumTextView != null) albumTextView.setVisibility(View.GONE);
				}
				View yearHeadingView = trackInfoView.findViewById(R.id.year_heading);
				View yearLineView = trackInfoView.findViewById(R.id.year_line);
				TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.VISIBLE);
					if (yearLineView != null) yearLineView.setVisibility(View.VISIBLE);
					if (yearTextView != null) {
						yearTextView.setText(trackInfoYear);
						yearTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeadingView != null) yearHeadingView.setVisibility(View.GONE);
					if (yearLineView != null) yearLineView.setVisibility(View.GONE);
					if (yearTextView != null) yearTextView.setVisibility(View.GONE);
				}
				View shoutcastHeadingView = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLineView = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.VISIBLE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.VISIBLE);
					if (shoutcastTextView != null) {
						shoutcastTextView.setText(trackInfoShoutcast);
						shoutcastTextView.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeadingView != null) shoutcastHeadingView.setVisibility(View.GONE);
					if (shoutcastLineView != null) shoutcastLineView.setVisibility(View.GONE);
					if (shoutcastTextView != null) shoutcastTextView.setVisibility(View.GONE);
				}
				View descriptionHeadingView = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLineView = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.VISIBLE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.VISIBLE);
					if (descriptionTextView != null) {
						descriptionTextView.setText(trackInfoDescription);
						descriptionTextView.setVisibility(View.VISIBLE);
						// The scroll is restored in a posted runnable, so it runs after the text
						// has been laid out.
						final ScrollView trackInfoScrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (trackInfoScrollView != null) {
							trackInfoScrollView.post(new Runnable() {
								@Override
								public final void run() {
									trackInfoScrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeadingView != null) descriptionHeadingView.setVisibility(View.GONE);
					if (descriptionLineView != null) descriptionLineView.setVisibility(View.GONE);
					if (descriptionTextView != null) descriptionTextView.setVisibility(View.GONE);
				}
			}
		} else if (id == 3) {
			// Live streams fetch Shoutcast metadata, assets read tags from the asset file, and
			// other items read tags from their stream. With no item, the progress dialog is just
			// closed.
			final AudioItem item = this.pendingTrackInfoItem;
			if (item != null) {
				if (item.type.isLiveStream()) {
					// isNewBadHtml is false for a null URL, so a live item without a URL goes
					// straight to the basic info view.
					if (isNewBadHtml(item.uri)) {
						this.pendingTrackInfoItem = item;
						ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
							@Override
							public void onMetadata(StreamMetadata metadata) {
								// Remember streams without readable metadata
								if (metadata == null) {
									lastBadHtml = item.uri;
								}
								showTrackInfo(item, metadata);
							}
						});
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{item.uri});
						return;
					}
					showTrackInfo(item, StreamMetadata.empty());
					return;
				}
				this.pendingTrackInfoItem = item;
				// Runs when the tags are read. It clears the fetch state at once, posts the dialog
				// change to the handler, and falls back to the item title when no tag title came
				// back.
				TrackInfoTask.TagListener listener = new TrackInfoTask.TagListener() {
					@Override
					public void onTrackInfo(final String title, final String artist, final String album,
							final String year) {
						trackInfoTask = null;
						pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
									trackInfoArtist = artist;
									trackInfoAlbum = album;
									trackInfoYear = year;
									trackInfoShoutcast = "";
									trackInfoDescription = item.description;
									trackInfoScrollY = 0;
									showingTrackInfo = true;
									showDialog(2);
								}
							});
						}
					}
				};
				if (item.isAsset()) {
					AssetInfoTask assetTask = new AssetInfoTask(listener);
					trackInfoTask = assetTask;
					try {
						String url = item.uri;
						String folder = playlist.folder;
						// Asset path: folder "audio" with uri "a.mp3" gives "audio/a.mp3"; a null
						// or empty folder uses the uri alone.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + url : url;
						assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						return;
					} catch (IOException e) {
						e.printStackTrace();
						trackInfoTask = null;
						this.pendingTrackInfoItem = null;
						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									removeDialog(3);
									showTrackInfo(item, StreamMetadata.empty());
								}
							});
						}
						return;
					}
				}
				// Everything else reads tags from the item's uri.
				StreamInfoTask streamTask = new StreamInfoTask(listener);
				trackInfoTask = streamTask;
				streamTask.execute(new String[]{item.uri});
				return;
			}
			// No item to fetch, so the progress dialog is simply closed.
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public final void run() {
						removeDialog(3);
					}
				});
			}
		}
	}

	/**
	 * Checks the radio items that match the stored shuffle and repeat modes each time the menu
	 * opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeItem != null) {
			SubMenu subMenu = shuffleModeItem.getSubMenu();
			if (subMenu != null) {
				MenuItem modeItem = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
					R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeItem != null) {
			SubMenu subMenu = repeatModeItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
					default:
						break;
				}
				MenuItem modeItem = subMenu.findItem(id);
				if (modeItem != null) {
					modeItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Request codes 1 to 3 are the ringtone type codes used in requestRingtonePermission.
	 * pendingPermissionTrack holds the track index here.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
		String[] permissions,
		int[] grantResults) {
		// A denial, or an empty result array, only clears the pending values below.
		switch (requestCode) {
			case 1:
				if (grantResults.length > 0 &&
					grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// pendingPermissionTrack holds the track index stored by
					// requestRingtonePermission.
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 &&
						grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Always reset the pending values
		pendingPermissionRequest = -1;
		pendingPermissionTrack = -1;
	}

	/**
	 * When the user returns to the screen, an expandable list is refreshed from the manager's
	 * status: EXPANDED expands again, SAVED reloads with the 24-hour limit, and any other status
	 * does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio496235_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
				return;
			}
			if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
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
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Always call the superclass so it can save the view hierarchy state
		super.onSaveInstanceState(savedInstanceState);

		// The keys here must match those read in onCreate.
		if (pendingTrackInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}

		savedInstanceState.putString("LastBad7Html", lastBadHtml);

		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is read from the live view only while the dialog is up; otherwise no
		// TrackInfoScrollY is written.
		if (showingTrackInfo && trackInfoView != null) {
			View trackInfoScrollView = trackInfoView.findViewById(R.id.scrollview);
			if (trackInfoScrollView != null) {
				trackInfoScrollY = trackInfoScrollView.getScrollY();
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
		savedInstanceState.putBoolean("NeedRefreshAction", refreshNeeded);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds the services and registers the receivers; onStop undoes each of these.
	 */
	@Override
	protected void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		// The binding flag prevents a second bind while one is pending or held.
		if (!audioServiceBound && !audioServiceBinding) {
			audioServiceBinding = true;
			Intent intent = new Intent("com.Tortera.malay.audio.action.START",
					null, this, AudioService.class);
			intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound in onStop
		bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection,
				Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered here. onStop unregisters it and nulls the field,
		// so every start registers a fresh one.
		if (audioServiceReceiver == null) {
			IntentFilter audioServiceFilter = new IntentFilter("com.Tortera.malay.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.Tortera.malay.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.Tortera.malay.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.Tortera.malay.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter ringtoneFilter = new IntentFilter("com.Tortera.malay.SetRingtoneService.RINGTONE_SET");
			ringtoneFilter.addAction("com.Tortera.malay.SetRingtoneService.ERROR");
			ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter playlistFilter = new IntentFilter("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistFilter.addAction("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistFilter.addAction("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistFilter.addAction("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistFilter.addAction("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.ERROR");
			playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
			}
		}

		// Redraws with whatever service state is known before the connection callback arrives.
		updatePlaybackUi();
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Always save the playlist so the shuffle and repeat modes persist
		if (playlistExpandable && !Audio496235_PlaylistManager.isSavingOrExpanding(this)) {
			// Runs only when the manager isn't already saving or expanding.
			savePlaylist();
		}

		// A sync pass shouldn't keep running past the cache binding it reads from.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinds only if bindService was called; unbinding a connection that was never bound
		// throws IllegalArgumentException.
		if (audioServiceBinding) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
		}

		// The cache service is bound on every start, so it is always unbound here.
		unbindService(cacheServiceConnection);
		cacheBound = false;
		audioCacheService = null;

		// The blink starts again when the player connects on the next start
		showStatusView();

		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// The cached views are dropped, and the getters look them up again.
		trackTitleView = null;
		seekBar = null;

		hideRefreshProgress();
	}

	/**
	 * Called with the toolbar palette. A primary of -1 leaves the controls background alone, and
	 * the accent goes through applyThemeColors, where -1 means use the theme.
	 */
	@Override
	protected void onToolbarSwatchReady(int colorPrimary, int colorAccent) {
		if (colorPrimary != -1) {
			toolbarColor = colorPrimary;
			LinearLayout infoLayout = (LinearLayout) findViewById(R.id.music_controls);
			if (infoLayout != null) {
				infoLayout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(colorAccent);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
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
	 * Reacts to playlist manager results. LOADED and EXPANDED adopt the shared playlist,
	 * NOT_LOADED starts an expansion, and ERROR hides refresh progress when expansion failed.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Only hand the playlist to the service if it's playing this one (or nothing)
				boolean updateService = true;
				// Decided against the old list before it is replaced: the service is updated only
				// when it has no list or is playing this one.
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				// Save the shuffle and repeat mode to pass to the playlist below
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager leaves its result in a static shared slot rather than in the
				// broadcast.
				Playlist loadedPlaylist = Audio496235_PlaylistManager.getSharedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// The sync comes first, so the new list takes the service's current track and
					// state before the adapter shows it.
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();

					// Always save the playlist
					savePlaylist();

					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isPlayingCurrentPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						startBlinking();
					}
				}
				return;
			}
			if ("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Generate the expanded playlist and automatically save it
				expandPlaylist();
				return;
			}
			if ("com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean updateService = true;
				if (audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist expandedPlaylist = Audio496235_PlaylistManager.getSharedPlaylist();
				if (expandedPlaylist != null) {
					playlist = expandedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncServicePlaylist(playlist);
					refreshList();
					updateModeIndicators();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				hideRefreshProgress();
				return;
			}
			if (!"com.Tortera.malay.Audio496235.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
					&& "com.Tortera.malay.Audio496235.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name goes through valueOf, which throws for an unknown name;
				// ERROR_EXPANDING stops the refresh spinner.
				String status = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.STATUS");
				if (status != null) {
					switch (PlaylistStatus.valueOf(status)) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							hideRefreshProgress();
							return;
						default:
							return;
					}
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Updates the player UI from the service's broadcasts, but only while the service plays this
	 * activity's list.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// If the correct playlist is not playing, don't process the UI
			if (!isPlayingCurrentPlaylist()) {
				return;
			}

			if ("com.Tortera.malay.broadcast.STATE_CHANGED".equals(action)) {
				String stateString = intent.getStringExtra("com.Tortera.malay.extra.STATE");
				intent.getIntExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
				// Preparing shows the new title and the pause button with the bar at zero. Stopped
				// resets everything and clears the title unless it already shows no_track. Playing
				// redraws fully, and Paused shows play and starts blinking; the rows are redrawn
				// after any state.
				switch (AudioService.PlaybackState.valueOf(stateString)) {
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						showStatusView();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						resetProgress();
						updatePlayPauseButtons(false);
						showStatusView();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						updatePlaybackUi();
						updatePlayPauseButtons(true);
						showStatusView();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					default:
						break;
				}

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				return;
			}
			if ("com.Tortera.malay.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					// A missing extra reads as position 0.
					int position = intent.getIntExtra("com.Tortera.malay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Tortera.malay.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track. Non-empty text is blanked when the service is stopped
				// and the title shows a track, so a stopped player doesn't keep showing a name.
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					if (audioService != null &&
							audioService.getState() == AudioService.PlaybackState.Stopped &&
							statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			if (!"com.Tortera.malay.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Tortera.malay.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Brings the cache state of every playlist item in line with the files and the player
	final class CacheSyncTask extends AsyncTask {
		/**
		 * Set by startCacheSync before execute.
		 */
		Audio496235 activity;

		/**
		 * Runs on a background thread and returns whether any cache item changed, so that
		 * onPostExecute redraws only then. With the player connected, it also starts allowed
		 * downloads and records the current item's playing, streaming or paused state.
		 */
		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist currentPlaylist = activity.playlist;
			boolean changed = false;
			if (currentPlaylist != null && activity.audioCacheService != null) {
				boolean storageReady = CachePolicy.isCacheEnabled();
				boolean downloadAllowed = CachePolicy.canDownload();
				if (activity.audioService != null) {
					// When another list plays, AudioItem.empty() is the item each entry is
					// compared against.
					boolean playingThisPlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem currentItem = playingThisPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int size = activity.playlist.size();
					changed = false;
					// The loop checks isCancelled for each item, so startCacheSync or onStop can
					// end a pass early.
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							boolean isCurrent = audioItem.isSameAs(currentItem);
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								// The downloaded flag is cleared when storage is off or the file
								// is gone. An item in the DOWNLOADED state without the flag gets
								// the flag if its file exists, and otherwise goes back to NONE.
								if (cacheItem.downloaded) {
									if (!(storageReady && activity.cachedFileExists(cacheItem.filePath))) {
										activity.audioCacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// QUEUED items start downloading when downloads are allowed.
								// PLAYING or STREAMING items that aren't the current item of this
								// playing list are set to STOPPED.
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
									if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
										activity.audioCacheService.download(audioItem.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										&& (!playingThisPlaylist || !isCurrent)) {
									activity.audioCacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item gets STREAMING or PLAYING while the service plays
							// and PAUSED while it is paused; any other service state leaves the
							// item unchanged.
							if (playingThisPlaylist && isCurrent) {
								CacheItem.CacheState newState;
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										newState = CacheItem.CacheState.STREAMING;
									} else {
										newState = CacheItem.CacheState.PLAYING;
									}
								} else {
									if (!activity.audioService.isPaused()) {
										continue;
									}
									newState = CacheItem.CacheState.PAUSED;
								}
								activity.audioCacheService.setItemState(url, newState);
								changed = true;
							}
						}
					}
				} else {
					int size = activity.playlist.size();
					changed = false;
					for (int i = 0; i < size && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem != null) {
							String url = audioItem.uri;
							if (activity.audioCacheService.isTracked(url)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(url);
								if (cacheItem.downloaded) {
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										continue;
									}
									activity.audioCacheService.setItemFlag(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
										continue;
									}
									if (storageReady && activity.cachedFileExists(cacheItem.filePath)) {
										activity.audioCacheService.setItemFlag(url, true);
									} else {
										activity.audioCacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
			}
			return new Boolean(changed);
		}

		@Override
		protected final void onCancelled() {
		}

		/**
		 * Redraws only for a pass that finished, changed something, and still has a list view to
		 * update.
		 */
		@Override
		protected final void onPostExecute(Object result) {
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
