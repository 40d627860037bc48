// Stand-in for Appboy's main SDK class (packed name com.appboy.a_2): no network; keeps the
// session state, custom events, user id and email it is told so the app's calls run.
package com.appboy;

import android.app.Activity;
import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class a_2 {
    private static a_2 instance;

    private final Context context;
    private Activity sessionActivity;
    private final List<String> events = new ArrayList<>();
    private String userId;
    private final User user = new User();
    private int refreshRequests;

    private a_2(Context context) {
        this.context = context;
    }

    /** The process-wide instance. */
    public static synchronized a_2 a(Context context) {
        if (instance == null) {
            Context app = context.getApplicationContext();
            instance = new a_2(app != null ? app : context);
        }
        return instance;
    }

    /** Opens a session for the activity; true if no session was open, i.e. a new one started. */
    public synchronized boolean a(Activity activity) {
        boolean started = sessionActivity == null;
        sessionActivity = activity;
        return started;
    }

    /** Closes the session if this activity holds it; true if it did. */
    public synchronized boolean b(Activity activity) {
        if (sessionActivity != activity) {
            return false;
        }
        sessionActivity = null;
        return true;
    }

    /** Logs a custom event; false for a null or empty name. */
    public synchronized boolean a(String eventName) {
        if (eventName == null || eventName.length() == 0) {
            return false;
        }
        events.add(eventName);
        return true;
    }

    /** Changes the current user's id. */
    public synchronized User c(String newUserId) {
        userId = newUserId;
        return user;
    }

    /** Requests a refresh of the in-app (slide-up) messages; only counted. */
    public synchronized void e() {
        refreshRequests++;
    }

    /** The current user. */
    public User f() {
        return user;
    }

    public synchronized boolean isSessionOpen() {
        return sessionActivity != null;
    }

    public synchronized List<String> getLoggedEvents() {
        return Collections.unmodifiableList(new ArrayList<>(events));
    }

    public synchronized String getUserId() {
        return userId;
    }

    /** Stand-in for the SDK's user object. */
    public static class User {
        private volatile String email;

        /** Sets the user's email; true if it was non-empty. */
        public boolean a(String email) {
            this.email = email;
            return email != null && email.length() > 0;
        }

    }
}
