/*
 * Lets a local broadcast drive the staged trip: each NEXT_STEP intent received advances the
 * activity's trip controller by one step. The receiver is registered in the constructor and stays
 * registered, holding the activity, until unregister is called.
 */
package com.pridatra.agatha.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pridatra.common.tracking.Logger;

/** Listens for NEXT_STEP requests to run another step in the staged test */
class StagingNextStepListener {
    private BroadcastReceiver receiver;
    final StagingDashboardActivity activity;

    public StagingNextStepListener(final StagingDashboardActivity activity) {
        this.activity = activity;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Logger.debug("ProceedToNextStepListener", "Next step requested!");
                // The step counter lives in the controller, so repeated intents keep cycling
                // through its steps rather than restarting at the first one.
                activity.tripController.runNextStep();
            }
        };
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.pridatra.staging.NEXT_STEP"));
    }

    public void unregister() {
        // No need to listen anymore
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
    }
}
