/*
 * Runs one refresh request per start command and then stops itself. onStartCommand reads the
 * refresh options from the intent extras and checks for a network permission error, then checks
 * the stored login timestamp. On either failure it writes the error into PreferenceStore and the
 * friends data store; otherwise it passes the options to XboxUtils.startRefreshService. On API 26
 * and later onCreate first moves the service to the foreground with a notification. Binding
 * returns an empty LocalBinder that exposes no methods.
 */
package com.fentavik.xboxlivefriends.services;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.lite.R;

import app.data.FriendsDataStore;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import androidx.core.app.NotificationCompat;

public class XboxLiveStatusRefreshService extends Service {
    final int foregroundId = 1234;
    /**
     * Kept in fields rather than locals, so a start whose extras lack the peak or gamertag key
     * reuses the value from an earlier start of this same instance.
     */
    private boolean peakRefresh;
    private String singleGamertag;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    public class LocalBinder extends Binder {

    }

    /**
     * One binder per service instance, returned by every onBind call.
     */
    private final IBinder binder = new LocalBinder();

    @Override
    public void onCreate(){
        // Only API 26 and later get the foreground notification; older versions run the service
        // without one.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O) {
            // The notification channel is set up before the builder below posts on the "default"
            // channel.
            XboxUtils.ensureNotificationChannel(this,null,null);
            NotificationCompat.Builder notificationBuilder=new NotificationCompat.Builder(this,"default");
            notificationBuilder.setSubText("Xbox Live Status Refresh");
            Bitmap largeIcon= BitmapFactory.decodeResource(this.getResources(),R.drawable.ic_autorenew_black_48dp);
            notificationBuilder.setSmallIcon(R.drawable.refreshnotificationicon).setLargeIcon(largeIcon);
            startForeground(2, notificationBuilder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        XboxUtils.writeDebugLog(getApplicationContext(),"XboxLiveStatusRefreshService.onStartCommand");

        // Manual refresh is false by default on every start, unlike the peak and gamertag fields.
        boolean manualRefresh=false;
        final BaseBundle extras=intent.getExtras();
        if(extras!=null) {
            if(extras.containsKey("INTENT_REFRESH_MANUAL")) manualRefresh = extras.getBoolean("INTENT_REFRESH_MANUAL");
            if(extras.containsKey("INTENT_REFRESH_PEAK")) peakRefresh= extras.getBoolean("INTENT_REFRESH_PEAK");
            if(extras.containsKey("INTENT_REFRESH_SINGLE_GAMERTAG")) singleGamertag=extras.getString("INTENT_REFRESH_SINGLE_GAMERTAG");
        }
        //permission checking
        String permissionError= XboxUtils.getNetworkPermissionError(getApplicationContext());
        // A non-empty message means network permission is missing, so no refresh is attempted.
        if(!TextUtils.isEmpty(permissionError)) {
            XboxUtils.writeDebugLog(getApplicationContext(), "Permission Error " + permissionError);

            PreferenceStore.putString(getApplicationContext(),
                    "systemXboxLiveStatusError", permissionError);
            // The two failure branches differ only in their message and return code (-12 here, -7
            // for not logged in); both clear the hide flag and zero the running timestamp.
            PreferenceStore.putInt(getApplicationContext(),"systemXboxLiveStatusLastReturnCode",-12);
            PreferenceStore.putBoolean(getApplicationContext(),"systemXboxLiveStatusErrorHide",false);
            PreferenceStore.putLong(getApplicationContext(),"xboxLiveStatusActivityRunningTimestamp",0L);
            FriendsDataStore friendsDataStore=new FriendsDataStore(getApplicationContext());
            // The same error is also saved to the friends data store, so both stores hold the
            // current status error.
            friendsDataStore.saveStatusError(permissionError, true);

        }else{
            //check if logged on
            long loggedInTimestamp= PreferenceStore.getLong(getApplicationContext(),
                    "systemXboxLiveLoggedIn",0L);
            // A zero timestamp, which is also the read default, is taken to mean no login has been
            // recorded.
            if(loggedInTimestamp==0L){
                XboxUtils.writeDebugLog(getApplicationContext(), "Not logged in");

                String loginError="Please login to Xbox Live using this app";
                PreferenceStore.putString(getApplicationContext(),
                        "systemXboxLiveStatusError", loginError);
                PreferenceStore.putInt(getApplicationContext(),"systemXboxLiveStatusLastReturnCode",-7);
                PreferenceStore.putBoolean(getApplicationContext(),"systemXboxLiveStatusErrorHide",false);
                PreferenceStore.putLong(getApplicationContext(),"xboxLiveStatusActivityRunningTimestamp",0L);
                FriendsDataStore friendsDataStore=new FriendsDataStore(getApplicationContext());
                friendsDataStore.saveStatusError(loginError, true);

            }else {
                XboxUtils.writeDebugLog(getApplicationContext(), "Starting Async Task");
                // All three options go on to the refresh service; this service does no network
                // work itself.
                XboxUtils.startRefreshService(getApplicationContext(),manualRefresh,peakRefresh,singleGamertag);
            }
        }

        // Every path reaches this point, so the service ends after one command; START_NOT_STICKY
        // keeps the system from recreating it after it is killed.
        stopSelf();
        return Service.START_NOT_STICKY;
    }
}
