/*
 * Schedules the app's alarms from the saved preferences whenever its broadcast arrives. Each call
 * sets an inexact repeating alarm to MyStartServiceReceiver every serves_check minutes. It adds a
 * daily wake-up alarm to LocationReceiver when the user is logged in with location notifications
 * on. It adds a daily wake-up alarm to AutoBackupReceiver when the user is logged in with auto
 * backup on. Each alarm uses a PendingIntent for a fixed target, so running onReceive again
 * replaces those alarms rather than adding more.
 */
package com.torvoria.attendancemanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

public class AttendanceCheckerReceiver extends BroadcastReceiver {
    public AttendanceCheckerReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);


        String serves_check = prefs.getString("serves_check", "30");
        boolean logged = prefs.getBoolean("logged_in", false);
        boolean has_location = prefs.getBoolean("has_location", false);
        boolean need_not = prefs.getBoolean("need_loc_notifications", true);

        String att_start_time = prefs.getString("attendance_start_time", "7:30");

        // Only the hour of "H:MM" is used, so the default "7:30" gives 7 and the check below
        // starts at 5:00 today. An hour below 2 goes negative, which the lenient Calendar rolls
        // into the previous day; for example, 1 becomes 23:00 yesterday.
        int att_hour = Integer.parseInt(att_start_time.split(":")[0]);

        // Location check starts two hours before attendance start
        Calendar startTime = Calendar.getInstance();
        startTime.set(Calendar.HOUR_OF_DAY, att_hour-2);
        startTime.set(Calendar.MINUTE, 0);


        Calendar updateTime = Calendar.getInstance();
        // Converts minutes to milliseconds in int arithmetic, so the default 30 gives 1800000 ms.
        long delay = 1000 * 60 * Integer.parseInt(serves_check);

        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, MyStartServiceReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        // The first service run comes about 60 seconds after this broadcast, then roughly every
        // delay.
        updateTime.add(Calendar.SECOND, 60);
        am.setInexactRepeating(AlarmManager.RTC, updateTime.getTimeInMillis(),delay,pi);

        if (logged && has_location && need_not) {
            AlarmManager am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent i2 = new Intent(context, LocationReceiver.class);
            PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, i2, PendingIntent.FLAG_UPDATE_CURRENT);
            // If the start time today has already passed, AlarmManager fires the first alarm at
            // once and then repeats daily.
            am2.setRepeating(AlarmManager.RTC_WAKEUP, startTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi2);
        }

        if (logged && prefs.getBoolean("need_auto_backup", false)){

            String time = prefs.getString("auto_backup_time", "22:00");
            int hour = Integer.parseInt(time.split(":")[0]);
            int minutes = Integer.parseInt(time.split(":")[1]);

            // Only hour and minute are set, so seconds and milliseconds keep their current values.
            Calendar backupTime = Calendar.getInstance();
            backupTime.set(Calendar.HOUR_OF_DAY , hour);
            backupTime.set(Calendar.MINUTE , minutes);


            Calendar now = Calendar.getInstance();
            // A broadcast arriving after today's backup time starts the daily alarm tomorrow.
            if (now.getTimeInMillis() > backupTime.getTimeInMillis()) {
                backupTime.add(Calendar.DAY_OF_MONTH, 1);
            }
            if (now.getTimeInMillis() <= backupTime.getTimeInMillis()) {
                AlarmManager am2 = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                Intent i2 = new Intent(context, AutoBackupReceiver.class);
                PendingIntent pi2 = PendingIntent.getBroadcast(context, 0, i2, PendingIntent.FLAG_UPDATE_CURRENT);
                am2.setRepeating(AlarmManager.RTC_WAKEUP, backupTime.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi2);
                Log.d("test_backup", "Auto Backup set");
            }
        }


    }
}
