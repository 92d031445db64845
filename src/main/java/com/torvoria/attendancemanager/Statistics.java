/*
 * Shows a logged-in user's attendance statistics as four swipeable chart tabs for one month at a
 * time, picked from an action-bar dropdown. ReadFromDatabase finds the earliest and latest in_time
 * in the user's attendance table, and getMonths turns that span into a newest-first list of "Name
 * Year" labels for the dropdown. Choosing a label makes onNavigationItemSelected compute that
 * month's start and end in milliseconds, and fillCollection builds a new pager adapter whose
 * fragments all get that range. The last range, the open tab and the navigation mode are saved
 * across recreation, and the is_rotated flag keeps dropdown selections from rebuilding the pager
 * between a state save and the next onResume.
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
import android.support.v4.app.FragmentStatePagerAdapter;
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

public class Statistics extends Fragment implements ActionBar.OnNavigationListener {


    private ActionBar actionBar;
    /**
     * Month labels in the dropdown, newest first; the position passed to onNavigationItemSelected
     * indexes straight into this list, which is the same list the dropdown's ArrayAdapter was
     * built from.
     */
    private ArrayList<String> listAdapter = new ArrayList<>();
    DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    ViewPager mViewPager;
    private View mainView;
    private FragmentActivity fragmentActivity;
    /**
     * Millisecond bounds of the month last selected, kept so onSaveInstanceState can store them
     * for the rebuilt pager.
     */
    private long m_start;
    private long m_end;
    /**
     * Dropdown index of the current calendar month, set by getMonths; it keeps its previous value
     * (0 at first) when the current month is not in the list.
     */
    private int current_position;
    /**
     * True from onSaveInstanceState until onResume; while set, onNavigationItemSelected still
     * records the range but leaves the pager alone.
     */
    private boolean is_rotated = false;

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        fragmentActivity = (FragmentActivity) super.getActivity();

        setHasOptionsMenu(true);

        mainView = inflater.inflate(R.layout.activity_collection_demo, container, false);
        actionBar = fragmentActivity.getActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Without the logged_in flag no statistics are built: the fragment puts MainActivity into
        // content_frame in its place, and mViewPager is not assigned.
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        boolean is_logged = sp.getBoolean("logged_in", false);
        if (!is_logged){
            FragmentManager fragmentManager = this.getFragmentManager();
            MainActivity main_activity = new MainActivity();
            fragmentManager.beginTransaction()
                    .replace(R.id.content_frame, main_activity)
                    .commit();

        } else {
            // Builds the month list and installs it as the action-bar dropdown, with this fragment
            // as the listener.
            ReadFromDatabase();

            mViewPager = mainView.findViewById(R.id.pager);
        }

        // On recreation the pager is rebuilt straight from the saved range and tab; the is_logged
        // check matters because mViewPager is assigned only in the logged-in branch.
        if (savedInstanceState != null && is_logged){
            int item = savedInstanceState.getInt("item", 0);
            Log.d("statistic_item", ""+item);
            int nav_item = savedInstanceState.getInt("action_item", 0);
            // action_item holds the navigation mode constant saved in onSaveInstanceState, not a
            // dropdown position.
            actionBar.setNavigationMode(nav_item);
            mViewPager.setAdapter(fillCollection(savedInstanceState.getLong("start"), savedInstanceState.getLong("end")));
            mViewPager.setCurrentItem(savedInstanceState.getInt("item", 0));
        }
        return mainView;
    }

    @Override
    public void onStop(){

        super.onStop();
        // Undoes the list-navigation setup from onResume, so the shared action bar gets back its
        // title and standard mode.
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

    }

    @Override
    public void onResume(){

        super.onResume();
        // A resumed fragment is past any state save, so dropdown selections may rebuild the pager
        // again.
        is_rotated = false;
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
        boolean is_logged = sp.getBoolean("logged_in", false);

        // The dropdown is shown only when logged in, matching the branch in onCreateView that
        // installs the month list.
        if (is_logged){
            actionBar.setDisplayShowTitleEnabled(false);
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        }
    }

    /**
     * Each call makes a new adapter with four new fragments in tab order graphs, percentages,
     * counters, averages; all four share the one Bundle holding start and end, so every tab shows
     * the same range.
     */
    public DemoCollectionPagerAdapter fillCollection(Long start, Long end){

        Bundle args = new Bundle();
        args.putLong("start", start);
        args.putLong("end", end);

        mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(
                fragmentActivity.getSupportFragmentManager());

        LineFragment line_fragment = new LineFragment();
        PieFragment pie_fragment = new PieFragment();
        BarFragment bar_fragment = new BarFragment();
        DaysAvgFragment list_fragment = new DaysAvgFragment();

        line_fragment.setArguments(args);
        pie_fragment.setArguments(args);
        bar_fragment.setArguments(args);
        list_fragment.setArguments(args);

        Log.d("test_bundle",""+args.getLong("start"));

        mDemoCollectionPagerAdapter.addTab(line_fragment, getString(R.string.graphs));
        mDemoCollectionPagerAdapter.addTab(pie_fragment, getString(R.string.percentages));
        mDemoCollectionPagerAdapter.addTab(bar_fragment, getString(R.string.counters));
        mDemoCollectionPagerAdapter.addTab(list_fragment, getString(R.string.avgs));

        return mDemoCollectionPagerAdapter;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.main, menu);
        // The menu resource is shared with other screens; the eight items this screen does not use
        // are hidden.
        menu.findItem(R.id.logout).setVisible(false);
        menu.findItem(R.id.reload).setVisible(false);
        menu.findItem(R.id.done_vacation).setVisible(false);
        menu.findItem(R.id.add_vacation).setVisible(false);
        menu.findItem(R.id.add_times).setVisible(false);
        menu.findItem(R.id.add_day).setVisible(false);
        menu.findItem(R.id.reload2).setVisible(false);
        menu.findItem(R.id.add_excuse).setVisible(false);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_settings:
                openSettings();
                return true;
            // Jumps back to the current month: current_position comes from getMonths, and setting
            // the dropdown selection keeps the dropdown in step with the rebuilt pager.
            case R.id.current_month:
                onNavigationItemSelected(current_position, current_position);
                actionBar.setSelectedNavigationItem(current_position);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    private void openSettings(){

        Intent intent = new Intent(fragmentActivity, SettingsActivity.class);
        startActivity(intent);
    }


    public boolean onNavigationItemSelected(int itemPosition, long itemId) {
        // When a month is selected in the dropdown, show its statistics in the pager
        String MonthItem = listAdapter.get(itemPosition);

        String month_name = MonthItem.split(" ")[0];
        String year = MonthItem.split(" ")[1];

        Calendar start_cal = Calendar.getInstance();
        // clear zeroes every field, so the milliseconds are 0 instead of carrying over from the
        // current time.
        start_cal.clear();
        Calendar end_cal = Calendar.getInstance();
        end_cal.clear();

        start_cal.set(Integer.parseInt(year), getMonthNum(month_name), 1, 0, 1, 0);
        // The range runs from 00:01:00 on day 1 to 23:59:00 on the month's last day;
        // getActualMaximum is read from start_cal, whose month is already set, so a 30-day month
        // ends on day 30.
        end_cal.set(Integer.parseInt(year), getMonthNum(month_name), start_cal.getActualMaximum(Calendar.DAY_OF_MONTH), 23, 59, 0);

        Long start_s = start_cal.getTimeInMillis();
        Long end_s = end_cal.getTimeInMillis();

        // saving temporary start and end for rotation
        m_start = start_s;
        m_end = end_s;

        // The open tab is remembered so that switching months stays on the same chart.
        int curr_item = mViewPager.getCurrentItem();

        // Between a state save and the next onResume, selection does not rebuild the pager.
        if (!is_rotated) {

            mViewPager.setAdapter(fillCollection(start_s, end_s));
            mViewPager.setCurrentItem(curr_item);
        }
        // Returning false reports the navigation event as not handled.
        return false;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState){

        super.onSaveInstanceState(savedInstanceState);
        is_rotated = true;
        savedInstanceState.putInt("item", mViewPager.getCurrentItem());
        savedInstanceState.putLong("start", m_start);
        savedInstanceState.putLong("end", m_end);
        // The navigation mode is stored so a restored fragment can put the action bar back into
        // list mode.
        savedInstanceState.putInt("action_item", actionBar.getNavigationMode());

    }



    /**
     * Keeps tabs in two parallel lists that addTab fills together, so position i gives both the
     * fragment and its title; tabs are only appended, and the count comes from the fragment list.
     */
    public static class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {

        private final ArrayList<android.support.v4.app.Fragment> mFrag = new ArrayList<>();
        private final ArrayList<String> mTitle = new ArrayList<>();

        public DemoCollectionPagerAdapter(android.support.v4.app.FragmentManager fm) {
            super(fm);
        }

        public void addTab(android.support.v4.app.Fragment fragment, String title)
        {
            mTitle.add(title);
            mFrag.add(fragment);
        }

        @Override
        public android.support.v4.app.Fragment getItem(int i) {

            return mFrag.get(i);
        }

        @Override
        public int getCount() {
            return mFrag.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitle.get(position);
        }
    }

    /**
     * Reads the earliest and latest in_time from the table named by username, company code and
     * "_DaysAttend", and turns that span into the dropdown's month list.
     */
    public void ReadFromDatabase(){

        Long max;

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

        String the_username = sp.getString("username", "U");
        String the_company = sp.getString("company_code", "NO");

        SQLiteDatabase db = new AttendanceMangerDbHelper(fragmentActivity).getReadableDatabase();
        String[] projection_asc = {
                "_id",
                "in_time",
                "expect_time",
                "out_time",
                "late_time",
                "early_late_time",
                "_DaysAttend"
        };

        // Selects the rows whose in_time equals the table's maximum; only the first row is read,
        // so ties do not change the result.
        String sel_max = "SELECT * FROM " + the_username + the_company +
                projection_asc[6] + " WHERE " + projection_asc[1] + " = (SELECT MAX(" + projection_asc[1] + ")" +
                " FROM " + the_username + the_company + projection_asc[6] + ")";
        Cursor max_cursor = db.rawQuery(sel_max, null);

        if (max_cursor.getCount()!= 0) {
            max_cursor.moveToFirst();
            // max holds the largest in_time and is passed to getMonths as the upper bound.
            max = max_cursor.getLong(max_cursor.getColumnIndex(projection_asc[1]));
            Log.d("test_max", write_date(max));
            String sel_min = "SELECT * FROM " + the_username + the_company +
                    projection_asc[6] + " WHERE " + projection_asc[1] + " = (SELECT MIN(" + projection_asc[1] + ")" +
                    " FROM " + the_username + the_company + projection_asc[6] + ")";
            Cursor min_cursor = db.rawQuery(sel_min, null);
            // This branch runs only when the table has rows, so the MIN query also returns at
            // least one row.
            min_cursor.moveToFirst();
            Log.d("test_min", write_date(min_cursor.getLong(min_cursor.getColumnIndex(projection_asc[1]))));

            listAdapter = getMonths(min_cursor.getLong(min_cursor.getColumnIndex(projection_asc[1])), max);

            ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_list_item_1, listAdapter);
            actionBar.setListNavigationCallbacks(adapter, this);

            min_cursor.close();
        } else {
            // An empty table still yields a dropdown: with min and max both set to now, the list
            // holds a single entry, the current month.
            Calendar dummy = Calendar.getInstance();
            listAdapter = getMonths(dummy.getTimeInMillis(), dummy.getTimeInMillis());

            ArrayAdapter<String> adapter = new ArrayAdapter<>(fragmentActivity, android.R.layout.simple_list_item_1, listAdapter);
            actionBar.setListNavigationCallbacks(adapter, this);
        }
        max_cursor.close();
        db.close();
    }

    /**
     * Returns "Today" when the timestamp falls on the current calendar day; otherwise it returns
     * the weekday, day number and full month name in the default locale. Here it only feeds log
     * messages.
     */
    public String write_date(Long l){
        Calendar cal = Calendar.getInstance();
        Calendar check_cal = Calendar.getInstance();
        cal.setTimeInMillis(l);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day_month = cal.get(Calendar.DAY_OF_MONTH);
        if (year == check_cal.get(Calendar.YEAR) && month == check_cal.get(Calendar.MONTH) && day_month == check_cal.get(Calendar.DAY_OF_MONTH)){
            return "Today";
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM");
            return sdf.format(cal.getTime());
        }
    }

    /**
     * Lists every month from min's month to max's month inclusive as "Name Year", newest first,
     * and records where the current month sits.
     */
    public ArrayList<String> getMonths(Long min, Long max){

        ArrayList<String> listOfMonths = new ArrayList<>();
        Calendar now_cal = Calendar.getInstance();
        Calendar min_cal = Calendar.getInstance();
        Calendar max_cal = Calendar.getInstance();

        min_cal.setTimeInMillis(min);
        max_cal.setTimeInMillis(max);
        String[] arrmonth_names = this.getResources().getStringArray(R.array.month_names);
        int start_month = min_cal.get(Calendar.MONTH);
        int end_month = max_cal.get(Calendar.MONTH);
        int start_year = min_cal.get(Calendar.YEAR);
        int end_year = max_cal.get(Calendar.YEAR);

        Log.d("test_minmax_y", start_year+" : "+end_year);
        Log.d("test_minmax_m", start_month+" : "+end_month);

        // number of months for finding number of years
        int num_months = end_month + ((end_year - start_year) * 12);
        for (int i = start_month ;i <= num_months; i++){
            String year_num = String.format(Locale.getDefault(), "%d", start_year + (i/12));
            if (i > 11){
                int temp = i % 12;
                listOfMonths.add(arrmonth_names[temp] + " " + year_num);
                Log.d("test_months", arrmonth_names[temp] + " " + year_num);
            } else {
                listOfMonths.add(arrmonth_names[i] + " " + year_num);
                Log.d("test_months", arrmonth_names[i] + " " + year_num);
            }
        }

        // Reversing puts the latest month at dropdown position 0, the one shown first.
        Collections.reverse(listOfMonths);
        for (int i = 0; i < listOfMonths.size(); i++){

            // The label is rebuilt the same way as above, name plus space plus year, so
            // current_position tracks the current month only when that month lies inside the data
            // span.
            if (listOfMonths.get(i).equals(arrmonth_names[now_cal.get(Calendar.MONTH)] + " " + now_cal.get(Calendar.YEAR))){
                current_position = i;
            }
        }
        Log.d("test_current", ""+current_position);
        return listOfMonths;
    }

    /**
     * Maps a month name back to its index in month_names; an unknown name yields the array length,
     * one past the last index.
     */
    private int getMonthNum(String month){
        String[] arrmonth_names = this.getResources().getStringArray(R.array.month_names);
        int month_num = arrmonth_names.length;
        for (int i = 0; i < arrmonth_names.length; i++) {
            if (month.equals(arrmonth_names[i])){
                month_num = i;
                break;
            }
        }
        return month_num;
    }

}
