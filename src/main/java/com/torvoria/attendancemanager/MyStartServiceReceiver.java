/*
 * Starts the attendance checker service for each broadcast it receives, with a new intent that
 * carries nothing from the incoming one.
 */
package com.torvoria.attendancemanager;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MyStartServiceReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    Intent intent_service = new Intent(context, AttendanceCheckerIntentService.class);
    context.startService(intent_service);
  }
}
