package com.torvoria.attendancemanager;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Calendar;

/**
 * Three-step settings wizard. When the activity is destroyed, the chosen times are copied into the
 * user's settings table.
 */
public class ScreenSlideActivity extends FragmentActivity {
	/**
	 * The number of pages (wizard steps) to show.
	 */
	private static final int NUM_PAGES = 3;

	/**
	 * The pager widget, which handles animation and allows swiping horizontally
	 * to access previous and next wizard steps.
	 */
	private ViewPager mPager;

	/**
	 * The pager adapter, which provides the pages to the view pager widget.
	 */
	private PagerAdapter mPagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_screen_slide);
		// Instantiate a ViewPager and a PagerAdapter.
		mPager = (ViewPager) findViewById(R.id.pager);
		// The adapter is the v13 FragmentStatePagerAdapter, which works with framework fragments,
		// so it needs getFragmentManager() rather than the support manager.
		mPagerAdapter = new ScreenSlidePagerAdapter(getFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				// When changing pages, reset the action bar actions since they
				// are dependent on which page is currently active.
				invalidateOptionsMenu();
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.menu_screen_slide, menu);
		// Previous is enabled only once the pager is past the first page.
		menu.findItem(R.id.action_previous).setEnabled(mPager.getCurrentItem() > 0);
		// Add either a "next" or "finish" button to the action bar, depending
		// on which page
		// is currently selected.
		MenuItem item = menu.add(Menu.NONE, R.id.action_next, Menu.NONE,
				(mPager.getCurrentItem() == mPagerAdapter.getCount() - 1) ? R.string.action_finish
						: R.string.action_next);
		// On the last page the item keeps the id action_next and only its label changes. A tap
		// there goes through the action_next branch and leaves the wizard.
		item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
				| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// Navigate "up" to the main activity.
				finish();
				return true;

			case R.id.action_previous:
				// Go to the previous step in the wizard. If there is no
				// previous step,
				// setCurrentItem will do nothing.
				mPager.setCurrentItem(mPager.getCurrentItem() - 1);
				return true;

			case R.id.action_next:
				// Advance to the next step in the wizard. If there is no next
				// step, navigate up to the main activity.
				if (mPager.getCurrentItem() + 1 < NUM_PAGES) {
					mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				} else {
					finish();
				}
				return true;
			case R.id.action_finish:
				mPager.setCurrentItem(mPager.getCurrentItem() + 1);
				return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * A simple pager adapter that represents 3 {@link ScreenSlidePageFragment}
	 * objects, in sequence.
	 */
	private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
		public ScreenSlidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return ScreenSlidePageFragment.create(position);
		}

		@Override
		public int getCount() {
			return NUM_PAGES;
		}
	}

	/**
	 * Runs on every destroy, including recreation after a configuration change. Settings are
	 * written only when all four per-user tables already exist.
	 */
	protected void onDestroy() {
		super.onDestroy();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

		String username = prefs.getString("username", "U");
		String company_code = prefs.getString("company_code", "NO");

		if (isAllTablesAvailable(username, company_code)) {

			String String_attendance_start_time = prefs.getString("attendance_start_time", "7:30");
			String String_attendance_end_time = prefs.getString("attendance_end_time", "8:30");

			String String_leave_start_time = prefs.getString("leave_start_time", "14:45");
			String String_leave_end_time = prefs.getString("leave_end_time", "15:45");

			// start_period is midnight on 1 January 1970 in local time, so its millis are the
			// negated zone offset, e.g. -3600000 at UTC+1. end_period is 1 January 2200, which
			// leaves the range effectively open-ended.
			Calendar start_period = defaultCalendar();
			Calendar end_period = Calendar.getInstance();
			end_period.clear();
			end_period.set(Calendar.YEAR, 2200);
			Calendar current = Calendar.getInstance();
			// ZONE_OFFSET is the raw offset in milliseconds without daylight saving, e.g. 7200000
			// for UTC+2.
			int time_zone = current.get(Calendar.ZONE_OFFSET);
			PutIntoSettingDatabase(start_period.getTimeInMillis(),
					end_period.getTimeInMillis(), String_attendance_start_time,
					String_attendance_end_time, String_leave_start_time,
					String_leave_end_time, time_zone, username, company_code);

		}

	}

	/**
	 * Deletes every row and then inserts one, so after each call the per-user settings table holds
	 * at most this single row.
	 */
	public void PutIntoSettingDatabase(long start_period, long end_period,
			String in_start_time, String in_end_time, String out_start_time,
			String out_end_time, int time_zone, String username, String company_code) {

		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();

		ContentValues values = new ContentValues();

		values.put("start_period", start_period);
		values.put("end_period", end_period);
		values.put("in_start_time", in_start_time);
		values.put("in_end_time", in_end_time);
		values.put("out_start_time", out_start_time);
		values.put("out_end_time", out_end_time);
		values.put("time_zone", time_zone);

		String table = quoteIdentifier(username + company_code + "_Setting");
		db.execSQL("delete from " + table);
		db.insert(table, "true", values);
		db.close();
	}

	/**
	 * Wraps the name in double quotes and doubles any quote inside it, so the name stays one SQL
	 * identifier: ab"c becomes "ab""c".
	 */
	private static String quoteIdentifier(String name) {
		return "\"" + name.replace("\"", "\"\"") + "\"";
	}

	/**
	 * Probes all four per-user tables in a single statement. A missing table makes rawQuery throw,
	 * and that maps to false. The cursor is closed unread, since only whether the query can be
	 * prepared matters.
	 */
	public boolean isAllTablesAvailable(String username, String company_code) {
		AttendanceMangerDbHelper dh = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = dh.getReadableDatabase();
		boolean allTablesAvailable = true;
		Cursor c;
		String[] s = { "_DaysAbsence", "_DaysAttend", "_Vacations", "_Setting" };

		String sq = "SELECT * FROM " + quoteIdentifier(username + company_code + s[0]) + " , "
				+ quoteIdentifier(username + company_code + s[1]) + " , "
				+ quoteIdentifier(username + company_code + s[2])
				+ " , " + quoteIdentifier(username + company_code + s[3]);
		try {
			c = db.rawQuery(sq, null);
			c.close();
		} catch (RuntimeException ex) {
			allTablesAvailable = false;
		}
		db.close();
		return allTablesAvailable;
	}

	/**
	 * Midnight on 1 January 1970 in the default time zone.
	 */
	public Calendar defaultCalendar() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, 1970);
		return c;
	}

}
