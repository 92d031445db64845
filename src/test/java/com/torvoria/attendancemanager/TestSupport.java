package com.torvoria.attendancemanager;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;
import android.widget.ListView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.util.Calendar;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import standin.PortalServer;

/** Shared steps of the tests: a signed-in user, the drawer, and the portal stand-in. */
final class TestSupport {

    /** The drawer's items, as R.array.drawer_list orders them. */
    static final int HOME = 0, ALL_DAYS = 1, EXCUSES = 2, OFF_WORK = 3, STATISTICS = 4, SETTINGS = 5;

    private static PortalServer portal;

    private TestSupport() {
    }

    /** Stores a signed-in user as the sign-in dialog does and makes the user's tables. */
    static void signIn(Context context, String user, String companyCode, boolean manual) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString("username", user)
                .putString("company_code", companyCode)
                .putBoolean("logged_in", true)
                .putBoolean("manual", manual)
                .commit();
        AttendanceMangerDbHelper helper = new AttendanceMangerDbHelper(context);
        helper.user_name = user;
        helper.company_code = companyCode;
        helper.onCreate(helper.getWritableDatabase());
        helper.close();
    }

    static SQLiteDatabase db(Context context) {
        return new AttendanceMangerDbHelper(context).getWritableDatabase();
    }

    /** Epoch ms of the given local date and time (month 1-12). */
    static long at(int year, int month, int day, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(year, month - 1, day, hour, minute, 0);
        return c.getTimeInMillis();
    }

    /** Epoch ms of today at the given local time. */
    static long today(int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis();
    }

    /** Makes it about noon local time (12:00 and the real seconds), through the default time zone. */
    static void atNoon() {
        TimeZone.setDefault(new SimpleTimeZone((int) ((12 * 3600000L - System.currentTimeMillis() % 86400000L) / 60000 * 60000), "noon"));
    }

    /** A _Setting period row: its dates, arrival and leave windows ("H:mm") and time zone offset. */
    static ContentValues period(long start, long end, String inStart, String inEnd, String outStart,
                                String outEnd, int timeZone) {
        ContentValues v = new ContentValues();
        v.put("start_period", start);
        v.put("end_period", end);
        v.put("in_start_time", inStart);
        v.put("in_end_time", inEnd);
        v.put("out_start_time", outStart);
        v.put("out_end_time", outEnd);
        v.put("time_zone", timeZone);
        return v;
    }

    static AttendanceDrawer startDrawer() {
        return Robolectric.buildActivity(AttendanceDrawer.class).setup().get();
    }

    /** Taps a drawer item and lets the fragment transaction run. */
    static void pick(AttendanceDrawer drawer, int position) {
        ListView list = (ListView) drawer.findViewById(R.id.left_drawer);
        list.performItemClick(list.getChildAt(position), position, position);
        drawer.getFragmentManager().executePendingTransactions();
        ShadowLooper.idleMainLooper();
    }

    /** The portal stand-in at the address R.array.KACST names, started once per test run. */
    static PortalServer portal() throws IOException {
        if (portal == null) {
            portal = PortalServer.start(18080, null);
        }
        return portal;
    }
}
