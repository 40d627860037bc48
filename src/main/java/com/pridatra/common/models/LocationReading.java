/*
 * Serializable snapshot of an Android Location: the timestamp is checked against the system clock
 * and the coordinates are rounded to six decimals.
 */
package com.pridatra.common.models;

import android.location.Location;

import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

import java.util.Locale;

public class LocationReading extends BaseModel {
    private static final long serialVersionUID = -8945057877828128232L;
    public long deviceEventTime;
    public long timeOffset;
    public double latitude;
    public double longitude;
    public float accuracy;
    public float bearing;
    public float speed;
    /**
     * A null location leaves every field at zero.
     */
    public LocationReading(Location location) {
        if (location != null)   {
            // timeOffset is always 0 here.
            timeOffset = 0;
            deviceEventTime = location.getTime();

            long systemTime = System.currentTimeMillis();

            // if difference in provided GPS and system time more than 15 mins
            // then use system time
            if ((0 == deviceEventTime) ||
                (AppUtils.isEmulator()) ||
                (Math.abs(systemTime - deviceEventTime) > 15 * 60 * 1000)) {
                // A zero GPS time or an emulator also falls back to system time; for example, a
                // GPS time 1,000,000 ms behind the clock exceeds the 900,000 ms limit. Each
                // fallback is logged as an exception, not thrown.
                Logger.logException("LocationReading",
                        new Exception("GPS time different from system time; GPS time:" +
                                deviceEventTime + ", system time: " + systemTime));
                deviceEventTime = System.currentTimeMillis();
            }

            // Rounds to 6 decimals, formatted in Locale.US so that parseDouble reads it whatever the
            // device's locale.
            latitude = Double.parseDouble((String.format(Locale.US, "%.6f", location.getLatitude())));
            longitude = Double.parseDouble((String.format(Locale.US, "%.6f", location.getLongitude())));
            accuracy = location.getAccuracy();
            bearing = location.getBearing();
            speed = location.getSpeed();
        }
    }
}
