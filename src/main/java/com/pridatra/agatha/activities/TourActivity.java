/*
 * Plays a tour video in an embedded YouTube player fragment and lets the user close the screen.
 * onCreate hides the action bar, then initializes the fragment with an API key from resources and
 * passes this activity as the listener. The library then calls back into either
 * onInitializationSuccess or onInitializationFailure.
 */
package com.pridatra.agatha.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Toast;

import com.pridatra.agatha.R;
import com.pridatra.agatha.utils.AgathaApp;
import com.pridatra.agatha.utils.AppboyHelper;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerSupportFragment;

public class TourActivity extends ActionBarActivity implements YouTubePlayer.OnInitializedListener {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tour);
        getSupportActionBar().hide();

        // Set up the player
        String apiKey = getString(R.string.youtube_api_key);
        YouTubePlayerSupportFragment youtubePlayer = (YouTubePlayerSupportFragment) getSupportFragmentManager().findFragmentById(R.id.youtube_fragment);
        youtubePlayer.initialize(apiKey, this);
    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // A restored player already has its video, so loadVideo runs only on a first
        // initialization.
        if (!wasRestored) {
            player.loadVideo("lccaNXHPaKY");
        }
    }

    @Override
    @SuppressWarnings("deprecation")
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // Recoverable errors get the library's own dialog, with request code 1. Any other error is
        // shown as a long toast, with the error text put into the string resource's format.
        if (errorReason.isUserRecoverableError()) {
            errorReason.getErrorDialog(this, 1).show();
        } else {
            String errorMessage = String.format(getString(R.string.youtube_error_player), errorReason.toString());
            Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void closeTour(View view) {
        // send button pressed event
        AgathaApp agathaApp = (AgathaApp) getApplication();
        // The event name tells this close button apart from the one in StatesListActivity.
        agathaApp.sendButtonPressEvent(this, "tour_button_close");
        finish();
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
}
