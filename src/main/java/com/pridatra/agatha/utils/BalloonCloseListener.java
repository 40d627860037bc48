/*
 * Closes a BalloonTip's popup on click after reporting a balloon_tip_button_close button press
 * through the activity's AgathaApp.
 */
package com.pridatra.agatha.utils;

import android.view.View;

class BalloonCloseListener implements View.OnClickListener  {

    final BalloonTip tip;
    BalloonCloseListener(BalloonTip tip ){
        this.tip = tip;

    }
    @Override
    public void onClick(View view) {
        ((AgathaApp)tip.activity.getApplication()).sendButtonPressEvent( tip.activity,"balloon_tip_button_close");
        tip.popup.dismiss();
    }
}
