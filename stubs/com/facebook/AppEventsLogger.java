// Stand-in for the Facebook SDK's AppEventsLogger: no network; keeps the last app id activated
// and how often, so the app's call runs and can be observed.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {
    private static volatile String lastApplicationId;
    private static volatile int activations;

    private AppEventsLogger() {
    }

    public static synchronized void activateApp(Context context, String applicationId) {
        lastApplicationId = applicationId;
        activations++;
    }

    public static String getLastApplicationId() {
        return lastApplicationId;
    }

    public static int getActivationCount() {
        return activations;
    }
}
