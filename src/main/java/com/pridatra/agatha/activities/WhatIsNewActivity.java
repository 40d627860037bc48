/*
 * Decides at launch whether to show the fresh-install walkthrough, the upgrade notice or nothing,
 * by comparing the app's version code with the last version recorded in SessionStore. Every
 * forward path ends in openDashboard, which stores the current version code, so these screens
 * appear once per install or upgrade. The walkthrough is two screens sharing one layout whose
 * image, text and button listener are swapped. screenStep tells onBackPressed which of the two
 * screens is showing.
 */
package com.pridatra.agatha.activities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.cache.MilestoneCache;
import com.pridatra.agatha.models.ContactInfoMilestone;
import com.pridatra.agatha.session.SessionStore;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.common.tracking.AppUtils;
import com.pridatra.common.tracking.Logger;

public class WhatIsNewActivity extends FragmentActivity {

    private SessionStore preferences;

    private TextView subMessageView;
    private Button actionButton;
    private ImageView screenshotView;

    /**
     * screenStep is 1 on the first walkthrough screen and 2 on the second, and stays 0 on the
     * upgrade dialog.
     */
    long screenStep;
    long appVersionCode;

    private Context appContext;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        appContext = this.getApplicationContext();
        preferences = SessionStore.getInstance(appContext);

        long whatsNewLastViewedVersion = preferences.getWhatsNewLastAppVersion();

        try {
            final PackageInfo pinfo = this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
            appVersionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // If the package lookup fails, both values become 0, which sends the user down the
            // first-launch path.
            appVersionCode = 0;
            whatsNewLastViewedVersion = 0;
            Logger.logException("WhatIsNewActivity", e);
        }

        // Worked cases: a stored 0 shows the walkthrough; a stored 41 with version code 42 shows
        // the upgrade dialog; a stored 42 with code 42 opens the dashboard at once.
        if (0 == whatsNewLastViewedVersion) {
            // first time user is seeing what's new, isn't upgrading
            showFirstLaunchScreen();
        } else if (whatsNewLastViewedVersion < appVersionCode) {
            preferences.getCurrentDevice();

            // Updating app while previous version had data
            showUpgradeDialog();
        } else {
            openDashboard();
        }
    }

    private void showFirstLaunchScreen() {

        // The theme is set per screen before setContentView, because the first-launch and upgrade
        // paths use different styles.
        super.setTheme(R.style.PridatraThemeV2_Landing_NoTitleBar);
        setContentView(R.layout.what_is_new_fresh);

        screenshotView = findViewById(R.id.what_is_new_screenshot);
        subMessageView = findViewById(R.id.what_is_new_sub_message);
        actionButton = findViewById(R.id.what_is_new_button);

        screenshotView.setImageResource(R.drawable.instruction_alerts);
        subMessageView.setText(R.string.what_is_new_fresh_first_screen_message);
        actionButton.setText(R.string.what_is_new_fresh_first_screen_button);

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((AgathaApp) getApplication()).sendButtonPressEvent(WhatIsNewActivity.this, "what_is_new_button_fresh_install_first_screen");

                showSecondLaunchScreen();
                screenStep = 2;
            }
        });

        screenStep = 1;

        MilestoneCache milestoneCache = MilestoneCache.getInstance(appContext);
        // This also runs whenever back returns from the second screen, so each such return
        // enqueues another FirstLaunch milestone.
        milestoneCache.enqueue(new ContactInfoMilestone("FirstLaunch", preferences.getDeviceUniqueId()));
    }

    /**
     * Only swaps content on the views found by showFirstLaunchScreen, so it must run after that
     * method.
     */
    final void showSecondLaunchScreen() {
        screenshotView.setImageResource(R.drawable.instruction_bypass);
        subMessageView.setText(R.string.what_is_new_fresh_second_screen_message);
        actionButton.setText(R.string.what_is_new_fresh_second_screen_button);
        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((AgathaApp) getApplication()).sendButtonPressEvent(WhatIsNewActivity.this, "what_is_new_button_fresh_install_second_screen");

                openDashboard();
            }
        });
    }

    private void showUpgradeDialog() {
        super.setTheme(R.style.PridatraTheme_Dialog_Light);
        // The no-title feature has to be requested before setContentView, otherwise Android
        // throws.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.what_is_new_update);

        final TextView title = findViewById(R.id.what_is_new_upgrade_window_title);
        title.setText(R.string.what_is_new_upgrade_window_title);

        final TextView message = findViewById(R.id.what_is_new_upgrade_message);
        message.setText(R.string.what_is_new_upgrade_message);

        final Button button = findViewById(R.id.what_is_new_upgrade_button_dismiss);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                ((AgathaApp) getApplication()).sendButtonPressEvent(WhatIsNewActivity.this, "what_is_new_button_close");

                openDashboard();
            }
        });
    }

    final void openDashboard() {
        // Staging builds get the staging dashboard; either way the version code is saved, so this
        // activity skips straight past next time.
        if (AppUtils.isStagingEnvironment()) {
            startActivity(new Intent(this, StagingDashboardActivity.class));
        } else {
            startActivity(new Intent(this, DashboardActivity.class));
        }

        preferences.setWhatsNewLastAppVersion(appVersionCode);
        this.finish();
    }

    @Override
    public void onDestroy() {
        // The view fields are cleared on destroy so the finished activity holds no views.
        screenshotView = null;
        subMessageView = null;
        actionButton = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {

        // Back from the second walkthrough screen rebuilds the first one. From the first screen or
        // the upgrade dialog it leaves without saving the version, so the same screen shows again
        // on the next launch.
        if (2 == screenStep) {
            showFirstLaunchScreen();
        } else {
            ((AgathaApp) getApplication()).sendButtonPressEvent(this, "what_is_new_back_pressed");
            super.onBackPressed();
        }
    }
}
