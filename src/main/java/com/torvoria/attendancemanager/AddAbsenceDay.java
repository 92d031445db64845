/*
 * Lets a logged-in user pick a day up to today and records it as an absence day, unless that day
 * already has an attendance, vacation or absence record. onCreate passes the "year" extra to
 * addTime, which reads stored timestamps and shows the date dialog only when the "logged_in"
 * preference is true. When the user confirms, one Calendar set to midnight of the picked day goes
 * through isAttendDay, isaVacationDay and isaAbsenceDay. A toast names the first table that
 * already covers the day; if none does, PutIntoAbsenceDatabase inserts it. Every table name joins
 * the "username" and "company_code" preferences with a fixed suffix.
 */
package com.torvoria.attendancemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.DatePicker;
import android.widget.Toast;

import java.util.Calendar;

@SuppressWarnings("ALL")
public class AddAbsenceDay extends Activity {

    /**
     * The "year" extra is passed on unchanged; getStringExtra gives null when the launching intent
     * did not set it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        String year = intent.getStringExtra("year");
        addTime(year);
    }

    /**
     * Reads the stored attend, expected-leave, leave and last-check timestamps, each defaulting to
     * 0 when absent. It then shows the dialog only if "logged_in" is true, which defaults to
     * false.
     */
    public void addTime(String year) {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        final String username = sp.getString("username", "U");
        final AttendanceMangerDbHelper mHelper;
        mHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase mDatabase;
        mDatabase = mHelper.getReadableDatabase();
        Long last_check, last_attend = null, last_exp_leave = null, last_leave = null;
        last_attend = sp.getLong("attend", 0);
        last_exp_leave = sp.getLong("exp_leave", 0);
        last_leave = sp.getLong("leave", 0);
        last_check = sp.getLong("last_check", 0);
        mDatabase.close();

        boolean logged_in = sp.getBoolean("logged_in", false);

        final Calendar attend_time = Calendar.getInstance();
        attend_time.setTimeInMillis(last_attend);

        final Calendar last_leave_time = Calendar.getInstance();
        last_leave_time.setTimeInMillis(last_leave);

        final Calendar last_exp_leave_time = Calendar.getInstance();
        last_exp_leave_time.setTimeInMillis(last_exp_leave);

        // When the flag is false, no dialog appears and nothing here calls finish().
        if (logged_in) {
            timeDialog(year);
        }

    }

    /**
     * Shows a spinner-style date picker whose latest selectable date is today's midnight. The
     * handlers capture username and company_code once when the dialog is built. With the defaults
     * "U" and "NO", the absence table resolves to "UNO_DaysAbsence". The positive handler reuses
     * the same cal instance for every check and for the insert.
     */
    public void timeDialog(String year) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);

        final String username = sp.getString("username", "U");
        final String company_code = sp.getString("company_code", "NO");

        final DatePicker day_date_picker = new DatePicker(this);
        day_date_picker.setCalendarViewShown(false);
        final Resources res = getResources();
        final Calendar cal = Calendar.getInstance();
        final int year_int = cal.get(Calendar.YEAR);
        final int month = cal.get(Calendar.MONTH);
        final int day = cal.get(Calendar.DAY_OF_MONTH);
        // clear() drops the time of day and the milliseconds, so the cap is exactly midnight; at
        // 15:20 the cap becomes 00:00:00.000 of the same day.
        cal.clear();
        cal.set(year_int, month, day, 0, 0, 0);
        day_date_picker.setMaxDate(cal.getTimeInMillis());
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        dialog.setView(day_date_picker);
        dialog.setTitle(res.getString(R.string.absence_date_title));
        dialog.setPositiveButton(R.string.action_select,
                new DialogInterface.OnClickListener() {

                    public void onClick(DialogInterface dialog, int id) {

                        // Because cal was cleared earlier, setting these fields leaves
                        // milliseconds at zero. The result is the exact midnight value that
                        // isaAbsenceDay compares with "=" and that PutIntoAbsenceDatabase stores.
                        cal.set(Calendar.YEAR, day_date_picker.getYear());
                        cal.set(Calendar.MONTH, day_date_picker.getMonth());
                        cal.set(Calendar.DAY_OF_MONTH, day_date_picker.getDayOfMonth());
                        cal.set(Calendar.HOUR_OF_DAY, 0);
                        cal.set(Calendar.MINUTE, 0);
                        cal.set(Calendar.SECOND, 0);

                        // The outer test and the inner chain each run the queries, so a covered
                        // day may be queried twice. The attendance message wins over vacation, and
                        // vacation wins over absence. isAttendDay rewrites cal but leaves it at
                        // the same midnight, so the later checks see the same value.
                        if (isAttendDay(cal, username, company_code) || isaVacationDay(cal) || isaAbsenceDay(cal)) {
                            if (isAttendDay(cal, username, company_code)) {
                                Toast.makeText(getApplication(),
                                        R.string.absence_date_msg, Toast.LENGTH_SHORT).show();
                            } else if (isaVacationDay(cal)) {
                                Toast.makeText(getApplication(),
                                        R.string.absence_date_vacation_msg, Toast.LENGTH_SHORT).show();
                            } else if (isaAbsenceDay(cal)) {
                                Toast.makeText(getApplication(),
                                        R.string.absence_date_absence_msg, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            // Reached only when none of the three lookups found the day.
                            PutIntoAbsenceDatabase(cal, username, company_code);
                        }
                        // Closes the screen whether a row was inserted or a toast was shown.
                        finish();
                    }
                })
                .setCancelable(false)
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        finish();
                    }
                }
                );
        AlertDialog alert = dialog.create();
        alert.show();

    }

    /**
     * Returns true when the attendance table has at least one in_time from this day's midnight
     * through the next day's midnight, both ends inclusive. The loop keeps only the last in_time
     * it reads, so only the presence of a row matters. An arrival stamped exactly at the next
     * midnight also counts for this day.
     */
    public boolean isAttendDay(Calendar cal, String username, String company) {
        AttendanceMangerDbHelper mHelper = new AttendanceMangerDbHelper(AddAbsenceDay.this);
        SQLiteDatabase mDatabase = mHelper.getReadableDatabase();

        String[] COLS = {
                "_id",
                "in_time", //1
                "expect_time", //2
                "out_time", //3
                "late_time", //4
                "early_late_time", //5
                "_DaysAttend",//6
        };
        Long attend_time = null;

        int yr = cal.get(Calendar.YEAR);
        int mn = cal.get(Calendar.MONTH);
        int dd = cal.get(Calendar.DAY_OF_MONTH);
        // Rebuilding from year, month and day resets hours, minutes, seconds and milliseconds, so
        // the range start is an exact midnight.
        cal.clear();
        cal.set(yr, mn, dd, 0, 0, 0);
        Long cal_start_time = cal.getTimeInMillis();

        // Calendar is lenient by default, so adding one to day 31 of a 31-day month rolls over to
        // day 1 of the next month.
        cal.set(Calendar.DAY_OF_MONTH, dd + 1);
        Long cal_end_time = cal.getTimeInMillis();
        // Puts cal back to the starting midnight because the dialog handler passes the same
        // instance to the next checks and to the insert.
        cal.set(yr, mn, dd, 0, 0, 0);

        // The table name is username + company + "_DaysAttend". The bounds are inserted as literal
        // millisecond numbers.
        String query = "SELECT * FROM " + username + company + COLS[6] + " WHERE "
                + COLS[1] + " >= " + cal_start_time + " AND " + COLS[1] + " <= " + cal_end_time + " ORDER BY " + COLS[1] + " ASC";

        Log.d("mode", cal_start_time + "");
        Log.d("mode", cal_end_time + "");
        Cursor cursor = mDatabase.rawQuery(query, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    attend_time = cursor.getLong(cursor.getColumnIndex("in_time"));
                    Log.d("ReadFromDatabase", Long.toString(attend_time));
                } while (cursor.moveToNext());
            }
        }
        cursor.close();
        mDatabase.close();
        if (attend_time != null)
            return true;
        else
            return false;
    }

    /**
     * Stores the millisecond value of cal, which the dialog has set to midnight, as a non-vacation
     * absence with vacation_id -1. The "true" nullColumnHack matters only for an empty
     * ContentValues, and three values are always put here.
     */
    public void PutIntoAbsenceDatabase(Calendar cal, String username, String company) {
        AttendanceMangerDbHelper mHelper = new AttendanceMangerDbHelper(AddAbsenceDay.this);
        SQLiteDatabase mDatabase = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();

        values.put("date", cal.getTimeInMillis());
        values.put("is_vacation", false);
        values.put("vacation_id", -1);
        mDatabase.insert(username + company + "_DaysAbsence", "true", values);

        mDatabase.close();
    }

    /**
     * True when any vacation row has start_date at or before cal's instant and end_date at or
     * after it. Because cal is a midnight, a row whose start_date lies later on that same day does
     * not match. The result of moveToFirst is ignored; getCount alone decides.
     */
    public boolean isaVacationDay(Calendar cal) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String username = sp.getString("username", "U");
        String company_code = sp.getString("company_code", "NO");

        AttendanceMangerDbHelper mHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase mDatabase = mHelper.getReadableDatabase();

        String[] COLS = {
                "_Vacations",
                "_id",//1
                "type", //2
                "start_date", //3
                "end_date", //4
                "days_total", //5
        };

        Cursor cursor = mDatabase.rawQuery("SELECT * FROM  " + username + company_code + COLS[0] + " WHERE " +
                cal.getTimeInMillis() + " >= " + COLS[3] + " AND " + cal.getTimeInMillis() + " <= " + COLS[4], null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                cursor.close();
                mDatabase.close();
                return true;
            } else {
                cursor.close();
                mDatabase.close();
                return false;
            }
        } else {
            cursor.close();
            mDatabase.close();
            return false;
        }
    }

    /**
     * Matches by exact equality on "date", so it finds only rows stored with the same millisecond
     * value. Both this screen and the manual-day screen use a midnight with zero milliseconds.
     */
    public boolean isaAbsenceDay(Calendar cal) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String username = sp.getString("username", "U");
        String company_code = sp.getString("company_code", "NO");

        AttendanceMangerDbHelper mHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase mDatabase = mHelper.getReadableDatabase();

        String[] COLS = {
                "_DaysAbsence",
                "_id",//1
                "date", //2
        };

        Cursor cursor = mDatabase.rawQuery("SELECT * FROM  " + username + company_code + COLS[0] + " WHERE " +
                cal.getTimeInMillis() + " = " + COLS[2], null);
        if (cursor != null) {
            cursor.moveToFirst();
            if (cursor.getCount() > 0) {
                cursor.close();
                mDatabase.close();
                return true;
            } else {
                cursor.close();
                mDatabase.close();
                return false;
            }
        } else {
            cursor.close();
            mDatabase.close();
            return false;
        }
    }
};
