package com.obvavik.maherzain;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

// Does the device's part under Robolectric: runs the services that the app starts or binds, gives
// MediaPlayer a one-second track for any source, and opens screens from their launcher entries.
final class Device {
    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    private final Map<String, Service> services = new HashMap<String, Service>();
    ActivityController<? extends Activity> opened; // the last screen opened, to turn or close it

    Device() {
        // Every source reports a 60000 ms duration and no preparation delay. This is why the
        // screens show "1:00" and why idling 61 s ends a track.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        audioService = (AudioService) service(AudioService.class.getName());
        // Binding to AudioService hands back the same instance the tests hold, so screens and
        // asserts see one service.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
    }

    /**
     * There is one instance per class name, created on first request. An unknown name fails with
     * AssertionError.
     */
    Service service(String className) {
        Service service = services.get(className);
        if (service == null) {
            try {
                service = Robolectric.buildService(Class.forName(className).asSubclass(Service.class))
                        .create().get();
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            services.put(className, service);
        }
        return service;
    }

    // hands each intent the app started to its service, until the app is idle
    void run() {
        idle();
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null;
                intent = shadowOf(app).getNextStartedService()) {
            Service service = service(intent.getComponent().getClassName());
            if (service instanceof IntentService) {
                try {
                    // Each intent is handled synchronously on the test thread. getDeclaredMethod
                    // only finds onHandleIntent if the concrete class itself declares it; an
                    // inherited one fails with AssertionError.
                    Method handler = service.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
                    handler.setAccessible(true);
                    handler.invoke(service, intent);
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            } else {
                service.onStartCommand(intent, 0, 1);
            }
            // Idling after each intent lets intents started by the handler be queued and taken up
            // by this same loop.
            idle();
        }
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    // waits for the app's background tasks (AsyncTasks) to hand their results to the main thread
    void until(BooleanSupplier done) throws InterruptedException {
        // Gives up after 250 × 20 ms, about five seconds, without failing. The caller's asserts
        // report the timeout.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle();
        }
    }

    // opens the screen as the launcher does, and lets it load its playlist
    <T extends Activity> T open(Class<T> screen) {
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, screen.getName());
        // setup() takes the screen through create, start and resume before the playlist is loaded.
        ActivityController<T> controller = Robolectric.buildActivity(screen, launch).setup();
        opened = controller;
        T activity = controller.get();
        run();
        return activity;
    }

    // the row of a track in the screen's list
    static View row(Activity screen, int index) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        recycler.measure(0, 0);
        // A fixed 480×4000 layout places rows so findViewHolderForAdapterPosition can find them. A
        // row that is not laid out gives null and a NullPointerException.
        recycler.layout(0, 0, 480, 4000);
        return recycler.findViewHolderForAdapterPosition(index).itemView;
    }
}
