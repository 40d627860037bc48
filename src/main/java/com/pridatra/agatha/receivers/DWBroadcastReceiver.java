/*
 * Handles three broadcast actions: a partner registration starts the fence service, a failed user
 * migration opens a notification activity, and a Play Store install referrer is recorded. For the
 * referrer, it stamps the installation time and hands the intent to the analytics campaign
 * receiver. It then URL-decodes the referrer string and keeps its five utm campaign values in a
 * private preferences file. loadReferralParams reads back the same keys that storeReferralParams
 * wrote.
 */
package com.pridatra.agatha.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.pridatra.agatha.activities.LostUserInfoNotificationActivity;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.google.android.gms.analytics.CampaignTrackingReceiver;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class DWBroadcastReceiver extends BroadcastReceiver {
	/**
	 * The only keys that are stored or loaded; any other referrer parameters are dropped.
	 */
	private static final String[] utmKeys = new String[] { "utm_source", "utm_medium", "utm_term",
	                                             		   "utm_content", "utm_campaign" };
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.e("DWBroadcastReceiver", "Received: " + intent.getAction());
		try {
			// Touching the extras unparcels them, so a malformed bundle fails here
			Bundle extras = intent.getExtras();
			if (extras!=null && extras.containsKey(null)) {
			}
		} catch(Exception e) {
			// An intent whose extras cannot be read is ignored entirely, whatever its action.
			return;
		}
		
		if (intent.getAction().equals("com.pridatra.agatha.PARTNER_REGISTRATION")) {
			Log.v("DWBroadcastReceiver", "About to start FenceHandlerService");
			context.startService(new Intent(context, FenceHandlerService.class));
		} else if (intent.getAction().equals("com.pridatra.USER_MIGRATION_FAILED")) {
			Intent failedMigrationIntent = new Intent(context.getApplicationContext(), LostUserInfoNotificationActivity.class);
			failedMigrationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			// Needed because the context a receiver gets is not an Activity.
			failedMigrationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(failedMigrationIntent);
		} else if(intent.getAction().equals("com.android.vending.INSTALL_REFERRER")) {
			String referrer = intent.getStringExtra("referrer");
			if (referrer!=null && referrer.length()!=0) {
				// Stamped before decoding, so the time is kept even when the referrer later fails
				// to decode.
				SessionStore.getInstance(context).setInstallationTimestamp(System.currentTimeMillis());
				((AgathaApp)context.getApplicationContext()).getTracker();
				CampaignTrackingReceiver campaignTrackingReceiver = new CampaignTrackingReceiver();
				campaignTrackingReceiver.onReceive(context, intent);
				try {
					referrer = URLDecoder.decode(referrer, "UTF-8");
				} catch (UnsupportedEncodingException | IllegalArgumentException e) {
					return;
				}
				
				try {
					Map<String, String> paramsMap = new HashMap<String, String>();
					// Example: "utm_source=a&utm_medium=b" gives {utm_source=a, utm_medium=b}, and
					// "k=v=w" keeps only v. A pair with no "=" throws on keyValue[1], which skips
					// the store, so nothing from this referrer is saved.
					String[] splitParams = referrer.split("&");
					for (String param : splitParams) {
						String[] keyValue = param.split("=");								
						paramsMap.put(keyValue[0], keyValue[1]);								
					}
					DWBroadcastReceiver.storeReferralParams(context, paramsMap);
				} catch (ArrayIndexOutOfBoundsException ae) {
					Log.e("DWBroadcastReceiver", "Failed to capture all the parameters from referral");
				}
			}
		}
	}
	
	/**
	 * Writes only the utm keys present in params; keys missing here leave any value stored earlier
	 * unchanged. commit writes synchronously.
	 */
	public static void storeReferralParams(Context context, Map<String, String> params) {
		SharedPreferences.Editor editor = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE).edit();
		for (String key : utmKeys) {
			String value = params.get(key);
			if (value!=null) {
				editor.putString(key, value);
			}
		}
		editor.commit();
	}
	
	public static Map<String, String> loadReferralParams(Context context) {
		Map<String, String> result = new HashMap<String, String>();
		SharedPreferences prefs = context.getSharedPreferences("ReferralParamsFile", Context.MODE_PRIVATE);
		for (String key : utmKeys) {
			String value = prefs.getString(key, null);
			if (value!=null) {
				result.put(key, value);								
			}
		}
		// Returns null, not an empty map, when no utm value has been stored.
		return result.size()!=0 ? result : null;
	}
}
