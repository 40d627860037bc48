/*
 * Posts one immediate run of `pollTask` on a `Handler`; that run starts a `FenceSyncThread` with
 * this timer. `stop` removes a post that has not run yet. No repeat scheduling happens in this
 * class.
 */
package com.pridatra.common.tracking;

import android.content.Context;
import android.os.Handler;

public class FenceSyncTimer {
    Runnable pollTask;
    Handler handler;
    Context context;
    FenceSyncListener syncListener;
    final String tag = "FenceSync";

    /**
     * Starts and stops the fence sync; each posted run starts a FenceSyncThread
     */
    public FenceSyncTimer(Context context, FenceSyncListener syncListener) {
        handler = new Handler();

        pollTask = new Runnable() {
            @Override
            public void run() {
                new FenceSyncThread(FenceSyncTimer.this).start();
            }
        };

        this.context = context;
        this.syncListener = syncListener;
    }

    public void start() {
        // A new `Handler` is made on every start, so `stop` removes only the post from the latest
        // start.
        handler = new Handler();
        handler.postDelayed(pollTask, 0);
    }

    public void stop() {
        Logger.debug(tag, "Stopping fence sync timer");
        handler.removeCallbacks(pollTask);
    }
}
