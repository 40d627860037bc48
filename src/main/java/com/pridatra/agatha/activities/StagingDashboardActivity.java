package com.pridatra.agatha.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.support.v4.view.MotionEventCompat;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.tasks.RetrieveVehicleCountTask;
import com.pridatra.agatha.utils.BalloonTip;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

public class StagingDashboardActivity extends ActionBarActivity {
    private static final String LOG_TAG = "StagingInTripActivity";

    /**
     * Holds the application context rather than the activity, so this static does not keep the
     * activity alive. It is set in onCreate; SessionStore lookups in onPrepareOptionsMenu and the
     * click handlers depend on that having run.
     */
    static Context appContext; // internally set for use with calls that don't already have a context

    SessionStore agathaSession;
    StagingTripController tripController;
    private StagingVehicleListener vehicleListener;
    private StagingNextStepListener nextStepListener;

    private PopupWindow balloonPopup; // balloon popup to hint at this button
    private Menu optionsMenu;


    /**
     * On touch event to care about only down event.
     *
     * @param event - touch event
     * @return true if action event was processed, false if not
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean actionEventProcessed = true;

        // getActionMasked strips the pointer index, so secondary pointer events fall to the
        // default branch. The five listed actions are always reported as consumed.
        switch (MotionEventCompat.getActionMasked(event)) {
            // A touch down advances the trip controller one step, but only once it has been
            // created with GPS enabled.
            case MotionEvent.ACTION_DOWN:
                Logger.debug(LOG_TAG, "Action was DOWN");
                if (tripController != null) {
                    tripController.runNextStep();
                }
                break;

            case MotionEvent.ACTION_UP:
                Logger.debug(LOG_TAG, "Action was UP");
                break;

            case MotionEvent.ACTION_CANCEL:
                Logger.debug(LOG_TAG, "Action was CANCEL");
                break;

            case MotionEvent.ACTION_OUTSIDE:
                Logger.debug(LOG_TAG, "Movement occurred outside bounds of current screen element");
                break;

            case MotionEvent.ACTION_MOVE:
                Logger.debug(LOG_TAG, "Action was MOVE");
                break;

            default:
                actionEventProcessed = super.onTouchEvent(event);
        }

        return actionEventProcessed;
    }


    /**
     * Inflate the application menu on create
     *
     * @param menu - Android menu object
     * @return true if inflated
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.dashboard_menu, menu);
        Logger.debug(LOG_TAG, "Inflated activity menu");
        return true;
    }


    /**
     * Conditionally show / hide menu items on demand.
     *
     * @param menu - Android menu object
     * @return true
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Logger.debug(LOG_TAG, "Preparing options menu");

        // Runs on every menu invalidation, including onResume and configuration changes, which
        // makes it the point where the whole screen is refreshed.
        SessionStore session = SessionStore.getInstance(appContext);

        // Show the vehicle selector only when there is more than one vehicle.

        if (session.hasMultipleVehicles()) {
            // findItem assumes dashboard_menu inflated this id; a missing item would throw here.
            menu.findItem(R.id.dashboard_menu_select_vehicle).setVisible(true);
        } else {
            menu.findItem(R.id.dashboard_menu_select_vehicle).setVisible(false);
        }

        // Show the take photo item only while the vehicle still needs a photo.
        Vehicle vehicle = session.getCurrentVehicle();

        if (null != vehicle) {
            if (vehicle.requiresPhoto()) {
                Logger.trace(LOG_TAG, "Vehicle needs photo, showing take photo button");
                menu.findItem(R.id.dashboard_menu_take_photo).setVisible(true);
            } else {
                Logger.trace(LOG_TAG, "Vehicle DOES NOT need photo, hiding take photo button");
                menu.findItem(R.id.dashboard_menu_take_photo).setVisible(false);

                // Get rid of the balloon if necessary
                if (null != balloonPopup) {
                    balloonPopup.dismiss();
                }
            }
        } else {
            // No vehicle selected, do not display photo options
            menu.findItem(R.id.dashboard_menu_take_photo).setVisible(false);
        }

        // Save the options menu (so balloons can attach to it)
        this.optionsMenu = menu;

        // Update UI
        updateScreen(vehicle);

        return true;
    }


    /**
     * Handle menu events.
     *
     * @param item - The menu item that was selected
     * @return true if the event was handled, otherwise false
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean menuItemSelected = true;
        switch (item.getItemId()) {
            case R.id.dashboard_menu_take_photo:
                openTripPhoto();
                break;

            case R.id.dashboard_menu_select_vehicle:
                startActivity(new Intent(StagingDashboardActivity.this, VehicleSelectorActivity.class));
                break;

            case R.id.dashboard_menu_recall:
                startActivity(new Intent(StagingDashboardActivity.this, TransactionDetailsActivity.class));
                break;

            case R.id.dashboard_menu_help:
                startActivity(new Intent(StagingDashboardActivity.this, TourActivity.class));
                break;

            case R.id.dashboard_menu_coverage:
                Intent intent = new Intent(Intent.ACTION_VIEW,
                                           Uri.parse("http://maker.example/coverage-map"));
                startActivity(intent);
                break;

            case R.id.dashboard_menu_share:
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                String shareSubject = "Roadway Pass";
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, shareSubject);
                String shareMessage = getString(R.string.share_message);
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
                startActivity(Intent.createChooser(sharingIntent, "Share via"));
                break;

            case R.id.dashboard_menu_contact_us:
                // Open web page
                Intent contactUsIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://maker.example/contact-page/"));
                startActivity(contactUsIntent);
                break;

            case R.id.dashboard_menu_submit_feedback:
                // In staging, don't allow users to submit feedback to us
                if (!AppUtils.isStagingEnvironment()) {
                    Intent appsFeedbackIntent = new Intent(Intent.ACTION_VIEW,
                                                            Uri.parse("http://maker.example/contact-page/"));
                    startActivity(appsFeedbackIntent);
                }

                break;

            default:
                menuItemSelected = super.onOptionsItemSelected(item);
        }

        return menuItemSelected;
    }


    /**
     * Initial startup code (constructor)
     *
     * @param savedInstanceState - State saved by Android
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard);

        Logger.debug(LOG_TAG, "on create");

        // Configure the global application context
        appContext = getApplicationContext();

        // Fetch references to commonly used services
        agathaSession = SessionStore.getInstance(appContext);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Check to see if we're supposed to display What's New screen
        long lastWhatsNewVersion = agathaSession.getWhatsNewLastAppVersion();
        long appVersion = 0;

        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException(LOG_TAG, e);
        }

        // A failed package lookup leaves appVersion at 0, which always routes to What's New.
        // Otherwise What's New shows only when the stored version is older, e.g. stored 41 and
        // versionCode 42. This activity then finishes without continueStartup, so vehicleListener,
        // nextStepListener and tripController stay null.
        if (0 == appVersion || lastWhatsNewVersion < appVersion) {
            // New or unknown application version: send users to "What's New"
            Intent whatsNewIntent = new Intent(this, WhatIsNewActivity.class);
            startActivity(whatsNewIntent);
            finish();
        } else {
            // Everything is cool, continue boot process
            continueStartup();
        }
    }

    /**
     * Handle the responses from activities that return data
     *
     * @param requestCode - Unique request code given when activity was started
     * @param resultCode  - The value passed back from the 'parent' activity
     * @param data        - An intent which can return data back
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request codes: 0 is the GPS settings screen, 1 is the trip photo screen (no branch
        // here), 2 is the trial email prompt and 4 is the close confirmation.
        if (requestCode == 2) {
            // Result of the trial email prompt
            if (resultCode == Activity.RESULT_CANCELED) {
                // Cancel the activity start, because no trial info was provided
                Logger.trace(LOG_TAG, "No marketing email provided, also closing this activity");
                finish();
            } else {
                // Attempt normal application startup
                Logger.trace(LOG_TAG, "User provided trial email, continuing start");
                continueStartup();
            }
        } else if (requestCode == 4) {
            // Result of the close application confirmation
            if (resultCode == Activity.RESULT_OK) {
                // User opted to keep the application running
                moveTaskToBack(true);
            } else {
                // Shut down the application
                stopService(new Intent(StagingDashboardActivity.this, FenceHandlerService.class));
                finish();
            }
        } else if (requestCode == 0) {
            // When the GPS settings screen returns control, there is no way to ask
            // Android if it succeeded or not. Instead, check the GPS provider again.
            checkGpsAfterResult();
        }
    }

    /**
     * Continue startup once the version check has passed.
     */
    private void continueStartup() {

        Logger.trace(LOG_TAG, "Continuing creation process");

        bindControls();

        vehicleListener = new StagingVehicleListener(this);

        nextStepListener = new StagingNextStepListener(this);

        (new RetrieveVehicleCountTask(appContext)).start();

        // tripController is created here when GPS is already on, else once GPS is on after the
        // location settings screen. Without it, touch-down events in onTouchEvent do nothing.
        if (isGpsEnabled()) {
            Logger.trace(LOG_TAG, "About to start FenceHandlerService");
            tripController = new StagingTripController(this);
            showTripNotification();
        } else {
            Logger.trace(LOG_TAG, "No GPS, prompt user to fix it");
            showGpsRequiredDialog();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();

        // If there is no vehicle selected and there are several vehicles, start the vehicle selector activity.

        if (null == agathaSession.getCurrentVehicle()) {
            if (agathaSession.hasMultipleVehicles()) {
                startActivity(new Intent(StagingDashboardActivity.this, VehicleSelectorActivity.class));
            }
        }
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Redraw the screen no matter what
        super.onConfigurationChanged(newConfig);
        Logger.trace(LOG_TAG, "onConfigurationChanged");

        // setContentView replaces the whole view tree, so click listeners must be bound again. The
        // menu invalidation then calls updateScreen to fill the new views.
        setContentView(R.layout.dashboard);
        bindControls();
        Logger.trace(LOG_TAG, "Invalidating menu");
        supportInvalidateOptionsMenu();

        // Dismiss any balloon popups
        if (null != balloonPopup) {
            Logger.trace(LOG_TAG, "Dismissing popup");
            balloonPopup.dismiss();
        }
    }


    @Override
    protected void onDestroy() {
        Logger.debug(LOG_TAG, "onDestroy()");

        // These listeners are null when onCreate finished early for What's New, or while the trial
        // email result is still pending; the null checks cover both cases.
        if (vehicleListener != null) {
            vehicleListener.unregister();
        }

        if (nextStepListener != null) {
            nextStepListener.unregister();
        }

        // Notification id 1 is cancelled even if it was never posted, such as when GPS was off or
        // startup stopped early.
        cancelTripNotification();
        super.onDestroy();
    }


    /**
     * Ask the user to confirm closing the application.
     */
    @Override
    public void onBackPressed() {
        // super is not called, so Back never finishes this activity directly. The outcome arrives
        // in onActivityResult with request code 4.
        Logger.trace(LOG_TAG, "Back button pressed");
        Intent confirmAppCloseIntent = new Intent(StagingDashboardActivity.this, ConfirmAppCloseActivity.class);
        startActivityForResult(confirmAppCloseIntent, 4);
    }


    /**
     * Called when application resumes (comes from background)
     */
    @Override
    protected void onResume() {
        super.onResume();

        Logger.trace(LOG_TAG, "onResume");
        supportInvalidateOptionsMenu();
        showPhotoBalloon();
    }


    /**
     * Called when application moves to the background
     */
    @Override
    protected void onPause() {
        super.onPause();
        Logger.trace(LOG_TAG, "onPause");

        // Dismiss any balloon popups
        if (null != balloonPopup) {
            balloonPopup.dismiss();
        }
    }


    /**
     * Attach controls to ID's in the controlled view
     */
    private void bindControls() {
        Logger.trace(LOG_TAG, "Binding UI controls");

        // When the user taps the heads-up icon, show instructions
        ImageView usageHeadsupButton = (ImageView) findViewById(R.id.usage_instructions_service_indication_heads_up);
        usageHeadsupButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent usageInstructionsIntent = new Intent(StagingDashboardActivity.this, UsageInstructionsActivity.class);
                // Extra value 0 selects the heads-up description and 1 selects the bypass
                // description.
                usageInstructionsIntent.putExtra("DESIRED_SERVICE_DESCRIPTION", 0);
                startActivity(usageInstructionsIntent);
            }
        });

        // When the user taps the bypass icon and bypass service is active, show instructions
        // When the user taps the bypass icon and it is pending, show information on pending
        ImageView usageBypassButton = (ImageView) findViewById(R.id.usage_instructions_service_indication_bypass);
        usageBypassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Show instructions by default
                Vehicle vehicle = SessionStore.getInstance(appContext).getCurrentVehicle();
                // This must match the inactive condition in updateServiceStatus, so the icon's
                // action agrees with the icon shown.
                if (null == vehicle || vehicle.isHeadsupMode() || vehicle.isTrialExpired()) {
                    Intent usageInstructionsIntent = new Intent(StagingDashboardActivity.this, UsageInstructionsActivity.class);
                    usageInstructionsIntent.putExtra("DESIRED_SERVICE_DESCRIPTION", 1);
                    startActivity(usageInstructionsIntent);
                } else {
                    if (SessionStore.getInstance(appContext).isBypassServiceActive()) {
                        Intent usageInstructionsIntent = new Intent(StagingDashboardActivity.this, UsageInstructionsActivity.class);
                        usageInstructionsIntent.putExtra("DESIRED_SERVICE_DESCRIPTION", 1);
                        startActivity(usageInstructionsIntent);
                    } else {
                        // Show bypass activation pending info
                        Intent bypassActivationPendingIntent = new Intent(StagingDashboardActivity.this, BypassActivationPendingActivity.class);
                        startActivity(bypassActivationPendingIntent);
                    }
                }
            }
        });
    }


    /**
     * Updates the action bar title, service status and information area.
     *
     * @param vehicle - the current vehicle object
     */
    private void updateScreen(Vehicle vehicle) {
        Logger.error(LOG_TAG, "Updating UI");

        updateActionBarTitle(vehicle);
        updateServiceStatus(vehicle);
        updateInfoArea(vehicle);
    }


    /**
     * Update the action bar title
     *
     * @param vehicle - the current vehicle object
     */
    private void updateActionBarTitle(Vehicle vehicle) {
        Logger.trace(LOG_TAG, "Updating page title");

        if (null == vehicle || vehicle.isHeadsupMode()) {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        } else {
            // If we have a unit name and the unit name does not contain our default prefix
            // for server generated id's, show the unit name.
            if (null != vehicle.unitName && !vehicle.unitName.contains("VehicleId_") && vehicle.unitName.length() > 0) {
                getSupportActionBar().setTitle(vehicle.unitName);
                getSupportActionBar().setSubtitle(vehicle.licencePlate.toUpperCase());
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            } else if (vehicle.licencePlate.length() > 0) {
                getSupportActionBar().setTitle(vehicle.licencePlate.toUpperCase());
                getSupportActionBar().setSubtitle(null);
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            } else {
                getSupportActionBar().setDisplayShowTitleEnabled(false);
            }
        }
    }

    /**
     * Update the bypass service icon and sub message on the screen
     *
     * @param vehicle - the current vehicle object
     */
    private void updateServiceStatus(Vehicle vehicle) {
        Logger.trace(LOG_TAG, "Updating sub message");

        // Manage the "sub-message" area. With no vehicle, a vehicle in Headsup mode or
        // an expired trial, show the "Bypass inactive" text. Otherwise show whether
        // the Bypass service is active or still pending.
        TextView subMessage = (TextView) findViewById(R.id.dashboard_sub_message);
        ImageView usageImage = (ImageView) findViewById(R.id.usage_instructions_service_indication_bypass);

        // Trial expiry counts as inactive here, but updateInfoArea checks only for heads-up mode,
        // so an expired trial still reaches its trial branch.
        if (null == vehicle || vehicle.isHeadsupMode() || vehicle.isTrialExpired()) {
            // Change icon and text
            usageImage.setImageResource(R.drawable.ic_ready_bypass_disabled);
            subMessage.setText(R.string.dashboard_service_status_bypass_inactive);
            subMessage.setVisibility(View.VISIBLE);
        } else {
            // Bypass is enabled, determine the disposition of the bypass service
            if (agathaSession.isBypassServiceActive()) {
                // Bypass is truly active, change image and set text
                usageImage.setImageResource(R.drawable.ic_ready_bypass);
                subMessage.setText(R.string.dashboard_service_status_bypass_active);
            } else {
                // Bypass is pending, use subtle icon and 'pending' message
                usageImage.setImageResource(R.drawable.ic_ready_bypass_pending);
                subMessage.setText(R.string.dashboard_service_status_bypass_pending);
            }

            // Show the message
            subMessage.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Update the information area string to reflect the trial status or inability to use service
     *
     * @param vehicle - the current vehicle object
     */
    private void updateInfoArea(Vehicle vehicle) {
        Logger.trace(LOG_TAG, "Updating information area");

        LinearLayout infoLayout = (LinearLayout) findViewById(R.id.dashboard_information_area);
        TextView infoText = (TextView) findViewById(R.id.dashboard_information_area_message);
        Button infoButton = (Button) findViewById(R.id.dashboard_information_area_button);

        // Check vehicle-specific information and inform user accordingly
        // We want to show the following messages:
        // - Heads-up-mode - inform user of required Bypass-enablement
        // - Trial Mode - inform user with a 'Subscribe' button.

        if (null == vehicle || vehicle.isHeadsupMode()) {
            // Show an information page if the user is not in bypass mode.
            infoLayout.setVisibility(View.VISIBLE);

            // Set blue background
            infoLayout.setBackgroundColor(getResources().getColor(R.color.dw_bar_blue));

            // Show info message and 'Enable Bypass' Button
            infoText.setText(R.string.dashboard_information_area_message_bypass_not_enabled);
            infoText.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setText(R.string.dashboard_information_area_button_enable_bypass);

            // A view holds one click listener, so each refresh replaces the previous handler
            // instead of adding another.
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent bypassLandingIntent = new Intent(StagingDashboardActivity.this, LandingActivity.class);
                    startActivity(bypassLandingIntent);
                }
            });
        } else if (vehicle.isTrialMode()) {
            // Show trial information area
            infoLayout.setVisibility(View.VISIBLE);
            long trialDays = vehicle.getTrialRemainingDays();

            // Negative remaining days mean the trial has expired, which gets grey text and a grey
            // background.
            if (trialDays < 0) {
                infoText.setText(getString(R.string.trial_expired));
                infoText.setTextColor(getResources().getColor(R.color.information_area_text_expired_grey));
                infoLayout.setBackgroundColor(getResources().getColor(R.color.dw_bar_grey));
            } else if (trialDays == 0) {
                // Zero remaining days reads as "1" day remaining, so the final day is counted as
                // one day left. A positive count is shown as is, e.g. 3 gives "3 " plus the plural
                // string.
                infoText.setText("1 " + getString(R.string.trial_day_remaining));
                infoLayout.setBackgroundColor(getResources().getColor(R.color.dw_bar_blue));
            } else {
                infoText.setText(trialDays + " " + getString(R.string.trial_days_remaining));
                infoLayout.setBackgroundColor(getResources().getColor(R.color.dw_bar_blue));
            }
            
            infoText.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setText(R.string.dashboard_information_area_button_subscribe);

            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Open web page
                    Intent messageIntent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://maker.example/contact-page/"));
                    startActivity(messageIntent);
                }
            });
        } else {
            // Hide information area
            infoLayout.setVisibility(View.GONE);
        }
    }


    /**
     * Show a balloon popup pointing at the take photo menu item
     */
    private void showPhotoBalloon() {
        // Any earlier balloon is dismissed first, so repeated resumes never stack popups.
        if (balloonPopup != null) {
            Logger.trace(LOG_TAG, "Dismissing balloon");
            balloonPopup.dismiss();
        }

        // If we have a menu, do fun stuff with balloons and menu items
        if (optionsMenu != null) {
            Logger.trace(LOG_TAG, "We have a menu");
            // This finds a view only while the photo item is shown as an action bar button; when
            // the item sits in the overflow menu, the result is null and no balloon is made.
            View itemView = findViewById(R.id.dashboard_menu_take_photo);
            Logger.trace(LOG_TAG, "Found the view for the item");
            MenuItem menuItem = optionsMenu.findItem(R.id.dashboard_menu_take_photo);
            Logger.trace(LOG_TAG, "Found the menu item");

            if (null != itemView && menuItem.isVisible()) {
                Logger.trace(LOG_TAG, "We have a view and it's visible, creating balloon");
                BalloonTip balloon = new BalloonTip(this, R.id.dashboard_menu_take_photo, appContext.getString(R.string.dashboard_ballon_notification_message));
                // Kept before posting so onPause, onConfigurationChanged and onPrepareOptionsMenu
                // can dismiss it, even if it has not appeared yet.
                balloonPopup = balloon.popup; // saved so it can be dismissed later
                // Posting to the item view delays the balloon until the view has been laid out.
                itemView.post(balloon);
            }
        }
    }


    /**
     * Open the take photo activity when the menu entry is clicked.
     */
    private void openTripPhoto() {
        Intent photoIntent = new Intent(StagingDashboardActivity.this, TripPhotoActivity.class);
        // The photo screen is opened without its skip option and with request code 1, which
        // onActivityResult does not handle.
        photoIntent.putExtra("HIDE_SKIP_BUTTON", true);
        startActivityForResult(photoIntent, 1);
    }


    /**
     * Check whether GPS is enabled and, if not, show the GPS required dialog; if so, start the trip.
     */
    private void checkGpsAfterResult() {
        if (!isGpsEnabled()) {
            showGpsRequiredDialog();
        } else {
            tripController = new StagingTripController(this);
            showTripNotification();
        }
    }


    /**
     * Check whether the GPS provider is enabled
     *
     * @return true if enabled, otherwise false
     */
    private boolean isGpsEnabled() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }


    /**
     * Show a dialog telling the user GPS is required, leading to the location settings
     */
    private void showGpsRequiredDialog() {
        // Display a response if there was no GPS detected
        AlertDialog.Builder adb = new AlertDialog.Builder(this);

        adb.setTitle(R.string.alert).setMessage(R.string.error_gps_is_required);

        // The neutral button is the only way out of the dialog and always opens location settings.
        adb.setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Send user to GPS settings and process the result
                Intent gpsStartIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                // Request code 0 routes the return to checkGpsAfterResult through
                // onActivityResult.
                startActivityForResult(gpsStartIntent, 0);
            }
        });

        adb.show();
    }

    /**
     * Show an ongoing notification while the application is running.
     */
    private void showTripNotification() {

        Logger.debug(LOG_TAG, "Creating notification");

        // Targets the entry activity. REORDER_TO_FRONT brings an existing instance forward instead
        // of stacking a new one.
        Intent notificationIntent = new Intent(appContext, ApplicationEntryPointActivity.class);

        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                                    Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        notificationIntent.setAction(Intent.ACTION_MAIN);
        notificationIntent.addCategory(Intent.CATEGORY_HOME);

        // With request code 0 and FLAG_UPDATE_CURRENT, a matching pending intent from an earlier
        // post is updated in place, not duplicated.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(appContext);
        builder.setContentIntent(pendingIntent)
                .setWhen(System.currentTimeMillis())
                .setSmallIcon(R.drawable.ic_stat_intrip)
                .setContentTitle(getString(R.string.notification_title))
                .setOngoing(true)
                .setContentText(getString(R.string.notification_details));

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Id 1 must match cancelTripNotification, or the ongoing notification would outlive the
        // activity.
        notificationManager.notify(1, builder.build());
    }


    /**
     * Cancel the ongoing notification
     */
    private void cancelTripNotification() {
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(1);
    }
}
