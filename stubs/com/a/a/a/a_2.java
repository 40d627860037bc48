// Stand-in for the Airbrake notifier (packed name com.a.a.a.a_2): reports to logcat
// (android.util.Log) instead of a server, and keeps the last report so it can be observed.
package com.a.a.a;

import android.content.Context;
import android.util.Log;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class a_2 {
    private static final String TAG = "Airbrake";

    private static Context context;
    private static String apiKey;
    private static String environment;
    private static boolean option;
    private static Map<String, String> extraData = Collections.emptyMap();
    private static Throwable lastReported;
    private static int reportCount;

    private a_2() {
    }

    /** Keeps the settings; the last flag is stored only. */
    public static synchronized void a(Context ctx, String key, String env, boolean flag) {
        context = ctx;
        apiKey = key;
        environment = env;
        option = flag;
        Log.i(TAG, "initialized, environment=" + env);
    }

    /** Extra data sent along with later reports. */
    public static synchronized void a(Map<String, String> extras) {
        extraData = extras == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<>(extras));
    }

    /** Logs the throwable with the environment and extra data. */
    public static synchronized void a(Throwable throwable) {
        lastReported = throwable;
        reportCount++;
        Log.e(TAG, "report (environment=" + environment + ", extras=" + extraData + ")", throwable);
    }

    public static synchronized Throwable getLastReported() {
        return lastReported;
    }

    public static synchronized Map<String, String> getExtraData() {
        return extraData;
    }

    public static synchronized String getEnvironment() {
        return environment;
    }
}
