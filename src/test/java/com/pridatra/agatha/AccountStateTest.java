/*
 * Covers account states at dashboard start. A device revoked on the server makes the app show a
 * toast and exit with status 0. An account with several vehicles opens the selector and sets the
 * multiple-vehicles flag, and a vehicle refresh after payment updates the chosen vehicle and the
 * dashboard. It uses DashboardTest's sign-in, open and next-screen helpers against the seeded
 * server.
 */
package com.pridatra.agatha;

import static com.pridatra.agatha.DashboardTest.app;
import static com.pridatra.agatha.DashboardTest.nextScreen;
import static com.pridatra.agatha.DashboardTest.open;
import static com.pridatra.agatha.DashboardTest.session;
import static com.pridatra.agatha.DashboardTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.DashboardActivity;
import com.pridatra.agatha.tasks.RetrieveVehicleCountTask;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.webapis.VehicleApi;

import org.junit.Test;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class AccountStateTest extends AppTestCase {

    @Test
    public void invalidRegistrationShowsToastAndExits() throws Throwable {
        // Signs in first so the session holds a device, then revokes it so the server no longer
        // accepts it.
        store.revokeDevice(signIn("pending").deviceId);
        // An array, because the lambda cannot assign a captured local.
        boolean[] ranWhileToastShows = {false};
        DashboardTest.expectExit(() -> {
            try {
                open();
            } catch (Throwable e) {
                // A SecurityException is already a RuntimeException and passes through unwrapped,
                // so expectExit still catches it.
                throw e instanceof RuntimeException ? (RuntimeException) e : new RuntimeException(e);
            }
            // Reached only if open returned normally, which shows the exit happens afterwards,
            // while the looper runs.
            ranWhileToastShows[0] = true;
            shadowOf(mainLooper()).idleFor(Duration.ofMillis(3500));    // the long toast's time
        });
        assertTrue(ranWhileToastShows[0]);
        assertEquals("ExampleApp: Contact support, invalid registration.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void severalVehiclesSetTheFlagAndRefreshTheChosenOne() throws Throwable {
        // Six vehicles: the newest is not among the five most recently driven.
        long newest = 0;
        // Adds Units 104 to 106 to account 1001; newest keeps the id of the last one.
        for (int i = 4; i <= 6; i++) {
            newest = store.addVehicle(1001, "Unit 10" + i);
        }
        signIn("driver");
        DashboardActivity d = open().get();
        assertTrue(session().hasMultipleVehicles());
        // None chosen yet: the selector opens.
        assertEquals(".activities.VehicleSelectorActivity", nextScreen());

        // The driver picks Unit 106 (as the selector stores it); the account is paid meanwhile.
        long id = newest;
        // get() fails the test if the search does not return the new vehicle.
        Vehicle chosen = new VehicleApi(app()).searchVehicles().stream().filter(v -> v.id == id).findFirst().get();
        session().setCurrentVehicle(chosen);
        store.makePaid("driver@example.com");
        // Run here, so that no menu of the open dashboard reads the flag while the task rewrites it.
        new RetrieveVehicleCountTask(app()).run();
        idle();
        // The refresh must keep the vehicle the driver chose.
        assertEquals(id, session().getCurrentVehicle().id);
        assertEquals(3, session().getCurrentVehicle().accountType);
        assertEquals(View.GONE, d.findViewById(R.id.dashboard_information_area).getVisibility());
        // The options menu is built by hand through the activity's own create and prepare calls,
        // so the visibility reflects the session after the refresh.
        Menu menu = new RoboMenu(d);
        d.onCreateOptionsMenu(menu);
        d.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.dashboard_menu_select_vehicle).isVisible());
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_select_vehicle);
        assertEquals(".activities.VehicleSelectorActivity", nextScreen());
    }
}
