/*
 * Repeats a Runnable on the main looper by having each run post the next one; start runs the task
 * right away rather than after a first delay.
 */
package net.VeldaRix.quranmp3;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs the task on the main thread every 500 ms, from start() until stop().
 */
public class PeriodicTask {
    private static final long PERIOD = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Rescheduled only after the task returns, so runs are 500 ms apart plus the task's
            // own running time.
            handler.postDelayed(this, PERIOD);
        }
    };

    public PeriodicTask(Runnable task) {
        this.task = task;
    }

    /**
     * A second start does not add a second loop.
     */
    public void start() {
        // Removing the pending tick first means a restart runs the task at once instead of waiting
        // for the old tick.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
