/*
 * Sends a SOAP GetListItems request over NTLM-authenticated HTTP and scans the response text line
 * by line to find today's clock times for labelled entries. The constructor posts the same
 * envelope to two configured endpoints and keeps the body of the second in site_txt. getTime and
 * getExcuseTime both read that shared string, so they only find times after the full constructor
 * has run. Each parser first looks for a title line that holds today's localized day label and the
 * weekday name, and takes a date token from it. It then matches detail lines that hold today's day
 * label, that token and a label read from preferences. getTodayName supplies both localized
 * labels.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.NTCredentials;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.AbstractHttpClient;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class URLConnectionReaderV2 {
	/**
	 * Holds the raw body of the second response. It stays empty after the no-argument constructor
	 * or a failed request, and then both parsers match no lines and return their midnight
	 * defaults.
	 */
	public String site_txt = "";
	private String[] company_settings = null;
	
	
	public URLConnectionReaderV2(){
	}
	
	public URLConnectionReaderV2(Context context, String email, String domain, String pass, String uri_post, String parameters_get) {
		site_txt = "";
		// The request URLs come from this resource array, index 1 for the first request and index
		// 5 for the second, so the array needs at least six entries.
		company_settings = context.getResources().getStringArray(R.array.KACST);
		
		String url = company_settings[1];
		String url2 = company_settings[5];
		String username = email;
		String password = pass;
		HttpClient httpClient = new DefaultHttpClient();

		((AbstractHttpClient) httpClient).getAuthSchemes().register("ntlm",
				new NTLMSchemeFactory());
		// Registering the ntlm scheme lets the client answer NTLM challenges with these
		// credentials. The workstation is empty, and AuthScope.ANY applies the credentials to
		// every host and port.
		NTCredentials ntCredentials = new NTCredentials(username, password, "",
				domain);
		((AbstractHttpClient) httpClient).getCredentialsProvider()
				.setCredentials(AuthScope.ANY, ntCredentials);

		// Only connecting is limited, to 5000 ms; this setting places no limit on reading the
		// response.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), 5000);

		HttpPost httppost = new HttpPost(url);
		// Turning off expect-continue makes the client send the envelope at once instead of first
		// waiting for a 100 Continue reply.
		httppost.getParams().setBooleanParameter(
				"http.protocol.expect-continue", false);
		HttpResponse response = null;
		try {
			StringEntity _str_ent = new StringEntity(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body>"
							+ "<GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
							+ "<listName>quotes</listName><rowLimit>50</rowLimit>"
							+ "</GetListItems>" + "</soap:Body>"
							+ "</soap:Envelope>", HTTP.UTF_8);

			_str_ent.setContentType("text/xml");
			httppost.setEntity(_str_ent);

			response = httpClient.execute(httppost);
			// Reads the whole response body into a String, using the charset the entity declares.
			site_txt = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e) {


			e.printStackTrace();

			Log.d("html_1", site_txt);
		} catch (IOException e) {

			e.printStackTrace();
		}

		// Only the response of the second list is kept for parsing
		site_txt = "";
		// Reuses the same client and credentials. A failure here is only printed, so site_txt
		// stays empty and the parsers find nothing.
		HttpPost httppost2 = new HttpPost(url2);
		httppost2.getParams().setBooleanParameter(
				"http.protocol.expect-continue", false);
		try {
			StringEntity _str_ent = new StringEntity(
					"<?xml version=\"1.0\" encoding=\"utf-8\"?>"
							+ "<soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
							+ "<soap:Body>"
							+ "<GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\">"
							+ "<listName>quotes</listName><rowLimit>50</rowLimit>"
							+ "</GetListItems>" + "</soap:Body>"
							+ "</soap:Envelope>", HTTP.UTF_8);

			_str_ent.setContentType("text/xml");
			httppost2.setEntity(_str_ent);

			response = httpClient.execute(httppost2);
			site_txt = EntityUtils.toString(response.getEntity());
		} catch (ClientProtocolException e1) {

			e1.printStackTrace();
		} catch (IOException e1) {

			e1.printStackTrace();
		}
		// Shutting down the connection manager releases its connections; the client is not used
		// after this point.
		httpClient.getConnectionManager().shutdown();

	}
	
	/**
	 * Returns a Calendar for today. When ExcuseName equals the "enter" preference it holds the
	 * earliest matching time, and when it equals the "exit" preference it holds the latest.
	 * Otherwise it holds the last time parsed, or midnight if no line matched.
	 */
	public Calendar getTime(String ExcuseName, Context context){
		
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		String enter = sharedPref.getString("enter","l"), exit = sharedPref.getString("exit",	"l");
		
		Calendar now = Calendar.getInstance();
		
		Calendar calendar = Calendar.getInstance();

		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.set(year, month, day, 0, 0, 0);
		
		List<Long> temp_ = new ArrayList<Long>();
		
		// The pattern "EEEE" gives the full weekday name in the default locale, so title lines
		// must spell the day the same way to match.
		String dayOfTheWeek = new SimpleDateFormat("EEEE").format(now.getTime());
		String weak_days_names_ar = getTodayName(1, context);
		String title_weak_days_names_ar = getTodayName(2, context);
		
		try {

			ByteArrayInputStream myInputStream = new ByteArrayInputStream(site_txt.getBytes("UTF-8"));
			InputStreamReader isr = new InputStreamReader(myInputStream);
			BufferedReader br = new BufferedReader(isr);

			String line, temp_day = "";
			
			while ((line = br.readLine()) != null) {

				if (line.contains(title_weak_days_names_ar)) {
					if (line.contains(dayOfTheWeek)) {
						// The date token starts one character after the title label and runs to
						// the next space. For example, label, separator, then "12/5 x" gives
						// "12/5". If no space follows, substring throws, and the outer catch ends
						// the whole scan.
						temp_day = line.substring(line.indexOf(title_weak_days_names_ar)	+ (title_weak_days_names_ar.length() + 1));
						temp_day = temp_day.substring(0, temp_day.indexOf(" "));
						Log.d("_newt_site2", temp_day + "\r\n");
						continue;
					}
				}

				if (line.contains(weak_days_names_ar)) {

					// The token must be followed by "/". Before any title line has matched,
					// temp_day is "", so this test accepts any line that contains a slash.
					if (line.contains(temp_day + "/")) {
						if (line.contains(ExcuseName)) {
			
							// Skips the label plus 9 more characters, then keeps the text between
							// the next "\">" and "</", which is the cell value.
							line = line.substring(line.indexOf(weak_days_names_ar)	+ (weak_days_names_ar.length() + 9));
							line = line.substring(line.indexOf("\">") + 2, line.indexOf("</"));

							Log.d("_newt_site5", line + "\r\n");

							if (line.length() > 5) {
								// Keeps at most five characters, the HH:mm part. For example,
								// "08:30 AM" becomes "08:30", which sets hour 8 and minute 30. A
								// value without a colon makes split()[1] throw, which stops the
								// scan but keeps the times already collected.
								line = line.substring(0, 5);
							}

							line = line.trim();
							// clear() zeroes every field, milliseconds included, so the stored
							// times are exact to the minute.
							calendar.clear();
							if (!line.isEmpty())
								calendar.set(year, month, day,	Integer.parseInt(line.split(":")[0]),Integer.parseInt(line.split(":")[1]), 0);
							else
								calendar.set(year, month, day, 0, 0, 0);

							temp_.add(calendar.getTimeInMillis());

						}

					}

				}
				
			}
			
		} catch (Exception e) {

			e.printStackTrace();

		}

		// For enter, an ascending sort puts the earliest time first; for exit, sorting and then
		// reversing puts the latest first. For example, 08:30 and 07:45 give 07:45 for enter and
		// 08:30 for exit.
		if(!temp_.isEmpty() && enter.equals(ExcuseName)){
			
			Collections.sort(temp_);
			
			calendar.setTimeInMillis(temp_.get(0));
		}else if(!temp_.isEmpty() && exit.equals(ExcuseName)){
			
			Collections.sort(temp_);
			Collections.reverse(temp_);
			
			calendar.setTimeInMillis(temp_.get(0));
		}
		
		// Calendar.HOUR is the 12-hour field, so this log shows 1 for 13:00.
		Log.d("test_new_site_enter", calendar.get(Calendar.HOUR) + ":" + calendar.get(Calendar.MINUTE) + "\r\n");
		
		return calendar;
	}

	/**
	 * Returns a 3×20 array with one row each for the personal_perm, work_perm and back preference
	 * labels. Each row is filled in the order its lines appear. A 21st match of one label throws
	 * out of bounds, which the catch turns into an early end of the scan.
	 */
	public long[][] getExcuseTime(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		
		String p_out = sharedPref.getString("personal_perm", "l"), p_in = sharedPref.getString("work_perm","l"), 	out_in = sharedPref.getString("back", "l");
				

		int year, month, day;

		Calendar now = Calendar.getInstance();

		Calendar calendar = Calendar.getInstance();

		year = calendar.get(Calendar.YEAR);
		month = calendar.get(Calendar.MONTH);
		day = calendar.get(Calendar.DAY_OF_MONTH);

		calendar.set(year, month, day, 0, 0, 0);
		
		long temp[][] = new long[3][20];
		
		List<String> temp3 = new ArrayList<String>();
		int counter_p_out = 0, counter_p_in = 0, counter_out_in = 0;

		String dayOfTheWeek = new SimpleDateFormat("EEEE").format(now.getTime());
		String weak_days_names_ar = getTodayName(1, context);
		String title_weak_days_names_ar = getTodayName(2, context);

		try {

			ByteArrayInputStream myInputStream = new ByteArrayInputStream(	site_txt.getBytes("UTF-8"));
			InputStreamReader isr = new InputStreamReader(myInputStream);
			BufferedReader br = new BufferedReader(isr);

			String line, temp_day = "";
			
			while ((line = br.readLine()) != null) {

				if (line.contains(title_weak_days_names_ar)) {
					if (line.contains(dayOfTheWeek)) {
						temp_day = line.substring(line.indexOf(title_weak_days_names_ar)	+ (title_weak_days_names_ar.length() + 1));
						temp_day = temp_day.substring(0, temp_day.indexOf(" "));
						Log.d("_newt_siteEX2", temp_day + "\r\n");
						continue;
					}
				}

				if (line.contains(weak_days_names_ar)) {

					// Unlike getTime, this test only needs the token to appear somewhere in the
					// line, with no trailing slash.
					if (line.contains(temp_day)) {						
						// Because of the else-if chain, a line that holds several labels is
						// counted only once: p_out is checked first, then p_in, then out_in.
						if (line.contains(p_out)) {

							line = line.substring(line.indexOf(weak_days_names_ar)	+ (weak_days_names_ar.length() + 9));
							line = line.substring(line.indexOf("\">") + 2, line.indexOf("</"));

							Log.d("_newt_siteEX5", line + "\r\n");

							if (line.length() > 5) {
								line = line.substring(0, 5);
							}

							line = line.trim();
							calendar.clear();
							if (!line.isEmpty())
								calendar.set(year, month, day,	Integer.parseInt(line.split(":")[0]),Integer.parseInt(line.split(":")[1]), 0);
							else
								calendar.set(year, month, day, 0, 0, 0);

							temp[0][counter_p_out] = calendar.getTimeInMillis();
							temp3.add(p_out);
							counter_p_out += 1;

						} else if (line.contains(p_in)) {

							line = line.substring(line.indexOf(weak_days_names_ar)	+ (weak_days_names_ar.length() + 9));
							line = line.substring(line.indexOf("\">") + 2, line.indexOf("</"));

							Log.d("_newt_siteEX5", line + "\r\n");

							if (line.length() > 5) {
								line = line.substring(0, 5);
							}

							line = line.trim();
							calendar.clear();
							if (!line.isEmpty())
								calendar.set(year, month, day,	Integer.parseInt(line.split(":")[0]),Integer.parseInt(line.split(":")[1]), 0);
							else
								calendar.set(year, month, day, 0, 0, 0);

							temp[1][counter_p_in] = calendar.getTimeInMillis();
							temp3.add(p_in);
							counter_p_in += 1;

						} else if (line.contains(out_in)) {
							
							line = line.substring(line.indexOf(weak_days_names_ar)	+ (weak_days_names_ar.length() + 9));
							line = line.substring(line.indexOf("\">") + 2, line.indexOf("</"));

							Log.d("_newt_siteEX5", line + "\r\n");

							if (line.length() > 5) {
								line = line.substring(0, 5);
							}

							line = line.trim();
							calendar.clear();
							if (!line.isEmpty())
								calendar.set(year, month, day,	Integer.parseInt(line.split(":")[0]),Integer.parseInt(line.split(":")[1]), 0);
							else
								calendar.set(year, month, day, 0, 0, 0);

							temp[2][counter_out_in] = calendar.getTimeInMillis();
							temp3.add(out_in);
							counter_out_in += 1;
						}

					}
				}

			} // end while

		} catch (Exception e) {

			e.printStackTrace();

		}

		// Resets the calendar to today's midnight, the value used for every unfilled slot below.
		calendar.set(year, month, day, 0, 0, 0);

		if (!temp3.isEmpty()) {
			for (int j = 1; j < temp3.size(); j++) {
				if (temp3.get(j).equals(temp3.get(j - 1))
						&& temp3.equals(p_out)) {
					temp[0][j] = calendar.getTimeInMillis();
				} else if (temp3.get(j).equals(temp3
						.get(j - 1))
						&& temp3.equals(p_in)) {
					temp[1][j] = calendar.getTimeInMillis();
				} else if (temp3.get(j).equals(temp3
						.get(j - 1))
						&& temp3.equals(out_in)) {
					temp[2][j] = calendar.getTimeInMillis();
				}
			}
		}

		// Unfilled slots default to today's midnight
		for (int i = 0; i < temp[0].length; i++) {
			// Zero marks a slot no line wrote to, since every value stored above is a timestamp
			// from today.
			if (temp[0][i] == 0)
				temp[0][i] = calendar.getTimeInMillis();
			if (temp[1][i] == 0)
				temp[1][i] = calendar.getTimeInMillis();
			if (temp[2][i] == 0)
				temp[2][i] = calendar.getTimeInMillis();
		}

		return temp;
	}
	
	/**
	 * Maps today's short English day name to an entry of a resource array, indexed Sunday 0 to
	 * Saturday 6. text 1 selects the day labels and text 2 the title labels. Any other value
	 * leaves the array null, and indexing it throws.
	 */
	public String getTodayName(int text, Context context){
		String weak_days_names_ar[] = null, dayOfTheWeek_short = "";
		
		if(text == 1){
		
			weak_days_names_ar = context.getResources().getStringArray(R.array.weak_days_names_ar);
			
		}else if(text == 2){
			
			weak_days_names_ar = context.getResources().getStringArray(
					R.array.title_weak_days_names_ar);
			
		}
		
		Calendar now = Calendar.getInstance();
		// The pattern "EEE" follows the default locale. If no English short name matches, none of
		// the checks below fire and the short name itself is returned.
		dayOfTheWeek_short = new SimpleDateFormat("EEE").format(now.getTime());
		
		if (dayOfTheWeek_short.contains("Sun")) {
			dayOfTheWeek_short  = weak_days_names_ar[0];
		}
		if (dayOfTheWeek_short.contains("Mon")) {
			dayOfTheWeek_short  = weak_days_names_ar[1];
		}
		if (dayOfTheWeek_short.contains("Tue")) {
			dayOfTheWeek_short  = weak_days_names_ar[2];
		}
		if (dayOfTheWeek_short.contains("Wed")) {
			dayOfTheWeek_short  = weak_days_names_ar[3];
		}
		if (dayOfTheWeek_short.contains("Thu")) {
			dayOfTheWeek_short  = weak_days_names_ar[4];
		}
		if (dayOfTheWeek_short.contains("Fri")) {
			dayOfTheWeek_short  = weak_days_names_ar[5];
		}
		if (dayOfTheWeek_short.contains("Sat")) {
			dayOfTheWeek_short  = weak_days_names_ar[6];
		}
		Log.d("test_work_day",dayOfTheWeek_short);
		
		return dayOfTheWeek_short;
	}

}
