/*
 * Tests the sign-in screen reached from the landing screen. signIn fills both fields, clears
 * earlier toasts, taps the button and returns both field errors joined with a bar. waitForToast
 * waits for the next toast and checks its text. The first test follows validation, the missing
 * device id, a wrong password and a successful sign-in that stores the device and sends a
 * milestone. The second covers no network, the forgot-password link and Up navigation. LoginTest's
 * helpers open screens through WhatIsNewTest, and other tests can reuse loginScreen and signIn.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.widget.EditText;
import android.widget.TextView;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.LandingActivity;
import com.pridatra.agatha.session.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestCase {

    /** The sign-in screen as the landing screen opens it. */
    static Activity loginScreen() throws Exception {
        Activity landing = Robolectric.buildActivity(LandingActivity.class, LandingTest.landingIntent()).setup().get();
        // Clicking sign-in starts the login activity, and open builds it from that started intent.
        WhatIsNewTest.click(landing, R.string.landing_button_sign_in);
        return WhatIsNewTest.open(landing);
    }

    /** Types and signs in; answers the field errors (null when none). */
    static String signIn(Activity login, String email, String password) {
        EditText emailField = login.findViewById(R.id.txtEmailAddress);
        EditText passwordField = login.findViewById(R.id.txtPassword);
        emailField.setText(email);
        passwordField.setText(password);
        // Cleared so waitForToast sees only toasts raised by this click.
        ShadowToast.reset();
        WhatIsNewTest.click(login, R.string.login_button_sign_in);
        // A missing error concatenates as the text null, so "null|null" means both fields passed
        // validation.
        return emailField.getError() + "|" + passwordField.getError();
    }

    private static void waitForToast(int textId) {
        // Waits for any toast, then requires it to carry this text.
        waitFor("toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(textId), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void signInChecksFieldsAndStoresTheDevice() throws Exception {
        Activity login = loginScreen();
        SessionStore session = SessionStore.getInstance(login);
        String required = login.getString(R.string.validation_required);
        assertEquals(required + "|" + required, signIn(login, "", ""));
        assertEquals(login.getString(R.string.validation_email_invalid_format) + "|null", signIn(login, "driver", "x"));
        // Field errors stop the attempt before any request, so no toast is raised.
        assertNull(ShadowToast.getLatestToast());

        assertEquals("null|null", signIn(login, "driver@example.com", "driver-pass"));
        waitForToast(R.string.login_error_no_network); // no uuid yet: it is asked for instead
        waitFor("uuid", () -> session.getDeviceUniqueId() != null);

        signIn(login, "driver@example.com", "wrong-pass");
        waitForToast(R.string.invalid_login);
        // A rejected password leaves no device stored and keeps the screen open.
        assertNull(session.getCurrentDevice());
        assertFalse(login.isFinishing());

        signIn(login, "driver@example.com", "driver-pass");
        // The device is stored before the screen finishes; the vehicle count and the LogIn
        // milestone arrive later, so each is waited for.
        waitFor("signed in", login::isFinishing);
        assertEquals(1001, session.getCurrentDevice().usrId);
        waitFor("vehicle count", session::hasMultipleVehicles);
        waitFor("LogIn milestone", () -> store.received("contactInfoMilestone").stream()
                .anyMatch(m -> m.toString().contains("\"LogIn\"")));
    }

    @Test
    public void noNetworkForgotPasswordAndUpToLanding() throws Exception {
        Activity login = loginScreen();
        // A device id is set up front so the missing network, not a missing id, causes the toast.
        SessionStore.getInstance(login).setDeviceUniqueId("uuid-offline");
        ConnectivityManager cm = (ConnectivityManager) login.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as no connection.
        shadowOf(cm).setActiveNetworkInfo(null);
        signIn(login, "driver@example.com", "driver-pass");
        waitForToast(R.string.login_error_no_network);
        assertNull(SessionStore.getInstance(login).getCurrentDevice());

        TextView forgot = login.findViewById(R.id.forgot_password);
        // The forgot-password text carries a link span, and a movement method makes that link
        // clickable.
        URLSpan[] links = ((Spanned) forgot.getText()).getSpans(0, forgot.length(), URLSpan.class);
        assertEquals("http://localhost:8765/portal/psp/forgot_password/", links[0].getURL());
        assertTrue(forgot.getMovementMethod() != null);

        shadowOf(login).clickMenuItem(android.R.id.home);
        assertTrue(login.isFinishing());
        Intent up = shadowOf(login).getNextStartedActivity();
        assertEquals(LandingActivity.class.getName(), up.getComponent().getClassName());
        // Up returns to the landing screen with CLEAR_TOP, so that screen is reused rather than
        // stacked again.
        assertTrue((up.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }
}
