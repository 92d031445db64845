/*
 * Lists the absence days of one year from a per-user SQLite table, skipping rows flagged as
 * vacation, and adds a totals row at the end. The year comes from the "start" argument, and the
 * list is rebuilt on create, resume and pause. A long press on a day offers two actions. Setting a
 * time turns the absence into an attendance record: an insert into the attendance table, deletion
 * of the absence row and a refresh. The other action deletes the absence. Most helpers are static
 * and use the activity and root view captured in onCreateView, so that method must run before any
 * of them. Table names join the stored username and company code.
 */
package com.torvoria.attendancemanager;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TimePicker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

public class AbsenceDays extends Fragment {

	/**
	 * Backing list for the adapter. It is static so the static display method can refill it, and
	 * it is cleared at the start of every rebuild so rows never pile up across refreshes.
	 */
	private static ArrayList<Item> itmes = new ArrayList<Item>();


	private ArrayList<String> listAdapter = new ArrayList<String>();
	/**
	 * Captured in onCreateView and used by every static helper as the context for preferences, the
	 * database and dialogs.
	 */
	private static FragmentActivity fragmentActivity;
	private int current_position;
	/**
	 * absenceDaysDisplay looks up the list in this view, so a refresh always targets the most
	 * recently inflated layout.
	 */
	private static View mainView;
	

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		fragmentActivity = super.getActivity();
		setHasOptionsMenu(true);

		mainView = inflater.inflate(R.layout.cards_list, container, false);

		final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
		final boolean logged = prefs.getBoolean("logged_in", false);

		Calendar startTime = Calendar.getInstance();
		// The year is taken from the "start" argument in milliseconds, and a start anywhere in a
		// year lists that whole year. A missing or non-positive value leaves the list unfilled.
		if(getArguments().getLong("start") >0)
		{
			startTime.setTimeInMillis(getArguments().getLong("start"));//Start Date

			String year = ""+startTime.get(Calendar.YEAR);
			absenceDaysDisplay(year);
		}

		return mainView;
	}

	@Override
	public void onResume()
	{
		// Rebuilds the list so that changes made while the fragment was away are shown, using the
		// same year rule as onCreateView.
		super.onResume();
		final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
		final boolean logged = prefs.getBoolean("logged_in", false);

			Calendar startTime = Calendar.getInstance();
			if(getArguments().getLong("start") >0)
			{
				startTime.setTimeInMillis(getArguments().getLong("start"));//Start Date
				String year = ""+startTime.get(Calendar.YEAR);
				absenceDaysDisplay(year);
			}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();
		final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
		final boolean logged = prefs.getBoolean("logged_in", false);

			Calendar startTime = Calendar.getInstance();
			if(getArguments().getLong("start") >0)
			{
				startTime.setTimeInMillis(getArguments().getLong("start"));//Start Date
				String year = ""+startTime.get(Calendar.YEAR);
				absenceDaysDisplay(year);
			}
	}


	/**
	 * Uses a 12-hour clock with no AM/PM marker, so 02:05 and 14:05 both format as "2:05".
	 */
	public String write_time(Long msec_time)
	{
		Calendar start_cal = Calendar.getInstance();
		start_cal.setTimeInMillis(msec_time);
		DateFormat df = new SimpleDateFormat("h:mm");
		return df.format(start_cal.getTime());
	}

	/**
	 * Returns the localized "today" string when the timestamp falls on the current local day;
	 * otherwise it returns the full weekday name, the day number and the full month name.
	 */
	public static String write_date(Long msec_time)
	{
		Calendar start_cal = Calendar.getInstance();
		Calendar today_cal = Calendar.getInstance();
		start_cal.setTimeInMillis(msec_time);
		if(start_cal.get(Calendar.YEAR) == today_cal.get(Calendar.YEAR)
				&& start_cal.get(Calendar.MONTH) == today_cal.get(Calendar.MONTH)
				&& start_cal.get(Calendar.DAY_OF_MONTH) == today_cal.get(Calendar.DAY_OF_MONTH))
		{
			return  fragmentActivity.getString(R.string.today);
		}
		else
		{
			DateFormat	df = new SimpleDateFormat("EEEE d MMMM");
			return df.format(start_cal.getTime());
		}

	}


	/**
	 * A local hour of 0 counts as "no time set": a midnight-stamped day gives false, and any time
	 * from 01:00 on gives true.
	 */
	public boolean is_available(Long msec_time)
	{
		Calendar start_cal = Calendar.getInstance();
		start_cal.setTimeInMillis(msec_time);
		boolean ava;
		if(start_cal.get(Calendar.HOUR_OF_DAY) != 0)
		{
			ava = true;
		}
		else
		{	 
			ava = false;
		}
		return ava;
	}
	
	
	/**
	 * Choice 0 opens the time picker for the row, and choice 1 deletes it and redraws the same
	 * year. The indexes follow the order of the absence_days_options array.
	 */
	public static void options(final int inId, final String year)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(fragmentActivity);
		builder.setItems(R.array.absence_days_options, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0:
					updateTime(inId, year);
					break;
				case 1:
	                deleteAbsFromDB(inId);
	                absenceDaysDisplay(year);
					break;
				}
			}
		});
		builder.create().show();
	}

	/**
	 * Rebuilds the shared list from the database and attaches a fresh adapter and long-press
	 * listener to the list view.
	 */
	public static void absenceDaysDisplay(final String year) 
	{
		itmes.clear();

		Calendar start_cal = Calendar.getInstance();
		start_cal.clear();//always clear first
		Calendar end_cal = Calendar.getInstance();
		end_cal.clear();//always clear first

		// The range runs from local midnight on 1 January of the year to the same point a year
		// later, and the end bound is exclusive. A non-numeric year throws NumberFormatException.
		start_cal.set(Integer.parseInt(year), Calendar.JANUARY, 1, 0, 0, 0);
		end_cal.set(Integer.parseInt(year)+1, Calendar.JANUARY, 1, 0, 0, 0);
		Long start_msec = start_cal.getTimeInMillis();
		Long end_msec = end_cal.getTimeInMillis();

		final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(fragmentActivity);

		String username = prefs.getString("username", "U");
		String company_code = prefs.getString("company_code", "NO");
		AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(AbsenceDays.fragmentActivity);    
		SQLiteDatabase db = dbHelper.getReadableDatabase();

		// Each username and company code pair gets its own table. When the preferences are unset,
		// the defaults "U" and "NO" are used.
		String TABLE_DAYS_ABSENCE = username+company_code +"_DaysAbsence";
		// Index positions used below: 0 is the id, 1 the date in milliseconds, 2 the vacation id,
		// and 3 the vacation flag.
		String __DAYSABSENCE[] = {
				"_id",
				"date",
				"vacation_id",
				"is_vacation",
				"_DaysAbsence"
		}; 
		// The start bound is inclusive, so a row stamped exactly at midnight on 1 January is listed.
		String ABSENCE_GET_AVAILABLE_DAYS = "SELECT * FROM " + TABLE_DAYS_ABSENCE + " WHERE "
				+ __DAYSABSENCE[1] + " >= " + start_msec + " AND " + __DAYSABSENCE[1] + " < " + end_msec + " ORDER BY " + __DAYSABSENCE[1] + " ASC";
		Cursor att_cursor = db.rawQuery(ABSENCE_GET_AVAILABLE_DAYS, null);

		if (att_cursor != null)
		{
			int i = 0;
			int c = 0;
			while(i<att_cursor.getCount())
			{
				i++;
			}
			c=i;
			// Rows are walked from last to first, so the ascending query is shown newest first. i
			// counts the listed rows and is also the insert index. c starts at the row count and
			// drops once for each skipped vacation row, so both end as the number of listed days.
			if(att_cursor.moveToLast())
			{
				i = 0;
				c = att_cursor.getCount();

				do
				{
					Log.d("test_abs", "V ID: "+att_cursor.getInt(att_cursor.getColumnIndex(__DAYSABSENCE[2])));
					// Vacation rows are not listed as absence days
					if(att_cursor.getInt(att_cursor.getColumnIndex(__DAYSABSENCE[3])) == 0)
					{
						Item itmp = new Item();
						itmp.idTag = att_cursor.getInt(att_cursor.getColumnIndex(__DAYSABSENCE[0]));
						itmp.date = write_date(att_cursor.getLong(att_cursor.getColumnIndex(__DAYSABSENCE[1])));
						itmp.is_absence = true;
						itmes.add(i++, itmp);
					}
					else
					{
						c--;
					}
				}  while(att_cursor.moveToPrevious());      
			}
			// Summary row with the number of absence days
			if(i == c)
			{
				Item itmp = new Item();

				itmp.is_total = true;
				itmp.is_absence = true;
	            // The total is the number of listed days, so five absence rows and two vacation
	            // rows give a total of 5.
	            itmp.total = i;
				itmes.add(i, itmp);
				Log.d("test_total", ""+itmp.total+" days");
			}
		}
		att_cursor.close();

		db.close();

		// The adapter and listener are recreated on each refresh, and the listener captures this
		// year so that the options dialog redraws the same one.
		ItemAdapter absArrayAdapter = new ItemAdapter(fragmentActivity,
				R.layout.cards, itmes);

		ListView holidayListView = (ListView)mainView.findViewById(R.id.list_cards);
		holidayListView.setAdapter(absArrayAdapter);

		holidayListView.setLongClickable(true);
		holidayListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The tag stored under card_date holds the row id. Only non-negative tags open the
				// options dialog. Returning true consumes the press.
				if (((Integer) view.getTag(R.id.card_date)).intValue() >= 0) 
				{
					options(((Integer) view.getTag(R.id.card_date)).intValue(), year);
				}

				return true;
			}
		});

	}
	
	
		/**
		 * Reports whether any row in the user's vacations table covers the given millisecond.
		 */
		public boolean isaVacationDay(Long date) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
			final String username = prefs.getString("username", "U");
			final String company_code = prefs.getString("company_code", "NO");
			AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(fragmentActivity);    
			SQLiteDatabase db = dbHelper.getReadableDatabase();
			String TABLE_VACATIONS = username+company_code+"_Vacations";
	        String __VACATIONS[] = {
	                "_Vacations",
	                "_id",
	                "type",
	                "start_date",
	                "end_date",
	                "days_total"
	        };
			// Both ends are inclusive, so a vacation whose start_date or end_date equals the given
			// value still matches.
			String VACATIONS_GET_ROLES = "SELECT * FROM " + TABLE_VACATIONS + " WHERE "
					+ date +" >= " + __VACATIONS[3] 
							+ " AND " + date + " <= " + __VACATIONS[4] ;
			Cursor vac_cursor = db.rawQuery(VACATIONS_GET_ROLES, null);

			if (vac_cursor != null )
			{
				if(vac_cursor.getCount()>0)
				{
					vac_cursor.close();
					db.close();
					return true;
				}
				else
				{
					vac_cursor.close();
					db.close();
					return false;
				}
			}
			else
			{
				vac_cursor.close();
				db.close();
				return false;
			}
		}




			/**
			 * Removes the absence row with this _id from the user's table, and an unknown id
			 * removes nothing. The caller must refresh the list, as options and timeDialog do.
			 */
			public static void deleteAbsFromDB(int dataId){
			final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
	        String username = prefs.getString("username", "U");
	        String company_code = prefs.getString("company_code", "NO");
	        AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(fragmentActivity);    
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        // Table names
	        String TABLE_DAYS_ABSENCE = username+company_code +"_DaysAbsence";
	        String __DAYSABSENCE[] = {
	                "_id",
	                "date",
	                "vacation_id",
	                "is_vacation",
	                "_DaysAbsence"
	        };
	        String ABSENCE_DEL = "DELETE FROM " + TABLE_DAYS_ABSENCE + " WHERE " + __DAYSABSENCE[0] + " = " + dataId;
	        Log.d("test_delete_v", ABSENCE_DEL);
	        db.execSQL(ABSENCE_DEL);

	        db.close();
	    }
			
			
			
			

	    /**
	     * Reads the stored date of the absence row and passes it to timeDialog, together with the
	     * year string (named date here) that the later refresh needs.
	     */
	    public static void updateTime(final int dataId, final String date){
	        final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
	        String username = prefs.getString("username", "U");
	        String company_code = prefs.getString("company_code", "NO");
	        Long tsLong = null;
	        AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(fragmentActivity);    
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        // Table names
	        String TABLE_DAYS_ABSENCE = username+company_code +"_DaysAbsence";
	        String __DAYSABSENCE[] = {
	                "_id",
	                "date",
	                "vacation_id",
	                "is_vacation",
	                "_DaysAbsence"
	        };
	        String ABSENCE_GET = "SELECT * FROM " + " " + TABLE_DAYS_ABSENCE + " WHERE " + __DAYSABSENCE[0] + " = " + dataId;
	        Cursor att_cursor = db.rawQuery(ABSENCE_GET, null);
	        if (att_cursor != null)
	        {
	            if (att_cursor.moveToFirst())
	            {
	                do
	                {
	                    // Because the match is on _id, at most one row is read, so the loop keeps
	                    // that row's date.
	                    tsLong = att_cursor.getLong(att_cursor.getColumnIndex(__DAYSABSENCE[1]));
	                    Log.d("ReadFromDatabase", Long.toString(tsLong));
	                } while (att_cursor.moveToNext());
	            }
	        }
	        att_cursor.close();
	        db.close();
	        timeDialog(tsLong, dataId, date);
	    }

	    /**
	     * leave_date_cal ends at local midnight of the absence's day and becomes the out time. cal
	     * keeps the stored instant and receives the picked hour and minute as the in time.
	     */
	    public static  void timeDialog(final long readTog, final int dataId, final String date)
	    {
	        final TimePicker modifyTimeDialog = new TimePicker(fragmentActivity);
	        final Resources res = fragmentActivity.getResources();
	        final Calendar leave_date_cal = Calendar.getInstance();
	        leave_date_cal.clear();
	        leave_date_cal.setTimeInMillis(readTog);

	        int year = leave_date_cal.get(Calendar.YEAR);
	        int month = leave_date_cal.get(Calendar.MONTH);
	        int day = leave_date_cal.get(Calendar.DAY_OF_MONTH);

	        leave_date_cal.clear();
	        leave_date_cal.setTimeInMillis(readTog);
	        leave_date_cal.set(year, month, day, 0, 0, 0);

	        final Calendar cal = Calendar.getInstance();
	        cal.clear();
	        cal.setTimeInMillis(readTog);

	        AlertDialog.Builder dlgAlert = new AlertDialog.Builder(fragmentActivity);
	        dlgAlert.setView(modifyTimeDialog);
	        dlgAlert.setTitle(res.getString(R.string.attend_time_title));
	        dlgAlert.setPositiveButton(R.string.action_set, new DialogInterface.OnClickListener()
	        {

	            @Override
	            public void onClick(DialogInterface dialog, int which) {
	                cal.set(Calendar.HOUR_OF_DAY, modifyTimeDialog.getCurrentHour());//Assign the current time a new hour
	                cal.set(Calendar.MINUTE, modifyTimeDialog.getCurrentMinute());//Assign the current time a new minute
	                // Hour 0 is rejected, which matches is_available's rule that midnight means no
	                // time. For any other hour, the attendance row is written first, then the
	                // absence row is removed, so the redraw no longer lists that day.
	                if(modifyTimeDialog.getCurrentHour()!=0)
	                {
	                    UpdateDatabase(cal.getTimeInMillis(), dataId, leave_date_cal.getTimeInMillis());
	                    
	                    deleteAbsFromDB(dataId);
	                    absenceDaysDisplay(date);
	                    
	                }
	                else
	                {
	                    dialog.cancel();
	                }
	            }

	        }).setNegativeButton(R.string.action_cancel,

	                new DialogInterface.OnClickListener() {
	            public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();  
	            }}
	                );

	        AlertDialog dlgAlertC = dlgAlert.create();
	        dlgAlertC.show();

	    }

	
	    /**
	     * Builds one attendance row from an in time (date) and an out time (leave_date), derives
	     * the expected leave time and the lateness in minutes, and inserts the row into the user's
	     * _DaysAttend table.
	     */
	    public static void UpdateDatabase(long date, int dataId, long leave_date)
	    {    
	        final SharedPreferences prefs =  PreferenceManager.getDefaultSharedPreferences(fragmentActivity);
	        final String username = prefs.getString("username", "U");
	        final String company_code = prefs.getString("company_code", "NO");
	        AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(fragmentActivity);    
	        SQLiteDatabase db = dbHelper.getReadableDatabase();
	        String attendance_end_time = prefs.getString("attendance_end_time", "8:30");
	        String attendance_start_time = prefs.getString("attendance_start_time", "7:30");
	        String leave_end_time = prefs.getString("leave_end_time", "15:45");
	        String leave_start_time = prefs.getString("leave_start_time", "14:45");
	        // Each time preference must be "H:mm" text. A value with no colon or with non-digits
	        // throws.
	        Integer attendance_start_hour = Integer.parseInt(attendance_start_time.split(":")[0]);
	        Integer attendance_start_minute = Integer.parseInt(attendance_start_time.split(":")[1]);
	        Integer	leave_end_hour = Integer.parseInt(leave_end_time.split(":")[0]);
	        Integer leave_end_minute = Integer.parseInt(leave_end_time.split(":")[1]);
	        Integer	attendance_end_hour = Integer.parseInt(attendance_end_time.split(":")[0]);
	        Integer attendance_end_minute = Integer.parseInt(attendance_end_time.split(":")[1]);
	        Integer	leave_start_hour = Integer.parseInt(leave_start_time.split(":")[0]);
	        Integer leave_start_minute = Integer.parseInt(leave_start_time.split(":")[1]);

	        Calendar toDay_cal = Calendar.getInstance();
	        int year = toDay_cal.get(Calendar.YEAR);
	        int month = toDay_cal.get(Calendar.MONTH);
	        int day = toDay_cal.get(Calendar.DAY_OF_MONTH);
	        toDay_cal.clear();
	        toDay_cal.set(year, month, day, 0, 0, 0);

	        final Calendar leave_date_cal = Calendar.getInstance();
	        leave_date_cal.clear();
	        leave_date_cal.setTimeInMillis(date);

	        ContentValues values = new ContentValues();

	        Calendar today_cal = Calendar.getInstance();

	        today_cal.clear();
	        today_cal.setTimeInMillis(date);

	        Calendar attendance_start = Calendar.getInstance();
	        attendance_start.clear();
	        attendance_start.setTimeInMillis(date);
	        attendance_start.set(Calendar.HOUR_OF_DAY, attendance_start_hour);
	        attendance_start.set(Calendar.MINUTE, attendance_start_minute);

	        Calendar leave_start = Calendar.getInstance();
	        leave_start.clear();
	        leave_start.setTimeInMillis(date);
	        leave_start.set(Calendar.HOUR_OF_DAY,leave_start_hour);
	        leave_start.set(Calendar.MINUTE, leave_start_minute);

	        Calendar leave_end = Calendar.getInstance();
	        leave_end.clear();
	        leave_end.setTimeInMillis(date);
	        leave_end.set(Calendar.HOUR_OF_DAY, leave_end_hour);
	        leave_end.set(Calendar.MINUTE,leave_end_minute);

	        // Expected leave is the in time plus the nominal shift length (leave start minus
	        // attendance start), clamped to the leave window. With the defaults, the shift is 7 h
	        // 15 min. In at 8:00 gives 15:15; in at 7:00 gives 14:15, which is raised to 14:45; in
	        // at 9:00 gives 16:15, which is lowered to 15:45.
	        Long expect = (today_cal.getTimeInMillis() + (leave_start.getTimeInMillis() - attendance_start.getTimeInMillis()));

	        if(expect<leave_start.getTimeInMillis())
	        {
	        	expect = leave_start.getTimeInMillis(); 
	        }

	        if(expect > leave_end.getTimeInMillis())
	        {
	        	expect = leave_end.getTimeInMillis(); 
	        }
	        
	        //To get the correct late value 
	        Calendar attendance_end = (Calendar) today_cal.clone();
            // This is the in day at the attendance end time, keeping the seconds and milliseconds
            // of date.
            attendance_end.set(today_cal.get(Calendar.YEAR), today_cal.get(Calendar.MONTH), today_cal.get(Calendar.DAY_OF_MONTH), Integer.parseInt(attendance_end_time.split(":")[0]), Integer.parseInt(attendance_end_time.split(":")[1]));
	        // Lateness is how far the in time is past that point. In at 8:50 against 8:30 gives
	        // 1,200,000 ms, which becomes 20 minutes. Any earlier arrival gives 0.
	        int late = (int)(today_cal.getTimeInMillis() - attendance_end.getTimeInMillis());//Signed value
	        if(late>0)
	        {
	        	late = late/1000/60;
	        }
	        else
	        {
	        	late = 0;
	        }
	       	        
	        values.put("in_time", date);
	        values.put("expect_time", expect);
	        values.put("out_time", leave_date);
	        values.put("late_time", late);
	        values.put("early_late_time", 0);

	        // Only when the in time falls on the current day are the three times also written to
	        // preferences, under attend, exp_leave and leave.
	        if(today_cal.get(Calendar.YEAR) == toDay_cal.get(Calendar.YEAR)
	                &&today_cal.get(Calendar.MONTH) == toDay_cal.get(Calendar.MONTH)
	                &&today_cal.get(Calendar.DAY_OF_MONTH) == toDay_cal.get(Calendar.DAY_OF_MONTH))
	        {

	        	final SharedPreferences.Editor editor = prefs.edit();
	            editor.putLong("attend", date);
	            editor.putLong("exp_leave", expect);
	            editor.putLong("leave", leave_date);
	            editor.commit();
	        }

	        // The second argument is the null-column hack that SQLiteDatabase.insert uses when no
	        // values are given.
	        db.insert(username+company_code+"_DaysAttend", "true", values);
	        db.close();

	        
	    }

	
	

	/**
	 * Returns whether any attendance row has an in_time between local midnight of cal's day and
	 * midnight of the next day, inclusive. It rewrites cal in place, so the caller's Calendar is
	 * left at that next midnight.
	 */
	public boolean ReadFromDatabase(Calendar cal, String username, String company_code)
	{
		SQLiteDatabase db;
		AttendanceMangerDbHelper dbHelper = new AttendanceMangerDbHelper(fragmentActivity);    
		db = dbHelper.getReadableDatabase();
		// Table names
		String TABLE_DAYS_ATTEND = username + company_code+"_DaysAttend";
		String __DAYSATTEND[] = {
				"_id",
				"in_time",
				"expect_time",
				"out_time",
				"late_time",
				"early_late_time",
				"_DaysAttend" };
		int year = cal.get(Calendar.YEAR);
		int month = cal.get(Calendar.MONTH);
		int day = cal.get(Calendar.DAY_OF_MONTH);
		cal.clear();
		cal.set(year, month, day, 0, 0, 0);
		Long tsLong_start = cal.getTimeInMillis();
		// Calendar is lenient by default, so adding one to the last day of a month rolls over to
		// the first day of the next month.
		cal.set(Calendar.DAY_OF_MONTH, day+1);
		Long tsLong_end = cal.getTimeInMillis();
		Log.d("mode", tsLong_start+"");
		Log.d("mode", tsLong_end+"");
		String ATTEND_GET = "SELECT * FROM " + TABLE_DAYS_ATTEND + " WHERE "
				+ __DAYSATTEND[1] + " >= " + tsLong_start + " AND " + __DAYSATTEND[1] + " <= " + tsLong_end + " ORDER BY " + __DAYSATTEND[1] + " ASC";
		Long tsLong = null;
		Cursor att_cursor = db.rawQuery(ATTEND_GET, null);
		if (att_cursor != null)
		{
			if (att_cursor.moveToFirst())
			{
				do
				{
					tsLong = att_cursor.getLong(att_cursor.getColumnIndex("in_time"));
					Log.d("ReadFromDatabase", Long.toString(tsLong));
				} while (att_cursor.moveToNext());
			}
		}
		att_cursor.close();
		db.close();
		return (tsLong != null);
	}

	/**
	 * Picks a circle drawable for the value i. Type 1 gives red for negative and blue otherwise.
	 * Type 2 gives red for positive and white otherwise. Any other type gives white.
	 */
	public int back_color(int i, int type)
	{

		switch (type) {
		case 1:
			if(i<0)
			{
				return R.drawable.circle_r;
			}
			else
			{
				return R.drawable.circle_b;
			}
		case 2:
			if(i>0)
			{
				return R.drawable.circle_r;
			}
			else 
			{
				return R.drawable.circle_w;
			}

		default:
			break;
		}
		return R.drawable.circle_w;
	}
}
