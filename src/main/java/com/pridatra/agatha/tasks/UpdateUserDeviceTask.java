package com.pridatra.agatha.tasks;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.widget.Toast;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Phone;
import com.pridatra.common.models.Validation;
import com.pridatra.common.tracking.DeviceInfoUtils;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.UserWebApi;

public class UpdateUserDeviceTask extends Thread {

    Context context;
    private Activity activity;

    public UpdateUserDeviceTask(Activity activity) {
        this.activity = activity;
        // The toast uses the application context rather than the activity.
        this.context = activity.getApplicationContext();
    }

    @Override
    public void run() {
        SessionStore session = SessionStore.getInstance(context);
        DeviceInfo deviceInfo = session.getCurrentDevice();

        if(null == deviceInfo || !deviceInfo.isAuthenticated()) {
            return;     // get outta here, context says we're not ready yet
        }

        // Phone details are gathered before validation but sent only when the device is valid.
        Phone phone = DeviceInfoUtils.createPhone(context);
        UserWebApi api = new UserWebApi(context);

        /* must validate device before update anything */
        try
        {
            Validation validation = api.validateDevice(deviceInfo);

            if (validation.valid) {
                // updateBypassService decides from the activation date whether the service is active
                if(!session.isBypassServiceActive()) {
                    session.updateBypassService(validation.serviceActivationDate);
                }

                // The device update runs after the bypass state is stored.
                api.updateDevice(deviceInfo, phone);
            } else {
                // An invalid registration ends the whole process, not just this activity.
                exitOnInvalidRegistration();
            }
        } catch (ApiException ex) {
            Logger.error("UpdateUserDeviceTask", ex.getMessage() + ":\n" + ex.getStackTrace());
        }
    }

    /**
     * Shows a toast and exits the app when the device registration is no longer valid.
     */
    private void exitOnInvalidRegistration() {
        // If the activity is already gone or finishing, nothing is shown and the app keeps
        // running.
        if ((null != this.activity && !this.activity.isFinishing())) {
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    String message = "ExampleApp: Contact support, invalid registration.";
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                    // Exits once the long toast (3.5 s) has been on screen
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            System.exit(0);
                        }
                    }, 3500);
                }
            });
        }
    }
}
