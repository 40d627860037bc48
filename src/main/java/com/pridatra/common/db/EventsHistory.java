/*
 * Keeps the list of events still owed to the server and mirrors it to a private app file with Java
 * serialization. The single instance from getInstance reloads that file when it is built, so
 * events queued before a restart come back. addEvent appends and rewrites the file.
 * syncPendingEvents hands the list to a background EventsSyncTask, which removes sent events and
 * persists again.
 */
package com.pridatra.common.db;

import android.content.Context;

import com.pridatra.common.models.GenericEvent;
import com.pridatra.common.tracking.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OptionalDataException;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

// This class manages the persisted cache of events
// waiting to be sent to the server
public class EventsHistory implements Serializable {
    private static final long serialVersionUID = -3135891797407920066L;
    private static volatile EventsHistory sharedInstance = null;
    static Context appContext;

    /**
     * Set and cleared only inside blocks synchronized on this instance in EventsSyncTask, so at
     * most one sync pass works on the list at a time.
     */
    Boolean synchronizingWithServer = false;

    private String filename = "past_events.bin";

    ArrayList<GenericEvent> mEvents = new ArrayList<GenericEvent>();

    private EventsHistory(Context context) {
        appContext = context;
        loadEvents();
    }

    /**
     * The class-level lock makes the null check and the creation atomic; the context from the
     * first call is kept and later arguments are ignored.
     */
    public static synchronized EventsHistory getInstance(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new EventsHistory(context);
        }
        return sharedInstance;
    }

    public void addEvent(String object, GenericEvent.EventType type) {
        if (object == null) {
            Logger.debug("EventsHistory", "Ignoring null event");
            return;
        }
        Logger.debug("EventsHistory", "Adding new event");

        synchronized (mEvents) {
            GenericEvent event = new GenericEvent();
            event.object = object;
            event.type = type;
            mEvents.add(event);
        }
        Logger.debug("EventsHistory", "Cached Events: " + mEvents.size());
        // The whole list is rewritten on every add, so write cost grows with the number of pending
        // events.
        persistEvents();

    }

    final void persistEvents() {
        try {
            // MODE_PRIVATE replaces the previous contents, so the file holds a full snapshot
            // rather than an appended log.
            FileOutputStream fos = appContext.openFileOutput(filename, Context.MODE_PRIVATE);
            ObjectOutputStream os = new ObjectOutputStream(fos);
            synchronized (mEvents) {
                // Serializing inside the list lock keeps addEvent and the sync task from changing
                // the list mid-write.
                os.writeObject(mEvents);
            }
            os.close();
            Logger.debug("EventsHistory", "Persisted events: " + mEvents.size());

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private void loadEvents() {
        try {
            String path = appContext.getFilesDir().getAbsolutePath() + "/";
            Logger.debug("EventsHistory","Checking for cached events in " + path + filename);
            File f = new File(path + filename);
            // With no file the list stays empty; any read or cast failure below is only printed,
            // which also leaves the empty initial list in place.
            if (!f.exists()) {
                Logger.debug("EventsHistory", "File does not exist");

            } else {
                FileInputStream fis = appContext.openFileInput(filename);
                ObjectInputStream is = new ObjectInputStream(fis);
                ArrayList<GenericEvent> pastEvents = (ArrayList<GenericEvent>)is.readObject();
                mEvents = pastEvents;
                Logger.debug("EventsHistory", "Past events: " + mEvents.size());
                is.close();
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (OptionalDataException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public void syncPendingEvents() {
        EventsSyncTask syncTask = new EventsSyncTask(this);
        syncTask.start();
    }
}
