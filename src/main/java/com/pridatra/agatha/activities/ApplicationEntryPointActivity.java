/*
 * Launcher activity that does startup work and then hands off to a dashboard without showing its
 * own UI. onCreate sets up crash reporting and logging, touches the app tracker, activates
 * Facebook app-event logging and starts a KML log named after the app code name. It then starts a
 * contact-info registration task and a "StartTravel" travel-event task. Finally it opens the
 * staging or regular dashboard and finishes itself.
 */
package com.pridatra.agatha.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.pridatra.agatha.R;
import com.pridatra.agatha.tasks.RegisterContactInfoTask;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.common.tasks.NotifyTravelEventTask;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.CrashReporter;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.tracking.TravelEventKmlLogger;
import com.facebook.AppEventsLogger;

public class ApplicationEntryPointActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context appContext = getApplicationContext();
        // Crash reporting and logging are set up before any of the tasks below are started.
        CrashReporter.init(appContext);
        Logger.init(appContext);

        // make sure the tracker is initialized and ready to use
        ((AgathaApp) appContext.getApplicationContext()).getTracker();

        AppEventsLogger.activateApp(this, "YOUR_FACEBOOK_APP_ID");

        Intent launchDashboardIntent;

        // Start new KML
        TravelEventKmlLogger.start(appContext.getString(R.string.app_code_name));

        // Send contact info to server
        RegisterContactInfoTask task = new RegisterContactInfoTask(appContext);
        task.start();

        (new NotifyTravelEventTask(appContext,"StartTravel",null)).start();

        // Only the dashboard target depends on the environment; every step above runs the same way
        // in both.
        if (AppUtils.isStagingEnvironment()) {
            launchDashboardIntent = new Intent(this,StagingDashboardActivity.class);
        } else {
            launchDashboardIntent = new Intent(this,DashboardActivity.class);
        }

        startActivity(launchDashboardIntent);
        // Finishing removes this activity from the back stack, so Back from the dashboard does not
        // return here.
        finish();
    }
}
