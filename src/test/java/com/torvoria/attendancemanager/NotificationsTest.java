/*
 * Drives the reminder broadcasts that NotificationReceiver handles and the button taps that start
 * NotifyService, then checks what is posted, cancelled, rescheduled and written to preferences and
 * the database. The ping helper sends an ACTION_PING broadcast for a key, drains the main looper
 * and returns the notification posted under that key as its id. The press helper fires a button's
 * PendingIntent, captures the service start it causes and runs that intent through a built
 * IntentService, so the service's effects are complete when it returns. The tests share the app's
 * default preferences and the notification manager, and the default time zone is put back after
 * each test.
 */
package com.torvoria.attendancemanager;

import static com.torvoria.attendancemanager.TestSupport.today;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowLooper;

import java.util.TimeZone;

/** Reminders posted by NotificationReceiver and their buttons, handled by NotifyService. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);
    /**
     * The default zone as it was when the test instance was built, which restoreZone reinstates
     * after each test.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void eachReminderIsPostedWithSnoozeAndDismissWhenItsPreferenceIsOn() {
        // Keys 5 and 6 are left out because their first button is change or delete rather than
        // snooze; the third test checks them.
        int[] keys = {1, 2, 3, 4, 7, 8, 9};
        int[] titles = {R.string.attend_notfi_title, R.string.leave_notfi_title, R.string.early_leave_notfi_title,
                R.string.late_time_notfi_title, R.string.work_alarm_title, R.string.got_attend_notfi_title,
                R.string.got_leave_notfi_title};
        // need_alarm is not yet set, so key 7 posts nothing until that preference is turned on on
        // the next line.
        assertNull(ping(7));
        prefs.edit().putBoolean("need_alarm", true).commit();
        for (int i = 0; i < keys.length; i++) {
            Notification n = ping(keys[i]);
            // Only keys 8 and 9 exceed 7, so only they get the time extra that ping adds; for
            // example, key 8 expects the got-attend title followed by " 8:05 AM".
            String title = app.getString(titles[i]) + (keys[i] > 7 ? " 8:05 AM" : "");
            assertEquals(title, n.extras.getString(Notification.EXTRA_TITLE));
            // The order matters: actions[0] must be snooze and actions[1] dismiss, which the
            // second test relies on when it presses them.
            assertEquals(2, n.actions.length);
            assertEquals(app.getString(R.string.snooze), n.actions[0].title.toString());
            assertEquals(app.getString(R.string.dismiss), n.actions[1].title.toString());
        }
        // Clearing every notification first means the final null for key 1 comes from
        // need_notifications being off, not from a leftover post.
        notifications.cancelAll();
        prefs.edit().putBoolean("need_notifications", false).commit();
        assertNull(ping(1));
    }

    @Test
    public void dismissCancelsAndSnoozePostsAgainFiveMinutesLater() throws Exception {
        // actions[1] is dismiss, so handling it must cancel notification 3 and leave nothing under
        // that id.
        press(ping(3).actions[1].actionIntent);
        assertNull(shadowOf(notifications).getNotification(3));

        // Read before the snooze tap, so the alarm can be compared with now plus 300000 ms (five
        // minutes), allowing 5000 ms for the time the test takes.
        long now = System.currentTimeMillis();
        press(ping(4).actions[0].actionIntent);
        assertNull(shadowOf(notifications).getNotification(4));
        ScheduledAlarm alarm = shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm();
        assertEquals(now + 300000, alarm.getTriggerAtMs(), 5000);
        // Sending the alarm's operation and idling the main looper makes the receiver post key 4
        // again with its original title.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();
        assertEquals(app.getString(R.string.late_time_notfi_title),
                shadowOf(notifications).getNotification(4).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void changeSetsTodaysArrivalToNowAndDeleteClearsTheLeave() throws Exception {
        // local time about noon, inside a 11:00-11:30 arrival and 18:00-20:00 leave window
        TestSupport.atNoon();
        TestSupport.signIn(app, "ali", "1", true);
        // Times are stored as hour:minute strings, so "11:0" is 11:00. The stored arrival of 11:10
        // matches the seeded row's in_time.
        prefs.edit().putBoolean("need_auto_attend", true).putBoolean("mIsPremium", true)
                .putString("attendance_start_time", "11:0").putString("attendance_end_time", "11:30")
                .putString("leave_start_time", "18:0").putString("leave_end_time", "20:0")
                .putLong("attend", today(11, 10)).commit();
        ContentValues day = new ContentValues();
        day.put("in_time", today(11, 10));
        day.put("out_time", today(19, 0));
        day.put("expect_time", today(18, 10));
        day.put("early_late_time", 0);
        day.put("late_time", 0);
        // The signed-in user's tables are prefixed with the user name and the second sign-in
        // argument, ali1_ here. The row describes today with arrival 11:10, expected leave 18:10
        // and actual leave 19:00.
        TestSupport.db(app).insert("ali1_DaysAttend", null, day);

        // Key 5 is the arrival reminder, whose first button is change; key 6 below is the leave
        // reminder, whose first button is delete.
        Notification entered = ping(5);
        assertEquals(app.getString(R.string.change), entered.actions[0].title.toString());
        press(entered.actions[0].actionIntent);
        long arrival = prefs.getLong("attend", 0);
        // The new arrival is truncated to whole minutes, divisible by 60000, and lies within two
        // minutes of the current time.
        assertEquals(0, arrival % 60000);
        assertTrue(Math.abs(System.currentTimeMillis() - arrival) < 120000);
        Cursor c = TestSupport.db(app).rawQuery("SELECT in_time, expect_time, late_time FROM ali1_DaysAttend", null);
        c.moveToFirst();
        assertEquals(arrival, c.getLong(0));
        // Expected leave keeps the seven-hour gap the seeded row had (11:10 to 18:10), so an
        // arrival at 12:00 gives 19:00.
        assertEquals(arrival + 7 * 3600000L, c.getLong(1));
        // Late minutes are counted from the end of the arrival window, 11:30; an arrival at 12:00
        // gives (12:00 − 11:30) / 60000 = 30.
        assertEquals((arrival - today(11, 30)) / 60000, c.getInt(2));
        c.close();

        Notification left = ping(6);
        assertEquals(app.getString(R.string.delete), left.actions[0].title.toString());
        press(left.actions[0].actionIntent);
        // Delete resets both the stored leave and the row's out_time to today's midnight, today(0,
        // 0), and zeroes early_late_time.
        assertEquals(today(0, 0), prefs.getLong("leave", 0));
        c = TestSupport.db(app).rawQuery("SELECT out_time, early_late_time FROM ali1_DaysAttend", null);
        c.moveToFirst();
        assertEquals(today(0, 0), c.getLong(0));
        assertEquals(0, c.getInt(1));
        c.close();
    }

    /** Sends the broadcast the checker's alarms send and returns the notification posted for it. */
    private Notification ping(int key) {
        // The notification id equals the key, which is why the lookup at the end uses key.
        Intent ping = new Intent(app, NotificationReceiver.class).setAction("ACTION_PING").putExtra("key", key);
        if (key > 7) {
            ping.putExtra("time", "8:05 AM");
        }
        app.sendBroadcast(ping);
        // The receiver runs on the main looper, so the looper must be drained before the
        // notification manager is read.
        ShadowLooper.idleMainLooper();
        return shadowOf(notifications).getNotification(key);
    }

    /** Taps a notification button and runs the NotifyService start it makes. */
    private void press(PendingIntent button) throws Exception {
        // Clearing earlier starts makes getNextStartedService return the start made by this tap.
        shadowOf(app).clearStartedServices();
        button.send();
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(NotifyService.class.getName(), start.getComponent().getClassName());
        // The service's intent handler is called directly on the test thread, so its preference
        // and database writes are done before press returns.
        Robolectric.buildIntentService(NotifyService.class, start).create().handleIntent();
    }
}
