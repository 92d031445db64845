/*
 * Reads the reference date from the start argument, or uses the current time when that is 0 or
 * less. It then fills a month chart and a year chart from one COUNT/SUM query each over the
 * signed-in user's DaysAttend table. The arguments bundle must be set before the view is created,
 * because getArguments is dereferenced without a check. fill derives on-time days as the total
 * minus the late days, adds a green and a red slice, and writes the percentage and day-count
 * labels.
 */
package com.torvoria.attendancemanager;

import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torvoria.attendancemanager.chart.PieGraph;
import com.torvoria.attendancemanager.chart.PieSlice;

import java.util.Calendar;
import java.util.Locale;

/**
 * The percentages tab: the month's attendance days on time (late_time 0) against late days, and
 * the same for the year, shown only when "mIsPremium" is set.
 */
public class PieFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_piegraph, container, false);
        boolean mIsPremium = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("mIsPremium", false);

        Calendar cal = Calendar.getInstance();
        if (getArguments().getLong("start") > 0) cal.setTimeInMillis(getArguments().getLong("start"));
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);

        // clear drops the time of day, so the month range runs from 00:00 on the first up to, but
        // not including, the first of the next month. December rolls into January of the next
        // year.
        cal.clear();
        cal.set(year, month, 1);
        long start = cal.getTimeInMillis();
        cal.add(Calendar.MONTH, 1);
        fill(v, R.id.piegraph, R.id.perc, R.id.perc_days, getResources().getStringArray(R.array.month_names)[month],
                countDays(start, cal.getTimeInMillis()));

        // The same calendar is reset to January 1 of the chosen year, giving the range from that
        // January 1 to the next one.
        cal.set(year, Calendar.JANUARY, 1);
        start = cal.getTimeInMillis();
        cal.add(Calendar.YEAR, 1);
        fill(v, R.id.piegraph_year, R.id.perc_year, R.id.perc_year_days, String.format(Locale.getDefault(), "%d", year),
                countDays(start, cal.getTimeInMillis()));

        // INVISIBLE keeps the year chart's space in the layout, while GONE removes the premium tip
        // entirely.
        v.findViewById(R.id.re_piegraph_year).setVisibility(mIsPremium ? View.VISIBLE : View.INVISIBLE);
        v.findViewById(R.id.tip3).setVisibility(mIsPremium ? View.GONE : View.VISIBLE);
        return v;
    }

    /** Returns {days, late days} of the signed-in user's attendance rows with start <= in_time < end. */
    private int[] countDays(long start, long end) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        String table = prefs.getString("username", "U") + prefs.getString("company_code", "NO") + "_DaysAttend";
        SQLiteDatabase db = new AttendanceMangerDbHelper(getActivity()).getReadableDatabase();
        // SUM over the comparison late_time > 0 counts the late rows. Over no rows SQLite returns
        // COUNT 0 and SUM NULL, and getInt reads NULL as 0. Doubling any double quote keeps a
        // quote in the username or company code from ending the quoted table name early.
        Cursor c = db.rawQuery("SELECT COUNT(*), SUM(late_time > 0) FROM \"" + table.replace("\"", "\"\"")
                + "\" WHERE in_time >= ? AND in_time < ?", new String[]{String.valueOf(start), String.valueOf(end)});
        c.moveToFirst();
        int[] days = {c.getInt(0), c.getInt(1)};
        c.close();
        db.close();
        return days;
    }

    private void fill(View v, int pieId, int percId, int daysId, String period, int[] days) {
        int onTime = days[0] - days[1];
        PieGraph pie = (PieGraph) v.findViewById(pieId);
        pie.addSlice(slice(android.R.color.holo_green_light, onTime));
        pie.addSlice(slice(android.R.color.holo_red_light, days[1]));
        // Zero days would divide by zero, so the percentage is then 0. Example: 20 days with 3
        // late gives 17 on time and a rounded 85 percent, shown as 17 / 20.
        int percent = days[0] > 0 ? Math.round(onTime * 100f / days[0]) : 0;
        ((TextView) v.findViewById(percId)).setText(getString(R.string.percent_b) + " "
                + String.format(Locale.getDefault(), "%d%%", percent) + " " + getString(R.string.percent_a));
        ((TextView) v.findViewById(daysId)).setText(getString(R.string.on_time_day) + " (" + period + "): "
                + String.format(Locale.getDefault(), "%d / %d", onTime, days[0]));
    }

    private PieSlice slice(int color, int value) {
        PieSlice s = new PieSlice();
        s.setColor(getResources().getColor(color));
        s.setValue(value);
        return s;
    }
}
