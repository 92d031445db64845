/*
 * Drives the AllDays and Excuses screens of AttendanceDrawer, and the AddDay activity, through
 * Robolectric on database rows that each test inserts for the user signed in before it. Helpers
 * write rows straight into tables prefixed "ali1_", read back the first row of a query, and
 * flatten a view's visible texts into one "|"-joined string. Other helpers press cards, list
 * options, pickers and dialog buttons, and idle the main looper after each action so queued work
 * has run before the next assertion. Each test seeds rows, opens the drawer, picks a section, acts
 * through the UI, then checks both the database and what the cards show.
 */
package com.torvoria.attendancemanager;

import static com.torvoria.attendancemanager.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** AllDays, AddDay and Excuses, reached from the drawer on rows the tests insert. */
@RunWith(RobolectricTestRunner.class)
public class DaysExcusesTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void signInAli() {
        // Every helper here addresses tables named "ali1_" plus the table, so this sign-in must
        // run before any test inserts or queries rows.
        signIn(ctx, "ali", "1", true);
    }

    /** Inserts a row of the signed-in user "ali", company "1"; values are column, value pairs. */
    static void row(String table, Object... kv) {
        ContentValues v = new ContentValues();
        // kv alternates column names and values; the loop steps by two, so an odd length reads
        // past the end and throws.
        for (int i = 0; i < kv.length; i += 2) {
            // Times passed through day() arrive boxed as Long and minutes as Integer, so both keep
            // an integer type; any other value is cast to String and stored as text.
            if (kv[i + 1] instanceof Long) v.put((String) kv[i], (Long) kv[i + 1]);
            else if (kv[i + 1] instanceof Integer) v.put((String) kv[i], (Integer) kv[i + 1]);
            else v.put((String) kv[i], (String) kv[i + 1]);
        }
        // Each call opens and closes its own handle, so no helper leaves a connection open between
        // steps.
        SQLiteDatabase db = db(RuntimeEnvironment.getApplication());
        // insert returns -1 on failure and that result is not checked, so a wrong column shows up
        // only in a later assertion.
        db.insert("ali1_" + table, null, v);
        db.close();
    }

    static void day(long in, long expect, long out, int late, int early) {
        // Values are stored exactly as given and nothing is recomputed, so callers pass consistent
        // numbers: 8:50 in, 15:45 expected and 15:00 out go with 20 late and 45 early minutes,
        // 15:45 minus 15:00.
        row("DaysAttend", "in_time", in, "expect_time", expect, "out_time", out, "late_time", late, "early_late_time", early);
    }

    /** A day from 8:00 to 15:15 on time. */
    static void day(int year, int month, int day) {
        // Expected and actual leave are equal, so 0 early minutes agrees with the times.
        day(at(year, month, day, 8, 0), at(year, month, day, 15, 15), at(year, month, day, 15, 15), 0, 0);
    }

    private void excuse(long start, long back, int minutes, int type, int dayId) {
        // The type column holds the text of the string resource, not its id. dayId is the rowid
        // that the DaysAttend row got from its insertion order, such as 2 for the second day
        // inserted.
        row("Excuses", "start_time", start, "back_time", back, "excuse_time", minutes, "type", ctx.getString(type), "day_id", dayId);
    }

    /** The first row of a query, as "a,b,c", or null. */
    static String query(String sql) {
        SQLiteDatabase db = db(RuntimeEnvironment.getApplication());
        Cursor c = db.rawQuery(sql, null);
        String s = null;
        // No row gives null, which tests use to assert that a table is empty.
        if (c.moveToFirst()) {
            s = c.getString(0);
            // Values are read with getString, so integer columns come back as decimal text.
            for (int i = 1; i < c.getColumnCount(); i++) s += "," + c.getString(i);
        }
        c.close();
        db.close();
        return s;
    }

    /** The visible texts of a view, joined by "|". */
    static String texts(View v) {
        // A GONE or INVISIBLE view adds nothing, and neither do its children.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Every TextView adds its text plus "|", even when empty, so blank labels show up as "||"
        // in the expected strings.
        String s = v instanceof TextView ? ((TextView) v).getText() + "|" : "";
        if (v instanceof ViewGroup) {
            // Children are visited depth first in child order, so the string follows the layout
            // order.
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) s += texts(((ViewGroup) v).getChildAt(i));
        }
        return s;
    }

    /** The card the list shows at a position, as its adapter draws it. */
    static View card(ListView list, int position) {
        // Passing no convertView makes the adapter build a fresh view from its current data,
        // independent of what the list has laid out.
        return list.getAdapter().getView(position, null, list);
    }

    static void longPress(ListView list, int position) {
        // Calls the listener directly, with the position doubling as the id, instead of
        // dispatching a touch; an unset listener throws NullPointerException.
        list.getOnItemLongClickListener().onItemLongClick(list, card(list, position), position, position);
        // Runs the work the listener queued on the main thread, so a dialog it opens is there for
        // the caller to find.
        ShadowLooper.idleMainLooper();
    }

    /** Long-presses a card and picks an option of the dialog it opens. */
    static void option(ListView list, int position, int which) {
        longPress(list, position);
        // which is the index in the option list: in these tests 0 edits the first time, 1 the
        // second time, and 2 deletes.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(which);
        ShadowLooper.idleMainLooper();
    }

    /** Sets the latest dialog's time picker and taps one of its buttons. */
    static void setTime(int hour, int minute, int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view must be the TimePicker itself, or the cast fails.
        TimePicker picker = (TimePicker) shadowOf(dialog).getView();
        picker.setCurrentHour(hour);
        picker.setCurrentMinute(minute);
        // The tests pass BUTTON_POSITIVE to save; BUTTON_NEUTRAL in the leave dialog resets leave
        // to the day's midnight.
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    static void pickDate(int year, int month, int day) {
        // month is 1-based like at(), while DatePicker is 0-based, so 2 for February becomes 1
        // below.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((DatePicker) shadowOf(dialog).getView()).updateDate(year, month - 1, day);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static int background(View card, int id) {
        // Yields the drawable resource the background was created from, so tests compare it with
        // ids such as R.drawable.circle_r.
        return shadowOf(card.findViewById(id).getBackground()).getCreatedFromResId();
    }

    static void selectNavigation(AttendanceDrawer drawer, int position) {
        // Items run from the newest month backwards, one per month, including months without rows:
        // rows in March and January give three items, and index 2 is January.
        drawer.getActionBar().setSelectedNavigationItem(position);
        ShadowLooper.idleMainLooper();
    }

    /** The drawer leaving the screen for another activity and coming back, as the system does it. */
    static void away(ActivityController<AttendanceDrawer> drawer, Runnable meanwhile) {
        // meanwhile runs while the drawer is stopped and stands for the other screen's work; after
        // the resume, the drawer's state on return can be checked.
        drawer.pause().saveInstanceState(new Bundle()).stop();
        if (meanwhile != null) meanwhile.run();
        drawer.restart().resume();
        ShadowLooper.idleMainLooper();
    }

    private ListView days(AttendanceDrawer drawer) {
        return (ListView) drawer.findViewById(R.id.list_cards);
    }

    private ListView excuses(AttendanceDrawer drawer) {
        return (ListView) drawer.findViewById(R.id.vacatoin_list_cards);
    }

    @Test
    public void allDaysListsMonthsAndCardsOfAMonth() {
        // Arrives 8:50, expected to leave 15:45, leaves 15:00: 20 minutes late and 45 minutes
        // early.
        day(at(2025, 3, 10, 8, 50), at(2025, 3, 10, 15, 45), at(2025, 3, 10, 15, 0), 20, 45);
        day(at(2025, 3, 12, 8, 0), at(2025, 3, 12, 15, 15), at(2025, 3, 12, 15, 30), 0, 0);
        // A leave stored as the day's midnight counts as no leave and is shown as "--:--".
        day(at(2025, 1, 5, 8, 0), at(2025, 1, 5, 15, 15), at(2025, 1, 5, 0, 0), 0, 0);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, ALL_DAYS);

        assertEquals(3, drawer.getActionBar().getNavigationItemCount());
        assertTrue(texts(drawer.getWindow().getDecorView()).contains("March 2025|"));
        ListView list = days(drawer);
        // Two March days plus a summary card at the end, so position 2 is the total.
        assertEquals(3, list.getCount());
        View late = card(list, 1);
        // Cards run newest first, so 10 March sits at 1. Times use a 12-hour clock without AM/PM,
        // so 15:45 reads "3:45".
        assertEquals("Monday 10 March|8:50|Arrival|3:45|Expected leave|3:00|Leave|20|m|Late|", texts(late));
        // The late day's arrival keeps circle_b while its leave and late count switch to circle_r;
        // the on-time day below has circle_b for leave and circle_w for zero late minutes.
        assertEquals(R.drawable.circle_b, background(late, R.id.in_time_back));
        assertEquals(R.drawable.circle_r, background(late, R.id.out_time_back));
        assertEquals(R.drawable.circle_r, background(late, R.id.late_time_back));
        View onTime = card(list, 0);
        assertEquals(R.drawable.circle_b, background(onTime, R.id.out_time_back));
        assertEquals(R.drawable.circle_w, background(onTime, R.id.late_time_back));
        // Sums the late minutes of the month shown, 20 + 0.
        assertEquals("Total late: 20 minutes|", texts(card(list, 2)));

        selectNavigation(drawer, 2);
        assertEquals("Sunday 5 January|8:00|Arrival|3:15|Expected leave|--:--|Leave|0|m|Late|", texts(card(days(drawer), 0)));
    }

    @Test
    public void editingADayRecomputesItAndDeletingItRecordsAnAbsence() {
        day(at(2025, 3, 10, 8, 50), at(2025, 3, 10, 15, 45), at(2025, 3, 10, 15, 0), 20, 45);
        // A vacation with rowid 1 covering 9 to 12 March, which the absence written on deletion
        // must point to.
        row("Vacations", "type", "AL", "start_date", at(2025, 3, 9, 0, 0), "end_date", at(2025, 3, 12, 23, 59), "days_total", 4);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, ALL_DAYS);
        String sql = "SELECT in_time, expect_time, late_time FROM ali1_DaysAttend";

        option(days(drawer), 0, 0);
        // Moving the arrival to 8:00 makes the app recompute expected leave to 15:15 and late to
        // 0.
        setTime(8, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(at(2025, 3, 10, 8, 0) + "," + at(2025, 3, 10, 15, 15) + ",0", query(sql));
        option(days(drawer), 0, 1);
        setTime(14, 45, AlertDialog.BUTTON_POSITIVE);
        // Leaving at 14:45 against the recomputed 15:15 gives 30 early minutes.
        assertEquals(at(2025, 3, 10, 14, 45) + ",0,30", query("SELECT out_time, late_time, early_late_time FROM ali1_DaysAttend"));
        assertTrue(texts(card(days(drawer), 0)).contains("|2:45|Leave|"));
        option(days(drawer), 0, 1);
        setTime(16, 0, AlertDialog.BUTTON_NEUTRAL);
        // The neutral button clears leave back to midnight, and the early minutes go back to 0.
        assertEquals(at(2025, 3, 10, 0, 0) + ",0", query("SELECT out_time, early_late_time FROM ali1_DaysAttend"));

        // Without excuses the day is deleted with no question asked.
        option(days(drawer), 0, 2);
        assertNull(query(sql));
        // 10 March falls inside the vacation, so the absence gets is_vacation 1 and vacation_id 1.
        assertEquals(at(2025, 3, 10, 0, 0) + ",1,1", query("SELECT date, is_vacation, vacation_id FROM ali1_DaysAbsence"));
        assertEquals(1, days(drawer).getCount());
    }

    @Test
    public void deletingADayWithExcusesAsksToDeleteThemToo() {
        day(2025, 3, 10);
        excuse(at(2025, 3, 10, 10, 0), at(2025, 3, 10, 11, 0), 60, R.string.personal_excuse_db, 1);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, ALL_DAYS);

        // This day has an excuse, so delete first asks with the delete_day_excuse message.
        option(days(drawer), 0, 2);
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(ctx.getString(R.string.delete_day_excuse), shadowOf(ask).getMessage().toString());
        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        // Confirming removes the day's excuse along with the day.
        assertNull(query("SELECT * FROM ali1_Excuses"));
    }

    @Test
    public void addDayMakesARowRefusesATakenDateAndShowsItsMonth() {
        day(2025, 1, 5);
        // Built by hand rather than with startDrawer, because away() needs the controller to drive
        // the lifecycle.
        final ActivityController<AttendanceDrawer> controller = Robolectric.buildActivity(AttendanceDrawer.class).setup();
        final AttendanceDrawer drawer = controller.get();
        pick(drawer, ALL_DAYS);
        shadowOf(drawer).clickMenuItem(R.id.add_day);
        // Robolectric only records the started activity, so the test builds AddDay from this
        // intent itself.
        final Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals(AddDay.class.getName(), intent.getComponent().getClassName());

        away(controller, new Runnable() {
            @Override
            public void run() {
                // The same date is saved twice: the first save makes the row, the second is
                // refused with absence_date_msg, and both finish the activity.
                for (int i = 0; i < 2; i++) {
                    // updateDate takes a 0-based month, so 11 below is December: 4 December 2024,
                    // arriving 8:45 and leaving 15:00.
                    AddDay add = Robolectric.buildActivity(AddDay.class, intent).setup().get();
                    ((DatePicker) add.findViewById(R.id.day_date)).updateDate(2024, 11, 4);
                    ((TimePicker) add.findViewById(R.id.attend_time)).setCurrentHour(8);
                    ((TimePicker) add.findViewById(R.id.attend_time)).setCurrentMinute(45);
                    ((TimePicker) add.findViewById(R.id.leave_time)).setCurrentHour(15);
                    ((TimePicker) add.findViewById(R.id.leave_time)).setCurrentMinute(0);
                    shadowOf(add).clickMenuItem(R.id.done_vacation);
                    assertTrue(add.isFinishing());
                }
            }
        });
        assertEquals(ctx.getString(R.string.absence_date_msg), ShadowToast.getTextOfLatestToast());
        // Exactly one row before 2025. Its early value of 45 is expected leave 15:45 minus the
        // 15:00 leave, and late is 15.
        assertEquals("1," + at(2024, 12, 4, 8, 45) + "," + at(2024, 12, 4, 15, 45) + "," + at(2024, 12, 4, 15, 0) + ",15,45",
                query("SELECT COUNT(*), in_time, expect_time, out_time, late_time, early_late_time FROM ali1_DaysAttend WHERE in_time < "
                        + at(2025, 1, 1, 0, 0)));
        // Back on the drawer, the list has moved to December 2024, the month of the added day.
        assertTrue(texts(drawer.getWindow().getDecorView()).contains("December 2024|"));
        assertTrue(texts(card(days(drawer), 0)).startsWith("Wednesday 4 December|8:45|"));
    }

    @Test
    public void allDaysKeepsTheChosenMonthAfterAnotherScreen() {
        day(at(2025, 3, 10, 8, 50), at(2025, 3, 10, 15, 45), at(2025, 3, 10, 15, 0), 20, 45);
        day(2025, 1, 5);
        final ActivityController<AttendanceDrawer> controller = Robolectric.buildActivity(AttendanceDrawer.class).setup();
        pick(controller.get(), ALL_DAYS);
        // Index 2 is January, since rows exist in March and January.
        selectNavigation(controller.get(), 2);
        shadowOf(controller.get()).clickMenuItem(R.id.action_settings);
        away(controller, null);
        // After settings and the return, the chosen month and its cards are still shown.
        assertEquals(2, controller.get().getActionBar().getSelectedNavigationIndex());
        assertTrue(texts(card(days(controller.get()), 0)).startsWith("Sunday 5 January|"));
    }

    @Test
    public void excusesListsCardsOfAMonthWithSummary() {
        day(2025, 3, 1);
        day(2025, 3, 10);
        excuse(at(2025, 3, 10, 10, 0), at(2025, 3, 10, 11, 30), 90, R.string.personal_excuse_db, 2);
        // A back time at midnight with 0 minutes means not back yet: the card shows "--:--", "-"
        // and circle_w behind the end.
        excuse(at(2025, 3, 1, 12, 0), at(2025, 3, 1, 0, 0), 0, R.string.work_excuse_db, 1);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, EXCUSES);

        assertTrue(texts(drawer.getWindow().getDecorView()).contains("March 2025|"));
        ListView list = excuses(drawer);
        assertEquals(3, list.getCount());
        // Cards run newest first: 10 March at 0, 1 March at 1, and the summary at 2. Personal gets
        // circle_g and Work gets circle_o.
        assertEquals("Monday 10 March|10:00|Start||11:30|Back||90|minutes|Personal|", texts(card(list, 0)));
        assertEquals(R.drawable.circle_g, background(card(list, 0), R.id.va_type_back));
        assertEquals("Saturday 1 March|12:00|Start||--:--|Back||-|minutes|Work|", texts(card(list, 1)));
        assertEquals(R.drawable.circle_o, background(card(list, 1), R.id.va_type_back));
        assertEquals(R.drawable.circle_w, background(card(list, 1), R.id.end_date_back));
        // Sums 90 + 0 minutes and words the total as hours and minutes.
        assertEquals("Total excuses: 1 hour and 30 minutes|", texts(card(list, 2)));
    }

    @Test
    public void addExcuseLinksItToItsDayOrIsRefused() {
        day(2025, 2, 10);
        day(2025, 3, 3);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, EXCUSES);

        // Adding an excuse chains three dialogs: a date, a type list where 1 is Work, then the
        // start time.
        shadowOf(drawer).clickMenuItem(R.id.add_excuse);
        pickDate(2025, 2, 10);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        setTime(13, 15, AlertDialog.BUTTON_POSITIVE);
        // The new excuse has no back time yet (midnight, 0 minutes) and is linked to day 1, the 10
        // February row inserted first.
        assertEquals(at(2025, 2, 10, 13, 15) + "," + at(2025, 2, 10, 0, 0) + ",0,Work,1",
                query("SELECT start_time, back_time, excuse_time, type, day_id FROM ali1_Excuses"));
        // The list moves to February, index 1 after March.
        assertEquals(1, drawer.getActionBar().getSelectedNavigationIndex());
        assertTrue(texts(card(excuses(drawer), 0)).startsWith("Monday 10 February|1:15|"));

        shadowOf(drawer).clickMenuItem(R.id.add_excuse);
        // 11 February has no day row, so this excuse is refused with add_excuse_msg and the count
        // stays 1.
        pickDate(2025, 2, 11);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        setTime(10, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(ctx.getString(R.string.add_excuse_msg), ShadowToast.getTextOfLatestToast());
        assertEquals("1", query("SELECT COUNT(*) FROM ali1_Excuses"));
    }

    @Test
    public void editAndDeleteAnExcuse() {
        day(2025, 3, 10);
        excuse(at(2025, 3, 10, 10, 0), at(2025, 3, 10, 11, 0), 60, R.string.personal_excuse_db, 1);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, EXCUSES);

        option(excuses(drawer), 0, 0);
        assertEquals(ctx.getString(R.string.personal_excuse_time_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // A start of 10:30 against the 11:00 back time gives 30 minutes.
        setTime(10, 30, AlertDialog.BUTTON_POSITIVE);
        assertEquals(at(2025, 3, 10, 10, 30) + ",30", query("SELECT start_time, excuse_time FROM ali1_Excuses"));
        option(excuses(drawer), 0, 1);
        // Back 12:00 minus start 10:30 gives 90 minutes.
        setTime(12, 0, AlertDialog.BUTTON_POSITIVE);
        assertEquals(at(2025, 3, 10, 12, 0) + ",90", query("SELECT back_time, excuse_time FROM ali1_Excuses"));
        assertTrue(texts(card(excuses(drawer), 0)).contains("|12:00|Back||90|"));

        // Deleting an excuse asks nothing, and afterwards only one card is left.
        option(excuses(drawer), 0, 2);
        assertNull(query("SELECT * FROM ali1_Excuses"));
        assertEquals(1, excuses(drawer).getCount());
    }

    @Test
    public void reloadSignsInToThePortal() throws Exception {
        portal().addUser("reloader", "secret");
        signIn(ctx, "reloader", "1", false);
        // The reload signs in with the password kept in the preferences: "secret" matches the
        // portal user, while "wrong" later does not.
        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("password", "secret").commit();
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, EXCUSES);

        shadowOf(drawer).clickMenuItem(R.id.reload2);
        // Right after the tap, the latest dialog is the reload's progress dialog.
        AlertDialog progress = ShadowAlertDialog.getLatestAlertDialog();
        awaitToastOrDialog(progress);
        assertEquals(ctx.getString(R.string.add_excuse_msg), ShadowToast.getTextOfLatestToast());
        // Success dismisses that same progress dialog and opens no other.
        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(progress.isShowing());

        PreferenceManager.getDefaultSharedPreferences(ctx).edit().putString("password", "wrong").commit();
        // The reset lets the null check below prove that the failed reload showed no toast.
        ShadowToast.reset();
        shadowOf(drawer).clickMenuItem(R.id.reload2);
        awaitToastOrDialog(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(ctx.getString(R.string.no_connection), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertNull(ShadowToast.getLatestToast());
    }

    /** Waits for the reload thread: until a toast shows or a dialog other than the progress one. */
    private static void awaitToastOrDialog(AlertDialog progress) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, idling the looper so work the thread posted
        // runs. It stops once any toast exists, or once another dialog is latest and the progress
        // dialog is hidden. A timeout does not fail here; the assertions after it do.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null
                && (ShadowAlertDialog.getLatestAlertDialog() == progress || progress.isShowing()); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void longPressOnTheExcuseSummaryOpensNothing() {
        day(2025, 3, 10);
        excuse(at(2025, 3, 10, 10, 0), at(2025, 3, 10, 11, 0), 60, R.string.personal_excuse_db, 1);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, EXCUSES);
        ListView list = excuses(drawer);
        // Draws the summary at position 1 into an excuse card's view, as the list does when it
        // recycles views.
        View recycled = list.getAdapter().getView(1, card(list, 0), list);

        // Neither the recycled summary nor a freshly drawn one may open a dialog on long press.
        list.getOnItemLongClickListener().onItemLongClick(list, recycled, 1, 1);
        longPress(list, 1);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void februaryOfACommonYearLeavesOutFirstOfMarch() {
        day(2025, 2, 10);
        day(2025, 3, 1);
        excuse(at(2025, 3, 1, 10, 0), at(2025, 3, 1, 11, 0), 60, R.string.work_excuse_db, 2);
        AttendanceDrawer drawer = startDrawer();
        pick(drawer, EXCUSES);
        // Index 1 is February 2025 after March. The 1 March excuse must not fall into February's
        // 28 days, so only the no_excuses card shows.
        selectNavigation(drawer, 1);

        assertEquals(1, excuses(drawer).getCount());
        assertEquals(ctx.getString(R.string.no_excuses) + "|", texts(card(excuses(drawer), 0)));
    }
}
