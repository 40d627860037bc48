/*
 * Callbacks a fence sync run uses to report its outcome.
 */
package com.pridatra.common.tracking;

public interface FenceSyncListener {
   public void onSyncSuccess();
   public void onSyncFailure();
}
