/*
 * Shows a popup with a message and close button just below an anchor view, placed to stay on
 * screen, with an up arrow over the anchor's center. The constructor creates the PopupWindow from
 * the anchor's context. run inflates the layout, positions it and shows it, and must execute on
 * the UI thread because it touches views. BalloonCloseListener dismisses the popup.
 */
package com.pridatra.agatha.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.pridatra.agatha.R;

public class BalloonTip implements Runnable {

    private Context appContext;
    private String message;
    private int anchorViewId;
    public PopupWindow popup;
    Activity activity;

    public BalloonTip(Activity activity, int anchorViewId, String message) {
        this.activity = activity;
        appContext = this.activity.getApplicationContext();
        this.anchorViewId = anchorViewId;
        this.message = message;
        // The anchor must already exist in the activity's layout; if findViewById returns null,
        // this line throws.
        popup = new PopupWindow(activity.findViewById(this.anchorViewId).getContext());
    }

    public void run() {
        LayoutInflater inflater = (LayoutInflater)appContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final ViewGroup viewGroup=(ViewGroup)inflater.inflate(R.layout.ballon_tip, null);
        popup.setContentView(viewGroup);



        popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        popup.setBackgroundDrawable(null);

        TextView tv = (TextView)viewGroup.findViewById(R.id.balloon_tip_message);
        tv.setText(this.message);

        ImageView close = (ImageView)viewGroup.findViewById(R.id.balloon_tip_close);
        close.setOnClickListener(new BalloonCloseListener(this));

        View anchorView = activity.findViewById(this.anchorViewId);

        int[] location = new int[2];

        // If the anchor is gone by the time run executes, nothing is shown.
        if (anchorView != null) {
            anchorView.getLocationOnScreen(location);

            Rect anchorRect=new Rect(location[0], location[1], location[0] + anchorView.getWidth(),
                    location[1] + anchorView.getHeight());

            viewGroup.measure(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            // This measured width drives all of the horizontal placement below.
            int popupWidth = viewGroup.getMeasuredWidth();
            WindowManager windowManager=(WindowManager)appContext.getSystemService(Context.WINDOW_SERVICE);
            int screenWidth = windowManager.getDefaultDisplay().getWidth();
            int xPos = anchorRect.left;

            // If the popup would overflow the right edge, its right edge is aligned with the
            // anchor's. For example, with screen 1080, anchor left 900 and width 100, and popup
            // 400: 1300 > 1080, so xPos = 900 - 300 = 600. A negative result is clamped to 0.
            if ((anchorRect.left + popupWidth) > screenWidth) {
                xPos = anchorRect.left - (popupWidth - anchorView.getWidth());
                xPos = (xPos < 0) ? 0 : xPos;
            }
            else {
                // A popup narrower than the anchor is centered under it. For example, an anchor at
                // 100 with width 300 has centerX 250, so a 200-wide popup gets xPos 150. Otherwise
                // the popup stays left-aligned with the anchor.
                if (anchorView.getWidth() > popupWidth) {
                    xPos = anchorRect.centerX() - (popupWidth / 2);
                }
            }

            // Arrow
            int arrowPos = anchorRect.centerX() - xPos;
            int yPos =  anchorRect.bottom - 14;

            ImageView arrowUpImage = (ImageView) viewGroup.findViewById(R.id.balloon_tip_up_arrow);
            final int arrowWidth = arrowUpImage.getMeasuredWidth();
            arrowUpImage.setVisibility(View.VISIBLE);

            ViewGroup.MarginLayoutParams param = (ViewGroup.MarginLayoutParams)arrowUpImage.getLayoutParams();
            // Subtracting half the arrow's width centers the arrow on arrowPos. For example,
            // arrowPos 100 and an arrow width of 20 give a left margin of 90.
            param.leftMargin = arrowPos - arrowWidth/2;

            if (popup != null && anchorView != null) {
                // With NO_GRAVITY, xPos and yPos are taken as offsets from the screen's top-left
                // corner.
                popup.showAtLocation(anchorView, Gravity.NO_GRAVITY, xPos, yPos);
            }
        }
    }
}
