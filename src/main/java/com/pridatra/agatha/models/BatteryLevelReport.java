/*
 * Plain serializable record of one battery reading, with its time and the location where it was
 * taken.
 */
package com.pridatra.agatha.models;

import com.pridatra.common.models.BaseModel;

public class BatteryLevelReport extends BaseModel {
    private static final long serialVersionUID = 151933866951622483L;
    public long time;
    public double latitude, longitude;
    public int level, status, plugged;
}
