package com.pridatra.common.alerts;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import com.pridatra.common.tracking.Logger;

import java.util.HashMap;

public class AudioNotifier {

    protected static volatile AudioNotifier instance = null;
    SoundPool soundPool;
    AudioManager audioManager;
    private Context context;
    HashMap<Object, Integer> soundIds = new HashMap<Object, Integer>();

    MediaPlayer player = null;

    private AudioNotifier(Context context) {
        this.context = context;
        Logger.trace("AudioNotifier", "Creating the singleton");
        soundPool = new SoundPool(10, AudioManager.STREAM_NOTIFICATION, 0);
        audioManager = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        Logger.trace("AudioNotifier", "Created the singleton");
    }

    /**
     * CompletionListener for player
     */
    MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            // Once a sound ends, focus is given back and its own player is released, so no player
            // is held between alerts. A newer player that is still playing stays set.
            audioManager.abandonAudioFocus(focusListener);
            mp.release();
            if (player == mp) {
                player = null;
            }
        }
    };


    AudioManager.OnAudioFocusChangeListener focusListener = new AudioManager.OnAudioFocusChangeListener() {

        @Override
        public void onAudioFocusChange(int focusChange) {
            // Focus is abandoned on both transient and permanent loss. Playback itself is not
            // paused here.
            if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                audioManager.abandonAudioFocus(focusListener);
            } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                // Nothing to do on regaining focus
            } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
                audioManager.abandonAudioFocus(focusListener);
            }
        }
    };

    /**
     * Singleton instance of the class
     *
     * @param context Context used for system services and playback
     * @return {@link com.pridatra.common.alerts.AudioNotifier} Instance of the class
     */
    public static AudioNotifier getInstance(Context context) {
        if (instance == null) {
            instance = new AudioNotifier(context);
        }
        // The context is replaced on every call, so playback uses the latest context passed in,
        // while the AudioManager was obtained from the first one.
        instance.context = context;
        Logger.trace("AudioNotifier", "Will return an instance");
        return instance;
    }

    /**
     * Play the given sound
     *
     * @param soundId The soundId to play
     */
    public void playSound(int soundId) {
        {
            try {
                player = MediaPlayer.create(context, soundId);
                float currentVolume = getDesiredVolume();
                // Transient focus that allows ducking lets other audio keep playing, at lower
                // volume, while the alert sounds.
                audioManager.requestAudioFocus(focusListener, AudioManager.STREAM_NOTIFICATION, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);
                player.setVolume(currentVolume, currentVolume);
                player.setOnCompletionListener(completionListener);
                player.start();
            } catch (Exception e) {
                // Any failure is swallowed, gives back the focus requested above and leaves no
                // player reference. This includes create returning null for an unplayable resource.
                audioManager.abandonAudioFocus(focusListener);
                player = null;
            }
        }
    }


    private float getDesiredVolume() {
        Logger.trace("AudioNotifier", "Getting desired volume");
        // The volume is a fraction of the notification stream maximum. For example, level 5 of 7
        // gives about 0.714.
        float volume = ((float) audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION)) / audioManager.getStreamMaxVolume(AudioManager.STREAM_NOTIFICATION);
        // Exact 1.0 and 0.0 are nudged by 0.01, to 0.99 and 0.01.
        if (1.0f == volume) {
            volume -= 0.01;
        } else if (0.0f == volume) {
            volume += 0.01;
        }

        return volume;
    }
}
