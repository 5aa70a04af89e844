/*
 * Handles the refresh alarm. It records the firing time, arms the next alarm, and starts a
 * background refresh unless power-save mode is on or a refresh is already running.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import java.util.Calendar;

public class AlarmBroadcastReceiver extends BroadcastReceiver {

    private Context context;

    private Intent intent;

    /**
     * The timestamp and the next alarm are written before any early return, so a skipped run still
     * keeps the alarm chain going.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        // Update Last Refresh
        PreferenceStore.putLong(context, "refreshLast", System.currentTimeMillis());

        // Reschedule alarm
        XboxUtils.rescheduleRefreshAlarm(context);

        this.context = context;
        this.intent = intent;

        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        // The hour only goes to the debug log and does not decide whether a refresh starts.
        int hour = cal.get(Calendar.HOUR_OF_DAY);

        XboxUtils.writeDebugLog(context,"AlarmBroadcastReceiver.onReceive Hour " + hour);

        if (XboxUtils.isPowerSaveMode(context)) {
            return; // Don't do anything if in powersave mode
        }

        if (XboxUtils.hasRunningRefresh(context,false)) {
            XboxUtils.writeDebugLog(context, "AlarmBroadcastReceiver.onReceive Refresh already running");
            return;
        }

        XboxUtils.writeDebugLog(context,"AlarmBroadcastReceiver.onReceive StartXboxLiveStatusRefreshAsyncTask");

        XboxUtils.enqueueRefreshWork(false, context, false, false, null);
    }


}
