/*
 * Walks the trial sign-up flow screen by screen: landing, user info, transponder choice, vehicle
 * info, then registration of a trial device and vehicle on the test server. Each next screen is
 * built from the intent the previous one started, and open checks that intent's target class.
 * Buttons are found by their visible text through a depth-first search of the view tree. Answers
 * are read back from SessionStore's DeviceRegistration and from the server store. launched first
 * gets a uuid from RegisterContactInfoTask, as the launcher would. The other tests cover field
 * validation, the plate filter, DOT lookup and its warning screen, a failed registration, and the
 * transponder checkbox rules.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.CaptureTransponderActivity;
import com.pridatra.agatha.activities.CaptureUserInfoActivity;
import com.pridatra.agatha.activities.CaptureVehicleInfoActivity;
import com.pridatra.agatha.activities.CaptureVehicleInfoDotWarning;
import com.pridatra.agatha.activities.LandingActivity;
import com.pridatra.agatha.activities.SelectJurisdictionErrorActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.tasks.RegisterContactInfoTask;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

public class TrialSignUpTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void trialButtonWalksTheSignUpToARegisteredTrialVehicle() {
        launched();
        Activity landing = Robolectric.buildActivity(LandingActivity.class).setup().get();
        // click returns the intent the button started, and open checks it targets
        // CaptureUserInfoActivity before building it.
        CaptureUserInfoActivity info = open(CaptureUserInfoActivity.class, click(landing, R.string.landing_button_get_started));

        click(info, R.string.next);
        for (int id : new int[] {R.id.user_registration_first_name, R.id.user_registration_last_name, R.id.user_registration_trial_email}) {
            // String.valueOf turns a missing error into the text "null", so an unmarked field
            // fails the comparison rather than throwing.
            assertEquals(info.getString(R.string.validation_required), String.valueOf(text(info, id).getError()));
        }
        fillUserInfo(info, "not-an-email");
        click(info, R.string.next);
        assertEquals(info.getString(R.string.validation_email_invalid_format), String.valueOf(text(info, R.id.user_registration_trial_email).getError()));
        // With the email invalid, Next starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
        text(info, R.id.user_registration_trial_email).setText("tara@example.com");
        CaptureTransponderActivity transponders = open(CaptureTransponderActivity.class, click(info, R.string.next));
        // The phone typed with brackets, a space and a dash is stored as digits only.
        assertEquals("5015550199", session().getDeviceRegistration().phone);

        transponders.findViewById(R.id.capture_transponder_norpass).performClick();
        // Checking one transponder replaces the default no-transponder choice with a list of just
        // that name.
        assertEquals(List.of("NORPASS"), session().getDeviceRegistration().transponder);
        CaptureVehicleInfoActivity vehicleInfo = open(CaptureVehicleInfoActivity.class, click(transponders, R.string.next));

        TextView plate = text(vehicleInfo, R.id.licencePlate);
        plate.setText("AB-12"); // not letters and digits only: the plate filter drops it
        // The filter rejects the whole entry, so the field stays empty.
        assertEquals("", plate.getText().toString());
        fillVehicleInfo(vehicleInfo, "Trk42", "1234567");
        vehicleInfo.findViewById(R.id.btn_submit_commercial_data).performClick();
        // Registration runs in the background; the screen finishes only after it succeeds.
        waitFor("registration", vehicleInfo::isFinishing);

        DeviceInfo device = session().getCurrentDevice();
        Vehicle vehicle = session().getCurrentVehicle();
        JsonObject stored = store.vehicle(vehicle.id);
        assertEquals(device.usrId, stored.get("usrId").getAsLong());
        assertEquals(4, stored.get("accountType").getAsInt());
        // The plate typed as "Trk42" is stored lowercased as "trk42".
        assertEquals("trk42", stored.get("licencePlate").getAsString());
        // Spinner position 3, set in fillVehicleInfo, is stored as the jurisdiction "AR".
        assertEquals("AR", stored.get("jurisdiction").getAsString());
        assertEquals("1234567", stored.get("dotNumber").getAsString());
        // The TrialSignUp milestone is queued after registration and reaches the server later, so
        // it is polled for.
        waitFor("TrialSignUp milestone", () -> store.received("contactInfoMilestone").toString().contains("TrialSignUp"));
    }

    @Test
    public void registrationFailureShowsToastAndStoresNothing() {
        CaptureVehicleInfoActivity vehicleInfo = toVehicleInfo();
        fillVehicleInfo(vehicleInfo, "Trk42", "1234567");
        server.setDown(true);
        vehicleInfo.findViewById(R.id.btn_submit_commercial_data).performClick();
        // With the server down, exactly one toast is shown.
        waitFor("toast", () -> ShadowToast.shownToastCount() == 1);
        assertEquals(vehicleInfo.getString(R.string.registration_failed), ShadowToast.getTextOfLatestToast());
        // The latest dialog has been closed again, the screen stays open for another try, and no
        // device is stored in the session.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(vehicleInfo.isFinishing());
        assertNull(session().getCurrentDevice());
        assertEquals(1, store.devices().size());
    }

    @Test
    public void vehicleInfoChecksAndUnknownDotWarning() {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        CaptureVehicleInfoActivity vehicleInfo = toVehicleInfo();
        View start = vehicleInfo.findViewById(R.id.btn_submit_commercial_data);

        start.performClick();
        assertEquals(vehicleInfo.getString(R.string.validation_required), String.valueOf(text(vehicleInfo, R.id.licencePlate).getError()));
        text(vehicleInfo, R.id.licencePlate).setText("Trk42");
        start.performClick();
        // A plate but no jurisdiction opens the jurisdiction error screen, and its OK button
        // closes it.
        Activity jurisdictionError = open(SelectJurisdictionErrorActivity.class, shadowOf(app).getNextStartedActivity());
        click(jurisdictionError, R.string.ok);
        assertTrue(jurisdictionError.isFinishing());
        ((Spinner) vehicleInfo.findViewById(R.id.spinner_jurisdiction)).setSelection(3);
        // After jurisdiction position 3 is chosen, a missing DOT number is the next error.
        start.performClick();
        assertEquals(vehicleInfo.getString(R.string.validation_required), String.valueOf(text(vehicleInfo, R.id.dotNumber).getError()));

        text(vehicleInfo, R.id.dotNumber).setText("9999999");
        // No carrier is found for this DOT number, so the app starts the warning screen in the
        // background, hence the poll.
        start.performClick();
        Intent[] next = new Intent[1];
        waitFor("DOT warning", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        Activity warning = open(CaptureVehicleInfoDotWarning.class, next[0]);
        // The message is the not-found text, a space, the DOT number and a full stop.
        assertEquals(warning.getString(R.string.vehicle_info_dialog_message_not_found) + " 9999999.",
                text(warning, R.id.dot_warning_info_dialog_message_not_found).getText().toString());
        // Email us starts a mailto intent and Call us a dial intent; the returned intent is read
        // without opening it.
        assertEquals("mailto:support@vendor.example", click(warning, R.string.dot_warning_button_email_us).getDataString());
        assertEquals(Intent.ACTION_DIAL, click(warning, R.string.dot_warning_button_call_us).getAction());
        // Edit DOT closes the warning without registering anything and leaves the typed number in
        // the vehicle screen.
        click(warning, R.string.dot_warning_button_edit_dot);
        assertTrue(warning.isFinishing());
        assertNull(session().getCurrentDevice());
        assertEquals("9999999", text(vehicleInfo, R.id.dotNumber).getText().toString());
    }

    @Test
    public void transponderCheckboxRules() {
        CaptureTransponderActivity screen = toTransponder();
        CheckBox none = (CheckBox) screen.findViewById(R.id.capture_transponder_no_transponders);
        CheckBox ncpass = (CheckBox) screen.findViewById(R.id.capture_transponder_ncpass);
        CheckBox prepass = (CheckBox) screen.findViewById(R.id.capture_transponder_prepass);
        // The screen opens with the no-transponder box checked.
        assertTrue(none.isChecked());

        none.performClick(); // unchecking "none" with nothing else is undone
        assertTrue(none.isChecked());
        ncpass.performClick();
        prepass.performClick();
        assertFalse(none.isChecked());
        // The list holds both names, NCPASS and then PrePass, and unchecking PrePass removes just
        // that name.
        assertEquals(List.of("NCPASS", "PrePass"), session().getDeviceRegistration().transponder);
        prepass.performClick();
        assertEquals(List.of("NCPASS"), session().getDeviceRegistration().transponder);
        none.performClick(); // clears the others
        assertFalse(ncpass.isChecked());
        // Checking none unchecks the others and leaves an empty list, not null.
        assertEquals(List.of(), session().getDeviceRegistration().transponder);

        ncpass.performClick();
        // back from the vehicle screen restores the saved choice
        Activity vehicleInfo = open(CaptureVehicleInfoActivity.class, click(screen, R.string.next));
        // Back from the vehicle screen starts a new transponder screen, which must rebuild its
        // boxes from the choice saved in the session.
        vehicleInfo.onBackPressed();
        CaptureTransponderActivity again = open(CaptureTransponderActivity.class, shadowOf(app).getNextStartedActivity());
        assertTrue(((CheckBox) again.findViewById(R.id.capture_transponder_ncpass)).isChecked());
        assertFalse(((CheckBox) again.findViewById(R.id.capture_transponder_no_transponders)).isChecked());
    }

    /** As the launcher leaves the app: a uuid from the server (and the API user's credentials). */
    private void launched() {
        // The task runs on its own thread, so the helper polls until the uuid is stored.
        new RegisterContactInfoTask(app).start();
        waitFor("uuid", () -> session().getDeviceUniqueId() != null);
    }

    private CaptureTransponderActivity toTransponder() {
        launched();
        CaptureUserInfoActivity info = Robolectric.buildActivity(CaptureUserInfoActivity.class).setup().get();
        fillUserInfo(info, "tara@example.com");
        return open(CaptureTransponderActivity.class, click(info, R.string.next));
    }

    private CaptureVehicleInfoActivity toVehicleInfo() {
        return open(CaptureVehicleInfoActivity.class, click(toTransponder(), R.string.next));
    }

    private static void fillUserInfo(Activity info, String email) {
        text(info, R.id.user_registration_first_name).setText("Tara");
        text(info, R.id.user_registration_last_name).setText("Trial");
        text(info, R.id.user_registration_trial_email).setText(email);
        text(info, R.id.user_registration_phone).setText("(501) 555-0199");
    }

    /** Plate, jurisdiction AR, and a DOT typed and left, which looks the carrier up. */
    private static void fillVehicleInfo(Activity screen, String plate, String dot) {
        text(screen, R.id.licencePlate).setText(plate);
        ((Spinner) screen.findViewById(R.id.spinner_jurisdiction)).setSelection(3);
        TextView dotView = text(screen, R.id.dotNumber);
        // Focus goes first to the DOT field and then to the submit button; leaving the field
        // starts the carrier lookup, and the field's text becomes the carrier name once the lookup
        // answers.
        assertTrue(dotView.requestFocus());
        dotView.setText(dot);
        assertTrue(screen.findViewById(R.id.btn_submit_commercial_data).requestFocus());
        waitFor("carrier name", () -> "Example Freight Lines".equals(dotView.getText().toString()));
    }

    /** Clicks the shown button with this text; returns the activity it started, if any. */
    private Intent click(Activity activity, int textId) {
        // The assertion's message is the button text, so a missing button names itself in the
        // failure.
        View button = find(activity.getWindow().getDecorView(), activity.getString(textId));
        assertNotNull(activity.getString(textId), button);
        assertTrue(button.performClick());
        // Returns the next recorded started intent, or null if the click started nothing.
        return shadowOf(app).getNextStartedActivity();
    }

    private static View find(View view, String text) {
        // Only shown Buttons count, and contentEquals compares the CharSequence text without
        // needing it to be a String.
        if (view instanceof Button && view.isShown() && text.contentEquals(((Button) view).getText())) {
            return view;
        }
        // Searches children in index order and returns the first match, so when two shown buttons
        // have the same text the earlier one in the tree wins.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        assertNotNull(type.getSimpleName(), intent);
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static TextView text(Activity activity, int id) {
        // Relies on findViewById's generic return to give a TextView; the edit fields are
        // TextViews too, so setText and getError work on them.
        return activity.findViewById(id);
    }

    private SessionStore session() {
        return SessionStore.getInstance(app);
    }
}
