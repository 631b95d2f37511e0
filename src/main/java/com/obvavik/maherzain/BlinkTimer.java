/*
 * One Runnable on a main-looper Handler reposts itself after running the task, so the task keeps
 * repeating until its pending post is removed.
 */
package com.obvavik.maherzain;

import android.os.Handler;
import android.os.Looper;

// Runs a task on the main thread every half second, from start() until stop().
public class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private final Runnable tick = new Runnable() {
        @Override
        public final void run() {
            task.run();
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    public void start() {
        // Removing first means a second start() restarts the cycle instead of running two chains.
        handler.removeCallbacks(tick);
        handler.post(tick);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
