/*
 * Uploads the stored vehicle photo for the current vehicle on a worker thread. On success it
 * updates the vehicle's image status and stores the vehicle again.
 */
package com.pridatra.agatha.tasks;

import android.content.Context;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.VehicleApi;

public class UploadVehiclePhotoTask extends Thread {
    Context context;
    SessionStore session;
    String tag = null;

    public UploadVehiclePhotoTask(Context context) {
        this.context = context.getApplicationContext();
    }

    @Override
    public void run() {
        session = SessionStore.getInstance(context);

        try
        {
            Vehicle vehicle = session.getCurrentVehicle();

            // Without a current vehicle, nothing is sent.
            if (null != vehicle) {
                VehicleApi api = new VehicleApi(context);
                boolean success = api.updateVehicle(vehicle, session.getVehiclePhotoBase64());
                if(success) {
                    // Setting imageStatus to 2 and storing the vehicle again persists the change
                    // and sends the vehicle broadcast. The Appboy upload event is logged only
                    // after a successful update.
                    vehicle.imageStatus = 2;
                    session.setCurrentVehicle(vehicle);
                    AppboyHelper.logEvent(this.context, AppboyHelper.truckImageUploaded);
                }
            }
        } catch(ApiException ex) {
            Logger.error("UploadVehiclePhotoTask", "Failed to upload photo");
        }
    }
}
