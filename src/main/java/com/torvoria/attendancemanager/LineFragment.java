/*
 * Shows one month of attendance as two line graphs, one for arrivals and one for departures, each
 * with axis labels. onCreateView picks the month from the "start" argument, or uses the current
 * month, and calls ReadFromDatabase. ReadFromDatabase reads that month's day rows and, through
 * ReadFromSettingDatabase and findPeriod, the scheduled windows in force on each day. It returns
 * six parallel arrays of hours of day. As a side effect it sets the month, the first and last day
 * and the four Y bounds in fields, which onCreateView reads afterwards, so it must run first.
 * getLine turns each array into a plotted line.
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

import com.torvoria.attendancemanager.chart.Line;
import com.torvoria.attendancemanager.chart.LineGraph;
import com.torvoria.attendancemanager.chart.LinePoint;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class LineFragment extends Fragment {
    /**
     * Y-axis bounds in hours of day for the arrival graph (g1) and the leave graph (g2). Each _up
     * holds the smallest hour and each _down the largest. Zero means unset, and nothing here
     * resets them, so they carry over between calls.
     */
    private double g1_up,g1_down;
    private double g2_up,g2_down;
    /**
     * Holds the 0-based Calendar month and the days of month of the first and last rows shown, all
     * set by ReadFromDatabase.
     */
    private int month;
    private int first_day;
    private int last_day;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_linegraph, container, false);
        Calendar today = Calendar.getInstance();
        // A positive "start" argument, in epoch milliseconds, selects the month to show.
        if(getArguments().getLong("start")>0)today.setTimeInMillis(getArguments().getLong("start"));
        double[][] res_array = ReadFromDatabase(today);

        // Graphs and labels are built only when the month has at least one row.
        if (res_array[0].length > 0) {
            Log.d("test_days", res_array[0].length + "");
            LineGraph li = (LineGraph) v.findViewById(R.id.linegraph);

            // The arrival graph plots the scheduled window start, the window end and the actual
            // arrival time.
            Line l = getLine(res_array[4]);//res_array 0=in end 1=in time 2=expected time 3=out time 4=in start 5=out start
            l.setColor(getResources().getColor(android.R.color.holo_orange_dark));
            li.addLine(l);

            l = getLine(res_array[0]);
            l.setColor(getResources().getColor(android.R.color.holo_blue_light));
            li.addLine(l);

            l = getLine(res_array[1]);
            l.setColor(getResources().getColor(android.R.color.holo_green_light));
            li.addLine(l);
            // Bounds become the Y range, with the larger value (g1_down) passed first.
            li.setRangeY(Math.round(g1_down), Math.round(g1_up));
            li.setLineToFill(1);

            LineGraph li_left = (LineGraph) v.findViewById(R.id.linegraph_leave);

            l = getLine(res_array[5]);//out start
            l.setColor(getResources().getColor(android.R.color.holo_orange_dark));
            li_left.addLine(l);

            l = getLine(res_array[2]);
            l.setColor(getResources().getColor(android.R.color.holo_blue_light));
            li_left.addLine(l);

            l = getLine(res_array[3]);
            l.setColor(getResources().getColor(android.R.color.holo_green_light));
            li_left.addLine(l);
            li_left.setRangeY(Math.round(g2_down), Math.round(g2_up));
            li_left.setLineToFill(1);

            TextView t1 = (TextView)v.findViewById(R.id.left_1);
            TextView t2 = (TextView)v.findViewById(R.id.left_2);
            TextView t3 = (TextView)v.findViewById(R.id.left_3);

            TextView t4 = (TextView)v.findViewById(R.id.dawn_1);
            TextView t5 = (TextView)v.findViewById(R.id.dawn_2);
            TextView t6 = (TextView)v.findViewById(R.id.dawn_3);

            TextView t1_left = (TextView)v.findViewById(R.id.left_1_leave);
            TextView t2_left = (TextView)v.findViewById(R.id.left_2_leave);
            TextView t3_left = (TextView)v.findViewById(R.id.left_3_leave);

            TextView t4_left = (TextView)v.findViewById(R.id.dawn_1_leave);
            TextView t5_left = (TextView)v.findViewById(R.id.dawn_2_leave);
            TextView t6_left = (TextView)v.findViewById(R.id.dawn_3_leave);

            long l1,l3,l4,l6;
            long l1_left,l3_left,l4_left,l6_left;

            // Whole-hour bounds are turned into milliseconds for millisToTime, so a g1_up of 8
            // gives 28,800,000 ms, shown as "8:00".
            l1 = Math.round(g1_up) * 60 * 60 * 1000;//ms
            l3 = Math.round(g1_down) * 60 * 60 * 1000;//ms
            l4 = first_day;
            l6 = last_day;
            t1.setText(millisToTime(l1));
            t3.setText(millisToTime(l3));
            // Half the span added to the low bound gives the midpoint: with up at 8 and down at 10
            // it is 9, labelled "9:00".
            double mean_tmp = (Math.round(g1_down) - Math.round(g1_up))/2.0;
            t2.setText(millisToTime((long) ((mean_tmp + Math.round(g1_up)) * 60 * 60 * 1000)));
            t4.setText(String.format(Locale.getDefault(), "%d",l4));
            t5.setText(getMonthName(month));
            t6.setText(String.format(Locale.getDefault(),"%d",l6));

            l1_left = Math.round(g2_up) * 60*60*1000;//ms
            l3_left = Math.round(g2_down) * 60*60*1000;//ms
            l4_left = first_day;
            l6_left = last_day;
            t1_left.setText(millisToTime(l1_left));
            t3_left.setText(millisToTime(l3_left));
            mean_tmp = (Math.round(g2_down) - Math.round(g2_up))/2.0;
            t2_left.setText(millisToTime((long) ((mean_tmp + Math.round(g2_up)) * 60 * 60 * 1000)));
            t4_left.setText(String.format(Locale.getDefault(), "%d",l4_left));
            t5_left.setText(getMonthName(month));
            t6_left.setText(String.format(Locale.getDefault(),"%d",l6_left));
        }

        TextView t1 = (TextView)v.findViewById(R.id.tip1);
        TextView t2 = (TextView)v.findViewById(R.id.tip2);
        // Tips show when there are fewer than two rows, including a month with no rows.
        if(res_array[0].length < 2) {
            t1.setVisibility(View.VISIBLE);
            t2.setVisibility(View.VISIBLE);
        }
        else {
            t1.setVisibility(View.GONE);
            t2.setVisibility(View.GONE);
        }
        return v;
    }

    /**
     * Each value becomes a point whose x is its index. Zeros are skipped, so a missing time leaves
     * a gap while later points keep their day index.
     */
    public Line getLine(double[] data_in) {
        LinePoint p = new LinePoint();
        Line l = new Line();
        for(int i = 0 ; i < data_in.length; i++){
            p = new LinePoint();
            p.setX(i);
            p.setY(data_in[i]);
            if(data_in[i] != 0)l.addPoint(p);
        }
        return l;
    }

    /**
     * Loads the month's rows, ordered by arrival time, into six arrays and widens the Y bounds to
     * fit them. It changes the Calendar passed in to midnight on the first of the month.
     */
    public double[][] ReadFromDatabase(Calendar today){
        //0:in end, 1:in time, 2:expected time, 3:out time, 4:in start, 5:out start (hours of day)
        double[][] return_integerx = new double[6][];
        AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String username = prefs.getString("username", "U");
        String company_code = prefs.getString("company_code","NO");
        Cursor c;
        String[] col_AD = {"_id", "in_time", "expect_time", "out_time", "late_time", "early_late_time", "_DaysAttend"};
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        // Clearing and then setting yields midnight on the first of the month, so any date in
        // March maps to March 1 00:00.
        today.clear();
        today.set(year, month, 1, 0, 0, 0);
        long datestart = today.getTimeInMillis();
        this.month = today.get(Calendar.MONTH);
        this.first_day = 1;
        // The lenient Calendar normalizes month + 1, so December rolls over to January of the next
        // year. Rows up to and including that midnight match.
        today.set(Calendar.MONTH, month+1);
        long dateend = today.getTimeInMillis();
        // These are defaults, replaced below from the first and last rows.
        this.last_day = 30;
        // The table name joins username, company code and "_DaysAttend", giving each user and
        // company pair its own table. Rows are filtered and sorted on in_time.
        c = db.rawQuery("SELECT * FROM " +  username + company_code + col_AD[6] + " WHERE " + col_AD[1] + " >= " + datestart + " AND " + col_AD[1] + " <= " + dateend + " ORDER BY " + col_AD[1] + " ASC", null);
        for(int i = 0 ; i < 6 ; i++) {
            return_integerx[i] = new double[c.getCount()];
        }
        int i, tp;
        if (c != null) {
            String[][] sts = ReadFromSettingDatabase(username, company_code);// 0:start; 1:inT; 2:intE; 3:outT; 4:outE;

            // The first pass makes the bounds cover every scheduled window used this month, with a
            // half-hour margin. For example, a window from "8:30" to "9:15" gives bounds of 8.0
            // and 9.75.
            if (c.moveToFirst()) {
                do {
                    Log.d("test_graph",g1_up+" "+g1_down+" - "+g2_up+" "+g2_down+" ");
                    tp = findPeriod(c.getLong(c.getColumnIndex(col_AD[1])),sts[0]);
                    String inT=sts[1][tp];
                    String inE=sts[2][tp];
                    String outT=sts[3][tp];
                    String outE=sts[4][tp];
                    Log.d("test_graph",tp+" :: "+inT+" // "+inE+" // "+outT+" // "+outE);
                    // Stored "H:MM" strings become fractional hours, so "8:30" becomes 8.5.
                    double mean_inT = Integer.parseInt(inT.split(":")[0]) + Integer.parseInt(inT.split(":")[1])/(double)60;
                    double mean_inE = Integer.parseInt(inE.split(":")[0]) + Integer.parseInt(inE.split(":")[1])/(double)60;
                    double mean_outT = Integer.parseInt(outT.split(":")[0]) + Integer.parseInt(outT.split(":")[1])/(double)60;
                    double mean_outE = Integer.parseInt(outE.split(":")[0]) + Integer.parseInt(outE.split(":")[1])/(double)60;
                    // A zero bound counts as unset and is seeded from the current row.
                    if(g1_up==0)g1_up = mean_inT-0.5;
                    if(g1_down==0)g1_down = mean_inE+0.5;
                    if(g2_up==0)g2_up = mean_outT-0.5;
                    if(g2_down==0)g2_down = mean_outE+0.5;

                    if(mean_inT-0.5<g1_up)g1_up = mean_inT-0.5;
                    if(mean_inE+0.5>g1_down)g1_down = mean_inE+0.5;
                    if(mean_outT-0.5<g2_up)g2_up = mean_outT-0.5;
                    if(mean_outE+0.5>g2_down)g2_down = mean_outE+0.5;
                } while (c.moveToNext());
            }

            // The second pass fills the arrays. Index i follows the cursor row, so all six arrays
            // stay aligned by day.
            if (c.moveToFirst()) {
                i = 0;
                do {
                    Log.d("test_graph2",g1_up+" "+g1_down+" - "+g2_up+" "+g2_down+" ");
                    tp = findPeriod(c.getLong(c.getColumnIndex(col_AD[1])),sts[0]);
                    String inT=sts[1][tp];
                    String inE=sts[2][tp];
                    String outT=sts[3][tp];
                    String outE=sts[4][tp];
                    Log.d("test_graph2",tp+" :: "+inT+" // "+inE+" // "+outT+" // "+outE);
                    double mean_inT = Integer.parseInt(inT.split(":")[0]) + Integer.parseInt(inT.split(":")[1])/(double)60;
                    double mean_inE = Integer.parseInt(inE.split(":")[0]) + Integer.parseInt(inE.split(":")[1])/(double)60;
                    double mean_outT = Integer.parseInt(outT.split(":")[0]) + Integer.parseInt(outT.split(":")[1])/(double)60;
                    double mean_outE = Integer.parseInt(outE.split(":")[0]) + Integer.parseInt(outE.split(":")[1])/(double)60;
                    return_integerx[0][i]=mean_inE;
                    return_integerx[1][i]=convertToNumber(c.getLong(c.getColumnIndex(col_AD[1])));
                    return_integerx[2][i]=convertToNumber(c.getLong(c.getColumnIndex(col_AD[2])));
                    return_integerx[3][i]=convertToNumber(c.getLong(c.getColumnIndex(col_AD[3])));
                    return_integerx[4][i]=mean_inT;
                    return_integerx[5][i]=mean_outT;
                    // Actual in and out times widen the bounds by one hour on each side. A zero
                    // time counts as not recorded and is ignored.
                    if(return_integerx[1][i]!=0 && g1_up > return_integerx[1][i]-1)g1_up = return_integerx[1][i]-1;
                    if(return_integerx[1][i]!=0 && g1_down < return_integerx[1][i]+1)g1_down = return_integerx[1][i]+1;
                    if(return_integerx[3][i]!=0 && g2_up > return_integerx[3][i]-1)g2_up = return_integerx[3][i]-1;
                    if(return_integerx[3][i]!=0 && g2_down < return_integerx[3][i]+1)g2_down = return_integerx[3][i]+1;
                    i++;
                } while (c.moveToNext());
            }
            // first_day and last_day come from the first and last in_time, since the cursor is
            // sorted ascending. With no rows, tmp stays at the current time, so both become
            // today's day of month.
            c.moveToFirst();
            Calendar tmp;
            tmp = Calendar.getInstance();
            if(c.getCount()>0)tmp.setTimeInMillis(c.getLong(c.getColumnIndex(col_AD[1])));
            this.first_day = tmp.get(Calendar.DAY_OF_MONTH);
            c.moveToLast();
            if(c.getCount()>0)tmp.setTimeInMillis(c.getLong(c.getColumnIndex(col_AD[1])));
            this.last_day = tmp.get(Calendar.DAY_OF_MONTH);
        }
        c.close();
        db.close();
        // Bounds are rounded to whole hours, so 7.75 becomes 8.0.
        g1_up=Math.round(g1_up);
        g1_down=Math.round(g1_down);
        g2_up=Math.round(g2_up);
        g2_down=Math.round(g2_down);
        Log.d("test_graph_round",g1_up+" "+g1_down+" - "+g2_up+" "+g2_down+" ");
        return return_integerx;
    }

    /**
     * Returns the local hour plus minutes over 60. Seconds are dropped, so 14:45:59 gives 14.75.
     */
    public double convertToNumber(long timeLong){
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timeLong);
        int h = c.get(Calendar.HOUR_OF_DAY);
        int m = c.get(Calendar.MINUTE);
        double mm = m;
        return h + mm / 60;
    }

    /**
     * Integer division truncates to whole minutes before Math.round, so 90,000 ms gives 1.
     */
    public int longToMinutes(long time){
        return Math.round(time / (60*1000));
    }

    /**
     * Takes milliseconds: 32,400,000 ms is 540 minutes, shown as "9:00". The
     * "h:mm" pattern is 12-hour with no AM/PM, so 13:00 also shows as "1:00".
     */
    public String millisToTime(long m){
        int min = longToMinutes(m);
        int hh = min / 60;
        int mm = min % 60;
        // Only the hour and minute are set, on today's date. The pattern ignores every other
        // field.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY,hh);
        c.set(Calendar.MINUTE,mm);
        SimpleDateFormat fmt = new SimpleDateFormat("h:mm");
        return fmt.format(c.getTime());
    }

    /**
     * Returns the month_names entry at the 0-based Calendar month, or an empty string when the
     * index is out of range.
     */
    private String getMonthName(int month1){
        String ret = "";
        String[] s = getResources().getStringArray(R.array.month_names);
        for(int i = 0 ; i < s.length ; i++)
            if(i==month1)
                ret = s[i];
        return ret;
    }

    /**
     * Reads every settings row for the user and company, ordered by _id, into five parallel arrays
     * indexed by cursor position. The first holds each period start as the decimal string of a
     * long, and the other four hold the window time strings. When the cursor is null, all five
     * entries stay null.
     */
    public String[][] ReadFromSettingDatabase(String username, String company_code){
        AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(getActivity());
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        String[][] return_string = new String[5][];
        String[] col_S = {"_id", "start_period", "end_period", "in_start_time", "in_end_time", "out_start_time", "out_end_time", "_Setting"};
        Cursor c = db.rawQuery("SELECT * FROM " + username + company_code + col_S[7] + " ORDER BY " + col_S[0] +" ASC", null);
        if (c != null) {
            int c_c = c.getCount();
            String[] stT = new String[c_c];
            String[] initT = new String[c_c];
            String[] inlateT = new String[c_c];
            String[] outT = new String[c_c];
            String[] outlateT = new String[c_c];
            if(c.moveToFirst()){
                do {
                    int i = c.getPosition();
                    stT[i] = c.getLong(c.getColumnIndex(col_S[1])) + "";
                    initT[i] = c.getString(c.getColumnIndex(col_S[3]));
                    inlateT[i] = c.getString(c.getColumnIndex(col_S[4]));
                    outT[i] = c.getString(c.getColumnIndex(col_S[5]));
                    outlateT[i] = c.getString(c.getColumnIndex(col_S[6]));
                    Log.d("test_graph_starts",stT[i]);
                }while(c.moveToNext());
            }
            return_string = new String[][]{stT,initT,inlateT,outT,outlateT};
        }
        c.close();
        db.close();
        return return_string;
    }

    /**
     * Scans from the last period downward while the time is at or before that period's start, and
     * returns the first index whose start is strictly earlier, or 0 when there is none. Starts are
     * expected in ascending order. With starts 100, 500 and 900, a time of 600 gives 1, 500 gives
     * 0 because equality steps down, and 50 gives 0.
     */
    public int findPeriod(long a, String[] b){
        int i=b.length-1;
        while(i>=0&&a<=Long.parseLong(b[i]))i--;
        if(i==-1)i=0;
        return i;
    }
}
