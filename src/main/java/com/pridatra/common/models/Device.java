/*
 * Device record filled from JSON, counted as authenticated when idToken is non-null and non-empty.
 */
package com.pridatra.common.models;

import org.json.JSONObject;

public class Device extends BaseModel {

    private static final long serialVersionUID = 1374750539997650385L;
    public int active;
    public String email;
    public String idToken;
    public String osVersion;
    public String appVersion;
    public long usrId;
    /**
     * Read and written as 1 or 0 through BaseModel.
     */
    public boolean previewMode;

    public Device(JSONObject json) {
        super(json);
    }

    public boolean isAuthenticated() {
        return idToken != null && !"".equals(idToken);
    }

}
