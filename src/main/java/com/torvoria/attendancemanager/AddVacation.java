/*
 * Lets the user create or edit a vacation by picking a type, a start date, an end date and a day
 * count, then saves it to per-user SQLite tables. onCreate calls display, which fills the widgets
 * from today's date, or, when the launching intent carries an "id" extra, from the Vacations row
 * that getVacationDay reads into the g_ fields. Listeners on the two date pickers and on the
 * day-count picker keep the three in step. They share the applyListener flag so that their updates
 * do not re-trigger each other. The done menu item runs addVacation, which inserts or updates the
 * Vacations row and then tags the matching DaysAbsence rows with the vacation's id.
 */
package com.torvoria.attendancemanager;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class AddVacation extends Activity {

    /**
     * Filled by getVacationDay; display reads them only when editing, after that call has run.
     * g_type holds a short type name, and its first letter picks which type is highlighted.
     */
    private String g_type = "";
    private Long g_va_start;
    private Long g_va_end;
    private int g_days_total = 0;

    /**
     * The end-date and day-count listeners set this false while they change the other widgets, so
     * the end-date listener ignores the date changes they cause. display sets it true only once
     * both listeners are installed.
     */
    private boolean applyListener;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_vacatoin);
        display();
    }

    // Only the "done" item is shown on this screen.
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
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

        switch (id) {
            case R.id.done_vacation:
                // The vacation is written synchronously before onBackPressed closes the screen.
                addVacation();
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void openSettings() {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivity(i);

    }

    /**
     * Reads the widget state and stores it. The start is midnight of the start date and the end is
     * 23:59:59 of the end date, so any DaysAbsence date during the last day still falls inside the
     * inclusive range that updateAbsenceDay uses.
     */
    private void addVacation()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Table names are built from username plus company code, so these values select the user's
        // own tables; the defaults "U" and "NO" apply when the preferences lack them.
        String username = prefs.getString("username", "U");
        String company_code = prefs.getString("company_code", "NO");
        Resources res = getResources();
        Calendar c1 = Calendar.getInstance();
        // clear resets every field, milliseconds included, so the timestamps carry no leftover
        // time from getInstance.
        c1.clear();


        NumberPicker np = (NumberPicker) findViewById(R.id.days_total);
        DatePicker dp_start = (DatePicker) findViewById(R.id.start_date);
        DatePicker dp_end = (DatePicker) findViewById(R.id.end_date);
        TextView va_type = (TextView) findViewById(R.id.va_type_text);
        // The tag holds a va_type_short entry. Its first letter is mapped back through
        // vacation_type to the short name that gets stored.
        String type = vacation_type(((String) va_type.getTag()).charAt(0), false);

        c1.set(dp_start.getYear(), dp_start.getMonth(), dp_start.getDayOfMonth(), 0, 0, 0);
        Long start = c1.getTimeInMillis();
        c1.clear();
        c1.set(dp_end.getYear(), dp_end.getMonth(), dp_end.getDayOfMonth(), 23, 59, 59);
        Long end = c1.getTimeInMillis();

        boolean updating = false;

        // An "id" extra means an existing row is being edited, and that id selects the row to
        // update.
        if (getIntent().hasExtra("id")) updating = true;

        if (!updating) PutIntoDatabase(start, end, type, np.getValue(), username, company_code);
        else UpdateDatabase(getIntent().getIntExtra("id", 0), start, end, type, np.getValue(), username, company_code);

    }

    /**
     * Inserts a new Vacations row and then marks the absence days in [start, end] with its id.
     * insert returns the new row id, or -1 when the insert fails, and that value is narrowed to
     * int and passed on as the vacation id.
     */
    public void PutIntoDatabase(Long start, Long end, String type, int days_total, String username, String company_code)
    {
        AttendanceMangerDbHelper db_helper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = db_helper.getWritableDatabase();

        ContentValues v = new ContentValues();
        v.put("type", type);
        v.put("start_date", start);
        v.put("end_date", end);
        v.put("days_total", days_total);

        long vacation_id = db.insert(username + company_code + "_Vacations", "true", v);

        // Closed before updateAbsenceDay opens its own connection.
        db.close();
        updateAbsenceDay(username, company_code, start, end, (int)vacation_id);

    }


    /**
     * Sets up every widget and then the listeners. The picker range is set first, then the saved
     * or default values, and only then the listeners, so filling the widgets does not run the
     * listener logic.
     */
    public void display(){

        final Resources res = getResources();
        final RelativeLayout va_type_el = (RelativeLayout) findViewById(R.id.va_type_el);
        final RelativeLayout va_type_al = (RelativeLayout) findViewById(R.id.va_type_al);
        final RelativeLayout va_type_dal = (RelativeLayout) findViewById(R.id.va_type_dal);
        final RelativeLayout va_type_oth = (RelativeLayout) findViewById(R.id.va_type_oth);
        final DatePicker start_date_picker = (DatePicker) findViewById(R.id.start_date);
        final DatePicker end_date_picker = (DatePicker) findViewById(R.id.end_date);
        final TextView start_date_day = (TextView) findViewById(R.id.start_date_day);
        final TextView end_date_day = (TextView) findViewById(R.id.end_date_day);
        final TextView va_type_text = (TextView) findViewById(R.id.va_type_text);
        final NumberPicker days_total = (NumberPicker) findViewById(R.id.days_total);


        final String[] vTypes = res.getStringArray(R.array.va_type_short);


        // The range must be set before setValue, because NumberPicker clamps a value to its
        // current min and max. The maximum of 366 also caps the day span that the date listeners
        // accept.
        days_total.setMaxValue(366);
        days_total.setMinValue(1);
        // One Calendar is shared by display and all three listeners. Each use clears and sets it
        // again, except where a listener reads it straight after setting the start date.
        final Calendar c1 = Calendar.getInstance();


        // set system date if it is a new vacation
        // set the date from database if it is an update


        boolean updating = false;

        if (getIntent().hasExtra("id")) updating = true;

        if (updating) {
            // Fills the g_ fields from the row with this id; the switch below needs g_type to be
            // non-empty.
            getVacationDay(getIntent().getIntExtra("id", 0));

            // Only the chosen type gets a coloured circle and the other three get a white one. A
            // first letter other than E, A, D or O leaves the backgrounds as the layout set them.
            switch (g_type.charAt(0)) {
                case 'E':
                    va_type_el.setBackgroundResource(R.drawable.circle_p);
                    va_type_al.setBackgroundResource(R.drawable.circle_w);
                    va_type_dal.setBackgroundResource(R.drawable.circle_w);
                    va_type_oth.setBackgroundResource(R.drawable.circle_w);
                    break;
                case 'A':
                    va_type_el.setBackgroundResource(R.drawable.circle_w);
                    va_type_al.setBackgroundResource(R.drawable.circle_g);
                    va_type_dal.setBackgroundResource(R.drawable.circle_w);
                    va_type_oth.setBackgroundResource(R.drawable.circle_w);
                    break;
                case 'D':
                    va_type_el.setBackgroundResource(R.drawable.circle_w);
                    va_type_al.setBackgroundResource(R.drawable.circle_w);
                    va_type_dal.setBackgroundResource(R.drawable.circle_lg);
                    va_type_oth.setBackgroundResource(R.drawable.circle_w);
                    break;
                case 'O':
                    va_type_el.setBackgroundResource(R.drawable.circle_w);
                    va_type_al.setBackgroundResource(R.drawable.circle_w);
                    va_type_dal.setBackgroundResource(R.drawable.circle_w);
                    va_type_oth.setBackgroundResource(R.drawable.circle_o);
                    break;
            }


            va_type_text.setText(vacation_type(g_type.charAt(0), true));
            // addVacation reads back the tag, not the displayed text.
            va_type_text.setTag(g_type);

            c1.clear();
            c1.setTimeInMillis(g_va_start);
            start_date_picker.updateDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
            start_date_day.setText(write_date(g_va_start));

            c1.clear();
            c1.setTimeInMillis(g_va_end);
            end_date_picker.updateDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH), c1.get(Calendar.DAY_OF_MONTH));
            end_date_day.setText(write_date(g_va_end));

            // The stored count is shown as it is, not recomputed from the dates.
            days_total.setValue(g_days_total);

        } else {

            va_type_el.setBackgroundResource(R.drawable.circle_p);
            va_type_al.setBackgroundResource(R.drawable.circle_w);
            va_type_dal.setBackgroundResource(R.drawable.circle_w);
            va_type_oth.setBackgroundResource(R.drawable.circle_w);
            // New vacations default to the first type. With both pickers still showing today,
            // start equals end, so the count below is 0 / 86400000 + 1 = 1.
            va_type_text.setText(vacation_type(vTypes[0].charAt(0), true));
            va_type_text.setTag(vTypes[0]);



            c1.clear();
            c1.set(start_date_picker.getYear(), start_date_picker.getMonth(), start_date_picker.getDayOfMonth(), 0, 0, 0);
            Long start = c1.getTimeInMillis();

            start_date_day.setText(write_date(start));

            c1.clear();
            c1.set(end_date_picker.getYear(), end_date_picker.getMonth(), end_date_picker.getDayOfMonth(), 0, 0, 0);
            Long end = c1.getTimeInMillis();


            end_date_day.setText(write_date(end));
            // Inclusive day count. For example, 1 March 00:00 to 3 March 00:00 is 172800000 ms,
            // which divides to 2, plus 1 gives 3 days.
            days_total.setValue((int) ((end - start) / (1000 * 60 * 60 * 24) + 1));

        }



        //vacation type click listeners
        va_type_el.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                va_type_el.setBackgroundResource(R.drawable.circle_p);
                va_type_al.setBackgroundResource(R.drawable.circle_w);
                va_type_dal.setBackgroundResource(R.drawable.circle_w);
                va_type_oth.setBackgroundResource(R.drawable.circle_w);
                va_type_text.setText(vacation_type(vTypes[0].charAt(0), true));
                va_type_text.setTag(vTypes[0]);
            }
        });

        // Type indexes run E=0, D=1, A=2, O=3, as in vacation_type, so this button uses index 2
        // and the next one uses index 1.
        va_type_al.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                va_type_el.setBackgroundResource(R.drawable.circle_w);
                va_type_al.setBackgroundResource(R.drawable.circle_g);
                va_type_dal.setBackgroundResource(R.drawable.circle_w);
                va_type_oth.setBackgroundResource(R.drawable.circle_w);
                va_type_text.setText(vacation_type(vTypes[2].charAt(0), true));
                va_type_text.setTag(vTypes[2]);
            }
        });

        va_type_dal.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                va_type_el.setBackgroundResource(R.drawable.circle_w);
                va_type_al.setBackgroundResource(R.drawable.circle_w);
                va_type_dal.setBackgroundResource(R.drawable.circle_lg);
                va_type_oth.setBackgroundResource(R.drawable.circle_w);
                va_type_text.setText(vacation_type(vTypes[1].charAt(0), true));
                va_type_text.setTag(vTypes[1]);
            }
        });

        va_type_oth.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                va_type_el.setBackgroundResource(R.drawable.circle_w);
                va_type_al.setBackgroundResource(R.drawable.circle_w);
                va_type_dal.setBackgroundResource(R.drawable.circle_w);
                va_type_oth.setBackgroundResource(R.drawable.circle_o);
                va_type_text.setText(vacation_type(vTypes[3].charAt(0), true));
                va_type_text.setTag(vTypes[3]);
            }
        });





        // Recomputes the count when the start date moves. If the new start passes the end, the end
        // picker is pulled up to the start. A span longer than the picker's maximum instead moves
        // the end to the start plus the current count minus one.
        DatePicker.OnDateChangedListener start_date_listener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                // The end is read first and the start last, so c1 still holds the start date when
                // it is used to move the end picker below.
                c1.clear();
                c1.set(end_date_picker.getYear(), end_date_picker.getMonth(), end_date_picker.getDayOfMonth(), 0, 0, 0);
                Long new_end = c1.getTimeInMillis();


                c1.clear();
                c1.set(start_date_picker.getYear(), start_date_picker.getMonth(), start_date_picker.getDayOfMonth(), 0, 0, 0);
                Long new_start = c1.getTimeInMillis();


                start_date_day.setText(write_date(new_start));

                if (new_start > new_end){
                    // With applyListener true, this updateDate runs the end-date listener, which
                    // refreshes the end weekday label.
                    end_date_picker.updateDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH),c1.get(Calendar.DAY_OF_MONTH));
                    new_end = new_start;
                }

                // Equal dates give 1.
                int days = (int)((new_end - new_start) / (1000*60*60*24) + 1);

                if (days > days_total.getMaxValue()){
                    // For example, a start of 5 January with the count at 10 passes 5 + 9 = 14 as
                    // the end day of the month.
                    end_date_picker.updateDate(start_date_picker.getYear(), start_date_picker.getMonth(),
                            start_date_picker.getDayOfMonth()+(days_total.getValue()-1));

                } else {
                    days_total.setValue(days);
                }

            }


        };
        // Keeps the picker's current date and only attaches the listener.
        start_date_picker.init(start_date_picker.getYear(), start_date_picker.getMonth(), start_date_picker.getDayOfMonth(), start_date_listener);





        // Same calculation for a changed end date. It is guarded by applyListener so that
        // end-picker updates made by the other listeners, or by this one, do not re-run it.
        DatePicker.OnDateChangedListener end_date_listener = new DatePicker.OnDateChangedListener() {
            @Override
            public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {

                if (applyListener) {
                    // Cleared before any updateDate call below, so the nested callbacks those
                    // calls cause return at once. Both paths set it true again at the end.
                    applyListener = false;

                    c1.clear();
                    c1.set(end_date_picker.getYear(), end_date_picker.getMonth(), end_date_picker.getDayOfMonth(), 0, 0, 0);
                    Long new_end = c1.getTimeInMillis();


                    c1.clear();
                    c1.set(start_date_picker.getYear(), start_date_picker.getMonth(), start_date_picker.getDayOfMonth(), 0, 0, 0);
                    Long new_start = c1.getTimeInMillis();


                    if (new_start > new_end){
                        // Since the start was read last, c1 holds the start date. An end earlier
                        // than the start snaps back to the start, which gives a count of 1.
                        end_date_picker.updateDate(c1.get(Calendar.YEAR), c1.get(Calendar.MONTH),c1.get(Calendar.DAY_OF_MONTH));
                        new_end = new_start;
                    }

                    end_date_day.setText(write_date(new_end));

                    int days = (int) ((new_end - new_start) / (1000 * 60 * 60 * 24) + 1);

                    if (days > days_total.getMaxValue()) {
                        end_date_picker.updateDate(start_date_picker.getYear(), start_date_picker.getMonth(),
                                start_date_picker.getDayOfMonth() + (days_total.getValue() - 1));
                    } else {
                        applyListener = true;
                        days_total.setValue(days);
                    }

                    applyListener = true;
                }
            }
        };

        end_date_picker.init(end_date_picker.getYear(), end_date_picker.getMonth(), end_date_picker.getDayOfMonth(), end_date_listener);

        // Enabled only now, after both date listeners exist, so the guarded listeners respond from
        // this point on.
        applyListener = true;

        days_total.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

                // A user change to the count moves the end to start + count - 1; for example, a
                // start of 10 June with a count of 3 gives day 12. The flag is cleared first so
                // the end listener does not recompute the count from the date it is being given.
                if (applyListener) {
                    applyListener = false;

                    end_date_picker.updateDate(start_date_picker.getYear(), start_date_picker.getMonth(), start_date_picker.getDayOfMonth() + (days_total.getValue() - 1));


                    c1.clear();
                    // The label is read back from the picker, so it shows whatever date the picker
                    // settled on.
                    c1.set(end_date_picker.getYear(), end_date_picker.getMonth(), end_date_picker.getDayOfMonth(), 0, 0, 0);
                    Long new_end = c1.getTimeInMillis();

                    end_date_day.setText(write_date(new_end));

                    applyListener = true;
                }
            }
        });
    }

    /**
     * Maps a type letter to its entry in the full (display) or short (stored) array, and both
     * arrays must list the types in the order E, D, A, O. Any other letter yields index 0. A
     * stored short name survives the round trip through its first letter only when the
     * va_type_short entries begin with E, D, A and O in that order.
     */
    public String  vacation_type(char c_d_al_o, boolean full){
        String va_type;
        Resources res = getResources();

        String[] vTypes;
        if (full){
            vTypes = res.getStringArray(R.array.va_type);
        } else {
            vTypes = res.getStringArray(R.array.va_type_short);
        }


        switch (c_d_al_o){
            case 'E':
                va_type = vTypes[0];
                break;
            case 'A':
                va_type = vTypes[2];
                break;
            case 'D':
                va_type = vTypes[1];
                break;
            case 'O':
                va_type = vTypes[3];
                break;
            default:
                va_type = vTypes[0];
        }


        return va_type;
    }

    /**
     * Returns the weekday name of the timestamp, in the default time zone and locale, for the
     * labels under the pickers.
     */
    public String write_date(Long timeStamp){
        Calendar c = Calendar.getInstance();
        c.clear();
        c.setTimeInMillis(timeStamp);
        SimpleDateFormat fmt;


        /*
         * Full day-of-week name
         */
        fmt = new SimpleDateFormat("EEEE");


        return fmt.format(c.getTime());
    }

    /**
     * Loads the Vacations row with this _id into the g_ fields. The loop keeps the last row read;
     * with no match, the fields keep their previous values.
     */
    public void getVacationDay(int id){

        //Get user information
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String username = prefs.getString("username", "U");
        String company_code = prefs.getString("company_code", "NO");

        AttendanceMangerDbHelper db_helper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = db_helper.getReadableDatabase();



        // Index 0 is the table suffix, and the rest are column names.
        String[] vacationTable = {"_Vacations","_id","type","start_date","end_date","days_total"};


        //Query and cursor for Vacations table
        String selectQuery = "SELECT * FROM  " + username + company_code + vacationTable[0] + " WHERE "
                + vacationTable[1] + " = " + id;

        Cursor c = db.rawQuery(selectQuery, null);


        if (c != null ) {
            if  (c.moveToFirst()) {

                do {
                    g_type = c.getString(c.getColumnIndex(vacationTable[2]));
                    g_va_start = c.getLong(c.getColumnIndex(vacationTable[3]));
                    g_va_end = c.getLong(c.getColumnIndex(vacationTable[4]));
                    g_days_total = c.getInt(c.getColumnIndex(vacationTable[5]));

                }while (c.moveToNext());
            }


        }
        c.close();
        db.close();

    }

    /**
     * Updates the row, then repairs its absence-day links in two steps. First every day inside the
     * new range is tagged with this id, then days still tagged with it but outside the range are
     * untagged. For example, moving 1–10 March to 3–5 March leaves days 1, 2 and 6–10 with
     * is_vacation false and vacation_id -1.
     */
    public void UpdateDatabase(int id, Long start, Long end, String type, int days_total, String username, String company_code)
    {
        AttendanceMangerDbHelper db_helper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = db_helper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("type", type);
        cv.put("start_date", start);
        cv.put("end_date", end);
        cv.put("days_total", days_total);


        String[] argv = new String[1];
        argv[0] = String.valueOf(id);

        // The bound id contains no wildcard, so LIKE selects the row whose _id equals it.
        db.update(username + company_code + "_Vacations", cv, "_id LIKE ?", argv);
        db.close();
        updateAbsenceDay(username, company_code, start, end, id);
        deleteVacationFromAbsenceDayOnUpdate(username, company_code, start, end, id);
    }

    /**
     * Marks every absence day whose date lies in [start, end], inclusive, as a vacation day owned
     * by vacationID. Days outside the range are not touched here.
     */
    public void updateAbsenceDay(String username, String company_code, long start, long end, int vacationID){

        Log.d("test_update_abs", "V ID: " + vacationID);

        AttendanceMangerDbHelper db_helper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = db_helper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("is_vacation", true);
        cv.put("vacation_id", vacationID);


        String[] argv = new String[2];
        argv[0] = String.valueOf(start);
        argv[1] = String.valueOf(end);

        db.update(username + company_code + "_DaysAbsence", cv, "date >= ? AND date <= ?", argv);
        db.close();
    }

    /**
     * Untags the days this vacation no longer covers: rows carrying vacationID with a date before
     * start or after end get is_vacation false and vacation_id -1. Rows inside the range, or owned
     * by another vacation, are left alone.
     */
    public void deleteVacationFromAbsenceDayOnUpdate(String username, String company_code, long start, long end, int vacationID){

        AttendanceMangerDbHelper db_helper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = db_helper.getReadableDatabase();

        ContentValues cv = new ContentValues();
        cv.put("is_vacation", false);
        cv.put("vacation_id", -1);


        String[] argv = new String[3];
        argv[0] = String.valueOf(vacationID);
        argv[1] = String.valueOf(start);
        argv[2] = String.valueOf(end);

        db.update(username + company_code + "_DaysAbsence", cv, "vacation_id = ? AND (date < ? OR date > ?)", argv);
        db.close();
    }
}
