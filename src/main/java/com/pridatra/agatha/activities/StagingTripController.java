/*
 * Simulates a trip past a weigh station for staging builds. Each runNextStep call fires the next
 * fake fence event for the session's current vehicle and opens TripNotificationActivity with it.
 * The only state is stepIndex, held per instance, so a new controller starts again at step 0.
 * Which steps run, and which instruction is stored as most recent, depend on the vehicle's id and
 * mode, checked afresh on every call.
 */
package com.pridatra.agatha.activities;

import android.content.Intent;

import com.pridatra.agatha.session.SessionStore;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.Fence;
import com.pridatra.common.models.FenceActionState;
import com.pridatra.common.models.UiActions;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.Logger;
import com.google.gson.Gson;

/** Walks through the fence stages of a staged trip, one step per call */
class StagingTripController {
    /** Current step of the staged trip, see runNextStep */
    private int stepIndex;
    final StagingDashboardActivity activity;

    public StagingTripController(final StagingDashboardActivity activity) {
        this.activity = activity;
        this.stepIndex = 0;
    }

    /**
     * Steps run 0 → 1 → 2 → 3 → 0. A current vehicle is required, since every step reads
     * vehicle.id.
     */
    public void runNextStep() {
        // The vehicle is read on each call, so switching vehicles mid-trip changes the branches
        // taken from the next step on.
        final Vehicle vehicle = SessionStore.getInstance(StagingDashboardActivity.appContext).getCurrentVehicle();

        switch (stepIndex) {
            case 0:
                // Fire A fence
                Fence fence = new Fence();
                fence.fenceType = "A";
                fence.permanent = 1;

                // Only vehicle id 4 marks its fences with a status here.
                if (vehicle.id == 4) {
                    fence.status = 4;
                }

                sendTripNotification(fence, UiActions.ACTION.NOTIFICATION_2_MILES);

                stepIndex += 1;

                break;

            case 1:
                // Fire B Fence
                fence = new Fence();
                fence.fenceType = "B";
                fence.permanent = 1;
                if (vehicle.id == 4) {
                    fence.status = 4;
                }
                sendTripNotification(fence, UiActions.ACTION.NOTIFICATION_1_MILE);

                stepIndex += 1;

                // Worked paths: id 0 or 4 runs 0 → 1 → 3 → 0, skipping case 2. Id 3 reaches 2
                // here, and the block below jumps it to 3 after sending the transponder command.
                // Any other id runs 0 → 1 → 2 → 3 → 0.
                if (vehicle.id == 0 || vehicle.id == 4) {
                    // These vehicles skip the weigh station step
                    stepIndex += 1;
                }

                if (vehicle.id == 3 && stepIndex < 3) {

                    // create weigh station fence:
                    fence = new Fence();
                    fence.location = "Weigh Station";
                    fence.fenceType = "C1";

                    // cache this command as the most recent instruction
                    SessionStore.getInstance(StagingDashboardActivity.appContext).setMostRecentInstruction(
                            new ClearanceTransaction(StagingDashboardActivity.appContext, fence, ClearanceTransaction.Commands.TRANSPONDER));
                    // The transponder instruction is saved in the session before its notification
                    // is sent, so the stored instruction and the notified action match.
                    sendTripNotification(fence, UiActions.ACTION.COMMAND_FOLLOW_TRANSPONDER);

                    stepIndex = 3;
                }

                break;

            case 2:
                // Case 2 advances even when runWeighStationCommand matches no branch and sends
                // nothing, so the next call still fires the exiting fence.
                runWeighStationCommand();
                stepIndex += 1;
                break;

            case 3:
                // Fire exiting B fence
                fence = new Fence();
                fence.fenceType = "B";
                fence.permanent = 1;
                if (vehicle.id == 4) {
                    fence.status = 4;
                }

                sendTripNotification(fence, UiActions.ACTION.NOTIFICATION_EXITING);

                stepIndex = 0;
                break;

        }
    }

    /**
     * Picks one weigh-station command per vehicle, testing id 1 before any mode check. Id 1 always
     * gets PULLIN on fence C1 with a road-sign notification. Otherwise heads-up mode stores
     * NO_COMMAND on C1 without any notification, and otherwise id 2 or trial mode stores BYPASS on
     * C2 and notifies. Id 4, or a vehicle matching none of these, stores and sends nothing.
     */
    private void runWeighStationCommand() {
        final Vehicle vehicle = SessionStore.getInstance(StagingDashboardActivity.appContext).getCurrentVehicle();

        Fence fence;
        // prepare location string
        // fire C fence

        fence = new Fence();
        fence.location = "Weigh Station";

        if (vehicle.id != 4) {
            if (vehicle.id == 1) {
                fence.fenceType = "C1";
                ClearanceTransaction clearanceTransaction =
                        new ClearanceTransaction(StagingDashboardActivity.appContext, fence, ClearanceTransaction.Commands.PULLIN);
                clearanceTransaction.sris_Trans = "123456";

                // Store the instruction as the current one
                SessionStore.getInstance(StagingDashboardActivity.appContext).setMostRecentInstruction(clearanceTransaction);
                // The notification carries no fence; the fence reaches the session only through
                // the stored instruction.
                sendTripNotification(null, UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS);
            } else if (vehicle.isHeadsupMode()) {
                // set most recent instruction directly
                fence.fenceType = "C1";
                ClearanceTransaction clearanceTransaction =
                        new ClearanceTransaction(StagingDashboardActivity.appContext, fence, ClearanceTransaction.Commands.NO_COMMAND);
                SessionStore.getInstance(StagingDashboardActivity.appContext).setMostRecentInstruction(clearanceTransaction);
            } else if (vehicle.id == 2 || vehicle.isTrialMode()) {

                // Now fire C2 Fence
                fence.fenceType = "C2";
                ClearanceTransaction clearanceTransaction =
                        new ClearanceTransaction(StagingDashboardActivity.appContext, fence, ClearanceTransaction.Commands.BYPASS);
                clearanceTransaction.sris_Trans = "123456";
                SessionStore.getInstance(StagingDashboardActivity.appContext).setMostRecentInstruction(clearanceTransaction);

                sendTripNotification(null, UiActions.ACTION.COMMAND_BYPASS_STATION);
            }
        }
    }

    /**
     * Packs the action and fence into a FenceActionState, serialises it with Gson into the MESSAGE
     * extra, and starts the notification screen from the application context.
     */
    private void sendTripNotification(Fence fence, final UiActions.ACTION action) {

        Logger.trace("StagingInTripActivity", "About to notify user ui");
        final FenceActionState state = new FenceActionState();
        state.currentAction = action;
        state.currentFence = fence;

        final Intent intent = new Intent(activity.getBaseContext(), TripNotificationActivity.class);
        // Starting an activity from a non-activity context requires FLAG_ACTIVITY_NEW_TASK;
        // REORDER_TO_FRONT brings an existing notification screen forward instead of stacking
        // another.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        intent.putExtra("MESSAGE", new Gson().toJson(state));

        activity.getApplication().startActivity(intent);
        Logger.debug("StagingInTripActivity", "Called start activity for TripNotificationActivity intent");
    }
}
