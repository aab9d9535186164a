/*
 * Requests run one at a time on the IntentService worker thread. The type chooses the label used
 * in messages and the public folder; live streams and unmounted storage are refused before any
 * file is touched. The sound is then written through MediaStore on Android 10 and later, or
 * written to the folder and then entered, and made the default. Replies go out through
 * LocalBroadcastManager, so only receivers in this process hear them.
 */
package com.Tortera.malay;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: copies the asset or the cached
 * download to the public folder of that sound type, enters it in MediaStore and sets it. The
 * screens start it with the item, the playlist folder and the RingtoneManager type (1, 2 or 4),
 * and it answers with RINGTONE_SET, or ERROR with a reason in ERROR_MESSAGE.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Extras: AUDIO_ITEM holds a Parcelable AudioItem, AUDIO_FOLDER its asset folder (null or
     * empty for the assets root), RINGTONE_TYPE a RingtoneManager type.
     */
    public static final String AUDIO_ITEM = "com.Tortera.malay.SetRingtoneService.AUDIO_ITEM";
    public static final String AUDIO_FOLDER = "com.Tortera.malay.SetRingtoneService.AUDIO_FOLDER";
    public static final String RINGTONE_TYPE = "com.Tortera.malay.SetRingtoneService.RINGTONE_TYPE";
    public static final String ERROR_MESSAGE = "com.Tortera.malay.SetRingtoneService.ERROR_MESSAGE";

    /**
     * Actions of the replies; ERROR carries its message under ERROR_MESSAGE.
     */
    public static final String RINGTONE_SET = "com.Tortera.malay.SetRingtoneService.RINGTONE_SET";
    public static final String ERROR = "com.Tortera.malay.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem audioItem = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without a type is treated as a ringtone.
        int ringtoneType = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

        String typeName;
        String directory;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeName = getString(R.string.notification_sound);
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeName = getString(R.string.alarm_sound);
                directory = Environment.DIRECTORY_ALARMS;
                break;

            // Any type other than notification or alarm also takes the ringtone label and folder.
            default:
                typeName = getString(R.string.ringtone);
                directory = Environment.DIRECTORY_RINGTONES;
                break;
        }

        // A live stream has no end to copy.
        if (audioItem.type.isLiveStream()) {
            sendError(getString(R.string.unable_to_set_live_stream, typeName));
            return;
        }

        // Both write paths put the file in shared external storage, which must be mounted.
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            sendError(getString(R.string.unable_to_set_no_external_storage, typeName));
            return;
        }

        // Any IOException or RuntimeException from here on, in the insert, the copy or the
        // setting, ends in the unable_to_set_sound error.
        try {
            // The copy keeps the item's file name, e.g. "tones/bell.mp3" gives "bell.mp3", and the
            // MIME type is guessed from that name's extension.
            String fileName = Uri.parse(audioItem.uri).getLastPathSegment();

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, audioItem.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, URLConnection.guessContentTypeFromName(fileName));
            // For the three known types exactly one of these flags is true.
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

            Uri soundUri;

            // From Android 10 MediaStore makes the file in the folder and the copy goes through it;
            // before, the file is written first and its path entered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                soundUri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                // copy closes both streams, also when reading or writing fails.
                copy(openTrack(audioItem, folder), getContentResolver().openOutputStream(soundUri));
            }
            else {
                File soundDir = Environment.getExternalStoragePublicDirectory(directory);
                // If the folder can't be made, the FileOutputStream below throws
                // FileNotFoundException, which the catch turns into the error reply.
                soundDir.mkdirs();
                File soundFile = new File(soundDir, fileName);
                // A file of the same name already in the folder is overwritten.
                copy(openTrack(audioItem, folder), new FileOutputStream(soundFile));

                // The DATA column ties the new row to the file just written, and
                // getContentUriForPath picks the internal or external table from its path.
                values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
                soundUri = getContentResolver().insert(
                        MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath()), values);
            }

            RingtoneManager.setActualDefaultRingtoneUri(this, ringtoneType, soundUri);
        }
        catch (IOException | RuntimeException e) {
            sendError(getString(R.string.unable_to_set_sound, typeName));
            return;
        }

        send(new Intent(RINGTONE_SET));
    }

    // An asset from the playlist folder, or a remote track the cache service has downloaded.
    private InputStream openTrack(AudioItem audioItem, String folder) throws IOException {
        // An asset path joins folder and uri, e.g. folder "tones" and uri "bell.wav" open
        // "tones/bell.wav"; without a folder the uri alone is opened.
        if (audioItem.isAsset())
            return getAssets().open((folder == null || folder.isEmpty()) ? audioItem.uri : folder + "/" + audioItem.uri);

        // A remote track is copied from the download cache only; one not cached yet fails with
        // FileNotFoundException, which ends in the sound error.
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap("audio_cache.dat");
        if (cacheMap == null || !cacheMap.isCached(audioItem.uri))
            throw new FileNotFoundException(audioItem.uri);

        return new FileInputStream(cacheMap.getFilePath(audioItem.uri));
    }

    /**
     * Takes ownership of both streams and closes them through try-with-resources, copying 8 KB at
     * a time.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try (InputStream input = in; OutputStream output = out) {
            byte[] buffer = new byte[8192];
            int count;
            while ((count = input.read(buffer)) != -1)
                output.write(buffer, 0, count);
        }
    }

    private void sendError(String message) {
        Intent intent = new Intent(ERROR);
        intent.putExtra(ERROR_MESSAGE, message);
        send(intent);
    }

    private void send(Intent intent) {
        // Each broadcast carries CATEGORY_DEFAULT as well as its action, so a receiver's
        // IntentFilter must list that category to match.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
