/*
 * Shows one year's vacations for the stored username and company code as a list of cards, read
 * from a per-user SQLite table, with the latest start first and a final row holding the total
 * days. The year comes from the "start" argument when it is positive, otherwise from the current
 * date. A long press offers edit, which opens AddVacation, or delete, which removes the row,
 * rechecks every absence day linked to it against the remaining vacations, and refreshes
 * AbsenceDays. Card titles count the time before, during or since a vacation using 30-day months
 * and 360-day years.
 */
package com.torvoria.attendancemanager;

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
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Display Vacations list as cards by each year
 */

public class Vacations extends Fragment {
    /**
     * Inflated layout kept so display can find the list view on every rebuild.
     */
    private View mainView;
    /**
     * Set in onCreateView, so onCreateView must run before display, isaVacationDay or the delete
     * helpers, which all use it for preferences, the database or resources.
     */
    private FragmentActivity fragmentActivity;
    /**
     * Holds -1 for "no covering vacation" and is written by isaVacationDay as a side effect and
     * then read by updateAbsenceDayOnDelete.
     */
    private int mVacation_id = -1;
    /**
     * Reused backing list for the adapter, cleared at the start of each display call.
     */
    private ArrayList<Item> itmes = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentActivity = super.getActivity();
        setHasOptionsMenu(true);

        mainView = inflater.inflate(R.layout.vacatoin_cards_list, container, false);

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        boolean loged = SP.getBoolean("logged_in", false);

        Calendar calendar = Calendar.getInstance();
        // getArguments() must not be null here, so the fragment needs an arguments bundle; a
        // missing or non-positive "start" leaves the calendar at the current time.
        if (getArguments().getLong("start") > 0)
            calendar.setTimeInMillis(getArguments().getLong("start"));

        String user = SP.getString("username", "U");
        String cCode = SP.getString("company_code", "NO");
        boolean isManual = SP.getBoolean("manual", false);

        // The list is only filled when both preferences differ from their defaults, because the
        // table name is built from them.
        if (!user.equals("U") && !cCode.equals("NO")) {
            display("" + calendar.get(Calendar.YEAR));
        }
        return mainView;
    }

    @Override
    public void onResume() {
        // Reloading on resume rebuilds the list when the screen returns from AddVacation after an
        // edit, which is why the edit option does not call display itself.
        super.onResume();

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        boolean loged = SP.getBoolean("logged_in", false);
        Calendar calendar = Calendar.getInstance();
        if (getArguments().getLong("start") > 0)
            calendar.setTimeInMillis(getArguments().getLong("start"));

        String user = SP.getString("username", "U");
        String cCode = SP.getString("company_code", "NO");
        boolean isManual = SP.getBoolean("manual", false);

        if (!user.equals("U") && !cCode.equals("NO")) {
            display("" + calendar.get(Calendar.YEAR));
        }
    }

    /**
     * Rebuilds itmes from the database for the given four-digit year string and attaches a fresh
     * adapter and long-press listener; Integer.parseInt throws if year is not numeric.
     */
    public void display(final String year) {
        itmes.clear();

        Calendar cal2 = Calendar.getInstance();
        Calendar cal3 = Calendar.getInstance();
        // clear() drops the current time-of-day and milliseconds so the bounds are exactly
        // midnight on 1 January of this year and of the next.
        cal2.clear();
        cal3.clear();

        cal2.set(Integer.parseInt(year), Calendar.JANUARY, 1, 0, 0, 0);
        cal3.set(Integer.parseInt(year) + 1, Calendar.JANUARY, 1, 0, 0, 0);

        Long from_week = cal2.getTimeInMillis();
        Long to_week = cal3.getTimeInMillis();

        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        String user = SP.getString("username", "U");
        String cCode = SP.getString("company_code", "NO");

        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();


        String[] arrayOfString = {"_Vacations", "_id", "type", "start_date", "end_date", "days_total"};

        // The table name is the username plus the company code plus "_Vacations", so each user and
        // company has its own table. A row matches when its start or its end falls between 1
        // January of this year (inclusive) and 1 January of the next (exclusive). A vacation
        // that starts before the year and ends after it matches neither condition.
        Cursor cursor = db.rawQuery("SELECT * FROM  " + user + cCode + arrayOfString[0] + " WHERE (" + arrayOfString[3] + " >= " + from_week + " AND " + arrayOfString[3] + " < " + to_week + ") OR " +
                "(" + arrayOfString[4] + " >= " + from_week + " AND " + arrayOfString[4] + " < " + to_week + ") ORDER BY " + arrayOfString[3] + " ASC", null);
        int position = 0;

        if (cursor != null) {
            int items_total = cursor.getCount();
            int total_days = 0;
            // The query sorts by start date ascending, but reading from the last row backwards
            // stores the items newest first.
            if (cursor.moveToLast()) {
                do {

                    Item c = new Item();

                    Log.d("ReadFromDatabase", write_date(cursor.getLong(cursor.getColumnIndex(arrayOfString[4]))));

                    // write_date yields day, short month name and year separated by spaces, so
                    // split(" ") gives the three parts in that order; the month name follows the
                    // default locale.
                    c.va_start_d = write_date(cursor.getLong(cursor.getColumnIndex(arrayOfString[3]))).split(" ")[0];
                    c.va_start_m = write_date(cursor.getLong(cursor.getColumnIndex(arrayOfString[3]))).split(" ")[1];
                    c.va_start_y = write_date(cursor.getLong(cursor.getColumnIndex(arrayOfString[3]))).split(" ")[2];
                    c.va_end_d = write_date(cursor.getLong(cursor.getColumnIndex(arrayOfString[4]))).split(" ")[0];
                    c.va_end_m = write_date(cursor.getLong(cursor.getColumnIndex(arrayOfString[4]))).split(" ")[1];
                    c.va_end_y = write_date(cursor.getLong(cursor.getColumnIndex(arrayOfString[4]))).split(" ")[2];
                    c.days_total = cursor.getInt(cursor.getColumnIndex(arrayOfString[5]));
                    total_days = total_days + c.days_total;
                    // Only the first character of the type column is used; it picks both the label
                    // in vacation_type and the circle drawable in back_color.
                    char[] vdb = cursor.getString(cursor.getColumnIndex(arrayOfString[2])).toCharArray();
                    c.type = vacation_type(vdb[0]);
                    c.type_col = back_color(vdb[0]);
                    c.title = vacation_title(cursor.getLong(cursor.getColumnIndex(arrayOfString[3])), cursor.getLong(cursor.getColumnIndex(arrayOfString[4])));
                    c.idTag = cursor.getInt(cursor.getColumnIndex(arrayOfString[1]));
                    itmes.add(position, c);
                    position++;
                } while (cursor.moveToPrevious());
            }
            // True whenever every row was read, including when there are none, so an empty year
            // still gets a total row showing zero days.
            if (position == items_total) {
                Item total_c = new Item();
                total_c.is_total = true;
                total_c.total = total_days;
                itmes.add(position, total_c);
                Log.d("test_total", total_c.total + " days");
            }
        }
        cursor.close();
        db.close();


        VacationItemAdapter itemsAdapter =
                new VacationItemAdapter(fragmentActivity, R.layout.vacation_cards, itmes);

        ListView listView = (ListView) mainView.findViewById(R.id.vacatoin_list_cards);
        listView.setAdapter(itemsAdapter);
        listView.setLongClickable(true);
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1,

                                           int index, long arg3) {

                // Only rows whose view tag under va_title is zero or greater open the options
                // dialog.
                if ((Integer) arg1.getTag(R.id.va_title) >= 0)
                    options((Integer) arg1.getTag(R.id.va_title), year);

                return true;

            }

        });

    }

    /**
     * Item 0 of va_options opens the edit screen and item 1 deletes the vacation and redraws the
     * same year immediately.
     */
    public void options(final int inId, final String year) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(R.array.va_options, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // The 'which' argument contains the index position
                // of the selected item
                switch (which) {
                    case 0:
                        updateDay(inId);
                        break;
                    case 1:
                        DeleteFromDatabase(inId);
                        display(year);
                }
            }
        });
// Create the AlertDialog object and show it
        builder.create().show();

    }

    //function that convert time to string
    public String write_time(Long t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        // Twelve-hour hours and minutes without an AM/PM marker, in the default time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("h:mm");
        String date = sdf.format(cal.getTime());

        return date;
    }

    //function that convert date to string
    public String write_date(Long t) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(t);
        SimpleDateFormat sdf = new SimpleDateFormat("d MMM yyyy");
        String date = sdf.format(cal.getTime());

        return date;
    }

    /**
     * Chooses one of three texts by comparing now with start and end, where both bounds count as
     * inside the vacation: a countdown to the start, the time left until the end, or the time
     * since the end.
     */
    public String vacation_title(Long start, Long end) {
        String v_title = "";

        Resources res = fragmentActivity.getResources();
        String[] va_titles = res.getStringArray(R.array.va_titles);

        Calendar cal = Calendar.getInstance();

        int[] c_int = {0, 0, 0};

        if (cal.getTimeInMillis() < start) {

            // The span is measured from now to the start; printTime turns the day, month and year
            // counts into words.
            String days_txt = printTime(calculatePeriod(start - cal.getTimeInMillis()));
            v_title = va_titles[0] + " " + days_txt;
        } else if (cal.getTimeInMillis() >= start && cal.getTimeInMillis() <= end) {
            c_int = calculatePeriod(end - cal.getTimeInMillis());
            printTime(c_int);
            // calculatePeriod adds one to the whole days, so {1,0,0} means less than one full day
            // remains before the end.
            if (c_int[0] == 1 && c_int[1] == 0 && c_int[2] == 0) {
                v_title = res.getString(R.string.ends_today);
            } else {
                // Removes the day added by calculatePeriod so the remaining time counts full days
                // only.
                c_int[0] = c_int[0] - 1;
                String days_txt = printTime(c_int);
                v_title = va_titles[1] + " " + va_titles[7] + va_titles[8] + days_txt + " " + va_titles[2];
            }
        } else if (cal.getTimeInMillis() > end) {

            String days_txt = printTime(calculatePeriod(cal.getTimeInMillis() - end));
            v_title = va_titles[3] + " " + va_titles[6] + va_titles[8] + days_txt + " " + va_titles[4];
        }


        return v_title;
    }

    /**
     * Splits a millisecond span into {days, months, years} with 30-day months and 12-month years.
     * Example: 400.5 days gives 400 whole days plus one, 401; months 401/30 = 13; years 13/12 = 1;
     * months 13%12 = 1; days 401%30 = 11, so {11, 1, 1}.
     */
    public int[] calculatePeriod(Long c)
    {
        int[] c_int = {0, 0, 0};
        // The integer cast truncates, so any partial day and any span under one day both count as
        // one extra day.
        c_int[0] = (int) (c / DateUtils.DAY_IN_MILLIS) + 1;   // Days
        c_int[1] = c_int[0] / 30;   // Months
        Log.d("test_r0r1", c_int[0] + ", " + c_int[1]);
        c_int[2] = c_int[1] / 12;   //Years
        c_int[1] = c_int[1] % 12;
        c_int[0] = c_int[0] % 30;
        Log.d("test_r0r1r2", c_int[0] + ", " + c_int[1] + ", " + c_int[2]);
        return c_int;
    }

    /**
     * Builds text from {days, months, years}; each count picks the resource for exactly two, for
     * three to ten, for more than ten, or otherwise the singular form. Days are left out whenever
     * years is above zero, so {11,1,1} becomes one year "and" one month. All zeros, or a negative
     * day count with no months or years, give an empty string.
     */
    public String printTime(int[] c_int) {
        String days_txt = "";
        Resources res = fragmentActivity.getResources();
        String days_txt_, month_txt_, years_txt_, and_txt_;
        String days_txt2 = "", month_txt2 = "", years_txt2 = "";
        days_txt_ = res.getString(R.string.day);
        month_txt_ = res.getString(R.string.month);
        years_txt_ = res.getString(R.string.year);
        and_txt_ = res.getString(R.string.and);


        if (c_int[2] > 0) {
            // days_txt2 is reused here as a temporary holder for the number, and later reset for
            // the days part.
            days_txt2 = String.format(Locale.getDefault(), "%d", c_int[2]) + " ";
            if (c_int[2] == 2)
                years_txt2 = days_txt2 + res.getString(R.string.year_2);
            else if (c_int[2] >= 3 && c_int[2] <= 10)
                years_txt2 = days_txt2 + res.getString(R.string.year_3_10);
            else if (c_int[2] > 10)
                years_txt2 = days_txt2 + res.getString(R.string.years);
            else years_txt2 = days_txt2 + years_txt_;
            // The connector is only added when a month part follows the years.
            if (c_int[1] > 0) years_txt2 = years_txt2 + " " + and_txt_ + " ";
        }
        if (c_int[1] > 0) {
            days_txt2 = String.format(Locale.getDefault(), "%d", c_int[1]) + " ";
            if (c_int[1] == 2)
                month_txt2 = days_txt2 + res.getString(R.string.month_2);
            else if (c_int[1] >= 3 && c_int[1] <= 10)
                month_txt2 = days_txt2 + res.getString(R.string.month_3_10);
            else if (c_int[1] > 10)
                month_txt2 = days_txt2 + res.getString(R.string.months);
            else month_txt2 = days_txt2 + month_txt_;
            // Months are joined to days only when the days part will actually be printed, which
            // needs zero years.
            if (c_int[2] == 0 && c_int[0] > 0) month_txt2 = month_txt2 + " " + and_txt_ + " ";
        }
        if (c_int[2] == 0 && c_int[0] > 0) {
            days_txt2 = String.format(Locale.getDefault(), "%d", c_int[0]) + " ";
            if (c_int[0] == 2)
                days_txt2 = days_txt2 + res.getString(R.string.day_2);
            else if (c_int[0] >= 3 && c_int[0] <= 10)
                days_txt2 = days_txt2 + res.getString(R.string.day_3_10);
            else if (c_int[0] > 10)
                days_txt2 = days_txt2 + res.getString(R.string.days);
            else days_txt2 = days_txt2 + days_txt_;
        } else days_txt2 = "";
        days_txt = years_txt2 + month_txt2 + days_txt2;

        return days_txt;
    }

    /**
     * The vacation row must be deleted before updateAbsenceDayOnDelete runs, so that
     * isaVacationDay no longer finds the deleted vacation when rechecking its days.
     */
    public void DeleteFromDatabase(int in) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        String user = SP.getString("username", "U");
        String cCode = SP.getString("company_code", "NO");
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] arrayOfString = {"_Vacations", "_id"};
        // The id is an int, so it can be placed in the statement without quoting.
        String sql = "DELETE FROM " + user + cCode + arrayOfString[0] + " WHERE " + arrayOfString[1] + " = " + in;

        Log.d("test_delet_v", sql);
        db.execSQL(sql);
        db.close();
        updateAbsenceDayOnDelete(user, cCode, in);
    }

    /**
     * Passes the vacation _id to AddVacation under the key "id".
     */
    public void updateDay(int in) {
        Intent intent = new Intent(fragmentActivity, AddVacation.class);
        intent.putExtra("id", in);
        startActivity(intent);
    }

    /**
     * Maps the type letter to its label; any letter other than D, A, E or O yields an empty
     * string.
     */
    public String vacation_type(char a) {
        String type = "";
        Resources res = getResources();
        switch (a) {
            case 'D':
                type = res.getString(R.string.va_type_dal);
                break;
            case 'A':
                type = res.getString(R.string.va_type_al);
                break;
            case 'E':
                type = res.getString(R.string.va_type_el);
                break;
            case 'O':
                type = res.getString(R.string.va_type_oth);
        }
        return type;
    }

    /**
     * Reassigns each absence day that pointed at vacation vId: it becomes a vacation day of
     * another vacation that still covers its date, or a non-vacation day with vacation_id -1.
     */
    public void updateAbsenceDayOnDelete(String user, String cCode, int vId) {

        Log.d("test_update_abs", "V ID: " + vId);
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] arrayOfString = {"_id", "date", "vacation_id", "is_vacation", "_DaysAbsence"};
        String sql = "SELECT * FROM " + user + cCode + arrayOfString[4] + " WHERE " + arrayOfString[2] + " = " + vId;
        Log.d("test_delete_v", sql);

        Cursor cursor = db.rawQuery(sql, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    long date = cursor.getLong(cursor.getColumnIndex(arrayOfString[1]));
                    SQLiteDatabase db1 = mDbHelper.getReadableDatabase();
                    ContentValues values = new ContentValues();

                    // isaVacationDay must run before the next line reads mVacation_id, because it
                    // sets that field to the covering vacation's id or to -1.
                    values.put(arrayOfString[3], isaVacationDay(date));
                    values.put(arrayOfString[2], mVacation_id);

                    String selection = arrayOfString[0] + " = ?";
                    // Rows are updated by their own _id, taken from the current cursor row.
                    String[] selectionArgs = {String.valueOf(cursor.getInt(cursor.getColumnIndex(arrayOfString[0])))};

                    db1.update(user + cCode + "_DaysAbsence", values, selection, selectionArgs);

                    db1.close();

                } while (cursor.moveToNext());

            }
        }
        cursor.close();
        db.close();

        // updating absence display...
        Calendar c2 = Calendar.getInstance();
        // The AbsenceDays display is only refreshed when a positive "start" argument exists;
        // otherwise that view is left as it was.
        if (getArguments().getLong("start") > 0) {
            c2.setTimeInMillis(getArguments().getLong("start"));
            AbsenceDays.absenceDaysDisplay("" + c2.get(Calendar.YEAR));
        }
    }

    /**
     * A day counts as inside a vacation when it lies between start_date and end_date, both
     * inclusive. When several vacations match, the _id of the first row the cursor returns is
     * stored in mVacation_id.
     */
    public boolean isaVacationDay(long day) {
        SharedPreferences SP = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        String user = SP.getString("username", "U");
        String cCode = SP.getString("company_code", "NO");
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] arrayOfString = {"_Vacations", "_id", "type", "start_date", "end_date", "days_total"};
        Cursor cursor = db.rawQuery("SELECT * FROM  " + user + cCode + arrayOfString[0] +
                " WHERE " + day + " >= " + arrayOfString[3] + " AND " + day + " <= " + arrayOfString[4], null);
        if (cursor != null) {
            cursor.moveToFirst();
            boolean in_v = false;
            if (cursor.getCount() > 0) {
                mVacation_id = cursor.getInt(cursor.getColumnIndex(arrayOfString[1]));
                in_v = true;
            } else mVacation_id = -1;

            cursor.close();
            db.close();
            return in_v;
        }
        cursor.close();
        db.close();
        return false;
    }

    /**
     * Returns the drawable for the type letter, falling back to circle_w for any letter other than
     * D, A, E or O.
     */
    public int back_color(char a) {
        int res = R.drawable.circle_w;
        switch (a) {
            case 'D':
                res = R.drawable.circle_lg;
                break;
            case 'A':
                res = R.drawable.circle_g;
                break;
            case 'E':
                res = R.drawable.circle_p;
                break;
            case 'O':
                res = R.drawable.circle_o;
        }
        return res;
    }
}
