/*
 * Batches location readings for one event type and fence, stamped with the user, device, vehicle
 * and trip token current in DeviceInfoManager. The three-argument constructor does these lookups;
 * the other two delegate to it and then add one reading each.
 */
package com.pridatra.common.models;

import android.content.Context;
import android.location.Location;

import com.pridatra.common.storage.DeviceInfoManager;

import java.util.ArrayList;

public class LocationReadings extends BaseModel {
    private static final long serialVersionUID = 5952902536642555087L;
    public String eventTypeName;
    public ArrayList<LocationReading> locations;
    public String note;
    public long fenceId;
    public long vehicleId;
    public long usrId;
    public long deviceId;
    public String bypassToken;

    /**
     * Each id stays 0 when its source (fence, device info or vehicle) is null.
     */
    public LocationReadings(Context context, String eventTypeName, Fence fence) {
        DeviceInfoManager deviceManager = DeviceInfoManager.getInstance(context);

        this.eventTypeName = eventTypeName;
        this.locations = new ArrayList<>();

        if (null != fence)
            this.fenceId = fence.id;
        DeviceInfo dInfo = deviceManager.getCurrentDevice();
        if (null != dInfo) {
            this.usrId = dInfo.usrId;
            this.deviceId = dInfo.deviceId;
        }

        Vehicle vehicle = deviceManager.getCurrentVehicle();
        if (null != vehicle) {
            this.vehicleId = vehicle.id;
        }

        this.bypassToken = deviceManager.getTripToken();
    }

    public LocationReadings(Context context, String eventTypeName, Fence fence, Location location) {
        this(context, eventTypeName, fence);

        this.locations.add(new LocationReading(location));
    }

    /**
     * Passing a null fence leaves fenceId at 0 until it is set from the given id.
     */
    public LocationReadings(Context context, String eventTypeName, long fenceId, Location location) {
        this(context, eventTypeName, null);

        this.fenceId = fenceId;
        this.locations.add(new LocationReading(location));
    }
}
