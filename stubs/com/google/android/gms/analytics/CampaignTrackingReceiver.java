// Stand-in for Google Analytics' CampaignTrackingReceiver: an analytics service with no network
// here; the install referrer handed on to it is dropped.
package com.google.android.gms.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CampaignTrackingReceiver extends BroadcastReceiver {

    /**
     * The referrer is ignored, unlike Google Analytics, which records the install campaign.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
