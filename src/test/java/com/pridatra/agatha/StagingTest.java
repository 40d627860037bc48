/*
 * In the staging build the app plays a staged trip for the chosen sample vehicle. Each tap on the
 * dashboard or on the open trip notice moves the trip one stage. Each stage starts
 * TripNotificationActivity with a FenceActionState as JSON in the MESSAGE extra. Setup picks the
 * staging environment, enables GPS and stores a last app version before any activity starts.
 * notices empties Robolectric's list of started activities into oldest-first stage states and
 * keeps the newest intent in last, so the open notice can be handed the next stage through
 * newIntent. The tests compare each vehicle's sequence of actions and the instruction stored at
 * the end.
 */
package com.pridatra.agatha;

import static com.pridatra.common.models.UiActions.ACTION.COMMAND_BYPASS_STATION;
import static com.pridatra.common.models.UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS;
import static com.pridatra.common.models.UiActions.ACTION.COMMAND_FOLLOW_TRANSPONDER;
import static com.pridatra.common.models.UiActions.ACTION.NOTIFICATION_1_MILE;
import static com.pridatra.common.models.UiActions.ACTION.NOTIFICATION_2_MILES;
import static com.pridatra.common.models.UiActions.ACTION.NOTIFICATION_EXITING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.widget.ListView;

import com.google.gson.Gson;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.activities.StagingDashboardActivity;
import com.pridatra.agatha.activities.TripNotificationActivity;
import com.pridatra.agatha.activities.VehicleSelectorActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.ClearanceTransaction.Commands;
import com.pridatra.common.models.FenceActionState;
import com.pridatra.common.models.UiActions.ACTION;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.webapis.VehicleApi;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

/** J23: the staging build walks a staged trip, one tap per stage, by the chosen sample vehicle. */
public class StagingTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void stagingBuildWithGps() throws Exception {
        environment("staging");
        shadowOf(app.getSystemService(LocationManager.class)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        SessionStore.getInstance(app).setWhatsNewLastAppVersion(1L);
    }

    /** A touch on the screen where no view takes it. */
    private static void tap(Activity activity) {
        // The event goes straight to the activity's onTouchEvent: ACTION_DOWN at (50, 50) with
        // zero times and no meta state, so no view handles it. idle then runs the work the tap
        // posted.
        activity.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 50, 50, 0));
        idle();
    }

    /** The latest trip notice started. */
    private Intent last;

    /** The trip notices started since the last call, in order (the shadow hands out the newest first). */
    private List<FenceActionState> notices() {
        List<FenceActionState> states = new ArrayList<>();
        // Peeked before draining, so last holds the newest started intent even after the loop
        // empties the list.
        last = shadowOf(app).peekNextStartedActivity();
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            assertEquals(TripNotificationActivity.class.getName(), i.getComponent().getClassName());
            // Each state is inserted at index 0. Intents pulled as C, B, A, newest first, end up
            // as the list A, B, C.
            states.add(0, new Gson().fromJson(i.getStringExtra("MESSAGE"), FenceActionState.class));
        }
        return states;
    }

    private ACTION lastAction() {
        List<FenceActionState> states = notices();
        // Returns the newest stage since the previous call; it throws if no notice was started, so
        // a tap that fails to advance fails the test.
        return states.get(states.size() - 1).currentAction;
    }

    @Test
    public void chosenVehicleTripIsWalkedByTaps() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity entry = Robolectric.buildActivity(ApplicationEntryPointActivity.class, launch).setup().get();
        Activity dashboard = Robolectric.buildActivity(StagingDashboardActivity.class,
                shadowOf(entry).getNextStartedActivity()).setup().get();
        Intent[] next = new Intent[1];
        // The one-element array lets the lambda keep the intent it polled; waitFor repeats until
        // the dashboard has started one.
        waitFor("vehicle selector", () -> (next[0] = shadowOf(dashboard).getNextStartedActivity()) != null);
        assertEquals(VehicleSelectorActivity.class.getName(), next[0].getComponent().getClassName());
        // Clearing the recorded starts means later reads see only what the selector and the trip
        // start.
        shadowOf(app).clearNextStartedActivities();

        Activity selector = Robolectric.buildActivity(VehicleSelectorActivity.class, next[0]).setup().get();
        ListView list = selector.findViewById(R.id.vehicles_list);
        // Staging offers four sample vehicles, and list item 0 is the vehicle with id 1.
        waitFor("sample vehicles", () -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
        shadowOf(list).performItemClick(0);
        assertEquals(1, SessionStore.getInstance(app).getCurrentVehicle().id);
        Activity trip = Robolectric.buildActivity(StagingDashboardActivity.class,
                shadowOf(selector).getNextStartedActivity()).setup().get();

        tap(trip);
        ActivityController<TripNotificationActivity> notice =
                Robolectric.buildActivity(TripNotificationActivity.class, shadowOf(app).getNextStartedActivity()).setup();
        // Stages after the first notice for vehicle 1; the first notice's own action is not
        // checked.
        ACTION[] expected = {NOTIFICATION_1_MILE, COMMAND_FOLLOW_ROAD_SIGNS, NOTIFICATION_EXITING};
        for (ACTION action : expected) {
            tap(notice.get());
            assertEquals(action, lastAction());
            // Delivering the newest intent to the open notice shows the next stage there, and the
            // next tap advances from it.
            notice.newIntent(last);
        }
        // The follow-road-signs stage is stored as a PULLIN instruction.
        assertEquals(Commands.PULLIN, SessionStore.getInstance(app).getMostRecentInstruction().command);
        tap(notice.get());
        assertTrue(notice.get().isFinishing());
    }

    @Test
    public void gpsTurnedOnInLocationSettingsStartsTheTrip() throws Throwable {
        LocationManager lm = app.getSystemService(LocationManager.class);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        SessionStore.getInstance(app).setCurrentVehicle(new VehicleApi(app).searchVehicles().get(1));
        Activity dashboard = Robolectric.buildActivity(StagingDashboardActivity.class,
                new Intent(app, StagingDashboardActivity.class)).setup().get();
        // With GPS off the dashboard shows a dialog, and its neutral button opens location
        // settings for a result.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent settings = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // Coming back from settings with GPS now on starts the trip, and one notification is
        // posted.
        shadowOf(dashboard).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).size());
        shadowOf(app).clearNextStartedActivities();
        tap(dashboard);
        // The first tap after that gives the first stage, the 2-mile notice.
        assertEquals(NOTIFICATION_2_MILES, lastAction());
    }

    @Test
    public void eachSampleVehicleHasItsOwnStages() throws Throwable {
        List<Vehicle> samples = new VehicleApi(app).searchVehicles();
        SessionStore session = SessionStore.getInstance(app);
        session.setCurrentVehicle(samples.get(1));
        Activity dashboard = Robolectric.buildActivity(StagingDashboardActivity.class,
                new Intent(app, StagingDashboardActivity.class)).setup().get();
        // Drains what the dashboard start produced, so each trip below counts only the notices its
        // own taps start.
        notices();

        Object[][] trips = {
                {2, new ACTION[] {NOTIFICATION_2_MILES, NOTIFICATION_1_MILE, COMMAND_BYPASS_STATION, NOTIFICATION_EXITING}, Commands.BYPASS},
                {3, new ACTION[] {NOTIFICATION_2_MILES, NOTIFICATION_1_MILE, COMMAND_FOLLOW_TRANSPONDER, NOTIFICATION_EXITING}, Commands.TRANSPONDER},
                {4, new ACTION[] {NOTIFICATION_2_MILES, NOTIFICATION_1_MILE, NOTIFICATION_EXITING}, Commands.TRANSPONDER},
        };
        // vehicle 4 stores no instruction of its own: the last one stays
        for (Object[] t : trips) {
            // Vehicle ids 2 to 4 sit at list index id minus 1.
            Vehicle vehicle = samples.get((Integer) t[0] - 1);
            session.setCurrentVehicle(vehicle);
            List<FenceActionState> seen = new ArrayList<>();
            // Taps until the last notice seen is EXITING. The assertion allows stages 0 to 3, so a
            // trip that never exits fails after four taps instead of looping.
            for (int stage = 0; seen.isEmpty() || seen.get(seen.size() - 1).currentAction != NOTIFICATION_EXITING; stage++) {
                assertTrue("trip of vehicle " + vehicle.id + " ends", stage < 4);
                tap(dashboard);
                seen.addAll(notices());
            }
            List<ACTION> actions = new ArrayList<>();
            for (FenceActionState s : seen) {
                actions.add(s.currentAction);
                // the non-participating vehicle's fences are not the service's own
                assertEquals(vehicle.id == 4, s.currentFence != null && s.currentFence.status == 4);
            }
            assertEquals(List.of((ACTION[]) t[1]), actions);
            assertEquals(t[2], session.getMostRecentInstruction().command);
        }
    }
}
