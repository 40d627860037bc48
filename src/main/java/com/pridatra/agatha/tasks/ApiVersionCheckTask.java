package com.pridatra.agatha.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.pridatra.agatha.R;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.webapis.ApplicationWebApi;

/**
 * Makes the network call off the UI thread and posts the mismatch dialog back to it.
 */
public class ApiVersionCheckTask extends Thread {
    final Activity activity;

    public ApiVersionCheckTask(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Check if API version is compatible
        String apiVersion = new ApplicationWebApi(this.activity).getServiceVersion();
        boolean isApiVersionCompatible = isApiVersionCompatible(apiVersion);

        if(!isApiVersionCompatible) {
            // If the activity is gone or finishing by the time the request returns, no dialog is
            // shown.
            if ((null != activity) && !activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // API Mismatch
                        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                        builder.setMessage(activity.getString(R.string.api_mismatch))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.dismiss();
                                    }
                                });

                        AlertDialog alert = builder.create();
                        alert.show();
                    }
                });
            }
        }
    }

    private boolean isApiVersionCompatible(String apiVersion) {
        boolean isCompatible = true;

        // In staging, or when the server returned no version, the result counts as compatible.
        if(!AppUtils.isStagingEnvironment() && (null != apiVersion)) {
            // load required API version from properties
            String requiredApiVersion = AppUtils.loadProperties().getProperty("api_version");

            // Parts are compared as numbers from left to right, and the first differing part
            // decides. For example, required "2.9" and server "2.10": the first parts are equal and
            // 10 > 9, so the result is compatible. If all parts are equal, it is also
            // compatible. A part the server version leaves out counts as 0.
            String[] arrayRequired = requiredApiVersion.split("\\.");
            String[] arrayCurrent = apiVersion.split("\\.");

            // check for compatibility
            isCompatible = false;   // have to prove compatibility

            // iterate over the parts of the required version
            for(int i = 0; i < arrayRequired.length; i++) {
                String current = i < arrayCurrent.length ? arrayCurrent[i] : "0";
                // the longer number is the larger; of equal lengths, the digits decide
                int difference = arrayRequired[i].length() != current.length()
                        ? arrayRequired[i].length() - current.length() : arrayRequired[i].compareTo(current);
                if(difference > 0) {
                    isCompatible = false;
                    break;
                }
                else if(difference < 0) {
                    isCompatible = true;
                    break;
                }
                else {
                    isCompatible = true;    // not sure yet
                }
            }
        }

        return isCompatible;
    }
}
