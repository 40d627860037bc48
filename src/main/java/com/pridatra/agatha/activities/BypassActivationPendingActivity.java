/*
 * Shows the bypass_activation_pending screen without a title bar. onStart asks AppboyHelper to
 * display an in-app message, and onStop calls AppboyHelper.startSession before the superclass
 * stops. close is the view click handler: it logs the press through AgathaApp and finishes.
 */
package com.pridatra.agatha.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.pridatra.agatha.R;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;

public class BypassActivationPendingActivity extends android.support.v4.app.FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView, so this order
        // must stay.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.bypass_activation_pending);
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

    public void close(View view) {
        AgathaApp app = (AgathaApp) getApplication();
        app.sendButtonPressEvent(this, "bypass_activation_pending_button_close");
        finish();
    }
}
