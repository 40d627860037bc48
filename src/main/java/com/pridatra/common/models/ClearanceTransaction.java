/*
 * Holds one clearance event, with the driver instruction plus vehicle, site and error details,
 * built either from JSON or from a fence, a command and the device's current vehicle. BaseModel's
 * reflective reader skips the error and command enums, so the JSON constructor maps their name
 * strings back itself. On output, BaseModel writes them as their names. setError keeps only the
 * first error recorded after NONE.
 */
package com.pridatra.common.models;

import android.content.Context;

import com.pridatra.common.storage.DeviceInfoManager;

import java.util.Date;

import org.json.JSONObject;

public class ClearanceTransaction extends BaseModel {

    private static final long serialVersionUID = -7720808249505396114L;
    public String vehicleLicensePlate;
    public String carrierName;
    public String instructionToDriver;
    public String serviceSiteLocation;
    public long timestamp;
    public Errors error;
    public Commands command;
    public String sris_Trans;
    public String vehicleUnitName;
    public String fenceTypeMnemonic;

    /**
     * error must not be null, since switching on a null enum throws NullPointerException; each of
     * the six constants returns its own name.
     */
    public static String getErrorDescription(Errors error) {
        String errorDescription = "";
        switch (error) {
            case NONE:
                errorDescription = "NONE";
                break;
            case PHONE_CALL_PREVENTED_SERVICE:
                errorDescription = "PHONE_CALL_PREVENTED_SERVICE";
                break;
            case BATTERY_LEVEL_TOO_LOW:
                errorDescription = "BATTERY_LEVEL_TOO_LOW";
                break;
            case GPS_WAS_INACURATE:
                errorDescription = "GPS_WAS_INACURATE";
                break;
            case NO_NETWORK_CONNECTION:
                errorDescription = "NO_NETWORK_CONNECTION";
                break;
            case SERVICE_TIMED_OUT:
                errorDescription = "SERVICE_TIMED_OUT";
                break;
        }
        return errorDescription;
    }

    public enum Commands {
        BYPASS, PULLIN, TRANSPONDER, NO_COMMAND
    }

    public enum Errors {
        NONE, PHONE_CALL_PREVENTED_SERVICE, NO_NETWORK_CONNECTION,
        GPS_WAS_INACURATE, SERVICE_TIMED_OUT, BATTERY_LEVEL_TOO_LOW
    }

    public ClearanceTransaction() {
        error = Errors.NONE;
        command = Commands.NO_COMMAND;
    }

    public ClearanceTransaction(JSONObject json) {
        super(json);
        // optString gives an empty string for a missing key, which matches no branch, so error
        // stays null.
        String errString = json.optString("error");
        if ("NONE".equals(errString)) {
            error = Errors.NONE;
        } else if ("PHONE_CALL_PREVENTED_SERVICE".equals(errString)) {
            error = Errors.PHONE_CALL_PREVENTED_SERVICE;
        } else if ("NO_NETWORK_CONNECTION".equals(errString)) {
            error = Errors.NO_NETWORK_CONNECTION;
        } else if ("GPS_WAS_INACURATE".equals(errString)) {
            error = Errors.GPS_WAS_INACURATE;
        } else if ("SERVICE_TIMED_OUT".equals(errString)) {
            error = Errors.SERVICE_TIMED_OUT;
        } else if ("BATTERY_LEVEL_TOO_LOW".equals(errString)) {
            error = Errors.BATTERY_LEVEL_TOO_LOW;
        }

        // Any unknown text is not matched, so command stays null in that case.
        String cmdString = json.optString("command");
        if ("BYPASS".equals(cmdString))
            command = Commands.BYPASS;
        else if ("PULLIN".equals(cmdString))
            command = Commands.PULLIN;
        else if ("TRANSPONDER".equals(cmdString))
            command = Commands.TRANSPONDER;
        else if ("NO_COMMAND".equals(cmdString))
            command = Commands.NO_COMMAND;
    }

    public ClearanceTransaction(Context context, Fence fence, Commands command) {
        // Epoch milliseconds at the moment the transaction is created.
        timestamp = new Date().getTime();
        error = Errors.NONE;
        serviceSiteLocation = fence.location;
        fenceTypeMnemonic = fence.fenceType;
        updateCommand(command);

        // Without a current vehicle, carrierName, vehicleUnitName and vehicleLicensePlate stay
        // null and are left out of toJson.
        Vehicle vehicle = DeviceInfoManager.getInstance(context).getCurrentVehicle();
        if (vehicle != null) {
            carrierName = vehicle.vehicleOwner.name;
            vehicleUnitName = vehicle.unitName;
            vehicleLicensePlate = vehicle.licencePlate.toUpperCase();
        }
    }

    public void updateCommand(Commands adviceCommand) {
    	// A null command throws NullPointerException from the switch; for example, PULLIN sets
    	// "Follow Road Signs" and NO_COMMAND an empty string.
    	switch (adviceCommand) {
	        case BYPASS: 
	        	instructionToDriver = "Bypass";
	        	break;
	        case PULLIN: 
	        	instructionToDriver = "Follow Road Signs";
	        	break;
	        case TRANSPONDER: 
	        	instructionToDriver = "Follow Transponder";
	        	break;
	        case NO_COMMAND:
	        	instructionToDriver = "";
	        	break;
    	}
    	command = adviceCommand;
    }

    public void updateDateTime(Date adviceDateTime) {
        timestamp = adviceDateTime.getTime();
    }

    public void setError(Errors error) {
        // Only the first real error sticks: from NONE, GPS_WAS_INACURATE is stored and a later
        // NO_NETWORK_CONNECTION is ignored; a null error, possible after the JSON constructor, is
        // never replaced.
        if(this.error != null && this.error == Errors.NONE) this.error = error;
    }
}
