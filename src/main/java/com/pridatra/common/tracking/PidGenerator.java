/*
 * Builds a device UUID from the Android ID and several Build fields. Equal inputs always give the
 * same UUID, so repeated calls on one device agree.
 */
package com.pridatra.common.tracking;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.UUID;

/**
 * Makes the phone id sent with this device's Phone: the same for this device on every call.
 */
public class PidGenerator {

    private final Context context;

    public PidGenerator(Context context) {
        this.context = context;
    }

    public UUID generate() {
        String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null ANDROID_ID joins as the text "null", so a UUID is still produced from the Build
        // fields alone.
        String seed = androidId + Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT;
        // nameUUIDFromBytes hashes the seed into a name-based (version 3) UUID, so the same seed
        // always yields the same UUID.
        return UUID.nameUUIDFromBytes(seed.getBytes());
    }
}
