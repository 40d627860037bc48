/*
 * Touch handling that tells an optional j callback when a press starts and when it ends. It then
 * returns whatever the superclass onTouch returns for the same event.
 */
package com.appboy.ui.slideups;

import android.view.MotionEvent;
import android.view.View;

public class i extends g {
  private j pressCallback;

  public i(View view, Object event, h handler) {
    super(view, event, handler);
  }

  public void a(j callback) {
    this.pressCallback = callback;
  }

  @Override public boolean onTouch(View view, MotionEvent motionEvent) {
    switch (motionEvent.getAction()) {
      case MotionEvent.ACTION_DOWN:
        if (pressCallback != null) {
          pressCallback.a();
        }
        break;
      case MotionEvent.ACTION_UP:
      // Cancel counts as a press end, so b still runs when a gesture is aborted.
      case MotionEvent.ACTION_CANCEL:
        if (pressCallback != null) {
          pressCallback.b();
        }
        break;
    }
    return super.onTouch(view, motionEvent);
  }
}
