/*
 * Static helpers pass session, in-app message, event and user-id calls to a_2.a(context), and each
 * does nothing outside the production environment. The public static String fields hold event
 * names and suffixes as plain text. For example, bypassCommand + dwSiteSuffix gives
 * BYPASS_COMMAND_DW_SITE.
 */
package com.pridatra.agatha.utils;

import android.app.Activity;
import android.content.Context;

import com.appboy.a_2;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.tracking.AppUtils;

public class AppboyHelper {

    public static boolean displayInAppMessage(Activity activity){

        // Outside production this returns false without calling a_2. In production it returns the
        // result of a(activity) on the instance obtained from the application context.
        return !AppUtils.isProductionEnvironment() ? false : a_2.a(activity.getApplicationContext()).a(activity);
    }

    public static void startSession(Activity activity) {
        // The lookup uses the application context, but the activity itself is what gets passed on.
        if (AppUtils.isProductionEnvironment())
            a_2.a(activity.getApplicationContext()).b(activity);
    }

    public static void logActivityEvent(Activity activity, String event){
        if (AppUtils.isProductionEnvironment())
            a_2.a(activity.getApplicationContext()).a(event);
    }

    public static void logEvent(Context ctx, String event){
        if (AppUtils.isProductionEnvironment())
            a_2.a(ctx).a(event);
    }

    public static void setUserId(Context ctx, DeviceInfo dev){
        // A null device is skipped; usrId is passed as its decimal string, so 42 becomes "42".
        if (AppUtils.isProductionEnvironment() && dev != null)
            a_2.a(ctx).c(Long.toString(dev.usrId));
    }

    // appboy events
    public static String trialRegistered = "TRIAL_REGISTERED";
    public static String sapCompleted = "SAP_COMPLETED";
    public static String truckImageUploaded = "TRUCK_IMAGE_UPLOADED";
    public static String userLoginSuccessful = "USER_LOGIN_SUCESSFUL";
    public static String userLoginFailedNoNetwork = "USER_LOGIN_FAILED_NO_NETWORK";
    public static String userLoginFailedWrongCredentials = "USER_LOGIN_FAILED_WRONG_CREDENTIALS";

    // heads up notification
    public static String headsUpNotification1Mile = "HEADS_UP_NOTIFICATION_1_MILE";

    // command events
    public static String defaultCommand = "DEFAULT_COMMAND";
    public static String clearanceRequest = "CLEARANCE_REQUEST";
    public static String bypassCommand = "BYPASS_COMMAND";

    // site suffixes
    public static String dwSiteSuffix = "_DW_SITE";
    public static String nonDwSiteSuffix = "_NON_DW_SITE";

    // heads up suffix
    public static String headsUpSuffix = "_HEADS_UP";

    // trial and subscriber suffixes
    public static String trialSuffix = "_TRIAL";
    public static String subscriberSuffix = "_SUBSCRIBER";
}
