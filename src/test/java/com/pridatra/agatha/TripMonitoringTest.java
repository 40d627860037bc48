/*
 * Drives FenceHandlerService end to end under Robolectric along a north-south road at a fixed
 * longitude. Each test signs a device and vehicle into SessionStore, starts the service the way
 * the dashboard starts it, and waits for the fence sync to store six fences before feeding GPS
 * fixes. After each fix the helpers wait until the app's named worker threads, and any AsyncTasks
 * they queued, have finished, so assertions see a quiet state. Results are read from three places:
 * the TripNotificationActivity intents the service started, the location events and clearance
 * replies the test store recorded, and the instruction stored in the session.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.DeviceRegistration;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.Logger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

/** J15: FenceHandlerService started as the dashboard starts it, driven northbound through site EX-NB-01. */
public class TripMonitoringTest extends AppTestCase {

    /**
     * Longitude of every on-road fix. Only the latitude changes along a trip, and a fix with a
     * different longitude stands for leaving the road or using a ramp.
     */
    static final double ROAD = -92.3000;
    /**
     * running() compares these against each live thread's class simple name, so they match Thread
     * subclasses and never thread names; settle() waits until none of them is alive.
     */
    static final Set<String> APP_THREADS = Set.of("FenceIntersectionTask", "FenceLoader", "FenceSyncThread",
            "FenceReadingsThread", "NotifyTravelEventTask", "BackgroundRegistrationTask");

    Application app;
    SessionStore session;
    /**
     * Every action collected so far, oldest first. actions() drains newly started activities into
     * it, so earlier actions stay in the list and each assertion compares the whole trip so far.
     */
    final List<String> actions = new ArrayList<>();
    ServiceController<FenceHandlerService> service;
    /**
     * feed() advances this by 2 s per fix, so fix times always increase no matter how fast the
     * test itself runs.
     */
    long clock = System.currentTimeMillis();

    @Test
    public void tripThroughTheSiteBypassesIt() throws Exception {
        start(2001);
        // Notification id 1 must carry FLAG_ONGOING_EVENT while the service runs; the final
        // assertion checks that it is gone after destroy.
        Notification ongoing = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Latitudes climb northward through the site, and each fix is settled before the next, so
        // the four actions come from crossing the fences in order.
        drive(34.7600, 34.7710, 34.7800, 34.7855, 34.7900, 34.7980, 34.8000, 34.8045, 34.8100);
        assertEquals(List.of("NOTIFICATION_2_MILES", "NOTIFICATION_1_MILE", "COMMAND_BYPASS_STATION", "NOTIFICATION_EXITING"), actions());

        // Destroying the service first lets the last uploads finish; StopTravel is only recorded
        // after the stop.
        stop();
        assertEquals(List.of("ClearanceRequest", "AckEvent", "BypassEvent", "ExitSite", "StopTravel"), events());
        // location(0) is the first location event recorded, the ClearanceRequest, and the
        // clearance object is the first reply the store recorded.
        JsonObject request = location(0), clearance = store.received("clearance").get(0).getAsJsonObject();
        assertEquals(602, request.get("fenceId").getAsLong());
        assertEquals(2001, request.get("vehicleId").getAsLong());
        assertEquals("BypassCommand", clearance.get("command").getAsString());
        // The bypass event must echo the token from the clearance reply, which ties it to that
        // request.
        assertEquals(clearance.get("bypassToken"), location(1).get("bypassToken"));
        ClearanceTransaction instruction = session.getMostRecentInstruction();
        assertEquals(ClearanceTransaction.Commands.BYPASS, instruction.command);
        assertEquals("Example Weigh Station Northbound", instruction.serviceSiteLocation);
        assertEquals(clearance.get("sris_Trans").getAsString(), instruction.sris_Trans);
        assertEquals(0, ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications().length);
    }

    @Test
    public void arabicLocaleDeviceStillAsksForClearance() throws Exception {
        // The default locale is JVM-wide state, so it is saved here and restored in finally to
        // keep it from leaking into other tests.
        Locale before = Locale.getDefault();
        Locale.setDefault(new Locale("ar"));
        try {
            start(2001);
            // Jumping from 34.7600 straight to 34.7855 skips the two-mile fence, so only the
            // one-mile notice and the command are expected.
            drive(34.7600, 34.7855);
            assertEquals(List.of("NOTIFICATION_1_MILE", "COMMAND_BYPASS_STATION"), actions());
            // The latitude must reach the request as the number 34.7855 even when locale-sensitive
            // formatting would write it differently.
            assertEquals(34.7855, location(0).getAsJsonArray("locations").get(0).getAsJsonObject().get("latitude").getAsDouble(), 1e-9);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void southboundTrafficMatchesNoNorthboundFence() throws Exception {
        start(2001);
        // The same points in reverse order. The service derives the bearing from successive fixes,
        // so driving south matches none of the northbound fences.
        drive(34.8100, 34.8045, 34.7980, 34.7855, 34.7710, 34.7600);
        assertEquals(List.of(), actions());
        assertEquals(List.of(), events());
    }

    @Test
    public void fenceSyncPagesDeletesAndRetries() throws Exception {
        // With four fences per page, the six seeded fences need two pages, so the sync has to
        // follow up for the rest.
        store.setMaxPageSize(4);
        start(2001);
        List<String> gets = fenceRequests();     // both pages stored, the second asked by meta.next
        // The last successful fence GET asks for offset 4, which is the second page of four.
        assertTrue(gets.get(gets.size() - 1), gets.get(gets.size() - 1).contains("limit=4&offset=4"));
        assertEquals(1700000000000L, session.getFenceMostRecent());
        fix(34.7600, ROAD);

        // deleteFence returns the time the deletion is stamped with; once a sync succeeds, that
        // time must become the new mark.
        long deletedOn = store.deleteFence(604);
        // With the server down, an hour of main-looper time lets the periodic sync fire and fail;
        // the table still holds all six fences.
        server.setDown(true);
        shadowOf(mainLooper()).idleFor(java.time.Duration.ofHours(1));
        settle();
        assertEquals(6, fenceCount());
        // Once the server is back, five more minutes are enough for a retry to run and drop the
        // deleted fence.
        server.setDown(false);
        shadowOf(mainLooper()).idleFor(java.time.Duration.ofMinutes(5));
        settle();
        assertEquals(5, fenceCount());
        gets = fenceRequests();     // asked only for what changed since the mark
        // The delta request filters strictly after the old mark, so only the deletion comes back
        // and the rest of the table is not reloaded.
        assertTrue(gets.get(gets.size() - 1), gets.get(gets.size() - 1).contains("ModifiedOn__gt=1700000000000&"));
        assertEquals(deletedOn, session.getFenceMostRecent());
        // the reloaded fences no longer hold the bypass lane
        drive(34.7900, 34.7980, 34.8000);
        assertEquals(List.of(), events());
        assertEquals(List.of(), actions());
    }

    @Test
    public void fenceSyncFailingOnALaterPageKeepsTheMark() throws Exception {
        start(2001);
        // One fence per page makes each changed fence its own page, so a failure can hit a later
        // page after an earlier one was written.
        store.setMaxPageSize(1);
        // Changing the status of 601 and 602 gives the next sync two pages to fetch, one fence
        // each.
        store.setFenceStatus(601, 1);
        store.setFenceStatus(602, 1);       // the second page, whose update fails as a full disk would
        // This SQLite trigger aborts any update of row 602, so writing the second page fails
        // inside the app's own database.
        com.pridatra.common.db.PridaTraDatabase.getInstance(app).getWritableDatabase().execSQL(
                "CREATE TRIGGER full BEFORE UPDATE ON fences WHEN NEW.id = 602 BEGIN SELECT RAISE(ABORT, 'full'); END");
        shadowOf(mainLooper()).idleFor(java.time.Duration.ofHours(1));
        settle();
        // Because a later page failed, the mark must not advance, even though the first page was
        // stored.
        assertEquals(1700000000000L, session.getFenceMostRecent());
    }

    @Test
    public void lateAnswerAfterThePreClearanceExitIsIgnored() throws Exception {
        start(2001);
        drive(34.7600, 34.7800);
        // While this block holds the store's monitor, the clearance request stays unanswered.
        // feed() is used here instead of fix() because settle() would wait on that blocked work.
        synchronized (store) {      // the server holds the clearance request
            feed(34.7855, ROAD);
            feed(34.7900, ROAD);
            // The two actions are the one-mile notice and the road-signs default the service falls
            // back to once the truck leaves before any answer.
            waitFor("default", () -> actions().size() == 2);
            assertEquals(ClearanceTransaction.Commands.PULLIN, session.getMostRecentInstruction().command);
        }
        // Leaving the block lets the late BypassCommand arrive. It is recorded, but it must not
        // add an action or replace the stored PULLIN.
        settle();
        assertEquals("BypassCommand", store.received("clearance").get(0).getAsJsonObject().get("command").getAsString());
        assertEquals(List.of("ClearanceRequest", "AckEvent"), events());
        assertEquals(List.of("NOTIFICATION_1_MILE", "COMMAND_FOLLOW_ROAD_SIGNS"), actions());
        assertEquals(ClearanceTransaction.Commands.PULLIN, session.getMostRecentInstruction().command);
    }

    @Test
    public void serverDownAtPreClearanceDefaultsToRoadSigns() throws Exception {
        start(2001);
        drive(34.7600);
        // The server goes down only after the first fix, so the fence sync is unaffected; the
        // clearance request sent at 34.7855 then fails.
        server.setDown(true);
        drive(34.7855);
        assertEquals(List.of("NOTIFICATION_1_MILE", "COMMAND_FOLLOW_ROAD_SIGNS"), actions());
        assertEquals(ClearanceTransaction.Commands.PULLIN, session.getMostRecentInstruction().command);
        server.setDown(false);      // the failed request was kept and goes out later
        // The service retries on its own, so the test polls until the cached request reaches the
        // store.
        waitFor("cached request", () -> events().contains("ClearanceRequest"));
        assertTrue(location(0).get("note").getAsString().startsWith("Cached Event"));
        // Delivering the request late produces no new on-screen action.
        assertEquals(List.of("NOTIFICATION_1_MILE", "COMMAND_FOLLOW_ROAD_SIGNS"), actions());
    }

    @Test
    public void repeatEntryWithinFiveMinutesReplaysTheStoredCommand() throws Exception {
        start(2001);
        drive(34.7600, 34.7855);
        // Re-entering during the same service run adds no action at all; 2 s per fix keeps this
        // well inside the five-minute window.
        drive(34.7800);             // back out of the pre-clearance fence and in again
        fix(34.7780, ROAD);
        drive(34.7855);
        assertEquals(List.of("NOTIFICATION_1_MILE", "COMMAND_BYPASS_STATION"), actions());
        stop();

        service = startService();   // the service comes back (START_STICKY) and the driver re-enters
        drive(34.7800, 34.7855);
        // After the restart, re-entry replays the stored bypass as one more action, yet there is
        // still one clearance request and one reply.
        assertEquals(List.of("NOTIFICATION_1_MILE", "COMMAND_BYPASS_STATION", "COMMAND_BYPASS_STATION"), actions());
        assertEquals(1, store.received("clearance").size());
        assertEquals(1, Collections.frequency(events(), "ClearanceRequest"));
    }

    @Test
    public void expiredTrialGetsNoticeOnlyAndThe3kmResetEndsTheSession() throws Exception {
        // A trial expiration two days (2 × 86,400,000 ms) in the past.
        store.setTrialExpiration(2001, System.currentTimeMillis() - 2 * 86_400_000L);
        start(2001);
        drive(34.7600, 34.7855);
        // An expired trial still sends the request, noted as such, but gets no command: only the
        // notice shows, and the instruction is NO_COMMAND.
        assertEquals(List.of("NOTIFICATION_1_MILE"), actions());
        assertEquals(List.of("ClearanceRequest"), events());
        assertEquals("Trial Expired - ", location(0).get("note").getAsString());
        assertEquals(ClearanceTransaction.Commands.NO_COMMAND, session.getMostRecentInstruction().command);
        fix(34.7855, -92.2600);     // 3.6 km off the road
        // A further fix about 4.6 km east (0.05° × 111.32 km × cos 34.79°) is still beyond 3 km;
        // the exit notice that follows ends the session.
        fix(34.7855, -92.2500);
        assertEquals(List.of("NOTIFICATION_1_MILE", "NOTIFICATION_EXITING"), actions());
    }

    @Test
    public void transponderVehicleFollowsItsTransponder() throws Exception {
        // On this trip vehicle 2003 gets the transponder path: no clearance exchange, only a
        // TransponderEntrance event and a transponder instruction.
        start(2003);
        drive(34.7600, 34.7855);
        assertEquals(List.of("COMMAND_FOLLOW_TRANSPONDER"), actions());
        assertEquals(List.of("TransponderEntrance"), events());
        assertEquals(ClearanceTransaction.Commands.TRANSPONDER, session.getMostRecentInstruction().command);
        assertEquals(0, store.received("clearance").size());
    }

    @Test
    public void unregisteredDeviceRegistersInTheBackgroundAndGetsHeadsUp() throws Exception {
        start(2001);                // fences synced earlier; then the session is lost
        // Clearing the session drops the signed-in device, so only this registration with its uuid
        // is left for the background registration to work from.
        session.clearSession();
        DeviceRegistration registration = new DeviceRegistration();
        registration.uuid = "00000000-0000-4000-8000-00000000abcd";
        registration.firstName = "Hal";
        session.setDeviceRegistration(registration);
        // settle() waits for BackgroundRegistrationTask by class name, so by the next line the
        // device is authenticated.
        drive(34.7600, 34.7710);
        DeviceInfo device = session.getCurrentDevice();
        assertTrue(device.isAuthenticated());
        assertTrue(session.getCurrentVehicle().isHeadsupMode());
        drive(34.7855);
        // In heads-up mode the vehicle gets notices only, with no clearance command after the
        // one-mile notice.
        assertEquals(List.of("NOTIFICATION_2_MILES", "NOTIFICATION_1_MILE"), actions());
        assertEquals(List.of("ClearanceRequest"), events());
        assertEquals("Heads-up mode - ", location(0).get("note").getAsString());
        // The request carries the user id that the background registration stored on the device.
        assertEquals(device.usrId, location(0).get("usrId").getAsLong());
    }

    @Test
    public void pullInCommandWeighReaderAndDeviceLogs() throws Exception {
        start(2002);
        // A sticky battery broadcast at level 50 and a default signal strength give the device
        // logs values to report.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 50));
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSignalStrength(ReflectionHelpers.callConstructor(SignalStrength.class));
        drive(34.7600, 34.7855, 34.7900);
        fix(34.7980, -92.2991);     // pull-in ramp
        fix(34.7998, -92.2987);     // weigh reader
        fix(34.8002, -92.2987);
        fix(34.8020, -92.2990);
        assertEquals(List.of("NOTIFICATION_1_MILE", "COMMAND_FOLLOW_ROAD_SIGNS", "NOTIFICATION_EXITING"), actions());
        assertEquals(List.of("ClearanceRequest", "AckEvent", "PullinEvent", "GpsWeightValidation"), events());
        assertEquals(ClearanceTransaction.Commands.PULLIN, session.getMostRecentInstruction().command);
        JsonObject weigh = location(3);
        assertEquals(605, weigh.get("fenceId").getAsLong());
        // The weigh validation event carries three fixes.
        assertEquals(3, weigh.getAsJsonArray("locations").size());
        waitFor("device logs", () -> {          // queued, then sent by the events sync
            List<String> logs = new ArrayList<>();
            for (JsonElement e : store.received("deviceLog")) logs.add(e.getAsJsonObject().get("title").getAsString());
            return logs.containsAll(List.of("BATTERY_INFO", "CELL_INFO"));
        });
    }

    @Test
    public void simlocReplaysGpxFiles() throws Exception {
        // The trip comes only from the GPX file, so the test feeds no fix itself.
        environment("simloc");
        Logger.init(app);           // the first launch after install clears the log folder; files are copied after it
        // The folder under external storage that the replay reads the GPX file from.
        File dir = new File(Environment.getExternalStorageDirectory(), "fleetapp_agatha/simlocFiles");
        dir.mkdirs();
        StringBuilder gpx = new StringBuilder("<gpx><trk><trkseg>");
        // Seven points northward along ROAD, ending at 34.7855, where the clearance command is
        // given.
        for (double lat : new double[] {34.7500, 34.7550, 34.7600, 34.7650, 34.7710, 34.7800, 34.7855}) {
            gpx.append("<trkpt lat=\"").append(lat).append("\" lon=\"").append(ROAD).append("\"/>");
        }
        Files.writeString(new File(dir, "trip.gpx").toPath(), gpx.append("</trkseg></trk></gpx>").toString());
        start(2001);
        // The replay runs on its own timing, so the test polls for the command instead of settling
        // after each point.
        waitFor("replayed trip", () -> actions().contains("COMMAND_BYPASS_STATION"));
        stop();
        assertEquals(List.of("NOTIFICATION_2_MILES", "NOTIFICATION_1_MILE", "COMMAND_BYPASS_STATION"), actions());
    }

    // ------------------------------------------------------------------ helpers

    @Before
    public void app() {
        app = RuntimeEnvironment.getApplication();
        session = SessionStore.getInstance(app);
    }

    @After
    public void stop() {
        // stop() also runs as @After, after tests that already called it; setting the controller
        // to null keeps a destroyed service from being destroyed twice.
        if (service != null) service.destroy();
        service = null;
        // Lets background work left by the destroyed service finish before the next test starts.
        settle();
    }

    /** Signs device 3001 in with the vehicle, as login and the vehicle selector store them, and starts the service. */
    void start(long vehicleId) throws Exception {
        session.setCurrentDevice(new DeviceInfo(new JSONObject("{deviceId:3001,usrId:1001,idToken:'seed-token-3001'}")));
        // The vehicle is parsed from the store's own record of it, so the session holds the same
        // data the server serves.
        session.setCurrentVehicle(new Vehicle(new JSONObject(store.vehicle(vehicleId).toString())));
        service = startService();
        // The seeded server holds six fences, and all of them must be stored before any fix is
        // fed.
        waitFor("fence sync", () -> fenceCount() == 6);
        settle();
    }

    /** DashboardActivity's startService(new Intent(this, FenceHandlerService.class)). */
    ServiceController<FenceHandlerService> startService() {
        // create() then startCommand with no flags and start id 1, as for a first explicit start.
        return Robolectric.buildService(FenceHandlerService.class, new Intent(app, FenceHandlerService.class))
                .create().startCommand(0, 1);
    }

    int fenceCount() {
        try (android.database.Cursor c = com.pridatra.common.db.PridaTraDatabase.getInstance(app)
                .getReadableDatabase().rawQuery("select count(*) from fences", null)) {
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    void drive(double... latitudes) {
        for (double lat : latitudes) fix(lat, ROAD);
    }

    /** A GPS fix at 25 m/s without bearing (the service derives it), then everything it started has finished. */
    void fix(double lat, double lng) {
        feed(lat, lng);
        settle();
    }

    void feed(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setSpeed(25);
        l.setAccuracy(5);
        // Each fix is stamped 2 s after the previous one.
        l.setTime(clock += 2000);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(l);
        // Runs the main looper so the location listener receives the simulated fix.
        idle();
        // Waits only for the intersection work, not for everything settle() waits on, so a caller
        // holding the store's monitor is not stuck behind the blocked request.
        waitFor("intersection", () -> !running(Set.of("FenceIntersectionTask", "FenceLoader")));
    }

    /** Waits for the app's threads, then for the AsyncTasks they queued (a marker task runs after them). */
    void settle() {
        // The marker below is only queued once the app's threads are done.
        waitFor("app threads", () -> !running(APP_THREADS));
        AtomicBoolean done = new AtomicBoolean();
        // AsyncTask.execute runs tasks one at a time in order, so this empty task's onPostExecute
        // only runs after every task queued before it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... v) {
                return null;
            }

            @Override
            protected void onPostExecute(Void v) {
                done.set(true);
            }
        }.execute();
        waitFor("queued tasks", done::get);
        // The queued tasks may have started app threads of their own, so those are waited for once
        // more.
        waitFor("app threads", () -> !running(APP_THREADS));
    }

    static boolean running(Set<String> names) {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Anonymous Thread subclasses have an empty simple name, so they never count.
            if (t.isAlive() && names.contains(t.getClass().getSimpleName())) return true;
        }
        return false;
    }

    /** currentAction of every TripNotificationActivity intent started so far, oldest first. */
    List<String> actions() {
        List<String> batch = new ArrayList<>();
        Intent i;
        // The shadow hands back started intents newest first, which is why the batch is reversed
        // to oldest first before appending.
        while ((i = shadowOf(app).getNextStartedActivity()) != null) {
            // Every started activity must be the notification screen; anything else fails the
            // test.
            assertEquals("com.pridatra.agatha.activities.TripNotificationActivity", i.getComponent().getClassName());
            try {
                // The MESSAGE extra is JSON, and its currentAction names the action shown.
                batch.add(new JSONObject(i.getStringExtra("MESSAGE")).getString("currentAction"));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
        Collections.reverse(batch);
        actions.addAll(batch);
        return new ArrayList<>(actions);
    }

    List<String> events() {
        List<String> r = new ArrayList<>();
        // Event type names in the order the store recorded the location posts.
        for (JsonElement e : store.received("location")) r.add(e.getAsJsonObject().get("eventTypeName").getAsString());
        return r;
    }

    JsonObject location(int index) {
        return store.received("location").get(index).getAsJsonObject();
    }

    List<String> fenceRequests() {
        List<String> r = new ArrayList<>();
        // Only successful fence GETs count, judged by the log line ending in status 200.
        for (String line : server.requestLog()) if (line.startsWith("GET") && line.contains("/fence/") && line.endsWith("200")) r.add(line);
        return r;
    }
}
