/*
 * Logs into a web portal with a user's credentials, downloads an attendance page, and reads
 * today's arrival, leave and expected-leave times from it. The second constructor runs the whole
 * exchange: it reads the login, logout and attendance URLs from a string-array resource, GETs the
 * login page, fills its form with getFormParams, POSTs it with sendPost, GETs the attendance page
 * into site_XML, then POSTs to the logout URL. All requests share one HttpClient and one stored
 * cookie string, which each GET overwrites and each POST sends. getTime parses site_XML, so it
 * depends on that constructor having finished.
 */
package com.torvoria.attendancemanager;

import android.content.Context;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class URLConnectionReaderV4 {

	/**
	 * Holds the latest response body as the constructor proceeds: login page, then the login POST
	 * result, then the attendance page. It is reset to empty if any step throws.
	 */
	public String site_txt = "";
	/**
	 * Attendance page HTML that getTime parses; stays empty if the exchange fails before the
	 * attendance GET.
	 */
	public String site_XML = "";

	/**
	 * Loaded from R.array.KACST; indexes 11, 12 and 13 are read as the login, logout and
	 * attendance URLs.
	 */
	private String[] company_settings = null;
	
	/**
	 * Single client for every request of this instance; its connection manager is shut down at the
	 * end of the second constructor.
	 */
	private HttpClient client = new DefaultHttpClient(); 
	private final String USER_AGENT = "Mozilla/5.0";

	/**
	 * Leaves site_XML empty and company_settings null, so getTime needs an instance built by the
	 * other constructor.
	 */
	public URLConnectionReaderV4() {

	}

	/**
	 * The login page must be fetched first so its form inputs and cookie are available to the
	 * login POST.
	 */
	public URLConnectionReaderV4(final Context context , String user , String pass) {

		site_txt = "";
		company_settings = context.getResources().getStringArray(R.array.KACST);
		String url_login = company_settings[11] ;
		String url_online = company_settings[12] ;
		String url_site = company_settings[13] ;

		try {
			useDefaultCertificateValidation();
			// Installs a process-wide cookie manager for URLConnection-based code; the Apache
			// client below uses its own handling plus the cookies field.
			CookieHandler.setDefault(new CookieManager());
			
			String page = GetPageContent(url_login);
			site_txt = page;
			List<NameValuePair> postParams = getFormParams(page, user , pass);
			site_txt = sendPost(url_login, postParams);

			String page_site = GetPageContent(url_site);
			site_XML = page_site;
			site_txt = page_site;
			Log.d("Ajax_V10", "dgdgdg" );
			// Logout is posted on success too, after the attendance page is already stored.
			sendLogoutPost(url_online);
		}catch (Exception e1){
			// On any failure, site_txt is cleared so callers see an empty result, and a logout is
			// still attempted; if that also fails, only the first exception's message is logged.
			try{
				site_txt = "";
				sendLogoutPost(url_online);
			}
			catch (Exception e2)
			{
				Log.d("V3", String.valueOf(e1.getMessage()));

			}

			Log.d("V3", String.valueOf(e1.getMessage()));

		}
		// Runs after both the success and failure paths.
		client.getConnectionManager().shutdown();

	}

	/**
	 * Returns three Calendars in the order arrival, leave, expected leave, each dated today. A
	 * blank field or one equal to either of the two fixed Arabic placeholders stays at 00:00:00;
	 * otherwise the text is split on ':' for hour and minute, so "08:15" becomes today at
	 * 08:15:00.
	 */
	public ArrayList<Calendar> getTime(Context context) {

		SimpleDateFormat dateFormat_T_T = new SimpleDateFormat("dd MMMM yyyy");
		Calendar currentTime = Calendar.getInstance();
		int year = currentTime.get(Calendar.YEAR);
		int month = currentTime.get(Calendar.MONTH);
		int date = currentTime.get(Calendar.DATE);
		
		ArrayList<Calendar> items= new ArrayList<Calendar>();


		Document doc = Jsoup.parse(site_XML);
		Element GoingT = doc.getElementById("ctl00_PlaceHolderMain_g_dedad6e3_1eec_4662_94ab_64417eb72704_ctl00_lblExpectedOutTime");
		Element OutT = doc.getElementById("ctl00_PlaceHolderMain_g_dedad6e3_1eec_4662_94ab_64417eb72704_ctl00_lblOutTime");
		Element InT = doc.getElementById("ctl00_PlaceHolderMain_g_dedad6e3_1eec_4662_94ab_64417eb72704_ctl00_lblInTime");
		
		Calendar InTime_cal = Calendar.getInstance(); 
		Calendar OutTime_cal = Calendar.getInstance(); 
		Calendar GoingTime_cal = Calendar.getInstance(); 
		
		// Pre-setting midnight makes 00:00 the value for any missing time.
		InTime_cal.set(year,month,date,0,0,0); 
		OutTime_cal.set(year,month,date,0,0,0); 
		GoingTime_cal.set(year,month,date,0,0,0); 
		 
		
		String InTime_S = InT.text();
		String OutTime_S = OutT.text();
		String GoingTime_S = GoingT.text();
		
		
		Log.d("V10", InTime_S);
		Log.d("V10", OutTime_S);
		Log.d("V10",  GoingTime_S);
		
		if(InTime_S.isEmpty() || InTime_S.equals("غير محدد") 
				|| InTime_S.equals("لايوجد سجل")) 
			InTime_cal.set(year,month,date,0,0,0); 
		else InTime_cal.set(year,month,date,Integer.parseInt(InTime_S.split(":")[0]),Integer.parseInt(InTime_S.split(":")[1]),0);
		
		if(OutTime_S.isEmpty() || OutTime_S.equals("غير محدد") 
				|| OutTime_S.equals("لايوجد سجل")) 
			OutTime_cal.set(year,month,date,0,0,0); 
		else OutTime_cal.set(year,month,date,Integer.parseInt(OutTime_S.split(":")[0]),Integer.parseInt(OutTime_S.split(":")[1]),0);
		
		if(GoingTime_S.isEmpty()|| GoingTime_S.equals("غير محدد") 
				|| GoingTime_S.equals("لايوجد سجل")) 
			GoingTime_cal.set(year,month,date,0,0,0); 
		else GoingTime_cal.set(year,month,date,Integer.parseInt(GoingTime_S.split(":")[0]),Integer.parseInt(GoingTime_S.split(":")[1]),0);

		items.add(InTime_cal);
		items.add(OutTime_cal);
		items.add(GoingTime_cal);
		
		return items;
	}
	
	/**
	 * lng must be 1 or 2 to pick a name array, where index 0 is Sunday through index 6 Saturday.
	 * The "EEE" format uses the default locale, so the English abbreviations are only matched when
	 * that locale produces them; otherwise the formatted abbreviation is returned unchanged.
	 */
	public String  getTodayName(int lng , Context context) {
 
		String[] weak_days  = null;
		
		if(lng == 1)
			weak_days = context.getResources().getStringArray(R.array.weak_days_names_ar);
		else if(lng == 2)
			weak_days = context.getResources().getStringArray(R.array.title_weak_days_names_ar);
		
		Calendar mCalendar = Calendar.getInstance();
		SimpleDateFormat mSDF = new SimpleDateFormat("EEE");
		String currentTime = mSDF.format(mCalendar.getTime());
		
		if(currentTime.contains("Sun")) 
			currentTime =  weak_days[0]; 
		if(currentTime.contains("Mon")) 
			currentTime =  weak_days[1]; 
		if(currentTime.contains("Tue")) 
			currentTime = weak_days[2]; 
		if(currentTime.contains("Wed")) 
			currentTime = weak_days[3]; 
		if(currentTime.contains("Thu")) 
			currentTime = weak_days[4]; 
		if(currentTime.contains("Fri")) 
			currentTime = weak_days[5]; 
		if(currentTime.contains("Sat")) 
			currentTime = weak_days[6]; 
		
		Log.d("test_work_day", currentTime);
		return currentTime;
	}
 

	// HTTP POST request
	private String sendPost(String url, List<NameValuePair> postParams) throws Exception {

		// Sends the stored cookie and a form-encoded body. The response body is returned whatever
		// the status code, which is only logged.
		HttpPost post = new HttpPost(url);

		// add header
		post.setHeader("Host", "portal.example");
		post.setHeader("User-Agent", USER_AGENT);
		post.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		post.setHeader("Accept-Language", "en-US,en;q=0.5");
		// Value comes from the last GetPageContent call and is empty if that response set no
		// cookie.
		post.setHeader("Cookie", getCookies());
		post.setHeader("Connection", "keep-alive");
		post.setHeader("Referer", "https://portal.example/dana-na/auth/url_default/login.cgi");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");

		post.setEntity(new UrlEncodedFormEntity(postParams));

		HttpResponse response = client.execute(post);

		int responseCode = response.getStatusLine().getStatusCode();

		Log.d("V3", "\nSending 'POST' request to URL : " + url);
		Log.d("V3", "Response Code : " + responseCode);

		return EntityUtils.toString(response.getEntity());

	}

	/**
	 * Same headers as sendPost but with no body. The status is only logged, and the response body
	 * is not returned.
	 */
	private void sendLogoutPost(String url) throws Exception {

		HttpPost post = new HttpPost(url);

		// add header
		post.setHeader("Host", "portal.example");
		post.setHeader("User-Agent", USER_AGENT);
		post.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		post.setHeader("Accept-Language", "en-US,en;q=0.5");
		post.setHeader("Cookie", getCookies());
		post.setHeader("Connection", "keep-alive");
		post.setHeader("Referer", "https://portal.example/dana-na/auth/url_default/login.cgi");
		post.setHeader("Content-Type", "application/x-www-form-urlencoded");

		HttpResponse response = client.execute(post);

		int responseCode = response.getStatusLine().getStatusCode();

		Log.d("V3", "\nSending 'POST' request to URL : " + url);
		Log.d("V3", "Response Code : " + responseCode);

	}

	// HTTP GET request
	private String GetPageContent(String url) throws Exception {

		// Also records the session cookie. Only the first Set-Cookie header is used, cut at the
		// first ';', so "sid=abc; path=/" stores "sid=abc". A response with no such header stores
		// "", replacing any earlier cookie.
		HttpGet request = new HttpGet(url);

		// add request header
		request.setHeader("User-Agent", USER_AGENT);
		request.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.setHeader("Accept-Language", "en-US,en;q=0.5");

		HttpResponse response = client.execute(request);

		int responseCode = response.getStatusLine().getStatusCode();

		Log.d("V3", "\nSending 'GET' request to URL : " + url);
		Log.d("V3", "Response Code : " + responseCode);
		
		HttpEntity httpEntity = response.getEntity();

		Header d = response.getFirstHeader("Set-Cookie");
		setCookies( d == null ? ""  : d.getValue().split(";")[0]);

		return EntityUtils.toString(httpEntity);

	}

	/**
	 * Same request and cookie capture as GetPageContent, but the body is discarded.
	 */
	private void GetPageContentWithoutWrite(String url) throws Exception {

		HttpGet request = new HttpGet(url);

		// add request header
		request.setHeader("User-Agent", USER_AGENT);
		request.setHeader("Accept",
				"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		request.setHeader("Accept-Language", "en-US,en;q=0.5");

		HttpResponse response = client.execute(request);

		int responseCode = response.getStatusLine().getStatusCode();

		Log.d("V3", "\nSending 'GET' request to URL : " + url);
		Log.d("V3", "Response Code : " + responseCode);

		Header d = response.getFirstHeader("Set-Cookie");
		setCookies( d == null ? ""  : d.getValue().split(";")[0]);

	}

	// Extract form's data
	public List<NameValuePair> getFormParams(String html, String username, String password)
			throws UnsupportedEncodingException {

		Log.d("V3", "Extracting form's data...");

		// Copies every input inside the container element with id table_LoginPage_6 as a
		// name/value pair, keeping hidden fields as served. Only inputs named "username" and
		// "password" get the caller's values.
		Document doc = Jsoup.parse(html);

		// Login form container
		Element loginform = doc.getElementById("table_LoginPage_6");
		Elements inputElements = loginform.getElementsByTag("input");
		List<NameValuePair> paramList = new ArrayList<NameValuePair>();
		for (Element inputElement : inputElements) {
			String key = inputElement.attr("name");
			String value = inputElement.attr("value");
			if (key.equals("username"))
				value = username;
			else if (key.equals("password"))
				value = password;
			paramList.add(new BasicNameValuePair(key, value));
		}
		return paramList;

	}

	public String getCookies() {
		return this.cookies;
	}
	public void setCookies( String q ) {
		 this.cookies = q;

	}
	
	/**
	 * One cookie string shared by all requests of this instance.
	 */
	private String cookies;

	/**
	 * Initialising with null key and trust managers uses the platform defaults. The resulting
	 * factory becomes the process-wide default for HttpsURLConnection. Failures are only printed.
	 */
	private static void useDefaultCertificateValidation() {
		// Install the platform's default certificate validation
		try {
			SSLContext sc = SSLContext.getInstance("TLS");
			sc.init(null, null, new SecureRandom());
			HttpsURLConnection
			.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
