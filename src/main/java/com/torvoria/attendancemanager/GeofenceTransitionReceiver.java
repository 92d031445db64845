/*
 * Maps the event's transition to key 5 for enter or 6 for exit and ignores any other transition,
 * such as dwell. When manual, need_auto_attend and mIsPremium are all set, it writes last_check,
 * attend and leave to the default preferences and starts AttendanceCheckerIntentService. In every
 * handled case it then broadcasts ACTION_PING with the key to NotificationReceiver.
 */
package com.torvoria.attendancemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.util.Calendar;

/**
 * Turns a work location transition into NotificationReceiver's key 5 (entered) or 6 (left). In
 * auto mode it first records today's arrival (when none is recorded yet) or the leave.
 */
public class GeofenceTransitionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        int transition = GeofencingEvent.fromIntent(intent).getGeofenceTransition();
        int key;
        if (transition == Geofence.GEOFENCE_TRANSITION_ENTER)
            key = 5;
        else if (transition == Geofence.GEOFENCE_TRANSITION_EXIT)
            key = 6;
        else
            return;

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Seconds and milliseconds are zeroed so stored times fall on a whole minute.
        Calendar now = Calendar.getInstance();
        now.set(Calendar.SECOND, 0);
        now.set(Calendar.MILLISECOND, 0);
        Calendar attend = Calendar.getInstance();
        attend.setTimeInMillis(prefs.getLong("attend", 0));
        // An attend value from another calendar day counts as no arrival yet, and so does one
        // whose hour is 0. With nothing stored, the default of 0 millis falls in a long-past year
        // and also counts.
        boolean noAttendToday = attend.get(Calendar.YEAR) != now.get(Calendar.YEAR)
                || attend.get(Calendar.DAY_OF_YEAR) != now.get(Calendar.DAY_OF_YEAR)
                || attend.get(Calendar.HOUR_OF_DAY) == 0;

        if (prefs.getBoolean("manual", false) && prefs.getBoolean("need_auto_attend", false)
                && prefs.getBoolean("mIsPremium", false) && (key == 6 || noAttendToday)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("last_check", System.currentTimeMillis());
            // An entry stores attend as now and leave as 00:00 of the same day; for example,
            // entering at 08:42 stores 08:42 and 00:00. An exit only overwrites leave, even when
            // no arrival is recorded.
            if (key == 5) {
                Calendar midnight = (Calendar) now.clone();
                midnight.set(Calendar.HOUR_OF_DAY, 0);
                midnight.set(Calendar.MINUTE, 0);
                editor.putLong("attend", now.getTimeInMillis());
                editor.putLong("leave", midnight.getTimeInMillis());
            } else {
                editor.putLong("leave", now.getTimeInMillis());
            }
            editor.commit();

            Intent checker = new Intent(context, AttendanceCheckerIntentService.class);
            checker.putExtra("Activity", true);
            context.startService(checker);
        }

        Intent ping = new Intent(context, NotificationReceiver.class);
        ping.setAction("ACTION_PING");
        ping.putExtra("key", key);
        context.sendBroadcast(ping);
    }
}
