/*
 * Fetches the latest and minimum app versions from the server on a worker thread, then posts a
 * StatusRunnable holding this task and the reply to the handler's thread. run fills versionCode,
 * latestVersion and minimumVersion before that post. The two dialog methods build the upgrade
 * prompts: in production, Yes opens the store listing; elsewhere it starts an ApkUpgradeTask with
 * the reply's location. In the unsupported-version dialog, No finishes the activity and cancelling
 * exits the process.
 */
package com.pridatra.agatha.tasks;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;

import com.pridatra.agatha.R;
import com.pridatra.common.models.PridaTra;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.ApplicationWebApi;

import org.json.JSONObject;

public class VersionUpdateTask extends Thread {
    /**
     * The handler is created in the constructor, so it posts to the constructing thread's looper;
     * the task must be constructed on a thread that has one, such as the UI thread.
     */
    private Handler handler;
    Activity activity;
    Context context;
    /**
     * The installed version code stays 0 if the package lookup fails.
     */
    int versionCode;
    int latestVersion;
    /**
     * The minimum version is parsed from the reply and defaults to 0 when the reply has no
     * minimumVersion.
     */
    int minimumVersion;
    private PridaTra.AppType appType;
    private ApplicationWebApi apiClient;

    public VersionUpdateTask(Activity activity) {
        this.activity = activity;
        handler = new Handler();
    }

    @Override
    public void run() {
        PackageInfo pInfo = null;
        context = activity.getApplicationContext();

        // Apps for which isAgathaApp holds ask for CLEARANCE versions; any other app asks for
        // TOLL.
        appType = AppUtils.isAgathaApp(activity) ? PridaTra.AppType.CLEARANCE : PridaTra.AppType.TOLL;

        try {
            pInfo = activity.
                    getPackageManager().
                    getPackageInfo(activity.getPackageName(), 0);

            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e1) {
            // A failed lookup is only printed, and the check continues with versionCode 0.
            e1.printStackTrace();
        }

        apiClient = new ApplicationWebApi(context);

        try {
            // An ApiException, or the empty reply checked below, ends the task without posting
            // anything.
            apiClient.getApplicationVersion(appType);
        } catch (ApiException ex) {
            return;
        }

        JSONObject obj;

        if(null == apiClient.objects || apiClient.objects.length() == 0) {
            return;
        }

        try
        {
            obj = apiClient.objects.getJSONObject(0);
            // The version name must be a plain integer. A name such as "1.2" makes parseInt throw,
            // and the catch below logs it, so nothing is posted.
            latestVersion = Integer.parseInt(obj.getString("name"));
            minimumVersion = Integer.parseInt(obj.optString("minimumVersion", "0"));

            // present status Runnable on UI thread
            handler.post(new StatusRunnable(this, obj));
        } catch (Throwable ex) {
            Logger.logException("VersionUpdateTask", ex);
        }
    }

    /** Display that a new version is available prior to processing for APK upgrade. */
    final void showNewVersionDialog(final JSONObject obj) {
        // The dialog is only built while the activity exists and is not finishing; it creates
        // views, so it must run on the UI thread.
        if ((null != this.activity && !this.activity.isFinishing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.new_version_available)
                    .setMessage(R.string.new_version_instructions)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(AppUtils.isProductionEnvironment()) {
                                try {
                                    // The market: scheme opens the store app; if no app handles
                                    // it, startActivity throws ActivityNotFoundException and the
                                    // web store page opens instead.
                                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(goToMarket);
                                } catch(android.content.ActivityNotFoundException ex) {
                                    Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(goToMarket);
                                }
                            }
                            else {
                                // Outside production, ApkUpgradeTask fetches the upgrade from the
                                // reply's location field.
                                new ApkUpgradeTask(VersionUpdateTask.this, activity, obj.optString("location")).execute();
                            }
                        }
                    })
                    .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Declining only closes the dialog, and the app keeps running.
                            dialog.dismiss();
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    })
            ;
            builder.show();
        }
    }

    /**
     * Tells the user that this version is no longer supported. Declining closes the activity,
     * cancelling exits the app.
     */
    final void showUnsupportedVersionDialog(final JSONObject obj) {
        // The guard and the Yes path match the new-version dialog; only the No and cancel handling
        // differ.
        if ((null != this.activity && !this.activity.isFinishing())) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
            builder.setTitle(R.string.error).setMessage(R.string.unsupportedVersion).
                    setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            // Upgrade the App
                            if(AppUtils.isProductionEnvironment()) {
                                try {
                                    Uri uri = Uri.parse("market://details?id=" + activity.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(goToMarket);
                                } catch(android.content.ActivityNotFoundException ex) {
                                    Uri uri = Uri.parse("http://play.google.com/store/apps/details?id=" + activity.getPackageName());
                                    Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(goToMarket);
                                }
                            }
                            else {
                                new ApkUpgradeTask(VersionUpdateTask.this, activity, obj.optString("location")).execute();
                            }
                        }
                    }).
                    setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.dismiss();
                            // Declining closes the current activity rather than the whole app.
                            activity.finish();
                        }
                    }).
                    setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling, for example with the back button, ends the whole process
                            // so the unsupported version does not keep running.
                            dialog.dismiss();
                            // Forcibly close the App (to prevent a problem scenario of running an older version)
                            System.exit(0);
                        }
                    });

            builder.show();
        }
    }
}
