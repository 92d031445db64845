package com.torvoria.attendancemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

/**
 * Target of the daily backup alarm: copies the database to AttendanceKeeper/Auto without a
 * message, while need_auto_backup is set.
 */
public class AutoBackupReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("need_auto_backup", false)) {
            Intent backup = new Intent(context, ExportImportDB.class);
            backup.putExtra("method", "export");
            backup.putExtra("auto", true);
            backup.putExtra("msg", false);
            context.startService(backup);
        }
    }
}
