package com.torvoria.attendancemanager;

import android.annotation.TargetApi;
import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

/**
 * Backs up the two preference files named below under one key. Settings read through
 * getDefaultSharedPreferences are kept in a different file and are not included.
 */
@TargetApi(8)
public class AttendBackupAgentHelper extends BackupAgentHelper {

    // Names of the SharedPreferences files
    static final String PREFS_DISPLAY = "displayprefs";

    static final String PREFS_SCORES = "highscores";

    // A key to uniquely identify the set of backup data
    static final String MY_PREFS_BACKUP_KEY = "myprefs";

    @Override
    public void onCreate() {
        // Allocate a helper and add it to the backup agent
        SharedPreferencesBackupHelper helper = new SharedPreferencesBackupHelper(this, PREFS_DISPLAY, PREFS_SCORES);

        addHelper(MY_PREFS_BACKUP_KEY, helper);
    }
}
