// Stand-in for Google Analytics' GoogleAnalytics entry point: no network; hands out stand-in
// Trackers that keep the hits they are sent.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {
    private static GoogleAnalytics instance;

    private final Context context;

    private GoogleAnalytics(Context context) {
        this.context = context;
    }

    /** One instance per process, bound to the application context. */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new GoogleAnalytics(app != null ? app : context);
        }
        return instance;
    }

    /** @param configResId XML resource id of the tracker configuration; it is only kept. */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
