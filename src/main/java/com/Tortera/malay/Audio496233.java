/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * passes play, pause, seek, shuffle and repeat requests to a bound AudioService, while a bound
 * AudioCacheService tracks downloads. Loading and expanding go through a separate playlist manager
 * service that answers with local broadcasts; PlaylistManagerReceiver turns these into a new
 * playlist, a player sync and a redrawn list. Player broadcasts reach AudioServiceReceiver, which
 * updates the seek bar, times, title and play/pause buttons. Services are bound and receivers
 * registered in onStart, then released in onStop, so service fields can be null or stale between
 * those calls.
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
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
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

/**
 * Listens for its own player buttons and for track taps and long presses from PlaylistAdapter. The
 * base activity supplies the toolbar, ad and parent-navigation hooks that are overridden near the
 * end of the class.
 */
public class Audio496233 extends AndromoActivity implements View.OnClickListener,
		PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackLongClickListener {

	/**
	 * Always answers false. The controls are tinted separately, through onToolbarSwatchReady and
	 * applyThemeColors.
	 */
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	private static boolean initialized = true;
	/**
	 * One checker is shared by every instance of the screen; isParentReachable asks it whether the
	 * parent named material can be reached.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
	/**
	 * Resource id of the app name, used for the fallback share text. The value -1 means it has not
	 * been looked up yet, so onCreate fetches it only once per instance.
	 */
	int appId = -1;
	/**
	 * Each receiver field is null while unregistered. onStart creates and registers a receiver
	 * only when its field is null, and onStop unregisters and nulls it, so repeated starts never
	 * register twice.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * The cache sync pass now running. startCacheSync replaces it, and onStop cancels and clears
	 * it.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * serviceBound turns true only when the player connection reports in. serviceBinding turns
	 * true as soon as bindService is called, which stops onStart from binding a second time while
	 * a connection is pending and tells onStop that an unbind is owed.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;
	/**
	 * The list on screen. It stays null until onCreate builds it from resources or the playlist
	 * manager delivers one, so most methods check it for null first.
	 */
	private Playlist playlist;
	/**
	 * True when the track resources call for expansion through the playlist manager. It decides
	 * whether the playlist is saved in onStop and reloaded or re-expanded in onRestart.
	 */
	private boolean playlistExpandable;

	/**
	 * The track-info dialog fields are filled by showTrackInfo or by the asset and URL lookup
	 * callbacks, then rendered by onPrepareDialog and kept across recreation by
	 * onSaveInstanceState.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	private View trackInfoView;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The item whose info is being fetched while progress dialog 3 is up. A non-null value means a
	 * lookup is pending, and it is saved as a parcelable so a recreated screen reloads the
	 * playlist with age 0.
	 */
	AudioItem gettingInfoItem;
	/**
	 * The stream URL reported by the last failed remote lookup; isNewBadHtml refuses that URL next
	 * time. The field is volatile, so a write from another thread is seen at once.
	 */
	volatile String lastBadHtml;
	/**
	 * The running lookup task. Cancelling dialog 3 cancels it, and so does onDestroy.
	 */
	TrackInfoTask infoTask;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Track index taken from the AutoPlayTrack extra, or -1. refreshPlaylistAdapter or the player
	 * connection consumes it, whichever first has both a playlist and a player.
	 */
	private int pendingAutoPlayTrack = -1;
	private boolean autoPlayPending;
	/**
	 * When true, the options menu keeps the refresh item. It is set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;
	/**
	 * Set when the refresh spinner was requested before the menu item existed, so
	 * onCreateOptionsMenu can start the spinner once it finds the item.
	 */
	private boolean startProgressWhenReady;
	private boolean retainingConfig;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Ringtone request and track index held while a permission dialog or the settings screen is
	 * open. A value of -1 in either means nothing is pending. The request types 1 to 3 also serve
	 * as permission request codes.
	 */
	private int pendingRingtoneType = -1;
	private int pendingTrackIndex = -1;
	/**
	 * Bound cache service. onStop clears it along with cacheServiceBound, and startCacheSync runs
	 * only while the flag is true.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	private AudioCacheController cacheInfoLoader;
	/**
	 * A single toast reused by showToast, so a new message replaces the old one instead of queuing
	 * behind it.
	 */
	private Toast toast = null;
	/**
	 * Starting colors are white with a high alpha. applyThemeColors replaces them with colors
	 * taken from the toolbar theme or the swatch.
	 */
	private int primaryTextColor = 0xDFFFFFFF;
	private int indicatorColor = 0xDFFFFFFF;
	/**
	 * These flags gate the matching context-menu entries and their handlers. Each entry is added,
	 * and acted on when picked, only while its flag is true.
	 */
	private boolean ringtoneAllowed = false;
	private boolean notificationAllowed = false;
	private boolean alarmAllowed = false;
	private boolean shareAllowed = false;
	/**
	 * When false, onCreateOptionsMenu removes the share action from the toolbar menu.
	 */
	private boolean showShareAction = false;
	/**
	 * True while the info dialog should be on screen. Its OK button and cancel both clear it, and
	 * onCreate restores it after recreation.
	 */
	boolean showingTrackInfo;
	/**
	 * Views looked up lazily by findViewById and cached. onStop clears seekBar and trackTitleView
	 * so they are looked up again after the next start.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;

	/**
	 * Stores the request, then either calls setRingtone at once when write-storage is already
	 * granted or asks for the permission. When a rationale is due, a confirm dialog comes first
	 * and its OK reissues the request. The request code is the ringtone type, 1 to 3, so
	 * onRequestPermissionsResult can tell which sound to set.
	 */
	private void handleStoragePermission(int ringtoneType, int contextMenuIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = contextMenuIndex;
		if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
					Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Explain to the user why we need to write the files
				String message = getString(R.string.file_save_permission_request);
				// showConfirmDialog wires this one listener to both buttons, so the switch on
				// which decides between retrying and giving up.
				DialogInterface.OnClickListener action = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE:
								// Try again
								ActivityCompat.requestPermissions(Audio496233.this,
										new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingRingtoneType);
								break;
							default:
								// Intentional fall-through
							case DialogInterface.BUTTON_NEGATIVE:
								// Just cancel and reset pending state variables
								pendingRingtoneType = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Just reset pending state variables
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
					}
				};
				// Back or a touch outside the dialog goes to the cancel listener, which also drops
				// the request.
				showConfirmDialog(message, action, cancel);
			} else {
				// No rationale needed: ask straight away, using the ringtone type as the request
				// code.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						ringtoneType);
			}
		} else {
			// Permission has already been granted; request types 1, 2 and 3 stand for
			// ringtone, notification sound and alarm sound
			switch (ringtoneType) {
				case 1:
					setRingtone(contextMenuIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(contextMenuIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(contextMenuIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			// The request is finished here, so the held values are reset whether or not the type
			// matched 1 to 3.
			pendingRingtoneType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Asks the playlist manager service to load the saved JSON playlist. The answer comes back as
	 * PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to PlaylistManagerReceiver. maxAgeMillis is passed on
	 * as an age limit: onCreate passes 0 when track info was up, otherwise one day, which is
	 * 24*60*60*1000 = 86,400,000 ms.
	 */
	private void loadPlaylist(long maxAgeMillis) {
		Intent intent = new Intent("com.Tortera.malay.Audio496233.PlaylistManager.action.LOAD", null, this, Audio496233_PlaylistManager.class);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496233_playlist.json");
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(intent);

	}

	/**
	 * Fills the info fields for a live stream and shows dialog 2 in place of progress dialog 3.
	 * The work is posted to the main handler, so the dialog calls run on the UI thread whatever
	 * thread calls this. With metadata, the title gets the show name and the status text lists
	 * state, listeners, peak, maximum and bitrate. Without metadata only the title and description
	 * are shown.
	 */
	void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
		// Clearing these first marks the lookup as finished, so a later cancel of dialog 3 finds
		// no task to cancel.
		infoTask = null;
		gettingInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// removeDialog, not dismiss, so Activity forgets dialog 3 and builds a new one
					// on the next lookup.
					removeDialog(3);
					String separator = System.getProperty("line.separator");
					String shoutcast = "";
					// The comparison is by reference to the object StreamMetadata.empty() returns;
					// a null result, from a failed lookup, also takes the plain branch.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						StringBuilder sb = new StringBuilder();
						String showName = metadata.getTitle();
						if (showName.length() > 0) {
							// Example: item title Radio One and show name Morning Mix give Radio
							// One, two line separators, then Morning Mix.
							sb.append(item.title).append(separator).append(separator).append(showName);
							trackInfoTitle = sb.toString();
							// A fresh builder, so the status text built below does not begin with
							// the title.
							sb = new StringBuilder();
						} else {
							trackInfoTitle = item.title;
						}
						// Any non-zero status counts as online; only 0 reads as offline.
						if (metadata.status != 0) {
							sb.append(getString(R.string.metadata_status_online));
						} else {
							sb.append(getString(R.string.metadata_status_offline));
						}
						sb.append(separator)
								.append(getString(R.string.metadata_current_listeners,
										metadata.currentListeners, metadata.uniqueListeners))
								.append(separator)
								.append(getString(R.string.metadata_peak_listeners,
										metadata.peakListeners))
								.append(separator)
								.append(getString(R.string.metadata_max_listeners,
										metadata.maxListeners))
								.append(separator)
								.append(getString(R.string.metadata_bitrate,
										metadata.bitrate));
						shoutcast = sb.toString();
					} else {
						trackInfoTitle = item.title;
					}
					trackInfoShoutcast = shoutcast;
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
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
		infoTask = null;
	}

	void clearPendingTrackItem() {
		gettingInfoItem = null;
	}

	void resetTrackInfoScroll() {
		trackInfoScrollY = 0;
	}

	/**
	 * True only for a non-null value that differs from lastBadHtml; null never passes.
	 */
	private boolean isNewBadHtml(String url) {
		// Example: while lastBadHtml is null, any non-null URL passes. Once a lookup for URL X
		// fails and stores X, X is refused, and onPrepareDialog shows that stream's info at once
		// with empty metadata.
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * Chooses a primary color and a secondary indicator color, then tints the player controls. The
	 * transport icons and the time and title texts take the primary color. The shuffle and repeat
	 * indicators take the indicator color, which updateShuffleIndicator and updateRepeatIndicator
	 * reuse for their off states.
	 */
	private void applyThemeColors(int foregroundColor) {
		// White counts as no swatch color, so the toolbar theme decides. If the theme attribute
		// resolves to 0, the previous primary color is kept.
		if (foregroundColor == Color.WHITE) {
			int toolbarTheme = ThemeUtils.resolveThemeResId(this,
					R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				primaryTextColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.wrapTheme(this, toolbarTheme));
			}
		} else {
			primaryTextColor = foregroundColor;
		}
		// The indicator falls back to the primary color when no toolbar theme is set.
		indicatorColor = primaryTextColor;
		int toolbarTheme = ThemeUtils.resolveThemeResId(this,
				R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			indicatorColor = ThemeUtils.getSecondaryTextColor(
					ThemeUtils.wrapTheme(this, toolbarTheme), primaryTextColor);
		}
		// Each view is looked up and skipped if absent, since the controls stub may not have
		// produced a layout.
		ImageView playIcon = (ImageView) findViewById(R.id.play);
		if (playIcon != null) {
			playIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
		if (pauseIcon != null) {
			pauseIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		TextView titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setTextColor(primaryTextColor);
		}
		TextView currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryTextColor);
		}
		ImageView prevIcon = (ImageView) findViewById(R.id.prev);
		if (prevIcon != null) {
			prevIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView nextIcon = (ImageView) findViewById(R.id.next);
		if (nextIcon != null) {
			nextIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryTextColor);
		}
	}

	/**
	 * The view is cached on first success. If it is absent, nothing is shown and the lookup is
	 * retried on the next call.
	 */
	private void setCurrentTimeText(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(String text) {
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(text);
		}
	}

	/**
	 * Play shows and pause hides unless the player is playing this screen's own playlist, so
	 * another playlist playing in the background still shows the play button here.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		boolean thisPlaylistIsPlaying = isPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (thisPlaylistIsPlaying) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (thisPlaylistIsPlaying) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Builds the share line for an item: the title, then whichever of artist, album and year
	 * exist, joined by commas in parentheses, then the URL when showsUrl() is true. An item
	 * without a title gets just its URL. Example: title Song, artist A and year 1999 give Song (A,
	 * 1999); title Song with only album B gives Song (B). The result is wrapped in the
	 * listening_to string, including for a null item.
	 */
	private String buildNowPlayingText(AudioItem item) {
		String nowPlayingText = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				nowPlayingText = title;
				String artist = item.artist;
				boolean hasArtist = artist != null && artist.length() > 0;

				String album = item.album;
				boolean hasAlbum = album != null && album.length() > 0;

				String year = item.year;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					nowPlayingText += " (";
					if (hasArtist) {
						nowPlayingText += artist;
						if (hasAlbum) {
							nowPlayingText += ", " + album;
						}
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasAlbum) {
						nowPlayingText += album;
						if (hasYear) {
							nowPlayingText += ", " + year;
						}
					} else if (hasYear) {
						nowPlayingText += year;
					}
					nowPlayingText += ")";
				}

				// The URL rule applies only to titled items; untitled ones already show the URL
				// alone.
				if (item.showsUrl()) {
					if (nowPlayingText.length() > 0) {
						nowPlayingText += " ";
					}
					nowPlayingText += item.uri;
				}
			} else {
				String url = item.uri;
				if (url != null && url.length() > 0) {
					nowPlayingText = item.uri;
				}
			}
		}
		return getString(R.string.listening_to, nowPlayingText);
	}

	/**
	 * Requires mounted external storage, a playlist and a valid index. Live streams are refused. A
	 * ringtone, unlike a notification or alarm sound, also needs hasTelephony() to be true. The
	 * actual work is left to SetRingtoneService.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		// Checks run in order: storage mounted, playlist present, index valid, item not a live
		// stream, then the telephony rule. Each failure shows its own long toast and stops there.
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state)) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex)) {
					item = playlist.getItem(trackIndex);
				}
				if (item != null) {
					if (item.type.isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(ringtoneType)),
								Toast.LENGTH_LONG).show();
					} else if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
						// Sends the item, its asset folder and the type to SetRingtoneService. The
						// outcome comes back as RINGTONE_SET or ERROR to SetRingtoneReceiver.
						Intent intent = new Intent(this, SetRingtoneService.class);
						intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_ITEM", item);
						intent.putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.Tortera.malay.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
						startService(intent);
					} else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
					getRingtoneTypeName(ringtoneType)),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Maps a RingtoneManager type to its display name. Any other value throws, so callers must
	 * pass one of the three types.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int resId;
		switch (ringtoneType) {
			case RingtoneManager.TYPE_RINGTONE:
				resId = R.string.ringtone;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				resId = R.string.notification_sound;
				break;
			case RingtoneManager.TYPE_ALARM:
				resId = R.string.alarm_sound;
				break;
			default:
				throw new IllegalArgumentException(
						"Invalid type: " + ringtoneType);
		}
		return getString(resId);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Request code 50 is the write-settings screen opened by handleWriteSettingsPermission.
		// The result code is ignored and canWriteSettings is checked again: if allowed, the held
		// request moves on to the storage step; if not, it is dropped.
		if (requestCode == 50) {
			if (canWriteSettings()) {
				if (pendingRingtoneType != -1 && pendingTrackIndex != -1) {
					handleStoragePermission(pendingRingtoneType, pendingTrackIndex);
				}
			} else {
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		}
		// Other request codes still reach the base class.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 are the ringtone types that handleStoragePermission passes as request
		// codes; a grant sets that sound for the held track. The held values are cleared
		// afterwards in every case: granted, denied or unrelated.
		switch (requestCode) {
			case 1:
				// An empty result array means the request was interrupted, and it is treated like
				// a denial.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		pendingRingtoneType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Sets up the controls and list, restores saved dialog and menu state, then gets a
		// playlist. An expandable playlist is requested from the playlist manager unless the
		// manager is already busy; a fixed one is built straight from the track resource arrays.
		// The player and cache services are bound later, in onStart.
		super.onCreate(savedInstanceState);

		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio496233_activity_title);
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// If inflation yields no view, the stub is hidden so it leaves no empty space.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(View.NO_ID);
			View v = musicControlsStub.inflate();
			if (v == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Set up playlist controls
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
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

		// Set up RecyclerView
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip measuring itself again when only its rows change.
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appId == -1) {
			appId = AppInfo.getAppNameResId(this);
		}

		boolean wasGettingTrackInfo = false;

		// Reads back the keys onSaveInstanceState wrote. A pending lookup is noted in
		// wasGettingTrackInfo so the load below uses age 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			gettingInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			wasGettingTrackInfo = gettingInfoItem != null;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				// Puts the last status text back on the bar before the player reconnects.
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		// The autoplay extra is read only on a fresh start, so a rotation does not start the track
		// again.
		if (intent != null && savedInstanceState == null) {
			pendingAutoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;

		// If the manager is idle, the screen starts its own load or build. If the manager is
		// already loading or expanding, its broadcast will deliver the playlist later, so only the
		// flags and spinner are set here.
		if (!Audio496233_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Audio496233_track_types,
					R.array.Audio496233_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				long maxAgeMillis;
				// Age 0 is passed when an info dialog was up or pending; otherwise one day,
				// 86,400,000 ms.
				if (showingTrackInfo || wasGettingTrackInfo) {
					maxAgeMillis = 0;
				} else {
					maxAgeMillis = 24 * 60 * 60 * 1000;
				}
				loadPlaylist(maxAgeMillis);
			} else {
				// A fixed playlist is built synchronously, with shuffle and repeat taken from the
				// stored settings, then shown at once through refreshPlaylistAdapter.
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.id = "Audio496233/playlist_931418_787860_496233";
				Playlist.PlaylistBuilder tracksBuilder = builder.fromResources(this,
						R.array.Audio496233_track_files,
						R.array.Audio496233_track_titles,
						R.array.Audio496233_track_descriptions,
						R.array.Audio496233_track_types);
				tracksBuilder.buildMode = Playlist.BuildMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerClassName = getClass().getName();
				playlist = tracksBuilder.build();
				refreshPlaylistAdapter();
			}
		} else {
			// After recreation the flags come from the saved state instead, so only a fresh start
			// recomputes them here.
			if (savedInstanceState == null) {
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
						R.array.Audio496233_track_types,
						R.array.Audio496233_track_files);
			}
			if (Audio496233_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		// The hardware volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);

		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Tints with theme colors first; onToolbarSwatchReady may tint again later with a swatch
		// color.
		applyThemeColors(Color.WHITE);

	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio496233_activity_title);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialog 2 shows track info from a view kept in trackInfoView, so onPrepareDialog can fill
		// it; its OK and its cancel both clear showingTrackInfo. Dialog 3 is an indeterminate
		// progress dialog whose cancel stops the running lookup.
		switch (id) {
			case 2: {
				// Track info
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});
				return dialogBuilder.create();
			}
			case 3: {
				// Getting track info
				ProgressDialog progress = new ProgressDialog(this);
				String message = getString(R.string.getting_track_info);
				progress.setMessage(message);
				progress.setIndeterminate(true);
				// The cancel cancels the task with interruption and removes the dialog. When no
				// task is running, cancelling changes nothing here.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							gettingInfoItem = null;
							removeDialog(3);
						}
					}
				});
				return progress;
			}
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// For dialog 2, fills each section of the info view and hides the heading, rule and text
		// of any empty section. For dialog 3, starts the lookup that suits the item: a remote
		// query for a live stream, an asset file read for a bundled track, or a URL read
		// otherwise. Each path ends by removing dialog 3 and showing dialog 2. The lookup starts
		// every time dialog 3 is prepared.
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case 2: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView text = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (text != null) {
						// An empty or null title falls back to the track_has_no_title string.
						String title = getString(R.string.track_has_no_title);
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						text.setText(title);
					}

					View textHeading = trackInfoView.findViewById(R.id.artist_heading);
					View textLine = trackInfoView.findViewById(R.id.artist_line);
					text = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoArtist);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.album_heading);
					textLine = trackInfoView.findViewById(R.id.album_line);
					text = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoAlbum);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.year_heading);
					textLine = trackInfoView.findViewById(R.id.year_line);
					text = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoYear);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					textLine = trackInfoView.findViewById(R.id.shoutcast_line);
					text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoShoutcast);
							text.setVisibility(View.VISIBLE);
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}

					textHeading = trackInfoView.findViewById(R.id.description_heading);
					textLine = trackInfoView.findViewById(R.id.description_line);
					text = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (textHeading != null) {
							textHeading.setVisibility(View.VISIBLE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.VISIBLE);
						}
						if (text != null) {
							text.setText(trackInfoDescription);
							text.setVisibility(View.VISIBLE);
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after the new text has been laid
								// out.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (textHeading != null) {
							textHeading.setVisibility(View.GONE);
						}
						if (textLine != null) {
							textLine.setVisibility(View.GONE);
						}
						if (text != null) {
							text.setVisibility(View.GONE);
						}
					}
				}
				break;
			}
			case 3: {
				if (gettingInfoItem != null) {
					if (gettingInfoItem.type.isLiveStream()) {
						// A remote lookup runs only when isNewBadHtml passes; otherwise info shows
						// at once with empty stream metadata. A stream URL the task reports on failure
						// is remembered in lastBadHtml.
						if (isNewBadHtml(gettingInfoItem.uri)) {
							final AudioItem item = gettingInfoItem;
							RemoteInfoTask.OnTaskFinishedListener listener = new RemoteInfoTask.OnTaskFinishedListener() {
								@Override
								public void onTaskFinished(final StreamMetadata metadata,
														   final String url, Exception e) {
									if (url != null && url.length() > 0) {
										lastBadHtml = url;
									}
									// Called on failure as well; metadata may then be null, and
									// showTrackInfo shows just the title and description.
									showTrackInfo(item, metadata);
								}
							};
							RemoteInfoTask task = new RemoteInfoTask(listener);
							infoTask = task;
							task.execute(item.uri);
						} else {
							showTrackInfo(gettingInfoItem, StreamMetadata.empty());
						}
					} else {
						// Non-stream items. The listener reads title, artist, album and year from
						// the retriever, each in its own try, so one failing key leaves the others
						// intact. Missing values fall back to the item title or an empty string.
						final AudioItem item = gettingInfoItem;
						AssetInfoTask.OnInfoTaskFinishedListener listener =
								new AssetInfoTask.OnInfoTaskFinishedListener() {
									@Override
									public void onTaskFinished(final MediaMetadataRetriever metadata,
															   Exception e) {
										// Cleared before posting, so a cancel arriving in between
										// finds no task.
										infoTask = null;
										gettingInfoItem = null;
										if (handler != null) {
											handler.post(new Runnable() {
												@Override
												public void run() {
													removeDialog(3);
													String trackTitle = item.title;
													String artist = "";
													String album = "";
													String year = "";
													if (metadata != null) {
														try {
															String t = metadata.extractMetadata
																	(MediaMetadataRetriever.METADATA_KEY_TITLE);
															if (t != null && t.length() > 0) {
																trackTitle = t;
															}
														} catch (Exception ignored) {
														}
														try {
															String t = metadata.extractMetadata
																	(MediaMetadataRetriever.METADATA_KEY_ARTIST);
															if (t != null && t.length() > 0) {
																artist = t;
															}
														} catch (Exception ignored) {
														}
														try {
															String t = metadata.extractMetadata
																	(MediaMetadataRetriever.METADATA_KEY_ALBUM);
															if (t != null && t.length() > 0) {
																album = t;
															}
														} catch (Exception ignored) {
														}
														try {
															String t = metadata.extractMetadata
																	(MediaMetadataRetriever.METADATA_KEY_YEAR);
															if (t != null && t.length() > 0) {
																year = t;
															}
														} catch (Exception ignored) {
														}
													}
													trackInfoTitle = trackTitle;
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
						// Bundled tracks are opened from the playlist's asset folder, joined with
						// a slash when the folder is non-empty. Example: folder audio and uri
						// a.mp3 open audio/a.mp3.
						if (item.isAsset()) {
							AssetInfoTask task = new AssetInfoTask(listener);
							infoTask = task;
							try {
								String url = item.uri;
								String assetFolder = playlist.folder;
								if (null != assetFolder && !"".equals(assetFolder)) {
									url = assetFolder + "/" + url;
								}
								AssetFileDescriptor afd = getAssets().openFd(url);
								task.execute(afd);
							} catch (IOException e) {
								e.printStackTrace();
								infoTask = null;
								gettingInfoItem = null;
								if (handler != null) {
									handler.post(new Runnable() {
										@Override
										public void run() {
											removeDialog(3);
											trackInfoTitle = item.title;
											trackInfoArtist = "";
											trackInfoAlbum = "";
											trackInfoYear = "";
											trackInfoShoutcast = "";
											trackInfoDescription = item.description;
											trackInfoScrollY = 0;
											showingTrackInfo = true;
											showDialog(2);
										}
									});
								}
							}
						} else {
							UrlInfoTask task = new UrlInfoTask(listener);
							infoTask = task;
							task.execute(item.uri);
						}
					}
				} else {
					// With no item pending there is nothing to look up, so the progress dialog is
					// just removed on the next pass of the main loop.
					if (handler != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								removeDialog(3);
							}
						});
					}
				}
				break;
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Keeps or removes the share and refresh entries according to their flags. When refresh
		// stays, its item is remembered so startRefreshAnimation can put a spinner on it, and a
		// spinner requested earlier starts now.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (showShareAction) {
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
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs each time the menu opens and checks the submenu entries that match the stored
		// shuffle and repeat modes. A repeat mode of OFF keeps the default entry, repeat_mode_off.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null) {
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null) {
				boolean isSequential = getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL;
				int selectedId = isSequential ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				MenuItem selected = subMenu.findItem(selectedId);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int selectedId = R.id.repeat_mode_off;
				switch (mode) {
					case OFF:
						break;
					case ALL_TRACKS:
						selectedId = R.id.repeat_mode_all;
						break;
					case ONE_TRACK:
						selectedId = R.id.repeat_mode_single;
						break;
				}
				MenuItem selected = subMenu.findItem(selectedId);
				if (selected != null) {
					selected.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handles the toolbar menu; anything still unhandled goes to the base class. The shuffle
		// entries leave result false, so they reach the base class after acting.
		boolean result = false;
		switch (item.getItemId()) {
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				result = true;
				break;
			case R.id.refresh:
				// Saves the scroll state, then re-expands the playlist through the manager, which
				// also shows the spinner.
				savePlaylistState();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				result = true;
				break;
			case R.id.stop:
				if (audioService != null) {
					// Stop is sent as a service intent with the player's stop action, not as a
					// direct call.
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				result = true;
				break;
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				break;
			case R.id.repeat_mode_off:
				// The repeat entries act only when a playlist exists; otherwise they fall through
				// to the base class.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					result = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					result = true;
				}
				break;
			case R.id.share:
				String nowPlayingText = "";
				// The share text prefers the player's now-playing text unless it is empty or
				// equals no_track, and adds the current item's URL when that item shows URLs.
				// Failing that, it uses the playlist's current item. If all of that yields
				// nothing, it names the app.
				if (audioService != null && audioService.hasTrack()) {
					String trackTitle = audioService.getNowPlayingText();
					if (trackTitle != null && trackTitle.length() > 0 &&
							!trackTitle.equals(getString(R.string.no_track))) {
						nowPlayingText = getString(R.string.listening_to, trackTitle);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.showsUrl()) {
						if (nowPlayingText.length() > 0) {
							nowPlayingText += " ";
						}
						nowPlayingText += currentItem.uri;
					}
				} else if (playlist != null && playlist.getCurrentIndex() != -1) {
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = nowPlayingText;
				if (nowPlayingText.length() == 0) {
					shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appId));
				}
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				result = true;
				break;
		}
		if (!result) {
			if (super.onOptionsItemSelected(item)) {
				result = true;
			}
		}
		return result;
	}

	@Override
	protected void onStart() {
		// Binds the player unless a bind is already under way, binds the cache service, registers
		// the three local receivers and refreshes the controls. If audioService is still null, the
		// refresh shows the idle state until playbackConnection refreshes again.
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !serviceBinding) {
			serviceBinding = true;
			Intent intent = new Intent("com.Tortera.malay.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
			bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
		}

		// The cache service is bound on every start and unbound in onStop
		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// Each receiver is created and registered only while its field is null, matching the
		// unregister-and-null in onStop.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Tortera.malay.broadcast.STATE_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.POSITION_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.TRACK_CHANGED");
			filter.addAction("com.Tortera.malay.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Tortera.malay.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.Tortera.malay.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	@Override
	protected void onStop() {
		// Saves an expandable playlist unless the manager is already saving or expanding, cancels
		// the cache sync, unbinds both services and unregisters the receivers. The audioService
		// field itself is kept here; only onDestroy clears it.
		super.onStop();
		if (playlistExpandable && !Audio496233_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// Unbinds whenever a bind was requested, even if the connection never reported. Both flags
		// are reset so the next onStart binds again.
		if (serviceBinding) {
			unbindService(playbackConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		// The cache service is bound on every onStart, so it is unbound here without a check.
		unbindService(cacheConnection);
		cacheServiceBound = false;
		cacheService = null;
		// The blink starts again when the player connects on the next start
		stopBlinking();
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

		// Dropping the cached views forces fresh lookups after the next start.
		trackTitleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Marks that the instance is being handed over for a configuration change; onPause clears
		// the mark.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		// On return from the stopped state, an expandable playlist is refreshed according to the
		// manager's last status. EXPANDED triggers a new expansion and SAVED a reload with a
		// one-day age; any other status does nothing.
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.reset();
			PlaylistStatus status = Audio496233_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				long maxAgeMillis = 24 * 60 * 60 * 1000;
				loadPlaylist(maxAgeMillis);
			}
		}
	}

	@Override
	protected void onPause() {
		// Each time the screen leaves the foreground, saves the list position and the current
		// track.
		super.onPause();
		savePlaylistState();
		retainingConfig = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// A running lookup is cancelled and the player reference dropped before the base teardown.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		gettingInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Saves the dialog state, the scroll offset of a visible info dialog, the menu flags and
		// the status text. onCreate reads back the same keys.
		super.onSaveInstanceState(savedInstanceState);
		// The pending item is written only when non-null; onCreate reads a missing key as null.
		if (gettingInfoItem != null) {
			savedInstanceState.putParcelable("GettingTrackInfo", gettingInfoItem);
		}
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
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
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Hands the current playlist to the manager through its static slot, not through the intent,
	 * then asks the manager to write it to the JSON file. PLAYLIST_SAVED comes back when that is
	 * done.
	 */
	private void savePlaylist() {
		Intent intent =
				new Intent("com.Tortera.malay.Audio496233.PlaylistManager.action.SAVE",
						null, this, Audio496233_PlaylistManager.class);
		intent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME", "Audio496233_playlist.json");
		Audio496233_PlaylistManager.setLoadedPlaylist(playlist);
		startService(intent);
	}

	/**
	 * Starts a cache sync pass once the cache service is bound and a list is shown. A pass still
	 * running is cancelled first.
	 */
	private void startCacheSync() {
		if (cacheServiceBound && playlist != null) {
			if (cacheSyncTask != null) {
				cacheSyncTask.cancel(true);
			}
			// The task reaches the playlist and both services through this activity field while it
			// runs.
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	/**
	 * Walks the playlist in the background and brings each tracked cache record in line with the
	 * files and the player. A downloaded flag whose file is missing, or whose caching is disabled,
	 * is cleared; a DOWNLOADED state becomes a set flag if the file exists, otherwise NONE. With
	 * the player connected it also starts queued downloads, stops stale playing records and marks
	 * the current track.
	 */
	final class CacheSyncTask extends AsyncTask {

		Audio496233 activity;

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Object doInBackground(Object[] params) {
			// Records whether any record was altered; onPostExecute redraws the list only when
			// this is true.
			boolean changed = false;
			if (activity.playlist != null && activity.cacheService != null) {
				boolean cacheEnabled = CachePolicy.isCacheEnabled();
				boolean queueEnabled = CachePolicy.canDownload();
				if (activity.audioService != null) {
					// Player state applies only when the player holds this same playlist.
					// Otherwise current is the empty item, and the stale checks below treat every
					// track as not current.
					boolean playing = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					AudioItem current;
					if (playing) {
						current = activity.audioService.getCurrentItem();
					} else {
						current = AudioItem.empty();
					}
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						// Checked on every step, so a cancel from onStop or from a newer pass ends
						// the walk early.
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							boolean isCurrent = item.isSameAs(current);
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									// A record is valid only when caching is on, its path is
									// non-empty and the file exists at the path the service
									// resolves.
									boolean valid = cacheEnabled && activity.cacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
									if (!valid) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = cacheEnabled && activity.cacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
									if (valid) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items download only while downloading is allowed, and
								// only if the item is downloadable and not a live stream.
								if (queueEnabled && state == CacheItem.CacheState.QUEUED) {
									boolean downloadable = item.isDownloadable() && !item.type.isLiveStream();
									if (downloadable) {
										activity.cacheService.download(item.uri);
									}
								} else if ((state == CacheItem.CacheState.PLAYING ||
										state == CacheItem.CacheState.STREAMING) &&
										(!playing || !isCurrent)) {
									// Example: a record left STREAMING by a track that is no
									// longer current, or whose player holds another playlist,
									// becomes STOPPED.
									activity.cacheService.setItemState(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current track's record then follows the player: STREAMING or
							// PLAYING while playing, PAUSED while paused. A stopped player leaves
							// the record alone.
							if (playing && isCurrent) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming()) {
										activity.cacheService.setItemState(url, CacheItem.CacheState.STREAMING);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.PLAYING);
									}
									changed = true;
								} else if (activity.audioService.isPaused()) {
									activity.cacheService.setItemState(url, CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				} else {
					// With no player connected, only the file checks run.
					int size = activity.playlist.size();
					for (int index = 0; index < size; index++) {
						if (isCancelled()) {
							break;
						}
						AudioItem item = activity.playlist.getItem(index);
						if (item != null) {
							String url = item.uri;
							if (activity.cacheService.isTracked(url)) {
								CacheItem cacheItem = activity.cacheService.getItem(url);
								if (cacheItem.downloaded) {
									boolean valid = cacheEnabled && activity.cacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
									if (!valid) {
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean valid = cacheEnabled && activity.cacheService != null &&
											cacheItem.filePath != null && cacheItem.filePath.length() > 0 &&
											new File(activity.cacheService.getFilePath(cacheItem.filePath)).exists();
									if (valid) {
										activity.cacheService.setItemFlag(url, true);
									} else {
										activity.cacheService.setItemState(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
							}
						}
					}
				}
			} else if (activity.playlist != null) {
				if (activity.cacheService != null) {
				}
			}
			return Boolean.valueOf(changed);
		}

		@Override
		protected void onPostExecute(Object result) {
			// A cancelled pass, or a missing list view, skips the redraw.
			boolean changed = ((Boolean) result).booleanValue();
			if (!isCancelled() && changed && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * If the refresh item exists, a progress view replaces its icon. If not, the request is held
	 * in startProgressWhenReady for onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean needProgress = false;
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
		} else {
			needProgress = true;
		}
		startProgressWhenReady = needProgress;
	}

	/**
	 * Removes the progress view and clears any held request, so a later menu build does not start
	 * it again.
	 */
	private void stopRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Places a playlist built with only the shared id, build mode and current modes in the
	 * manager's slot. It then asks the manager to expand it from the four track resource arrays
	 * and save the result. The reply, PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING, stops
	 * the spinner started here.
	 */
	private void expandPlaylist() {
		Intent expandIntent =
			new Intent("com.Tortera.malay.Audio496233.PlaylistManager.action.EXPAND",
				null, getApplicationContext(), Audio496233_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.id = "Audio496233/playlist_931418_787860_496233";
		builder.buildMode = Playlist.BuildMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClassName = getClass().getName();
		Playlist loadedPlaylist = builder.build();
		Audio496233_PlaylistManager.setLoadedPlaylist(loadedPlaylist);
		expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audio496233_track_files);
		expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audio496233_track_titles);
		expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audio496233_track_descriptions);
		expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audio496233_track_types);
		expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.FILENAME",
			"Audio496233_playlist.json");
		expandIntent.putExtra("com.Tortera.malay.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);
		startService(expandIntent);
		startRefreshAnimation();
	}

	/**
	 * Gives audio_event; lowercasing leaves the literal as audio.
	 */
	private static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Shuffle on tints the current icon with the primary color. Off, or any other mode, resets the
	 * drawable and tints it with the indicator color.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIcon = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null) {
			switch (shuffleMode) {
				case SHUFFLE:
					shuffleIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case SEQUENTIAL:
					Drawable d = getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIcon.setImageDrawable(d);
					shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					d = getResources().
							getDrawable(R.drawable.ic_shuffle_black_24dp);
					shuffleIcon.setImageDrawable(d);
					shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The stored PLAYLIST_MODE setting wins, with SEQUENTIAL when unset. The fallbacks to the
	 * playlist or the player apply only if the preferences object is null. A stored name that is
	 * not an enum constant makes valueOf throw.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences sharedPrefs = getSettingsPrefs();
		if (sharedPrefs != null) {
			shuffleMode =
				Playlist.ShuffleMode.valueOf(sharedPrefs.getString("PLAYLIST_MODE",
					Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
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

	/**
	 * Applies the mode to the screen's playlist and to the player's, reshuffling when shuffle
	 * turns on. The player's copy is reshuffled only when hasSameTracks reports different tracks,
	 * or when the screen has no playlist. The mode is then stored with commit, which writes
	 * synchronously, and an optional toast confirms it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
		if (playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				boolean differentTracks = (playlist != null ? !audioPlaylist.hasSameTracks(playlist) : true);
				if (differentTracks) {
					audioPlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(shuffleMode);
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("PLAYLIST_MODE", shuffleMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Off shows the plain repeat icon in the indicator color. One-track shows the repeat-one icon
	 * in the primary color, and all-tracks shows the plain icon in the primary color.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIcon != null) {
			switch (repeatMode) {
				case OFF:
					Drawable d = getResources().getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(d);
					repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
				case ONE_TRACK:
					d = getResources().
							getDrawable(R.drawable.ic_repeat_one_black_24dp);
					repeatIcon.setImageDrawable(d);
					repeatIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
					break;
				case ALL_TRACKS:
					d = getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(d);
					repeatIcon.setColorFilter(
							ThemeUtils.resolveColor(Audio496233.this,
									R.attr.colorPrimary));
					repeatIcon.setColorFilter(primaryTextColor, PorterDuff.Mode.SRC_IN);
					break;
				default:
					d = getResources().
							getDrawable(R.drawable.ic_repeat_black_24dp);
					repeatIcon.setImageDrawable(d);
					repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * The stored REPEAT_MODE setting wins, with OFF when unset. The other fallbacks run only if
	 * the preferences object is null, and an unknown stored name makes valueOf throw.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences sharedPrefs = getSettingsPrefs();
		if (sharedPrefs != null) {
			repeatMode =
				Playlist.RepeatMode.valueOf(sharedPrefs.getString("REPEAT_MODE",
					Playlist.RepeatMode.OFF.name()));
		}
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
	 * The player gets the new mode first through setRepeatMode, then the screen's playlist, the
	 * icon and the stored setting follow.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIndicator(repeatMode);
		SharedPreferences prefs = getSettingsPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString("REPEAT_MODE", repeatMode.name());
				prefsEditor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Shuffle and repeat live in this named preference file, while savePlaylistState uses the
	 * activity's own private preferences.
	 */
	private SharedPreferences getSettingsPrefs() {
		return getSharedPreferences("com.Tortera.malay.AudioActivity", Context.MODE_PRIVATE);
	}

	/**
	 * Stores the first fully visible row, or 0 when none is fully visible, plus the playback state
	 * name and the current track index. refreshPlaylistAdapter later scrolls back to listIndex.
	 */
	private void savePlaylistState() {
		if (layoutManager != null) {
			int item = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (item == RecyclerView.NO_POSITION) {
				item = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor prefsEditor = prefs.edit();
				if (prefsEditor != null) {
					prefsEditor.putInt("listIndex", item);
					if (playlist != null) {
						prefsEditor.putString("playerState", playlist.playbackState.name());
						prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					prefsEditor.commit();
				}
			}
		}
	}

	/**
	 * Makes position current, hands the whole playlist to the player and starts it with a play
	 * intent that carries the index. Nothing is sent when the adapter has no item at that position
	 * or the player is not connected. If the player is not bound, the same intent is used to bind;
	 * otherwise the controls refresh at once.
	 */
	private void playTrack(final int position) {
		if (playlist != null) {
			playlist.setCurrentIndex(position);
		}

		PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
		AudioItem item = (adapter != null ? adapter.getItem(position) : null);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			// The player's own trackIndex field is reset; the track to play travels in the intent
			// extra instead.
			audioService.trackIndex = 0;
			audioService.setAutoStart(false);
			Intent intent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", position);
			startService(intent);
			// Dropping the cached title view makes refreshPlaybackUi treat the title as stale and
			// show the new now-playing text.
			trackTitleView = null;
			if (!serviceBound) {
				serviceBinding = true;
				bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
			} else {
				refreshPlaybackUi();
			}
		}
	}

	/**
	 * Re-reads the player. When it holds this playlist, the seek bar is enabled with the track
	 * duration as its maximum, position and times are set, and a one-second tick starts while
	 * playing. Otherwise everything resets to idle with the no_track title. Nothing happens when
	 * the layout has no seek bar.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.hasTrack()) {
					int duration = audioService.getDuration();
					seekBar.setMax(duration);
					// The title is replaced only when it may be stale: no cached view, no status
					// text, or the no_track text.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					// Both times fall back to 0:00 when the player reports -1.
					String timeString = "0:00";
					if (position != -1) {
						seekBar.setProgress(position);
						timeString = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
					}
					setCurrentTimeText(timeString);
					timeString = "0:00";
					duration = audioService.getDuration();
					if (duration != -1) {
						timeString = TimeFormatter.format(duration);
					}
					setTotalTimeText(timeString);
					if (audioService.isPlaying()) {
						// Posts the first tick; progressRunnable then reposts itself every 1000 ms
						// while playing.
						seekBar.postDelayed(progressRunnable, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}
				// A new listener on every refresh replaces the previous one. User seeks are
				// forwarded only while this playlist plays, but the time label follows the thumb
				// either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormatter.format(progress));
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
				updatePlayPauseButtons(audioService.isPlaying());
			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Stops the paused-state blink and makes sure the elapsed time is left visible, not stuck in
	 * its hidden phase.
	 */
	private void stopBlinking() {
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * The screen counts as playing only when the player's playlist isSameAs its own. Most updates
	 * check this, so a different playlist in the player does not show here.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	private void showToast(String message) {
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

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Tortera.malay.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.Tortera.malay.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Turns player broadcasts into UI updates, but only while the player holds this screen's
	 * playlist; all others are ignored. State changes update buttons, title, times and blinking,
	 * then redraw the list so the rows match. Position and text broadcasts update the seek bar and
	 * title, and errors show their message as the title.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.Tortera.malay.broadcast.STATE_CHANGED".equals(action)) {
				String state = intent.getStringExtra("com.Tortera.malay.extra.STATE");
				intent.getIntExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
				// A null or unknown state string makes valueOf throw.
				switch (AudioService.PlaybackState.valueOf(state)) {
					// Preparing already shows the pause button and resets position, so the
					// controls match the playback about to start.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					case Stopped:
						// Reset the seek bar and the elapsed time
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						// A stop blanks the title unless it already shows no_track.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						// Paused starts the blink of the elapsed time; playing, preparing and
						// stopping all end it.
						if (blinkTimer != null) {
							blinkTimer.start();
						}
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
					int position = intent.getIntExtra("com.Tortera.malay.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormatter.format(position));
				}
				return;
			}
			if ("com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText = intent.getStringExtra("com.Tortera.malay.extra.NOW_PLAYING_TEXT");
				if (nowPlayingText != null && nowPlayingText.length() != 0) {
					// While the player is stopped and a real title is shown, new text is blanked,
					// so a stopped player shows no track name. Empty or null text becomes
					// no_track.
					if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
							&& statusText != null && !statusText.equals(getString(R.string.no_track))) {
						nowPlayingText = "";
					}
				} else {
					nowPlayingText = getString(R.string.no_track);
				}
				setTrackTitle(nowPlayingText);
				return;
			}
			// Only ERROR reaches the title here; TRACK_CHANGED falls through with no effect.
			if (!"com.Tortera.malay.broadcast.TRACK_CHANGED".equals(action)
					&& "com.Tortera.malay.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.Tortera.malay.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	// Hands the newly loaded playlist to the audio service, keeping the service's current track
	private void syncWithServicePlaylist(Playlist newPlaylist) {
		// If the player's playlist differs from the old screen one and is not isSameAs the new
		// one, the method returns without a handover. If it matches the new one, the player's
		// current track is carried over: its index is reused when the player's own list still has
		// that item there, otherwise the item is found in the new list by item, then by URL.
		// Example: the player's list no longer has its item at 5; indexOf finds it at 6 in the new
		// list, and 6 becomes current.
		if (audioService != null && newPlaylist != null) {
			Playlist audioPlaylist = audioService.getPlaylist();
			if (audioPlaylist != null) {
				Playlist.resetDuplicateUrlCount();
				if (!audioPlaylist.isEqualTo(playlist)) {
					if (!audioPlaylist.isSameAs(newPlaylist)) {
						return;
					}
					int backgroundTrackIndex = audioPlaylist.getCurrentIndex();
					if (backgroundTrackIndex == -1 || !AudioItem.areSame(
							audioPlaylist.getItem(backgroundTrackIndex),
							audioService.getCurrentItem())) {
						AudioItem currentItem = audioService.getCurrentItem();
						if (currentItem != null) {
							backgroundTrackIndex = newPlaylist.indexOf(currentItem);
							if (backgroundTrackIndex == -1) {
								backgroundTrackIndex = newPlaylist.indexOf(currentItem.uri);
							}
						} else {
							backgroundTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(backgroundTrackIndex)) {
						newPlaylist.setCurrentIndex(backgroundTrackIndex);
					}
				}
				// The new list copies the player's playback state before the handover.
				newPlaylist.playbackState = audioService.getState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.trackIndex = 0;
		}
	}

	/**
	 * Reacts to the manager's replies. LOADED and EXPANDED take the manager's playlist, apply the
	 * stored repeat and shuffle modes, sync it with the player and show it. LOADED also saves it
	 * and refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED falls back to
	 * expanding from resources.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean updateService = true;
			Playlist.RepeatMode repeatMode;
			Playlist.ShuffleMode shuffleMode;
			Playlist loadedPlaylist;
			if ("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Evaluated before playlist is replaced, so it compares the player's playlist with
				// the previous one. With no player, updateService is false as well, so the later
				// setPlaylist call is skipped.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio496233_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					// The indicators read the modes again from settings, which match the modes
					// just applied.
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// Writes the synced playlist, with its new current track, back to the file.
					savePlaylist();
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
					refreshPlaybackUi();
					// If the player is paused on this list, the elapsed time starts blinking as it
					// would after a state broadcast.
					if (audioService != null && isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlaybackState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				expandPlaylist();
			} else if ("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same check as for LOADED, run before playlist is replaced.
				if (audioService == null ||
						(audioService.getPlaylist() != null &&
						!audioService.getPlaylist().isSameAs(playlist))) {
					updateService = false;
				}
				repeatMode = getRepeatMode();
				shuffleMode = getShuffleMode();
				loadedPlaylist = Audio496233_PlaylistManager.getLoadedPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					syncWithServicePlaylist(playlist);
					refreshPlaylistAdapter();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (updateService) {
						audioService.setPlaylist(playlist);
						audioService.trackIndex = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.Tortera.malay.Audio496233.PlaylistManager.broadcast.ERROR".equals(action)) {
				// Of the error statuses, only ERROR_EXPANDING has an effect: it stops the spinner.
				// Load and save errors change nothing on screen.
				String statusTag = intent.getStringExtra("com.Tortera.malay.PlaylistManager.extra.STATUS");
				if (statusTag != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusTag);
					switch (status) {
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
					}
				}
			}
		}
	}

	/**
	 * Creates the adapter on first use, or hands the new playlist to the existing one, then starts
	 * a cache sync and scrolls to the saved listIndex. When both a playlist and a player are
	 * present, a pending autoplay request is either honoured or dropped.
	 */
	private void refreshPlaylistAdapter() {
		if (recyclerView == null) {
			return;
		}
		if (recyclerView.getAdapter() == null) {
			// The activity is passed for several of the adapter's arguments, matching the listener
			// interfaces it implements.
			recyclerView.setAdapter(new PlaylistAdapter(this,
							this, this, playlist, R.layout.audio_list_row_audio496233));
		} else {
			PlaylistAdapter adapter = ((PlaylistAdapter) recyclerView.getAdapter());
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		startCacheSync();
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
		if (playlist != null && audioService != null) {
			boolean isSamePlaylist;
			// A pending auto-play starts only if the player is stopped, or paused on another
			// playlist. The request is dropped either way.
			if (pendingAutoPlayTrack >= 0) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(pendingAutoPlayTrack);
				}
				pendingAutoPlayTrack = -1;
				autoPlayPending = false;
			} else if (autoPlayPending) {
				isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isSamePlaylist)) {
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}

	/**
	 * Each tick flips the elapsed time between visible and invisible. The timer starts on pause,
	 * and stopBlinking stops it.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				} else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Below API 23 (M) there is no separate grant, so writing settings counts as allowed.
	 */
	private boolean canWriteSettings() {
		boolean canWriteSettings = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWriteSettings = Settings.System.canWrite(this);
		}
		return canWriteSettings;
	}

	/**
	 * The device counts as a phone unless the telephony service reports PHONE_TYPE_NONE; a missing
	 * service also counts as a phone.
	 */
	private boolean hasTelephony() {
		boolean hasTelephony = true;
		TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
		if (tm != null) {
			hasTelephony = tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
		}
		return hasTelephony;
	}

	/**
	 * Every title change goes through here, keeping statusText in step with the shown title.
	 * statusText is saved, and other code compares it with no_track.
	 */
	private void setTrackTitle(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	/**
	 * One click listener serves both OK and cancel, so it must switch on which; back or a touch
	 * outside goes to the cancel listener.
	 */
	private void showConfirmDialog(final String message,
								   DialogInterface.OnClickListener onClickListener,
								   DialogInterface.OnCancelListener onCancelListener) {
		android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, onClickListener)
				.setNegativeButton(android.R.string.cancel, onClickListener)
				.setOnCancelListener(onCancelListener);
		android.support.v7.app.AlertDialog alert = builder.create();
		alert.show();
	}

	/**
	 * Holds the request and explains why the system write-settings screen is needed. OK opens that
	 * screen for this package with request code 50, which onActivityResult checks; any other
	 * answer drops the request.
	 */
	private void handleWriteSettingsPermission(int ringtoneType, int contextMenuIndex) {
		pendingRingtoneType = ringtoneType;
		pendingTrackIndex = contextMenuIndex;
		final String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:" + getPackageName()));
						startActivityForResult(intent, 50);
						break;
					default:
					case DialogInterface.BUTTON_NEGATIVE:
						// Just cancel and reset pending state variables
						pendingRingtoneType = -1;
						pendingTrackIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// Just reset pending state variables
				pendingRingtoneType = -1;
				pendingTrackIndex = -1;
			}
		};
		showConfirmDialog(message, onClickListener, onCancelListener);
	}

	/**
	 * Negative indexes are ignored; any other tap plays that track.
	 */
	@Override
	public void onTrackClick(int trackIndex) {
		if (trackIndex < 0) {
			return;
		}
		playTrack(trackIndex);
		getAnalyticsEventName();
		getActivityTitleForAnalytics();

	}

	/**
	 * Group ids select the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
	 * item id is the track index. The ringtone entry is offered only when hasTelephony() is
	 * true.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
		// Nothing is added for an invalid index. A null item gets the generic header and the
		// flag-gated entries, but no info entry.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (ringtoneAllowed && hasTelephony()) {
				menu.add(1, trackIndex, 0, R.string.audio_context_menu_ringtone);
			}
			if (notificationAllowed) {
				menu.add(2, trackIndex, 0, R.string.audio_context_menu_notification_sound);
			}
			if (alarmAllowed) {
				menu.add(3, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
			}
			if (shareAllowed) {
				menu.add(4, trackIndex, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id is the track index and the group id picks the action. An id of -1, or an
		// unknown group, goes to the base class. Every handled group returns true, even when its
		// checks skip the action.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) {
			return super.onContextItemSelected(item);
		}
		switch (item.getGroupId()) {
			case 6:
			{
				// Track info
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						selectedItem.type.isLiveStream();
						// Holds the item and shows dialog 3; preparing that dialog starts the
						// lookup.
						gettingInfoItem = selectedItem;
						showDialog(3);
					}
				}
				break;
			}
			case 1:
				// Ringtone
				if (ringtoneAllowed) {
					// Write-settings comes first. With it, the storage step runs now; without it,
					// the user is sent to grant it and onActivityResult resumes the request.
					if (canWriteSettings()) {
						handleStoragePermission(1, trackIndex);
					} else {
						handleWriteSettingsPermission(1, trackIndex);
					}
				}
				break;
			case 2:
				// Notification sound
				if (notificationAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(2, trackIndex);
					} else {
						handleWriteSettingsPermission(2, trackIndex);
					}
				}
				break;
			case 3:
				// Alarm sound
				if (alarmAllowed) {
					if (canWriteSettings()) {
						handleStoragePermission(3, trackIndex);
					} else {
						handleWriteSettingsPermission(3, trackIndex);
					}
				}
				break;
			case 4:
				// Share
				if (shareAllowed) {
					// Builds the share text for the chosen track. A missing playlist or item shows
					// a toast instead of sharing.
					String nowPlayingText = "";
					Intent shareIntent = null;
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(trackIndex);
						if (selectedItem != null) {
							nowPlayingText = buildNowPlayingText(selectedItem);
							if (nowPlayingText.length() == 0) {
								nowPlayingText = getString(R.string.listening_to,
										AppInfo.getAppName(this, appId));
							}
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist,
								Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null) {
						startActivity(shareIntent);
					}
				}
				break;
			// Both groups play the chosen track.
			case 14:
			case 15:
			{
				// Play track
				playTrack(trackIndex);
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				break;
			}
			case 16:
			{
				// Pause
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					// Pause and stop act only when the player holds this playlist and the track is
					// current.
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getPauseAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 17:
			{
				// Stop
				if (audioService != null && playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isCurrentIndex(trackIndex)) {
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					Intent intent = new Intent(audioService.getStopAction(), null,
							this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case 18:
			{
				// Reset track position
				if (audioService != null && playlist != null) {
					// Resets the position in the player when it holds this playlist and the track
					// is current, and also in the cache record. The list redraws only if
					// something was reset.
					boolean didSomething = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isCurrentIndex(trackIndex)) {
						audioService.trackIndex = 0;
						audioService.setAutoStart(false);
						audioService.seekTo(0);
						if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(trackIndex), 0);
						}
						didSomething = true;
					} else if (cacheService != null) {
						cacheService.setProgress(playlist.getUri(trackIndex), 0);
						didSomething = true;
					}
					if (didSomething) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			case 12:
			{
				// Download track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					// Only downloadable items that are not live streams qualify. A bound cache
					// service downloads directly; otherwise the request goes by intent, and
					// startService starts the service if needed.
					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						if (cacheService != null) {
							cacheService.download(selectedItem.uri);
						} else {
							Intent downloadIntent = new Intent(
									"com.Tortera.malay.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra(
									"com.Tortera.malay.extra.FROM_URI",
									selectedItem.uri);
							downloadIntent.putExtra(
									"com.Tortera.malay.extra.AUTOPLAY",
									false);
							startService(downloadIntent);
						}
					}
				}
				break;
			}
			case 11:
			{
				// Download and play track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					// Download-and-play builds a play intent for this track and playlist id, nests
					// a PendingIntent that reloads the playlist file, and wraps the lot in a
					// PendingIntent handed to the cache service with the download request.
					if (selectedItem != null && selectedItem.isDownloadable() &&
							!selectedItem.type.isLiveStream()) {
						// Each PendingIntent gets its own request code from UniqueIds, so the load
						// and play intents stay separate entries.
						int intentId = UniqueIds.next();
						PendingIntent pendingPlayIntent;
						Playlist selectedPlaylist = this.playlist;
						String selectedTitle = selectedItem.title;
						Intent playIntent = new Intent(
								"com.Tortera.malay.audio.action.PLAY",
								null,
								this,
								AudioService.class);
						playIntent.putExtra(
								"com.Tortera.malay.extra.TRACK_INDEX",
								trackIndex);
						playIntent.putExtra(
								"com.Tortera.malay.extra.PLAYER_TYPE",
								0);
						if (selectedPlaylist != null) {
							playIntent.putExtra(
									"com.Tortera.malay.extra.PLAYLIST_ID",
									selectedPlaylist.id);
						}
						playIntent.putExtra("com.Tortera.malay.extra.PLAYLIST_MANAGER_PREFIX",
							Audio496233_PlaylistManager.getActionPrefix());
						if (selectedTitle != null && !selectedTitle.isEmpty()) {
							playIntent.putExtra("com.Tortera.malay.extra.TITLE", selectedTitle);
						}
						Intent loadIntent = Audio496233_PlaylistManager.createLoadIntent(
								this,
								"Audio496233_playlist.json");
						int loadIntentId = UniqueIds.next();
						PendingIntent pendingLoadIntent = PendingIntent.getService(
								this,
								loadIntentId,
								loadIntent,
								0);
						playIntent.putExtra(
								"com.Tortera.malay.extra.PLAYLIST_LOAD_INTENT",
								pendingLoadIntent);
						pendingPlayIntent = PendingIntent.getService(
								this,
								intentId,
								playIntent,
								0);
						if (pendingPlayIntent != null) {
							AudioCacheService service = cacheService;
							if (service != null) {
								service.startDownload(selectedItem.uri, false, true,
										pendingPlayIntent);
							} else {
								Intent downloadIntent = new Intent(
										"com.Tortera.malay.AudioCache.action.DOWNLOAD",
										null,
										getApplicationContext(),
										AudioCacheService.class);
								downloadIntent.putExtra(
										"com.Tortera.malay.extra.FROM_URI",
										selectedItem.uri);
								downloadIntent.putExtra(
										"com.Tortera.malay.extra.AUTOPLAY",
										true);
								downloadIntent.putExtra(
										"com.Tortera.malay.extra.AUTOPLAY_INTENT",
										pendingPlayIntent);
								startService(downloadIntent);
							}
							getAnalyticsEventName();
							getActivityTitleForAnalytics();
						} else {
							Toast.makeText(this,
									R.string.error_unable_to_start_audio_service,
									Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case 19:
			{
				// Delete downloaded track
				if (playlist != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						// A bound service deletes directly; otherwise a DELETE intent carries the
						// track URI to the cache service.
						if (cacheService != null) {
							cacheService.deleteCached(selectedItem.uri);
						} else {
							Intent deleteIntent = new Intent(
									"com.Tortera.malay.AudioCache.action.DELETE",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							deleteIntent.putExtra(
									"com.Tortera.malay.extra.FROM_URI",
									selectedItem.uri);
							startService(deleteIntent);
						}
					}
				}
				break;
			}
			case 13:
			{
				// Cancel download
				if (playlist != null && cacheService != null) {
					AudioItem selectedItem = playlist.getItem(trackIndex);
					if (selectedItem != null) {
						cacheService.cancelDownload(selectedItem.uri);
					}
				}
				break;
			}
			default:
				return super.onContextItemSelected(item);
		}
		return true;
	}

	/**
	 * Routes the player buttons. Play hands the whole playlist to the player and starts at the
	 * playlist's current index, or at 0 without a playlist. Prev and next go to the player when it
	 * holds this playlist; otherwise they only move the playlist's current index and redraw the
	 * list.
	 */
	@Override
	public void onClick(final View view) {
		if (view != null) {
			int id = view.getId();
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null,
							Audio496233.this, audioService.getClass());
					int currentIndex = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.Tortera.malay.extra.TRACK_INDEX", currentIndex);
					intent.putExtra("com.Tortera.malay.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null,
							Audio496233.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null,
							Audio496233.this, audioService.getClass());
					startService(intent);
				}
			} else if (id == R.id.prev) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPrevAction(), null,
							Audio496233.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.previous();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio496233.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.next) {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null,
							Audio496233.this, audioService.getClass());
					startService(intent);
				} else if (playlist != null) {
					playlist.advance(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				} else {
					Toast.makeText(Audio496233.this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
				}
			} else if (id == R.id.indicator_shuffle) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a toast for each
				// step.
				Playlist.RepeatMode repeatMode = getRepeatMode();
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
				}
			}
		}
	}

	/**
	 * The last non-white swatch background, painted behind the player controls.
	 */
	private int toolbarColor;
	/**
	 * Moves the seek bar and elapsed time to the player's position and reposts itself after 1000
	 * ms while the player keeps playing. It stops once playback ends, or once onStop clears the
	 * seek bar.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
			}
		}
	};

	/**
	 * The bound player. It can stay set after onStop and is cleared only in onDestroy.
	 */
	private AudioService audioService;
	/**
	 * On connect, takes the service from the binder's reference and refreshes the controls and the
	 * blink, then reconciles playlists. A player with no playlist, or an empty one, takes this
	 * screen's list. A player holding the same list by isSameAs gives its own instance to the
	 * screen and adapter, so both share one object. A held autoplay track then plays without the
	 * stopped-or-paused check used in refreshPlaylistAdapter.
	 */
	private ServiceConnection playbackConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			audioService = (AudioService) ((ServiceBinder) rawBinder).serviceRef.get();
			serviceBound = true;

			refreshPlaybackUi();

			if (audioService != null && isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlaybackState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			if (playlist != null && audioService != null) {
				Playlist audioPlaylist = audioService.getPlaylist();
				if (audioPlaylist == null || audioPlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
				} else if (playlist.isSameAs(audioPlaylist)) {
					playlist = audioPlaylist;
					audioService.trackIndex = 0;
					audioService.setAutoStart(false);
					PlaylistAdapter adapter =
							((PlaylistAdapter) recyclerView.getAdapter());
					if (adapter != null) {
						adapter.setPlaylist(audioPlaylist);
					}
				}
				if (pendingAutoPlayTrack >= 0) {
					playTrack(pendingAutoPlayTrack);
					pendingAutoPlayTrack = -1;
					autoPlayPending = false;
				} else {
					if (autoPlayPending) {
						playTrack(0);
					}
					autoPlayPending = false;
				}
			}

			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag drops here; audioService stays set.
			serviceBound = false;
		}
	};

	/**
	 * On connect, selects audio_cache.dat as the cache file and merges in this screen's own cache
	 * file, then starts a sync pass. startCacheSync requires cacheServiceBound, which is why the
	 * flag is set before the call.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder rawBinder) {
			cacheService = (AudioCacheService) ((ServiceBinder) rawBinder).serviceRef.get();
			cacheServiceBound = true;
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge("Audio496233_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			cacheInfoLoader = null;
		}
	};

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
		// White counts as no swatch color and leaves the controls' background alone. The
		// foreground color always goes to applyThemeColors.
		if (backgroundColor != Color.WHITE) {
			// Kept in toolbarColor and painted behind the player controls.
			toolbarColor = backgroundColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(foregroundColor);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isParentReachable() {
		// Asks the shared checker whether the parent for the material style can be reached.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Class names of the possible parent screens come from a string array resource.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	/**
	 * Rotation read in onCreate; it stays -1 when no display was found.
	 */
	private int displayRotation = -1;

	@Override
	public void onDelayedAdLoad() {
		// Loads the content ad into the same container onCreate used, once the base class signals
		// a delayed load.
		super.onDelayedAdLoad();
		LinearLayout adView = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdHelper.loadContentAd(this, adView);
	}

	/**
	 * The next phase of the blink; true means the next tick shows the time.
	 */
	private boolean blinkVisible = false;
	/**
	 * Text last passed to setTrackTitle. It is saved as StatusText and compared with no_track to
	 * decide when a title may be replaced.
	 */
	private String statusText;
	/**
	 * Created with the activity on the main thread, so work posted to it runs there.
	 */
	private final Handler handler = new Handler();
}
