/*
 * Copies the app's SQLite database file between internal storage and a folder on external storage,
 * driven by the "method" extra of a start intent. Export is a plain byte copy into the backup
 * folder. Import overwrites the live database file first and then reopens it through the helper,
 * calling its onCreate with the stored user name and company code. It then moves the latest
 * settings row into shared preferences, and then today's attendance row. Table names throughout
 * are the "username" and "company_code" preference strings joined with a fixed suffix, with
 * defaults "U" and "NO" giving names such as "UNO_Setting".
 */
package com.torvoria.attendancemanager;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * A started service only. Each copy runs synchronously inside onStartCommand, which Android calls
 * on the main thread.
 */
public class ExportImportDB extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId){
        // Without a "method" extra, or with a value other than "export" or "import", the start
        // does nothing. A missing "msg" extra means toasts are shown, and a missing "auto" extra
        // means the manual folder is used.
        if(intent.hasExtra("method")) {
            if (intent.getStringExtra("method").equals("export")) {
                exportDB(intent.getBooleanExtra("msg", true), intent.getBooleanExtra("auto", false));
            }
            else if (intent.getStringExtra("method").equals("import")) {
                importDB(intent.getBooleanExtra("msg",true), intent.getBooleanExtra("auto", false));
            }
        }
        // If the process is killed, the system does not recreate the service until a new start
        // intent arrives.
        return START_NOT_STICKY;
    }

    /**
     * Returning null refuses binding, so the service can only be reached through startService.
     */
    @Override
    public IBinder onBind(Intent intent){return null;}


    //methods for import & export---------------------------------------------------------------------------------------------------------------------------------------------------
    private void importDB(boolean show_msg,boolean auto) {
        Log.d("test_backup", "importing ... " + auto);
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            // When external storage is not writable, import silently does nothing, even with
            // show_msg set.
            if (sd.canWrite()) {
                String RESTORE_IMPORT_FILE_path_local;
                // "auto" picks the Auto subfolder, so automatic and manual backups never overwrite
                // each other.
                if(auto){RESTORE_IMPORT_FILE_path_local="/AttendanceKeeper/Auto/AttendanceManger.db";}else{RESTORE_IMPORT_FILE_path_local="/AttendanceKeeper/AttendanceManger.db";}
                // java.io.File collapses the doubled slashes, giving
                // data/data/com.torvoria.attendancemanager/databases/AttendanceManger.db under the
                // data directory.
                String currentDBPath = "//data//" + "com.torvoria.attendancemanager" + "//databases//" + "AttendanceManger.db";
                File currentDB = new File(data, currentDBPath);
                File backupDB = new File(sd, RESTORE_IMPORT_FILE_path_local);


                // FileOutputStream truncates the live database before the backup bytes are written
                // over it. A missing backup file throws FileNotFoundException, which is an
                // IOException and shows the e_restore message. Try-with-resources closes both
                // channels before the helper reopens the file.
                try (FileChannel src = new FileInputStream(backupDB).getChannel();
                     FileChannel dst = new FileOutputStream(currentDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }

                // The helper is opened only after the copy, so it reads the restored file.
                AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
                SQLiteDatabase db = mDbHelper.getWritableDatabase();
                // Get default shared preferences
                SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
                String user_name = sPref.getString("username", "U");
                String company_code = sPref.getString("company_code", "NO");
                // These fields are set before onCreate so the helper sees the same user and
                // company strings that the queries below use in table names.
                mDbHelper.user_name=user_name;
                mDbHelper.company_code=company_code;
                mDbHelper.onCreate(db);
                db.close();

                // The returned row id is not needed here. The call fills the time preferences from
                // the restored settings table, or seeds that table when it is empty.
                ReadFromSettingDatabase(user_name,company_code);
                Calendar c = Calendar.getInstance();

                // Now is passed so only rows whose in_time falls on the current local day are
                // considered.
                updateToday(c);
                if(show_msg){Toast.makeText(getBaseContext(),R.string.s_restore, Toast.LENGTH_LONG).show();}
            }
        } catch (IOException e) {if(show_msg){Toast.makeText(getBaseContext(),R.string.e_restore, Toast.LENGTH_LONG).show();}}
        catch (Exception e){if(show_msg){Toast.makeText(getBaseContext(),R.string.e_restore_2, Toast.LENGTH_LONG).show();}}
    }

    /**
     * Mirrors importDB in the opposite direction: the live database file is the source and the
     * backup is the target.
     */
    private void exportDB(boolean show_msg,boolean auto) {
        Log.d("test_backup", "exporting ... " + auto);
        try {
            File sd = Environment.getExternalStorageDirectory();
            File data = Environment.getDataDirectory();

            if (sd.canWrite()) {
                String BACKUP_EXPORT_FOLD_path;
                if(auto){BACKUP_EXPORT_FOLD_path="/AttendanceKeeper/Auto/";}else{BACKUP_EXPORT_FOLD_path="/AttendanceKeeper/";}
                String currentDBPath = "//data//" + "com.torvoria.attendancemanager" + "//databases//" + "AttendanceManger.db";
                File currentDB = new File(data, currentDBPath);
                File file = new File(sd, BACKUP_EXPORT_FOLD_path);
                // Creates the whole folder chain. If this fails, the FileOutputStream below
                // throws, and the catch shows e_backup.
                file.mkdirs();
                // The fixed file name means each export replaces the previous backup in the same
                // folder.
                File backupDB = new File(file, "AttendanceManger.db");

                try (FileChannel src = new FileInputStream(currentDB).getChannel();
                     FileChannel dst = new FileOutputStream(backupDB).getChannel()) {
                    dst.transferFrom(src, 0, src.size());
                }

                if(show_msg){Toast.makeText(getBaseContext(),R.string.s_backup, Toast.LENGTH_LONG).show();}
            }
        } catch (Exception e) {
            if(show_msg){Toast.makeText(getBaseContext(),R.string.e_backup, Toast.LENGTH_LONG).show();}
        }
    }




        //methods to deal with data in the setting table ----------------------------------------------------------------------------------------------------------------
    //put something into the setting table --------------------------------

    public void PutIntoSettingDatabase(long startPeriod, long endPeriod, String inStartTime, String inEndTime, String outStartTime, String outEndTime,int timeZoneOffset,String prefix,String suffix){

        // Inserts a single settings row into the table named prefix+suffix+"_Setting". For
        // example, "U" and "NO" write to "UNO_Setting".
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();
        ContentValues values= new ContentValues();

        values.put("start_period", startPeriod);
        values.put("end_period", endPeriod);
        values.put("in_start_time", inStartTime);
        values.put("in_end_time", inEndTime);
        values.put("out_start_time", outStartTime);
        values.put("out_end_time", outEndTime);
        // ZONE_OFFSET as passed by ReadFromSettingDatabase is the raw offset in milliseconds,
        // excluding daylight saving.
        values.put("time_zone", timeZoneOffset);

        // The "true" null-column hack only matters for an empty ContentValues, which cannot happen
        // here.
        db.insert(prefix+suffix+"_Setting","true",values);
        db.close();
    }
    //read SettingData into SharedPreferences ------------------------------------
    public int ReadFromSettingDatabase(String username,String company_code){
        // Returns the _id of the newest settings row, or 0 when the table is empty. In that case a
        // default row is inserted, but its id is not returned.
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db_2 = mDbHelper.getReadableDatabase();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // These preference values, or their fallbacks, become the seed row if the settings table
        // turns out to be empty.
        String attend = preferences.getString("attendance_start_time","7:30");
        String attend1 = preferences.getString("attendance_end_time","8:30");
        String leave = preferences.getString("leave_start_time","14:45");
        String leave1 = preferences.getString("leave_end_time","15:45");
        // The fallback "1970, 1, 1" does not match the "yyyy.MM.dd" pattern. Parsing fails at the
        // comma, and stringToDate returns defaultCalendar instead.
        String str_tsdate=preferences.getString("time_sitting_date","1970, 1, 1");
        Log.d("test_settingTable_main",stringToDate(str_tsdate).getTimeInMillis()+"");
        // Index 7 is the table-name suffix, not a column.
        String[] Setting_Columns = {"_id", "start_period", "end_period", "in_start_time", "in_end_time", "out_start_time", "out_end_time", "_Setting"};
        int id=0;
        Cursor c_2 = db_2.rawQuery("SELECT * FROM "+username+company_code+Setting_Columns[7]+" ORDER BY "+Setting_Columns[0]+" ASC", null);//selecting from the setting table ordered by ID
        if (c_2 != null){
            // The query sorts by ascending _id, so the last row is the most recently inserted
            // setting.
            if  (c_2.moveToLast()){
                id=c_2.getInt(c_2.getColumnIndex(Setting_Columns[0]));
                // Only start_period becomes a preference, stored as a date string. end_period and
                // time_zone are not read here.
                long start_period=c_2.getLong(c_2.getColumnIndex(Setting_Columns[1]));
                Calendar startCalender=Calendar.getInstance();
                startCalender.setTimeInMillis(start_period);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("attendance_start_time", c_2.getString(c_2.getColumnIndex(Setting_Columns[3])));
                editor.putString("attendance_end_time", c_2.getString(c_2.getColumnIndex(Setting_Columns[4])));
                editor.putString("leave_start_time", c_2.getString(c_2.getColumnIndex(Setting_Columns[5])));
                editor.putString("leave_end_time", c_2.getString(c_2.getColumnIndex(Setting_Columns[6])));
                // For example, a start_period equal to defaultCalendar's time is stored as
                // "1970.01.01".
                editor.putString("time_sitting_date", calendarString(startCalender));
                // commit writes synchronously, so later reads in the same import see the new
                // values.
                editor.commit();
            }else{
                // An empty table gets a row valid from 1 January 1970 until 1 January 2200, both
                // at local midnight, because clear() zeroes every other field.
                Calendar startCalender=defaultCalendar();
                Calendar endCalender=Calendar.getInstance();
                endCalender.clear();
                endCalender.set(Calendar.YEAR,2200);
                int timeZoneOffset= Calendar.getInstance().get(Calendar.ZONE_OFFSET);
                // username and company_code are passed as prefix and suffix, so the row lands in
                // the same table the query just read.
                PutIntoSettingDatabase(startCalender.getTimeInMillis(),endCalender.getTimeInMillis(),attend,attend1,leave,leave1,timeZoneOffset,username,company_code);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("time_sitting_date",calendarString(startCalender));
                editor.commit();
            }
        }

        c_2.close();
        db_2.close();
        return id;
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

    //update info for today---------------------------------------------------------------------------------------------------------------------------------------------------
    public void updateToday(Calendar c){
        //make a new calendar and make it 00:00 with eh same date. then add 1 day and check for time above the 00:00 and below the new day
        Calendar c_today_temp = Calendar.getInstance();
        c_today_temp.setTimeInMillis(c.getTimeInMillis());
        c_today_temp.set(Calendar.HOUR_OF_DAY, 0);
        c_today_temp.set(Calendar.MINUTE, 0);
        c_today_temp.set(Calendar.SECOND, 0);
        c_today_temp.set(Calendar.MILLISECOND, 0);
        Calendar c_tomorrow_temp = Calendar.getInstance();
        c_tomorrow_temp.setTimeInMillis(c_today_temp.getTimeInMillis());
        // A lenient Calendar rolls over month ends. For example, 31 January plus one gives day 32,
        // which becomes 1 February.
        c_tomorrow_temp.set(Calendar.DAY_OF_MONTH, c_today_temp.get(Calendar.DAY_OF_MONTH)+1);
        SharedPreferences sPref = PreferenceManager.getDefaultSharedPreferences(this);
        String user_name = sPref.getString("username", "U");
        String company_code = sPref.getString("company_code", "NO");


        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] Attendance_Columns = {"_DaysAttend", "_id", "in_time", "expect_time", "out_time", "late_time"};

        // The bounds are strict, so an in_time exactly at today's midnight is not matched.
        Cursor c_2 = db.rawQuery("SELECT * FROM " + user_name + company_code + Attendance_Columns[0] + " WHERE " + Attendance_Columns[2] + " > " + c_today_temp.getTimeInMillis() + " AND " + Attendance_Columns[2] + " < " + c_tomorrow_temp.getTimeInMillis(), null);
        //assign data from db to the sheredPreference
        if (c_2 != null) {
            // There is no ORDER BY, so when several rows fall on today, whichever SQLite returns
            // first is used.
            if (c_2.moveToFirst()) {
                Log.d("test_SQL", "found today");
                // A default of 0 is the epoch, which is always before today, so unset values pass
                // the checks below.
                Long ATTEND = sPref.getLong("attend", 0);
                Long LEAVE = sPref.getLong("leave", 0);
                Calendar attend = Calendar.getInstance();
                attend.setTimeInMillis(ATTEND);
                Calendar leave = Calendar.getInstance();
                leave.setTimeInMillis(LEAVE);
                SharedPreferences.Editor editor;
                editor = sPref.edit();
                // A time before today (a previous day's, or the unset default 0) counts as not set, like one at hour 0
                if (ATTEND < c_today_temp.getTimeInMillis() || attend.get(Calendar.HOUR_OF_DAY) == 0) {//if i havent attended today then update attend and leave
                    // The row's expect_time is stored under "exp_leave", and late_time is stored
                    // under "late".
                    editor.putLong("attend", c_2.getLong(c_2.getColumnIndex(Attendance_Columns[2])));
                    editor.putLong("exp_leave", c_2.getLong(c_2.getColumnIndex(Attendance_Columns[3])));
                    editor.putInt("late", c_2.getInt(c_2.getColumnIndex(Attendance_Columns[5])));
                }
                // The leave time is checked on its own, so a recorded arrival keeps its value
                // while a missing departure is still filled in.
                if (LEAVE < c_today_temp.getTimeInMillis() || leave.get(Calendar.HOUR_OF_DAY)==0){//if i havent left today then update the leave
                    editor.putLong("leave", c_2.getLong(c_2.getColumnIndex(Attendance_Columns[4])));
                }
                editor.commit();
            }
        }
        c_2.close();
        db.close();
    }
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------

    public String calendarString(Calendar c){return formatter().format(c.getTime());}//this will conver the date into string just fine
    /**
     * Unparseable text yields defaultCalendar's moment rather than an exception.
     */
    private Calendar stringToDate(String string){
        Calendar c=Calendar.getInstance();
        try {
            c.setTime(formatter().parse(string));
        }catch(ParseException e){
            c.setTime(defaultCalendar().getTime());}
        return c;}
    /**
     * clear() zeroes every field, and then only the year is set, giving 1 January 1970 at 00:00 in
     * the local zone.
     */
    public Calendar defaultCalendar(){
        Calendar default_cal=Calendar.getInstance();
        default_cal.clear();
        default_cal.set(Calendar.YEAR,1970);
        return default_cal;}
    /**
     * A new formatter per call avoids sharing SimpleDateFormat, which is not thread-safe. It uses
     * the default locale and zone.
     */
    public SimpleDateFormat formatter(){return new SimpleDateFormat("yyyy.MM.dd");}
    //-------------------------------------------------------------------------------------------------------------------------------------------------------------------
}
