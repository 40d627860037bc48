package com.appboy.ui.slideups;

// Notified when the view is pressed and when the press ends
interface j {
  /**
   * Called on ACTION_DOWN.
   */
  void a();

  /**
   * Called on ACTION_UP or ACTION_CANCEL.
   */
  void b();

}
