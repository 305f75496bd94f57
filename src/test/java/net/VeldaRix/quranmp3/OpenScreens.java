package net.VeldaRix.quranmp3;

import android.app.Activity;
import android.content.Intent;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Starts screens for a test and closes them after it: LocalBroadcastManager is a static
 * singleton that outlives each test, so a screen left open would still receive the next test's
 * broadcasts.
 */
final class OpenScreens {
    private static final List<ActivityController<?>> open = new ArrayList<>();

    static <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent);
        open.add(controller);
        return controller.setup().get();
    }

    static void closeAll() {
        for (ActivityController<?> controller : open) {
            controller.pause().stop().destroy();
        }
        open.clear();
    }
}
