/*
 * Backs up the app's SQLite attendance database to Google Drive or restores it from there, as
 * chosen by the "export" or "import" value of the launching intent's "method" extra. onCreate asks
 * the user to pick an account, onActivityResult builds the Drive client from it, and call() starts
 * one worker thread. Export copies the database to external storage, then finds or creates an
 * "AttendanceManger" folder at the Drive root and inserts or updates the file inside it. Import
 * downloads that file to external storage, copies it over the private database, then refreshes
 * settings and today's preferences from it. The static flag, client and newest-instance fields are
 * shared by recreated instances, and each worker resets the flag and finishes the newest instance.
 */
package com.torvoria.attendancemanager;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.widget.Toast;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.http.FileContent;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.HttpResponse;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class GoogleDriveBackup extends Activity {

	/**
	 * Request codes that onActivityResult uses to tell the account picker's result from the
	 * authorization screen's result.
	 */
	final static int REQUEST_ACCOUNT_PICKER = 1;
	final static int REQUEST_AUTHORIZATION = 2;
	/**
	 * Static, so an instance recreated during a run still sees the client the worker threads read;
	 * it is assigned only after an account is picked.
	 */
	private static Drive service;
	/**
	 * Rebuilt in each onCreate with the full Drive scope; it gets an account name only in the
	 * account-picker branch.
	 */
	private GoogleAccountCredential credential;
	/**
	 * True from call() until the worker ends. It keeps a second run from starting, and it tells
	 * onCreate to show the wait dialog instead of asking for an account again.
	 */
	private static boolean started;
	/**
	 * The newest instance. A recreated instance shows the wait dialog, so the worker dismisses and
	 * finishes this one rather than the instance that started it.
	 */
	private static GoogleDriveBackup current;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first so the worker's final runnable dismisses and finishes this instance.
		current = this;
		credential = GoogleAccountCredential.usingOAuth2(this,
				Arrays.asList(DriveScopes.DRIVE));
		// On a first start, the account picker opens. If the instance is recreated while a worker
		// runs, it only shows the dialog, and the worker later finishes it.
		if (!started) {
			startActivityForResult(credential.newChooseAccountIntent(),
					REQUEST_ACCOUNT_PICKER);
		} else {
			progressDialog = ProgressDialog.show(GoogleDriveBackup.this, "",
					getResources().getString(R.string.wait) + " ...");
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The dialog goes with the activity. With the field null, the worker's final runnable skips
		// dismiss() on a dialog whose activity is gone.
		if (progressDialog != null)
			progressDialog.dismiss();
		progressDialog = null;
	}

	@Override
	protected void onActivityResult(final int requestCode,
			final int resultCode, final Intent data) {
		Log.d("test_drive", "code: " + requestCode);

		switch (requestCode) {
		case REQUEST_ACCOUNT_PICKER:
			Log.d("test_drive", "case 1");
			// A cancelled picker, or a result with no extras, closes the activity without any
			// backup or restore.
			if (resultCode == Activity.RESULT_OK && data != null
					&& data.getExtras() != null) {
				String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
				if (accountName != null) {
					Log.d("test_drive",
					"case 1: " + (getIntent().getStringExtra("method")));
					credential.setSelectedAccountName(accountName);
					// The client must exist before call(), because the worker threads read only
					// the static field.
					service = getDriveService(credential);
					call();
				}
			} else {
				finish();
			}
			break;
		case REQUEST_AUTHORIZATION:
			Log.d("test_drive", "case 2");
			// The worker that launched this screen resets started after launching it, so call()
			// can start a new worker once consent is given.
			if (resultCode == Activity.RESULT_OK) {
				Log.d("test_drive", "case 2: "
						+ (getIntent().getStringExtra("method")));
				call();
			} else {
				Log.d("test_drive", "case 2: else");
				// A refused consent reopens the account picker so another account can be tried.
				startActivityForResult(credential.newChooseAccountIntent(),
						REQUEST_ACCOUNT_PICKER);
			}
			break;
		}
	}

	private Drive getDriveService(GoogleAccountCredential credential) {
		// The Drive endpoint comes from the "drive_root_url" preference and falls back to the
		// library default. The client parses JSON with Gson and uses an Android-compatible HTTP
		// transport.
		return new Drive.Builder(AndroidHttp.newCompatibleTransport(),
				new GsonFactory(), credential).setRootUrl(PreferenceManager.getDefaultSharedPreferences(this)
				.getString("drive_root_url", Drive.DEFAULT_ROOT_URL)).build();

	}

	private void call() {
		Log.d("test_drive", "call is called");
		if(!started){
			Log.d("test_drive", "call is started");
			
			// prevent call again during running process.
			started = true;
			// The dialog is kept in this instance's field. onDestroy and the worker's final
			// runnable both dismiss it through that field.
			progressDialog = ProgressDialog.show(this, "",
					getResources().getString(R.string.wait) + " ...");
			
			Intent c = getIntent();
			if (c.hasExtra("method")) {
				// Export stores the upload under the title "AttendanceManger.db" inside a Drive
				// folder titled "AttendanceManger"; import looks up those same two titles.
				if (c.getStringExtra("method").equals("export")) {
					createFoldersPath("AttendanceManger.db",
							"AttendanceManger");
				} else if (c.getStringExtra("method").equals("import")) {
					downloadFile();
				}
			}
		}
	}

	/**
	 * Copies the private database to /AttendanceKeeper/ToDRIVE/ on external storage and returns
	 * that copy. It throws an IOException when external storage is not writable or the copy throws.
	 */
	private File exportDB() throws IOException {

		File sd = Environment.getExternalStorageDirectory();
		File data = Environment.getDataDirectory();
		FileChannel source = null;
		FileChannel destination = null;
		File dbFile = null;
		File fDestination = null;
		File sdFilesFolder = null;
		FileInputStream fis = null;
		FileOutputStream fos = null;

		try {
			if (sd.canWrite()) {
				// Resolved against the data directory, this gives the app's private
				// databases/AttendanceManger.db; File collapses the doubled separators.
				String currentDBPath = "//data//"
						+ "com.torvoria.attendancemanager" + "//databases//"
						+ "AttendanceManger.db";
				String backupDBPath = "/AttendanceKeeper/ToDRIVE/";
				dbFile = new File(data, currentDBPath);
				sdFilesFolder = new File(sd, backupDBPath);
				// The result of mkdirs is ignored. If the folder cannot be created, opening the
				// output stream throws, and that is caught below.
				sdFilesFolder.mkdirs();
				fDestination = new File(sdFilesFolder,
						"AttendanceManger.db");

				fis = new FileInputStream(dbFile);
				source = fis.getChannel();
				fos = new FileOutputStream(fDestination);
				destination = fos.getChannel();
				// Copies the whole source, source.size() bytes, into the destination starting at
				// position 0. FileOutputStream has already truncated any earlier copy.
				destination.transferFrom(source, 0, source.size());
				source.close();
				destination.close();
				return fDestination;
			}

		} catch (Exception e) {
			// Failures are only logged here. Control then falls through to the throw at the end,
			// so callers still get an IOException.
			e.printStackTrace();
		} finally {
			// Closing again after a finished copy does nothing; after a failed one it frees the files.
			if (source != null)
				source.close();
			if (destination != null)
				destination.close();
		}
		// Reached when external storage is not writable or the copy failed, so createFile and
		// updateFile never upload a missing copy.
		throw new IOException("no copy of the database to upload");
	}

	private void importDB() {
		FileChannel source = null, destination = null;

		try {
			File sd = Environment.getExternalStorageDirectory();
			File data = Environment.getDataDirectory();
			if (sd.canWrite()) {
				// This is the reverse of exportDB: the downloaded copy in FromDRIVE overwrites the
				// private database file.
				String currentDBPath = "//data//"
						+ "com.torvoria.attendancemanager" + "//databases//"
						+ "AttendanceManger.db";
				String backupDBPath = "/AttendanceKeeper/FromDRIVE/"
						+ "AttendanceManger.db";
				File currentDB = new File(data, currentDBPath);
				File backupDB = new File(sd, backupDBPath);

				FileInputStream fis = new FileInputStream(backupDB);
				source = fis.getChannel();
				FileOutputStream fos = new FileOutputStream(currentDB);
				destination = fos.getChannel();
				destination.transferFrom(source, 0, source.size());
				source.close();
				destination.close();

				// The helper is opened only after the copy, so it works on the restored file.
				// Preference defaults "U" and "NO" make up the table-name prefix used by
				// ReadFromSettingDatabase and updateToday.
				AttendanceMangerDbHelper	attendanceMangerDbHelper = new AttendanceMangerDbHelper(this);
				SQLiteDatabase db = attendanceMangerDbHelper.getWritableDatabase();
				SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(this);
				String username = sharedPref.getString("username", "U");
				String company = sharedPref.getString("company_code", "NO");
				attendanceMangerDbHelper.user_name = username;
				attendanceMangerDbHelper.company_code = company;
				attendanceMangerDbHelper.onCreate(db);
				db.close();
				// The last setting row of the restored data is pushed into preferences, or a
				// default row is inserted if none exists. Then today's attendance row fills in any
				// unset daily preferences.
				ReadFromSettingDatabase(username, company);
				updateToday(Calendar.getInstance());

				// This runs on the download worker thread, so toasts are posted to the UI thread.
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						Toast toast = Toast.makeText(getBaseContext(),
								R.string.s_restore, Toast.LENGTH_LONG);
						toast.show();
					}
				});

			}

		} catch (IOException e) {
			// An IOException, including a missing FromDRIVE copy, shows e_restore. Any other
			// exception, such as a runtime error from the database calls, shows e_restore_2.
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast toast = Toast.makeText(getBaseContext(),
							R.string.e_restore, Toast.LENGTH_LONG);
					toast.show();
				}
			});
			e.printStackTrace();
		} catch (Exception e) {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast toast = Toast.makeText(getBaseContext(),
							R.string.e_restore_2, Toast.LENGTH_LONG);
					toast.show();
				}
			});
			e.printStackTrace();
		} finally {
			// Closing again after a finished copy does nothing; after a failed one it frees the files.
			try {
				if (source != null)
					source.close();
				if (destination != null)
					destination.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

	}

	private void createFoldersPath(final String fileName,
			final String folderName) {

		// Network calls run off the UI thread. The UI is touched only through runOnUiThread.
		new Thread(new Runnable() {

			@Override
			public void run() {

				List<ParentReference> folderParents = new ArrayList<ParentReference>();

				try {

					// if folder not exist, then create it

					com.google.api.services.drive.model.File parent = getExistsFolder(
							folderName, "root");
					if (parent == null) {
						// The list is still empty here, so the folder is created with no explicit
						// parent. The same list is then reused as the file's parent.
						parent = createFolder(folderName, folderParents);
					}

					// use the folder as the parent of the file
					folderParents.clear();
					folderParents.add(new ParentReference().setId(parent
							.getId()));

					Log.d("test_folderID", parent.getId());

					// if file not exist, then create it, else update it

					com.google.api.services.drive.model.File childAndParent = getExistsFile(
							fileName, parent.getId());
					// An existing file is updated under its own ID, so repeated exports overwrite
					// one Drive file instead of adding new ones.
					if (childAndParent == null) {
						childAndParent = createFile(fileName, folderParents);
					} else {
						childAndParent = updateFile(fileName, folderParents,
								childAndParent.getId());
					}

					Log.d("test_fileID", childAndParent.getId());

					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast toast = Toast.makeText(
									getApplicationContext(), R.string.s_backup,
									Toast.LENGTH_LONG);
							toast.show();
						}
					});

				} catch (UserRecoverableAuthIOException e) {
					// The exception's intent opens the consent screen, and its result comes back
					// as REQUEST_AUTHORIZATION.
					e.getIntent().putExtra("method", "export");
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (IOException e) {
					runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Toast toast = Toast.makeText(
									getApplicationContext(), R.string.e_backup,
									Toast.LENGTH_LONG);
							toast.show();
						}
					});
					e.printStackTrace();
				}

				// Reset after success and after both caught failures, so a later call() can start
				// again.
				started = false; // rough state, reset it.
				
				// Works on the newest instance, not the one that started this thread, so a
				// recreated activity still has its dialog dismissed and is closed.
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(current.progressDialog != null)
							current.progressDialog.dismiss();
						current.finish();
					}
				});
				
			}
		}).start();
	}

	private void downloadFile() {
		// If the folder, the file or its content is missing, the thread only finishes the
		// activity, with no toast and no import.
		new Thread(new Runnable() {

			@Override
			public void run() {

				try {
					com.google.api.services.drive.model.File parent = getExistsFolder(
							"AttendanceManger", "root");

					if (parent != null) {
						com.google.api.services.drive.model.File child = getExistsFile(
								"AttendanceManger.db", parent.getId());

						if (child != null) {
							// Calls the two-argument overload, which returns the response body or
							// null.
							InputStream i = downloadFile(service, child);
							if (i != null) {
								// writeToFile closes the stream and then runs importDB on this
								// same worker thread.
								writeToFile(i);
							}

						}

					}

				} catch (UserRecoverableAuthIOException e) {
					e.getIntent().putExtra("method", "import");
					startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				started = false; // rough state, reset it.
				
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(current.progressDialog != null)
							current.progressDialog.dismiss();
						current.finish();
					}
				});

			}
		}).start();
	}

	/**
	 * With folderName "AttendanceManger" and parent "root", the query asks for untrashed folders
	 * titled AttendanceManger whose parents include the root.
	 */
	private com.google.api.services.drive.model.File getExistsFolder(
			String folderName, String parent) throws IOException {

		// if folder existed, then return it, else, return null (folder only)

		FileList result = service
				.files()
				.list()
				.setQ("mimeType='application/vnd.google-apps.folder' "
						+ "AND trashed=false "
						+ "AND title='"
						+ folderName + "' " + "AND '" + parent + "' in parents")
				.execute();

		// No match gives null, so the caller creates the folder. With several matches, the first
		// item returned is used.
		if (result.getItems().size() == 0)
			return null;
		else
			return result.getItems().get(0);

	}

	/**
	 * The 'text/html' type in the query must match the type
	 * createFile and updateFile set, or existing backups are not found and each export creates a
	 * new file.
	 */
	private com.google.api.services.drive.model.File getExistsFile(
			String fileName, String parent) throws IOException {

		// if file existed, then return it, else, return null (file only)

		FileList result = service
				.files()
				.list()
				.setQ("mimeType='text/html' " + "AND trashed=false "
						+ "AND title='" + fileName + "' " + "AND '"
						+ parent + "' in parents").execute();

		// Same rule as for folders: no match gives null, and otherwise the first listed item is
		// used.
		if (result.getItems().size() == 0)
			return null;
		else
			return result.getItems().get(0);

	}

	private com.google.api.services.drive.model.File createFolder(
			String folderName, List<ParentReference> folderParent)
			throws IOException {

		// create folder

		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		body.setTitle(folderName);
		body.setParents(folderParent);
		// The folder MIME type is what getExistsFolder's query matches, so a folder created here
		// is found by the next export.
		body.setMimeType("application/vnd.google-apps.folder");

		com.google.api.services.drive.model.File file = service.files()
				.insert(body).execute();
		return file;

	}

	private com.google.api.services.drive.model.File createFile(
			String filePath, List<ParentReference> fileParent)
			throws IOException {

		// create file

		File dbCopy = exportDB();

		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		body.setTitle(filePath);
		body.setParents(fileParent);
		body.setMimeType("text/html");

		// No content type is given for the media; the type Drive sees comes from the body's MIME
		// type.
		FileContent mediaContent = new FileContent(null, dbCopy);
		com.google.api.services.drive.model.File file = service.files()
				.insert(body, mediaContent).execute();
		return file;
	}

	private com.google.api.services.drive.model.File updateFile(
			String filePath, List<ParentReference> fileParent, String fileID)
			throws IOException {

		// update file

		File dbCopy = exportDB();

		com.google.api.services.drive.model.File body = new com.google.api.services.drive.model.File();
		body.setTitle(filePath);
		body.setParents(fileParent);
		body.setMimeType("text/html");

		FileContent mediaContent = new FileContent(null, dbCopy);
		// Replaces both the metadata and the content of the existing Drive file, keeping its ID.
		com.google.api.services.drive.model.File file = service.files()
				.update(fileID, body, mediaContent).execute();
		return file;
	}
	
	
	/**
	 * Download a file's content.
	 *
	 * @param service Drive API service instance.
	 * @param file Drive File instance.
	 * @return InputStream containing the file's content if successful,
	 *         {@code null} otherwise.
	 */
	private InputStream downloadFile(Drive service, com.google.api.services.drive.model.File file) {
		  // A missing or empty download URL gives null, and the caller then skips writing and
		  // importing.
		  if (file.getDownloadUrl() != null && file.getDownloadUrl().length() > 0) {
		    try {
		      // The service's request factory sends the GET with the selected account's
		      // credential.
		      HttpResponse resp =
		          service.getRequestFactory().buildGetRequest(new GenericUrl(file.getDownloadUrl()))
		              .execute();
		      // The caller owns this stream; writeToFile closes it when the copy ends.
		      return resp.getContent();
		    } catch (IOException e) {
		      // An error occurred.
		      e.printStackTrace();
		      return null;
		    }
		  } else {
		    // The file doesn't have any content stored on Drive.
		    return null;
		  }
		}
	
	private void writeToFile(InputStream input) {
		File sdcard = Environment.getExternalStorageDirectory();

		try {

			// Creates the FromDRIVE folder that importDB later reads from.
			File file = new File(sdcard, "/AttendanceKeeper/FromDRIVE/");
			// have the object build the directory structure, if needed.
			file.mkdirs();

			String targetPath = sdcard.getPath()
					+ "/AttendanceKeeper/FromDRIVE/"
					+ "AttendanceManger.db";
			
			// Both streams are closed when the copy ends, also when it fails.
			try (input; OutputStream output = new BufferedOutputStream(new FileOutputStream(targetPath))) {
		    // The copy goes in 1024-byte chunks. read returns -1 only at end of stream, and each
		    // chunk writes just the bytes read.
		    byte[] buffer = new byte[1024];
		    int read;
		    while ((read = input.read(buffer)) != -1) {
		         output.write(buffer, 0, read);
		    }
			}
			
			// Runs only after the try-with-resources block has flushed and closed the file, so
			// importDB reads a complete download.
			importDB();

		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return;
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Adds one setting row to the table named user name plus company code plus "_Setting". With
	 * defaults "U" and "NO", that table is UNO_Setting. The two longs are the period start and end
	 * in milliseconds.
	 */
	public void PutIntoSettingDatabase(long timeA, long timeB,
			String attendStartTime, String attendEndTime,
			String leaveStartTime, String leaveEndTime, int currentTimeZone,
			String UserName, String CompanyCode) {
		
		AttendanceMangerDbHelper	attendanceMangerDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = attendanceMangerDbHelper.getWritableDatabase();
		
		ContentValues values = new ContentValues();
		values.put("start_period", timeA);
		values.put("end_period", timeB);
		values.put("in_start_time", attendStartTime);
		values.put("in_end_time", attendEndTime);
		values.put("out_start_time", leaveStartTime);
		values.put("out_end_time", leaveEndTime);
		values.put("time_zone", currentTimeZone);
		
		db.insert(UserName + CompanyCode + "_Setting", "true", values);
		db.close();
	}

	/**
	 * Returns the highest _id in the user's setting table after copying that row's times into
	 * preferences. If the table is empty, it inserts a default row and returns 0.
	 */
	public int ReadFromSettingDatabase(String userName, String companyCode) {
		AttendanceMangerDbHelper	attendanceMangerDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = attendanceMangerDbHelper.getReadableDatabase();
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);

		String default_att_start = sharedPref.getString("attendance_start_time", "7:30");
		String default_att_end = sharedPref.getString("attendance_end_time", "8:30");
		String default_leave_start = sharedPref.getString("leave_start_time", "14:45");
		String default_leave_end = sharedPref.getString("leave_end_time", "15:45");
		String default_sitting_date = "1970, 1, 1";

		// Only logged. A stored value that does not match yyyy.MM.dd parses to the start of 1970
		// through stringToDate's fallback.
		Log.d("test_settingTable_main", ""
				+ stringToDate(
						sharedPref.getString("time_sitting_date",
								default_sitting_date)).getTimeInMillis());

		String adjID = "_id";
		String start = "start_period";
		String end = "end_period";
		String atdStart = "in_start_time";
		String atdEnd = "in_end_time";
		String levStart = "out_start_time";
		String levEnd = "out_end_time";
		String settingPosition = "_Setting";

		// Index 0 is the key column, indexes 1 to 6 are the period and time columns read below,
		// and index 7 is the table-name suffix.
		String[] buildSTR = { adjID, start, end, atdStart, atdEnd, levStart,
				levEnd, settingPosition };

		Cursor c1 = db.rawQuery("SELECT " + "*" + " FROM " + userName
				+ companyCode + settingPosition + " ORDER BY " + buildSTR[0]
				+ " ASC", null);

		int output_id = 0;
		if (c1 != null) {
			// The rows are sorted by _id ascending, so moveToLast lands on the most recently
			// inserted setting.
			if (c1.moveToLast()) {

				output_id = c1.getInt(c1.getColumnIndex(buildSTR[0]));

				Calendar cal = Calendar.getInstance();
				// The period start is stored as milliseconds and saved back as a yyyy.MM.dd string
				// in time_sitting_date.
				cal.setTimeInMillis(c1.getLong(c1.getColumnIndex(buildSTR[1])));

				SharedPreferences.Editor editor = sharedPref.edit();

				editor.putString("attendance_start_time",
						c1.getString(c1.getColumnIndex(buildSTR[3])));
				editor.putString("attendance_end_time",
						c1.getString(c1.getColumnIndex(buildSTR[4])));
				editor.putString("leave_start_time",
						c1.getString(c1.getColumnIndex(buildSTR[5])));
				editor.putString("leave_end_time",
						c1.getString(c1.getColumnIndex(buildSTR[6])));
				editor.putString("time_sitting_date", calendarString(cal));
				editor.commit();

			} else {
				// The default row covers local midnight at the start of 1970 up to the start of
				// 2200, with the current preference times.
				Calendar defaultCal = defaultCalendar();
				Calendar calFuture = Calendar.getInstance();
				calFuture.clear();
				calFuture.set(Calendar.YEAR, 2200);

				// ZONE_OFFSET is the raw offset from UTC in milliseconds, without daylight saving.
				int currentTimeZone = Calendar.getInstance().get(
						Calendar.ZONE_OFFSET);

				PutIntoSettingDatabase(defaultCal.getTimeInMillis(),
						calFuture.getTimeInMillis(), default_att_start,
						default_att_end, default_leave_start,
						default_leave_end, currentTimeZone, userName,
						companyCode);
				SharedPreferences.Editor editor = sharedPref.edit();
				editor.putString("time_sitting_date",
						calendarString(defaultCal));
				editor.commit();
			}
		}
		c1.close();
		db.close();

		// 0 is returned when no setting row existed
		return output_id;
	}

	/**
	 * Looks for a _DaysAttend row whose in_time falls on the given day. If one is found, it fills
	 * in attend, expected leave, late and leave preferences that are still unset.
	 */
	public void updateToday(Calendar day) {
		Calendar DayStart = Calendar.getInstance();

		// DayStart is set to midnight of the given day, local time.
		DayStart.setTimeInMillis(day.getTimeInMillis());
		DayStart.set(Calendar.HOUR_OF_DAY, 0);
		DayStart.set(Calendar.MINUTE, 0);
		DayStart.set(Calendar.SECOND, 0);
		DayStart.set(Calendar.MILLISECOND, 0);

		Calendar DayEnd = Calendar.getInstance();
		DayEnd.setTimeInMillis(DayStart.getTimeInMillis());
		// Calendar is lenient by default, so on day 31, 31 + 1 rolls over to day 1 of the next
		// month.
		DayEnd.set(Calendar.DAY_OF_MONTH, DayStart.get(Calendar.DAY_OF_MONTH) + 1);

		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(this);

		String UserName = sharedPref.getString("username", "U");
		String CompanyCode = sharedPref.getString("company_code", "NO");

		AttendanceMangerDbHelper	attendanceMangerDbHelper = new AttendanceMangerDbHelper(this);
		SQLiteDatabase db = attendanceMangerDbHelper.getReadableDatabase();
		String DaysAttendStr = "_DaysAttend";

		String InTimeStr = "in_time";
		String ExptLvTimeStr = "expect_time";
		String OutTimeStr = "out_time";
		String lateTimeStr = "late_time";
		String IdStr = "_id";

		String[] buildSTR = { DaysAttendStr, IdStr, InTimeStr, ExptLvTimeStr,
				OutTimeStr, lateTimeStr };
		// Both bounds are strict, so an in_time exactly at midnight is not counted for either day.
		String buildStrTime = buildSTR[2] + " > " + DayStart.getTimeInMillis()
				+ " AND " + buildSTR[2] + " < " + DayEnd.getTimeInMillis();

		Cursor c1 =
				db.rawQuery("SELECT * FROM " + UserName + CompanyCode
						+ buildSTR[0] + " WHERE " + buildStrTime, null);

		// Only the first row that matches is used.
		if (c1 != null && c1.moveToFirst()) {

			Log.d("test_SQL", "found today");

			Calendar c_att = Calendar.getInstance();
			// A missing preference reads as 0, the epoch. That is before DayStart, so it counts as
			// unset.
			c_att.setTimeInMillis(sharedPref.getLong("attend", 0));
			Calendar c_leave = Calendar.getInstance();
			c_leave.setTimeInMillis(sharedPref.getLong("leave", 0));

			SharedPreferences.Editor editor = sharedPref.edit();

			// a stored time at hour 0 or before today (a previous day's, or the unset default 0) is
			// taken as not yet set
			if (c_att.before(DayStart) || c_att.get(Calendar.HOUR_OF_DAY) == 0) {

				editor.putLong("attend", c1.getLong(c1
						.getColumnIndex(buildSTR[2])));
				editor.putLong("exp_leave", c1.getLong(c1
						.getColumnIndex(buildSTR[3])));
				editor.putInt("late", c1.getInt(c1.getColumnIndex(buildSTR[5])));
				
			}

			// Leave is checked separately from attend, so a leave time already set for today is
			// kept.
			if (c_leave.before(DayStart) || c_leave.get(Calendar.HOUR_OF_DAY) == 0) {

				editor.putLong("leave",
						c1.getLong(c1.getColumnIndex(buildSTR[4])));
			}

			editor.commit();
		}

		c1.close();
		db.close();
	}

	/**
	 * Parses a yyyy.MM.dd string. If parsing fails, it falls back to defaultCalendar.
	 */
	private Calendar stringToDate(String someDate) {
		Calendar c = Calendar.getInstance();
		try {
			c.setTime(formatter().parse(someDate));
		} catch (ParseException e) {
			c.setTime(defaultCalendar().getTime());
		}
		return c;
	}

	/**
	 * clear() resets all fields, so the result is local midnight at the start of 1970. It equals
	 * epoch 0 only in a zero-offset time zone.
	 */
	public Calendar defaultCalendar() {
		Calendar c = Calendar.getInstance();
		c.clear();
		c.set(Calendar.YEAR, 1970);
		return c;
	}

	/**
	 * A new formatter is built on each call, so no instance is shared between the worker thread
	 * and the UI thread.
	 */
	public SimpleDateFormat formatter() {
		return new SimpleDateFormat("yyyy.MM.dd");
	}

	/**
	 * For defaultCalendar's value this gives "1970.01.01", which stringToDate parses back to the
	 * same day.
	 */
	public String calendarString(Calendar c) {
		return formatter().format(c.getTime());
	}

}
