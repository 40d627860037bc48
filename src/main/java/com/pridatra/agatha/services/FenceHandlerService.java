/*
 * Turns fence transitions reported by the FenceService base class into trip-screen actions and
 * server reports. onFencesChanged handles exits before entries and filters repeats through two
 * FenceHitLog instances. It then routes each fence by type to a handler that calls notifyUi,
 * stores the latest ClearanceTransaction in SessionStore, or posts LocationReadings through
 * FenceReadingsThread. A pre-clearance entry at a member site sets the static
 * waitingForApiResponse flag, which a later exit of that fence or TravelResponseTask clears.
 * notifyUi also keeps the static inServiceSite flag, which onFenceLocation uses to end a trip
 * after a 3000 metre gap. A battery receiver and a signal-strength listener, registered in
 * initEnvironment and released in onDestroy, keep snapshots that are sent with clearance requests.
 */
package com.pridatra.agatha.services;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.support.v4.app.NotificationCompat;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.pridatra.agatha.R;
import com.pridatra.agatha.activities.ApplicationEntryPointActivity;
import com.pridatra.agatha.activities.TripNotificationActivity;
import com.pridatra.agatha.models.BatteryLevelReport;
import com.pridatra.agatha.models.SignalStrengthReport;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.tasks.BackgroundRegistrationTask;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.models.ClearanceTransaction;
import com.pridatra.common.models.DeviceInfo;
import com.pridatra.common.models.Fence;
import com.pridatra.common.models.FenceActionState;
import com.pridatra.common.models.FenceHitLog;
import com.pridatra.common.models.LocationReading;
import com.pridatra.common.models.LocationReadings;
import com.pridatra.common.models.LocationReadingsResponse;
import com.pridatra.common.models.UiActions;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.fence.FenceService;
import com.pridatra.common.tracking.DeviceEventLogger;
import com.pridatra.common.tracking.Logger;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Date;

/**
 * Reacts to fence entries and exits from FenceService. It drives the trip screen through
 * notifyUi and keeps the latest battery and signal snapshots, which are sent along with clearance
 * requests.
 */
public class FenceHandlerService extends FenceService {
    
    /**
     * Embedded Listeners
     */
    private BroadcastReceiver batteryReceiver = new BroadcastReceiver() {
        // Runs for each ACTION_BATTERY_CHANGED broadcast. Only a level exactly equal to one of the
        // seven listed values replaces the snapshot, so a drop from 51 to 50 stores a report,
        // while 49 leaves the report for 50 in place.
        @Override
        public void onReceive(Context context, Intent intent) {

            // The raw EXTRA_LEVEL is compared without scaling by EXTRA_SCALE. A missing extra
            // gives -1, which matches no threshold.
            int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);

            if (level == 5 || level == 10 || level == 15 || level == 25 || level == 50 || level == 75 || level == 100) {
                BatteryLevelReport report = new BatteryLevelReport();
                report.level = level;
                report.plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                report.status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
                // When a location is known, the report takes that location's coordinates and its
                // time, not the broadcast time. With no location yet, only the clock time is set
                // and latitude and longitude are left unset.
                if (lastLocation != null) {
                    report.latitude = lastLocation.getLatitude();
                    report.longitude = lastLocation.getLongitude();
                    report.time = lastLocation.getTime();
                }
                else {
                    report.time = System.currentTimeMillis();
                }

                // Only the latest report at a threshold is kept; handleClearanceEntry sends it as
                // BATTERY_INFO.
                batteryLevelReport = report;
            }
        }
    };

    /**
     * Unlike the battery receiver, every signal change replaces the snapshot, using the same
     * location stamping rule.
     */
    private PhoneStateListener signalListener = new PhoneStateListener() {
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);

            SignalStrengthReport report = new SignalStrengthReport();
            report.signalStrength = signalStrength;
            if (lastLocation != null) {
                report.latitude = lastLocation.getLatitude();
                report.longitude = lastLocation.getLongitude();
                report.time = lastLocation.getTime();
            }
            else {
                report.time = System.currentTimeMillis();
            }

            signalStrengthReport = report;
        }
    };

    /**
     * Null until the first signal callback; sent as CELL_INFO on a clearance entry when the device
     * is authenticated.
     */
    protected SignalStrengthReport signalStrengthReport;

    /**
     * Null until one of the listed battery levels has been seen.
     */
    protected BatteryLevelReport batteryLevelReport;

    /**
     * Set to true after an API call expecting a response
     */
    protected static boolean waitingForApiResponse = false;

    /**
     * Set to true when the UI is notified of an action and set to false when the exit notification is sent
     */
    protected static volatile boolean inServiceSite = false;

    // Entered fences
    private FenceHitLog fenceHistory;
    // Exited fences
    private FenceHitLog weightReaderHistory;

    // Readings collected while inside a weigh reader fence
    LocationReadings weightReadings;

    @Override
    public void onCreate() {
        // initEnvironment runs here once per service instance; it creates fresh hit logs, so no
        // fence history carries over from an earlier instance.
        super.onCreate();
        initEnvironment();
    };

    @Override
    public void onDestroy() {
        // Listeners and the notification are released before the base teardown, the reverse of the
        // setup order in onCreate.
        releaseListeners();
        super.onDestroy();
    }

    @Override
    public void initEnvironment() {
        super.initEnvironment();
        Logger.info("FenceHandlerService","Set environment");

        // Both logs are replaced with empty ones, so a repeat call drops every earlier hit.
        fenceHistory = new FenceHitLog();

        weightReaderHistory = new FenceHitLog();

        // The receiver and listener registered here are removed in releaseListeners when the
        // service is destroyed.
        registerBatteryReceiver();

        registerTelephonyListener();
        // The ongoing notification uses id 1, the same id that cancelTripNotification removes.
        showTripNotification();
    }

    private void showTripNotification() {
        Logger.debug("FenceHandlerService","Creating notification");
        Intent intent = new Intent(appContext, ApplicationEntryPointActivity.class);
        // REORDER_TO_FRONT brings an existing entry activity forward instead of starting a copy.
        // NEW_TASK is needed because the intent is launched from a service.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras each time the notification is built.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Build notification
        

        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(appContext);
        // setOngoing keeps the user from swiping the notification away, so only
        // cancelTripNotification removes it.
        mBuilder.setContentIntent(pIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_intrip)
                .setContentTitle(getString(R.string.notification_title))
                .setOngoing(true)
                .setContentText(getString(R.string.notification_details));

        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
// mId allows you to update the notification later on.
        mNotificationManager.notify(1, mBuilder.build());
    }

    private void releaseListeners() {

        // Each step undoes one made in initEnvironment. unregisterReceiver throws if the receiver
        // is not registered, so this must follow a matching initEnvironment.
        unregisterBatteryReceiver();
        unregisterTelephonyListener();
        cancelTripNotification();
    };

    private void cancelTripNotification() {
        NotificationManager mNotificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(1);
    }

    /**
     * Writes to the static flag go through this method so that each change is logged.
     * handleClearanceEntry sets the flag; handleFenceExit and TravelResponseTask clear it.
     */
    void setWaitingForApiResponse(boolean modification) {
        waitingForApiResponse = modification;
        Logger.trace("FenceHandlerService","WaitingForApiResponse: " + waitingForApiResponse);
    }


    private void registerBatteryReceiver() {
        Logger.info("FenceHandlerService","Creating battery level receiver");
        registerReceiver(batteryReceiver,new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void unregisterBatteryReceiver() {
        Logger.info("FenceHandlerService","Removing battery level receiver");
        unregisterReceiver(batteryReceiver);
    };

    private void registerTelephonyListener() {
        Logger.info("FenceHandlerService","Creating telephony listener");
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        // LISTEN_SIGNAL_STRENGTHS makes the telephony service call signalListener on each change;
        // unregisterTelephonyListener stops this by listening with LISTEN_NONE.
        telephonyManager.listen(signalListener,PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    public void unregisterTelephonyListener() {
        Logger.info("FenceHandlerService","Removing telephony listener");
        TelephonyManager telephonyManager = (TelephonyManager) this.getSystemService(TELEPHONY_SERVICE);
        telephonyManager.listen(signalListener,PhoneStateListener.LISTEN_NONE);
    }

    @Override
    protected void onFencesLoaded(ArrayList<Fence> fencesLoaded) {
        // not concerned about fences loading in this listener
    }


    /**
     * Exits are handled before entries, so a screen reset for a fence just left is sent before any
     * instruction for a fence entered in the same update.
     */
    @Override
    protected void onFencesChanged(ArrayList<Fence> matchingFences, ArrayList<Fence> fencesExited, Location location) {

        for(Fence exitedFence : fencesExited) {
            // A weigh reader exit posts the collected readings and skips the exit log, so it is
            // never filtered as a repeat.
            if (exitedFence.isWeightReader()) {
                finishWeighReaderPass(exitedFence, location);

                continue;
            }

            // An exit is handled only when the exit log reports the fence as expired, which drops
            // repeated exits of the same fence.
            if (weightReaderHistory == null || weightReaderHistory.isFenceExpired(exitedFence))
                {
                weightReaderHistory.updateFence(exitedFence);
                handleFenceExit(exitedFence, location);
            }
        }

        // This loop walks the entered fences. Repeats are filtered
        // through fenceHistory the same way exits are.
        for(Fence enteredFence : matchingFences) {
            if (enteredFence.isWeightReader()) {
                // Each call that lists a weigh reader fence appends one reading to the open pass
                // and skips the entry log.
                recordWeighReaderPoint(enteredFence, location);
                continue;

            }

            // The log is updated before the handler runs, so the hit is recorded even when
            // handleFenceEntry then ignores the fence as inactive.
            if (fenceHistory == null || fenceHistory.isFenceExpired(enteredFence)) {
                fenceHistory.updateFence(enteredFence);
                handleFenceEntry(enteredFence, location);
            }
        }



    }

    @Override
    protected void onFenceLocation(Location location) {

        // A trip reset needs an active service session and at least one logged fence. A location
        // more than 3000 metres from the last logged fence, for example 3200 m, sends
        // NOTIFICATION_EXITING. That also clears inServiceSite, so the reset fires once per
        // session.
        if (inServiceSite && fenceHistory != null && fenceHistory.listSize() != 0 && fenceHistory.distanceFromLastFence(location) > 3000) {
            Logger.debug("FenceHandlerService","Resetting Trip - No new fence detected after 3000.0 meters from the last fence");
            notifyUi(null, UiActions.ACTION.NOTIFICATION_EXITING);
        }


    }

    /**
     * There are two cases. Leaving a pre-clearance fence while still waiting means no command
     * arrived in time, so PULLIN is used and follow-road-signs is shown. Otherwise, leaving an
     * active pullin or bypass fence resets the screen.
     */
    private void handleFenceExit (Fence fence, Location location) {
        Logger.debug("FenceHandlerService","Left fence " + fence.fenceType + " - " +fence.location);
        boolean validCommandHit;
        if (fence.isPreClearance() && waitingForApiResponse) {
            setWaitingForApiResponse(false);

            Logger.debug("FenceHandlerService","Leaving pre-clearance fence without response from API, defaulting");
            notifyUi(fence, UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS);

            // The instruction stored on clearance entry is given a new time and the PULLIN command
            // and saved back, the same default TravelResponseTask applies to an error reply.
            ClearanceTransaction transaction = SessionStore.getInstance(appContext).getMostRecentInstruction();
            transaction.updateDateTime(new Date());
            transaction.updateCommand(ClearanceTransaction.Commands.PULLIN);
            SessionStore.getInstance(appContext).setMostRecentInstruction(transaction);
            AppboyHelper.logEvent(appContext, AppboyHelper.defaultCommand);
        }

        else {

            // Leaving an inactive fence, or a fence of any other type, leaves the screen as it is.
            if (isPullinOrBypassFence(fence) && fence.isActive()) {
                validCommandHit = true;


                // The exit does not count when the opposite command fence was hit recently. For
                // example, leaving a pullin fence just after a bypass fence of the same site keeps
                // the current screen.
                if (fence.isPullin() && fenceHistory != null && fenceHistory.recentlyHitBypassFence(fence)) {
                    validCommandHit = false;
                }
                if (fence.isBypass() && fenceHistory != null && fenceHistory.recentlyHitPullinFence(fence)) {
                    validCommandHit = false;
                }

                if(validCommandHit){
                    Logger.debug("FenceHandlerService","Resetting screen");
                    notifyUi(fence, UiActions.ACTION.NOTIFICATION_EXITING);
                }

            }
        }

    }

    private boolean isPullinOrBypassFence(Fence fence) {
        return fence.isPullin() || fence.isBypass();
    }

    /**
     * The order of checks matters. Inactive fences are dropped, and a repeat of the last
     * instruction's site and type within five minutes replays that instruction. Only then does
     * registration start and the fence get routed by type. The first matching type wins, and a
     * fence of no listed type is logged as travel.
     */
    private void handleFenceEntry(Fence fence, Location location) {

        if (!fence.isActive()) {
            Logger.debug("FenceHandlerService","Ignoring fence, it's INACTIVE" );
            return;
        }

        // The replay returns before registration and before any new request, so re-entering a
        // pre-clearance fence does not ask the server again.
        if (isGamingSystem(fence)) {
            verifyLastCommand(fence, location);
            return;
        }

        if (isDeviceUnauthenticated()) {
            // The handler does not wait for registration; it goes on to route the fence.
            new BackgroundRegistrationTask(appContext).start();
        }

        if (fence.isWakeUp()) { // 2 miles
            handleWakeUpEntry(fence, location);
            return;
        }

        if (fence.isPreClearance()) { // 1 mile
            handleClearanceEntry(fence, location);
            return;
        }

        if (fence.isPullin()) {
            handlePullinEntry(fence, location);
            return;
        }

        if (fence.isBypass()) {
            handleBypassEntry(fence, location);
            return;
        }

        if (fence.isServiceSiteExit()) {
            handleServiceSiteExit(fence, location);
            return;
        }

        logTravel(fence, location);

    }

    /**
     * True only for a known vehicle with transponders whose third-party program the fence also
     * supports; a null vehicle gives false.
     */
    private boolean matchesTransponderProgram(Fence fence, Vehicle vehicle) {
        if (vehicle != null) {
            if (vehicle.hasTransponders() && fence.hasTransponders(vehicle.vehiclePrograms.thirdPartyProgram)) {
                return true;
            }
        }
        return false;
    }

    /**
     * A trial counts as expired only once the remaining days drop below zero, so a trial with 0
     * days left is still active.
     */
    private boolean isTrialExpired(Vehicle vehicle) {
        return (vehicle != null && vehicle.isTrialMode()) && vehicle.getTrialRemainingDays() < 0;
    }

    private boolean isHeadsUpMode(Vehicle vehicle) {
        // A null vehicle counts as heads-up mode, so an unknown vehicle never gets member-site
        // commands.
        return vehicle == null || vehicle.isHeadsupMode();
    }


    /**
     * Starts a new LocationReadings pass on the first point and appends to it after that; the pass
     * stays open until finishWeighReaderPass.
     */
    private void recordWeighReaderPoint(Fence fence,Location location) {

        Logger.debug("FenceHandlerService","Registering a point inside a weigh reader fence");
        LocationReading newLocationReading = new LocationReading(location);

        //If this is a new weigh reading
        if (weightReadings == null) {

            //Create a new object
            weightReadings = new LocationReadings(appContext, "GpsWeightValidation", fence);
        }

        //Add current location
        weightReadings.locations.add(newLocationReading);

    }

    /**
     * Adds the exit location as the last reading, posts the pass and clears it, so the next entry
     * starts a new pass. An exit with no open pass posts nothing.
     */
    private void finishWeighReaderPass(Fence fence, Location location) {
        if (weightReadings != null) {

            //Register last location
            weightReadings.locations.add(new LocationReading(location));

            //Post to API
            new FenceReadingsThread(this, weightReadings, true).start();

        }

        //Clear the weigh station readings
        weightReadings = null;

   }


    /**
     * Flags a repeat entry: same site location and fence type as the last stored instruction,
     * within 300000 ms. For example, an instruction stamped 240000 ms ago matches, but one stamped
     * 300000 ms ago does not.
     */
    private boolean isGamingSystem(Fence fence) {
        boolean cheating = false;
        Date now = new Date();
        ClearanceTransaction lastInstruction = SessionStore.getInstance(appContext).getMostRecentInstruction();

        if(
                lastInstruction != null &&
                fence.location.equals(lastInstruction.serviceSiteLocation) &&
                (now.getTime() - lastInstruction.timestamp < 300000) && //5 minutes
                fence.fenceType.equals(lastInstruction.fenceTypeMnemonic)
           )
        {
            Logger.warn("FenceHandlerService","User is trying to game the system");
            cheating = true;
        }
        return cheating;
    }

    /**
     * Replays the stored command on screen without contacting the server. Any other stored command
     * shows the 2-mile or 1-mile notice that matches the fence type; other fence types show
     * nothing.
     */
    private void verifyLastCommand(Fence fence, Location location){
        ClearanceTransaction instruction = SessionStore.getInstance(appContext).getMostRecentInstruction();
        Logger.info("FenceHandlerService","Gaming the system: verifying last command");
        switch (instruction.command) {
            case BYPASS: notifyUi(fence, UiActions.ACTION.COMMAND_BYPASS_STATION);
                break;

            case PULLIN: notifyUi(fence, UiActions.ACTION.COMMAND_FOLLOW_ROAD_SIGNS);
                break;

            case TRANSPONDER: notifyUi(fence, UiActions.ACTION.COMMAND_FOLLOW_TRANSPONDER);
                break;

            default: if (fence.isWakeUp()) {
                notifyUi(fence, UiActions.ACTION.NOTIFICATION_2_MILES);
            } else if (fence.isPreClearance()) {
                notifyUi(fence, UiActions.ACTION.NOTIFICATION_1_MILE);
            }
                break;
        }
    }


    /**
     * Shows the transponder command and stores it as the latest instruction, so a repeat entry
     * within five minutes replays it.
     */
    private void instructTransponder(Fence fence, Location location){
        Logger.debug("FenceHandlerService","Matched transponder, instructing to follow transponder");
        notifyUi(fence, UiActions.ACTION.COMMAND_FOLLOW_TRANSPONDER);
        SessionStore.getInstance(appContext).setMostRecentInstruction(new ClearanceTransaction(appContext, fence, ClearanceTransaction.Commands.TRANSPONDER));
    }

    /**
     * Fences of no handled type are only reported to the server, with no change to the screen.
     */
    private void logTravel(Fence fence, Location location) {
        LocationReadings entry = new LocationReadings(appContext, "LogTravel", fence, location);
        new FenceReadingsThread(this, entry).start();

    }

    /**
     * Only shows the 2-mile notice; unlike the other handlers, it posts nothing and stores no
     * instruction.
     */
    private void handleWakeUpEntry(Fence fence, Location location) {
        Logger.debug("FenceHandlerService","Handling Wakeup Entry");

        notifyUi(fence, UiActions.ACTION.NOTIFICATION_2_MILES);


    }

    private boolean isDeviceUnauthenticated() {
        // A missing device counts as unauthenticated, which starts background registration on each
        // handled entry.
        DeviceInfo device = SessionStore.getInstance(appContext).getCurrentDevice();
        return ((device == null) ||
                     !device.isAuthenticated());
    }

    /**
     * Three branches choose what to show and send. An expired trial, heads-up mode, or a fence for
     * which isPridatraFence is false gets the 1-mile notice, a NO_COMMAND record and a noted
     * request. A member site with a transponder match gets the transponder command. A member site
     * without a match gets the 1-mile notice and a request sent with waitingForApiResponse set.
     */
    private void handleClearanceEntry(Fence fence, Location location) {
        Logger.debug("FenceHandlerService","Handling Clearance Entry");
        SessionStore sessionStore = SessionStore.getInstance(appContext);
        Vehicle vehicle = sessionStore.getCurrentVehicle();
        boolean matchedTransponders = matchesTransponderProgram(fence, vehicle);

        // The expired trial is checked first, so such a vehicle gets no command even at a member
        // site.
        if (isTrialExpired(vehicle)) {
            notifyUi(fence, UiActions.ACTION.NOTIFICATION_1_MILE);
            LocationReadings entry = new LocationReadings(appContext, "ClearanceRequest", fence, location);
            entry.note = "Trial Expired - ";
            sessionStore.setMostRecentInstruction(new ClearanceTransaction(appContext, fence, ClearanceTransaction.Commands.NO_COMMAND));
            new FenceReadingsThread(this, entry).start();

        } else if (!isHeadsUpMode(vehicle) && fence.isPridatraFence()) {
            if (matchedTransponders) {
                instructTransponder(fence, location);
                LocationReadings entry = new LocationReadings(appContext, "TransponderEntrance", fence, location);
                new FenceReadingsThread(this, entry).start();
            } else {
                // NO_COMMAND is stored first so that a default PULLIN, from an exit or an error
                // reply, has an instruction to update.
                sessionStore.setMostRecentInstruction(new ClearanceTransaction(appContext, fence, ClearanceTransaction.Commands.NO_COMMAND));

                notifyUi(fence, UiActions.ACTION.NOTIFICATION_1_MILE);


                LocationReadings entry = new LocationReadings(appContext, "ClearanceRequest", fence, location);
                if (fence.isPridatraFence()) {
                    // Wait for the clearance command from the API
                    new FenceReadingsThread(this, entry, true).start();
                    // Set only on this path, so only member-site clearance requests can end in a
                    // default PULLIN on exit or error.
                    setWaitingForApiResponse(true);
                } else {
                    new FenceReadingsThread(this, entry).start();
                }
            }
        } else {

           /*
           * heads up case
           */
            notifyUi(fence, UiActions.ACTION.NOTIFICATION_1_MILE);
            LocationReadings entry = new LocationReadings(appContext, "ClearanceRequest", fence, location);
            entry.note = "Heads-up mode - ";
            sessionStore.setMostRecentInstruction(new ClearanceTransaction(appContext, fence, ClearanceTransaction.Commands.NO_COMMAND));
            new FenceReadingsThread(this, entry).start();
        }

        // An event is logged only when no transponder matched. It is built from three parts: for
        // example, a member site with an active trial gives clearanceRequest + dwSiteSuffix +
        // trialSuffix.
        if(!matchedTransponders) {
            String message = AppboyHelper.clearanceRequest;
            if ( fence.isPridatraFence()) {
                message +=  AppboyHelper.dwSiteSuffix;
            }
            else {
                message += AppboyHelper.nonDwSiteSuffix;
            }

            // This uses the same test as the branch choice above. For example, an expired trial at
            // a non-member site gives clearanceRequest + nonDwSiteSuffix + headsUpSuffix.
            if (isTrialExpired(vehicle) || isHeadsUpMode(vehicle)) {
                message += AppboyHelper.headsUpSuffix;
            }
            else {
                // vehicle is non-null here, because isHeadsUpMode is true for a null vehicle.
                if (vehicle.isTrialMode()) {
                    message += AppboyHelper.trialSuffix;
                }
                else {
                    message += AppboyHelper.subscriberSuffix;
                }
            }
            AppboyHelper.logEvent(appContext, message);
        }

        DeviceInfo device = sessionStore.getCurrentDevice();
        // Snapshots go out only for an authenticated device. A missing snapshot is skipped, so
        // nothing is sent before the first battery threshold or signal callback.
        if (device != null && device.isAuthenticated()) {
            if (batteryLevelReport != null) {
                DeviceEventLogger.logDeviceEvent(appContext, "BATTERY_INFO", new Gson().toJson(batteryLevelReport));
            }

            if (signalStrengthReport != null) {
                DeviceEventLogger.logDeviceEvent(appContext, "CELL_INFO", new Gson().toJson(signalStrengthReport));
            }
        }

    }

    private void handlePullinEntry(Fence fence, Location location) {
        Logger.debug("FenceHandlerService","Handling Pullin Entry");
        // An entry right after a bypass hit at the same site is only logged as a warning; no
        // pullin event is posted.
        if(fenceHistory != null && fenceHistory.recentlyHitBypassFence(fence)){
            //They shouldn't be hitting this fence right after a bypass fence of the same site
            Logger.warn("FenceHandlerService","Hitting pullin fence after hitting bypass fence from same site");
        } else {
            LocationReadings entry = new LocationReadings(appContext, "PullinEvent", fence, location);
            new FenceReadingsThread(this, entry).start();
        }
    }

    private void handleBypassEntry(Fence fence, Location location) {
        Logger.debug("FenceHandlerService","Handling Bypass Entry");
        // Mirrors handlePullinEntry with the roles of bypass and pullin swapped.
        if(fenceHistory != null && fenceHistory.recentlyHitPullinFence(fence)) {
            //They shouldn't be hitting this fence right after a pullin fence of the same site
            Logger.warn("FenceHandlerService","Hitting bypass fence after hitting pullin fence from same site");
        } else {
            LocationReadings entry = new LocationReadings(appContext, "BypassEvent", fence, location);
            new FenceReadingsThread(this, entry).start();
        }
    }

    /**
     * Only posts an ExitSite reading; it changes neither the screen nor inServiceSite.
     */
    private void handleServiceSiteExit(Fence fence, Location location) {
        Logger.debug("FenceHandlerService","Handling Service Site exit point");
        LocationReadings entry = new LocationReadings(appContext, "ExitSite", fence, location);
        new FenceReadingsThread(this, entry).start();
    }

    /**
     * A result code of 1 counts as an error even when the response carries a command. A null or
     * empty command counts too.
     */
    boolean isErrorOrEmptyResponse(int resultCode, LocationReadingsResponse response) {
        return resultCode == 1 ||
               response == null ||
               response.command == null ||
               "".equals(response.command);
    }

    /**
     * True only for the four listed names; any other name, including null, gives false.
     */
    boolean isTrackedEventType(String eventType) {
        return  ("ClearanceRequest".equals(eventType)) ||
                ("BypassCommand".equals(eventType)) ||
                ("PullinCommand".equals(eventType)) ||
                ("TransponderEntrance".equals(eventType));
    }


    /**
     * This creates the notification screen that the driver is aware of from a smartphone screen
     * @param currentFence the fence that is currently in use
     * @param currentAction a mnemonic describing the action to execute (enumerable)
     */
    void notifyUi(Fence currentFence, UiActions.ACTION currentAction) {
        Logger.trace("FenceHandlerService","About to notify user ui");

        // The action and fence reach the activity as JSON in the MESSAGE extra. currentFence may
        // be null, as it is for the distance reset and for server replies.
        FenceActionState fAS = new FenceActionState();
        fAS.currentAction = currentAction;
        fAS.currentFence = currentFence;

        // Every action except NOTIFICATION_EXITING marks a session as active, so even a 2-mile
        // notice enables the distance reset in onFenceLocation.
        if (UiActions.ACTION.NOTIFICATION_EXITING.equals(currentAction)) {
            inServiceSite = false; // service session terminated!
        }
        else {
            inServiceSite = true; // service session active!
        }


        Logger.debug("FenceHandlerService","In service site: " + inServiceSite);

        final Intent intent = new Intent (getBaseContext(), TripNotificationActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT|Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("MESSAGE", new Gson().toJson(fAS));

        // Started with NEW_TASK because a service has no activity task; REORDER_TO_FRONT reuses a
        // running TripNotificationActivity.
        getApplication().startActivity(intent);
        Logger.debug("FenceHandlerService","Called start activity for TripNotificationActivity intent");
    }

}
