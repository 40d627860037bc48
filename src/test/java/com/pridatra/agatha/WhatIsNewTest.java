/*
 * Robolectric tests of the what's-new flow the dashboard hands off to. On a fresh install the
 * dashboard finishes at once and starts a two-screen welcome, which returns to the dashboard and
 * records the app version. After an update a single upgrade message appears once, and later
 * launches pass straight through. The last-seen version stored in SessionStore, set against the
 * installed package's versionCode, is what switches between these paths; the static open() and
 * click() helpers follow a started intent or press a view found by its text.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.DashboardActivity;
import com.pridatra.agatha.session.SessionStore;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class WhatIsNewTest extends AppTestCase {

    private Application app;
    private SessionStore session;

    /**
     * Fetched before each test so the session belongs to the current test's application.
     */
    @Before
    public void session() {
        app = RuntimeEnvironment.getApplication();
        session = SessionStore.getInstance(app);
    }

    /** Opens the screen the activity started last, as the system would. */
    static Activity open(Activity from) throws Exception {
        // The started intent must name an explicit component; that class is loaded and built with
        // the same intent, so its extras reach the new screen.
        Intent intent = shadowOf(from).getNextStartedActivity();
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Activity.class), intent).setup().get();
    }

    /** Clicks the view that shows the given text. */
    static void click(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // Matching uses the resource's string; the first view found is clicked, an empty result
        // throws an index error, and a click nobody handles fails the assert.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        assertTrue(found.get(0).performClick());
    }

    private String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void freshInstallWalksTwoScreensAndBackReturnsToFirst() throws Exception {
        // This device id is expected inside the FirstLaunch milestone checked at the end.
        session.setDeviceUniqueId("uuid-fresh");
        // Only create() runs: the dashboard finishes already in create and hands off to what's
        // new.
        Activity dashboard = Robolectric.buildActivity(DashboardActivity.class).create().get();
        assertTrue(dashboard.isFinishing());
        Activity whatsNew = open(dashboard);
        assertEquals(app.getString(R.string.what_is_new_fresh_first_screen_message), text(whatsNew, R.id.what_is_new_sub_message));

        whatsNew.findViewById(R.id.what_is_new_button).performClick();
        assertEquals(app.getString(R.string.what_is_new_fresh_second_screen_message), text(whatsNew, R.id.what_is_new_sub_message));
        // Back on the second screen steps to the first instead of closing.
        whatsNew.onBackPressed();
        assertFalse(whatsNew.isFinishing());
        assertEquals(app.getString(R.string.what_is_new_fresh_first_screen_button), text(whatsNew, R.id.what_is_new_button));

        // Two clicks: the first moves to the second screen, the second leaves for the dashboard.
        whatsNew.findViewById(R.id.what_is_new_button).performClick();
        whatsNew.findViewById(R.id.what_is_new_button).performClick();
        assertEquals(DashboardActivity.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());
        assertTrue(whatsNew.isFinishing());
        // The last-seen version is stored as 1, the installed versionCode in this test.
        assertEquals(1, session.getWhatsNewLastAppVersion());
        // The milestone is sent in the background, so the wait polls the store's received requests
        // for both the event name and the device id.
        waitFor("FirstLaunch milestone", () -> store.received("contactInfoMilestone").stream().anyMatch(m ->
                m.toString().contains("\"FirstLaunch\"") && m.toString().contains("uuid-fresh")));
    }

    @Test
    public void updateShowsUpgradeDialogThenLaterLaunchesGoStraightOn() throws Exception {
        // Installed versionCode 2 with last-seen 1 makes this an upgrade rather than a fresh
        // install.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 2;
        session.setWhatsNewLastAppVersion(1L);
        Activity whatsNew = open(Robolectric.buildActivity(DashboardActivity.class).create().get());
        assertEquals(app.getString(R.string.what_is_new_upgrade_message), text(whatsNew, R.id.what_is_new_upgrade_message));
        whatsNew.findViewById(R.id.what_is_new_upgrade_button_dismiss).performClick();
        // Dismissing records version 2, so the upgrade message is not shown again.
        assertEquals(2, session.getWhatsNewLastAppVersion());

        Activity dashboard = open(whatsNew);
        assertFalse(dashboard.isFinishing());
        // Back on the dashboard, the next step started for a result is capturing the user's email.
        assertEquals("com.pridatra.agatha.activities.CaptureUserEmailActivity",
                shadowOf(dashboard).getNextStartedActivityForResult().intent.getComponent().getClassName());

        // Opening what's new again with version 2 recorded finishes it at once and forwards to the
        // dashboard.
        whatsNew = Robolectric.buildActivity(whatsNew.getClass()).setup().get();
        assertTrue(whatsNew.isFinishing());
        assertEquals(DashboardActivity.class.getName(), shadowOf(whatsNew).getNextStartedActivity().getComponent().getClassName());
    }
}
