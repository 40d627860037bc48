/*
 * Compares the controller's installed version code with its minimum and latest values and shows at
 * most one upgrade dialog built from the given payload.
 */
package com.pridatra.agatha.tasks;

import org.json.JSONObject;

@SuppressWarnings({"ALL"})
class StatusRunnable implements Runnable {
    final VersionUpdateTask controller;
    private JSONObject payload;

    public StatusRunnable(VersionUpdateTask task, JSONObject payload) {
        controller = task;
        this.payload = payload;
    }

    @Override
    public void run() {
        // The minimum is checked first: with minimum 6 and latest 8, version 5 gets the
        // unsupported dialog, 7 gets the new-version dialog, and 8 or above gets nothing.
        if (controller.versionCode < controller.minimumVersion) {
            controller.showUnsupportedVersionDialog(payload);
        } else if (controller.versionCode < controller.latestVersion) {
            controller.showNewVersionDialog(payload);
        }
    }
}
