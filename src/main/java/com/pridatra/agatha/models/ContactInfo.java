/*
 * Holds the device and app details sent to the contact service, filled in at construction from the
 * phone's details and the app's version name, plus an installation time the caller supplies.
 */
package com.pridatra.agatha.models;

import android.content.Context;

import com.pridatra.common.models.BaseModel;
import com.pridatra.common.models.Phone;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.DeviceInfoUtils;

public class ContactInfo extends BaseModel {
    private static final long serialVersionUID = -8824080094667749508L;
    public String phoneNumber;
    public String phoneType;
    public String mobileNetworkOperator;
    public String email;
    public String appVersion;
    public String osVersion;
    public long installationTime;
    public String uuid;

    /**
     * Copies carrier, number, type and OS version from one Phone snapshot; email and uuid are not
     * set here and stay null until a caller assigns them.
     */
    public ContactInfo(Context context, long installationTime) {
        Phone phone = DeviceInfoUtils.createPhone(context);
        this.mobileNetworkOperator = phone.carrier;
        this.phoneNumber = phone.phoneNumber;
        this.phoneType = phone.phoneType;
        this.appVersion = AppUtils.getAppVersionName(context);
        this.osVersion = phone.osVersion;
        this.installationTime = installationTime;
    }
}
