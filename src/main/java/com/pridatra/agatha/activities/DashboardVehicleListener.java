/*
 * Keeps a dashboard screen in step with the current vehicle by listening on the app-wide local
 * broadcast for vehicle-related changes. The receiver is registered in the constructor and stays
 * registered until unregister is called. Each instance therefore needs exactly one unregister,
 * made before its activity goes away.
 */
package com.pridatra.agatha.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.pridatra.common.tracking.Logger;

/** Listens for vehicle changes (switching from one vehicle to another, etc..) and updates the UI accordingly */
class DashboardVehicleListener {
    /**
     * Kept in a field because unregister must hand this same receiver object back to the manager.
     */
    private BroadcastReceiver receiver;
    final DashboardActivity activity;

    public DashboardVehicleListener(final DashboardActivity activity) {
        this.activity = activity;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                Logger.debug("VehicleChangedListener", "New vehicle, update whole UI!");
                // A missing vehicle forces the selector only when there are several to choose
                // from; with one or none, the options menu is simply rebuilt.
                if (activity.session.getCurrentVehicle() == null && activity.session.hasMultipleVehicles()) {
                    activity.startActivity(new Intent(activity, VehicleSelectorActivity.class));
                } else {
                    activity.supportInvalidateOptionsMenu();
                }
            }
        };
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).registerReceiver(receiver, new IntentFilter("com.pridatra.VEHICLE_RELATED_INFO_CHANGED"));
    }

    public void unregister() {
        // No need to listen anymore
        LocalBroadcastManager.getInstance(activity.getApplicationContext()).unregisterReceiver(receiver);
    }
}
