// Stand-in for the Facebook SDK's AppEventsLogger: an app-events service with no network here;
// activating the app does nothing.
package com.facebook;

import android.content.Context;

public class AppEventsLogger {

    private AppEventsLogger() {
    }

    /**
     * Does nothing, unlike the Facebook SDK, which logs an app-activation event.
     */
    public static void activateApp(Context context, String applicationId) {
    }
}
