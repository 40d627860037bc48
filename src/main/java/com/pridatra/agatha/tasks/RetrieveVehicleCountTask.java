package com.pridatra.agatha.tasks;

import android.content.Context;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.VehicleApi;

import java.util.List;

public class RetrieveVehicleCountTask extends Thread {
    private Context context;
    private SessionStore session;

    /**
     * Kept as a field so refreshVehicle can match against the latest list.
     */
    List<Vehicle> vehicles;

    public RetrieveVehicleCountTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        session = SessionStore.getInstance(this.context);

        // Staging always reports multiple vehicles and makes no request.
        if(AppUtils.isStagingEnvironment()) {
            session.setMultipleVehiclesAvailable(true);
        } else {
            DeviceInfo deviceInfo = session.getCurrentDevice();

            if(null == deviceInfo || !deviceInfo.isAuthenticated()) {
                Logger.warn("RetrieveVehicleCountTask", "Device not registered, no vehicles to retrieve");
            } else {
                VehicleApi api = new VehicleApi(this.context);

                try {
                    vehicles = api.searchVehicles();
                    Logger.warn("RetrieveVehicleCountTask", "All vehicles for the user (count): " + vehicles.size());

                    // here vehicles will have 0 + more elements in it
                    if (vehicles.size() > 0) {
                        // A single vehicle becomes the current vehicle. An empty list changes
                        // nothing, so the stored flag and vehicle stay as they were.
                        if (1 == vehicles.size()) {
                            // if there is exactly one Vehicle on list retrieved in previous step - save it as preferred Vehicle
                            Vehicle vehicle = vehicles.get(0);

                            if (vehicle != null) {
                                session.setCurrentVehicle(vehicle);
                                session.setMultipleVehiclesAvailable(false);
                            }
                        } else if (vehicles.size() > 1) {
                            //Else (if there are multiple vehicles)
                            // compare preferred Vehicle data stored in SessionStore with a List of Vehicles previously retrieved from server

                            Vehicle storedVehicle = session.getCurrentVehicle();

                            //  call refreshVehicle method to update preferred vehicle data
                            if (storedVehicle != null) {
                                // With several vehicles, the stored one is replaced by the server
                                // copy with the same id. If none matches, the stored vehicle stays
                                // as is.
                                refreshVehicle(storedVehicle);
                            }

                            session.setMultipleVehiclesAvailable(true);
                        }
                    }
                } catch (ApiException ex) {
                    Logger.error("RetrieveVehicleCountTask", ex.getMessage() + ":\n" + ex.getStackTrace());
                }
            }
        }
    }

    //  refreshVehicle method updates preferred vehicle data with server-retrieved values for the same vehicle
    private void refreshVehicle(Vehicle vehicle) {
        if (vehicles == null || vehicles.size() < 1) {
            // no vehicles just return
            return;
        }
        else {
            for (Vehicle v : vehicles) {
                // When several entries share the id, the last one is kept.
                if(v.id == vehicle.id) {
                    // this is the one we want to keep in session
                    session.setCurrentVehicle(v);
                }
            }
        }
    }
}
