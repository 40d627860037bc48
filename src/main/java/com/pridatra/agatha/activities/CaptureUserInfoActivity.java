package com.pridatra.agatha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.telephony.PhoneNumberUtils;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.models.Phone;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.DeviceInfoUtils;
import com.pridatra.common.tracking.EmailValidator;

/**
 * Registration step for first name, last name, trial email and phone. onCreate prefills the fields
 * from the stored DeviceRegistration, or only the phone from the device when none is stored. Back
 * and next both write the fields into the session through saveRegistration. next then re-reads the
 * stored values through validateRegistration and moves on to CaptureTransponderActivity when they
 * pass, or always in staging. Editing any field clears the error marks on all four.
 */
public class CaptureUserInfoActivity extends ActionBarActivity {
    EditText firstNameField;
    EditText lastNameField;
    EditText emailField;
    EditText phoneField;

    /**
     * Shared by all four fields, so typing in one clears every error shown. The prefill setText
     * calls in onCreate fire it as well.
     */
    TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            firstNameField.setError(null);
            lastNameField.setError(null);
            emailField.setError(null);
            phoneField.setError(null);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_user_info);
        getSupportActionBar().hide();

        firstNameField = (EditText) findViewById(R.id.user_registration_first_name);
        firstNameField.addTextChangedListener(textWatcher);

        lastNameField = (EditText) findViewById(R.id.user_registration_last_name);
        lastNameField.addTextChangedListener(textWatcher);

        emailField = (EditText) findViewById(R.id.user_registration_trial_email);
        emailField.addTextChangedListener(textWatcher);

        phoneField = (EditText) findViewById(R.id.user_registration_phone);
        phoneField.addTextChangedListener(textWatcher);

        SessionStore sessionStore = SessionStore.getInstance(getApplicationContext());
        DeviceRegistration deviceRegistration = sessionStore.getDeviceRegistration();

        // Only non-empty stored values overwrite the layout's initial field text.
        if (deviceRegistration != null) {
            if (deviceRegistration.firstName != null && deviceRegistration.firstName.length() > 0) {
                firstNameField.setText(deviceRegistration.firstName);
            }

            if (deviceRegistration.lastName != null && deviceRegistration.lastName.length() > 0) {
                lastNameField.setText(deviceRegistration.lastName);
            }

            if (deviceRegistration.trialEmail != null && deviceRegistration.trialEmail.length() > 0) {
                emailField.setText(deviceRegistration.trialEmail);
            }

            if (deviceRegistration.phone!= null && deviceRegistration.phone.length() > 0) {
                phoneField.setText(deviceRegistration.phone);
            }
        } else {
            // With no stored registration, only the phone is prefilled, from
            // DeviceInfoUtils.createPhone.
            Phone phone = DeviceInfoUtils.createPhone(getApplicationContext());
            phoneField.setText(phone.phoneNumber);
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
        app.sendButtonPressEvent(this, "captureUserInfo_button_back");

        // Saved without validation, so partly filled input survives going back to LandingActivity.
        saveRegistration();

        Intent landingIntent = new Intent(this, LandingActivity.class);
        landingIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        landingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(landingIntent);
        finish();
    }

    public void next(View view) {
        AgathaApp app = (AgathaApp) getApplication();
        app.sendButtonPressEvent(this, "captureUserInfo_button_next");

        // Must run before validateRegistration, which checks the stored registration rather than
        // the field text.
        saveRegistration();

        // The validation call comes first, so in staging the errors are still shown while
        // navigation goes ahead anyway.
        if (validateRegistration() || AppUtils.isStagingEnvironment()) {
            Intent captureTransponderIntent = new Intent(this, CaptureTransponderActivity.class);
            startActivity(captureTransponderIntent);
            finish();
        }
    }

    private void saveRegistration() {
        SessionStore sessionStore = SessionStore.getInstance(getApplicationContext());
        DeviceRegistration deviceRegistration = sessionStore.getDeviceRegistration();

        deviceRegistration.firstName  = firstNameField.getText().toString();
        deviceRegistration.lastName   = lastNameField.getText().toString();
        deviceRegistration.trialEmail = emailField.getText().toString();
        // PhoneNumberUtils.stripSeparators keeps only the dialable characters, so "(555) 123-4567"
        // is stored as "5551234567".
        deviceRegistration.phone      = PhoneNumberUtils.stripSeparators(phoneField.getText().toString());

        sessionStore.setDeviceRegistration(deviceRegistration);
    }



    /**
     * Every check runs, so each invalid field gets its own error. Example: with first name and
     * email empty, both show "required", and focus ends on the first name field because it is
     * checked last. Phone never makes the result false.
     */
    private boolean validateRegistration() {
        boolean valid = true;

        SessionStore sessionStore = SessionStore.getInstance(getApplicationContext());
        DeviceRegistration deviceRegistration = sessionStore.getDeviceRegistration();

        // An empty phone is set to null on the object just read; this method does not call
        // setDeviceRegistration.
        if (deviceRegistration.phone.length() == 0) {
            deviceRegistration.phone = null;
        }

        if (deviceRegistration.trialEmail.length() == 0) {
            emailField.requestFocus();
            emailField.setError(getString(R.string.validation_required));
            valid = false;
        } else {
            if (!EmailValidator.isValid(deviceRegistration.trialEmail)) {
                emailField.requestFocus();
                emailField.setError(getString(R.string.validation_email_invalid_format));
                valid = false;
            }
        }

        if (deviceRegistration.lastName.length() == 0) {
            lastNameField.requestFocus();
            lastNameField.setError(getString(R.string.validation_required));
            valid = false;
        }

        if (deviceRegistration.firstName.length() == 0) {
            firstNameField.requestFocus();
            firstNameField.setError(getString(R.string.validation_required));
            valid = false;
        }

        return valid;
    }
}
