/*
 * Shows a titleless error notice from the select_jursdiction_error layout and closes it through
 * close, which records a button-press event before finishing.
 */
package com.pridatra.agatha.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.Window;

import com.pridatra.agatha.R;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;

public class SelectJurisdictionErrorActivity extends FragmentActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.select_jursdiction_error);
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
     * Takes a View to fit the click-handler signature.
     */
    public void close(View view) {
        ((AgathaApp) getApplication()).sendButtonPressEvent(this, "select_jurisdiction_error_button_close");
        finish();
    }
}
