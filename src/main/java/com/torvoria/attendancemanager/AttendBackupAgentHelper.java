package com.torvoria.attendancemanager;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the default preference file, where the app keeps its settings, under one key.
 */
@TargetApi(8)
public class AttendBackupAgentHelper extends BackupAgentHelper {

    // Name of the default SharedPreferences file
    static final String PREFS_DISPLAY = "com.torvoria.attendancemanager_preferences";

    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "myprefs";

    @Override
    public void onCreate() {
        // Allocate a helper and add it to the backup agent
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS_DISPLAY);

        addHelper(MY_PREFS_BACKUP_KEY, helper);
    }
}
