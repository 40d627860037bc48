/*
 * Looks up the carrier name for a DOT number with GET dot/ and returns the carrierName of the
 * first result. In staging it returns a fixed name without any request.
 */
package com.pridatra.common.webapis;

import android.content.Context;

import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

import org.json.JSONException;

/**
 * Consumes the DOT web api
 */
public class CarrierWebApi extends BaseWebApi {

    public CarrierWebApi (Context context) {
        initFromContext(context);
    }

    /**
     * Fetch the carrier name registered for a DOT number
     *
     * @param dotNumber Company DOT number
     * @param jurisdiction Jurisdiction
     *
     * @throws ApiException
     */
    public String getCarrierName (String dotNumber, String jurisdiction) throws ApiException {

        // The empty string is returned when the number is missing, the result list is empty, or
        // carrierName cannot be read. dotNumber and jurisdiction are concatenated without
        // encoding; buildUrl only turns spaces into %20.
        String carrierName = "";

        if (AppUtils.isStagingEnvironment()) {
            carrierName = "Acme Freight";

        } else {

            // If DOT number is invalid, no reason to call the service
            if (dotNumber == null || dotNumber.length() == 0)
                return carrierName;

            // Fetch the information
            doGet (buildUrl ("dot/?DOTnumber=" + dotNumber + "&jurisdiction=" + jurisdiction));

            // Exceptions from doGet propagate to the caller, while JSON errors here are only
            // logged.
            if (objects != null && objects.length() > 0) {
                try {
                    carrierName = objects.getJSONObject(0).getString("carrierName");
                } catch (JSONException e) {
                    Logger.logException("ValidationWebApi", e);
                }
            }
        }

        return carrierName;
    }
}
