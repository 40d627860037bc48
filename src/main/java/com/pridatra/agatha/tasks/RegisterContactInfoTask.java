/*
 * Asks the server for a device unique id on a worker thread and stores the first returned uuid in
 * SessionStore, doing nothing when one is already stored.
 */
package com.pridatra.agatha.tasks;

import android.content.Context;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.webapi.ContactApiClient;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RegisterContactInfoTask extends Thread {
    private Context context;

    public RegisterContactInfoTask(Context context) {
        this.context = context;
    }

    @Override
    public void run() {
        SessionStore session = SessionStore.getInstance(this.context);

        // Only a null stored id triggers the request; an empty string counts as already stored.
        if(null == session.getDeviceUniqueId()) {
            // no uuid stored yet, request one from the server
        } else {
            // a uuid is already stored
            return;
        }

        ContactApiClient apiClient = new ContactApiClient(context);

        try
        {
            apiClient.registerContactInfo();
            JSONArray objects = apiClient.objects;

            // An empty or missing reply stores nothing. API failures are dropped silently and JSON
            // errors are only logged, so the id stays null for the next attempt.
            if(objects != null && objects.length() > 0) {
                JSONObject obj = objects.getJSONObject(0);

                String uuid = obj.getString("uuid");
                session.setDeviceUniqueId(uuid);
            }
        } catch (ApiException ex) {
            // ignored
        } catch (JSONException ex) {
            Logger.error("RegisterContactInfoTask", "Error could not parse JSON object");
        }
    }
}
