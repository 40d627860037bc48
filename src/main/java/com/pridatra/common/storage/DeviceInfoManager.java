/*
 * Gives a process-wide instance of the common layer's session, built on first use. All later calls
 * return that same object. Its instance field is static and non-final, so a test reset can clear
 * it to force a fresh build.
 */
package com.pridatra.common.storage;

import android.content.Context;

/**
 * The common layer's session: the same session files as the app's own session store.
 */
public class DeviceInfoManager extends AbstractSession {

    protected static volatile DeviceInfoManager instance;

    private DeviceInfoManager(Context context) {
        // Keeps the application context in the inherited field, so an Activity passed in is not
        // held for the life of the process.
        this.context = context.getApplicationContext();
    }

    public static DeviceInfoManager getInstance(Context context) {
        // Only the first caller's context is used: once instance is set, later arguments are
        // ignored until something clears the field.
        if (instance == null) {
            instance = new DeviceInfoManager(context);
        }
        return instance;
    }
}
