/*
 * Shows a title-less screen built from the tour_fragment_6 layout. closeTour reports a
 * button-press event named states_list_button_close through the application object, then finishes.
 * AppboyHelper is called when the screen starts and again when it stops.
 */
package com.pridatra.agatha.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.pridatra.agatha.R;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;

public class StatesListActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.tour_fragment_6);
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

    @SuppressWarnings("UnusedDeclaration")
    public void closeTour(View view) {
        // send button pressed event
        AgathaApp agathaApp = (AgathaApp) getApplication();
        agathaApp.sendButtonPressEvent(this, "states_list_button_close");
        finish();
    }
}
