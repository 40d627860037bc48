/*
 * Registers the device and current vehicle with the server from a background thread, reporting
 * back through Runnables posted on the activity's handler. It fills the stored DeviceRegistration
 * with a unique id, vehicle id and device tokens, saves it, and sends it through UserWebApi. A
 * reply carrying both DeviceInfo and Vehicle is stored, a TrialSignUp milestone is enqueued and
 * the activity finishes. Every failure path posts showRegistrationFailedTask, except a missing
 * registration, which stops without posting anything.
 */
package com.pridatra.agatha.activities;

import com.pridatra.agatha.cache.MilestoneCache;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.tasks.RegisterContactInfoTask;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.UserWebApi;

import org.json.JSONException;
import org.json.JSONObject;

class VehicleRegistrationThread extends Thread {
    private DeviceRegistration registration;
    private DeviceInfo deviceInfo;
    final CaptureVehicleInfoActivity activity;
    private UserWebApi registrationApi;

    VehicleRegistrationThread(final CaptureVehicleInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        registration = activity.registrationStore.getDeviceRegistration();
        // A null registration ends the thread silently; no task is posted to the handler.
        if (registration == null) {
            Logger.debug("CaptureVehicleInfoActivity", "Interrupting background registration because deviceRegistration is null");
            return;
        }

        // A registration without a valid uuid takes the store's device unique id and is saved at
        // once, so the id is kept even if a later step fails.
        if (!registration.hasValidUuid()) {
            final String uuid = activity.registrationStore.getDeviceUniqueId();
            if (uuid == null || uuid.length() == 0) {
                // Something is horribly wrong here, jump to registration page
                Logger.warn("CaptureVehicleInfoActivity", "Interrupting background registration because uuid is null; requesting one from server");
                // With no id available at all, a new contact registration is started in the
                // background and this attempt is reported as failed.
                new RegisterContactInfoTask(activity.getApplicationContext()).start();
                activity.handler.post(activity.showRegistrationFailedTask);
                return;
            }
            registration.uuid = uuid;
            activity.registrationStore.setDeviceRegistration(registration);
        }

        // Fill in the current vehicle and device fields before registering
        Vehicle currentVehicle = activity.registrationStore.getCurrentVehicle();
        if (currentVehicle != null) registration.dwVehicleId = currentVehicle.id;

        DeviceInfo currentDevice = activity.registrationStore.getCurrentDevice();
        if (currentDevice != null) {
            registration.supportToken = currentDevice.supportToken;
            registration.idToken = currentDevice.idToken;
            registration.deviceId = currentDevice.deviceId;
            registration.usrId = currentDevice.usrId;
        }

        // The filled registration is saved before the network call, so it is kept even when
        // register throws.
        activity.registrationStore.setDeviceRegistration(registration);
        registrationApi = new UserWebApi(activity.getApplicationContext());
        try {
            registrationApi.register(registration);
        } catch (final ApiException e) {
            Logger.error("CaptureVehicleInfoActivity", e.getMessage());
            activity.handler.post(activity.showRegistrationFailedTask);
            return;
        }

        // Check response
        if (registrationApi.objects != null && registrationApi.objects.length() != 0) {
            try {
                final JSONObject jsonObject = registrationApi.objects.getJSONObject(0);

                // Both objects must be present; a reply with only one of them is reported as a
                // failure without touching the store.
                if (jsonObject.has("DeviceInfo") && jsonObject.has("Vehicle")) {
                    // Successfully registered, save information and move on
                    AppboyHelper.logActivityEvent(this.activity, AppboyHelper.trialRegistered);
                    deviceInfo = new DeviceInfo(jsonObject.getJSONObject("DeviceInfo"));
                    activity.registrationStore.setCurrentDevice(deviceInfo);
                    final Vehicle vehicle = new Vehicle(jsonObject.getJSONObject("Vehicle"));
                    activity.registrationStore.setCurrentVehicle(vehicle);

                    final DeviceRegistration deviceRegistration = activity.registrationStore.getDeviceRegistration();
                    activity.registrationStore.setDeviceRegistration(deviceRegistration);

                    final MilestoneCache milestoneCache = MilestoneCache.getInstance(activity.getApplicationContext());

                    milestoneCache.enqueue(new ContactInfoMilestone("TrialSignUp", activity.registrationStore.getDeviceUniqueId()));

                    // The dismiss is only posted to the handler, while finish is called directly
                    // from this thread.
                    activity.handler.post(activity.dismissProgressTask);
                    activity.finish();
                } else {
                    // Something went wrong
                    activity.handler.post(activity.showRegistrationFailedTask);
                }
            } catch (final JSONException e) {
                Logger.logException("CaptureVehicleInfoActivity", e);
                // Clear the session before reporting the failure
                activity.registrationStore.clearSession();
                activity.handler.post(activity.showRegistrationFailedTask);
            } catch (final NullPointerException ex) {
                Logger.logException("CaptureVehicleInfoActivity", ex);
                // Clear the session before reporting the failure
                activity.registrationStore.clearSession();
                activity.handler.post(activity.showRegistrationFailedTask);
            }
        } else {
            // Something went wrong
            activity.handler.post(activity.showRegistrationFailedTask);
        }
    }
}
