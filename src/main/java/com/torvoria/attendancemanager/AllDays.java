/*
 * Shows recorded attendance days one month at a time, using action-bar list navigation to choose
 * the month, and lets the user edit or delete a day. When logged in, ReadFromDatabase turns the
 * earliest and latest stored in_time into month labels (getMonths) and installs them as the
 * dropdown. Choosing a label runs onNavigationItemSelected, which calls display to query that
 * month and fill the ListView with cards. Long-pressing a card leads to options, then updateTime,
 * timeDialog and UpdateDatabase, or to the delete path. Every table name is username plus
 * company_code from default preferences plus a suffix.
 */
package com.torvoria.attendancemanager;

import android.app.ActionBar;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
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
import android.widget.ListView;
import android.widget.TimePicker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.Locale;

/**
 * Implements OnNavigationListener so the action-bar month dropdown reports selections to
 * onNavigationItemSelected.
 */
public class AllDays extends Fragment implements ActionBar.OnNavigationListener {
	
	// all variables and objects
	
	private FragmentActivity fragmentActivity;
	private View mainView;
	/**
	 * Cards for the month being shown, newest day first, followed by one total card; display
	 * rebuilds it from scratch each time.
	 */
	private ArrayList<Item> itmes = new ArrayList<Item>();
	/**
	 * Month labels of the form "MonthName Year", newest first; the navigation position indexes
	 * straight into this list.
	 */
	private ArrayList<String> listAdapter = new ArrayList<String>();
	private ActionBar actionBar;
	/**
	 * Index in listAdapter of today's month, set by getMonths; it keeps its previous value (0 at
	 * first) when today's month is not in the list.
	 */
	private int current_position;
	/**
	 * Written as a side effect of isaVacationDay (the matching vacation _id, or -1) and read right
	 * after it by PutIntoAbsenceDatabase.
	 */
	private int vacation_id = -1;
	/**
	 * Month name and year text of the last selected label, persisted by onSaveInstanceState.
	 */
	private String mMonth = "";
	private String mYear = "";
	/**
	 * Navigation mode captured in onSaveInstanceState; onResume only reselects the saved month
	 * once this is above 0, which happens when a save occurred while list navigation was active.
	 */
	private int mItem = 0;


	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	//  defining the mainView object.  
		super.onCreate(savedInstanceState);
		// The host activity is kept for every later preference, database, dialog and alarm call in
		// this fragment.
		fragmentActivity = (FragmentActivity) super.getActivity();
		setHasOptionsMenu(true);
		mainView = inflater.inflate(R.layout.cards_list, container, false);
		actionBar = fragmentActivity.getActionBar();
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
		boolean logged_in = sharedPreferences.getBoolean("logged_in", false);
		// The flag defaults to false, so without a stored login the fragment replaces itself with
		// MainActivity in content_frame and never builds the month list.
		if (!logged_in){

			FragmentManager fragmentManager = getFragmentManager();
			MainActivity mainActivity = new MainActivity();
			fragmentManager.beginTransaction().replace(R.id.content_frame, mainActivity).commit();

		}else {

			ReadFromDatabase();

		}



		if (savedInstanceState != null ) {
			Log.d("_item", savedInstanceState.getInt("action_item", 0) + "savedInstanceState");
			// Restores the navigation mode saved under "action_item", defaulting to 0.
			actionBar.setNavigationMode(savedInstanceState.getInt("action_item", 0));
		}


		return mainView;
	}

	/**
	 * Rebuilds the month list on every resume so days added meanwhile (for example through AddDay)
	 * widen the range, then tries to reselect the month saved in preferences.
	 */
	@Override
	public void onResume() {

		super.onResume();

		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
		boolean logged_in = sharedPreferences.getBoolean("logged_in", false);
		if (logged_in){

		actionBar.setDisplayShowTitleEnabled(false);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
		ReadFromDatabase();
		// indexOf gives -1 when the saved label is no longer in the list, or when "action_bar" was
		// never written and the default "" is used.
		int position = listAdapter.indexOf(sharedPreferences.getString("action_bar", ""));

			if (mItem > 0) {
				Log.d("_item", position + "  " + sharedPreferences.getString("action_bar", ""));
				actionBar.setSelectedNavigationItem(position);
			}
		}

	}

	/**
	 * Puts back the title and standard navigation so the screen shown next does not inherit the
	 * month dropdown.
	 */
	@Override
	public void onStop() {
		super.onStop();
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

	}

	/**
	 * Inflates the shared main menu and hides the entries this screen does not handle, leaving
	 * settings, add_day and current_month.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
		menu.findItem(R.id.logout).setVisible(false);
		menu.findItem(R.id.reload).setVisible(false);
		menu.findItem(R.id.add_vacation).setVisible(false);
		menu.findItem(R.id.done_vacation).setVisible(false);
		menu.findItem(R.id.add_times).setVisible(false);
		menu.findItem(R.id.reload2).setVisible(false);
		menu.findItem(R.id.add_excuse).setVisible(false);
		
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		switch (item.getItemId()) {
		
		case R.id.action_settings:
			
			openSettings();
			return true;
			
			// Starts AddDay, then falls out of the switch so the superclass result is returned.
			case R.id.add_day:
				startActivity(new Intent(fragmentActivity, AddDay.class));
				break;

			// Calls the navigation handler directly to redraw today's month, then moves the
			// dropdown selection so it matches.
			case R.id.current_month:
				onNavigationItemSelected(current_position, current_position);
				actionBar.setSelectedNavigationItem(current_position);
				return true;

		default:
			break;
		}
		
		return super.onOptionsItemSelected(item);
	}
	
	private void openSettings() {
		
		startActivity(new Intent(fragmentActivity, SettingsActivity.class));
		
	}

	/**
	 * Builds the dropdown from the range of stored in_time values: every month from the earliest
	 * to the latest row, or only the current month when the table is empty. The "U" and "NO"
	 * defaults only form a table name when the preferences are missing.
	 */
	public void ReadFromDatabase(){

		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");


		// defining the database
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// creating tables structure

		String[] ALL_COLUMNS = {
				"_id",
				"in_time",
				"expect_time",
				"out_time",
				"late_time",
				"early_late_time",
				"_DaysAttend"
		};


		// The subquery picks the largest in_time, and the outer query returns the row or rows
		// holding it.
		String query_MAX = "SELECT * FROM " + username + company_code
				+ ALL_COLUMNS[6] + " WHERE " + ALL_COLUMNS[1] + " = (SELECT MAX(" + ALL_COLUMNS[1] + ") FROM " +
				username + company_code + ALL_COLUMNS[6] + ")";
		Cursor cursor_MAX = db.rawQuery(query_MAX, null);
		// A count of zero means the attendance table has no rows, so the else branch lists only
		// the current month.
		if (cursor_MAX.getCount() != 0) {
			cursor_MAX.moveToFirst();
			Long max_time = cursor_MAX.getLong(cursor_MAX.getColumnIndex(ALL_COLUMNS[1]));
			Log.d("test_max", write_date(max_time));


			String query_MIN = "SELECT * FROM " + username + company_code
					+ ALL_COLUMNS[6] + " WHERE " + ALL_COLUMNS[1] + " = (SELECT MIN(" + ALL_COLUMNS[1] + ") FROM " +
					username + company_code + ALL_COLUMNS[6] + ")";
			Cursor cursor_MIN = db.rawQuery(query_MIN, null);
			cursor_MIN.moveToFirst();
			Long min_time = cursor_MIN.getLong(cursor_MIN.getColumnIndex(ALL_COLUMNS[1]));
			Log.d("test_min", write_date(min_time));

			// Reads in_time again from both cursors; the values are the same as min_time and
			// max_time above.
			listAdapter = getMonths(cursor_MIN.getLong(cursor_MIN.getColumnIndex(ALL_COLUMNS[1])),
					cursor_MAX.getLong(cursor_MAX.getColumnIndex(ALL_COLUMNS[1])));
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragmentActivity,
					android.R.layout.simple_list_item_1, listAdapter);
			actionBar.setListNavigationCallbacks(adapter, this);

			cursor_MIN.close();
		}
		else {

			Calendar max_cal = Calendar.getInstance();
			listAdapter = getMonths(max_cal.getTimeInMillis(),
					max_cal.getTimeInMillis());
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(fragmentActivity,
					android.R.layout.simple_list_item_1, listAdapter);
			actionBar.setListNavigationCallbacks(adapter, this);

		}
		cursor_MAX.close();
		db.close();
	}


	/**
	 * Formats a clock time in 12-hour form without AM/PM, so 14:05 becomes "2:05".
	 */
	public String write_time(Long params){

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(params);
		return new SimpleDateFormat("h:mm").format(cal.getTime());

	}

	/**
	 * Gives the localized "today" string for a time on today's calendar date, otherwise a label
	 * such as "Monday 3 June" in the default locale.
	 */
	public String write_date(Long params){



		Calendar cal = Calendar.getInstance();
		Calendar today_cal = Calendar.getInstance();
		cal.setTimeInMillis(params);

		if (cal.get(Calendar.YEAR) == today_cal.get(Calendar.YEAR) &&
				cal.get(Calendar.MONTH) == today_cal.get(Calendar.MONTH) &&
				cal.get(Calendar.DATE) == today_cal.get(Calendar.DATE)) {

			return getString(R.string.today);
		}

		return new SimpleDateFormat("EEEE d MMMM").format(cal.getTime());

	}

	/**
	 * A stored time counts as set only when its hour of day is not 0. Cleared times are written at
	 * 00:00, so any real time between 00:00 and 00:59 also reads as unset.
	 */
	public boolean is_available(Long params){

		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(params);
		return cal.get(Calendar.HOUR_OF_DAY) != 0;

	}

	/**
	 * Walks month indexes from the minimum month to max_m + 12 * (max_y - min_y), so month and
	 * year come from i % 12 and min_y + i / 12. Example: min is November of year Y (min_m 10) and
	 * max is February of Y+1 (diff 1 + 12 = 13); i runs 10, 11, 12, 13 and gives November Y,
	 * December Y, January Y+1, February Y+1.
	 */
	public ArrayList<String> getMonths(Long min, Long max) {

		ArrayList<String> list = new ArrayList<String>();

		Calendar today_cal = Calendar.getInstance();
		Calendar max_cal = Calendar.getInstance();
		Calendar min_cal = Calendar.getInstance();
		min_cal.setTimeInMillis(min);
		max_cal.setTimeInMillis(max);

		String[] monthName = getResources().getStringArray(R.array.month_names);

		int min_m = min_cal.get(Calendar.MONTH);
		int max_m = max_cal.get(Calendar.MONTH);
		int min_y = min_cal.get(Calendar.YEAR);
		int max_y = max_cal.get(Calendar.YEAR);

		Log.d("test_minmax_y", min_y + " : " + max_y);
		Log.d("test_minmax_m", min_m + " : " + max_m);

		int diff = max_m + ((max_y - min_y) * 12);
		// creating strings to add to list
		String month = "";
		String year = "";

		for (int i = min_m; i <= diff; i++) {

			// Integer division moves the year forward each time i passes a multiple of 12.
			year = String.format(Locale.getDefault(), "%d", min_y + i/12);
			// For i up to 11, i % 12 equals i, so both branches build the same label; the split
			// only matters once the range crosses a year.
			if (i > 11){
					month = monthName[i % 12] + " " + year;
					list.add(month);
					Log.d("test_months", month);
			}
			else {
				month = monthName[i] + " " + year;
				list.add(month);
				Log.d("test_months", month);
			}
		}
		// Reversed so the newest month sits at position 0 in the dropdown.
		Collections.reverse(list);

		// Today's label is built from the same month_names array, so a match gives today's
		// position. When nothing matches, current_position is left unchanged.
		for (int i = 0; i < list.size(); i++) {
			if(list.get(i).equals(monthName[today_cal.get(Calendar.MONTH)] + " " +
					today_cal.get(Calendar.YEAR))){ current_position = i;}
		}

		Log.d("test_current", current_position + "");
		return list;
	}

	/**
	 * Splits the chosen label on its space into month name and year, which assumes month names
	 * hold no spaces. It records both for saving and then redraws. itemId is ignored.
	 */
	@Override
	public boolean onNavigationItemSelected(int position, long itemId) {
		itmes.clear();
		String name = listAdapter.get(position);
		mMonth = name.split(" ")[0];
		mYear = name.split(" ")[1];
		display(name.split(" ")[0], name.split(" ")[1]);

		return false;
	}

	/**
	 * Saves the selected month both in the bundle and in default preferences. The "action_bar"
	 * value is the full label that onResume looks up with indexOf, and commit writes it
	 * synchronously.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		mItem = actionBar.getNavigationMode();
		outState.putString("month", mMonth);
		outState.putString("year", mYear);
		outState.putInt("action_item", actionBar.getNavigationMode());
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
		SharedPreferences.Editor editor = sharedPreferences.edit();
		editor.putString("month", mMonth);
		editor.putString("year", mYear);
		editor.putString("action_bar", mMonth + " " + mYear);
		editor.commit();

	}

	/**
	 * month and year are captured so that each action can redraw the same month afterwards.
	 */
	public void options(final int inId, final String month, final String year) {


		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setItems(R.array.all_days_options, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// The 'which' argument contains the index position
				// of the selected item
				// 0 for update in_time
				// 1 for update out_time
				// 2 for delete
				switch (which) {
				case 0:

					updateTime(inId, 1, month, year);
					break;

				case 1:

					updateTime(inId, 2, month, year);
					break;

				case 2:

					// The excuse prompt only shows a dialog and does not block, so the day row is
					// deleted straight away; its excuses are removed only if the user confirms
					// that prompt.
					if (ReadFromExcusesDatabase(inId)) deleteExcusesDialog(inId);
					// DeleteFromDatabase returns the deleted row's in_time, which
					// PutIntoAbsenceDatabase turns into an absence record for that date.
					long r = DeleteFromDatabase(inId);
					PutIntoAbsenceDatabase(r);
					cancel_notify(2);
					cancel_notify(3);
					display(month, year);

					break;

				}
			}

		});

		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Rebuilds the PendingIntent with the same receiver, action "ACTION_PING" and request code
	 * param that identify the alarm, so AlarmManager can match and cancel it.
	 */
	public void cancel_notify(int param) {

		AlarmManager alarmManager = (AlarmManager) fragmentActivity.getSystemService(Context.ALARM_SERVICE);
		Intent notificationIntent = new Intent(fragmentActivity, NotificationReceiver.class);
		notificationIntent.setAction("ACTION_PING");
		notificationIntent.putExtra("key", param);
		PendingIntent broadcast = PendingIntent.getBroadcast(fragmentActivity, param, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		alarmManager.cancel(broadcast);

	}

	/**
	 * Loads the attendance rows of one month into cards and attaches a long-press handler. The
	 * bounds run from day 1 at 00:01:00 to the last day at 23:59:00, and the query keeps in_time
	 * strictly between them. Example: "February" of a leap year gets a last day of 29.
	 */
	public void display(final String month, final String year){


		int i = 0;
		itmes.clear();

		// creating two calendar one for min and the other for max
		Calendar min = Calendar.getInstance();
		min.clear();
		Calendar max = Calendar.getInstance();
		max.clear();

		int feb_max;

			min.set(Integer.parseInt( year ), (getMonthNum(month)), 1, 0, 1, 0);
			// February has 29 days only in leap years
			feb_max = new GregorianCalendar().isLeapYear(Integer.parseInt( year )) ? 29 : 28;


		// Month lengths indexed by 0-based month number, the same numbering getMonthNum returns.
		int[] month_max_day = new int[]{ 31, feb_max, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};
		max.set(Integer.parseInt( year ), (getMonthNum(month)), month_max_day[(getMonthNum(month))], 23, 59, 0);

		Long minTime = min.getTimeInMillis();
		Long maxTime = max.getTimeInMillis();


		Log.d("ReadFromDatabase", write_date(minTime)+ " : " + write_date(maxTime));

		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");


		// defining the database
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// creating tables structure

		String[] ALL_COLUMNS = {
				"_id",
				"in_time",
				"expect_time",
				"out_time",
				"late_time",
				"early_late_time",
				"_DaysAttend"
		};


		int count = 0;
		int diff = 0;
		// initializing the cursor
		Cursor cursor = db.rawQuery("SELECT * FROM " + username + company_code
				+ ALL_COLUMNS[6] + " WHERE " + ALL_COLUMNS[1] + " > " + minTime + " AND " +
				ALL_COLUMNS[1] + " < " + maxTime + " ORDER BY " + ALL_COLUMNS[1] + " ASC", null);
		// adding items to serial array list
		if (cursor != null ) {
			count = cursor.getCount();
			// Rows come back in ascending in_time, so reading from the last row backwards fills
			// itmes newest first.
			if  (cursor.moveToLast()) {
				// fetching data in variables
				do{
					Item item = new Item();
					item.idTag = cursor.getInt(cursor.getColumnIndex(ALL_COLUMNS[0]));
					item.date = write_date(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[1])));

					if (is_available(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[1])))) {
						item.attend = write_time(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[1])));
					}
					else { item.attend = "--:--"; }

					if (is_available(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[2])))) {
						item.ex_leave = write_time(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[2])));
					}
					else { item.ex_leave = "--:--"; }

					if (is_available(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[3])))) {
						item.leave = write_time(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[3])));
					}
					else { item.leave = "--:--"; }

					item.late = cursor.getInt(cursor.getColumnIndex(ALL_COLUMNS[4]));
					// Adds up late_time, in minutes, over the month for the total card.
					diff = diff + item.late;


					// set colours for the indicators
					if (is_available(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[1])))) {
						item.attend_col = R.drawable.circle_b;

						if (is_available(cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[3])))) {
							// The difference is in milliseconds; only its sign matters to
							// back_color.
							int completed_time = ((int) (cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[3])) - cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[2]))));
							item.leave_col = back_color(completed_time, 1);
						} else {
							item.leave_col = R.drawable.circle_w;
						}
						item.late_col = back_color(cursor.getInt(cursor.getColumnIndex(ALL_COLUMNS[4])), 2);

					} else {
						item.attend_col = R.drawable.circle_w;
						item.leave_col = R.drawable.circle_w;
						item.late_col = R.drawable.circle_w;
					}
					itmes.add(i, item);
					++i;

				} while (cursor.moveToPrevious());
			}
			// After the loop i equals the row count, so the total card is appended even for a
			// month with no rows, showing a count of 0. Example: diff 135 logs as "2 h 15 m".
			if (i == count) {
				Item item = new Item();
				item.is_total = true;
				item.total = diff;
				item.count = i;
				itmes.add(i, item);
				Log.d("test_total", (diff / 60) + " h " + (diff % 60) + " m");
			}
		}
		cursor.close();
		db.close();


		// creating and setting the adapter
		ItemAdapter adapter = new ItemAdapter(fragmentActivity, R.layout.cards, itmes);
		ListView listView = (ListView) mainView.findViewById(R.id.list_cards);
		listView.setAdapter(adapter);
		listView.setLongClickable(true);
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {


				// Only cards whose card_date tag is 0 or more open the options dialog; the tag
				// holds the row id passed on as inId.
				if ((Integer) view.getTag(R.id.card_date) >= 0) {
					options((Integer) view.getTag(R.id.card_date), month, year);
				}

				return true;
			}

		});

	}

	/**
	 * Linear search that returns the 0-based position of the name in month_names.
	 */
	private int getMonthNum(String name){
		String[] monthName = getResources().getStringArray(R.array.month_names);

		// returns the array length when the name is not found
		int number;
		for (number = 0; number < monthName.length && !name.equals(monthName[number]); number++) {}
		return number;
	}

	/**
	 * Tests whether the time lies inside any row of the vacations table, with both bounds
	 * inclusive. On a match it stores the first matching _id in vacation_id and returns true;
	 * otherwise it sets vacation_id to -1.
	 */
	public boolean isaVacationDay(long idTimeTaptoVacationDB) {


		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");

		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		String[] ALL_COLUMNS = {
				"_Vacations",
				"_id",
				"type",
				"start_date",
				"end_date",
				"days_total"
		};


			String taptime = "SELECT * FROM  " + username + company_code + ALL_COLUMNS[0] +
					" WHERE " + idTimeTaptoVacationDB + " >= " + ALL_COLUMNS[3] + " AND " +
					idTimeTaptoVacationDB + " <= " + ALL_COLUMNS[4];

			// select the vacations that contain the given time
			Cursor cursor = db.rawQuery(taptime, null);
			// check if the cursor is not null before running code
			if (cursor != null) {
				cursor.moveToFirst();
				//checks if there is a vacation containing the given time
				int count = cursor.getCount();
				if (count > 0) {
					vacation_id = cursor.getInt(cursor.getColumnIndex(ALL_COLUMNS[1]));
					cursor.close();
					db.close();
					return true;
				} else {
					vacation_id = -1;

					cursor.close();
					db.close();
					return false;
				}

			}

			cursor.close();
			db.close();
			return false;

	}
	
	/**
	 * Reads the in_time of the row being removed and, if it falls on today, resets today's cached
	 * preference values. It then deletes the row and returns the in_time for the absence record.
	 */
	public long DeleteFromDatabase(int dellId ) {

		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");

		// defining the database
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// creating tables structure

		String[] ALL_COLUMNS = {
				"_DaysAttend",
				"_id",
				"in_time"
		};

		// select the day row with the given id
		String deleteQuery = "SELECT * FROM " + username + company_code
				+ ALL_COLUMNS[0] + " WHERE " + ALL_COLUMNS[1] + " = " + dellId;
		Cursor cursor = db.rawQuery(deleteQuery, null);
		// check if the cursor is not null before running code
		Long write = null;
		String delete = null;
		if (cursor != null && cursor.moveToFirst()){
			do {
				// _id selects one row; the loop would keep the last row's value if there were
				// several.
				write = cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[2]));

			} while (cursor.moveToNext());

		}

		Calendar today_d = Calendar.getInstance();
		int today_year = today_d.get(Calendar.YEAR);
		int today_month = today_d.get(Calendar.MONTH);
		int today_day = today_d.get(Calendar.DAY_OF_MONTH);
		today_d.clear();
		// Today at 00:00:00 is used both to compare dates and as the reset value, which
		// is_available reads as unset.
		today_d.set(today_year, today_month, today_day, 0, 0, 0);

		Calendar primary_day = Calendar.getInstance();
		primary_day.clear();
		primary_day.setTimeInMillis(write);

		cursor.close();

		if (primary_day.get(Calendar.YEAR) == today_d.get(Calendar.YEAR) &&
				primary_day.get(Calendar.MONTH) == today_d.get(Calendar.MONTH) &&
				primary_day.get(Calendar.DATE) == today_d.get(Calendar.DATE)) {

			SharedPreferences.Editor editor = SPManager.edit();

			editor.putLong("attend", today_d.getTimeInMillis());
			editor.putLong("exp_leave", today_d.getTimeInMillis());
			editor.putLong("leave", today_d.getTimeInMillis());
			editor.putInt("late", 0);
			editor.commit();
		}

		delete = "DELETE FROM " + username + company_code + ALL_COLUMNS[0] + " WHERE " + ALL_COLUMNS[1] + " = " + dellId;
		Log.d("test_delete_v", delete);
		db.execSQL(delete);
		db.close();

		return write;
		
	}

	/**
	 * Records an absence for the calendar date of the given time, stored as midnight, with its
	 * vacation flag and vacation id.
	 */
	public void PutIntoAbsenceDatabase(long idTimeTapFromDay) {



			SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

			String username = SPManager.getString("username", "U");
			String company_code = SPManager.getString("company_code", "NO");

			AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
			SQLiteDatabase db = mDbHelper.getReadableDatabase();

			Calendar cal = Calendar.getInstance();
			cal.setTimeInMillis(idTimeTapFromDay);
			int day_year = cal.get(Calendar.YEAR);
			int day_month = cal.get(Calendar.MONTH);
			int day_day = cal.get(Calendar.DAY_OF_MONTH);
			cal.clear();
			cal.set(day_year, day_month, day_day, 0, 0 ,0);

			// create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();

			values.put("date", cal.getTimeInMillis());
			// isaVacationDay must run before vacation_id is read on the next line, because it sets
			// that field; ContentValues stores the boolean as 1 or 0.
			values.put("is_vacation", isaVacationDay(cal.getTimeInMillis()));
			values.put("vacation_id", vacation_id);

			// insert the new row
			db.insert(username + company_code + "_DaysAbsence", "true", values);
			db.close();

	}

	/**
	 * Loads the row's stored in, out and expected-leave times, then opens the picker on in_time
	 * (type 1) or out_time (type 2). Any other type opens nothing.
	 */
	public void updateTime(int idTaptoDay, int type, final String month, final String year) {

		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");

		// defining the database
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// creating tables structure

		String[] ALL_COLUMNS = {
				"_DaysAttend",
				"_id",
				"in_time",
				"expect_time",
				"out_time",
				"late_time"
		};

		// select the day row with the given id
		String deleteQuery = "SELECT * FROM " + username + company_code
				+ ALL_COLUMNS[0] + " WHERE " + ALL_COLUMNS[1] + " = " + idTaptoDay;
		Cursor cursor = db.rawQuery(deleteQuery, null);
		// check if the cursor is not null before running code
		Long write = null;
		Long leave = null;
		Long exp_leave = null;
		if (cursor != null && cursor.moveToFirst()){
			do {
				write = cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[2]));
				leave = cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[4]));
				exp_leave = cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[3]));

				Log.d("ReadFromDatabase", Long.toString(write));


			} while (cursor.moveToNext());

		}
		cursor.close();
		db.close();
		if (type == 1) { timeDialog(write, type, idTaptoDay, month, year, exp_leave); }
		else if (type == 2) { timeDialog(leave, type, idTaptoDay, month, year, exp_leave); }

	}

	/**
	 * The picker starts at the stored time's hour and minute. The calendar keeps that date, so
	 * setting only changes hour and minute before UpdateDatabase and a redraw.
	 */
	public void timeDialog(final long write, final int mode, final int data_id, final String month, final String year, final long ex_out) {
		final TimePicker picker = new TimePicker(fragmentActivity);
		final Resources res = fragmentActivity.getResources();
		final Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.setTimeInMillis(write);
		picker.setCurrentHour(cal.get(Calendar.HOUR_OF_DAY));
		picker.setCurrentMinute(cal.get(Calendar.MINUTE));

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setView(picker);

		if ( mode == 1 ){
			builder.setTitle(res.getString(R.string.attend_time_title));
		}
		else if ( mode == 2 ){
			builder.setTitle(res.getString(R.string.leave_time_title));

		}

		builder.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				cal.set(Calendar.HOUR_OF_DAY, picker.getCurrentHour());
				cal.set(Calendar.MINUTE, picker.getCurrentMinute());
				UpdateDatabase(cal.getTimeInMillis(), mode, data_id, ex_out);
				display(month, year);

			}
		})
		.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {

				dialog.cancel();

			}

		});

		// Only the leave dialog offers Delete, which writes 00:00 so is_available treats the leave
		// time as unset, and cancels alarms 2 and 3.
		if (mode == 2 ) {

			builder.setNeutralButton(R.string.delete, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {


					cal.set(Calendar.HOUR_OF_DAY, 0);
					cal.set(Calendar.MINUTE, 0);
					UpdateDatabase(cal.getTimeInMillis(), mode, data_id, ex_out);
					cancel_notify(2);
					cancel_notify(3);
					display(month, year);

				}
			});
		}



		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	/**
	 * Writes an edited arrival (mode 1) or leave (mode 2) time to the row with the given _id,
	 * deriving the expected leave, lateness or early-leave minutes from the configured "H:MM"
	 * preferences. When the edited day is today, it also refreshes the cached preference values.
	 */
	public void UpdateDatabase(long date, int mode, int data_id, long ex_out) {

		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");

		// defining the database
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// reading the default times


		String default_attendance_end_time = SPManager.getString("attendance_end_time", "8:30");
		String default_attendance_start_time = SPManager.getString("attendance_start_time", "7:30");
		String default_leave_end_time = SPManager.getString("leave_end_time", "15:45");
		String default_leave_start_time = SPManager.getString("leave_start_time", "14:45");
		// Each preference is split on ':' into hour and minute, so "7:30" gives 7 and 30.
		Integer start_hour = Integer.parseInt(default_attendance_start_time.split(":")[0]);
		Integer start_minute = Integer.parseInt(default_attendance_start_time.split(":")[1]);
		Integer end_hour = Integer.parseInt(default_leave_end_time.split(":")[0]);
		Integer end_minute = Integer.parseInt(default_leave_end_time.split(":")[1]);
		Integer arrival_end_hour = Integer.parseInt(default_attendance_end_time.split(":")[0]);
		Integer arrival_end_minute = Integer.parseInt(default_attendance_end_time.split(":")[1]);
		Integer leave_start_hour = Integer.parseInt(default_leave_start_time.split(":")[0]);
		Integer leave_start_minute = Integer.parseInt(default_leave_start_time.split(":")[1]);

		Calendar today_d = Calendar.getInstance();
		int today_year = today_d.get(Calendar.YEAR);
		int today_month = today_d.get(Calendar.MONTH);
		int today_day = today_d.get(Calendar.DAY_OF_MONTH);
		today_d.clear();
		today_d.set(today_year, today_month, today_day, 0, 0, 0);

		Calendar sameday = Calendar.getInstance();
		sameday.clear();
		sameday.setTimeInMillis(date);

		// create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();

		if (mode == 1) {

			Calendar in_time = Calendar.getInstance();
			in_time.clear();
			in_time.setTimeInMillis(date);

			Calendar begin_cal = Calendar.getInstance();
			begin_cal.clear();
			begin_cal.setTimeInMillis(date);
			begin_cal.set(Calendar.HOUR_OF_DAY, start_hour);
			begin_cal.set(Calendar.MINUTE, start_minute);

			Calendar exp_out_t_s = Calendar.getInstance();
			exp_out_t_s.clear();
			exp_out_t_s.setTimeInMillis(date);
			exp_out_t_s.set(Calendar.HOUR_OF_DAY, leave_start_hour);
			exp_out_t_s.set(Calendar.MINUTE, leave_start_minute);

			Calendar exp_out_t_e = Calendar.getInstance();
			exp_out_t_e.clear();
			exp_out_t_e.setTimeInMillis(date);
			exp_out_t_e.set(Calendar.HOUR_OF_DAY, end_hour);
			exp_out_t_e.set(Calendar.MINUTE, end_minute);

			// Expected leave is the arrival time plus the gap from attendance start to leave
			// start, limited to the range from leave start to leave end. With the defaults the gap
			// is 7:30 to 14:45, or 7 h 15 m: arriving 8:00 gives 15:15, 7:00 gives 14:15 raised to
			// 14:45, and 9:00 gives 16:15 lowered to 15:45.
			long exp_time = in_time.getTimeInMillis() + (exp_out_t_s.getTimeInMillis() - begin_cal.getTimeInMillis());

			if (exp_time < exp_out_t_s.getTimeInMillis()) {
				exp_time = exp_out_t_s.getTimeInMillis();
			}

			if (exp_time > exp_out_t_e.getTimeInMillis()) {
				exp_time = exp_out_t_e.getTimeInMillis();
			}

			Calendar attend_e = (Calendar) in_time.clone();

			// Sets the attendance end hour and minute on the arrival date, keeping the arrival's
			// seconds.
			attend_e.set(in_time.get(Calendar.YEAR), in_time.get(Calendar.MONTH), in_time.get(Calendar.DAY_OF_MONTH), Integer.parseInt(default_attendance_end_time.split(":")[0]), Integer.parseInt(default_attendance_end_time.split(":")[1]));
			// Lateness is the minutes past attendance_end_time, 0 when on time. With the default
			// 8:30, arriving at 8:50 gives 20.
			int duration = (int) (in_time.getTimeInMillis() - attend_e.getTimeInMillis());
			if(duration > 0) {
				duration = duration /1000 /60;
			} else { duration = 0; }

			values.put("in_time", date);
			values.put("expect_time", exp_time);
			values.put("late_time", duration);

			if (sameday.get(Calendar.YEAR) == today_d.get(Calendar.YEAR) &&
					sameday.get(Calendar.MONTH) == today_d.get(Calendar.MONTH) &&
					sameday.get(Calendar.DATE) == today_d.get(Calendar.DATE)) {

				SharedPreferences.Editor editor = SPManager.edit();

				editor.putLong("attend", date);
				editor.putLong("exp_leave", exp_time);
				editor.putInt("late", duration);
				editor.commit();
			}

		}
		else if (mode == 2) {


			Calendar out_Tap = Calendar.getInstance();
			out_Tap.setTimeInMillis(date);

			// A positive value means leaving before the expected time. Example: expected 15:15,
			// out 14:45 gives 30 minutes; an out time cleared to 00:00 counts as 0.
			int out_late = (int) (ex_out - date);

			if(out_late > 0) {
				if (out_Tap.get(Calendar.HOUR_OF_DAY) != 0) {out_late = out_late /1000 /60;} else { out_late = 0; }
			} else out_late = 0;

			values.put("out_time", date);
			values.put("early_late_time", out_late);

			if (sameday.get(Calendar.YEAR) == today_d.get(Calendar.YEAR) &&
					sameday.get(Calendar.MONTH) == today_d.get(Calendar.MONTH) &&
					sameday.get(Calendar.DATE) == today_d.get(Calendar.DATE)) {

				SharedPreferences.Editor editor = SPManager.edit();

				editor.putLong("leave", date);
				editor.commit();
			}
		}


		// Which row to update, based on the ID
		String selection = "_id LIKE ?";
		String[] selectionArgs = {String.valueOf(data_id)};

		db.update(username + company_code + "_DaysAttend", values, selection, selectionArgs);
		db.close();

	}

	/**
	 * Returns true when the excuses table holds at least one row whose day_id equals the given day
	 * id.
	 */
	public boolean ReadFromExcusesDatabase( int day_id) {

		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");

		// defining the database
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// creating tables structure

		String[] ALL_COLUMNS = {
				"_id",
				"start_time",
				"back_time",
				"excuse_time",
				"type",
				"_Excuses",
				"day_id"
		};

		Calendar today_d = Calendar.getInstance();
		int today_year = today_d.get(Calendar.YEAR);
		int today_month = today_d.get(Calendar.MONTH);
		int today_day = today_d.get(Calendar.DAY_OF_MONTH);
		today_d.clear();
		today_d.set(today_year, today_month, today_day, 0, 0, 0);

		Long time_of_day = today_d.getTimeInMillis();
		today_d.set(Calendar.DATE, today_day + 1);
		Long time_of_tommorow = today_d.getTimeInMillis();

		Log.d("mode", time_of_day + "");
		Log.d("mode", time_of_tommorow + "");
		// select the excuses of the given day
		String taptime = "SELECT * FROM " + username + company_code + ALL_COLUMNS[5] + " WHERE " + ALL_COLUMNS[6] + " == " + day_id
				+ " ORDER BY " + ALL_COLUMNS[1] + " ASC";

		Cursor cursor = db.rawQuery(taptime, null);
		if (cursor != null ) {
			//checks if there is an excuse for the given day
			int count = cursor.getCount();
			if (count > 0) {
				cursor.close();
				db.close();
				return true;
			} else {
				cursor.close();
				db.close();
				return false;
			}
		}
		cursor.close();
		db.close();
		return false;

	}
	
	/**
	 * Reads the start_time of the day's excuses and, if it falls on today, resets the three cached
	 * excuse times to today at 00:00:00 (milliseconds kept from now). It then deletes every excuse
	 * row with that day_id.
	 */
	public void DeleteFromExcuseDatabase(int dellId ) {

		SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = SPManager.getString("username", "U");
		String company_code = SPManager.getString("company_code", "NO");

		// defining the database
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(fragmentActivity);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();

		// creating tables structure

		String[] ALL_COLUMNS = {
				"_Excuses",
				"_id",
				"start_time",
				"day_id"
		};

		// select the excuses of the given day
		String deleteQuery = "SELECT * FROM  " + username + company_code + ALL_COLUMNS[0] + " WHERE " + ALL_COLUMNS[3] + " = " + dellId;
		Cursor cursor = db.rawQuery(deleteQuery, null);
		// check if the cursor is not null before running code
		Long write = null;
		String delete = null;
		if (cursor != null && cursor.moveToFirst()){
			do {
				write = cursor.getLong(cursor.getColumnIndex(ALL_COLUMNS[2]));

			} while (cursor.moveToNext());

		}

		Calendar today_d = Calendar.getInstance();
		int today_year = today_d.get(Calendar.YEAR);
		int today_month = today_d.get(Calendar.MONTH);
		int today_day = today_d.get(Calendar.DAY_OF_MONTH);
		today_d.clear();
		today_d.set(today_year, today_month, today_day, 0, 0, 0);

		Calendar primary_day = Calendar.getInstance();
		primary_day.clear();
		primary_day.setTimeInMillis(write);

		cursor.close();

		if (primary_day.get(Calendar.YEAR) == today_d.get(Calendar.YEAR) &&
				primary_day.get(Calendar.MONTH) == today_d.get(Calendar.MONTH) &&
				primary_day.get(Calendar.DATE) == today_d.get(Calendar.DATE)) {

			SharedPreferences.Editor editor = SPManager.edit();

			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.HOUR_OF_DAY, 0);
			cal.set(Calendar.MINUTE, 0);
			cal.set(Calendar.SECOND, 0);
			long time = cal.getTimeInMillis();

			editor.putLong("personal_excuse_time", time);
			editor.putLong("work_excuse_time", time);
			editor.putLong("back_excuse_time", time);
			editor.commit();
		}

		delete = "DELETE FROM " + username + company_code + ALL_COLUMNS[0] + " WHERE " + ALL_COLUMNS[3] + " = " + dellId;
		Log.d("test_delete_v", delete);
		db.execSQL(delete);
		db.close();
		
	}
	
	/**
	 * Confirmation dialog; only the positive button deletes the day's excuses, and cancelling
	 * leaves them in place.
	 */
	public void deleteExcusesDialog(final int day_id) {
		
	AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);

	// Get the layout inflater
	LayoutInflater inflater = fragmentActivity.getLayoutInflater();

	SharedPreferences SPManager = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
	boolean logged = SPManager.getBoolean("logged_in", false);

	builder.setMessage(R.string.delete_day_excuse)
		.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {


					DeleteFromExcuseDatabase(day_id);


			}
		})
		.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}

		}).setCancelable(true);

	AlertDialog alertDialog = builder.create();
	alertDialog.show();
	
}

	/**
	 * Picks an indicator drawable. Mode 1 (leave) gives red for a negative value and blue
	 * otherwise. Mode 2 (late) gives red above 0 and falls through to white otherwise, and any
	 * other mode gives white. Example: late 5 in mode 2 gives red; 0 gives white.
	 */
	public int back_color(int late, int param){
		switch (param) {
		case 1:
			if (late < 0) {
				return R.drawable.circle_r;
			}
			else {
				return R.drawable.circle_b;
			}
		case 2:
			if (late > 0) {
				return R.drawable.circle_r;
			}
		default:
			return R.drawable.circle_w;
			}
	}

}
