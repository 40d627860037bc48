// Stand-in for Appboy's slide-up touch listener (packed name com.appboy.ui.slideups.g): a plain
// swipe-to-dismiss listener. A tap clicks the view; a horizontal swipe past half the view's
// width dismisses it through h, if h allows.
package com.appboy.ui.slideups;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewParent;

public class g implements View.OnTouchListener {
    private final View view;
    private final Object event;
    private final h handler;
    private final int touchSlop;

    private float downX;
    private float downY;
    private boolean tracking;
    private boolean swiping;

    /**
     * @param view    the slide-up view
     * @param event   the slide-up event, handed to {@code handler} unchanged
     * @param handler asked whether the event may be dismissed and told when it is
     */
    public g(View view, Object event, h handler) {
        this.view = view;
        this.event = event;
        this.handler = handler;
        this.touchSlop = ViewConfiguration.get(view.getContext()).getScaledTouchSlop();
    }

    /**
     * Claims the gesture on ACTION_DOWN (returns true) so the rest of it, including ACTION_UP or
     * ACTION_CANCEL, keeps coming to this listener (and to subclasses that override this method
     * and call through, such as {@link i}).
     */
    @Override
    public boolean onTouch(View v, MotionEvent motionEvent) {
        // Raw coordinates, because the view moves under the finger while it is swiped.
        float dx = motionEvent.getRawX() - downX;
        float dy = motionEvent.getRawY() - downY;
        switch (motionEvent.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = motionEvent.getRawX();
                downY = motionEvent.getRawY();
                tracking = true;
                swiping = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                if (!tracking) {
                    return false;
                }
                if (!swiping && Math.abs(dx) > touchSlop && Math.abs(dx) > Math.abs(dy)
                        && handler.a(event)) {
                    swiping = true;
                    ViewParent parent = view.getParent();
                    if (parent != null) {
                        parent.requestDisallowInterceptTouchEvent(true);
                    }
                }
                if (swiping) {
                    view.setTranslationX(dx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                if (swiping) {
                    swiping = false;
                    if (Math.abs(dx) > view.getWidth() / 2f) {
                        handler.a(view, event);
                    } else {
                        view.setTranslationX(0f);
                    }
                } else if (Math.abs(dx) <= touchSlop && Math.abs(dy) <= touchSlop) {
                    view.performClick();
                }
                return true;
            case MotionEvent.ACTION_CANCEL:
                if (!tracking) {
                    return false;
                }
                tracking = false;
                if (swiping) {
                    swiping = false;
                    view.setTranslationX(0f);
                }
                return true;
            default:
                return tracking;
        }
    }
}
