/*
 * Gathers phone identity into a Phone model from the telephony service, a generated pid and build
 * constants, and reports whether the device declares camera or telephony hardware.
 */
package com.pridatra.common.tracking;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pridatra.common.models.Phone;

public class DeviceInfoUtils {

    public static Phone createPhone(Context appContext) {
        Phone phone = new Phone();

        TelephonyManager tm = (TelephonyManager) appContext.getSystemService(Context.TELEPHONY_SERVICE);
        PidGenerator pid = new PidGenerator(appContext);
        phone.pid = pid.generate().toString();
        phone.carrier = tm.getNetworkOperatorName();
        phone.imei = tm.getDeviceId();
        phone.osVersion = Build.VERSION.RELEASE;
        phone.phoneNumber = tm.getLine1Number();
        // Built as "Android - " + brand + ", " + product + ":" + model, so brand B, product P and
        // model M give "Android - B, P:M".
        phone.phoneType = "Android - " + Build.BRAND + ", " + Build.PRODUCT + ":" + Build.MODEL;

        return phone;
    }

    /**
     * Both checks read the package manager's declared features, not live hardware state.
     */
    public static boolean hasCamera(Context appContext) {
        return appContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_CAMERA);
    }

    public static boolean hasTelephony(Context appContext) {
        return appContext.getPackageManager().hasSystemFeature(
                PackageManager.FEATURE_TELEPHONY);
    }
}
