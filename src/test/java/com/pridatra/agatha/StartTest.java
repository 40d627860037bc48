/*
 * Checks what the launcher entry activity does on start. It always finishes and opens the
 * dashboard for the build. It asks the server for a device uuid through contactInfo until it has
 * one, sends StartTravel only for a device already registered, and writes a KML travel log only in
 * staging. launch builds the entry activity from the package's launch intent and returns the short
 * class name of the activity it started.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

public class StartTest extends AppTestCase {

    private static String launch() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pridatra.agatha");
        Activity entry = Robolectric.buildActivity(ApplicationEntryPointActivity.class, launch).setup().get();
        assertTrue(entry.isFinishing());
        // getShortClassName gives the name relative to the package, with its leading dot, e.g.
        // ".activities.DashboardActivity".
        return shadowOf(entry).getNextStartedActivity().getComponent().getShortClassName();
    }

    private static File kmlFolder() {
        // The folder on external storage where a staging build writes its .kml travel log.
        return new File(Environment.getExternalStorageDirectory(), "examplefleet_agatha");
    }

    @Test
    public void launcherAsksForUuidUntilItHasOneAndOpensDashboard() {
        SessionStore session = SessionStore.getInstance(RuntimeEnvironment.getApplication());
        server.setDown(true);
        // Counting the log first lets skip match only requests made by this launch.
        int logged = server.requestLog().size();
        assertEquals(".activities.DashboardActivity", launch());
        // Matches a contactInfo request whose log line ends "-> 500".
        waitFor("failed uuid request", () -> server.requestLog().stream().skip(logged)
                .anyMatch(l -> l.matches(".*/contactInfo/.* -> 500")));
        assertNull(session.getDeviceUniqueId());

        server.setDown(false);
        launch();
        waitFor("uuid", () -> session.getDeviceUniqueId() != null);
        // Exactly one contactInfo body was kept: the failed request left none, and the second
        // launch sent one.
        assertEquals(1, store.received("contactInfo").size());
        assertTrue(store.received("location").isEmpty()); // no StartTravel before registration
        assertFalse(kmlFolder().exists()); // no travel log in production
    }

    @Test
    public void registeredDeviceSendsStartTravelAndStagingOpensStagingDashboard() throws Exception {
        SessionStore session = SessionStore.getInstance(RuntimeEnvironment.getApplication());
        session.setDeviceUniqueId("uuid-kept");
        DeviceInfo device = new DeviceInfo();
        device.deviceId = 3001;
        device.usrId = 1001;
        device.idToken = "seed-token-3001";
        session.setCurrentDevice(device);
        // The environment is switched after the session is filled, so this launch finds the device
        // registered and opens the staging dashboard.
        environment("staging");

        assertEquals(".activities.StagingDashboardActivity", launch());
        waitFor("StartTravel", () -> !store.received("location").isEmpty());
        assertEquals("StartTravel", store.received("location").get(0).getAsJsonObject()
                .get("eventTypeName").getAsString());
        assertTrue(store.received("contactInfo").isEmpty()); // the uuid is asked for only once
        // list() is null if the folder is missing, so the test also fails when no log was written.
        assertTrue(kmlFolder().list()[0].endsWith(".kml"));
    }
}
