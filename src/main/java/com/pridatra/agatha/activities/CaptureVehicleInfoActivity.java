/*
 * Collects a vehicle's DOT number, license plate and jurisdiction for a new registration, and
 * starts the trial registration. Every edit is kept in the shared SessionStore registration
 * record, read back and written again. onCreate fills the views from the stored record and wires
 * the listeners. Leaving the DOT field with a numeric value stores it and starts a validation
 * thread. startTrial validates the form, saves it, shows a progress dialog and starts a
 * registration thread. The Runnable fields touch views, so they must run on the main thread, for
 * example through handler; validateDotNumber is the only method here that calls the carrier web
 * API.
 */
package com.pridatra.agatha.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.util.Linkify;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.CarrierWebApi;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CaptureVehicleInfoActivity extends ActionBarActivity {

    TextView dotNumberView;
    TextView licensePlateView;
    private TextView agreementText;
    private Spinner jurisdictionSpinner;
    /**
     * Created in startTrial and set back to null by the dismiss tasks, so it may be null whenever
     * no registration is in progress.
     */
    ProgressDialog progressDialog;
    /**
     * Created in onCreate on the main thread, so Runnables posted to it may safely update views.
     */
    Handler handler;
    SessionStore registrationStore;
    /**
     * Holds the last thread started by startTrial; while it is alive, further taps on the submit
     * button start nothing.
     */
    private Thread registrationThread;


    Runnable updateCarrierNameTask = new Runnable() {

        @Override
        public void run() {
            DeviceRegistration deviceRegistration = registrationStore.getDeviceRegistration();
            // Swaps the DOT digits for the carrier name only once the stored record is marked
            // validated, so an unresolved number stays visible to the user.
            if (deviceRegistration != null && deviceRegistration.isDotValidated()) {
                dotNumberView.setText(deviceRegistration.carrierName);
            }
        }
    };


    Runnable showRegistrationFailedTask = new Runnable() {

        @Override
        public void run() {
            // The dialog is dismissed only while the activity is not finishing, and the field is
            // cleared so later checks see no dialog.
            if (CaptureVehicleInfoActivity.this != null && !CaptureVehicleInfoActivity.this.isFinishing()) {
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                    progressDialog = null;
                }
            }

            // The failure toast is shown whether or not a dialog was dismissed above.
            Toast toast =
                    Toast.makeText(CaptureVehicleInfoActivity.this, R.string.registration_failed,
                            Toast.LENGTH_LONG);
            toast.show();
        }
    };

    Runnable dismissProgressTask = new Runnable() {

        @Override
        public void run() {
            progressDialog.dismiss();
            progressDialog = null;
        }
    };

    /**
     * Called when the activity is first created.
     */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.capture_vehicle_info);

        getSupportActionBar().hide();

        handler = new Handler();

        // The store is shared through getInstance, so every listener below reads and writes the
        // same registration record.
        registrationStore = SessionStore.getInstance(getApplicationContext());

        // Jurisdiction spinner setup START
        final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.jurisdiction_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // This snapshot only fills the views; each listener rereads the record from the store so
        // it works on the latest saved state.
        DeviceRegistration deviceRegistration = registrationStore.getDeviceRegistration();

        jurisdictionSpinner = (Spinner) findViewById(R.id.spinner_jurisdiction);
        jurisdictionSpinner.setAdapter(adapter);

        if (deviceRegistration.jurisdiction != null) {
            // getPosition matches the stored text against the array entries, so a jurisdiction is
            // preselected only if it is spelled exactly like an entry.
            int spinnerPosition = adapter.getPosition(deviceRegistration.jurisdiction);
            jurisdictionSpinner.setSelection(spinnerPosition);
        }

        // DOT edit text view component start
        dotNumberView = ((TextView) findViewById(R.id.dotNumber));

        // A resolved carrier name wins over the raw number: with DOT "123456" and a carrier name
        // saved, the field shows the name.
        if ((deviceRegistration.carrierName != null) && (deviceRegistration.carrierName.length() > 0)) {
            dotNumberView.setText(deviceRegistration.carrierName);
        } else if ((deviceRegistration.dotNumber != null) && (deviceRegistration.dotNumber.length() > 0)) {
            dotNumberView.setText(deviceRegistration.dotNumber);
        }

        dotNumberView.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                DeviceRegistration deviceRegistration = registrationStore.getDeviceRegistration();

                String dotNumber = dotNumberView.getText().toString().trim();

                if (hasFocus) {
                    // On focus, a field showing non-digit text (a carrier name) is swapped back to
                    // the stored DOT for editing, and the record is marked unvalidated. An empty
                    // field counts as digits-only, so it is left alone.
                    if (deviceRegistration.dotNumber != null && deviceRegistration.dotNumber.length() > 0 &&
                            !TextUtils.isDigitsOnly(dotNumber)) {
                        dotNumberView.setText(deviceRegistration.dotNumber);
                        deviceRegistration.setDotValidated(false);
                        registrationStore.setDeviceRegistration(deviceRegistration);
                    }
                } else {
                    // isDigitsOnly is true for an empty string, so the length check is what keeps
                    // an emptied field from being stored and validated.
                    if (dotNumber != null && TextUtils.isDigitsOnly(dotNumber) && dotNumber.length() > 0) {
                        deviceRegistration.dotNumber = dotNumber;
                        // The validated flag is cleared and saved before the thread starts, so an
                        // earlier validation never vouches for the new number.
                        deviceRegistration.setDotValidated(false);
                        registrationStore.setDeviceRegistration(deviceRegistration);
                        new DotValidationThread(CaptureVehicleInfoActivity.this).start();
                    }
                }
            }
        });
        // DOT edit text view component end

        // License plate edit text view component start
        licensePlateView = (TextView) findViewById(R.id.licencePlate);

        if ((deviceRegistration.licensePlate != null) && (deviceRegistration.licensePlate.length() > 0)) {
            licensePlateView.setText(deviceRegistration.licensePlate);
        }

        licensePlateView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Typing clears any "required" error that validateForm put on this field.
                licensePlateView.setError(null);
            }

            @Override
            public void afterTextChanged(Editable s) {
                SessionStore store = SessionStore.getInstance(getApplicationContext());
                DeviceRegistration deviceRegistration = store.getDeviceRegistration();
                // The plate is stored as typed here; saveRegistration later stores it lowercased.
                deviceRegistration.licensePlate = licensePlateView.getText().toString();
                store.setDeviceRegistration(deviceRegistration);
            }
        });

        // allow only alpha-numeric characters as input for this editText field
        licensePlateView.setFilters(new InputFilter[]{
                new InputFilter() {
                    public CharSequence filter(CharSequence src, int start,
                                               int end, Spanned dst, int dstart, int dend) {

                        // One bad character rejects the whole inserted text, and null keeps it
                        // unchanged. Pasting "AB-12" inserts nothing, while "AB12" goes in as is.
                        for (int i = start; i < end; i++) {
                            if (!Character.isLetterOrDigit(src.charAt(i))) {
                                return "";
                            }
                        }
                        return null;
                    }
                }
        });
        // License plate edit text view component end

        // link each matched phrase to the given URL unchanged
        Linkify.MatchFilter matchFilter = new Linkify.MatchFilter() {
            @Override
            public boolean acceptMatch(CharSequence s, int start, int end) {
                return true;
            }
        };
        // Returning an empty string leaves the link target as just the URL passed to addLinks,
        // with nothing from the matched text appended.
        Linkify.TransformFilter transformFilter = new Linkify.TransformFilter() {
            @Override
            public final String transformUrl(final Matcher match, String url) {
                return "";
            }
        };

        agreementText = (TextView) findViewById(R.id.commercial_data_agreement);
        // Each pattern matches its phrase literally and case-sensitively, so the agreement text
        // must contain these exact words for a link to appear.
        Pattern servicePattern = Pattern.compile("Service Agreement");
        Linkify.addLinks(agreementText, servicePattern, "http://vendor.example/about/policy-center/service-agreement/", matchFilter, transformFilter);
        Pattern privacyPattern = Pattern.compile("Privacy Policy");
        Linkify.addLinks(agreementText, privacyPattern, "http://vendor.example/about/policy-center/privacy-policy/", matchFilter, transformFilter);
        Pattern eulaPattern = Pattern.compile("EULA");
        Linkify.addLinks(agreementText, eulaPattern, "http://vendor.example/about/policy-center/eula/", matchFilter, transformFilter);

    }

    @Override
    protected void onStart() {
        super.onStart();

        AppboyHelper.displayInAppMessage(this);
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);

        // The dialog is dismissed, but the field keeps its reference.
        if (CaptureVehicleInfoActivity.this != null && !CaptureVehicleInfoActivity.this.isFinishing()) {
            if (progressDialog != null && progressDialog.isShowing()) {
                progressDialog.dismiss();
            }
        }

        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();

        Button button = (Button) findViewById(R.id.btn_submit_commercial_data);
        // Pulling focus to the button keeps the DOT field from gaining focus on resume. Gaining
        // focus would fire its listener and swap a shown carrier name for the raw number.
        button.requestFocus();
    }

    @Override
    public void onBackPressed() {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "captureVehicleInfo_button_back");
        // Unsaved edits are written to the store before leaving, so the previous screen can come
        // back to them.
        saveRegistration();

        Intent captureTransponderIntent = new Intent(this,
                CaptureTransponderActivity.class);
        // With CLEAR_TOP, an existing transponder screen in the task is brought forward and the
        // activities above it are removed.
        captureTransponderIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        startActivity(captureTransponderIntent);
        finish();
    }

    public void startTrial(View view) {
        ((AgathaApp) this.getApplication()).sendButtonPressEvent(this, "captureVehicleInfo_button_start_trial");

        // The form is checked first, so an invalid form never starts a thread even when none is
        // running.
        if (validateForm() && (registrationThread == null || !registrationThread.isAlive())) {
            // Saving first puts the current form values into the store before the registration
            // thread starts.
            saveRegistration();

            // The dialog is skipped if the activity is finishing, but the thread is still started.
            if (CaptureVehicleInfoActivity.this != null && !CaptureVehicleInfoActivity.this.isFinishing()) {
                progressDialog = ProgressDialog.show(this, null,
                        getString(R.string.registering_new_account));
            }

            registrationThread = new UserRegistrationThread(this);
            registrationThread.start();
        }
    }

    private void saveRegistration() {
        DeviceRegistration deviceRegistration = registrationStore.getDeviceRegistration();

        String dot = dotNumberView.getText().toString();
        // A carrier name shown in the field fails this check, so it never overwrites the stored
        // DOT. An empty field passes and stores an empty string.
        if (TextUtils.isDigitsOnly(dot)) {
            deviceRegistration.dotNumber = dot;
        }
        // The plate is normalised to lowercase here, so "AB12" is saved as "ab12".
        deviceRegistration.licensePlate = licensePlateView.getText().toString().toLowerCase();
        // The spinner's selected label text is stored, which is what onCreate later matches with
        // getPosition.
        deviceRegistration.jurisdiction = jurisdictionSpinner.getSelectedItem().toString();
        registrationStore.setDeviceRegistration(deviceRegistration);
    }

    private boolean validateForm() {
        // In the staging environment all form checks are skipped.
        if (AppUtils.isStagingEnvironment()) {
            return true;
        }

        boolean result = false;

        // Fields are checked in order (plate, jurisdiction, DOT), and only the first failure is
        // reported. An empty plate hides any other problems until it is fixed.
        if (licensePlateView.getText().toString().length() == 0) {
            licensePlateView.requestFocus();
            licensePlateView.setError(getString(R.string.validation_required));
            result = false;
        } else if (jurisdictionSpinner.getSelectedItemPosition() == 0) {
            // show jurisdiction not selected dialog
            Intent selectJurisdictionError = new Intent(this, SelectJurisdictionErrorActivity.class);
            startActivity(selectJurisdictionError);
            result = false;
        } else if (dotNumberView.getText().toString().length() == 0) {
            dotNumberView.requestFocus();
            dotNumberView.setError(getString(R.string.validation_required));
            result = false;
        } else {
            result = true;
        }

        return result;
    }

    /**
     * Resolves the stored DOT to a carrier name and records the outcome in the store, returning
     * whether the DOT is valid. A record already marked validated returns true without an API
     * call. Any other state makes a synchronous API call on the caller's thread.
     */
    final boolean validateDotNumber() {
        DeviceRegistration registration = registrationStore.getDeviceRegistration();
        boolean result = true;

        if (registration != null && registration.dotNumber != null && registration.dotNumber.length() > 0 &&
                registration.isDotValidated()) {
            Logger.debug("CaptureVehicleInfoActivity", "Already have DOT resolved");
        } else {
            CarrierWebApi carrierWebApi = new CarrierWebApi(getApplicationContext());

            try {
                // The lookup uses the jurisdiction label currently selected in the spinner, not
                // the one saved in the record.
                String name = carrierWebApi.getCarrierName(registration.dotNumber,
                        jurisdictionSpinner.getSelectedItem().toString());

                // An empty or null name means the DOT was not found, so the stale carrier name is
                // cleared and the record is saved as unvalidated.
                if ((name != null) && (name.length() > 0)) {
                    registration.carrierName = name;
                    registration.setDotValidated(true);
                    Logger.debug("CaptureVehicleInfoActivity", "Validated DOT from API");
                } else {
                    registration.carrierName = "";
                    registration.setDotValidated(false);
                    result = false;
                    Logger.debug("CaptureVehicleInfoActivity", "Failed to validate DOT");
                }

                registrationStore.setDeviceRegistration(registration);
            } catch (ApiException exc) {
                // On an API error nothing is written to the store, so the record keeps whatever it
                // held before the call.
                result = false;
                Logger.error("CaptureVehicleInfoActivity", exc.getMessage());
            }
        }

        Logger.debug("CaptureVehicleInfoActivity", "Carrier for DOT, validated? " + result);

        return result;
    }

}
