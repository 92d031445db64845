/*
 * Robolectric tests of local backup, restore and merge started from Settings, of the automatic
 * backup alarm, of the Android backup agent, and of Google Drive jobs against a local DriveServer.
 * Each test signs in user ali of company M0, whose tables start with aliM0. It then works through
 * the UI: tap selects a preference, ok confirms a dialog, pickFile chooses a file, and the app's
 * job is finished by runService or waitForFinish. Results are checked through row counts, toasts,
 * dialogs and preferences.
 */
package com.torvoria.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;

import standin.DriveServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {

    /**
     * T is the table-name prefix. ACCOUNT is the name returned from the account chooser, and
     * driveCount also sends it in the bearer token.
     */
    static final String USER = "ali", CODE = "M0", T = USER + CODE, ACCOUNT = "ali@example.com";

    Application app;
    /**
     * sd is the external storage root that holds AttendanceKeeper. hostData keeps the original
     * data directory so tearDown can put it back.
     */
    File sd, hostData;

    /**
     * The app reads its database at Environment.getDataDirectory()/data/PACKAGE/databases, as on a
     * device; the host keeps it elsewhere, so that folder is linked to the host's data folder.
     */
    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        File dataDir = new File(app.getApplicationInfo().dataDir);
        File androidData = new File(dataDir.getParentFile(), "android-data");
        new File(androidData, "data").mkdirs();
        // The link gives the path the app builds, android-data/data/<package>, the same files as
        // the app's own data directory.
        Files.createSymbolicLink(new File(androidData, "data/" + app.getPackageName()).toPath(), dataDir.toPath());
        // Read before the static field is replaced, otherwise tearDown would restore the
        // redirected folder.
        hostData = Environment.getDataDirectory();
        // Environment.getDataDirectory returns this static, so replacing it by reflection
        // redirects the app's path building.
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", androidData);
        sd = Environment.getExternalStorageDirectory();
        TestSupport.signIn(app, USER, CODE, true);
    }

    @After
    public void tearDown() {
        ReflectionHelpers.setStaticField(Environment.class, "DIR_ANDROID_DATA", hostData);
    }

    @Test
    public void localBackupCopiesDatabaseToStorage() {
        SQLiteDatabase db = TestSupport.db(app);
        db.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 4, 7, 40), TestSupport.at(2024, 3, 4, 15, 0)));
        db.close();

        // Confirming the backup dialog starts ExportImportDB, and runService runs it.
        tap(settings().get(), "local_backup");
        ok();
        runService();

        // The copy is expected under this exact folder and file name on external storage.
        File copy = new File(sd, "AttendanceKeeper/AttendanceManger.db");
        assertEquals(1, count(copy, T + "_DaysAttend"));
        assertEquals(app.getString(R.string.s_backup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void localRestoreReplacesDatabaseAndFillsPreferences() throws Exception {
        SQLiteDatabase db = TestSupport.db(app);
        // A settings period valid from 2024-01-01 to 2200 with times 7:00, 8:00, 14:00 and 15:00.
        // The restore is expected to load these into preferences, with the start date as
        // "2024.01.01".
        db.insert(T + "_Setting", null, TestSupport.period(TestSupport.at(2024, 1, 1, 0, 0), TestSupport.at(2200, 1, 1, 0, 0), "7:00", "8:00", "14:00", "15:00", 0));
        db.insert(T + "_DaysAttend", null, day(TestSupport.today(7, 40), TestSupport.today(15, 10)));
        db.close();
        File copy = new File(sd, "AttendanceKeeper/AttendanceManger.db");
        copy.getParentFile().mkdirs();
        // The copy is taken while the attendance row exists, and the live row is deleted
        // afterwards, so only a real restore brings it back.
        Files.copy(app.getDatabasePath("AttendanceManger.db").toPath(), copy.toPath());
        db = SQLiteDatabase.openDatabase(copy.getPath(), null, 0);
        // The copy lacks _Excuses, yet the test later counts 0 rows in that table. queryNumEntries
        // throws on a missing table, so the restore must leave an empty table in place.
        db.execSQL("DROP TABLE " + T + "_Excuses");
        db.close();
        db = TestSupport.db(app);
        db.delete(T + "_DaysAttend", null, null);
        db.close();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Today's midnight marks the times as unset, so the restore should fill them from today's
        // row, 7:40 and 15:10.
        prefs.edit().putLong("attend", TestSupport.today(0, 0)).putLong("leave", TestSupport.today(0, 0)).commit();

        SettingsActivity settings = settings().get();
        tap(settings, "local_restore");
        ok();
        // Item 0 restores the manual copy made above.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        runService();

        assertEquals(app.getString(R.string.s_restore), ShadowToast.getTextOfLatestToast());
        assertEquals(1, count(app.getDatabasePath("AttendanceManger.db"), T + "_DaysAttend"));
        assertEquals(0, count(app.getDatabasePath("AttendanceManger.db"), T + "_Excuses"));
        assertEquals("7:00", prefs.getString("attendance_start_time", null));
        assertEquals("15:00", prefs.getString("leave_end_time", null));
        assertEquals("2024.01.01", prefs.getString("time_sitting_date", null));
        assertEquals(TestSupport.today(7, 40), prefs.getLong("attend", 0));
        assertEquals(TestSupport.today(15, 10), prefs.getLong("leave", 0));

        // the automatic copy was never made
        tap(settings, "local_restore");
        ok();
        // Item 1 picks the automatic copy, which was never written, so the error toast is
        // expected.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        runService();
        assertEquals(app.getString(R.string.e_restore), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void autoBackupAlarmCopiesDatabaseToAutoFolder() throws Exception {
        // If the test starts in the day's last minute, it waits until the date turns over so that
        // today(23, 59) lies ahead again.
        while (System.currentTimeMillis() >= TestSupport.today(23, 59)) {
            Thread.sleep(1000); // the alarm is set only while 23:59 is still ahead today
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("mIsPremium", true).putString("auto_backup_time", "23:59").commit();
        SQLiteDatabase db = TestSupport.db(app);
        db.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 4, 7, 40), TestSupport.at(2024, 3, 4, 15, 0)));
        db.close();
        ActivityController<SettingsActivity> settings = settings();
        tap(settings.get(), "need_auto_backup");
        // The backup alarm is expected to be scheduled by the time Settings is paused and stopped.
        settings.pause().stop();

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Only the AutoBackupReceiver alarm is fired. Any other scheduled alarm is left alone.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName()
                    .equals(AutoBackupReceiver.class.getName())) {
                assertEquals(TestSupport.today(23, 59) / 60000, alarm.getTriggerAtMs() / 60000);
                alarm.operation.send();
            }
        }
        ShadowLooper.idleMainLooper();
        runService();

        assertEquals(1, count(new File(sd, "AttendanceKeeper/Auto/AttendanceManger.db"), T + "_DaysAttend"));
        // An automatic backup shows no toast, unlike the manual one.
        assertEquals(null, ShadowToast.getTextOfLatestToast());

        // nothing cancels the alarm: once unticked, it backs up nothing
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("need_auto_backup", false).commit();
        // Sent straight to the receiver while need_auto_backup is false. Because runService
        // already took the earlier service start from the queue, an empty queue proves nothing new
        // was started.
        app.sendBroadcast(new Intent(app, AutoBackupReceiver.class));
        ShadowLooper.idleMainLooper();
        assertEquals(null, shadowOf(app).getNextStartedService());
    }

    @Test
    public void premiumJobsStayLockedForUsers() {
        SettingsActivity settings = settings().get();
        tap(settings, "local_merge");
        tap(settings, settings.getString(R.string.title_google_backup));
        // Without mIsPremium, neither the merge confirmation nor the Drive screen may appear.
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        assertEquals(null, shadowOf(settings).getNextStartedActivity());
    }

    @Test
    public void mergeAddsOnlyNewRowsAndKeepsVacationLink() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsPremium", true).commit();
        // v1 exists in both databases. In the other file, the absence on 2024-03-11 refers to
        // vacation id 1 with is_vacation true.
        long v1 = TestSupport.at(2024, 3, 10, 0, 0), v1End = TestSupport.at(2024, 3, 14, 0, 0);
        SQLiteDatabase db = TestSupport.db(app);
        db.insert(T + "_Setting", null, TestSupport.period(TestSupport.at(2024, 1, 1, 0, 0), TestSupport.at(2200, 1, 1, 0, 0), "7:00", "8:00", "14:00", "15:00", 0));
        db.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 4, 7, 40), TestSupport.at(2024, 3, 4, 15, 0)));
        db.insert(T + "_Vacations", null, vacation(v1, v1End));
        // The matching attendance, vacation and absence rows in both files must not be duplicated.
        // Each table ends with 2 rows: one existing row plus one new one.
        db.insert(T + "_DaysAbsence", null, absence(TestSupport.at(2024, 3, 5, 0, 0), 0, false));
        db.close();
        SQLiteDatabase other = otherDatabase();
        other.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 4, 7, 40), TestSupport.at(2024, 3, 4, 15, 0)));
        other.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 6, 7, 50), TestSupport.at(2024, 3, 6, 15, 0)));
        other.insert(T + "_Vacations", null, vacation(v1, v1End));
        other.insert(T + "_Vacations", null, vacation(TestSupport.at(2024, 4, 1, 0, 0), TestSupport.at(2024, 4, 2, 0, 0)));
        other.insert(T + "_DaysAbsence", null, absence(TestSupport.at(2024, 3, 5, 0, 0), 0, false));
        other.insert(T + "_DaysAbsence", null, absence(TestSupport.at(2024, 3, 11, 0, 0), 1, true));
        other.insert(T + "_Excuses", null, excuse(TestSupport.at(2024, 3, 6, 10, 0), TestSupport.at(2024, 3, 6, 11, 0), 2));
        other.close();
        // An empty database with none of the user's tables, placed in the same folder so it
        // appears in the pick list.
        SQLiteDatabase.openOrCreateDatabase(new File(sd, "AttendanceKeeper/stranger.db"), null).close();

        SettingsActivity settings = settings().get();
        tap(settings, "local_merge");
        ok();
        pickFile("other.db");
        // Confirming the merge starts MergeDB with this intent. The activity finishes when the
        // merge is done.
        Intent intent = shadowOf(settings).getNextStartedActivity();
        waitForFinish(Robolectric.buildActivity(MergeDB.class, intent).setup().get());
        assertEquals(app.getString(R.string.s_merge), ShadowToast.getTextOfLatestToast());
        File live = app.getDatabasePath("AttendanceManger.db");
        assertEquals(2, count(live, T + "_DaysAttend"));
        assertEquals(2, count(live, T + "_Vacations"));
        assertEquals(2, count(live, T + "_DaysAbsence"));
        assertEquals(1, count(live, T + "_Excuses"));
        db = TestSupport.db(app);
        // The merged absence on 2024-03-11 must keep is_vacation 1.
        assertEquals(1, android.database.DatabaseUtils.longForQuery(db,
                "SELECT is_vacation FROM " + T + "_DaysAbsence WHERE date = ?", new String[]{"" + TestSupport.at(2024, 3, 11, 0, 0)}));
        db.close();

        // a file without the user's tables
        tap(settings, "local_merge");
        ok();
        pickFile("stranger.db");
        assertEquals(app.getString(R.string.merge_db_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void backupAgentBacksUpTheSettingsFile() {
        String agentName = app.getApplicationInfo().backupAgentName;
        assertEquals(AttendBackupAgentHelper.class.getName(), agentName);
        AttendBackupAgentHelper agent = Robolectric.buildBackupAgent(AttendBackupAgentHelper.class).create().get();
        // Reads private fields of the framework's backup helpers by reflection. The test passes if
        // one backed-up preferences file holds the signed-in user name.
        java.util.Map<String, Object> helpers = ReflectionHelpers.getField(agent.getDispatcher(), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get(AttendBackupAgentHelper.MY_PREFS_BACKUP_KEY), "mPrefGroups");
        boolean settings = false;
        for (String name : files) {
            settings |= app.getSharedPreferences(name, 0).getString("username", "").equals(USER);
        }
        assertTrue(settings);
    }

    @Test
    public void driveBackupMakesFolderUpdatesFileAndRestores() throws Exception {
        int port;
        // Binding port 0 and closing it again finds a free port for DriveServer to bind.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        DriveServer drive = DriveServer.start(port);
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            // drive_root_url sends the app's Drive requests to the local server.
            prefs.edit().putBoolean("mIsPremium", true).putString("drive_root_url", "http://127.0.0.1:" + port + "/").commit();
            shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
            SQLiteDatabase db = TestSupport.db(app);
            db.insert(T + "_DaysAttend", null, day(TestSupport.today(7, 40), TestSupport.today(15, 10)));
            db.close();
            SettingsActivity settings = settings().get();

            drive(settings, R.string.title_google_backup);
            assertEquals(app.getString(R.string.s_backup), ShadowToast.getTextOfLatestToast());
            db = TestSupport.db(app);
            db.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 4, 7, 40), TestSupport.at(2024, 3, 4, 15, 0)));
            db.close();
            drive(settings, R.string.title_google_backup);
            // After two backups there must be exactly one folder and one file, so the second run
            // updated the file instead of adding another. Joining both counts into one string
            // shows both numbers if the assertion fails.
            assertEquals("1 1", driveCount(port, "mimeType='application/vnd.google-apps.folder' and title='AttendanceManger' and 'root' in parents")
                    + " " + driveCount(port, "title='AttendanceManger.db'"));

            db = TestSupport.db(app);
            db.delete(T + "_DaysAttend", null, null);
            db.close();
            prefs.edit().putLong("attend", TestSupport.today(0, 0)).putLong("leave", TestSupport.today(0, 0)).commit();
            // The restore must bring back both uploaded rows and refill attend from today's 7:40
            // row.
            drive(settings, R.string.title_google_restore);
            assertEquals(app.getString(R.string.s_restore), ShadowToast.getTextOfLatestToast());
            assertEquals(2, count(app.getDatabasePath("AttendanceManger.db"), T + "_DaysAttend"));
            assertEquals(TestSupport.today(7, 40), prefs.getLong("attend", 0));
        } finally {
            drive.stop();
        }
    }

    @Test
    public void restoresFillUnsetTimesAlsoWhereEpochIsNotMidnight() throws Exception {
        java.util.TimeZone zone = java.util.TimeZone.getDefault();
        java.util.TimeZone.setDefault(java.util.TimeZone.getTimeZone("GMT+03:00")); // epoch 0 is 3:00 here
        DriveServer drive = premiumDrive();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
            SQLiteDatabase db = TestSupport.db(app);
            db.insert(T + "_DaysAttend", null, day(TestSupport.today(7, 40), TestSupport.today(15, 10)));
            db.close();
            SettingsActivity settings = settings().get();
            tap(settings, "local_backup");
            ok();
            runService();
            // The local backup makes the copy for the local restore below, and the Drive backup
            // uploads the database for the Drive restore.
            drive(settings, R.string.title_google_backup);

            // times never stored, as on a device where nobody signed in before
            prefs.edit().remove("attend").remove("leave").commit();
            tap(settings, "local_restore");
            ok();
            shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
            runService();
            assertEquals(TestSupport.today(7, 40) + " " + TestSupport.today(15, 10), prefs.getLong("attend", 0) + " " + prefs.getLong("leave", 0));

            prefs.edit().remove("attend").remove("leave").commit();
            drive(settings, R.string.title_google_restore);
            assertEquals(TestSupport.today(7, 40) + " " + TestSupport.today(15, 10), prefs.getLong("attend", 0) + " " + prefs.getLong("leave", 0));
        } finally {
            drive.stop();
            java.util.TimeZone.setDefault(zone);
        }
    }

    @Test
    public void mergeWithoutSettingRowsKeepsTimesAndLinksExcusesToLocalDays() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsPremium", true).commit();
        SQLiteDatabase db = TestSupport.db(app);
        db.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 4, 7, 40), TestSupport.at(2024, 3, 4, 15, 0)));
        db.insert(T + "_DaysAttend", null, day(TestSupport.at(2024, 3, 5, 7, 40), TestSupport.at(2024, 3, 5, 15, 0)));
        db.close();
        SQLiteDatabase other = otherDatabase();
        ContentValues late = day(TestSupport.at(2024, 3, 6, 8, 50), TestSupport.at(2024, 3, 6, 15, 0));
        late.put("late_time", 20);
        // otherId is the row's id in the other file, and the excuse refers to it.
        long otherId = other.insert(T + "_DaysAttend", null, late);
        other.insert(T + "_Excuses", null, excuse(TestSupport.at(2024, 3, 6, 10, 0), TestSupport.at(2024, 3, 6, 11, 0), otherId));
        other.close();

        SettingsActivity settings = settings().get();
        tap(settings, "local_merge");
        ok();
        pickFile("other.db");
        waitForFinish(Robolectric.buildActivity(MergeDB.class, shadowOf(settings).getNextStartedActivity()).setup().get());
        db = TestSupport.db(app);
        long merged = android.database.DatabaseUtils.longForQuery(db, "SELECT _id FROM " + T + "_DaysAttend WHERE late_time = 20", null);
        // The two local rows take ids 1 and 2, so the merged row gets 3. The excuse's day_id must
        // be changed to match it.
        assertEquals(3, merged);
        assertEquals(merged, android.database.DatabaseUtils.longForQuery(db, "SELECT day_id FROM " + T + "_Excuses", null));
        db.close();
    }

    @Test
    public void mergeOfAFileThatIsNoDatabaseShowsTheError() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsPremium", true).commit();
        File keeper = new File(sd, "AttendanceKeeper");
        keeper.mkdirs();
        // Plain text with no SQLite header, so opening it as a database fails.
        Files.write(new File(keeper, "notes.db").toPath(), "not a database\n".repeat(200).getBytes("UTF-8"));
        SettingsActivity settings = settings().get();
        tap(settings, "local_merge");
        ok();
        pickFile("notes.db");
        assertEquals(app.getString(R.string.merge_db_error), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    @Test
    public void driveJobEndClosesTheScreenRecreatedMeanwhile() throws Exception {
        // The OS accepts the connection into the backlog, but nothing reads from it, so the job's
        // request hangs until the socket is closed.
        ServerSocket silent = new ServerSocket(0); // takes the job's request and answers nothing
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsPremium", true)
                .putString("drive_root_url", "http://127.0.0.1:" + silent.getLocalPort() + "/").commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        SettingsActivity settings = settings().get();
        tap(settings, settings.getString(R.string.title_google_backup));
        ActivityController<GoogleDriveBackup> backup = Robolectric.buildActivity(GoogleDriveBackup.class,
                shadowOf(settings).getNextStartedActivity()).setup();
        Intent chooser = shadowOf(backup.get()).getNextStartedActivityForResult().intent;
        // Returns the chosen account to the activity, as the system's account chooser would.
        shadowOf(backup.get()).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        // Recreating the activity gives a new instance while the request is still hanging. The end
        // of the job must close the dialog and finish this new instance.
        backup.recreate(); // e.g. turned while the job runs
        // Closing the socket fails the hanging request, which should end in the backup error
        // toast.
        silent.close();
        waitForFinish(backup.get());
        assertEquals(false, org.robolectric.shadows.ShadowDialog.getLatestDialog().isShowing());
        assertEquals(app.getString(R.string.e_backup), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void driveBackupWithoutACopyToUploadShowsTheError() throws Exception {
        DriveServer drive = premiumDrive();
        try {
            // A file where the copy's folder should go keeps that folder from being made, so there
            // is nothing to upload.
            File toDrive = new File(sd, "AttendanceKeeper/ToDRIVE"); // a file where the copy's folder goes
            toDrive.getParentFile().mkdirs();
            Files.write(toDrive.toPath(), new byte[0]);
            drive(settings().get(), R.string.title_google_backup);
            assertEquals(app.getString(R.string.e_backup), ShadowToast.getTextOfLatestToast());
        } finally {
            drive.stop();
        }
    }

    /** Starts the Drive stand-in and makes the user premium with an account on the device. */
    DriveServer premiumDrive() throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("mIsPremium", true)
                .putString("drive_root_url", "http://127.0.0.1:" + port + "/").commit();
        shadowOf(AccountManager.get(app)).addAccount(new Account(ACCOUNT, "com.google"));
        // prefs and the account are set first, so the server is the last step and is returned for
        // the caller to stop.
        return DriveServer.start(port);
    }

    /** Opens Settings from the drawer, as the user does. */
    ActivityController<SettingsActivity> settings() {
        // Picks Settings in the drawer and builds SettingsActivity from the intent the drawer
        // started. setup runs the full lifecycle.
        AttendanceDrawer drawer = TestSupport.startDrawer();
        TestSupport.pick(drawer, TestSupport.SETTINGS);
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup();
    }

    /** Taps the preference with this key or title in the settings list. */
    static void tap(PreferenceActivity activity, String keyOrTitle) {
        // Items that are not Preferences, such as headers, are skipped. A match on key or title is
        // clicked, and the looper is idled so work posted by the click runs. If nothing matches,
        // AssertionError is thrown, so a renamed key or title fails loudly.
        ListView list = activity.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && (keyOrTitle.equals(((Preference) item).getKey())
                    || keyOrTitle.equals(String.valueOf(((Preference) item).getTitle())))) {
                list.performItemClick(null, i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no preference " + keyOrTitle);
    }

    static void ok() {
        // Clicks the positive button of the most recent AlertDialog. If no dialog was ever shown,
        // this throws NullPointerException.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the next started ExportImportDB as the system would. */
    void runService() {
        Intent intent;
        // Skips other started services. If no ExportImportDB start is queued, intent becomes null
        // and the loop condition throws.
        do {
            intent = shadowOf(app).getNextStartedService();
        } while (!intent.getComponent().getClassName().equals(ExportImportDB.class.getName()));
        // Calls onStartCommand with flags 0 and start id 1. Idling afterwards runs whatever the
        // service posted, such as its toast.
        Robolectric.buildService(ExportImportDB.class, intent).create().startCommand(0, 1);
        ShadowLooper.idleMainLooper();
    }

    static ContentValues day(long in, long out) {
        ContentValues v = new ContentValues();
        v.put("in_time", in);
        v.put("out_time", out);
        // The expected leave equals the actual leave, and both late fields are 0, so the row
        // counts as neither late nor early.
        v.put("expect_time", out);
        v.put("late_time", 0);
        v.put("early_late_time", 0);
        return v;
    }

    /** Taps a Drive preference, picks the account in the chooser and waits for the job's end. */
    static void drive(SettingsActivity settings, int title) throws InterruptedException {
        tap(settings, settings.getString(title));
        Intent intent = shadowOf(settings).getNextStartedActivity();
        GoogleDriveBackup backup = Robolectric.buildActivity(GoogleDriveBackup.class, intent).setup().get();
        Intent chooser = shadowOf(backup).getNextStartedActivityForResult().intent;
        shadowOf(backup).receiveResult(chooser, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ACCOUNT));
        waitForFinish(backup);
    }

    static void waitForFinish(Activity activity) throws InterruptedException {
        // Polls every 20 ms for up to 20 seconds, idling the main looper each round so results
        // posted from worker threads are handled. The final assertion fails if the activity is
        // still open.
        for (long end = System.currentTimeMillis() + 20000; !activity.isFinishing() && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
    }

    /** Number of files the Drive stand-in lists for the query. */
    static int driveCount(int port, String q) throws Exception {
        HttpURLConnection http = (HttpURLConnection) new URL("http://127.0.0.1:" + port
                + "/drive/v2/files?q=" + URLEncoder.encode(q, "UTF-8")).openConnection();
        http.setRequestProperty("Authorization", "Bearer standin." + ACCOUNT);
        try (InputStream in = http.getInputStream()) {
            // Counts occurrences of "drive#file" in the JSON reply. split with limit -1 keeps
            // trailing empty parts, so n occurrences give n + 1 parts; two files give 3 parts,
            // which returns 2.
            return new String(in.readAllBytes(), "UTF-8").split("\"drive#file\"", -1).length - 1;
        }
    }

    /** Picks a file in the merge list by name. */
    static void pickFile(String name) {
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        // Matches the displayed file name exactly. If it is missing, AssertionError is thrown.
        CharSequence[] items = list.getItems();
        for (int i = 0; i < items.length; i++) {
            if (items[i].toString().equals(name)) {
                list.clickOnItem(i);
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        throw new AssertionError("no file " + name);
    }

    static ContentValues vacation(long start, long end) {
        ContentValues v = new ContentValues();
        v.put("type", "0");
        v.put("start_date", start);
        v.put("end_date", end);
        // days_total is always 3, whatever dates are passed.
        v.put("days_total", 3);
        return v;
    }

    static ContentValues excuse(long start, long back, long dayId) {
        ContentValues v = new ContentValues();
        v.put("type", "0");
        v.put("start_time", start);
        v.put("back_time", back);
        v.put("day_id", dayId);
        v.put("excuse_time", 60);
        return v;
    }

    /** Another backup file, AttendanceKeeper/other.db, with the user's tables. */
    SQLiteDatabase otherDatabase() {
        File keeper = new File(sd, "AttendanceKeeper");
        keeper.mkdirs();
        SQLiteDatabase other = SQLiteDatabase.openOrCreateDatabase(new File(keeper, "other.db"), null);
        // Setting user_name and company_code before onCreate makes the tables in the other file
        // carry the aliM0 prefix.
        AttendanceMangerDbHelper helper = new AttendanceMangerDbHelper(app);
        helper.user_name = USER;
        helper.company_code = CODE;
        helper.onCreate(other);
        return other;
    }

    static ContentValues absence(long date, int vacationId, boolean isVacation) {
        ContentValues v = new ContentValues();
        v.put("date", date);
        v.put("vacation_id", vacationId);
        // The boolean is stored as 1 or 0.
        v.put("is_vacation", isVacation);
        return v;
    }

    static int count(File file, String table) {
        // Opened read-only so counting never changes the file. The finally block closes it even if
        // the table is missing and the query throws.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return (int) android.database.DatabaseUtils.queryNumEntries(db, table);
        } finally {
            db.close();
        }
    }
}
