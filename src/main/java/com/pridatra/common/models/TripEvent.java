/*
 * Trip event record, either parsed from JSON or created with the current time and then filled by
 * setDetails from a fence, a location, and the current device, vehicle and trip token.
 */
package com.pridatra.common.models;

import android.content.Context;
import android.location.Location;

import com.pridatra.common.storage.DeviceInfoManager;
import com.pridatra.common.tracking.AppUtils;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONObject;

public class TripEvent extends BaseModel implements Serializable {
    private static final long serialVersionUID = 7971076404293662685L;
    public long deviceEventTime;
    public long fenceId;
    public long timeOffset;
    public double latitude;
    public double longitude;
    public float accuracy;
    public float bearing;
    public float speed;
    public String eventTypeName;
    public String sris_Trans;
    public long vehicleId;
    public long usrId;
    public long deviceId;
    public long laneId;
    public String bypassToken;
    public String note;

    public TripEvent(JSONObject json) {
        super(json);
    }

    public TripEvent()   {
        // Default timestamp; setDetails may overwrite it with the location time.
        deviceEventTime = new Date().getTime();
    }

    /**
     * A null fence or location leaves its matching fields unchanged.
     */
    public void setDetails(Context context, Fence fence, Location location, String eventTypeName) {
        DeviceInfoManager deviceManager = DeviceInfoManager.getInstance(context);
        this.eventTypeName = eventTypeName;
        bypassToken = deviceManager.getTripToken();

        if (null != fence) {
            fenceId = fence.id;
            laneId = fence.laneId;
        }

        if (null != location) {
            // The location time replaces the constructor time even when it is 0; the check below
            // then falls back to the system clock.
            deviceEventTime = location.getTime();
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            bearing = location.getBearing();
            speed = location.getSpeed();
        }

        // Unlike LocationReading, there is no skew check against the clock here, only a zero time
        // or an emulator.
        if ((deviceEventTime == 0) || AppUtils.isEmulator()) {
            deviceEventTime = System.currentTimeMillis();
        }

        // Ids stay unchanged when device info or vehicle is null.
        DeviceInfo dInfo = deviceManager.getCurrentDevice();
        if (null != dInfo) {
            usrId = dInfo.usrId;
            deviceId = dInfo.deviceId;
        }

        Vehicle vehicle = deviceManager.getCurrentVehicle();
        if (null != vehicle) {
            vehicleId = vehicle.id;
        }
    }
}
