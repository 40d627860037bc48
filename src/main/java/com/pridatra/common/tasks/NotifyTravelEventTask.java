/*
 * Runs on its own thread to send one location event to the trip API. `run` returns early when no
 * device is stored. It then picks a location: the one passed in, else the last known GPS fix, else
 * the last known network fix, else an empty failsafe `Location` stamped with the current time. The
 * location is wrapped in `LocationReadings` with a note that records its source, then sent through
 * `TripWebApi`; if that throws `ApiException`, the readings are saved as JSON in `EventsHistory`
 * for a later send.
 */
package com.pridatra.common.tasks;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.pridatra.common.db.EventsHistory;
import com.pridatra.common.models.GenericEvent;
import com.pridatra.common.models.LocationReadings;
import com.pridatra.common.storage.DeviceInfoManager;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.TripWebApi;
import com.google.gson.Gson;

/**
 * Sends a travel event with the device location, queuing it locally if the API call fails
 */
public class NotifyTravelEventTask extends Thread {
    /**
     * `notePrefix` and `locationSource` both start empty; `locationSource` is filled in only when
     * `run` has to look up a location itself.
     */
    private String eventName;
    private Location location;
    private Context context;
    private String notePrefix;
    private String locationSource;

    /**
     * A location passed in is sent unchanged: its time is not reset and the source note stays
     * empty.
     */
    public NotifyTravelEventTask(Context context, String eventName, Location location) {
        this(context, eventName);
        this.location = location;
    }

    public NotifyTravelEventTask(Context context, String eventName) {
        this.context = context;
        this.eventName = eventName;
        this.notePrefix = "";
        this.locationSource = "";
    }

    @Override
    public void run() {
        DeviceInfoManager sessionController = DeviceInfoManager.getInstance(context);
        // Without a stored device the event is dropped, not queued.
        if (sessionController.getCurrentDevice() == null) {
            Logger.warn("NotifyTravelEventTask", "Device not registered, not creating " + eventName);
            return;
        }

        // No location given: fall back to the last known GPS location, then the network one
        if (this.location == null) {
            LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            this.location = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            locationSource = "location from GPS_PROVIDER";
            if (this.location == null) {
                Logger.error("NotifyTravelEventTask", "Failed to retrieve location from GPS, trying network provider");
                this.location = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                locationSource = "location from NETWORK_PROVIDER";
            }

            if (this.location == null) {
                Logger.error("NotifyTravelEventTask", "OOPSS, failed to retrieve location from network provider as well, giving up");

                // Send the event anyway with a failsafe location stamped with the current time
                long timestamp = System.currentTimeMillis();
                locationSource = "failed to retrieve location; deviceTime=" + timestamp;

                // Only the time is set on this failsafe location, so it carries no position fix
                // from this code.
                this.location = new Location("Failsafe");
                this.location.setTime(timestamp);
            }
            else {
                // The last known fix gets the current time in place of its own, and the note
                // records the new value, e.g. "; location from NETWORK_PROVIDER;
                // location.time=<millis>".
                this.location.setTime(System.currentTimeMillis());
                locationSource += "; location.time=" + this.location.getTime();
            }
        }

        LocationReadings locationReadings = new LocationReadings(context, this.eventName, null, this.location);
        // With an empty prefix and a GPS fallback, the note reads "; location from GPS_PROVIDER;
        // location.time=<millis> -- ".
        locationReadings.note = notePrefix + "; " + locationSource + " -- ";

        // Attempt to send this event to the API
        try {
            // Only `ApiException` is handled; any other exception ends the thread without queuing
            // the event.
            new TripWebApi(context).sendLocations(locationReadings);
        } catch (ApiException e) {

            // API call failed, queue this event locally
            String eventJson = new Gson().toJson(locationReadings);
            EventsHistory eventsHistory = EventsHistory.getInstance(context);
            // The queued entry holds the full serialized readings, note included.
            eventsHistory.addEvent(eventJson, GenericEvent.EventType.MULTIPOINT_LOCATION_READING);
        }
    }

}
