/*
 * Validation result (validity, user status and type, service activation date), built through the
 * BaseModel JSON constructor.
 */
package com.pridatra.common.models;

import org.json.JSONObject;

public class Validation extends BaseModel {
	private static final long serialVersionUID = 3508647393081337415L;
	public long serviceActivationDate;
	public boolean userStatus;
	public long userType;
	public boolean valid;
    public Validation(JSONObject json) {
        super(json);
    }
}
