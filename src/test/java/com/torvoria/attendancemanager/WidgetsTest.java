/*
 * Drives the app's home and lock-screen widgets and its DashClock extension under Robolectric, and
 * checks the text and visibility each shows for a given local time and stored attendance. Each
 * test first sets the clock with clockAt, then writes the day's times into default preferences and
 * any vacation into the database, and then triggers a refresh. For the widgets, fireAlarm starts
 * TodayWidgetService and runService runs its last start; for DashClock, update waits on a queue
 * that the fake host fills. The widget-service proxy installed before each test and the default
 * time zone changed by clockAt are shared by all tests, and both the zone and the DashClock
 * service are cleaned up after each test.
 */
package com.torvoria.attendancemanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.android.internal.appwidget.IAppWidgetService;
import com.google.android.apps.dashclock.api.DashClockExtension;
import com.google.android.apps.dashclock.api.ExtensionData;
import com.google.android.apps.dashclock.api.internal.IExtension;
import com.google.android.apps.dashclock.api.internal.IExtensionHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBinder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/** Home widget, lock-screen widget and DashClock card, on today's times the test stores. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * A work-day setting that includes every weekday, so any date counts as a work day; otherDay
     * gives the opposite.
     */
    private static final String ALL_DAYS = "Sun|Mon|Tue|Wed|Thu|Fri|Sat";
    private final TimeZone zone = TimeZone.getDefault();
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppWidgetManager widgets = AppWidgetManager.getInstance(app);
    private DashClock dashClock;

    @Before
    public void widgetService() {
        // The system's part: a provider-wide update reaches every widget of that provider.
        ReflectionHelpers.setField(widgets, "mService", Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IAppWidgetService.class}, new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        // Only a provider-wide update does anything: args[0] is the provider's
                        // ComponentName and args[1] the views, which are applied to each of its
                        // widget ids. Every other service call does nothing and returns null.
                        if (method.getName().equals("updateAppWidgetProvider")) {
                            widgets.updateAppWidget(widgets.getAppWidgetIds((ComponentName) args[0]), (RemoteViews) args[1]);
                        }
                        return null;
                    }
                }));
    }

    /**
     * Runs even when a test fails, so a changed default zone never leaks into the next test.
     */
    @After
    public void restoreZoneAndStopDashClock() {
        TimeZone.setDefault(zone);
        if (dashClock != null) {
            dashClock.onDestroy();
        }
    }

    @Test
    public void homeWidgetShowsTodayOnTheMinuteAlarmAndOpensTheDrawer() throws Exception {
        clockAt(10, 0);
        TestSupport.signIn(app, "ali", "0", true);
        // 8 * 60 + 47 = 527 minutes, which is 8:47; a leave of 0 means not yet left.
        day(ALL_DAYS, 8 * 60 + 47, 0);
        int id = shadowOf(widgets).createWidget(TodayWidgetProvider.class, R.layout.today_widget);
        fireAlarm();
        runService("home");
        View view = shadowOf(widgets).getViewFor(id);
        assertEquals("Remaining:", text(view, R.id.remaining));
        // The clock reads 10:00:30 and the expected leave is 14:00, so 3h 59m 30s remain, shown as
        // hours 3 and minutes 59.
        assertEquals("3 59", text(view, R.id.hour_text) + " " + text(view, R.id.minute_text));
        // The late time of 17 is 8:47 minus the 8:30 close of the arrival window; the out time
        // shows the 14:00 expected leave in 12-hour form.
        assertEquals("8:47 2:00 17", text(view, R.id.in_time) + " " + text(view, R.id.out_time) + " " + text(view, R.id.late_time));
        assertEquals(View.VISIBLE, view.findViewById(R.id.in_time_back_b).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.late_time_back_r).getVisibility());
        view.findViewById(R.id.widget_back).performClick();
        assertEquals(AttendanceDrawer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void homeWidgetDrawsAsSoonAsItIsPlaced() {
        clockAt(10, 0);
        int id = shadowOf(widgets).createWidget(TodayWidgetProvider.class, R.layout.today_widget);
        // No alarm is fired here: idling lets the placement itself start the service with sender
        // home.
        ShadowLooper.idleMainLooper();
        runService("home");
        assertEquals("Not signed in", text(shadowOf(widgets).getViewFor(id), R.id.remaining));
    }

    @Test
    public void vacationDaysLeftAreCountedBeforeMonths() throws Exception {
        clockAt(10, 0);
        TestSupport.signIn(app, "ali", "0", true);
        day(ALL_DAYS, 0, 0);
        // The vacation ends at the midnight 30 days after today's; at 10:00 the widget shows 29
        // days left, and the card shows the days_total of 4.
        vacation(30);
        int id = shadowOf(widgets).createWidget(TodayWidgetProvider.class, R.layout.today_widget);
        fireAlarm();
        runService("home");
        assertEquals("Vacation: 29 days left", text(shadowOf(widgets).getViewFor(id), R.id.remaining));
        BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();
        assertEquals("Vacation\n4 days|29 days left|Enjoy your vacation", update(dashClock(published), published));
    }

    @Test
    public void homeWidgetShowsSignedOutNotAWorkDayAndVacation() throws Exception {
        clockAt(10, 0);
        int id = shadowOf(widgets).createWidget(TodayWidgetProvider.class, R.layout.today_widget);
        fireAlarm();
        runService("home");
        // The same view is read after each later update, so the assertions rely on updates being
        // applied to it in place.
        View view = shadowOf(widgets).getViewFor(id);
        assertEquals("Not signed in", text(view, R.id.remaining));
        view.findViewById(R.id.widget_back).performClick();
        assertEquals(AttendanceDrawer.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        TestSupport.signIn(app, "ali", "0", true);
        // otherDay only ever names tomorrow, so today is not a work day.
        day(otherDay(), 0, 0);
        fireAlarm();
        runService("home");
        assertEquals("Not a work day", text(view, R.id.remaining));
        // The hours figure is hidden but keeps its space: INVISIBLE, not GONE.
        assertEquals(View.INVISIBLE, view.findViewById(R.id.hour_text).getVisibility());

        day(ALL_DAYS, 0, 0);
        // An end two days after today's midnight gives "1 day left", in the singular.
        vacation(2);
        fireAlarm();
        runService("home");
        assertEquals("Vacation: 1 day left", text(view, R.id.remaining));
    }

    @Test
    public void lockWidgetTakesTheCompactOrFullLayoutByHeight() throws Exception {
        // At 7:00:30, an arrival window that opens at 7:30 is 29m 30s away, shown as 0 and 29.
        clockAt(7, 0);
        TestSupport.signIn(app, "ali", "0", true);
        day(ALL_DAYS, 0, 0);
        int id = shadowOf(widgets).createWidget(TodayLockWidgetProvider.class, R.layout.today_widget);
        // A min height of 110 gets the compact layout (clock GONE, top margin shown) and 200 gets
        // the full one; the size change alone starts the service with sender lock.
        changeHeight(id, 110);
        runService("lock");
        View view = shadowOf(widgets).getViewFor(id);
        assertEquals("Arrival window opens in: 0 29", text(view, R.id.remaining) + " "
                + text(view, R.id.hour_text) + " " + text(view, R.id.minute_text));
        assertEquals(View.GONE, view.findViewById(R.id.clock).getVisibility());
        assertEquals(View.VISIBLE, view.findViewById(R.id.up_margin).getVisibility());
        changeHeight(id, 200);
        runService("lock");
        assertEquals(View.VISIBLE, view.findViewById(R.id.clock).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.up_margin).getVisibility());
    }

    @Test
    public void lockWidgetMinuteAlarmStartsTheService() throws Exception {
        // No clock or sign-in is set here: runService only checks that both the size change and
        // the lock widget's minute alarm start the service with sender lock.
        int id = shadowOf(widgets).createWidget(TodayLockWidgetProvider.class, R.layout.today_widget);
        changeHeight(id, 110);
        runService("lock");
        fireAlarm();
        runService("lock");
    }

    @Test
    public void dashClockPublishesEachState() throws Exception {
        BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();
        IExtension extension = dashClock(published);

        clockAt(7, 0);
        // The first update uses the initial reason; later updates go through update with the
        // manual reason.
        extension.onUpdate(DashClockExtension.UPDATE_REASON_INITIAL);
        ExtensionData data = published.poll(10, TimeUnit.SECONDS);
        assertEquals("|Not signed in|", card(data));
        assertEquals(AttendanceDrawer.class.getName(), data.clickIntent().getComponent().getClassName());

        TestSupport.signIn(app, "ali", "0", true);
        day(otherDay(), 0, 0);
        // The full weekday name of today, in the test zone and the default locale.
        String weekday = new java.text.SimpleDateFormat("EEEE").format(Calendar.getInstance().getTime());
        assertEquals("Weekend\n" + weekday + "|Not a work day|Enjoy your day off", update(extension, published));
        day(ALL_DAYS, 0, 0);
        assertEquals("Starts\n7:30 AM|Arrival window opens in: 0h, 29m|Arrival window opens at: 7:30 AM", update(extension, published));
        clockAt(8, 0);
        // day is written again after each clockAt because the new zone can move today's midnight,
        // which the stored times count from.
        day(ALL_DAYS, 0, 0);
        // 8:00:30 against the 8:30 close gives 0h, 29m.
        assertEquals("Ends\n8:30 AM|Arrival window closes in: 0h, 29m|Arrival window closes at: 8:30 AM", update(extension, published));
        clockAt(9, 0);
        day(ALL_DAYS, 0, 0);
        // 9:00:30 is 30m 30s after 8:30, so the card shows 30m late.
        assertEquals("Closed\n8:30 AM|Late by: 0h, 30m|Arrival window closed at: 8:30 AM", update(extension, published));
        clockAt(10, 0);
        day(ALL_DAYS, 8 * 60 + 47, 0);
        assertEquals("Expected leave\n2:00 PM|Remaining: 3h, 59m|Arrived at: 8:47 AM", update(extension, published));
        clockAt(15, 0);
        day(ALL_DAYS, 8 * 60 + 47, 14 * 60 + 5);
        // With a leave recorded, the card shows the actual 14:05 leave, not the 14:00 expected
        // one.
        assertEquals("Left\n2:05 PM|Work day done|Left at: 2:05 PM", update(extension, published));
        vacation(2);
        assertEquals("Vacation\n4 days|1 day left|Enjoy your vacation", update(extension, published));
    }

    @Test
    public void dashClockLeftEarlyCountsFromTheExpectedLeave() throws Exception {
        BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();
        IExtension extension = dashClock(published);
        clockAt(15, 0);
        TestSupport.signIn(app, "ali", "0", true);
        // The leave at 13:50 is ten minutes before the 14:00 expected leave, yet at 15:00:30 the
        // overtime is 1h 0m, counted from 14:00 rather than from 13:50.
        day(ALL_DAYS, 8 * 60 + 47, 13 * 60 + 50);
        assertEquals("Left\n1:50 PM|Overtime: 1h, 0m|Left at: 1:50 PM", update(extension, published));
    }

    @Test
    public void widgetAndDashClockCountTheArrivalWindowWhileNoTimeIsStored() throws Exception {
        // 10:00, or 11:00 where the epoch (the unset times) would fall in the local midnight hour.
        int hour = 10;
        clockAt(hour, 0);
        Calendar epoch = Calendar.getInstance();
        epoch.setTimeInMillis(0);
        // If time 0 falls in local hour 0, the clock moves to 11:00 and the expected lateness
        // grows by an hour.
        if (epoch.get(Calendar.HOUR_OF_DAY) == 0) {
            clockAt(++hour, 0);
        }
        TestSupport.signIn(app, "ali", "0", true);
        // Only the work days are stored; attend, leave and exp_leave stay unset.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("work_days", ALL_DAYS).commit();
        int id = shadowOf(widgets).createWidget(TodayWidgetProvider.class, R.layout.today_widget);
        fireAlarm();
        runService("home");
        View view = shadowOf(widgets).getViewFor(id);
        // The window closed at 8:30, so 10:00:30 is 1h 30m late and 11:00:30 is 2h 30m late, hence
        // hour - 9; in_time shows --:-- when there is no arrival.
        assertEquals("Late: " + (hour - 9) + " 30 --:--", text(view, R.id.remaining) + " " + text(view, R.id.hour_text)
                + " " + text(view, R.id.minute_text) + " " + text(view, R.id.in_time));
        BlockingQueue<ExtensionData> published = new LinkedBlockingQueue<>();
        assertEquals("Closed\n8:30 AM|Late by: " + (hour - 9) + "h, 30m|Arrival window closed at: 8:30 AM",
                update(dashClock(published), published));
    }

    /**
     * The DashClock app's part: it binds to the extension and initialises it with its host, which
     * takes what the extension publishes; the extension checks the host's signature.
     */
    private IExtension dashClock(final BlockingQueue<ExtensionData> published) throws Exception {
        // The fake host: only publishUpdate acts, putting each card on the queue the test polls;
        // requests to watch URIs or to update on screen-on are ignored.
        IExtensionHost host = new IExtensionHost.Stub() {
            @Override
            public void publishUpdate(ExtensionData data) {
                published.add(data);
            }

            @Override
            public void addWatchContentUris(String[] uris) {
            }

            @Override
            public void setUpdateWhenScreenOn(boolean updateWhenScreenOn) {
            }

            @Override
            public void removeAllWatchContentUris() {
            }
        };
        PackageInfo dashClockApp = new PackageInfo();
        dashClockApp.packageName = "net.nurik.roman.dashclock";
        // The package carries DashClockExtension's own expected signature, read from its private
        // static field.
        dashClockApp.signatures = new Signature[]{ReflectionHelpers.<Signature>getStaticField(DashClockExtension.class, "DASHCLOCK_SIGNATURE")};
        shadowOf(app.getPackageManager()).installPackage(dashClockApp);
        // Uid 20001 is mapped to that package and set as the binder caller, so calls into the
        // extension appear to come from it.
        shadowOf(app.getPackageManager()).setPackagesForUid(20001, dashClockApp.packageName);
        ShadowBinder.setCallingUid(20001);
        // Stored in the field so the @After method destroys it; each call creates a new service.
        dashClock = Robolectric.setupService(DashClock.class);
        IExtension extension = IExtension.Stub.asInterface(dashClock.onBind(new Intent(DashClockExtension.ACTION_EXTENSION)));
        // onInitialize hands over the host, and later onUpdate calls publish through it, so this
        // call must come first.
        extension.onInitialize(host, false);
        return extension;
    }

    /** Makes the local time now today's hour:minute and 30 seconds, through the default time zone. */
    private static void clockAt(int hour, int minute) {
        long day = 24 * 60 * 60 * 1000L;
        // The offset is the target ms of the day (hour:minute plus 30 s) minus the current UTC ms
        // of the day, plus 2 days so the modulo stays non-negative. For example, at 15:00:00 UTC a
        // target of 10:00 gives 19:00:30.
        long offset = ((hour * 60 + minute) * 60000L + 30000 - System.currentTimeMillis() % day + 2 * day) % day;
        // Offsets of 12 h or more fold to the negative side, so 19:00:30 becomes -4:59:30 and the
        // zone stays in [-12 h, +12 h); the extra 30 s keep the minute from turning over right
        // away.
        TimeZone.setDefault(new SimpleTimeZone((int) (offset >= day / 2 ? offset - day : offset), "Test"));
    }

    /**
     * Today's arrival and leave (minutes of the day, 0 for none) as the app keeps them in
     * preferences, where midnight means not recorded; an arrival expects the leave at 14:00.
     */
    private void day(String workDays, int arrival, int leave) {
        // Read after clockAt, so this is today's midnight in the test zone.
        long midnight = TestSupport.today(0, 0);
        // An arrival of 527 stores midnight + 527 * 60000 ms (8:47); an arrival of 0 stores
        // midnight itself, and exp_leave is then midnight too.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("work_days", workDays)
                .putLong("attend", midnight + arrival * 60000L).putLong("leave", midnight + leave * 60000L)
                .putLong("exp_leave", arrival == 0 ? midnight : TestSupport.today(14, 0)).commit();
    }

    /** A work-day setting that leaves out today. */
    private static String otherDay() {
        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday), so % 7 indexes the next day: Sunday's
        // 1 gives Mon and Saturday's 7 gives 0, which is Sun.
        return new String[]{"Sun", "Mon", "Tue", "Wed", "Thu", "Fri", "Sat"}[Calendar.getInstance().get(Calendar.DAY_OF_WEEK) % 7];
    }

    /** A four-day vacation from yesterday to the midnight that many days after today's. */
    private void vacation(int endDays) {
        ContentValues row = new ContentValues();
        row.put("type", "0");
        // The start is yesterday's midnight and the end is today's midnight plus endDays days, so
        // today always lies inside the vacation.
        row.put("start_date", TestSupport.today(0, 0) - 24 * 3600000L);
        row.put("end_date", TestSupport.today(0, 0) + endDays * 24 * 3600000L);
        row.put("days_total", 4);
        SQLiteDatabase db = TestSupport.db(app);
        // The table name carries the same ali and 0 the tests pass to TestSupport.signIn.
        db.insert("ali0_Vacations", null, row);
        db.close();
    }

    /** Fires the widget's minute alarm as AlarmManager would. */
    private void fireAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // Takes the next scheduled alarm without removing it and sends its PendingIntent; idling
        // then delivers the resulting broadcast.
        shadowOf(alarms).peekNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();
    }

    /** Runs the last TodayWidgetService start, as the system would, after checking its sender. */
    private void runService(String sender) {
        Intent start = null;
        // Drains every queued service start and keeps only the last, so earlier starts, such as
        // one from placing the widget, are dropped rather than run.
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ) {
            start = next;
        }
        assertNotNull("nothing started the service", start);
        assertEquals(TodayWidgetService.class.getName(), start.getComponent().getClassName());
        assertEquals(sender, start.getStringExtra("sender"));
        // Each call builds a fresh TodayWidgetService with the checked intent and runs create,
        // then onStartCommand with flags 0 and start id 1.
        Robolectric.buildService(TodayWidgetService.class, start).create().startCommand(0, 1);
    }

    /** The broadcast the system sends when the widget host changes the widget's size. */
    private void changeHeight(int id, int minHeight) {
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, minHeight);
        app.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED).setClass(app, TodayLockWidgetProvider.class)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id).putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, options));
        // Delivers the options-changed broadcast to TodayLockWidgetProvider, which the tests
        // expect to start the service.
        ShadowLooper.idleMainLooper();
    }

    private static String update(IExtension extension, BlockingQueue<ExtensionData> published) throws Exception {
        extension.onUpdate(DashClockExtension.UPDATE_REASON_MANUAL);
        // poll gives null if no card arrives within 10 seconds, and card then throws.
        return card(published.poll(10, TimeUnit.SECONDS));
    }

    private static String card(ExtensionData data) {
        // Joins the status, expanded title and expanded body with |, so one assertion covers a
        // whole state.
        return data.status() + "|" + data.expandedTitle() + "|" + data.expandedBody();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
