/*
 * Owner contact and address details, built empty or from the VehicleOwner JSON object through
 * BaseModel.
 */
package com.pridatra.common.models;

import org.json.JSONObject;

public class VehicleOwner extends BaseModel {
	private static final long serialVersionUID = -5337508608160252493L;
	public int active;
	public String address;
	public String city;
	public String country;
	public String name;
	public String phone;
	public String postalCode;
	public String province;
	public VehicleOwner() {
    }

    public VehicleOwner(JSONObject json) {
        super(json);
    }
}
