/*
 * Asks the user to confirm closing the app and returns RESULT_OK or RESULT_CANCELED to the caller.
 * The message is chosen from the session's current vehicle: heads-up-only wording is used when
 * there is no vehicle, when heads-up mode is on, or when the trial has expired. Otherwise
 * bypass-active wording is used. Both buttons send a button-press event, set the result and
 * finish.
 */
package com.pridatra.agatha.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.Vehicle;

/**
 * Activity that is shown as a modal dialog prior to closing the app so that the user can
 * confirm their intent.
 */
public class ConfirmAppCloseActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.confirm_app_close);
        setTitle(R.string.confirm_app_close_title);

        final TextView dialogMessageView = findViewById(R.id.confirm_app_close_message);
        Vehicle currentVehicle = SessionStore.getInstance(getApplicationContext()).getCurrentVehicle();

        // A missing vehicle is treated the same as heads-up mode, so the null check must stay
        // first to keep the later calls from running on null.
        if (currentVehicle == null || currentVehicle.isHeadsupMode() || currentVehicle.isTrialExpired()) {
            dialogMessageView.setText(R.string.confirm_app_close_message_heads_up_only);
        } else {
            dialogMessageView.setText(R.string.confirm_app_close_message_bypass_active);
        }

        Button positiveButton = findViewById(R.id.confirm_app_close_button_positive);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AgathaApp) getApplication()).sendButtonPressEvent(ConfirmAppCloseActivity.this, "confirm_app_close_button_positive");

                // The user confirmed; report OK to the caller.
                Intent intent = new Intent();
                // When this activity is embedded in a parent activity, the result is set on the
                // parent, since that is the one whose result reaches the caller.
                if (getParent() == null) {
                    setResult(RESULT_OK, intent);
                } else {
                    getParent().setResult(RESULT_OK, intent);
                }

                finish();
            }
        });

        Button negativeButton = findViewById(R.id.confirm_app_close_button_negative);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AgathaApp) getApplication()).sendButtonPressEvent(ConfirmAppCloseActivity.this, "confirm_app_close_button_negative");

                // The user declined; report cancel to the caller.
                Intent intent = new Intent();
                // Same routing as the positive button, with RESULT_CANCELED in place of RESULT_OK.
                if (getParent() == null) {
                    setResult(RESULT_CANCELED, intent);
                } else {
                    getParent().setResult(RESULT_CANCELED, intent);
                }

                finish();
            }
        });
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
}
