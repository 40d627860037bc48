/*
 * Shows a titleless, dialog-styled notice from the lost_user_info_notification layout and closes
 * it when close is called, recording a button-press event first.
 */
package com.pridatra.agatha.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.pridatra.agatha.R;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.pridatra.common.tracking.Logger;

public class LostUserInfoNotificationActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Logger.init(getApplicationContext());
        // The theme is set before setContentView so the dialog style applies to the inflated
        // layout.
        super.setTheme(R.style.PridatraTheme_Dialog_Light);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.lost_user_info_notification);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AppboyHelper.displayInAppMessage(this);
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    /**
     * Takes a View to fit the click-handler signature; the event is sent before finish() ends the
     * screen.
     */
    public void close(View view) {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "lost_user_info_notification_button_close");
        finish();
    }
}
