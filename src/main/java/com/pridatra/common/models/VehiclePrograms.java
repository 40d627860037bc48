/*
 * Converts the vehicle's program array into ThirdPartyPrograms, where each element wraps its
 * program under a ThirdPartyProgram key.
 */
package com.pridatra.common.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class VehiclePrograms extends BaseModel {
    private static final long serialVersionUID = 7770040381158043327L;
    public ThirdPartyPrograms[] thirdPartyProgram;

    public VehiclePrograms(JSONArray json) {
        // A null or empty array leaves thirdPartyProgram null.
        if (null != json && json.length() > 0) {
        	thirdPartyProgram = new ThirdPartyPrograms[json.length()];
        	JSONObject vehicleProgram = null;
            for (int i = 0; i < json.length(); i++) {
            	vehicleProgram = json.optJSONObject(i);
            	thirdPartyProgram[i] = new ThirdPartyPrograms(vehicleProgram.optJSONObject("ThirdPartyProgram"));
            }
        }
    }

    @Override
    public String toString() {
    	StringBuilder sb = new StringBuilder();
		// Joins the programs with commas and no trailing comma; thirdPartyProgram must be
		// non-null.
		for (int i = 0; i < thirdPartyProgram.length; i++) {
			sb.append(thirdPartyProgram[i].toString());
			if (i < thirdPartyProgram.length - 1) {
				sb.append(",");
			}
		}
		return sb.toString();
    }
}
