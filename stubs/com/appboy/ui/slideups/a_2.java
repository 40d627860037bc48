// Stand-in for Appboy's slide-up (in-app message) manager (packed name
// com.appboy.ui.slideups.a_2): shows nothing; keeps the activity registered to display them.
package com.appboy.ui.slideups;

import android.app.Activity;

public class a_2 {
    private static final a_2 instance = new a_2();

    private Activity activity;

    private a_2() {
    }

    public static a_2 a() {
        return instance;
    }

    /** Registers the activity that slide-ups would be shown in (called from onResume). */
    public synchronized void a(Activity activity) {
        this.activity = activity;
    }

    /** Unregisters the activity if it is the registered one (called from onPause). */
    public synchronized void b(Activity activity) {
        if (this.activity == activity) {
            this.activity = null;
        }
    }
}
