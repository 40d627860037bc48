package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.session.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StartTest extends AppTestCase {

    @Test
    public void launcherAsksForUuidAndOpensDashboard() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.pridatra.agatha");
        Activity entry = Robolectric.buildActivity(ApplicationEntryPointActivity.class, launch).setup().get();
        Intent next = shadowOf(entry).getNextStartedActivity();
        assertEquals("com.pridatra.agatha.activities.DashboardActivity", next.getComponent().getClassName());
        assertTrue(entry.isFinishing());
        waitFor("uuid", () -> SessionStore.getInstance(entry).getDeviceUniqueId() != null);
    }
}
