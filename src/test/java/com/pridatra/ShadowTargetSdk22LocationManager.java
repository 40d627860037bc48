/*
 * Replaces LocationManager's GpsStatus listener methods in tests with no-ops that always accept
 * the listener.
 */
package com.pridatra;

import android.location.GpsStatus;
import android.location.LocationManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * The app targets SDK 22, for which the platform still takes and removes GpsStatus listeners;
 * Robolectric refuses them above API 30 whatever the target.
 */
@Implements(LocationManager.class)
public class ShadowTargetSdk22LocationManager extends ShadowLocationManager {
    @Implementation
    @Override
    protected boolean addGpsStatusListener(GpsStatus.Listener listener) {
        // Reports success without storing the listener, so no GPS status callback ever reaches it.
        return true;
    }

    /**
     * Nothing to remove, since nothing was stored.
     */
    @Implementation
    @Override
    protected void removeGpsStatusListener(GpsStatus.Listener listener) {
    }
}
