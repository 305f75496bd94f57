/*
 * Keeps static lists of every activity and service controller a test creates, so that one call in
 * @After can tear them all down. Screens come in through start, which runs them to resumed.
 * Services come in through bind, which registers their binder with the shadow application so a
 * screen's bindService receives it. closeAll must run after each test, because the static lists
 * would otherwise carry controllers into the next one.
 */
package net.VeldaRix.quranmp3;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts screens, and the services they bind, for a test and closes them after it:
 * LocalBroadcastManager is a static singleton that outlives each test, so a screen left open
 * would still receive the next test's broadcasts.
 */
final class OpenScreens {
    /**
     * These lists are static and shared by every test that uses this class; only closeAll empties
     * them.
     */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    private static final List<ServiceController<?>> services = new ArrayList<>();

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        // The controller is added before setup runs. setup takes the screen through create, start
        // and resume, which is why closeAll begins with pause.
        screens.add(controller);
        return controller.setup().get();
    }

    /** The controller of an open screen, to take it through its lifecycle. */
    @SuppressWarnings("unchecked")
    static <T extends Activity> ActivityController<T> controller(T screen) {
        for (ActivityController<?> controller : screens) {
            // Matching is by identity, so only the exact instance that start returned is found. A
            // screen created elsewhere, or one asked for after closeAll, reaches the
            // AssertionError.
            if (controller.get() == screen) {
                return (ActivityController<T>) controller;
            }
        }
        throw new AssertionError("not open: " + screen);
    }

    /** Creates the service and hands its binder to the screens that bind it with this action. */
    static <T extends Service> T bind(Class<T> serviceClass, String action) {
        // Only create is run, not onStartCommand, so the service exists but has not been started.
        ServiceController<T> controller = Robolectric.buildService(serviceClass).create();
        services.add(controller);
        Intent intent = new Intent(action, null, RuntimeEnvironment.getApplication(), serviceClass);
        // Bind requests are answered for an intent with this action and the service's component.
        // The binder comes from one onBind call made here, not from a call made when a screen
        // binds.
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                intent, new ComponentName(RuntimeEnvironment.getApplication(), serviceClass),
                controller.get().onBind(intent));
        return controller.get();
    }

    /** Binds the two services both screens use. */
    static AudioService bindServices() {
        // AudioCacheService is bound first; only the AudioService instance is handed back to the
        // caller.
        bind(AudioCacheService.class, "net.VeldaRix.quranmp3.AudioCache.action.START");
        return bind(AudioService.class, "net.VeldaRix.quranmp3.audio.action.START");
    }

    static void closeAll() {
        for (ActivityController<?> controller : screens) {
            // Screens are closed before services, so whatever they do on stop and destroy still
            // finds the services alive.
            controller.pause().stop().destroy();
        }
        for (ServiceController<?> controller : services) {
            controller.destroy();
        }
        screens.clear();
        services.clear();
    }
}
