/*
 * Registration form data serialized through BaseModel's public fields.
 */
package com.pridatra.common.models;

import java.util.ArrayList;
import java.util.Map;

public class DeviceRegistration extends BaseModel {

    private static final long serialVersionUID = -6543459284450164801L;

    public String dotNumber;
    public String firstName;
    public String lastName;
    public String carrierName;
    public String trialEmail;
    public long installationTime;
    public String phone;
    /**
     * BaseModel does not read a Map from JSON and writes it as its toString text.
     */
    public Map<String, String> trialSourceDetails;
    public String uuid;
    public long deviceId;
    public long dwVehicleId;
    public String deviceIdentifier;
    public String licensePlate;
    public String jurisdiction;
    public String idToken;
    public String supportToken;
    public long usrId;
    /**
     * Declared as ArrayList, so toJson writes it as a JSON array.
     */
    public ArrayList<String> transponder;

    /**
     * Private, so getFields skips it and it is never read from or written to JSON.
     */
    private boolean isDotValidated = false;

    public boolean hasValidUuid() {
        return uuid != null && uuid.length() > 0;
    }

    public boolean isDotValidated() {
        return isDotValidated;
    }

    public void setDotValidated(boolean dotValidated) {
        isDotValidated = dotValidated;
    }

}
