/*
 * Responds to a size change of the lock-screen widget. It starts TodayWidgetService at once with
 * sender "lock" and a "small" flag taken from the new minimum height, then schedules the same
 * intent through AlarmManager so the service redraws about once a minute.
 */
package com.torvoria.attendancemanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.Calendar;

public class TodayLockWidgetProvider extends AppWidgetProvider {

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);

        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        Intent intent = new Intent(context, TodayWidgetService.class);
        Log.d("test_lock", minHeight + " < " + maxHeight);
        intent.putExtra("sender", "lock");
        // Heights under 150 make the service hide the clock; for example, a minHeight of 120 sets
        // small to true.
        if (minHeight < 150) intent.putExtra("small", true);
        else                 intent.putExtra("small", false);
        context.startService(intent);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent, so a later size change
        // replaces its extras and its alarm instead of adding another.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 1000 * 60, pendingIntent);
    }
}
