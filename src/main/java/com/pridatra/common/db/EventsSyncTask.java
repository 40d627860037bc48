/*
 * Runs one sync pass on its own thread. After a fixed delay it snapshots the pending events,
 * submits each one by type through the web API classes, and drops those that were sent or cannot
 * be parsed. It then writes the remaining list back to disk. The synchronizingWithServer flag on
 * the shared EventsHistory, changed only under that object's monitor, stops a second pass from
 * running at the same time; a pass that finds the flag set does nothing.
 */
package com.pridatra.common.db;

import com.pridatra.common.models.GenericEvent;
import com.pridatra.common.models.LocationReadings;
import com.pridatra.common.models.TripEvent;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.TripWebApi;
import com.pridatra.common.webapis.UserWebApi;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;

import java.util.ArrayList;

// Background thread to sync pending events
class EventsSyncTask extends Thread {
    final EventsHistory history;

    EventsSyncTask(EventsHistory history) {
        super();
        this.history = history;
    }

    public void run() {
        try {
            // Waits 8000 ms before looking at the list; an interrupt only cuts the wait short and
            // the pass continues.
            Thread.sleep(8000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        // The flag is only tried when something is pending, so an empty list ends the thread
        // without touching it.
        if (!history.mEvents.isEmpty() && acquireSyncLock()) {
            ArrayList<GenericEvent> pendingEvents;

            synchronized (history.mEvents) {
                // Iterating a clone lets addEvent keep appending during slow network calls;
                // removals go to the live list, and events added meanwhile wait for a later pass.
                pendingEvents = (ArrayList<GenericEvent>) history.mEvents.clone();
            }

            // Events whose type matches none of the four branches are neither sent nor removed, so
            // they stay pending.
            for (GenericEvent event : pendingEvents) {
                if (event == null) {
                    history.mEvents.remove(event);
                    continue;
                }
                TripWebApi api = new TripWebApi(history.appContext);
                try {
                    if (event.type == GenericEvent.EventType.BYPASS) {
                        Logger.info("EventsHistory", "Submiting past BYPASS event");
                        TripEvent te = new Gson().fromJson(event.object, TripEvent.class);
                        api.sendTripEvent(te);
                        synchronized (history.mEvents) {
                            history.mEvents.remove(event);
                        }
                    } else if (event.type == GenericEvent.EventType.MULTIPOINT_LOCATION_READING) {
                        Logger.info("EventsHistory", "Submiting past MULTIPOINT event");
                        LocationReadings points = new Gson().fromJson(event.object, LocationReadings.class);
                        api.sendLocations(points);
                        synchronized (history.mEvents) {
                            history.mEvents.remove(event);
                        }
                    } else if (event.type == GenericEvent.EventType.LEG) {
                        Logger.info("EventsHistory", "Submiting past LEG event");
                        // LEG events are removed without any API call.
                        synchronized (history.mEvents) {
                            history.mEvents.remove(event);
                        }
                    } else if (event.type == GenericEvent.EventType.DEVICE_LOG) {
                        Logger.info("EventsHistory", "Submiting device log event");
                        UserWebApi userApi = new UserWebApi(history.appContext);
                        // The stored log is sent, and the event is dropped afterwards.
                        userApi.sendDeviceLog(event.object);
                        synchronized (history.mEvents) {
                            history.mEvents.remove(event);
                        }
                    }
                } catch (ApiException e) {
                    // A failed call leaves the event in the list, so it is persisted and retried
                    // on a later pass.
                    Logger.error("EventsHistory", "Error synchronizing past event");
                } catch (JsonSyntaxException e) {
                    // JSON that cannot be parsed would fail on every pass, so the event is dropped
                    // instead of retried.
                    synchronized (history.mEvents) {
                        history.mEvents.remove(event);
                    }
                }
            }
            // Persists once after the loop, so the file reflects all removals of this pass.
            history.persistEvents();
            releaseSyncLock();
        }
    }

    private boolean acquireSyncLock() {
        synchronized (history) {
            if (history.synchronizingWithServer) {
                return false;
            } else {
                // The assignment yields true, so the caller gets true exactly when it set the flag
                // itself.
                return history.synchronizingWithServer = true;
            }
        }
    }

    private void releaseSyncLock() {
        synchronized (history) {
            if (history.synchronizingWithServer) {
                history.synchronizingWithServer = false;
            }
        }
    }
}
