/*
 * Feeds fixes from the platform GPS provider to a TripEventListener and reports provider and GPS
 * engine events through the same listener's log method. start gets the LocationManager and
 * registers both the inner LocationListener and this object as GPS status listener; stop removes
 * both. Every callback does nothing when no listener is set, so events that arrive before
 * setLocationListener are lost. The listener can be set before or after start.
 */
package com.pridatra.common.location;

import android.content.Context;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;

import com.pridatra.common.listeners.TripEventListener;
import com.pridatra.common.tracking.Logger;

public class NativeLocationProvider implements GpsStatus.Listener {

    private static volatile NativeLocationProvider instance = null;
    private static volatile boolean started;

    /**
     * @param context Context used to access the location service
     * @return singleton instance of NativeLocationProvider
     */
    public static NativeLocationProvider getInstance(Context context) {

        if (null == instance) {
            instance = new NativeLocationProvider(context);
        }

        return instance;
    }

    private final Context context;

    /**
     * Null until start runs; stop checks for that, and onGpsStatusChanged relies on start setting
     * it before this object is added as status listener.
     */
    private LocationManager locationManager;

    TripEventListener travelListener;

    private NativeLocationProvider(Context context) {
        this.context = context;
        started = false;
    }

    /**
     * Reused between GPS status calls: getGpsStatus fills the object passed in, and creates one
     * the first time, when it is null.
     */
    private GpsStatus gpsStatus;

    LocationListener locationListener = new LocationListener() {
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {

            // Only changes away from AVAILABLE are logged.
            if (LocationProvider.AVAILABLE == status) {
                return;
            }

            // Example: provider gps with 4 satellites going OUT_OF_SERVICE gives
            // "NativeLocationProvider.onStatusChanged:provider=gps;satellites=4;status=0;statusDesc=OUT_OF_SERVICE".
            String msg = "NativeLocationProvider.onStatusChanged:provider=" + provider;
            if (null != extras) {
                // A missing satellites extra is written as 0.
                msg += ";satellites=" + extras.getInt("satellites", 0);
            }
            msg += ";status=" + status;

            if (LocationProvider.OUT_OF_SERVICE == status) {
                msg += ";statusDesc=OUT_OF_SERVICE";
            } else if (LocationProvider.AVAILABLE == status) {
                msg += ";statusDesc=AVAILABLE";
            } else if (LocationProvider.TEMPORARILY_UNAVAILABLE == status) {
                msg += ";statusDesc=TEMPORARILY_UNAVAILABLE";
            }

            // Like fixes, status changes that arrive with no listener set are dropped.
            if (null != travelListener) {
                travelListener.log("LogTravel", msg);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            String msg = "NativeLocationProvider.onProviderEnabled:provider="
                    + provider;
            if (null != travelListener) {
                travelListener.log("LogTravel", msg);
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            String msg = "NativeLocationProvider.onProviderDisabled:provider="
                    + provider;
            if (null != travelListener) {
                travelListener.log("LogTravel", msg);
            }
        }

        @Override
        public void onLocationChanged(Location location) {
            if (null != travelListener) {
                travelListener.onLocationUpdate(location);
            }
        }
    };

    @Override
    public void onGpsStatusChanged(int event) {
        // Checked first, so no GPS status is read when nobody would receive it.
        if (null == travelListener) {
            return;
        }
        gpsStatus = locationManager.getGpsStatus(gpsStatus);
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                // Time to first fix is counted in milliseconds from when the GPS engine started.
                travelListener.log("LogTravel", "Time to first fix: " + gpsStatus.getTimeToFirstFix() + "ms");
                break;
            case GpsStatus.GPS_EVENT_STARTED:
                travelListener.log("LogTravel", "GPS started");
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                travelListener.log("LogTravel", "GPS stopped");
                break;
            // Satellite status events and any other event are read into gpsStatus above but not
            // logged.
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
            default:
                break;
        }

    }

    /**
     * @param listener listener to set
     */
    public void setLocationListener(TripEventListener listener) {
        Logger.debug("NativeLocationUpdates", "Setting location listener");
        this.travelListener = listener;
    }

    public void start() {

        if (!started) {

            Logger.debug("NativeLocationUpdates", "Requesting location updates from location manager");

            locationManager = (LocationManager) this.context.getSystemService(Context.LOCATION_SERVICE);

            Logger.trace("NativeLocationUpdates", "Removing all updates for this listener");
            // Removing first means a repeated start leaves one registration of locationListener
            // rather than two.
            locationManager.removeUpdates(locationListener);

            Logger.trace("NativeLocationUpdates", "Adding one listener");
            // Minimum time 0 ms and minimum distance 0 m, so every GPS fix is delivered to
            // locationListener.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                    0, 0, locationListener);

            locationManager.addGpsStatusListener(this);

        }
    }

    public void stop() {

        // locationManager is null if start never ran, and then there is nothing to remove.
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
            // start adds it again.
            locationManager.removeGpsStatusListener(this);
        }
    }

}
