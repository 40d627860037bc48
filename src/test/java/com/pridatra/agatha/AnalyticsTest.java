/*
 * Checks analytics across builds. In production, button and menu hits go to the application's
 * tracker, and the a_2 instance sees a session opening and closing and the login events. Staging
 * creates neither the tracker nor an a_2 instance. The last test drives touch events through an i
 * listener on a plain view and records every callback it makes.
 */
package com.pridatra.agatha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.appboy.a_2;
import com.appboy.ui.slideups.h;
import com.appboy.ui.slideups.i;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.activities.LandingActivity;
import com.pridatra.agatha.utils.AgathaApp;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class AnalyticsTest extends AppTestCase {

    /** Forgets the marketing stand-in's process-wide instance; answers whether one existed. */
    private static boolean forgetAppboy() throws Exception {
        // Reflection clears the static field, so the next a_2.a call in the test creates a new
        // instance.
        Field instance = a_2.class.getDeclaredField("instance");
        instance.setAccessible(true);
        boolean existed = instance.get(null) != null;
        instance.set(null, null);
        return existed;
    }

    /**
     * Joins each hit's ec, ea and el parameters with colons, e.g.
     * "ui_action:button_press:landing_button_sign_in".
     */
    private static List<String> hits() {
        return ((AgathaApp) RuntimeEnvironment.getApplication()).getTracker().getSentHits().stream()
                .map(hit -> hit.get("ec") + ":" + hit.get("ea") + ":" + hit.get("el")).collect(Collectors.toList());
    }

    @Test
    public void productionSendsPressesMenusSessionsAndLoginEvents() throws Exception {
        // The previous value is ignored here; only the reset matters.
        forgetAppboy();
        ActivityController<LandingActivity> landing =
                Robolectric.buildActivity(LandingActivity.class, LandingTest.landingIntent()).setup();
        a_2 appboy = a_2.a(RuntimeEnvironment.getApplication());
        // While the landing screen is resumed, the object's session is open; after pause and stop
        // it is closed.
        assertTrue(appboy.isSessionOpen());
        WhatIsNewTest.click(landing.get(), R.string.landing_button_sign_in);
        landing.pause().stop();
        assertFalse(appboy.isSessionOpen());

        Activity login = WhatIsNewTest.open(landing.get());
        // Login sends the device uuid, so one is set before signing in.
        com.pridatra.agatha.session.SessionStore.getInstance(login).setDeviceUniqueId("uuid-analytics");
        LoginTest.signIn(login, "driver@example.com", "wrong-pass");
        // The failed attempt is checked first, then the correct password on the same screen.
        waitFor("failed login event", () -> appboy.getLoggedEvents().contains("USER_LOGIN_FAILED_WRONG_CREDENTIALS"));
        LoginTest.signIn(login, "driver@example.com", "driver-pass");
        waitFor("login event", () -> appboy.getLoggedEvents().contains("USER_LOGIN_SUCESSFUL"));
        // The user id reported after login is the account id "1001".
        assertEquals("1001", appboy.getUserId());
        shadowOf(login).clickMenuItem(android.R.id.home);

        // The whole list must match in sending order, including one sign-in press for each of the
        // two attempts.
        assertEquals(List.of("ui_action:button_press:dashboard_button_enable_bypass",
                "ui_action:button_press:landing_button_sign_in", "ui_action:button_press:login_button_sign_in",
                "ui_action:button_press:login_button_sign_in", "ui_action:menu_option:login_menu_home",
                "ui_action:button_press:login_button_back"), hits());
    }

    @Test
    public void stagingSendsNothing() throws Exception {
        // Must come before the landing screen is built, so the app reads the staging environment.
        environment("staging");
        forgetAppboy();
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), LandingActivity.class)).setup();
        WhatIsNewTest.click(landing.get(), R.string.landing_button_states_list);
        landing.pause().stop();
        // No tracker exists at all in staging.
        assertNull(((AgathaApp) RuntimeEnvironment.getApplication()).getTracker());
        // False shows that nothing created an a_2 instance during the staging run.
        assertFalse(forgetAppboy());
    }

    @Test
    public void slideUpReportsPressStartAndEnd() throws Exception {
        List<String> calls = new ArrayList<>();
        View view = new View(RuntimeEnvironment.getApplication());
        view.setOnClickListener(v -> calls.add("click"));
        // The anonymous h reports true for every event and would record "dismissed" if its
        // two-argument a were called.
        i listener = new i(view, "slide-up", new h() {
            public boolean a(Object event) {
                return true;
            }

            public void a(View v, Object event) {
                calls.add("dismissed");
            }
        });
        // j is loaded by name and answered with a proxy that records the name of each method
        // called on it.
        Class<?> callback = Class.forName("com.appboy.ui.slideups.j");
        i.class.getMethod("a", callback).invoke(listener, Proxy.newProxyInstance(callback.getClassLoader(),
                new Class<?>[] {callback}, (proxy, method, args) -> calls.add(method.getName())));
        view.setOnTouchListener(listener);

        // A completed tap (down then up) followed by a cancelled one (down then cancel).
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP, MotionEvent.ACTION_DOWN,
                MotionEvent.ACTION_CANCEL}) {
            long now = SystemClock.uptimeMillis();
            // Each event must be consumed by the touch listener.
            assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 5, 5, 0)));
        }
        // Each gesture produces a then b on the proxy; only the completed tap reaches the click
        // listener, and "dismissed" never appears.
        assertEquals(List.of("a", "b", "click", "a", "b"), calls);
    }
}
