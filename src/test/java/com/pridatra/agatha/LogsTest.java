/*
 * Checks the files and reports that logging produces. In the dev environment these are a text log
 * in one external directory, and GPX and KML track files in another. launchAndDriveOneFix launches
 * the app, starts the location service, feeds it one GPS fix, waits on a caller-given condition
 * and destroys the service. The tests inspect the finished files with only and read. Other tests
 * check the KML placemark styles, that production writes just the log header and no tracks, and
 * that exception and device-event reports carry the stored device and vehicle.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;

import com.a.a.a.a_2;
import com.google.gson.JsonObject;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.db.EventsHistory;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.LocationReadings;
import com.pridatra.common.models.LocationReadingsResponse;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.CrashReporter;
import com.pridatra.common.tracking.DeviceEventLogger;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.tracking.TravelEventKmlLogger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

/** J24: the developer build's log file, GPX track, KML travel log, crash and device reports. */
public class LogsTest extends AppTestCase {

    /**
     * dir holds the text log; tracks holds the GPX and KML files.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final File dir = new File(Environment.getExternalStorageDirectory(), "fleetapp_agatha");
    private final File tracks = new File(Environment.getExternalStorageDirectory(), "examplefleet_agatha");

    private File only(String suffix) {
        // Suffixes ending in txt look in the log directory, all others in the track directory. A
        // missing directory counts as zero matches, so the assertion fails before indexing.
        File[] found = (suffix.endsWith("txt") ? dir : tracks).listFiles((d, name) -> name.endsWith(suffix));
        assertEquals(suffix, 1, found == null ? 0 : found.length);
        return found[0];
    }

    private static String read(File file) {
        try {
            // The checked IOException becomes an AssertionError so read works inside lambdas such
            // as the fix condition.
            return Files.readString(file.toPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Launch, then a trip of one fix in the service, ended by stopping it once the fix is handled. */
    private void launchAndDriveOneFix(BooleanSupplier fixHandled) {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(ApplicationEntryPointActivity.class, launch).setup();
        LocationManager locations = app.getSystemService(LocationManager.class);
        // The provider is enabled before the service starts, so the service can receive the
        // simulated fix.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        ServiceController<FenceHandlerService> service = Robolectric.buildService(FenceHandlerService.class).create().startCommand(0, 1);
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(34.75);
        fix.setLongitude(-92.3);
        // A fixed fix time makes the GPX time element deterministic.
        fix.setTime(1700000000000L);
        shadowOf(locations).simulateLocation(fix);
        // Waits both for the service to record the fix and for the caller's condition, so the
        // files already show the fix when it is destroyed.
        waitFor("fix handled", () -> service.get().lastLocation != null && fixHandled.getAsBoolean());
        service.destroy();
    }

    @Test
    public void developerBuildLogsTheTrip() throws Exception {
        // Switches to the dev environment, under which the logs hold more than their header.
        environment("dev");
        dir.mkdirs();
        // Leftover content from a previous run, which the launch must replace.
        Files.writeString(new File(dir, "logfile.txt").toPath(), "line of the previous version\n");
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] passedOn = new Throwable[1];
        // The recorder catches whatever the app's crash handling passes on after logging; the
        // original handler is saved and restored below.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> passedOn[0] = e);
        TimeZone zone = TimeZone.getDefault();
        // A fixed zone removes the host zone from the output; the GPX time is asserted in UTC.
        TimeZone.setDefault(TimeZone.getTimeZone("America/Chicago"));
        try {
            launchAndDriveOneFix(() -> read(only(".gpx")).contains("<trkpt lat=\"34.75\" lon=\"-92.3\">"));
            File gpx = only(".gpx");
            // The closing tags being present after the service is destroyed shows the track was
            // finished.
            assertTrue(read(gpx).startsWith("<?xml") && read(gpx).endsWith("</trkseg>\n</trk>\n</gpx>\n\n"));
            assertTrue(read(gpx).contains("<time>2023-11-14T22:13:20Z</time>"));
            String kml = read(only(".kml"));
            assertTrue(kml.startsWith("<kml") && kml.endsWith("</Folder>\n</Document>\n</kml>\n\n"));
            assertEquals("dev", a_2.getEnvironment());

            // The crash is raised on its own thread so it reaches the default handler rather than
            // failing the test thread.
            Thread crash = new Thread(() -> {
                throw new IllegalStateException("staged crash");
            });
            crash.start();
            crash.join();
            assertEquals("staged crash", passedOn[0].getMessage());

            String log = read(only("logfile.txt"));
            assertTrue(log, log.startsWith("\n\n********\nagatha version 1.0\n********\n"));
            assertFalse(log.contains("previous version"));
            assertTrue(log.contains("- [INFO]:{") && log.contains("Created travel event log file"));
            // Log lines carry a level tag; the crash appears as an ERRR line naming the exception
            // class and message.
            assertTrue(log.contains("[ERRR]") && log.contains("Uncaught Exception - java.lang.IllegalStateException: staged crash"));
        } finally {
            // Both are global JVM settings, so they are restored even when an assertion fails.
            Thread.setDefaultUncaughtExceptionHandler(before);
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void placemarksUseTheHeaderStyles() throws Exception {
        environment("dev");
        Location at = new Location(LocationManager.GPS_PROVIDER);
        // start, the two log calls and finish each act directly on the KML log, without launching
        // the app or the service.
        TravelEventKmlLogger.start("agatha");
        TravelEventKmlLogger.logReadings(new LocationReadings(app, "ClearanceRequest", 602, at));
        TravelEventKmlLogger.logResponse(new LocationReadingsResponse(new JSONObject("{command:'BypassCommand'}")), at);
        String kml = read(TravelEventKmlLogger.finish());
        // Each placemark's style is named after the reading's type or the response's command.
        assertTrue(kml.contains("<styleUrl>#ClearanceRequest</styleUrl>") && kml.contains("<styleUrl>#BypassCommand</styleUrl>"));
    }

    @Test
    public void productionWritesHeaderOnly() {
        // With no environment call the production settings apply, and any handled fix is enough.
        launchAndDriveOneFix(() -> true);
        String log = read(only("logfile.txt"));
        assertEquals("\n\n********\nagatha version 1.0\n********\n", log);
        // Only the header-only log file is written, and the track directory is never created.
        assertEquals("[logfile.txt]", Arrays.toString(dir.list()));
        assertFalse(tracks.exists());
    }

    @Test
    public void reportsCarryTheDeviceAndVehicle() throws Exception {
        environment("dev");
        SessionStore session = SessionStore.getInstance(app);
        // Device and vehicle are stored before CrashReporter and Logger are initialised.
        session.setCurrentDevice(new DeviceInfo(new JSONObject("{\"deviceId\":3001,\"usrId\":1001,\"idToken\":\"seed-token-3001\"}")));
        session.setCurrentVehicle(new Vehicle(new JSONObject("{\"id\":2001,\"accountType\":4}")));
        CrashReporter.init(app);
        Logger.init(app);

        RuntimeException failure = new RuntimeException("reported");
        Logger.logExceptionWithMessage("LogsTest", failure, "while testing");
        assertEquals(failure, a_2.getLastReported());
        // The extras hold the stored user, device, vehicle and account type as strings, plus the
        // message passed to the logger.
        assertEquals(Map.of("usrId", "1001", "deviceId", "3001", "vehicleId", "2001", "accountType", "4",
                "extras", "while testing"), a_2.getExtraData());
        assertTrue(read(only("logfile.txt")).contains("[EXCEPTION]:{"));

        DeviceEventLogger.logDeviceEvent(app, "BATTERY_INFO", "{\"level\":50}");
        // The event is queued locally and sent only when pending events are synced.
        EventsHistory.getInstance(app).syncPendingEvents();
        waitFor("device log sent", () -> !store.received("deviceLog").isEmpty());
        JsonObject sent = (JsonObject) store.received("deviceLog").get(0);
        // The payload is keyed by the stored device id of 3001, with the title and the note passed
        // through unchanged.
        assertEquals(3001, sent.get("pid").getAsLong());
        assertEquals("BATTERY_INFO", sent.get("title").getAsString());
        assertEquals("{\"level\":50}", sent.get("note").getAsString());
    }
}
