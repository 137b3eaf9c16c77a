/*
 * Reschedules notifications and refreshes widgets when any broadcast arrives, returning early
 * while UApp.instance is still null.
 */
package com.mimeno.utarot;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import util.AppLog;

public class AlarmSetupReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.log("boot complete / time set, set alarms");
        if(UApp.instance == null)
            return;

        UApp.instance.scheduleNotifications();

        WidgetCard.updateWidgets();
    }
}
