/*
 * Background worker that, for each intent it receives, reads the signed-in user's settings and
 * today's cached times from the default SharedPreferences. It schedules wake-up alarms for
 * notifications and a daily location broadcast. When the time window allows, it fetches today's
 * arrival, leave and expected-leave times through URLConnectionReaderV4. From these it derives
 * expected leave, late minutes and early-leave minutes, stores them in a per-user SQLite table
 * named by username plus company code, and mirrors them back into preferences. The helpers share
 * two fields: ReadFromDatabase sets today_id before UpdateDatabase or excuseChecker read it, and
 * isaVacationDay sets vacation_id before PutIntoAbsenceDatabase stores it.
 */
package com.torvoria.attendancemanager;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

/**
 * IntentService runs onHandleIntent on its single worker thread, so intents queued together are
 * handled one after another, never at the same time.
 */
public class AttendanceCheckerIntentService extends IntentService {
    /**
     * The system creates services through a public no-argument constructor, which here passes an
     * empty worker-thread name.
     */
    public AttendanceCheckerIntentService() {
        super("");
    }

    public AttendanceCheckerIntentService(String name) {
        super(name);
    }
    /**
     * Replaced before each fetch by a reader built with the user's credentials, so the
     * field-initialised instance only serves until the first fetch.
     */
    private URLConnectionReaderV4 URLConn = new URLConnectionReaderV4();
    /**
     * Id of the vacation row that covers today, as found by the most recent isaVacationDay call,
     * or -1 when none covers today.
     */
    private int vacation_id = -1;
    /**
     * The _id of today's last attendance row, as found by ReadFromDatabase or
     * ReadFromDatabaseAndPutIntoPreferences, or -1; it is the update key in UpdateDatabase and the
     * day_id written with excuses.
     */
    private int today_id = -1;
    @Override
    protected void onHandleIntent(Intent intent) {

        // The same preference file holds both the user settings and the cached day values that
        // putIntoPreferences writes, so this run reads what earlier runs left behind.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = preferences.edit();

        String username = preferences.getString("username","U");
        String company = preferences.getString("company_code","NO");
        Boolean logged_in = preferences.getBoolean("logged_in",false);
        // The defaults "U" and false stand for a missing login; in that case nothing is scheduled
        // or written and the widget is not refreshed.
        if (!logged_in || username == "U"){
            Log.d("test_stop", "Stopped");
            this.stopSelf();
        } else {
            // This has to run before attend, exp_leave and leave are read below, so values from an
            // earlier day are replaced by today's midnight; the code later reads an hour of 0 as
            // "not recorded yet".
            clearIfNotToday();
            String password = preferences.getString("password", "P");
            String domain = preferences.getString("domain", "d");
            String site_url = preferences.getString("site_url", "s");
            String site_url_all = preferences.getString("site_url_all", "s");
            // Epoch milliseconds. A value at today's midnight has hour 0, which every check below
            // treats as "no time recorded".
            Long attend = preferences.getLong("attend", 0);
            Long exp_leave = preferences.getLong("exp_leave", 0);
            Long leave = preferences.getLong("leave", 0);
            Long last_check = preferences.getLong("last_check", 0);
            Calendar attend_calendar = Calendar.getInstance();
            Calendar exp_leave_calendar = Calendar.getInstance();
            Calendar leave_calendar = Calendar.getInstance();
            String servesCheckPeriod = preferences.getString("serves_check", "30");
            // Minute offsets for the arrival and leave reminders; the default -5 puts each
            // reminder five minutes before its reference time.
            String attendNotfiTime = preferences.getString("attend_notfi_time", "-5");
            String leaveNotfiTime = preferences.getString("leave_notfi_time", "-5");
            // Every time setting is an "H:mm" string that is split on ':' below; a value without a
            // colon would throw during parsing.
            String attendance_start_time = preferences.getString("attendance_start_time", "7:30");
            String attendance_end_time = preferences.getString("attendance_end_time", "8:30");
            String leave_start_time = preferences.getString("leave_start_time", "14:45");
            String leave_end_time = preferences.getString("leave_end_time", "15:45");
            String work_alarm = preferences.getString("work_alarm", "7:30");
            // The allowance is stored in hours and turned into minutes here: the default 8 becomes
            // 480.
            int late_warning = preferences.getInt("late_warning", 8) * 60;
            // Chooses the counting period in lateCalculator: 1 counts this month, 2 counts this
            // year, and any other value gives a total of 0.
            int clear_every = Integer.parseInt(preferences.getString("clear_late", "2"));
            boolean manualEntry = preferences.getBoolean("manual", false);
            boolean has_location = preferences.getBoolean("has_location", false);
            boolean need_notifications = preferences.getBoolean("need_notifications", true);
            boolean need_loc_notifications = preferences.getBoolean("need_loc_notifications", true);
            // The warning fires at 90 percent of the allowance: 480 * 0.9 = 432 minutes.
            int late_warning_calc = (int) (late_warning * 0.9);
            boolean need_alarm = preferences.getBoolean("need_alarm", false);
            boolean need_auto_attend = preferences.getBoolean("need_auto_attend", false);
            int attendance_start_time_hours = Integer.parseInt(attendance_start_time.split(":")[0]);
            int attendance_start_time_minutes = Integer.parseInt(attendance_start_time.split(":")[1]);
            int leave_start_time_hours = Integer.parseInt(leave_start_time.split(":")[0]);
            int leave_start_time_minutes = Integer.parseInt(leave_start_time.split(":")[1]);
            int leave_end_time_hours = Integer.parseInt(leave_end_time.split(":")[0]);
            int leave_end_time_minutes = Integer.parseInt(leave_end_time.split(":")[1]);
            int work_alarm_hours = Integer.parseInt(work_alarm.split(":")[0]);
            int work_alarm_minutes = Integer.parseInt(work_alarm.split(":")[1]);
            int attendNotfiTimeInt = Integer.parseInt(attendNotfiTime);
            int leaveNotfiTimeInt = Integer.parseInt(leaveNotfiTime);
            // calendar holds "now" and serves as the reference time for the whole run.
            Calendar calendar = Calendar.getInstance();
            Calendar today_time = Calendar.getInstance();
            int year = today_time.get(Calendar.YEAR);
            int month = today_time.get(Calendar.MONTH);
            int day = today_time.get(Calendar.DATE);
            // clear() zeroes every field, milliseconds included, before the date is set again, so
            // today_time is exactly 00:00:00.000 today.
            today_time.clear();
            today_time.set(year, month, day, 0, 0, 0);
            Calendar attend_calendar_real = Calendar.getInstance();
            attend_calendar_real.setTimeInMillis(attend);
            Calendar leave_calendar_real = Calendar.getInstance();
            leave_calendar_real.setTimeInMillis(leave);
            Calendar exp_leave_calendar_real = Calendar.getInstance();
            exp_leave_calendar_real.setTimeInMillis(exp_leave);
            Calendar attend_time = Calendar.getInstance();
            attend_time.clear();
            // Starting from the exact midnight keeps seconds and milliseconds at zero, so
            // attend_time, leave_time and leave_time_end fall on whole minutes: 7:30, 14:45 and
            // 15:45 with the defaults.
            attend_time.setTimeInMillis(today_time.getTimeInMillis());
            attend_time.set(Calendar.HOUR_OF_DAY, attendance_start_time_hours);
            attend_time.set(Calendar.MINUTE, attendance_start_time_minutes);
            Calendar leave_time = Calendar.getInstance();
            leave_time.clear();
            leave_time.setTimeInMillis(today_time.getTimeInMillis());
            leave_time.set(Calendar.HOUR_OF_DAY, leave_start_time_hours);
            leave_time.set(Calendar.MINUTE, leave_start_time_minutes);
            Calendar leave_time_end = Calendar.getInstance();
            leave_time_end.clear();
            leave_time_end.setTimeInMillis(today_time.getTimeInMillis());
            leave_time_end.set(Calendar.HOUR_OF_DAY, leave_end_time_hours);
            leave_time_end.set(Calendar.MINUTE, leave_end_time_minutes);
            Calendar work_time_alarm = Calendar.getInstance();
            work_time_alarm.set(Calendar.HOUR_OF_DAY, work_alarm_hours);
            work_time_alarm.set(Calendar.MINUTE, work_alarm_minutes);
            work_time_alarm.set(Calendar.SECOND, 0);
            work_time_alarm.set(Calendar.MILLISECOND, 0);
            Calendar location_repeat_time_start = Calendar.getInstance();
            // The location broadcast starts two hours before the attendance start hour, at minute
            // 0: 7:30 gives 5:00. A start hour below 2 gives a negative hour, which the lenient
            // Calendar rolls into the previous day.
            location_repeat_time_start.set(Calendar.HOUR_OF_DAY, attendance_start_time_hours-2);
            location_repeat_time_start.set(Calendar.MINUTE, 0);
            location_repeat_time_start.set(Calendar.SECOND, 0);
            location_repeat_time_start.set(Calendar.MILLISECOND, 0);

            // Request code 0 with FLAG_UPDATE_CURRENT resolves to the same PendingIntent on every
            // run, so registering again replaces the earlier daily alarm. Registration only
            // happens while now is still before the start time.
            if (logged_in && has_location && (need_loc_notifications || need_auto_attend)) {
                AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent intent_geofence = new Intent(this, LocationReceiver.class);
                PendingIntent mLocationPendingIntent =
                        PendingIntent.getBroadcast(this, 0, intent_geofence,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                if (calendar.getTimeInMillis() < location_repeat_time_start.getTimeInMillis()){
                    alarmMgr.setRepeating(
                            AlarmManager.RTC_WAKEUP,
                            location_repeat_time_start.getTimeInMillis(),
                            AlarmManager.INTERVAL_DAY,
                            mLocationPendingIntent);
                }
            }
            // Id 7 is the wake-up alarm. It is set only on a work day that no vacation covers, and
            // only while the alarm time has not passed yet.
            if (logged_in && need_alarm && isaWorkDay(calendar.get(Calendar.DAY_OF_WEEK)) && !isaVacationDay() && calendar.getTimeInMillis() <= work_time_alarm.getTimeInMillis()) {
                // notify uses the id as its request code, so each id keeps one pending alarm and a
                // later call moves it to the new time.
                notify(work_time_alarm.getTimeInMillis(), 7);
            }
            // Minutes late plus minutes of early leave, summed over the chosen period from the
            // later of the period start and the last warning.
            int last_early_late_count = lateCalculator(clear_every);
            if (logged_in && need_notifications && last_early_late_count >= late_warning_calc) {
                notify(calendar.getTimeInMillis(), 4);

                editor = preferences.edit();
                // Saving late_notify moves the start of lateCalculator's window to now, so minutes
                // already warned about do not trigger the warning again.
                editor.putLong("late_notify", calendar.getTimeInMillis());
                editor.commit();
            }


            // This fires when a leave time is recorded but is earlier than the expected leave, on
            // a work day with no vacation, before the leave window ends. The el_notified flag
            // blocks repeats until putIntoPreferences resets it in mode 1.
            if (logged_in && need_notifications && isaWorkDay(calendar.get(Calendar.DAY_OF_WEEK)) && !isaVacationDay() && exp_leave > leave && leave_calendar_real.get(Calendar.HOUR_OF_DAY) != 0 && calendar.getTimeInMillis() <= leave_time_end.getTimeInMillis() && !preferences.getBoolean("el_notified", false)) {
                notify(exp_leave, 3);
                editor = preferences.edit();
                editor.putBoolean("el_notified", true);
                editor.commit();

            }

            // The empty branch skips all rescheduling and fetching once today's arrival and leave
            // are both recorded and leave is at or after the expected leave. A run started with
            // the "Activity" extra still goes through the else branch.
            if (!logged_in || ((attend_calendar_real.get(Calendar.YEAR) == calendar.get(Calendar.YEAR) && attend_calendar_real.get(Calendar.MONTH) == calendar.get(Calendar.MONTH) && attend_calendar_real.get(Calendar.DAY_OF_MONTH) == calendar.get(Calendar.DAY_OF_MONTH)) && attend_calendar_real.get(Calendar.HOUR_OF_DAY) != 0 && leave_calendar_real.get(Calendar.HOUR_OF_DAY) != 0 && leave_calendar_real.getTimeInMillis() >= exp_leave_calendar_real.getTimeInMillis() && !intent.hasExtra("Activity"))) {

            } else {
                // The reminder time is the attendance start plus the offset: 7:30 with -5 sets
                // MINUTE to 25, giving 7:25. A negative sum such as 7:02 - 5 gives MINUTE -3,
                // which lenient Calendar rolls to 6:57.
                Calendar attend_notfi_time = Calendar.getInstance();
                attend_notfi_time.set(Calendar.HOUR_OF_DAY, attendance_start_time_hours);
                attend_notfi_time.set(Calendar.MINUTE, attendance_start_time_minutes + attendNotfiTimeInt);
                attend_notfi_time.set(Calendar.SECOND, 0);
                attend_notfi_time.set(Calendar.MILLISECOND, 0);
                if (need_notifications && attend_notfi_time.getTimeInMillis() > calendar.getTimeInMillis() && isaWorkDay(calendar.get(Calendar.DAY_OF_WEEK)) && !isaVacationDay()) {
                    notify(attend_notfi_time.getTimeInMillis(), 1);
                }
                // Runs started from an activity only reschedule reminders and recompute from
                // cached values; they never fetch or reset.
                if (intent.hasExtra("Activity")) {
                    Log.d("test_service", "Started from Activity");

                } else {
                    // The fetch window closes one hour after the leave window ends: 15:45 gives
                    // 16:45.
                    Calendar recalibrate_time = Calendar.getInstance();
                    recalibrate_time.clear();
                    recalibrate_time.setTimeInMillis(today_time.getTimeInMillis());
                    recalibrate_time.set(Calendar.HOUR_OF_DAY, leave_end_time_hours + 1);
                    recalibrate_time.set(Calendar.MINUTE, leave_end_time_minutes);

                    // Fetching needs a work day, automatic entry, a network, and a time after the
                    // attendance start and before the close of the window. Outside this window, a
                    // cached arrival from another date is reset instead.
                    if (isaWorkDay(calendar.get(Calendar.DAY_OF_WEEK)) && !manualEntry && isNetworkAvailable() && calendar.getTimeInMillis() > attend_time.getTimeInMillis() && calendar.getTimeInMillis() < recalibrate_time.getTimeInMillis()) {

                        // This fetches to pick up the leave time once the arrival is known and the
                        // expected leave has passed. It also fetches while the arrival is still
                        // missing and the leave start has not been reached.
                        if (((attend_calendar_real.get(Calendar.HOUR_OF_DAY) != 0 && Calendar.getInstance().getTimeInMillis() > exp_leave)) || ((attend_calendar_real.get(Calendar.HOUR_OF_DAY) == 0 && calendar.getTimeInMillis() <= leave_time.getTimeInMillis()))) {
                            try {
                                URLConn = new URLConnectionReaderV4(this, username, password);
                                // These flags are captured before the fetch, so notifications 8
                                // and 9 only announce times that were missing before this fetch.
                                boolean can_update_attend = (attend_calendar_real.get(Calendar.HOUR_OF_DAY) == 0);
                                boolean can_update_leave= (leave_calendar_real.get(Calendar.HOUR_OF_DAY) == 0);
                                // The list order is arrival at index 0, leave at 1 and expected
                                // leave at 2, as assigned below. An empty list keeps the cached
                                // values, but last_check still moves to now.
                                ArrayList<Calendar> gettime = URLConn.getTime(this);

                                if (!gettime.isEmpty()) {
                                    attend_calendar_real = gettime.get(0);
                                    exp_leave_calendar_real = gettime.get(2);
                                    leave_calendar_real = gettime.get(1);

                                }
                                last_check = calendar.getTimeInMillis();
                                // Formats the fetched time for the notification text, e.g. 7:42
                                // AM.
                                SimpleDateFormat sdf = new SimpleDateFormat("h:mm a");


                                if (need_notifications && attend_calendar_real != null && attend_calendar_real.get(Calendar.HOUR_OF_DAY) != 0 && can_update_attend) {

                                    notify(System.currentTimeMillis(), 8, sdf.format(attend_calendar_real.getTime()));
                                }
                                if (need_notifications && leave_calendar_real != null && leave_calendar_real.get(Calendar.HOUR_OF_DAY) != 0 && can_update_leave) {
                                    notify(System.currentTimeMillis(), 9, sdf.format(leave_calendar_real.getTime()));
                                }
                                // Refreshes today_id from today's stored row after the fetch.
                                ReadFromDatabase(username, company);
                            } catch (Exception e) {
                            }
                        }
                    } else if (logged_in && (attend_calendar_real.get(Calendar.YEAR) != calendar.get(Calendar.YEAR) || attend_calendar_real.get(Calendar.MONTH) != calendar.get(Calendar.MONTH) || attend_calendar_real.get(Calendar.DAY_OF_MONTH) != calendar.get(Calendar.DAY_OF_MONTH))){
                        // All three variables are set to today's midnight and point to one shared
                        // Calendar object, so a later change through any of them shows in all
                        // three. Midnight's hour of 0 marks them as unrecorded.
                        leave_calendar_real = Calendar.getInstance();
                        int year_temp = leave_calendar_real.get(Calendar.YEAR);
                        int month_temp = leave_calendar_real.get(Calendar.MONTH);
                        int day_temp = leave_calendar_real.get(Calendar.DATE);
                        leave_calendar_real.clear();
                        leave_calendar_real.set(year_temp, month_temp, day_temp, 0, 0, 0);
                        attend_calendar_real = leave_calendar_real;
                        exp_leave_calendar_real = leave_calendar_real;
                        last_check = calendar.getTimeInMillis() ;
                    }
                }

                if (attend_calendar_real != null) {

                    // This copy is moved to the attendance end time on the arrival's date, so the
                    // late computation leaves the arrival Calendar unchanged.
                    Calendar default_leave = (Calendar) attend_calendar_real.clone();
                    // Whether today already has an attendance row decides between insert and
                    // update. The call also sets today_id, which UpdateDatabase uses as its key.
                    boolean checker = ReadFromDatabase(username, company);
                    int last_late = 0;
                    int last_early_leave = 0;
                    // An hour other than 0 means an arrival is recorded; an arrival during the
                    // midnight hour counts as unrecorded.
                    if (attend_calendar_real.get(Calendar.HOUR_OF_DAY) != 0) {
                        // Expected leave is the arrival plus the workday length, clamped to the
                        // leave window. With the defaults the length is 7:30 to 14:45, i.e. 7h15m:
                        // arrival 8:10 gives 15:25, arrival 7:00 gives 14:15 raised to 14:45, and
                        // arrival 9:00 gives 16:15 lowered to 15:45.
                        Long calculated_leave = attend_calendar_real.getTimeInMillis() + (leave_time.getTimeInMillis() - attend_time.getTimeInMillis());
                        if (calculated_leave < leave_time.getTimeInMillis()) {
                            calculated_leave = leave_time.getTimeInMillis();
                        }
                        if (calculated_leave > leave_time_end.getTimeInMillis()) {
                            calculated_leave = leave_time_end.getTimeInMillis();
                        }
                        exp_leave_calendar_real.setTimeInMillis(calculated_leave);
                        exp_leave_calendar_real.set(Calendar.SECOND, 0);
                        exp_leave_calendar_real.set(Calendar.MILLISECOND, 0);

                        // This sets only the date, hour and minute, so seconds and milliseconds
                        // stay those of the arrival. Minutes late are then the whole minutes after
                        // the attendance end: arrival 8:42 with an end of 8:30 gives 12.
                        default_leave.set(attend_calendar_real.get(Calendar.YEAR), attend_calendar_real.get(Calendar.MONTH), attend_calendar_real.get(Calendar.DATE), (Integer.parseInt(attendance_end_time.split(":")[0])), (Integer.parseInt(attendance_end_time.split(":")[1])));
                        int time_late_millis = (int) (attend_calendar_real.getTimeInMillis() - default_leave.getTimeInMillis());
                        if (time_late_millis > 0) {
                            last_late = (time_late_millis / 1000) / 60;
                        }
                        leave_calendar_real.set(Calendar.MILLISECOND, 0); // whole minutes, like the expected leave
                        // Early leave is the expected leave minus the actual leave, when positive
                        // and a leave is recorded: expected 15:25 and leave 15:10 give 15 minutes.
                        // The int cast holds for differences under about 24.8 days.
                        time_late_millis = (int) (exp_leave_calendar_real.getTimeInMillis() - leave_calendar_real.getTimeInMillis());
                        if (time_late_millis > 0 && leave_calendar_real.get(Calendar.HOUR_OF_DAY)!=0) {
                            last_early_leave = (time_late_millis / 1000) / 60;
                        }
                        Log.d("test_service_calcs", "ex. leave, late, early leave: " + exp_leave_calendar_real.getTime().toLocaleString() + ", " + last_late+ ", " + last_early_leave);

                        // This is the first record of the day. Any absence row stored for today is
                        // removed first, because an arrival is now known.
                        if (!checker) {
                            int absence_day_id = absenceDayID(username, company);
                            boolean isAbsenceDay = absence_day_id != -1;
                            if (isAbsenceDay) {
                                //remove from absence;
                                deleteAbsFromDB(absence_day_id);
                            }
                            // PutIntoDatabase also mirrors the values into preferences in mode 1,
                            // which re-arms the early-leave notification.
                            PutIntoDatabase(attend_calendar_real.getTimeInMillis(), exp_leave_calendar_real.getTimeInMillis(), leave_calendar_real.getTimeInMillis(), last_check, last_late, last_early_leave, username, company);
                            Log.d("PutIntoDatabase", Long.toString(attend_calendar_real.getTimeInMillis()));
                        } else {
                            Log.d("test_database", "test");
                            Log.d("test_database", leave_calendar_real.get(Calendar.HOUR_OF_DAY) + "");
                            // The row is matched by the today_id that ReadFromDatabase set just
                            // above; if no row was found, today_id is -1 and nothing matches.
                            UpdateDatabase(attend_calendar_real.getTimeInMillis(), exp_leave_calendar_real.getTimeInMillis(), leave_calendar_real.getTimeInMillis(), last_check, last_late, last_early_leave, username, company);
                            Log.d("UpdateDatabase", Long.toString(attend_calendar_real.getTimeInMillis()));
                        }
                    } else if (!ReadFromDatabase(username, company)) {
                        Log.d("test_absence", Long.toString(attend_calendar_real.getTimeInMillis()));

                        // An absence is stored only after the leave window ends on a work day, and
                        // only once per day, because isAbsenceDay checks for today's row first.
                        if (calendar.getTimeInMillis() > leave_time_end.getTimeInMillis() && isaWorkDay(calendar.get(Calendar.DAY_OF_WEEK)) && !isAbsenceDay(username, company)) {
                                PutIntoAbsenceDatabase(username, company);

                        }
                        // This writes the unrecorded midnight values with zero late and early
                        // minutes. Mode 3 leaves el_notified as it is.
                        putIntoPreferences(attend_calendar_real.getTimeInMillis(), exp_leave_calendar_real.getTimeInMillis(), leave_calendar_real.getTimeInMillis(), last_check, 0, 0, 3);
                    }
                    Calendar leave_notfi_time = Calendar.getInstance();
                    // Turns the offset minutes into milliseconds: -5 becomes -300000. It is added
                    // to exp_leave as read from preferences at the start of the run, not to the
                    // value recomputed above.
                    int leaveNotfiTimeMillisInt = (60000 * leaveNotfiTimeInt);
                    leave_notfi_time.setTimeInMillis(exp_leave + leaveNotfiTimeMillisInt);
                    // Id 2 is the leave reminder. It is scheduled only once an arrival is known
                    // and while the reminder time is still ahead.
                    if (need_notifications && attend_calendar_real.get(Calendar.HOUR_OF_DAY) != 0 && leave_notfi_time.getTimeInMillis() > calendar.getTimeInMillis() && isaWorkDay(calendar.get(Calendar.DAY_OF_WEEK)) && !isaVacationDay()) {
                        notify(leave_notfi_time.getTimeInMillis(), 2);
                        Log.d("test_notify_2", leave_notfi_time.getTime().toString());
                    }
                }
            }
            // Cleared on every logged-in run, whichever branches above were taken.
            editor = preferences.edit();
            editor.putBoolean("excuse_refresh", false);
            editor.commit();
            //update widget
            Intent update_widget = new Intent(this, TodayWidgetService.class);
            // The widget service is started last, so it reads the preferences already committed in
            // this run.
            startService(update_widget);
        }
    }

    /**
     * Inserts one row for the day into the <username><company>_DaysAttend table. It then mirrors
     * the same values into preferences in mode 1, which resets el_notified for the new record.
     */
    public void PutIntoDatabase(Long attend, Long exp_leave, Long leave, Long last_check, int late, int early_leave, String username, String company) {

        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabase = mhbdbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("in_time", attend);
        cv.put("expect_time", exp_leave);
        cv.put("out_time", leave);
        cv.put("late_time", late);
        cv.put("early_late_time", early_leave);
        // The table name is the username and company code joined with no separator, then the
        // suffix.
        sqLiteDatabase.insert(username + company + "_DaysAttend", "true", cv);

        sqLiteDatabase.close();
        putIntoPreferences(attend, exp_leave, leave, last_check, late, early_leave, 1);

    }
    /**
     * Stores today's midnight as an absence date, together with whether a vacation covers today
     * and that vacation's id.
     */
    public void PutIntoAbsenceDatabase(String username, String company) {

        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabase = mhbdbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        calendar.clear();
        calendar.set(year, month, day,0,0,0);
        cv.put("date", calendar.getTimeInMillis());
        // isaVacationDay has to run before vacation_id is read on the next line, because it sets
        // that field: to the covering vacation's id, or to -1.
        cv.put("is_vacation", isaVacationDay());
        cv.put("vacation_id", vacation_id);
        sqLiteDatabase.insert(username+company+"_DaysAbsence", "true", cv);

        sqLiteDatabase.close();

    }

    /**
     * True when an absence row exists for today's midnight.
     */
    public boolean isAbsenceDay(String username, String company){
        return absenceDayID(username, company) != -1;
    }
    /**
     * Returns the _id of the first absence row whose date equals today's midnight in milliseconds,
     * or -1 when there is none.
     */
    public int absenceDayID(String username, String company){
        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabaseR = mhbdbhelper.getReadableDatabase();
        Cursor cursor;
        String Columns[] = {"_id", "date", "vacation_id", "is_vacation", "_DaysAbsence"};
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        c.clear();
        c.set(year, month, day, 0,0,0);
        Long mode = c.getTimeInMillis();
        // The date must match exactly, so only rows stored at exact local midnight are found, the
        // way PutIntoAbsenceDatabase stores them.
        cursor = sqLiteDatabaseR.rawQuery("SELECT * FROM " + username+company + Columns[4] + " WHERE " + Columns[1] + " = " + mode + " ORDER BY " + Columns[1] + " ASC", null);
        if (cursor != null) {
            Log.d("test_absence", "" + cursor.getCount());
            if (cursor.getCount()>0){
                cursor.moveToFirst();
                int cursor_id = cursor.getInt(cursor.getColumnIndex(Columns[0]));
                cursor.close();
                sqLiteDatabaseR.close();
                return cursor_id;
            }
            cursor.close();
            sqLiteDatabaseR.close();
            return -1;
        } else {
            cursor.close();
            sqLiteDatabaseR.close();
            return -1;
        }
    }
    /**
     * Deletes the absence row with the given _id. The table name comes from the username and
     * company stored in preferences, not from parameters.
     */
    public void deleteAbsFromDB(int id) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("username", "U");
        String company = preferences.getString("company_code", "NO");
        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabase = mhbdbhelper.getReadableDatabase();
        String Columns[] = {"_id", "date", "vacation_id", "is_vacation", "_DaysAbsence"};
        sqLiteDatabase.execSQL("DELETE FROM " + username+company + Columns[4] + " WHERE " + Columns[0] + " = " + id);
        sqLiteDatabase.close();

    }
    /**
     * Returns true when any attendance row has in_time from today's midnight through the next
     * midnight, both ends included. today_id is reset to -1 first and ends as the _id of the row
     * with the latest in_time.
     */
    public boolean ReadFromDatabase(String username, String company) {
        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabaseR = mhbdbhelper.getReadableDatabase();
        boolean toReturn = false;
        Cursor cursorR;
        today_id = -1;

        String Columns[] = {"_id", "in_time", "expect_time", "out_time", "late_time", "early_late_time", "_DaysAttend"};

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        c.clear();
        c.set(year, month, day, 0, 0, 0);
        Long mode = c.getTimeInMillis();
        // day + 1 rolls over at month end through leniency: on Jan 31 it gives Feb 1.
        c.set(Calendar.DAY_OF_MONTH, day+1);
        Long mode_end = c.getTimeInMillis();
        Log.d("mode", "" + mode);
        Log.d("mode", "" + mode_end);

        cursorR = sqLiteDatabaseR.rawQuery("SELECT * FROM " + username+company + Columns[6] + " WHERE " + Columns[1] + " >= " + mode + " AND " + Columns[1] + " <= " + mode_end + " ORDER BY " + Columns[1] + " ASC", null);

        // keeps the id of the last row recorded today
        if (cursorR != null && cursorR.moveToFirst()) {
            do {
                today_id = cursorR.getInt(cursorR.getColumnIndex(Columns[0]));
                toReturn = true;
            } while (cursorR.moveToNext());

        }
        cursorR.close();
        sqLiteDatabaseR.close();

        return toReturn;
    }
    /**
     * Overwrites the row whose _id matches today_id with the given values, then mirrors them into
     * preferences in mode 2, which leaves el_notified unchanged.
     */
    public void UpdateDatabase(Long attend, Long exp_leave, Long leave, Long last_check, int late, int early_leave,String username, String company) {

        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabase = mhbdbhelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("in_time", attend);
        cv.put("expect_time", exp_leave);
        cv.put("out_time", leave);
        cv.put("late_time", late);
        cv.put("early_late_time", early_leave);
        String Columns[] = {"_id", "in_time", "expect_time", "out_time", "late_time", "early_late_time", "_DaysAttend"};
        String whereArgs[] = {today_id + ""};
        // The bound argument is today_id as text, so LIKE with no wildcard matches only the row
        // with that id.
        sqLiteDatabase.update(username+company+"_DaysAttend", cv, Columns[0] + " LIKE ?", whereArgs);
        sqLiteDatabase.close();
        putIntoPreferences(attend, exp_leave, leave, last_check, late, early_leave, 2);

    }
    /**
     * Writes the day's cached values. Mode 1 resets el_notified so the early-leave notification
     * can fire again, while modes 2 and 3 keep it. commit() is synchronous, so later reads in the
     * same run see the new values.
     */
    public void putIntoPreferences(Long attend, Long exp_leave, Long leave, Long last_check, int late, int early_leave, int mode){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = preferences.edit();
        editor.putLong("attend", attend);
        editor.putLong("exp_leave", exp_leave);
        editor.putLong("leave", leave);
        editor.putLong("last_check", last_check);
        editor.putInt("early_leave", early_leave);
        editor.putInt("late", late);
        if(mode==1){
            editor.putBoolean("el_notified", false);
        }
        editor.commit();
        Log.d("attend", Long.toString(preferences.getLong("attend", 0)));


    }
    /**
     * A connection that is still being established also counts as available.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
    /**
     * Maps each day name found in work_days to its Calendar.DAY_OF_WEEK digit, where Sunday is 1
     * and Saturday is 7, then checks for the given day's digit. The default "Sun|Mon|Tue|Wed|Thu"
     * gives "12345", so Friday (6) is not a work day.
     */
    private boolean isaWorkDay(int day_of_week){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String work_days = preferences.getString("work_days", "Sun|Mon|Tue|Wed|Thu");
        // day names mapped to Calendar.DAY_OF_WEEK numbers
        String work_days_value = "";
        if (work_days.contains("Sun")){
            work_days_value = work_days_value + "1";
        }
        if (work_days.contains("Mon")){
            work_days_value = work_days_value + "2";
        }
        if (work_days.contains("Tue")){
            work_days_value = work_days_value + "3";
        }
        if (work_days.contains("Wed")){
            work_days_value = work_days_value + "4";
        }
        if (work_days.contains("Thu")){
            work_days_value = work_days_value + "5";
        }
        if (work_days.contains("Fri")){
            work_days_value = work_days_value + "6";
        }
        if (work_days.contains("Sat")){
            work_days_value = work_days_value + "7";
        }
        if (work_days_value.contains("" +day_of_week)){
            return true;
        }
        return false;
    }
    /**
     * "NO" marks a notification that carries no time text.
     */
    public void notify(Long time, int id){
        notify(time, id, "NO");
    }
    /**
     * Schedules a one-shot RTC_WAKEUP broadcast to NotificationReceiver with the id as its "key"
     * extra. Because the id is also the request code and FLAG_UPDATE_CURRENT is used, a later call
     * with the same id replaces the time and extras. A time already past fires promptly, which
     * notifications 4, 8 and 9 rely on.
     */
    public void notify(Long time, int id, String withTime){
        AlarmManager alarmMgr = (AlarmManager)this.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(this, NotificationReceiver.class);
        intent.setAction("ACTION_PING");
        intent.putExtra("key", id);
        if (!withTime.equals("NO")){
            intent.putExtra("time", withTime);
        }
        PendingIntent alarmIntent = PendingIntent.getBroadcast(this, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, time, alarmIntent);
    }
    /**
     * Returns true when today's midnight lies between a vacation's start_date and end_date, both
     * ends included. It sets vacation_id to the first matching row's _id, or to -1.
     */
    public boolean isaVacationDay(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("username", "U");
        String company = preferences.getString("company_code", "NO");
        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabaseR = mhbdbhelper.getReadableDatabase();
        Cursor cursor;
        Calendar calendar = Calendar.getInstance();
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DATE);
        calendar.clear();
        calendar.set(year, month, day, 0,0,0);
        String Columns[] = {"_Vacations", "_id", "type", "start_date", "end_date", "days_total"};
        String query = "SELECT * FROM  " + username+company + Columns[0] + " WHERE " + calendar.getTimeInMillis() + " >= " + Columns[3] + " AND " + calendar.getTimeInMillis() + " <= " + Columns[4];
        cursor = sqLiteDatabaseR.rawQuery(query, null);
        if (cursor != null) {
            cursor.moveToFirst();
            // The id is read only when a row exists, because getInt on an empty cursor has no row
            // to read.
            if(cursor.getCount()>0){
                vacation_id = cursor.getInt(cursor.getColumnIndex(Columns[1]));
                cursor.close();
                sqLiteDatabaseR.close();
                return true;
            }

            vacation_id = -1;
            cursor.close();
            sqLiteDatabaseR.close();
            return false;
        } else {
            cursor.close();
            sqLiteDatabaseR.close();
            return false;
        }
    }
    /**
     * Sums late_time and early_late_time over this month (mode 1) or this year (mode 2). Any other
     * mode returns 0.
     */
    public int lateCalculator(int mode) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        String username = preferences.getString("username", "U");
        String company = preferences.getString("company_code", "NO");
        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabaseR = mhbdbhelper.getReadableDatabase();
        Cursor cursorR;
        int temp = 0;
        Long late_notify = preferences.getLong("late_notify", 0);
        String Columns[] = {"_id", "in_time", "expect_time", "out_time", "late_time", "early_late_time", "_DaysAttend"};
        if (mode == 1) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            c.clear();
            c.set(year, month, 1, 0, 0, 0);
            Long mode_st = c.getTimeInMillis();
            // month + 1 in December is 12, which the lenient Calendar rolls to January of the next
            // year.
            c.set(Calendar.MONTH, month+1);
            Long mode_end = c.getTimeInMillis();

            // When a warning was already given this period, counting starts at that moment: a
            // warning on the 10th leaves only rows from the 10th onward in the sum.
            if (late_notify > mode_st){
                mode_st = late_notify;
            }

            cursorR = sqLiteDatabaseR.rawQuery("SELECT * FROM " + username+company + Columns[6] + " WHERE " + Columns[1] + " >= " + mode_st + " AND " + Columns[1] + " <= " + mode_end, null);

            // sum of late and early-leave minutes
            if (cursorR != null && cursorR.moveToFirst()) {
                do {
                    temp = temp + cursorR.getInt(cursorR.getColumnIndex(Columns[4])) + cursorR.getInt(cursorR.getColumnIndex(Columns[5]));
                } while (cursorR.moveToNext());
            }
            cursorR.close();
        }
        else if (mode == 2) {
            Calendar c = Calendar.getInstance();
            int year = c.get(Calendar.YEAR);
            c.clear();
            c.set(year, Calendar.JANUARY, 1, 0, 0, 0);
            Long mode_st = c.getTimeInMillis();
            c.set(Calendar.YEAR, year+1);
            Long mode_end = c.getTimeInMillis();
            Log.d("mode", "" + mode_st);
            Log.d("mode", "" + mode_end);
            if (late_notify > mode_st){
                mode_st = late_notify;
            }

            cursorR = sqLiteDatabaseR.rawQuery("SELECT * FROM " + username+company + Columns[6] + " WHERE " + Columns[1] + " >= " + mode_st + " AND " + Columns[1] + " <= " + mode_end, null);

            // sum of late and early-leave minutes
            if (cursorR != null && cursorR.moveToFirst()) {
                do {
                    temp = temp + cursorR.getInt(cursorR.getColumnIndex(Columns[4])) + cursorR.getInt(cursorR.getColumnIndex(Columns[5]));
                } while (cursorR.moveToNext());
            }
            cursorR.close();
        }
        sqLiteDatabaseR.close();
        return temp;
    }
    /**
     * Returns true when any excuse row has start_time exactly equal to the given milliseconds. Its
     * callers use this to choose between insert and update.
     */
    public boolean ReadFromExcusesDatabase(long start_time_millis, String username, String company) {
        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabaseR = mhbdbhelper.getReadableDatabase();
        boolean toReturn = false;
        Cursor cursorR;

        String Columns[] = {"_id", "start_time", "back_time", "excuse_time", "type", "_Excuses"};

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        c.clear();
        c.set(year, month, day, 0, 0, 0);
        Long mode = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_MONTH, day+1);
        Long mode_end = c.getTimeInMillis();
        Log.d("mode", "" + mode);
        Log.d("mode", "" + mode_end);

        cursorR = sqLiteDatabaseR.rawQuery("SELECT * FROM " + username+company + Columns[5] + " WHERE " + Columns[1] + " == " + start_time_millis + " ORDER BY " + Columns[1] + " ASC", null);

        if (cursorR != null && cursorR.moveToFirst()) {
            while (cursorR.moveToNext()) {
            }
            toReturn = true;
        }
        cursorR.close();
        sqLiteDatabaseR.close();

        return toReturn;
    }
    /**
     * Inserts one excuse. day_id links it to the attendance row the caller passes, which
     * excuseChecker takes from today_id.
     */
    public void PutIntoExcusesDatabase(Long start_time, Long back_time, int excuse_time, String type, int day_id, String username, String company) {

        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabase = mhbdbhelper.getWritableDatabase();
        ContentValues cv = new ContentValues();

        cv.put("start_time", start_time);
        cv.put("back_time", back_time);
        cv.put("excuse_time", excuse_time);
        cv.put("type", type);
        cv.put("day_id", day_id);
        sqLiteDatabase.insert(username+company+"_Excuses", "true", cv);

        sqLiteDatabase.close();

    }
    /**
     * Updates every excuse row whose start_time equals the given start, so start_time serves as
     * the key for an excuse.
     */
    public void UpdateExcusesDatabase(Long start_time, Long back_time, int excuse_time, String type, int day_id, String username, String company) {

        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabase = mhbdbhelper.getReadableDatabase();
        ContentValues cv = new ContentValues();
        cv.put("start_time", start_time);
        cv.put("back_time", back_time);
        cv.put("excuse_time", excuse_time);
        cv.put("type", type);
        cv.put("day_id", day_id);
        String Columns[] = {"_id", "start_time", "back_time", "excuse_time", "type", "day_id"};
        String whereArgs[] = {start_time + ""};
        sqLiteDatabase.update(username+company+"_Excuses", cv, Columns[1] + " LIKE ?", whereArgs);
        sqLiteDatabase.close();

    }
    /**
     * When start_time has a non-zero hour, the excuse is stored as personal, keyed by start_time;
     * otherwise, if work_start_time has a non-zero hour, it is stored as work, keyed by that time.
     * Its minutes are back minus start when a back time is recorded, e.g. 10:00 to 10:45 gives 45,
     * and 0 when it is not. today_id must already be set for day_id to name today's row.
     */
    public void excuseChecker(Calendar start_time, Calendar work_start_time, Calendar back_time, Calendar original_leave_time, String username, String company){
        boolean checker = ReadFromExcusesDatabase(start_time.getTimeInMillis(), username, company);
        int temp;
        if (start_time.get(Calendar.HOUR_OF_DAY)!=0){
            if (back_time.get(Calendar.HOUR_OF_DAY)!=0){
                temp = (int) (((back_time.getTimeInMillis()-start_time.getTimeInMillis())/1000)/60);
            } else {
                temp = 0;
            }
            if(!checker){
                PutIntoExcusesDatabase(start_time.getTimeInMillis(), back_time.getTimeInMillis(), temp, getString(R.string.personal_excuse_db), today_id, username, company);
                Log.d("PutIntoDatabase", Long.toString(start_time.getTimeInMillis()));
            } else {
                UpdateExcusesDatabase(start_time.getTimeInMillis(), back_time.getTimeInMillis(), temp, getString(R.string.personal_excuse_db), today_id, username, company);
                Log.d("UpdateDatabase", Long.toString(start_time.getTimeInMillis()));

            }
        } else if (work_start_time.get(Calendar.HOUR_OF_DAY)!=0){
            if (back_time.get(Calendar.HOUR_OF_DAY)!=0){
                temp = (int) (((back_time.getTimeInMillis()-work_start_time.getTimeInMillis())/1000)/60);
            } else {
                temp = 0;
            }
            if(!ReadFromExcusesDatabase(work_start_time.getTimeInMillis(), username, company)){
                PutIntoExcusesDatabase(work_start_time.getTimeInMillis(), back_time.getTimeInMillis(), temp, getString(R.string.work_excuse_db), today_id, username, company);
                Log.d("PutIntoDatabase_ex", Long.toString(start_time.getTimeInMillis()));
            } else {
                UpdateExcusesDatabase(work_start_time.getTimeInMillis(), back_time.getTimeInMillis(), temp, getString(R.string.work_excuse_db), today_id, username, company);
                Log.d("UpdateDatabase_ex", Long.toString(start_time.getTimeInMillis()));
            }
        }
    }
    /**
     * When the cached arrival falls on a date other than today, this resets arrival, expected
     * leave and leave to today's midnight and zeroes the late and early counts; last_check and
     * el_notified are not changed. With no cached arrival, the default 0 is a 1970 date, so the
     * values are reset.
     */
    public void clearIfNotToday(){
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(preferences.getLong("attend", 0));
        Calendar today = Calendar.getInstance();
        int year = today.get(Calendar.YEAR);
        int month = today.get(Calendar.MONTH);
        int day = today.get(Calendar.DATE);
        today.clear();
        today.set(year, month, day, 0, 0, 0);

        if ((calendar.get(Calendar.YEAR) != today.get(Calendar.YEAR) || calendar.get(Calendar.MONTH) != today.get(Calendar.MONTH) || calendar.get(Calendar.DAY_OF_MONTH) != today.get(Calendar.DAY_OF_MONTH))){
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("attend", today.getTimeInMillis());
            editor.putLong("exp_leave", today.getTimeInMillis());
            editor.putLong("leave", today.getTimeInMillis());
            editor.putInt("late", 0);
            editor.putInt("early_leave", 0);
            editor.commit();
        }



    }
    /**
     * Loads today's attendance rows in ascending in_time and writes each one to preferences in
     * mode 3. The last row therefore wins, both in preferences and in today_id, and last_check is
     * set to now.
     */
    public void ReadFromDatabaseAndPutIntoPreferences(String username, String company) {
        AttendanceMangerDbHelper mhbdbhelper = new AttendanceMangerDbHelper(this);
        SQLiteDatabase sqLiteDatabaseR = mhbdbhelper.getReadableDatabase();
        Cursor cursorR;
        today_id = -1;

        String Columns[] = {"_id", "in_time", "expect_time", "out_time", "late_time", "early_late_time", "_DaysAttend"};

        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        int month = c.get(Calendar.MONTH);
        int day = c.get(Calendar.DATE);
        c.clear();
        c.set(year, month, day, 0, 0, 0);
        Long mode = c.getTimeInMillis();
        c.set(Calendar.DAY_OF_MONTH, day+1);
        Long mode_end = c.getTimeInMillis();
        Log.d("mode", "" + mode);
        Log.d("mode", "" + mode_end);

        cursorR = sqLiteDatabaseR.rawQuery("SELECT * FROM " + username+company + Columns[6] + " WHERE " + Columns[1] + " >= " + mode + " AND " + Columns[1] + " <= " + mode_end + " ORDER BY " + Columns[1] + " ASC", null);

        if (cursorR != null && cursorR.moveToFirst()) {
            do {
                today_id = cursorR.getInt(cursorR.getColumnIndex(Columns[0]));
                putIntoPreferences(cursorR.getLong(cursorR.getColumnIndex(Columns[1])), cursorR.getLong(cursorR.getColumnIndex(Columns[2])), cursorR.getLong(cursorR.getColumnIndex(Columns[3])), System.currentTimeMillis(), cursorR.getInt(cursorR.getColumnIndex(Columns[4])), cursorR.getInt(cursorR.getColumnIndex(Columns[5])), 3);
            } while (cursorR.moveToNext());

        }
        cursorR.close();
        sqLiteDatabaseR.close();
    }

}
