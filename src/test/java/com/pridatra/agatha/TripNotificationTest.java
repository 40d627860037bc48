/*
 * Checks what TripNotificationActivity shows, plays and vibrates for each action the service
 * sends. show() calls the service's private notifyUi through reflection, takes the intent it
 * started, and either opens a new screen with it or hands it to the open one through newIntent, so
 * a run of show() calls acts as one trip on one screen. Media players are stubbed to a 100 ms
 * length and each source they load is recorded. After each step, assertSign checks the last sound
 * and the vibration, then clears both. The vehicle stored in the session and the fence passed in
 * decide the sign text, color and bottom panel.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.MediaPlayer;
import android.os.Vibrator;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.TripNotificationActivity;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.Fence;
import com.pridatra.common.models.UiActions.ACTION;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.models.VehicleOwner;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class TripNotificationTest extends AppTestCase {

    /**
     * Sources the players were asked to load, in order; assertSign reads only the newest and then
     * clears the list.
     */
    private final List<DataSource> sounds = new ArrayList<>();
    /**
     * Every player created, so the first test can check that each one reached END.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * Built but never created, since it only serves as the receiver for notifyUi.
     */
    private FenceHandlerService service;
    private ActivityController<TripNotificationActivity> controller;

    @Before
    public void setUp() {
        // Each sound lasts 100 ms with no preparation delay, so advancing the looper lets it
        // finish and be released.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> {
            sounds.add(ds);
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        service = Robolectric.buildService(FenceHandlerService.class).get();
    }

    @Test
    public void memberSiteTripShowsSignsWithSoundAndResetsAfter30s() {
        session().setCurrentVehicle(vehicle(4, "Unit 101"));
        // Turning the bypass service on is what makes the bottom icon read ready; the next test,
        // without it, gets the pending icon.
        session().updateBypassService(1);
        // Type A gives the two-mile notice. With permanent 1 the sign reads WEIGH STATION, while
        // permanent 0 in the next test reads INSPECTION SITE.
        Fence wakeUp = fence("A", 1, 1);
        Activity a = show(wakeUp, ACTION.NOTIFICATION_2_MILES);
        assertEquals("Unit 101", ((TripNotificationActivity) a).getSupportActionBar().getTitle());
        assertSign(a, "WEIGH STATION\n2 MILES AHEAD", R.drawable.sign_green_bottom, R.raw.wakeup, false);
        assertEquals(View.VISIBLE, a.findViewById(R.id.regulatory_top_sign).getVisibility());
        assertEquals(R.drawable.ic_ready_bypass, image(a, R.id.in_trip_bottom_support_bypass));
        assertEquals("Bypass available\nat this site", ((TextView) a.findViewById(R.id.in_trip_bottom_message)).getText());
        assertTrue(keepsScreenOn(a));
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());

        // the server's bypass command arrives with no fence, as TravelResponseTask sends it
        session().setMostRecentInstruction(new ClearanceTransaction(a, wakeUp, ClearanceTransaction.Commands.BYPASS));
        show(null, ACTION.COMMAND_BYPASS_STATION);
        assertSign(a, "BYPASS", R.drawable.sign_green, R.raw.success, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.bypass_arrow).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.in_trip_bottom_light_green).getVisibility());

        show(fence("C2", 1, 1), ACTION.NOTIFICATION_EXITING);
        assertSign(a, "THANK YOU\nDRIVE SAFELY", R.drawable.sign_blue, R.raw.exit, true);
        // The screen closes itself 30 s after the exit notice: at 29 s it is still open, and one
        // second later it is finishing.
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(29));
        assertFalse(a.isFinishing());
        ShadowLooper.shadowMainLooper().idleFor(Duration.ofSeconds(1));
        assertTrue(a.isFinishing());
        assertFalse(keepsScreenOn(a));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        // each sound, also one that started while the one before still played, is released once it ends
        assertEquals(3, players.size());
        for (MediaPlayer player : players) assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
    }

    @Test
    public void signPerActionPendingHeadsUpAndBackCloses() {
        session().setCurrentVehicle(vehicle(4, "Unit 101"));     // bypass not yet active: pending
        Activity a = show(fence("A", 1, 0), ACTION.NOTIFICATION_2_MILES);
        assertSign(a, "INSPECTION SITE\n2 MILES AHEAD", R.drawable.sign_green_bottom, R.raw.wakeup, false);
        assertEquals(R.drawable.ic_ready_bypass_pending, image(a, R.id.in_trip_bottom_support_bypass));
        // the one-mile notice after the two-mile one stays silent
        show(fence("B", 1, 0), ACTION.NOTIFICATION_1_MILE);
        assertSign(a, "INSPECTION SITE\n1 MILE AHEAD", R.drawable.sign_green_bottom, 0, false);
        show(null, ACTION.COMMAND_FOLLOW_ROAD_SIGNS);
        assertSign(a, "NO BYPASS\nFOLLOW ROAD SIGNS", R.drawable.sign_white, R.raw.fail, true);
        assertEquals(View.VISIBLE, a.findViewById(R.id.in_trip_bottom_light_red).getVisibility());
        show(fence("C1", 1, 0), ACTION.NOTIFICATION_EXITING);    // no instruction stored: plain exit
        assertSign(a, "LEAVING SITE\nDRIVE SAFELY", R.drawable.sign_blue, R.raw.exit, true);

        // Back closes the screen and clears the screen-on flag and wake lock, the same as the
        // timed close.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        assertFalse(keepsScreenOn(a));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());

        // heads-up vehicle at a non-member site (status 4); after the exit the first notice sounds again
        session().setCurrentVehicle(vehicle(1, "Unit 105"));
        // The earlier screen is finishing, so show() builds a fresh activity here.
        Activity h = show(fence("A", 4, 1), ACTION.NOTIFICATION_2_MILES);
        assertSign(h, "WEIGH STATION\n2 MILES AHEAD", R.drawable.sign_green, R.raw.wakeup, false);
        assertEquals(View.GONE, h.findViewById(R.id.in_trip_bottom_support_bypass).getVisibility());
        assertEquals("Heads-up alert only\nat this site", ((TextView) h.findViewById(R.id.in_trip_bottom_message)).getText());
        show(null, ACTION.COMMAND_FOLLOW_TRANSPONDER);
        // The transponder command shows a white sign with the fail sound but no vibration.
        assertSign(h, "FOLLOW YOUR TRANSPONDER", R.drawable.sign_white, R.raw.fail, false);
        show(fence("D", 4, 1), ACTION.NOTIFICATION_EXITING);
        // For a heads-up vehicle at a status 4 fence, the exit reads SITE PASSED.
        assertSign(h, "SITE PASSED\nDRIVE SAFELY", R.drawable.sign_blue, R.raw.exit, true);
    }

    @Test
    public void screenRestoredBySystemTurnsAndFreesItsWakeLockWhenEnded() {
        session().setCurrentVehicle(vehicle(4, "Unit 101"));
        show(fence("B", 1, 1), ACTION.NOTIFICATION_1_MILE);
        controller.recreate(); // from its saved state: nothing to replay
        // A copy of the current configuration, turned to landscape.
        Configuration turned = new Configuration(controller.get().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        controller.get().onConfigurationChanged(turned); // as the platform calls it: the screen handles turns
        // The recreated screen holds its own wake lock after the turn.
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        controller.pause().stop().destroy(); // left with Home, then ended by the system
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /** Has the service send its intent, then opens the screen with it (or hands it to the open one). */
    private Activity show(Fence fence, ACTION action) {
        try {
            // notifyUi is private, so it is looked up and opened through reflection; any failure
            // there becomes a test failure.
            Method notifyUi = FenceHandlerService.class.getDeclaredMethod("notifyUi", Fence.class, ACTION.class);
            notifyUi.setAccessible(true);
            notifyUi.invoke(service, fence, action);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(TripNotificationActivity.class.getName(), intent.getComponent().getClassName());
        // A finishing screen cannot take new intents, so a new one is built; otherwise the intent
        // goes to the open screen through newIntent.
        if (controller == null || controller.get().isFinishing()) {
            controller = Robolectric.buildActivity(TripNotificationActivity.class, intent).setup();
        } else {
            controller.newIntent(intent);
        }
        return controller.get();
    }

    private void assertSign(Activity a, String text, int sign, int sound, boolean vibrates) {
        TextView message = a.findViewById(R.id.notification_message);
        assertEquals(text, message.getText().toString());
        assertEquals(sign, shadowOf(a.findViewById(R.id.regulatory_sign).getBackground()).getCreatedFromResId());
        // Only the newest recorded source is compared: an empty list when sound is 0, else the
        // android.resource URI built from the package and the raw id.
        assertEquals(sound == 0 ? List.of() : List.of(DataSource.toDataSource("android.resource://"
                + a.getPackageName() + "/" + sound)), sounds.subList(Math.max(0, sounds.size() - 1), sounds.size()));
        Vibrator vibrator = a.getSystemService(Vibrator.class);
        // A vibrating action must have vibrated for 1000 ms since the last reset; any other action
        // must not have vibrated at all.
        assertEquals(vibrates ? 1000L : 0L, shadowOf(vibrator).getMilliseconds());
        // Clearing both here makes every assertSign check only what the latest show() caused.
        sounds.clear();
        ShadowVibrator.reset();
    }

    private static int image(Activity a, int id) {
        // The resource id the ImageView's drawable was created from.
        return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static boolean keepsScreenOn(Activity a) {
        return (a.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    private static SessionStore session() {
        return SessionStore.getInstance(RuntimeEnvironment.getApplication());
    }

    private static Vehicle vehicle(int accountType, String unitName) {
        Vehicle v = new Vehicle();
        v.accountType = accountType;
        v.unitName = unitName;
        v.licencePlate = "ex101";
        // The trial ends ten days (10 × 86,400,000 ms) from now, so these vehicles are never
        // treated as expired.
        v.trialExpiration = System.currentTimeMillis() + 10 * 86400000L;
        v.vehicleOwner = new VehicleOwner();
        return v;
    }

    private static Fence fence(String type, int status, int permanent) {
        Fence f = new Fence();
        f.fenceType = type;
        f.status = status;
        f.permanent = permanent;
        // Every test fence belongs to site EX-NB-01.
        f.location = "EX-NB-01";
        f.locCode = "EX-NB-01";
        return f;
    }
}
