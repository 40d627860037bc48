/*
 * Posts trip events and batches of location readings to the service. Both go through doPost, which
 * leaves any response in objects and meta.
 */
package com.pridatra.common.webapis;

import android.content.Context;

import com.pridatra.common.models.LocationReadings;
import com.pridatra.common.models.TripEvent;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Consumes the travel event and location web apis
 */
public class TripWebApi extends BaseWebApi {

    public TripWebApi(Context context) {
        // Initialize base web api
        initFromContext (context);
    }

    public void sendTripEvent (TripEvent tripEvent) throws ApiException {
        String tripEventJson = tripEvent.toJson().toString();
        doPost (buildUrl ("travelEvent/"), tripEventJson);
    }

    /**
     * Send location readings
     * @param locEvent
     *
     * @throws ApiException
     */
    public void sendLocations (LocationReadings locEvent) throws ApiException {
        // Map event into a string information
        Gson gson = new Gson();
        // A fenceId of 0 is dropped from the body: the readings are serialised with Gson, turned
        // into a JSONObject, the key is removed, and the object is written back out. Any other
        // fenceId is sent as it is.
        if (0 == locEvent.fenceId) {
            try {
                String jsonString = gson.toJson(locEvent);
                JSONObject jsonObj = new JSONObject(jsonString);
                jsonObj.remove("fenceId");
                String jsonSpecial = jsonObj.toString();
                doPost(buildUrl("location/"), jsonSpecial);
            } catch (JSONException e) {
                // If the conversion fails, the trace is printed and no request is sent; the caller
                // gets no exception.
                e.printStackTrace();
            }
        } else {
            String jsonString = gson.toJson(locEvent);
            doPost(buildUrl("location/"), jsonString);
        }
    }
}
