package com.pridatra.agatha.activities;

/** Validates the DOT number in the background, then updates the carrier name */
class DotValidationThread extends Thread {
    final CaptureVehicleInfoActivity activity;

    DotValidationThread(final CaptureVehicleInfoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // The carrier name update is posted whatever the validation result.
        activity.validateDotNumber();
        activity.handler.post(activity.updateCarrierNameTask);
    }
}
