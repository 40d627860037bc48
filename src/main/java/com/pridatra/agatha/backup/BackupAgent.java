/*
 * Backs up one shared-preferences file through the platform's key-value backup. onCreate registers
 * a preferences helper under a key, and onBackup lets the helper base class write the data before
 * logging. forceBackup only tells BackupManager that this package's data changed, so the system
 * schedules a backup later.
 */
package com.pridatra.agatha.backup;

import android.app.backup.BackupAgentHelper;
import android.app.backup.BackupDataOutput;
import android.app.backup.BackupManager;
import android.app.backup.SharedPreferencesBackupHelper;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.IOException;

public class BackupAgent extends BackupAgentHelper {

    /**
     * Preferences file name as given to SharedPreferencesBackupHelper, without an extension.
     */
    private static final String AGATHA_PREFERENCES_FILE = "com.pridatra.common.session.preferences";
    private static final String FILES_BACKUP_KEY        = "com.pridatra.agatha.session.preferences.backup.key";


    @Override
    public void onCreate() {

        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, AGATHA_PREFERENCES_FILE);
        // The key prefixes this helper's entities in the backup data, so restore routes them back
        // to it.
        addHelper(FILES_BACKUP_KEY, helper);

    }

    @Override
    public void onBackup(
            ParcelFileDescriptor oldState,
            BackupDataOutput data,
            ParcelFileDescriptor newState) throws IOException {

        super.onBackup(oldState,
                       data,
                       newState);

        Log.e("DW-BackupAgent", "Performing backup");
        // Add any custom file manipulation here

    }

    public void forceRestore() {

        // Add any custom file restoration here

    }

    public static void forceBackup() {

        // Static call taking a package name; it schedules a backup rather than running one.
        BackupManager.dataChanged("com.pridatra.agatha");

    }

}
