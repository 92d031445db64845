/*
 * Checks under Robolectric how a location fix becomes the stored work location, and how later
 * location updates near it post the work entered notification (id 5) and the work left
 * notification (id 6). The tests go through the UI: openSettings reaches SettingsActivity through
 * the drawer, setWorkLocation taps the preference and confirms its dialog, and awaitSummary waits
 * for the address that WorkGeocoder supplies. moveTo feeds fixes to the shadow LocationManager,
 * and runServices runs the intent services those updates start; in auto mode these record the
 * arrival and leave in preferences and in the day's database row. Default preferences,
 * WorkGeocoder's static list and the default time zone, moved by atNoon and restored after each
 * test, are shared across tests.
 */
package com.torvoria.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/** Setting the work location, the work entered/left notifications and the daily re-arm. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WorkLocationTest.WorkGeocoder.class)
public class WorkLocationTest {

    /**
     * A fixed work location; tests place fixes at multiples of METRE north or east of it.
     */
    private static final double LAT = 24.7136, LNG = 46.6753;
    /** About one metre of latitude in degrees. */
    private static final double METRE = 1 / 111195.0;

    /** The Geocoder's reverse lookup answers with the addresses a test gives it. */
    @Implements(Geocoder.class)
    public static class WorkGeocoder {
        /**
         * volatile, so a list set by the test is seen by a lookup on another thread; being static,
         * it keeps its value from one test to the next.
         */
        static volatile List<Address> addresses = new ArrayList<>();

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int max) {
            // The coordinates and max are ignored; the list the test set is returned as is, and an
            // empty list means no address.
            return addresses;
        }
    }

    private final TimeZone zone = TimeZone.getDefault();

    /** The app takes a time in hour 0 for "none": the tests run at about noon local time. */
    @Before
    public void atNoon() {
        TestSupport.atNoon();
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void setWorkLocationStoresItRegistersTheFenceAndShowsTheAddress() throws Exception {
        Context c = signedIn(false);
        prefs().edit().putInt("location_radius", 250).commit();
        // A geocoder that gives the whole address as its one line.
        Address address = new Address(Locale.US);
        address.setAddressLine(0, "King Abdullah Rd 12");
        address.setLocality("Riyadh");
        address.setCountryName("Saudi Arabia");
        WorkGeocoder.addresses = Collections.singletonList(address);
        // Without this last known fix, setting the location changes nothing, as the next test
        // shows.
        giveFix(LAT, LNG);
        SettingsActivity settings = openSettings();

        Preference workLocation = setWorkLocation(settings);
        // The expected summary joins the address line, locality and country with commas.
        assertEquals("King Abdullah Rd 12, Riyadh, Saudi Arabia", awaitSummary(workLocation));
        assertEquals("King Abdullah Rd 12, Riyadh, Saudi Arabia", prefs().getString("address", null));
        // Coordinates are stored as the strings that LAT + "" produces.
        assertEquals(LAT + "", prefs().getString("latitude", null));
        assertEquals(LNG + "", prefs().getString("longitude", null));
        assertTrue(prefs().getBoolean("has_location", false));
        // The fence has location_radius metres: 200 m away is inside it.
        moveTo(LAT + 200 * METRE, LNG);
        assertNotNull(notification(c, 5));

        // An empty geocoder answer leaves the summary as "No address found".
        WorkGeocoder.addresses = new ArrayList<>();
        setWorkLocation(settings);
        assertEquals("No address found", awaitSummary(workLocation));
    }

    @Test
    public void setWorkLocationWithoutFixChangesNothing() {
        signedIn(false);
        LocationManager lm = locationManager();
        // Both providers are off, so no fix can be had.
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        prefs().edit().putString("address", "Old office").commit();

        Preference workLocation = setWorkLocation(openSettings());
        // The old address stays as the summary, and no coordinates are written.
        assertEquals("Old office", workLocation.getSummary());
        assertNull(prefs().getString("latitude", null));
        assertFalse(prefs().getBoolean("has_location", false));
    }

    @Test
    public void enteringAndLeavingPostWorkEnteredThenWorkLeft() throws Exception {
        Context c = signedIn(false);
        giveFix(LAT, LNG);
        awaitSummary(setWorkLocation(openSettings()));

        // No location_radius is stored here: 500 m counts as outside, 80 m as inside, and 120 m as
        // outside again.
        moveTo(LAT + 500 * METRE, LNG);
        assertNull(notification(c, 5));
        moveTo(LAT + 80 * METRE, LNG);
        assertEquals("Work entered", notification(c, 5).extras.getString(Notification.EXTRA_TITLE));
        // Only the entered notification exists until the fence is left.
        assertNull(notification(c, 6));
        moveTo(LAT + 120 * METRE, LNG);
        assertEquals("Work left", notification(c, 6).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void inAutoModeEnteringAndLeavingRecordTheDay() throws Exception {
        // signedIn(true) sets both need_auto_attend and mIsPremium.
        Context c = signedIn(true);
        // rearm registers the fence at the exact point that moveTo then reaches.
        rearm(c, LAT, LNG);
        SimpleDateFormat hm = new SimpleDateFormat("h:mm a");

        long before = System.currentTimeMillis();
        moveTo(LAT, LNG);
        // The entry starts intent services that record the arrival, so they must run before the
        // preferences are read.
        runServices(c);
        long attend = prefs().getLong("attend", 0);
        // The arrival is the minute of the entry, which may have begun up to a minute before.
        assertTrue(attend > before - 60000 && attend <= System.currentTimeMillis());
        Notification entered = notification(c, 5);
        assertEquals(hm.format(attend) + " is recorded as your arrival.",
                entered.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Change", entered.actions[0].title.toString());

        moveTo(LAT + 300 * METRE, LNG);
        runServices(c);
        long leave = prefs().getLong("leave", 0);
        // The leave in preferences must equal the row's out_time, and the arrival must equal its
        // in_time.
        assertEquals(leave, todayRow(c, "out_time"));
        assertEquals(attend, todayRow(c, "in_time"));
        Notification left = notification(c, 6);
        assertEquals(hm.format(leave) + " is recorded as your leave.",
                left.extras.getString(Notification.EXTRA_TEXT));

        // Its Delete button clears the leave of that day's row.
        assertEquals("Delete", left.actions[0].title.toString());
        left.actions[0].actionIntent.send();
        runServices(c);
        // After Delete, out_time is today's midnight, the value that stands for no time.
        assertEquals(TestSupport.today(0, 0), todayRow(c, "out_time"));
    }

    @Test
    public void dailyBroadcastRegistersTheStoredLocationAgain() throws Exception {
        Context c = signedIn(false);
        // Enables the network provider before the fence is registered.
        locationManager();
        // LAT + 1 is about 111 km north of the earlier fixes.
        rearm(c, LAT + 1, LNG);

        // 50 * METRE of longitude is shorter than 50 m at this latitude, about 45 m (cos 25.7° ≈
        // 0.90), and still inside the fence.
        moveTo(LAT + 1, LNG + 50 * METRE);
        assertEquals("Work entered", notification(c, 5).extras.getString(Notification.EXTRA_TITLE));
    }

    private static Context signedIn(boolean autoMode) {
        Context c = RuntimeEnvironment.getApplication();
        TestSupport.signIn(c, "geo", "1", true);
        prefs().edit().putBoolean("need_auto_attend", autoMode).putBoolean("mIsPremium", autoMode).commit();
        return c;
    }

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    private static LocationManager locationManager() {
        LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        return lm;
    }

    private static Location location(double lat, double lng) {
        // Every fix is a network fix stamped with the current time.
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static void giveFix(double lat, double lng) {
        shadowOf(locationManager()).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(lat, lng));
    }

    private static void moveTo(double lat, double lng) {
        // Hands the fix to the shadow LocationManager as a new update, then idles so that the
        // resulting broadcasts and notifications are handled.
        shadowOf(locationManager()).simulateLocation(location(lat, lng));
        ShadowLooper.idleMainLooper();
    }

    /** Stores the location as the settings do and sends the daily alarm's broadcast. */
    private static void rearm(Context c, double lat, double lng) {
        prefs().edit().putString("latitude", lat + "").putString("longitude", lng + "").commit();
        c.sendBroadcast(new Intent(c, LocationReceiver.class));
        ShadowLooper.idleMainLooper();
    }

    private static SettingsActivity openSettings() {
        AttendanceDrawer drawer = TestSupport.startDrawer();
        TestSupport.pick(drawer, TestSupport.SETTINGS);
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        // setup takes the activity through create, start and resume before its preference list is
        // read.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
        ShadowLooper.idleMainLooper();
        return settings;
    }

    /** Taps work_location in the settings list and confirms the dialog. */
    private static Preference setWorkLocation(SettingsActivity settings) {
        Preference workLocation = settings.findPreference("work_location");
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Matches the row whose item is this very Preference object; if no row matches,
            // nothing is clicked.
            if (adapter.getItem(i) == workLocation) {
                list.performItemClick(null, i, i);
            }
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        return workLocation;
    }

    /** Waits for the address lookup's result to reach the summary. */
    private static CharSequence awaitSummary(Preference workLocation) throws InterruptedException {
        // Polls up to 200 times at 25 ms, about 5 s in all; the summary is returned even if it is
        // still empty.
        for (int i = 0; i < 200 && workLocation.getSummary().length() == 0; i++) {
            Thread.sleep(25);
            ShadowLooper.idleMainLooper();
        }
        return workLocation.getSummary();
    }

    private static Notification notification(Context c, int id) {
        // null when no notification with that id was posted.
        return shadowOf((NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
    }

    /** Runs the started intent services as the system would. */
    private static void runServices(Context c) throws Exception {
        Intent intent;
        while ((intent = shadowOf((Application) c).getNextStartedService()) != null) {
            // Only IntentService subclasses are run; any other start is taken off the queue and
            // dropped.
            Class<?> service = Class.forName(intent.getComponent().getClassName());
            if (IntentService.class.isAssignableFrom(service)) {
                // handleIntent runs onHandleIntent on this thread; any starts it makes join the
                // queue and run in the same loop.
                Robolectric.buildIntentService(service.asSubclass(IntentService.class), intent).create().handleIntent();
            }
        }
        ShadowLooper.idleMainLooper();
    }

    private static long todayRow(Context c, String column) {
        // Today's row is the first with in_time at or after today's midnight; the table carries
        // the geo and 1 passed to signIn.
        Cursor cursor = TestSupport.db(c).rawQuery("SELECT " + column + " FROM geo1_DaysAttend WHERE in_time >= ?",
                new String[] {TestSupport.today(0, 0) + ""});
        // Fails when no row for today exists.
        assertTrue(cursor.moveToFirst());
        return cursor.getLong(0);
    }
}
