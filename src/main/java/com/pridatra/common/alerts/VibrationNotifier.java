package com.pridatra.common.alerts;

import android.content.Context;
import android.os.Vibrator;

/**
* Provides methods to control device's vibrate functionality.
*/
public class VibrationNotifier {

    private Vibrator vibrator;

    public VibrationNotifier(Context ctx) {
        vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * Vibrate the device for 1 second
     */
    public void vibrate(){
        // The duration is in milliseconds. The call returns at once while the vibration runs.
        vibrator.vibrate(1000);
    }
}
