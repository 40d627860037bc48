/*
 * Runs DeviceInfoManager, SessionStore and EventsHistory against Robolectric's application. It
 * checks that what one class writes the other sees, what the getters give when nothing is set, and
 * that values survive a simulated restart through files in getFilesDir. restart() clears the
 * static caches, so any later read must come from disk. The order of set, restart and get in each
 * test is what makes the check meaningful.
 */
package com.pridatra.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.sqlite.SQLiteDatabase;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.db.EventsHistory;
import com.pridatra.common.db.PridaTraDatabase;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Fence;
import com.pridatra.common.models.GenericEvent;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.storage.AbstractSession;
import com.pridatra.common.storage.DeviceInfoManager;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

/** Session storage shared by the common layer (DeviceInfoManager) and the app's SessionStore, and the offline events file. */
public class SessionTest extends AppTestCase {

    /**
     * Robolectric's application, whose files directory holds the session and events files checked
     * below.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /** As a new process finds the session: files kept, memory caches empty. */
    private static void restart() {
        // Fields are found by name through reflection, so renaming these statics breaks this
        // helper only at run time.
        ReflectionHelpers.setStaticField(AbstractSession.class, "currentDevice", null);
        ReflectionHelpers.setStaticField(AbstractSession.class, "currentVehicle", null);
        ReflectionHelpers.setStaticField(EventsHistory.class, "sharedInstance", null);
    }

    @Test
    public void deviceAndVehicleAreCachedAndStored() throws Exception {
        DeviceInfoManager common = DeviceInfoManager.getInstance(app);
        // Reading the unset device already leaves a session_current_device file, while reading the
        // unset vehicle creates no vehicle file.
        assertNull(common.getCurrentDevice());
        assertTrue(new File(app.getFilesDir(), "session_current_device").exists());
        assertNull(common.getCurrentVehicle());
        assertTrue(!new File(app.getFilesDir(), "session_current_vehicle").exists());

        DeviceInfo device = new DeviceInfo(new JSONObject("{\"deviceId\":3001,\"usrId\":1001,\"idToken\":\"seed-token-3001\"}"));
        common.setCurrentDevice(device);
        Vehicle vehicle = new Vehicle(new JSONObject("{\"id\":2001}"));
        common.setCurrentVehicle(vehicle);
        // assertSame shows that both front ends return the very object set through
        // DeviceInfoManager.
        assertSame(device, SessionStore.getInstance(app).getCurrentDevice());
        assertSame(vehicle, SessionStore.getInstance(app).getCurrentVehicle());

        // With the caches cleared, these values can only come from the stored files, so fields are
        // compared rather than identity.
        restart();
        assertEquals("seed-token-3001", SessionStore.getInstance(app).getCurrentDevice().idToken);
        assertEquals(2001, common.getCurrentVehicle().id);
    }

    @Test
    public void tripTokenAndFenceMark() {
        DeviceInfoManager session = DeviceInfoManager.getInstance(app);
        // An unset trip token reads as an empty string, but after setting null it reads as null,
        // so the two states stay distinct.
        assertEquals("", session.getTripToken());
        session.setTripToken("trip-1");
        assertEquals("trip-1", session.getTripToken());
        session.setTripToken(null);
        assertNull(session.getTripToken());

        assertEquals(0, session.getFenceMostRecent());
        SQLiteDatabase db = PridaTraDatabase.getInstance(app).getWritableDatabase();
        // The ids come from modifiedOn / 100000, giving 17000005 and 17000000, so the two rows
        // differ; the newer one is inserted first.
        for (long modifiedOn : new long[] {1700000500000L, 1700000000000L}) {
            Fence fence = new Fence();
            fence.id = modifiedOn / 100000;
            fence.modifiedOn = modifiedOn;
            db.insert("fences", null, fence.toContentValues());
        }
        // With no stored mark, the getter returns the largest modifiedOn in the fences table, not
        // the one inserted last.
        assertEquals(1700000500000L, session.getFenceMostRecent());
        // A stored mark wins even when it is lower than the table maximum; clearing it with null
        // brings the table maximum back.
        session.setFenceMostRecent(1600000000000L);
        assertEquals(1600000000000L, session.getFenceMostRecent());
        session.setFenceMostRecent(null);
        assertEquals(1700000500000L, session.getFenceMostRecent());
    }

    @Test
    public void queuedEventsSurviveARestart() throws Exception {
        EventsHistory.getInstance(app).addEvent("{\"eventTypeName\":\"StartTravel\"}", GenericEvent.EventType.MULTIPOINT_LOCATION_READING);
        EventsHistory.getInstance(app).addEvent("{\"title\":\"BATTERY_INFO\"}", GenericEvent.EventType.DEVICE_LOG);
        restart();
        // After the restart the queue is loaded from past_events.bin in the order the events were
        // added, each with its type.
        List<GenericEvent> events = ReflectionHelpers.getField(EventsHistory.getInstance(app), "mEvents");
        assertEquals(2, events.size());
        assertEquals(GenericEvent.EventType.DEVICE_LOG, events.get(1).type);
        assertEquals("{\"eventTypeName\":\"StartTravel\"}", events.get(0).object);

        // A file that does not hold a serialized list must load as an empty queue instead of
        // throwing.
        Files.writeString(new File(app.getFilesDir(), "past_events.bin").toPath(), "not a list");
        restart();
        assertEquals(0, ReflectionHelpers.<List<GenericEvent>>getField(EventsHistory.getInstance(app), "mEvents").size());
    }
}
