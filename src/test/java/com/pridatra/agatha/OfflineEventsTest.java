/*
 * Checks that trip events and device logs that fail to reach the server are kept in EventsHistory,
 * survive a reset of its singleton, and are sent once the server is back, while an event that
 * cannot be read is dropped. Before each test a device, user id, token and uuid are stored in
 * SessionStore, as a registered device would have them. Work runs on app threads: join waits for
 * threads of a given class, and waitFor polls the server store until the resend shows. queued
 * reads the private mEvents list of the current EventsHistory instance by reflection.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.google.gson.JsonObject;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.db.EventsHistory;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.GenericEvent;
import com.pridatra.common.tasks.NotifyTravelEventTask;
import com.pridatra.common.tracking.DeviceEventLogger;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

public class OfflineEventsTest extends AppTestCase {

    private Application app;

    @Before
    public void registerDevice() {
        app = RuntimeEnvironment.getApplication();
        DeviceInfo device = new DeviceInfo();
        device.deviceId = 3001;
        device.usrId = 1001;
        device.idToken = "seed-token-3001";
        SessionStore.getInstance(app).setCurrentDevice(device);
        SessionStore.getInstance(app).setDeviceUniqueId("uuid-3001");
    }

    @Test
    public void failedTripEventIsKeptOnDiskAndSentWhenServerIsBack() throws Exception {
        server.setDown(true);
        // Launching from the launcher intent sends StartTravel for a registered device; with the
        // server down, that send fails and the event is kept.
        Robolectric.buildActivity(ApplicationEntryPointActivity.class,
                app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup();
        join("NotifyTravelEventTask");
        assertEquals(1, queued().size());

        // a new process reads the kept event back from its file
        Field instance = EventsHistory.class.getDeclaredField("sharedInstance");
        instance.setAccessible(true);
        // Nulling sharedInstance makes getInstance load the kept events back from their file.
        instance.set(null, null);
        assertEquals(1, queued().size());

        // The retry of EventsSyncTask while the server is still down must not drop the event.
        join("EventsSyncTask");    // the retry while the server is down keeps it
        assertEquals(1, queued().size());

        server.setDown(false);
        // The resend runs on a background thread, so the test polls; then it checks there is
        // exactly one StartTravel, so the event was not sent twice.
        waitFor("resent", () -> received("location", "eventTypeName", "StartTravel").size() == 1);
        waitFor("sent events dropped", () -> queued().isEmpty());
        assertEquals(1, received("location", "eventTypeName", "StartTravel").size());
    }

    @Test
    public void deviceLogAndFailedEventRetriedUntilSentUnreadableEventDropped() throws Exception {
        DeviceEventLogger.logDeviceEvent(app, "BATTERY_INFO", "{\"level\":50}");
        // A body that is not a readable event is stored under a real event type, so the retry must
        // find it unreadable and drop it.
        EventsHistory.getInstance(app).addEvent("not an event", GenericEvent.EventType.MULTIPOINT_LOCATION_READING);
        server.setDown(true);
        new NotifyTravelEventTask(app, "StopTravel", null).start();    // fails and is kept; its call flushes
        join("NotifyTravelEventTask");
        join("EventsSyncTask");    // the retry fails too: both kept, the unreadable one dropped
        // Two left: the device log and StopTravel. The unreadable event is gone.
        assertEquals(2, queued().size());

        server.setDown(false);
        waitFor("device log", () -> !received("deviceLog", "note", "{\"level\":50}").isEmpty());
        JsonObject log = received("deviceLog", "note", "{\"level\":50}").get(0);
        assertEquals("BATTERY_INFO", log.get("title").getAsString());
        // pid and fromDeviceId both carry the deviceId 3001 stored in registerDevice.
        assertEquals(3001, log.get("pid").getAsLong());
        assertEquals(3001, log.get("fromDeviceId").getAsLong());
        waitFor("queue emptied", () -> queued().isEmpty());
        assertEquals(1, received("location", "eventTypeName", "StopTravel").size());
    }

    /** Bodies the server kept whose key has that value (other tests' late retries may add theirs). */
    private List<JsonObject> received(String kind, String key, String value) {
        return store.received(kind).stream().map(e -> (JsonObject) e)
                .filter(e -> e.has(key) && value.equals(e.get(key).getAsString())).collect(Collectors.toList());
    }

    private List<?> queued() {
        try {
            Field events = EventsHistory.class.getDeclaredField("mEvents");
            events.setAccessible(true);
            return (List<?>) events.get(EventsHistory.getInstance(app));
        } catch (ReflectiveOperationException e) {
            // The reflection failure is rethrown as an AssertionError, so queued can be called
            // inside waitFor lambdas without a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Waits for the app's threads of that class that are running now. */
    static void join(String threadClass) throws InterruptedException {
        // Scans every live thread and joins each one whose simple class name matches, for up to
        // 20000 ms. A thread that has not started yet or has already ended is not waited for. One
        // still running after the timeout is left running, and the caller's assertions decide.
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (t.getClass().getSimpleName().equals(threadClass)) {
                t.join(20000);
            }
        }
    }
}
