/*
 * Hosts SettingsFragment and reacts to settings changes when the screen stops. onCreate takes a
 * snapshot of the refresh, peak-refresh and widget settings from PreferenceStore. Each onStop
 * reads them again, compares them with that snapshot, and on a difference reschedules or cancels
 * the normal refresh alarm or the peak alarm, or redraws the widgets. The snapshot is taken only
 * once, in onCreate, so every onStop compares against the values present when the activity was
 * created. Request code 3 is the only permission result handled.
 */
package com.fentavik.xboxlivefriends.settings;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.fentavik.xboxlivefriends.lite.R;

import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import preferences.SettingsFragment;

public class SetPreferenceActivity extends Activity {

    private boolean refreshEnabled;
    private int refreshMinutes=0;
    private boolean peakRefreshEnabled;
    private int peakRefreshMinutes=0;
    private String peakDays;
    private long peakStartTime;
    private long peakEndTime;
    private int widgetStyle;
    private boolean showOnlineOnly;
    private boolean persistentCountNotification,persistentCountCustomNotification;
    private boolean showPopularGames;

    @Override
    public void finish() {
        super.finish();
        // The exit animation pairs with the enter animation set in onCreate.
        overridePendingTransition(R.anim.animation_finish_enter,
                R.anim.animation_finish_leave);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        // The fragment fills the whole content area; the settings themselves are edited there and
        // saved through preferences.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();

        //cache settings for onStop
        refreshEnabled = PreferenceStore.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_refresh), true);
        // The defaults here (30 minutes, 20 peak minutes) match the ones onStop uses, so an unset
        // preference does not count as a change.
        refreshMinutes = PreferenceStore.getInt(getApplicationContext(), getResources().getString(R.string.pref_refresh_mins), 30);
        peakRefreshEnabled= PreferenceStore.getBoolean(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak), true);
        peakRefreshMinutes= PreferenceStore.getInt(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak_mins), 20);
        peakDays= PreferenceStore.getString(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak_days),"");
        peakStartTime= PreferenceStore.getLong(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak_start_time),0L);
        peakEndTime= PreferenceStore.getLong(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak_end_time),0L);
        widgetStyle= PreferenceStore.getInt(getApplicationContext(),getResources().getString(R.string.pref_widget_style),0);
        showOnlineOnly= PreferenceStore.getBoolean(getApplicationContext(),getResources().getString(R.string.pref_show_online_only), false);
        persistentCountNotification= PreferenceStore.getBoolean(getApplicationContext(),getResources().getString(R.string.pref_persistent_online_count_notification), false);
        persistentCountCustomNotification= PreferenceStore.getBoolean(getApplicationContext(),getResources().getString(R.string.pref_persistent_online_count_custom_notification),false);
        showPopularGames= PreferenceStore.getBoolean(getApplicationContext(),getResources().getString(R.string.pref_widget_show_popular_games),false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions,int[] grantResults) {
        // Only request code 3 is handled; it is tied to the debug-log preference.
        switch (requestCode) {
            case 3:
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    // permission denied, toggle the preference back
                    PreferenceStore.putBoolean(getApplicationContext(),getResources().getString(R.string.pref_debug_log), false);
                }
                return;
        }
    }

    @Override
    public void onStop(){
        super.onStop();

        //check refresh time settings changed
        final boolean curRefreshEnabled        = PreferenceStore.getBoolean(this.getApplicationContext(), getResources().getString(R.string.pref_refresh), true);
        final int     curRefreshMinutes        = PreferenceStore.getInt(getApplicationContext(), getResources().getString(R.string.pref_refresh_mins), 30);

        // While refresh is enabled, the alarm is rebuilt only when it was just turned on or its
        // interval changed, for example 30 to 45 minutes; a disabled refresh is cancelled every
        // time.
        if (curRefreshEnabled) {
            //refresh settings changed
            if (curRefreshEnabled != refreshEnabled) {
                // Cancelling first means the alarm is rebuilt from the current settings rather
                // than added next to the old one.
                XboxUtils.cancelRefreshAlarm(getApplicationContext());
                XboxUtils.scheduleRefreshAlarm(getApplicationContext());

            }else if (refreshMinutes != curRefreshMinutes) {
                XboxUtils.cancelRefreshAlarm(getApplicationContext());
                XboxUtils.scheduleRefreshAlarm(getApplicationContext());
            }
        }else{
            XboxUtils.cancelRefreshAlarm(getApplicationContext());
        }

        //check peak refresh time settings changed
        final boolean curPeakRefreshEnabled     = PreferenceStore.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak), true);
        final boolean curPersistentCountNotification       = PreferenceStore.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_persistent_online_count_notification), true);
        final boolean curPersistentCountCustomNotification = PreferenceStore.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_persistent_online_count_custom_notification), false);
        final int     curPeakRefreshMinutes     = PreferenceStore.getInt(getApplicationContext(), getResources().getString(R.string.pref_refresh_peak_mins), 20);
        final String  curPeakDays               = PreferenceStore.getString(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak_days),"");
        final long    curPeakStartTime          = PreferenceStore.getLong(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak_start_time),0L);
        final long    curPeakEndTime            = PreferenceStore.getLong(getApplicationContext(),getResources().getString(R.string.pref_refresh_peak_end_time),0L);
        final boolean curShowPopularGames       = PreferenceStore.getBoolean(getApplicationContext(),getResources().getString(R.string.pref_widget_show_popular_games),false);

        // Peak refresh follows the same rule as normal refresh, but its interval, days, start time
        // or end time each count as a change.
        if (curPeakRefreshEnabled) {
            //refresh settings changed
            if (curPeakRefreshEnabled != peakRefreshEnabled) {
                XboxUtils.cancelPeakAlarm(getApplicationContext());
                XboxUtils.schedulePeakAlarm(getApplicationContext());
            }else if (peakRefreshMinutes != curPeakRefreshMinutes ||
                    !peakDays.equals(curPeakDays) ||
                    peakStartTime!=curPeakStartTime ||
                    peakEndTime!=curPeakEndTime) {
                XboxUtils.cancelPeakAlarm(getApplicationContext());
                XboxUtils.schedulePeakAlarm(getApplicationContext());
            }
        }else{
            // Turning peak refresh off cancels its alarm even if it was already off.
            XboxUtils.cancelPeakAlarm(getApplicationContext());
        }

        //check widget display options
        if(widgetStyle != PreferenceStore.getInt(getApplicationContext(),getResources().getString(R.string.pref_widget_style),0) ||
                showOnlineOnly != PreferenceStore.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_show_online_only), false) ||
                persistentCountNotification != curPersistentCountNotification ||

                persistentCountCustomNotification!=curPersistentCountCustomNotification ||
                showPopularGames!=curShowPopularGames){
            //update widget view
            XboxUtils.updateFriendsWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()),null);
        }
    }
}
