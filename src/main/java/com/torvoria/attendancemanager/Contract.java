/*
 * Defines the SQLite schema for per-user attendance data. Nested entry classes hold table suffixes
 * and column names, and static methods return CREATE TABLE IF NOT EXISTS statements for five
 * tables. Each table name joins the username, the company code and the entry's TABLE_NAME suffix,
 * then quotes the result. Every user and company pair therefore gets its own tables, and readers
 * such as BarFragment must rebuild the same names from the same inputs.
 */
package com.torvoria.attendancemanager;

import android.provider.BaseColumns;

import com.torvoria.attendancemanager.Contract.AttendanceMangerContract.DaysAbsenceEntry;
import com.torvoria.attendancemanager.Contract.AttendanceMangerContract.DaysAttendanceEntry;
import com.torvoria.attendancemanager.Contract.AttendanceMangerContract.ExcusesEntry;
import com.torvoria.attendancemanager.Contract.AttendanceMangerContract.SettingEntry;
import com.torvoria.attendancemanager.Contract.AttendanceMangerContract.VacationsEntry;

/**
 * To keep this code in multiple points, data like this is usually placed in a shared
 * source of contract class. By implementing the {@link BaseColumns}
 * interface, your inner class can inherit a primary key field called <code>_ID</code>. It isn't required.
 * {@link BaseColumns#_ID} Column ID key
 */

public class Contract {
    /**
     * Each type string starts with a space, so a column name plus its type concatenates into a
     * valid column definition such as in_time BIGINT.
     */
    private static final String TEXT_TYPE = " TEXT";
    private static final String BOOLEAN_TYPE = " BOOLEAN";
    private static final String INTEGER_TYPE = " INTEGER";
    private static final String FLOAT_TYPE = " FLOAT";
    private static final String BIGINT_TYPE = " BIGINT";
    private static final String COMMA_SEP = ",";

    /**
     * This is the same quoting BarFragment applies, which keeps created and queried table names
     * identical: the joined name is wrapped in double quotes and any inner quote is doubled.
     */
    private static String quoteIdentifier(String name) {
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }


    /**
     * In the attendance table, in_time, out_time and expect_time are BIGINT. BarFragment compares
     * in_time with epoch milliseconds, subtracts expect_time from out_time, and sums the INTEGER
     * late and early columns. _ID is an INTEGER PRIMARY KEY, which SQLite treats as the rowid.
     */
    public static final String SQL_CREATE_DAYS_ATTENDANCE_ENTRIES(String username, String company_code) {
        return "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(username + company_code + DaysAttendanceEntry.TABLE_NAME) + " (" +
                DaysAttendanceEntry._ID  + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                DaysAttendanceEntry.COLUMN_NAME_IN_TIME  + BIGINT_TYPE + COMMA_SEP +
                DaysAttendanceEntry.COLUMN_NAME_OUT_TIME + BIGINT_TYPE + COMMA_SEP +
                DaysAttendanceEntry.COLUMN_NAME_EXPECT_TIME + BIGINT_TYPE + COMMA_SEP +
                DaysAttendanceEntry.COLUMN_LATE_TIME + INTEGER_TYPE + COMMA_SEP +
                DaysAttendanceEntry.COLUMN_EARLY_LATE_TIME + INTEGER_TYPE +

                // Any other options for the CREATE command
                " )";
    }

    /**
     * In the settings table, start_period and end_period are BIGINT, and the four in and out times
     * are TEXT. BarFragment reads in_start_time as hour:minute and splits it on the colon.
     */
    public static final String SQL_CREATE_SETTING_ENTRIES(String username, String company_code) {
        return "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(username + company_code + SettingEntry.TABLE_NAME) + " (" +
                SettingEntry._ID  + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                SettingEntry.COLUMN_NAME_START_PERIOD  + BIGINT_TYPE + COMMA_SEP +
                SettingEntry.COLUMN_NAME_END_PERIOD + BIGINT_TYPE + COMMA_SEP +
                SettingEntry.COLUMN_NAME_IN_START_TIME + TEXT_TYPE + COMMA_SEP +
                SettingEntry.COLUMN_NAME_IN_END_TIME + TEXT_TYPE + COMMA_SEP +
                SettingEntry.COLUMN_NAME_OUT_START_TIME + TEXT_TYPE + COMMA_SEP +
                SettingEntry.COLUMN_NAME_OUT_END_TIME + TEXT_TYPE + COMMA_SEP +
                SettingEntry.COLUMN_NAME_TIME_ZONE + INTEGER_TYPE +

                // Any other options for the CREATE command
                " )";
    }

    /**
     * Vacation rows carry a TEXT type, BIGINT start and end dates and an INTEGER days_total.
     */
    public static final String SQL_CREATE_VACATIONS_ENTRIES(String username, String company_code) {
        return "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(username + company_code + VacationsEntry.TABLE_NAME) + " (" +
                VacationsEntry._ID  + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                VacationsEntry.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
                VacationsEntry.COLUMN_NAME_START_DATE + BIGINT_TYPE + COMMA_SEP +
                VacationsEntry.COLUMN_NAME_END_DATE + BIGINT_TYPE + COMMA_SEP +
                VacationsEntry.COLUMN_NAME_DAYS_TOTAL + INTEGER_TYPE +

                // Any other options for the CREATE command
                " )";
    }

    /**
     * vacation_id is a plain INTEGER with no foreign key clause, so nothing in the schema ties it
     * to a vacations row.
     */
    public static final String SQL_CREATE_DAYS_ABSENCE_ENTRIES(String username, String company_code) {
        return "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(username + company_code + DaysAbsenceEntry.TABLE_NAME) + " (" +
                DaysAbsenceEntry._ID  + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                DaysAbsenceEntry.COLUMN_NAME_DATE + BIGINT_TYPE + COMMA_SEP +
                DaysAbsenceEntry.COLUMN_VACATION_ID + INTEGER_TYPE + COMMA_SEP +
                DaysAbsenceEntry.COLUMN_IS_VACATION + BOOLEAN_TYPE +

                // Any other options for the CREATE command
                " )";
    }

    /**
     * Start and back times are BIGINT. day_id is an INTEGER with no foreign key clause, and
     * excuse_time is also an INTEGER.
     */
    public static final String SQL_CREATE_EXCUSES_ENTRIES(String username, String company_code) {
        return "CREATE TABLE IF NOT EXISTS " + quoteIdentifier(username + company_code + ExcusesEntry.TABLE_NAME) + " (" +
                ExcusesEntry._ID  + INTEGER_TYPE + " PRIMARY KEY" + COMMA_SEP +
                ExcusesEntry.COLUMN_NAME_TYPE + TEXT_TYPE + COMMA_SEP +
                ExcusesEntry.COLUMN_NAME_START_TIME + BIGINT_TYPE + COMMA_SEP +
                ExcusesEntry.COLUMN_NAME_BACK_TIME + BIGINT_TYPE + COMMA_SEP +
                ExcusesEntry.COLUMN_NAME_DAY_ID + INTEGER_TYPE + COMMA_SEP +
                ExcusesEntry.COLUMN_NAME_EXCUSE_TIME + INTEGER_TYPE +

                // Any other options for the CREATE command
                " )";
    }

    /**
     * Groups the entry classes. Each one implements BaseColumns to inherit _ID and is abstract, so
     * it is used only for its constants and never instantiated.
     */
    public static final class AttendanceMangerContract {

        /* Inner class that defines the table contents */
        public static abstract class DaysAttendanceEntry implements BaseColumns {
            /**
             * This is a suffix, not a full table name: it is appended to the username and company
             * code, giving UNO_DaysAttend with the default preferences.
             */
            public static final String TABLE_NAME = "_DaysAttend";
            public static final String COLUMN_NAME_IN_TIME = "in_time";
            public static final String COLUMN_NAME_OUT_TIME = "out_time";
            public static final String COLUMN_NAME_EXPECT_TIME = "expect_time";
            public static final String COLUMN_LATE_TIME = "late_time";
            public static final String COLUMN_EARLY_LATE_TIME = "early_late_time";
            public static final String COLUMN_NAME_UPDATED = "UPDATED";

            public static final String COLUMN_NAME_NULLABLE = "true";
        }

        public static abstract class SettingEntry implements BaseColumns {
            public static final String TABLE_NAME = "_Setting";
            /**
             * Stored as BIGINT; BarFragment compares each start_period against a record's in_time
             * to find which settings row applies.
             */
            public static final String COLUMN_NAME_START_PERIOD = "start_period";
            public static final String COLUMN_NAME_END_PERIOD = "end_period";
            public static final String COLUMN_NAME_IN_START_TIME = "in_start_time";
            public static final String COLUMN_NAME_IN_END_TIME = "in_end_time";
            public static final String COLUMN_NAME_OUT_START_TIME = "out_start_time";
            public static final String COLUMN_NAME_OUT_END_TIME = "out_end_time";
            public static final String COLUMN_NAME_TIME_ZONE = "time_zone";
            public static final String COLUMN_NAME_UPDATED = "UPDATED";

            public static final String COLUMN_NAME_NULLABLE = "true";
        }

        public static abstract class VacationsEntry implements BaseColumns {
            public static final String TABLE_NAME = "_Vacations";
            public static final String COLUMN_NAME_TYPE = "type";
            public static final String COLUMN_NAME_START_DATE = "start_date";
            public static final String COLUMN_NAME_END_DATE = "end_date";
            public static final String COLUMN_NAME_DAYS_TOTAL = "days_total";
            public static final String COLUMN_NAME_UPDATED = "UPDATED";

            public static final String COLUMN_NAME_NULLABLE = "true";
        }

        public static abstract class DaysAbsenceEntry implements BaseColumns {
            public static final String TABLE_NAME = "_DaysAbsence";
            public static final String COLUMN_NAME_DATE = "date";
            public static final String COLUMN_VACATION_ID = "vacation_id";
            public static final String COLUMN_IS_VACATION = "is_vacation";
            public static final String COLUMN_NAME_UPDATED = "UPDATED";

            public static final String COLUMN_NAME_NULLABLE = "true";
        }

        public static abstract class ExcusesEntry implements BaseColumns {
            public static final String TABLE_NAME = "_Excuses";
            public static final String COLUMN_NAME_TYPE = "type";
            public static final String COLUMN_NAME_START_TIME = "start_time";
            public static final String COLUMN_NAME_BACK_TIME = "back_time";
            public static final String COLUMN_NAME_EXCUSE_TIME = "excuse_time";
            public static final String COLUMN_NAME_DAY_ID = "day_id";
            public static final String COLUMN_NAME_UPDATED = "UPDATED";

            public static final String COLUMN_NAME_NULLABLE = "true";
        }
    }
}
