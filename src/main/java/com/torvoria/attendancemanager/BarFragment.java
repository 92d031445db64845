/*
 * Builds a statistics screen from per-user SQLite tables. A month of attendance rows becomes four
 * running-total lines and four month-total bars, and a year of rows becomes four year-total bars.
 * onCreateView reads the user's period settings first, then calls ReadFromDatabaseLineGraph, whose
 * side effects on g1_up, first_day, last_day and month feed the axis labels, so that call must
 * come before any label is set. ReadFromDatabase sums the same four measures over a month or a
 * year, and findPeriod picks which settings row applies to a record's in_time, which is compared
 * as epoch milliseconds.
 */
package com.torvoria.attendancemanager;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvoria.attendancemanager.Contract.AttendanceMangerContract;
import com.torvoria.attendancemanager.Contract.AttendanceMangerContract.SettingEntry;
import com.torvoria.attendancemanager.chart.Bar;
import com.torvoria.attendancemanager.chart.BarGraph;
import com.torvoria.attendancemanager.chart.Line;
import com.torvoria.attendancemanager.chart.LineGraph;
import com.torvoria.attendancemanager.chart.LinePoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

public class BarFragment extends Fragment {
    /**
     * Holds the highest final running total from ReadFromDatabaseLineGraph; onCreateView rounds it
     * up to whole hours to become the top of the line graph's Y range.
     */
    private int g1_up;
    /**
     * Day of month of the first and last attendance rows in the queried month, shown under the
     * line graph; when the month has no rows, both hold today's day.
     */
    private int first_day;
    private int last_day;
    /**
     * Zero-based Calendar month of the last queried date, written by both read methods and used as
     * an index into the month name array.
     */
    private int month;

    /**
     * Wraps a name in double quotes and doubles any inner quote so it can serve as a SQLite
     * identifier, so a"b becomes "a""b". Table names here are built from the stored username and
     * company code.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstance) {
        View rootView = inflater.inflate(
                R.layout.fragment_bargraph, container, false);


        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        boolean mIsPremium = sharedPreferences.getBoolean("mIsPremium", false);

        // The username and company code prefix every table name, so these two preferences select
        // whose data is shown; U and NO are used when none is stored.
        String username = sharedPreferences.getString("username", "U");
        String company_code = sharedPreferences.getString("company_code", "NO");

        // The settings arrays must be loaded before the attendance queries, because those queries
        // look up each record's period in them.
        String[][] settings = ReadFromSettingDatabase(username, company_code);

        Calendar today = Calendar.getInstance();//Today
        // A positive start argument picks the month and year to display; otherwise the current
        // date is used. The fragment expects an arguments Bundle here.
        if (getArguments().getLong("start") > 0) {
            today.setTimeInMillis(getArguments().getLong("start"));
        }
        // Rows 0 and 1 are running sums of the stored late_time and early_late_time columns. Rows
        // 2 and 3 are running sums, in minutes, of time past the expected leave and of arrival
        // before the period's in start time. Each row has one entry per attendance record in the
        // month.
        int temp[][] = ReadFromDatabaseLineGraph(today, settings);

        //line graph
        if (temp[0].length > 0) {
            LineGraph linegraph = (LineGraph) rootView.findViewById(R.id.linegraph);
            // These colors match the ones makeBar uses for the same measure, so the lines and the
            // bars can be read against each other.
            Line in = getLine(temp[0]);
            in.setColor(getResources().getColor(android.R.color.holo_red_light));
            Line early_in = getLine(temp[2]);
            early_in.setColor(getResources().getColor(android.R.color.holo_green_light));

            Line out = getLine(temp[1]);
            out.setColor(getResources().getColor(android.R.color.holo_orange_dark));
            Line early_out = getLine(temp[3]);
            early_out.setColor(getResources().getColor(android.R.color.holo_purple));


            linegraph.addLine(early_out);
            linegraph.addLine(out);
            linegraph.addLine(in);
            linegraph.addLine(early_in);
            // Rounds up to the next whole hour and always adds at least one: 75 minutes gives 120,
            // and exactly 120 gives 180. The result is therefore never below 60.
            g1_up = (g1_up / 60 + 1) * 60;
            linegraph.setRangeY(0, g1_up);

            //edit text
            TextView l_t = (TextView) rootView.findViewById(R.id.left_1);
            TextView l_m = (TextView) rootView.findViewById(R.id.left_2);
            TextView l_b = (TextView) rootView.findViewById(R.id.left_3);

            TextView b_l = (TextView) rootView.findViewById(R.id.dawn_1);
            TextView b_m = (TextView) rootView.findViewById(R.id.dawn_2);
            TextView b_r = (TextView) rootView.findViewById(R.id.dawn_3);


            // The top label shows the range in whole hours; the bottom label is always zero
            // minutes.
            String hs = String.format(Locale.getDefault(), "%d", g1_up / 60);
            l_t.setText(hs + getString(R.string.h));
            l_b.setText(String.format(Locale.getDefault(), "%d", 0) + getString(R.string.m));

            // The middle label is half the range. A top of 180 gives 90, shown as 1h 30m, and a
            // top of 120 gives 60, shown as 1h. Only a top of 60 reaches the minutes-only branch,
            // giving 30m.
            int minute_1_2 = g1_up / 2;
            hs = String.format(Locale.getDefault(), "%d", minute_1_2 / 60);
            String ms = String.format(Locale.getDefault(), "%d", minute_1_2 % 60);
            if (minute_1_2 % 60 == 0) {
                l_m.setText(hs + getString(R.string.h));
            } else {
                if (minute_1_2 > 59) {
                    l_m.setText(hs + getString(R.string.h) + " " + ms + getString(R.string.m));
                } else {
                    l_m.setText(String.format(Locale.getDefault(), "%d", minute_1_2) + getString(R.string.m));
                }
            }

            // The X axis is labelled only by the first and last recorded days and the month name,
            // because points are plotted by row index rather than by date.
            b_l.setText(String.format(Locale.getDefault(), "%d", first_day));
            b_m.setText(getMonthName(month));
            b_r.setText(String.format(Locale.getDefault(), "%d", last_day));
        }
        TextView tip = (TextView) rootView.findViewById(R.id.tip);
        // A single point cannot form a line, so the tip stays visible for zero or one records.
        if (temp[0].length < 2) {
            tip.setVisibility(View.VISIBLE);
        } else {
            tip.setVisibility(View.GONE);
        }

        TextView textView = (TextView) rootView.findViewById(R.id.bar_title_month);
        TextView textView_year = (TextView) rootView.findViewById(R.id.bar_title_year);

        // The last entry of each running sum is the month total, so the month bars reuse the line
        // data instead of running a separate month query. With no records, all four values stay
        // zero.
        int data[] = {0, 0, 0, 0};
        if (temp[0].length > 0) {
            data[0] = temp[0][temp[0].length - 1];
            data[1] = temp[1][temp[1].length - 1];
            data[2] = temp[2][temp[2].length - 1];
            data[3] = temp[3][temp[3].length - 1];
        }

        textView.setText(getString(R.string.bar_title_b) + " " +getMonthName(month) + " " +getString(R.string.bar_title_a));
        BarGraph barGraph = (BarGraph) rootView.findViewById(R.id.bargraph);
        barGraph.setBars(makeBar(data));

        //year

        Calendar today_y = Calendar.getInstance();//Today
        if (getArguments().getLong("start") > 0) {
            today_y.setTimeInMillis(getArguments().getLong("start"));
        }
        textView_year.setText(getString(R.string.bar_title_b)+ " " + String.format(Locale.getDefault(), "%d", today_y.get(Calendar.YEAR)) + " " +getString(R.string.bar_title_a));
        // Range index 2 asks ReadFromDatabase for the whole calendar year.
        int data_year[] = ReadFromDatabase(2,today_y,settings);
        BarGraph barGraph_y = (BarGraph) rootView.findViewById(R.id.bargraph_year);
        TextView tip3 = (TextView) rootView.findViewById(R.id.tip3);
        // Without premium, the year graph is made INVISIBLE rather than GONE, so it keeps its
        // space while the tip3 message shows; its bars are filled either way.
        barGraph_y.setVisibility(mIsPremium ? View.VISIBLE : View.INVISIBLE);
        tip3.setText(R.string.in_app_statistic);
        tip3.setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
            barGraph_y.setBars(makeBar(data_year));



        return rootView;
    }



    /**
     * Turns four totals into labelled bars, each value formatted by minutesToHours. Indexes follow
     * ReadFromDatabase's result: 0 is late attend, 1 early leave, 2 late leave and 3 early attend.
     * Bars are added early attend first, then late attend, early leave and late leave.
     */
    public ArrayList<Bar> makeBar(int temp[]) {

        ArrayList<Bar> points = new ArrayList<>();

        Bar p0 = new Bar();
        p0.setColor(getResources().getColor(android.R.color.holo_red_light));
        p0.setName(getString(R.string.late_attend));
        p0.setValue(temp[0]);
        p0.setValueString(minutesToHours(temp[0]));

        Bar p1 = new Bar();
        p1.setColor(getResources().getColor(android.R.color.holo_orange_dark));
        p1.setName(getString(R.string.early_leave));
        p1.setValue(temp[1]);
        p1.setValueString(minutesToHours(temp[1]));

        Bar p2 = new Bar();
        p2.setColor(getResources().getColor(android.R.color.holo_green_light));
        p2.setName(getString(R.string.late_leave));
        p2.setValue(temp[2]);
        p2.setValueString(minutesToHours(temp[2]));

        Bar p3 = new Bar();
        p3.setColor(getResources().getColor(android.R.color.holo_purple));
        p3.setName(getString(R.string.early_attend));
        p3.setValue(temp[3]);
        p3.setValueString(minutesToHours(temp[3]));

        points.add(p3);
        points.add(p0);
        points.add(p1);
        points.add(p2);

        return points;
    }

    /**
     * Plots each value at X equal to its index, so points are spaced by record order, not by date.
     */
    public Line getLine(int temp[]) {
        LinePoint p = new LinePoint();
        Line l = new Line();
        l.pointWidth = 1.5f;
        for (int i = 0; i < temp.length; i++) {
            p = new LinePoint();
            p.setX(i);
            p.setY(temp[i]);
            l.addPoint(p);
        }

        return l;
    }
    /**
     * Sums four measures over the month (range_index 1) or the calendar year (range_index 2) that
     * contains today; any other index leaves both bounds at 0. Indexes 0 and 1 total the stored
     * late_time and early_late_time columns. Indexes 2 and 3 are whole minutes past the expected
     * leave and of arrival before the in start time. The Calendar passed in is cleared and moved,
     * and the month field is overwritten.
     */
    public int[] ReadFromDatabase(int range_index, Calendar today, String[][] settings){
        // get from database
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(getActivity());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selectQuery ;
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String username = prefs.getString("username", "U");
        String company_code = prefs.getString("company_code", "NO");

        final Calendar out_calendar = Calendar.getInstance();

        int[] temp = { 0, 0, 0 ,0};

        String[] projection_attend = {
                AttendanceMangerContract.DaysAttendanceEntry._ID,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_NAME_IN_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_NAME_EXPECT_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_NAME_OUT_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_LATE_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_EARLY_LATE_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.TABLE_NAME,

        };


        // Year and month are read before clear() wipes the Calendar's fields.
        final int year_temp = today.get(Calendar.YEAR);//Today
        final int month_temp = today.get(Calendar.MONTH);
        month = month_temp;
        long late_time_total = 0, early_leave_time_total = 0;


        long start_day = 0, end_day = 0;

        // 1: count month
        if (range_index == 1) {
            today.clear();
            // The range runs from midnight on the 1st to midnight on the 1st of the next month.
            // For December, setting month 12 makes the lenient Calendar roll over to January of
            // the next year.
            today.set(year_temp, month_temp, 1, 0, 0, 0);
            start_day = today.getTimeInMillis();
            today.set(Calendar.MONTH, month_temp + 1);
            end_day = today.getTimeInMillis();
        }
        // 2: count year
        else if (range_index == 2) {
            today.clear();
            // The year range runs from midnight on 1 January to midnight on 1 January of the next
            // year.
            today.set(year_temp, Calendar.JANUARY, 1, 0, 0, 0);
            start_day = today.getTimeInMillis();
            today.set(Calendar.YEAR, year_temp + 1);
            end_day = today.getTimeInMillis();
        }

        // Both bounds are inclusive (>= and <=), and rows come back in ascending in_time order.
        selectQuery = "SELECT * FROM " + quoteIdentifier(username + company_code + projection_attend[6]) + " WHERE " + projection_attend[1] +
                " >= " + start_day + " AND " + projection_attend[1] + " <= " + end_day + " ORDER BY " + projection_attend[1] + " ASC";

        Cursor names = db.rawQuery(selectQuery, null);

        if (names != null) {
            late_time_total = 0;
            early_leave_time_total = 0;

            // Enter the day list
            if (names.moveToFirst()) {
                do {

                    temp[0] += names.getInt(names.getColumnIndex(projection_attend[4]));
                    temp[1] += names.getInt(names.getColumnIndex(projection_attend[5]));

                    // Chooses the settings row whose start period precedes this record's in_time,
                    // then reads that row's in start time as hour:minute text. A value without a
                    // colon, or with non-numeric parts, throws here.
                    int cur_period = findPeriod(names.getLong(names.getColumnIndex(projection_attend[1])) , settings[0]);// settings[0] start times in setting saved


                    String in_start_time = settings[1][cur_period];
                    int hour = Integer.parseInt(in_start_time.split(":")[0]);
                    int minute = Integer.parseInt(in_start_time.split(":")[1]);

                    // A positive out_time minus expect_time means the person stayed past the
                    // expected leave; earlier departures add nothing.
                    long staff_work_hours = names.getLong(names.getColumnIndex(projection_attend[3])) - names.getLong(names.getColumnIndex(projection_attend[2]));

                    // time spent after the expected leave time
                    if (staff_work_hours > 0) {
                        late_time_total += names.getLong(names.getColumnIndex(projection_attend[3])) - names.getLong(names.getColumnIndex(projection_attend[2]));
                    }

                    // Moves the record's in_time to the period's in start hour and minute on the
                    // same day, keeping its seconds and milliseconds. An arrival at 08:50:30
                    // against a 09:00 start gives 10 minutes of early arrival; later arrivals add
                    // nothing.
                    out_calendar.setTimeInMillis(names.getLong(names.getColumnIndex(projection_attend[1])));
                    out_calendar.set(Calendar.HOUR_OF_DAY, hour);
                    out_calendar.set(Calendar.MINUTE, minute);


                    long early_leave_temp = out_calendar.getTimeInMillis() - names.getLong(names.getColumnIndex(projection_attend[1]));

                    if (early_leave_temp > 0) {
                        early_leave_time_total += early_leave_temp;
                    }
                }
                while (names.moveToNext());
            }

            // Millisecond totals are converted once at the end, so partial minutes from different
            // days add up before they are truncated.
            temp[2] = longToMinutes(late_time_total);
            temp[3] = longToMinutes(early_leave_time_total);
        }
        names.close();
        db.close();
        return temp;
    }

    /**
     * Builds four running totals for the line graph, one entry per attendance record in today's
     * month. Indexes 0 and 1 accumulate the stored late_time and early_late_time columns; 2 and 3
     * accumulate minutes past the expected leave and of early arrival, computed as in
     * ReadFromDatabase. It also sets month, first_day, last_day and g1_up, and clears and moves
     * the passed Calendar.
     */
    public int[][] ReadFromDatabaseLineGraph(Calendar today, String[][] settings) {

        // get from database
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(getActivity());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String selectQuery ;
        final Calendar out_calendar = Calendar.getInstance();
        Cursor names;
        String[] projection_attend = {
                AttendanceMangerContract.DaysAttendanceEntry._ID,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_NAME_IN_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_NAME_EXPECT_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_NAME_OUT_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_LATE_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.COLUMN_EARLY_LATE_TIME,
                AttendanceMangerContract.DaysAttendanceEntry.TABLE_NAME,
        };
        // get preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String username = prefs.getString("username", "U");
        String company_code = prefs.getString("company_code", "NO");

        long staff_work_hours;
        long in_late_time = 0, out_early_time = 0;
        final int year_temp = today.get(Calendar.YEAR);//Today
        final int month_temp = today.get(Calendar.MONTH);
        month = month_temp;
        today.clear();
        today.set(year_temp, month_temp, 1, 0, 0, 0);
        long start_day = today.getTimeInMillis();
        today.set(Calendar.MONTH, month_temp + 1);
        long end_day = today.getTimeInMillis();
        selectQuery = "SELECT * FROM " + quoteIdentifier(username + company_code + projection_attend[6]) + " WHERE " + projection_attend[1] +
                " >= " + start_day + " AND " + projection_attend[1] + " <= " +end_day + " ORDER BY " + projection_attend[1] + " ASC";

        names = db.rawQuery(selectQuery, null);

        // The arrays are sized by the row count, so an empty month yields four empty rows, which
        // onCreateView uses to skip the line graph.
        int[][] records = new int[4][names.getCount()];
        Log.d("test_graph_bar", "count: " + names.getCount());

        // Check if our result was valid.
        if (names != null) {
            int i = 0;

            if (names.moveToFirst()) {

                // The first record seeds index 0, which has no predecessor. Every later record
                // adds to entry i - 1, so entry i holds the total through record i.
                records[0][0] = names.getInt(names.getColumnIndex(projection_attend[4]));
                records[1][0] = names.getInt(names.getColumnIndex(projection_attend[5]));

                staff_work_hours = names.getLong(names.getColumnIndex(projection_attend[3])) - names.getLong(names.getColumnIndex(projection_attend[2]));


                if (staff_work_hours > 0) {
                    in_late_time += names.getLong(names.getColumnIndex(projection_attend[3])) - names.getLong(names.getColumnIndex(projection_attend[2]));
                }

                i++;

                int cur_period = findPeriod(names.getLong(names.getColumnIndex(projection_attend[1])) , settings[0]);// settings[0] start times in setting saved

                String in_start_time = settings[1][cur_period];
                int hour = Integer.parseInt(in_start_time.split(":")[0]);
                int minute = Integer.parseInt(in_start_time.split(":")[1]);

                out_calendar.setTimeInMillis(names.getLong(names.getColumnIndex(projection_attend[1])));
                out_calendar.set(Calendar.HOUR_OF_DAY, hour);
                out_calendar.set(Calendar.MINUTE, minute);


                long early_leave_temp = out_calendar.getTimeInMillis() - names.getLong(names.getColumnIndex(projection_attend[1]));

                if (early_leave_temp > 0) {
                    out_early_time += early_leave_temp;
                }

                //Temporary save in minutes
                records[2][0] = longToMinutes(in_late_time);
                records[3][0] = longToMinutes(out_early_time);


                while (names.moveToNext()) {

                    records[0][i] = records[0][i - 1] + names.getInt(names.getColumnIndex(projection_attend[4]));
                    records[1][i] = records[1][i - 1] + names.getInt(names.getColumnIndex(projection_attend[5]));

                    staff_work_hours = names.getLong(names.getColumnIndex(projection_attend[3])) - names.getLong(names.getColumnIndex(projection_attend[2]));


                    if (staff_work_hours > 0) {
                        in_late_time += names.getLong(names.getColumnIndex(projection_attend[3])) - names.getLong(names.getColumnIndex(projection_attend[2]));
                    }
                    cur_period = findPeriod(names.getLong(names.getColumnIndex(projection_attend[1])) , settings[0]);// settings[0] start times in setting saved

                    in_start_time = settings[1][cur_period];
                    hour = Integer.parseInt(in_start_time.split(":")[0]);
                    minute = Integer.parseInt(in_start_time.split(":")[1]);

                    out_calendar.setTimeInMillis(names.getLong(names.getColumnIndex(projection_attend[1])));
                    out_calendar.set(Calendar.HOUR_OF_DAY, hour);
                    out_calendar.set(Calendar.MINUTE, minute);

                    early_leave_temp = out_calendar.getTimeInMillis() - names.getLong(names.getColumnIndex(projection_attend[1]));

                    if (early_leave_temp > 0) {
                        out_early_time += early_leave_temp;
                    }



                    records[2][i] = longToMinutes(in_late_time);
                    records[3][i] = longToMinutes(out_early_time);

                    i++;
                }
            }

            // Reads the first and last in_time for the axis labels. With no rows, the calendar
            // keeps the current date, so both labels get today's day of month.
            names.moveToFirst();
            Calendar calendar = Calendar.getInstance();
            if (names.getCount() > 0) {
                calendar.setTimeInMillis(names.getLong(names.getColumnIndex(projection_attend[1])));
            }
            first_day = calendar.get(Calendar.DAY_OF_MONTH);

            names.moveToLast();
            if (names.getCount() > 0) {
                calendar.setTimeInMillis(names.getLong(names.getColumnIndex(projection_attend[1])));
            }
            last_day = calendar.get(Calendar.DAY_OF_MONTH);



            // After the loop, i equals the row count, so i - 1 is the final entry and g1_up
            // becomes the largest of the four month totals. With no rows, g1_up keeps its previous
            // value.
            if (names.getCount() > 0) {
                g1_up = Math.max(Math.max(records[0][i - 1], records[1][i - 1]), Math.max(records[2][i - 1], records[3][i - 1]));
            }

        }


        names.close();
        db.close();
        return records;


    }

    /**
     * Returns the entry at the zero-based month index, with January as 0, or an empty string if
     * the index falls outside the array.
     */
    private String getMonthName(int month){
        String[] monthsArr = getResources().getStringArray(R.array.month_names);
        for(int i = 0; i < monthsArr.length; i++){
            if(i == month){
                return monthsArr[i];
            }
        }
        return "";
    }

    /**
     * Integer division drops any partial minute before rounding, so 150000 ms gives 2 and 59999 ms
     * gives 0.
     */
    public int longToMinutes(long m) {

        return Math.round(m / (1000 * 60));
    }

    /**
     * Formats minutes with the h and m string resources: 90 gives 1h 30m, 120 gives 2h, 45 gives
     * 45m and 0 gives 0m.
     */
    public String minutesToHours(int m) {

        String ss = String.format(Locale.getDefault(), "%d", m / 60);
        String mm = String.format(Locale.getDefault(), "%d", m % 60);
        if (m / 60 > 0 && m % 60 > 0) {
            return ss + getString(R.string.h) + " " + mm + getString(R.string.m);
        } else {
            if (m / 60 > 0) {
                return ss + getString(R.string.h);
            } else {
                return mm + getString(R.string.m);
            }
        }

    }

    /**
     * Returns five parallel arrays indexed by settings row in _ID order. The first holds start
     * periods as decimal strings of the stored long; the others hold in start, in end, out start
     * and out end times as stored text. If the cursor is null, the result is a five-slot array of
     * null rows.
     */
    public String[][] ReadFromSettingDatabase(String username, String company_code){
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(getActivity());
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[][] result = new String[5][];
        String[] projection = {
                SettingEntry._ID,
                SettingEntry.COLUMN_NAME_START_PERIOD,
                SettingEntry.COLUMN_NAME_END_PERIOD,
                SettingEntry.COLUMN_NAME_IN_START_TIME,
                SettingEntry.COLUMN_NAME_IN_END_TIME,
                SettingEntry.COLUMN_NAME_OUT_START_TIME,
                SettingEntry.COLUMN_NAME_OUT_END_TIME,
                SettingEntry.TABLE_NAME,
        };



        String selectQuery = "SELECT * FROM " + quoteIdentifier(username + company_code + projection[7]) + " ORDER BY " + projection[0] +" ASC";

        Cursor names = db.rawQuery(selectQuery, null);
        if (names != null) {
            int nums = names.getCount();
            String[] start_period = new String[nums];
            String[] in_start_times = new String[nums];
            String[] in_end_times = new String[nums];
            String[] out_start_times = new String[nums];
            String[] out_end_times = new String[nums];
            // Enter the day list
            if (names.moveToFirst()) {
                int i = 0;
                do {

                    start_period[i] = "" + names.getLong(names.getColumnIndex(projection[1]));
                    in_start_times[i] = names.getString(names.getColumnIndex(projection[3]));
                    in_end_times[i] = names.getString(names.getColumnIndex(projection[4]));
                    out_start_times[i] = names.getString(names.getColumnIndex(projection[5]));
                    out_end_times[i] = names.getString(names.getColumnIndex(projection[6]));
                    Log.d("test_graph", start_period[i]);
                    i++;
                }
                while (names.moveToNext());
            }
            result = new String[][]{start_period, in_start_times, in_end_times, out_start_times, out_end_times};

        }
        names.close();
        db.close();
        return result;
    }

    /**
     * Comparison is strict and the scan follows array order, which is _ID order rather than start
     * value. With starts 100 and 500, time 600 gives 1, time 300 gives 0, and time 500 also gives
     * 0.
     */
    public int findPeriod(long time, String[] start_period){
        // last period whose start is before the given time, or 0 if none
        int i;
        for(i = start_period.length - 1; i >= 0; i--){
            if(time > Long.parseLong(start_period[i])){
                break;
            }
        }
        if(i == -1){
            return 0;
        }
        else{
            return i;
        }
    }
}
