/*
 * Owns one MediaPlayer at a time and the current Playlist; start intents drive it and local
 * broadcasts report back. A PLAY for a list it doesn't hold records a pending start and fires that
 * list's load PendingIntent; the static hooks, reached through a weak reference to the running
 * instance, finish the start on the main thread. startTrack releases the old player, broadcasts
 * text, index and Preparing, then prepares a new one from an asset, a cached download or the
 * network; onPrepared starts it and onCompletion asks the list for the next. Failures stop the
 * service before the error broadcast.
 */
package com.Tortera.malay;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.lang.ref.WeakReference;

/**
 * Plays the tracks of one playlist at a time. The screens bind it to read its state and start it
 * with the actions below; it answers with local broadcasts. Every broadcast is sent after the
 * playlist it concerns is in place, because the screens drop broadcasts for any other list.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * Preparing lasts from startTrack until onPrepared; Paused can also be reached during
     * Preparing, before the player can start.
     */
    public enum PlaybackState {
        Preparing, Stopped, Playing, Paused
    }

    public static final String ACTION_START = "com.Tortera.malay.audio.action.START";
    public static final String ACTION_PLAY = "com.Tortera.malay.audio.action.PLAY";
    public static final String ACTION_PAUSE = "com.Tortera.malay.audio.action.PAUSE";
    public static final String ACTION_STOP = "com.Tortera.malay.audio.action.STOP";
    public static final String ACTION_NEXT = "com.Tortera.malay.audio.action.NEXT";
    public static final String ACTION_PREV = "com.Tortera.malay.audio.action.PREV";

    public static final String EXTRA_TRACK_INDEX = "com.Tortera.malay.extra.TRACK_INDEX";
    public static final String EXTRA_PLAYER_TYPE = "com.Tortera.malay.extra.PLAYER_TYPE";
    public static final String EXTRA_PLAYLIST_ID = "com.Tortera.malay.extra.PLAYLIST_ID";
    public static final String EXTRA_TITLE = "com.Tortera.malay.extra.TITLE";
    public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.Tortera.malay.extra.PLAYLIST_LOAD_INTENT";
    public static final String EXTRA_STATE = "com.Tortera.malay.extra.STATE";
    public static final String EXTRA_SEEK_POSITION = "com.Tortera.malay.extra.SEEK_POSITION";
    public static final String EXTRA_NOW_PLAYING_TEXT = "com.Tortera.malay.extra.NOW_PLAYING_TEXT";
    public static final String EXTRA_ERROR_MESSAGE = "com.Tortera.malay.extra.ERROR_MESSAGE";

    public static final String BROADCAST_STATE_CHANGED = "com.Tortera.malay.broadcast.STATE_CHANGED";
    public static final String BROADCAST_POSITION_CHANGED = "com.Tortera.malay.broadcast.POSITION_CHANGED";
    public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.Tortera.malay.broadcast.NOW_PLAYING_TEXT_CHANGED";
    public static final String BROADCAST_TRACK_CHANGED = "com.Tortera.malay.broadcast.TRACK_CHANGED";
    public static final String BROADCAST_ERROR = "com.Tortera.malay.broadcast.ERROR";

    // The downloads of the cache service are recorded in this shared cache file.
    private static final String CACHE_FILE = "audio_cache.dat";

    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    // The running service, for the static hooks of the playlist managers
    private static volatile WeakReference<AudioService> instance = new WeakReference<>(null);

    /**
     * A pending start: with auto-start on, the service plays trackIndex by itself once the playlist
     * it waits for is loaded. The screens turn it off (and set 0) whenever they hand over a list.
     */
    public int trackIndex;
    /**
     * The other parts of the pending start: pendingPlaylistId names the list awaited and
     * pendingLoadIntent asks its manager to load it; the hooks read them inside runnables posted
     * to the main looper.
     */
    private boolean autoStart;
    private String pendingPlaylistId;
    private PendingIntent pendingLoadIntent;

    // Read from the screens' background tasks too, hence volatile
    private volatile Playlist playlist;
    private volatile PlaybackState state = PlaybackState.Stopped;
    private volatile AudioItem currentItem;
    private volatile boolean streaming;

    /**
     * One player per track: startTrack replaces it and releasePlayer nulls it; prepared and
     * duration describe only this player and are reset with it.
     */
    private MediaPlayer player;
    private boolean prepared;
    private int duration = -1;
    private String nowPlayingText = "";
    /**
     * Echoed in every state broadcast; a start intent carrying EXTRA_PLAYER_TYPE replaces it, and
     * one without it keeps the last value.
     */
    private int playerType = PlayerType.STREAM.ordinal();

    private Handler handler;
    private LocalBroadcastManager broadcaster;

    @Override
    public void onCreate() {
        super.onCreate();

        // Main-looper handler, so the runnables the static hooks post run on the same thread as
        // onStartCommand.
        handler = new Handler(Looper.getMainLooper());
        broadcaster = LocalBroadcastManager.getInstance(this);

        // Channels exist from Android O on; showNotification posts to this one, at low importance
        // so it makes no sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_player_notification_channel), NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(channel);
        }

        // Set last, once handler exists, because the hooks post to service.handler; cleared in
        // onDestroy so the hooks then do nothing.
        instance = new WeakReference<>(this);
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        instance.clear();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound with the START or the PLAY intent; either way the client only wants the service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored apart from the return value.
        String action = (intent != null) ? intent.getAction() : null;

        if (intent != null)
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);

        if (ACTION_PLAY.equals(action)) {
            // -1 when absent; play then starts the first track of the play order.
            int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
            String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);

            // A play request for a list this service doesn't hold (a finished download whose screen
            // may be gone) waits for the list: the manager loads it and onPlaylistLoaded plays it.
            if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
                // Example: holding list a, an intent naming b, or any named list while none is
                // held, is recorded here; an intent naming no list goes to play(index) on the held
                // list.
                trackIndex = index;
                autoStart = true;
                pendingPlaylistId = playlistId;
                // Without a load intent nothing is requested here, and the start waits for a hook
                // call about this list from elsewhere.
                pendingLoadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);

                String title = intent.getStringExtra(EXTRA_TITLE);
                // Readable through getNowPlayingText before the list arrives; no broadcast is sent
                // for it here.
                if (title != null)
                    nowPlayingText = title;

                requestPendingPlaylist();
            }
            else
                play(index);
        }
        else if (ACTION_PAUSE.equals(action))
            pause();
        else if (ACTION_STOP.equals(action))
            stop();
        else if (ACTION_NEXT.equals(action)) {
            // startTrack plays the index advance chose; when advance returns false nothing else
            // happens and the player is left as it is.
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL))
                startTrack(playlist.getCurrentIndex());
        }
        else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous())
                startTrack(playlist.getCurrentIndex());
        }

        // The system won't recreate the service after killing it, so a pending start is lost then.
        return START_NOT_STICKY;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    // Only the reference changes: whatever plays goes on playing.
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    // True while the current track comes over the network rather than from an asset or a download.
    public boolean isStreaming() {
        return streaming;
    }

    // True once the current track is prepared, so its duration and position are known.
    public boolean hasTrack() {
        return player != null && prepared;
    }

    // The item last handed to the player, which may differ from the list's current one.
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    // Milliseconds, -1 when no track is prepared.
    public int getPosition() {
        return hasTrack() ? player.getCurrentPosition() : -1;
    }

    // Milliseconds, -1 when unknown.
    public int getDuration() {
        return hasTrack() ? duration : -1;
    }

    public void seekTo(int position) {
        if (hasTrack()) {
            player.seekTo(position);

            Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
            intent.putExtra(EXTRA_SEEK_POSITION, position);
            send(intent);
        }
    }

    public Playlist.ShuffleMode getShuffleMode() {
        // Read once into a local, because setPlaylist can swap the volatile field between the null
        // check and the use.
        Playlist list = playlist;
        return (list != null) ? list.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        Playlist list = playlist;
        return (list != null) ? list.repeatMode : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        Playlist list = playlist;
        if (list != null)
            list.repeatMode = repeatMode;
    }

    /**
     * Told by a playlist manager, on its worker thread, that it loaded a list. A pending start that
     * waits for this list plays it now.
     */
    public static void onPlaylistLoaded(final Playlist playlist) {
        final AudioService service = instance.get();

        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // autoStart is cleared before starting, so a second load of the same list
                    // doesn't restart it; a different list id, or a start the screens turned off,
                    // is left alone.
                    if (service.autoStart && playlist.id != null && playlist.id.equals(service.pendingPlaylistId)) {
                        service.autoStart = false;
                        service.playlist = playlist;
                        // trackIndex must be valid in the loaded list: unlike play, startTrack has
                        // no first-track fallback and stops the service on an invalid index.
                        service.startTrack(service.trackIndex);
                    }
                }
            });
        }
    }

    /**
     * Told by a playlist manager, on its worker thread, that it expanded a list; source is the list
     * as it was before. A pending start for that list asks for it again: the manager handles the
     * load after it has saved the expanded list.
     */
    public static void onPlaylistExpanded(final Playlist source) {
        final AudioService service = instance.get();

        if (service != null && source != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    // source is the list before expansion, so it is not played; the load intent is
                    // fired again instead.
                    if (service.autoStart && source.id != null && source.id.equals(service.pendingPlaylistId))
                        service.requestPendingPlaylist();
                }
            });
        }
    }

    private void requestPendingPlaylist() {
        // A cancelled PendingIntent is dropped, so later hooks don't retry it and the start waits
        // without a request.
        if (pendingLoadIntent != null) {
            try {
                pendingLoadIntent.send();
            }
            catch (PendingIntent.CanceledException e) {
                pendingLoadIntent = null;
            }
        }
    }

    // The play button sends the current index, so a paused current track resumes rather than restarts.
    private void play(int index) {
        // With no list held, a play request does nothing.
        if (playlist == null)
            return;

        // With no track selected yet (-1), the first track of the play order
        if (!playlist.isValidIndex(index) && playlist.advance(Playlist.AdvanceReason.MANUAL))
            index = playlist.getCurrentIndex();

        // Example: paused on track 3, play(3) resumes; playing or preparing 3 does nothing;
        // stopped restarts 3. The areSame check makes a swapped list whose track 3 differs start
        // afresh.
        if (index == playlist.getCurrentIndex() && currentItem != null
                && AudioItem.areSame(playlist.getItem(index), currentItem)) {
            if (state == PlaybackState.Paused) {
                resume();
                return;
            }
            if (state != PlaybackState.Stopped)
                return;
        }

        startTrack(index);
    }

    private void startTrack(int index) {
        Playlist list = playlist;

        // A missing list or an invalid index ends both playback and the service.
        if (list == null || !list.isValidIndex(index)) {
            stop();
            return;
        }

        // The old player goes first, so at most one exists and prepared and duration no longer
        // describe the previous track.
        releasePlayer();

        list.setCurrentIndex(index);
        AudioItem item = list.getItem(index);
        currentItem = item;
        // Example: a title of "" or null with uri "a.mp3" gives "a.mp3".
        nowPlayingText = (item.title != null && item.title.length() > 0) ? item.title : item.uri;

        // The text is in place before Preparing, which the screens answer by showing it.
        state = PlaybackState.Preparing;

        Intent textIntent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
        textIntent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
        send(textIntent);

        // Sent after setCurrentIndex, so this index matches getPlaylist().getCurrentIndex().
        Intent trackIntent = new Intent(BROADCAST_TRACK_CHANGED);
        trackIntent.putExtra(EXTRA_TRACK_INDEX, index);
        send(trackIntent);

        sendState();

        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);

        try {
            if (item.isAsset()) {
                // Example: folder "jazz" and uri "a.mp3" open "jazz/a.mp3"; a null or empty folder
                // opens "a.mp3".
                String path = (list.folder == null || list.folder.isEmpty()) ? item.uri : list.folder + "/" + item.uri;
                AssetFileDescriptor afd = getAssets().openFd(path);
                // Before Android N setDataSource takes no AssetFileDescriptor, so the descriptor
                // goes with its offset and length, since an asset may be a slice of a larger file.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                    player.setDataSource(afd);
                else
                    player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                streaming = false;
            }
            else {
                // A download of the cache service is played instead of the address.
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILE);
                if (cacheMap != null && cacheMap.isCached(item.uri)) {
                    player.setDataSource(cacheMap.getFilePath(item.uri));
                    streaming = false;
                }
                else {
                    player.setDataSource(item.uri);
                    streaming = true;
                }
            }
            // Returns at once; onPrepared or onError follows later.
            player.prepareAsync();
        }
        catch (IOException | RuntimeException e) {
            // fail stops the service; the return keeps showNotification from bringing it back to
            // the foreground.
            fail();
            return;
        }

        // Foreground from the start of preparation, with the new title already set.
        showNotification();
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        prepared = true;
        // Kept for getDuration; for a stream the player may report it as unknown (-1).
        duration = mediaPlayer.getDuration();

        // A pause while preparing leaves the track prepared and paused.
        if (state == PlaybackState.Preparing) {
            mediaPlayer.start();
            state = PlaybackState.Playing;
            sendState();
        }
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        Playlist list = playlist;

        // The list's shuffle and repeat modes pick the next track; there is none at the end of a
        // list that doesn't repeat.
        if (list != null && list.advance(Playlist.AdvanceReason.COMPLETED))
            startTrack(list.getCurrentIndex());
        else
            stop();
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        fail();
        // Returning true marks the error handled, so MediaPlayer doesn't call onCompletion after
        // it and no next track starts.
        return true;
    }

    private void resume() {
        // Example: paused during preparation, hasTrack is false, so the state goes back to
        // Preparing and onPrepared will start the player.
        if (hasTrack()) {
            player.start();
            state = PlaybackState.Playing;
        }
        else
            state = PlaybackState.Preparing;

        sendState();
        showNotification();
    }

    private void pause() {
        // Only a playing player is paused; a preparing one is left to finish, and onPrepared then
        // finds Paused and doesn't start it. Stopped or already Paused changes nothing.
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            if (state == PlaybackState.Playing)
                player.pause();

            state = PlaybackState.Paused;
            sendState();

            // The notification stays, but the system may stop a paused service.
            stopForeground(false);
        }
    }

    private void stop() {
        // Also the end of the service: the notification is removed and stopSelf is called, so the
        // next start intent begins anew.
        releasePlayer();

        state = PlaybackState.Stopped;
        sendState();

        stopForeground(true);
        stopSelf();
    }

    // Stopped goes out before the error, because the screens clear the title on Stopped.
    private void fail() {
        stop();

        Intent intent = new Intent(BROADCAST_ERROR);
        intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.error_unable_to_play_track));
        send(intent);
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        // Reset even without a player, so hasTrack and getDuration report nothing.
        prepared = false;
        duration = -1;
    }

    // Tapping the notification opens the screen that owns the list, without its autoplay.
    private void showNotification() {
        // Ongoing, so the user can't swipe it away while the service is in the foreground.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(nowPlayingText)
                .setOngoing(true)
                .setShowWhen(false);

        Playlist list = playlist;
        if (list != null && list.ownerClassName != null) {
            try {
                // ownerClassName must name a class of this app; an unknown name leaves the
                // notification without a tap action.
                Intent intent = new Intent(this, Class.forName(list.ownerClassName));
                intent.putExtra("fromNotification", true);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, whose extras
                // each call replaces.
                builder.setContentIntent(PendingIntent.getActivity(this, 0, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT));
            }
            catch (ClassNotFoundException e) {
                // no screen to open
            }
        }

        Notification notification = builder.build();
        // Each call replaces the notification with id 1 rather than adding another.
        startForeground(NOTIFICATION_ID, notification);
    }

    private void sendState() {
        Intent intent = new Intent(BROADCAST_STATE_CHANGED);
        intent.putExtra(EXTRA_STATE, state.name());
        intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
        send(intent);
    }

    private void send(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's IntentFilter must list that
        // category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcaster.sendBroadcast(intent);
    }
}
