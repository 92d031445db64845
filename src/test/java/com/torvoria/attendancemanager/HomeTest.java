/*
 * Exercises the home screen and the setup wizard under Robolectric: manual and portal sign-in
 * through the sign-in dialog, the wizard's time windows and work days, the per-second countdown,
 * arrival and leave entered by hand, reload, and logout. Portal tests talk to a PortalServer on
 * port 18080, held in a static field of TestSupport; helpers stop it or start a fresh one, then
 * wait until the background thread's progress dialog closes. Several tests move the default time
 * zone so the local clock reads a chosen hour, and restoreZone puts back the zone saved when the
 * test instance was created.
 */
package com.torvoria.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.TimeZone;

import standin.PortalServer;

/** The home screen's jobs: sign-in, setup wizard, countdown, times by hand, reload and logout. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    /**
     * Every weekday in the "|"-joined form the wizard stores in work_days, so today always counts
     * as a work day.
     */
    private static final String ALL_DAYS = "Sun|Mon|Tue|Wed|Thu|Fri|Sat";
    /**
     * Read when JUnit creates the instance for each test, before localHour changes it.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void manualSignInRefusesBadNamesThenMakesTablesAndOpensWizard() {
        TestSupport.startDrawer();
        // Empty fields and then "9lives" are both refused; the dialog stays open and shows
        // error_incorrect_login_m.
        AlertDialog dialog = signIn(0, "", "");
        dialog = signIn(0, "9lives", "");
        TextView error = (TextView) dialog.findViewById(R.id.incorrect_login);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals(app.getString(R.string.error_incorrect_login_m), error.getText().toString());
        assertFalse(prefs.getBoolean("logged_in", false));

        // Company 0 is manual entry, which gets the code "M0" and needs no password.
        signIn(0, "ali", "");
        assertEquals("ali", prefs.getString("username", ""));
        assertEquals("M0", prefs.getString("company_code", ""));
        assertEquals("Manual entry", prefs.getString("company", ""));
        assertTrue(prefs.getBoolean("logged_in", false));
        // The escaped underscore matches only names starting with "aliM0_", since a bare _ is a
        // one-character wildcard.
        assertEquals(5, count("SELECT * FROM sqlite_master WHERE name LIKE 'aliM0\\_%' ESCAPE '\\'"));
        // A fresh manual sign-in opens the setup wizard next.
        assertEquals(ScreenSlideActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void wizardStoresWindowsAndWorkDaysAndFinishReturnsHome() {
        TestSupport.signIn(app, "ali", "M0", true);
        ActivityController<ScreenSlideActivity> controller = Robolectric.buildActivity(ScreenSlideActivity.class).setup();
        ScreenSlideActivity wizard = controller.get();
        View page = page(wizard, R.id.liner1);
        setTime(page, R.id.start_attend, 7, 0);
        setTime(page, R.id.end_attend, 8, 0);
        shadowOf(wizard).clickMenuItem(R.id.action_next);
        page = page(wizard, R.id.liner2);
        setTime(page, R.id.start_leave, 14, 0);
        setTime(page, R.id.end_leave, 15, 0);
        shadowOf(wizard).clickMenuItem(R.id.action_next);
        page = page(wizard, R.id.liner3);
        page.findViewById(R.id.checkbox_sun).performClick();
        page.findViewById(R.id.checkbox_fri).performClick();
        // Each click toggles a box: Sunday goes off and Friday on, leaving Monday to Friday, so
        // Sunday started checked and Friday and Saturday unchecked.
        assertEquals("Mon|Tue|Wed|Thu|Fri", prefs.getString("work_days", ""));
        // Times are stored as hour:minute without padding, so 7:00 becomes "7:0".
        assertEquals("7:0", prefs.getString("attendance_start_time", ""));
        assertEquals("15:0", prefs.getString("leave_end_time", ""));

        shadowOf(wizard).clickMenuItem(R.id.action_next);
        assertTrue(wizard.isFinishing());
        // The Setting table is read after the wizard is destroyed and must hold a single row with
        // all four windows.
        controller.pause().stop().destroy();
        SQLiteDatabase db = TestSupport.db(app);
        Cursor c = db.rawQuery("SELECT in_start_time, in_end_time, out_start_time, out_end_time FROM aliM0_Setting", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals("7:0 8:0 14:0 15:0", c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3));
        db.close();
    }

    @Test
    public void signInErrorFollowsTheCauseOfTheLatestAttempt() throws Exception {
        TestSupport.startDrawer();
        // The first attempt fails with the portal down; each later error must follow its own
        // attempt's cause, not the first one.
        portalDown(true);
        try {
            signInAndWait(1, "omar", "secret");
        } finally {
            portalDown(false);
        }
        AlertDialog dialog = signInAndWait(1, "omar", "wrong");
        TextView error = (TextView) dialog.findViewById(R.id.incorrect_login);
        assertEquals(View.VISIBLE, error.getVisibility());
        // With the portal back up, a wrong password gives error_incorrect_login.
        assertEquals(app.getString(R.string.error_incorrect_login), error.getText().toString());
        // Without an active network, the right password now gives no_connection and sign-in stays
        // off.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        dialog = signInAndWait(1, "omar", "secret");
        assertEquals(app.getString(R.string.no_connection), ((TextView) dialog.findViewById(R.id.incorrect_login)).getText().toString());
        assertFalse(prefs.getBoolean("logged_in", false));
    }

    @Test
    public void automaticSignInReadsTodayFromPortal() throws Exception {
        // Local time 10:xx, so the 8:42 punch is today.
        localHour(10);
        AttendanceDrawer drawer = TestSupport.startDrawer();
        PortalServer portal = TestSupport.portal();
        portal.addUser("omar", "secret");
        portal.clockIn("omar", "8:42");
        signInAndWait(1, "omar", "secret");
        // Company 1 gets code "C1", and the portal password is kept in the prefs.
        assertEquals("omar C1 secret true", prefs.getString("username", "") + " " + prefs.getString("company_code", "") + " "
                + prefs.getString("password", "") + " " + prefs.getBoolean("logged_in", false));
        // Expected leave 15:42 is 8:42 plus the portal's 7:00 shift; leave is unset, so it is
        // midnight.
        assertEquals("8:42 15:42 0:00", todayPrefs());
        assertEquals(5, count("SELECT * FROM sqlite_master WHERE name LIKE 'omarC1\\_%' ESCAPE '\\'"));
        assertEquals(1, count("SELECT * FROM omarC1_Setting"));
        assertEquals("8:42", text(drawer, R.id.in_time));
    }

    @Test
    public void countdownRingAndCirclesFollowTodayEverySecond() {
        localHour(10);
        TestSupport.signIn(app, "ali", "M0", true);
        // Midnight today in every time field means nothing recorded: the ring shows end_end_time
        // and arrival shows "--:--".
        prefs.edit().putString("work_days", ALL_DAYS).putLong("attend", TestSupport.today(0, 0))
                .putLong("exp_leave", TestSupport.today(0, 0)).putLong("leave", TestSupport.today(0, 0)).commit();
        AttendanceDrawer drawer = TestSupport.startDrawer();
        assertEquals(app.getString(R.string.end_end_time), text(drawer, R.id.end_time));
        assertEquals("--:--", text(drawer, R.id.in_time));

        prefs.edit().putLong("attend", TestSupport.today(8, 42)).putLong("exp_leave", TestSupport.today(15, 45))
                .putInt("late", 12).commit();
        // One simulated second lets the per-second tick redraw from the new prefs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        long left = (TestSupport.today(15, 45) - System.currentTimeMillis()) / 1000;
        long shown = Long.parseLong(text(drawer, R.id.hour_text)) * 3600 + Long.parseLong(text(drawer, R.id.minute_text)) * 60
                + Long.parseLong(text(drawer, R.id.second_text));
        // Seconds left to 15:45, allowed to differ by 2 s because the screen ticked a moment
        // before the wall clock was read.
        assertTrue(shown + " vs " + left, Math.abs(shown - left) <= 2);
        assertEquals(View.GONE, drawer.findViewById(R.id.end_time).getVisibility());
        // The ring's progress is the elapsed share of 8:42 to 15:45; at 10:00 that is 78 / 423
        // minutes, about 0.18.
        float done = (float) (System.currentTimeMillis() - TestSupport.today(8, 42)) / (TestSupport.today(15, 45) - TestSupport.today(8, 42));
        assertEquals(done, progress(drawer), 0.01f);
        // Until a leave exists, the out circle shows expected leave, 15:45 read as "3:45", under
        // the ex_out_time label.
        assertEquals("8:42 3:45 12", text(drawer, R.id.in_time) + " " + text(drawer, R.id.out_time) + " " + text(drawer, R.id.late_time));
        assertEquals(app.getString(R.string.ex_out_time), text(drawer, R.id.ex_out_time));
        assertEquals(R.drawable.circle_b, background(drawer, R.id.in_time_back));
        assertEquals(R.drawable.circle_r, background(drawer, R.id.late_time_back));

        prefs.edit().putLong("leave", TestSupport.today(14, 0)).commit();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals("2:00", text(drawer, R.id.out_time));
        assertEquals(app.getString(R.string.out_time), text(drawer, R.id.ex_out_time));
        // A 14:00 leave shows as "2:00" under out_time, and its circle turns circle_r for leaving
        // before 15:45.
        assertEquals(R.drawable.circle_r, background(drawer, R.id.out_time_back));
    }

    @Test
    public void arrivalAndLeaveByHandAreStoredAndWrittenToToday() {
        localHour(10);
        TestSupport.signIn(app, "ali", "M0", true);
        prefs.edit().putString("work_days", ALL_DAYS).putLong("attend", TestSupport.today(0, 0)).commit();
        AttendanceDrawer drawer = TestSupport.startDrawer();
        // While no arrival is stored, the time item reads add_attend.
        assertEquals(app.getString(R.string.add_attend), shadowOf(drawer).getOptionsMenu().findItem(R.id.add_vacation).getTitle());
        pickTime(drawer, 8, 42);
        assertEquals("8:42", hm(prefs.getLong("attend", 0)));
        runCheck();
        // The check service writes today's row: expected leave 15:45 and 12 late minutes, with
        // leave still unset.
        assertEquals("8:42 15:45 0:00 12 0", todayRow());

        assertEquals(app.getString(R.string.add_leave), shadowOf(drawer).getOptionsMenu().findItem(R.id.add_vacation).getTitle());
        pickTime(drawer, 14, 0);
        runCheck();
        // Leaving at 14:00 against 15:45 gives 105 early minutes, 1 hour 45.
        assertEquals("8:42 15:45 14:00 12 105", todayRow());
        shadowOf(drawer).clickMenuItem(R.id.add_vacation);
        // With both times stored, a third tap picks no time and shows manual_add_msg.
        assertEquals(app.getString(R.string.manual_add_msg), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reloadFetchesAgainAndOfflinePortalOffersRetry() throws Exception {
        localHour(10);
        TestSupport.signIn(app, "huda", "C1", false);
        prefs.edit().putString("password", "pw").putLong("attend", TestSupport.today(0, 0)).commit();
        AttendanceDrawer drawer = TestSupport.startDrawer();
        PortalServer portal = TestSupport.portal();
        portal.addUser("huda", "pw");
        portal.setShift("7:15");
        portal.clockIn("huda", "8:42");
        shadowOf(drawer).clickMenuItem(R.id.reload);
        await();
        // Expected leave 15:57 is 8:42 plus the 7:15 shift set above.
        assertEquals("8:42 15:57 0:00", todayPrefs());
        assertEquals("8:42", text(drawer, R.id.in_time));

        portalDown(true);
        AlertDialog retry;
        try {
            shadowOf(drawer).clickMenuItem(R.id.reload);
            await();
            retry = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(app.getString(R.string.no_connection), shadowOf(retry).getMessage().toString());
        } finally {
            portalDown(false);
        }
        // The fresh server has no users and a 7:00 shift, so the user and punches are added again;
        // the second punch, 9:50, is read as leave.
        portal = TestSupport.portal();
        portal.addUser("huda", "pw");
        portal.clockIn("huda", "8:42");
        portal.clockIn("huda", "9:50");
        assertEquals(app.getString(R.string.retry), retry.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        retry.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await();
        // 15:42 follows from the fresh 7:00 shift.
        assertEquals("8:42 15:42 9:50", todayPrefs());
    }

    @Test
    public void logoutResetsPrefsAndShowsSignIn() {
        TestSupport.signIn(app, "ali", "M0", true);
        prefs.edit().putLong("attend", TestSupport.today(8, 42)).putString("password", "x").commit();
        AttendanceDrawer drawer = TestSupport.startDrawer();
        shadowOf(drawer).clickMenuItem(R.id.logout);
        // Logout writes the placeholder values U, P and NO and clears logged_in.
        assertEquals("U P NO false", prefs.getString("username", "") + " " + prefs.getString("password", "") + " "
                + prefs.getString("company_code", "") + " " + prefs.getBoolean("logged_in", true));
        // Arrival goes back to midnight today, the unset value.
        assertEquals(TestSupport.today(0, 0), prefs.getLong("attend", 0));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(dialog.findViewById(R.id.companies_spinner) instanceof Spinner);
        assertEquals("--:--", text(drawer, R.id.in_time));
    }

    @Test
    public void menuOffersTheArrivalWhileNoTimeIsStored() throws Exception {
        // 10:00, or 11:00 where the epoch (the unset time) would fall in the local midnight hour.
        localHour(System.currentTimeMillis() / 3600000 % 24 == 10 ? 11 : 10);
        TestSupport.signIn(app, "huda", "C1", false);
        // Without a network the startup fetch fails and no arrival is stored; await waits for its
        // progress dialog to close.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        AttendanceDrawer drawer = TestSupport.startDrawer();
        await();
        assertEquals(app.getString(R.string.add_attend), shadowOf(drawer).getOptionsMenu().findItem(R.id.add_times).getTitle());
    }

    /** Sets the default time zone so that it is now hour:mm local time, on today's UTC date. */
    static void localHour(int hour) {
        // The offset is the wanted hour minus the current UTC hour: 10 wanted at 14 UTC gives -4,
        // zone GMT-4. Minutes are those of UTC, and the local date always stays the UTC date.
        int offset = hour - (int) (System.currentTimeMillis() / 3600000 % 24);
        TimeZone.setDefault(TimeZone.getTimeZone("GMT" + (offset < 0 ? "-" : "+") + Math.abs(offset)));
    }

    /** Fills the sign-in dialog on screen and taps Sign in; returns the dialog shown after. */
    private static AlertDialog signIn(int company, String user, String password) {
        // Works on whichever dialog was shown last, which must be the sign-in dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((Spinner) dialog.findViewById(R.id.companies_spinner)).setSelection(company);
        // Idles so that work queued by the spinner selection runs before the fields are filled.
        ShadowLooper.idleMainLooper();
        ((EditText) dialog.findViewById(R.id.username)).setText(user);
        ((EditText) dialog.findViewById(R.id.password)).setText(password);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // When sign-in fails, this is still the sign-in dialog showing its error.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static AlertDialog signInAndWait(int company, String user, String password) throws InterruptedException {
        signIn(company, user, password);
        await();
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Waits for the portal thread behind the last "connecting" dialog, then runs what it posted. */
    private static void await() throws InterruptedException {
        ShadowLooper.idleMainLooper();
        // Keeps the last ProgressDialog shown; if none was shown, progress stays null and the loop
        // below throws NullPointerException.
        Dialog progress = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            progress = dialog instanceof ProgressDialog ? dialog : progress;
        }
        // Polls up to 200 times at 50 ms, about 10 s, idling the looper so the thread's posted
        // results run, then fails if the dialog still shows.
        for (int i = 0; i < 200 && progress.isShowing(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        assertFalse(progress.isShowing());
    }

    /** Stops the shared portal stand-in, or starts a fresh one (shift 7:00, no users) in its place. */
    private static void portalDown(boolean down) throws Exception {
        // Reflection reaches TestSupport's static portal field, so later portal() calls get the
        // newly started server.
        Field field = TestSupport.class.getDeclaredField("portal");
        field.setAccessible(true);
        if (down) {
            TestSupport.portal().stop();
        } else {
            field.set(null, PortalServer.start(18080, null));
        }
    }

    private void pickTime(AttendanceDrawer drawer, int hour, int minute) {
        // add_vacation is the item whose title follows today's state; its dialog's view is the
        // TimePicker itself.
        shadowOf(drawer).clickMenuItem(R.id.add_vacation);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        picker.setHour(hour);
        picker.setMinute(minute);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the check service with the last intent the app started it with. */
    private void runCheck() {
        Intent intent = null;
        // Drains every started service and keeps the last check-service intent; if none was
        // started, intent stays null.
        for (Intent started = shadowOf(app).getNextStartedService(); started != null; started = shadowOf(app).getNextStartedService()) {
            intent = started.getComponent().getClassName().equals(AttendanceCheckerIntentService.class.getName()) ? started : intent;
        }
        // Robolectric does not run started services, so the service is built here and its intent
        // handled.
        Robolectric.buildIntentService(AttendanceCheckerIntentService.class, intent).create().handleIntent();
    }

    /** Today's arrival, expected leave and leave in the prefs, as "H:mm" of today's date. */
    private String todayPrefs() {
        return hm(prefs.getLong("attend", 0)) + " " + hm(prefs.getLong("exp_leave", 0)) + " " + hm(prefs.getLong("leave", 0));
    }

    private String todayRow() {
        SQLiteDatabase db = TestSupport.db(app);
        Cursor c = db.rawQuery("SELECT in_time, expect_time, out_time, late_time, early_late_time FROM aliM0_DaysAttend", null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        String row = hm(c.getLong(0)) + " " + hm(c.getLong(1)) + " " + hm(c.getLong(2)) + " " + c.getInt(3) + " " + c.getInt(4);
        db.close();
        return row;
    }

    private static String hm(long millis) {
        // floorDiv gives 0 only for 0 ≤ millis − midnight < 86400000, so only times of today's
        // local day pass; midnight itself prints "0:00".
        assertEquals("a time of today", 0, Math.floorDiv(millis - TestSupport.today(0, 0), 86400000L));
        // SimpleDateFormat formats in the default zone, the one localHour set.
        return new SimpleDateFormat("H:mm").format(millis);
    }

    private int count(String sql) {
        SQLiteDatabase db = TestSupport.db(app);
        int n = db.rawQuery(sql, null).getCount();
        db.close();
        return n;
    }

    private static View page(ScreenSlideActivity wizard, int section) {
        ShadowLooper.idleMainLooper();
        ViewGroup pager = (ViewGroup) wizard.findViewById(R.id.pager);
        for (int i = 0; i < pager.getChildCount(); i++) {
            // Returns the first pager child whose section view is VISIBLE, which is taken as the
            // current wizard page.
            if (pager.getChildAt(i).findViewById(section).getVisibility() == View.VISIBLE) {
                return pager.getChildAt(i);
            }
        }
        throw new AssertionError("no page");
    }

    private static void setTime(View page, int id, int hour, int minute) {
        TimePicker picker = (TimePicker) page.findViewById(id);
        picker.setHour(hour);
        picker.setMinute(minute);
    }

    private static String text(AttendanceDrawer drawer, int id) {
        return ((TextView) drawer.findViewById(id)).getText().toString();
    }

    private static int background(AttendanceDrawer drawer, int id) {
        return shadowOf(drawer.findViewById(id).getBackground()).getCreatedFromResId();
    }

    private static float progress(AttendanceDrawer drawer) {
        try {
            // Reads HoloCircularProgressBar's private mProgress by reflection, on the same scale
            // as the elapsed share it is compared with.
            Field field = HoloCircularProgressBar.class.getDeclaredField("mProgress");
            field.setAccessible(true);
            return field.getFloat(drawer.findViewById(R.id.holoCircularProgressBar1));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
