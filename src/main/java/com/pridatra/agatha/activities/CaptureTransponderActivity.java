/*
 * Registration step where the user picks toll transponders from four checkboxes or a "no
 * transponder" box. onCreate restores earlier choices from the session's DeviceRegistration, then
 * attaches listeners that save on every change. saveSelection keeps the "no transponder" box equal
 * to "nothing else checked" and stores the checked labels back on the registration. Back returns
 * to CaptureUserInfoActivity and next goes on to CaptureVehicleInfoActivity; both save before
 * leaving and start the target with CLEAR_TOP and NEW_TASK.
 */
package com.pridatra.agatha.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceRegistration;

import java.util.ArrayList;

public class CaptureTransponderActivity extends ActionBarActivity {
    CheckBox noTransponderCheckBox;
    CheckBox ncpassCheckBox;
    CheckBox norpassCheckBox;
    CheckBox oregonGreenLightCheckBox;
    CheckBox prepassCheckBox;
    /**
     * The transponder labels last loaded or saved; after a save it is the same list that was
     * stored on the registration.
     */
    ArrayList<String> transponders;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.capture_transponder);
        getSupportActionBar().hide();

        noTransponderCheckBox      = (CheckBox) findViewById(R.id.capture_transponder_no_transponders);
        ncpassCheckBox             = (CheckBox) findViewById(R.id.capture_transponder_ncpass);
        norpassCheckBox            = (CheckBox) findViewById(R.id.capture_transponder_norpass);
        oregonGreenLightCheckBox   = (CheckBox) findViewById(R.id.capture_transponder_oregon_green_light);
        prepassCheckBox            = (CheckBox) findViewById(R.id.capture_transponder_prepass);

        SessionStore sessionStore = SessionStore.getInstance(getApplicationContext());
        DeviceRegistration deviceRegistration = sessionStore.getDeviceRegistration();

        // Load devices
        if (deviceRegistration != null) {
            transponders = deviceRegistration.transponder;
            // Runs before any listener is attached, so these setChecked calls restore state
            // without triggering saveSelection.
            loadSelection();
        }

        noTransponderCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Example: unchecking "no transponder" while nothing else is checked makes
                // saveSelection re-check it, which fires this listener again with true. Its
                // uncheckAll then changes nothing, so the box cannot be cleared until another
                // transponder is picked.
                if (isChecked) {
                    uncheckAll();
                }
                // Also runs when the box is turned off indirectly, because saveSelection unchecks
                // it once a transponder is checked.
                saveSelection();
            }
        });

        ncpassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSelection();
            }
        });

        norpassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSelection();
            }
        });

        oregonGreenLightCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSelection();
            }
        });

        prepassCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                saveSelection();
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

    @Override
    public void onBackPressed() {
        AgathaApp app = (AgathaApp) getApplication();
        app.sendButtonPressEvent(this, "captureTransponder_button_back");

        // Saved before leaving, so the previous screen reads the current selection from the
        // session.
        saveSelection();

        Intent captureUserInfoIntent = new Intent(this, CaptureUserInfoActivity.class);
        captureUserInfoIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        captureUserInfoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(captureUserInfoIntent);
        finish();
    }

    public void next(View view) {
        AgathaApp app = (AgathaApp) getApplication();
        app.sendButtonPressEvent(this, "captureTransponder_button_next");

        saveSelection();

        Intent captureVINIntent = new Intent(this, CaptureVehicleInfoActivity.class);
        captureVINIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        captureVINIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(captureVINIntent);
        finish();
    }

    /**
     * Each box that actually changes fires its own listener, so one call can run saveSelection up
     * to four times.
     */
    final void uncheckAll() {
        ncpassCheckBox.setChecked(false);
        norpassCheckBox.setChecked(false);
        oregonGreenLightCheckBox.setChecked(false);
        prepassCheckBox.setChecked(false);
    }

    /**
     * Matches stored strings against the checkbox label text, so a stored value must equal a
     * visible label exactly. If a label changes, older saved selections no longer preselect.
     * Strings matching no label are ignored.
     */
    private void loadSelection() {
        boolean hasTransponders = false;

        // Preselect transponders
        if (this.transponders != null) {
            for (String t : this.transponders) {
                if (ncpassCheckBox.getText().toString().equals(t)) {
                    ncpassCheckBox.setChecked(true);
                    hasTransponders = true;
                }
                if (norpassCheckBox.getText().toString().equals(t)) {
                    norpassCheckBox.setChecked(true);
                    hasTransponders = true;
                }

                if (oregonGreenLightCheckBox.getText().toString().equals(t)) {
                    oregonGreenLightCheckBox.setChecked(true);
                    hasTransponders = true;
                }
                if (prepassCheckBox.getText().toString().equals(t)) {
                    prepassCheckBox.setChecked(true);
                    hasTransponders = true;
                }
            }
        }

        // The "no transponder" box is checked exactly when no label matched, including when the
        // list is null or empty.
        noTransponderCheckBox.setChecked(!hasTransponders);
    }
    /**
     * Rebuilds the list in a fixed order (ncpass, norpass, Oregon Green Light, PrePass) from the
     * boxes' current state. It is not merged with earlier contents, so an unchecked box drops out
     * of the saved list.
     */
    final void saveSelection() {
        boolean hasTransponders = false;
        ArrayList<String> updatedTransponders = new ArrayList<String>();

        if (ncpassCheckBox.isChecked()) {
            updatedTransponders.add(ncpassCheckBox.getText().toString());
            hasTransponders = true;
        }

        if (norpassCheckBox.isChecked()) {
            updatedTransponders.add(norpassCheckBox.getText().toString());
            hasTransponders = true;
        }

        if (oregonGreenLightCheckBox.isChecked()) {
            updatedTransponders.add(oregonGreenLightCheckBox.getText().toString());
            hasTransponders = true;
        }

        if (prepassCheckBox.isChecked()) {
            updatedTransponders.add(prepassCheckBox.getText().toString());
            hasTransponders = true;
        }

        // A change from this call fires the "no transponder" listener, which calls saveSelection
        // again. That nested call reaches the same state, so the recursion stops.
        noTransponderCheckBox.setChecked(!hasTransponders);

        SessionStore sessionStore = SessionStore.getInstance(this);
        DeviceRegistration deviceRegistration = sessionStore.getDeviceRegistration();
        // Without a stored registration nothing is persisted and the transponders field keeps its
        // old value.
        if (deviceRegistration != null) {
            deviceRegistration.transponder = updatedTransponders;
            transponders = updatedTransponders;
            sessionStore.setDeviceRegistration(deviceRegistration);
        }

    }
}
