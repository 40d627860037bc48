/*
 * Applies a server reply to a clearance request off the main thread, then updates the trip screen
 * on it. doInBackground acts only while the service is waiting for a reply and not paused. In that
 * state, an error or empty reply defaults the stored instruction to PULLIN, a known command is
 * mapped onto the instruction, and a Pending reply keeps the wait open. The chosen screen action
 * and event name are left in fields for onPostExecute, which calls notifyUi and logs the event.
 */
package com.pridatra.agatha.services;

import android.os.AsyncTask;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.LocationReadingsResponse;
import com.pridatra.common.models.UiActions;
import com.pridatra.common.tracking.Logger;

import java.util.Date;

class TravelResponseTask extends AsyncTask <Void,Void,Void> {
    /**
     * Null means the screen is left as it is.
     */
    UiActions.ACTION pendingAction;
    private LocationReadingsResponse response;
    private int resultCode;
    final FenceHandlerService service;
    /**
     * An empty value means no event is logged.
     */
    String message = "";

    /**
     * Handles a response received from the server
     *
     * @param response A response received from the server
     * @param resultCode The result code passed along with the response
     */
    public TravelResponseTask(FenceHandlerService service, LocationReadingsResponse response, Integer resultCode) {
        super();
        this.service = service;
        this.response = response;
        this.resultCode = resultCode;
        pendingAction = null;

    }

    /**
     * Process a response from the server. UI Notification code is in onPostExecute
     * @return null
     */
    @Override
    protected Void doInBackground(Void... voids) {
        // The error branch is tested first, so the next branch sees only a non-null reply with a
        // non-empty command. For example, result code 1 with BypassCommand still defaults to
        // PULLIN.
        if (service.waitingForApiResponse && !service.paused && service.isErrorOrEmptyResponse(resultCode, response)) {
            //default to pullin
            ClearanceTransaction instruction = SessionStore.getInstance(service.appContext).getMostRecentInstruction();
            instruction.updateDateTime(new Date());
            instruction.updateCommand(ClearanceTransaction.Commands.PULLIN);
            SessionStore.getInstance(service.appContext).setMostRecentInstruction(instruction);
            Logger.debug("FenceHandlerService","An error or no commands in response, tell drive to pullin");
            pendingAction = UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS;
            service.setWaitingForApiResponse(false);
            message = AppboyHelper.defaultCommand;

        } else if (!service.paused && service.waitingForApiResponse) {
            ClearanceTransaction instruction = SessionStore.getInstance(service.appContext).getMostRecentInstruction();
            instruction.updateDateTime(new Date());
            if ("BypassCommand".equals(response.command)) {
                instruction.updateCommand(ClearanceTransaction.Commands.BYPASS);
                pendingAction = UiActions.ACTION.COMMAND_BYPASS_STATION;
                service.setWaitingForApiResponse(false);
            } else if ("PullinCommand".equals(response.command)) {
                instruction.updateCommand(ClearanceTransaction.Commands.PULLIN);
                pendingAction = UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS;
                service.setWaitingForApiResponse(false);
            } else if ("FollowRoadSigns".equals(response.command)) {
                instruction.updateCommand(ClearanceTransaction.Commands.PULLIN);
                pendingAction = UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS;
                service.setWaitingForApiResponse(false);
            } else if (!"Pending".equals(response.command)) {
                Logger.debug("FenceHandlerService","Unexpected server response, therefore tell driver to follow road signs");
                instruction.updateCommand(ClearanceTransaction.Commands.PULLIN);
                pendingAction = UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS;
                service.setWaitingForApiResponse(false);
                message = AppboyHelper.defaultCommand;
            }
            // A "Pending" response keeps waiting for the API
            SessionStore.getInstance(service.appContext).setMostRecentInstruction(instruction);
        } else {
            // A reply that arrives after the flag was cleared, for example by leaving the
            // pre-clearance fence first, changes nothing.
            Logger.error("FenceHandlerService","Travel event response received, but already outside fence or trip stopped");
        }

        return null;
    }

    @Override
    protected void onPostExecute(Void nothing) {

        if (pendingAction != null) {
            service.notifyUi(null, pendingAction);
            // A bypass replaces message with a bypass event, with a suffix for the vehicle's trial
            // or subscriber plan.
            if (UiActions.ACTION.COMMAND_BYPASS_STATION == pendingAction) {
                if (SessionStore.getInstance(service.appContext).getCurrentVehicle().isTrialMode()) {
                    message = AppboyHelper.bypassCommand + AppboyHelper.trialSuffix;
                }
                else {
                    message = AppboyHelper.bypassCommand + AppboyHelper.subscriberSuffix;
                }
            }

        }

        // PullinCommand and FollowRoadSigns replies leave message empty, so only defaults and
        // bypasses are logged.
        if (message.length() > 0) {
            AppboyHelper.logEvent(service.appContext, message);
        }
    }

}
