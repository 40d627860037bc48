// Stand-in for the YouTube Android Player API's YouTubePlayer: only the calls the app makes.
package com.google.android.youtube.player;

public interface YouTubePlayer {
    void loadVideo(String videoId);

    /** Told once a player is ready, or why none could be made. */
    interface OnInitializedListener {
        void onInitializationSuccess(Provider provider, YouTubePlayer player, boolean wasRestored);

        void onInitializationFailure(Provider provider, YouTubeInitializationResult errorReason);
    }

    /** Something that hands out players, such as {@link YouTubePlayerSupportFragment}. */
    interface Provider {
        void initialize(String developerKey, OnInitializedListener listener);
    }
}
