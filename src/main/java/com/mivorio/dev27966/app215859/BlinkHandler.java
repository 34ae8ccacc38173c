/*
 * start posts tick at once, so the first blink runs on the next pass of the main loop, and each
 * tick reposts itself; stop clears the flag and removes the queued tick.
 */
package com.mivorio.dev27966.app215859;

import android.os.Handler;
import android.os.Looper;

/** Runs a Runnable on the main thread every 500 ms between start() and stop(). */
class BlinkHandler {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable blink;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            // The flag check ends the chain even if a tick runs after stop.
            if (running) {
                blink.run();
                handler.postDelayed(this, INTERVAL_MS);
            }
        }
    };

    BlinkHandler(Runnable blink) {
        this.blink = blink;
    }

    void start() {
        // A second start while running does not begin a second chain of ticks.
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
