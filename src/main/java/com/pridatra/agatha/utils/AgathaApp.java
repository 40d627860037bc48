/*
 * Application subclass that keeps one lazily built Google Analytics tracker and sends UI action
 * events through it, each only in the production environment.
 */
package com.pridatra.agatha.utils;

import android.app.Activity;
import android.app.Application;

import com.pridatra.agatha.R;
import com.pridatra.common.tracking.AppUtils;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AgathaApp  extends Application {

    private Tracker tracker;

    /**
     * In production the first call builds the tracker from R.xml.app_tracker and later calls reuse
     * it. Outside production nothing is built here, so a tracker not made earlier stays null.
     */
    public Tracker getTracker() {
        if (AppUtils.isProductionEnvironment() && tracker ==  null ) {
            tracker = GoogleAnalytics.getInstance(this).newTracker(R.xml.app_tracker);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }

    /* Analytics */
    public void sendButtonPressEvent( Activity activity, String param){
        // The production check also protects the send below, because getTracker returns null when
        // no tracker has been built.
        if (AppUtils.isProductionEnvironment()) {
            Tracker tracker = this.getTracker();
            // Build and send an Event.
            tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("button_press").setLabel(param).build());
        }
    }

    /**
     * Works like sendButtonPressEvent with action menu_option; param becomes the event label.
     */
    public void sendMenuOptionEvent( Activity activity, String param){
        if (AppUtils.isProductionEnvironment()) {
            Tracker tracker = this.getTracker();
            // Build and send an Event.
            tracker.send(new HitBuilders.EventBuilder().setCategory("ui_action").setAction("menu_option").setLabel(param).build());
        }
    }

}
