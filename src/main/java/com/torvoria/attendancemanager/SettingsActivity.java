/*
 * Settings screen for attendance tracking: it shows the preference list, enables the cloud, merge
 * and auto-backup groups only for premium users, and wires clicks to backup, restore, merge and
 * work-location dialogs. Changes to the four working-time preferences or the sitting date raise a
 * flag. When the screen pauses, a background thread rewrites the per-user SQLite "_Setting" period
 * table and recomputes lateness in "_DaysAttend". When the screen stops, it re-arms the check and
 * auto-backup alarms and starts the checker service, or it sends the user back to the drawer if no
 * user is set or the tables are missing. Every table name is the stored username, then the company
 * code, then a suffix such as "_Setting".
 */
package com.torvoria.attendancemanager;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public class SettingsActivity extends PreferenceActivity {
	/**
	 * Read once from preferences in onCreate. It gates the merge click as well as the enabled
	 * state of the premium categories.
	 */
	private boolean mIsPremium = false;
	/**
	 * Held in a field so that onDestroy can unregister the same instance. SharedPreferences keeps
	 * its change listeners only weakly, so a listener held only by a local variable could be
	 * collected.
	 */
	SharedPreferences.OnSharedPreferenceChangeListener sPrefChange;
	/**
	 * Set by any working-time or sitting-date change and cleared by checkAndUpdateTime. It decides
	 * whether pausing triggers a database rebuild.
	 */
	private boolean dateChanged = false;
	ProgressDialog progressDialog;
	/**
	 * The late_warning value as it was when the screen opened. onStop compares it with the current
	 * value.
	 */
	private int late_warning = 0;
	/**
	 * Receives the row id from the last PutIntoDatabase call made in ReadFromDatabase.
	 */
	private int lastPeriod = 0; 
	
	@Override
    public void onDestroy() {
        super.onDestroy();
        // The dialog goes with the activity; the update thread then skips its dismiss.
        if (progressDialog != null) {
        	progressDialog.dismiss();
        }
        progressDialog = null;
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(sPrefChange);
    }
    
	@Override
    public void onPause() {
		// Runs before super.onPause so that pending time changes get saved to the database each
		// time the user leaves the screen.
		checkAndUpdateTime();
        super.onPause();
    }
    	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.pref_main_settings);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The stored premium flag is read before the categories are enabled, so a premium change
		// only shows after the activity is created again.
		mIsPremium = prefs.getBoolean("mIsPremium", false);
		late_warning = prefs.getInt("late_warning", 8);
		
		//Update available based on user status
		((PreferenceCategory) findPreference("cloud_backup_cat"))
				.setEnabled(mIsPremium);
		((PreferenceCategory) findPreference("merge_backup_cat"))
				.setEnabled(mIsPremium);
		((PreferenceCategory) findPreference("need_auto_cat"))
				.setEnabled(mIsPremium);
		
		// The notice preferences are enabled in the opposite case to the premium categories, so
		// only free users can interact with them.
		findPreference("backup_notice").setEnabled(!mIsPremium);
		findPreference("auto_notice").setEnabled(!mIsPremium);
			

		// Set local back up listener
		findPreference("local_backup")
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								backupAndRestore(R.string.backup_msg, "export");
								return true;
							}
						});

		// Set local restore listener
		findPreference("local_restore")
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								backupAndRestore(R.string.restore_msg, "import");
								return true;
							}
						});

		// Set local merge listener
		findPreference("local_merge")
				.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								// The merge category is already disabled for free users. This
								// check also keeps the click from doing anything when the flag is
								// false.
								if (mIsPremium) {
									backupAndRestore(R.string.merge_msg, "merge");
								}
								return true;
							}
						});

		Preference workLocation = findPreference("work_location");
		// Shows the last geocoded address, or the placeholder text that setLocDialog saved, as the
		// summary line.
		workLocation.setSummary(prefs.getString("address", ""));
		// Set location listener
		workLocation.setOnPreferenceClickListener(
						new OnPreferenceClickListener() {
							public boolean onPreferenceClick(Preference preference) {
								setLocDialog();
								return true;
							}
						});
		
		// Check date changing
		Preference attendanceStartTime = findPreference("attendance_start_time");
		Preference attendanceEndTime = findPreference("attendance_end_time");
		Preference leaveStartTime = findPreference("leave_start_time");
		Preference leaveEndTime = findPreference("leave_end_time");
		// Shared by all four time preferences. It only marks the change and returns true, so the
		// new value is still saved.
		Preference.OnPreferenceChangeListener listenerDate =
			new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference pref, Object obj) {
					dateChanged = true;
					return true;
				}
		};
		attendanceStartTime.setOnPreferenceChangeListener(listenerDate);
		attendanceEndTime.setOnPreferenceChangeListener(listenerDate);
		leaveStartTime.setOnPreferenceChangeListener(listenerDate);
		leaveEndTime.setOnPreferenceChangeListener(listenerDate);
		
		sPrefChange = new SharedPreferences.OnSharedPreferenceChangeListener() {
			public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
				// The sitting date is set outside these preference widgets, so its change is
				// caught at the SharedPreferences level. A null key, which some platform versions
				// send when preferences are cleared, is ignored.
				if(key!= null && key.equals("time_sitting_date")) {
					dateChanged = true;
				}
			}
		};	
		// The listener stays registered until onDestroy. A sitting-date change made from a dialog
		// started here still sets dateChanged before onPause runs.
		prefs.registerOnSharedPreferenceChangeListener(sPrefChange);
	}

	@Override
	protected void onStop() {
		super.onStop();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = prefs.edit();
		String username = prefs.getString("username","U");
		String company_code = prefs.getString("company_code", "NO");
		Log.d("test_late_warning",late_warning+" // "+prefs.getInt("late_warning", 8)+" // "+prefs.getLong("late_notify", 0));
		// A raised late_warning threshold resets late_notify to 0. For example, going from 8 to 10
		// clears the stored value, while lowering it leaves the value as it is.
		if(late_warning<prefs.getInt("late_warning",8)){
			editor.putLong("late_notify",0);
			editor.commit();
			Log.d("test_late_warning","in if condition");
		}
		// "U" and "NO" are the fallback values for a missing login. The alarms and the checker
		// service only start when a user is set and all four per-user tables can be queried.
		if(!username.equals("U")&&!company_code.equals("NO")&&isAllTablesAvailable(username, company_code)){
			schedule();
			Intent intent = new Intent(this,AttendanceCheckerIntentService.class); 
			intent.putExtra("Activity",true);
			startService(intent);
		}else{
			Intent intent;
			// Otherwise the app restarts at the drawer in a new task. CLEAR_TASK together with
			// NEW_TASK clears the back stack, so the settings screen cannot be reached with Back.
			intent = new Intent(this,AttendanceDrawer.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
		}
	}
	
	private void schedule() {
		Intent checkIntent;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The check interval is stored as a string number of minutes. For example, "30" gives 30 ×
		// 1000 × 60 = 1,800,000 ms. A value that is not numeric makes parseInt throw here.
		long intervalMillis = Integer.parseInt(prefs.getString("serves_check", "30")) * 1000 * 60;
		AlarmManager mgr;
		PendingIntent pi;
		checkIntent = new Intent(this, MyStartServiceReceiver.class);
		mgr = (AlarmManager) getSystemService(ALARM_SERVICE);

		// FLAG_UPDATE_CURRENT reuses the same request code and target, so each call replaces the
		// previous check alarm instead of adding another one.
		pi = PendingIntent.getBroadcast(this, 0, checkIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		Calendar cal = Calendar.getInstance();
	    // The first check fires about two minutes from now. RTC alarms do not wake the device, and
	    // inexact repeating lets the system batch them.
	    cal.add(Calendar.SECOND, 120);
	    mgr.setInexactRepeating(AlarmManager.RTC, cal.getTimeInMillis(),
	    		intervalMillis, pi); 
		
		//Start auto backup scheduler service
        if(prefs.getBoolean("need_auto_backup", false)){
        	String auto_backup_time = prefs.getString("auto_backup_time", "22:00");
        	// The backup time is "HH:MM". For example, "22:00" gives hour 22 and minute 0. Seconds
        	// and milliseconds stay those of the current time.
        	int hour = Integer.parseInt(auto_backup_time.split(":")[0]);
        	int minutes = Integer.parseInt(auto_backup_time.split(":")[1]);
      
        	Calendar schedule_hour =Calendar.getInstance();
        	schedule_hour.set(Calendar.HOUR_OF_DAY,hour);
        	schedule_hour.set(Calendar.MINUTE,minutes);
        	long now = Calendar.getInstance().getTimeInMillis();
        	// If today's backup time has already passed, the daily alarm starts tomorrow.
        	if(now>schedule_hour.getTimeInMillis()){
        		schedule_hour.add(Calendar.DAY_OF_MONTH, 1);
        	}
        	if(now<=schedule_hour.getTimeInMillis()){
		        AlarmManager mgr2;
		        PendingIntent pi2;
		        
		        // This PendingIntent also uses request code 0. It targets a different receiver, so
		        // the system treats it as a separate intent from the check alarm.
		        Intent backupIntent = new Intent(this, AutoBackupReceiver.class);
		        mgr2= (AlarmManager) getSystemService(this.ALARM_SERVICE);
		        pi2 = PendingIntent.getBroadcast(this, 0, backupIntent,PendingIntent.FLAG_UPDATE_CURRENT);
		        // This repeats once per day.
		        mgr2.setRepeating(AlarmManager.RTC_WAKEUP, schedule_hour.getTimeInMillis(), 
		        		AlarmManager.INTERVAL_DAY, pi2);
		        Log.d("test_backup", "Auto Backup set from Settings");
        	}
        }
	}
	
	public void checkAndUpdateTime(){
		if(dateChanged){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final String username = prefs.getString("username", "U");
			final String company_code = prefs.getString("company_code", "NO");
			// The dialog is kept in a field so that onDestroy can dismiss it. The thread then
			// finds the field null and skips its own dismiss.
			progressDialog = ProgressDialog.show(SettingsActivity.this, "", getString(R.string.updating)+" ...");
			new Thread() {
				  public void run() {
					  // The rebuild is skipped when any per-user table is missing. The dialog is
					  // still dismissed afterwards.
					  if (isAllTablesAvailable(username, company_code))
						  ReadFromDatabase(username, company_code);
					  runOnUiThread(new Runnable() {
							public void run() {
								if (progressDialog != null) {
									progressDialog.dismiss();
								}
							}
					  });
				  }
			}.start();
			// Cleared on the UI thread right after the thread starts. Another pause only starts a
			// new rebuild if some time preference has changed again.
			dateChanged = false;
		}
	}
	
	/**
	 * Reverse-geocodes one Location off the UI thread. It saves the resulting text as the
	 * "address" preference and shows it as the work-location summary.
	 */
	protected class GetAddressTask extends AsyncTask<Location, Void, String>{
        Context localContext;

        public GetAddressTask(Context context) {
            super();
            localContext = context;
        }
        
        @Override
        protected String doInBackground(Location... params) {
            Geocoder geocoder =
                    new Geocoder(localContext, Locale.getDefault());
            Location location = params[0];
            List<Address> addresses = null;
            try{
                // Only one result is requested. The first address found is the one used.
                addresses = geocoder.getFromLocation(
                        location.getLatitude(),
                        location.getLongitude(),
                        1);
            }
            catch(IOException ex){
                ex.printStackTrace();
                // A geocoder I/O failure, for example no network service, yields the same
                // "location set" text that setLocDialog already saved.
                String errorString = getString(R.string.location_set);
                return errorString;
            }catch(IllegalArgumentException iae){
                // Coordinates that are out of range produce a message built from the latitude and
                // longitude.
                String errorString = getString(
                        R.string.illegal_argument_exception,
                        location.getLatitude(),
                        location.getLongitude());
                iae.printStackTrace();
                return errorString;
            }
            
            if(addresses != null && addresses.size() > 0){
                Address address = addresses.get(0);
                
                // The first address line is used when the address has one. Otherwise an
                // empty string is passed.
                String addressText = getString(R.string.address_output_string,
                        address.getMaxAddressLineIndex() >= 0 ? 
                                address.getAddressLine(0) : "",
                                address.getLocality(),
                                address.getCountryName());
                return addressText;
            }else{
                return getString(R.string.no_address_found);
            }
        }
        
        @Override
        protected void onPostExecute(String address){
        	// Runs on the UI thread. It uses the outer activity's findPreference, so the summary
        	// is updated on this settings screen.
        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(localContext);
        	SharedPreferences.Editor editor = prefs.edit();
        	editor.putString("address", address);
        	editor.commit();
        	Log.d("test_address", prefs.getString("address", ""));
        	Preference workLocation = findPreference("work_location");
        	workLocation.setSummary(address);
        }
    }
	
	
	public void getAddress(Location mLocation){
        (new GetAddressTask(getApplicationContext())).execute(mLocation);
        Log.d("test_address", "Executed");
    }
	
	/**
	 * Lets the user pick between manual and automatic restore. Both options start ExportImportDB
	 * with method "import", and only the second (index 1) adds auto=true.
	 */
	public void restoreType(){
		String restore_types[] = {getResources().getString(R.string.s_restore_manual),
				getResources().getString(R.string.s_restore_auto)};
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		
		builder.setItems(restore_types,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
		    	Intent intent = new Intent(getApplicationContext(), ExportImportDB.class);
		    	intent.putExtra("method", "import");
				if(which == 1){
			    	intent.putExtra("auto", true);
				}
		    	startService(intent);
			}
		});
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	/**
	 * Shows a confirmation with the given message. On OK, "import" opens the restore-type chooser,
	 * "export" starts ExportImportDB directly, and "merge" opens the backup file list. Any other
	 * extra does nothing.
	 */
	public void backupAndRestore(int body, final String extra){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(body)
        	.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   if(extra.equals("import")){
            		   restoreType();
            	   }else if(extra.equals("export")){
		        	   Intent intent = new Intent(getApplicationContext(), ExportImportDB.class);
		        	   intent.putExtra("method", extra);
		        	   startService(intent);
            	   }else if(extra.equals("merge")){
            		   mergeOptions();
            	   }
               }
            })
            .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   dialog.cancel();
               }
           });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	public void setLocDialog(){
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		final SharedPreferences.Editor editor = prefs.edit();
		final Preference workLocation = findPreference("work_location");
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.location_set_msg)
        	.setPositiveButton(R.string.action_ok, new DialogInterface.OnClickListener() {
               public void onClick(DialogInterface dialog, int id) {
            	   // Get user current location
	               	GPSTracker gps = new GPSTracker(getApplicationContext());
	               	Log.d("test_isGetLocation",gps.canGetLocation()+"");
	     			Log.d("test_isNetworkEnabled",gps.isNetworkEnabled+"");
	     			Log.d("test_isGPSEnabled",gps.isGPSEnabled+"");
	     			
	     			// check if a location can be obtained
	     	        if(gps.canGetLocation()){
	     	                 
	     	            double latitude = gps.getLatitude();
	     	            double longitude = gps.getLongitude();
	     	            // Coordinates are saved as strings. The address is set to a placeholder
	     	            // until reverse geocoding, if it runs, replaces it.
	     	            editor.putString("latitude", latitude+"");
	     	            editor.putString("longitude", longitude+"");
     	            	editor.putString("radius", 100+"");
     	            	editor.putBoolean("has_location",true);
     	            	editor.putString("address", getResources().getString(R.string.location_set));
     	            	editor.commit();	
     	            	
     	            	// The geofence radius comes from the integer "location_radius" preference,
     	            	// which defaults to 100 metres. The "radius" string saved above is not
     	            	// used for this.
     	            	float radius = prefs.getInt("location_radius", 100);
     	            	GeofenceManager geofenceManager = new GeofenceManager(getApplicationContext());
     	            	geofenceManager.addGeofence(gps.getLatitude(), gps.getLongitude(), radius);
     	            	
     	            	// The summary is cleared right away. GetAddressTask fills it in later, and
     	            	// only when geocoding runs.
     	            	workLocation.setSummary("");
     	            	
     	            	// Geocoding needs both the network location provider enabled and an active
     	            	// or connecting connection. Otherwise the address stays as the
     	            	// placeholder.
     	            	if(gps.isNetworkEnabled){
     	            		if(isNetworkAvailable()){
     	            			getAddress(gps.getLocation());
     	            		}
     	            	}
     	            	Toast.makeText(getApplicationContext(), R.string.location_set,
			        		    Toast.LENGTH_SHORT).show();
	     	        }
	     	        Log.d("test_address","onClick finished");
	         }
        })
        .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
            }
        });
 
        AlertDialog dialog = builder.create();
        dialog.show();
	}

	
	/**
	 * Inserts one period row into the user's "_Setting" table and returns its row id cast to int.
	 * SQLiteDatabase.insert returns -1 on failure, so the result is -1 then.
	 */
	public int PutIntoDatabase(long start_period,long end_period,String in_start_time,
			String in_end_time, String out_start_time,String out_end_time,int time_zone,String username,String company_code){
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = mDbHelper.getWritableDatabase();
		// Create a new map of values, where column names are the keys
		ContentValues values = new ContentValues();
		values.put("start_period", start_period);
		values.put("end_period",end_period);
		values.put("in_start_time", in_start_time);
		values.put("in_end_time", in_end_time);
		values.put("out_start_time", out_start_time);
		values.put("out_end_time", out_end_time);
		// time_zone is Calendar.ZONE_OFFSET in milliseconds, without daylight saving time. For
		// example, UTC+2 is stored as 7,200,000.
		values.put("time_zone", time_zone);
		
		// Insert the new row, returning the primary key value of the new row
		long newRowId;
		// The table name is built by concatenation. For example, user "u1" with company "c1"
		// writes to "u1c1_Setting". The "true" argument is the nullColumnHack column name.
		newRowId = db.insert(username+company_code+
				"_Setting", "true", values);
		db.close();
		Log.d("test_settingTable_SQL", "Inserted in: "+(int) newRowId);
		return (int) newRowId;
	}
	
	/**
	 * Compares the current time preferences with the newest "_Setting" row. If anything differs,
	 * it splits the period table at the sitting date and recomputes attendance in the new period.
	 * It returns the id of the row that was newest before the change, or 0 if the table is empty.
	 */
	public int ReadFromDatabase(String username,String company_code){
		int last_row_id=0;
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();	
		SharedPreferences prefs_local = PreferenceManager.getDefaultSharedPreferences(this);
		String inStartTime = prefs_local.getString("attendance_start_time", "7:30");
		String inEndTime = prefs_local.getString("attendance_end_time", "8:30");
		String outStartTime = prefs_local.getString("leave_start_time", "14:45");
		String outEndTime = prefs_local.getString("leave_end_time", "15:45");
		// If the stored sitting date cannot be parsed, stringToDate falls back to the start of
		// 1970.
		Calendar sittingDate = stringToDate(prefs_local.getString("time_sitting_date", "1970, 1, 1"));
				
		// Column names followed by the setting table suffix
		String[] projection = { "_id",
				"start_period",
				"end_period",
				"in_start_time",
				"in_end_time",
				"out_start_time",
				"out_end_time",
				"_Setting"};
		
		// Read from db
		String []selectionArgs = null;
		Cursor c = null;
		c = db.rawQuery(
				"SELECT * FROM "+ username + company_code +
				projection[7] + " ORDER BY "+projection[0]+" ASC",selectionArgs);

		String current_in_start_time;
		String current_in_end_time;
		String current_out_start_time;
		String current_out_end_time;
		long current_start_period;
		
		// Rows are ordered by ascending _id, so moveToLast selects the most recently inserted
		// period.
		if (c != null && c.moveToLast()) {
			last_row_id = c.getInt(c.getColumnIndex(projection[0]));
			current_in_start_time = c.getString(c.getColumnIndex(projection[3]));
			current_in_end_time = c.getString(c.getColumnIndex(projection[4]));
			current_out_start_time = c.getString(c.getColumnIndex(projection[5]));
			current_out_end_time = c.getString(c.getColumnIndex(projection[6]));
			current_start_period = c.getLong(c.getColumnIndex(projection[1]));
			
			// A rebuild happens when any of the four time strings differs, or when the sitting
			// date differs from the start of the last period.
			if(!inStartTime.equals(current_in_start_time)||
					!inEndTime.equals(current_in_end_time)||
					!outStartTime.equals(current_out_start_time)||
					!outEndTime.equals(current_out_end_time)||
					sittingDate.getTimeInMillis()!=current_start_period){
				// Delete future records
				db.execSQL("DELETE FROM "+ username + company_code+projection[7]
						+" WHERE "+
						projection[1]+" >= "+sittingDate.getTimeInMillis());
				// Edit end period of the last record
				Calendar cal = Calendar.getInstance();
		    	// The new end is one minute before the sitting date. For example, a sitting date
		    	// at 00:00 gives 23:59 on the previous day, so the old and new periods do not
		    	// overlap.
		    	cal.setTimeInMillis(sittingDate.getTimeInMillis());
		    	cal.set(Calendar.MINUTE, cal.get(Calendar.MINUTE)-1);
				db.execSQL("UPDATE "+ username + company_code+projection[7]
						+" SET "+
						projection[2]+" = "+cal.getTimeInMillis() + 
						" WHERE "+ 
						projection[2]+" >= "+sittingDate.getTimeInMillis());
				// Add new row
		    	int myTimeZone = (Calendar.getInstance()).get(Calendar.ZONE_OFFSET);
		    	// The new row starts at the sitting date and ends at the end_period read from the
		    	// last row before the changes above.
		    	lastPeriod = PutIntoDatabase(sittingDate.getTimeInMillis(), c.getLong(c.getColumnIndex(projection[2])), 
				inStartTime, inEndTime, outStartTime, outEndTime, myTimeZone,username,company_code);
		    	// update database
		    	updateAttendsDatabase(sittingDate.getTimeInMillis(), c.getLong(c.getColumnIndex(projection[2])),
						inStartTime, inEndTime, outStartTime, outEndTime, username, company_code);
			}
			Log.d("test_settingTable", last_row_id+" // "+
					current_in_start_time+" // "+
					current_in_end_time+" // "+
					current_out_start_time+" // "+
					current_out_end_time+" // "+
					c.getLong(c.getColumnIndex(projection[1]))+" // "+
					c.getLong(c.getColumnIndex(projection[2])));
		}
		c.close();
		db.close();
		return last_row_id;
	}
	
	/**
	 * Probes the four per-user tables with a single SELECT over all of them. Any RuntimeException
	 * from rawQuery, such as a missing table, returns false. The database is closed in both cases.
	 */
	public boolean isAllTablesAvailable(String username,String company_code){
		boolean allTablesAvailable = true;
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();
		String[] projection = {"_DaysAbsence",
				"_DaysAttend",
				"_Vacations",
				"_Setting"
		};
		String statement = "SELECT * FROM "+ username + company_code +projection[0]+" , "
				+ "" + username + company_code +projection[1]+" , "
				+ "" + username + company_code +projection[2]+" , "
				+ "" + username + company_code +projection[3];
		String []selectionArgs = null;
		try{
			Cursor c = db.rawQuery(statement,selectionArgs);
			c.close();
		}catch(RuntimeException exception){
			allTablesAvailable = false;
		}
		db.close();
		return allTablesAvailable;
	}
	
	/**
	 * Returns the _id of every "_DaysAttend" row whose in_time lies between start_time and
	 * end_time, both included, in ascending in_time order. It returns an empty array when no row
	 * matches.
	 */
	public int[] readFromAttendsDB(long start_time,long end_time){
		SharedPreferences prefs_local = PreferenceManager.getDefaultSharedPreferences(this);
		String username = prefs_local.getString("username", "U");
		String company_code = prefs_local.getString("company_code", "NO");
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();	
		String[] projectionAtt = { "_id",
				"in_time",
				"expect_time",
				"out_time",
				"late_time",
				"early_late_time",
				"_DaysAttend"};
		String []selectionArgs = null;
		
		Cursor cAtt = db.rawQuery(
				"SELECT * FROM "+ username + company_code +
				projectionAtt[6] +" WHERE "+projectionAtt[1]+" >= "+start_time+" AND "+
				projectionAtt[1]+" <= "+end_time+" ORDER BY "+projectionAtt[1]+" ASC",selectionArgs);
		
		// The array is sized from the row count before iterating, so each matching id has its own
		// slot.
		int[] attendanceIDs = new int[cAtt.getCount()];
		
		if(cAtt!=null&&cAtt.moveToFirst()){
			int i =0;
			do{
				int in_time_id = cAtt.getInt(cAtt.getColumnIndex(projectionAtt[0]));			
			    attendanceIDs[i]=in_time_id;
			    i++;
				SimpleDateFormat fmt = new SimpleDateFormat("EEEE d MMMM yyyy");
				Log.d("test_settingTable_read",fmt.format(cAtt.getLong(cAtt.getColumnIndex(projectionAtt[1]))));
			}while(cAtt.moveToNext());
		}
		cAtt.close();
		db.close();
		return attendanceIDs;
	}
	
	/**
	 * Returns {in_time, out_time} for the attendance row with this id. If no row matches, both
	 * values stay 0. If several rows matched, the last one read would win.
	 */
	public long[] getDayAttendDB(int id){
		SharedPreferences prefs_local = PreferenceManager.getDefaultSharedPreferences(this);
		String username = prefs_local.getString("username", "U");
		String company_code = prefs_local.getString("company_code", "NO");
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();	
		String[] projectionAtt = { "_id",
				"in_time",
				"expect_time",
				"out_time",
				"late_time",
				"early_late_time",
				"_DaysAttend"};
		String []selectionArgs = null;
		
		Cursor cAtt = db.rawQuery(
				"SELECT * FROM "+ username + company_code +
				projectionAtt[6] +" WHERE "+projectionAtt[0]+" = "+id+" ORDER BY "+projectionAtt[1]+" ASC",selectionArgs);
		
		long[] times = new long[2];
		
		if(cAtt!=null&&cAtt.moveToFirst()){
			do{
			    times[0] = cAtt.getLong(cAtt.getColumnIndex(projectionAtt[1]));
			    times[1] = cAtt.getLong(cAtt.getColumnIndex(projectionAtt[3]));
			}while(cAtt.moveToNext());
		}
		cAtt.close();
		db.close();
		return times;
	}
	
	/**
	 * Recomputes expect_time, late_time and early_late_time for each attendance row in the range.
	 * All times are "H:MM" strings, and the computed minutes are written back by _id.
	 */
	public void updateAttendsDatabase(long start_time, long end_time,String inStartTime, String inEndTime,
				String outStartTime, String outEndTime,String username,String company_code){
		AttendanceMangerDbHelper mDbHelperAtt = new AttendanceMangerDbHelper(this);
		
		// Parse sitting setting to integer
		int in_start_hours = Integer.parseInt(inStartTime.split(":")[0]);
		int in_start_minutes = Integer.parseInt(inStartTime.split(":")[1]);
		int out_end_hours = Integer.parseInt(outEndTime.split(":")[0]);
		int out_end_minutes = Integer.parseInt(outEndTime.split(":")[1]);
		int out_start_hours = Integer.parseInt(outStartTime.split(":")[0]);
		int out_start_minutes = Integer.parseInt(outStartTime.split(":")[1]);
		
		// Each id is reloaded through getDayAttendDB, which opens and closes its own database
		// connection for each row.
		int[] curAttIDs = readFromAttendsDB(start_time, end_time);
		for(int i =0;i<curAttIDs.length;i++){
			SQLiteDatabase db = mDbHelperAtt.getReadableDatabase();
			long[] times = getDayAttendDB(curAttIDs[i]);
			int late_counter=0, early_late_time=0;
			// Initialize calendar and get in_time value
			Calendar in_time = Calendar.getInstance();
			in_time.clear();
			in_time.setTimeInMillis(times[0]);
			Calendar out_time = Calendar.getInstance();
			out_time.setTimeInMillis(times[1]);
			// Initialize calendar and set in_expect_time
			Calendar in_expect_time = Calendar.getInstance();
			in_expect_time.clear();
			in_expect_time.setTimeInMillis(times[0]);
			in_expect_time.set(Calendar.HOUR_OF_DAY, in_start_hours);
			in_expect_time.set(Calendar.MINUTE, in_start_minutes);
			// Initialize calendar and set out_start_time
			Calendar out_start_time = Calendar.getInstance();
			out_start_time.clear();
			out_start_time.setTimeInMillis(times[0]);
			out_start_time.set(Calendar.HOUR_OF_DAY, out_start_hours);
			out_start_time.set(Calendar.MINUTE, out_start_minutes);
			// Initialize calendar and set out_end_time
			Calendar out_end_time = Calendar.getInstance();
			out_end_time.clear();
			out_end_time.setTimeInMillis(times[0]);
			out_end_time.set(Calendar.HOUR_OF_DAY, out_end_hours);
			out_end_time.set(Calendar.MINUTE, out_end_minutes);
			
			// The expected leaving time keeps the scheduled working span from the actual arrival.
			// With in_start 7:30 and out_start 14:45, an arrival at 8:00 gives 8:00 + 7h15m =
			// 15:15.
			Long expected_out_time = in_time.getTimeInMillis()+(
					out_start_time.getTimeInMillis()-
					in_expect_time.getTimeInMillis());
	
			// The value is then clamped to [out_start, out_end]. With out_end 15:45, an arrival at
			// 9:00 would give 16:15, which becomes 15:45.
			if(expected_out_time < out_start_time.getTimeInMillis())
				expected_out_time = out_start_time.getTimeInMillis();
	
			if(expected_out_time > out_end_time.getTimeInMillis())
				expected_out_time = out_end_time.getTimeInMillis();
			// Lateness counts from the end of the attendance window on the arrival day. With
			// in_end 8:30, an arrival at 9:00 gives 1,800,000 ms, which is 30 minutes.
			Calendar in_normally_time = (Calendar) in_time.clone();
			in_normally_time.set(in_time.get(Calendar.YEAR),in_time.get(Calendar.MONTH),
			in_time.get(Calendar.DATE),
			Integer.parseInt(inEndTime.split(":")[0]),Integer.parseInt(inEndTime.split(":")[1]));
			int diffFromNormal = (int)(in_time.getTimeInMillis()-in_normally_time.getTimeInMillis());
			if(diffFromNormal>0){
				late_counter = (diffFromNormal/1000)/60;
			}
			int diffFromExpectedOut = (int)(expected_out_time-out_time.getTimeInMillis());
			// Early leave is the whole number of minutes before the expected out time. For
			// example, leaving at 15:00 against 15:15 gives 15. An out_time in the midnight hour
			// is not counted.
			if(diffFromExpectedOut>0&&out_time.get(Calendar.HOUR_OF_DAY)!=0){
				early_late_time = (diffFromExpectedOut/1000)/60;
			}
			
			ContentValues values = new ContentValues();
			// New value for one column
			values.put(
					"early_late_time",
					early_late_time);			
			// New value for one column
			values.put(
					"expect_time", 
					expected_out_time);
			// New value for one column
			values.put(
					"late_time", 
					late_counter);
			
			// Which row to update, based on the ID
			String selection = "_id" + " LIKE ?";
			String[] selectionArgs = { String.valueOf(curAttIDs[i]) };
			
			db.update(
			    username+company_code+
			    "_DaysAttend",
			    values,
			    selection,
			    selectionArgs);
			db.close();
		}
	}
	
	/**
	 * Returns one "_Setting" row as strings: start, end, in start, in end, out start, out end, and
	 * the id last. The slots stay null when no row has that id.
	 */
	public String[] ReadFromDatabase(String username,String company_code, int id){
		AttendanceMangerDbHelper mDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = mDbHelper.getReadableDatabase();	
		String[] result = new String[7];
		String[] projection = { "_id",
				"start_period",
				"end_period",
				"in_start_time",
				"in_end_time",
				"out_start_time",
				"out_end_time",
				"_Setting"};
		
		// Read from db
		String []selectionArgs = null;
		Cursor c = null;
		c = db.rawQuery(
				"SELECT * FROM "+ username + company_code +
				projection[7] +" WHERE "+projection[0]+" = "+id+" ORDER BY "+projection[0]+" ASC",selectionArgs);

		if (c != null && c.moveToFirst()) {
		    do {
		    	result[0] = c.getLong(c.getColumnIndex(projection[1]))+"";
		    	result[1] = c.getLong(c.getColumnIndex(projection[2]))+"";
		    	result[2] = c.getString(c.getColumnIndex(projection[3]));
		    	result[3] = c.getString(c.getColumnIndex(projection[4]));
		    	result[4] = c.getString(c.getColumnIndex(projection[5]));
		    	result[5] = c.getString(c.getColumnIndex(projection[6]));
		    	result[6] = c.getInt(c.getColumnIndex(projection[0]))+"";
		    	
		    } while (c.moveToNext());
		}
		
		c.close();
		db.close();
		return result;
	}
		
	/**
	 * Lists the ".db" files in the AttendanceKeeper folder on external storage. When the user
	 * picks one whose attendance and absence tables exist for the current user, it starts MergeDB
	 * with the file's absolute path.
	 */
	public void mergeOptions(){
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			final String username = prefs.getString("username","U");
			final String company_code = prefs.getString("company_code","NO");
			File sdCard = Environment.getExternalStorageDirectory();
			File backupFolder = new File(sdCard,"/AttendanceKeeper/");
			
			if(backupFolder != null && backupFolder.isDirectory()){
				
				File[] backups = backupFolder.listFiles();
				// The folder must contain at least one entry before filtering. The toast only
				// shows when entries exist but none of them ends in ".db".
				if(backups != null && backups.length > 0) {
				    FilenameFilter filter = new FilenameFilter() {
				        @Override
				        public boolean accept(File dir, String name) {
							return name.endsWith(".db");
						}
				    };
					File[] files = backupFolder.listFiles(filter);
					final String[] backupNames = new String[files.length];
					if(files.length==0){
						Toast.makeText(getApplicationContext(), R.string.e_restore,Toast.LENGTH_LONG).show();
					}else{
						for(int i =0;i<files.length;i++){
							backupNames[i] = files[i].getName();
						}
						
						AlertDialog.Builder builder = new AlertDialog.Builder(this);
					    builder.setTitle(R.string.backups_list );
					    builder.setItems(backupNames, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int item) {
					                String path = "/AttendanceKeeper/"+backupNames[item];
					                File DB = new File(sdCard,path);
					    	    	// The chosen file must have this user's "_DaysAbsence" and
					    	    	// "_DaysAttend" tables. Otherwise the list closes and an error
					    	    	// dialog is shown instead.
					    	    	if(isAttAbsTablesAvailable(username,company_code,DB.getAbsolutePath())){					
						    	    	Intent intent = new Intent(getApplicationContext(),MergeDB.class);
						    	    	Log.d("test_mergeDB",DB.getAbsolutePath());
						    	    	intent.putExtra("pathDB", DB.getAbsolutePath());
						    	    	startActivity(intent);
										Log.d("test_merge", "Merge started from settings");
					    	    	}else{
					    	    		dialog.dismiss();
					    	    		incorrectDBDialog();
					    	    	}
					        }
					    });
					    AlertDialog dialog = builder.create();
					    dialog.show();
					}
				}
			}
	}
		
	/**
	 * Opens an external database file and probes only the two attendance tables for this user. It
	 * returns false on any RuntimeException and closes the file if it was opened.
	 */
	public boolean isAttAbsTablesAvailable(String username,String company_code,String pathToDB){
		boolean allTablesAvailable = true;
		SQLiteDatabase db = null;

		String[] projection = {"_DaysAbsence",
				"_DaysAttend"
		};
		String statement = "SELECT * FROM "+ username + company_code +projection[0]+" , "
				+ "" + username + company_code +projection[1];
		try{
			// Opening fails with an exception if the file is not an SQLite database. That counts
			// as missing tables, like a failed table probe.
			db = SQLiteDatabase.openDatabase(pathToDB,
					null, SQLiteDatabase.OPEN_READWRITE);
			Cursor c = db.rawQuery(statement, null);
			c.close();
		}catch(RuntimeException exception){
			allTablesAvailable = false;
		}
		if (db != null) {
			db.close();
		}
		return allTablesAvailable;
	}
	
	public void incorrectDBDialog(){
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.merge_db_error)
               .setNegativeButton(R.string.action_cancel, new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                       dialog.cancel();
                   }
               });
        AlertDialog dialog = builder.create();
        dialog.show();
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    // A connection that is still connecting also counts as available.
	    return activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();
	}
		
	/**
	 * Parses a sitting date in the formatter() pattern. A string that cannot be parsed gives
	 * defaultCalendar's value instead of an exception.
	 */
	private Calendar stringToDate(String sitting_date){
		Calendar curDate = Calendar.getInstance();
		try {
			curDate.setTime(formatter().parse(sitting_date));
		} catch (ParseException e) {
			curDate.setTime(defaultCalendar().getTime());
		}
		return curDate;
	}
	   /**
	    * clear() resets every field, so setting only the year gives 1 January 1970, 00:00, in the
	    * local time zone.
	    */
	   public Calendar defaultCalendar(){
	    Calendar curDate = Calendar.getInstance();
	    curDate.clear();
	    curDate.set(Calendar.YEAR,1970);
	    return curDate;
	    }
	    
	/**
	 * A new formatter is built on each call, with a four-digit year and two-digit month and day
	 * separated by dots. It is the pattern stringToDate parses and calendarString writes.
	 */
	public SimpleDateFormat formatter(){
		SimpleDateFormat formatter = new SimpleDateFormat(
				"yyyy.MM.dd");
		return formatter;
	}
	
    public String calendarString(Calendar sitting_date){
    	return formatter().format(sitting_date.getTime());
    }
}
