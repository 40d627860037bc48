/*
 * Runs DOT validation on its own thread, then either chains into vehicle registration or stops
 * with a warning. On success it posts the carrier-name update through the activity's handler and
 * starts a VehicleRegistrationThread. On failure it dismisses the activity's progress dialog and
 * opens the DOT warning screen.
 */
package com.pridatra.agatha.activities;

import android.content.Intent;

import com.pridatra.common.tracking.Logger;

class UserRegistrationThread extends Thread {
    final CaptureVehicleInfoActivity activity;

    UserRegistrationThread(final CaptureVehicleInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Logger.debug("CaptureVehicleInfoActivity", "Starting user registration, first validating DOT");

        if (activity.validateDotNumber()) {
            Logger.debug("CaptureVehicleInfoActivity", "DOT valid, proceeding with registration");
            activity.handler.post(activity.updateCarrierNameTask);

            new VehicleRegistrationThread(activity).start();

        } else {
            if (activity != null && !activity.isFinishing()) {
                if (activity.progressDialog != null && activity.progressDialog.isShowing()) {
                    activity.progressDialog.dismiss();
                }
            }

            activity.startActivity(new Intent(activity, CaptureVehicleInfoDotWarning.class));
        }
    }
}
