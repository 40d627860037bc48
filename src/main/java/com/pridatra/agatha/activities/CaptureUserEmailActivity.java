/*
 * Asks for a trial email only if the device is not yet authenticated and no email has been
 * captured. onCreate has three paths. An authenticated device finishes at once. A stored email is
 * re-sent when it is not yet synced, and the screen then closes. Otherwise the capture_user_email
 * layout is shown. close validates the typed address, stores it, enqueues a
 * ContactInfoEmailProvided milestone, hands it to the com.appboy chain and starts
 * MarketingEmailThread. Every exit path sets RESULT_OK, so the caller cannot tell a skip from a
 * submission by the result code.
 */
package com.pridatra.agatha.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.pridatra.agatha.R;
import com.pridatra.agatha.cache.MilestoneCache;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.tracking.EmailValidator;
import com.pridatra.common.tracking.Logger;

public class CaptureUserEmailActivity extends android.support.v4.app.FragmentActivity {
    private SessionStore registrationStore;
    private EditText emailField;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        registrationStore = SessionStore.getInstance(getApplicationContext());
        DeviceInfo deviceInfo = registrationStore.getCurrentDevice();

        // A null device info counts as not authenticated and falls through to the email checks.
        if ((deviceInfo != null) && (deviceInfo.isAuthenticated())) {
            setResult(RESULT_OK);
            finish();
            return;
        } else {
            Logger.trace("CaptureUserEmail", "Device still not registered");
            String email = registrationStore.getTrialRegistrationEmail();
            // A null or empty stored email both mean no email has been captured yet.
            if ((email != null) && (email.length() > 0)) {
                Logger.trace("CaptureUserEmail", "But already captured the email from the user");
                // The send is skipped when the stored email is already marked as synced; the
                // activity closes either way.
                if (!registrationStore.isTrialEmailSynced()) {
                    Logger.trace("CaptureUserEmail", "Sending email to the server");
                    (new MarketingEmailThread(this)).start();
                    com.appboy.a_2.a(getApplicationContext())
                               .f()
                               .a(email);
                }
                Logger.trace("CaptureUserEmail", "Closing activity");
                setResult(RESULT_OK);
                finish();
                return;
            } else {
                Logger.trace("CaptureUserEmail", "Still missing email");
                // Needed before setContentView; the early-return paths above never inflate a
                // layout.
                requestWindowFeature(Window.FEATURE_NO_TITLE);
                setResult(RESULT_OK);
                setContentView(R.layout.capture_user_email);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppboyHelper.displayInAppMessage(this);
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    @Override
    public void onBackPressed() {
        AgathaApp app = (AgathaApp) getApplication();
        app.sendButtonPressEvent(this, "capture_user_email_back_pressed");

        setResult(RESULT_OK);
        finish();
    }

    public void close(View view) {
        AgathaApp app = (AgathaApp) getApplication();
        app.sendButtonPressEvent(this, "capture_user_email_button_close");

        // Looked up on each call because onCreate does not keep a reference to the field.
        emailField = findViewById(R.id.capture_user_email_the_email);

        String value = emailField.getText().toString();

        // An empty field gets the required error and an invalid one gets the format error. Both
        // return without storing anything and leave the screen open.
        if (value.length() == 0) {
            emailField.setError(getString(R.string.validation_required));

            return;
        } else if (!EmailValidator.isValid(value)) {
            emailField.setError(getString(R.string.validation_email_invalid_format));

            return;
        }

        // Stored first, so the milestone, the com.appboy call and the thread all run after the
        // email is in the session.
        registrationStore.setTrialRegistrationEmail(value);

        MilestoneCache.getInstance(getApplicationContext())
                      .enqueue(new ContactInfoMilestone("ContactInfoEmailProvided", registrationStore.getDeviceUniqueId()));
        com.appboy.a_2.a(getApplicationContext())
                   .f()
                   .a(value);

        (new MarketingEmailThread(this)).start();

        setResult(RESULT_OK);
        finish();
    }
}
