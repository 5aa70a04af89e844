/*
 * Re-arms the peak alarm on every firing, then starts a refresh with the fourth argument true. It
 * skips the refresh under power-save mode or while another refresh runs.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.imageloader.XboxUtils;

public class PeakAlarmBroadcastReceiver extends BroadcastReceiver {

    private Context context;

    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;

        // Rescheduling comes first so the early returns below never end the peak alarm chain.
        XboxUtils.schedulePeakAlarm(context);

        if (XboxUtils.isPowerSaveMode(context)) {
            return;
        }

        if (XboxUtils.hasRunningRefresh(context,false)) {
            return;
        }

        XboxUtils.enqueueRefreshWork(false, context, false, true, null);
    }
}
