/*
 * Restarts an unfinished background refresh when connectivity changes, unless power-save mode is
 * on or a refresh is already running.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.imageloader.ConnectivityChecker;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

public class NetworkChangeReceiver extends BroadcastReceiver {

    public NetworkChangeReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        if (XboxUtils.isPowerSaveMode(context)) {
            // Don't do anything if we're in powersave mode
            return;
        }

        // The completion flag defaults to true, so with no stored value nothing is enqueued. The
        // stored peak flag is passed through as the fourth argument.
        if (ConnectivityChecker.isConnected(context) && !PreferenceStore.getBoolean(context, "systemPrefRefreshComplete", true)) {
            boolean peakRefresh = PreferenceStore.getBoolean(context, "systemPrefRefreshPeak", false);

            if (XboxUtils.hasRunningRefresh(context,false)) {
                return;
            }

            XboxUtils.enqueueRefreshWork(false, context, false, peakRefresh, null);
        }

    }
}
