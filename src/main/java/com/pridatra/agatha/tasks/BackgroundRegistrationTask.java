/*
 * Registers the device with the server on a worker thread and stores the returned device and
 * vehicle in SessionStore. It reads the saved DeviceRegistration and fills in the persisted uuid
 * if the registration has no valid one. When no uuid exists at all, it starts
 * RegisterContactInfoTask instead and this run registers nothing. A reply holding DeviceInfo and
 * Vehicle stores both, which sets the Appboy user id and sends the vehicle broadcast, then queues
 * a HeadsUpRegistration milestone. A malformed reply clears the whole session.
 */
package com.pridatra.agatha.tasks;

import android.content.Context;

import com.pridatra.agatha.cache.MilestoneCache;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.UserWebApi;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asynchronous task to configure and prepare the device.
 * */
public class BackgroundRegistrationTask extends Thread {
    private Context context;
    private SessionStore session;

    public BackgroundRegistrationTask(Context context) {
        this.context = context.getApplicationContext();
        this.session = SessionStore.getInstance(this.context);
    }

    @Override
    public void run()
    {
        DeviceRegistration deviceRegistrationInfo = session.getDeviceRegistration();

        if (null == deviceRegistrationInfo) {
            Logger.debug("BackgroundRegistrationTask", "Interrupting background registration because deviceRegistration is null");
            return;     // ack, missing critical information, just get out of here ASAP!
        }

        // for earlier installations, make sure to pull the persisted UUID to register the device
        if(!deviceRegistrationInfo.hasValidUuid()) {
            String persistedUuid = session.getDeviceUniqueId();

            if(null == persistedUuid || persistedUuid.length() == 0) {
                Logger.warn("BackgroundRegistrationTask", "Interrupting background registration because uuid is null; requesting one from server");
                new RegisterContactInfoTask(this.context).start();
                return;
            }

            // use the defacto UUID if available on this device
            deviceRegistrationInfo.uuid = persistedUuid;
            // Saving the registration lets the next getDeviceRegistration load the uuid instead of
            // repeating this step.
            session.setDeviceRegistration(deviceRegistrationInfo);
        }

        UserWebApi api = new UserWebApi(this.context);

        try {
            // On an ApiException the task exits without touching the session.
            api.registerFreemium(deviceRegistrationInfo);
        } catch (ApiException ex) {
            return;     // something bad happened and this class cannot recover, just exit
        }

        if(null == api.objects || api.objects.length() == 0) {
            Logger.error("BackgroundRegistrationTask", "Registration Failed");
            return;
        }

        JSONObject obj;
        JSONObject devObj;
        JSONObject vehObj;

        try
        {
            // extract the DeviceInfo object
            obj = api.objects.getJSONObject(0);

            // Both parts must be present; otherwise nothing is stored.
            if(!obj.has("DeviceInfo") || !obj.has("Vehicle")) {
                Logger.error("BackgroundRegistrationTask", "Registration Failed");
                return;
            }

            devObj = obj.getJSONObject("DeviceInfo");
            DeviceInfo deviceInfo = new DeviceInfo(devObj);
            // The device is stored through SessionStore, so the first non-null device also sets
            // the Appboy user id.
            session.setCurrentDevice(deviceInfo);

            // extract the Vehicle object
            vehObj = obj.getJSONObject("Vehicle");
            Vehicle vehicle = new Vehicle(vehObj);
            // Storing the vehicle also sends the vehicle-related broadcast.
            session.setCurrentVehicle(vehicle);

            // register a milestone
            MilestoneCache milestoneCache = MilestoneCache.getInstance(this.context);
            // The milestone carries the stored device unique id, which is null if none was saved.
            ContactInfoMilestone milestone = new ContactInfoMilestone("HeadsUpRegistration", session.getDeviceUniqueId());

            milestoneCache.enqueue(milestone);
        } catch (JSONException ex) {
            Logger.logException("BackgroundRegistrationTask", ex);
            // Any parse or null failure here clears the session, including the installation
            // timestamp, even if the device was already stored above.
            session.clearSession();
        } catch (NullPointerException ex) {
            Logger.logException("BackgroundRegistrationTask", ex);
            session.clearSession();
        }
    }
}
