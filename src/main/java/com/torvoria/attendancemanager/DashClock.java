/*
 * Publishes an attendance status to DashClock from values kept in the default shared preferences.
 * When the user is logged in, onUpdateData picks a collapsed status and body from, in order, the
 * weekend, a vacation, the recorded attendance and leave times, or today's configured start and
 * end times. write_time builds the expanded title as a countdown that follows the same order.
 * isaVacationDay queries a per-user vacation table and fills vacation_des and vacation_stat as a
 * side effect, so those fields are only current after it has run. The remaining helpers turn
 * millisecond spans into hour and minute parts, or into day, month and year phrases with plural
 * forms taken from resources.
 */
package com.torvoria.attendancemanager;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

/**
 * DashClock extension that shows the current attendance times.
 */
public class DashClock extends DashClockExtension {

    private static final String TAG = "ExampleExtension";

    // Preferences name
    public static final String PREF_NAME = "pref_name";
    /**
     * Set only by isaVacationDay, to the remaining-time phrase from vacation_title; write_time
     * shows it after its own isaVacationDay call.
     */
    public String vacation_des = "";
    /**
     * Set only by isaVacationDay, to the day count from vacation_status; onUpdateData reads it
     * right after calling isaVacationDay.
     */
    public String vacation_stat = "";

    /**
     * Builds one DashClock update each time the host asks. It needs the preference keys
     * "logged_in", "attend", "leave", "exp_leave" and the start and end times. Then it publishes a
     * status line, an expanded title from write_time, an expanded body, and a click intent that
     * opens AttendanceDrawer.
     */
    @Override
    protected void onUpdateData(int reason) {
        ExtensionData extensionData = new ExtensionData();
        // Asks the DashClock host to call onUpdateData again whenever the screen turns on, so the
        // countdowns stay current without a fixed schedule.
        setUpdateWhenScreenOn(true);

        // Get preference value.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(DashClock.this);
        Resources res = getResources();

        // Logged out, the else branch publishes only the not-logged-in title, with an empty status
        // and body.
        if (sp.getBoolean("logged_in", false)) {

            String body;
            String title;
            Intent intent = new Intent(this, AttendanceDrawer.class);

            // Unset reads as local midnight (of 1 January 1970), which the hour checks take as none.
            Long attend = sp.getLong("attend", -TimeZone.getDefault().getOffset(0));
            Long leave = sp.getLong("leave", 0);
            Long explev = sp.getLong("exp_leave", 0);

            // Times are stored as "H:mm" text and split on ':'. A value without a colon or with
            // non-digits makes parseInt or the index throw.
            String start = sp.getString("attendance_start_time", "7:30");
            String end = sp.getString("attendance_end_time", "8:30");

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(attend);
            Calendar ca = Calendar.getInstance();
            ca.setTimeInMillis(leave);
            Calendar ie = Calendar.getInstance();
            ie.setTimeInMillis(explev);


            // Captured once, so msc and mec are measured from the same instant.
            long cT = System.currentTimeMillis();
            
            Calendar mC1 = Calendar.getInstance();
            mC1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start.split(":")[0]));
            mC1.set(Calendar.MINUTE, Integer.parseInt(start.split(":")[1]));
            mC1.set(Calendar.SECOND, 0);
            // Milliseconds until today's start time: positive before it, negative after. For
            // example, with a start of 7:30 at 7:00:00, msc is 1,800,000.
            Long msc = mC1.getTime().getTime() - cT;

            Calendar mC2 = Calendar.getInstance();
            mC2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end.split(":")[0]));
            mC2.set(Calendar.MINUTE, Integer.parseInt(end.split(":")[1]));
            mC2.set(Calendar.SECOND, 0);
            // Milliseconds until today's end time, measured from the same instant as msc.
            Long mec = mC2.getTime().getTime() - cT;

            Calendar today = Calendar.getInstance();

            title = "";
            body = "";
            SimpleDateFormat timeFormate = new SimpleDateFormat("h:mm a");

            // The branches are tested in order and the first match wins. Non-work days and
            // vacations hide any recorded attendance, and recorded times take precedence over the
            // time-of-day branches.
            if (isaWorkDay(today.get(Calendar.DAY_OF_WEEK)) == false) {
                body = res.getString(R.string.de_weekend);
                title = res.getString(R.string.weekend) + "\n" + printDay(today);

            } else if (isaVacationDay()) {
                // isaVacationDay has just run in the condition above, so vacation_stat holds the
                // day count of the last matching vacation row.
                body = res.getString(R.string.de_vacation);
                title = res.getString(R.string.vacation) + "\n" + vacation_stat;

            } else if (c.get(Calendar.HOUR_OF_DAY) != 00 && ca.get(Calendar.HOUR_OF_DAY) == 00) {

                // Reached when the attendance hour is non-zero but the leave hour is zero, meaning
                // the user has arrived but not left. It shows the arrival time and the expected
                // leave time.
                body = res.getString(R.string.attend_des) + ": " + timeFormate.format(c.getTime());
                title = res.getString(R.string.ex_out_time) + "\n" + timeFormate.format(ie.getTime());

            } else if (c.get(Calendar.HOUR_OF_DAY) != 00 && ca.get(Calendar.HOUR_OF_DAY) != 00) {

                // Both hours are non-zero, so the user has left, and both lines show the leave
                // time.
                body = res.getString(R.string.leave_des) + ": " + timeFormate.format(ca.getTime());
                title = res.getString(R.string.leave_time) + "\n" + timeFormate.format(ca.getTime());

            } else if (msc > 0) {

                // No attendance is recorded and the start time is still ahead.
                body = res.getString(R.string.dash_start_time) + ": " + timeFormate.format(mC1.getTime());
                title = res.getString(R.string.starts) + "\n" + timeFormate.format(mC1.getTime());

            } else if (msc < 0 && mec > 0) {

                // The start time has passed but the end time has not.
                body = res.getString(R.string.dash_start_end_time) + ": " + timeFormate.format(mC2.getTime());
                title = res.getString(R.string.ends) + "\n" + timeFormate.format(mC2.getTime());

            } else if (mec < 0) {

                // Both times have passed. If msc or mec is exactly zero, no branch matches and
                // title and body stay empty.
                body = res.getString(R.string.dash_end_end_time) + ": " + timeFormate.format(mC2.getTime());
                title = res.getString(R.string.closed) + "\n" + timeFormate.format(mC2.getTime());

            }

            // Reads the same preferences again and may run the vacation query a second time, which
            // refills vacation_des before it is used.
            String ex_title = write_time();
            Log.d("test_vacation_des", ex_title);
            // Publish the extension data update.
            publishUpdate(extensionData.visible(true)
                    .icon(R.drawable.ic_stat_dash)
                    .status(title)
                    .expandedTitle(ex_title)
                    .expandedBody(body)
                    .clickIntent(intent));

        } else {

            // The not-logged-in text goes in the expanded title. The status stays empty, so the
            // collapsed view shows no text.
            String e_title = getString(R.string.not_logged_in);
            String li_body = "";
            String li_dbody = "";
            Intent li_intent;

            li_intent = new Intent(this, AttendanceDrawer.class);

            // Publish the extension data update.
            publishUpdate(extensionData.visible(true)
                    .icon(R.drawable.ic_stat_dash)
                    .status(li_body)
                    .expandedTitle(e_title)
                    .expandedBody(li_dbody)
                    .clickIntent(li_intent));

        }


    }

    /**
     * Returns the expanded title. For each case it gives a label followed by "Hh, Mm" from
     * printTimer, or a fixed resource string for non-work days, vacations and finished days.
     */
    private String write_time() {
        String ex_title = "";
        Resources res = getResources();
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(DashClock.this);
        String start = pref.getString("attendance_start_time", "7:30");
        String end = pref.getString("attendance_end_time", "8:30");

        Long attend = pref.getLong("attend", -TimeZone.getDefault().getOffset(0));
        Long explev = pref.getLong("exp_leave", 0);
        Long leave = pref.getLong("leave", 0);

        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(attend);
        Calendar ca = Calendar.getInstance();
        ca.setTimeInMillis(leave);
        Calendar ie = Calendar.getInstance();
        ie.setTimeInMillis(explev);

        long cT = System.currentTimeMillis();

        // Cut-off time, default 15:45. After it, a work day with no attendance reads as done. Only
        // the hour and minute are set below, so seconds and milliseconds keep the current values.
        String absTime = pref.getString("leave_end_time", "15:45");
        int h = Integer.parseInt(absTime.split(":")[0]);
        int m = Integer.parseInt(absTime.split(":")[1]);
        Calendar absEndTime = Calendar.getInstance();
        absEndTime.set(Calendar.HOUR_OF_DAY, h);
        absEndTime.set(Calendar.MINUTE, m);

        // r[1] is the signed time left until the expected leave. r[2] and r[3] are filled only in
        // the no-attendance branch.
        long[] r = {1, 1, 1, 1};
        r[0] = explev - attend;
        r[1] = explev - cT;

        Calendar today = Calendar.getInstance();
        printTimer(r[1]);
        Log.d("test_vacation_des", "" + isaVacationDay());

        // The branches follow the same order as onUpdateData: non-work day, vacation, then
        // attendance state.
        if (!isaWorkDay(today.get(Calendar.DAY_OF_WEEK))) {
            ex_title = res.getString(R.string.not_work_day);
        } else if (isaVacationDay()) {
            // Holds whatever vacation_title produced for the last matching row. This may be empty
            // when the current time lies outside that row's range.
            ex_title = vacation_des;
            Log.d("test_vacation_des", vacation_des);
        } else if (c.get(Calendar.HOUR_OF_DAY) == 00 && (today.getTimeInMillis() > absEndTime.getTimeInMillis() && isaWorkDay(today.get(Calendar.DAY_OF_WEEK)))) {
            // No attendance and the cut-off has passed, so the day is reported as done instead of
            // counting toward the start or end time.
            ex_title = res.getString(R.string.time_done_abs);
        } else if (c.get(Calendar.HOUR_OF_DAY) == 00) {


            // No attendance yet. The title counts down to the start time, or to the end time once
            // the start has passed.
            Calendar mC1 = Calendar.getInstance();
            mC1.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start.split(":")[0]));
            mC1.set(Calendar.MINUTE, Integer.parseInt(start.split(":")[1]));
            mC1.set(Calendar.SECOND, 0);

            String[] time;

            r[2] = (mC1.getTime().getTime() - cT);

            // The start has passed, so the count switches to the end time. Its label tells whether
            // the end is still ahead (r[3] > 0) or already past.
            if (r[2] < 0) {

                Calendar mC2 = Calendar.getInstance();
                mC2.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end.split(":")[0]));
                mC2.set(Calendar.MINUTE, Integer.parseInt(end.split(":")[1]));
                mC2.set(Calendar.SECOND, 0);

                r[3] = (mC2.getTime().getTime() - cT);

                // printTimer drops the sign, so this label is the only thing that shows whether
                // the span is before or after the end time.
                String out_time = (r[3] > 0) ? (res.getString(R.string.start_end_time) + ": ") : (res.getString(R.string.end_end_time) + ": ");
                time = printTimer(r[3]);
                ex_title = out_time + time[0] + res.getString(R.string.h)
                        + res.getString(R.string.comma) + " " + time[1] + res.getString(R.string.m);
            } else {
                time = printTimer(r[2]);
                ex_title = res.getString(R.string.start_time) + ": " + time[0] + res.getString(R.string.h) + res.getString(R.string.comma) + " "
                        + time[1] + res.getString(R.string.m);
            }

        } else {

            Calendar c2 = (Calendar) c.clone();
            c2.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH),
                    Integer.parseInt(end.split(":")[0]), Integer.parseInt(end.split(":")[1]));

            // Arrived but not yet left: the title shows time remaining until the expected leave,
            // or time since it once r[1] turns negative.
            if (ca.get(Calendar.HOUR_OF_DAY) == 00) {

                String time;

                time = (r[1] > 0) ? (res.getString(R.string.remaining) + ": ")
                        : (res.getString(R.string.end_time) + ": ");

                String[] r1 = printTimer(r[1]);

                ex_title = time + r1[0] + res.getString(R.string.h)
                        + res.getString(R.string.comma) + " " + r1[1] + res.getString(R.string.m);

            } else if ((int) (leave - explev) < 0 && today.getTimeInMillis() <= absEndTime.getTimeInMillis()) {

                // Left before the expected leave time while the cut-off has not passed yet. The
                // title keeps showing the span to the expected leave, with its label chosen by
                // sign.
                String time;

                time = (r[1] > 0) ? (res.getString(R.string.remaining) + ": ")
                        : (res.getString(R.string.end_time) + ": ");

                String[] r1 = printTimer(r[1]);

                ex_title = time + r1[0] + res.getString(R.string.h)
                        + res.getString(R.string.comma) + " " + r1[1] + res.getString(R.string.m);

            } else {
                // Left at or after the expected leave, or the cut-off has passed.
                ex_title = res.getString(R.string.time_done);
            }
        }
        return ex_title;
    }

    /**
     * Maps each three-letter day name found in the "work_days" preference to Calendar's
     * DAY_OF_WEEK number, from Sunday 1 to Saturday 7, builds a string of those digits, and checks
     * whether it contains the given day. With the default "Sun|Mon|Tue|Wed|Thu" the string is
     * "12345", so Friday (6) returns false.
     */
    private boolean isaWorkDay(int day) {

        // Return true if it's a work day
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String w = prefs.getString("work_days", "Sun|Mon|Tue|Wed|Thu");
        String f = "";
        if (w.contains("Sun")) {
            f += "1";
        }
        if (w.contains("Mon")) {

            f += "2";
        }
        if (w.contains("Tue")) {

            f += "3";
        }
        if (w.contains("Wed")) {

            f += "4";
        }
        if (w.contains("Thu")) {

            f += "5";
        }
        if (w.contains("Fri")) {

            f += "6";
        }
        if (w.contains("Sat")) {

            f += "7";
        }
        // DAY_OF_WEEK values are single digits from 1 to 7, so a substring test on the digit
        // string matches exactly one day.
        if (f.contains(day + "")) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Splits a millisecond span into hour, minute and second strings and drops the sign. For
     * example, 5,430,000 ms is 5,430 seconds and 90 minutes, giving {"1", "30", "30"}.
     */
    public String[] printTimer(long time) {

        String[] r = {"", "", ""};
        // The absolute value makes past and future spans format the same way, so callers choose
        // the label from the sign before calling.
        int total_seconds = Math.abs((int) (time / 1000));
        int total_minutes = Math.abs(total_seconds / 60);
        int hours = Math.abs((total_minutes / 60) % 60);
        int minutes = total_minutes % 60;
        int seconds = total_seconds % 60;

        r[0] = new Formatter().format("%d", hours).toString();
        r[1] = new Formatter().format("%d", minutes).toString();
        r[2] = new Formatter().format("%d", seconds).toString();

        return r;
    }

    /**
     * Queries the table named username + company_code + "_Vacations" for rows whose start_date and
     * end_date include today's local midnight. It returns true when any row matches, and closes
     * the cursor and database on each path. Each matching row overwrites vacation_des and
     * vacation_stat, so the last row read supplies both.
     */
    public boolean isaVacationDay() {
        // Return true if it's a vacation day
        SharedPreferences pref =
                PreferenceManager.getDefaultSharedPreferences(this);
        String username = pref.getString("username", "U");
        String companyCode = pref.getString("company_code", "NO");
        AttendanceMangerDbHelper db_vspd = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db_vspd1 = db_vspd.getReadableDatabase();
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DAY_OF_MONTH);
        // clear() before set() zeroes the milliseconds as well, so the comparison uses exactly
        // local midnight.
        c.clear();
        c.set(year, month, day, 0, 0, 0);
        boolean vacationDay = false;
        String s[] = {"_Vacations", "_id", "type", "start_date", "end_date", "days_total"};
        String selectTable = "SELECT * FROM  " + username + companyCode + s[0] + " WHERE " + c.getTimeInMillis() + " >= " + s[3] + " AND " + c.getTimeInMillis() + " <= " + s[4];

        Cursor cVacationSelectPoint = db_vspd1.rawQuery(selectTable, null);

        if (cVacationSelectPoint != null) {
            // looping through all matching rows
            if (cVacationSelectPoint.moveToFirst()) {

                do {
                    Long s_d = cVacationSelectPoint.getLong(cVacationSelectPoint.getColumnIndex(s[3]));
                    Long e_d = cVacationSelectPoint.getLong(cVacationSelectPoint.getColumnIndex(s[4]));

                    // vacation_title measures from the current time, not from midnight, so it can
                    // return empty on a day the query still matched.
                    vacation_des = vacation_title(s_d, e_d);
                    vacation_stat = vacation_status(cVacationSelectPoint.getInt(cVacationSelectPoint.getColumnIndex(s[5])));

                } while (cVacationSelectPoint.moveToNext());

            }
            if (cVacationSelectPoint.getCount() > 0) {
                vacationDay = true;
                // Clean up
                cVacationSelectPoint.close();
                db_vspd1.close();
                return vacationDay;
            } else {
                cVacationSelectPoint.close();
                db_vspd1.close();
                return vacationDay;
            }
        }
        cVacationSelectPoint.close();
        db_vspd1.close();
        return vacationDay;
    }

    /**
     * Returns the remaining-vacation phrase, or the ends-today string when calculatePeriod gives
     * exactly one day, that is less than a full day left. It returns empty when the current time
     * lies outside the start and end range.
     */
    public String vacation_title(Long startDate, Long endDate) {

        Resources res = getResources();
        String[] va_titles = res.getStringArray(R.array.va_titles);
        String title = "";
        Calendar today = Calendar.getInstance();
        String s;
        int[] result = {0, 0, 0};

        if (today.getTimeInMillis() >= startDate && today.getTimeInMillis() <= endDate) {
            result = calculatePeriod(endDate - today.getTimeInMillis());
            s = printTime(result);
            // {1, 0, 0} arises only when endDate minus now is under one day, because
            // calculatePeriod adds one to the whole-day count.
            if (result[0] == 1 && result[1] == 0 && result[2] == 0) {
                title = res.getString(R.string.ends_today);
            } else {
                // Takes back the extra day that calculatePeriod added, before the split into months.
                result = calculatePeriod(endDate - today.getTimeInMillis() - 1000 * 60 * 60 * 24);
                s = printTime(result);
                title = va_titles[7] + va_titles[8] + s + " " + va_titles[2];
            }

        }
        return title;
    }

    /**
     * Formats a day count with the plural form chosen by value: 2 uses the dual string, 3 to 10
     * and above 10 each have their own, and anything else, including 0 and 1, uses the singular.
     */
    public String vacation_status(int days) {

        Resources res = getResources();
        String title;
        title = String.format(Locale.getDefault(), "%d", days) + " ";
        title += (days == 2) ? (res.getString(R.string.c_day_2))
                : (days >= 3 && days <= 10) ? (res.getString(R.string.c_day_3_10))
                : (days > 10) ? (res.getString(R.string.c_days))
                : (res.getString(R.string.c_day));
        return title;
    }

    /**
     * Splits a millisecond span into {days, months, years} using 30-day months and 12-month years.
     * The day count is the whole days plus one. For example, exactly 400 days gives 401 days, then
     * 13 months, then {11, 1, 1}.
     */
    public int[] calculatePeriod(Long time) {

        int[] ymd = {0, 0, 0};
        int dayNumber = 1000 * 60 * 60 * 24;
        // The int cast truncates toward zero, so a negative span under one day also yields 1.
        ymd[0] = ((int) (time / dayNumber)) + 1;
        ymd[1] = ymd[0] / 30;
        Log.d("test_r0r1", ymd[0] + ", " + ymd[1]);
        ymd[2] = ymd[1] / 12;
        ymd[1] = ymd[1] % 12;
        ymd[0] = ymd[0] % 30;
        Log.d("test_r0r1r2", ymd[0] + ", " + ymd[1] + ", " + ymd[2]);

        return ymd;
    }

    /**
     * Joins the year, month and day parts with the localized "and", each with its plural form
     * chosen as in vacation_status. Days appear only when the year count is zero, so {11, 1, 1}
     * reads as one year and one month. All zeros give an empty string.
     */
    public String printTime(int[] time) {
        Resources res = getResources();
        String day = res.getString(R.string.day);
        String month = res.getString(R.string.month);
        String year = res.getString(R.string.year);
        String and = res.getString(R.string.and);
        String days = "", months = "", years = "";

        if (time[2] > 0) {
            years += String.format(Locale.getDefault(), "%d", time[2]) + " ";
            years += (time[2] == 2) ? (res.getString(R.string.year_2))
                    : (time[2] >= 3 && time[2] <= 10) ? (res.getString(R.string.year_3_10))
                    : (time[2] > 10) ? (res.getString(R.string.years))
                    : year;
            // The "and" follows the years only when a month part comes after them, since days are
            // never shown together with years.
            if (time[1] > 0) years += " " + and + " ";
        }

        if (time[1] > 0) {
            months += String.format(Locale.getDefault(), "%d", time[1]) + " ";
            months += (time[1] == 2) ? (res.getString(R.string.month_2))
                    : (time[1] >= 3 && time[1] <= 10) ? (res.getString(R.string.month_3_10))
                    : (time[1] > 10) ? (res.getString(R.string.months))
                    : month;
            // Links months to days only when the day part will actually be printed by the block
            // below.
            if (time[2] == 0 && time[0] > 0) months += " " + and + " ";
        }

        if (time[2] == 0 && time[0] > 0) {
            days += String.format(Locale.getDefault(), "%d", time[0]) + " ";
            days += (time[0] == 2) ? (res.getString(R.string.day_2))
                    : (time[0] >= 3 && time[0] <= 10) ? (res.getString(R.string.day_3_10))
                    : (time[0] > 10) ? (res.getString(R.string.days))
                    : day;
        }
        String s = years + months + days;
        return s;
    }

    /**
     * Returns the full weekday name of the given date in the default locale.
     */
    public String printDay(Calendar c) {
        SimpleDateFormat dayNameFormat = new SimpleDateFormat("EEEE");
        String week = dayNameFormat.format(c.getTime());

        return week;
    }
}
