/*
 * Drives the preference screen under Robolectric and checks what it shows, what it stores and what
 * leaving it does. Tests sign a user in through TestSupport and write rows straight into that
 * user's _Setting and _DaysAttend tables. They then open the screen, tap preferences by key or
 * title, and answer their dialogs through the helpers at the bottom. Pausing the screen is what
 * applies changes: it rebuilds periods on a background thread behind a progress dialog, sets
 * alarms and starts the checker service. So tests pause and stop the controller before reading the
 * database or the shadows.
 */
package com.torvoria.attendancemanager;

import static com.torvoria.attendancemanager.TestSupport.at;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.FileOutputStream;
import java.util.TimeZone;

/** The preference screen, its time, seek bar and About preferences, the periods list, and leaving it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /**
     * JUnit builds a new instance for each test, so these are read fresh every time; prefs is the
     * default store the screen itself writes to.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    /**
     * Captured before the test body runs, so restoreZone can undo TestSupport.atNoon, which
     * replaces the JVM-wide default zone.
     */
    private final TimeZone zone = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    /**
     * NATIVE graphics mode makes decor.draw produce real pixels for the image saved to
     * target/settings.png.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void menusAndDrawerOpenSettingsWithDefaultsAndPremiumGates() throws Exception {
        TestSupport.signIn(app, "ali", "1", true);
        AttendanceDrawer drawer = TestSupport.startDrawer();
        // HOME through STATISTICS are drawer items 0 to 4; each of those screens must offer the
        // settings menu item and start SettingsActivity from it.
        for (int screen = TestSupport.HOME; screen <= TestSupport.STATISTICS; screen++) {
            TestSupport.pick(drawer, screen);
            shadowOf(drawer).clickMenuItem(R.id.action_settings);
            assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
        TestSupport.pick(drawer, TestSupport.SETTINGS);
        // Built from the intent the Settings drawer item started, so the screen opens exactly as
        // the drawer launches it.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        Preference start = settings.findPreference("attendance_start_time");
        assertEquals("Arrival window start", start.getTitle());
        assertEquals("7:30 AM", start.getSummary());
        assertEquals("3:45 PM", settings.findPreference("leave_end_time").getSummary());
        // With nothing stored yet, these are the defaults the screen fills in: serves_check is
        // kept as a string, late_warning and location_radius as ints.
        assertEquals("30", prefs.getString("serves_check", null));
        assertEquals(8, prefs.getInt("late_warning", 0));
        assertEquals(100, prefs.getInt("location_radius", 0));
        assertTrue(prefs.getBoolean("need_notifications", false));
        // Without mIsPremium the merge and auto-backup options are disabled, and the two notice
        // preferences are enabled in their place.
        assertFalse(settings.findPreference("local_merge").isEnabled());
        assertFalse(settings.findPreference("need_auto_backup").isEnabled());
        assertTrue(settings.findPreference("backup_notice").isEnabled());
        assertTrue(settings.findPreference("auto_notice").isEnabled());
        View decor = settings.getWindow().getDecorView();
        // The bitmap takes the decor view's laid-out size; the image is only written to a file and
        // nothing is asserted on it.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/settings.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // commit writes synchronously, so the activity built next already sees the premium flag
        // and every enabled state checked above flips.
        prefs.edit().putBoolean("mIsPremium", true).commit();
        settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertTrue(settings.findPreference("local_merge").isEnabled());
        assertTrue(settings.findPreference("need_auto_backup").isEnabled());
        assertTrue(((PreferenceGroup) settings.findPreference("cloud_backup_cat")).getPreference(0).isEnabled());
        assertFalse(settings.findPreference("backup_notice").isEnabled());
        assertFalse(settings.findPreference("auto_notice").isEnabled());
    }

    @Test
    public void newTimeStartsPeriodAndRecomputesItsDays() throws Exception {
        TestSupport.signIn(app, "ali", "1", true);
        SQLiteDatabase db = TestSupport.db(app);
        // One period from 1970 to 2200 with a 3 h zone offset, so both attendance days fall inside
        // it before the edit.
        db.insert("ali1_Setting", null, TestSupport.period(at(1970, 1, 1, 0, 0), at(2200, 1, 1, 0, 0), "7:30", "8:30", "14:45", "15:45", 3 * 3600000));
        long before = day(db, at(2024, 2, 26, 8, 50), at(2024, 2, 26, 15, 0));
        long inside = day(db, at(2024, 3, 4, 8, 50), at(2024, 3, 4, 15, 0));
        db.close();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity settings = controller.get();
        ((EditTextPreference) settings.findPreference("time_sitting_date")).setText("2024.03.01");
        pickTime(settings, "attendance_start_time", 8, 0);
        pickTime(settings, "attendance_end_time", 9, 0);
        // Times are stored as hour and minute with no zero padding, so 9:00 becomes "9:0".
        assertEquals("9:0", prefs.getString("attendance_end_time", null));
        // Pausing runs the period rebuild on another thread; awaitProgress waits for its dialog to
        // close before the database is read.
        controller.pause();
        assertFalse(awaitProgress().isShowing());
        controller.stop();

        Cursor c = TestSupport.db(app).rawQuery("SELECT start_period, end_period, in_start_time, in_end_time FROM ali1_Setting ORDER BY _id", null);
        // The edit splits the single period in two rather than overwriting it.
        assertEquals(2, c.getCount());
        c.moveToFirst();
        // The old period now ends at 23:59 on the day before the new start date, the last day of
        // February 2024.
        assertEquals(at(2024, 2, 29, 23, 59), c.getLong(1));
        c.moveToNext();
        assertEquals(at(2024, 3, 1, 0, 0), c.getLong(0));
        assertEquals(at(2200, 1, 1, 0, 0), c.getLong(1));
        // Only the new period carries the picked 8:00 to 9:00 arrival window.
        assertEquals("8:0 9:0", c.getString(2) + " " + c.getString(3));
        c.close();
        // inside the new period 8:50 is on time against 9:00 and expected out at 8:50 + 6:45
        assertDay(before, at(2024, 2, 26, 15, 45), 20, 45);
        // Leaving at 15:00 against the new 15:35 expectation gives 35 early minutes and 0 late.
        assertDay(inside, at(2024, 3, 4, 15, 35), 0, 35);
    }

    @Test
    public void leavingSignedInSetsAlarmsStartsCheckerAndResetsLateNotify() {
        TestSupport.atNoon(); // the backup alarm is set only before today's backup time
        TestSupport.signIn(app, "ali", "1", true);
        // serves_check becomes the checker alarm's interval in minutes; late_notify is set
        // non-zero so its reset can be seen.
        prefs.edit().putString("serves_check", "15").putBoolean("need_auto_backup", true)
                .putLong("late_notify", 1234L).commit();
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SeekBar bar = openSeekBar(controller.get(), "late_warning");
        // The warning bar is offset by one: progress 9 shows and stores 10 h.
        bar.setProgress(9);
        assertEquals("10 h", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.text_progress)).getText().toString());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Leaving through pause and stop is what saves, schedules the alarms and starts the
        // service checked below.
        controller.pause().stop();

        assertEquals(10, prefs.getInt("late_warning", 0));
        assertEquals(0L, prefs.getLong("late_notify", -1));
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ScheduledAlarm check = alarmFor(alarms, MyStartServiceReceiver.class);
        // 15 minutes from serves_check, times 60000 ms.
        assertEquals(15 * 60000L, check.getIntervalMs());
        ScheduledAlarm backup = alarmFor(alarms, AutoBackupReceiver.class);
        // Compared in whole minutes, so seconds and milliseconds in the trigger time are ignored.
        assertEquals(TestSupport.today(22, 0) / 60000, backup.getTriggerAtMs() / 60000);
        assertEquals(24 * 3600000L, backup.getIntervalMs());
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AttendanceCheckerIntentService.class.getName(), service.getComponent().getClassName());
        // The checker is started with the Activity extra set to true.
        assertTrue(service.getBooleanExtra("Activity", false));
    }

    @Test
    public void timeChangedAfterLogoutDoesNotCrashAndReturnsToDrawer() throws Exception {
        TestSupport.signIn(app, "ali", "1", true);
        // as MainActivity's logout leaves the preferences; the user's tables stay
        prefs.edit().putString("username", "U").putString("company_code", "NO").putBoolean("logged_in", false).commit();
        // An array so the anonymous handler can store the throwable; an exception on the rebuild
        // thread lands here instead of ending the run.
        final Throwable[] crash = new Throwable[1];
        // Saved and put back in the finally block so later tests keep the original handler.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            public void uncaughtException(Thread thread, Throwable e) {
                crash[0] = e;
            }
        });
        Dialog progress;
        try {
            ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
            // Changing the leave end time makes pausing rebuild periods even though the user is
            // signed out.
            pickTime(controller.get(), "leave_end_time", 16, 0);
            controller.pause();
            progress = awaitProgress();
            controller.stop();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
        // The rebuild still closes its dialog, and the screen starts a fresh drawer task instead
        // of the checker service.
        assertFalse(progress.isShowing());
        Intent drawer = shadowOf(app).getNextStartedActivity();
        assertEquals(AttendanceDrawer.class.getName(), drawer.getComponent().getClassName());
        assertTrue((drawer.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void historyListsEachPeriod() {
        TestSupport.signIn(app, "ali", "1", true);
        SQLiteDatabase db = TestSupport.db(app);
        // Two back-to-back periods: the first ends the minute before 2024.03.01, the second moves
        // the arrival window end to 9:00.
        db.insert("ali1_Setting", null, TestSupport.period(at(1970, 1, 1, 0, 0), at(2024, 2, 29, 23, 59), "7:30", "8:30", "14:45", "15:45", 3 * 3600000));
        db.insert("ali1_Setting", null, TestSupport.period(at(2024, 3, 1, 0, 0), at(2200, 1, 1, 0, 0), "7:30", "9:0", "14:45", "15:45", 3 * 3600000));
        db.close();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The history preference has no key to match, so it is found by its title from the string
        // resource.
        tap(settings, app.getString(R.string.title_time_sitting_history));
        PeriodsList periods = Robolectric.buildActivity(PeriodsList.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        ListView list = periods.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Row 1 is the period starting 2024.03.01; times show zero-padded with AM/PM and the 3 h
        // offset as "Time zone: 3:00".
        View row = list.getAdapter().getView(1, null, list);
        assertEquals("Starts: Fri, 1 Mar 2024\nEnds: Wed, 1 Jan 2200",
                ((TextView) row.findViewById(R.id.text1)).getText().toString());
        assertEquals("Arrival between 07:30 AM and 09:00 AM\nLeave between 02:45 PM and 03:45 PM\nTime zone: 3:00",
                ((TextView) row.findViewById(R.id.text2)).getText().toString());
    }

    @Test
    public void aboutShowsVersionAndOpensPage() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, "about");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("1.0", ((TextView) dialog.findViewById(R.id.app_ver)).getText().toString());
        // The positive button opens the page as an ACTION_VIEW intent.
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent page = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("https://profile.example/posts", page.getDataString());
    }

    @Test
    public void radiusPickedOnSeekBarIsStoredAsInt() {
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SeekBar bar = openSeekBar(settings, "location_radius");
        // The bar's progress is the radius minus 50: the default 100 shows as 50, and progress 200
        // is stored as 250.
        assertEquals(50, bar.getProgress());
        bar.setProgress(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(250, prefs.getInt("location_radius", 0));
        // Reopening maps the stored 250 back to progress 200.
        assertEquals(200, openSeekBar(settings, "location_radius").getProgress());
    }

    @Test
    public void historyAfterLogoutClosesWithoutCrash() {
        TestSupport.signIn(app, "ali", "1", true);
        // as MainActivity's logout leaves the preferences
        prefs.edit().putString("username", "U").putString("company_code", "NO").putBoolean("logged_in", false).commit();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        tap(settings, app.getString(R.string.title_time_sitting_history));
        PeriodsList periods = Robolectric.buildActivity(PeriodsList.class,
                shadowOf(settings).getNextStartedActivity()).setup().get();
        // With the user signed out, the periods list finishes during setup.
        assertTrue(periods.isFinishing());
    }

    /** Taps the preference with this key or title in the screen's list. */
    private static void tap(SettingsActivity settings, String keyOrTitle) {
        // Walks the adapter's items and compares each key and title as text; the first match is
        // tapped.
        ListView list = settings.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Preference p = (Preference) list.getAdapter().getItem(i);
            if (keyOrTitle.equals(p.getKey()) || keyOrTitle.equals(String.valueOf(p.getTitle()))) {
                // performItemClick accepts a null view; idling the main looper lets work queued by
                // the click run before the caller inspects dialogs or started activities.
                list.performItemClick(null, i, i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Fails the test rather than silently tapping nothing.
        throw new AssertionError("no preference " + keyOrTitle);
    }

    /**
     * Opens the time preference's dialog, sets hour and minute on its picker and confirms with the
     * positive button.
     */
    private static void pickTime(SettingsActivity settings, String key, int hour, int minute) {
        tap(settings, key);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The picker is found by searching the dialog's view tree for its type, not by an id.
        TimePicker picker = find(dialog.getWindow().getDecorView(), TimePicker.class);
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Opens the preference's dialog and returns its bar, looked up by R.id.seek_bar in the latest
     * dialog.
     */
    private static SeekBar openSeekBar(SettingsActivity settings, String key) {
        tap(settings, key);
        return (SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.seek_bar);
    }

    /**
     * Depth-first search, root first, returning the first view of the type, or null when none
     * matches.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Waits up to 5 s for the rebuild thread started in onPause to dismiss its progress dialog. */
    private static Dialog awaitProgress() throws InterruptedException {
        Dialog progress = ShadowDialog.getLatestDialog();
        // At most 100 rounds of 50 ms; each round idles the main looper so work the thread queued
        // there, such as the dismissal, runs. The dialog is returned even if still showing, so the
        // caller's assertion reports a timeout.
        for (int i = 0; i < 100 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return progress;
    }

    /**
     * Matches alarms by the component class of the intent saved in each PendingIntent; the first
     * match is returned.
     */
    private static ScheduledAlarm alarmFor(AlarmManager alarms, Class<?> receiver) {
        for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        throw new AssertionError("no alarm for " + receiver.getSimpleName());
    }


    /** An 8:50 arrival as stored against the 7:30-8:30 / 14:45-15:45 windows. */
    private static long day(SQLiteDatabase db, long in, long out) {
        // Worked: 15:45 minus 8:50 is 415 minutes, so expect_time is 15:45 that day; late 20 is
        // 8:50 against 8:30, and 45 is leaving at 15:00 against 15:45. Returns the new row id.
        ContentValues v = new ContentValues();
        v.put("in_time", in);
        v.put("out_time", out);
        v.put("expect_time", in + (15 * 60 + 45 - (8 * 60 + 50)) * 60000L);
        v.put("late_time", 20);
        v.put("early_late_time", 45);
        return db.insert("ali1_DaysAttend", null, v);
    }

    /**
     * Reads the expectation and the late and early minutes of one _DaysAttend row by its id.
     */
    private void assertDay(long id, long expect, int late, int early) {
        Cursor c = TestSupport.db(app).rawQuery("SELECT expect_time, late_time, early_late_time FROM ali1_DaysAttend WHERE _id = ?",
                new String[]{String.valueOf(id)});
        c.moveToFirst();
        assertEquals(expect, c.getLong(0));
        assertEquals(late, c.getInt(1));
        assertEquals(early, c.getInt(2));
        c.close();
    }
}
