/*
 * Keeps per-device session values through the inherited saveObject and loadObject, each under a
 * fixed key, behind one shared instance tied to the application context. Every getter here catches
 * any load or cast failure and falls back to false, 0, null or a freshly built object.
 * hasMultipleVehicles, getDeviceRegistration and getContactInfo also save that fallback back.
 * Setters that change vehicle state send the local broadcast
 * com.pridatra.VEHICLE_RELATED_INFO_CHANGED so listeners can refresh. getDeviceRegistration builds
 * its fallback from the installation timestamp, trial email and device unique id as they are
 * stored at that moment.
 */
package com.pridatra.agatha.session;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.pridatra.agatha.models.ContactInfo;
import com.pridatra.agatha.receivers.DWBroadcastReceiver;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.storage.AbstractSession;

/**
 * client side data store for objects and preferences used throughout the application
 * Domain specific methods can be added for easy access across the Application's lifecycle
 */
public class SessionStore extends AbstractSession {

    /**
     * The one shared instance is volatile so a value set by one thread is visible to the others,
     * since the tasks call getInstance from worker threads.
     */
    protected static volatile SessionStore instance = null;

    /**
     * Constructor assigns application context to internal member variable.
     */
    private SessionStore (Context app) {
        // Only the application context is kept, so the long-lived instance does not hold the
        // Activity it was first requested from.
        this.context = app.getApplicationContext();
    }

    /**
     * Factory method to enforce singleton pattern
     */
    public static SessionStore getInstance(Context app) {
        // The instance is created on the first call; later calls return the same instance and
        // ignore their argument.
        if(instance == null) {
            instance = new SessionStore(app);
        }

        return instance;
    }

    /** Clears all SessionStore data for the current user/device */
    @Override
    public void clearSession() {
        super.clearSession();

        // The installation timestamp file is removed on top of whatever the inherited clearSession
        // removes.
        deleteSessionFile("session_installation_timestamp");
    }

    /**
     * The current vehicle has been changed.  Broadcasts that vehicle related info changed.
     */
    @Override
    public void setCurrentVehicle(Vehicle vehicle) {
        super.setCurrentVehicle(vehicle);
        // The broadcast is sent after the vehicle is stored, so a receiver reading the session in
        // response sees the new vehicle.
        final Intent intent = new Intent("com.pridatra.VEHICLE_RELATED_INFO_CHANGED");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public void setMultipleVehiclesAvailable(boolean bool) {
        saveObject(bool, "session_has_multiple_vehicles_available");
        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("com.pridatra.VEHICLE_RELATED_INFO_CHANGED"));
    }

    public boolean hasMultipleVehicles() {
        boolean result = false;
        try {
            // A missing or non-Boolean value throws here; the fallback false is then saved so
            // later reads find a value.
            result = (boolean) loadObject("session_has_multiple_vehicles_available");
        }
        catch(Exception ex) {
            result = false;  // assume a single vehicle
            saveObject(result, "session_has_multiple_vehicles_available");
        }

        return result;
    }

    public void setInstallationTimestamp(Long timestamp) {
        saveObject(timestamp, "session_installation_timestamp");
    }

    public long getInstallationTimestamp() {
        long timestamp = 0L;

        try {
            // The cast unboxes a stored Long; if nothing is stored or the load fails, the
            // timestamp stays 0.
            timestamp = (long) loadObject("session_installation_timestamp");
        }
        catch (Exception ex) {

        }

        return timestamp;
    }


    public void setWhatsNewLastAppVersion(Long appVersion) {
        saveObject(appVersion, "session_whats_new_last_app_version");
    }

    public long getWhatsNewLastAppVersion() {
        long whatsNew;

        try {
            // A stored null makes the unboxing throw, and the catch turns that into 0 like any
            // other failure.
            whatsNew = (Long) loadObject("session_whats_new_last_app_version");
        }
        catch (Exception ex) {
            whatsNew = Long.valueOf(0L);

        }

        return whatsNew;
    }

    //
    // APPBOY
    //

    /** ONLY APPBOY TRACKING WILL BE DONE FROM THIS CLASS AS A SIDE EFFECT, NO OTHER SIDE EFFECTS ALLOWED!! */
    @Override
    public void setCurrentDevice(DeviceInfo deviceInfo) {
        // appboy tracking
        if(deviceInfo != null && !isAppboyUserIdDefined()) {
            // The Appboy user id is set only while the saved flag is false, and the flag is saved
            // right after. Later calls with other device info therefore leave the id alone while
            // the flag stays stored.
            AppboyHelper.setUserId(context, deviceInfo);
            setAppboyUserIdDefined(true);
        }

        // The device is stored after tracking; a null device skips tracking but is still passed
        // on.
        super.setCurrentDevice(deviceInfo);
    }


    private void setAppboyUserIdDefined(boolean bool) {
        saveObject(bool, "session_appboy_userid_defined");
    }

    private boolean isAppboyUserIdDefined() {
        boolean bool = false;

        try {
            bool = (boolean) loadObject("session_appboy_userid_defined");
        }
        catch (Exception ex) {
            // default already set
        }

        return bool;
    }


    public void setDeviceUniqueId(String uniqueId) {
        saveObject(uniqueId, "session_device_unique_id");
    }

    public String getDeviceUniqueId() {
        String uniqueId = null;

        try {
            uniqueId = (String) loadObject("session_device_unique_id");
        }
        catch(Exception ex) {
            // use default null value
        }

        return uniqueId;
    }

    public void updateBypassService(long schedStartDate) {
        // A value of -1 means no change: nothing is saved and no broadcast is sent.
        if(-1L != schedStartDate) {
            boolean isActive = false;

            // Any positive date counts as active and logs the sapCompleted event. A date of 0, or
            // another negative such as -5, saves false and still broadcasts.
            if(schedStartDate > 0L) {
                isActive = true;
                AppboyHelper.logEvent(context, AppboyHelper.sapCompleted);
            }

            saveObject(Boolean.valueOf(isActive), "session_bypass_service_active");

            // hey android, we changed something that will affect the UI, please fix!
            final Intent intent = new Intent("com.pridatra.VEHICLE_RELATED_INFO_CHANGED");
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public boolean isBypassServiceActive() {
        boolean isActive = false;

        try {
            isActive = (boolean) loadObject("session_bypass_service_active");
        }
        catch (Exception ex) {
        }

        return isActive;
    }

    public void setTrialRegistrationEmail(String email) {
        saveObject(email, "session_trial_registration_email");
    }

    public String getTrialRegistrationEmail() {
        String email = null;

        try {
            email = (String) loadObject("session_trial_registration_email");
        }
        catch(Exception ex) {
            // use default null value
        }

        return email;
    }

    public void setTrialEmailSynced(boolean synced) {
        saveObject(Boolean.valueOf(synced), "session_trial_email_synced");
    }

    public boolean isTrialEmailSynced() {
        boolean emailSynced = false;

            try {
                emailSynced = (boolean) loadObject("session_trial_email_synced");
            }
            catch (Exception ex) {
            }

        return emailSynced;
    }


    public void setDeviceRegistration(DeviceRegistration deviceRegistration) {
        saveObject(deviceRegistration, "session_device_registration");
    }

    public DeviceRegistration getDeviceRegistration() {
        DeviceRegistration deviceRegistration = null;

        try {
            // On any load failure a new registration is built from the referral parameters and the
            // values below. It is then saved so the next call loads it instead of rebuilding.
            deviceRegistration = (DeviceRegistration) loadObject("session_device_registration");
        }
        catch(Exception ex) {
            deviceRegistration = new DeviceRegistration();

            // load referral information
            deviceRegistration.trialSourceDetails = DWBroadcastReceiver.loadReferralParams(context);
            // Each of these getters has its own fallback, so with nothing stored the registration
            // gets installation time 0, a null trial email and a null uuid.
            deviceRegistration.installationTime = getInstallationTimestamp();
            deviceRegistration.trialEmail = getTrialRegistrationEmail();
            deviceRegistration.uuid = getDeviceUniqueId();

            saveObject(deviceRegistration, "session_device_registration");
        }

        return deviceRegistration;
    }


    public ContactInfo getContactInfo() {
        ContactInfo contactInfo = null;

        try {
            contactInfo = (ContactInfo) loadObject("session_contact_info");
            // A loaded contact has its email and uuid refreshed from the current values. If the
            // stored contact is null or the uuid load fails, an exception is thrown and the
            // contact is rebuilt below.
            contactInfo.email = getTrialRegistrationEmail();
            contactInfo.uuid = (String) loadObject("session_device_unique_id");
        }
        catch(Exception ex) {
            // The fallback is built from the context and the installation timestamp.
            contactInfo = new ContactInfo(this.context, getInstallationTimestamp());
        }

        // The contact is saved on every call, whether loaded or rebuilt, so the refreshed email
        // and uuid persist.
        saveObject(contactInfo, "session_contact_info");

        return contactInfo;
    }
}
