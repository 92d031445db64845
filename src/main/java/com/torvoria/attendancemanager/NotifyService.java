/*
 * Handles the notification buttons built by NotificationReceiver. It removes the tapped
 * notification and then does one of three things: re-posts it five minutes later, records the
 * current minute as attendance, or records today's midnight as the leave time. Recording goes
 * through UpdatePreference, which saves the time to shared preferences. It then passes the
 * previous attend and expected-leave values to UpdateDatabase, which rewrites the matching
 * attendance row, and finally starts AttendanceCheckerIntentService. UpdateDatabase derives the
 * expected leave time and the late and early-leave minutes from the configured H:mm windows.
 */
package com.torvoria.attendancemanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.Calendar;

/**
 * As an IntentService, it handles intents one at a time on a worker thread. Preference and
 * database writes here therefore never overlap and never run on the UI thread.
 */
public class NotifyService extends IntentService {

    public static final String ACTION_DISMISS = "ACTION_DISMISS";
    public static final String ACTION_SNOOZE = "ACTION_SNOOZE";
    public static final String ACTION_SET = "ACTION_SET";
    public static final String ACTION_DELETE = "ACTION_DELETE";
    /**
     * Set on the snooze alarm's broadcast. NotificationReceiver only reads the key, not the
     * action.
     */
    public static final String ACTION_PING = "ACTION_PING";

    public NotifyService(String name) {
        super(name);
    }

    /**
     * The system needs this no-argument constructor to create the service from the manifest.
     */
    public NotifyService() {
        super("");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        String action = intent.getAction();

        Calendar mcalendar = Calendar.getInstance();

        // Snooze example: tapped at 10:00:00, the alarm fires at 10:05:00 (300000 ms later) and
        // rebuilds the notification for the same key.
        if (action.equals(ACTION_SNOOZE)) {
            mNotificationManager.cancel(intent.getIntExtra("key", 0));
            // snooze for five minutes
            notify(Calendar.getInstance().getTimeInMillis() + 300000L,
                    intent.getIntExtra("key", 0));
            Log.d("test_notify", "Snoozed");
        } else if (action.equals(ACTION_DISMISS)) {
            mNotificationManager.cancel(intent.getIntExtra("key", 0));
            Log.d("test_notify", "Canceled");
        } else if (action.equals(ACTION_SET)) {
            mNotificationManager.cancel(intent.getIntExtra("key", 0));
            // Zeroing the seconds and milliseconds stores an exact minute. The late-minute result
            // and the next row lookup by in_time then work from that whole-minute value.
            mcalendar.set(Calendar.SECOND, 0);
            mcalendar.set(Calendar.MILLISECOND, 0);

            UpdatePreference(mcalendar.getTimeInMillis(), 1);
            Log.d("test_notify", "Changed");
        } else if (action.equals(ACTION_DELETE)) {
            mNotificationManager.cancel(intent.getIntExtra("key", 0));

            // The leave time becomes today's midnight. UpdateDatabase treats hour 0 as "no early
            // leave", so the row gets 0 minutes.
            mcalendar.set(Calendar.HOUR_OF_DAY, 0);
            mcalendar.set(Calendar.MINUTE, 0);
            mcalendar.set(Calendar.SECOND, 0);
            mcalendar.set(Calendar.MILLISECOND, 0);

            UpdatePreference(mcalendar.getTimeInMillis(), 2);

            Log.d("test_notify", "Deleted");
        }
    }

    /**
     * Uses the key as request code, so snoozing the same key again replaces the pending alarm
     * instead of adding one. Only the key is carried, so a re-posted key 8 or 9 has no time to
     * show. RTC_WAKEUP wakes the device at that wall-clock time.
     */
    public void notify(Long time, int key) {
        AlarmManager mAlarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);
        Intent mIntent = new Intent(this, NotificationReceiver.class);
        mIntent.setAction(ACTION_PING);
        mIntent.putExtra("key", key);

        PendingIntent mPendingIntent = PendingIntent.getBroadcast(this, key, mIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mAlarmManager.set(AlarmManager.RTC_WAKEUP, time, mPendingIntent);

    }

    /**
     * Reads attend and exp_leave before committing, so UpdateDatabase receives the previous
     * values. It finds the row by the old in_time and measures early leave against the old
     * expected leave. Flag 1 writes "attend", flag 2 writes "leave".
     */
    public void UpdatePreference(long time, int Flag) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        Long attend = mPreferences.getLong("attend", 0);
        Long exp_leave = mPreferences.getLong("exp_leave", 0);

        Calendar mCalendar = Calendar.getInstance();

        SharedPreferences.Editor mPreferencesEditor = mPreferences.edit();

        // last_check is stamped with the current time on every update, whatever the flag.
        mPreferencesEditor.putLong("last_check", mCalendar.getTimeInMillis());

        if (Flag == 1)
            mPreferencesEditor.putLong("attend", time);
        else if (Flag == 2)
            mPreferencesEditor.putLong("leave", time);

        mPreferencesEditor.commit();

        UpdateDatabase(time, Flag, exp_leave, attend);

        // After the record changes, the attendance checker service is started with the "Activity"
        // extra set to true.
        Intent mIntent = new Intent(this, AttendanceCheckerIntentService.class);
        mIntent.putExtra("Activity", true);
        startService(mIntent);
    }

    /**
     * Rows live in a table named from username plus company code plus "_DaysAttend". Its defaults
     * are "U" and "NO", giving "UNO_DaysAttend". For flag 1 it fills in_time, expect_time and
     * late_time; for flag 2, out_time and early_late_time.
     */
    public void UpdateDatabase(long time, int flag, long exp_leave, long attend) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        String user = mPreferences.getString("username", "U");
        String CompanyCode = mPreferences.getString("company_code", "NO");

        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase mDb = mDbHelper.getReadableDatabase();

        String attendance_end_time = mPreferences.getString("attendance_end_time", "8:30");

        String mAttendance_Start_Time = mPreferences.getString("attendance_start_time", "7:30");
        String mLeave_End_Time = mPreferences.getString("leave_end_time", "15:45");
        String mLeave_Start_Time = mPreferences.getString("leave_start_time", "14:45");

        // Each setting must be "H:mm"; for example, "14:45" gives hour 14 and minute 45. A value
        // without a colon, or with non-numeric parts, throws here.
        int mAttendance_Start_Hour = Integer.parseInt(mAttendance_Start_Time.split(":")[0]);
        int mAttendance_Start_Min = Integer.parseInt(mAttendance_Start_Time.split(":")[1]);
        int mLeave_End_Hour = Integer.parseInt(mLeave_End_Time.split(":")[0]);
        int mLeave_End_Min = Integer.parseInt(mLeave_End_Time.split(":")[1]);
        int mAttendance_End_Hour = Integer.parseInt(attendance_end_time.split(":")[0]);
        int mAttendance_End_Min = Integer.parseInt(attendance_end_time.split(":")[1]);
        int mLeave_Start_Hour = Integer.parseInt(mLeave_Start_Time.split(":")[0]);
        int mLeave_Start_Min = Integer.parseInt(mLeave_Start_Time.split(":")[1]);


        Calendar Today = Calendar.getInstance();
        int todayYear = Today.get(Calendar.YEAR);
        int todayMonth = Today.get(Calendar.MONTH);
        int todayDay = Today.get(Calendar.DAY_OF_MONTH);
        // Today is reduced to midnight, but only its year, month and day are compared below.
        Today.clear();
        Today.set(todayYear, todayMonth, todayDay, 0, 0, 0);

        Calendar EventCal = Calendar.getInstance();
        EventCal.clear();
        EventCal.setTimeInMillis(time);

        ContentValues contentValues = new ContentValues();
        if (flag == 1) {  //Attendance updated


            Calendar InCal = Calendar.getInstance();
            InCal.clear();
            InCal.setTimeInMillis(time);

            Calendar attendance_start = Calendar.getInstance();
            attendance_start.clear();
            attendance_start.setTimeInMillis(time);
            attendance_start.set(Calendar.HOUR_OF_DAY, mAttendance_Start_Hour);
            attendance_start.set(Calendar.MINUTE, mAttendance_Start_Min);


            Calendar Leave_Start_Cal = Calendar.getInstance();
            Leave_Start_Cal.clear();
            Leave_Start_Cal.setTimeInMillis(time);
            Leave_Start_Cal.set(Calendar.HOUR_OF_DAY, mLeave_Start_Hour);
            Leave_Start_Cal.set(Calendar.MINUTE, mLeave_Start_Min);

            Calendar Leave_End_Cal = Calendar.getInstance();
            Leave_End_Cal.clear();
            Leave_End_Cal.setTimeInMillis(time);
            Leave_End_Cal.set(Calendar.HOUR_OF_DAY, mLeave_End_Hour);
            Leave_End_Cal.set(Calendar.MINUTE, mLeave_End_Min);


            // Expected leave is the arrival time plus the gap from attendance start to leave
            // start, kept inside the leave window on the arrival's date. With the defaults (7:30,
            // 14:45, 15:45), arriving at 8:00 gives 15:15. Arriving at 9:00 gives 16:15, which is
            // lowered to 15:45. Arriving at 7:00 gives 14:15, which is raised to 14:45.
            Long expected_leave_time = InCal.getTimeInMillis() +
                    (Leave_Start_Cal.getTimeInMillis() - attendance_start.getTimeInMillis());


            if (expected_leave_time < Leave_Start_Cal.getTimeInMillis())
                expected_leave_time = Leave_Start_Cal.getTimeInMillis();


            if (expected_leave_time > Leave_End_Cal.getTimeInMillis())
                expected_leave_time = Leave_End_Cal.getTimeInMillis();


            Calendar End_cal = (Calendar) InCal.clone();
            // The five-argument set changes the date, hour and minute only. Seconds and
            // milliseconds stay as in the arrival time.
            End_cal.set(InCal.get(Calendar.YEAR), InCal.get(Calendar.MONTH), InCal.get(Calendar.DAY_OF_MONTH),
                    Integer.parseInt(attendance_end_time.split(":")[0]), Integer.parseInt(attendance_end_time.split(":")[1]));

            // Minutes late past the attendance end, truncated. With an end of 8:30, arriving at
            // 8:47 gives 17, and any arrival at or before 8:30 gives 0.
            int late_time = (int) (InCal.getTimeInMillis() - End_cal.getTimeInMillis());
            if (late_time > 0)
                late_time = (late_time / 1000) / 60;
            else
                late_time = 0;

            contentValues.put("in_time", time);

            contentValues.put("expect_time", expected_leave_time);

            contentValues.put("late_time", late_time);

            // Preferences are rewritten only when the event falls on the current day. Only then
            // does it become the live attend, expected leave and late values.
            if (EventCal.get(Calendar.YEAR) == Today.get(Calendar.YEAR) && EventCal.get(Calendar.MONTH) == Today.get(Calendar.MONTH) &&
                    EventCal.get(Calendar.DAY_OF_MONTH) == Today.get(Calendar.DAY_OF_MONTH)) {

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putLong("attend", time);
                editor.putLong("exp_leave", expected_leave_time);
                editor.putInt("late", late_time);
                editor.commit();
            }
        } else if (flag == 2) { //Left updated
            Calendar OutCal = Calendar.getInstance();
            OutCal.setTimeInMillis(time);

            // Minutes left before the expected leave, truncated. With an expected leave of 15:15,
            // leaving at 14:55 gives 20. Leaving after it, or any time in hour 0 such as the
            // midnight written by Delete, gives 0.
            int early_leave_time = (int) (exp_leave - time);
            if (early_leave_time > 0 && !(OutCal.get(Calendar.HOUR_OF_DAY) == 0))
                early_leave_time = early_leave_time / (1000 * 60);
            else
                early_leave_time = 0;

            contentValues.put("out_time", time);

            contentValues.put("early_late_time", early_leave_time);

            if (EventCal.get(Calendar.YEAR) == Today.get(Calendar.YEAR) && EventCal.get(Calendar.MONTH) == Today.get(Calendar.MONTH) &&
                    EventCal.get(Calendar.DAY_OF_MONTH) == Today.get(Calendar.DAY_OF_MONTH)) {

                SharedPreferences.Editor editor = mPreferences.edit();
                editor.putLong("leave", time);
                editor.commit();
            }
        }

        // The argument is the previous attend time as a decimal string. With no wildcard in it,
        // only rows whose in_time has exactly that text are updated.
        String selection = "in_time LIKE ?";
        String[] selectionArgs = {String.valueOf(attend)};
        int count = mDb.update(user + CompanyCode + "_DaysAttend",
                contentValues, selection, selectionArgs);

        mDb.close();

        Log.d("test_notify", "Changed: " + count);
    }

}
