package com.quavebex.gusazmi;

import android.os.Handler;

/**
 * Runs a step every interval until stopped; the caller posts runnable the first time and sets
 * running.
 */
final class BlinkHandler {
    final Handler handler = new Handler();
    final long interval = 500;
    boolean running;
    final Runnable runnable;

    BlinkHandler(final Runnable step) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    step.run();
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    void stop() {
        running = false;
        handler.removeCallbacks(runnable);
    }
}
