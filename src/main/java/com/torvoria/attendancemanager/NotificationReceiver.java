/*
 * Turns a keyed broadcast into a posted notification. The integer "key" extra picks the event,
 * from 1 to 9, and also serves as the notification id. User settings read from the default shared
 * preferences decide whether anything is posted and which sound, vibration and action buttons it
 * gets. Each button routes back to NotifyService with the same key: Snooze and Dismiss remove the
 * notification, and Change or Delete rewrite the stored attendance. Snoozing schedules this
 * receiver again with that key, so the same notification is rebuilt here later.
 */
package com.torvoria.attendancemanager;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * Holds no state between calls. Every broadcast rereads the preferences, so a changed setting
 * takes effect on the next notification.
 */
public class NotificationReceiver extends BroadcastReceiver {

    /**
     * These strings equal NotifyService's constants of the same names, which is what lets its
     * action comparisons match the intents built here.
     */
    public static final String ACTION_DISMISS = "ACTION_DISMISS";
    public static final String ACTION_SNOOZE = "ACTION_SNOOZE";
    public static final String ACTION_SET = "ACTION_SET";
    public static final String ACTION_DELETE = "ACTION_DELETE";

    public NotificationReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(context);

        boolean manual = mPreferences.getBoolean("manual", false);

        String notifications_ringtone = mPreferences.getString("notifications_ringtone", "default");
        String loc_Notfication_ringtone = mPreferences.getString("loc_notifications_ringtone", "default");
        String alarm_ringtone = mPreferences.getString("alarm_ringtone", "default");
        boolean need_notifications = mPreferences.getBoolean("need_notifications", true);
        boolean need_loc_notifications = mPreferences.getBoolean("need_loc_notifications", true);
        boolean need_alarm = mPreferences.getBoolean("need_alarm", false);
        boolean need_auto_attend = mPreferences.getBoolean("need_auto_attend", false);
        boolean isPremium = mPreferences.getBoolean("mIsPremium", false);
        boolean vibrate = mPreferences.getBoolean("notifications_vibrate", false);
        boolean vibrate_loc = mPreferences.getBoolean("notifications_loc_vibrate", false);
        boolean vibrate_alarm = mPreferences.getBoolean("alarm_vibrate", false);
        // Epoch milliseconds, 0 when nothing is stored. Only attend_time and leave_time are read
        // below, to print the recorded time for keys 5 and 6.
        Long attend_time = mPreferences.getLong("attend", 0);
        Long exp_leave = mPreferences.getLong("exp_leave", 0);
        Long leave_time = mPreferences.getLong("leave", 0);

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);

        Intent dismiss_notify = new Intent(context, NotifyService.class);
        dismiss_notify.setAction(ACTION_DISMISS);
        dismiss_notify.putExtra("key", intent.getIntExtra("key", 0));
        // All four PendingIntents use the key as request code and FLAG_UPDATE_CURRENT. They stay
        // distinct because their actions differ, while a repeat with the same key and action
        // reuses the existing one with refreshed extras.
        PendingIntent dismiss_pendingIntent = PendingIntent.getService(context,
                intent.getIntExtra("key", 0), dismiss_notify, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent snooze_notify = new Intent(context, NotifyService.class);
        snooze_notify.setAction(ACTION_SNOOZE);
        snooze_notify.putExtra("key", intent.getIntExtra("key", 0));
        PendingIntent snooze_pendingIntent = PendingIntent.getService(context,
                intent.getIntExtra("key", 0), snooze_notify, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent change_notify = new Intent(context, NotifyService.class);
        change_notify.setAction(ACTION_SET);
        change_notify.putExtra("key", intent.getIntExtra("key", 0));
        PendingIntent change_pendingIntent = PendingIntent.getService(context,
                intent.getIntExtra("key", 0), change_notify, PendingIntent.FLAG_UPDATE_CURRENT);

        Intent delete_notify = new Intent(context, NotifyService.class);
        delete_notify.setAction(ACTION_DELETE);
        delete_notify.putExtra("key", intent.getIntExtra("key", 0));
        PendingIntent delete_pendingIntent = PendingIntent.getService(context,
                intent.getIntExtra("key", 0), delete_notify, PendingIntent.FLAG_UPDATE_CURRENT);

        // Auto-cancel removes the notification once the user taps its body.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context)
                        .setSmallIcon(R.drawable.ic_stat_notification)
                        .setAutoCancel(true);

        // Defining Notification type
        int notification_key = intent.getIntExtra("key", 0);

        // With manual mode, auto attend and premium all enabled, "entered" (5) offers Change,
        // which resets attendance to now, and "left" (6) offers Delete, which resets leave to
        // midnight. Every other combination offers Snooze.
        if (manual && need_auto_attend && isPremium) {
            switch (notification_key) {
                case 5: //Attendance Entered
                    mBuilder.addAction(R.drawable.ic_clock, context.getString(R.string.change), change_pendingIntent);
                    break;

                case 6: //Attendance Left
                    mBuilder.addAction(R.drawable.ic_delete, context.getString(R.string.delete), delete_pendingIntent);
                    break;

                default:
                    mBuilder.addAction(R.drawable.ic_stat_snooze, context.getString(R.string.snooze), snooze_pendingIntent);
                    break;
            }
        } else
            mBuilder.addAction(R.drawable.ic_stat_snooze, context.getString(R.string.snooze), snooze_pendingIntent);

        // Dismiss is added in every case, so each notification carries exactly two buttons.
        mBuilder.addAction(R.drawable.ic_stat_dismiss, context.getString(R.string.dismiss), dismiss_pendingIntent);

        switch (notification_key) {
            case 5: // Attendance Entered
            case 6: // Attendance Left

                // Location events are dropped when their notifications are turned off. The
                // exception is when manual mode, auto attend and premium are all on: they still
                // post then, so the Change or Delete button remains reachable.
                if (!need_loc_notifications && (!manual || !need_auto_attend || !isPremium))
                    return;

                if (vibrate_loc)
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                else
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

                // Sound fallback for location events: a custom location ringtone wins. With the
                // location ringtone left at "default" and a custom general ringtone, the general
                // one is used. With both at "default", the system notification sound plays.
                if (loc_Notfication_ringtone.equals("default") && !notifications_ringtone.equals("default"))
                    mBuilder.setSound(Uri.parse(notifications_ringtone));

                else if (loc_Notfication_ringtone.equals("default"))
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                else
                    mBuilder.setSound(Uri.parse(loc_Notfication_ringtone));
                break;

            case 7:// Alarm
                if (!need_alarm)
                    return;

                if (vibrate_alarm)
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                else
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

                // The alarm plays on the alarm stream, so it follows the alarm volume rather than
                // the notification volume.
                if (alarm_ringtone.equals("default"))
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM),
                            AudioManager.STREAM_ALARM);

                else
                    mBuilder.setSound(Uri.parse(alarm_ringtone), AudioManager.STREAM_ALARM);
                break;

            // Keys 1 to 4, 8, 9 and any other value fall here. That includes 0, which getIntExtra
            // returns when no key is present. They follow the general notification switch,
            // vibration and ringtone.
            default:
                if (!need_notifications)
                    return;

                if (vibrate)
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE);
                else
                    mBuilder.setDefaults(Notification.DEFAULT_LIGHTS);

                if (notifications_ringtone.equals("default"))
                    mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

                else
                    mBuilder.setSound(Uri.parse(notifications_ringtone));
                break;
        }
        mBuilder.setWhen(Calendar.getInstance().getTimeInMillis());

        String contentTitle = "";
        String contentText = "";
        // Formats a time as hour, minute and AM/PM marker; for example, 13:05 becomes "1:05 PM".
        SimpleDateFormat mSDF = new SimpleDateFormat("h:mm a");
        Calendar mcalendar = Calendar.getInstance();

        String time = "";

        // Only keys 8 and 9 show this value. Without the extra it stays empty, and those titles
        // end in a bare space.
        if (intent.hasExtra("time")) {
            time = intent.getStringExtra("time");
        }

        switch (notification_key) {
            case 1: // Attendance time is Up
                contentTitle = context.getString(R.string.attend_notfi_title);
                contentText = context.getString(R.string.attend_notfi_text);
                // The attendance-due and leave-due notifications clear each other, so only the
                // latest of the pair stays visible.
                mNotificationManager.cancel(2);
                break;

            case 2: // Leave time is Up
                contentTitle = context.getString(R.string.leave_notfi_title);
                contentText = context.getString(R.string.leave_notfi_text);
                mNotificationManager.cancel(1);
                break;

            case 3: // Early Leave
                contentTitle = context.getString(R.string.early_leave_notfi_title);
                contentText = context.getString(R.string.early_leave_notfi_text);
                break;

            case 4: // Late Time
                contentTitle = context.getString(R.string.late_time_notfi_title);
                contentText = context.getString(R.string.late_time_notfi_text);
                break;

            case 5: // Attendance Entered
                contentTitle = context.getString(R.string.work_entered_title);
                contentText = context.getString(R.string.work_entered);

                mNotificationManager.cancel(1);
                // In automatic mode, entering also clears a previous "left" notification. In
                // manual mode that one is kept, since it may still offer its Delete button.
                if (!manual)
                    mNotificationManager.cancel(6);

                if (manual && need_auto_attend && isPremium) {
                    // The time shown comes from the stored "attend" preference, not from the
                    // broadcast.
                    mcalendar.setTimeInMillis(attend_time);

                    contentText = mSDF.format(mcalendar.getTime()) + " " + context
                            .getString(R.string.work_entered_big_text);

                    String bigText = mSDF.format(mcalendar.getTime()) + " " + context
                            .getString(R.string.work_entered_big_text);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
                }
                break;

            case 6: // Attendance Left
                contentTitle = context.getString(R.string.work_left_title);
                contentText = context.getString(R.string.work_left);

                mNotificationManager.cancel(2);
                if (!manual)
                    mNotificationManager.cancel(5);

                if (manual && need_auto_attend && isPremium) {
                    mcalendar.setTimeInMillis(leave_time);

                    contentText = mSDF.format(mcalendar.getTime()) + " " + context
                            .getString(R.string.work_left_big_text);

                    String bigText = mSDF.format(mcalendar.getTime()) + " " + context
                            .getString(R.string.work_left_big_text);
                    mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(bigText));
                }
                break;

            case 7:// Alarm
                contentTitle = context.getString(R.string.work_alarm_title);
                contentText = context.getString(R.string.work_alarm);
                break;

            case 8: // Got Attendance Time
                // The time from the "time" extra is appended to the title, for example "<title>
                // 8:05 AM".
                contentTitle = context.getString(R.string.got_attend_notfi_title) + " " + time;
                contentText = context.getString(R.string.got_attend_notfi_msg);

                mNotificationManager.cancel(1);
                if (!manual)
                    mNotificationManager.cancel(5);
                break;

            case 9: // Got Leave Time
                contentTitle = context.getString(R.string.got_leave_notfi_title) + " " + time;
                contentText = context.getString(R.string.got_leave_notfi_msg);

                mNotificationManager.cancel(2);
                if (!manual)
                    mNotificationManager.cancel(6);
                break;

        }

        // A key outside 1 to 9 reaches this point with an empty title and text but is still
        // posted.
        mBuilder.setContentTitle(contentTitle);
        mBuilder.setContentText(contentText);
        // Creates an explicit intent for an Activity in your app
        Intent resultIntent = new Intent(context, AttendanceDrawer.class);
        // NEW_TASK is required to start an activity from a receiver context. CLEAR_TASK makes a
        // tap open AttendanceDrawer in a fresh task, replacing any existing back stack.
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(context, 0, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setContentIntent(resultPendingIntent);
        // Posting with the key as id replaces any notification already showing for the same event,
        // for example a snoozed one being re-posted.
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(notification_key, mBuilder.build());
    }
}
