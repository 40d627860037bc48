/*
 * Static helpers for build configuration and common UI. The environment checks each call
 * `loadProperties`, which reads `custom.properties` from the classpath afresh every time with no
 * caching, and compare its `environment` key. Other helpers give the app version name, an emulator
 * guess, the simloc files path, an app code name check and a non-cancelable error dialog.
 */
package com.pridatra.common.tracking;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.pridatra.common.webapis.BaseWebApi;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AppUtils {

    /**
     *
     * @return a Properties object pulled from /assets/custom.properties
     */
    public static Properties loadProperties() {
        // Returns null when reading throws `IOException`; callers that call `getProperty` straight
        // away depend on a non-null result.
        InputStream fis;
        Properties customPropertiesFile;

        fis = AppUtils.class.getResourceAsStream("/assets/custom.properties");
        customPropertiesFile = new Properties();

        try {
            customPropertiesFile.load(fis);
        } catch (IOException e) {
            Log.e("AppUtils", "Missing configuration file!!");
            e.printStackTrace();
            customPropertiesFile = null;
        } finally {
            try {
                fis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return customPropertiesFile;
    }

    /**
     * Returns "" when the package cannot be found.
     */
    public static String getAppVersionName(Context context) {
        PackageManager manager = context.getPackageManager();
        String myVersionName = "";
        try {
            myVersionName = manager.getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return myVersionName;
    }

    /**
     * @return true if the app is running in an emulator, false otherwise
     */
    public static boolean isEmulator(){
        // A substring test, so a value such as "sdk_gphone_x86" counts as an emulator.
        return Build.PRODUCT.contains("sdk");
    }

    /**
     * Compares the `environment` value exactly and case-sensitively; when the key is missing, all
     * four checks return false.
     */
    public static boolean isDemoEnvironment() {
        Properties properties = loadProperties();
        return "demo".equals(properties.getProperty("environment"));
    }

    public static boolean isProductionEnvironment() {
        Properties properties = loadProperties();
        return "production".equals(properties.getProperty("environment"));
    }

    public static boolean isStagingEnvironment() {
        Properties properties = loadProperties();
        return "staging".equals(properties.getProperty("environment"));
    }

    public static boolean isSimlocEnvironment() {
        Properties properties = loadProperties();
        return "simloc".equals(properties.getProperty("environment"));
    }

    /**
     * For code name "agatha" this gives "<external storage>/fleetapp_agatha/simlocFiles/" with a
     * trailing slash, inside the same base directory that `Logger` uses for its log file.
     */
    public static String getSimlocFilesDir(Context context) {
        String appCodeName = context.getString(com.pridatra.common.CommonResources.app_code_name);
        return Environment.getExternalStorageDirectory() + "/fleetapp_" + appCodeName + "/simlocFiles/";
    }

    public static boolean isAgathaApp(Context context) {
        return context.getString(com.pridatra.common.CommonResources.app_code_name).equals("agatha");
    }

    /**
     * The message comes from the connectivity check, not from the caller: with a network it says
     * the server is unreachable, without one it says the network is unavailable. A button is added
     * only when its text is non-null. Because the dialog cannot be cancelled, callers need to pass
     * at least one button text.
     */
    public static void showErrorDialog(Context context,
                                       String positiveButtonText,
                                       DialogInterface.OnClickListener positiveListener,
                                       String negativeButtonText,
                                       DialogInterface.OnClickListener negativeListener) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(com.pridatra.common.CommonResources.error);
        if (BaseWebApi.isNetworkAvailable(context)) {
            alert.setMessage(com.pridatra.common.CommonResources.error_unable_to_connect_to_server);
        }
        else {
            alert.setMessage(com.pridatra.common.CommonResources.error_network_unavailable);
        }

        if (negativeButtonText != null) {
            alert.setNegativeButton(negativeButtonText, negativeListener);
        }

        if (positiveButtonText != null) {
            alert.setPositiveButton(positiveButtonText, positiveListener);
        }
        alert.setCancelable(false);
        alert.show();
    }

}
