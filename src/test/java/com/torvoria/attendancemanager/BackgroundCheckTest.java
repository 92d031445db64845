/*
 * Robolectric tests of the periodic attendance check and of the alarms set again after boot. Each
 * test stores a signed-in user through signIn, fires an alarm or broadcast, and idles the main
 * looper so the receiver runs. runCheck then runs the started AttendanceCheckerIntentService by
 * hand, because Robolectric only records started services. Results are read from the user's tables
 * with row and from the AlarmManager shadow with alarms.
 */
package com.torvoria.attendancemanager;

import static com.torvoria.attendancemanager.TestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

import standin.PortalServer;

/** The background check (alarm, receiver, service) and the alarms set again at boot. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundCheckTest {

    /**
     * Captured when the test instance is built, before any test body runs, so restoreZone puts
     * back the zone the run began with.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void homeAlarmStartsCheckThatPollsPortalAndWritesToday() throws Exception {
        HomeTest.localHour(10);
        PortalServer portal = TestSupport.portal();
        portal.addUser("noor", "pw");
        portal.clockIn("noor", "8:42");
        signIn("noor", "C1", false).putString("password", "pw").commit();
        TestSupport.startDrawer();
        // The map key is the receiver's class name without its package. The interval 30 * 60000 is
        // thirty minutes in milliseconds.
        ScheduledAlarm check = alarms().get("MyStartServiceReceiver");
        assertEquals(30 * 60000, check.interval);
        // Sending the PendingIntent delivers the broadcast. Idling lets MyStartServiceReceiver
        // start the service, which runCheck then executes.
        check.operation.send();
        ShadowLooper.idleMainLooper();
        runCheck();

        // Tables are named user plus company code plus suffix, here noorC1. Dividing by 60000
        // compares whole minutes, so seconds and milliseconds in the stored time do not matter.
        long[] row = row("SELECT in_time, expect_time, out_time, late_time FROM noorC1_DaysAttend");
        assertEquals(today(8, 42) / 60000, row[0] / 60000);
        assertEquals(today(15, 45), row[1]);
        assertEquals(today(0, 0) / 60000, row[2] / 60000);
        assertEquals(12, row[3]);
        assertEquals(today(8, 42) / 60000, prefs.getLong("attend", 0) / 60000);
        // The alarm keyed NotificationReceiver8 carries the formatted arrival time in its "time"
        // extra.
        Intent received = shadowOf(alarms().get("NotificationReceiver8").operation).getSavedIntent();
        assertEquals("8:42 AM", received.getStringExtra("time"));
    }

    @Test
    public void checkSchedulesRemindersOfAWorkDay() {
        HomeTest.localHour(10);
        // The stored leave time of 9:00 lies before the expected leave of 18:45. The attend value
        // of 8:00 matches the late row inserted below.
        signIn("ali", "M0", true).putString("attendance_start_time", "11:30").putString("attendance_end_time", "12:30")
                .putString("leave_start_time", "18:45").putString("leave_end_time", "19:45").putString("work_alarm", "11:30")
                .putBoolean("need_alarm", true).putInt("late_warning", 1).putLong("attend", today(8, 0))
                .putLong("exp_leave", today(18, 45)).putLong("leave", today(9, 0)).commit();
        ContentValues late = new ContentValues();
        late.put("in_time", today(8, 0));
        late.put("late_time", 60);
        SQLiteDatabase db = TestSupport.db(app);
        db.insert("aliM0_DaysAttend", null, late);
        db.close();
        app.sendBroadcast(new Intent(app, MyStartServiceReceiver.class));
        ShadowLooper.idleMainLooper();
        runCheck();

        Map<String, ScheduledAlarm> alarms = alarms();
        // 11:25 and 18:40 are five minutes before the attendance start of 11:30 and the leave
        // start of 18:45. 18:45 and 11:30 match leave_start_time and work_alarm.
        assertEquals(today(11, 25), alarms.get("NotificationReceiver1").triggerAtTime);
        assertEquals(today(18, 40), alarms.get("NotificationReceiver2").triggerAtTime);
        assertEquals(today(18, 45), alarms.get("NotificationReceiver3").triggerAtTime);
        assertEquals(today(11, 30), alarms.get("NotificationReceiver7").triggerAtTime);
        assertTrue(alarms.containsKey("NotificationReceiver4"));
        long[] row = row("SELECT expect_time, early_late_time FROM aliM0_DaysAttend");
        assertEquals(today(18, 45), row[0]);
        // 585 is the number of minutes from the stored leave at 9:00 to the expected 18:45.
        assertEquals(585, row[1]);
    }

    @Test
    public void workDayEndingWithoutArrivalIsRecordedAsAbsence() {
        HomeTest.localHour(10);
        signIn("ali", "M0", true).putString("attendance_start_time", "6:00").putString("attendance_end_time", "7:00")
                .putString("leave_start_time", "8:00").putString("leave_end_time", "9:00").commit();
        app.sendBroadcast(new Intent(app, MyStartServiceReceiver.class));
        ShadowLooper.idleMainLooper();
        runCheck();
        // Expects exactly one absence row, dated today at midnight, with is_vacation 0.
        long[] row = row("SELECT date, is_vacation FROM aliM0_DaysAbsence");
        assertEquals(today(0, 0), row[0]);
        assertEquals(0, row[1]);
    }

    @Test
    public void bootSetsCheckLocationAndBackupAlarmsAgain() {
        HomeTest.localHour(10);
        signIn("ali", "M0", true).putBoolean("has_location", true).putBoolean("need_auto_backup", true)
                .putString("serves_check", "15").commit();
        // The broadcast names no component, so it reaches the receivers registered for
        // BOOT_COMPLETED.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Map<String, ScheduledAlarm> alarms = alarms();
        // The check interval follows serves_check "15", which is 15 minutes.
        assertEquals(15 * 60000, alarms.get("MyStartServiceReceiver").interval);
        // The location alarm is expected at 5:00 and the backup alarm at 22:00, both repeating
        // daily. Times are compared in whole minutes.
        assertEquals(today(5, 0) / 60000, alarms.get("LocationReceiver").triggerAtTime / 60000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get("LocationReceiver").interval);
        assertEquals(today(22, 0) / 60000, alarms.get("AutoBackupReceiver").triggerAtTime / 60000);
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.get("AutoBackupReceiver").interval);
    }

    @Test
    public void bootAfterBackupTimeSetsBackupFromTomorrow() {
        // At this hour today's 22:00 has passed, so the expected first trigger is a day later.
        HomeTest.localHour(23);
        signIn("ali", "M0", true).putBoolean("need_auto_backup", true).commit();
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        ScheduledAlarm backup = alarms().get("AutoBackupReceiver");
        assertEquals((today(22, 0) + AlarmManager.INTERVAL_DAY) / 60000, backup.triggerAtTime / 60000);
        assertEquals(AlarmManager.INTERVAL_DAY, backup.interval);
    }

    /** A signed-in user working every day, with today's times unset as after sign-in; commit to store. */
    private SharedPreferences.Editor signIn(String user, String company, boolean manual) {
        TestSupport.signIn(app, user, company, manual);
        // Listing all seven days makes any test day a work day. Today's midnight in attend,
        // exp_leave and leave is what the check treats as not yet set.
        return prefs.edit().putString("work_days", "Sun|Mon|Tue|Wed|Thu|Fri|Sat").putLong("attend", today(0, 0))
                .putLong("exp_leave", today(0, 0)).putLong("leave", today(0, 0));
    }

    /** Runs the check service as started by the receiver (the last start of it). */
    private void runCheck() {
        Intent intent = null;
        // Drains the whole started-service queue and keeps the last AttendanceCheckerIntentService
        // intent. Other services in the queue are skipped.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            intent = started.getComponent().getClassName().equals(AttendanceCheckerIntentService.class.getName()) ? started : intent;
        }
        // handleIntent runs the service's work on the test thread, so its writes are done when
        // this returns.
        Robolectric.buildIntentService(AttendanceCheckerIntentService.class, intent).create().handleIntent();
    }

    /** The scheduled alarms by receiver class name, plus the notification key for NotificationReceiver. */
    private Map<String, ScheduledAlarm> alarms() {
        Map<String, ScheduledAlarm> map = new HashMap<String, ScheduledAlarm>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            // For a class in the app's package, getShortClassName starts with ".", which
            // substring(1) drops. A NotificationReceiver alarm whose "key" extra is 8 becomes
            // "NotificationReceiver8". Alarms with the same key overwrite each other in the map,
            // so only the last one is kept.
            map.put(intent.getComponent().getShortClassName().substring(1) + (intent.hasExtra("key") ? intent.getIntExtra("key", 0) : ""), alarm);
        }
        return map;
    }

    /** The only row of a query, its columns as numbers. */
    private long[] row(String sql) {
        SQLiteDatabase db = TestSupport.db(app);
        Cursor c = db.rawQuery(sql, null);
        // Requiring exactly one row makes a missing or duplicated record fail here. Boolean
        // columns read back as 0 or 1.
        assertEquals(1, c.getCount());
        c.moveToFirst();
        long[] row = new long[c.getColumnCount()];
        for (int i = 0; i < row.length; i++) {
            row[i] = c.getLong(i);
        }
        db.close();
        return row;
    }
}
