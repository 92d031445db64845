/*
 * Exercises the Vacations and absences screen of the drawer: per-year tabs that list vacation and
 * absence cards with a total card, creating and editing vacations in AddVacation, adding absence
 * days in AddAbsenceDay, and the card menus that convert or delete entries. Each test signs a user
 * in, then seeds rows straight into that user's tables through vacation and absence before open
 * records attendance in two years and starts the drawer on this screen. Activities the drawer
 * starts are caught by run, which checks the started class and runs a step on it while the drawer
 * is away. Results are read back with query on the ali1_ tables and with texts on card views,
 * where each view's text ends with "|".
 */
package com.torvoria.attendancemanager;

import static com.torvoria.attendancemanager.DaysExcusesTest.*;
import static com.torvoria.attendancemanager.TestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.support.v4.view.ViewPager;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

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

/** OffWork's year list with its Vacations and Absences tabs, AddVacation and AddAbsenceDay. */
@RunWith(RobolectricTestRunner.class)
public class OffWorkTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Held so the helpers reach the same drawer instance that run and recreate act on.
     */
    private ActivityController<AttendanceDrawer> controller;

    @Before
    public void signInAli() {
        signIn(ctx, "ali", "1", true);
    }

    /** Records attendance in 2024 and 2025 and opens Vacations and absences. */
    private AttendanceDrawer open() {
        day(2024, 6, 2);
        day(2025, 3, 3);
        controller = Robolectric.buildActivity(AttendanceDrawer.class).setup();
        pick(controller.get(), OFF_WORK);
        return controller.get();
    }

    /**
     * days is stored as days_total as given, not derived from the dates; the total card sums these
     * values.
     */
    private static void vacation(String type, long start, long end, int days) {
        row("Vacations", "type", type, "start_date", start, "end_date", end, "days_total", days);
    }

    private static void absence(long date, int vacationId) {
        // A negative vacationId makes a plain absence with is_vacation 0; any other id links the
        // day to that vacation row with is_vacation 1.
        row("DaysAbsence", "date", date, "vacation_id", vacationId, "is_vacation", vacationId < 0 ? 0 : 1);
    }

    private ListView vacations() {
        return (ListView) controller.get().findViewById(R.id.vacatoin_list_cards);
    }

    private ListView absences() {
        return (ListView) controller.get().findViewById(R.id.list_cards);
    }

    /** Runs an activity the drawer started while the drawer is away. */
    private <T extends android.app.Activity> void run(final Class<T> type, final Step<T> step) {
        // Consumes the drawer's next started activity, so each run call matches exactly one start;
        // the class check fails if a different screen opened.
        final Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        away(controller, new Runnable() {
            @Override
            public void run() {
                // The activity is built from the captured intent, so extras such as year reach it.
                step.on(Robolectric.buildActivity(type, intent).setup().get());
            }
        });
    }

    private interface Step<T> {
        void on(T activity);
    }

    /**
     * month is 1-based here and converted to DatePicker's 0-based month.
     */
    private static void date(android.app.Activity activity, int id, int year, int month, int day) {
        ((DatePicker) activity.findViewById(id)).updateDate(year, month - 1, day);
    }

    private static int days(android.app.Activity activity) {
        return ((NumberPicker) activity.findViewById(R.id.days_total)).getValue();
    }

    @Test
    public void yearTabsListVacationsAndAbsences() {
        vacation("AL", at(2025, 4, 1, 0, 0), at(2025, 4, 3, 23, 59), 3);
        vacation("OTH", at(2025, 7, 7, 0, 0), at(2025, 7, 8, 23, 59), 2);
        absence(at(2025, 2, 3, 0, 0), -1);
        absence(at(2025, 4, 2, 0, 0), 1);
        AttendanceDrawer drawer = open();

        // Two year items, one for each year that open recorded attendance in.
        assertEquals(2, drawer.getActionBar().getNavigationItemCount());
        assertTrue(texts(drawer.getWindow().getDecorView()).contains("2025|"));
        // Two vacations plus the total card.
        assertEquals(3, vacations().getCount());
        String card = texts(card(vacations(), 0));
        // Cards are newest first, so the July vacation precedes April's; type OTH shows as Other
        // with the circle_o background.
        assertTrue(card, card.startsWith("Ended ") && card.endsWith("|7|Jul|2025|8|Jul|2025|2|days|Other|"));
        assertEquals(R.drawable.circle_o, background(card(vacations(), 0), R.id.va_type_back));
        assertTrue(texts(card(vacations(), 1)).endsWith("|3|days|Annual|"));
        // The total sums days_total: 3 + 2 = 5.
        assertEquals("Total vacations: 5 days|", texts(card(vacations(), 2)));
        // One absence card plus the total; the 2 April absence is linked to vacation 1 and is not
        // listed.
        assertEquals(2, absences().getCount());
        assertTrue(texts(card(absences(), 0)).startsWith("Monday 3 February|"));
        assertEquals("Total absences: 1 day|", texts(card(absences(), 1)));

        // The second year item has no rows, so each tab shows a single empty card.
        selectNavigation(drawer, 1);
        assertEquals("No vacations|", texts(card(vacations(), 0)));
        assertEquals("No absences|", texts(card(absences(), 0)));
    }

    @Test
    public void addVacationKeepsDatesAndCountInStepAndLinksAbsences() {
        absence(at(2025, 2, 9, 0, 0), -1);
        absence(at(2025, 2, 12, 0, 0), -1);
        shadowOf(open()).clickMenuItem(R.id.add_vacation);
        run(AddVacation.class, new Step<AddVacation>() {
            @Override
            public void on(AddVacation add) {
                add.findViewById(R.id.va_type_al).performClick();
                assertEquals("Annual leave", ((TextView) add.findViewById(R.id.va_type_text)).getText().toString());
                date(add, R.id.start_date, 2025, 2, 2);
                date(add, R.id.end_date, 2025, 2, 4);
                // 2 to 4 February counts both ends: 3 days.
                assertEquals(3, days(add));
                date(add, R.id.start_date, 2025, 2, 8);
                // Moving the start to 8 February, past the end, pulls the end along to the 8th and
                // the count to 1.
                assertEquals(1, days(add));
                assertEquals(8, ((DatePicker) add.findViewById(R.id.end_date)).getDayOfMonth());
                date(add, R.id.end_date, 2025, 2, 6);
                assertEquals(1, days(add));
                // An end of 6 February, before the start, snaps back to the 8th, a Saturday, and
                // the count stays 1.
                assertEquals("Saturday", ((TextView) add.findViewById(R.id.end_date_day)).getText().toString());
                date(add, R.id.end_date, 2025, 2, 10);
                // 8 to 10 February gives 3 days.
                assertEquals(3, days(add));
                shadowOf(add).clickMenuItem(R.id.done_vacation);
            }
        });
        // The start is stored at midnight and the end at 23:59 plus 59000 ms, which is 23:59:59 of
        // the last day.
        assertEquals("AL," + at(2025, 2, 8, 0, 0) + "," + (at(2025, 2, 10, 23, 59) + 59000) + ",3",
                query("SELECT type, start_date, end_date, days_total FROM ali1_Vacations"));
        // 9 February falls inside the new vacation, so the plain absence is relinked to its id 1;
        // 12 February is outside and stays plain.
        assertEquals("1,1", query("SELECT is_vacation, vacation_id FROM ali1_DaysAbsence WHERE date = " + at(2025, 2, 9, 0, 0)));
        assertEquals("0,-1", query("SELECT is_vacation, vacation_id FROM ali1_DaysAbsence WHERE date = " + at(2025, 2, 12, 0, 0)));
        assertTrue(texts(card(vacations(), 0)).endsWith("|8|Feb|2025|10|Feb|2025|3|days|Annual|"));
    }

    @Test
    public void editAndDeleteVacationRelinkAbsences() {
        vacation("AL", at(2025, 4, 1, 0, 0), at(2025, 4, 3, 23, 59), 3);
        vacation("EL", at(2025, 3, 31, 0, 0), at(2025, 4, 1, 23, 59), 2);
        absence(at(2025, 4, 1, 0, 0), 1);
        absence(at(2025, 4, 3, 0, 0), 1);
        open();
        // Card 0 is the AL vacation because it starts later than EL; menu item 0 opens it in
        // AddVacation for editing.
        option(vacations(), 0, 0);
        run(AddVacation.class, new Step<AddVacation>() {
            @Override
            public void on(AddVacation edit) {
                assertEquals(3, days(edit));
                assertEquals("Annual leave", ((TextView) edit.findViewById(R.id.va_type_text)).getText().toString());
                date(edit, R.id.end_date, 2025, 4, 2);
                shadowOf(edit).clickMenuItem(R.id.done_vacation);
            }
        });
        // Ending on 2 April cuts days_total to 2 and end_date to 23:59:59 of that day.
        assertEquals("2," + (at(2025, 4, 2, 23, 59) + 59000), query("SELECT days_total, end_date FROM ali1_Vacations WHERE _id = 1"));
        // 3 April is no longer covered by vacation 1, so it becomes a plain absence again.
        assertEquals("0,-1", query("SELECT is_vacation, vacation_id FROM ali1_DaysAbsence WHERE date = " + at(2025, 4, 3, 0, 0)));

        // Menu item 1 deletes vacation 1; the 1 April absence is relinked to vacation 2, which
        // still covers that day.
        option(vacations(), 0, 1);
        assertEquals("2", query("SELECT _id FROM ali1_Vacations"));
        assertEquals("1,2", query("SELECT is_vacation, vacation_id FROM ali1_DaysAbsence WHERE date = " + at(2025, 4, 1, 0, 0)));
        // The now plain 3 April absence is listed.
        assertTrue(texts(card(absences(), 0)).startsWith("Thursday 3 April|"));
    }

    @Test
    public void addAbsenceDayIsRefusedOnTakenDatesThenConvertedOrDeleted() {
        vacation("AL", at(2025, 4, 1, 0, 0), at(2025, 4, 3, 23, 59), 3);
        absence(at(2025, 2, 3, 0, 0), -1);
        AttendanceDrawer drawer = open();
        ((ViewPager) drawer.findViewById(R.id.pager)).setCurrentItem(1);
        // Each pair is month and day in 2025. In order, the first three hit the attendance day
        // recorded by open, the AL vacation and the existing absence, matching refusals; 7 May is
        // free.
        final int[][] dates = {{3, 3}, {4, 2}, {2, 3}, {5, 7}};
        int[] refusals = {R.string.absence_date_msg, R.string.absence_date_vacation_msg, R.string.absence_date_absence_msg};
        // Page 1 of the pager is the absences tab, where the add menu item opens AddAbsenceDay.
        for (int i = 0; i < dates.length; i++) {
            final int[] date = dates[i];
            shadowOf(drawer).clickMenuItem(R.id.add_vacation);
            run(AddAbsenceDay.class, new Step<AddAbsenceDay>() {
                @Override
                public void on(AddAbsenceDay add) {
                    assertEquals("2025", add.getIntent().getStringExtra("year"));
                    pickDate(2025, date[0], date[1]);
                    // The screen closes whether the pick is refused or accepted.
                    assertTrue(add.isFinishing());
                }
            });
            // Only the first three picks have a refusal toast to compare.
            if (i < refusals.length) assertEquals(ctx.getString(refusals[i]), ShadowToast.getTextOfLatestToast());
        }
        // Only 7 May was added, next to the seeded 3 February row.
        assertEquals("2", query("SELECT COUNT(*) FROM ali1_DaysAbsence"));
        assertTrue(texts(card(absences(), 0)).startsWith("Wednesday 7 May|"));

        // Menu item 0 on an absence card turns it into an attendance day at the time confirmed in
        // the dialog, 9:00.
        option(absences(), 0, 0);
        setTime(9, 0, AlertDialog.BUTTON_POSITIVE);
        // out_time is left at the day's midnight; expect_time of 15:45 and late_time of 30 come
        // from settings this test does not set.
        assertEquals(at(2025, 5, 7, 9, 0) + "," + at(2025, 5, 7, 15, 45) + "," + at(2025, 5, 7, 0, 0) + ",30",
                query("SELECT in_time, expect_time, out_time, late_time FROM ali1_DaysAttend WHERE in_time > " + at(2025, 5, 1, 0, 0)));
        // Menu item 1 deletes the remaining absence, so the table is empty and query returns null.
        option(absences(), 0, 1);
        assertNull(query("SELECT * FROM ali1_DaysAbsence"));
        assertEquals("No absences|", texts(card(absences(), 0)));
    }

    @Test
    public void absenceOnFirstJanuaryIsListed() {
        absence(at(2025, 1, 1, 0, 0), -1);
        open();
        // 1 January itself belongs to the year's range, so its absence appears on the 2025 tab.
        assertTrue(texts(card(absences(), 0)).startsWith("Wednesday 1 January|"));
        assertEquals("Total absences: 1 day|", texts(card(absences(), 1)));
    }

    @Test
    public void vacationStartingNextFirstJanuaryBelongsToNextYear() {
        vacation("EL", at(2026, 1, 1, 0, 0), at(2026, 1, 2, 23, 59), 2);
        open();
        // A vacation starting at midnight on 1 January 2026 falls outside 2025.
        assertEquals("No vacations|", texts(card(vacations(), 0)));
    }

    @Test
    public void pickingAYearAfterAStateSaveChangesTheTabs() {
        vacation("AL", at(2025, 4, 1, 0, 0), at(2025, 4, 3, 23, 59), 3);
        AttendanceDrawer drawer = open();
        // Opening settings and going away saves the drawer's state; picking a year on return must
        // still reload both tabs.
        shadowOf(drawer).clickMenuItem(R.id.action_settings);
        away(controller, null);
        selectNavigation(drawer, 1);
        assertEquals("No vacations|", texts(card(vacations(), 0)));
    }

    @Test
    public void datesPickedOnThePickersCalendarKeepTheCountAndTheEndsWeekday() {
        shadowOf(open()).clickMenuItem(R.id.add_vacation);
        run(AddVacation.class, new Step<AddVacation>() {
            @Override
            public void on(AddVacation add) {
                date(add, R.id.start_date, 2025, 2, 2);
                date(add, R.id.end_date, 2025, 2, 4);
                // A pick on the picker's calendar reaches the listener once; updateDate reaches it twice.
                ((DatePicker) add.findViewById(R.id.start_date)).getCalendarView().setDate(at(2025, 2, 8, 0, 0));
                // The calendar pick after the end moves the end to the 8th as well, so the count
                // is 1.
                assertEquals(1, days(add));
                ((DatePicker) add.findViewById(R.id.end_date)).getCalendarView().setDate(at(2025, 2, 6, 0, 0));
                assertEquals(1, days(add));
                // As with updateDate, an end before the start snaps back to 8 February, a
                // Saturday.
                assertEquals("Saturday", ((TextView) add.findViewById(R.id.end_date_day)).getText().toString());
            }
        });
    }

    @Test
    public void recreatedAfterALogoutInAnotherDrawerShowsTheHomeScreen() {
        // The signed-out user's tables, which the app's first opening of the database makes.
        SQLiteDatabase db = db(ctx);
        // onCreate on the opened database creates the base tables.
        new AttendanceMangerDbHelper(ctx).onCreate(db);
        db.close();
        open();
        // Logging out happens in a second drawer, not in the one held by controller.
        shadowOf(startDrawer()).clickMenuItem(R.id.logout);
        // Recreating the first drawer after that logout must land on the home fragment rather than
        // the screen it was showing.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity);
    }
}
