/*
 * Tests the landing tour screen. landingIntent reaches it the way a device without a vehicle does,
 * through the dashboard's information-area button, and returns the intent so each check can build
 * a fresh landing activity from it; LoginTest reuses it. The test swipes the three-page pager with
 * fake drags, checks the tip toast that appears a second after opening, then follows the
 * states-list, sign-in and get-started buttons. visible searches the window's views by text to
 * tell whether a page is currently laid out.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.DashboardActivity;
import com.pridatra.agatha.activities.LandingActivity;
import com.pridatra.agatha.session.SessionStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class LandingTest extends AppTestCase {

    /** The dashboard of a device with no vehicle offers bypass through the landing screen. */
    static Intent landingIntent() {
        // Marks the walkthrough as seen so the dashboard asks for the email first instead of
        // showing it.
        SessionStore.getInstance(RuntimeEnvironment.getApplication()).setWhatsNewLastAppVersion(1L);
        ActivityController<DashboardActivity> controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity dashboard = controller.get();
        Intent capture = shadowOf(dashboard).getNextStartedActivityForResult().intent;
        // Answering the email request with RESULT_OK lets the dashboard continue; idle then runs
        // whatever that posts.
        shadowOf(dashboard).receiveResult(capture, Activity.RESULT_OK, null);
        idle();
        dashboard.findViewById(R.id.dashboard_information_area_button).performClick();
        Intent landing;
        // Drains started intents until the landing one; if none matches, the loop ends on null and
        // null is returned.
        while ((landing = shadowOf(dashboard).getNextStartedActivity()) != null
                && !LandingActivity.class.getName().equals(landing.getComponent().getClassName())) {
        }
        controller.pause().stop().destroy(); // its receiver would outlive the test
        return landing;
    }

    private static boolean visible(Activity a, int textId) {
        ArrayList<View> found = new ArrayList<>();
        // ViewPager keeps only the neighbouring pages attached, so the third title is found only
        // once the pager has moved next to it.
        a.getWindow().getDecorView().findViewsWithText(found, a.getString(textId), View.FIND_VIEWS_WITH_TEXT);
        return !found.isEmpty();
    }

    @Test
    public void tourSwipesWithTipAndButtonsOpenStatesSignInAndTrial() throws Exception {
        Intent intent = landingIntent();
        Activity landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        ViewPager pager = landing.findViewById(R.id.marketing_pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertFalse(visible(landing, R.string.tour_page_3_title));
        assertNull(ShadowToast.getLatestToast()); // the tip comes a second later
        for (int page = 1; page <= 2; page++) {
            pager.beginFakeDrag();
            // Dragging left by 80% of the width passes the page threshold, so ending the drag
            // settles on the next page.
            pager.fakeDragBy(-pager.getWidth() * 0.8f);
            pager.endFakeDrag();
            // Fifty 20 ms steps give the scroller one second of simulated time.
            for (int frame = 0; frame < 50; frame++) { // the settling scroll, as drawing would run it
                ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
                pager.computeScroll();
            }
            assertEquals(page, pager.getCurrentItem());
        }
        assertTrue(landing.findViewById(R.id.indicator).isShown());
        assertTrue(visible(landing, R.string.tour_page_3_title));
        assertEquals(landing.getString(R.string.landing_map_message), ShadowToast.getTextOfLatestToast());

        // Each button is found and clicked by its label text, not by view id.
        WhatIsNewTest.click(landing, R.string.landing_button_states_list);
        Activity states = WhatIsNewTest.open(landing);
        assertEquals("com.pridatra.agatha.activities.StatesListActivity", states.getClass().getName());
        WhatIsNewTest.click(states, R.string.close);
        assertTrue(states.isFinishing());
        assertFalse(landing.isFinishing());

        // Reset so the check after sign-in sees only toasts raised after this point.
        ShadowToast.reset();
        landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        WhatIsNewTest.click(landing, R.string.landing_button_sign_in);
        // Two seconds is well past the tip's one-second delay, so a missing toast shows the delay
        // was cancelled.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertNull(ShadowToast.getLatestToast()); // leaving cancels the tip
        assertTrue(landing.isFinishing());
        assertEquals("com.pridatra.agatha.activities.LoginActivity", shadowOf(landing).getNextStartedActivity().getComponent().getClassName());

        landing = Robolectric.buildActivity(LandingActivity.class, intent).setup().get();
        // Get started finishes the landing screen and opens the user-info capture screen.
        WhatIsNewTest.click(landing, R.string.landing_button_get_started);
        assertTrue(landing.isFinishing());
        assertEquals("com.pridatra.agatha.activities.CaptureUserInfoActivity", shadowOf(landing).getNextStartedActivity().getComponent().getClassName());
    }
}
