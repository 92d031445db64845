/*
 * Records a past attendance day entered by hand: a date, an arrival time and a leave time. From
 * these and the shift windows stored in preferences, it computes an expected leave time, late
 * minutes and early-leave minutes. display() seeds the pickers and limits the date to yesterday at
 * the latest. It also keeps a weekday label in step with the date and stops the leave time from
 * falling below the arrival. Choosing the done menu item runs addDay(), which rejects a day that
 * already has an attendance row. Otherwise it first deletes any absence row for that midnight and
 * then inserts the attendance row. updateAllDaysPage then stores the entered day's month and year,
 * and the activity goes back.
 */
package com.torvoria.attendancemanager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Calendar;

@SuppressWarnings("ALL")
public class AddDay extends Activity {

    /**
     * setContentView must come before display(), because display() looks up the pickers in the
     * add_day layout.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_day);
        display();
    }

    /**
     * Inflates the shared main menu and hides every item listed here. Only items left visible,
     * such as the one handled in onOptionsItemSelected, stay on the bar.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        menu.findItem(R.id.logout).setVisible(false);
        menu.findItem(R.id.reload).setVisible(false);
        menu.findItem(R.id.add_vacation).setVisible(false);
        menu.findItem(R.id.current_month).setVisible(false);
        menu.findItem(R.id.action_settings).setVisible(false);
        menu.findItem(R.id.add_times).setVisible(false);
        menu.findItem(R.id.add_day).setVisible(false);
        menu.findItem(R.id.reload2).setVisible(false);
        menu.findItem(R.id.add_excuse).setVisible(false);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Saving happens before onBackPressed, so the row and the month preferences are written
        // before the screen leaves.
        if (id == R.id.done_vacation) {
            addDay();
            onBackPressed();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    private void openSettings() {
        Intent intent = new Intent(this, SettingsActivity.class);
        startActivity(intent);

    }

    /**
     * Shift bounds come from preferences as "H:mm" strings split on ':'. The defaults are an
     * arrival window of 7:30–8:30 and a leave window of 14:45–15:45. A stored value without a
     * colon or with non-digits throws from split()[1] or parseInt before anything is written.
     */
    private void addDay() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        String username = sp.getString("username", "U");
        String company_code = sp.getString("company_code", "NO");
        String in_end_time = sp.getString("attendance_end_time", "8:30");
        String in_start_time = sp.getString("attendance_start_time", "7:30");
        String out_end_time = sp.getString("leave_end_time", "15:45");
        String out_start_time = sp.getString("leave_start_time", "14:45");
        int attend_hour = Integer.parseInt(in_start_time.split(":")[0]);
        int attend_minutes = Integer.parseInt(in_start_time.split(":")[1]);
        int out_end_hour = Integer.parseInt(out_end_time.split(":")[0]);
        int out_end_min = Integer.parseInt(out_end_time.split(":")[1]);
        int out_start_hour = Integer.parseInt(out_start_time.split(":")[0]);
        int out_start_min = Integer.parseInt(out_start_time.split(":")[1]);
        Long expect_leave, late_time = null, early_time = null;
        Calendar attend_time_cal;
        Calendar leave_time_cal;

        Calendar check_cal = Calendar.getInstance();
        check_cal.clear();
        attend_time_cal = Calendar.getInstance();
        check_cal.clear();
        leave_time_cal = Calendar.getInstance();
        check_cal.clear();
        final DatePicker day_date_picker = (DatePicker) findViewById(R.id.day_date);
        final TimePicker attend_time_picker = (TimePicker) findViewById(R.id.attend_time);
        final TimePicker leave_time_picker = (TimePicker) findViewById(R.id.leave_time);

        /**
         * midnight of the day chosen
         */
        Calendar day_cal = Calendar.getInstance();
        // Kept apart from check_cal because the absence lookup needs the bare midnight value, not
        // the arrival instant.
        day_cal.clear();
        day_cal.set(day_date_picker.getYear(),
                day_date_picker.getMonth(),
                day_date_picker.getDayOfMonth(),
                0,
                0,
                0);

        // check_cal was cleared just before, so the arrival instant has zero seconds and
        // milliseconds. Every bound derived from it below inherits that.
        check_cal.set(day_date_picker.getYear(),
                day_date_picker.getMonth(),
                day_date_picker.getDayOfMonth(),
                attend_time_picker.getCurrentHour(),
                attend_time_picker.getCurrentMinute(),
                0);
        final Long check = check_cal.getTimeInMillis();
        attend_time_cal.setTimeInMillis(check);

        check_cal.clear();
        check_cal.set(day_date_picker.getYear(),
                day_date_picker.getMonth(),
                day_date_picker.getDayOfMonth(),
                leave_time_picker.getCurrentHour(),
                leave_time_picker.getCurrentMinute(),
                0);
        final Long leave_check = check_cal.getTimeInMillis();

        leave_time_cal.setTimeInMillis(leave_check);
        if (attend_time_cal != null) {

            // Each window bound is the arrival day with the preference hour and minute swapped in,
            // so all comparisons below happen within the same calendar day.
            Calendar in_start_cal = Calendar.getInstance();
            in_start_cal.clear();
            in_start_cal.setTimeInMillis(check);
            in_start_cal.set(Calendar.HOUR_OF_DAY, attend_hour);
            in_start_cal.set(Calendar.MINUTE, attend_minutes);

            Calendar out_start_cal = Calendar.getInstance();
            out_start_cal.clear();
            out_start_cal.setTimeInMillis(check);
            out_start_cal.set(Calendar.HOUR_OF_DAY, out_start_hour);
            out_start_cal.set(Calendar.MINUTE, out_start_min);

            Calendar out_end_cal = Calendar.getInstance();
            out_end_cal.clear();
            out_end_cal.setTimeInMillis(check);
            out_end_cal.set(Calendar.HOUR_OF_DAY, out_end_hour);
            out_end_cal.set(Calendar.MINUTE, out_end_min);


            // The expected leave is the arrival plus the length of the standard shift (out_start
            // minus in_start), clamped to the leave window. With the defaults the shift is 7h15m.
            // Arriving at 8:10 gives 15:25, which is kept; 7:00 gives 14:15, raised to 14:45; 9:00
            // gives 16:15, lowered to 15:45.
            Long later_than_actual = attend_time_cal.getTimeInMillis() + (out_start_cal.getTimeInMillis() - in_start_cal.getTimeInMillis());
            if (later_than_actual < out_start_cal.getTimeInMillis()) {
                later_than_actual = out_start_cal.getTimeInMillis();
            }
            if (later_than_actual > out_end_cal.getTimeInMillis()) {
                later_than_actual = out_end_cal.getTimeInMillis();
            }
            expect_leave = later_than_actual;
            // Cloning the arrival keeps its zero seconds and milliseconds. set() then moves only
            // the hour and minute to the end of the arrival window, 8:30 by default.
            Calendar in_end_cal = (Calendar) attend_time_cal.clone();
            in_end_cal.set(attend_time_cal.get(attend_time_cal.YEAR), attend_time_cal.get(attend_time_cal.MONTH), attend_time_cal.get(attend_time_cal.DAY_OF_MONTH),
                    Integer.parseInt(in_end_time.split(":")[0]),
                    Integer.parseInt(in_end_time.split(":")[1]));

            // The difference is in milliseconds, and it becomes whole minutes
            // below. Arriving at 8:50 against 8:30 gives 1,200,000 ms, which is 20 late minutes.
            int dif_millis = (int) ((attend_time_cal.getTimeInMillis() - in_end_cal.getTimeInMillis()));

            // Arriving at or before the window end counts as zero late minutes. Integer division
            // truncates, so 90 seconds late records 1 minute.
            if (dif_millis <= 0) {
                late_time = 0L;
            } else {
                late_time = Long.valueOf(dif_millis / 1000 / 60);
            }

            // Early minutes measure how far the actual leave falls before the expected leave; an
            // expected 15:25 with a leave at 15:00 gives 25 minutes.
            int dif_millis_leave = (int) (expect_leave - leave_time_cal.getTimeInMillis());
            if (dif_millis_leave <= 0) {
                early_time = 0L;
            } else {

                // A leave time in hour 0 always records zero early minutes, whatever the
                // difference.
                if (leave_time_cal.get(leave_time_cal.HOUR_OF_DAY) == 0) {
                    early_time = 0L;
                } else {
                    early_time = Long.valueOf(dif_millis_leave / 1000 / 60);
                }

            }

            // ReadFromDatabase moves attend_time_cal to the next day's midnight. The insert below
            // uses check and leave_check, which were captured earlier, so that change does not
            // reach the stored row.
            if (!ReadFromDatabase(attend_time_cal, username, company_code)) {
                /**
                 * removes the chosen day from the absence table
                 * in case it was added there
                 * DO NOT REMOVE!
                 */
                isaAbsenceDay(day_cal);
                // Runs only after any absence row for the same midnight has been removed, so the
                // day does not end up in both tables.
                PutIntoDatabase(check, expect_leave, leave_check, late_time.intValue(), early_time.intValue(), username, company_code);
            } else {
                // Shown when the day already has an attendance row; nothing is inserted.
                Toast.makeText(getApplication(),
                        R.string.absence_date_msg, Toast.LENGTH_SHORT).show();

            }
        }
        // Runs whether or not the row was inserted, so the stored month and year always follow the
        // day that was entered.
        updateAllDaysPage(check);

    }

    /**
     * Inserts one attendance row into username + company_code + "_DaysAttend", for example
     * "UNO_DaysAttend" with the default preferences. in_time is the value that ReadFromDatabase
     * searches by day.
     */
    public void PutIntoDatabase(Long In_TIME, Long EXPECT_TIME, Long OUT_TIME, int LATE_TIME, int EARLY_LATE_TIME, String username, String company_code) {
        AttendanceMangerDbHelper mHelper = new AttendanceMangerDbHelper(AddDay.this);
        SQLiteDatabase mDatabase = mHelper.getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("in_time", In_TIME);
        values.put("expect_time", EXPECT_TIME);
        values.put("out_time", OUT_TIME);
        values.put("late_time", LATE_TIME);
        values.put("early_late_time", EARLY_LATE_TIME);

        mDatabase.insert(username + company_code + "_DaysAttend", "true", values);
        mDatabase.close();
    }

    /**
     * Seeds the pickers, sets the date limit and label, and attaches the listeners. The retry
     * dialog calls it again, which re-seeds the pickers and attaches fresh listeners.
     */
    public void display() {

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);


        String in_start_time = sp.getString("attendance_start_time", "7:30");
        String out_start_time = sp.getString("leave_start_time", "14:45");

        final int in_start_hour = Integer.parseInt(in_start_time.split(":")[0]);
        final int in_start_min = Integer.parseInt(in_start_time.split(":")[1]);
        final int out_start_hour = Integer.parseInt(out_start_time.split(":")[0]);
        final int out_start_min = Integer.parseInt(out_start_time.split(":")[1]);

        final DatePicker day_date_picker = (DatePicker) findViewById(R.id.day_date);
        final TimePicker attend_time_picker = (TimePicker) findViewById(R.id.attend_time);
        final TimePicker leave_time_picker = (TimePicker) findViewById(R.id.leave_time);
        final TextView day_date_text = (TextView) findViewById(R.id.day_date_text);


        // The pickers are seeded with the window starts, 14:45 and 7:30 by default. Both listeners
        // are attached only at the end of this method, so this seeding does not run them.
        leave_time_picker.setCurrentHour(out_start_hour);
        leave_time_picker.setCurrentMinute(out_start_min);

        attend_time_picker.setCurrentHour(in_start_hour);
        attend_time_picker.setCurrentMinute(in_start_min);


        /**
         * the latest day that can be picked is yesterday
         */

        Calendar c = Calendar.getInstance();
        // Lenient Calendar rolls day 0 back into the previous month, so on the first of a month
        // the cap becomes that previous month's last day.
        c.set(Calendar.DAY_OF_MONTH, c.get(Calendar.DAY_OF_MONTH) - 1);
        day_date_picker.setMaxDate(c.getTimeInMillis());


        // Opens the picker on the latest allowed day.
        day_date_picker.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        /**
         * midnight of the date selected, to be used by {@link #write_date(Long)} for the day name
         */
        Calendar c_text = c;
        // c_text is the same object as c, not a copy, so clearing it also clears c. The date
        // listener and both time listeners all write through this one Calendar.
        c_text.clear();
        c_text.set(day_date_picker.getYear(), day_date_picker.getMonth(), day_date_picker.getDayOfMonth(), 0, 0, 0);
        // c now holds midnight of the picked day, so the label shows that day's full weekday name.
        day_date_text.setText(write_date(c.getTimeInMillis()));
        c_text.clear();
        c_text.set(day_date_picker.getYear(),
                day_date_picker.getMonth(),
                day_date_picker.getDayOfMonth(),
                attend_time_picker.getCurrentHour(),
                attend_time_picker.getCurrentMinute(),
                0);
        Long attend_time = c_text.getTimeInMillis();

        c_text.clear();
        c_text.set(day_date_picker.getYear(),
                day_date_picker.getMonth(),
                day_date_picker.getDayOfMonth(),
                leave_time_picker.getCurrentHour(),
                leave_time_picker.getCurrentMinute(),
                0);
        Long leave_time = c_text.getTimeInMillis();


        // Recomputes the label from the picker's current values rather than the callback
        // arguments.
        DatePicker.OnDateChangedListener d =
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        c.clear();
                        c.set(day_date_picker.getYear(), day_date_picker.getMonth(), day_date_picker.getDayOfMonth(), 0, 0, 0);
                        Long check = c.getTimeInMillis();
                        day_date_text.setText(write_date(check));
                    }
                };
        // init() keeps the current date and only attaches the listener.
        day_date_picker.init(day_date_picker.getYear(), day_date_picker.getMonth(), day_date_picker.getDayOfMonth(), d);


        /**
         * the following listeners keep the leave time from being earlier than the attend time
         */
        TimePicker.OnTimeChangedListener t_attend =
                new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        c_text.clear();
                        c_text.set(day_date_picker.getYear(),
                                day_date_picker.getMonth(),
                                day_date_picker.getDayOfMonth(),
                                leave_time_picker.getCurrentHour(),
                                leave_time_picker.getCurrentMinute(),
                                0);
                        Long time_old = c_text.getTimeInMillis();
                        c_text.clear();
                        c_text.set(day_date_picker.getYear(),
                                day_date_picker.getMonth(),
                                day_date_picker.getDayOfMonth(),
                                attend_time_picker.getCurrentHour(),
                                attend_time_picker.getCurrentMinute(),
                                0);
                        Long time_now = c_text.getTimeInMillis();
                        if (time_now > time_old) {
                            leave_time_picker.setCurrentHour(c_text.get(c_text.HOUR_OF_DAY));
                            leave_time_picker.setCurrentMinute(c_text.get(c_text.MINUTE));
                        }
                    }
                };

        // Applies the same comparison after a leave change: lowering the leave below the arrival
        // snaps it back to the arrival. A leave set to 7:00 against an arrival of 7:30 becomes
        // 7:30.
        TimePicker.OnTimeChangedListener t_leave =
                new TimePicker.OnTimeChangedListener() {
                    @Override
                    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
                        c_text.clear();
                        c_text.set(day_date_picker.getYear(),
                                day_date_picker.getMonth(),
                                day_date_picker.getDayOfMonth(),
                                leave_time_picker.getCurrentHour(),
                                leave_time_picker.getCurrentMinute(),
                                0);
                        Long time_old = c_text.getTimeInMillis();
                        c_text.clear();
                        c_text.set(day_date_picker.getYear(),
                                day_date_picker.getMonth(),
                                day_date_picker.getDayOfMonth(),
                                attend_time_picker.getCurrentHour(),
                                attend_time_picker.getCurrentMinute(),
                                0);
                        Long time_now = c_text.getTimeInMillis();
                        if (time_now > time_old) {
                            leave_time_picker.setCurrentHour(c_text.get(c_text.HOUR_OF_DAY));
                            leave_time_picker.setCurrentMinute(c_text.get(c_text.MINUTE));
                        }
                    }
                };
        attend_time_picker.setOnTimeChangedListener(t_attend);
        leave_time_picker.setOnTimeChangedListener(t_leave);

    }

    /**
     * Formats with pattern "EEEE", giving the full weekday name in the default locale, for example
     * "Monday".
     */
    public String write_date(Long i) {
        Calendar date = Calendar.getInstance();
        Calendar check = Calendar.getInstance();
        date.setTimeInMillis(i);
        SimpleDateFormat format1 = new SimpleDateFormat("EEEE");
        String text = format1.format(date.getTime());
        return text;
    }

    /**
     * Returns true when any attendance row has an in_time from this day's midnight through the
     * next day's midnight, both ends inclusive. On return, cal is left at the next day's midnight,
     * not its original value.
     */
    public boolean ReadFromDatabase(Calendar cal, String username, String company) {
        AttendanceMangerDbHelper mHelper = new AttendanceMangerDbHelper(AddDay.this);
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
        int mnt = cal.get(Calendar.MONTH);
        int days = cal.get(Calendar.DAY_OF_MONTH);
        cal.clear();
        cal.set(yr, mnt, days, 0, 0, 0);
        /**
         * The range runs from midnight of the day to midnight of the next day
         */
        Long cal_start_time = cal.getTimeInMillis();
        // Lenient Calendar rolls day 31 + 1 of a 31-day month into day 1 of the next month.
        cal.set(Calendar.DAY_OF_MONTH, days + 1);
        Long cal_end_time = cal.getTimeInMillis();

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
     * Offers to reload the form. Cancel finishes the activity only when "logged_in" is false;
     * otherwise the screen stays open.
     */
    public void retryDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        final boolean logged_in = sp.getBoolean("logged_in", false);
        dialog.setMessage(R.string.existed_say)
                .setPositiveButton(R.string.retry,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                display();
                            }
                        })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        if (!logged_in)
                            finish();
                    }
                })
                .setCancelable(false);
        AlertDialog alert = dialog.create();
        alert.show();
    }

    /**
     * Pattern "h:mm" is a 12-hour clock without an AM/PM marker, so 15:05 formats as "3:05".
     */
    public String write_time(Long i) {
        Calendar date = Calendar.getInstance();

        date.setTimeInMillis(i);
        SimpleDateFormat format1 = new SimpleDateFormat("h:mm");

        String text = format1.format(date.getTime());
        return text;
    }

    /**
     * Looks for absence rows whose date equals cal's exact millisecond value and deletes all of
     * them. Returns true when at least one existed. Only a midnight with zero milliseconds, as
     * built in day_cal, matches rows stored as midnight values.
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
                Log.d("test_delete_v", "DELETE FROM " + username + company_code + COLS[0] + " WHERE " +
                                COLS[2] + " = " + cal.getTimeInMillis()
                );
                // The delete uses the same table and condition as the select, so every matching
                // row is removed, not just the first.
                mDatabase.execSQL("DELETE FROM " + username + company_code + COLS[0] + " WHERE " +
                        COLS[2] + " = " + cal.getTimeInMillis()
                );
                mDatabase.close();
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
     * Formats the instant as "MMMM yyyy" in the default locale, splits on the space into month
     * name and year, and stores both. It also stores the whole string under "action_bar". commit()
     * writes synchronously, so the values are saved before the caller goes back.
     */
    public void updateAllDaysPage(Long attend_time) {
        SimpleDateFormat format1 = new SimpleDateFormat("MMMM yyyy");
        String MonthYear = format1.format(attend_time);
        String month = MonthYear.split(" ")[0];
        String yearSt = MonthYear.split(" ")[1];

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor sharedPreferencesEditor = sp.edit();
        sharedPreferencesEditor.putString("month", month);
        sharedPreferencesEditor.putString("year", yearSt);
        sharedPreferencesEditor.putString("action_bar", format1.format(attend_time));

        sharedPreferencesEditor.commit();
    }
}
