/*
 * Session details for a device, filled from JSON or copied from a Device's id, idToken and usrId.
 */
package com.pridatra.common.models;

import org.json.JSONObject;

public class DeviceInfo extends BaseModel {

    private static final long serialVersionUID = 1374750539997650385L;
    public long deviceId;
    public long usrId;
    public String idToken;
    public String supportToken;
    public int allowAlertOverride;
    public int applicationActive;
    public int showAlerts;
    public int bypassStatus;

    public DeviceInfo() {
    }

    public DeviceInfo(JSONObject json) {
        super(json);
    }

    public DeviceInfo(Device device) {
        deviceId = device.id;
        idToken = device.idToken;
        usrId = device.usrId;
    }

    public boolean isAuthenticated() {
        // Unlike Device, this depends only on a nonzero usrId, not on the token.
        return usrId != 0;
    }

}
