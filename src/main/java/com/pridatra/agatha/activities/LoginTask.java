/*
 * Runs a login round trip. The constructor shows a progress dialog, and doInBackground sends the
 * credentials plus any stored device and vehicle details through a UserWebApi. onPostExecute then
 * reads the reply from that same api object's objects field. A reply whose first entry carries
 * DeviceInfo with a non-null idToken counts as success and replaces the stored session. An empty
 * or missing reply is reported as a network problem.
 */
package com.pridatra.agatha.activities;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pridatra.agatha.R;
import com.pridatra.agatha.cache.MilestoneCache;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.tasks.RegisterContactInfoTask;
import com.pridatra.agatha.tasks.RetrieveVehicleCountTask;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.UserWebApi;

import org.json.JSONException;
import org.json.JSONObject;

/** Sends login information off to the server in a background thread while showing a message */
class LoginTask extends AsyncTask<Void, Boolean, Void> {
    final LoginActivity loginActivity;
    String email;
    String password;
    DeviceInfo deviceInfo;
    Activity parentActivity;
    UserWebApi loginApi;
    ProgressDialog progressDialog;

    public LoginTask(final LoginActivity loginActivity, final Activity parent, final String email, final String password) {
        super();
        this.loginActivity = loginActivity;
        this.parentActivity = parent;
        this.email = email;
        this.password = password;
        // The dialog appears as soon as the task is constructed, before execute is called, so
        // construction belongs on the UI thread.
        this.progressDialog = ProgressDialog.show(parentActivity, null, loginActivity.getString(R.string.authorizing_user));
        this.loginApi = new UserWebApi(loginActivity);
    }

    @Override
    protected Void doInBackground(final Void... unused) {
        try {
            final JSONObject jsonObject = new JSONObject();

            String uuid = loginActivity.sessionManager.getDeviceUniqueId();
            // Without a device unique id no login request is sent; a new contact registration is
            // started instead, and onPostExecute then works from whatever loginApi.objects holds.
            if (uuid != null && uuid.length() > 0) {
                jsonObject.put("uuid", uuid);
                jsonObject.put("email", email);
                jsonObject.put("password", password);

                // Include current session information in login request
                final SessionStore sessionStore = SessionStore.getInstance(loginActivity.getApplicationContext());
                final DeviceInfo currentDevice = sessionStore.getCurrentDevice();
                // Device and vehicle fields are optional, and absent session values simply leave
                // those keys out of the request.
                if (currentDevice != null) {
                    jsonObject.put("supportToken", currentDevice.supportToken);
                    jsonObject.put("deviceId", currentDevice.deviceId);
                    jsonObject.put("usrId", currentDevice.usrId);
                    jsonObject.put("idToken", currentDevice.idToken);
                }
                final Vehicle currentVehicle = sessionStore.getCurrentVehicle();
                if (currentVehicle != null) {
                    jsonObject.put("dwVehicleId", currentVehicle.id);
                }

                loginApi.login(jsonObject);
            } else {
                // UUID is blank; that's a pretty big problem
                new RegisterContactInfoTask(loginActivity.getApplicationContext()).start();
            }
        } catch (final JSONException e) {
        } catch (final ApiException e) {
            // Failures are only logged here; onPostExecute decides what the user sees, based on
            // loginApi.objects.
            Logger.error("LoginActivity", "Could not login: " + e.getMessage());
        }

        return null;
    }

    @Override
    protected void onPostExecute(final Void unused) {
        // The dialog is dismissed only while the activity is still alive and the dialog is still
        // showing, so a window that is already gone is never touched.
        if (loginActivity != null && !loginActivity.isFinishing() && progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }

        // Check response
        if (loginApi.objects == null || loginApi.objects.length() == 0) {
            Toast.makeText(parentActivity, R.string.login_error_no_network, Toast.LENGTH_LONG).show();
            AppboyHelper.logActivityEvent(this.loginActivity, AppboyHelper.userLoginFailedNoNetwork);
            return;
        }

        try {
            // A reply without a DeviceInfo object throws JSONException, which is logged below with
            // no message shown to the user.
            final JSONObject deviceInfoJson = loginApi.objects.getJSONObject(0).getJSONObject("DeviceInfo");
            deviceInfo = new DeviceInfo(deviceInfoJson);

            if (deviceInfo.idToken == null) {
                Toast.makeText(this.loginActivity, R.string.invalid_login, Toast.LENGTH_LONG).show();
                AppboyHelper.logActivityEvent(this.loginActivity, AppboyHelper.userLoginFailedWrongCredentials);
            } else {
                // The session is cleared before the new device is stored; in the other order the
                // fresh login would be wiped.
                loginActivity.sessionManager.clearSession();
                loginActivity.sessionManager.setCurrentDevice(deviceInfo);
                AppboyHelper.logActivityEvent(this.loginActivity, AppboyHelper.userLoginSuccessful);

                final MilestoneCache milestoneCache = MilestoneCache.getInstance(loginActivity.getApplicationContext());

                milestoneCache.enqueue(new ContactInfoMilestone("LogIn", loginActivity.sessionManager.getDeviceUniqueId()));

                // The vehicle count lookup runs on its own thread, and the parent screen is closed
                // at once without waiting for it.
                new RetrieveVehicleCountTask(parentActivity.getApplicationContext()).start();
                parentActivity.finish();
            }
        } catch (final JSONException e) {
            Logger.logException("LoginActivity", e);
        }
    }
}
