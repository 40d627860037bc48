// Stand-in for the YouTube Android Player API's YouTubePlayerSupportFragment: plays nothing, shows a
// dark block sized like a player (16:9 of its width); hands out a stand-in player that keeps the
// video it is told to load.
package com.google.android.youtube.player;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class YouTubePlayerSupportFragment extends Fragment implements YouTubePlayer.Provider {
    private static final String STATE_VIDEO_ID = "youtube_stand_in_video_id";

    private final StandInPlayer player = new StandInPlayer();
    private boolean restored;
    private boolean created;
    private String developerKey;
    private YouTubePlayer.OnInitializedListener pendingListener;

    /** Public no-argument constructor, so a layout's fragment tag can create it. */
    public YouTubePlayerSupportFragment() {
    }

    /**
     * Keeps the key and calls back onInitializationSuccess with the stand-in player: at once if
     * this fragment is already created, otherwise at the end of its onCreate. wasRestored is true
     * when the player got a loaded video back from saved state.
     */
    @Override
    public void initialize(String developerKey, YouTubePlayer.OnInitializedListener listener) {
        this.developerKey = developerKey;
        if (created) {
            // Success comes at once and never fails here, while the YouTube API's fragment
            // connects to the YouTube service first and may call onInitializationFailure.
            listener.onInitializationSuccess(this, player, restored);
        } else {
            pendingListener = listener;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null && savedInstanceState.getString(STATE_VIDEO_ID) != null) {
            player.videoId = savedInstanceState.getString(STATE_VIDEO_ID);
            restored = true;
        }
        created = true;
        if (pendingListener != null) {
            YouTubePlayer.OnInitializedListener listener = pendingListener;
            pendingListener = null;
            listener.onInitializationSuccess(this, player, restored);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View block = new View(inflater.getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                setMeasuredDimension(width, width * 9 / 16);
            }
        };
        block.setBackgroundColor(Color.DKGRAY);
        return block;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_VIDEO_ID, player.videoId);
    }

    /** The id of the video last loaded (or restored), or null. */
    public String getLoadedVideoId() {
        return player.videoId;
    }

    private static class StandInPlayer implements YouTubePlayer {
        String videoId;

        @Override
        public void loadVideo(String videoId) {
            this.videoId = videoId;
        }
    }
}
