package com.brametix.ringtonesmotorola;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a tick on the main thread every 500 ms between start() and stop(). The screens blink the
 * current time with it while playback is paused.
 */
public class TitleBlinker {

    private static final long INTERVAL_MS = 500;

    /**
     * The main looper is used, so the tick runs on the UI thread whichever thread calls start().
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    private final Runnable loop = new Runnable() {
        @Override
        public void run() {
            tick.run();
            // The loop re-posts itself after each tick. stop() removes the pending post.
            handler.postDelayed(this, INTERVAL_MS);
        }
    };

    public TitleBlinker(Runnable tick) {
        this.tick = tick;
    }

    /**
     * Starts the ticks; does nothing when they are already running.
     */
    public void start() {
        if (!running) {
            running = true;
            // The first tick comes 500 ms after start(), not at once.
            handler.postDelayed(loop, INTERVAL_MS);
        }
    }

    /**
     * Stops the ticks. The caller restores what the tick changed.
     */
    public void stop() {
        // Clearing the flag lets a later start() run again.
        running = false;
        handler.removeCallbacks(loop);
    }
}
