/*
 * Dashboard tests, plus helpers that other tests import. signIn logs a seeded account in through
 * the web API and keeps only its device in the session. open builds the dashboard, answers its
 * email capture step and waits for the app's task threads. next and nextScreen take started
 * intents off the application's queue one at a time. A BackupManager shadow records dataChanged
 * calls. expectExit turns System.exit into an exception to check the status. The tests check what
 * the dashboard shows for pending, expired, paid and heads-up accounts, the screens its menu
 * opens, the GPS prompt, and the back-button choices.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.backup.BackupManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.BypassActivationPendingActivity;
import com.pridatra.agatha.activities.CaptureUserEmailActivity;
import com.pridatra.agatha.activities.ConfirmAppCloseActivity;
import com.pridatra.agatha.activities.DashboardActivity;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.webapis.UserWebApi;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBackupManager;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the shadow below for every test in this class.
 */
@Config(shadows = DashboardTest.BackupRequests.class)
public class DashboardTest extends AppTestCase {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000.
     */
    static final long DAY = 86_400_000L;

    /** Records BackupManager.dataChanged(package), which Robolectric leaves without a service. */
    @Implements(BackupManager.class)
    public static class BackupRequests extends ShadowBackupManager {
        /**
         * Static, so it outlives a test; a test that checks it clears it first.
         */
        static final List<String> packages = new ArrayList<>();

        @Implementation
        protected static void dataChanged(String packageName) {
            packages.add(packageName);
        }
    }

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SessionStore session() {
        return SessionStore.getInstance(app());
    }

    static String str(int id) {
        return app().getString(id);
    }

    /** Signs in as LoginTask does: login/ with the device uuid, then the cleared session keeps the
     *  device. With the seed uuid, driver@ gets the server's device 3001. */
    static DeviceInfo signIn(String who) throws Throwable {
        String uuid = "00000000-0000-4000-8000-000000003001";
        session().setDeviceUniqueId(uuid);
        UserWebApi api = new UserWebApi(app());
        // The password is the account key plus "-pass", e.g. "pending" signs in with
        // "pending-pass".
        api.login(new JSONObject().put("uuid", uuid).put("email", who + "@example.com").put("password", who + "-pass"));
        // The device comes from the first object of the login reply.
        DeviceInfo device = new DeviceInfo(api.objects.getJSONObject(0).getJSONObject("DeviceInfo"));
        // Clearing after login drops whatever the login call stored; only the device is then put
        // back.
        session().clearSession();
        session().setCurrentDevice(device);
        return device;
    }

    /** Opens the dashboard as the launcher screen does, with what's new seen; the email capture
     *  closes at once for the registered device and its result continues the start-up. */
    static ActivityController<DashboardActivity> open() throws Throwable {
        // Stores the installed versionCode as the last what's-new version.
        session().setWhatsNewLastAppVersion((long) app().getPackageManager().getPackageInfo(app().getPackageName(), 0).versionCode);
        ActivityController<DashboardActivity> c = Robolectric.buildActivity(DashboardActivity.class,
                new Intent(app(), DashboardActivity.class)).setup();
        // The first activity the dashboard starts is the email capture.
        Intent capture = shadowOf(c.get()).getNextStartedActivity();
        Activity email = Robolectric.buildActivity(CaptureUserEmailActivity.class, capture).setup().get();
        // Passes the capture screen's own result code back to the dashboard, with no data.
        shadowOf(c.get()).receiveResult(capture, shadowOf(email).getResultCode(), null);
        settle();
        return c;
    }

    /** Waits until no task thread of the app is running. */
    static void settle() {
        // Matches only threads whose class lies in the tasks package, not pool threads that merely
        // run task code.
        waitFor("the app's tasks", () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> t.getClass().getName().startsWith("com.pridatra.agatha.tasks.")));
    }

    /**
     * Each call removes one intent; with none left it returns null, and nextScreen then throws.
     */
    static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static String nextScreen() {
        // The short name is relative to the package, e.g. ".activities.LandingActivity".
        return next().getComponent().getShortClassName();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    static String text(View root, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return String.valueOf(((TextView) root.findViewById(id)).getText());
    }

    static int icon(Activity a) {
        ImageView v = a.findViewById(R.id.usage_instructions_service_indication_bypass);
        // The resource id the drawable was created from, compared with R.drawable values.
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }

    static void click(Activity a, int id) {
        // performClick returns true only when a click listener was set and called.
        assertTrue(a.findViewById(id).performClick());
    }

    /** The first view of the given type under root. */
    static <T extends View> T find(View root, Class<T> type) {
        // Pre-order, depth first, with root itself checked first; null when nothing matches.
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = find(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Runs the action and expects the app to call System.exit(0) on the main looper. */
    static void expectExit(Runnable action) {
        // Every other permission check passes; only exit is refused.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(java.security.Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                // The exception is thrown on the thread that called exit, which here is the test
                // thread running the action or the main looper.
                throw new SecurityException("exit " + status);
            }
        });
        try {
            action.run();
            // The condition never holds, so the block ends only through the exception or the 30 s
            // timeout, and the timeout's AssertionError fails the test.
            waitFor("exit", () -> false);
        } catch (SecurityException e) {
            // Any status other than 0 fails here.
            assertEquals("exit 0", e.getMessage());
        } finally {
            // Runs on every path, so later tests can exit normally.
            System.setSecurityManager(null);
        }
    }

    @Test
    public void pendingTrialDriverSeesHisTruckAndTips() throws Throwable {
        // Clears records left by earlier tests.
        BackupRequests.packages.clear();
        DeviceInfo device = signIn("pending");
        ActivityController<DashboardActivity> c = open();
        DashboardActivity d = c.get();

        // Opening the dashboard starts the fence service first.
        assertEquals(".services.FenceHandlerService", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getShortClassName());
        // Exactly one backup request, for the app's own package.
        assertEquals(List.of("com.pridatra.agatha"), BackupRequests.packages);
        // The app has reported version "1.0" for this device to the server.
        assertEquals("1.0", store.devices().stream().filter(j -> j.get("deviceId").getAsLong() == device.deviceId)
                .findFirst().get().get("appVersion").getAsString());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Unit 401", d.getSupportActionBar().getTitle());
        assertEquals("EXT-401", d.getSupportActionBar().getSubtitle());
        assertEquals(str(R.string.dashboard_service_status_bypass_pending), text(d, R.id.dashboard_sub_message));
        assertEquals(R.drawable.ic_ready_bypass_pending, icon(d));
        assertEquals("11 " + str(R.string.trial_days_remaining), text(d, R.id.dashboard_information_area_message));
        click(d, R.id.dashboard_information_area_button);
        assertEquals("http://contact.truckpass.example/contact-page/", next().getDataString());

        // Back on the dashboard, the balloon points at the take-photo item; its close hides it.
        c.pause().resume();
        idle();
        PopupWindow balloon = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(balloon.isShowing());
        assertEquals(str(R.string.dashboard_ballon_notification_message), text(balloon.getContentView(), R.id.balloon_tip_message));
        assertTrue(balloon.getContentView().findViewById(R.id.balloon_tip_close).performClick());
        assertFalse(balloon.isShowing());

        click(d, R.id.usage_instructions_service_indication_bypass);
        Activity pending = Robolectric.buildActivity(BypassActivationPendingActivity.class, next()).setup().get();
        // The first TextView on the pending screen is its title.
        assertEquals(str(R.string.bypass_activation_pending_title), String.valueOf(find(pending.getWindow().getDecorView(), TextView.class).getText()));
        // The first Button on the pending screen closes it.
        find(pending.getWindow().getDecorView(), Button.class).performClick();
        assertTrue(pending.isFinishing());
    }

    @Test
    public void menuOpensItsScreens() throws Throwable {
        signIn("pending");
        DashboardActivity d = open().get();
        // A RoboMenu filled through the activity's create and prepare calls, in that order, as the
        // framework does before showing it.
        Menu menu = new RoboMenu(d);
        d.onCreateOptionsMenu(menu);
        d.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.dashboard_menu_take_photo).isVisible());
        // Hidden for this account, unlike the several-vehicles case in AccountStateTest.
        assertFalse(menu.findItem(R.id.dashboard_menu_select_vehicle).isVisible());

        shadowOf(d).clickMenuItem(R.id.dashboard_menu_take_photo);
        // Photo is started for a result, so it is read from the activity's for-result queue.
        Intent photo = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(".activities.TripPhotoActivity", photo.getComponent().getShortClassName());
        assertTrue(photo.getBooleanExtra("HIDE_SKIP_BUTTON", false));
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_recall);
        assertEquals(".activities.TransactionDetailsActivity", nextScreen());
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_help);
        assertEquals(".activities.TourActivity", nextScreen());
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_share);
        // The share item starts a chooser whose wrapped intent carries the text.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(str(R.string.share_message), share.getStringExtra(Intent.EXTRA_TEXT));
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_contact_us);
        assertEquals("http://contact.truckpass.example/contact-page/", next().getDataString());
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_submit_feedback);
        assertEquals("http://contact.truckpass.example/contact-page/", next().getDataString());
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_coverage);
        assertEquals("http://www.truckpass.example/coverage-map", next().getDataString());
        // Without a browser the coverage map is a toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(d).clickMenuItem(R.id.dashboard_menu_coverage);
        assertEquals(str(R.string.dashboard_menu_coverage_error_no_browser), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withGpsOffTheDashboardAsksForLocationSettings() throws Throwable {
        signIn("pending");
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // Turned off before open, so the dashboard starts with GPS already off.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        DashboardActivity d = open().get();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
        AlertDialog gps = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(str(R.string.error_gps_is_required), String.valueOf(shadowOf(gps).getMessage()));
        // The neutral button opens the system location settings.
        gps.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        idle();
        Intent settings = shadowOf(d).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());
        // Still off when the driver comes back: asked again.
        shadowOf(d).receiveResult(settings, Activity.RESULT_CANCELED, null);
        // A cancelled result with GPS still off shows a new dialog instead of the old one.
        assertNotSame(gps, ShadowAlertDialog.getLatestAlertDialog());
        // Turned on there: the fence service starts.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(d).receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(FenceHandlerService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void backKeepsRunningInTheBackgroundOrQuits() throws Throwable {
        signIn("pending");
        DashboardActivity d = open().get();
        // One round per button; each round presses back, answers the confirm screen and passes its
        // result back to the dashboard.
        for (int button : new int[] {R.id.confirm_app_close_button_positive, R.id.confirm_app_close_button_negative}) {
            d.onBackPressed();
            Intent confirm = shadowOf(d).getNextStartedActivityForResult().intent;
            Activity c = Robolectric.buildActivity(ConfirmAppCloseActivity.class, confirm).setup().get();
            assertEquals(str(R.string.confirm_app_close_message_bypass_active), text(c, R.id.confirm_app_close_message));
            click(c, button);
            assertTrue(c.isFinishing());
            // Both the result code and the result intent are passed back.
            shadowOf(d).receiveResult(confirm, shadowOf(c).getResultCode(), shadowOf(c).getResultIntent());
        }
        // After both rounds the task has moved to the back, the fence service has stopped and the
        // dashboard is finishing.
        assertTrue(shadowOf(d).isTaskMovedToBack());
        assertEquals(".services.FenceHandlerService", shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getShortClassName());
        assertTrue(d.isFinishing());
    }

    @Test
    public void bypassStatusAndInformationAreaFollowTheAccount() throws Throwable {
        signIn("expired");
        ActivityController<DashboardActivity> c = open();
        DashboardActivity d = c.get();
        assertEquals(str(R.string.trial_expired), text(d, R.id.dashboard_information_area_message));
        assertEquals(str(R.string.dashboard_service_status_bypass_inactive), text(d, R.id.dashboard_sub_message));
        assertEquals(R.drawable.ic_ready_bypass_disabled, icon(d));
        click(d, R.id.usage_instructions_service_indication_bypass);
        assertEquals(1, next().getIntExtra("DESIRED_SERVICE_DESCRIPTION", -1));

        // Trial extended: back on the dashboard the activation check finds bypass active, and the
        // next start refreshes the truck.
        store.setTrialExpiration(2004, System.currentTimeMillis() + 5 * DAY + DAY / 2);
        c.pause().resume();
        // Waits for the activation check started by the resume.
        settle();
        assertTrue(session().isBypassServiceActive());
        // A new open refreshes the truck from the server.
        d = open().get();
        assertEquals("5 " + str(R.string.trial_days_remaining), text(d, R.id.dashboard_information_area_message));
        assertEquals(str(R.string.dashboard_service_status_bypass_active), text(d, R.id.dashboard_sub_message));
        assertEquals(R.drawable.ic_ready_bypass, icon(d));
        click(d, R.id.usage_instructions_service_indication_bypass);
        assertEquals(1, next().getIntExtra("DESIRED_SERVICE_DESCRIPTION", -1));

        store.setTrialExpiration(2004, System.currentTimeMillis() + DAY / 2);
        d = open().get();
        assertEquals("1 " + str(R.string.trial_day_remaining), text(d, R.id.dashboard_information_area_message));

        // Once paid, the information area is gone.
        store.makePaid("expired@example.com");
        d = open().get();
        assertEquals(View.GONE, d.findViewById(R.id.dashboard_information_area).getVisibility());

        // A sign-in with the heads-up account replaces the session's device.
        signIn("headsup");
        d = open().get();
        assertEquals(str(R.string.dashboard_service_status_bypass_inactive), text(d, R.id.dashboard_sub_message));
        assertEquals(str(R.string.dashboard_information_area_message_bypass_not_enabled), text(d, R.id.dashboard_information_area_message));
        click(d, R.id.dashboard_information_area_button);
        assertEquals(".activities.LandingActivity", nextScreen());
        d.onBackPressed();
        Activity close = Robolectric.buildActivity(ConfirmAppCloseActivity.class, next()).setup().get();
        // With bypass inactive, the close confirmation uses the heads-up-only message.
        assertEquals(str(R.string.confirm_app_close_message_heads_up_only), text(close, R.id.confirm_app_close_message));
    }
}
