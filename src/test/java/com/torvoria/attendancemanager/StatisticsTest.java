/*
 * Checks the drawer's Statistics screen against four attendance days inserted for a signed-in
 * user. setUp writes one period, with 7:30 to 8:30 arrival and 14:45 to 15:45 leave windows, and
 * the days. open starts the drawer, picks Statistics and a month row from the action bar
 * navigation. tab then switches the ViewPager and returns a tab's view. Tests read chart lines,
 * slices, bars and labels from the graphs, percentages, counters and averages tabs, and check the
 * premium-only year charts and behaviour across settings and logout.
 */
package com.torvoria.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Application;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.torvoria.attendancemanager.chart.Bar;
import com.torvoria.attendancemanager.chart.BarGraph;
import com.torvoria.attendancemanager.chart.Line;
import com.torvoria.attendancemanager.chart.LineGraph;
import com.torvoria.attendancemanager.chart.LinePoint;
import com.torvoria.attendancemanager.chart.PieGraph;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;

/** The drawer's Statistics screen on days the tests insert: March 2023 (3 days) and May 2023 (1 day). */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /**
     * ARGB colours compared with the colours of lines, slices, bars and points.
     */
    private static final int GREEN = 0xff99cc00, BLUE = 0xff33b5e5, RED = 0xffff4444, ORANGE = 0xffff8800, PURPLE = 0xffaa66cc;
    private Application app;
    /**
     * Kept so lifecycle tests can pause, stop, restart or recreate the drawer that open started.
     */
    private ActivityController<AttendanceDrawer> controller;
    private AttendanceDrawer drawer;

    @Before
    public void setUp() {
        // Tables and rows are made before any activity starts, so the screen reads them on its
        // first load.
        app = RuntimeEnvironment.getApplication();
        TestSupport.signIn(app, "ann", "0", true);
        SQLiteDatabase db = TestSupport.db(app);
        // The period row sign-in stores from the default window times.
        db.insert("ann0_Setting", null, TestSupport.period(TestSupport.at(1970, 1, 1, 0, 0), TestSupport.at(2200, 1, 1, 0, 0),
                "7:30", "8:30", "14:45", "15:45", 0));
        // Mon, Tue, Wed in March (expected leave 7 h after arrival), one Tuesday in May.
        day(db, TestSupport.at(2023, 3, 6, 7, 20), TestSupport.at(2023, 3, 6, 14, 50), 0, 0);
        // Tuesday arrives 15 minutes after the arrival window closes at 8:30.
        day(db, TestSupport.at(2023, 3, 7, 8, 45), TestSupport.at(2023, 3, 7, 15, 30), 15, 0);
        // Wednesday leaves at 14:00, 45 minutes before the leave window opens.
        day(db, TestSupport.at(2023, 3, 8, 8, 0), TestSupport.at(2023, 3, 8, 14, 0), 0, 45);
        // May's only day is 60 minutes late, so May has no day on time.
        day(db, TestSupport.at(2023, 5, 2, 9, 30), TestSupport.at(2023, 5, 2, 16, 0), 60, 0);
        db.close();
    }

    /**
     * Expected leave is stored as arrival plus 7 h; late and earlyLeave are stored as minutes.
     */
    private static void day(SQLiteDatabase db, long in, long out, int late, int earlyLeave) {
        ContentValues v = new ContentValues();
        v.put("in_time", in);
        v.put("out_time", out);
        v.put("expect_time", in + 7 * 3600000L);
        v.put("late_time", late);
        v.put("early_late_time", earlyLeave);
        db.insert("ann0_DaysAttend", null, v);
    }

    /** Starts the drawer, picks Statistics and then the month at the given row of the list. */
    private void open(int month) {
        // Each call builds a new drawer and replaces both controller and drawer.
        controller = Robolectric.buildActivity(AttendanceDrawer.class).setup();
        drawer = controller.get();
        TestSupport.pick(drawer, TestSupport.STATISTICS);
        pickMonth(month);
    }

    private void pickMonth(int row) {
        // Rows run newest first: 0 is May 2023, 1 April, 2 March.
        drawer.getActionBar().setSelectedNavigationItem(row);
        ShadowLooper.idleMainLooper();
    }

    /** Shows the pager's tab and returns its view. */
    private View tab(int index) {
        ViewPager pager = (ViewPager) drawer.findViewById(R.id.pager);
        // false switches without smooth scrolling; idling lets the page's views be built before
        // they are read.
        pager.setCurrentItem(index, false);
        ShadowLooper.idleMainLooper();
        // Reads the view of the fragment the adapter returns for that index.
        return ((Statistics.DemoCollectionPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Joins each point's Y with two decimals; Locale.US keeps a dot as decimal separator whatever
     * the default locale, so 7:20 reads as 7.33.
     */
    private static String ys(Line line) {
        StringBuilder b = new StringBuilder();
        for (LinePoint p : line.getPoints()) {
            b.append(String.format(java.util.Locale.US, "%.2f ", p.getY()));
        }
        return b.toString().trim();
    }

    /**
     * Depth-first search returning the first Spinner under the view, or null.
     */
    private static Spinner spinner(View v) {
        if (v instanceof Spinner) {
            return (Spinner) v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                Spinner s = spinner(((ViewGroup) v).getChildAt(i));
                if (s != null) {
                    return s;
                }
            }
        }
        return null;
    }

    @Test
    public void monthPickerListsRecordedMonthsNewestFirstAndRefillsTheTabs() {
        open(0);
        // The first Spinner in the window holds the month list.
        Spinner list = spinner(drawer.getWindow().getDecorView());
        ArrayList<String> months = new ArrayList<>();
        for (int i = 0; i < list.getCount(); i++) {
            months.add(list.getItemAtPosition(i).toString());
        }
        // April 2023 is listed though no day was recorded in it.
        assertEquals("[May 2023, April 2023, March 2023]", months.toString());
        assertEquals("May", text(tab(0), R.id.dawn_2));
        // May's one day is 60 minutes late, hence 0 of 1.
        assertEquals("Days on time (May): 0 / 1", text(tab(1), R.id.perc_days));

        pickMonth(2);
        assertEquals("March", text(tab(0), R.id.dawn_2));
        // In March Monday and Wednesday have zero late minutes and Tuesday has 15, so 2 of 3.
        assertEquals("Days on time (March): 2 / 3", text(tab(1), R.id.perc_days));
        assertEquals("Totals for March so far", text(tab(2), R.id.bar_title_month));
        assertEquals("Average arrival in March by weekday", text(tab(3), R.id.attend_month));
    }

    @Test
    public void graphsTabDrawsArrivalAndLeaveAgainstTheWindowWithTipsForFewDays() {
        open(2);
        View v = tab(0);
        ArrayList<Line> in = ((LineGraph) v.findViewById(R.id.linegraph)).getLines();
        // Values are hours as decimals: 7.50 and 8.50 are the window's 7:30 and 8:30, and 7.33,
        // 8.75, 8.00 are the arrivals 7:20, 8:45 and 8:00.
        assertEquals("7.50 7.50 7.50", ys(in.get(0)));
        assertEquals("8.50 8.50 8.50", ys(in.get(1)));
        assertEquals("7.33 8.75 8.00", ys(in.get(2)));
        assertEquals(GREEN, in.get(2).getColor());
        ArrayList<Line> out = ((LineGraph) v.findViewById(R.id.linegraph_leave)).getLines();
        // Leave chart: window start 14:45 as 14.75, expected leave at arrival plus 7 h (7:20 gives
        // 14.33), then the actual leaves 14:50, 15:30 and 14:00.
        assertEquals("14.75 14.75 14.75", ys(out.get(0)));
        assertEquals("14.33 15.75 15.00", ys(out.get(1)));
        assertEquals("14.83 15.50 14.00", ys(out.get(2)));
        assertEquals("6:00 8:00 10:00 6 March 8", text(v, R.id.left_1) + " " + text(v, R.id.left_2) + " "
                + text(v, R.id.left_3) + " " + text(v, R.id.dawn_1) + " " + text(v, R.id.dawn_2) + " " + text(v, R.id.dawn_3));
        assertEquals("1:00 3:00 5:00", text(v, R.id.left_1_leave) + " " + text(v, R.id.left_2_leave) + " " + text(v, R.id.left_3_leave));
        // March's three days hide the tip; May's single day shows both tips.
        assertEquals(View.GONE, v.findViewById(R.id.tip1).getVisibility());

        pickMonth(0);
        v = tab(0);
        assertEquals(View.VISIBLE, v.findViewById(R.id.tip1).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tip2).getVisibility());
    }

    @Test
    public void percentagesTabShowsOnTimeAgainstLateDays() {
        open(2);
        View v = tab(1);
        PieGraph pie = (PieGraph) v.findViewById(R.id.piegraph);
        // Slices count days: 2 on time in green and 1 late in red; 2 of 3 rounds to 67%.
        assertEquals(2, pie.getSlices().get(0).getValue(), 0);
        assertEquals(GREEN, pie.getSlices().get(0).getColor());
        assertEquals(1, pie.getSlices().get(1).getValue(), 0);
        assertEquals(RED, pie.getSlices().get(1).getColor());
        assertEquals("On time 67% of the days", text(v, R.id.perc));
        assertEquals("Days on time (March): 2 / 3", text(v, R.id.perc_days));
        // Without premium the year pie is invisible but keeps its space, and a tip is shown.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.re_piegraph_year).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tip3).getVisibility());
    }

    @Test
    public void countersTabTotalsLateAndEarlyTimes() {
        open(2);
        View v = tab(2);
        ArrayList<Line> lines = ((LineGraph) v.findViewById(R.id.linegraph)).getLines();
        // Lines are running totals in minutes over the days: early arrival is 10 from Monday's
        // 7:20 against 7:30, late arrival gains Tuesday's 15, early leave gains Wednesday's 45.
        assertEquals("10.00 10.00 10.00", ys(lines.get(0)));
        assertEquals("0.00 0.00 45.00", ys(lines.get(1)));
        assertEquals("0.00 15.00 15.00", ys(lines.get(2)));
        assertEquals("30.00 30.00 30.00", ys(lines.get(3)));
        assertEquals("1h 30m 0m", text(v, R.id.left_1) + " " + text(v, R.id.left_2) + " " + text(v, R.id.left_3));
        StringBuilder bars = new StringBuilder();
        for (Bar bar : ((BarGraph) v.findViewById(R.id.bargraph)).getBars()) {
            bars.append(bar.getName()).append('=').append(bar.getValueString()).append(' ');
        }
        // The bars give the month's totals of the same four counts.
        assertEquals("Early arrival=10m Late arrival=15m Early leave=45m Late leave=30m", bars.toString().trim());
        assertEquals(PURPLE, ((BarGraph) v.findViewById(R.id.bargraph)).getBars().get(0).getColor());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.bargraph_year).getVisibility());
        assertEquals("Year charts come with the premium version.", text(v, R.id.tip3));
    }

    @Test
    public void averagesTabColoursWeekdayAveragesAgainstTheWindow() {
        open(2);
        View v = tab(3);
        Line in = ((LineGraph) v.findViewById(R.id.linegraph)).getLines().get(0);
        Line out = ((LineGraph) v.findViewById(R.id.linegraph_leave)).getLines().get(0);
        StringBuilder b = new StringBuilder();
        for (LinePoint p : in.getPoints()) {
            // Arrival points are green when early and red when late; the leave loop reads the
            // colours the other way round, and blue means inside the window.
            b.append(p.keyText).append(' ').append(p.text).append(p.color == GREEN ? " early, " : p.color == RED ? " late, " : p.color == BLUE ? " in, " : " ?, ");
        }
        for (LinePoint p : out.getPoints()) {
            b.append(p.keyText).append(' ').append(p.text).append(p.color == GREEN ? " late, " : p.color == RED ? " early, " : p.color == BLUE ? " in, " : " ?, ");
        }
        // March has one day per weekday, so each average is that day's time on a 12-hour clock:
        // 7:20 is before 7:30, 8:45 after 8:30, and 14:00 before the 14:45 leave window.
        assertEquals("MON 7:20 early, TUE 8:45 late, WED 8:00 in, MON 2:50 in, TUE 3:30 in, WED 2:00 early, ", b.toString());
        assertEquals("6:00 8:00 10:00", text(v, R.id.left_1) + " " + text(v, R.id.left_2) + " " + text(v, R.id.left_3));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.re_linegraph_attend_year).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.tip7).getVisibility());
    }

    @Test
    public void premiumShowsTheYearCharts() {
        // Set before the drawer starts, so the tabs are built with the year charts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsPremium", true).commit();
        open(2);
        View pie = tab(1);
        assertEquals(View.VISIBLE, pie.findViewById(R.id.re_piegraph_year).getVisibility());
        // The year counts all four 2023 days; May's late day makes it 2 of 4.
        assertEquals("Days on time (2023): 2 / 4", text(pie, R.id.perc_year_days));
        View counters = tab(2);
        assertEquals(View.VISIBLE, counters.findViewById(R.id.bargraph_year).getVisibility());
        // Bar 1 is late arrival: 15 minutes in March plus 60 in May gives 1h 15m.
        assertEquals("1h 15m", ((BarGraph) counters.findViewById(R.id.bargraph_year)).getBars().get(1).getValueString());
        View avgs = tab(3);
        assertEquals(View.VISIBLE, avgs.findViewById(R.id.re_linegraph_leave_year).getVisibility());
        // One point for each weekday with data, Monday, Tuesday and Wednesday, since May 2 is a
        // Tuesday.
        assertEquals(3, ((LineGraph) avgs.findViewById(R.id.linegraph_year)).getLines().get(0).getPoints().size());
    }

    @Test
    public void pickingAMonthStillWorksAfterComingBackFromSettings() {
        open(0);
        shadowOf(drawer).clickMenuItem(R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        // Runs the pause, state save, stop and restart that a trip to settings causes.
        controller.pause().saveInstanceState(new Bundle()).stop().restart().resume();
        ShadowLooper.idleMainLooper();

        pickMonth(2);
        // Picking a month afterwards must still refill the tabs.
        assertEquals("March", text(tab(0), R.id.dawn_2));
    }

    @Test
    public void leavingForSettingsPutsTheActionBarBackToStandardNavigation() {
        open(0);
        shadowOf(drawer).clickMenuItem(R.id.action_settings);
        controller.pause().saveInstanceState(new Bundle()).stop();
        // Stopping must take the action bar out of list navigation.
        assertEquals(ActionBar.NAVIGATION_MODE_STANDARD, drawer.getActionBar().getNavigationMode());
    }

    @Test
    public void recreatedAfterALogoutInAnotherDrawerShowsTheHomeScreen() {
        // The signed-out user's tables, which the app's first opening of the database makes.
        SQLiteDatabase db = TestSupport.db(app);
        new AttendanceMangerDbHelper(app).onCreate(db);
        db.close();
        open(0);
        // A second drawer's logout changes the shared preferences; recreating the first must then
        // put MainActivity in the content frame.
        shadowOf(TestSupport.startDrawer()).clickMenuItem(R.id.logout);
        controller.recreate();
        ShadowLooper.idleMainLooper();
        assertTrue(controller.get().getFragmentManager().findFragmentById(R.id.content_frame) instanceof MainActivity);
    }
}
