// Stand-in for Google Play services' LocationRequest: keeps the priority and intervals it is
// given.
package com.google.android.gms.location;

public class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;

    /**
     * Defaults differ from Play services, which starts with balanced-power priority and an
     * hour-long interval.
     */
    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval = 60000L;
    private long fastestInterval = 60000L;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /** Wanted time between fixes, in milliseconds. */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /** Shortest time between fixes, in milliseconds; kept only. */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    public long getInterval() {
        return interval;
    }
}
