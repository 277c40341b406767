/*
 * Calls the given Runnable on the main thread every 500 ms. start() posts a Runnable that posts
 * itself again, and stop() removes it from the Handler queue. The running flag only keeps start()
 * from queuing a second loop, which would double the tick rate.
 */
package com.lanterio.lagu.daerah.papua.lengkap;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every half second between start() and stop(); the screens use
 * it to blink the current time label.
 */
public class BlinkController {

    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;
    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Posting itself again from inside run keeps the cycle going until stop() removes the
            // pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public BlinkController(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking; harmless while running. */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes one interval after start(), not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /** Stops ticking; harmless while stopped. */
    public void stop() {
        running = false;
        handler.removeCallbacks(loop);
    }
}
