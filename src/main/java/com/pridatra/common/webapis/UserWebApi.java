/*
 * Drives device login, registration, validation and reporting against the user endpoints. login,
 * register, registerFreemium and sendDeviceInfo first switch the static credentials to the API
 * account from the build properties. Because those credentials are shared, the switch also affects
 * later requests from every web api instance. Responses are left in objects by doPost. In staging,
 * login and the two register calls parse fixed arrays into objects, and updateDevice sends
 * nothing.
 */
package com.pridatra.common.webapis;

import android.content.Context;

import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.models.Phone;
import com.pridatra.common.models.Validation;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.DeviceInfoUtils;
import com.pridatra.common.tracking.Logger;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Properties;

/**
 * Consumes the user and device web apis
 */
public class UserWebApi extends BaseWebApi {

    /**
     * The API user account is a build setting (custom.properties), not part of the code
     */
    private static final Properties settings = AppUtils.loadProperties();

    /**
     * Public constructor
     *
     * @param context
     */
    public UserWebApi(Context context) {

        // Initialize base web api
        initFromContext (context);
    }

    /**
     * Perform login into the auth gateways
     *
     * @param jobj Json object
     *
     * @throws ApiException
     */
    public void login(JSONObject jobj) throws ApiException {

        // In staging, objects gets a fixed array and the method returns without a request; only a
        // parse failure falls through to the real login.
        if (AppUtils.isStagingEnvironment()) {
            String jsonStr = "[{\"DeviceInfo\": {\"deviceId\": 24632, \"idToken\": \"ID_TOKEN_PLACEHOLDER\", \"supportToken\": \"SUPPORT_TOKEN_PLACEHOLDER\", \"usrId\": 1328}}]";

            try {
                objects = new JSONArray(jsonStr);
                return;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Set credentials
        setCredentials (settings.getProperty ("api_user"), settings.getProperty ("api_password"));

        // Do authenticate starting a POST request
        doPost (buildUrl ("login/"), jobj.toString());
    }

    /**
     * Update the device data
     *
     * @param device Device info
     * @param phone Phone information
     *
     * @throws ApiException
     */
    public void updateDevice (DeviceInfo device, Phone phone) throws ApiException {
        // In staging nothing is sent. A JSON error while building the body is logged and the PUT
        // skipped, but an ApiException from doPut still propagates. A null phone field is left out
        // of the body, since org.json's put with a null value removes the key.
        if(!AppUtils.isStagingEnvironment()) {
            JSONObject updateUserRequest = new JSONObject();
            try {
                updateUserRequest.put("carrier", phone.carrier);
                updateUserRequest.put("phoneNumber", phone.phoneNumber);
                updateUserRequest.put("phoneType", phone.phoneType);
                updateUserRequest.put("appVersion", AppUtils.getAppVersionName(context));
                updateUserRequest.put("osVersion", phone.osVersion);

                // deviceId is written in decimal, giving a path such as device/42/.
                doPut(buildUrl("device/" + Long.toString(device.deviceId) + "/"), updateUserRequest.toString());

            } catch (JSONException e) {
                Logger.logException("UsersWebApi", e);
            }
        }
    }

    /**
     * Send the device information to the service
     */
    public void sendDeviceInfo() throws ApiException {

        // Collect device information
        Phone phone = DeviceInfoUtils.createPhone(context);

        // Set credentials
        setCredentials (settings.getProperty ("api_user"), settings.getProperty ("api_password"));

        // Serialize into Json string
        String phoneJson = new Gson().toJson(phone);

        // Do post starting request
        doPost (buildUrl ("deviceInfo/"), phoneJson);
    }

    /**
     * Starts the device registration process
     *
     * @param registrationData Registration data
     *
     * @throws ApiException
     */
    public void register(DeviceRegistration registrationData) throws ApiException {

        // The staging branch leaves the credentials untouched; its trialExpiration is the current
        // time plus 1468800000 ms (17 × 86400000).
        if (AppUtils.isStagingEnvironment()) {
            // Trial expires in 17 days
            long expirationDate = 1468800000L + System.currentTimeMillis();
            String jsonStr = "[{\"DeviceInfo\": {\"deviceId\": 24976, \"dwVehicleId\": 11462, \"idToken\": \"ID_TOKEN_PLACEHOLDER\", \"supportToken\": \"SUPPORT_TOKEN_PLACEHOLDER\", \"usrId\": 14426}, \"Vehicle\": {\"VehicleOwner\":  {\"name\": \"CarrierId_jordan_Arkansas\"},  \"VehiclePrograms\": [], \"accountType\": 4, \"dotNumber\": \"1\", \"id\": 11462, \"imageStatus\": 0, \"jurisdiction\": \"AR\", \"licencePlate\": \"TRUCK-13\", \"licencePlateExpiration\": null, \"note\": \"\", \"registrationCardImageType\": null, \"status\": 1, \"trialExpiration\": " + expirationDate +",  \"trialSource\": 0, \"trialSourceDetails\": null, \"unitName\": \"VehicleId_jordan_Arkansas\", \"vehicleColour\": null, \"vehicleImageType\": null, \"vehicleMake\": \"\", \"vehicleModel\": null, \"vehicleType\": null, \"vehicleYear\": null, \"vin\": \"\"}}]";

            // On a parse failure, objects keeps whatever the previous call left in it.
            try {
                objects = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            // Set credentials
            setCredentials (settings.getProperty ("api_user"), settings.getProperty ("api_password"));

            // Do register (using a POST request)
            doPost (buildUrl ("register/"), registrationData.toJson().toString());
        }
    }

    /**
     * Starts the device Freemium registration process
     *
     * @param registrationData Registration data
     *
     * @throws ApiException
     */
    public void registerFreemium(DeviceRegistration registrationData) throws ApiException {

        // Identical to register, except the request is posted to freemium/.
        if (AppUtils.isStagingEnvironment()) {
            // Trial expires in 17 days
            long expirationDate = 1468800000L + System.currentTimeMillis();
            String jsonStr = "[{\"DeviceInfo\": {\"deviceId\": 24976, \"dwVehicleId\": 11462, \"idToken\": \"ID_TOKEN_PLACEHOLDER\", \"supportToken\": \"SUPPORT_TOKEN_PLACEHOLDER\", \"usrId\": 14426}, \"Vehicle\": {\"VehicleOwner\":  {\"name\": \"CarrierId_jordan_Arkansas\"},  \"VehiclePrograms\": [], \"accountType\": 4, \"dotNumber\": \"1\", \"id\": 11462, \"imageStatus\": 0, \"jurisdiction\": \"AR\", \"licencePlate\": \"TRUCK-13\", \"licencePlateExpiration\": null, \"note\": \"\", \"registrationCardImageType\": null, \"status\": 1, \"trialExpiration\": " + expirationDate +",  \"trialSource\": 0, \"trialSourceDetails\": null, \"unitName\": \"VehicleId_jordan_Arkansas\", \"vehicleColour\": null, \"vehicleImageType\": null, \"vehicleMake\": \"\", \"vehicleModel\": null, \"vehicleType\": null, \"vehicleYear\": null, \"vin\": \"\"}}]";

            try {
                objects = new JSONArray(jsonStr);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {

            // Set credentials
            setCredentials (settings.getProperty ("api_user"), settings.getProperty ("api_password"));

            // Do register (using a POST request)
            doPost (buildUrl ("freemium/"), registrationData.toJson().toString());
        }
    }

    /**
     * Validate device
     *
     * @param device {@link com.pridatra.common.models.DeviceInfo}
     *
     * @return Validation result
     *
     * @throws ApiException
     */
    public Validation validateDevice(DeviceInfo device) throws ApiException {

        // Creates a blank validation
        Validation validation = new Validation(new JSONObject());
        // These defaults are returned when objects is null after the request, or when reading
        // objects[0].Validation fails, for example because the array is empty.
        validation.valid = true;
        validation.serviceActivationDate = -1;

        if(AppUtils.isStagingEnvironment()) {
            // In staging the device is reported as valid, with the activation date set to now.
            validation.serviceActivationDate = System.currentTimeMillis();
        } else {

            // Do validation posting request
            doPost (buildUrl ("usrDeviceValidation/"), device.toJson().toString());

            // Retrieve items
            try {
                if (objects != null)
                    validation = new Validation(objects.getJSONObject(0).getJSONObject("Validation"));
            } catch (JSONException e) {
                Logger.logException("UsersWebApi", e);
            }
        }

        return validation;
    }

    /**
     * Send device log to the service
     *
     * @param data
     *
     * @throws ApiException
     */
    public void sendDeviceLog(String data) throws ApiException {

        // Do send data to the service
        doPost (buildUrl ("deviceLog/"), data);
    }
}
