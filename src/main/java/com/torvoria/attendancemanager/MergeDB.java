package com.torvoria.attendancemanager;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorJoiner;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Merges rows from a database file into the local per-user, per-company tables. Only rows found in
 * the other file and not in the local one are added, and local rows are never changed.
 */
public class MergeDB extends Activity {

  private ProgressDialog progressDialog;


  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Stays on screen until the background thread posts its dismiss back to the UI thread.
    progressDialog = ProgressDialog.show(MergeDB.this, "", getResources().getString(R.string.wait) + " ...");

    final Intent intent = getIntent();

    // Database work runs off the UI thread, so the toast and finish() are posted back with
    // runOnUiThread.
    Thread thread = new Thread(new Runnable() {
      public void run() {


        // These are the CursorJoiner key columns for each table. The RIGHT branch also reads
        // values by index from them, so keep this order.
        String[] columnsDaysAttend = {"in_time", "expect_time", "out_time", "late_time", "early_late_time"};
        String[] columnsAbsence = {"date", "is_vacation", "vacation_id"};
        String[] columnsVacations = {"type", "start_date", "end_date", "days_total"};
        String[] columnsExcuses = {"day_id", "excuse_time", "start_time", "back_time", "type"};

        // {TABLE, SORT.COLUMN}
        String[] dayAttendORDER = {"_DaysAttend", "in_time"};
        String[] absenceORDER = {"_DaysAbsence", "date"};
        String[] vacationORDER = {"_Vacations", "start_date"};
        String[] excusesORDER = {"_Excuses", "start_time"};


        // start merge after find path of database
        if (intent.hasExtra("pathDB")) {

          // Attendance must be merged before absence, because absence rows are skipped for days
          // that already have attendance. Vacations come after absence so updateAbsenceDay can
          // flag the absence rows just merged.
          mergeDB(intent.getStringExtra("pathDB"), columnsDaysAttend, 1, dayAttendORDER);    // 1 mean Attendance
          mergeDB(intent.getStringExtra("pathDB"), columnsAbsence, 2, absenceORDER);  // 2 mean Absence
          mergeDB(intent.getStringExtra("pathDB"), columnsVacations, 3, vacationORDER);  // 3 mean Vacations
          mergeDB(intent.getStringExtra("pathDB"), columnsExcuses, 4, excusesORDER);  // 4 mean Excuses

          runOnUiThread(new Runnable() {
            public void run() {
              Toast.makeText(getApplicationContext(), R.string.s_merge, Toast.LENGTH_LONG).show();
            }
          });

        }

        // finish this activity
        runOnUiThread(new Runnable() {
          public void run() {
            if (progressDialog != null) {
              progressDialog.dismiss();
            }
            finish();
          }
        });
      }
    });

    thread.start();

  }


  @Override
  public void onDestroy() {
    super.onDestroy();
    // The dialog goes with the activity. A null dialog makes the thread's dismiss check skip
    // after the activity is destroyed.
    if (progressDialog != null) {
      progressDialog.dismiss();
    }
    progressDialog = null;
  }

  /**
   * whichTable picks the column handling: 1 attendance, 2 absence, 3 vacations, 4 excuses.
   * ordering[0] is the table suffix and ordering[1] is the sort column.
   */
  private void mergeDB(String pathDatabase, String[] columns, int whichTable, String[] ordering) {

    // get username and company code
    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
    // The defaults still build a table prefix: "U" + "NO" + "_DaysAttend" gives "UNO_DaysAttend".
    String username = sharedPref.getString("username", "U");
    String company_code = sharedPref.getString("company_code", "NO");

    // read from setting DB
    String[][] settingDB = ReadFromSettingDatabase(username, company_code);


    // query all data in local database
    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();

    // got to second database
    SQLiteDatabase db2 = SQLiteDatabase.openDatabase(pathDatabase, null, SQLiteDatabase.OPEN_READWRITE);

    // The same statement runs on both databases, so the other file needs a table with this same
    // user/company name.
    String SQL_COMMAND_Attends = "SELECT * FROM " + username + company_code + ordering[0] + " ORDER BY " + ordering[1] + " ASC";
    Cursor c = db.rawQuery(SQL_COMMAND_Attends, null);
    Cursor c2 = db2.rawQuery(SQL_COMMAND_Attends, null);

    // CursorJoiner requires both cursors sorted ascending on the join columns. A row is BOTH only
    // when every listed column matches.
    CursorJoiner joiner = new CursorJoiner(c, columns, c2, columns);

    for (CursorJoiner.Result joinerResult : joiner) {
      switch (joinerResult) {
        case RIGHT:
          // insert from right cursor
          if (whichTable == 1) {    // Attendance

            // handle an element from the right cursor.
            Long inTime = c2.getLong(c2.getColumnIndex(columns[0]));
            Long expectT = c2.getLong(c2.getColumnIndex(columns[1]));
            Long outTime = c2.getLong(c2.getColumnIndex(columns[2]));
            int late = c2.getInt(c2.getColumnIndex(columns[3]));
            int early = c2.getInt(c2.getColumnIndex(columns[4]));

            // if not redundant  add to the database
            if (!isAttendanceDay(username, company_code, inTime)) {
              // expect, late and early values are recomputed from the local settings instead of
              // keeping the merged ones. Without local setting rows the merged ones are kept.
              long newRowID = PutIntoDatabase(inTime, expectT, outTime, late, early, username, company_code);

              // update attendance data with setting time
              int period = findPeriod(inTime, settingDB[0]);
              if (settingDB[0].length > 0)
                updateOneDayInAttendsDatabase(settingDB, period, username, company_code, newRowID);

              // delete if this day is absence day
              checkAndDeleteAbsFromDB(username, company_code, inTime);
            }
          } else if (whichTable == 2) { // Absence days

            // handle an element from the right cursor.
            Long date = c2.getLong(c2.getColumnIndex(columns[0]));
            // is_vacation holds 1 or 0.
            boolean isVaction = c2.getInt(c2.getColumnIndex(columns[1])) == 1;
            int v_id = c2.getInt(c2.getColumnIndex(columns[2]));

            // check not redundant
            // check not in attendance table
            if (!isAbsenceDay(username, company_code, date) && !isAttendanceDay(username, company_code, date))
              PutIntoAbsenceDatabase(username, company_code, date, v_id, isVaction);
          } else if (whichTable == 3) { // Vacations table

            // handle an element from the right cursor.
            String type = c2.getString(c2.getColumnIndex(columns[0]));
            Long start_date = c2.getLong(c2.getColumnIndex(columns[1]));
            Long end_date = c2.getLong(c2.getColumnIndex(columns[2]));
            int days_total = c2.getInt(c2.getColumnIndex(columns[3]));

            // check not redundant
            if (!isVacation(username, company_code, start_date, end_date))
              PutIntoVacationDatabase(start_date, end_date, type, days_total, username, company_code);
          } else if (whichTable == 4) { // Excuses table

            // handle an element from the right cursor.
            int day_id = c2.getInt(c2.getColumnIndex(columns[0]));
            int excuse_time = c2.getInt(c2.getColumnIndex(columns[1]));
            long start_time = c2.getLong(c2.getColumnIndex(columns[2]));
            long back_time = c2.getLong(c2.getColumnIndex(columns[3]));
            String type = c2.getString(c2.getColumnIndex(columns[4]));

            // day_id is an attendance row id of the other file. The excuse is linked to the local
            // attendance row of its day instead, or to -1 when that day has none.
            Calendar day = Calendar.getInstance();
            day.setTimeInMillis(start_time);
            day.set(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            day.set(Calendar.MILLISECOND, 0);
            long day_first = day.getTimeInMillis();
            day.add(Calendar.DAY_OF_MONTH, 1);
            day_id = (int) DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT _id FROM " + username + company_code
              + "_DaysAttend WHERE in_time >= ? AND in_time < ? ORDER BY in_time DESC LIMIT 1), -1)",
              new String[]{String.valueOf(day_first), String.valueOf(day.getTimeInMillis())});

            // check not redundant
            if (!isExcuseDay(username, company_code, start_time)) {
              PutIntoExcusesDatabase(start_time, back_time, excuse_time, type, day_id, username, company_code);
            }


          }
          break;
        // LEFT and BOTH rows are left unchanged, so existing local data is never overwritten.
        case LEFT:
          // handle case where a row in c is unique
          break;
        case BOTH:
          // handle case where a row with the same key is in both cursors
          break;
      }
    }

    // Both databases are closed after every table, and each mergeDB call opens them again.
    c.close();
    c2.close();
    db.close();
    db2.close();

  }


  /**
   * put attendance data into database
   */
  public long PutIntoDatabase(Long inTime, Long expectTime, Long outTime, int lateTime,
                              int early_lateTime, String user, String comp) {

    // Gets the data repository in write mode
    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getWritableDatabase();

    // Create a new map of values, where column names are the keys
    ContentValues values = new ContentValues();
    values.put("in_time", inTime);
    values.put("expect_time", expectTime);
    values.put("out_time", outTime);
    values.put("late_time", lateTime);
    values.put("early_late_time", early_lateTime);

    // Insert the new row, returning the primary key value of the new row
    long newRowId = db.insert(user + comp + "_DaysAttend", "true", values);

    db.close();

    return newRowId;
  }

  public long PutIntoAbsenceDatabase(String user, String comp, long date, int vacation_id, boolean is_vacation) {
    // Gets the data repository in write mode
    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getWritableDatabase();

    // Create a new map of values, where column names are the keys
    ContentValues values = new ContentValues();
    values.put("date", date);
    values.put("is_vacation", is_vacation);
    values.put("vacation_id", vacation_id);

    // Insert the new row, returning the primary key value of the new row
    long newRowId = db.insert(user + comp + "_DaysAbsence", "true", values);
    db.close();

    return newRowId;
  }


  public void PutIntoVacationDatabase(Long start_date, Long end_date, String type, int days_total, String user, String comp) {
    // Gets the data repository in write mode
    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getWritableDatabase();

    // Create a new map of values, where column names are the keys
    ContentValues values = new ContentValues();
    values.put("type", type);
    values.put("start_date", start_date);
    values.put("end_date", end_date);
    values.put("days_total", days_total);

    // Insert the new row, returning the primary key value of the new row
    long newRowId = db.insert(user + comp + "_Vacations", "true", values);

    db.close();

    // update days on absence db
    updateAbsenceDay(user, comp, start_date, end_date, (int) newRowId);

  }

  public boolean isAbsenceDay(String user, String comp, long date) {

    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();


    String[] columns = {"_id", "date", "vacation_id", "is_vacation", "_DaysAbsence"};
    // Exact equality, so only an absence stored at that precise millisecond counts.
    String SQL_COMMAND = "SELECT * FROM " + user + comp + columns[4] + " WHERE " + columns[1] + " = " +
      date + " ORDER BY " + columns[1] + " ASC";

    Cursor c = db.rawQuery(SQL_COMMAND, null);


    if (c != null) {

      Log.d("test_absence", "" + c.getCount());

      // another day already added
      if (c.getCount() > 0) {
        c.close();
        db.close();
        return true;
      } else {
        c.close();
        db.close();
        return false;
      }

    } else {
      c.close();
      db.close();
      return false;
    }
  }

  public boolean isAttendanceDay(String user, String comp, long date) {

    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();

    boolean exist = false;

    String[] columns = {"_id", "in_time", "expect_time", "out_time", "late_time", "early_late_time", "_DaysAttend"};


    Calendar calendar1 = Calendar.getInstance();
    calendar1.setTimeInMillis(date);
    int day = calendar1.get(Calendar.DAY_OF_MONTH);
    int month = calendar1.get(Calendar.MONTH);
    int year = calendar1.get(Calendar.YEAR);

    // clear() zeroes the milliseconds, which set(y, m, d, h, m, s) would keep, so day_first is
    // exactly local midnight.
    calendar1.clear();
    calendar1.set(year, month, day, 0, 0, 0);
    Long day_first = calendar1.getTimeInMillis();

    // Calendar is lenient here, so day 32 of January becomes 1 February. The range is [midnight,
    // next midnight).
    calendar1.set(Calendar.DAY_OF_MONTH, day + 1);
    Long day_last = calendar1.getTimeInMillis();

    Log.d("mode", "" + day_first);
    Log.d("mode", "" + day_last);

    String SQL_COMMAND = "SELECT * FROM " + user + comp + columns[6] + " WHERE " + columns[1] + " >= " + day_first + " AND " +
      columns[1] + " < " + day_last + " ORDER BY " + columns[1] + " ASC";

    Cursor c = db.rawQuery(SQL_COMMAND, null);

    // One row is enough to report the day as present.
    if (c != null && c.moveToFirst()) {

      while (c.moveToNext()) {
      }
      exist = true;

    } else {

      exist = false;

    }

    c.close();
    db.close();


    return exist;
  }

  public boolean isVacation(String user, String comp, long start_date, long end_date) {
    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();

    String[] columns = {"_Vacations", "_id", "type", "start_date", "end_date", "days_total"};

    String SQL_COMMAND = "SELECT * FROM " + user + comp + columns[0] + " WHERE " + columns[3] + " = " +
      start_date + " AND " + columns[4] + " = " + end_date + " ORDER BY " + columns[3] + " ASC";

    Cursor c = db.rawQuery(SQL_COMMAND, null);

    if (c != null) {

      Log.d("test_absence", "" + c.getCount());

      // another day already added
      if (c.getCount() > 0) {
        c.close();
        db.close();
        return true;
      } else {
        c.close();
        db.close();
        return false;
      }

    } else {
      c.close();
      db.close();
      return false;
    }
  }

  public void checkAndDeleteAbsFromDB(String user, String comp, long inTime) {

    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();

    String[] columns = {"_id", "date", "vacation_id", "is_vacation", "_DaysAbsence"};

    Calendar calendar1 = Calendar.getInstance();
    calendar1.setTimeInMillis(inTime);
    int day = calendar1.get(Calendar.DAY_OF_MONTH);
    int month = calendar1.get(Calendar.MONTH);
    int year = calendar1.get(Calendar.YEAR);

    calendar1.clear();
    calendar1.set(year, month, day, 0, 0, 0);
    Long day_first = calendar1.getTimeInMillis();

    // Only an absence whose date equals the local midnight of inTime's day is deleted.
    String SQL_COMMAND = "DELETE FROM " + user + comp + columns[4] + " WHERE " + columns[1] + " = " +
      day_first;

    Log.d("test_delete_v", "" + SQL_COMMAND);

    db.execSQL(SQL_COMMAND);

    db.close();

  }

  /**
   * Returns five parallel arrays indexed by setting row (ordered by _id): [0] start_period as a
   * decimal string, and [1]-[4] in/out start/end times as "H:M" strings. With no setting rows
   * every array has length 0.
   */
  public String[][] ReadFromSettingDatabase(String user, String comp) {
    String[][] allResult = new String[5][];

    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();

    String[] columns = {"_id", "start_period", "end_period", "in_start_time", "in_end_time", "out_start_time", "out_end_time", "_Setting"};


    String SQL_COMMAND = "SELECT * FROM " + user + comp + columns[7] + " ORDER BY " + columns[0] + " ASC";
    Cursor c = db.rawQuery(SQL_COMMAND, null);

    int counts = c.getCount();

    String[] start_period = new String[counts];
    String[] in_start_time = new String[counts];
    String[] in_end_time = new String[counts];
    String[] out_start_time = new String[counts];
    String[] out_end_time = new String[counts];


    int counter = 0;

    if (c.moveToFirst()) {
      do {

        start_period[counter] = c.getLong(c.getColumnIndex(columns[1])) + "";
        in_start_time[counter] = c.getString(c.getColumnIndex(columns[3]));
        in_end_time[counter] = c.getString(c.getColumnIndex(columns[4]));
        out_start_time[counter] = c.getString(c.getColumnIndex(columns[5]));
        out_end_time[counter] = c.getString(c.getColumnIndex(columns[6]));

        Log.d("test_graph_starts", start_period[counter]);

        counter++;
      } while (c.moveToNext());
    }

    allResult[0] = start_period;
    allResult[1] = in_start_time;
    allResult[2] = in_end_time;
    allResult[3] = out_start_time;
    allResult[4] = out_end_time;

    c.close();
    db.close();

    return allResult;
  }

  /**
   * startDates must be ascending. The result is the highest index whose start is strictly before
   * date, or 0 when none is. With starts {100, 200, 300}: date 250 → 1, date 300 → 1, date 50 → 0.
   */
  public int findPeriod(long date, String[] startDates) {

    int max = startDates.length - 1;

    // walk back to the last period that starts before the date
    while (max >= 0 && date <= Long.parseLong(startDates[max])) {
      max -= 1;
    }

    if (max == -1)
      return 0;

    return max;
  }

  public void updateOneDayInAttendsDatabase(String[][] setting, int position, String user, String comp, long p_id) {
    AttendanceMangerDbHelper helper = (new AttendanceMangerDbHelper(this));

    Log.d("test_settingTable_merge", "" + setting[1][position] + " // " + setting[2][position] + " // " + setting[3][position] + " // " + setting[4][position]);

    String it_start = setting[1][position];
    String it_end = setting[2][position];
    String ot_start = setting[3][position];
    String ot_end = setting[4][position];

    // Each setting time must be "H:M". Other text throws NumberFormatException.
    int it_start_hour = Integer.parseInt(it_start.split(":")[0]);   //IN TIME START H
    int it_start_minute = Integer.parseInt(it_start.split(":")[1]);

    int ot_end_hour = Integer.parseInt(ot_end.split(":")[0]);   //OUT TIME END H
    int ot_end_minute = Integer.parseInt(ot_end.split(":")[1]);

    int ot_start_hour = Integer.parseInt(ot_start.split(":")[0]);   //OUT TIME START H
    int ot_start_minute = Integer.parseInt(ot_start.split(":")[1]);


    // Gets the data repository in write mode
    SQLiteDatabase db = helper.getReadableDatabase();

    // If no row has p_id, both values are 0.
    long[] result = getDayAttendDB(user, comp, p_id);


    Calendar in_time = Calendar.getInstance();
    in_time.clear();
    in_time.setTimeInMillis(result[0]);


    Calendar out_time = Calendar.getInstance();
    out_time.setTimeInMillis(result[1]);

    Calendar in_start = Calendar.getInstance();
    in_start.clear();
    // Only hour and minute are replaced, so the seconds and milliseconds of in_time carry into
    // each window bound.
    in_start.setTimeInMillis(result[0]);
    in_start.set(Calendar.HOUR_OF_DAY, it_start_hour);
    in_start.set(Calendar.MINUTE, it_start_minute);


    Calendar out_start = Calendar.getInstance();
    out_start.clear();
    out_start.setTimeInMillis(result[0]);
    out_start.set(Calendar.HOUR_OF_DAY, ot_start_hour);
    out_start.set(Calendar.MINUTE, ot_start_minute);


    Calendar out_end = Calendar.getInstance();
    out_end.clear();
    out_end.setTimeInMillis(result[0]);
    out_end.set(Calendar.HOUR_OF_DAY, ot_end_hour);
    out_end.set(Calendar.MINUTE, ot_end_minute);


    // EXPECT
    Long expect_time = (in_time.getTimeInMillis() + (out_start.getTimeInMillis() - in_start.getTimeInMillis()));
    if (expect_time < out_start.getTimeInMillis()) {            // check not before start work
      expect_time = out_start.getTimeInMillis();
    }

    if (expect_time > out_end.getTimeInMillis()) {             // check not after end work
      expect_time = out_end.getTimeInMillis();
    }


    // Late
    Calendar in_end = (Calendar) in_time.clone();
    // Uses in_time's own date with the it_end hour and minute.
    in_end.set(in_time.get(Calendar.YEAR), in_time.get(Calendar.MONTH),
      in_time.get(Calendar.DAY_OF_MONTH), Integer.parseInt(it_end.split(":")[0]), Integer.parseInt(it_end.split(":")[1]));

    // The cast to int holds because both times are on the same day. Example: in_end 08:15, arrival
    // 08:42 → 27 minutes. Zero or negative means not late.
    int late_time = (int) (in_time.getTimeInMillis() - in_end.getTimeInMillis());
    if (late_time > 0) {     //if L times is positive
      late_time /= 1000;     //convert in second
      late_time /= 60;       //convert in minutes
    } else {
      late_time = 0;
    }

    // early minute
    int early_time = (int) (expect_time - out_time.getTimeInMillis());

    // An out time in hour 0 is treated as no exit recorded, so no early minutes are counted.
    if (early_time > 0 && out_time.get(Calendar.HOUR_OF_DAY) != 0) // check it's not no out exit and early time positive
    {

      early_time /= 1000;     //convert in second
      early_time /= 60;       //convert in minutes
    } else {
      early_time = 0;   // no out time or not early
    }

    // New value for one column
    ContentValues values = new ContentValues();
    values.put("early_late_time", early_time);
    values.put("expect_time", expect_time);
    values.put("late_time", late_time);


    // Which row to update, based on the ID
    String selection = "_id" + " LIKE ?";
    String[] selectionArgs = {String.valueOf(p_id)};

    int count = db.update(
      user + comp + "_DaysAttend",
      values,
      selection,
      selectionArgs);

    db.close();
    Log.d("test_settingTable_merge", "updated: " + count);
  }

  /**
   * Returns {in_time, out_time}. Both stay 0 when no row matches.
   */
  public long[] getDayAttendDB(String user, String comp, long p_id) {

    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();

    String[] columns = {"_id", "in_time", "expect_time", "out_time", "late_time", "early_late_time", "_DaysAttend"};

    String SQL_COMMAND = "SELECT * FROM " + user + comp + columns[6] + " WHERE " + columns[0] + " = " + p_id + " ORDER BY " + columns[1] + " ASC";
    Cursor c = db.rawQuery(SQL_COMMAND, null);


    long[] timesResult = new long[2];

    if (c != null && c.moveToFirst()) {

      do {

        timesResult[0] = c.getLong(c.getColumnIndex(columns[1]));     // get In time
        timesResult[1] = c.getLong(c.getColumnIndex(columns[3]));     // get Out times

      } while (c.moveToNext());

    }


    c.close();
    db.close();

    return timesResult;

  }


  public void updateAbsenceDay(String user, String comp, long start_date, long end_date, int v_id) {


    Log.d("test_update_abs", "V ID: " + v_id);

    AttendanceMangerDbHelper helper = (new AttendanceMangerDbHelper(this));

    // Gets the data repository in write mode
    SQLiteDatabase db = helper.getReadableDatabase();


    // New value for one column
    ContentValues values = new ContentValues();
    values.put("is_vacation", true);
    values.put("vacation_id", v_id);

    // Which rows to update, based on the date range
    String selection = "date >= ? AND date <= ?";


    String[] selectionArgs = {String.valueOf(start_date), String.valueOf(end_date)};

    db.update(
      user + comp + "_DaysAbsence",
      values,
      selection,
      selectionArgs);

    db.close();
  }


  /**
   * put Excuses data into database
   */
  public void PutIntoExcusesDatabase(Long startTime, Long backTime, int excuseT, String type, int day_id,
                                     String user, String comp) {

    // Gets the data repository in write mode
    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getWritableDatabase();

    // Create a new map of values, where column names are the keys
    ContentValues values = new ContentValues();
    values.put("start_time", startTime);
    values.put("back_time", backTime);
    values.put("excuse_time", excuseT);
    values.put("type", type);
    values.put("day_id", day_id);

    // Insert the new row
    db.insert(user + comp + "_Excuses", "true", values);

    db.close();

  }

  public boolean isExcuseDay(String user, String comp, long startT) {

    SQLiteDatabase db = (new AttendanceMangerDbHelper(this)).getReadableDatabase();

    boolean exist = false;

    String[] columns = {"_id", "start_time", "back_time", "excuse_time", "day_id", "type", "_Excuses"};

    // Exact match on start_time.
    String SQL_COMMAND = "SELECT * FROM " + user + comp + columns[6] + " WHERE " + columns[1] + " = " + startT +
      " ORDER BY " + columns[1] + " ASC";

    Cursor c = db.rawQuery(SQL_COMMAND, null);

    if (c != null && c.moveToFirst()) {

      while (c.moveToNext()) {
      }
      exist = true;

    } else {

      exist = false;

    }

    c.close();
    db.close();


    return exist;
  }

}
