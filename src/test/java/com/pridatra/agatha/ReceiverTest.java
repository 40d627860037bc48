/*
 * Sends broadcasts to the app the way another app would. A partner registration action must start
 * FenceHandlerService. INSTALL_REFERRER intents carry a percent-encoded query string in their
 * referrer extra, and they must set the installation timestamp and, when well formed, the utm_
 * campaign map in DeviceRegistration. Each test calls idle() after sending so the receiver has run
 * before SessionStore is read.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceRegistration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

/** J22: the broadcasts DWBroadcastReceiver takes from outside the app. */
public class ReceiverTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    private static Intent referrer(String value) {
        return new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", value);
    }

    @Test
    public void partnerRegistrationStartsTheService() {
        app.sendBroadcast(new Intent("com.pridatra.agatha.PARTNER_REGISTRATION"));
        idle();
        // Robolectric records the service start instead of running it; the intent's component
        // shows which service was asked for.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(FenceHandlerService.class.getName(), started.getComponent().getClassName());
    }

    @Test
    public void installReferrerFeedsRegistration() {
        // Decoded, this is utm_source=partner&utm_medium=banner&utm_campaign=spring&gclid=abc. The
        // expected map holds only the three utm_ keys, so gclid is not kept.
        app.sendBroadcast(referrer("utm_source%3Dpartner%26utm_medium%3Dbanner%26utm_campaign%3Dspring%26gclid%3Dabc"));
        idle();
        long installed = SessionStore.getInstance(app).getInstallationTimestamp();
        assertTrue(installed > 0);

        DeviceRegistration registration = SessionStore.getInstance(app).getDeviceRegistration();
        assertEquals(Map.of("utm_source", "partner", "utm_medium", "banner", "utm_campaign", "spring"),
                registration.trialSourceDetails);
        // The registration's installationTime is the same value stored as the installation
        // timestamp, not a second clock reading.
        assertEquals(installed, registration.installationTime);

        // the contact info sent at first launch carries the same install time
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(ApplicationEntryPointActivity.class, launch).setup();
        waitFor("contact info", () -> !store.received("contactInfo").isEmpty());
        // Launching the app sends contactInfo in the background, hence the poll; its
        // installationTime must equal the referrer's timestamp.
        assertEquals(installed, ((JsonObject) store.received("contactInfo").get(0)).get("installationTime").getAsLong());
    }

    @Test
    public void unusableReferrersStoreNoCampaign() {
        app.sendBroadcast(referrer(""));
        idle();
        // An empty referrer is ignored entirely: the timestamp stays 0.
        assertEquals(0, SessionStore.getInstance(app).getInstallationTimestamp());

        app.sendBroadcast(referrer("utm_source=partner&utm_medium"));
        idle();
        // A parameter with no '=' still records the install time but leaves no campaign map, so
        // trialSourceDetails stays null.
        assertTrue(SessionStore.getInstance(app).getInstallationTimestamp() > 0);
        assertNull(SessionStore.getInstance(app).getDeviceRegistration().trialSourceDetails);

        // an incomplete percent escape: dropped, the app goes on
        app.sendBroadcast(referrer("utm_source%3Dpartner%26utm_medium%3Dbanner%2"));
        idle();
        assertNull(SessionStore.getInstance(app).getDeviceRegistration().trialSourceDetails);
    }
}
