/*
 * Shows a warning screen when a DOT number could not be matched to a carrier, naming the number
 * from the stored registration record. The contact text depends on whether the device can place
 * calls, and the call button is hidden when it cannot. Each button handler first sends a
 * button-press event through the application object, then closes the screen, opens an email
 * composer or opens the dialer. If no app can handle the email or dial intent, the error is only
 * logged and the screen stays open.
 */
package com.pridatra.agatha.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.tracking.DeviceInfoUtils;
import com.pridatra.common.tracking.Logger;

public class CaptureVehicleInfoDotWarning extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.capture_vehicle_dot_warning);
        SessionStore store = SessionStore.getInstance(getApplicationContext());
        DeviceRegistration deviceRegistration = store.getDeviceRegistration();

        final TextView messageNotFoundView = findViewById(
                R.id.dot_warning_info_dialog_message_not_found);
        // Builds the message as the resource text, a space, the stored DOT and a full stop, e.g.
        // "... 123456.". A null DOT would be rendered as the text "null".
        String vehicleInfoDialogMessageNotFound =
                getResources().getString(R.string.vehicle_info_dialog_message_not_found) + " " +
                        deviceRegistration.dotNumber + ".";
        messageNotFoundView.setText(vehicleInfoDialogMessageNotFound);

        final TextView messageContactUsView = findViewById(
                R.id.dot_warning_info_dialog_message_contact_us);

        // On a device without telephony, the call button is removed from the layout with GONE, and
        // the message that mentions no phone is shown instead.
        if (DeviceInfoUtils.hasTelephony(getApplicationContext())) {
            messageContactUsView.setText(
                    getResources().getString(R.string.vehicle_info_dialog_message_contact_us_with_phone));
        } else {
            // hide CALL US button
            findViewById(R.id.dot_warning_button_call_us).setVisibility(View.GONE);
            messageContactUsView.setText(
                    getResources().getString(
                            R.string.vehicle_info_dialog_message_contact_us_without_phone));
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

    public void focusOnDot(View v) {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "doterror_button_edit_dot");

        // Editing the DOT is done by finishing this screen, which returns to the activity beneath
        // it in the task.
        finish();
    }

    public void emailUs(View v) {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "doterror_button_email_us");

        try {
            // SENDTO with a mailto URI limits the chooser to email apps.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:support@vendor.example"));
            startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            Logger.logException("CaptureVehicleInfoDotWarning", exc);
        }
    }

    public void callUs(View v) {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "doterror_button_call_us");

        try {
            // ACTION_DIAL only fills in the dialer, so the user still places the call and no call
            // permission is needed.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse("tel:18005550199"));
            startActivity(intent);
        } catch (ActivityNotFoundException exc) {
            Logger.logException("CaptureVehicleInfoDotWarning", exc);
        }
    }
}
