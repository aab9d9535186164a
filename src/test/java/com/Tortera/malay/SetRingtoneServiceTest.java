/*
 * Runs SetRingtoneService under Robolectric with intents built the way the screens build them, and
 * records each local broadcast it answers with: the error message when there is one, otherwise the
 * action. setUp marks external storage as mounted and registers the receiver before each test, and
 * stopListening removes it afterward. The success case checks that the system ringtone now points
 * at a copy whose bytes match the asset; the failure cases check the localised messages for a live
 * stream and for removed storage.
 */
package com.Tortera.malay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> answers = new ArrayList<>();
    private BroadcastReceiver receiver;

    // LocalBroadcastManager's one instance outlives the test: its receiver must not hear later tests
    @After
    public void stopListening() {
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
    }

    @Before
    public void setUp() {
        // Mounted by default so that storage is not the reason for refusal; the second test
        // switches it to removed partway through.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        // CATEGORY_DEFAULT is listed so broadcasts carrying that category still match the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String message = intent.getStringExtra(SetRingtoneService.ERROR_MESSAGE);
                // ERROR broadcasts are recorded by their message, which names the cause;
                // RINGTONE_SET carries none and is recorded by its action.
                answers.add(message != null ? message : intent.getAction());
            }
        };
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
    }

    // Started as the screens start it
    private void setAsSound(AudioItem item, int type) {
        Intent intent = new Intent(app, SetRingtoneService.class)
                .putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_ITEM", item)
                .putExtra("com.Tortera.malay.SetRingtoneService.AUDIO_FOLDER", "Audio496228")
                .putExtra("com.Tortera.malay.SetRingtoneService.RINGTONE_TYPE", type);
        // Idling the main looper after handleIntent delivers the answer broadcast before the
        // assertions run.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void setsAnAssetAsTheRingtone() throws Exception {
        setAsSound(new AudioItem(AudioItem.Type.ASSET, "chime.wav", "Chime", ""), RingtoneManager.TYPE_RINGTONE);

        assertEquals(Arrays.asList(SetRingtoneService.RINGTONE_SET), answers);
        // Reads back the ringtone setting the service wrote; the content resolver then opens that
        // URI so its bytes can be compared with the asset under Audio496228.
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        try (InputStream copy = app.getContentResolver().openInputStream(ringtone);
             InputStream asset = app.getAssets().open("Audio496228/chime.wav")) {
            assertArrayEquals(asset.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void refusesALiveStreamAndMissingStorage() {
        // The stream is refused while storage is still mounted, so the only cause for its refusal
        // is that it is a live stream.
        setAsSound(new AudioItem(AudioItem.Type.STREAM, "http://localhost:8000/stream", "Radio", ""),
                RingtoneManager.TYPE_ALARM);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        setAsSound(new AudioItem(AudioItem.Type.ASSET, "chime.wav", "Chime", ""), RingtoneManager.TYPE_NOTIFICATION);

        // Each message names the sound type that was requested: alarm for the stream, notification
        // for the asset.
        assertEquals(Arrays.asList(
                app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.alarm_sound)),
                app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.notification_sound))),
                answers);
    }
}
