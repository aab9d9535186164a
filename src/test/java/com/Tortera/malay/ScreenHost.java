package com.Tortera.malay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Environment;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part for a playlist screen under Robolectric: the decoder knows the screen's tracks
 * (three seconds each), the player and cache services answer the screen's binds, and every service the
 * screen starts is run, managers included. Robolectric runs no started service by itself.
 */
class ScreenHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService player;
    final AudioCacheService cache;
    // The actions the screen's manager was asked for, e.g. LOAD, EXPAND, SAVE
    final List<String> managerActions = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    // Robolectric lists a bind among the started services; these intents the screens only bind with
    private final List<Intent> bindOnly = new ArrayList<>();
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private int startId;

    ScreenHost(String nn) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AudioCacheService.putCacheMap("audio_cache.dat", null);

        Resources res = app.getResources();
        String[] files = res.getStringArray(res.getIdentifier("Audio4962" + nn + "_track_files", "array", app.getPackageName()));
        String[] types = res.getStringArray(res.getIdentifier("Audio4962" + nn + "_track_types", "array", app.getPackageName()));
        for (int i = 0; i < files.length; i++) {
            if (types[i].equals("asset")) {
                try (AssetFileDescriptor asset = app.getAssets().openFd("Audio4962" + nn + "/" + files[i])) {
                    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new MediaInfo(3000, 0));
                }
            }
            else
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(files[i]), new MediaInfo(3000, 0));
        }
        // The podcast's episodes
        for (int i = 1; i <= 3; i++)
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://localhost:8000/tone" + i + ".wav"), new MediaInfo(3000, 0));

        bindOnly.add(new Intent("com.Tortera.malay.audio.action.START", null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
        player = (AudioService) bind(AudioService.class, bindOnly.get(0),
                new Intent("com.Tortera.malay.audio.action.PLAY", null, app, AudioService.class));
        cache = (AudioCacheService) bind(AudioCacheService.class, bindOnly.get(1));
    }

    private Service bind(Class<? extends Service> type, Intent... intents) {
        ServiceController<? extends Service> controller = Robolectric.buildService(type).create();
        services.put(type.getName(), controller);
        for (Intent intent : intents)
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, type),
                    controller.get().onBind(intent));
        return controller.get();
    }

    // The screen as its launcher entry starts it
    <T extends Activity> ActivityController<T> launch(Class<T> screen) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClassName(app, screen.getName());
        return launch(screen, intent);
    }

    <T extends Activity> ActivityController<T> launch(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        screens.add(controller);
        run();
        return controller;
    }

    // Runs the started services and the main looper until nothing more is started
    void run() {
        shadowOf(Looper.getMainLooper()).idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            start(intent);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    // Runs services and the main looper while background work (track info, cache sync) goes on
    void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            run();
        }
        if (!done.getAsBoolean())
            throw new AssertionError("timed out");
    }

    // Plays on for the given time
    void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        run();
    }

    private void start(Intent intent) {
        for (Intent bind : bindOnly) {
            if (bind.filterEquals(intent))
                return;
        }
        String name = intent.getComponent().getClassName();
        try {
            Class<? extends Service> type = Class.forName(name).asSubclass(Service.class);
            if (name.endsWith("_PlaylistManager")) {
                String action = intent.getAction();
                managerActions.add(action.substring(action.lastIndexOf('.') + 1));
            }
            if (IntentService.class.isAssignableFrom(type)) {
                Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent().destroy();
                return;
            }
            if (!services.containsKey(name))
                services.put(name, Robolectric.buildService(type).create());
            services.get(name).get().onStartCommand(intent, 0, ++startId);
        }
        catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    // Every screen is closed, so none of their receivers hears the next test's broadcasts
    void destroy() {
        for (ActivityController<? extends Activity> screen : screens) {
            if (!screen.get().isDestroyed())
                screen.pause().stop().destroy();
        }
        for (ServiceController<? extends Service> service : services.values())
            service.destroy();
        AudioCacheService.putCacheMap("audio_cache.dat", null);
    }
}
