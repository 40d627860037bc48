/*
 * Vehicle record parsed from JSON, with programs and owner read from nested keys. Helpers classify
 * the account type, decide whether a photo is needed and count the trial days left.
 */
package com.pridatra.common.models;

import org.json.JSONArray;
import org.json.JSONObject;

public class Vehicle extends BaseModel {
    private static final long serialVersionUID = -8899489727351146668L;
    /**
     * Values of imageStatus compared in requiresPhoto.
     */
    private static int IMAGE_STATUS_NONE = 0;
    private static int IMAGE_STATUS_UPLOADED = 1;
    private static int IMAGE_STATUS_VERIFIED = 2;

	public int accountType;
	public String dotNumber;
	public int imageStatus;
	public String licencePlate;
	public String licensePlateExpiration;
	public String jurisdiction;
	public String make;
	public String registrationCardImage;
	public long trialExpiration;
	public String unitName;
	public String vehicleImage;
	public String vehicleMake;
	public String vin;
	public int vehicleYear;
	public VehiclePrograms vehiclePrograms;
	public VehicleOwner vehicleOwner;

	public Vehicle() {
	}
	
    /**
     * Nested objects are built only when present; an empty VehiclePrograms array leaves
     * vehiclePrograms null, so hasTransponders returns false.
     */
    public Vehicle(JSONObject json) {
        super(json);
        JSONArray vehiclePrograms = json.optJSONArray("VehiclePrograms");
        if (null != vehiclePrograms && vehiclePrograms.length() > 0) {
            this.vehiclePrograms = new VehiclePrograms(vehiclePrograms);
        }
        JSONObject vehicleOwner = json.optJSONObject("VehicleOwner");
        if (null != vehicleOwner) {
        	this.vehicleOwner = new VehicleOwner(vehicleOwner);
        }

        // licencePlate is never null after this constructor.
        if (licencePlate == null)   {
            licencePlate = new String();
        }
    }

    /**
     * Heads-up accounts never need a photo; others need one unless the image is uploaded or
     * verified, so status 0 or any other value requires it.
     */
    public boolean requiresPhoto()   {
        return !isHeadsupMode() && (imageStatus != IMAGE_STATUS_UPLOADED) && (imageStatus != IMAGE_STATUS_VERIFIED);
    }

    public boolean hasTransponders()   {
        return (vehiclePrograms != null) && (vehiclePrograms.thirdPartyProgram.length > 0);
    }

    /**
     * Integer division by the milliseconds in a day truncates toward zero: 36 hours left gives 1,
     * and 12 hours past expiry gives 0, not -1.
     */
    public long getTrialRemainingDays()   {
        long millisDiff = trialExpiration - System.currentTimeMillis();

        return millisDiff / 86400000L;
    }

    /**
     * Due to truncation, a trial counts as expired only once at least one full day has passed
     * since trialExpiration.
     */
    public boolean isTrialExpired()   {
        return isTrialMode() && getTrialRemainingDays() < 0;
    }

    public boolean isAnalyticsMode()   {
        return 2 == accountType;
    }

    public boolean isTrialMode()   {
        return 4 == accountType;
    }

    public boolean isHeadsupMode()   {
        return 1 == accountType;
    }
}
