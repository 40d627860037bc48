/*
 * Runs the main dashboard: it gates start-up through a what's-new or email-capture step, then
 * shows the current vehicle's title, bypass status and trial information, and routes menu and
 * button actions to other screens. The UI is refreshed from onPrepareOptionsMenu, so each menu
 * invalidation in onResume or after a configuration change redraws the title, status and info
 * area. Start-up continues only after the email-capture result arrives in onActivityResult. It
 * then starts background tasks and, when GPS is on, the fence service. Otherwise a dialog loops
 * through location settings until GPS is enabled.
 */
package com.pridatra.agatha.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.pridatra.agatha.R;
import com.pridatra.agatha.backup.BackupAgent;
import com.pridatra.agatha.cache.MilestoneCache;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.services.FenceHandlerService;
import com.pridatra.agatha.tasks.ApiVersionCheckTask;
import com.pridatra.agatha.tasks.RetrieveVehicleCountTask;
import com.pridatra.agatha.tasks.ServiceActivationTask;
import com.pridatra.agatha.tasks.UpdateUserDeviceTask;
import com.pridatra.agatha.tasks.VersionUpdateTask;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.agatha.utils.BalloonTip;
import com.pridatra.common.models.Vehicle;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

public class DashboardActivity extends ActionBarActivity {

    /**
     * Request codes for startActivityForResult; they must stay distinct because onActivityResult
     * tells the callers apart only by these values.
     */
    private static final int LOCATION_SETTINGS_RESULT = 0;
    private static final int TAKE_PHOTO_ACTION_TAG = 1;
    private static final int CAPTURE_USER_INFO_RESULT = 2;
    private static final int CONFIRM_APP_CLOSE_RESULT = 4;
    /**
     * Static application context, assigned in onCreate and read by the menu, click listeners and
     * tasks, so it is only valid once onCreate has run.
     */
    static Context appContext;
    SessionStore session;
    /**
     * Set in onStart when an in-app message was displayed, and consumed and cleared once in the
     * next onResume.
     */
    private boolean sessionRefreshPending;
    private DashboardVehicleListener vehicleListener;
    /**
     * The last balloon popup created by showPhotoBalloon; it is dismissed on pause, on
     * configuration change and when the vehicle no longer needs a photo.
     */
    private PopupWindow balloonPopup;
    /**
     * Captured in onPrepareOptionsMenu; it stays null until the menu has been prepared once, and
     * showPhotoBalloon does nothing while it is null.
     */
    private Menu optionsMenu;


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.dashboard_menu, menu);
        Logger.debug("DashboardActivity", "Inflated activity menu");
        return true;
    }

    /**
     * Besides toggling menu items, this is where the whole screen is redrawn via updateUi, so
     * anything that needs a UI refresh calls supportInvalidateOptionsMenu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        Logger.debug("DashboardActivity", "Preparing options menu");

        // The select-vehicle item is shown only when the session holds more than one vehicle.
        SessionStore sessionStore = SessionStore.getInstance(appContext);
        boolean hasMultipleVehicles = sessionStore.hasMultipleVehicles();
        if (hasMultipleVehicles) {
            menu.findItem(R.id.dashboard_menu_select_vehicle).setVisible(true);
        } else {
            menu.findItem(R.id.dashboard_menu_select_vehicle).setVisible(false);
        }

        // Without a current vehicle the take-photo item is always hidden; with one, it follows
        // requiresPhoto, and hiding it also dismisses any balloon still pointing at it.
        Vehicle vehicle = sessionStore.getCurrentVehicle();
        if (vehicle != null) {
            boolean requiresPhoto = vehicle.requiresPhoto();
            if (requiresPhoto) {
                Logger.trace("DashboardActivity", "Vehicle needs photo, showing take photo button");
                menu.findItem(R.id.dashboard_menu_take_photo).setVisible(true);
            } else {
                Logger.trace("DashboardActivity", "Vehicle DOES NOT need photo, hiding take photo button");
                menu.findItem(R.id.dashboard_menu_take_photo).setVisible(false);
                if (balloonPopup != null) {
                    balloonPopup.dismiss();
                }
            }
        } else {
            menu.findItem(R.id.dashboard_menu_take_photo).setVisible(false);
        }

        // Stored before updateUi so that showPhotoBalloon can later check whether the take-photo
        // item is visible.
        optionsMenu = menu;
        updateUi(vehicle);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        switch (item.getItemId()) {

            case R.id.dashboard_menu_take_photo:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_take_photo");
                startTripPhoto();
                return true;

            case R.id.dashboard_menu_select_vehicle:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_select_vehicle");
                startActivity(new Intent(this, VehicleSelectorActivity.class));
                return true;

            case R.id.dashboard_menu_recall:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_recall");
                startActivity(new Intent(this, TransactionDetailsActivity.class));
                return true;

            case R.id.dashboard_menu_help:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_help");
                startActivity(new Intent(this, TourActivity.class));
                return true;

            case R.id.dashboard_menu_coverage:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_coverage");
                // If no app can handle the view intent, the user gets a toast instead of a crash.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.truckpass.example/coverage-map")));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(appContext, R.string.dashboard_menu_coverage_error_no_browser, Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.dashboard_menu_share:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_share");
                Intent share = new Intent(Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_SUBJECT, "TruckPass");
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_message));
                startActivity(Intent.createChooser(share, "Share via"));
                return true;

            case R.id.dashboard_menu_contact_us:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_contact_us");
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://contact.truckpass.example/contact-page/")));
                return true;

            case R.id.dashboard_menu_submit_feedback:
                ((AgathaApp)getApplication()).sendMenuOptionEvent(this, "dashboard_menu_submit_feedback");
                // In the staging environment the feedback item is consumed without opening
                // anything.
                if (AppUtils.isStagingEnvironment()) {
                    return true;
                }
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://contact.truckpass.example/contact-page/")));
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.dashboard);
        Logger.debug("DashboardActivity", "on create");

        // Assigned before any other use, because the static appContext is read by SessionStore and
        // the later UI code.
        appContext = this.getApplicationContext();

        session = SessionStore.getInstance(appContext);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Comparing the stored what's-new version with the installed versionCode decides which
        // start-up path runs.
        long lastKnownAppVersion = session.getWhatsNewLastAppVersion();
        long currentAppVersion = 0;
        try {
            currentAppVersion = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException ex) {
            Logger.logException("DashboardActivity", ex);
        }

        // Example: stored 12 and installed 12 lead to email capture; stored 11 and installed 12
        // open what's new and close the dashboard. If the package lookup fails, the version stays
        // 0 and the what's-new path is taken.
        if (0 != currentAppVersion && lastKnownAppVersion >= currentAppVersion) {
            startActivityForResult(new Intent(this, CaptureUserEmailActivity.class), CAPTURE_USER_INFO_RESULT);
        } else {
            startActivity(new Intent(this, WhatIsNewActivity.class));
            finish();
            // Returning here skips the rest of onCreate, so continueStartup never runs on this
            // path and vehicleListener stays null.
            return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (CAPTURE_USER_INFO_RESULT == requestCode) {
            // Any result code other than RESULT_CANCELED, not only RESULT_OK, continues start-up.
            if (Activity.RESULT_CANCELED == resultCode) {
                Logger.trace("DashboardActivity", "No marketing email provided, also closing this activity");
                finish();
            } else {
                Logger.trace("DashboardActivity", "User provided trial email, continuing start");
                continueStartup();
            }
        } else if (CONFIRM_APP_CLOSE_RESULT == requestCode) {
            // RESULT_OK keeps the task alive in the background; any other result, including
            // cancel, stops the fence service and closes the dashboard.
            if (Activity.RESULT_OK == resultCode) {
                // Send the app to the background
                moveTaskToBack(true);
            } else {
                // Stop the service and quit
                stopService(new Intent(this, FenceHandlerService.class));
                finish();
            }
        } else if (LOCATION_SETTINGS_RESULT == requestCode) {
            // Coming back from location settings re-checks GPS. The dialog reappears each time
            // while GPS is still off; once it is on, the fence service starts.
            checkGps();
        }
    }


    /**
     * Runs only after the email-capture screen returns a non-cancel result; controls are bound
     * here rather than in onCreate, so the dashboard listeners are absent until this point.
     */
    private void continueStartup() {
        Logger.trace("DashboardActivity", "Continuing creation process");
        bindControls();
        vehicleListener = new DashboardVehicleListener(this);

        // The four tasks are started without waiting on each other, and their ordering here does
        // not affect the GPS check below.
        new RetrieveVehicleCountTask(appContext).start();
        new VersionUpdateTask(this).start();
        new UpdateUserDeviceTask(this).start();
        new ApiVersionCheckTask(this).start();

        // The fence service and the forced backup run only when GPS is on; otherwise the dialog
        // leads to settings, and checkGps starts the service on return.
        if (isGpsEnabled()) {
            Logger.trace("DashboardActivity", "About to start FenceHandlerService");
            startService(new Intent(this, FenceHandlerService.class));
            BackupAgent.forceBackup();
        } else {
            Logger.trace("DashboardActivity", "No GPS, prompt user to fix it");
            showGpsDialog();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The flag is raised only when an in-app message was actually displayed, so the refresh in
        // onResume happens at most once per display.
        if (AppboyHelper.displayInAppMessage(this)) {
            sessionRefreshPending = true;
        }
        // With several vehicles and none chosen, the user is sent to pick one before the dashboard
        // can show vehicle details.
        if (session.getCurrentVehicle() == null && session.hasMultipleVehicles()) {
            startActivity(new Intent(this, VehicleSelectorActivity.class));
        }
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.trace("DashboardActivity", "onConfigurationChanged");
        // The layout is inflated again for the new configuration, so its views need their click
        // listeners bound afresh, and the menu is invalidated so updateUi fills the new views.
        setContentView(R.layout.dashboard);
        bindControls();
        Logger.trace("DashboardActivity", "Invalidating menu");
        supportInvalidateOptionsMenu();

        // The old popup's anchor view belongs to the replaced layout, so it is dismissed rather
        // than left floating.
        if (balloonPopup != null) {
            Logger.trace("DashboardActivity", "Dismissing popup");
            balloonPopup.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Logger.debug("DashboardActivity", "onDestroy()");

        // vehicleListener is null when start-up never reached continueStartup, for example after
        // leaving through what's new or a cancelled email capture.
        if (vehicleListener != null) {
            vehicleListener.unregister();
        }
    }

    /**
     * Back does not close the screen directly; the confirmation screen's result is handled in
     * onActivityResult under CONFIRM_APP_CLOSE_RESULT.
     */
    @Override
    public void onBackPressed() {
        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "inTrip_button_back");
        Logger.trace("DashboardActivity", "Back button pressed");

        Intent confirmCloseIntent = new Intent(this, ConfirmAppCloseActivity.class);
        startActivityForResult(confirmCloseIntent, CONFIRM_APP_CLOSE_RESULT);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Logger.trace("DashboardActivity", "onResume");

        // Invalidation triggers onPrepareOptionsMenu, which redraws the UI from the current
        // session state on each resume.
        supportInvalidateOptionsMenu();
        // On the first resume optionsMenu can still be null, in which case no balloon is shown
        // yet.
        showPhotoBalloon();

        com.appboy.ui.slideups.a_2.a().a(this);

        if (sessionRefreshPending) {
            com.appboy.a_2.a((Context) this).e();
            sessionRefreshPending = false;
        }

        // Milestone sync restarts on each resume.
        MilestoneCache.getInstance(appContext).startSync();

        // Bypass is not active yet, so check its activation
        if (!session.isBypassServiceActive()) {
            // Activation is re-checked on each resume until the session reports the bypass service
            // as active.
            new ServiceActivationTask(appContext).start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Logger.trace("DashboardActivity", "onPause");
        if (balloonPopup != null) {
            balloonPopup.dismiss();
        }

        com.appboy.ui.slideups.a_2.a().b(this);
    }

    /**
     * Only the two service icons get listeners here; the info-area button is wired in
     * updateInfoArea because its action depends on the vehicle.
     */
    private void bindControls() {
        Logger.trace("DashboardActivity", "Binding UI controls");
        ((ImageView)findViewById(R.id.usage_instructions_service_indication_heads_up)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AgathaApp)getApplication()).sendButtonPressEvent(DashboardActivity.this, "dashboard_button_service_indication_heads_up");
                Intent headsup = new Intent(DashboardActivity.this, UsageInstructionsActivity.class);
                // DESIRED_SERVICE_DESCRIPTION selects the description page: 0 for heads-up, 1 for
                // bypass.
                headsup.putExtra("DESIRED_SERVICE_DESCRIPTION", 0);
                startActivity(headsup);
            }
        });
        ((ImageView)findViewById(R.id.usage_instructions_service_indication_bypass)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AgathaApp)getApplication()).sendButtonPressEvent(DashboardActivity.this, "dashboard_button_service_indication_bypass");
                Vehicle vehicle = SessionStore.getInstance(appContext).getCurrentVehicle();
                // An eligible vehicle (present, not headsup mode, trial not expired) sees either
                // the active bypass description or the activation-pending screen.
                if (vehicle != null && !vehicle.isHeadsupMode() && !vehicle.isTrialExpired()) {
                    if (SessionStore.getInstance(appContext).isBypassServiceActive()) {
                        Intent bypass = new Intent(DashboardActivity.this, UsageInstructionsActivity.class);
                        bypass.putExtra("DESIRED_SERVICE_DESCRIPTION", 1);
                        startActivity(bypass);
                    } else {
                        startActivity(new Intent(DashboardActivity.this, BypassActivationPendingActivity.class));
                    }
                } else {
                    // No vehicle, headsup mode or expired trial: show the bypass description instead of its status
                    Intent bypass = new Intent(DashboardActivity.this, UsageInstructionsActivity.class);
                    bypass.putExtra("DESIRED_SERVICE_DESCRIPTION", 1);
                    startActivity(bypass);
                }
            }
        });
    }

    /**
     * Called from onPrepareOptionsMenu with the session's current vehicle, which may be null.
     */
    private void updateUi(Vehicle vehicle) {
        Logger.error("DashboardActivity", "Updating UI");
        updatePageTitle(vehicle);
        updateSubMessage(vehicle);
        updateInfoArea(vehicle);
    }


    private void updatePageTitle(Vehicle vehicle) {
        Logger.trace("DashboardActivity", "Updating page title");
        if (vehicle != null && !vehicle.isHeadsupMode()) {
            // The null test comes first so contains and length are never called on a null
            // unitName; a name containing "VehicleId_" counts as a placeholder and falls back to
            // the plate.
            if (vehicle.unitName == null || vehicle.unitName.contains("VehicleId_") || vehicle.unitName.length() <= 0) {
                // Example: plate "abc123" with placeholder name gives title "ABC123" and no
                // subtitle; name "Truck 7" with plate "xy1" gives title "Truck 7" and subtitle
                // "XY1". licencePlate is dereferenced without a null check, so it must be non-null
                // here.
                if (vehicle.licencePlate.length() > 0) {
                    getSupportActionBar().setTitle(vehicle.licencePlate.toUpperCase());
                    getSupportActionBar().setSubtitle(null);
                    getSupportActionBar().setDisplayShowTitleEnabled(true);
                } else {
                    getSupportActionBar().setDisplayShowTitleEnabled(false);
                }
            } else {
                getSupportActionBar().setTitle(vehicle.unitName);
                getSupportActionBar().setSubtitle(vehicle.licencePlate.toUpperCase());
                getSupportActionBar().setDisplayShowTitleEnabled(true);
            }
        } else {
            getSupportActionBar().setDisplayShowTitleEnabled(false);
        }
    }


    private void updateSubMessage(Vehicle vehicle) {
        Logger.trace("DashboardActivity", "Updating sub message");
        TextView label = (TextView)findViewById(R.id.dashboard_sub_message);
        ImageView bypassIconView = (ImageView)findViewById(R.id.usage_instructions_service_indication_bypass);

        // Uses the same eligibility rule as the bypass icon's click listener, so the icon state
        // and the screen it opens agree.
        if (vehicle != null && !vehicle.isHeadsupMode() && !vehicle.isTrialExpired()) {
            if (session.isBypassServiceActive()) {
                bypassIconView.setImageResource(R.drawable.ic_ready_bypass);
                label.setText(R.string.dashboard_service_status_bypass_active);
            } else {
                bypassIconView.setImageResource(R.drawable.ic_ready_bypass_pending);
                label.setText(R.string.dashboard_service_status_bypass_pending);
            }
            label.setVisibility(View.VISIBLE);
        } else {
            bypassIconView.setImageResource(R.drawable.ic_ready_bypass_disabled);
            label.setText(R.string.dashboard_service_status_bypass_inactive);
            // The label is shown in all three states; only its text and the icon change.
            label.setVisibility(View.VISIBLE);
        }
    }


    private void updateInfoArea(Vehicle vehicle) {
        Logger.trace("DashboardActivity", "Updating information area");

        LinearLayout area = (LinearLayout)findViewById(R.id.dashboard_information_area);
        TextView infoMessage = (TextView)findViewById(R.id.dashboard_information_area_message);
        Button infoButton = (Button)findViewById(R.id.dashboard_information_area_button);

        // No vehicle or headsup mode offers enabling bypass through the landing screen; trial
        // vehicles get a countdown and subscribe button; other vehicles hide the area.
        if (vehicle == null || vehicle.isHeadsupMode()) {
            area.setVisibility(View.VISIBLE);
            area.setBackgroundColor(getResources().getColor(R.color.dw_bar_blue));
            infoMessage.setText(R.string.dashboard_information_area_message_bypass_not_enabled);
            infoMessage.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setText(R.string.dashboard_information_area_button_enable_bypass);
            // The listener is replaced on each update, so the button always reflects the latest
            // branch taken.
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AgathaApp)getApplication()).sendButtonPressEvent(DashboardActivity.this, "dashboard_button_enable_bypass");
                    startActivity(new Intent(DashboardActivity.this, LandingActivity.class));
                }
            });

        } else if (vehicle.isTrialMode()) {
            area.setVisibility(View.VISIBLE);
            long daysRemaining = vehicle.getTrialRemainingDays();
            // Example: -1 days shows the expired text on a grey bar; 0 days shows "1" with the
            // singular day string; 5 days shows "5" with the plural string.
            if (daysRemaining < 0) {
                infoMessage.setText(getString(R.string.trial_expired));
                infoMessage.setTextColor(getResources().getColor(R.color.information_area_text_expired_grey));
                area.setBackgroundColor(getResources().getColor(R.color.dw_bar_grey));
            } else if (daysRemaining == 0) {
                infoMessage.setText("1 " + getString(R.string.trial_day_remaining));
                area.setBackgroundColor(getResources().getColor(R.color.dw_bar_blue));
            } else {
                infoMessage.setText(daysRemaining + " " + getString(R.string.trial_days_remaining));
                area.setBackgroundColor(getResources().getColor(R.color.dw_bar_blue));
            }

            infoMessage.setVisibility(View.VISIBLE);
            infoButton.setVisibility(View.VISIBLE);
            infoButton.setText(R.string.dashboard_information_area_button_subscribe);
            infoButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((AgathaApp)getApplication()).sendButtonPressEvent(DashboardActivity.this, "dashboard_button_subscribe");
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://contact.truckpass.example/contact-page/")));
                }
            });

        } else {
            // GONE removes the area from layout entirely, so the rest of the dashboard takes its
            // space.
            area.setVisibility(View.GONE);
        }
    }

    private void showPhotoBalloon() {

        // Dismissing first keeps at most one balloon on screen, since each resume may create a new
        // one.
        if (balloonPopup != null) {
            Logger.trace("DashboardActivity", "Dismissing balloon");
            balloonPopup.dismiss();
        }

        if (optionsMenu != null) {
            Logger.trace("DashboardActivity", "We have a menu");
            // The menu item's id resolves to an on-screen view only when the item is laid out in
            // the action bar; if it is in the overflow, the view is null and no balloon is shown.
            View view = findViewById(R.id.dashboard_menu_take_photo); // <-- The view that you want the popup aligned to
            Logger.trace("DashboardActivity", "Found the view for the item");
            MenuItem item = optionsMenu.findItem(R.id.dashboard_menu_take_photo);
            Logger.trace("DashboardActivity", "Found the menu item");

            if (view != null && item.isVisible()) {
                Logger.trace("DashboardActivity", "We have a view and it's visible, creating balloon");
                BalloonTip balloon = new BalloonTip(this, R.id.dashboard_menu_take_photo, appContext.getString(R.string.dashboard_ballon_notification_message));
                // The popup is kept before posting so it can be dismissed even if the posted
                // runnable has not run yet.
                balloonPopup = balloon.popup;
                // Posting defers showing the balloon until the anchor view has been laid out.
                view.post(balloon);
            }
        }
    }

    /**
     * HIDE_SKIP_BUTTON removes the skip option on the photo screen, and the result comes back
     * under TAKE_PHOTO_ACTION_TAG.
     */
    private void startTripPhoto() {
        Intent startTripPhoto = new Intent(this, TripPhotoActivity.class);
        startTripPhoto.putExtra("HIDE_SKIP_BUTTON", true);
        startActivityForResult(startTripPhoto, TAKE_PHOTO_ACTION_TAG);
    }

    /**
     * Called on return from location settings; it either starts the fence service or shows the
     * dialog again.
     */
    private void checkGps() {
        if (!isGpsEnabled()) {
            showGpsDialog();
        } else {
            startService(new Intent(this, FenceHandlerService.class));
        }
    }

    private boolean isGpsEnabled() {
        Logger.trace("DashboardActivity", "Checking if GPS is enabled");
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        // Only the GPS provider is checked, so network-based location alone does not count as
        // enabled.
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    private void showGpsDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.alert)
                .setMessage(R.string.error_gps_is_required)
                .setNeutralButton(R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Opening settings for a result brings control back to onActivityResult
                        // under LOCATION_SETTINGS_RESULT, closing the loop with checkGps.
                        startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), LOCATION_SETTINGS_RESULT);
                    }
                });
        builder.show();
    }
}
