/*
 * Fetches this device's record from the server in the background and stores it when it is
 * authenticated. `doInBackground` calls `UserWebApi.sendDeviceInfo`, parses the first element of
 * `api.objects` into a `DeviceInfo` with Gson and saves it through `DeviceInfoManager`;
 * `onPostExecute` then runs on the main thread and broadcasts `com.pridatra.USER_MIGRATION_FAILED`
 * when the result is false.
 */
package com.pridatra.common.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;

import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.storage.DeviceInfoManager;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.UserWebApi;
import com.google.gson.Gson;

import org.json.JSONObject;

/**
 * Background task that fetches the device info from the server and stores it in the session
 */
public class UserMigrationTask extends AsyncTask<Void, Void, Boolean> {

    Context context;

    public UserMigrationTask(Context context) {
        this.context = context;
    }

    @Override
    protected Boolean doInBackground(Void... params) {

        // Outcomes: an `ApiException` gives false; a null or empty `objects` gives true without
        // storing anything; a parse error, a null result or an unauthenticated device gives false.
        UserWebApi api = new UserWebApi(context);
        try {
            api.sendDeviceInfo();
        } catch (ApiException e) {
            e.printStackTrace();
            return false;
        }
        if (api.objects != null) {
            if (api.objects.length() > 0) {
                try {
                    if (api.objects != null && api.objects.length() > 0) {
                        JSONObject firstObject = api.objects.getJSONObject(0);
                        String deviceInfoJson = firstObject.toString();
                        Gson gson = new Gson();
                        DeviceInfo deviceInfo = gson.fromJson(deviceInfoJson, DeviceInfo.class);
                        if (deviceInfo != null) {
                            if (deviceInfo.isAuthenticated()) {
                                // Only here does the session's current device change.
                                DeviceInfoManager.getInstance(this.context).setCurrentDevice(deviceInfo);
                            } else {
                                return false;
                            }
                        } else { return false; }
                    } else {
                        return false;
                    }
                } catch (Exception ex) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        reportMigrationResult(result);
    }

    /**
     * Only a false result sends the broadcast; success is silent. Being protected, it can be
     * overridden to react differently.
     */
    protected void reportMigrationResult(Boolean result) {
        if (result == false) {
            // Notify listeners that the user migration failed
            Intent intent = new Intent("com.pridatra.USER_MIGRATION_FAILED");
            context.sendBroadcast(intent);
        }
    }
}
