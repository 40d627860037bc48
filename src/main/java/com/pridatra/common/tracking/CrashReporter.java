/*
 * Keeps the context given to `init` and passes an API key and the configured environment to
 * `a_2.a`. `reportWithExtras` uses that stored context to read the session, so `init` has to run
 * first; it sends identifiers from the stored device and vehicle before handing the throwable to
 * `a_2.a`.
 */
package com.pridatra.common.tracking;

import android.content.Context;

import com.pridatra.common.CommonResources;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.storage.DeviceInfoManager;

import java.util.HashMap;
import java.util.Map;

public class CrashReporter {
    private static Context context;

    public static void init(Context context) {
        CrashReporter.context = context;
        String apiKey = context.getString(CommonResources.airbrake_api_key);
        String environment = AppUtils.loadProperties().getProperty("environment");
        com.a.a.a.a_2.a(context, apiKey, environment, false);
    }

    public static void report(Throwable thr) {
        reportWithExtras(thr, null);
    }

    /**
     * Parameters are sent only when a device is stored; vehicle fields are added only when a
     * vehicle exists, and notes only when non-empty. For example, device usrId 12 and deviceId 34
     * with no vehicle and notes "x" give {usrId=12, deviceId=34, extras=x}. Errors while gathering
     * these values are swallowed, so the throwable is still passed on below.
     */
    public static void reportWithExtras(Throwable thr, String notes) {
        try {
            // Send some stuff along
            DeviceInfoManager sessionController = DeviceInfoManager.getInstance(context);
            DeviceInfo deviceInfo = sessionController.getCurrentDevice();
            Vehicle vehicle = sessionController.getCurrentVehicle();


            if (deviceInfo != null) {
                Map<String, String> params = new HashMap<>();
                params.put("usrId", String.valueOf(deviceInfo.usrId));
                params.put("deviceId", String.valueOf(deviceInfo.deviceId));
                if (vehicle != null) {
                    params.put("vehicleId", String.valueOf(vehicle.id));
                    params.put("accountType", String.valueOf(vehicle.accountType));
                }

                // Some extra optional properties
                if (notes != null && notes.length() > 0) {
                    params.put("extras", String.valueOf(notes));
                }

                com.a.a.a.a_2.a(params);
            }
        } catch (Exception ex) {
            // ah well, at least we tried; still report the exception itself below
        }
        com.a.a.a.a_2.a(thr);
    }
}
