/*
 * Shows the excuse rows of one month from a per-user SQLite table, and lets the user add, retime
 * and delete them. Table names are the stored username and company code followed by a suffix. The
 * action bar's list navigation offers one "Month Year" entry for each month from the oldest to the
 * newest attendance day, and picking an entry runs display, which rebuilds the card list. Adding
 * an excuse goes through a date dialog, a type choice and a time dialog, then writes the time into
 * shared preferences, finds that date's attendance day and inserts or updates the excuse row. In
 * the display and save paths, a stored time whose hour of day is 0 counts as not set.
 */
package com.torvoria.attendancemanager;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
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
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TimePicker;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

/**
 * The fragment is its own action-bar navigation listener, so choosing a month in the list calls
 * onNavigationItemSelected below.
 */
public class Excuses extends Fragment implements ActionBar.OnNavigationListener {

	/**
	 * Host activity, cast in onCreateView; every database helper, preference read and dialog here
	 * uses it, so the other methods rely on the view having been created first.
	 */
	private FragmentActivity fc;
	/**
	 * Rows for the card list, rebuilt on every display call: the excuse rows newest first, then
	 * one total row.
	 */
	private ArrayList <Item> itmes = new ArrayList<Item>();
	private View mainView;
	private ActionBar actionBar;
	/**
	 * "Month Year" labels, newest first; their positions are the action-bar navigation positions,
	 * so onNavigationItemSelected, current_position and updateExcusesPage all index into this
	 * list.
	 */
	private ArrayList<String> listAdapter = new ArrayList<String>();
	/**
	 * Month name and year of the shown month, set on navigation and kept in onSaveInstanceState;
	 * the add flow redraws with them.
	 */
	private String mMonth;
	private String mYear;
	
	/**
	 * Replaced on the worker thread in loadingDialog; the runnable posted to the UI thread then
	 * reads its site_txt.
	 */
	private URLConnectionReaderV4 URLConn = new URLConnectionReaderV4();
	private ProgressDialog pd;
	/**
	 * Index of the current calendar month within listAdapter, set by getMonths; it keeps its
	 * previous value (0 at first) when the current month is not listed.
	 */
	private int current_position;
	
	/**
	 * Navigation index of the month that holds the date picked for a new excuse, or -1 when that
	 * month is not in listAdapter.
	 */
	private int mItem = -1;

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		// The cast throws if the host activity is not a FragmentActivity.
		fc = (FragmentActivity) super.getActivity();
		setHasOptionsMenu(true);
		mainView = inflater.inflate(R.layout.vacatoin_cards_list, container, false);

		actionBar = fc.getActionBar();
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		
		// Without a login the main fragment replaces this one, but the rest of this method still
		// runs and builds the view.
		if(!preference.getBoolean("logged_in", false))
		{
	        FragmentManager fm = getFragmentManager();
			MainActivity mainF = new MainActivity();
			fm.beginTransaction().replace(R.id.content_frame, mainF).commit();
		}
		if (savedInstanceState != null)
		{
	        Log.d("_item", savedInstanceState.getInt("action_item", 0)
	                + "savedInstanceState");
	        // Restores the navigation mode saved under "action_item" in onSaveInstanceState, with
	        // 0 as the default.
	        actionBar.setNavigationMode(savedInstanceState.getInt("action_item", 0));

		}
		
		// Loads the month list into the action bar before the view is returned.
		ReadFromDatabase();
		
		return mainView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		// List navigation and AttendanceCheckerIntentService are set up only for a logged-in user,
		// and the intent carries the extra "Activity" set to true.
		if(preference.getBoolean("logged_in", false)){
			actionBar.setDisplayShowTitleEnabled(false);
	    	actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	    	Intent i = new Intent(fc, AttendanceCheckerIntentService.class);
	    	i.putExtra("Activity", true);
	    	fc.startService(i);
		}
	}
	@Override
	public void onStop() {
		super.onStop();
    	// Undoes the action-bar changes made in onResume, so other screens get their title and
    	// standard navigation back.
    	actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);

	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle){
		super.onSaveInstanceState(bundle);
    	
    	// The shown month is kept both in the bundle and in default preferences; "action_bar"
    	// stores the combined label in the same format listAdapter holds.
    	bundle.putString("month", mMonth);
    	bundle.putString("year", mYear);
    	bundle.putInt("action_item", actionBar.getNavigationMode());
    	
    	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
    	SharedPreferences.Editor editor = preference.edit();
    	editor.putString("month", mMonth );
    	editor.putString("year", mYear );
    	editor.putString("action_bar", mMonth +" "+mYear );
    	// commit writes synchronously, so the values are stored before this method returns.
    	editor.commit();
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    inflater.inflate(R.menu.main, menu);
	    
	    /*	Disable the functions that doesn't use	*/
    	menu.findItem(R.id.logout).setVisible(false);
    	menu.findItem(R.id.add_vacation).setVisible(false);
    	menu.findItem(R.id.done_vacation).setVisible(false);
    	menu.findItem(R.id.add_times).setVisible(false);
    	menu.findItem(R.id.add_day).setVisible(false);
    	menu.findItem(R.id.reload).setVisible(false);
    	menu.findItem(R.id.add_times).setVisible(false);
    	
    	// Add excuse is shown in both branches; only reload2 depends on "manual" and is shown when
    	// manual mode is off.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(fc);
    	/*	Enable the corresponding menu	*/
    	if(!sp.getBoolean("manual", false))
    	{
    	    menu.findItem(R.id.add_excuse).setVisible(true);
    	    menu.findItem(R.id.reload2).setVisible(true);
    	}
    	else
    	{
    	    menu.findItem(R.id.reload2).setVisible(false);
    	    menu.findItem(R.id.add_excuse).setVisible(true);
    	}

        return;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case R.id.action_settings:{
	        	openSettings();
	            return true;
	        }
	        case R.id.current_month:{
	        	// Runs the same path as choosing the current month from the list, then moves the
	        	// list selection there so the list and the cards agree.
	        	onNavigationItemSelected(current_position, current_position);
				actionBar.setSelectedNavigationItem(current_position);
	            return true;
	        }
	        case R.id.reload2:{
	        	// reload2 starts the server check in loadingDialog.
	        	loadingDialog();
	            return true;
	        }
	        case R.id.add_excuse:{
	        	addTime();
	            return true;
	        }
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
    private void openSettings() {
    		
    		Intent intent = new Intent(fc, SettingsActivity.class);
        	startActivity(intent);
    		
    	}
	/**
	 * Builds the navigation list from the attendance-day table: it fetches the row with the
	 * greatest in_time and the row with the least, and getMonths spans the months between them.
	 */
	public void ReadFromDatabase() {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		String user = preference.getString("username", "U");
		String company =  preference.getString("company_code", "NO");

		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();

		String[] projection = {
		    "_id",
		    "in_time",
		    "expect_time",
		    "out_time",
		    "late_time",
		    "early_late_time",
		    "_DaysAttend"};
       // The table name is username + company_code + "_DaysAttend"; with the defaults "U" and "NO"
       // that gives "UNO_DaysAttend".
       Cursor c2 = db.rawQuery("SELECT * FROM "+ user+company + projection[6] +" WHERE " + projection[1] + " = " +
               "(SELECT MAX("+projection[1]+") FROM "+user+company+projection[6]+")", null);
		// The min query runs only when the max query found rows; both read the same table, so c3
		// then has at least one row as well.
		if(c2.getCount() != 0){
		    c2.moveToFirst();
		    Long max = c2.getLong(c2.getColumnIndex(projection[1]));
	    	Log.d("test_max",write_date(max));
               Cursor c3 = db.rawQuery("SELECT * FROM "+ user+company + projection[6] +" WHERE " + projection[1] + " = " +
				"(SELECT MIN("+projection[1]+") FROM "+user+company+projection[6]+")", null);
	    	
	    	c3.moveToFirst();

	    	Long min = c3.getLong(c3.getColumnIndex(projection[1]));
	    	Log.d("test_min",write_date(min));
	    	
	    	// The min in_time from c3 is the start of the span and the max from c2 is the end.
	    	listAdapter = getMonths(c3.getLong(c3.getColumnIndex(projection[1])),
					c2.getLong(c2.getColumnIndex(projection[1])));
	    	ArrayAdapter<String> aa = new ArrayAdapter<String>(fc, android.R.layout.simple_list_item_1, listAdapter);
	        actionBar.setListNavigationCallbacks(aa, this);

	        c3.close();
		}
		else{
	    	// An empty table still yields one entry, the current month, so navigation always has a
	    	// list.
	    	Calendar mCal = Calendar.getInstance();
	    	listAdapter = getMonths(mCal.getTimeInMillis(),mCal.getTimeInMillis());
	    	
	    	ArrayAdapter<String> aa = new ArrayAdapter<String>(fc, android.R.layout.simple_list_item_1, listAdapter);
	        actionBar.setListNavigationCallbacks(aa, this);
		}
		// c2 and db are closed on both branches; c3 exists only in the first branch and is closed
		// there.
		c2.close();
		db.close();
	}
	
    	/**
    	 * Formats as 12-hour "h:mm" with no AM/PM marker, so 14:05 and 02:05 both read "2:05".
    	 */
    	public String write_time(Long a){
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(a);
	    SimpleDateFormat sdf = new SimpleDateFormat("h:mm");
	    String strDate = sdf.format(mCal.getTime());
    		return strDate;
    	}
    	
    	/**
    	 * Returns the localized "today" string when the instant falls on today's calendar day;
    	 * otherwise returns weekday, day number and month name, with no year.
    	 */
    	public String write_date(Long a){
       	Calendar mCal = Calendar.getInstance();
               Calendar to_day = Calendar.getInstance();
       	mCal.setTimeInMillis(a);
       	if(mCal.get(Calendar.YEAR) == to_day.get(Calendar.YEAR)
                   && mCal.get(Calendar.MONTH) == to_day.get(Calendar.MONTH)
                   && mCal.get(Calendar.DAY_OF_MONTH) == to_day.get(Calendar.DAY_OF_MONTH)){
       		return getString(R.string.today);
       	}else{
       		SimpleDateFormat sdf = new SimpleDateFormat("EEEE d MMMM");
       		String strDate = sdf.format(mCal.getTime());
       		return strDate;
       	}
       	
       }
	/**
	 * Hour of day 0 marks a time as not set, because the code stores unset excuse times as
	 * midnight; a real time from 00:00 to 00:59 is also reported as unavailable.
	 */
	public boolean is_available(Long a){
		Calendar mCal = Calendar.getInstance();
		mCal.setTimeInMillis(a);
		if(mCal.get(Calendar.HOUR_OF_DAY) == 0){
			return false;
		}
		else return true;
	}

	// Builds the "Month Year" list from the oldest to the newest date, newest first
	public ArrayList<String> getMonths( Long a,Long b) {
		// Months are counted on one scale, where month m of year min_y+k is m+12k. For example,
		// the oldest in November of year Y (min_m=10) and the newest in February of Y+1
		// (max_m=1+12=13) give i=10..13: November Y, December Y, January Y+1, February Y+1.
		ArrayList<String> months = new ArrayList<String>();
		
		Calendar to_cal = Calendar.getInstance();
		Calendar mCal = Calendar.getInstance();
		Calendar nCal = Calendar.getInstance();
		mCal.setTimeInMillis(a);
		nCal.setTimeInMillis(b);
		
		// month_names must hold twelve names in calendar order, because Calendar.MONTH values
		// 0..11 index it.
		String[] month = getResources().getStringArray(R.array.month_names);

		    int min_m = mCal.get(Calendar.MONTH);
		    int max_m = nCal.get(Calendar.MONTH);
		    int min_y = mCal.get(Calendar.YEAR);
		    int max_y = nCal.get(Calendar.YEAR);
		Log.d("test_minmax_y",""+min_y +" : " + max_y);
		Log.d("test_minmax_m",""+min_m +" : " + max_m);
		    max_m += (max_y - min_y)*12;
		    
		    for(int i = min_m; i <= max_m; i++){
				// i/12 gives the year offset, so i=13 maps to min_y+1.
				String year = String.format(Locale.getDefault(), "%d",min_y+(i / 12));
				if(i > 11){
				    months.add(month[i % 12] + " " + year);
				    Log.d("test_months",month[i % 12] + " " + year);
				}
				else{
				    months.add(month[i] + " " + year);
				    Log.d("test_months",month[i] + " " + year);
				}
		    }
		    // The reversal puts the newest month at position 0.
		    Collections.reverse(months);
			for(int i = 0; i < months.size(); i++){
				 // The label is built in the same "name year" format, so this match decides the
				 // position that the current-month action jumps to.
				 if(months.get(i).equals(month[to_cal.get(Calendar.MONTH)]+ " " + to_cal.get(Calendar.YEAR)))
					 	current_position = i;
					 
			 }
			Log.d("test_current",""+current_position);
		return months;
	}
	 /**
	  * Called with the chosen list position. The label is split on a space, so month names must
	  * contain no spaces for result[0] and result[1] to be the month and the year.
	  */
	 @Override
	 public boolean onNavigationItemSelected(int position, long id) {

		 itmes.clear();
		 String st = listAdapter.get(position);
		 String[] result =st.split(" ");
		 String month = result[0];
		 String year = result[1];
		 mMonth = month;
		 mYear = year;
		 display(month, year);
		 return false;    }
		 
		 /**
		  * Long-press menu for one excuse row: entry 0 edits its start time (mode 1), entry 1
		  * edits its back time (mode 2), entry 2 deletes it; month and year are kept so the list
		  * can be redrawn afterwards.
		  */
		 public void options(final int inId,final String month,final  String year){		 
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setItems(R.array.excuses_options, new DialogInterface.OnClickListener() {
					   public void onClick(DialogInterface dialog, int which) {
			           switch (which)
					    {
			        	case 0:
			        		updateTime(inId, 1,month,year);
				            break;
				        case 1: 
			        		updateTime(inId, 2,month,year);
				            break;
			        	case 2: 
			        		DeleteFromDatabase(inId);
			        		// Deletion redraws at once; the edits redraw inside the time dialog,
			        		// after the user confirms.
			        		display(month, year);
				            break;
			    	           default:
			    	               break; }
					   	}});
		   	    builder.create().show();
		 }
	 /**
	  * Lists the excuses whose start_time falls inside the given month, newest first, with a total
	  * row at the end, and installs the adapter and the long-press handler on the list.
	  */
	 public void display(String month,String year){
		 itmes.clear();
    	Calendar start_cal = Calendar.getInstance();
    	start_cal.clear();
    	Calendar end_cal = Calendar.getInstance();
    	end_cal.clear();
    	
    	// clear() removes the current time first, so the start is exactly 00:01:00 on the 1st in
    	// the default time zone.
    	start_cal.set(Integer.parseInt(year), getMonthNum(month), 1 , 0, 1, 0);

  	 	// Days per month, with 29 for February in leap years; end_cal becomes 23:59:00 on the
  	 	// month's last day, e.g. the 29th for February of a leap year.
  	 	int []month_day ={ 31, new java.util.GregorianCalendar().isLeapYear(Integer.parseInt(year)) ? 29 : 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31 };
    	end_cal.set(Integer.parseInt(year),getMonthNum(month), month_day[getMonthNum(month)], 23, 59, 0);
    	
    	Long start_time = start_cal.getTimeInMillis();
    	Long personal_time = 0L;
    	Long end_time = end_cal.getTimeInMillis();
    	
    	Log.d("ReadFromDatabase", write_date(start_time)+" : "+write_date(end_time));

		
		int count = 0;
		int total_excuse_time = 0;
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		String user = preference.getString("username", "U");
		String company =  preference.getString("company_code", "NO");

		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();
		String[] projection = {
			    "_id",
			    "start_time",
			    "back_time",
			    "excuse_time",
			    "type",
			    "_Excuses"};

       // Both bounds are strict, so a row counts only when its start_time lies after 00:01 on the
       // 1st and before 23:59 on the last day.
       Cursor c2 = db.rawQuery("SELECT * FROM  "+ user+company + projection[5] +" WHERE " + projection[1] + " > " + start_time +" AND "+projection[1] + " < " + end_time +" ORDER BY " + projection[1] + " ASC", null);
		 if (c2 != null ) {
             // Walking from the last row backwards turns the ascending order into newest first;
             // count gives each item's position and also counts the rows.
             if  (c2.moveToLast()) {
                 do {
                     Item item = new Item();
                     item.is_excuse = true;

                     item.idTag = c2.getInt(c2.getColumnIndex(projection[0]));
                     item.date = write_date(c2.getLong(c2.getColumnIndex(projection[1])));
                     item.excuse_start = write_time(c2.getLong(c2.getColumnIndex(projection[1])));

                     personal_time = c2.getLong(c2.getColumnIndex(projection[2]));
                     // A back time in hour 0 means the excuse has no end yet, and it is shown as
                     // "--:--".
                     if (is_available(personal_time)) {
                         item.excuse_end = write_time(c2.getLong(c2.getColumnIndex(projection[2])));
                     } else {
                         item.excuse_end = "--:--";
                     }
                     item.excuse_time = c2.getInt(c2.getColumnIndex(projection[3]));
                     // Only the first character of type is used: 'P' is personal, 'W' is work, and
                     // anything else gets an empty label.
                     item.excuse_type = excuse_type(c2.getString(c2.getColumnIndex(projection[4])).charAt(0));
                     total_excuse_time += c2.getInt(c2.getColumnIndex(projection[3]));

                     // A set start gets a filled start circle; the end circle is filled only when
                     // the back time is also set, and the type circle takes the type's color. A
                     // start in hour 0 leaves every circle white.
                     if (is_available(c2.getLong(c2.getColumnIndex(projection[1])))) {

                         item.excuse_start_col = R.drawable.circle_b;
                         if (is_available(c2.getLong(c2.getColumnIndex(projection[2]))))
                             item.excuse_end_col = R.drawable.circle_b;
                         else {
                             item.excuse_end_col = R.drawable.circle_w;
                         }
                         item.excuse_time_col = R.drawable.circle_w;
                         item.excuse_type_col = back_color(c2.getString(c2.getColumnIndex(projection[4])).charAt(0));


                     } else {

                         item.excuse_start_col = R.drawable.circle_w;
                         item.excuse_end_col = R.drawable.circle_w;
                         item.excuse_time_col = R.drawable.circle_w;
                         item.excuse_type_col = R.drawable.circle_w;
                     }
                     itmes.add(count, item);
                     count++;
                 } while (c2.moveToPrevious());
             }
             // After a full walk count equals the row count, so the total row follows the excuses;
             // when the month has none, the row still appears with count 0 and total 0.
             if (count == c2.getCount() ) {
                 Item item = new Item();
                 item.is_total = true;
                 item.is_excuse = true;
                 item.total = total_excuse_time;
                 item.count = count;
                 itmes.add(count, item);
                 // total is in minutes; e.g. 135 is logged as "2 h 15 m".
                 Log.d("test_total", total_excuse_time / 60 + " h " + total_excuse_time % 60 + " m");
             }
             }
         c2.close();
         db.close();
		VacationItemAdapter vacationAdapter = new VacationItemAdapter(fc, R.layout.vacation_cards, itmes);
		
		ListView listView = (ListView) mainView.findViewById(R.id.vacatoin_list_cards);
		listView.setAdapter(vacationAdapter);

        listView.setLongClickable(true);

        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent,
                    View arg1, int position, long arg3) {
            	// The row view's tag under va_title holds the excuse _id; only tags of 0 or more
            	// open the options dialog.
            	if(((Integer) arg1.getTag(R.id.va_title)).intValue() >= 0)
            		options(((Integer) arg1.getTag(R.id.va_title)),month,year);
                return true;
            }
        });


		 
	}
	 /**
	  * Returns the position of the name in month_names, or the array length when no entry matches;
	  * setting i to the length ends the loop at the first match.
	  */
	 private int getMonthNum(String month){
			String[] arrays = getResources().getStringArray(R.array.month_names);
	    	int num = arrays.length;
	    	for(int i = 0; i < arrays.length ; i++){
	    		if(month.equals(arrays[i])){
	    			num = i;
	    			i = arrays.length;
	    		}
	    	}
	    	return num;
		}
	/**
	 * True when the instant a lies inside the start_date..end_date range of any vacation row, both
	 * ends included.
	 */
	public boolean isaVacationDay(Long a){
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		String user = preference.getString("username", "U");
		String company =  preference.getString("company_code", "NO");

		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();

		String[] projection = {
		    "_Vacations",
		    "_id",
		    "type",
		    "start_date",
		    "end_date",
		    "days_total"};
        Cursor c2 = db.rawQuery("SELECT * FROM  "+ user + company + projection[0] +" WHERE " + a + " >= " + projection[3] + " AND "+a + " <= " + projection[4] +"", null);
		if (c2 != null ) {
			if (c2.getCount() > 0){
				c2.close();
				db.close();
				return true;
			}
			c2.close();
			db.close();
			return  false;
		}
		c2.close();
		db.close();
		return false;
	}

	/**
	 * Deletes the excuse with this _id. When its start_time falls on today, the three stored
	 * excuse times are first reset to today's midnight, which is_available reads as not set.
	 */
	public void DeleteFromDatabase(int in_id) {
	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
	String user = preference.getString("username", "U");
	String company =  preference.getString("company_code", "NO");

	SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();
	String[] projection = {
		    "_Excuses",
		    "_id",
		    "start_time"};
  	Cursor c2 = db.rawQuery("SELECT * FROM  "+ user + company + projection[0] +" WHERE " + projection[1] + " = " + in_id + "", null);
		
	// When several rows match, the last one read supplies start_date.
	Long start_date = null;
 	if (c2 != null ) {
 		 if (c2.moveToFirst()) {
 	        do {
 	        	start_date = c2.getLong(c2.getColumnIndex(projection[2]));	
 	        } while(c2.moveToNext());
 		 }
 	 }
 	 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fc);
 	 Calendar mm = Calendar.getInstance();
 	 int y = mm.get(Calendar.YEAR);
 	 int mon = mm.get(Calendar.MONTH);
 	 int d = mm.get(Calendar.DAY_OF_MONTH);
 	 
		 mm.clear();
		 // mm is today at 00:00:00; the check below compares only year, month and day.
		 mm.set(y, mon, d, 0, 0, 0);
		 
		 Calendar m = Calendar.getInstance();
		 m.clear();
		 m.setTimeInMillis(start_date);
		 c2.close();
		 // Deleting today's excuse resets the stored excuse times for today
		 if(m.get(Calendar.YEAR) == mm.get(Calendar.YEAR)
				   	&& m.get(Calendar.MONTH) == mm.get(Calendar.MONTH)
					&& m.get(Calendar.DAY_OF_MONTH) == mm.get(Calendar.DAY_OF_MONTH)){
			  SharedPreferences.Editor editor = prefs.edit();
			  Calendar left_today = Calendar.getInstance();
			  left_today.set(Calendar.HOUR_OF_DAY, 0);
			  left_today.set(Calendar.MINUTE, 0);
			  left_today.set(Calendar.SECOND, 0);
			  
			  editor.putLong("personal_excuse_time", left_today.getTimeInMillis());
			  editor.putLong("work_excuse_time", left_today.getTimeInMillis());
			  editor.putLong("back_excuse_time", left_today.getTimeInMillis());
			  editor.commit();
		 }
	// The delete runs after the cursor is closed and before db is closed.
	String query = "DELETE FROM " + user + company + projection[0] + " WHERE " + projection[1] +" = " +in_id;
 	Log.d("test_delete_v",query);
	db.execSQL(query);
	db.close();


	
	}

	/**
	 * Loads the excuse row and opens the time picker. In mode 1 the start time is edited and the
	 * back time is the other end; in mode 2 the two swap roles.
	 */
	public void updateTime(int in_id,int mode,String month,String year) {
	SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
	String user = preference.getString("username", "U");
	String company =  preference.getString("company_code", "NO");

	SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();
	String[] projection = {
		   "_Excuses" ,
		   "_id" ,
		   "start_time" ,
		   "back_time" ,
		   "excuse_time" ,
		   "type",
			};
  	Cursor c2 = db.rawQuery("SELECT * FROM  "+ user + company + projection[0] +" WHERE " + projection[1] + " = " + in_id + "", null);
	
	// Query Data for send it to timeDialog
	
	Long left = null;
	Long left_back = null;
	int left_exc = 0;
	String left_exc_type = "";
		
 	 if (c2 != null ) {
 		 if (c2.moveToFirst()) {
 	        do {
 	        	left = c2.getLong(c2.getColumnIndex(projection[2]));	
 	        	left_back = c2.getLong(c2.getColumnIndex(projection[3]));	
 	        	left_exc = c2.getInt(c2.getColumnIndex(projection[4]));	
 	        	left_exc_type = c2.getString(c2.getColumnIndex(projection[5]));	
					Log.d("ReadFromDatabase", Long.toString(left));

 	        } while(c2.moveToNext());
 		 }
 	 }
 	c2.close();
  	db.close();

 	 // Any mode other than 1 or 2 opens no dialog.
 	 if (mode ==1 ){
 		timeDialog(left,left_back,mode,in_id,month,year,left_exc,left_exc_type);
 	 }
 	else {if (mode ==2 )
 		timeDialog(left_back,left,mode,in_id,month,year,left_exc,left_exc_type);
	}
	}

	/**
	 * The picker starts at the hour and minute of in. Confirming keeps in's date and seconds,
	 * replaces hour and minute, saves through UpdateDatabase and redraws the month.
	 */
	public void timeDialog(long in,long another_time,int mode,int dataId,String month,String year,int exc,String exc_type){
		TimePicker timepicker = new TimePicker(fc);
		Resources res = fc.getResources() ;
		 Calendar mCal = Calendar.getInstance();
		 mCal.clear();
		 mCal.setTimeInMillis(in);
		 
		   timepicker.setCurrentHour(mCal.get(Calendar.HOUR_OF_DAY));
		   timepicker.setCurrentMinute(mCal.get(Calendar.MINUTE));
		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		   
		   builder.setView(timepicker);
		    // In mode 1 the title is the personal start when the type begins with 'P' and the work
		    // start for any other type; in mode 2 it is the back time.
		    if(mode == 1){
		    	if(exc_type.charAt(0) == 'P'){
		    		   builder.setTitle(res.getString(R.string.personal_excuse_time_title));
		    	}else{
		    		   builder.setTitle(res.getString(R.string.work_excuse_title));

		    	}
		    }
		    else if(mode == 2){
		    	   builder.setTitle(res.getString(R.string.back_excuse_title));
		    	   }
		    builder.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
		   			@Override
		   			public void onClick(DialogInterface dialog, int which) {

		   				mCal.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
		   				mCal.set(Calendar.MINUTE, timepicker.getCurrentMinute());
		   				UpdateDatabase(mCal.getTimeInMillis(),another_time,mode,dataId,exc,exc_type);
		    	        display(month, year);

		   				}
		   			}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
		   				@Override
		   				public void onClick(DialogInterface dialog, int id) {
		   					dialog.cancel();
		   				}
		   			});
		   	    builder.create().show();

	}

	/**
	 * Writes an edited time and recomputes excuse_time in whole minutes. In mode 1, time is the
	 * new start and other_time is the back time; mode 2 reverses the two.
	 */
	public void UpdateDatabase(long time,long other_time,int mode,int dataId,int exc,String exc_type) {
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		String user = preference.getString("username", "U");
		String company =  preference.getString("company_code", "NO");
		
		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();

		SharedPreferences.Editor editor = preference.edit();

		Calendar to_day_mCal = Calendar.getInstance();
		Calendar nmCal = Calendar.getInstance();
		Calendar nbCal = Calendar.getInstance();

		ContentValues values = new ContentValues();

		 if(mode == 1){
			 	int excusetimemin =0;
			 	nbCal.setTimeInMillis(other_time);
			 	nmCal.setTimeInMillis(time);
			 	// With a set back time, the length runs from the new start to it, e.g. start 09:15
			 	// and back 10:45 give 90; with no back time it runs from the start to now. Integer
			 	// division drops the seconds, so 89 min 59 s gives 89.
			 	if(nbCal.get(Calendar.HOUR_OF_DAY) != 0){
				 	excusetimemin = (int) (((nbCal.getTimeInMillis() - time) /1000)/60);
			 	}else{
			 		excusetimemin = (int) (((to_day_mCal.getTimeInMillis() - time) /1000)/60);
			 	}


			 	values.put("start_time", time);
			 	values.put("excuse_time", excusetimemin);
			   
			 	// Only a start on today's date is copied into preferences, under the personal or
			 	// work key according to the type.
			 	if(nmCal.get(Calendar.YEAR) == to_day_mCal.get(Calendar.YEAR)
					   	&& nmCal.get(Calendar.MONTH) == to_day_mCal.get(Calendar.MONTH)
						&& nmCal.get(Calendar.DAY_OF_MONTH) == to_day_mCal.get(Calendar.DAY_OF_MONTH)){
				   if(exc_type.charAt(0) == 'P'){

					   editor.putLong("personal_excuse_time", time);
				   }else{

					   editor.putLong("work_excuse_time", time);
				   }
			   }
		    }
		    else if(mode == 2){
			 	nbCal.setTimeInMillis(other_time);
			 	// The length is the new back time minus the stored start, so a back time earlier
			 	// than the start gives a negative count.
			 	int excusetimemin = (int) (((time - nbCal.getTimeInMillis()) /1000)/60);
			 	values.put("back_time", time);
			 	values.put("excuse_time", excusetimemin);

			 	// back_excuse_time is copied only when the start is on today's date.
			 	if(nbCal.get(Calendar.YEAR) == to_day_mCal.get(Calendar.YEAR)
					   	&& nbCal.get(Calendar.MONTH) == to_day_mCal.get(Calendar.MONTH)
						&& nbCal.get(Calendar.DAY_OF_MONTH) == to_day_mCal.get(Calendar.DAY_OF_MONTH)){
				   editor.putLong("back_excuse_time", time);
			   }
		    	              
			 }
		String[] whereArgs = { String.valueOf(dataId) };

		// The _id is matched as text with LIKE; preferences are committed after the update.
		db.update(user + company + "_Excuses", values, "_id LIKE ?",whereArgs); 
		
		db.close();

		editor.commit();
		


   }
	/**
	 * Maps the first character of the stored type to its display label.
	 */
	public String excuse_type(char a){
		Resources res = getResources();
		switch (a){
		case 'P':
			return res.getString(R.string.personal_excuse);
		case 'W':
			return res.getString(R.string.work_excuse);
		default:
			return "";

		}
		
	}
	/**
	 * Shows a progress dialog, then builds a URLConnectionReaderV4 with the stored credentials on
	 * a worker thread. The results go back through mainView.post, because dialogs and toasts must
	 * run on the UI thread.
	 */
	public   void loadingDialog(){
		pd = ProgressDialog.show(fc, "", getString(R.string.connecting)+" ...");  

		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fc);
        final String username = prefs.getString("username", "U");
        final String pass = prefs.getString("password", "P");
        final String company_code = prefs.getString("company_code", "NO");

	  
	 	  Thread thread = new Thread() {
		        @Override
		        public void run() {
		           try { 
		           	if(isNetworkAvailable()){
		           		URLConn = new URLConnectionReaderV4(fc, username, pass);

		               	mainView.post(new Runnable() {

		   						@Override
		   						public void run() {
		   				        // The reply counts as good only when site_txt is not empty and
		   				        // contains none of the three marker texts; otherwise a retry
		   				        // prompt appears.
		   				        if(!URLConn.site_txt.contains("401 - Unauthorized:") && !URLConn.site_txt.contains("Unable to resolve host \"portal.example\"")
		   				        		&& !URLConn.site_txt.equals("") && !URLConn.site_txt.contains("Example Secure Services Gateway")){
		   				        	// A good reply looks up today's attendance day; -1 means none
		   				        	// is recorded, and add_excuse_msg tells the user so.
		   				        	int day_id = ReadFromDatabase(username, company_code, Calendar.getInstance());

		   				        	if(day_id  == -1){
		   				        		
	    	   							Toast.makeText(fc,R.string.add_excuse_msg, Toast.LENGTH_SHORT).show();
		   				        	}
		   				        }
		   				        else{
		   					    	Log.e("html", "401 - Unauthorized");
		    						// "U" is the default username, so no retry prompt appears when
		    						// no user is stored.
		    						if(!username.equals("U"))
		   								retryDialog();
		   				        }

		   					}});
		            }else{
		      			mainView.post(new Runnable() {

		   						@Override
		   						public void run() {
		   				    		if(!username.equals("U"))
		   		        				retryDialog();
		   						}});

		            }
		           } catch(Exception e) {
		        	   // Any exception on the worker thread shows the retry prompt, without the
		        	   // username check.
		        	   mainView.post(new Runnable() {

	   						@Override
	   						public void run() {
	    		        				retryDialog();
	   						}});

		           }
		           // The progress dialog is dismissed after both branches and after the exception
		           // path.
		           if (pd!=null) {
		               pd.dismiss();
		           }
		        }
		    };

		    thread.start(); 
	}
	/**
	 * Retry calls loadingDialog again. Cancel closes the activity when logged_in was false at the
	 * time the dialog was built.
	 */
	public void retryDialog(){
		 final FragmentActivity activity = fc;
	   	 AlertDialog.Builder builder = new AlertDialog.Builder(activity);
	  	 SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
	  	 final boolean logged_in = preference.getBoolean("logged_in", false);
	    	 builder.setMessage(R.string.no_connection)
	           .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   loadingDialog();
	               }
	           })
	           .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
	               public void onClick(DialogInterface dialog, int id) {
	            	   dialog.cancel();
	            	   if(logged_in == false){
	            		   activity.finish();
	            	   }
	               }
	           }).setCancelable(true);
		builder.create().show();   
	}
	/**
	 * Entry point for adding an excuse: the date dialog opens only for a logged-in user.
	 */
	public void addTime(){

		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		Calendar to_day_mCal = Calendar.getInstance();
		Calendar final_day_mCal = Calendar.getInstance();
		final_day_mCal.set(Calendar.HOUR_OF_DAY, 0);
		final_day_mCal.set(Calendar.MINUTE, 0);
		final_day_mCal.set(Calendar.SECOND, 0);
		Long st = preference.getLong("personal_excuse_time", final_day_mCal.getTimeInMillis());
		Long en = preference.getLong("work_excuse_time", final_day_mCal.getTimeInMillis());
		Long bak = preference.getLong("back_excuse_time", final_day_mCal.getTimeInMillis());
		boolean logged_in = preference.getBoolean("logged_in", false);

		Calendar new_mCal = Calendar.getInstance();
		Calendar ne_mCal = Calendar.getInstance();
		Calendar bak_mCal = Calendar.getInstance();

		new_mCal.setTimeInMillis(st);
		ne_mCal.setTimeInMillis(en);
		bak_mCal.setTimeInMillis(bak);

		final_day_mCal = Calendar.getInstance();
		if(logged_in)
		dateDialog();
	}
	/**
	 * First step of adding: a date picker that allows no day after today; the chosen day at
	 * 00:00:00 goes to excuse_type_options.
	 */
	public void dateDialog(){
		
		SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		String user = preference.getString("username", "U");
		String company =  preference.getString("company_code", "NO");

		DatePicker day_date_picker = new DatePicker(fc);
		day_date_picker.setCalendarViewShown(false);
		
		   AlertDialog.Builder builder = new AlertDialog.Builder(fc);
		   Resources res = getResources();
   		   Calendar to_day = Calendar.getInstance();
   		   int y = to_day.get(Calendar.YEAR);
   		   int m  =  to_day.get(Calendar.MONTH);

   		   int d =   to_day.get(Calendar.DAY_OF_MONTH);
   		   
   		   to_day.clear();
   		   to_day.set(y, m, d, 0, 0, 0);
   		   
   		   // The maximum is today at 00:00:00, which still allows today itself.
   		   day_date_picker.setMaxDate(to_day.getTimeInMillis());
   		
   		   builder.setView(day_date_picker);
   		   builder.setTitle(res.getString(R.string.excuse_date_title));
		   	builder.setPositiveButton(R.string.action_select, new DialogInterface.OnClickListener() {
			   @Override
			   public void onClick(DialogInterface dialog, int which) {
		  			Calendar to_mCal = Calendar.getInstance();
		  			int year = day_date_picker.getYear();
		  			int month = day_date_picker.getMonth();
		  			int day = day_date_picker.getDayOfMonth();
		  			// clear() drops the time, so the date starts exactly at midnight before the
		  			// time dialog sets the hour.
		  			to_mCal.clear();	
		  			to_mCal.set(Calendar.YEAR, year);
		  			to_mCal.set(Calendar.MONTH, month);
		  			to_mCal.set(Calendar.DAY_OF_MONTH, day);
		  			to_mCal.set(Calendar.HOUR_OF_DAY, 0);
		  			to_mCal.set(Calendar.MINUTE, 0);
		  			to_mCal.set(Calendar.SECOND, 0);
	  				
		  			excuse_type_options(to_mCal);

				}
			}).setCancelable(true)
			.setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
				}
			});
			builder.create().show();   
	}
	public void excuse_type_options(final Calendar mCal){
		// Remembers which navigation position holds the chosen date's month, so the list can jump
		// there after saving.
		mItem = updateExcusesPage(mCal.getTimeInMillis());
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Entry 0 asks for a personal start time (mode 1) and entry 1 for a work start time (mode
		// 2); any other entry does nothing.
		builder.setItems(R.array.excuse_type_options, new DialogInterface.OnClickListener() {
			   public void onClick(DialogInterface dialog, int which) {
	           switch (which)
			    {
	        	case 0:
	        		timeDialog(1,mCal);
		            break;
		        case 1: 
	        		timeDialog(2,mCal);
		            break;
		           default:
		               break; }
			   	}});
   	    builder.create().show();
		
	}
	/**
	 * Final step of adding: the chosen time is written to preferences, the date's attendance day
	 * is looked up, and the excuse row is inserted or updated. Mode 1 is a personal start, mode 2
	 * a work start, mode 3 a back time.
	 */
	public void timeDialog(final int mode,final Calendar mCal){
		TimePicker timepicker = new TimePicker(fc);
		Resources res = fc.getResources() ;
		 final SharedPreferences preference = PreferenceManager.getDefaultSharedPreferences(fc);
		 final SharedPreferences.Editor editor = preference.edit();
		final String user = preference.getString("username", "U");
		final String company =  preference.getString("company_code", "NO");
		
		 final Calendar new_mCal = Calendar.getInstance();
		 final Calendar ne_mCal = Calendar.getInstance();
		 final Calendar bak_mCal = Calendar.getInstance();
		 final Calendar to_day = Calendar.getInstance();


		   AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		   
		   builder.setView(timepicker);
		    if(mode == 1){
		    	   builder.setTitle(res.getString(R.string.personal_excuse_time_title));
		    }
		    else if(mode == 2){
		    	   builder.setTitle(res.getString(R.string.work_excuse_title));
		    }else if(mode == 3){
		    	   builder.setTitle(res.getString(R.string.back_excuse_title));
		    }
		    builder.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener() {
		   			@Override
		   			public void onClick(DialogInterface dialog, int which) {
		   				// mmCal is the same object as mCal, so the changes below also change the
		   				// caller's calendar.
		   				Calendar mmCal = mCal;
		   				mmCal.set(Calendar.HOUR_OF_DAY, timepicker.getCurrentHour());
		   				mmCal.set(Calendar.MINUTE, timepicker.getCurrentMinute());
		   				mmCal.set(Calendar.SECOND, 0);

		   				
		   				// Setting one start resets the other start and the back time to that
		   				// date's midnight, which marks them unset, so excuseChecker sees one
		   				// start. For example, a personal start at 09:30 leaves work and back at
		   				// 00:00, and the excuse is stored with 0 minutes.
		   				if(mode == 1){
		   					 editor.putLong("personal_excuse_time", mmCal.getTimeInMillis());
			   			    mmCal.set(Calendar.HOUR_OF_DAY, 0);
			   			    mmCal.set(Calendar.MINUTE, 0);
			   			    mmCal.set(Calendar.SECOND, 0);
		   					 editor.putLong("work_excuse_time", mmCal.getTimeInMillis());
		   					 editor.putLong("back_excuse_time", mmCal.getTimeInMillis());
		   				}else if(mode == 2){
		   					 editor.putLong("work_excuse_time", mmCal.getTimeInMillis());
			   			    mmCal.set(Calendar.HOUR_OF_DAY, 0);
			   			    mmCal.set(Calendar.MINUTE, 0);
			   			    mmCal.set(Calendar.SECOND, 0);
		   					 editor.putLong("personal_excuse_time", mmCal.getTimeInMillis());
		   					 editor.putLong("back_excuse_time", mmCal.getTimeInMillis());
		   				}else if(mode == 3){
		   					 // Mode 3 replaces only the back time; both starts keep their stored
		   					 // values.
		   					 editor.putLong("back_excuse_time", mmCal.getTimeInMillis());
		   				}
 	      	 		        editor.commit();
 	      	 		        
 	       	 		       Calendar final_day_mCal = Calendar.getInstance();
	 	       	 		   final_day_mCal.set(Calendar.HOUR_OF_DAY, 0);
	 	       	 		   final_day_mCal.set(Calendar.MINUTE, 0);
	 	       	 		   final_day_mCal.set(Calendar.SECOND, 0);
	 	       	 		   
	 	       	 		   // Reads the three times back, so the calendars hold what was just
	 	       	 		   // committed; midnight today is the default for a missing key.
	 	       	 		   Long st = preference.getLong("personal_excuse_time", final_day_mCal.getTimeInMillis());
	 	       	 		   Long en = preference.getLong("work_excuse_time", final_day_mCal.getTimeInMillis());
	 	       	 		   Long bak = preference.getLong("back_excuse_time", final_day_mCal.getTimeInMillis());
	 	       	 		   
	 	       	 		  new_mCal.setTimeInMillis(st);
	 	       	 		  ne_mCal.setTimeInMillis(en);
	 	       	 		  bak_mCal.setTimeInMillis(bak);
 	       	 		   
		   				// day_id is the attendance day _id (or -1).
		   				int day_id = ReadFromDatabase(user, company, mmCal);
		   				// ReadFromDatabase has moved mmCal to the next midnight, so after this
		   				// call mmCal no longer holds the excuse time.
		   				if(day_id != -1){
			   				excuseChecker(day_id,new_mCal,ne_mCal,bak_mCal,to_day,user,company);
		   				}
		   				else{
    	   							// Without an attendance day for that date, no excuse row is
    	   							// written.
    	   							Toast.makeText(fc,R.string.add_excuse_msg, Toast.LENGTH_SHORT).show();
		   					
		   				}
					       // Moves the list selection to the chosen date's month, then redraws
					       // using mMonth and mYear.
					       actionBar.setSelectedNavigationItem(mItem);
		    	       display(mMonth,mYear);	

		   				}
		   			}).setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
		   				@Override
		   				public void onClick(DialogInterface dialog, int id) {
		   					dialog.cancel();
		   				}
		   			});
		   	    builder.create().show();
		 
		
	}
	
	/**
	 * Stores the one excuse whose start is set: personal when its hour is not 0, otherwise work
	 * when its hour is not 0, otherwise nothing. An existing row is found by an exact start_time
	 * match and updated; if none matches, a new row is inserted under day_id.
	 */
	public void excuseChecker(int day_id,Calendar new_mCal,Calendar ne_mCal,Calendar bak_mCal,Calendar final_day_mCal,String user,String company){
		Long is_saaved = ReadFromExcusesDatabase(new_mCal.getTimeInMillis(),user,company);
		
		if( new_mCal.get(Calendar.HOUR_OF_DAY) != 0){
			int excusetimemin = 0;
			 // The length in minutes counts only when the back time is set, e.g. start 13:00 and
			 // back 14:20 give 80; with the back time unset it is 0.
			 if( bak_mCal.get(Calendar.HOUR_OF_DAY) != 0){
			 	excusetimemin = (int) (((bak_mCal.getTimeInMillis() - new_mCal.getTimeInMillis()) /1000)/60);
		 	}
			 
			 if(is_saaved == null){
				 PutIntoExcusesDatabase(new_mCal.getTimeInMillis(), bak_mCal.getTimeInMillis(),
						 excusetimemin, getString(R.string.personal_excuse_db), day_id, user, company);
					Log.d("PutIntoDatabase", Long.toString(new_mCal.getTimeInMillis()));
			 }
			 else{
				 UpdateExcusesDatabase(new_mCal.getTimeInMillis(), bak_mCal.getTimeInMillis(),
						 excusetimemin, getString(R.string.personal_excuse_db), day_id, user, company);
					Log.d("UpdateDatabase", Long.toString(new_mCal.getTimeInMillis()));

			 }
			 
			 
		 }
		else
		if( ne_mCal.get(Calendar.HOUR_OF_DAY) != 0){
			int excusetimemin = 0;
			 if( bak_mCal.get(Calendar.HOUR_OF_DAY) != 0){
			 	excusetimemin = (int) (((bak_mCal.getTimeInMillis() - ne_mCal.getTimeInMillis()) /1000)/60);
		 	}
			 // The work path looks up its own start, because is_saaved was looked up with the
			 // personal time.
			 Long is_saved2 = ReadFromExcusesDatabase(ne_mCal.getTimeInMillis(),user,company);
			 if(is_saved2 == null){
				 PutIntoExcusesDatabase(ne_mCal.getTimeInMillis(), bak_mCal.getTimeInMillis(),
						 excusetimemin, getString(R.string.work_excuse_db), day_id, user, company);
					Log.d("PutIntoDatabase_ex", Long.toString(new_mCal.getTimeInMillis()));
			 }
			 else{
				 UpdateExcusesDatabase(ne_mCal.getTimeInMillis(), bak_mCal.getTimeInMillis(),
						 excusetimemin, getString(R.string.work_excuse_db), day_id, user, company);
					Log.d("UpdateDatabase_ex", Long.toString(new_mCal.getTimeInMillis()));

			 }
			 
		 }
	}

	/**
	 * Returns the start_time of a row whose start_time equals _date exactly, or null when there is
	 * none; when several rows match, the last one read wins.
	 */
	public Long ReadFromExcusesDatabase(long _date,String user, String company) {
		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();
		String[] projection = {
			    "_id",
			    "start_time",
			    "back_time",
			    "excuse_time",
			    "type",
			    "_Excuses"};
       	Long  from_day_date;
       	Long  to_day_date;
       	Calendar to_day = Calendar.getInstance();
       	int y  =  to_day.get(Calendar.YEAR);
       	int m =   to_day.get(Calendar.MONTH);
       	int d =	  to_day.get(Calendar.DAY_OF_MONTH);
       	to_day.clear();
       	to_day.set(y, m, d , 0, 0, 0);
   		from_day_date = to_day.getTimeInMillis();
        to_day.set(Calendar.DAY_OF_MONTH,to_day.get(Calendar.DAY_OF_MONTH)+1 );
      	to_day_date = to_day.getTimeInMillis();
		Log.d("mode", ""+from_day_date);
		Log.d("mode", ""+to_day_date);
   		
   		String query = "SELECT * FROM " + user + company + projection[5]
   				+" WHERE " + projection[1] + " == " + _date + " ORDER BY " + projection[1] + " ASC";
        Cursor c2 = db.rawQuery(query, null);
       	Long return_get = null;
      	 if (c2 != null ) {
      		 if (c2.moveToFirst()) {
      	        do {
      	        
      	        	return_get= c2.getLong(c2.getColumnIndex(projection[1]));	
      	        	

      	        	Log.d("ReadFromDatabase", Long.toString(return_get));
      	        
      	        } while(c2.moveToNext());
      	    
      		 }
      	 }
      	 	c2.close();
      		db.close();

      	 return return_get;
		}
	/**
	 * Inserts a new excuse row; SQLiteDatabase.insert returns -1 on failure, and that result is
	 * not checked here.
	 */
	public void PutIntoExcusesDatabase(Long start,Long back,int time,String type,int day_id,String user, String company){

		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getWritableDatabase();
		ContentValues values = new ContentValues();

		
		values.put("start_time", start);
		values.put("back_time", back);
		values.put("excuse_time", time);
		values.put("type", type);
		values.put("day_id", day_id);
		db.insert(user + company + "_Excuses", "true", values);
		
   		
		db.close();
	}
	
	/**
	 * Updates every excuse row whose start_time matches start as text with LIKE, and replaces all
	 * five columns.
	 */
	public void UpdateExcusesDatabase(Long start,Long back,int time,String type,int day_id,String user, String company) {
		
		
		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();

		ContentValues values = new ContentValues();

		values.put("start_time", start);
		values.put("back_time", back);
		values.put("excuse_time", time);
		values.put("type", type);
		values.put("day_id", day_id);
			String[] whereArgs = { String.valueOf(start) };

		db.update(user + company + "_Excuses", values, "start_time LIKE ?",whereArgs); 
		
		db.close();


  }




	// Returns the _id of the attendance day on the given date, or -1; the calendar is moved to the next midnight
	public int ReadFromDatabase(String user, String company,Calendar mCal) {
		SQLiteDatabase db = new AttendanceMangerDbHelper(fc).getReadableDatabase();

		String[] projection = {
		    "_id",
		    "in_time",
		    "expect_time",
		    "out_time",
		    "late_time",
		    "early_late_time",
		    "_DaysAttend"};
		
       	Long  from_day_date;
       	Long  to_day_date;
       	
       	// to_day is mCal itself, so clearing and advancing it moves the caller's calendar.
       	Calendar to_day = mCal;
       	int y  =  mCal.get(Calendar.YEAR);
       	int m =   mCal.get(Calendar.MONTH);
       	int d =	  mCal.get(Calendar.DAY_OF_MONTH);
       	to_day.clear();
       	to_day.set(y, m, d , 0, 0, 0);
   		from_day_date = to_day.getTimeInMillis();
        // Setting DAY_OF_MONTH one past the month's end rolls into the next month, because
        // Calendar is lenient by default; e.g. day 31 of a 31-day month becomes the 1st of the
        // next month.
        to_day.set(Calendar.DAY_OF_MONTH,to_day.get(Calendar.DAY_OF_MONTH)+1 );
      	to_day_date = to_day.getTimeInMillis();
		Log.d("mode", ""+from_day_date);
		Log.d("mode", ""+to_day_date);
   		
   		// Both bounds are inclusive, so a row at exactly the next midnight also matches; with
   		// several rows, the last in ascending in_time decides id.
   		String query = "SELECT * FROM " + user + company + projection[6]
   				+" WHERE " + projection[1] + " >= " + from_day_date +" AND "+ 
   				projection[1] + " <= " + to_day_date +" ORDER BY " + projection[1] + " ASC";
        Cursor c2 = db.rawQuery(query, null);
       	Long return_get = null;
      	 int id = -1;
      	 if (c2 != null ) {
      		 if (c2.moveToFirst()) {
      	        do {
      	        
      	        	return_get= c2.getLong(c2.getColumnIndex(projection[1]));	
      	        	id = c2.getInt(c2.getColumnIndex(projection[0]));

      	        	Log.d("ReadFromDatabase", Long.toString(return_get));
      	        
      	        } while(c2.moveToNext());
      	    
      		 }
      	 }
      	 	c2.close();
      		db.close();

       return id;
	}
    /**
     * True when an active network exists and is connected or connecting.
     */
    private boolean isNetworkAvailable() {
        ConnectivityManager connectivityManager 
              = (ConnectivityManager) fc.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
        return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
    }

    /**
     * Finds the navigation position whose label equals d formatted as "MMMM yyyy" in the default
     * locale. This matches only when month_names holds the same names SimpleDateFormat produces;
     * otherwise it returns -1.
     */
    public int updateExcusesPage(Long d){

		SimpleDateFormat sdf = new SimpleDateFormat("MMMM yyyy");
		String mon = sdf.format(d).split(" ")[0];
		String y = sdf.format(d).split(" ")[1];

		 return  listAdapter.indexOf(sdf.format(d));
    }

	/**
	 * Picks the circle drawable from the first character of the type: circle_g for personal,
	 * circle_o for work, white for anything else.
	 */
	public int back_color(char a){
		switch (a){
		case 'P':
			return R.drawable.circle_g;
		case 'W':
			return R.drawable.circle_o;
		default:
			return R.drawable.circle_w;
		}
	}
}
