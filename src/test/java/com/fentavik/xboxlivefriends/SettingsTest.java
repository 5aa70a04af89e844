/*
 * Drives the app's account screen and its app settings screen under Robolectric against a real
 * store and WorkManager, and checks what each action leaves behind: stored preferences,
 * broadcasts, queued work and scheduled alarms. Each test starts from a reset process with an
 * account signed in as Me, then clicks views as a user would. The sign-out test walks the logout
 * activity's web view through its redirect and hands the result back to the account screen. The
 * gamertag test lets the queued refresh run once the network comes up. addFriend, store, app and
 * text are shared statics of FriendsListTest.
 */
package com.fentavik.xboxlivefriends;

import static com.fentavik.xboxlivefriends.TestHost.*;
import static com.fentavik.xboxlivefriends.FriendsListTest.addFriend;
import static com.fentavik.xboxlivefriends.FriendsListTest.app;
import static com.fentavik.xboxlivefriends.FriendsListTest.primary;
import static com.fentavik.xboxlivefriends.FriendsListTest.store;
import static com.fentavik.xboxlivefriends.FriendsListTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.text.format.DateFormat;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ListView;

import androidx.work.WorkManager;

import com.fentavik.xboxlivefriends.activity.XboxLiveLogoutActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveSettingsActivity;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.receivers.AlarmBroadcastReceiver;
import com.fentavik.xboxlivefriends.settings.ListPreferenceMultiSelect;
import com.fentavik.xboxlivefriends.settings.SetPreferenceActivity;
import com.fentavik.xboxlivefriends.settings.TimePreference;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import app.data.Friend;
import app.data.Game;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Before
    public void setUp() {
        new FriendsListTest().freshProcess();
        primary();
        // Marks the account as signed in with a non-zero sign-in time and the gamertag Me; the
        // sign-out test later expects both to be cleared.
        PreferenceStore.putLong(app, "systemXboxLiveLoggedIn", 1000L);
        PreferenceStore.putString(app, "systemXboxLiveLoggedInGamertag", "Me");
    }

    private static boolean broadcast(String action) {
        // Counts an intent only when it carries the action and is addressed to this app's own
        // package; a sent intent with no package set does not match.
        return shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> action.equals(i.getAction()) && app.getPackageName().equals(i.getPackage()));
    }

    @Test
    public void signOutClearsTheLoginTellsWidgetsAndTheListAndClosesXboxLiveSettings() {
        XboxLiveSettingsActivity settings = Robolectric.setupActivity(XboxLiveSettingsActivity.class);
        View logout = settings.findViewById(R.id.logout);
        assertEquals(View.VISIBLE, logout.getVisibility());

        logout.performClick();
        // Robolectric records the logout activity started for a result instead of running it, so
        // the test builds that activity itself from the recorded intent.
        ShadowActivity.IntentForResult started = shadowOf(settings).getNextStartedActivityForResult();
        assertEquals(2, started.requestCode);
        XboxLiveLogoutActivity out = Robolectric.buildActivity(XboxLiveLogoutActivity.class, started.intent).setup().get();
        WebView web = out.findViewById(R.id.loginView);
        WebViewClient client = shadowOf(web).getWebViewClient();
        String page = shadowOf(web).getLastLoadedUrl();
        assertNotNull(page);
        // The sign-out page redirects once: only the page after the redirect finishes the job.
        client.onPageStarted(web, page, null);
        // Returning true keeps the web view from following the redirect by itself, so the test
        // feeds the next page through onPageStarted and onPageFinished by hand.
        assertTrue(client.shouldOverrideUrlLoading(web, page + "?next"));
        client.onPageFinished(web, page);
        // After the first page finishes the gamertag is still stored, which shows that the first
        // page alone signs nothing out.
        assertEquals("Me", PreferenceStore.getString(app, "systemPrimaryGamertag", ""));
        client.onPageStarted(web, page + "?next", null);
        client.onPageFinished(web, page + "?next");

        // The defaults x and 1 differ from the expected values, so each assert passes only if an
        // empty string or 0 was actually written, not if the key is simply absent.
        assertEquals("", PreferenceStore.getString(app, "systemPrimaryGamertag", "x"));
        assertEquals("", PreferenceStore.getString(app, "systemXboxLiveLoggedInGamertag", "x"));
        assertEquals(0, PreferenceStore.getLong(app, "systemXboxLiveLoggedIn", 1));
        assertTrue(PreferenceStore.getBoolean(app, "systemXboxLiveCookieRefreshRequired", false));
        assertTrue(broadcast("com.fentavik.xboxlivefriends.WIDGET_UPDATE"));
        assertTrue(broadcast("com.fentavik.xboxlivefriends.REFRESH"));
        // Idling the main looper over one second of simulated time runs any delayed step that
        // finishing the logout activity waits on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(out.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(out).getResultCode());

        // Passing the logout result back with RESULT_OK makes the account screen close as well.
        shadowOf(settings).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(out).getResultIntent());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void settingAGamertagEmptiesTheStoreAndWaitsForTheRefreshButAnEmptyOneChangesNothing() throws Exception {
        // A friend and a game are stored first, so the test can see a new gamertag wipe both.
        addFriend("Bob", true, "Halo", null, null);
        Game game = new Game();
        game.setTitleId("100");
        game.setName("Halo");
        store.insertGame(game);
        XboxLiveSettingsActivity settings = Robolectric.setupActivity(XboxLiveSettingsActivity.class);
        EditText gamertag = settings.findViewById(R.id.gamertag);
        View change = settings.findViewById(R.id.changeGamertagButton);
        assertEquals("Change", text(settings.getWindow().getDecorView(), R.id.changeGamertagButton));
        assertEquals("Me", gamertag.getText().toString());

        // Input of spaces only counts as empty: the gamertag stays Me, the friend stays and no
        // refresh starts.
        gamertag.setText("  ");
        change.performClick();
        assertEquals("Me", PreferenceStore.getString(app, "systemPrimaryGamertag", ""));
        assertEquals(1, store.getGamertags().size());
        assertFalse(FriendsListTest.refreshRunning());

        gamertag.setText(" New Tag ");
        change.performClick();
        // Spaces around the new tag are trimmed before it is saved; the stored xuid is reset to
        // empty, friends and games are deleted, and one refresh tagged REFRESH_TAG is queued while
        // a progress bar shows.
        assertEquals("New Tag", PreferenceStore.getString(app, "systemPrimaryGamertag", ""));
        assertEquals("", PreferenceStore.getString(app, "systemPrimaryXuid", "x"));
        assertEquals(0, store.getGamertags().size());
        assertNull(store.getGameByTitleId("100"));
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("REFRESH_TAG").get().size());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.refreshProgress).getVisibility());

        // The refresh ends on its hidden endpoint's error path with no friends stored.
        networkUp();
        // waitFor idles the main looper every 25 ms for up to 400 rounds, about ten seconds, while
        // the work runs on its own thread.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("There was a problem retrieving your friends, please check your gamertag is correct and try again.", ShadowToast.getTextOfLatestToast());
        // When the refresh ends, the button label changes from Change to Set.
        assertEquals("Set", text(settings.getWindow().getDecorView(), R.id.changeGamertagButton));
    }

    @Test
    public void widgetFriendsAreTickedUpToThreeOnLiteAndTheScreenShowsSyncStatusAndNextRefresh() {
        // Four online friends are stored, each unticked with flag N.
        for (String tag : new String[] {"Ann", "Bob", "Cid", "Dee"}) {
            Friend f = addFriend(tag, true, "Halo", null, null);
            f.setSelectedFlag("N");
            store.updateGamertagSettings(f);
        }
        PreferenceStore.putString(app, "systemXboxLiveStatusError", "Successfully logged into Xbox Live");
        // The status text and a next refresh one hour ahead are stored before the screen opens, so
        // it shows both.
        long next = System.currentTimeMillis() + 3600000L;
        PreferenceStore.putLong(app, "refreshNext", next);
        XboxLiveSettingsActivity settings = Robolectric.setupActivity(XboxLiveSettingsActivity.class);
        View screen = settings.getWindow().getDecorView();
        assertEquals("Successfully logged into Xbox Live", text(screen, R.id.lastSyncStatus));
        // The expected line joins the device's date format and time format of the same instant
        // with a space.
        assertEquals("Auto refesh scheduled for " + DateFormat.getDateFormat(app).format(next) + " "
                + DateFormat.getTimeFormat(app).format(next), text(screen, R.id.nextRefreshTime));

        ListView list = settings.findViewById(R.id.gamertagSelectList);
        // Clicking all four rows ticks the first three. The fourth is refused with the
        // lite-version toast, stays unchecked and keeps flag N, so this build allows at most
        // three.
        for (int i = 0; i < 4; i++) {
            list.performItemClick(null, i, i);
        }
        assertEquals(app.getString(R.string.lite_version_text), ShadowToast.getTextOfLatestToast());
        assertFalse(list.isItemChecked(3));
        assertEquals("Y", store.getGamertagByName("Cid").getSelectedFlag());
        assertEquals("N", store.getGamertagByName("Dee").getSelectedFlag());
        // Clicking a ticked row again unticks it and writes N back to the store.
        list.performItemClick(null, 0, 0);
        assertEquals("N", store.getGamertagByName("Ann").getSelectedFlag());
    }

    @Test
    public void appSettingsShowEveryPreferenceReadAndANewIntervalReschedulesTheAlarm() throws Exception {
        // An alarm is scheduled first, so after the interval changes the test can check that only
        // one refresh alarm is left.
        XboxUtils.scheduleRefreshAlarm(app);
        ActivityController<SetPreferenceActivity> controller = Robolectric.buildActivity(SetPreferenceActivity.class).setup();
        // The preference fragment sits in the activity's content frame.
        PreferenceFragment fragment = (PreferenceFragment) controller.get().getFragmentManager().findFragmentById(android.R.id.content);
        // Every key the code reads but the stored app version and the sound an old database upgrade copies.
        for (Field key : R.string.class.getFields()) {
            // Each R.string field is read by reflection; getInt(null) gives the resource id
            // because the fields are static. The field name serves as the assert message, so a
            // missing preference is named in the failure.
            if (key.getName().startsWith("pref_") && !key.getName().matches("pref_(app_version|notification_sound)")) {
                assertNotNull(key.getName(), fragment.findPreference(app.getString(key.getInt(null))));
            }
        }
        // The peak start and end times use the custom TimePreference, not a plain preference.
        assertTrue(fragment.findPreference(app.getString(R.string.pref_refresh_peak_start_time)) instanceof TimePreference);
        assertTrue(fragment.findPreference(app.getString(R.string.pref_refresh_peak_end_time)) instanceof TimePreference);
        ListPreferenceMultiSelect days = (ListPreferenceMultiSelect) fragment.findPreference(app.getString(R.string.pref_refresh_peak_days));
        // A day ticked in a cancelled dialog is not saved when the dialog is opened again and OKed.
        ReflectionHelpers.callInstanceMethod(days, "onClick");
        ((AlertDialog) days.getDialog()).getListView().performItemClick(null, 0, 0);
        days.getDialog().cancel();
        // Idling lets the cancel's callbacks run before the dialog is opened again.
        shadowOf(Looper.getMainLooper()).idle();
        // onClick is protected in DialogPreference, so it is called by reflection to open the
        // dialog as a tap would.
        ReflectionHelpers.callInstanceMethod(days, "onClick");
        ((AlertDialog) days.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // OK with nothing ticked stores the empty string, so the day ticked before the cancel was
        // dropped.
        assertEquals("", days.getValue());

        ((ListPreference) fragment.findPreference(app.getString(R.string.pref_refresh_mins))).setValue("15");
        // The interval has just been set to 15 minutes, or 900000 ms. This timestamp is the lower
        // bound of the window in which the new alarm must fire.
        long before = System.currentTimeMillis();
        // The test checks for the rescheduled alarm only after the activity is paused and stopped.
        controller.pause().stop();

        // One refresh alarm (WorkManager keeps one of its own), now at the new interval.
        List<Long> refreshAlarms = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            // Alarms are told apart by the receiver class that their pending intent targets, which
            // keeps WorkManager's own alarm out of the count.
            if (AlarmBroadcastReceiver.class.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                refreshAlarms.add(alarm.getTriggerAtMs());
            }
        }
        assertEquals(1, refreshAlarms.size());
        long at = refreshAlarms.get(0);
        // For example, if before is T, the trigger must lie between T plus 900000 and now plus
        // 900000, so it was set from the clock during the stop, 15 minutes ahead.
        assertTrue(at >= before + 900000L && at <= System.currentTimeMillis() + 900000L);
    }
}
