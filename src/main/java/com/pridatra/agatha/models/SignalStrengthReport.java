/*
 * Pairs a framework SignalStrength snapshot with the time and coordinates at which it was
 * recorded.
 */
package com.pridatra.agatha.models;

import android.telephony.SignalStrength;

import com.pridatra.common.models.BaseModel;

public class SignalStrengthReport extends BaseModel {
    private static final long serialVersionUID = 151933866951622483L;
    public long time;
    public double latitude, longitude;
    public SignalStrength signalStrength;
}
