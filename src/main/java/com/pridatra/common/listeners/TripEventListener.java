/*
 * Callback for location fixes and log messages from location sources.
 */
package com.pridatra.common.listeners;

import android.location.Location;

public interface TripEventListener {

    void onLocationUpdate(Location location);

    void log(String tag, String message);
}
