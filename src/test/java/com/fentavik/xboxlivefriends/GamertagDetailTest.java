/*
 * Opens GamertagDetailActivity with the widget extras for gamertag "Tester". The data is one
 * friend and two games, written through FriendsDataStore, plus a local HTTP server that returns
 * the same 37x23 PNG for every path. setUpData fills the static server, base URL, store and
 * friend, which game and the tests read; reset runs around each test and stops the server. The
 * tests cover the header and game grid, the favourite and notify flags, deletion, queued refresh
 * and its progress overlay, the search filter and pause handling. They check views, stored rows,
 * toasts, broadcasts and WorkManager state.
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
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.WorkManagerImpl;

import com.fentavik.xboxlivefriends.activity.AchievementListActivity;
import com.fentavik.xboxlivefriends.activity.GamertagDetailActivity;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.sun.net.httpserver.HttpServer;

import app.data.Friend;
import app.data.FriendsDataStore;
import app.data.GamertagGame;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;
import app.progress.ProgressKeys;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Date;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * GamertagDetailActivity opened as a widget row opens it, on a friend and games stored through
 * FriendsDataStore, with pictures from a local server. The shared data helpers serve
 * AchievementListTest too.
 */
@RunWith(RobolectricTestRunner.class)
public class GamertagDetailTest {
    /**
     * All four are static, so other test classes can reuse the data helpers; setUpData sets them,
     * and game reads store, friend and base.
     */
    static HttpServer server;
    static String base;
    static FriendsDataStore store;
    static Friend friend;

    /** Serves a 37x23 PNG for every path, stores one friend with two games. */
    static void setUpData() throws Exception {
        // reset runs first, so a server left by an earlier caller stops before a new one binds.
        reset();
        Application app = newProcess();
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
        installWorkManager();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // 37 pixels wide, so bitmapWidth can tell a loaded picture apart from any other drawable.
        ImageIO.write(new BufferedImage(37, 23, BufferedImage.TYPE_INT_RGB), "png", png);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", ex -> {
            ex.sendResponseHeaders(200, png.size());
            ex.getResponseBody().write(png.toByteArray());
            ex.close();
        });
        server.start();
        // The base URL ends in a slash, so file names such as "pic.png" are appended directly.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        PreferenceStore.putString(app, "systemPrimaryXuid", "100");
        store = FriendsDataStore.getInstance(app);
        friend = store.createGamertag("200");
        friend.setGamertag("Tester");
        friend.setRealName("Real Person");
        friend.setGamerscore("12345");
        friend.setStatus("Online");
        friend.setSecondaryInfo("Playing Halo");
        friend.setOnline("Y");
        friend.setMotto("Hi there");
        friend.setStatusTimestamp(1700000000000L);
        friend.setGamerpicUrl(base + "pic.png");
        store.updateGamertag(friend);
        // Halo Wars has the higher sort value, 2, and fills the first grid cell in the tests.
        game("1001", "Halo Wars", "250", "1000", "5", 2);
        // Forza has an empty available gamerscore, so its cell shows only the earned "40" with no
        // "/total".
        game("1002", "Forza", "40", "", "3", 1);
    }

    static void reset() {
        newProcess();
        // The server is nulled after stopping, so a second reset in a row skips it.
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    /**
     * The box-art URLs follow the title id, so 1001 gets box1001.png and hi1001.png from the local
     * server; the method returns what saveGamertagGame returns.
     */
    static GamertagGame game(String titleId, String name, String gs, String total, String ach, long sort) {
        GamertagGame g = new GamertagGame();
        g.setGamertagId(friend.getId());
        g.setTitleId(titleId);
        g.setName(name);
        g.setBoxartImageUrl(base + "box" + titleId + ".png");
        g.setBoxartImageUrlHiRes(base + "hi" + titleId + ".png");
        g.setEarnedGamerscore(gs);
        g.setAvailableGamerscore(total);
        g.setEarnedAchievements(ach);
        g.setSortColumn(sort);
        return store.saveGamertagGame(g);
    }

    @Before
    public void setUp() throws Exception {
        setUpData();
    }

    @After
    public void tearDown() {
        reset();
    }

    /**
     * Kept so a test can drive pause and resume after open returns.
     */
    private ActivityController<GamertagDetailActivity> controller;

    private GamertagDetailActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamertagDetailActivity.class);
        intent.putExtra(FriendsWidgetProvider.fromWidgetExtra, true);
        intent.putExtra(FriendsWidgetProvider.xboxLiveNameExtra, "Tester");
        // The screen is opened by gamertag name, not id, and window focus is given after setup.
        controller = Robolectric.buildActivity(GamertagDetailActivity.class, intent).setup().windowFocusChanged(true);
        return controller.get();
    }

    static String text(Object root, int id) {
        // Accepts either an Activity or a View as the search root.
        View v = root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
        return ((TextView) v).getText().toString();
    }

    static int bitmapWidth(View image) {
        Drawable d = ((ImageView) image).getDrawable();
        // Returns -1 for any drawable that is not a bitmap, such as before the picture has loaded.
        return d instanceof BitmapDrawable ? ((BitmapDrawable) d).getBitmap().getWidth() : -1;
    }

    @Test
    @Config(qualifiers = "w480dp-h800dp")
    public void showsHeaderAndGameGrid() throws Exception {
        GamertagDetailActivity a = open();
        assertEquals("Tester", text(a, R.id.gamertag));
        assertEquals("(Real Person)", text(a, R.id.realname));
        assertEquals("12345", text(a, R.id.gamerscore));
        assertEquals("Online - Playing Halo", text(a, R.id.status));
        // The online field shows the same combined text as status, and the offline view is hidden.
        assertEquals("Online - Playing Halo", text(a, R.id.online));
        assertEquals(View.GONE, a.findViewById(R.id.offline).getVisibility());
        assertEquals("\"Hi there\"", text(a, R.id.motto));
        assertEquals(DateFormat.getTimeFormat(a).format(new Date(1700000000000L)), text(a, R.id.lastUpdateTime));
        assertEquals(37, bitmapWidth(a.findViewById(R.id.gamerPic)));

        // (480dp - 12) / 80 = 5 columns: one row, two games, three blank cells.
        ListView list = a.findViewById(R.id.gameList);
        assertEquals(1, list.getAdapter().getCount());
        ViewGroup row = list.getChildAt(0).findViewById(R.id.gameRow);
        assertEquals(5, row.getChildCount());
        View halo = row.getChildAt(0);
        assertEquals("250/1000", text(halo, R.id.gamerscore));
        assertEquals("5", text(halo, R.id.achievements));
        assertEquals("Halo Wars", text(halo, R.id.gameName));
        assertEquals("40", text(row.getChildAt(1), R.id.gamerscore));
        assertEquals(View.INVISIBLE, row.getChildAt(2).findViewById(R.id.gameSimpleLayout).getVisibility());
        // The box art comes from the local server, so its width reaches 37 only after the load
        // finishes.
        waitFor(() -> bitmapWidth(list.getChildAt(0).findViewById(R.id.boxart)) == 37);
        // Once the box art shows, the name label is gone, even though its text was set.
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.gameName).getVisibility());
    }

    @Test
    public void favouriteAndNotifyTogglePersistedFlags() {
        GamertagDetailActivity a = open();
        // Each click flips the stored flag between Y and N; the notify button also shows a toast
        // with the new state.
        a.findViewById(R.id.favouriteButton).performClick();
        assertEquals("Y", store.getGamertagByName("Tester").getFavouriteFlag());
        a.findViewById(R.id.favouriteButton).performClick();
        assertEquals("N", store.getGamertagByName("Tester").getFavouriteFlag());
        a.findViewById(R.id.notifyButton).performClick();
        assertEquals("Y", store.getGamertagByName("Tester").getNotifyFlag());
        assertEquals("Tester online notification turned ON", ShadowToast.getTextOfLatestToast());
        a.findViewById(R.id.notifyButton).performClick();
        assertEquals("N", store.getGamertagByName("Tester").getNotifyFlag());
        assertEquals("Tester online notification turned OFF", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteAsksThenRemovesFriendUpdatesWidgetsAndCloses() {
        GamertagDetailActivity a = open();
        // Broadcasts from opening are cleared, so index 0 later is the one sent by the delete.
        shadowOf(RuntimeEnvironment.getApplication()).clearBroadcastIntents();
        a.findViewById(R.id.deleteButton).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The delete button only asks; the friend stays stored until the positive button is
        // clicked.
        assertNotNull(store.getGamertagByName("Tester"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets anything the positive button posted to the main looper run before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(store.getGamertagByName("Tester"));
        // The friend's games are removed along with the friend.
        assertEquals(0, store.getGamertagGames(friend.getId(), null).size());
        assertTrue(a.isFinishing());
        assertEquals("com.fentavik.xboxlivefriends.WIDGET_UPDATE",
                shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0).getAction());
    }

    /** The gamertag the queued refresh work names (Room refuses the main thread). */
    private static String queuedGamertag(Context context) throws Exception {
        // Takes the first work info for the RefreshXboxAPI unique name; the one-element array
        // carries the value out of the thread's lambda, and join makes it visible before
        // returning.
        WorkInfo work = WorkManager.getInstance(context).getWorkInfosForUniqueWork("RefreshXboxAPI").get().get(0);
        assertTrue(work.getTags().contains("REFRESH_TAG"));
        String[] queued = new String[1];
        Thread read = new Thread(() -> queued[0] = WorkManagerImpl.getInstance(context).getWorkDatabase().workSpecDao()
                .getWorkSpec(work.getId().toString()).input.getString("INTENT_REFRESH_SINGLE_GAMERTAG"));
        read.start();
        read.join();
        return queued[0];
    }

    @Test
    public void swipeRefreshQueuesGamertagAndShowsProgressUntilDone() throws Exception {
        GamertagDetailActivity a = open();
        a.onRefresh();
        assertEquals("Tester", queuedGamertag(a));

        // Progress 1 of 3 under key "friends", then a warning under key "w"; each goes to its own
        // list.
        XboxUtils.broadcastProgress(a, ProgressKeys.ProgressType.PROGRESS_PERCENTAGE, "friends", "Friends", 3, 1, false);
        XboxUtils.broadcastProgress(a, ProgressKeys.ProgressType.WARNING, "w", "Slow", 0, 0, false);
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup progress = a.findViewById(R.id.ProgressListLayout);
        assertEquals("Friends", text(progress.getChildAt(0), R.id.progressViewText));
        assertEquals(1, ((ProgressBar) progress.getChildAt(0).findViewById(R.id.pB1)).getProgress());
        assertEquals("Slow", text(a.findViewById(R.id.WarningListLayout), R.id.progressViewText));
        // The same key at 3 of 3 with the done flag removes its row, leaving the progress list
        // empty.
        XboxUtils.broadcastProgress(a, ProgressKeys.ProgressType.PROGRESS_PERCENTAGE, "friends", "Friends", 3, 3, true);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, progress.getChildCount());

        // The queued work ends: the overlay closes and the spinner stops.
        WorkManager.getInstance(a).cancelUniqueWork("RefreshXboxAPI");
        waitFor(() -> a.findViewById(R.id.ProgressListLayout) == null);
        assertFalse(((SwipeRefreshLayout) a.findViewById(R.id.swipeRefresh)).isRefreshing());
    }

    @Test
    public void refreshButtonQueuesGamertagOnceAndHoldsButtonsUntilDone() throws Exception {
        GamertagDetailActivity a = open();
        a.findViewById(R.id.refreshButton).performClick();
        assertEquals("Tester", queuedGamertag(a));
        // While the refresh is queued, the favourite button stays disabled.
        assertFalse(a.findViewById(R.id.favouriteButton).isEnabled());
        // A second click shows a toast instead of queuing the refresh again.
        a.findViewById(R.id.refreshButton).performClick();
        assertEquals("Please wait until current refresh has completed", ShadowToast.getTextOfLatestToast());
        WorkManager.getInstance(a).cancelUniqueWork("RefreshXboxAPI");
        // Cancelling the work ends the hold, and the buttons are enabled again.
        waitFor(() -> a.findViewById(R.id.favouriteButton).isEnabled());
    }

    @Test
    public void searchFilterNarrowsGridOrShowsEmptyFilterView() {
        GamertagDetailActivity a = open();
        SearchView search = a.findViewById(R.id.editTextFilter);
        // setQuery without submit; the filter applies after the looper is idled.
        search.setQuery("halo", false);
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = a.findViewById(R.id.gameList);
        assertEquals(1, list.getAdapter().getCount());
        ViewGroup row = list.getChildAt(0).findViewById(R.id.gameRow);
        assertEquals("250/1000", text(row.getChildAt(0), R.id.gamerscore));
        // The second cell of the filtered row is a filler with an empty tag, not a game.
        assertEquals("", row.getChildAt(1).getTag());
        assertEquals(View.GONE, a.findViewById(R.id.emptyFilter).getVisibility());
        search.setQuery("zzz", false);
        shadowOf(Looper.getMainLooper()).idle();
        // With no match, the adapter has zero rows and the empty-filter view shows.
        assertEquals(0, list.getAdapter().getCount());
        assertEquals(View.VISIBLE, a.findViewById(R.id.emptyFilter).getVisibility());
    }

    @Test
    public void tappingGameOpensAchievementsAndOnlyThatPauseKeepsScreen() {
        GamertagDetailActivity a = open();
        ListView list = a.findViewById(R.id.gameList);
        ((ViewGroup) list.getChildAt(0).findViewById(R.id.gameRow)).getChildAt(1).performClick();
        Intent started = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(AchievementListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(friend.getId(), started.getIntExtra("GAMERTAG_ID", -1));
        assertEquals(store.getGameByTitleId("1002").getId(), started.getIntExtra("GAME_ID", -1));
        // The first pause follows the achievement launch, and the screen stays open.
        controller.pause();
        assertFalse(a.isFinishing());
        // A later resume and pause, with no launch in between, finishes the screen.
        controller.resume().pause();
        assertTrue(a.isFinishing());
    }
}
