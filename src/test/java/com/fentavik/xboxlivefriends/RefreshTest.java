/*
 * Drives each way a refresh can start under Robolectric: queued work, the regular and peak alarms,
 * the widget button, the connectivity receiver, and the refresh, status, manual and authenticator
 * services. Each test checks the preferences, broadcasts, alarms, toasts and WorkManager entries
 * these leave. setUp takes its Application from newProcess and installs a WorkManager that runs
 * work synchronously on the calling thread. It also grants the network permissions and stores a
 * logged-in primary account. Small helpers read the results back from Robolectric's shadow
 * broadcast list, the shadow AlarmManager and WorkManager's tag query.
 */
package com.fentavik.xboxlivefriends;

import static com.fentavik.xboxlivefriends.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.work.Configuration;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import com.fentavik.xboxlivefriends.activity.FriendsActivity;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.fentavik.xboxlivefriends.receivers.AlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.receivers.PeakAlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.receivers.RefreshBroadcastReceiver;
import com.fentavik.xboxlivefriends.services.AuthenticatorService;
import com.fentavik.xboxlivefriends.services.ManualRefreshService;
import com.fentavik.xboxlivefriends.services.PrimaryRefreshService;
import com.fentavik.xboxlivefriends.services.XboxLiveStatusRefreshService;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Every refresh start runs to the refresh code, which ends on its own error path: the Xbox Live
 * endpoints are hidden, so the first call to them throws.
 */
@RunWith(RobolectricTestRunner.class)
public class RefreshTest {

    /**
     * The action broadcast() looks for; its presence shows the refresh code has run.
     */
    private static final String REFRESH = "com.fentavik.xboxlivefriends.REFRESH";

    private Application app;

    @Before
    public void setUp() {
        app = newProcess();
        // WorkManager as its initializer sets it up, but running work on this thread with an
        // in-memory database, as the work-testing driver does.
        Configuration config = new Configuration.Builder().setExecutor(Runnable::run).setTaskExecutor(Runnable::run).build();
        // setDelegate replaces the WorkManager singleton, so WorkManager.getInstance(app) in the
        // code under test returns this instance.
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, config, new WorkManagerTaskExecutor(Runnable::run), true));
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        // Logged in, as the login screen leaves it.
        PreferenceStore.putLong(app, "systemXboxLiveLoggedIn", 1L);
        PreferenceStore.putString(app, "systemPrimaryGamertag", "Tester");
        PreferenceStore.putString(app, "systemPrimaryXuid", "2533274800000001");
    }

    @After
    public void tearDown() {
        newProcess();
    }

    @Test
    public void queuedRefreshWaitsForNetworkThenEndsInTheRefreshCatch() {
        List<Boolean> runningSeen = new ArrayList<>();
        // Samples the running flag on every preference change, so the running state during the
        // refresh is caught even though the refresh has ended by the time networkUp returns.
        SharedPreferences.OnSharedPreferenceChangeListener watch = (p, k) -> runningSeen.add(XboxUtils.hasRunningRefresh(app, true));
        PreferenceManager.getDefaultSharedPreferences(app).registerOnSharedPreferenceChangeListener(watch);

        XboxUtils.enqueueRefreshWork(false, app, false, false, null);
        // Without a network the work is queued but not run, so it counts as pending and no refresh
        // broadcast has been sent.
        assertTrue(XboxUtils.hasRunningRefresh(app, false));
        assertFalse(broadcast(REFRESH));

        // With synchronous executors, the queued work runs inside this call once the network
        // constraint is met.
        networkUp();

        assertTrue(runningSeen.contains(true));
        assertFalse(XboxUtils.hasRunningRefresh(app, true));
        assertFalse(XboxUtils.hasRunningRefresh(app, false));
        // Default true, so reading false proves the failed refresh wrote the flag.
        assertFalse(PreferenceStore.getBoolean(app, "systemPrefRefreshComplete", true));
        assertTrue(broadcast(REFRESH));
        assertTrue(broadcast("com.fentavik.xboxlivefriends.WIDGET_UPDATE"));
        // The listener holds the local list, so it is removed when the test ends.
        PreferenceManager.getDefaultSharedPreferences(app).unregisterOnSharedPreferenceChangeListener(watch);
    }

    @Test
    public void queuedRefreshRefusesWithoutNetworkPermissionOrLogin() {
        // The network is up, so only the permission and login checks decide whether the work
        // proceeds.
        networkUp();
        shadowOf(app).denyPermissions(Manifest.permission.INTERNET);
        XboxUtils.enqueueRefreshWork(false, app, false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A denied INTERNET permission leaves -12 as the last return code.
        assertEquals(-12, PreferenceStore.getInt(app, "systemXboxLiveStatusLastReturnCode", 0));

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        PreferenceStore.putLong(app, "systemXboxLiveLoggedIn", 0L);
        XboxUtils.enqueueRefreshWork(false, app, false, false, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A logged-out account leaves -7; neither case reaches the refresh broadcast.
        assertEquals(-7, PreferenceStore.getInt(app, "systemXboxLiveStatusLastReturnCode", 0));
        assertFalse(broadcast(REFRESH));
    }

    @Test
    public void alarmsAreScheduledAndEachFiringRearmsAndQueuesOrSkips() throws Exception {
        // The peak window is tomorrow at 18:00, so its start is always in the future.
        Calendar peak = Calendar.getInstance();
        peak.add(Calendar.DAY_OF_MONTH, 1);
        peak.set(Calendar.HOUR_OF_DAY, 18);
        peak.set(Calendar.MINUTE, 0);
        PreferenceStore.putBoolean(app, "pref_refresh_peak", true);
        // Stores the peak day as its upper-cased UK short name, for example "MON".
        PreferenceStore.putString(app, "pref_refresh_peak_days", new SimpleDateFormat("EEE", Locale.UK).format(peak.getTime()).toUpperCase());
        PreferenceStore.putLong(app, "pref_refresh_peak_start_time", peak.getTimeInMillis());
        // 7200000 ms is two hours after the start.
        PreferenceStore.putLong(app, "pref_refresh_peak_end_time", peak.getTimeInMillis() + 7200000L);

        long before = System.currentTimeMillis();
        XboxUtils.rescheduleAlarms(app);
        // The regular alarm is set one hour (3600000 ms) after rescheduling; the exact instant is
        // unknown, so it is bounded by the times before and after.
        assertBetween(before + 3600000L, System.currentTimeMillis() + 3600000L, alarm(AlarmBroadcastReceiver.class).getTriggerAtMs());
        // The peak alarm fires exactly at the stored peak start.
        assertEquals(peak.getTimeInMillis(), alarm(PeakAlarmBroadcastReceiver.class).getTriggerAtMs());

        before = System.currentTimeMillis();
        fire(AlarmBroadcastReceiver.class);
        // Firing records the time of the refresh in refreshLast, re-arms the alarm an hour ahead
        // and leaves one refresh work entry.
        assertBetween(before, System.currentTimeMillis(), PreferenceStore.getLong(app, "refreshLast", 0L));
        assertBetween(before + 3600000L, System.currentTimeMillis() + 3600000L, alarm(AlarmBroadcastReceiver.class).getTriggerAtMs());
        assertEquals(1, refreshWork().size());

        fire(AlarmBroadcastReceiver.class);
        fire(PeakAlarmBroadcastReceiver.class);
        assertNotNull(alarm(PeakAlarmBroadcastReceiver.class));
        // A second regular firing and a peak firing still leave one entry under the tag, while the
        // peak alarm is re-armed.
        assertEquals(1, refreshWork().size());

        WorkManager.getInstance(app).cancelAllWork();
        fire(PeakAlarmBroadcastReceiver.class);
        // After the queue is cleared, a peak firing queues a refresh again.
        assertTrue(XboxUtils.hasRunningRefresh(app, false));

        // Both switched off and on again in the settings: the next reschedule sets them anew.
        XboxUtils.cancelRefreshAlarm(app);
        XboxUtils.cancelPeakAlarm(app);
        XboxUtils.rescheduleAlarms(app);
        assertNotNull(alarm(AlarmBroadcastReceiver.class));
        assertNotNull(alarm(PeakAlarmBroadcastReceiver.class));
    }

    @Test
    public void widgetRefreshButtonPlaysItsSoundAndRunsAManualRefresh() {
        networkUp();
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media source reports a 1000 ms duration so preparing does not fail; the create
        // listener records each player's shadow.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

        // The gamertag extra is what the widget button sends.
        app.sendBroadcast(new Intent(app, RefreshBroadcastReceiver.class).putExtra("gamertag", "Tester"));
        shadowOf(Looper.getMainLooper()).idle();

        // The player gets the asset (the JVM here refuses the descriptor's close, so it goes no further).
        assertNotNull(players.get(0).getDataSource());
        assertTrue(broadcast(REFRESH));
        // A manual refresh is silent: its failure leaves the completion flag alone.
        assertTrue(PreferenceStore.getBoolean(app, "systemPrefRefreshComplete", true));

        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        app.sendBroadcast(new Intent(app, RefreshBroadcastReceiver.class).putExtra("gamertag", "Tester"));
        shadowOf(Looper.getMainLooper()).idle();
        // In silent ringer mode no second player is created.
        assertEquals(1, players.size());
    }

    @Test
    public void networkBackQueuesARefreshOnlyAfterAnIncompleteOne() {
        // The broadcast fires with the completion flag unset, and nothing is queued.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(XboxUtils.hasRunningRefresh(app, false));

        // Marks the last refresh incomplete; the next connectivity broadcast then queues a
        // refresh.
        PreferenceStore.putBoolean(app, "systemPrefRefreshComplete", false);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(XboxUtils.hasRunningRefresh(app, false));
    }

    @Test
    public void primaryRefreshServiceEndsOnItsErrorPathAndStops() throws Exception {
        // Robolectric only records the started service intent, so the test builds the service from
        // that intent.
        XboxUtils.startRefreshService(app, false, false, null);
        Intent start = shadowOf(app).getNextStartedService();
        assertDeclared(start.getComponent());
        // Flags 0 and start id 1.
        ServiceController<PrimaryRefreshService> service = Robolectric.buildService(PrimaryRefreshService.class, start).create().startCommand(0, 1);

        // The service refreshes on a thread of its own, which drops the foreground state last.
        for (int i = 0; i < 500 && !shadowOf(service.get()).isForegroundStopped(); i++) {
            Thread.sleep(20);
        }
        assertTrue(broadcast(REFRESH));
        assertFalse(PreferenceStore.getBoolean(app, "systemPrefRefreshComplete", true));
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        // It ran as the foreground service it is started as, with its refresh notification.
        assertEquals(2, shadowOf(service.get()).getLastForegroundNotificationId());
    }

    @Test
    public void statusRefreshServiceChecksLoginThenStartsTheRefresh() throws Exception {
        Intent start = new Intent(app, XboxLiveStatusRefreshService.class).putExtra("INTENT_REFRESH_MANUAL", true);
        assertDeclared(start.getComponent());
        PreferenceStore.putLong(app, "systemXboxLiveLoggedIn", 0L);
        Robolectric.buildService(XboxLiveStatusRefreshService.class, start).create().startCommand(0, 1);
        // Logged out, the service stores -7 and starts nothing.
        assertEquals(-7, PreferenceStore.getInt(app, "systemXboxLiveStatusLastReturnCode", 0));
        assertNull(shadowOf(app).getNextStartedService());

        PreferenceStore.putLong(app, "systemXboxLiveLoggedIn", 1L);
        // Logged in, it starts the primary refresh service and passes on the manual flag.
        XboxLiveStatusRefreshService service = Robolectric.buildService(XboxLiveStatusRefreshService.class, start).create().startCommand(0, 1).get();
        Intent refresh = shadowOf(app).getNextStartedService();
        assertEquals(PrimaryRefreshService.class.getName(), refresh.getComponent().getClassName());
        assertTrue(refresh.getBooleanExtra("INTENT_REFRESH_MANUAL", false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void manualRefreshServiceQueuesTheRefreshAndStops() throws Exception {
        Intent start = new Intent(app, ManualRefreshService.class);
        assertDeclared(start.getComponent());
        // The manual service queues refresh work instead of running it and stops itself.
        ManualRefreshService service = Robolectric.buildService(ManualRefreshService.class, start).create().startCommand(0, 1).get();
        assertTrue(XboxUtils.hasRunningRefresh(app, false));
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void authenticatorServiceIsDeclaredAndBindsTheAuthenticator() throws Exception {
        // The intent uses the account authenticator action, limited to this package, so only this
        // app's service can match.
        Intent bind = new Intent("android.accounts.AccountAuthenticator").setPackage(app.getPackageName());
        PackageManager pm = app.getPackageManager();
        ResolveInfo found = pm.queryIntentServices(bind, PackageManager.GET_META_DATA).get(0);
        assertEquals(AuthenticatorService.class.getName(), found.serviceInfo.name);
        XmlResourceParser xml = found.serviceInfo.loadXmlMetaData(pm, "android.accounts.AccountAuthenticator");
        // Skips to the first start tag, which must be the meta-data's root element.
        while (xml.next() != XmlPullParser.START_TAG) {
        }
        assertEquals("account-authenticator", xml.getName());

        IBinder binder = Robolectric.buildService(AuthenticatorService.class, bind).create().get().onBind(bind);
        // The binder answers for the authenticator interface descriptor, so the service returns a
        // real authenticator binder.
        assertNotNull(binder.queryLocalInterface("android.accounts.IAccountAuthenticator"));
    }

    @Test
    public void friendsActivityToastsTheGamertagAndWidgetReceiverToastsOnRefresh() {
        Intent tap = new Intent(app, FriendsActivity.class).putExtra(FriendsWidgetProvider.xboxLiveNameExtra, "Tester");
        // Given a gamertag, the activity toasts it and finishes from onCreate.
        assertTrue(Robolectric.buildActivity(FriendsActivity.class, tap).create().get().isFinishing());
        assertEquals("Tester", ShadowToast.getTextOfLatestToast());

        tap.putExtra(FriendsWidgetProvider.settingsAction, true);
        assertTrue(Robolectric.buildActivity(FriendsActivity.class, tap).create().get().isFinishing());
        // With the settings extra it finishes without a second toast, so the count stays 1.
        assertEquals(1, ShadowToast.shownToastCount());

        // This action differs from REFRESH; the receiver for it answers with a "Receiver" toast.
        app.sendBroadcast(new Intent("com.fentavik.xboxlivefriends.intent.action.REFRESH").setPackage(app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Receiver", ShadowToast.getTextOfLatestToast());
    }

    /** The active network becomes validated, as WorkManager's network constraint wants on SDK 26+. */
    private static void assertBetween(long from, long to, long actual) {
        // Both bounds are inclusive.
        assertTrue(actual + " not in " + from + ".." + to, actual >= from && actual <= to);
    }

    private boolean broadcast(String action) {
        // Any broadcast the app has sent so far counts, whatever its order.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(intent.getAction())) {
                return true;
            }
        }
        return false;
    }

    private ShadowAlarmManager alarms() {
        return shadowOf(app.getSystemService(AlarmManager.class));
    }

    private ScheduledAlarm alarm(Class<?> receiver) {
        for (ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            // Matches an alarm by the receiver class its PendingIntent targets; null is returned
            // when none is scheduled.
            if (receiver.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                return alarm;
            }
        }
        return null;
    }

    private void fire(Class<?> receiver) {
        alarms().fireAlarm(alarm(receiver));
        // Idling the main looper lets the receiver's posted work finish before the caller checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<WorkInfo> refreshWork() throws Exception {
        // get() blocks on the future; with synchronous executors it is already complete.
        return WorkManager.getInstance(app).getWorkInfosByTag("REFRESH_TAG").get();
    }

    private void assertDeclared(ComponentName component) throws Exception {
        // getServiceInfo throws NameNotFoundException for a service missing from the manifest,
        // which fails the test.
        assertNotNull(app.getPackageManager().getServiceInfo(component, 0));
    }
}
