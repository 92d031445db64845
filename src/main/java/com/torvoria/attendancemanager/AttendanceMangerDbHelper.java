package com.torvoria.attendancemanager;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Opens AttendanceManger.db. onCreate makes the five tables of user_name + company_code; callers
 * set both fields and call it again for each user, so it only uses CREATE TABLE IF NOT EXISTS.
 * The defaults are the preference defaults of a signed-out user.
 */
public class AttendanceMangerDbHelper extends SQLiteOpenHelper {

    public static final int DATABASE_VERSION = 1;
    public static final String DATABASE_NAME = "AttendanceManger.db";

    public String user_name = "U";
    public String company_code = "NO";

    public AttendanceMangerDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(Contract.SQL_CREATE_DAYS_ATTENDANCE_ENTRIES(user_name, company_code));
        db.execSQL(Contract.SQL_CREATE_SETTING_ENTRIES(user_name, company_code));
        db.execSQL(Contract.SQL_CREATE_VACATIONS_ENTRIES(user_name, company_code));
        db.execSQL(Contract.SQL_CREATE_DAYS_ABSENCE_ENTRIES(user_name, company_code));
        db.execSQL(Contract.SQL_CREATE_EXCUSES_ENTRIES(user_name, company_code));
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
