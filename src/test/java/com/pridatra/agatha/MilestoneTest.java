/*
 * Checks that contact-info milestones queued in MilestoneCache outlive server failures and a
 * rebuilt cache, and reach the server once it answers and a device uuid is stored. Each test
 * enqueues a milestone, waits for the MilestoneSyncThread through OfflineEventsTest.join, then
 * reads three things: the test server's request log, the bodies the server store kept, and the
 * cache's private FileObjectQueue, read by reflection. Enqueue and startSync each start a sync
 * pass. A pass stops at the first send that fails, and the item stays on disk until a later pass
 * succeeds.
 */
package com.pridatra.agatha;

import static com.pridatra.agatha.OfflineEventsTest.join;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.gson.JsonObject;
import com.pridatra.AppTestCase;
import com.pridatra.agatha.cache.MilestoneCache;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.squareup.tape.FileObjectQueue;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

public class MilestoneTest extends AppTestCase {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void milestoneKeptOnDiskUntilServerAnswersSuccess() throws Exception {
        SessionStore.getInstance(app).setDeviceUniqueId("uuid-3001");
        server.setDown(true);
        MilestoneCache.getInstance(app).enqueue(new ContactInfoMilestone("FirstLaunch", "uuid-3001"));
        // join waits only for MilestoneSyncThread threads alive right now, up to 20 s each, so it
        // must come after the call that starts the pass.
        join("MilestoneSyncThread");
        assertTrue(server.requestLog().stream().anyMatch(l -> l.contains("/contactInfoMilestone/") && l.endsWith("500")));

        // a new process opens the queue file again
        Field instance = MilestoneCache.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the static singleton makes the next getInstance build a new cache that reopens
        // the queue file, as a new process would.
        instance.set(null, null);
        MilestoneCache cache = MilestoneCache.getInstance(app);
        // One item still queued shows that the 500 answer did not remove the milestone from the
        // file.
        assertEquals(1, queue(cache).size());

        server.setDown(false);
        cache.startSync();    // as the dashboard does on resume
        join("MilestoneSyncThread");
        assertEquals(1, sent("uuid-3001"));
        assertEquals(0, queue(cache).size());
    }

    @Test
    public void milestoneWithoutUuidWaitsForTheDeviceUuid() throws Exception {
        MilestoneCache cache = MilestoneCache.getInstance(app);
        cache.enqueue(new ContactInfoMilestone("FirstLaunch", null));    // before the server gave a uuid
        join("MilestoneSyncThread");
        // With no uuid stored the milestone is not sent and stays queued, so the pass leaves it
        // for a later one.
        assertEquals(1, queue(cache).size());

        SessionStore.getInstance(app).setDeviceUniqueId("uuid-new");
        cache.startSync();
        join("MilestoneSyncThread");
        assertEquals(1, sent("uuid-new"));
        assertEquals(0, queue(cache).size());
    }

    @Test
    public void onePassSendsEveryQueuedMilestoneAndStopsAtAFailure() throws Exception {
        SessionStore.getInstance(app).setDeviceUniqueId("uuid-3001");
        MilestoneCache cache = MilestoneCache.getInstance(app);
        server.setDown(true);
        for (int i = 0; i < 3; i++) {
            cache.enqueue(new ContactInfoMilestone("FirstLaunch", "uuid-3001"));
        }
        join("MilestoneSyncThread");
        // The enqueues may each have run a pass, so the count is taken here and only the
        // difference after one more pass is checked.
        long failed = failedSends();
        cache.startSync();
        join("MilestoneSyncThread");
        // Three items and the server down: exactly one more 500 means the pass tried the head,
        // failed and did not go on to the other two.
        assertEquals(failed + 1, failedSends());    // the head is tried once a pass

        server.setDown(false);
        cache.startSync();
        join("MilestoneSyncThread");
        assertEquals(3, sent("uuid-3001"));
        assertEquals(0, queue(cache).size());
    }

    private long failedSends() {
        return server.requestLog().stream().filter(l -> l.contains("/contactInfoMilestone/") && l.endsWith("500")).count();
    }

    /** FirstLaunch milestones the server kept for that uuid. */
    private long sent(String uuid) {
        // Server bodies without a uuid key are skipped by the has check before getAsString, so
        // they are never counted and cannot throw.
        return store.received("contactInfoMilestone").stream().map(e -> (JsonObject) e)
                .filter(m -> m.has("uuid") && uuid.equals(m.get("uuid").getAsString())
                        && "FirstLaunch".equals(m.get("milestone").getAsString())).count();
    }

    private static FileObjectQueue<?> queue(MilestoneCache cache) throws ReflectiveOperationException {
        // The private field is read by reflection, and the element type is left as a wildcard
        // because only size is used.
        Field queue = MilestoneCache.class.getDeclaredField("queue");
        queue.setAccessible(true);
        return (FileObjectQueue<?>) queue.get(cache);
    }
}
