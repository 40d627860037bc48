/*
 * Sends one batch of location readings to the trip web API on a worker thread, turns the server's
 * reply into lastResponse and updates session state from it. After logging the readings, it sends
 * them only for an authenticated device, parses the body in either of two JSON shapes, stores a
 * bypass token and transaction value, and starts an acknowledgement thread for bypass and pull-in
 * commands. An ApiException instead caches the readings in EventsHistory and records the error on
 * the most recent instruction. The finally block always runs, and when notifyOnFinish is set it
 * posts PostExecuteRunnable to the main looper, which reads resultCode and lastResponse from this
 * object.
 */
package com.pridatra.agatha.services;

import android.content.Context;
import android.os.Handler;
import android.telephony.TelephonyManager;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.db.EventsHistory;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.GenericEvent;
import com.pridatra.common.models.LocationReadings;
import com.pridatra.common.models.LocationReadingsResponse;
import com.pridatra.common.tracking.Logger;
import com.pridatra.common.tracking.TravelEventKmlLogger;
import com.pridatra.common.webapis.ApiException;
import com.pridatra.common.webapis.TripWebApi;
import com.google.gson.Gson;

import org.json.JSONException;
import org.json.JSONObject;

class FenceReadingsThread extends Thread {
    final FenceHandlerService service;
    private LocationReadings readings;
    private boolean notifyOnFinish = false;
    /**
     * Starts at 1 and becomes 0 only when a reply with a non-null command is handled, so an empty
     * body, a missing command, a JSON error or an API error all leave it at 1.
     */
    int resultCode;
    /**
     * Null unless a body was parsed; it can be set while resultCode is still 1 when the reply
     * carries no command.
     */
    LocationReadingsResponse lastResponse;


    public FenceReadingsThread(FenceHandlerService service, LocationReadings readings, boolean notifyOnFinish ) {
        super();
        this.service = service;
        // Locks on readings only while the reference is stored; a null readings throws
        // NullPointerException here.
        synchronized(readings){
            this.readings = readings;
        }
        this.notifyOnFinish = notifyOnFinish;
        this.resultCode = 1;
    }

    public FenceReadingsThread(FenceHandlerService service, LocationReadings readings ) {
        // notifyOnFinish is false here, so such a thread never sends its own acknowledgement and
        // never posts a main-thread callback.
        this(service, readings, false);
    }

    public void run() {

        TripWebApi webApi = new TripWebApi(FenceHandlerService.appContext);
        try {
            TravelEventKmlLogger.logReadings(readings);
            DeviceInfo device = SessionStore.getInstance(FenceHandlerService.appContext).getCurrentDevice();
            // For a missing or unauthenticated device no request is made here.
            if (device != null && device.isAuthenticated()) {
                webApi.sendLocations(readings);
            }
            try {
                Logger.debug("FenceHandlerService", "Analyzing response from server");
                // A null or empty body skips all parsing and leaves resultCode at 1.
                if(webApi.responseBody != null && webApi.responseBody.length() > 0) {
                    JSONObject response = new JSONObject(webApi.responseBody);
                    // A body of the form {"data":{...}} is read field by field and its
                    // eventTypeName becomes the command. getString throws JSONException if that
                    // key is absent. Any other body is mapped whole onto LocationReadingsResponse
                    // by Gson.
                    if (response.has("data")) {
                        lastResponse = new LocationReadingsResponse(response.getJSONObject("data"));
                        lastResponse.command = response.getJSONObject("data").getString("eventTypeName");
                    } else {
                        lastResponse = new Gson().fromJson(webApi.responseBody, LocationReadingsResponse.class);
                    }

                    // Only a reply with a command counts as handled; without one, control falls
                    // through to finally.
                    if (lastResponse.command != null) {

                        if (lastResponse.bypassToken != null)
                            SessionStore.getInstance(FenceHandlerService.appContext).setTripToken(lastResponse.bypassToken);

                        ClearanceTransaction trans = SessionStore.getInstance(FenceHandlerService.appContext).getMostRecentInstruction();
                        // sris_Trans is copied only when an instruction is stored, the service
                        // tracks this command type and the value is non-empty. The changed object
                        // is then written back through setMostRecentInstruction.
                        if( trans != null && service.isTrackedEventType(lastResponse.command) && lastResponse.sris_Trans != null && lastResponse.sris_Trans.length() > 0){
                            trans.sris_Trans = lastResponse.sris_Trans;
                            SessionStore.getInstance(FenceHandlerService.appContext).setMostRecentInstruction(trans);
                        }

                        // acknowledge bypass and pull-in commands
                        if( notifyOnFinish &&
                                (lastResponse.command.equals("BypassCommand") || lastResponse.command.equals("PullinCommand")) ){
                            // The acknowledgement reuses this batch's fenceId and the service's
                            // last location. It runs on a new thread with notifyOnFinish false, so
                            // it cannot trigger another acknowledgement.
                            LocationReadings ackReadings = new LocationReadings(FenceHandlerService.appContext, "AckEvent", readings.fenceId, service.lastLocation);
                            new FenceReadingsThread(this.service, ackReadings).start();
                        }

                        TravelEventKmlLogger.logResponse(lastResponse, service.lastLocation);
                        resultCode = 0;
                        // Returning here still runs the finally block, which posts the callback
                        // with resultCode 0.
                        return;
                    }
                }
            } catch (JSONException jsonExc) {
                Logger.logException("FenceHandlerService", jsonExc);
                // Parse errors are only logged; resultCode stays 1 and finally still runs.
                return;
            }

        } catch (ApiException alertExc) {

            Logger.debug("FenceHandlerService", "Ooops, APIException, create a cache event");
            ClearanceTransaction.Errors err = ClearanceTransaction.Errors.NONE;
            // Error code 1 is split by call state: for example, a ringing or off-hook phone gives
            // PHONE_CALL_PREVENTED_SERVICE, and an idle one gives NO_NETWORK_CONNECTION. Code 2
            // means a timeout, and any other code keeps NONE.
            if (alertExc.getErrorCode() == 1) {
                TelephonyManager tm = (TelephonyManager) FenceHandlerService.appContext.getSystemService(Context.TELEPHONY_SERVICE);
                Logger.debug("FenceHandlerService", "Checking for phone call state: " + tm.getCallState());
                if (tm.getCallState() != TelephonyManager.CALL_STATE_IDLE) {
                    err = ClearanceTransaction.Errors.PHONE_CALL_PREVENTED_SERVICE;
                } else {
                    err = ClearanceTransaction.Errors.NO_NETWORK_CONNECTION;
                }
            } else if (alertExc.getErrorCode() == 2) {
                err = ClearanceTransaction.Errors.SERVICE_TIMED_OUT;
            }
            // The note is written onto the shared readings object before Gson serializes it, so
            // the cached event carries the error description.
            readings.note = "Cached Event - " + ClearanceTransaction.getErrorDescription(err);
            EventsHistory.getInstance(FenceHandlerService.appContext).addEvent(new Gson().toJson(readings), GenericEvent.EventType.MULTIPOINT_LOCATION_READING);
            ClearanceTransaction trans = SessionStore.getInstance(FenceHandlerService.appContext).getMostRecentInstruction();
            if (trans != null) {
                trans.setError(err);
                SessionStore.getInstance(FenceHandlerService.appContext).setMostRecentInstruction(trans);
            }
            return;

        } finally {

            // The service's weight readings are cleared after a GpsWeightValidation batch whether
            // the send succeeded or failed.
            if( readings.eventTypeName.equals("GpsWeightValidation"))
                service.weightReadings = null;

            if (notifyOnFinish) {

                // A Handler on the main looper makes PostExecuteRunnable run on the UI thread
                // after this run has finished setting its fields.
                final Handler handler = new Handler(FenceHandlerService.appContext.getMainLooper());
                handler.post( new PostExecuteRunnable(this) );
            }
        }
    }
}
