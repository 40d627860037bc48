/*
 * Shows a three-page swipeable tour with a page indicator and a short swipe tip toast, and leads
 * to the states list, sign-in or trial creation. The Handler is created in onResume and the tip is
 * posted one second later; pausing or pressing any button cancels the pending tip. Sign-in and
 * trial creation clear the back stack and finish this screen.
 */
package com.pridatra.agatha.activities;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBarActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import com.pridatra.agatha.R;
import com.pridatra.agatha.adapters.LayoutPagerAdapter;
import com.pridatra.agatha.transform.DepthPageTransformer;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.viewpagerindicator.CirclePageIndicator;

public class LandingActivity extends ActionBarActivity {
    Handler handler;

    private ViewPager tourPager;
    private LayoutPagerAdapter pagerAdapter;
    /**
     * Shows the tip near the top, offset 130 pixels down; it runs only if still pending after the
     * delay posted in onResume.
     */
    private Runnable showTipTask = new Runnable() {
        @Override
        public void run() {
            Toast swipeTipToast = Toast.makeText(LandingActivity.this, getString(R.string.landing_map_message), Toast.LENGTH_SHORT);
            swipeTipToast.setGravity(Gravity.TOP, 0, 130);
            swipeTipToast.show();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int layoutIds[] = {R.layout.tour_fragment_1,
                R.layout.tour_fragment_2,
                R.layout.tour_fragment_3
        };

        setContentView(R.layout.landing);
        getSupportActionBar().hide();

        pagerAdapter = new LayoutPagerAdapter(getSupportFragmentManager(), layoutIds);
        tourPager = (ViewPager)findViewById(R.id.marketing_pager);
        tourPager.setAdapter(pagerAdapter);
        tourPager.setCurrentItem(0);
        // The depth transform is applied only on API level 11 and above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            tourPager.setPageTransformer(true, new DepthPageTransformer());
        }

        CirclePageIndicator pageIndicator = (CirclePageIndicator)findViewById(R.id.indicator);
        pageIndicator.setViewPager(tourPager);

    }


    @Override
    protected void onStart() {
        super.onStart();
        AppboyHelper.displayInAppMessage(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels a tip that has not yet shown so it cannot appear over another screen.
        handler.removeCallbacks(showTipTask);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // A new Handler is created on each resume; the button handlers rely on it being set, so
        // they must only run after onResume.
        handler = new Handler();
        handler.postDelayed(showTipTask, 1000);
    }

    @Override
    protected void onStop() {
        AppboyHelper.startSession(this);
        super.onStop();
    }

    public void displayStatesList(View view) {
        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "landing_button_display_states");
        handler.removeCallbacks(showTipTask);
        startActivity(new Intent(this, StatesListActivity.class));
    }

    public void gotoLogin(View view) {
        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "landing_button_sign_in");
        handler.removeCallbacks(showTipTask);
        Intent login = new Intent(this, LoginActivity.class);
        // CLEAR_TOP with NEW_TASK, plus finish, removes the landing screen so back from sign-in
        // does not return here.
        login.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        login.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(login);
        finish();
    }

    public void gotoGetStarted(View view) {
        ((AgathaApp)getApplication()).sendButtonPressEvent(this, "landing_button_create_trial");
        handler.removeCallbacks(showTipTask);
        Intent getStarted = new Intent(this, CaptureUserInfoActivity.class);
        getStarted.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        getStarted.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(getStarted);
        finish();
    }

}
