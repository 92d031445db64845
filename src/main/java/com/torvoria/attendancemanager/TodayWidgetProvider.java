/*
 * On each home-screen widget update, broadcasts an intent with sender "home" to
 * TodayWidgetReceiver, which starts the drawing service. It also schedules that broadcast to
 * repeat about every minute.
 */
package com.torvoria.attendancemanager;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;

public class TodayWidgetProvider extends AppWidgetProvider {
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {

        final int len = appWidgetIds.length;

        // The loop body never reads the widget id, so each pass sends the same broadcast and
        // re-registers the same alarm.
        for (int i = 0; i < len; i++){
            Intent intent = new Intent(context, TodayWidgetReceiver.class);
            intent.putExtra("sender", "home");
            context.sendBroadcast(intent);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), 1000 * 60, pendingIntent);
        }
    }
}
