/*
 * Relays a broadcast to TodayWidgetService, copying sender when it is present and passing small,
 * which is false when the broadcast lacks it.
 */
package com.torvoria.attendancemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class TodayWidgetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {

        Intent start_intent = new Intent(context, TodayWidgetService.class);
        if (intent.hasExtra("sender")) start_intent.putExtra("sender", intent.getStringExtra("sender"));
        start_intent.putExtra("small", intent.getBooleanExtra("small", false));
        context.startService(start_intent);
    }
}
