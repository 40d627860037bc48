// Stand-in for the YouTube Android Player API's YouTubeInitializationResult: the outcome of
// initializing a player (the stand-in player always succeeds).
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;

public enum YouTubeInitializationResult {
    SUCCESS,
    SERVICE_MISSING,
    NETWORK_ERROR,
    INTERNAL_ERROR;

    /** True when the user could fix it (installing the missing service). */
    public boolean isUserRecoverableError() {
        return this == SERVICE_MISSING;
    }

    /** A plain dialog naming the problem; requestCode is not used. */
    public Dialog getErrorDialog(Activity activity, int requestCode) {
        // Only an OK button, while the YouTube API's dialog sends the user to install or enable
        // the service.
        return new AlertDialog.Builder(activity)
                .setMessage("YouTube player unavailable: " + name())
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
