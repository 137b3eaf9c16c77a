/*
 * Schedules a daily reminder through AlarmManager and posts a notification when it fires.
 * setAlarmBroadcast wraps an intent aimed at this receiver in a broadcast PendingIntent and hands
 * it to setAlarm. setAlarm cancels any earlier alarm for that intent and, if active, sets one at
 * the next occurrence of a local time of day. On delivery onReceive calls showNotification, whose
 * notification opens SpreadActivity with the card-of-day extra.
 */
package com.mimeno.utarot;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.format.DateUtils;

import java.util.Date;
import java.util.TimeZone;

import app.ui.DrawableIds;
import app.ui.StyleIds;
import util.AppLog;
import util.Utils;

public class AlarmReceiver  extends BroadcastReceiver {
    static public void showNotification(Context context) {
        AppLog.log("push notification");

        // No notification is posted while UApp.isPaused() returns true.
        if(UApp.isPaused()) {
            AppLog.log("app is active, no notify");
            return;
        }

        NotificationManager notificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, SpreadActivity.class);
        notificationIntent.putExtra("com.mimeno.utarot.spread_cardofday", true);
        // CLEAR_TOP brings an existing SpreadActivity in the task forward and removes the
        // activities above it.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Request code 0 with FLAG_CANCEL_CURRENT makes each call replace the previous pending
        // intent. FLAG_IMMUTABLE is added only from API 23 (M), where the flag first exists.
        PendingIntent pendingIntent =
                PendingIntent.getActivity(context, 0, notificationIntent,
                        android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_CANCEL_CURRENT
                            : PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String title = context.getResources().getString(StyleIds.app_name);
        String text = context.getResources().getString(StyleIds.notification_text);

        try {
            android.app.Notification.Builder builder;

            // From API 26 a notification must belong to a channel. Creating a channel whose id
            // already exists only updates its name and description.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                CharSequence name = context.getString(StyleIds.app_name);

                final String CHANNEL_ID = "tarot";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_DEFAULT);

                channel.setDescription("Uni Tarot channel");

                notificationManager.createNotificationChannel(channel);
                builder = new android.app.Notification.Builder(context, CHANNEL_ID);
            }
            else {
                builder = new android.app.Notification.Builder(context);
            }

            builder.setContentIntent(pendingIntent);
            builder.setAutoCancel(true);
            builder.setSmallIcon(DrawableIds.ic_notification);

            builder.setContentTitle(title);
            // The text is shown only as expanded BigTextStyle, so with empty text the notification
            // carries just the title.
            if(!Utils.isEmpty(text))
                builder.setStyle(new android.app.Notification.BigTextStyle().bigText(text));

            // The fixed id 1 makes each new notification replace the previous one instead of
            // stacking.
            notificationManager.notify(1, builder.build());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    static public void setAlarm(Context context, PendingIntent pendingIntent, boolean isActive, long alarmTime, boolean isRepeating, boolean wakeup) {
        AlarmManager alarms = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling first matches by the PendingIntent, so isActive false just turns the alarm
        // off and a repeated call with true does not leave two alarms.
        alarms.cancel(pendingIntent);

        if(isActive) {
            AppLog.log("alarm on");

            // RTC_WAKEUP wakes the device to deliver the alarm, while RTC waits until the device
            // is next awake.
            int alarmType = wakeup
                    ? AlarmManager.RTC_WAKEUP
                    : AlarmManager.RTC;

            // alarmTime is a local time of day in ms. Subtracting the current offset, daylight
            // saving included, turns it into UTC: 09:00 at UTC+3 gives 32400000 - 10800000 = 06:00
            // UTC.
            long off = TimeZone.getDefault().getOffset(System.currentTimeMillis());

            alarmTime = alarmTime - off;

            long now = System.currentTimeMillis();
            // start of the current local day, then the alarm time of day on it
            long dayStart = (now + off) / DateUtils.DAY_IN_MILLIS * DateUtils.DAY_IN_MILLIS;

            long trig = dayStart + alarmTime;

            // trig lies within a day of now, so one step gives the next occurrence.
            if (trig < now)
                trig += DateUtils.DAY_IN_MILLIS;

            AppLog.log("time: " + now + " " + trig + " " + alarmTime + " "
                    + ((float) (trig - now) / DateUtils.HOUR_IN_MILLIS) + " " + off);

            // A repeating alarm fires at trig and then once per INTERVAL_DAY after it.
            if (isRepeating)
                alarms.setRepeating(alarmType, trig, AlarmManager.INTERVAL_DAY, pendingIntent);
            else
                alarms.set(alarmType, trig, pendingIntent);
        }
        else {
            AppLog.log("alarm off");
        }
    }

    static public void setAlarmBroadcast(Context context, boolean isActive, long alarmTime, boolean isRepeating, boolean wakeup) {
        Intent alarmIntent = new Intent(context, AlarmReceiver.class);

        int flags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_IMMUTABLE;
        }

        // Request code 0 and the same target give an equal PendingIntent on every call, which lets
        // the cancel in setAlarm remove the earlier alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, flags);

        setAlarm(context, pendingIntent, isActive, alarmTime, isRepeating, wakeup);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log("alarm received " + android.text.format.DateFormat.getTimeFormat(context).format(new Date()));

        showNotification(context);
    }
}
