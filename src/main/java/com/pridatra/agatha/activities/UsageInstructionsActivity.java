/*
 * Shows usage instructions for one of two services, alerts (the heads-up indicator) or bypass,
 * starting with the one named by the DESIRED_SERVICE_DESCRIPTION extra. Two indicator images act
 * as tabs: tapping one sends a tracking event and calls its show method. Each show method swaps
 * the screenshot, gives the chosen indicator its active drawable and full opacity, gives the other
 * its inactive drawable at half opacity, and sets the matching title and message. Both show
 * methods rely on the view fields that onCreate assigns first.
 */
package com.pridatra.agatha.activities;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.pridatra.agatha.R;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;

public class UsageInstructionsActivity extends ActionBarActivity {

    /**
     * Looked up once in onCreate and reused by both show methods, which would fail on null views
     * if called before onCreate assigned them.
     */
    ImageView screenshotView;
    ImageView headsUpView;
    ImageView bypassView;
    TextView subTitleView;
    TextView subMessageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_usage_instructions);

        getSupportActionBar().hide();

        screenshotView = (ImageView)findViewById(R.id.usage_instructions_screenshot);
        headsUpView = (ImageView)findViewById(R.id.usage_instructions_service_indication_heads_up);
        // Tapping the indicator that is already active re-applies the same state, so it acts only
        // as a tracking event.
        headsUpView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AgathaApp)getApplication()).sendButtonPressEvent(UsageInstructionsActivity.this, "usage_instructions_button_service_indication_heads_up");
                showAlertsInstructions();
            }
        });
        bypassView = (ImageView)findViewById(R.id.usage_instructions_service_indication_bypass);
        bypassView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((AgathaApp)getApplication()).sendButtonPressEvent(UsageInstructionsActivity.this, "usage_instructions_button_service_indication_bypass");
                showBypassInstructions();
            }
        });
        subTitleView = (TextView)findViewById(R.id.usage_instructions_sub_title);
        subMessageView = (TextView)findViewById(R.id.usage_instructions_sub_message);

        final Bundle extras = getIntent().getExtras();
        // With no extras, or no such key, getInt gives 0, so the alerts instructions are shown by
        // default.
        int instructionsType = extras != null ? extras.getInt("DESIRED_SERVICE_DESCRIPTION") : 0;

        // 0 - alerts instructions, 1 - bypass instructions
        switch(instructionsType) {

            // A value other than 0 or 1 matches no case and leaves the screenshot, indicators and
            // texts as the layout defines them.
            case 0:
                showAlertsInstructions();
                break;
            case 1:
                showBypassInstructions();
                break;
        }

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
     * setAlpha needs API 11, hence the lint suppression and the version check below; on older
     * devices only the drawables mark which indicator is active.
     */
    @SuppressLint("NewApi")
    public void showAlertsInstructions() {
        screenshotView.setImageResource(R.drawable.instruction_alerts);
        headsUpView.setImageResource(R.drawable.service_indication_alerts_active);
        bypassView.setImageResource(R.drawable.service_indication_bypass_inactive);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            // Parses to 1.0f, fully opaque, while "0.5" makes the other indicator half
            // transparent.
            headsUpView.setAlpha(Float.parseFloat("1"));
            bypassView.setAlpha(Float.parseFloat("0.5"));
        }
        subTitleView.setText(R.string.usage_instructions_alerts_title);
        subMessageView.setText(R.string.usage_instructions_alerts_message);
    }

    /**
     * Mirrors showAlertsInstructions with the two indicators' roles swapped.
     */
    @SuppressLint("NewApi")
    public void showBypassInstructions() {
        screenshotView.setImageResource(R.drawable.instruction_bypass);
        bypassView.setImageResource(R.drawable.service_indication_bypass_active);
        headsUpView.setImageResource(R.drawable.service_indication_alerts_inactive);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
            bypassView.setAlpha(Float.parseFloat("1"));
            headsUpView.setAlpha(Float.parseFloat("0.5"));
        }
        subTitleView.setText(R.string.usage_instructions_bypass_title);
        subMessageView.setText(R.string.usage_instructions_bypass_message);
    }

    /**
     * Takes a View, so it can serve as a layout onClick handler; this activity is not finished, so
     * going back returns here.
     */
    public void showVideo(View v) {
        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "usage_instructions_button_show_video");
        startActivity(new Intent(this, TourActivity.class));
    }

}
