package com.mivorio.dev640283.app691518;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread twice a second until stopped, e.g. to blink the time label of a
 * paused player.
 */
public class Blinker {
    private static final long INTERVAL_MS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable tick;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // Each tick posts the next, so ticks go on until stop() removes the pending one.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public Blinker(Runnable tick) {
        this.tick = tick;
    }

    /** Starts ticking, or starts over if it already is. */
    public void start() {
        // Removing first keeps a second start() from running two loops; the first tick comes 500
        // ms after start.
        handler.removeCallbacks(loop);
        handler.postDelayed(loop, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(loop);
    }
}
