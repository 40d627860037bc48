/*
 * Tests what the launch does when the stored current device can no longer be read.
 * storeDeviceOfRetiredClass writes such data into the app-private session file. The first test,
 * with a telephony device id set, expects the launch to fetch the device from the server, store
 * it, and drop the rest of the old session. The second, with the server down, expects a
 * lost-user-info notice to be started from the application context and then dismissed by its last
 * view.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.activities.LostUserInfoNotificationActivity;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.storage.DeviceInfoManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.DataOutputStream;
import java.io.IOException;

/** J21: a stored device that no longer deserializes is fetched again for this phone. */
public class MigrationTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    /** A serialized object of a class this app no longer has, as an older release left it. */
    private void storeDeviceOfRetiredClass() throws IOException {
        // Mode 0 is MODE_PRIVATE; the bytes go into the file named session_current_device, which
        // is then read back as the current device.
        try (DataOutputStream out = new DataOutputStream(app.openFileOutput("session_current_device", 0))) {
            out.writeShort(0xACED);
            out.writeShort(5);
            out.writeByte(0x73);
            out.writeByte(0x72);
            out.writeUTF("com.pridatra.retired.StoredDevice");
            out.writeLong(1L);
            out.writeByte(2);
            out.writeShort(0);
            out.writeByte(0x78);
            out.writeByte(0x70);
        }
    }

    @Test
    public void launchWithUnreadableDeviceFetchesItForThisPhone() throws IOException {
        // Sets the phone's telephony device id, which the launch uses to look up this phone's
        // device on the server.
        shadowOf(app.getSystemService(TelephonyManager.class)).setDeviceId("350000000003001");
        storeDeviceOfRetiredClass();
        // A trip token from the old session, used to show the old session is cleared.
        SessionStore.getInstance(app).setTripToken("trip-of-old-release");

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Robolectric.buildActivity(ApplicationEntryPointActivity.class, launch).setup();
        // The server's answer is waited for first, then the stored result, since storing follows
        // the response.
        waitFor("deviceInfo/ answered", () -> server.requestLog().stream().anyMatch(l -> l.matches("POST .*/deviceInfo/.* -> 200")));
        waitFor("device stored", () -> DeviceInfoManager.getInstance(app).getCurrentDevice() != null);

        DeviceInfo device = SessionStore.getInstance(app).getCurrentDevice();
        assertEquals(3001, device.deviceId);
        assertEquals(1001, device.usrId);
        assertEquals("seed-token-3001", device.idToken);
        // the rest of the old session went with the unreadable device
        assertEquals("", SessionStore.getInstance(app).getTripToken());
    }

    @Test
    public void failedMigrationShowsLostUserInfoNotice() throws IOException {
        storeDeviceOfRetiredClass();
        server.setDown(true);
        // With the server down, reading the unreadable device yields null.
        assertNull(SessionStore.getInstance(app).getCurrentDevice());

        Intent[] next = new Intent[1];
        // Polls the application's started-activity queue and keeps the first intent found.
        waitFor("notice started", () -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(LostUserInfoNotificationActivity.class.getName(), next[0].getComponent().getClassName());
        // NEW_TASK is required because the notice is started from the application context, not an
        // activity.
        assertTrue((next[0].getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        Activity notice = Robolectric.buildActivity(LostUserInfoNotificationActivity.class, next[0]).setup().get();
        ViewGroup layout = (ViewGroup) ((ViewGroup) notice.findViewById(android.R.id.content)).getChildAt(0);
        // The last child of the notice's root layout is clicked as its dismiss control, which
        // finishes the notice.
        layout.getChildAt(layout.getChildCount() - 1).performClick();
        assertTrue(notice.isFinishing());
    }
}
