// Stand-in for Google Play services' LocationClient: a small replacement over the platform
// LocationManager (GPS provider, fixes delivered on the main looper).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.HashMap;
import java.util.Map;

public class LocationClient implements GooglePlayServicesClient {
    private final Context context;
    private final ConnectionCallbacks connectionCallbacks;
    private final OnConnectionFailedListener failedListener;
    private final Map<LocationListener, PlatformListener> listeners = new HashMap<>();
    private LocationManager locationManager;
    private boolean connected;

    public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
            OnConnectionFailedListener failedListener) {
        this.context = context;
        this.connectionCallbacks = connectionCallbacks;
        this.failedListener = failedListener;
    }

    /**
     * Connects at once: calls back onConnected, or onConnectionFailed when there is no
     * LocationManager. Does nothing when already connected.
     */
    @Override
    public void connect() {
        synchronized (this) {
            if (connected) {
                return;
            }
            locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            connected = locationManager != null;
        }
        // Callbacks run before connect() returns, whereas Play services' LocationClient connects
        // in the background and calls back later.
        if (connected) {
            connectionCallbacks.onConnected(null);
        } else {
            failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SERVICE_MISSING));
        }
    }

    /** Stops all updates; onDisconnected is not called (it is for connections that drop). */
    @Override
    public synchronized void disconnect() {
        if (locationManager != null) {
            for (PlatformListener l : listeners.values()) {
                locationManager.removeUpdates(l);
            }
        }
        listeners.clear();
        connected = false;
    }

    @Override
    public synchronized boolean isConnected() {
        return connected;
    }

    /**
     * Hands GPS fixes to the listener on the main looper, asking the platform for the request's
     * interval. Requesting again for the same listener replaces the earlier request.
     */
    public synchronized void requestLocationUpdates(LocationRequest request, LocationListener listener) {
        checkConnected();
        PlatformListener previous = listeners.remove(listener);
        if (previous != null) {
            locationManager.removeUpdates(previous);
        }
        PlatformListener platformListener = new PlatformListener(listener);
        // Always the GPS provider with zero minimum distance; the request's priority and fastest
        // interval are ignored, unlike Play services, which picks location sources by priority
        // through its fused provider.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, request.getInterval(), 0f,
                platformListener, Looper.getMainLooper());
        listeners.put(listener, platformListener);
    }

    public synchronized void removeLocationUpdates(LocationListener listener) {
        checkConnected();
        PlatformListener platformListener = listeners.remove(listener);
        if (platformListener != null) {
            locationManager.removeUpdates(platformListener);
        }
    }

    private void checkConnected() {
        if (!connected) {
            throw new IllegalStateException("Not connected. Call connect() and wait for onConnected().");
        }
    }

    /** Passes platform fixes on; implements every callback so older platforms have them all. */
    private static class PlatformListener implements android.location.LocationListener {
        private final LocationListener listener;

        PlatformListener(LocationListener listener) {
            this.listener = listener;
        }

        @Override
        public void onLocationChanged(Location location) {
            listener.onLocationChanged(location);
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
