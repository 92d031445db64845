/*
 * Redraws the today widget. onStartCommand reads the login flag, lets write_time fill the
 * RemoteViews with a countdown and with arrival, leave and lateness figures, and adds a tap that
 * opens AttendanceDrawer. It then pushes the views to the lock or home provider chosen by the
 * sender extra and stops itself. isaVacationDay queries a per-user vacations table and, as a side
 * effect, stores the text from vacation_title in vacation_des, which write_time shows right after
 * that call. printTimer, calculatePeriod and printTime turn millisecond spans into display
 * strings.
 */
package com.torvoria.attendancemanager;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;

public class TodayWidgetService extends Service {

    /**
     * Filled by isaVacationDay from the last matching row. write_time shows it only when that call
     * returned true.
     */
    public String vacation_des = "";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("username", "U");        //second parameter is the default value
        boolean logged_in = preferences.getBoolean("logged_in", false);

        // A fresh layout is built on every start; when not logged in it is pushed without the time
        // fields, so the layout's own defaults show.
        RemoteViews updateViews = new RemoteViews(this.getPackageName(), R.layout.today_widget);

        // Update the widget view with new data
        if (logged_in) {
            // A missing small extra draws the large variant with the clock.
            updateViews = write_time(updateViews, intent.getBooleanExtra("small", false));
        }

        // Register an onClickListener
        Intent clickIntent = new Intent(this, AttendanceDrawer.class);

        // NEW_TASK is required to start an activity from a service context; with CLEAR_TASK the
        // tap opens AttendanceDrawer in a new task with earlier activities removed.
        clickIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, clickIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        updateViews.setOnClickPendingIntent(R.id.widget_back, pendingIntent);

        ComponentName thisWidget;
        // Only an exact "lock" sender targets the lock-screen provider; a missing or any other
        // sender updates the home provider. Updating by ComponentName redraws every instance of
        // that provider.
        if (intent.hasExtra("sender") && intent.getStringExtra("sender").equals("lock")) {
            thisWidget = new ComponentName(this, TodayLockWidgetProvider.class);
            Log.d("test_sender", "lock");
        } else {
            thisWidget = new ComponentName(this, TodayWidgetProvider.class);
            Log.d("test_sender", "home");
        }
        AppWidgetManager manager = AppWidgetManager.getInstance(this);
        manager.updateAppWidget(thisWidget, updateViews);
        // One redraw per start; START_NOT_STICKY keeps the system from restarting the service, and
        // the repeating alarms start it again.
        stopSelf();

        return START_NOT_STICKY;
    }

    /**
     * Returns the same RemoteViews after setting every time element. It first resets all fields to
     * a neutral state, then picks one state in this order: non-work day, vacation, absent after
     * the cut-off, waiting for arrival, or arrived with or without a recorded leave.
     */
    private RemoteViews write_time(RemoteViews updateViews, boolean small) {

        Resources resources = getResources();

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These settings are "H:MM" strings that are split on ':' and parsed as ints.
        String attendance_start_time = preferences.getString("attendance_start_time", "7:30");
        String attendance_end_time = preferences.getString("attendance_end_time", "8:30");

        // Stored as epoch millis. The hour-of-day 0 checks below treat any time in the midnight
        // hour as "not recorded", so an unset arrival reads as local midnight (of 1 January 1970).
        Long attend_time = preferences.getLong("attend", -TimeZone.getDefault().getOffset(0));
        // A leave time whose local hour is 0 counts as no leave recorded in the leave check
        // further down.
        Long expected_leave_time = preferences.getLong("exp_leave", 0);
        Long leave_time = preferences.getLong("leave", 0);

        Calendar attend_cal = Calendar.getInstance();
        attend_cal.setTimeInMillis(attend_time);

        Calendar leave_cal = Calendar.getInstance();
        leave_cal.setTimeInMillis(leave_time);

        Calendar exit_leave_cal = Calendar.getInstance();
        exit_leave_cal.setTimeInMillis(expected_leave_time);

        long now = System.currentTimeMillis();
        // Slot 1 is the time left until the expected leave and drives the default countdown. Slot
        // 2 is the time until attendance start and slot 3 the time until attendance end; both are
        // set only before arrival.
        long[] remain = new long[]{1, 1, 1,1};

        remain[0] = expected_leave_time - attend_time;
        remain[1] = expected_leave_time - now;

        Calendar now_cal = Calendar.getInstance();
        String[] timer_str;
        // The default countdown is to the expected leave; later branches overwrite it when another
        // state applies.
        timer_str = printTimer(remain[1]);

        // With the default "15:45", l1 is 15 and l2 is 45, so late_end_calendar is today at 15:45
        // with the current seconds kept. It is the cut-off after which no arrival counts as
        // absence and an early leave as done.
        String late_end_time = preferences.getString("leave_end_time", "15:45");
        int l1 = Integer.parseInt(late_end_time.split(":")[0]);
        int l2 = Integer.parseInt(late_end_time.split(":")[1]);

        Calendar late_end_calendar = Calendar.getInstance();
        late_end_calendar.set(Calendar.HOUR_OF_DAY, l1);
        late_end_calendar.set(Calendar.MINUTE, l2);

        // small swaps the clock for a spacer view.
        if (small) {
            updateViews.setViewVisibility(R.id.clock, View.GONE);
            updateViews.setViewVisibility(R.id.up_margin, View.VISIBLE);
        } else {
            updateViews.setViewVisibility(R.id.clock, View.VISIBLE);
            updateViews.setViewVisibility(R.id.up_margin, View.GONE);
        }
        updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
        updateViews.setTextViewText(R.id.minute_text, timer_str[1]);

        // Every element is reset here because each branch below changes only what it needs.
        updateViews.setViewVisibility(R.id.hour_text, View.VISIBLE);
        updateViews.setViewVisibility(R.id.minute_text, View.VISIBLE);
        updateViews.setViewVisibility(R.id.H, View.VISIBLE);
        updateViews.setViewVisibility(R.id.M, View.VISIBLE);
        updateViews.setViewVisibility(R.id.in_time_back_b, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.out_time_back_b, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.out_time_back_r, View.INVISIBLE);
        updateViews.setViewVisibility(R.id.late_time_back_r, View.INVISIBLE);

        updateViews.setTextViewText(R.id.in_time, "--:--");
        updateViews.setTextViewText(R.id.out_time, "--:--");
        updateViews.setTextViewText(R.id.late_time, "--");

        updateViews.setViewVisibility(R.id.late_m, View.INVISIBLE);

        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, the same digits isaWorkDay builds.
        if (isaWorkDay(now_cal.get(Calendar.DAY_OF_WEEK))) {
            // The vacation check comes before any arrival check, so on a vacation day arrival data
            // is hidden and vacation_des is shown.
            if (isaVacationDay()) {
                updateViews.setTextViewText(R.id.remaining, vacation_des);
                timer_str = printTimer(0);
                updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
                updateViews.setTextViewText(R.id.minute_text, timer_str[1]);
                updateViews.setViewVisibility(R.id.hour_text, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.minute_text, View.GONE);
                updateViews.setViewVisibility(R.id.H, View.GONE);
                updateViews.setViewVisibility(R.id.M, View.GONE);
            } else if (attend_cal.get(Calendar.HOUR_OF_DAY) == 0 && now_cal.getTimeInMillis() > late_end_calendar.getTimeInMillis() && isaWorkDay(now_cal.get(Calendar.DAY_OF_WEEK))) {
                updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.time_done_abs));
                timer_str = printTimer(0);
                updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
                updateViews.setTextViewText(R.id.minute_text, timer_str[1]);
                updateViews.setViewVisibility(R.id.hour_text, View.INVISIBLE);
                updateViews.setViewVisibility(R.id.minute_text, View.GONE);
                updateViews.setViewVisibility(R.id.H, View.GONE);
                updateViews.setViewVisibility(R.id.M, View.GONE);
            } else if (attend_cal.get(Calendar.HOUR_OF_DAY) == 0) {
                // Before arrival, the widget counts down to attendance_start_time and, once that
                // has passed, to attendance_end_time. With the defaults 7:30 and 8:30 at 8:00,
                // remain[2] is minus 30 minutes and remain[3] is plus 30, so the start_end_time
                // label and 0:30 show. At 9:00 the end_end_time_short label shows with 0:30, since
                // printTimer drops the sign.
                Calendar attendance_start_calendar = Calendar.getInstance();
                attendance_start_calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(attendance_start_time.split(":")[0]));
                attendance_start_calendar.set(Calendar.MINUTE, Integer.parseInt(attendance_start_time.split(":")[1]));
                attendance_start_calendar.set(Calendar.SECOND, 0);
                remain[2] = attendance_start_calendar.getTime().getTime() - now;
                if (remain[2] < 0) {
                    Calendar attendance_end_calendar = Calendar.getInstance();
                    attendance_end_calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(attendance_end_time.split(":")[0]));
                    attendance_end_calendar.set(Calendar.MINUTE, Integer.parseInt(attendance_end_time.split(":")[1]));
                    attendance_end_calendar.set(Calendar.SECOND, 0);
                    remain[3] = attendance_end_calendar.getTime().getTime() - now;
                    if (remain[3] > 0)
                        updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.start_end_time) + ":");
                    else
                        updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.end_end_time_short) + ":");
                    timer_str = printTimer(remain[3]);
                    updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
                    updateViews.setTextViewText(R.id.minute_text, timer_str[1]);
                } else {
                    updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.start_time) + ":");
                    timer_str = printTimer(remain[2]);
                    updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
                    updateViews.setTextViewText(R.id.minute_text, timer_str[1]);
                }
            } else {
                // After arrival, shows the arrival in h:mm form, the lateness in minutes and the
                // leave state.
                SimpleDateFormat sdf = new SimpleDateFormat("h:mm");
                updateViews.setViewVisibility(R.id.in_time_back_b, View.VISIBLE);
                updateViews.setTextViewText(R.id.in_time, sdf.format(attend_cal.getTime()));

                Calendar calendar = (Calendar) attend_cal.clone();
                // The five-argument set keeps the arrival's seconds and milliseconds, which then
                // cancel out. For example, with an end of 8:30 and an arrival of 8:47:20, calendar
                // becomes 8:30:20, late_time is 1,020,000 ms and 17 is shown.
                calendar.set(attend_cal.get(Calendar.YEAR), attend_cal.get(Calendar.MONTH), attend_cal.get(Calendar.DAY_OF_MONTH), Integer.parseInt(attendance_end_time.split(":")[0]), Integer.parseInt(attendance_end_time.split(":")[1]));
                int late_time = (int) (attend_time - calendar.getTimeInMillis());
                if (late_time > 0) {
                    int minute = late_time / 1000 / 60;
                    updateViews.setViewVisibility(R.id.late_time_back_r, View.VISIBLE);
                    updateViews.setTextViewText(R.id.late_time, String.format(Locale.getDefault(), "%d", minute));
                } else {
                    updateViews.setViewVisibility(R.id.late_time_back_r, View.INVISIBLE);
                    updateViews.setTextViewText(R.id.late_time, String.format(Locale.getDefault(), "%d", 0));
                }
                updateViews.setViewVisibility(R.id.late_m, View.VISIBLE);
                // Leave hour 0 means no leave recorded. The expected leave is shown as the out
                // time, and the countdown keeps running under the remaining label, or the end_time
                // label once it has passed.
                if (leave_cal.get(Calendar.HOUR_OF_DAY) == 0) {
                    if (remain[1] > 0)
                        updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.remaining) + ":");
                    else
                        updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.end_time) + ":");
                    updateViews.setTextViewText(R.id.out_time, sdf.format(exit_leave_cal.getTime()));
                } else {
                    updateViews.setTextViewText(R.id.ex_out_time, getResources().getString(R.string.out_time));
                    updateViews.setTextViewText(R.id.out_time, sdf.format(leave_cal.getTime()));
                    // A negative early_time means the leave came before the expected time and gets
                    // the red background. Before the cut-off the countdown stays visible; from the
                    // cut-off on it is hidden and time_done shows.
                    int early_time = (int) (leave_time - expected_leave_time);
                    if (early_time < 0 && now_cal.getTimeInMillis() < late_end_calendar.getTimeInMillis()) {
                        updateViews.setViewVisibility(R.id.out_time_back_r, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.out_time_back_b, View.INVISIBLE);
                        if (remain[1] > 0)
                            updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.remaining) + ":");
                        else
                            updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.end_time) + ":");
                    } else if (early_time < 0 && now_cal.getTimeInMillis() >= late_end_calendar.getTimeInMillis()) {
                        updateViews.setViewVisibility(R.id.out_time_back_r, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.out_time_back_b, View.INVISIBLE);
                        timer_str = printTimer(0);
                        updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
                        updateViews.setTextViewText(R.id.minute_text, timer_str[1]);
                        updateViews.setViewVisibility(R.id.hour_text, View.INVISIBLE);
                        updateViews.setViewVisibility(R.id.minute_text, View.GONE);
                        updateViews.setViewVisibility(R.id.H, View.GONE);
                        updateViews.setViewVisibility(R.id.M, View.GONE);
                        updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.time_done));
                    } else {
                        updateViews.setViewVisibility(R.id.out_time_back_b, View.VISIBLE);
                        updateViews.setViewVisibility(R.id.out_time_back_r, View.INVISIBLE);
                        timer_str = printTimer(0);
                        updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
                        updateViews.setTextViewText(R.id.minute_text, timer_str[1]);
                        updateViews.setViewVisibility(R.id.hour_text, View.INVISIBLE);
                        updateViews.setViewVisibility(R.id.minute_text, View.GONE);
                        updateViews.setViewVisibility(R.id.H, View.GONE);
                        updateViews.setViewVisibility(R.id.M, View.GONE);
                        updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.time_done));
                    }
                }
            }
        } else {
            // On a non-work day only the not_work_day text shows, with the countdown hidden.
            updateViews.setTextViewText(R.id.remaining, resources.getString(R.string.not_work_day));
            timer_str = printTimer(0);
            updateViews.setTextViewText(R.id.hour_text, timer_str[0]);
            updateViews.setTextViewText(R.id.minute_text, timer_str[1]);
            updateViews.setViewVisibility(R.id.hour_text, View.INVISIBLE);
            updateViews.setViewVisibility(R.id.minute_text, View.GONE);
            updateViews.setViewVisibility(R.id.H, View.GONE);
            updateViews.setViewVisibility(R.id.M, View.GONE);
        }

        return updateViews;
    }

    /**
     * Builds a digit string from the three-letter names found anywhere in work_days, then checks
     * whether day's digit is in it. The default "Sun|Mon|Tue|Wed|Thu" gives "12345", so Friday (6)
     * and Saturday (7) are off. Any separator works because only contains is used.
     */
    private boolean isaWorkDay(int day) {

        String is_work_day_string = "";

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String workDays = preferences.getString("work_days", "Sun|Mon|Tue|Wed|Thu");

        if (workDays.contains("Sun")) is_work_day_string += "1";
        if (workDays.contains("Mon")) is_work_day_string += "2";
        if (workDays.contains("Tue")) is_work_day_string += "3";
        if (workDays.contains("Wed")) is_work_day_string += "4";
        if (workDays.contains("Thu")) is_work_day_string += "5";
        if (workDays.contains("Fri")) is_work_day_string += "6";
        if (workDays.contains("Sat")) is_work_day_string += "7";

        if (is_work_day_string.contains("" + day))
            return true;

        return false;
    }

    /**
     * Formats the absolute value of a millisecond span as unpadded hours, then two-digit minutes
     * and seconds, with hours taken modulo 60. For example, -5,430,000 ms gives 5430 s and 90
     * minutes, so the result is {"1","30","30"}. Sub-second parts are dropped.
     */
    public String[] printTimer(long timer_long) {

        String hours;
        String minutes;
        String seconds;

        String[] timer = new String[]{"", "", ""};

        int timer_int = (int) (timer_long / 1000);
        timer_int = Math.abs(timer_int);
        minutes = Math.abs(timer_int / 60) + "";
        hours = Math.abs(Integer.parseInt(minutes) / 60 % 60) + "";
        minutes = Math.abs(Integer.parseInt(minutes) % 60) + "";
        seconds = Math.abs(timer_int % 60) + "";

        timer[0] = (new Formatter().format("%d", Integer.parseInt(hours))).toString();
        timer[1] = (new Formatter().format("%02d", Integer.parseInt(minutes))).toString();
        timer[2] = (new Formatter().format("%02d", Integer.parseInt(seconds))).toString();

        return timer;
    }

    /**
     * Returns true when a row's start_date to end_date range, both ends inclusive, covers today's
     * local midnight in epoch ms, and sets vacation_des from the last such row. The table name is
     * username + company_code + "_Vacations", so the defaults give "UNO_Vacations".
     */
    public boolean isaVacationDay() {

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("username", "U");        //second parameter is the default value
        String company_code = preferences.getString("company_code", "NO");

        AttendanceMangerDbHelper attendanceMangerDbHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = attendanceMangerDbHelper.getReadableDatabase();

        Calendar calendar = Calendar.getInstance();
        int y = calendar.get(Calendar.YEAR);
        int m = calendar.get(Calendar.MONTH);
        int d = calendar.get(Calendar.DAY_OF_MONTH);

        // clear() before set also zeroes the milliseconds, so the compared value is exactly local
        // midnight.
        calendar.clear();
        calendar.set(y, m, d, 0, 0, 0);

        String [] column = {"_id", "start_date", "end_date", "days_total"};
        String sqlQuer = "SELECT * FROM "+username+company_code+
                "_Vacations"+
                " WHERE "+calendar.getTimeInMillis()+" >= "+column[1]+
                " AND "+calendar.getTimeInMillis()+" <= "+column[2];

        Cursor cursor = db.rawQuery(sqlQuer, null);
        if (cursor != null)
        {
            // Every matching row overwrites vacation_des, so the last row returned wins.
            if (cursor.moveToFirst())
            {
                do
                {
                    long start = cursor.getLong(cursor.getColumnIndex(column[1]));
                    long end = cursor.getLong(cursor.getColumnIndex(column[2]));
                    vacation_des = vacation_title(start, end);
                }while(cursor.moveToNext());
            }
            // With at least one row, the cursor and database are closed and true is returned.
            if (cursor.getCount() > 0)
            {
                cursor.close();
                db.close();
                return true;
            }
            else
            {
                cursor.close();
                db.close();
                return false;
            }
        }
        else
        {
            cursor.close();
            db.close();
            return false;
        }
    }

    /**
     * Builds the vacation text only when now lies between start and end; otherwise it returns "".
     * If under one day remains, calculatePeriod gives {1,0,0} and the ends_today text is used.
     * Otherwise the span minus one day is formatted; for example, 3.5 days left becomes 2.5 days,
     * then {3,0,0}.
     */
    public String vacation_title(Long start, Long end) {

        Resources resources = getResources();
        String [] titles = resources.getStringArray(R.array.va_titles);
        Calendar now = Calendar.getInstance();
        String title = "";
        int [] r_year_month_day = new int[]{0,0,0};
        if (now.getTimeInMillis() >= start && now.getTimeInMillis() <= end) {
            long period = end - now.getTimeInMillis();
            r_year_month_day = calculatePeriod(period);
            // Its returned string is discarded here.
            printTime(r_year_month_day);
            if (r_year_month_day[0] == 1 && r_year_month_day[1] == 0 && r_year_month_day[2] == 0)
                title = titles[5] + ": " + resources.getString(R.string.ends_today);
            else {
                r_year_month_day = calculatePeriod(period - DateUtils.DAY_IN_MILLIS);
                String time = printTime(r_year_month_day);
                title = titles[5] + ": " + titles[7] + titles[8] + time + " " + titles[2];
            }
        }
        return title;
    }

    /**
     * Converts milliseconds into whole days plus one, then splits them using 30-day months and
     * 12-month years: index 0 is days, 1 is months and 2 is years. For example, 45 days of ms
     * gives 46 days, so the result is {16,1,0}.
     */
    public int[] calculatePeriod (Long milisec) {
        int [] r_year_month_day = new int[]{0,0,0};
        r_year_month_day[0] = (int)(milisec / DateUtils.DAY_IN_MILLIS) + 1;
        r_year_month_day[1] = r_year_month_day[0] / 30;
        Log.d("test_r0r1", r_year_month_day[0] + ", " + r_year_month_day[1]);
        r_year_month_day[2] = r_year_month_day[1] / 12;
        r_year_month_day[1] = r_year_month_day[1] % 12;
        r_year_month_day[0] = r_year_month_day[0] % 30;
        Log.d("test_r0r1r2", r_year_month_day[0] + ", " +r_year_month_day[1] + ", " + r_year_month_day[2]);

        return r_year_month_day;
    }
    /**
     * Joins the year, month and day parts with the localized "and" word, choosing the 2, 3-to-10,
     * over-10 or single form for each. Days are left out whenever years are non-zero. For example,
     * {16,1,0} gives "1 " + month + " " + and + " 16 " + days.
     */
    public String printTime (int [] r_year_month_day)
    {
        Resources resources = getResources();
        String day_t = resources.getString(R.string.day);
        String month_t = resources.getString(R.string.month);
        String year_t = resources.getString(R.string.year);
        String plus_t = resources.getString(R.string.and);

        String day = "";
        String month = "";
        String year = "";

        if (r_year_month_day[2] > 0) {
            year = String.format(Locale.getDefault(), "%d", r_year_month_day[2]) + " ";
            if (r_year_month_day[2] == 2)
                year += resources.getString(R.string.year_2);
            else if (r_year_month_day[2] >= 3 && r_year_month_day[2] <= 10)
                year += resources.getString(R.string.year_3_10);
            else if (r_year_month_day[2] > 10)
                year += resources.getString(R.string.years);
            else
                year += year_t;
            if (r_year_month_day[1] > 0)
                year += " " + plus_t + " ";
        }
        if (r_year_month_day[1] > 0) {
            month = String.format(Locale.getDefault(), "%d", r_year_month_day[1]) + " ";
            if (r_year_month_day[1] == 2)
                month += resources.getString(R.string.month_2);
            else if (r_year_month_day[1] >= 3 && r_year_month_day[1] <= 10)
                month += resources.getString(R.string.month_3_10);
            else if (r_year_month_day[1] > 10)
                month += resources.getString(R.string.months);
            else
                month += month_t;
            if (r_year_month_day[2] == 0 && r_year_month_day[0] > 0)
                month += " " + plus_t + " ";
        }
        if (r_year_month_day[2] == 0 && r_year_month_day[0] > 0) {
            day = String.format(Locale.getDefault(), "%d", r_year_month_day[0]) + " ";
            if (r_year_month_day[0] == 2)
                day += resources.getString(R.string.day_2);
            else if (r_year_month_day[0] >= 3 && r_year_month_day[0] <= 10)
                day += resources.getString(R.string.day_3_10);
            else if (r_year_month_day[0] > 10)
                day += resources.getString(R.string.days);
            else
                day += day_t;
        }
        return year + month + day;
    }

    /**
     * Start-only service; binding returns null.
     */
    @Override
    public IBinder onBind(Intent arg0) {
        return null;
    }
}
