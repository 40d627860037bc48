/*
 * Dialog button handler that only dismisses the dialog, keeping a reference to the task that
 * showed it.
 */
package com.pridatra.agatha.tasks;

import android.content.DialogInterface;

@SuppressWarnings({"ALL"})
class DismissClickListener implements DialogInterface.OnClickListener {
    final ApkUpgradeTask task;

    DismissClickListener(ApkUpgradeTask task) {
        this.task = task;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        dialogInterface.dismiss();
    }
}
