/*
 * Creates real AudioService and AudioCacheService instances and registers their binders with the
 * application shadow, so that a screen's bindService calls reach these exact objects. It also
 * registers a fixed-duration media info for every asset whose path starts with "Audio", so
 * MediaPlayer can prepare them, and it replays the intents that startService recorded. Build the
 * harness before the screen under test starts, because bindService is resolved against the intents
 * registered here. Call deliverStartedServices after any action that starts services.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.res.AssetManager;
import android.os.IBinder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;

/**
 * Test helper shared by the service and screen tests: a real AudioService that a screen's
 * bindService (action START or PLAY) connects to, a real AudioCacheService for the screens' cache
 * binding, MediaPlayer media info for every shipped asset track, and delivery of the intents that
 * startService recorded.
 */
final class ServiceHarness {
    /** Duration the MediaPlayer shadow gives each shipped track. */
    static final int TRACK_MS = 2000;

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audio = Robolectric.buildService(AudioService.class).create().get();
    /** The cache service a screen's bindService(AudioCacheService) connects to. */
    final AudioCacheService cache = Robolectric.buildService(AudioCacheService.class).create().get();

    ServiceHarness() throws Exception {
        // One binder serves both the START action and the play action, so a screen that binds
        // either way reaches this same audio instance and its state.
        IBinder binder = audio.onBind(null);
        for (String action : new String[] {"com.lanterio.lagu.daerah.papua.lengkap.audio.action.START", audio.getPlayAction()}) {
            // The registration matches on the whole intent (action plus component), so a bind with
            // any other action finds nothing.
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                    new Intent(action, null, app, AudioService.class), new ComponentName(app, AudioService.class), binder);
        }
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), cache.onBind(null));
        AssetManager assets = app.getAssets();
        // Robolectric lists the assets as full paths ("Audio369931/track01.mp3").
        for (String path : assets.list("")) {
            // Only paths with the "Audio" prefix get media info. Any other asset has no duration
            // in the MediaPlayer shadow.
            if (path.startsWith("Audio")) {
                ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(assets.openFd(path)),
                        new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
            }
        }
    }

    /**
     * Runs every intent recorded by startService so far, in order: AudioService intents on this
     * harness's service, IntentServices through onHandleIntent, other services through a new
     * instance's onStartCommand.
     */
    void deliverStartedServices() throws Exception {
        Intent intent;
        // The loop runs until the recorded queue is empty, so a service started while another is
        // being delivered is also handled in this same call.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            // AudioService intents go to the harness's own instance, so they share state with the
            // binder the screens hold.
            if (type == AudioService.class) {
                audio.onStartCommand(intent, 0, 0);
            } else if (IntentService.class.isAssignableFrom(type)) {
                IntentService service = Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().get();
                // onHandleIntent is protected, so it is invoked by reflection, on the test thread,
                // after create() only.
                Method handle = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                // Every other service gets a fresh instance per intent, so nothing carries over
                // between deliveries.
                Robolectric.buildService(type.asSubclass(Service.class), intent).create().startCommand(0, 0);
            }
        }
    }
}
