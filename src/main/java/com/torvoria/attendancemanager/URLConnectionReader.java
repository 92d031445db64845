/*
 * Sends one HTTP POST using NT credentials registered for the "ntlm" auth scheme, and keeps the
 * response body in site_txt. getTime then scans that text for a labeled time of day. The
 * four-argument constructor runs the whole request synchronously on the calling thread. With the
 * no-argument constructor, or after a caught protocol or I/O failure, site_txt stays null and
 * getTime returns null.
 */
package com.torvoria.attendancemanager;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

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
import org.apache.http.util.EntityUtils;

public class URLConnectionReader {
    /**
     * Stays null until a response body has been read.
     */
    public String site_txt = null;

    public URLConnectionReader () {}

    public URLConnectionReader (String u, String d, String p, String url) {

        HttpClient httpclient = new DefaultHttpClient();

        ((AbstractHttpClient)httpclient).getAuthSchemes().register("ntlm", new NTLMSchemeFactory());

        // The arguments go to NTCredentials in the order u, p, an empty workstation, then d;
        // AuthScope.ANY applies them to any host and realm.
        NTCredentials ntCreds = new NTCredentials(u, p,"", d);
        ((AbstractHttpClient)httpclient).getCredentialsProvider().setCredentials(AuthScope.ANY, ntCreds);

        final int timeoutConnection = 5000;
        // Only the connect timeout, 5000 ms, is set; reads use the client's default.
        HttpConnectionParams.setConnectionTimeout(httpclient.getParams(), timeoutConnection);

        HttpPost post = new HttpPost(url);
        // The body is sent without first waiting for a 100-continue reply.
        post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

        HttpResponse response;
        try {
            StringEntity stent = new StringEntity("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\"><soap:Body><GetListItems xmlns=\"http://schemas.microsoft.com/sharepoint/soap/\"><listName>quotes</listName><rowLimit>50</rowLimit></GetListItems></soap:Body></soap:Envelope>", "UTF-8");
            // The body is a fixed SOAP request sent as text/xml.
            stent.setContentType("text/xml");
            post.setEntity(stent);
            response = httpclient.execute(post);
            site_txt = EntityUtils.toString(response.getEntity());

        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Runs after success and after a caught failure, releasing the client's connections.
        httpclient.getConnectionManager().shutdown();
    }
    /**
     * Finds the first line containing title and takes the text between its first '>' and the next
     * '<'. At most 5 characters are kept, as "H:MM" or "HH:MM". Example: ">08:15 AM<" gives today
     * at 08:15:00. Returns null when no line matches or on any exception, including a null
     * site_txt.
     * A PM marker moves hours 1 to 11 to the afternoon: ">02:15 PM<" gives 14:15:00.
     */
    public Calendar getTime(String title) {
        try {
            InputStream inputStream = new ByteArrayInputStream(site_txt.getBytes("UTF-8"));
            InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
            BufferedReader bufferedReader = new BufferedReader(inputStreamReader);

            String temp_line;
            String line = null;

            while (true) {
                temp_line = bufferedReader.readLine();
                if (temp_line == null)
                    break;
                if (temp_line.contains(title)) {
                    line = temp_line;
                    break;
                }
            }

            if (line != null) {
                int i1 = line.indexOf(">");
                String line_2 = line.substring(i1 + 1);
                int i2 = line_2.indexOf("<");
                String line_3 = line_2.substring(0, i2);
                // PM is checked before the cut to five characters, because the marker comes after
                // the time.
                boolean pm = line_3.contains("PM");
                if (line_3.length() > 5)
                    line_3 = line_3.substring(0, 5);
                String line_txt = line_3.trim();
                Calendar calendar_to_return = Calendar.getInstance();
                Calendar calendar_now = Calendar.getInstance();
                int y = calendar_to_return.get(Calendar.YEAR);
                int m = calendar_to_return.get(Calendar.MONTH);
                int d = calendar_to_return.get(Calendar.DAY_OF_MONTH);
                calendar_to_return.clear();
                if (!line_txt.isEmpty()) {
                    int hour = Integer.parseInt(line_txt.split(":")[0]);
                    // An hour of 12 with PM stays 12, which is noon.
                    calendar_to_return.set(y, m, d, pm && hour < 12 ? hour + 12 : hour, Integer.parseInt(line_txt.split(":")[1]), 0);
                } else
                    calendar_to_return.set(y, m, d, 0, 0, 0);
                // A parsed time later than now is replaced by today's midnight.
                if (calendar_to_return.getTimeInMillis() > calendar_now.getTimeInMillis())
                    calendar_to_return.set(y, m, d, 0, 0, 0);
                return calendar_to_return;
            } else
                return null;
        }catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
