// Stand-in for Google Play services' ConnectionResult: why a stand-in client failed to connect;
// never carries a resolution.
package com.google.android.gms.common;

public class ConnectionResult {
    /** The device has no location service to connect to. */
    public static final int SERVICE_MISSING = 1;

    private final int errorCode;

    public ConnectionResult(int errorCode) {
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public boolean hasResolution() {
        // Fixed false, while Play services returns true when the result holds a resolution intent.
        return false;
    }
}
