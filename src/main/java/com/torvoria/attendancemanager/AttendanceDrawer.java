/*
 * Hosts the navigation drawer and swaps one fragment at a time into content_frame, chosen by the
 * tapped row's position. onCreate fills the list from the drawer_list string array, sends taps to
 * selectItem and attaches an ActionBarDrawerToggle as the drawer listener. onPostCreate,
 * onConfigurationChanged and onOptionsItemSelected pass through to that toggle, so the action-bar
 * icon follows the drawer and tapping it opens or closes the drawer. Rows map to screens only by
 * index, so the order of drawer_list must match the switch in selectItem.
 */
package com.torvoria.attendancemanager;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

/**
 * The launcher: a navigation drawer whose items put the home screen, the days, the excuses, the
 * vacations and absences or the statistics into content_frame, or open the settings.
 */
public class AttendanceDrawer extends FragmentActivity {

    private DrawerLayout mDrawerLayout;
    private ListView mDrawerList;
    private ActionBarDrawerToggle mDrawerToggle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.drawer_layout);

        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerList = (ListView) findViewById(R.id.left_drawer);
        mDrawerList.setAdapter(new ArrayAdapter<String>(this, R.layout.drawer_list_item,
                getResources().getStringArray(R.array.drawer_list)));
        mDrawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                selectItem(position);
            }
        });

        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.drawable.ic_drawer,
                R.string.drawer_open, R.string.drawer_close);
        mDrawerLayout.setDrawerListener(mDrawerToggle);
        getActionBar().setDisplayHomeAsUpEnabled(true);
        getActionBar().setHomeButtonEnabled(true);

        // The first screen is shown only on a fresh start. After recreation the FragmentManager
        // restores the last fragment, and replacing it here would throw that away.
        if (savedInstanceState == null) {
            selectItem(0);
        }
    }

    /**
     * Position 5 starts the settings activity instead of a fragment and returns before any row is
     * checked, so the previously checked row stays highlighted. Any other position outside 1 to 4,
     * including 0, falls to the default and shows MainActivity.
     */
    private void selectItem(int position) {
        Fragment fragment;
        switch (position) {
            case 1:
                fragment = new AllDays();
                break;
            case 2:
                fragment = new Excuses();
                break;
            case 3:
                fragment = new OffWork();
                break;
            case 4:
                fragment = new Statistics();
                break;
            case 5:
                startActivity(new Intent(this, SettingsActivity.class));
                mDrawerLayout.closeDrawer(mDrawerList);
                return;
            default:
                fragment = new MainActivity();
        }
        getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).commit();
        mDrawerList.setItemChecked(position, true);
        mDrawerLayout.closeDrawer(mDrawerList);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after the saved state is restored, so the toggle's indicator matches whether the
        // drawer came back open.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle takes taps on the home icon to open or close the drawer; other items fall
        // through to the default handling.
        return mDrawerToggle.onOptionsItemSelected(item) || super.onOptionsItemSelected(item);
    }
}
