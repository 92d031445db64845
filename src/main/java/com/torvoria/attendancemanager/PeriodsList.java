/*
 * Lists each work period stored in the user's _Setting table, ordered by _id, as a two-line row.
 * ReadFromDatabase builds two parallel String arrays: index 0 holds the period's start and end
 * dates, index 1 its attend and leave windows and time zone offset. onCreate zips them by index
 * into maps keyed line1/line2 for a SimpleAdapter. The helper methods convert between stored
 * "H:mm" times, "yyyy.MM.dd" dates and Calendars, and turn a millisecond offset into "h:mm" text.
 */
package com.torvoria.attendancemanager;

import android.app.ListActivity;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SimpleAdapter;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;

public class PeriodsList extends ListActivity {
    private SimpleAdapter sa;
    ArrayList<HashMap<String, String>> list = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.periods_list);

        // periods[0][i] and periods[1][i] describe the same database row.
        String periods[][] = ReadFromDatabase();

        // With no logged-in user both arrays are empty, so no rows are added and the list shows
        // nothing.
        for (int i = 0; i < periods[0].length; i++) {
            HashMap<String, String> temp = new HashMap<>();

            temp.put("line1",periods[0][i]);
            temp.put("line2",periods[1][i]);

            list.add(temp);
        }

        sa = new SimpleAdapter(this, list, R.layout.period_list,
                new String[]{"line1", "line2"},
                new int[]{R.id.text1, R.id.text2});

        setListAdapter(sa);
    }

    /**
     * Both arrays are sized from cursor.getCount() so each row fills one slot of each.
     */
    public String[][] ReadFromDatabase() {

        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();


        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        String user = settings.getString("username", "U");
        String co_code = settings.getString("company_code", "NO");

        //Logged in??
        if (user.equals("U") || co_code.equals("NO")) {
            // "U" and "NO" are the defaults used when the preferences were never written, taken
            // here to mean nobody signed in.
            finish();
            // No user, so no setting table to read: the list stays empty.
            db.close();
            return new String[][]{new String[0], new String[0]};
        }

        String at_time_start = settings.getString("attendance_start_time", "7:30");

        String at_time_end = settings.getString("attendance_end_time", "8:30");

        String le_time_start = settings.getString("leave_start_time", "14:45");

        String le_time_end = settings.getString("leave_end_time", "15:45");

        Calendar ti_date = stringToDate(settings.getString("time_sitting_date", "1970, 1, 1"));

        final String[] projection = {"_id",
                "start_period",
                "end_period",
                "in_start_time",
                "in_end_time",
                "out_start_time",
                "out_end_time",
                "_Setting",
                "time_zone"
        };

        // The table name is username + company code + "_Setting", read in ascending _id order.
        Cursor cursor = db.rawQuery("SELECT * FROM " + user + co_code + projection[7]
                        + " ORDER BY " + projection[0] + " ASC"
                ,
                null);

        String[][] all = new String[2][];
        if (cursor != null) {
            int size = cursor.getCount();
            String[] in_out = new String[size];
            String[] attend = new String[size];
            int i = 0;
            if (cursor.moveToFirst()) {
                do {
                    // The day pattern gives text such as "Mon, 3 May 2021" in the default locale.
                    SimpleDateFormat day_format = new SimpleDateFormat("EEE, d MMM yyyy");
                    SimpleDateFormat time_format = new SimpleDateFormat("hh:mm a");

                    Calendar start_p = Calendar.getInstance();
                    Calendar end_p = Calendar.getInstance();

                    start_p.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(projection[1])));
                    end_p.setTimeInMillis(cursor.getLong(cursor.getColumnIndex(projection[2])));

                    // Start and end dates come from millisecond columns, each on its own line
                    // under the localized labels.
                    in_out[i] =  getString(R.string.starts2)+ ": " +
                            day_format.format(start_p.getTime()) + "\n" +
                            getString(R.string.ends2) + ": " +
                            day_format.format(end_p.getTime());

                    // The four window columns are stored as "H:mm" strings and converted so they
                    // can be shown in 12-hour "hh:mm a" form.
                    Calendar cal1 = stringTimeToCal(cursor.getString(cursor.getColumnIndex(projection[3])));
                    Calendar cal2 = stringTimeToCal(cursor.getString(cursor.getColumnIndex(projection[4])));
                    Calendar cal3 = stringTimeToCal(cursor.getString(cursor.getColumnIndex(projection[5])));
                    Calendar cal4 = stringTimeToCal(cursor.getString(cursor.getColumnIndex(projection[6])));

                    // The time_zone column holds a millisecond offset that millToTime turns into
                    // text, e.g. 10800000 becomes "3:00".
                    attend[i] =
                            getString(R.string.attend) + " " +
                            getString(R.string.between) + " " +
                            time_format.format(cal1.getTime())  + " " +
                            getString(R.string.and)             + " " +
                            time_format.format(cal2.getTime())  + "\n" +
                            getString(R.string.leave)           + " " +
                            getString(R.string.between)         + " " +
                            time_format.format(cal3.getTime())  + " " +
                            getString(R.string.and)             + " " +
                            time_format.format(cal4.getTime())  + "\n" +
                            getString(R.string.time_zone)       + ": " +
                                millToTime(cursor.getInt(cursor.getColumnIndex(projection[8])));


                    i++;
                } while (cursor.moveToNext());
            }

            all[0] = in_out;
            all[1] = attend;
        }

        cursor.close();
        db.close();
        return all;
    }

    /**
     * Parses with the "yyyy.MM.dd" pattern; on a ParseException the result is midnight, January 1
     * 1970, local time.
     */
    private Calendar stringToDate(String date_string) {

        SimpleDateFormat formatter = formatter();
        Calendar calendar = Calendar.getInstance();

        try {
            calendar.setTime(formatter.parse(date_string));

        } catch (ParseException e) {
            calendar.setTime(defaultCalendar().getTime());
        }
        return calendar;
    }

    public SimpleDateFormat formatter() {
        return new SimpleDateFormat("yyyy.MM.dd");
    }

    /**
     * clear() then setting only the year leaves January 1 of that year at 00:00:00.000 local time.
     */
    public Calendar defaultCalendar() {

        Calendar date_time = Calendar.getInstance();

        date_time.clear();

        date_time.set(Calendar.YEAR, 1970);

        return date_time;
    }

    /**
     * Formats with the same "yyyy.MM.dd" pattern stringToDate parses, e.g. "2021.05.03".
     */
    public String calendarString(Calendar time) {
        return formatter().format(time.getTime());
    }

    /**
     * Splits on ":" into hour and minute on a cleared Calendar, so "7:30" gives 07:30 on January 1
     * 1970; a string without ":" throws ArrayIndexOutOfBoundsException and a non-numeric part
     * throws NumberFormatException.
     */
    public Calendar stringTimeToCal(String time) {
        int hour = Integer.parseInt(time.split(":")[0]);
        int mint = Integer.parseInt(time.split(":")[1]);

        Calendar temp = Calendar.getInstance();
        temp.clear();

        temp.set(Calendar.HOUR_OF_DAY, hour);
        temp.set(Calendar.MINUTE, mint);

        return temp;
    }

    /**
     * Integer division drops the seconds. For example, 10800000 gives 180 minutes, shown as
     * "3:00", 19800000 gives 330 minutes, shown as "5:30", and -12600000 gives "-3:30".
     */
    public String millToTime(int mill) {
        String mintToHour;

        int m = mill / 1000 / 60;

        int h = m / 60;

        mintToHour = (String.format(Locale.getDefault(), "%d", h) + ":" +
                String.format(Locale.getDefault(),"%02d", Math.abs(m % 60)));

        return mintToHour;
    }

}
