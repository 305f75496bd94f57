package net.VeldaRix.quranmp3;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the app's ad service, which can't be had. It shows no ad: runAfterInterstitial
 * runs its task at once, loadContentAd leaves the ad layout empty, and onActivityRestart and
 * onActivityStopped do nothing.
 */
public class AdHelper {

    public static void runAfterInterstitial(Activity activity, Runnable task) {
        task.run();
    }

    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
    }

    public static void onActivityRestart() {
    }

    public static void onActivityStopped(Activity activity) {
    }
}
