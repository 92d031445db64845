/*
 * Shows the home screen of an attendance tracker: a countdown ring for today's working hours and
 * three summary circles for arrival, leave and minutes late. On creation it reads the stored login
 * from default SharedPreferences. With no login it opens the login dialog. In automatic mode it
 * may fetch today's times from a server through URLConnectionReaderV4 on a worker thread. In
 * manual mode it uses times the user typed in. The attend, exp_leave and leave values live in
 * preferences as epoch millis, and a value whose local hour is 0 means "not recorded".
 * calculate_time redraws the screen once a second through handler and runnable, and results from
 * the worker thread return to the UI thread via mainView.post.
 */
package com.torvoria.attendancemanager;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Formatter;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MainActivity extends Fragment  {

    /**
     * Filled in loginDialog and read again by loadingDialog when no user is stored, so a fresh
     * login must show the login dialog before loadingDialog runs.
     */
    private Spinner companies_spinner;
    /**
     * The inflated home layout; every view lookup and every post back to the UI thread goes
     * through it.
     */
    private View mainView;
    private FragmentActivity fragmentActivity;

    private ActionBar actionBar;

    /**
     * Assigned only inside calculate_time, which is why resetMainView checks it for null before
     * using it.
     */
    private HoloCircularProgressBar mHoloCircularProgressBar;
    /**
     * Shown by loadingDialog and dismissed by its worker thread; onDestroy nulls it so the thread
     * skips the dismiss once the fragment is gone.
     */
    private ProgressDialog progressDialog;
    /**
     * Counts how many times the login dialog has been shown since the last reset. A value above 1
     * makes the error text visible, and both logout and a successful fetch set it back to 0.
     */
    private int login_rec = 0;
    /**
     * Keeps a copy of the page text from the last fetch.
     */
    private String site_html = "";

    /**
     * Holds the name typed in the login dialog. It reaches preferences only after a successful
     * login, and until then the stored "username" stays at its "U" default.
     */
    public String user_name = "";
    private String password = "";
    private String company_name = "";
    private String company_code = "";

    /**
     * Replaced on every fetch in loadingDialog. The code reads site_txt right after constructing
     * it, so the page text has to be ready when the constructor returns.
     */
    private URLConnectionReaderV4 URLConn = new URLConnectionReaderV4();
    /**
     * A resource string array for the chosen company. Indices 0 to 10 are copied into preferences
     * under keys such as domain, site_url, tag names, enter, exit and back.
     */
    private String[] company_settings = null;
    /**
     * Set to true when there is no network or the response matches one of the unreachable markers;
     * loginDialog then shows the no-connection text instead of the bad-credentials text.
     */
    private boolean is_out_of_domain = false;

    /**
     * The defaults "U" and "NO" are the markers for "no login stored" throughout this class. The
     * method picks one of three start paths from the stored login and the manual flag, then
     * returns mainView.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle bundle) {
        super.onCreate(bundle);

        fragmentActivity = (FragmentActivity) super.getActivity();
        setHasOptionsMenu(true);
        mainView = inflater.inflate(R.layout.activity_home, container, false);

        // Passing false only fills preference keys that have never been set, so values the user
        // changed survive a restart.
        PreferenceManager.setDefaultValues(fragmentActivity, R.xml.pref_main_settings, false);
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        String user_name = sharedPref.getString("username", "U");
        String company_code = sharedPref.getString("company_code", "NO");
        boolean manual = sharedPref.getBoolean("manual", false);

         // A missing name or company code sends the user through logout, which wipes the stored
         // login and opens the login dialog.
         if(user_name.equals("U") || company_code.equals("NO"))
             {
                 onDestroy();
                 logout();
             }
          else  if(manual == false){
                     isAllTablesAvailable(user_name, company_code);
                    rammingTime();
                    } else  {
                    // Manual mode never touches the network and draws straight from the stored
                    // times.
                    isAllTablesAvailable(user_name, company_code);
                    calculate_time();
                }

        // Runs each time the view is built. Because the PendingIntent is rebuilt with
        // FLAG_UPDATE_CURRENT and the same request code, AlarmManager replaces the earlier alarm
        // rather than adding a second one.
        schedule();

        actionBar = fragmentActivity.getActionBar();
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

        return mainView;
    }

    /**
     * Removing the pending runnable ends the once-a-second redraw chain that calculate_time keeps
     * posting.
     */
    @Override
    public void onDestroy(){
        super.onDestroy();
        progressDialog = null;
        if(handler != null)
            handler.removeCallbacks(runnable);
    }

    /**
     * Hides menu items that belong to other screens. In automatic mode add_times is the time-entry
     * item; in manual mode add_vacation is. Its title reads "add attend" until an attendance hour
     * is stored and "add leave" after that. For example, attend stored at 08:05 gives hour 8, so
     * the title becomes the leave one.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        menu.findItem(R.id.current_month).setVisible(false);
        menu.findItem(R.id.done_vacation).setVisible(false);
        menu.findItem(R.id.add_day).setVisible(false);
        menu.findItem(R.id.reload2).setVisible(false);
        menu.findItem(R.id.add_excuse).setVisible(false);

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        boolean manual = sharedPref.getBoolean("manual", false);
        // Unset reads as local midnight (of 1 January 1970), which the hour checks take as none.
        Long attend_time = sharedPref.getLong("attend", -TimeZone.getDefault().getOffset(0));
        Calendar attend_entry = Calendar.getInstance();
        attend_entry.setTimeInMillis(attend_time);


        // Automatic mode hides the vacation item and keeps reload. Manual mode hides reload and
        // add_times, because there is no server to ask.
        if(!manual) {
            menu.findItem(R.id.add_vacation).setVisible(false);
           if(attend_entry.get(Calendar.HOUR_OF_DAY) == 0)
                menu.findItem(R.id.add_times).setTitle(R.string.add_attend);
           else
                menu.findItem(R.id.add_times).setTitle(R.string.add_leave);
        }else{
            menu.findItem(R.id.reload).setVisible(false);
            menu.findItem(R.id.add_times).setVisible(false);
            if(attend_entry.get(Calendar.HOUR_OF_DAY) == 0)
                menu.findItem(R.id.add_vacation).setTitle(R.string.add_attend);
            else
                menu.findItem(R.id.add_vacation).setTitle(R.string.add_leave);
        }

        // Clears any action bar tabs left behind by another screen that shares this activity.
        fragmentActivity.getActionBar().removeAllTabs();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // add_times and add_vacation both lead to addTime, because only one of them is visible in
        // each mode; reload starts a fresh server fetch.
        switch (id) {
            case R.id.action_settings:openSettings(); return true;
            case R.id.add_times:
                addTime();
                return true;
            case R.id.add_vacation:
                addTime();
                return true;
            case R.id.logout:
                logout();
                return true;
            case R.id.reload:
                loadingDialog();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    private void openSettings() {
        Intent i = new Intent(fragmentActivity, SettingsActivity.class);
        startActivity(i);
    }

    /**
     * Writes the "U", "P" and "NO" markers that the rest of the class reads as logged out. It also
     * clears today's stored times and the in-memory fields, stops the redraw loop and blanks the
     * screen before asking for a new login.
     */
    private void logout(){

        SharedPreferences sharedPref =
                PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString("username", "U");
        editor.putString("password", "P");
        editor.putString("company_code", "NO");
        editor.putString("company", "");

        // clearAllToday commits its own editor, so today's times are reset to midnight before this
        // editor's commit lands.
        clearAllToday();

        editor.putBoolean("logged_in", false);
        editor.commit();

        user_name = "";
        password = "";
        company_code = "";
        company_name = "";
        login_rec = 0;
        // Without this the pending runnable would keep calling calculate_time with the logged-out
        // state.
        handler.removeCallbacks(runnable);
        resetMainView();
        loginDialog();
    }

    /**
     * Each call raises login_rec, so the first showing hides the error line and later showings
     * reveal it. The error text depends on state: the manual-mode wording, no connection after an
     * out-of-domain result, or bad credentials otherwise.
     */
    private void loginDialog(){

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        final String user = prefs.getString("username", "U");
        final String pass = prefs.getString("password", "P");

        final SharedPreferences.Editor editor = prefs.edit();
        login_rec++;
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        LayoutInflater inflater = fragmentActivity.getLayoutInflater();

        final View layout = inflater.inflate(R.layout.login_dialog, null);
        companies_spinner = (Spinner) layout.findViewById(R.id.companies_spinner);
        final EditText mPasswordView = (EditText) layout.findViewById(R.id.password);
        // comps and comps_code below are parallel arrays indexed by the same spinner position as
        // this adapter.
        ArrayAdapter<CharSequence> companies_adapter = ArrayAdapter.createFromResource(fragmentActivity,
                R.array.companies, android.R.layout.simple_list_item_1);
        companies_spinner.setAdapter(companies_adapter);
        final TextView incorrect_login = (TextView) layout.findViewById(R.id.incorrect_login);
        if(prefs.getBoolean("manual", false))
            incorrect_login.setText(R.string.error_incorrect_login_m);
        else if(is_out_of_domain) {
            incorrect_login.setText(getString(R.string.no_connection));
        }
        else
            incorrect_login.setText(R.string.error_incorrect_login);
        if(login_rec > 1)
            incorrect_login.setVisibility(View.VISIBLE);
        else
            incorrect_login.setVisibility(View.GONE);

        final Resources resources = fragmentActivity.getResources();
        final String[] comps = resources.getStringArray(R.array.companies);
        final String[] comps_code = resources.getStringArray(R.array.companies_code);


        // Restores the company chosen last time, defaulting to position 1.
        companies_spinner.setSelection(prefs.getInt("selection", 1));

        companies_spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){

            // Only reacts while no user is stored. Position 0 switches to manual mode and hides
            // the password field, and position 1 switches to automatic mode. The manual flag is
            // committed at once because the Sign in button reads it back from preferences. Other
            // positions only update company_name and company_code.
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                if(user.equals("U")) {
                    int position = companies_spinner.getSelectedItemPosition();
                    company_name = comps[position];
                    company_code = comps_code[position];

                    switch (position) {
                        case 0://manual
                            // The error line is hidden when the user picks a different company
                            // than the stored selection, since the old error no longer applies.
                            if (prefs.getInt("selection", 1) != position)
                                incorrect_login.setVisibility(View.GONE);

                            editor.putBoolean("manual", true);
                            editor.putInt("selection", 0);
                            editor.commit();
                            Log.d("manual", prefs.getBoolean("manual", false) + "");
                            mPasswordView.setVisibility(View.INVISIBLE);
                            break;

                        case 1:
                            if (prefs.getInt("selection", 1) != position)
                                incorrect_login.setVisibility(View.GONE);

                            editor.putBoolean("manual", false);
                            editor.putInt("selection", 1);
                            editor.commit();
                            mPasswordView.setVisibility(View.VISIBLE);
                            break;
                    }
                }
            }

            public void onNothingSelected(AdapterView<?> parent) {
                mPasswordView.setVisibility(View.VISIBLE);
            }
        });

        builder.setTitle(R.string.title_activity_login);
        builder.setView(layout)
                .setCancelable(false)
                .setPositiveButton(R.string.action_sign_in_short, new DialogInterface.OnClickListener() {
                    // The manual path checks the name against the pattern, which needs a leading
                    // letter followed by letters or digits. For example "ali2" passes and "2ali"
                    // fails. A failure reopens this dialog, and because login_rec is now above 1
                    // the error shows. The automatic path only saves the password and hands off to
                    // loadingDialog.
                    public void onClick(DialogInterface dialog, int id) {

                            EditText username = (EditText) layout.findViewById(R.id.username);
                            EditText passwordView = (EditText) layout.findViewById(R.id.password);
                            user_name = username.getText().toString();

                                boolean manual = prefs.getBoolean("manual", false);
                                final SharedPreferences.Editor editor = prefs.edit();
                                if(manual){
                                    Pattern name = Pattern.compile("^[a-zA-Z][a-zA-Z0-9]*");
                                    Matcher matcher = name.matcher(user_name);

                                    if(matcher.matches()) {
                                        // isAllTablesAvailable also creates any missing tables, so
                                        // false here means this name is new and the intro slides
                                        // are shown.
                                        boolean isExist = isAllTablesAvailable(user_name, company_code);

                                        if(user.equals("U")) {
                                            editor.putString("username", user_name);
                                            editor.putString("company_code", company_code);
                                            editor.putString("company", company_name);
                                            editor.putBoolean("logged_in", true);
                                            editor.commit();

                                            if (!isExist) {
                                                Intent intent = new Intent(fragmentActivity, ScreenSlideActivity.class);
                                                startActivity(intent);
                                            }

                                            // The helper's user_name and company_code are set
                                            // before onCreate is called directly on the open
                                            // database, so the per-user tables are built for this
                                            // login.
                                            AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
                                            SQLiteDatabase db = mDbHelper.getWritableDatabase();
                                            mDbHelper.user_name = user_name;
                                            mDbHelper.company_code = company_code;
                                            mDbHelper.onCreate(db);

                                            // This either loads the newest settings row into
                                            // preferences or, when there is none, stores a default
                                            // row built from current preferences.
                                            ReadFromSettingDatabase(user_name, company_code);

                                            // Builds today's local midnight, the value that marks
                                            // a time as not recorded.
                                            Calendar cal = Calendar.getInstance();
                                            int year = cal.get(Calendar.YEAR);
                                            int month = cal.get(Calendar.MONTH);
                                            int day = cal.get(Calendar.DAY_OF_MONTH);

                                            cal.clear();
                                            cal.set(year, month, day, 0, 0, 0);

                                            long[] time = ReadFromDatabase(user_name, company_code);
                                            // ReadFromDatabase leaves its {1,1,1,1} start values
                                            // when no row matches today, so 1 in the first slot
                                            // means no record. In that case all three times are
                                            // reset to midnight.
                                            if(time[0] == 1) {
                                                editor.putLong("attend", cal.getTimeInMillis());
                                                editor.putLong("exp_leave", cal.getTimeInMillis());
                                                editor.putLong("leave", cal.getTimeInMillis());
                                                editor.putInt("late", 0);
                                            }else{
                                                // Otherwise the times and late count come from
                                                // today's latest attendance row.
                                                editor.putLong("attend", time[0]);
                                                editor.putLong("exp_leave", time[1]);
                                                editor.putLong("leave", time[2]);
                                                editor.putInt("late", (int)time[3]);
                                            }
                                            editor.commit();

                                            // The checker service is started with the "Activity"
                                            // extra after the stored times change.
                                            Intent alarm = new Intent(fragmentActivity, AttendanceCheckerIntentService.class);
                                            alarm.putExtra("Activity", true);
                                            fragmentActivity.startService(alarm);

                                            // Rebuilding the menu lets onCreateOptionsMenu switch
                                            // the title between attend and leave.
                                            fragmentActivity.invalidateOptionsMenu();
                                            calculate_time();

                                            db.close();
                                        }
                                    }else {
                                        loginDialog();
                                    }
                                }else {
                                    password = passwordView.getText().toString();
                                    loadingDialog();
                                }
                    }
                })
                .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                    // Cancelling closes the whole activity, so the home screen cannot be used
                    // without a login.
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                        fragmentActivity.finish();
                    }
                });

        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    /**
     * Shows a progress dialog, then on a worker thread checks the network and builds a
     * URLConnectionReaderV4 with either the typed or the stored credentials. It posts one of three
     * outcomes to the UI thread: bad credentials, unreachable, or success, where success stores
     * the times. A brand-new login also persists the credentials and company settings on success.
     */
    public void loadingDialog(){
        progressDialog = ProgressDialog.show(fragmentActivity, "", getString(R.string.connecting) + " ...");
        is_out_of_domain = false;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        final String user = prefs.getString("username", "U");
        final String pass = prefs.getString("password", "P");

        // The company settings array is loaded only for spinner position 1; for other positions
        // company_settings keeps its earlier value, which starts as null.
        if(user.equals("U")) {
            int position = companies_spinner.getSelectedItemPosition();
            final Resources resources = fragmentActivity.getResources();
            if (position == 1) {
                company_settings = resources.getStringArray(R.array.KACST);
            }
        }

        Thread thread=new Thread(){

            public void run(){
                try {
                    if (isNetworkAvailable()) {

                        if(user.equals("U")) {
                            // fails early (and shows the retry dialog) when no company settings were loaded
                            String domain = company_settings[0];
                            String site_url = company_settings[1];
                            String site_url_all = company_settings[5];
                            URLConn = new URLConnectionReaderV4(fragmentActivity, user_name
                                    , password);
                        }
                        else {

                            Log.e("tag1", " test");
                            // The stored-credentials path, used for reloads and refetches once a
                            // login has been saved.
                            URLConn = new URLConnectionReaderV4(fragmentActivity, user
                                    , pass);
                            Log.e("tag2", " test");
                        }
                        Log.e("tag3", " test");
                        site_html = URLConn.site_txt;
                        Log.e("tag4", " test");
                        // The result is handled on the UI thread because it opens dialogs and
                        // changes views.
                        mainView.post(new Runnable(){
                            @Override
                            public void run() {

                                // A "401 - Unauthorized:" page means the credentials were refused.
                                // A new login returns to the login dialog, where login_rec now
                                // reveals the error; a stored login gets the retry dialog.
                                if (URLConn.site_txt.contains("401 - Unauthorized:")) {
                                    if(user.equals("U")) loginDialog();
                                    else  retryDialog();
                                }else if (URLConn.site_txt.contains("Unable to resolve host \"attendance.example\"") || URLConn.site_txt.equals("") || URLConn.site_txt.contains("Example Secure Services Gateway")) {
                                        // An empty page or one of the unreachable markers is
                                        // handled like no network, so the login dialog shows the
                                        // no-connection wording.
                                        is_out_of_domain = true;
                                    if(user.equals("U")) loginDialog();
                                    else  retryDialog();

                                } else {
                                    Calendar thisTime = Calendar.getInstance();
                                  SharedPreferences.Editor editor = prefs.edit();
                                    // Only a first login writes the credentials, the eleven
                                    // company setting entries and logged_in. It then creates the
                                    // per-user tables and loads the settings row.
                                    if (user.equals("U")) {
                                        editor.putString("username", user_name);
                                        editor.putString("password", password);
                                        editor.putString("company_code", company_code);
                                        editor.putString("company", company_name);
                                        editor.putString("domain", company_settings[0]);
                                        editor.putString("site_url", company_settings[1]);
                                        editor.putString("attendance_tage_name", company_settings[2]);
                                        editor.putString("expect_leave_tage_name", company_settings[3]);
                                        editor.putString("leave_tage_name", company_settings[4]);
                                        editor.putString("site_url_all", company_settings[5]);

                                        editor.putString("enter", company_settings[6]);
                                        editor.putString("exit", company_settings[7]);
                                        editor.putString("personal_perm", company_settings[8]);
                                        editor.putString("work_perm", company_settings[9]);
                                        editor.putString("back", company_settings[10]);

                                        editor.putBoolean("logged_in", true);
                                        editor.commit();

                                        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
                                        SQLiteDatabase db = mDbHelper.getWritableDatabase();
                                        mDbHelper.user_name = user_name;
                                        mDbHelper.company_code = company_code;
                                        mDbHelper.onCreate(db);
                                        db.close();

                                        ReadFromSettingDatabase(user_name, company_code);
                                    }

                                    SharedPreferences.Editor editor_time = prefs.edit();
                                    String inTage = prefs.getString("enter", "l");
                                    String outTage = prefs.getString("exit", "l");

                                    // The returned list is ordered attend, leave, expected leave,
                                    // which is why index 2 feeds exp_leave and index 1 feeds
                                    // leave.
                                    ArrayList<Calendar> times = URLConn.getTime(getActivity());
                                    Calendar attend_time = times.get(0);
                                    Calendar expect_leave_time = times.get(2);
                                    Calendar leave_time = times.get(1);

                                    Log.e("tag2", " test");

                                    editor_time.putLong("attend", attend_time.getTimeInMillis());
                                    editor_time.putLong("exp_leave", expect_leave_time.getTimeInMillis());
                                    editor_time.putLong("leave", leave_time.getTimeInMillis());
                                    // last_check records when the server was last read
                                    // successfully.
                                    editor_time.putLong("last_check", thisTime.getTimeInMillis());
                                    editor_time.commit();

                                    Intent alarm = new Intent(fragmentActivity, AttendanceCheckerIntentService.class);
                                    alarm.putExtra("Activity", true);
                                    fragmentActivity.startService(alarm);

                                    // A successful fetch resets the counter, so the next login
                                    // dialog opens without an error line.
                                    login_rec = 0;
                                    fragmentActivity.invalidateOptionsMenu();
                                    calculate_time();
                                }
                            }
                        });
                    } else {
                        mainView.post(new Runnable(){
                            @Override
                            public void run() {
                                // With no active network at all, the handling is the same as an
                                // unreachable server.
                                is_out_of_domain = true;
                                if(user.equals("U")) loginDialog();
                                else  retryDialog();
                            }
                        });
                    }
                    }catch (Exception e) {
                    // Any exception in the thread, including a null company_settings, ends in the
                    // retry dialog.
                    mainView.post(new Runnable(){
                        @Override
                        public void run() {
                            retryDialog();
                        }
                    });
                }
                // This runs on the worker thread as soon as the result is posted, often before the
                // posted code runs.
                if(progressDialog != null)
                    progressDialog.dismiss();
            }
        };
            thread.start();
    }


    /**
     * Draws the countdown and ring from the stored times and then queues itself again through
     * handler. times[0] is the span from attend to expected leave and times[1] is the time left
     * until expected leave, and point is the share still left in percent. For example, with attend
     * 07:30, expected leave 14:30 and now 12:00, the 7 h span leaves 2.5 h, point is about 35.7
     * and the ring shows 0.643.
     */
    private void calculate_time(){
        long systime = System.currentTimeMillis();
        // Slots 2 and 3 are used only on the no-attendance path, for the time until the attendance
        // window starts and ends.
        long[] times = {1, 1, 1, 1};
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

        Long attend_time = prefs.getLong("attend", 0);
        Long leave_exp_time = prefs.getLong("exp_leave", 0);
        Long leave_time = prefs.getLong("leave", 0);

        Calendar attend_entry = Calendar.getInstance();
        attend_entry.setTimeInMillis(attend_time);
        Calendar leave_entry = Calendar.getInstance();
        leave_entry.setTimeInMillis(leave_time);
        Calendar leave_exp = Calendar.getInstance();
        leave_exp.setTimeInMillis(leave_exp_time);


        times[0] = (leave_exp_time - attend_time);
        times[1] = (leave_exp_time - systime );

        float point = (float)(times[1]/(double)times[0]) * 100 ;

        mHoloCircularProgressBar = (HoloCircularProgressBar) mainView.findViewById(R.id.holoCircularProgressBar1);
        mHoloCircularProgressBar.setMarkerProgress(0f);

        TextView hour_text = (TextView)mainView.findViewById(R.id.hour_text);
        TextView minute_text = (TextView)mainView.findViewById(R.id.minute_text);
        TextView second_text = (TextView)mainView.findViewById(R.id.second_text);
        TextView date_text = (TextView)mainView.findViewById(R.id.date);
        TextView end_time = (TextView)mainView.findViewById(R.id.end_time);

        Calendar cal =Calendar.getInstance();
        date_text.setText((new SimpleDateFormat("EEE d MMMM").format(cal.getTime())));

        String[] format = printTimer(times[1]);
        hour_text.setText(format[0]);
        minute_text.setText(format[1]);
        second_text.setText(format[2]);

        // Window times are "H:mm" strings split on the colon; the defaults apply until the
        // settings row has been copied into preferences.
        String start_att_time = prefs.getString("attendance_start_time", "7:30");
        String end_att_time = prefs.getString("attendance_end_time", "8:30");
        String end_leave_time = prefs.getString("leave_end_time", "15:45");

        int leave_hour = Integer.parseInt(end_leave_time.split(":")[0]);
        int leave_min = Integer.parseInt(end_leave_time.split(":")[1]);
        // Today at the leave-end hour and minute, with seconds left at the current value.
        Calendar leave_max_time = Calendar.getInstance();
        leave_max_time.set(Calendar.HOUR_OF_DAY, leave_hour);
        leave_max_time.set(Calendar.MINUTE, leave_min);

        int day_week = cal.get(Calendar.DAY_OF_WEEK);

            // Since && binds tighter than ||, the timer is shown on a working day that is not a
            // vacation, or on any day with a recorded attendance, such as a weekend shift.
            if (isaWorkDay(day_week) && !isaVacationDay() || attend_entry.get(Calendar.HOUR_OF_DAY) != 0) {

                // The test is no attendance, past leave_end_time, and a working day.
                if (attend_entry.get(Calendar.HOUR_OF_DAY) == 0 && cal.getTimeInMillis() > leave_max_time.getTimeInMillis()
                        && isaWorkDay(day_week)) {
                    // the working day ended without any attendance
                    format = printTimer(0);
                    end_time.setVisibility(View.VISIBLE);
                    end_time.setText(R.string.time_done_abs);
                    hour_text.setText(format[0]);
                    minute_text.setText(format[1]);
                    second_text.setText(format[2]);
                    mHoloCircularProgressBar.setProgress(0f);
                    mHoloCircularProgressBar.setProgressColor(Color.RED);
                } else if (attend_entry.get(Calendar.HOUR_OF_DAY) != 0 && leave_exp.get(Calendar.HOUR_OF_DAY) != 0) {

                    // Until leave is recorded the ring fills as time passes. Once times[1] goes
                    // negative, printTimer's absolute value turns the display into overtime and
                    // the ring goes full red.
                    if (leave_entry.get(Calendar.HOUR_OF_DAY) == 0) {
                        if (times[1] > 0) {
                            end_time.setVisibility(View.GONE);
                            mHoloCircularProgressBar.setProgress((100f - point) / 100f);
                            mHoloCircularProgressBar.setProgressColor(fragmentActivity.getResources().getColor(R.color.ics_color));
                        } else {
                            end_time.setVisibility(View.VISIBLE);
                            end_time.setText(R.string.end_time);
                            mHoloCircularProgressBar.setProgress(1f);
                            mHoloCircularProgressBar.setProgressColor(Color.RED);
                        }
                    } else {
                        end_time.setVisibility(View.GONE);
                        // A negative gap means leave was recorded before expected leave. Before
                        // leave_end_time the ring stays red and partial; after it the ring shows
                        // full red with zeros. Leaving on time or later shows a full ring in the
                        // normal color.
                        int leave_diff = (int) (leave_time - leave_exp_time);
                        if (leave_diff < 0 && cal.getTimeInMillis() <= leave_max_time.getTimeInMillis()) {
                            mHoloCircularProgressBar.setProgress((100f - point) / 100f);
                            mHoloCircularProgressBar.setProgressColor(Color.RED);
                        } else if (leave_diff < 0 && cal.getTimeInMillis() > leave_max_time.getTimeInMillis()) {
                            format = printTimer(0);
                            end_time.setVisibility(View.VISIBLE);
                            end_time.setText(R.string.time_done);
                            hour_text.setText(format[0]);
                            minute_text.setText(format[1]);
                            second_text.setText(format[2]);
                            mHoloCircularProgressBar.setProgress(1f);
                            mHoloCircularProgressBar.setProgressColor(Color.RED);
                        } else {
                            format = printTimer(0);
                            end_time.setVisibility(View.VISIBLE);
                            end_time.setText(R.string.time_done);
                            hour_text.setText(format[0]);
                            minute_text.setText(format[1]);
                            second_text.setText(format[2]);
                            mHoloCircularProgressBar.setProgress(1f);
                            mHoloCircularProgressBar.setProgressColor(fragmentActivity.getResources().getColor(R.color.ics_color));
                        }
                    }
                } else {
                    // No attendance yet on a working day: count down to the window start, then
                    // through the window. For example, with a 7:30–8:30 window at 8:00, times[3]
                    // is 30 min, max_time is 60 min, end_point is 50 and progress is 0.5.
                    end_time.setVisibility(View.VISIBLE);

                    Calendar start_time =Calendar.getInstance();
                    start_time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(start_att_time.split(":")[0]));
                    start_time.set(Calendar.MINUTE, Integer.parseInt(start_att_time.split(":")[1]));
                    start_time.set(Calendar.SECOND, 0);
                    times[2] = start_time.getTime().getTime() - systime;

                    if(times[2] < 0) {

                        Calendar end_time_time = Calendar.getInstance();
                        end_time_time.set(Calendar.HOUR_OF_DAY, Integer.parseInt(end_att_time.split(":")[0]));
                        end_time_time.set(Calendar.MINUTE, Integer.parseInt(end_att_time.split(":")[1]));
                        end_time_time.set(Calendar.SECOND, 0);
                        times[3] = end_time_time.getTime().getTime() - systime;
                        int max_time = (int)(end_time_time.getTime().getTime() - start_time.getTime().getTime());

                        if(times[3] > 0) {
                            float end_point = (float) (times[3] / (double) max_time) * 100;
                            end_time.setText(R.string.start_end_time);
                            mHoloCircularProgressBar.setProgress((100f - end_point) / 100f);
                            mHoloCircularProgressBar.setProgressColor(fragmentActivity.getResources().getColor(R.color.ics_color));
                        }else {
                            end_time.setText(R.string.end_end_time);
                            mHoloCircularProgressBar.setProgress(1f);
                            mHoloCircularProgressBar.setProgressColor(Color.RED);
                        }
                        format = printTimer(times[3]);
                        hour_text.setText(format[0]);
                        minute_text.setText(format[1]);
                        second_text.setText(format[2]);

                    }
                    else{
                        end_time.setText(R.string.start_time);
                        format = printTimer(times[2]);
                        hour_text.setText(format[0]);
                        minute_text.setText(format[1]);
                        second_text.setText(format[2]);
                        mHoloCircularProgressBar.setProgress(0f);
                        mHoloCircularProgressBar.setProgressColor(fragmentActivity.getResources().getColor(R.color.ics_color));
                    }
                }
            } else {

                // Reached on a non-working or vacation day with no attendance; the label says
                // which of the two applies.
                format = printTimer(0);
                end_time.setVisibility(View.VISIBLE);
                if(!isaWorkDay(day_week))
                    end_time.setText(R.string.not_work_day);
                else
                    end_time.setText(R.string.vacation_day);
                hour_text.setText(format[0]);
                minute_text.setText(format[1]);
                second_text.setText(format[2]);
                mHoloCircularProgressBar.setProgress(0f);
                mHoloCircularProgressBar.setProgressColor(fragmentActivity.getResources().getColor(R.color.ics_color));
            }
                // Each call queues the next run one second later, and runnable calls back into
                // calculate_time, which makes the live clock.
                handler.postDelayed(runnable, 1000);
                write_time();
    }

    /**
     * Automatic mode refetches only when logged in and the stored attendance is from an earlier
     * day. For example, attend stored at yesterday 08:00 makes is_last_day false, so loadingDialog
     * runs. Otherwise it just redraws.
     */
    private void rammingTime(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        Calendar cal = Calendar.getInstance();
        Calendar attend = Calendar.getInstance();
        Long attend_time = prefs.getLong("attend", 0);
        boolean logged_in = prefs.getBoolean("logged_in", false);
        attend.setTimeInMillis(attend_time);
        boolean is_last_day = attend.get(Calendar.YEAR) == cal.get(Calendar.YEAR) && attend.get(Calendar.MONTH) == cal.get(Calendar.MONTH)
                 && attend.get(Calendar.DAY_OF_MONTH) == cal.get(Calendar.DAY_OF_MONTH);

        if(is_last_day || !logged_in)
            calculate_time();
        else
            loadingDialog();
    }

    /**
     * Created with the no-argument constructor, so it posts to the looper of the thread that
     * builds the fragment.
     */
    Handler handler = new Handler();
    /**
     * Re-reads the stored login on every tick. When isAllTablesAvailable had to create tables it
     * returns false and the redraw is skipped, and since only calculate_time re-posts this
     * runnable, the chain stops until calculate_time is called again.
     */
    Runnable runnable = new Runnable() {
        public void run() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
            String user_name = prefs.getString("username", "U");
            String  company_code = prefs.getString("company_code", "NO");

            if(isAllTablesAvailable(user_name, company_code))
            calculate_time();
        }
    };

    /**
     * Fills the arrival, leave and late circles from the stored times: blue for a normal value,
     * red for early leave or late minutes, and white with dashes for anything not recorded.
     */
    private void write_time(){
        RelativeLayout in = (RelativeLayout)mainView.findViewById(R.id.in_time_back);
        RelativeLayout out = (RelativeLayout)mainView.findViewById(R.id.out_time_back);
        RelativeLayout late = (RelativeLayout)mainView.findViewById(R.id.late_time_back);

        TextView in_time = (TextView)mainView.findViewById(R.id.in_time);
        TextView out_time = (TextView)mainView.findViewById(R.id.out_time);
        TextView late_time = (TextView)mainView.findViewById(R.id.late_time);

        TextView ex_out_time = (TextView)mainView.findViewById(R.id.ex_out_time);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        Long attend_time = prefs.getLong("attend", 0);
        Long leave_exp_time = prefs.getLong("exp_leave", 0);
        Long leave_time = prefs.getLong("leave", 0);
        int late_int = prefs.getInt("late", 0);

        Calendar attend_entry = Calendar.getInstance();
        attend_entry.setTimeInMillis(attend_time);
        Calendar leave_entry = Calendar.getInstance();
        leave_entry.setTimeInMillis(leave_time);
        Calendar leave_exp = Calendar.getInstance();
        leave_exp.setTimeInMillis(leave_exp_time);
        Calendar cal = Calendar.getInstance();

        // The second operand ends by repeating the first test, so this branch runs exactly when
        // the stored attendance has a non-midnight hour.
        if(attend_entry.get(Calendar.HOUR_OF_DAY) != 0 && (isaWorkDay(cal.get(Calendar.DAY_OF_WEEK)) && !isaVacationDay() || attend_entry.get(Calendar.HOUR_OF_DAY) != 0)) {
            // This is a 12-hour pattern with no am/pm marker, so 14:05 shows as 2:05.
            SimpleDateFormat df = new SimpleDateFormat("h:mm");
            in.setBackgroundResource(R.drawable.circle_b);
            in_time.setText(df.format(attend_entry.getTime()));

            // Before leave is recorded the out circle shows the expected leave time under the
            // expected-leave label, or dashes when that is not known either.
            if (leave_entry.get(Calendar.HOUR_OF_DAY) == 0) {
                if (leave_exp.get(Calendar.HOUR_OF_DAY) == 0)
                    out_time.setText("--:--");
                else
                    out_time.setText(df.format(leave_exp.getTime()));

                out.setBackgroundResource(R.drawable.circle_w);
                ex_out_time.setText(R.string.ex_out_time);
            } else if (leave_exp.get(Calendar.HOUR_OF_DAY) == 0) {
                out_time.setText("--:--");
                out.setBackgroundResource(R.drawable.circle_w);
            } else {
                ex_out_time.setText(R.string.out_time);
                out_time.setText(df.format(leave_entry.getTime()));
                // A negative difference means leave came before the expected time, and the circle
                // turns red.
                int leave_diff = (int)(leave_time - leave_exp_time);
                if(leave_diff < 0)
                    out.setBackgroundResource(R.drawable.circle_r);
                else
                    out.setBackgroundResource(R.drawable.circle_b);
            }

            TextView late_m = (TextView)mainView.findViewById(R.id.late_m);
            // The late count is shown only once an expected leave exists, and it turns red when
            // above zero.
            if (leave_exp.get(Calendar.HOUR_OF_DAY) == 0) {
                late_time.setText("--");
                late.setBackgroundResource(R.drawable.circle_w);
                late_m.setVisibility(View.GONE);
            } else {
                if(late_int > 0)
                    late.setBackgroundResource(R.drawable.circle_r);
                else
                    late.setBackgroundResource(R.drawable.circle_w);

                late_time.setText(String.format(Locale.getDefault(), "%d", late_int));
                late_m.setVisibility(View.VISIBLE);
            }
        }else{
            in.setBackgroundResource(R.drawable.circle_w);
            out.setBackgroundResource(R.drawable.circle_w);
            late.setBackgroundResource(R.drawable.circle_w);
            in_time.setText("--:--");
            out_time.setText("--:--");
            late_time.setText("--");
        }

    }

    /**
     * Retry runs loadingDialog again. Cancel closes the activity only when nobody has logged in
     * yet; a logged-in user stays on the screen with the cached times.
     */
    public void retryDialog(){
        AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
        LayoutInflater inflater = fragmentActivity.getLayoutInflater();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        final boolean logged_in = prefs.getBoolean("logged_in", false);

        builder.setMessage(R.string.no_connection).setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        loadingDialog();
                    }
                })

                        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                            if(!logged_in)
                                fragmentActivity.finish();
                            }
                })

                .setCancelable(false);
        AlertDialog alertDialog = builder.create();
        alertDialog.show();

    }

    /**
     * Splits a duration into hour, minute and second strings without its sign, so negative spans
     * read as elapsed time. For example, -3,725,000 ms gives 3725 s and 62 min, which yields "1",
     * "02" and "05". Hours are taken modulo 60.
     */
    public String[] printTimer(long millis) {

        String[] format ={"", "", ""};
        int seconds = (int) (millis / 1000);
        seconds = Math.abs(seconds);
        int total_minutes = Math.abs(seconds / 60);

        int  minutes   = total_minutes % 60;


        int hours   = Math.abs((total_minutes / 60) % 60);


        format[0] = new Formatter().format("%d", (hours)).toString();

        format[1] = new Formatter().format("%02d", (minutes)).toString();

        format[2] = new Formatter().format("%02d", (seconds % 60)).toString();
        return format;
    }

    private void schedule() {

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        // The setting holds minutes as a string. For example, "30" becomes 1,800,000 ms.
        long frequency =  Integer.parseInt(prefs.getString("serves_check", "30")) * 60000;//60000 = a minute

        AlarmManager am = (AlarmManager) fragmentActivity.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(fragmentActivity, MyStartServiceReceiver.class);
        PendingIntent pi = PendingIntent.getBroadcast(fragmentActivity, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);

        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.SECOND, 120);
        // The first check runs about two minutes from now and then repeats inexactly. RTC does not
        // wake a sleeping device, so checks can be late.
        am.setInexactRepeating(AlarmManager.RTC,  cal.getTimeInMillis(), frequency, pi);

        //Auto_Backup
        boolean need_auto_backup = prefs.getBoolean("need_auto_backup", false);
        // The daily backup alarm is set only while today's backup time is still ahead, so a call
        // made after that time sets no backup alarm.
        if(need_auto_backup){
            String auto_backup_time = prefs.getString("auto_backup_time", "22:00");
            int hour = Integer.parseInt(auto_backup_time.split(":")[0]);
            int min = Integer.parseInt(auto_backup_time.split(":")[1]);

            Calendar cal_hour =Calendar.getInstance();
            cal_hour.set(Calendar.HOUR_OF_DAY, hour);
            cal_hour.set(Calendar.MINUTE, min);

            Calendar cal_present = Calendar.getInstance();
            if(cal_present.getTimeInMillis() <= cal_hour.getTimeInMillis()) {
                AlarmManager am_backup = (AlarmManager) fragmentActivity.getSystemService(Context.ALARM_SERVICE);
                Intent i_backup = new Intent(fragmentActivity, AutoBackupReceiver.class);
                // Request code 0 matches the checker alarm, but the Intent targets a different
                // receiver class, so the two PendingIntents stay separate.
                PendingIntent pi_backup = PendingIntent.getBroadcast(fragmentActivity, 0, i_backup, PendingIntent.FLAG_UPDATE_CURRENT);
                am_backup.setRepeating(AlarmManager.RTC_WAKEUP, cal_hour.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pi_backup);
                Log.d("test_backup", "Auto Backup set from Main");
            }
        }
    }

    /**
     * Turns the day names in work_days into Calendar DAY_OF_WEEK digits (Sunday 1 to Saturday 7)
     * and checks for the given one. For example, the default "Sun|Mon|Tue|Wed|Thu" gives "12345",
     * so Friday (6) is not a working day.
     */
    private boolean isaWorkDay(int day){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        String workDays = prefs.getString("work_days", "Sun|Mon|Tue|Wed|Thu");
        String days_num = "";
        if(workDays.contains("Sun"))
            days_num += "1";
        if(workDays.contains("Mon"))
            days_num += "2";
        if(workDays.contains("Tue"))
            days_num += "3";
        if(workDays.contains("Wed"))
            days_num += "4";
        if(workDays.contains("Thu"))
            days_num += "5";
        if(workDays.contains("Fri"))
            days_num += "6";
        if(workDays.contains("Sat"))
            days_num += "7";
        if(days_num.contains(day+""))
            return true;
        return false;

    }
    /**
     * Puts the timer at 0:00:00 and the three circles at white with dashes. It is used when
     * logging out, before any fresh times exist.
     */
    public void  resetMainView(){
        if (mHoloCircularProgressBar != null) {
            mHoloCircularProgressBar.setProgress(0f);
            mHoloCircularProgressBar.setProgressColor(fragmentActivity.getResources().getColor(R.color.ics_color));
        }

        TextView hour_text = (TextView)mainView.findViewById(R.id.hour_text);
        TextView minute_text = (TextView)mainView.findViewById(R.id.minute_text);
        TextView second_text = (TextView)mainView.findViewById(R.id.second_text);
        TextView end_time = (TextView)mainView.findViewById(R.id.end_time);

        RelativeLayout in = (RelativeLayout)mainView.findViewById(R.id.in_time_back);
        RelativeLayout out = (RelativeLayout)mainView.findViewById(R.id.out_time_back);
        RelativeLayout late = (RelativeLayout)mainView.findViewById(R.id.late_time_back);

        TextView in_time = (TextView)mainView.findViewById(R.id.in_time);
        TextView out_time = (TextView)mainView.findViewById(R.id.out_time);
        TextView late_time = (TextView)mainView.findViewById(R.id.late_time);
        TextView late_m = (TextView)mainView.findViewById(R.id.late_m);

        String[] format = printTimer(0);

            hour_text.setText(format[0]);
            minute_text.setText(format[1]);
            second_text.setText(format[2]);
            end_time.setVisibility(View.GONE);

                in.setBackgroundResource(R.drawable.circle_w);
                out.setBackgroundResource(R.drawable.circle_w);
                late.setBackgroundResource(R.drawable.circle_w);

                in_time.setText("--:--");
                out_time.setText("--:--");
                late_time.setText("--");
                late_m.setVisibility(View.GONE);

    }

    /**
     * Returns true when today's local midnight falls between the start_date and end_date of any
     * row in the user's vacations table. The table name is the user name, then the company code,
     * then "_Vacations".
     */
    public boolean isaVacationDay(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        String user_name = prefs.getString("username", "U");
        String company_code = prefs.getString("company_code", "NO");

        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        cal.clear();
        cal.set(year, month, day, 0, 0, 0);

        String[] column = {"_Vacations",
                "_id",
                "type",
                "start_date",
                "end_date",
                "days_total"};

        // Both bounds are inclusive, so a vacation that starts or ends today still counts.
        String query_vaca = "SELECT * FROM " + " " + user_name + company_code + column[0]
                + " WHERE " + cal.getTimeInMillis() + " >= " + column[3] + " AND "
                + cal.getTimeInMillis() + " <= " + column[4];
        Cursor cVaca = db.rawQuery(query_vaca, null);
        if(cVaca != null){
            if(cVaca.getCount() > 0 ){
                cVaca.close();
                db.close();
                return true;
            }else{
                cVaca.close();
                db.close();
                return  false;
            }

        }else{
            cVaca.close();
            db.close();
            return false;
        }
    }

    /**
     * Picks which time the user enters next. Mode 1 (attendance) applies when logged in with
     * attendance from another day, or when no attendance hour is stored. Mode 2 (leave) applies
     * when attendance exists but leave does not. When both exist a toast explains that nothing
     * more can be added.
     */
    public void addTime(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        final String user_name = prefs.getString("username", "U");

        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        Long attend_time = prefs.getLong("attend", 0);
        Long leave_exp_time = prefs.getLong("exp_leave", 0);
        Long leave_time = prefs.getLong("leave", 0);
        Long last_check_time = prefs.getLong("last_check", 0);
        boolean logged_in = prefs.getBoolean("logged_in", false);

        Calendar attend_entry = Calendar.getInstance();
        attend_entry.setTimeInMillis(attend_time);
        Calendar leave_entry = Calendar.getInstance();
        leave_entry.setTimeInMillis(leave_time);
        Calendar leave_exp = Calendar.getInstance();
        leave_exp.setTimeInMillis(leave_exp_time);

        Calendar this_time = Calendar.getInstance();

        if(logged_in &&  (attend_entry.get(Calendar.YEAR) != this_time.get(Calendar.YEAR) ||
                        attend_entry.get(Calendar.MONTH) != this_time.get(Calendar.MONTH) ||
                        attend_entry.get(Calendar.DAY_OF_MONTH) != this_time.get(Calendar.DAY_OF_MONTH)) || attend_entry.get(Calendar.HOUR_OF_DAY) == 0)
            timeDialog(1);
        else if(leave_entry.get(Calendar.HOUR_OF_DAY) == 0 )
            timeDialog(2);
        else
            Toast.makeText(fragmentActivity, getResources().getString(R.string.manual_add_msg), Toast.LENGTH_SHORT).show();
        db.close();
    }

    /**
     * mode 1 edits attendance and mode 2 edits leave. The picked hour and minute are applied to
     * today's date with seconds set to 0, while the milliseconds keep the current value. For
     * example, picking 8:15 gives today at 08:15:00.
     */
    public void timeDialog(final int mode){
        final TimePicker picker = new TimePicker(fragmentActivity);
        Resources resources = fragmentActivity.getResources();
        final Calendar cal =Calendar.getInstance();

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setView(picker);
        if(mode == 1)
            builder.setTitle(resources.getString(R.string.attend_time_title));
        else if(mode == 2)
            builder.setTitle(resources.getString(R.string.leave_time_title));


        // Rebuilding the menu afterwards switches the item's title to match the new state.
        builder.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                cal.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
                cal.set(Calendar.MINUTE, picker.getCurrentMinute());
                cal.set(Calendar.SECOND, 0);
                UpdatePreference(cal.getTimeInMillis(), mode);
                fragmentActivity.invalidateOptionsMenu();
            }

        });
        builder.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        }).create().show();

    }

    /**
     * Stamps last_check, stores the chosen time and then starts the checker service and redraws.
     * Mode 1 also resets leave to midnight, so a new arrival never sits next to an older leave.
     * Mode 2 only sets leave, and exp_leave is not changed here.
     */
    public void UpdatePreference(long millis, int mode){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        Calendar this_time = Calendar.getInstance();

        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("last_check", this_time.getTimeInMillis());
        if(mode == 1){
            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);

            cal.clear();
            cal.set(year, month, day, 0, 0, 0);
            editor.putLong("attend", millis);
            editor.putLong("leave", cal.getTimeInMillis());
        }
        else if(mode == 2)
            editor.putLong("leave", millis);


        editor.commit();

        Intent alarm = new Intent(fragmentActivity, AttendanceCheckerIntentService.class);
        alarm.putExtra("Activity", true);
        fragmentActivity.startService(alarm);
        calculate_time();
    }

    /**
     * Reads today's rows from the user's attendance table, which is named from the user name, the
     * company code and "_DaysAttend", where in_time falls in [today's midnight, next midnight).
     * Rows come back by ascending in_time and the loop overwrites the slots, so the latest row
     * wins. With no rows the {1,1,1,1} start values are returned.
     */
    public long[] ReadFromDatabase(String user_name , String company_code){
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] column = {"_id",
                "in_time",
                "expect_time",
                "out_time",
                "late_time",
                "early_late_time",
                "_DaysAttend"};

        /* Setting Day start*/
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        Long start = cal.getTimeInMillis();

        // Calendar is lenient, so on the last day of a month the day past its end rolls over to
        // the first of the next month.
        cal.set(Calendar.DAY_OF_MONTH, day + 1);
        Long end = cal.getTimeInMillis();
        Log.d("mode", start+"");
        Log.d("mode", end+"");

        String query_time = "SELECT * FROM " + user_name +company_code
                + column[6] + " WHERE " + column[1] + " >= " + start
                + " AND " + column[1] + " < " + end
                + " ORDER BY " + column[1] + " ASC";

        long[] times = {1,1,1,1};

        Cursor cTime = db.rawQuery(query_time, null);
        if(cTime != null){
            if(cTime.moveToFirst()){
                do {
                    times[0] = cTime.getLong(cTime.getColumnIndex(column[1]));
                    times[1] = cTime.getLong(cTime.getColumnIndex(column[2]));
                    times[2] = cTime.getLong(cTime.getColumnIndex(column[3]));
                    // late_time is read as an int and widened to fit the long array.
                    times[3] = cTime.getInt(cTime.getColumnIndex(column[4]));
                    Log.d("ReadFromDatabase", Long.toString(times[0]));

                }while(cTime.moveToNext());
            }
        }
        cTime.close();
        db.close();
        return times;
    }

    /**
     * Adds one row to the user's settings table holding a validity period, the attendance and
     * leave windows as "H:mm" strings, and a zone offset in ms.
     */
    public void PutIntoSettingDatabase(long start, long end, String  attend_start, String  attend_end
            , String  leave_start, String  leave_end, int time_zone, String  user_name, String  company_code){
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getWritableDatabase();

        ContentValues value = new ContentValues();

        value.put("start_period", start);
        value.put("end_period", end);
        value.put("in_start_time", attend_start);
        value.put("in_end_time", attend_end);
        value.put("out_start_time", leave_start);
        value.put("out_end_time", leave_end);
        value.put("time_zone", time_zone);

        // The "true" argument only matters for an empty ContentValues, which never happens here
        // since seven values are always put.
        db.insert(user_name+company_code+"_Setting", "true", value);
        db.close();
    }

    /**
     * Copies the settings row with the highest _id into preferences, with start_period formatted
     * as "yyyy.MM.dd", and returns that id. With no rows it stores a default row from the current
     * window preferences, valid from 1970 to the year 2200, and returns 0.
     */
    public int ReadFromSettingDatabase(String user_name, String company_code){
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

        String attend_start_time = prefs.getString("attendance_start_time", "7:30");
        String attend_end_time = prefs.getString("attendance_end_time", "8:30");
        String leave_start_time = prefs.getString("leave_start_time", "14:45");
        String leave_end_time = prefs.getString("leave_end_time", "15:45");

        String[] column = {"_id",
                "start_period",
                "end_period",
                "in_start_time",
                "in_end_time",
                "out_start_time",
                "out_end_time",
                "_Setting"};

        String query_setting = "SELECT * FROM " + user_name + company_code
                + column[7] +" ORDER BY " + column[0] + " ASC";
        Cursor cSetting = db.rawQuery(query_setting, null);
        int id = 0;
        if(cSetting != null) {
            if (cSetting.moveToLast()) {
                id = cSetting.getInt(cSetting.getColumnIndex(column[0]));
                Calendar time = Calendar.getInstance();
                time.setTimeInMillis(cSetting.getLong(cSetting.getColumnIndex(column[1])));
                SharedPreferences.Editor editor = prefs.edit();
                editor.putString("attendance_start_time", cSetting.getString(cSetting.getColumnIndex(column[3])));
                editor.putString("attendance_end_time", cSetting.getString(cSetting.getColumnIndex(column[4])));
                editor.putString("leave_start_time", cSetting.getString(cSetting.getColumnIndex(column[5])));
                editor.putString("leave_end_time", cSetting.getString(cSetting.getColumnIndex(column[6])));
                editor.putString("time_sitting_date", calendarString(time));

                editor.commit();
            } else {
                Calendar start = defaultCalendar();
                Calendar end = Calendar.getInstance();
                end.clear();
                end.set(Calendar.YEAR, 2200);
                // ZONE_OFFSET is the raw offset in milliseconds without daylight saving. For
                // example, UTC+3 gives 10,800,000.
                int time_zone = Calendar.getInstance().get(Calendar.ZONE_OFFSET);
                PutIntoSettingDatabase(start.getTimeInMillis(), end.getTimeInMillis(), attend_start_time, attend_end_time, leave_start_time, leave_end_time, time_zone, user_name, company_code);
            }
        }
        cSetting.close();
        db.close();
        return id;
    }

    /**
     * Probes the four per-user tables with one SELECT over all of them; rawQuery fails to compile
     * when any table is missing, and the cursor is closed without reading rows. On that failure
     * the helper creates the tables and false is returned, so false means they were just made.
     */
    public boolean isAllTablesAvailable(String user_name, String company_code){
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();

        String[] column = {"_DaysAbsence","_DaysAttend","_Vacations", "_Excuses","_Setting"};

        String query_all =  "SELECT * FROM "
                + user_name + company_code + column[0]
                + " , "
                + user_name + company_code + column[1]
                + " , "
                + user_name + company_code + column[2]
                + " , "
                + user_name + company_code + column[3]
                ;
        boolean isExist = false;

        try {
            Cursor cAll = db.rawQuery(query_all, null);
            cAll.close();
            isExist = true;

        }catch(RuntimeException e){
            Log.d("getVersion", db.getVersion() + "");
            mDbHelper.user_name = user_name;
            mDbHelper.company_code = company_code;
            mDbHelper.onCreate(db);
        }
        db.close();
        return isExist;
    }

    /**
     * Parses "yyyy.MM.dd" and falls back to the start of 1970 when the text does not match.
     */
    private Calendar stringToDate(String Date)  {
        Calendar date = Calendar.getInstance();
        try {
            date.setTime(formatter().parse(Date));
        }catch (ParseException e){
            date.setTime(defaultCalendar().getTime());

        }
        return date;
    }

    /**
     * clear() followed by setting only the year gives local midnight at the start of 1970.
     */
    public Calendar defaultCalendar(){
        Calendar date = Calendar.getInstance();
        date.clear();
        date.set(Calendar.YEAR, 1970);
        return date;
    }

    public SimpleDateFormat formatter(){
        return new SimpleDateFormat("yyyy.MM.dd");
    }

    public String calendarString(Calendar  calendar){
        return formatter().format(calendar.getTime());
    }

    /**
     * Sets attend, exp_leave and leave to today's midnight, which every hour-0 check reads as not
     * recorded, and zeroes the late and early_leave counts.
     */
    public void clearAllToday(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        Calendar cal = Calendar.getInstance();
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        cal.clear();
        cal.set(year, month, day, 0, 0, 0);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong("attend", cal.getTimeInMillis());
        editor.putLong("exp_leave",cal.getTimeInMillis());
        editor.putLong("leave", cal.getTimeInMillis());
        editor.putInt("late", 0);
        editor.putInt("early_leave", 0);
        editor.commit();
    }


    /**
     * Reports only that some network is connected or connecting, not that the server can be
     * reached, which is why loadingDialog also inspects the returned page.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) fragmentActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }
}
