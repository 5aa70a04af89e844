/*
 * Drives FriendsListActivity under Robolectric against data written through FriendsDataStore and
 * PreferenceStore, then reads back rendered views, started intents, queued work and dialogs. Each
 * test starts in freshProcess, which puts a new application and a store bound to it into the
 * static fields that every helper reads, so no helper may run before it. addFour builds the common
 * case of four friends, three online across two titles. Tests then start the activity and act on
 * it, and use broadcastRefresh or waitFor to let the main looper or background work catch up
 * before they assert.
 */
package com.fentavik.xboxlivefriends;

import static com.fentavik.xboxlivefriends.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkManager;

import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.activity.GamertagDetailActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveAPILoginActivity;
import com.fentavik.xboxlivefriends.activity.XboxLiveSettingsActivity;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.fentavik.xboxlivefriends.settings.SetPreferenceActivity;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;

import javax.imageio.ImageIO;

import app.data.Friend;
import app.data.Presence;
import app.data.FriendsDataStore;
import app.data.WidgetInfo;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/**
 * Robolectric simulates activity lifecycles, views and the main looper on the JVM, so the real
 * activity classes run without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class FriendsListTest {

    /**
     * Static so the static helpers can reach them; both are replaced before every test, so a
     * reference kept from an earlier test would point at an earlier application.
     */
    static Application app;
    static FriendsDataStore store;

    @Before
    public void freshProcess() {
        // The store is fetched only after newProcess, so getInstance is given this test's
        // application and not the previous one.
        app = newProcess();
        installWorkManager();
        // Both network permissions are granted on the shadow application before any activity is
        // started.
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        store = FriendsDataStore.getInstance(app);
    }

    /** Set up as a finished first refresh leaves it. */
    static void primary() {
        // These two keys mark the primary gamertag; the sign-in test skips primary, and there the
        // list asks for login.
        PreferenceStore.putString(app, "systemPrimaryGamertag", "Me");
        PreferenceStore.putString(app, "systemPrimaryXuid", "x0");
    }

    /** A friend stored as ControlThread stores one: profile, settings, then presence. */
    static Friend addFriend(String tag, boolean online, String game, String titleId, String picUrl) {
        // The xuid is "x" plus the tag, so "Bob" becomes "xBob"; the Presence row below reads it
        // back through getXuid.
        Friend f = store.createGamertag("x" + tag);
        f.setGamertag(tag);
        f.setRealName("Real " + tag);
        // The gamerscore is "1", then the tag length, then "00": "Fav" has length 3, giving
        // "1300", which the first test reads from row 0.
        f.setGamerscore("1" + tag.length() + "00");
        f.setOnline(online ? "Y" : "N");
        f.setStatus(online ? "Playing " + game : "Last seen 2h ago");
        f.setShortStatus(game);
        // An online row appends this to the status, so "Playing Halo" with "Ranked" shows as
        // "Playing Halo - Ranked".
        f.setSecondaryInfo(online ? "Ranked" : "");
        // Offline friends get timestamp 0; online friends get a fixed instant, so the row's
        // timestamp text is not empty.
        f.setStatusTimestamp(online ? 1700000000000L : 0);
        f.setGamerpicUrl(picUrl);
        // updateGamertag saves the profile fields; the selected and favourite flags set after it
        // are saved separately through updateGamertagSettings.
        store.updateGamertag(f);
        f.setSelectedFlag("Y");
        // Only tags starting with "F" are favourites, so in addFour only Fav shows the favourite
        // star.
        f.setFavouriteFlag(tag.startsWith("F") ? "Y" : "N");
        store.updateGamertagSettings(f);
        // Offline friends pass a null titleId, so they get no title, no presence row and no
        // current game, and count toward no title.
        if (titleId != null) {
            WidgetInfo title = new WidgetInfo();
            title.setTitleId(titleId);
            title.setTitle(game);
            title.setImageUrl("GAME");
            store.savePresenceTitle(title);
            store.savePresence(new Presence(titleId, f.getXuid(), tag));
            f.setCurrentGame(titleId);
            store.updateExophaseId(f);
        }
        return f;
    }

    /**
     * Fav and Bob share title 100 and Cid has title 200, so the totals read 4 friends and 3
     * online, and the titles rank as "2 - Halo" then "1 - Forza". Only Fav gets the picture URL.
     */
    private static void addFour(String picUrl) {
        primary();
        addFriend("Fav", true, "Halo", "100", picUrl);
        addFriend("Bob", true, "Halo", "100", null);
        addFriend("Cid", true, "Forza", "200", null);
        addFriend("Dee", false, "", null, null);
    }

    static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    static String text(Activity a, int id) {
        return text(a.getWindow().getDecorView(), id);
    }

    /**
     * waitFor polls this to learn when a queued refresh has ended.
     */
    static boolean refreshRunning() {
        return XboxUtils.hasRunningRefresh(app, false);
    }

    private static ListView list(Activity a) {
        return a.findViewById(R.id.friendsList);
    }

    /**
     * Builds a fresh row from the adapter with no convert view, so it reflects the adapter's data
     * even when the ListView has not laid that row out.
     */
    private static View row(Activity a, int position) {
        return list(a).getAdapter().getView(position, null, list(a));
    }

    /**
     * Sends the REFRESH action restricted to the app's own package, then idles the main looper so
     * the receiver has rebuilt the list before the caller asserts.
     */
    private static void broadcastRefresh(Activity a) {
        a.sendBroadcast(new Intent("com.fentavik.xboxlivefriends.REFRESH").setPackage(a.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsTotalsTopStatusesTitlesAndOneRowPerFriend() throws Exception {
        // A 64x64 PNG encoded in memory; the local server returns it for every path.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the OS pick a free port, which getAddress reads back when the URL is built.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
        addFour("http://127.0.0.1:" + server.getAddress().getPort() + "/fav.png");
        FriendsListActivity a = Robolectric.setupActivity(FriendsListActivity.class);

        assertEquals("4 Friends", text(a, R.id.totalFriends));
        assertEquals("3", text(a, R.id.totalOnline));
        assertEquals("2 - Halo", text(a, R.id.popularGame1));
        assertEquals("1 - Forza", text(a, R.id.popularGame2));
        // Only two titles have players, so the third slot stays empty.
        assertEquals("", text(a, R.id.popularGame3));
        ViewGroup titles = a.findViewById(R.id.presenceTitleLayout);
        // One child per title, ordered by player count: Halo with 2, then Forza with 1.
        assertEquals(2, titles.getChildCount());
        assertEquals("2", text(titles.getChildAt(0), R.id.presenceTitleCount));
        assertEquals("1", text(titles.getChildAt(1), R.id.presenceTitleCount));

        assertEquals(4, list(a).getAdapter().getCount());
        View fav = row(a, 0);
        assertEquals("Fav", text(fav, R.id.gamertag));
        assertEquals("(Real Fav)", text(fav, R.id.realName));
        assertEquals("1300", text(fav, R.id.gamerscore));
        assertEquals("Playing Halo - Ranked", text(fav, R.id.onlineStatus));
        assertEquals(View.VISIBLE, fav.findViewById(R.id.favouriteGamertag).getVisibility());
        assertEquals(View.VISIBLE, fav.findViewById(R.id.online).getVisibility());
        assertFalse(text(fav, R.id.timestamp).isEmpty());
        // Row 3 is Dee, the offline friend, so both the favourite star and the online marker are
        // gone.
        View dee = row(a, 3);
        assertEquals("Dee", text(dee, R.id.gamertag));
        assertEquals(View.GONE, dee.findViewById(R.id.favouriteGamertag).getVisibility());
        assertEquals(View.GONE, dee.findViewById(R.id.online).getVisibility());
        // The picture comes from the local server; the row shows it once loaded.
        waitFor(() -> row(a, 0).findViewById(R.id.gamerPic).getVisibility() == View.VISIBLE);
        server.stop(0);

        // The preference change shows only after the REFRESH broadcast rebuilds the list; Fav's
        // real name is then empty.
        PreferenceStore.putBoolean(app, a.getString(R.string.pref_show_real_names), false);
        broadcastRefresh(a);
        assertEquals("", text(row(a, 0), R.id.realName));
    }

    @Test
    public void errorRowShowsStoredTextWhileTheLastCodeIsNotZeroOrOne() {
        addFour(null);
        // With a stored return code of -3 and stored error text, the adapter puts one error row
        // before the four friends: 4 + 1 = 5.
        PreferenceStore.putInt(app, "systemXboxLiveStatusLastReturnCode", -3);
        PreferenceStore.putString(app, "systemXboxLiveStatusError", "Sign-in failed");
        FriendsListActivity a = Robolectric.setupActivity(FriendsListActivity.class);

        assertEquals(5, list(a).getAdapter().getCount());
        assertEquals("Sign-in failed", text(row(a, 0), R.id.errorText));
        assertEquals("Fav", text(row(a, 1), R.id.gamertag));
        // While the error row shows, even online Fav has its online marker hidden.
        assertEquals(View.GONE, row(a, 1).findViewById(R.id.online).getVisibility());

        // Code 1 is one of the two values that drop the error row, so after the broadcast the
        // count falls back to 4.
        PreferenceStore.putInt(app, "systemXboxLiveStatusLastReturnCode", 1);
        broadcastRefresh(a);
        assertEquals(4, list(a).getAdapter().getCount());
    }

    @Test
    public void tappingATitleFiltersTappingItAgainClearsAndTappingAFriendOpensIt() {
        addFour(null);
        FriendsListActivity a = Robolectric.setupActivity(FriendsListActivity.class);
        // Child 0 of the title strip is Halo, the title with the most players.
        View halo = ((ViewGroup) a.findViewById(R.id.presenceTitleLayout)).getChildAt(0);

        halo.performClick();
        // Filtering to Halo leaves Fav and Bob, with Bob at position 1.
        assertEquals(2, list(a).getAdapter().getCount());
        assertEquals("Bob", text(row(a, 1), R.id.gamertag));
        halo.performClick();
        // The second click on the same title clears the filter, and all four rows return.
        assertEquals(4, list(a).getAdapter().getCount());

        // Idling lets the ListView lay out its children; getChildAt only sees attached views,
        // unlike adapter getView.
        shadowOf(Looper.getMainLooper()).idle();
        // With the filter cleared, child 1 is Bob, and the detail screen receives his gamertag.
        list(a).getChildAt(1).findViewById(R.id.friendClickLayout).performClick();
        Intent started = shadowOf(a).getNextStartedActivity();
        assertEquals(GamertagDetailActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Bob", started.getStringExtra(FriendsWidgetProvider.xboxLiveNameExtra));
    }

    /**
     * Counts the showcase views among the content root's children that report isShowing; the tour
     * test expects 1 while the tour runs and 0 once it has closed.
     */
    private static int tours(Activity a) {
        int showing = 0;
        ViewGroup content = a.findViewById(android.R.id.content);
        for (int i = 0; i < content.getChildCount(); i++) {
            if (content.getChildAt(i) instanceof ShowcaseView && ((ShowcaseView) content.getChildAt(i)).isShowing()) {
                showing++;
            }
        }
        return showing;
    }

    @Test
    public void swipeQueuesARefreshWhoseBroadcastRebuildsTheListAndTheTourShowsOnce() throws Exception {
        addFour(null);
        PreferenceStore.putLong(app, "systemXboxLiveLoggedIn", 1L);
        FriendsListActivity a = Robolectric.setupActivity(FriendsListActivity.class);
        SwipeRefreshLayout swipe = a.findViewById(R.id.swipeRefresh);
        // Eve is stored after the activity built its list, so she only appears once the refresh
        // broadcast rebuilds it from the store: 4 becomes 5.
        addFriend("Eve", false, "", null, null);

        a.onRefresh();
        // onRefresh queues exactly one work item tagged REFRESH_TAG and turns the spinner on.
        assertEquals(1, WorkManager.getInstance(app).getWorkInfosByTag("REFRESH_TAG").get().size());
        assertTrue(swipe.isRefreshing());
        networkUp();
        // The refresh ends on its hidden endpoint's error path and broadcasts REFRESH: the list is
        // rebuilt from the store, and the tour starts.
        waitFor(() -> !refreshRunning() && tours(a) == 1);
        assertFalse(swipe.isRefreshing());
        assertEquals("5 Friends", text(a, R.id.totalFriends));
        assertEquals(5, list(a).getAdapter().getCount());

        View next = a.findViewById(com.github.amlcurran.showcaseview.R.id.showcase_button);
        // Four clicks on the tour button step through the tour and close it.
        for (int step = 0; step < 4; step++) {
            next.performClick();
        }
        waitFor(() -> tours(a) == 0);

        // A second refresh ends the same way, but the tour does not start again.
        a.onRefresh();
        networkUp();
        waitFor(() -> !refreshRunning() && !swipe.isRefreshing());
        assertEquals(0, tours(a));
    }

    private static IntentFilter viewFilter(String scheme) {
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        return filter;
    }

    /**
     * Clicks drawer row position and returns what was started: the data URI if there is one,
     * otherwise the component class name, or null when nothing was started.
     */
    private static String next(Activity a, ListView drawer, int position) {
        drawer.performItemClick(null, position, position);
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getData() != null ? i.getDataString() : i.getComponent().getClassName();
    }

    @Test
    public void drawerRowsStartWhatTheirCodeSays() {
        addFour(null);
        FriendsListActivity a = Robolectric.setupActivity(FriendsListActivity.class);
        ListView drawer = a.findViewById(R.id.left_drawer);
        // Row 0 carries the free-version label, and row 6 reports IGNORE_ITEM_VIEW_TYPE, so the
        // ListView never hands it back as a convert view.
        assertEquals(7, drawer.getAdapter().getCount());
        assertTrue(text(drawer.getAdapter().getView(0, null, drawer), R.id.menuText).endsWith("(Free Version)"));
        assertEquals("Remove Ads", text(drawer.getAdapter().getView(5, null, drawer), R.id.menuText));
        // A row scrolled into view may get another row's view back: it shows its own label; the
        // header and footer are never handed back.
        View recycled = drawer.getAdapter().getView(1, null, drawer);
        assertEquals("Remove Ads", text(drawer.getAdapter().getView(5, recycled, drawer), R.id.menuText));
        assertEquals(Adapter.IGNORE_ITEM_VIEW_TYPE, drawer.getAdapter().getItemViewType(6));
        // Only a browser is installed at first; a market app comes later.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, viewFilter("https"));

        // Row 1 starts nothing.
        assertNull(next(a, drawer, 1));
        assertEquals(XboxLiveSettingsActivity.class.getName(), next(a, drawer, 2));
        assertEquals(SetPreferenceActivity.class.getName(), next(a, drawer, 3));
        String store = "https://play.google.com/store/apps/details?id=";
        // With only an https handler installed, row 4 opens the web store page for the lite
        // package.
        assertEquals(store + "com.fentavik.xboxlivefriends.lite", next(a, drawer, 4));
        String removeAds = next(a, drawer, 5);
        // Row 5 also goes to the web store, but for a package other than the lite one.
        assertTrue(removeAds, removeAds.startsWith(store) && !removeAds.endsWith(".lite"));

        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, viewFilter("market"));
        // Once a market handler exists, row 4 switches to the market URI for the same package.
        assertEquals("market://details?id=com.fentavik.xboxlivefriends.lite", next(a, drawer, 4));
    }

    @Test
    public void signInStoresTheTokensReturnsOkAndTheListAsksForLoginWhileNoGamertagIsSet() throws Exception {
        FriendsListActivity a = Robolectric.setupActivity(FriendsListActivity.class);
        DrawerLayout drawerLayout = (DrawerLayout) a.findViewById(R.id.content_frame).getParent();
        // With no gamertag stored, the drawer is locked closed.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawerLayout.getDrawerLockMode(Gravity.START));

        a.findViewById(R.id.loginButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        // The login screen is started for result with request code 1; the test builds that screen
        // from the same intent.
        assertEquals(1, started.requestCode);
        XboxLiveAPILoginActivity login = Robolectric.buildActivity(XboxLiveAPILoginActivity.class, started.intent).setup().get();
        // The authorize URL is hidden: no page, code -3.
        WebView web = login.findViewById(R.id.loginView);
        assertNull(shadowOf(web).getLastLoadedUrl());
        assertEquals(-3, PreferenceStore.getInt(app, "systemXboxLiveStatusLastReturnCode", 0));

        // The code is reset to 0, so the -3 read later can only come from the sign-in task.
        PreferenceStore.putInt(app, "systemXboxLiveStatusLastReturnCode", 0);
        long before = System.currentTimeMillis();
        // Simulates the redirect page finishing with the tokens in the fragment; expires_in is
        // 3600 seconds.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://login.live.com/oauth20_desktop.srf#access_token=A&refresh_token=R&expires_in=3600&");
        // The sign-in task runs off the UI thread, which closes the screen when it ends.
        assertFalse(login.isFinishing());
        waitFor(login::isFinishing);
        assertEquals("A", PreferenceStore.getString(app, "xboxAPIOauthAccessToken", ""));
        assertEquals("R", PreferenceStore.getString(app, "xboxAPIOauthRefreshToken", ""));
        long expires = PreferenceStore.getLong(app, "xboxAPIOauthExpireTime", 0);
        // The bounds run from before+3,000,000 ms to now+3,000,000 ms, which pins the stored
        // expiry to 50 minutes after the callback. That is 600 s short of the 3600 s that
        // expires_in gives.
        assertTrue(expires >= before + 3000000L && expires <= System.currentTimeMillis() + 3000000L);
        // The sign-in task ran and ended on the hidden endpoint's error path.
        assertTrue(PreferenceStore.getLong(app, "systemXboxLiveLoggedIn", 0) > 0);
        assertEquals(-3, PreferenceStore.getInt(app, "systemXboxLiveStatusLastReturnCode", 0));
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());

        // The login result is handed back to the list, which still has no gamertag, so the login
        // prompt dialog appears.
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(login).getResultIntent());
        assertEquals("Please login to Xbox Live using this app", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        XboxLiveAPILoginActivity denied = Robolectric.buildActivity(XboxLiveAPILoginActivity.class, started.intent).setup().get();
        web = denied.findViewById(R.id.loginView);
        // An access_denied redirect finishes the screen at once with RESULT_CANCELED, without
        // waiting on any task.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://login.live.com/oauth20_desktop.srf#error=access_denied&error_description=The+user+has+denied+access+to+the+scope+requested+by+the+client+application");
        assertTrue(denied.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(denied).getResultCode());
    }

    @Test
    public void releaseNotesShowOnceAfterAnUpdate() {
        addFour(null);
        // An older stored app version makes the activity show the release notes when it starts.
        PreferenceStore.putString(app, app.getString(R.string.pref_app_version), "4.2");
        Robolectric.setupActivity(FriendsListActivity.class);
        Dialog notes = ShadowDialog.getLatestDialog();
        assertTrue(notes.isShowing());
        View window = notes.getWindow().getDecorView();
        assertTrue(text(window, R.id.customDialogText).contains("Version 5.01"));
        // The dialog window is wider than half the screen.
        assertTrue(window.getWidth() > app.getResources().getDisplayMetrics().widthPixels / 2);
        assertTrue(window.findViewById(android.R.id.title).isShown());
        assertEquals("Whats New!!!", text(window, android.R.id.title));
        notes.findViewById(R.id.dialogButtonOK).performClick();
        assertFalse(notes.isShowing());

        Robolectric.setupActivity(FriendsListActivity.class);
        // A second start after OK shows no new dialog, so the notes do not return once they have
        // been dismissed.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
