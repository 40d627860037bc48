// Stand-in for Google Analytics' CampaignTrackingReceiver: no network; keeps the last install
// referrer it receives so the app's call runs and can be observed.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {
    private static volatile String lastReferrer;

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent == null ? null : intent.getStringExtra("referrer");
        if (referrer != null) {
            lastReferrer = referrer;
        }
    }

    /** The raw "referrer" extra of the last intent received, or null. */
    public static String getLastReferrer() {
        return lastReferrer;
    }
}
