/*
 * Reads the manual flag and an optional single gamertag from the work input. It then checks the
 * network permission, and the stored login value after that. On either failure it records the
 * error in preferences and in FriendsDataStore and stops. Otherwise it hands both inputs to
 * ControlThread.runRefreshLoop on WorkManager's background thread. Every path returns
 * Result.success, so WorkManager does not schedule a retry.
 */
package com.fentavik.xboxlivefriends.worker;

import android.content.Context;
import android.text.TextUtils;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.data.FriendsDataStore;
import app.imageloader.ControlThread;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

/**
 * Runs a refresh queued through WorkManager, with XboxLiveStatusRefreshService's checks: a missing
 * network permission stores code -12 and no login stores -7, and neither refreshes. A manual
 * refresh runs silent, like PrimaryRefreshService, which leaves the completion flag alone then.
 */
public class XboxLiveStatusRefreshWorker extends Worker {

    public XboxLiveStatusRefreshWorker(Context context, WorkerParameters params) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        XboxUtils.writeDebugLog(context, "XboxLiveStatusRefreshWorker.doWork");
        // Both keys are optional: a missing manual flag reads as false and a missing gamertag as
        // null.
        boolean manualRefresh = getInputData().getBoolean("INTENT_REFRESH_MANUAL", false);
        String singleGamertag = getInputData().getString("INTENT_REFRESH_SINGLE_GAMERTAG");

        String error = XboxUtils.getNetworkPermissionError(context);
        // Preset to -12 so a permission error keeps that code. The login check runs only when
        // there is no permission error, and replaces the code with -7.
        int code = -12;
        // A stored value of 0, or no stored value at all through the 0 default, counts as not
        // logged in.
        if (TextUtils.isEmpty(error) && PreferenceStore.getLong(context, "systemXboxLiveLoggedIn", 0L) == 0L) {
            error = "Please login to Xbox Live using this app";
            code = -7;
        }
        if (!TextUtils.isEmpty(error)) {
            XboxUtils.writeDebugLog(context, error);
            PreferenceStore.putString(context, "systemXboxLiveStatusError", error);
            PreferenceStore.putInt(context, "systemXboxLiveStatusLastReturnCode", code);
            // The hide flag and the running timestamp are reset together with the error, so both
            // go back to their cleared values.
            PreferenceStore.putBoolean(context, "systemXboxLiveStatusErrorHide", false);
            PreferenceStore.putLong(context, "xboxLiveStatusActivityRunningTimestamp", 0L);
            new FriendsDataStore(context).saveStatusError(error, true);
            return Result.success();
        }

        // manualRefresh fills both boolean arguments of the loop.
        new ControlThread().runRefreshLoop(context, manualRefresh, manualRefresh, singleGamertag);
        return Result.success();
    }
}
