/*
 * Fetches vehicle lists from a web service and posts vehicle updates, turning each JSON array
 * entry into a Vehicle and keeping only those whose id is positive. Every public method first
 * checks AppUtils.isStagingEnvironment(). In staging, the list calls use a fixed sample array and
 * updateVehicle reports success without sending anything. Otherwise, requests go through the
 * inherited buildUrl, doGet and doPost. The response array is then read from the inherited objects
 * field right after each request.
 */
package com.pridatra.common.webapis;

import android.content.Context;
import android.net.Uri;

import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VehicleApi extends BaseWebApi {



    /**
     * Sets up the inherited state from the context before any request method is called.
     */
    public VehicleApi(Context ctx) {
        initFromContext(ctx);
    }


    /**
     * Asks the server for at most five driven vehicles. In staging it returns all four samples,
     * since their ids 1 to 4 all pass the id check.
     */
    public List<Vehicle> getUserVehicles()throws ApiException {
        List<Vehicle> resultVehicles = new ArrayList<Vehicle>();


        JSONArray userVehicleJsonArray;
        if (AppUtils.isStagingEnvironment()) {
            userVehicleJsonArray = buildSampleVehicles();
        }else {
            String url = this.buildUrl("drivenVehicle/?limit=5");
            this.doGet(url);
            // The array this request left in the inherited objects field is taken as the response.
            userVehicleJsonArray = this.objects;
        }


        // A null response gives an empty list instead of an error.
        if (userVehicleJsonArray != null ) {

            for (int i = 0; i < userVehicleJsonArray.length(); i++) {
                try {
                    JSONObject vehJson = userVehicleJsonArray.getJSONObject(i);
                    //  Skip entries without a valid id.
                    Vehicle vehicle = new Vehicle(vehJson);
                    if (vehicle.id > 0L) {
                        resultVehicles.add(vehicle);
                    }
                } catch (JSONException e) {
                    // One unparseable entry fails the whole call with code -1; it is not skipped.
                    throw new ApiException(e, -1);
                }

            }
        }

        return resultVehicles;
    }



    /**
     * In staging, filter and limit are ignored and all four samples come back, even though the URL
     * is still built.
     */
    public List<Vehicle> searchVehicles(String filter, int limit)
            throws ApiException {
        List<Vehicle> resultVehicles = new ArrayList<Vehicle>();

        // A null filter is sent as empty, any other URL-encoded. For example, filter "abc" and
        // limit 10 give "vehicle/?filter=abc&limit=10".
        String parms = "?filter=" + (filter == null ? "" : Uri.encode(filter));
        parms = parms + "&limit=" + limit;
        String url = buildUrl("vehicle/" + parms);
        // The try covers the whole loop, so a bad entry anywhere aborts with code -1, the same
        // outcome as in getUserVehicles.
        try {
            JSONArray userVehicleJsonArray;
            if (AppUtils.isStagingEnvironment()) {
                userVehicleJsonArray = buildSampleVehicles();
            }else {
                doGet(url);
                userVehicleJsonArray = this.objects;
            }
            if (userVehicleJsonArray != null ) {

                for (int i = 0; i < userVehicleJsonArray.length(); i++) {
                    JSONObject vehJson = userVehicleJsonArray.getJSONObject(i);
                    Vehicle vehicle = new Vehicle(vehJson);
                    if (vehicle.id > 0L) {
                        resultVehicles.add(vehicle);
                    }
                }
            }
        } catch (JSONException e) {
            throw new ApiException(e, -1);
        }
        return resultVehicles;
    }

    /**
     * Same as the filtered search, but it sends no filter or limit parameters.
     */
    public List<Vehicle> searchVehicles()
            throws ApiException {
        List<Vehicle> resultVehicles = new ArrayList<Vehicle>();
        JSONArray userVehicleJsonArray;
        if (AppUtils.isStagingEnvironment()) {
            userVehicleJsonArray = buildSampleVehicles();
        }else {
            this.doGet(buildUrl("vehicle/"));
            userVehicleJsonArray = this.objects;
        }
        if (userVehicleJsonArray != null ) {

            for (int i = 0; i < userVehicleJsonArray.length(); i++) {
                try {
                    JSONObject vehJson = userVehicleJsonArray.getJSONObject(i);
                    Vehicle vehicle = new Vehicle(vehJson);
                    if (vehicle.id > 0L) {
                        resultVehicles.add(vehicle);
                    }
                } catch (JSONException e) {
                    throw new ApiException(e, -1);
                }
            }
        }
        return resultVehicles;
    }
    /**
     * Returns true only when the first response entry holds a data object whose id is positive. In
     * staging it returns true without changing the vehicle.
     */
    public boolean updateVehicle(Vehicle vehicle, String encodedStr)
            throws ApiException {
        boolean result = false;
        if (!AppUtils.isStagingEnvironment()) {
            String url = buildUrl("updateVehicle/");
            // This overwrites the caller's vehicleImage field before serializing, so the update
            // carries the encoded image.
            vehicle.vehicleImage = encodedStr;
            JSONObject vehicleJson = vehicle.toJson();

            // The trialExpiration field is never sent in an update.
            vehicleJson.remove("trialExpiration");

            try {
                // The body wraps the vehicle, giving {"vehicle":{...}}.
                String vehJsonStr = "{\"vehicle\":" + vehicleJson.toString() + "}";
                doPost(url, vehJsonStr);
                // If objects is null or empty, or its first entry is JSON null, the result stays
                // false.
                if (this.objects != null && this.objects.length() > 0
                        && !this.objects.isNull(0)) {
                    JSONObject respObj = this.objects.getJSONObject(0);
                    if (respObj.has("data")) {
                        JSONObject dataObj = respObj.getJSONObject("data");
                        // A data object without an id makes getLong throw, which ends up as an
                        // ApiException with code -1.
                        result = (dataObj.getLong("id") > 0L);
                    }
                }
            } catch (JSONException e) {
                throw new ApiException(e, -1);
            } catch (OutOfMemoryError e) {
                throw new ApiException(e, -1);
            }
        }else {
            result = true;
        }
        return result;
    }

    /**
     * Builds four sample vehicles with ids 1 to 4, each with an owner of the same id. The fourth
     * has imageStatus 0 and the others 2. If a put fails, the stack trace is printed and the
     * vehicles added so far are returned.
     */
    private JSONArray buildSampleVehicles() {
        JSONArray vehicles = new JSONArray();
        try {
            JSONObject vehicleObject = new JSONObject();
            vehicleObject.put("unitName", "Pullin");
            vehicleObject.put("licencePlate", "ABC-001");
            vehicleObject.put("jurisdiction", "CA");
            vehicleObject.put("id", 1);
            vehicleObject.put("imageStatus", 2);

            JSONObject owner = new JSONObject();
            owner.put("name", "Example Fleet");
            owner.put("active", 1);
            owner.put("id", 1);
            vehicleObject.put("VehicleOwner", owner);

            vehicles.put(vehicleObject);

            vehicleObject = new JSONObject();
            vehicleObject.put("unitName", "Bypass");
            vehicleObject.put("licencePlate", "ABC-002");
            vehicleObject.put("jurisdiction", "WA");
            vehicleObject.put("id", 2);
            vehicleObject.put("imageStatus", 2);

            owner = new JSONObject();
            owner.put("name", "Example Fleet");
            owner.put("active", 1);
            owner.put("id", 2);
            vehicleObject.put("VehicleOwner", owner);

            vehicles.put(vehicleObject);

            vehicleObject = new JSONObject();
            vehicleObject.put("unitName", "Transponder");
            vehicleObject.put("licencePlate", "ABC-003");
            vehicleObject.put("jurisdiction", "MI");
            vehicleObject.put("id", 3);
            vehicleObject.put("imageStatus", 2);

            owner = new JSONObject();
            owner.put("name", "Example Fleet");
            owner.put("active", 1);
            owner.put("id", 3);
            vehicleObject.put("VehicleOwner", owner);

            vehicles.put(vehicleObject);

            vehicleObject = new JSONObject();
            vehicleObject.put("unitName", "Non-participating");
            vehicleObject.put("licencePlate", "ABC-004");
            vehicleObject.put("jurisdiction", "AK");
            vehicleObject.put("id", 4);
            vehicleObject.put("imageStatus", 0);

            owner = new JSONObject();
            owner.put("name", "Example Fleet");
            owner.put("active", 1);
            owner.put("id", 4);
            vehicleObject.put("VehicleOwner", owner);

            vehicles.put(vehicleObject);


        } catch (JSONException e) {
            e.printStackTrace();
        }
        return vehicles;
    }
}
