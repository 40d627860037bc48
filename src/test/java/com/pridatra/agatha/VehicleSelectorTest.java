/*
 * Robolectric tests drive VehicleSelectorActivity against the store's vehicles. They cover row
 * contents, the per-row photo button, the add-vehicle link, searching by button or keyboard key,
 * the twenty-row cap with its hint, the no-results and connection-error dialogs, and choosing a
 * vehicle into the session. Loads are asynchronous, so open() polls until the list has rows and
 * reload() polls until the adapter instance changes after an action. The selector and list fields
 * hold the screen under test and must be set before search() or reload() run.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.TripPhotoActivity;
import com.pridatra.agatha.activities.VehicleSelectorActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Vehicle;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@Config(qualifiers = "h1200dp") // all rows of four vehicles laid out
public class VehicleSelectorTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();
    private VehicleSelectorActivity selector;
    private ListView list;

    /**
     * Puts the first seeded device into the session before each screen opens.
     */
    @Before
    public void signedInAsSeedDriver() throws Exception {
        session().setCurrentDevice(new DeviceInfo(new JSONObject(store.devices().get(0).toString())));
    }

    @Test
    public void listsVehiclesTakesARowPhotoAndChoosesOne() {
        // Three seeded vehicles plus this one give the four rows counted below; the fourth row
        // belongs to this vehicle, added without a photo.
        long noPhoto = store.addVehicle(1001, "Unit 104");
        open();
        assertEquals(4, list.getAdapter().getCount());
        View first = list.getChildAt(0);
        assertEquals("Unit Unit 101", text(first, R.id.vehicle_unit_name));
        assertEquals("EXT-101", text(first, R.id.vehicle_license));
        assertEquals("AR", text(first, R.id.vehicle_jurisdiction));
        assertEquals("Example Freight Lines", text(first, R.id.vehicle_company));
        // The first row's photo button is hidden, while the row of the vehicle added without a
        // photo shows one.
        assertEquals(View.GONE, first.findViewById(R.id.image_capture).getVisibility());

        View photo = list.getChildAt(3).findViewById(R.id.image_capture);
        assertEquals(View.VISIBLE, photo.getVisibility());
        // Tapping a row's photo button makes that row's vehicle current and opens the photo screen
        // with skip hidden.
        photo.performClick();
        ShadowActivity.IntentForResult forPhoto = shadowOf(selector).getNextStartedActivityForResult();
        assertEquals(TripPhotoActivity.class.getName(), forPhoto.intent.getComponent().getClassName());
        assertTrue(forPhoto.intent.getBooleanExtra("HIDE_SKIP_BUTTON", false));
        assertEquals(noPhoto, session().getCurrentVehicle().id);
        // A RESULT_OK from the photo screen leaves the selector open.
        shadowOf(selector).receiveResult(forPhoto.intent, android.app.Activity.RESULT_OK, new Intent());
        assertFalse(selector.isFinishing());

        // The add-vehicle menu item opens a contact page URL rather than a screen in the app.
        shadowOf(selector).clickMenuItem(R.id.vehicle_selector_menu_add_vehicle);
        assertEquals("http://vendor.example/contact-page/", shadowOf(selector).getNextStartedActivity().getDataString());
        // Only "Unit 104" matches; false means the search button is pressed rather than the
        // keyboard key.
        search("104", false);
        assertEquals(1, list.getAdapter().getCount());
        // Resetting the search reloads the unfiltered list, back to four rows.
        reload(() -> shadowOf(selector).clickMenuItem(R.id.vehicle_selector_menu_reset_search));
        assertEquals(4, list.getAdapter().getCount());

        // Clicking position 1 chooses the second row, vehicle 2002, making it current and closing
        // the selector.
        list.performItemClick(list.getChildAt(1), 1, 0);
        assertEquals(2002, session().getCurrentVehicle().id);
        assertTrue(selector.isFinishing());
    }

    @Test
    public void searchOverTwentyIsTrimmedWithAHintAndNoneFoundSaysSo() {
        // Twenty-one added plus three seeded make 24 vehicles, more than the screen shows at once.
        for (int i = 1; i <= 21; i++) {
            store.addVehicle(1001, String.format("Fleet %02d", i));
        }
        open();
        TextView hint = (TextView) selector.findViewById(R.id.search_hint);
        // Unfiltered: the five most recently driven vehicles, no hint.
        assertTrue(server.requestLog().toString().contains("drivenVehicle/?limit=5"));
        assertEquals(5, list.getAdapter().getCount());
        assertEquals(View.GONE, hint.getVisibility());
        // "Fleet 2" matches only Fleet 20 and Fleet 21, two rows, under the cap, so no hint shows.
        search("Fleet 2", true);
        assertEquals(2, list.getAdapter().getCount());
        assertEquals(View.GONE, hint.getVisibility());

        search("fleet", false);
        // The search asks for 21, one more than the 20 rows shown, so a 21st result tells the
        // screen the list was cut; Fleet 21 is dropped and the hint appears.
        assertTrue(server.requestLog().toString().contains("filter=fleet&limit=21"));
        assertEquals(20, list.getAdapter().getCount());
        assertEquals("Fleet 20", ((Vehicle) list.getAdapter().getItem(19)).unitName);
        assertEquals(View.VISIBLE, hint.getVisibility());
        assertEquals(selector.getString(R.string.vehicles_increase_search_filter), hint.getText().toString());

        // No match empties the list and opens the no-results dialog.
        search("zzz", false);
        assertEquals(0, list.getAdapter().getCount());
        ShadowAlertDialog none = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(selector.getString(R.string.vehicles_no_results), none.getTitle().toString());
        assertEquals(selector.getString(R.string.vehicles_decrease_search_filter), none.getMessage().toString());
    }

    @Test
    public void searchSendsTheFilterWhole() {
        store.addVehicle(1001, "A&B #1");
        store.addVehicle(1001, "A-C");
        open();
        // & and # are query-string delimiters, so matching only "A&B #1", and not "A-C", shows the
        // whole filter reached the server as one value.
        search("A&B #1", false);
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("A&B #1", ((Vehicle) list.getAdapter().getItem(0)).unitName);
    }

    @Test
    public void loadErrorOffersRetry() {
        // With the server down before the screen opens, the first load fails.
        server.setDown(true);
        selector = Robolectric.buildActivity(VehicleSelectorActivity.class).setup().get();
        // ProgressDialog is itself an AlertDialog, so the wait skips the loading dialog and stops
        // on the error one.
        waitFor("error dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(selector.getString(R.string.error), shadowOf(error).getTitle().toString());
        assertEquals(selector.getString(R.string.error_unable_to_connect_to_server), shadowOf(error).getMessage().toString());
        // The list is looked up here because open(), which normally sets it, is not used.
        list = (ListView) selector.findViewById(R.id.vehicles_list);
        server.setDown(false);
        // Retrying after the server is back reloads the list with the three seeded vehicles.
        reload(() -> error.getButton(DialogInterface.BUTTON_POSITIVE).performClick());
        assertEquals(3, list.getAdapter().getCount());

        // The home (up) item is handled and closes the selector.
        assertTrue(shadowOf(selector).clickMenuItem(android.R.id.home));
        assertTrue(selector.isFinishing());
    }

    private void open() {
        selector = Robolectric.buildActivity(VehicleSelectorActivity.class).setup().get();
        list = (ListView) selector.findViewById(R.id.vehicles_list);
        // Waits for an adapter and at least one laid-out row, so getChildAt works as soon as
        // open() returns.
        waitFor("vehicles", () -> list.getAdapter() != null && list.getChildCount() > 0);
    }

    /** Types the filter and presses the search button, or the keyboard's search key. */
    private void search(String filter, boolean imeKey) {
        EditText field = (EditText) selector.findViewById(R.id.vehicle_filter);
        field.setText(filter);
        // Either way the action must replace the adapter, which reload() waits for.
        reload(imeKey ? () -> field.onEditorAction(EditorInfo.IME_ACTION_SEARCH)
                : () -> selector.findViewById(R.id.vehicle_search).performClick());
    }

    /**
     * Each load installs a new adapter instance, so a change of instance, not of content, marks
     * the load as done; an action that keeps the same adapter keeps the wait from ending.
     */
    private void reload(Runnable action) {
        ListAdapter before = list.getAdapter();
        action.run();
        waitFor("new list", () -> list.getAdapter() != before);
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private SessionStore session() {
        return SessionStore.getInstance(app);
    }
}
