package com.pridatra.agatha.tasks;

import android.content.Context;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Validation;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.UserWebApi;

public class ServiceActivationTask extends Thread {
    private Context context;

    public ServiceActivationTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SessionStore session = SessionStore.getInstance(this.context);

        DeviceInfo deviceInfo = session.getCurrentDevice();

        if(null == deviceInfo || !deviceInfo.isAuthenticated()) {
            // Only authenticated devices are validated.
            return;     // get outta here, context says we're not ready yet
        }

        UserWebApi api = new UserWebApi(this.context);
        /* must validate device before update anything */
        try
        {
            Validation validation = api.validateDevice(deviceInfo);

            if (validation.valid) {
                // updateBypassService decides from the activation date whether the service is active
                if(!session.isBypassServiceActive()) {
                    session.updateBypassService(validation.serviceActivationDate);
                }
            }
        } catch (ApiException ex) {
            // ignored
        }
    }
}
