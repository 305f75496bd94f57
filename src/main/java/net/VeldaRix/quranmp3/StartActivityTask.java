/*
 * Wraps one activity and one intent in a Runnable, so starting the activity can be posted or
 * delayed and happens only when run() is called.
 */
package net.VeldaRix.quranmp3;

import android.app.Activity;
import android.content.Intent;

/**
 * Starts the intent from the activity when run.
 */
public class StartActivityTask implements Runnable {
    private final Activity activity;
    private final Intent intent;

    public StartActivityTask(Activity activity, Intent intent) {
        this.activity = activity;
        this.intent = intent;
    }

    @Override
    public void run() {
        activity.startActivity(intent);
    }
}
