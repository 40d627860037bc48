/*
 * Exercises the email capture screen under Robolectric with the mock server and store from
 * AppTestCase. emailScreen walks from the launcher through the dashboard to the capture activity,
 * and send types an address, taps the button and reports the field error. One test covers
 * validation, storage, the synced flag and what the server received. The other takes the server
 * down so the first send fails, then shows that a later start resends and closes without a form,
 * and that a device with a user id also skips the form.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.activities.CaptureUserEmailActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class EmailCaptureTest extends AppTestCase {

    /** From the launcher to the dashboard, which asks for the email once the walkthrough was seen. */
    private static Activity emailScreen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Set before launching so the dashboard finds the walkthrough already seen and goes
        // straight to requesting the email.
        SessionStore.getInstance(app).setWhatsNewLastAppVersion(1L);
        Activity entry = Robolectric.buildActivity(ApplicationEntryPointActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
        // The launch stores a device unique id asynchronously; the dashboard is only opened once
        // it exists.
        waitFor("uuid", () -> SessionStore.getInstance(app).getDeviceUniqueId() != null);
        Activity dashboard = WhatIsNewTest.open(entry);
        // The dashboard starts the capture screen for a result, so its intent is taken from that
        // queue and reused to build the real activity.
        Intent capture = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        assertEquals(CaptureUserEmailActivity.class.getName(), capture.getComponent().getClassName());
        return Robolectric.buildActivity(CaptureUserEmailActivity.class, capture).setup().get();
    }

    private static String send(Activity screen, String email) {
        EditText field = screen.findViewById(R.id.capture_user_email_the_email);
        field.setText(email);
        WhatIsNewTest.click(screen, R.string.capture_user_email_button);
        // Gives null when the field shows no error, else the error text, so callers compare
        // directly against resource strings.
        return field.getError() == null ? null : field.getError().toString();
    }

    @Test
    public void emailIsCheckedStoredAndSent() throws Exception {
        Activity screen = emailScreen();
        SessionStore session = SessionStore.getInstance(screen);
        // An empty address and one with nothing after the at sign each get their own message, and
        // neither closes the screen.
        assertEquals(screen.getString(R.string.validation_required), send(screen, ""));
        assertEquals(screen.getString(R.string.validation_email_invalid_format), send(screen, "driver@"));
        assertFalse(screen.isFinishing());

        send(screen, "driver@example.com");
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("driver@example.com", session.getTrialRegistrationEmail());
        // The email is saved before the screen finishes, but the server sync completes later,
        // hence the wait.
        waitFor("synced", session::isTrialEmailSynced);
        assertTrue(store.received("contactInfo").stream().anyMatch(c -> c.toString().contains("driver@example.com")));
        waitFor("milestone", () -> store.received("contactInfoMilestone").stream()
                .anyMatch(m -> m.toString().contains("ContactInfoEmailProvided")));
    }

    @Test
    public void unsyncedEmailIsResentOnNextStartAndRegisteredDevicesSkipTheForm() throws Exception {
        Activity screen = emailScreen();
        SessionStore session = SessionStore.getInstance(screen);
        server.setDown(true);
        // The log size is noted first so only requests made after this point are scanned for the
        // failing contactInfo call.
        int logged = server.requestLog().size();
        send(screen, "driver@example.com");
        waitFor("failed send", () -> server.requestLog().stream().skip(logged).anyMatch(l -> l.matches(".*/contactInfo/.* -> 500")));

        server.setDown(false);
        Intent nextStart = new Intent(screen, CaptureUserEmailActivity.class);
        // With an unsynced email already stored, a fresh start finishes at once without inflating
        // the form, and the resend runs in the background.
        Activity again = Robolectric.buildActivity(CaptureUserEmailActivity.class, nextStart).setup().get();
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.capture_user_email_the_email));
        waitFor("resent and synced", session::isTrialEmailSynced);
        assertTrue(store.received("contactInfo").stream().anyMatch(c -> c.toString().contains("driver@example.com")));

        // Clearing the email and storing a device with a user id covers the second skip path, a
        // registered device.
        session.setTrialRegistrationEmail(null);
        DeviceInfo device = new DeviceInfo();
        device.usrId = 1001;
        session.setCurrentDevice(device);
        again = Robolectric.buildActivity(CaptureUserEmailActivity.class, nextStart).setup().get();
        assertTrue(again.isFinishing());
        assertNull(again.findViewById(R.id.capture_user_email_the_email));
    }
}
