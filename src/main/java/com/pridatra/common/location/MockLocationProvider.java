/*
 * Starts and stops a GpxReplayThread that feeds mock fixes to a TripEventListener. Its
 * package-private fields are shared with that thread: continueExecution keeps it looping and
 * locationListener receives its fixes.
 */
package com.pridatra.common.location;

import android.content.Context;

import com.pridatra.common.listeners.TripEventListener;
import com.pridatra.common.tracking.Logger;

public class MockLocationProvider {

    boolean continueExecution;
    Context context;
    private static volatile MockLocationProvider instance = null;
    TripEventListener locationListener;
    private GpxReplayThread replayThread;

    public static MockLocationProvider getInstance(Context context){
        if(null == instance) {
            instance = new MockLocationProvider(context);
        }

        return instance;
    }

    private MockLocationProvider(Context context) {
        this.context = context;
    }

    public void start() {
        // A replay thread that has not yet ended after stop is kept, so only one ever runs.
        if (null == replayThread || !replayThread.isAlive()) {
            // A Thread can be started only once, so an ended thread is replaced by a new one.
            replayThread = new GpxReplayThread(this);
        }
        // Set before start, so a new thread sees true, and a still-running thread keeps looping.
        continueExecution = true;
        if(!replayThread.isAlive()) {
            replayThread.start();
        }
    }

    public void stop() {
        continueExecution = false;
        Logger.error("MockLocationProvider", "Setting continueExecution to "+this.continueExecution);
    }

    public void setLocationListener(TripEventListener travelListener) {
        this.locationListener = travelListener;
    }

}
