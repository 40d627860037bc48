/*
 * One third-party program, with application type id and name, built through the BaseModel JSON
 * constructor.
 */
package com.pridatra.common.models;

import org.json.JSONObject;

public class ThirdPartyPrograms extends BaseModel {
    private static final long serialVersionUID = 2650310851406581046L;
    public long applicationTypeId;
	public String name;

    public ThirdPartyPrograms(JSONObject json) {
        super(json);
    }

    /**
     * VehiclePrograms.toString joins these strings.
     */
    @Override public String toString() {
        return String.format("{'applicationTypeId'=%d, 'name'='%s'}", applicationTypeId, name);
    }
}
