/*
 * Shows the signed-in user's vacations and absence days as two swipeable tabs, filtered to one
 * calendar year picked from the action bar's list navigation. onCreateView either swaps in
 * MainActivity when nobody is logged in, or builds the year list from the earliest and latest
 * in_time in the user's attendance table. Each year pick turns into a [January 1, next January 1)
 * millisecond range that fillCollection hands to every tab in one shared Bundle.
 * onSaveInstanceState and onResume toggle is_rotated so a restored range is not rebuilt while the
 * fragment is being recreated.
 */
package com.torvoria.attendancemanager;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

public class OffWork extends Fragment implements ActionBar.OnNavigationListener {

    Statistics.DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    ViewPager mViewPager;
    private ActionBar actionBar;
    private FragmentActivity fragmentActivity;
    /**
     * Year labels, newest first; a label's index is its position in the action bar's navigation
     * list, so onNavigationItemSelected looks years up by position.
     */
    private ArrayList<String> listAdapter = new ArrayList<>();
    private String g_Year;
    /**
     * Index of the current year in listAdapter, set by getYears; it keeps its old value (0 at
     * start) when the current year is not in the list.
     */
    private int current_position;
    /**
     * Start and end millis of the selected year, kept so onSaveInstanceState can store them.
     */
    private long m_start;
    private long m_end;
    private View mainView;
    /**
     * True from onSaveInstanceState until the next onResume; while set, onNavigationItemSelected
     * updates the range but keeps the existing pager adapter.
     */
    private boolean is_rotated = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The support FragmentActivity is needed for getSupportFragmentManager in fillCollection
        // and for getActionBar.
        fragmentActivity = ((FragmentActivity) super.getActivity());

        //Report the fragment menu...
        setHasOptionsMenu(true);

        mainView = inflater.inflate(R.layout.activity_collection_demo, container, false);

        actionBar = fragmentActivity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);


        //If the user never signed in.
        if (!PreferenceManager.getDefaultSharedPreferences(fragmentActivity).getBoolean("logged_in", false)) {
            // MainActivity is used here as a Fragment replacing content_frame; mViewPager stays
            // null on this path, which is what the null checks in the restore branch and
            // onCreateOptionsMenu test for.
            FragmentManager fragmentManager = getFragmentManager();
            MainActivity mainActivity = new MainActivity();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, mainActivity)
                    .commit();
        }
        else {
            //Read from the database.
            ReadFromDatabase();

            // ReadFromDatabase runs first because it installs the navigation list and sets
            // current_position before the pager is used.
            mViewPager = (ViewPager) mainView.findViewById(R.id.pager);
        }

        // On recreation the saved start/end rebuild the tabs and the saved tab index is
        // reselected.
        if (savedInstanceState != null && mViewPager != null) {
            Log.d("statistic_item", "" + savedInstanceState.getInt("item", 0));
            actionBar.setNavigationMode(savedInstanceState.getInt("action_item", 0));
            mViewPager.setAdapter(fillCollection(savedInstanceState.getLong("start"), savedInstanceState.getLong("end")));
            mViewPager.setCurrentItem(savedInstanceState.getInt("item", 0));
        }

        return mainView;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Undoes onResume's list navigation so other screens get the standard action bar back.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
    }

    @Override
    public void onResume() {
        super.onResume();
        is_rotated = false;
        // List navigation is shown only for a signed-in user, matching the path where
        // ReadFromDatabase installed the year list.
        if (PreferenceManager.getDefaultSharedPreferences(fragmentActivity).getBoolean("logged_in", false)) {
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }
    }

    /**
     * Every tab gets the same Bundle, so all of them filter on one start/end pair; a new adapter
     * is built on each call rather than updating the old one.
     */
    public Statistics.DemoCollectionPagerAdapter fillCollection(Long start, Long end) {
        Bundle args = new Bundle();
        args.putLong("start", start);
        args.putLong("end", end);

        mDemoCollectionPagerAdapter = new Statistics.DemoCollectionPagerAdapter(fragmentActivity.getSupportFragmentManager());

        Vacations vacations = new Vacations();
        AbsenceDays absence = new AbsenceDays();

        BarFragment vacations_chart = new BarFragment();
        DaysAvgFragment absence_chart = new DaysAvgFragment();

        vacations.setArguments(args);
        absence.setArguments(args);

        vacations_chart.setArguments(args);
        absence_chart.setArguments(args);

        Log.d("test_bundle", args.getLong("start") + "");

        // Tab order fixes the meaning of pager indexes: 0 is vacations and 1 is absences, which
        // onCreateOptionsMenu and onOptionsItemSelected both rely on.
        mDemoCollectionPagerAdapter.addTab(vacations, getString(R.string.vacations));
        mDemoCollectionPagerAdapter.addTab(absence, getString(R.string.absences));
        return mDemoCollectionPagerAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.main, menu);

        // Hide some items.
        menu.findItem(R.id.logout).setVisible(false);
        menu.findItem(R.id.reload).setVisible(false);
        menu.findItem(R.id.done_vacation).setVisible(false);
        menu.findItem(R.id.add_times).setVisible(false);
        menu.findItem(R.id.add_day).setVisible(false);
        menu.findItem(R.id.reload2).setVisible(false);
        menu.findItem(R.id.add_excuse).setVisible(false);


        // The shared add_vacation item is retitled for whichever tab is showing when the menu is
        // built.
        if (mViewPager != null) {
            if (mViewPager.getCurrentItem() == 0) {
                menu.findItem(R.id.add_vacation).setTitle(R.string.add_vacation);
            }else if (mViewPager.getCurrentItem() == 1) {
                menu.findItem(R.id.add_vacation).setTitle(R.string.add_absence);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final  Intent page1 = new Intent(getActivity(), AddVacation.class);

        // Handle presses on the action bar items
        switch (item.getItemId()) {
            case R.id.action_settings:
                //settings
                openSettings();
                return true;

            case R.id.add_vacation:

                // Index 0 opens AddVacation with no extras; index 1 opens AddAbsenceDay with the
                // selected year.
                if (mViewPager.getCurrentItem() == 0) {
                    startActivity(new Intent(fragmentActivity, AddVacation.class));
                }
                else if(mViewPager.getCurrentItem() == 1) {
                    Intent page2 = new Intent(getActivity(), AddAbsenceDay.class);
                    page2.putExtra("year", g_Year);
                    startActivity(page2);
                }

                return true;

            case R.id.current_month:
                // Re-runs the year change for the current year, then moves the action bar
                // selection to match it.
                onNavigationItemSelected(current_position, current_position);
                actionBar.setSelectedNavigationItem(current_position);

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openSettings() {
        startActivity(new Intent(fragmentActivity, SettingsActivity.class));
    }

    @Override
    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // Throws if itemPosition is past the end of listAdapter, so positions must come from the
        // same list given to the action bar.
        String Year = listAdapter.get(itemPosition);
        g_Year = Year;
        Calendar month_start = Calendar.getInstance();
        // clear() drops the current time's hours and milliseconds, so the bounds fall exactly on
        // local midnight.
        month_start.clear();
        Calendar month_end = Calendar.getInstance();
        month_end.clear();

        month_start.set(Integer.parseInt(Year), Calendar.JANUARY, 1, 0, 0, 0);
        // The end is the first instant of the next year, e.g. picking 2021 gives [2021-01-01
        // 00:00, 2022-01-01 00:00).
        month_end.set(Integer.parseInt(Year) + 1, Calendar.JANUARY, 1, 0, 0, 0);

        Long st = month_start.getTimeInMillis();
        Long ed = month_end.getTimeInMillis();
        m_start = st;
        m_end = ed;
        // The tab index is read before the adapter is swapped so the user stays on the same tab.
        int current = mViewPager.getCurrentItem();

        if (!is_rotated) {
            mViewPager.setAdapter(fillCollection(st, ed));
            mViewPager.setCurrentItem(current);
        }

        // Returning false leaves the event unconsumed.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Reset in onResume.
        is_rotated = true;
        // getNavigationMode is stored and later passed back to setNavigationMode in onCreateView.
        outState.putInt("item", mViewPager.getCurrentItem());
        outState.putLong("start", m_start);
        outState.putLong("end", m_end);
        outState.putInt("action_item", actionBar.getNavigationMode());
    }

    public void ReadFromDatabase() {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        // The defaults "U" and "NO" still form a table name, so this query runs even with missing
        // preferences.
        String user = settings.getString("username", "U");
        String co_code = settings.getString("company_code", "NO");
        AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
        SQLiteDatabase db = mDbHelper.getReadableDatabase();
        String[] projection = {"_id",
                                "in_time",
                                "expect_time",
                                "out_time",
                                "late_time",
                                "early_late_time",
                                "_DaysAttend" };

        // The table name is username + company code + "_DaysAttend"; the subquery returns the
        // row(s) whose in_time equals the largest in_time.
        Cursor cursor_max = db.rawQuery("SELECT * FROM " + user + co_code + projection[6] + " WHERE " +
                        projection[1] + " = (SELECT MAX(" +  projection[1] +
                        ") FROM " + user + co_code + projection[6] + ")",
                null);
        // A non-empty max query means the table has rows, so the min query below also has at least
        // one row.
        if (cursor_max.getCount() != 0) {
            cursor_max.moveToFirst();
            Log.d("test_max", write_date(cursor_max.getLong(cursor_max.getColumnIndex(projection[1]))));

            Cursor cursor_min = db.rawQuery("SELECT * FROM " + user + co_code + projection[6] + " WHERE " +
                            projection[1] + " = (SELECT MIN(" +  projection[1] +
                            ") FROM " + user + co_code + projection[6] + ")",
                    null);

            cursor_min.moveToFirst();
            Log.d("test_min", write_date(cursor_min.getLong(cursor_min.getColumnIndex(projection[1]))));

            // The year list runs from the earliest to the latest recorded in_time, inclusive.
            listAdapter = getYears(cursor_min.getLong(cursor_min.getColumnIndex(projection[1])),
                    cursor_max.getLong(cursor_max.getColumnIndex(projection[1])));

            ArrayAdapter adapter = new ArrayAdapter(fragmentActivity,
                    android.R.layout.simple_list_item_1, listAdapter);
            actionBar.setListNavigationCallbacks(adapter, this);
            cursor_min.close();
        }
        else {
            // With no recorded days, min and max are both now, so the list holds only the current
            // year.
            Calendar min = Calendar.getInstance();

            listAdapter = getYears(min.getTimeInMillis(), min.getTimeInMillis());
            ArrayAdapter adapter = new ArrayAdapter(fragmentActivity,
                    android.R.layout.simple_list_item_1, listAdapter);
            actionBar.setListNavigationCallbacks(adapter, this);
        }

        cursor_max.close();
        db.close();
    }

    /**
     * Returns "Today" when the time falls on the device's current date, otherwise a long day name
     * such as "Monday 3 May" in the default locale; here it only feeds log output.
     */
    public String write_date(Long time) {
        Calendar cs = Calendar.getInstance();
        Calendar ch = Calendar.getInstance();

        cs.setTimeInMillis(time);

        if ((cs.get(Calendar.YEAR) == ch.get(Calendar.YEAR)) && (cs.get(Calendar.MONTH) == ch.get(Calendar.MONTH)) && (cs.get(Calendar.DAY_OF_MONTH) == ch.get(Calendar.DAY_OF_MONTH))) {
            return "Today";
        }
        else {
            SimpleDateFormat f_day = new SimpleDateFormat("EEEE d MMMM");
            return f_day.format(cs.getTime());
        }
    }

    /**
     * Builds one label per year from min's year to max's year, e.g. 2019 and 2021 give "2019",
     * "2020", "2021", then reverses them to "2021", "2020", "2019".
     */
    public ArrayList<String> getYears (Long min, Long max) {
        ArrayList<String> results = new ArrayList<>();

        Calendar current_cal = Calendar.getInstance();
        Calendar min_cal = Calendar.getInstance();
        Calendar max_cal = Calendar.getInstance();

        min_cal.setTimeInMillis(min);
        max_cal.setTimeInMillis(max);

        int min_month = min_cal.get(Calendar.YEAR);
        int max_month = max_cal.get(Calendar.YEAR);

        Log.d("test_minmax_y", min_month +  " : " + max_month);

        for (int i = 0; i <= (max_month - min_month) ; i++) {

            String Month = String.format(Locale.getDefault(), "%d", min_month + i);

            results.add(Month);
            Log.d("test_years", Month);
        }


        // Reversing puts the newest year at position 0 in the navigation list.
        Collections.reverse(results);

        String current_year = String.format(Locale.getDefault(), "%d", current_cal.get(Calendar.YEAR));
        // If the current year is 2020 in the list above, current_position becomes 1.
        for( int i = 0; i < results.size(); i++) {
            if(results.get(i).equals(current_year)) {
                current_position = i;
            }
        }
        Log.d("test_current", current_position + "");

        return results;
    }
}
