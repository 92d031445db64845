/*
 * Builds a statistics screen of average clock-in and clock-out times per weekday, once for the
 * month and once for the year of a given start instant. onCreateView calls ReadAvgFromDatabase,
 * which reads the day records for the period, averages the hour of day per weekday, and leaves the
 * chart bounds in the g1/g2 fields. getLine then packs the non-zero weekday averages into colored
 * chart points, and millisToTime formats the axis labels. Each ReadAvgFromDatabase call overwrites
 * those fields, so the month charts must be drawn before the year read starts. The yearly charts
 * are shown only when the premium preference is set.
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
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.torvoria.attendancemanager.chart.Line;
import com.torvoria.attendancemanager.chart.LineGraph;
import com.torvoria.attendancemanager.chart.LinePoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class DaysAvgFragment extends Fragment {


    /**
     * Kept public and empty because the Android framework re-creates fragments through the
     * no-argument constructor; inputs arrive through the arguments bundle instead.
     */
    public DaysAvgFragment() {}

    /**
     * Bounds of the attendance chart in hours of the day, set by ReadAvgFromDatabase. g1_up is the
     * smaller, earlier hour and feeds left_1; g1_down is the larger, later hour and feeds left_3.
     * With the default 7:30 to 8:30 window and no records they end up as 7 and 10.
     */
    private double g1_up;
    private double g1_down;
    /**
     * Same bounds for the leave chart; with the default 14:45 to 15:45 window and no records they
     * start as 14.25 and 16.25 and end up as 14 and 17.
     */
    private double g2_up;
    private double g2_down;
    /**
     * Zero-based Calendar.MONTH of the month last read in mode 1; onCreateView reads it only after
     * that call.
     */
    private int month;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_avgsgraph, container, false);

        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());

        // The premium flag decides only the visibility of the yearly charts and their tips; the
        // yearly data is still read either way.
        boolean isPremium = sharedPref.getBoolean("mIsPremium", false);

        Calendar calendar = Calendar.getInstance();

        // A missing or non-positive "start" argument leaves the calendar at the current time;
        // getArguments() must be non-null here.
        if (getArguments().getLong("start") > 0){
            calendar.setTimeInMillis(getArguments().getLong("start"));
        }


        TextView monthTextView = (TextView) rootView.findViewById(R.id.attend_month);
        TextView monthTextView_leave = (TextView) rootView.findViewById(R.id.leave_month);

        // Mode 1 reads the calendar's month. The call also moves the calendar and sets month and
        // the g1/g2 fields, so the title below must follow it.
        double[][] avgs = ReadAvgFromDatabase(calendar, 1);

        monthTextView.setText(getString(R.string.week_att_avg_b) + " " +  getMonthName(month) + " " + getString(R.string.week_att_avg_a));

        monthTextView_leave.setText(getString(R.string.week_leave_avg_b) + " " +  getMonthName(month) + " " + getString(R.string.week_leave_avg_a));

        //check if empty
        int count_att = 0;
        // Counts weekdays with a positive average; the index is Calendar.DAY_OF_WEEK minus one, so
        // 0 is Sunday.
        for (int i = 0; i < avgs[0].length; i++) {
            if (avgs[0][i] > 0){
                count_att +=1;
            }
        }

        int count_leave = 0;
        for (int i = 0; i < avgs[1].length; i++) {
            if (avgs[1][i] > 0){
                count_leave +=1;
            }
        }

        // A chart needs at least two weekdays with data; with zero or one it stays empty and the
        // tip below is shown instead. The leave chart is only drawn when the attendance chart is.
        if (count_att > 1){
            Log.d("test_avgs", "in month");

            LineGraph li = (LineGraph) rootView.findViewById(R.id.linegraph);

            Line l = getLine(avgs[0], 1);

            l.setColor(getResources().getColor(android.R.color.holo_blue_light));
            l.keyTextColor = getResources().getColor(android.R.color.darker_gray);
            li.withKey = true;

            li.addLine(l);
            // Passes the later hour, g1_down, as the first argument and the earlier hour, g1_up,
            // as the second.
            li.setRangeY(Math.round(g1_down), Math.round(g1_up));

            TextView lable1 = (TextView) rootView.findViewById(R.id.left_1);
            TextView lable2 = (TextView) rootView.findViewById(R.id.left_2);
            TextView lable3 = (TextView) rootView.findViewById(R.id.left_3);

            // The bounds are whole hours; multiplying by 60 * 60 * 1000 turns them into the
            // milliseconds millisToTime expects.
            lable1.setText(millisToTime(Math.round(g1_up) * 60 * 60 * 1000));
            lable3.setText(millisToTime(Math.round(g1_down) * 60 * 60 * 1000));

            // Half the span between the two bounds, so the middle label sits halfway: with bounds
            // 7 and 10, middle is 1.5 and left_2 shows 8:30.
            double middle =  ((double)Math.round(g1_down) - Math.round(g1_up)) / 2;
            lable2.setText(millisToTime(((long) ((Math.round(g1_up) + middle) * 60 * 60 * 1000))));

            if (count_leave > 1){
                LineGraph li_leave = (LineGraph) rootView.findViewById(R.id.linegraph_leave);

                Line l_leave = getLine(avgs[1], 2);

                l_leave.setColor(getResources().getColor(android.R.color.holo_blue_light));
                l_leave.keyTextColor = getResources().getColor(android.R.color.darker_gray);
                li_leave.withKey = true;

                li_leave.addLine(l_leave);
                li_leave.setRangeY(Math.round(g2_down), Math.round(g2_up));

                TextView leave_lable1 = (TextView) rootView.findViewById(R.id.left_1_leave);
                TextView leave_lable2 = (TextView) rootView.findViewById(R.id.left_2_leave);
                TextView leave_lable3 = (TextView) rootView.findViewById(R.id.left_3_leave);

                leave_lable1.setText(millisToTime(Math.round(g2_up) * 60 * 60 * 1000));
                leave_lable3.setText(millisToTime(Math.round(g2_down) * 60 * 60 * 1000));

                double leave_middle =  ((double)Math.round(g2_down) - Math.round(g2_up)) / 2;
                leave_lable2.setText(millisToTime(((long) ((Math.round(g2_up) + leave_middle) * 60 * 60 * 1000))));
            }
        }

        //show tip
        TextView tip1 = (TextView)rootView.findViewById(R.id.tip1);
        TextView tip2 = (TextView)rootView.findViewById(R.id.tip2);

        // Both tips belong to the month charts and use the same two-point threshold as the drawing
        // above.
        if (count_att < 2){
            tip1.setVisibility(View.VISIBLE);
        }else {
            tip1.setVisibility(View.GONE);
        }

        if (count_leave < 2){
            tip2.setVisibility(View.VISIBLE);
        }else {
            tip2.setVisibility(View.GONE);
        }

        RelativeLayout r1_ = (RelativeLayout) rootView.findViewById(R.id.re_linegraph_attend_year);
        LinearLayout l1_ = (LinearLayout) rootView.findViewById(R.id.le_linegraph_attend_year);

        // INVISIBLE rather than GONE keeps the yearly chart space in the layout for non-premium
        // users, while tip7 and tip6 show the in-app statistic string.
        r1_.setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
        l1_.setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);

        TextView tip7 = (TextView) rootView.findViewById(R.id.tip7);
        tip7.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        tip7.setText(R.string.in_app_statistic);

        RelativeLayout r2_ = (RelativeLayout) rootView.findViewById(R.id.re_linegraph_leave_year);
        LinearLayout l2_ = (LinearLayout) rootView.findViewById(R.id.le_linegraph_leave_year);

        r2_.setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);
        l2_.setVisibility(isPremium ? View.VISIBLE : View.INVISIBLE);

        TextView tip6 = (TextView) rootView.findViewById(R.id.tip6);
        tip6.setVisibility(isPremium ? View.GONE : View.VISIBLE);
        tip6.setText(R.string.in_app_statistic);

        //year

        Calendar calendar_year = Calendar.getInstance();

        // A fresh calendar is needed because ReadAvgFromDatabase cleared the first one and moved
        // it to the start of the following month.
        if (getArguments().getLong("start") > 0){
            calendar_year.setTimeInMillis(getArguments().getLong("start"));
        }


        TextView yearTextView = (TextView) rootView.findViewById(R.id.attend_year);
        TextView yearTextView_leave = (TextView) rootView.findViewById(R.id.leave_year);

        // The year is taken from the fresh calendar before the read below changes it.
        yearTextView.setText(getString(R.string.week_att_avg_b) + " " + String.format(Locale.getDefault(), "%d", calendar_year.get(Calendar.YEAR))
                + " " + getString(R.string.week_att_avg_a));

        yearTextView_leave.setText(getString(R.string.week_leave_avg_b) + " "
                + String.format(Locale.getDefault(), "%d", calendar_year.get(Calendar.YEAR)) + " " + getString(R.string.week_leave_avg_a));

        // Mode 2 reads from January 1 to January 1 of the next year and overwrites the g1/g2
        // fields, which the yearly charts below now use; month is left unchanged.
        double[][] avgs_year = ReadAvgFromDatabase(calendar_year, 2);

        //check if empty
        int count_att_year = 0;
        for (int i = 0; i < avgs_year[0].length; i++) {
            if (avgs_year[0][i] > 0){
                count_att_year += 1;
            }
        }

        int count_leave_year = 0;
        for (int i = 0; i < avgs_year[1].length; i++) {
            if (avgs_year[1][i] > 0){
                count_leave_year += 1;
            }
        }

        if (count_att_year > 1){
            Log.d("test_avgs", "in year");

            LineGraph li = (LineGraph) rootView.findViewById(R.id.linegraph_year);

            Line l = getLine(avgs_year[0], 1);

            l.setColor(getResources().getColor(android.R.color.holo_blue_light));
            l.keyTextColor = getResources().getColor(android.R.color.darker_gray);
            li.withKey = true;

            li.addLine(l);
            // These bounds now come from the yearly data, not from the monthly read.
            li.setRangeY(Math.round(g1_down), Math.round(g1_up));

            TextView lable1 = (TextView) rootView.findViewById(R.id.left_1_year);
            TextView lable2 = (TextView) rootView.findViewById(R.id.left_2_year);
            TextView lable3 = (TextView) rootView.findViewById(R.id.left_3_year);

            lable1.setText(millisToTime(Math.round(g1_up) * 60 * 60 * 1000));
            lable3.setText(millisToTime(Math.round(g1_down) * 60 * 60 * 1000));

            double middle =  ((double)Math.round(g1_down) - Math.round(g1_up)) / 2;
            lable2.setText(millisToTime(((long) ((Math.round(g1_up) + middle) * 60 * 60 * 1000))));

            if (count_leave_year > 1){
                LineGraph li_leave = (LineGraph) rootView.findViewById(R.id.linegraph_leave_year);

                Line l_leave = getLine(avgs_year[1], 2);

                l_leave.setColor(getResources().getColor(android.R.color.holo_blue_light));
                l_leave.keyTextColor = getResources().getColor(android.R.color.darker_gray);
                li_leave.withKey = true;

                li_leave.addLine(l_leave);
                li_leave.setRangeY(Math.round(g2_down), Math.round(g2_up));

                TextView leave_lable1 = (TextView) rootView.findViewById(R.id.left_1_leave_year);
                TextView leave_lable2 = (TextView) rootView.findViewById(R.id.left_2_leave_year);
                TextView leave_lable3 = (TextView) rootView.findViewById(R.id.left_3_leave_year);

                leave_lable1.setText(millisToTime(Math.round(g2_up) * 60 * 60 * 1000));
                leave_lable3.setText(millisToTime(Math.round(g2_down) * 60 * 60 * 1000));

                double leave_middle =  ((double)Math.round(g2_down) - Math.round(g2_up)) / 2;
                leave_lable2.setText(millisToTime(((long) ((Math.round(g2_up) + leave_middle) * 60 * 60 * 1000))));
            }
        }

        // The yearly tips are only updated for premium users; otherwise they keep the visibility
        // the layout gives them.
        if (isPremium ) {
            //show tip
            TextView tip3 = (TextView)rootView.findViewById(R.id.tip3);
            TextView tip4 = (TextView)rootView.findViewById(R.id.tip4);

            if (count_att_year < 2){
                tip3.setVisibility(View.VISIBLE);
            }else {
                tip3.setVisibility(View.GONE);
            }

            if (count_leave_year < 2){
                tip4.setVisibility(View.VISIBLE);
            }else {
                tip4.setVisibility(View.GONE);
            }
        }

        return rootView;
    }

    /**
     * Turns seven weekday averages into a Line of dots with no connecting stroke. Zero entries are
     * dropped and the rest get consecutive x values, so gaps between weekdays close up: {0, 8.25,
     * 0, 8.5, 0, 0, 0} gives two points at x 0 and 1, labeled names[1] and names[3], with texts
     * 8:15 and 8:30.
     */
    public Line getLine(double[] avgs_month, int kind){
        LinePoint p = new LinePoint();
        Line line = new Line();//declares line object (needs to be created before adding points to it)
        line.lineWidth = 0;
        line.showLine = false;

        //look for empty items

        int count_point = 0;

        for (int i = 0; i < avgs_month.length; i++) {
            if (avgs_month[i] > 0){
                count_point += 1;
            }
        }

        // Fewer points get larger dots and text: up to three use 32/16, four or five use 27/15,
        // and six or seven use 22/14.
        if (count_point <= 3){
            line.pointWidth = 32;
            line.pointTextSize = 16;
        }else if(count_point <= 5){
            line.pointWidth = 27;
            line.pointTextSize = 15;
        }else {
            line.pointWidth = 22;
            line.pointTextSize = 14;
        }

        Log.d("test_work_days_fn", count_point + "");
        double[] avgs = new double[count_point];

        // names is indexed by the same weekday index as avgs_month, so it needs at least seven
        // entries.
        String[] names = getResources().getStringArray(R.array.weak_days_names_sum);
        String[] labes = new String[count_point];

        //fill empty
        int x_ = 0;
        for (int i = 0; i < avgs_month.length; i++) {
            if (avgs_month[i] > 0){
                avgs[x_] = avgs_month[i];
                labes[x_] = names[i];

                x_ += 1;
            }
        }

        // Point text uses the same 12-hour pattern as the axis labels.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm");

        for (int i = 0; i < avgs.length; i++) {

            p = new LinePoint();
            p.setX(i);
            p.setY(avgs[i]);
            p.hasText = true;
            p.text = sdf.format(numToTime(avgs[i]).getTime());
            p.keyText = labes[i].toUpperCase();
            p.hasColor = true;

            // kind is 1 for attendance and 2 for leave. Any other value leaves the point without a
            // set color even though hasColor is true.
            if (kind == 1){
                p.color = checkAttendColor(avgs[i]);//get color for average (attend / leave)
            }else if (kind == 2){
                p.color = checkLeaveColor(avgs[i]);//get color for average (attend / leave)
            }

            Log.d("test_work_days_fn", i + ": " + avgs[i]);

            if(0 != avgs[i]) {
                line.addPoint(p);
            }
        }

        return line;
    }

    /**
     * Colors an attendance average against the attendance window in preferences: earlier than the
     * start is green, later than the end is red, and anything in between is blue. The average is
     * first rounded to two decimals. The stored times are "H:mm"; a value without a colon or with
     * non-numeric parts throws.
     */
    public int checkAttendColor(double avg_point){
        double double_get_time = Double.parseDouble(String.format(Locale.US, "%.2f", avg_point));

        //get preferences
        SharedPreferences DefaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String attendance_start_time = DefaultPrefs.getString("attendance_start_time", "7:30");
        String attendance_end_time = DefaultPrefs.getString("attendance_end_time", "8:30");

        //calculate in times
        String[] start_in = attendance_start_time.split(":");
        String[] end_in = attendance_end_time.split(":");

        double start_hour = (double)(Integer.parseInt(start_in[0]) + ((double)(Integer.parseInt(start_in[1])) / 60));
        // Adding 0.59 of a minute keeps the whole end minute inside the window: with the default
        // 8:30, end_hour is 8 + 30.59/60, about 8.5098, so 8.50 is blue and 8.51 is red.
        double end_hour = (double)(Integer.parseInt(end_in[0]) + ((double)(Integer.parseInt(end_in[1]) + 0.59) / 60));

        if(double_get_time < start_hour){
            return getResources().getColor(android.R.color.holo_green_light);
        }else if (double_get_time > end_hour){
            return getResources().getColor(android.R.color.holo_red_light);
        }

        return getResources().getColor(android.R.color.holo_blue_light);
    }

    /**
     * Same window test for leave times with the colors swapped: before the leave start is red,
     * after the leave end is green, and in between is blue.
     */
    public int checkLeaveColor(double avg_point){
        double double_get_time = Double.parseDouble(String.format(Locale.US, "%.2f", avg_point));

        //get preferences
        SharedPreferences DefaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String leave_start_time = DefaultPrefs.getString("leave_start_time", "14:45");
        String leave_end_time = DefaultPrefs.getString("leave_end_time", "15:45");

        //calculate leave times
        String[] start_in = leave_start_time.split(":");
        String[] end_in = leave_end_time.split(":");

        double start_hour = (double)(Integer.parseInt(start_in[0]) + ((double)(Integer.parseInt(start_in[1])) / 60));
        double end_hour = (double)(Integer.parseInt(end_in[0]) + ((double)(Integer.parseInt(end_in[1]) + 0.59) / 60));

        if(double_get_time < start_hour){
            return getResources().getColor(android.R.color.holo_red_light);
        }else if (double_get_time > end_hour){
            return getResources().getColor(android.R.color.holo_green_light);
        }

        return getResources().getColor(android.R.color.holo_blue_light);
    }

    /**
     * Returns two seven-slot arrays, attendance and leave averages in fractional hours, indexed
     * Sunday = 0 to Saturday = 6, with 0 where no record fell on that day. It also sets the g1/g2
     * fields and, in mode 1, month. It clears and moves month_cal_r, so callers must not reuse
     * that calendar. Mode 1 covers the calendar's month and mode 2 its year; any other mode leaves
     * both timestamps at 0.
     */
    public double[][] ReadAvgFromDatabase(Calendar month_cal_r, int mode){

        SQLiteDatabase db;
        AttendanceMangerDbHelper mydb = new AttendanceMangerDbHelper(getActivity());
        db = mydb.getReadableDatabase();

        //get preferences
        SharedPreferences DefaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

        String username_text =  DefaultPrefs.getString("username", "U");
        String cod_bpartner_text =  DefaultPrefs.getString("company_code", "NO");
        String attendance_start_time = DefaultPrefs.getString("attendance_start_time", "7:30");
        String attendance_end_time = DefaultPrefs.getString("attendance_end_time", "8:30");
        String leave_start_time = DefaultPrefs.getString("leave_start_time", "14:45");
        String leave_end_time = DefaultPrefs.getString("leave_end_time", "15:45");

        //calculate in times
        String[] st_in = attendance_start_time.split(":");
        String[] et_in = attendance_end_time.split(":");

        // Here the window ends are plain hour fractions, without the extra 0.59 minute used by the
        // color checks.
        double start_hour = ((double)Integer.parseInt(st_in[0]) + ((double)Integer.parseInt(st_in[1]) / 60));
        double end_hour = ((double)Integer.parseInt(et_in[0]) + ((double)Integer.parseInt(et_in[1]) / 60));

        //calculate leave times
        String[] st_leave = leave_start_time.split(":");
        String[] et_leave = leave_end_time.split(":");

        double start_hour_leave = ((double)Integer.parseInt(st_leave[0]) + ((double) Integer.parseInt(st_leave[1]) / 60));
        double end_hour_leave = ((double)Integer.parseInt(et_leave[0]) + ((double)Integer.parseInt(et_leave[1]) / 60));


        String[] column = {
                "_id",
                "in_time",
                "expect_time",
                "out_time",
                "late_time",
                "early_late_time",
                "_DaysAttend"
        };

        long start_timestamp = 0;
        long end_timestamp  = 0;

        int current_year = month_cal_r.get(Calendar.YEAR);
        int current_month = month_cal_r.get(Calendar.MONTH);

        // Calendar is lenient, so month + 1 on December rolls over to January of the next year.
        if (mode == 1){
            month_cal_r.clear();
            month_cal_r.set(current_year, current_month, 1, 0, 0, 0);
            start_timestamp = month_cal_r.getTimeInMillis();
            month = month_cal_r.get(Calendar.MONTH);

            month_cal_r.set(Calendar.MONTH, current_month + 1);
            end_timestamp = month_cal_r.getTimeInMillis();
        }else if (mode == 2){
            month_cal_r.clear();
            month_cal_r.set(current_year, Calendar.JANUARY, 1, 0, 0, 0);

            start_timestamp = month_cal_r.getTimeInMillis();

            month_cal_r.set(Calendar.YEAR, current_year + 1);

            end_timestamp = month_cal_r.getTimeInMillis();
        }

        // The bounds start half an hour outside the configured window. Later steps only widen
        // them, so the window always fits on the chart.
        g1_up = start_hour - 0.5;// 0.5 = 30 minutes
        g1_down = end_hour + 0.5;

        g2_up = start_hour_leave - 0.5;
        g2_down = end_hour_leave + 0.5;

        // The table name is the username, then the company code, then _DaysAttend; rows are chosen
        // by in_time between the two timestamps and come back oldest first.
        Cursor c = db.rawQuery(
                "SELECT * FROM " + username_text + cod_bpartner_text + column[6] + " WHERE " + column[1] + " >= " + start_timestamp +
                        " AND " + column[1] + " <= " + end_timestamp + " ORDER BY " + column[1] + " ASC"
                , null
        );

        // Sums and counts per weekday; these stay all zero when the query returns no rows.
        double[] data = {0, 0, 0, 0, 0, 0, 0};
        int[] data_count = {0, 0, 0, 0, 0, 0, 0};

        double[] data_leave = {0, 0, 0, 0, 0, 0, 0};
        int[] data_count_leave = {0, 0, 0, 0, 0, 0, 0};
        double get_time = 0;

        if(c != null){

            if(c.moveToFirst()){
                do{

                    // Both times are read in the device's local time zone, and each takes its
                    // weekday from its own timestamp, so an out_time after midnight counts toward
                    // the next weekday.
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(c.getLong(c.getColumnIndex(column[1])));
                    get_time = convertToNumber(cal.getTimeInMillis());

                    data[cal.get(Calendar.DAY_OF_WEEK) - 1] += get_time;
                    data_count[cal.get(Calendar.DAY_OF_WEEK) - 1] += 1;

                    cal.setTimeInMillis(c.getLong(c.getColumnIndex(column[3])));
                    get_time = convertToNumber(cal.getTimeInMillis());

                    // A converted out time of 0.0, meaning exactly 00:00, is skipped and not
                    // counted.
                    if(get_time > 0){
                        data_leave[cal.get(Calendar.DAY_OF_WEEK) - 1] += get_time;
                        data_count_leave[cal.get(Calendar.DAY_OF_WEEK) - 1] += 1;
                    }

                }while(c.moveToNext());

            }

            // Divides each sum by its count, then widens the bounds so every average keeps an hour
            // of space: an average of 6.5 pulls g1_up from 7.0 down to 5.5.
            for (int i = 0; i < data.length; i++) {
                if (data[i] > 0){
                    data[i] = data[i] / data_count[i];

                    if (data[i] != 0 && g1_up > (data[i] - 1)){
                        g1_up = data[i] - 1;//one hour buffer
                    }
                    if (data[i] != 0 && g1_down <(data[i] + 1)){
                        g1_down = data[i] + 1;//one hour buffer
                    }
                }
            }

            for (int i = 0; i < data_leave.length; i++) {
                if (data_leave[i] > 0){
                    data_leave[i] = data_leave[i] / data_count_leave[i];

                    if (data_leave[i] != 0 && g2_up > (data_leave[i] - 1)){
                        g2_up = data_leave[i] - 1;//one hour buffer
                    }
                    if (data_leave[i] != 0 && g2_down < (data_leave[i] + 1)){
                        g2_down = data_leave[i] + 1;//one hour buffer
                    }
                }
            }


        }

        c.close();
        db.close();

        // Math.round(x - 0.5) equals floor(x), and Math.round(x + 0.5) equals floor(x + 1). So
        // g1_up and g2_up round down, while g1_down and g2_down always move up to the next whole
        // hour: 5.5 becomes 5, and both 9.0 and 9.25 become 10.
        g1_up = Math.round(g1_up - 0.5);
        g1_down = Math.round(g1_down + 0.5);

        g2_up = Math.round(g2_up - 0.5);
        g2_down = Math.round(g2_down + 0.5);

        Log.d("test_up_down", "G1- Up: " + g1_up + ", Down: " + g1_down);
        Log.d("test_up_down", "G2- Up: " + g2_up + ", Down: " + g2_down);

        return new double[][]{data, data_leave};
    }

    /**
     * Turns a timestamp into a local hour of the day with minutes as a fraction and drops the
     * seconds: 8:45 gives 8.75.
     */
    public double convertToNumber(long timestamp){
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);

        return ((double)cal.get(Calendar.HOUR_OF_DAY) + ((double)cal.get(Calendar.MINUTE) / 60));
    }

    /**
     * Reverses convertToNumber for display: 8.75 gives 8 hours and 45 minutes on a cleared
     * calendar, so only hour and minute carry meaning.
     */
    public Calendar numToTime(double get_number){
        // Rounding to two decimals first caps the fraction at 0.99, so minutes reach at most
        // round(59.4) = 59 and never 60.
        get_number = Double.parseDouble(String.format(Locale.US, "%.2f", get_number));

        Calendar cal = Calendar.getInstance();

        cal.clear();
        cal.set(Calendar.HOUR_OF_DAY, (int) get_number);// get int part
        cal.set(Calendar.MINUTE, Math.round((float) ((get_number - (int) get_number) * 60)));//get double part and change to minutes

        return cal;
    }

    /**
     * Dividing two longs already truncates, so this floors for positive input: 90,000 ms gives 1.
     */
    public int longToMinutes(long miliseconds){//calculate minutes
        return Math.round(miliseconds / (60 * 1000));
    }

    /**
     * This takes milliseconds. Hours past 23 roll into the next day on the lenient
     * calendar, so 25 hours shows "1:00". "h:mm" is 12-hour with no am/pm marker.
     */
    public String millisToTime(long miliseconds){
        int minutes = longToMinutes(miliseconds);

        // Example: 30,600,000 ms is 510 minutes, hour 8 and min 30, shown as 8:30.
        int hour = minutes / 60;
        int min = minutes % 60;

        Calendar cal_ = Calendar.getInstance();
        // Only hour and minute are set on today's date; the seconds left over from the current
        // time are not part of the pattern.
        cal_.set(Calendar.HOUR_OF_DAY, hour);
        cal_.set(Calendar.MINUTE, min);

        SimpleDateFormat sdf = new SimpleDateFormat("h:mm");

        return sdf.format(cal_.getTime());
    }

    /**
     * month_num is used as a zero-based index, matching Calendar.MONTH; outside the array's range
     * an empty string comes back.
     */
    private String getMonthName(int month_num){
        String[] m_names = getResources().getStringArray(R.array.month_names);

        for (int i = 0; i < m_names.length; i++) {
            if(i == month_num){
                return m_names[i];
            }
        }

        return "";
    }

    /**
     * Looks up the settings row whose start_period to end_period range contains get_date_stamp
     * and, when several match, takes the one with the highest _id. Returns in_start_time,
     * in_end_time, out_start_time and out_end_time in that order, or four nulls when no row
     * matches.
     */
    public String[] ReadFromSettingDatabase(long get_date_stamp, String username_text, String cod_bpartner_text){
        SQLiteDatabase db;
        AttendanceMangerDbHelper mydb = new AttendanceMangerDbHelper(getActivity());
        db = mydb.getReadableDatabase();

        String[] get_times = new String[4];
        String[] column_setting = {
                "_id",
                "start_period",
                "end_period",
                "in_start_time",
                "in_end_time",
                "out_start_time",
                "out_end_time",
                "_Setting"
        };

        Cursor d = db.rawQuery(
                "SELECT * FROM " + username_text + cod_bpartner_text + column_setting[7] + " WHERE " + column_setting[2] + " >= " + get_date_stamp +
                        " AND " + column_setting[1] + " <= " + get_date_stamp + " ORDER BY " + column_setting[0] + " ASC"
                , null
        );

        if(d != null) {
            if(d.moveToLast()) {
                get_times[0] = d.getString(d.getColumnIndex(column_setting[3]));
                get_times[1] = d.getString(d.getColumnIndex(column_setting[4]));

                get_times[2] = d.getString(d.getColumnIndex(column_setting[5]));
                get_times[3] = d.getString(d.getColumnIndex(column_setting[6]));
            }
        }

        d.close();
        db.close();

        return get_times;
    }
}
