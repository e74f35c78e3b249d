/*
 * Wraps the tick in a runnable that reposts itself on a main-looper handler, so start() and stop()
 * just add or remove that one self-rescheduling callback.
 */
package com.mivorio.dev665279.app990113;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second from start() until stop().
 */
public class BlinkTimer {
    private static final long INTERVAL = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable loop;

    public BlinkTimer(final Runnable tick) {
        loop = new Runnable() {
            @Override
            public void run() {
                tick.run();
                handler.postDelayed(this, INTERVAL);
            }
        };
    }

    public void start() {
        // Clearing first keeps repeated start() calls from running two loops; the first tick comes
        // 500 ms later, not at once.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
