// Stand-in for Google Analytics' Tracker: no network; keeps the hits it is sent so the app's
// calls run and can be observed.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final int configResId;
    private boolean advertisingIdCollection;
    private final List<Map<String, String>> sentHits = new ArrayList<>();

    Tracker(int configResId) {
        this.configResId = configResId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        // Only stored, unlike Google Analytics, which then adds the advertising id to hits.
        this.advertisingIdCollection = enabled;
    }

    /** Keeps a copy of the hit instead of sending it. */
    public void send(Map<String, String> params) {
        synchronized (sentHits) {
            sentHits.add(new HashMap<>(params));
        }
    }

    /** The hits sent so far, oldest first. */
    public List<Map<String, String>> getSentHits() {
        synchronized (sentHits) {
            return Collections.unmodifiableList(new ArrayList<>(sentHits));
        }
    }
}
