/*
 * Base class for every app test. Before each test it points the app at a build environment and
 * starts the local API server from its seed. It also wipes the static fields of the listed app
 * classes, the web API credentials and the local broadcast manager, as a new process would have
 * them. After each test it interrupts every thread running app code until none is left, then
 * deletes the environment file it wrote. waitFor and idle drive Robolectric's main looper from the
 * test thread, so results posted by background tasks run there.
 */
package com.pridatra;

import static org.junit.Assert.fail;

import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import apiserver.ApiServer;
import apiserver.Store;

/**
 * Runs the app under Robolectric against the web API replacement of stubs/, which it starts on the
 * port that custom.properties names. Each test starts from the server's seed and an app with no
 * session, as a fresh install.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /** Ahead of target/classes on the class path, so it wins over the main custom.properties. */
    private static final Path ENVIRONMENT_FILE = Path.of("target/test-classes/assets/custom.properties");

    /** The app's singletons and caches, emptied between tests as a new process would have them. */
    private static final String[] PROCESS_STATE = {
            "com.pridatra.agatha.session.SessionStore", "com.pridatra.common.storage.DeviceInfoManager",
            "com.pridatra.common.storage.AbstractSession", "com.pridatra.common.db.PridaTraDatabase",
            "com.pridatra.common.db.EventsHistory", "com.pridatra.agatha.cache.MilestoneCache",
            "com.pridatra.common.location.NativeLocationProvider", "com.pridatra.common.location.MockLocationProvider",
            "com.pridatra.common.location.GmsLocationService", "com.pridatra.common.fence.FenceService",
            "com.pridatra.agatha.services.FenceHandlerService", "com.pridatra.common.tracking.Logger",
            "com.pridatra.common.tracking.GpxLogger", "com.pridatra.common.tracking.TravelEventKmlLogger",
            "com.pridatra.common.tracking.CrashReporter", "com.pridatra.agatha.activities.TripNotificationActivity",
            "com.pridatra.agatha.activities.DashboardActivity", "com.pridatra.agatha.activities.StagingDashboardActivity",
    };

    /** The server's port: 8765 as custom.properties says, or -Dapi.port=N to run beside another build. */
    protected static final int PORT = Integer.getInteger("api.port", 8765);

    protected ApiServer server;
    /**
     * The server's data, reset to the seed before every test; tests change accounts and devices
     * through it.
     */
    protected Store store;

    @Before
    public void startServerAndResetApp() throws Exception {
        // Each test starts as production; a test that needs another build calls environment again
        // before building screens.
        environment("production");
        server = ApiServer.start(PORT);
        // Makes the server answer requests again, whatever state an earlier test left it in.
        server.setDown(false);
        store = server.store();
        store.reset();
        // Empties the log so requestLog shows only this test's requests.
        server.clearRequestLog();
        for (String name : PROCESS_STATE) {
            for (Field field : Class.forName(name).getDeclaredFields()) {
                int mod = field.getModifiers();
                // Only static non-final fields are touched, so constants stay as they are.
                if (Modifier.isStatic(mod) && !Modifier.isFinal(mod)) {
                    field.setAccessible(true);
                    Class<?> type = field.getType();
                    // Booleans become false, other primitives are written back unchanged, and
                    // references become null. DeviceInfoManager.instance, for example, becomes
                    // null, so the next getInstance builds a new session on this test's
                    // application.
                    field.set(null, type == boolean.class ? false : type.isPrimitive() ? field.get(null) : null);
                }
            }
        }
        // BaseWebApi is not in PROCESS_STATE, so its two credential fields are cleared here.
        setBaseWebApiCredentials(null);
        // A new process has no local broadcast receivers (older tests' screens would still listen).
        Field broadcasts = Class.forName("android.support.v4.content.LocalBroadcastManager").getDeclaredField("mInstance");
        broadcasts.setAccessible(true);
        broadcasts.set(null, null);
    }

    /**
     * Lets the app's own threads end (a sleeping sync thread is woken), so none of them outlives
     * its test and recreates a singleton over the next test's app. Threads that an ending thread
     * starts (a request's events sync) and AsyncTask workers inside the app's code are ended too.
     */
    @After
    public void endAppThreadsAndRestoreEnvironment() throws Exception {
        // A 20 s overall limit: if a thread will not end, the loop simply stops at the deadline
        // and teardown goes on without failing.
        long deadline = System.currentTimeMillis() + 20000;
        // The scan is repeated each round, so threads started by ending threads are found and
        // interrupted too.
        for (Thread thread; (thread = appThread()) != null && System.currentTimeMillis() < deadline; ) {
            // Interrupted until it ends, for a thread that takes one interrupt and goes on.
            thread.interrupt();
            // Waits at most 200 ms per round before scanning again.
            thread.join(200);
        }
        // Without this file the main custom.properties applies again on the class path.
        Files.deleteIfExists(ENVIRONMENT_FILE);
    }

    /** A thread other than this one that is the app's or runs its code, or null. */
    private static Thread appThread() {
        // getAllStackTraces is a snapshot; it is taken again on every call.
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            // The current thread is skipped because the test's own stack has com.pridatra frames.
            // Matching on frames catches pool workers, such as AsyncTask threads, whose Thread
            // class is not the app's.
            if (thread != Thread.currentThread() && (thread.getClass().getName().startsWith("com.pridatra.")
                    || Arrays.stream(entry.getValue()).anyMatch(f -> f.getClassName().startsWith("com.pridatra.")))) {
                return thread;
            }
        }
        return null;
    }

    /**
     * Sets both static credential fields of BaseWebApi to the given value; here it is only called
     * with null.
     */
    private static void setBaseWebApiCredentials(String value) throws Exception {
        for (String name : new String[] {"authUser", "authPassword"}) {
            Field field = Class.forName("com.pridatra.common.webapis.BaseWebApi").getDeclaredField(name);
            field.setAccessible(true);
            field.set(null, value);
        }
    }

    /** Runs the app as the given build (production, staging, simloc, demo or a developer build). */
    protected static void environment(String environment) throws IOException {
        // Starts from the main properties, so every other key keeps its shipped value.
        Properties properties = new Properties();
        try (InputStream in = Files.newInputStream(Path.of("src/main/assets/custom.properties"))) {
            properties.load(in);
        }
        properties.setProperty("environment", environment);
        // Example: environment("staging") writes environment=staging and api_port=8765, or the
        // -Dapi.port value.
        properties.setProperty("api_port", String.valueOf(PORT));
        Files.createDirectories(ENVIRONMENT_FILE.getParent());
        try (var out = Files.newOutputStream(ENVIRONMENT_FILE)) {
            properties.store(out, "written by AppTestCase");
        }
    }

    /** Runs the main looper until the condition holds, while the app's threads work. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // A 30 s limit; fail throws AssertionError, which ends the loop and the test.
        long deadline = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                fail("timed out waiting for " + what);
            }
            // Runs the main-looper work posted so far, so callbacks from background threads run on
            // this thread; the 20 ms sleep lets those threads move on.
            ShadowLooper.shadowMainLooper().idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // One more pass runs whatever was posted in the round in which the condition became true.
        ShadowLooper.shadowMainLooper().idle();
    }

    protected static void idle() {
        ShadowLooper.shadowMainLooper().idle();
    }

    protected static Looper mainLooper() {
        return Looper.getMainLooper();
    }
}
