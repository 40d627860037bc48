/*
 * Declares two a methods: one takes an event and returns a boolean, the other takes a view plus
 * the event.
 */
package com.appboy.ui.slideups;

import android.view.View;

public interface h {
  boolean a(Object slideUpEvent);

  void a(View slideUpEventView, Object slideUpEvent);
}
