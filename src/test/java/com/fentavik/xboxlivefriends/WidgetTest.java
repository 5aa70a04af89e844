/*
 * Exercises the friends widget and the game widget end to end under Robolectric. Each test seeds
 * the store, binds a widget id to a provider through the shadow AppWidgetManager and calls
 * onUpdate. It then lays out the views the manager holds, reads their texts, visibility and
 * pictures, and taps them to check the intents they send. Pictures come from a local HttpServer
 * that serves the same black 96 by 96 PNG for every path and counts hits per path. Under /missing/
 * it answers 404, and under /art/ it waits on a latch so a test can hold box art back until after
 * the first draw.
 */
package com.fentavik.xboxlivefriends;

import static com.fentavik.xboxlivefriends.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import androidx.work.WorkManager;

import com.fentavik.xboxlivefriends.activity.AchievementListActivity;
import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.activity.GamertagDetailActivity;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;
import com.fentavik.xboxlivefriends.providers.GameWidgetProvider;
import com.fentavik.xboxlivefriends.providers.WidgetImageProvider;
import com.fentavik.xboxlivefriends.receivers.RefreshBroadcastReceiver;
import com.fentavik.xboxlivefriends.services.UpdateFriendsWidgetService;
import com.sun.net.httpserver.HttpServer;

import app.data.Friend;
import app.data.Presence;
import app.data.FriendsDataStore;
import app.data.GamertagGame;
import app.data.WidgetInfo;
import app.imageloader.BitmapLoader;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The two home-screen widgets as a launcher runs them: a widget id bound to the provider, its
 * update, the views applied in an AppWidgetHostView, redraws on the app's WIDGET_UPDATE broadcast;
 * pictures come from a local server. Needs --add-opens=java.base/java.io=ALL-UNNAMED on Java 17:
 * Robolectric closes file descriptors by reflection when pictures are decoded.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetTest {

    /**
     * This is the authority under which setUp installs WidgetImageProvider; the path test builds a
     * content URI from it.
     */
    private static final String IMAGES = "com.fentavik.xboxlivefriends.lite.widgetimageprovider";

    /**
     * Request counts per URL path are written from the server's threads, so the map is concurrent.
     * merge starts a path at 1 and adds 1 for each later hit.
     */
    private final Map<String, Integer> hits = new ConcurrentHashMap<>();
    /**
     * The latch starts at count 0, so await returns at once. Tests that hold box art back swap in
     * a latch of count 1 before drawing.
     */
    private CountDownLatch boxArt = new CountDownLatch(0);
    private Application ctx;
    private FriendsDataStore store;
    private HttpServer server;

    /**
     * The store, its database helper and WorkManager are process singletons that would outlive
     * Robolectric's per-test application: each test starts and leaves them unset, as a new process.
     */
    @Before
    public void setUp() throws Exception {
        newProcess();
        installWorkManager();
        Robolectric.setupContentProvider(WidgetImageProvider.class, IMAGES);
        ctx = RuntimeEnvironment.getApplication();
        store = FriendsDataStore.getInstance(ctx);
        // Alpha and xAlpha match what addFriend("Alpha", ...) stores, so that friend is also the
        // primary account.
        PreferenceStore.putString(ctx, "systemPrimaryGamertag", "Alpha");
        PreferenceStore.putString(ctx, "systemPrimaryXuid", "xAlpha");

        // The image is encoded once, and its bytes answer every request; a new TYPE_INT_RGB image
        // is all black.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB), "png", png);
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.merge(exchange.getRequestURI().getPath(), 1, Integer::sum);
            if (exchange.getRequestURI().getPath().startsWith("/art/")) {
                // Only box art requests block here. An interrupt is ignored, so the response is
                // still sent.
                try {
                    boxArt.await();
                } catch (InterruptedException e) {
                }
            }
            // A 404 still carries the PNG body, so only the status code marks a picture as
            // missing.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().startsWith("/missing/") ? 404 : 200, png.size());
            exchange.getResponseBody().write(png.toByteArray());
            exchange.close();
        });
        server.start();
    }

    @After
    public void tearDown() {
        // stop(0) closes the server without waiting for open exchanges. The singletons are then
        // cleared again, so no later test finds this test's store or WorkManager.
        server.stop(0);
        newProcess();
    }

    @Test
    public void friendsWidgetShowsCountsTopStatusesAndTheSelectedFriends() {
        // Omega is not selected (flag N) and Delta is offline. The totals count only the four
        // selected friends; three of them are online (Alpha, Beta and Gamma). Halo is counted for
        // Alpha and Beta only, giving Halo - 2 ahead of Forza - 1, so Omega's Halo is left out.
        addFriend("Alpha", "Y", "Halo", "Y");
        addFriend("Beta", "Y", "Halo", "Y");
        addFriend("Gamma", "Y", "Forza", "Y");
        addFriend("Delta", "N", "", "Y");
        addFriend("Omega", "Y", "Halo", "N");

        View widget = draw(new FriendsWidgetProvider(), 1, 0);

        assertEquals("4 Friends", text(widget, R.id.totalFriends));
        assertEquals("3", text(widget, R.id.totalOnline));
        assertEquals("Halo - 2", text(widget, R.id.popularGame1));
        assertEquals("Forza - 1", text(widget, R.id.popularGame2));
        assertEquals("", text(widget, R.id.popularGame3));
        // Only selected friends get rows, so Omega has none.
        assertEquals(List.of("Alpha", "Beta", "Gamma", "Delta"), rowNames(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.list_empty).getVisibility());

        // Before API 31 the launcher asks the service for the same rows.
        RemoteViewsService.RemoteViewsFactory factory = Robolectric.setupService(UpdateFriendsWidgetService.class)
                .onGetViewFactory(new Intent());
        // getViewAt(3) is the fourth row, Delta, the same as in the widget's list.
        assertEquals(4, factory.getCount());
        assertEquals("Delta", text(factory.getViewAt(3).apply(ctx, new FrameLayout(ctx)), android.R.id.text1));
    }

    @Test
    public void friendsWidgetShowsItsEmptyViewUntilAWidgetUpdateRedrawsIt() {
        View widget = draw(new FriendsWidgetProvider(), 1, 0);
        assertEquals("0 Friends", text(widget, R.id.totalFriends));
        // With no friends the list's empty view shows.
        assertEquals(View.VISIBLE, widget.findViewById(R.id.list_empty).getVisibility());

        addFriend("Alpha", "N", "", "Y");
        // The update redraws widget 1 without another onUpdate, and view(1) reads the new views.
        XboxUtils.updateFriendsWidgets(ctx, null, null);

        widget = view(1);
        assertEquals("1 Friends", text(widget, R.id.totalFriends));
        assertEquals(List.of("Alpha"), rowNames(widget));
        assertEquals(View.GONE, widget.findViewById(R.id.list_empty).getVisibility());
    }

    @Test
    public void popularGamesRowLeadsTheListWhileItsSettingIsOn() {
        addFriend("Alpha", "Y", "Halo", "Y");
        WidgetInfo title = new WidgetInfo();
        title.setTitleId("1234");
        title.setTitle("Halo");
        // The URL passed to setType is the popular game's picture, which row 0 then shows.
        title.setType(url("/halo.png"));
        store.savePresenceTitle(title);
        store.savePresence(new Presence("1234", "xAlpha", "Alpha"));

        View widget = draw(new FriendsWidgetProvider(), 1, 0);
        // One presence for Alpha on title 1234 gives the popular row a count of 1. That row takes
        // position 0 and moves Alpha down to row 1.
        assertEquals("1", text(row(widget, 0), R.id.presenceTitleCount1));
        assertNotNull(((ImageView) row(widget, 0).findViewById(R.id.popularPic1)).getDrawable());
        assertEquals("Alpha", text(row(widget, 1), android.R.id.text1));

        // With the setting off, a redraw leaves only the friend rows.
        PreferenceStore.putBoolean(ctx, ctx.getString(R.string.pref_widget_show_popular_games), false);
        XboxUtils.updateFriendsWidgets(ctx, null, null);
        assertEquals(List.of("Alpha"), rowNames(view(1)));
    }

    @Test
    public void friendsWidgetTapsRefreshAndOpenTheAppOrTheTappedFriend() throws Exception {
        addFriend("Alpha", "Y", "Halo", "Y");
        addFriend("Beta", "N", "", "Y");
        View widget = draw(new FriendsWidgetProvider(), 1, 0);

        widget.findViewById(R.id.buttonSettings).performClick();
        // Idling delivers the tap's broadcast before the unique work is looked up.
        idle();
        // RefreshBroadcastReceiver got the tap and queued a manual refresh.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("RefreshXboxAPI").get().size());

        widget.findViewById(R.id.xboxlogo).performClick();
        // The logo opens the friends list.
        assertEquals(FriendsListActivity.class.getName(), nextActivity().getComponent().getClassName());

        // A tap on a whole row reaches the list as an item click.
        ListView list = widget.findViewById(R.id.widgetList);
        // Row 1 is Beta, who was stored after Alpha. The started intent names the tapped friend's
        // gamertag.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = nextActivity();
        assertEquals(GamertagDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("Beta", detail.getStringExtra(FriendsWidgetProvider.xboxLiveNameExtra));
    }

    @Test
    public void gameWidgetShowsThePrimaryGamertagAndABoxArtGridByWidth() throws Exception {
        Friend alpha = addFriend("Alpha", "Y", "Halo", "Y");
        List<GamertagGame> games = new ArrayList<>();
        for (String name : new String[] {"Halo", "Forza", "Gears"}) {
            // The sort values are 10, 9 and 8 as the list grows, so Halo comes first, Forza second
            // and Gears third.
            games.add(addGame(alpha, name, "/art/" + name + ".png", 10 - games.size()));
        }

        // 160dp holds two 80dp columns; the box art is held back until the widget is drawn.
        boxArt = new CountDownLatch(1);
        // A minimum width of 160 dp at 80 dp per column gives two columns. Three games then fill
        // two rows: Halo and Forza, then Gears alone.
        View widget = draw(new GameWidgetProvider(), 2, 160);
        assertEquals("Alpha", text(widget, R.id.gamertag));
        // 1234 is the gamerscore addFriend stores for every friend.
        assertEquals("1234", text(widget, R.id.gamertagscore));
        assertNotNull(((ImageView) widget.findViewById(R.id.gamertagPic)).getDrawable());
        // Before its art arrives, a game shows its name in place of the picture.
        assertEquals(View.VISIBLE, row(widget, 0).findViewById(R.id.gameName1).getVisibility());

        // The box art loads in the background; the widget redraws once all of it is cached.
        boxArt.countDown();
        widget = boxArtShown(widget, 0);
        ListView grid = widget.findViewById(R.id.widgetGameList);
        assertEquals(2, grid.getChildCount());
        assertEquals("Forza", text(grid.getChildAt(0), R.id.gameName2));
        assertEquals("10/100", text(grid.getChildAt(1), R.id.gamerscore1));
        assertNotNull(((ImageView) grid.getChildAt(0).findViewById(R.id.boxart2)).getDrawable());
        // Once the art is loaded, the game's name is hidden.
        assertEquals(View.GONE, grid.getChildAt(0).findViewById(R.id.gameName2).getVisibility());
        // Only one request for Forza's art reached the server.
        assertEquals(1, (int) hits.get("/art/Forza.png"));

        grid.getChildAt(0).findViewById(R.id.boxart2).performClick();
        Intent achievements = nextActivity();
        assertEquals(AchievementListActivity.class.getName(), achievements.getComponent().getClassName());
        assertEquals(alpha.getId(), achievements.getIntExtra("GAMERTAG_ID", 0));
        // The intent carries the store ids of the friend and of the tapped game, Forza, which is
        // games.get(1).
        assertEquals(games.get(1).getId(), achievements.getIntExtra("GAME_ID", 0));

        widget.findViewById(R.id.gamertagPic).performClick();
        assertEquals("Alpha", nextActivity().getStringExtra(FriendsWidgetProvider.xboxLiveNameExtra));
        widget.findViewById(R.id.buttonSettings).performClick();
        List<Intent> sent = shadowOf(ctx).getBroadcastIntents();
        // On this widget the refresh tap is a broadcast addressed to RefreshBroadcastReceiver, and
        // it is the latest intent sent.
        assertEquals(RefreshBroadcastReceiver.class.getName(), sent.get(sent.size() - 1).getComponent().getClassName());
    }

    @Test
    public void gameWidgetPagesFollowItsErrorRowAndItRedrawsOnceWhenABoxArtIsMissing() throws Exception {
        Friend alpha = addFriend("Alpha", "Y", "Halo", "Y");
        addGame(alpha, "Halo", "/art/Halo.png", 10);
        addGame(alpha, "Forza", "/art/Forza.png", 9);
        addGame(alpha, "Gears", "/missing/Gears.png", 8);
        // The stored return code and error text make the grid start with an error row, so game
        // rows begin at index 1.
        PreferenceStore.putInt(ctx, "systemXboxLiveStatusLastReturnCode", -8);
        PreferenceStore.putString(ctx, "systemXboxLiveStatusError", "No valid data connection");

        // The box art is held back until the widget is drawn; Gears' is not found.
        boxArt = new CountDownLatch(1);
        View widget = draw(new GameWidgetProvider(), 2, 160);
        boxArt.countDown();
        // The wait is on row 1, the first game row, because row 0 holds the error.
        widget = boxArtShown(widget, 1);
        ListView grid = widget.findViewById(R.id.widgetGameList);
        // There are three rows: the error, then Halo with Forza, then Gears alone.
        assertEquals(3, grid.getChildCount());
        assertEquals("No valid data connection", text(grid.getChildAt(0), R.id.errorText));
        assertEquals("Halo", text(grid.getChildAt(1), R.id.gameName1));
        assertEquals(View.GONE, grid.getChildAt(1).findViewById(R.id.gameName1).getVisibility());
        assertEquals("Gears", text(grid.getChildAt(2), R.id.gameName1));
        // Gears' art got a 404, so its name stays visible.
        assertEquals(View.VISIBLE, grid.getChildAt(2).findViewById(R.id.gameName1).getVisibility());
        // The redraw tries Gears' box art once more, and that failure redraws nothing.
        waitFor(() -> hits.get("/missing/Gears.png") == 2);
        // The pause gives any further redraw time to make a third request. A count of 2 afterwards
        // shows none was made.
        Thread.sleep(100);
        view(2);
        assertEquals(2, (int) hits.get("/missing/Gears.png"));
    }

    @Test
    public void widgetPicturesAreFetchedOnceAndServedOnlyFromTheirFolder() throws Exception {
        addFriend("Alpha", "N", "", "Y");
        draw(new FriendsWidgetProvider(), 1, 0);
        // The second update redraws the widget after the picture download. Only one request
        // reaches the server across both draws.
        XboxUtils.updateFriendsWidgets(ctx, null, null);

        assertNotNull(((ImageView) row(view(1), 0).findViewById(R.id.gamerPic)).getDrawable());
        assertEquals(1, (int) hits.get("/Alpha.png"));
        // The row reads the 48dp copy back under the name it was cached under.
        Uri uri = BitmapLoader.getImageUri(ctx, url("/Alpha.png") + 48 + 48);
        try (InputStream in = ctx.getContentResolver().openInputStream(uri)) {
            // The served picture is 96 px wide, so a width of 48 shows that the scaled copy was
            // stored.
            assertEquals(48, BitmapFactory.decodeStream(in).getWidth());
        }

        // The URI path ..%2Fsecret would point one level up at this file. The provider has to
        // refuse it with FileNotFoundException; reaching fail() means the file was served.
        new File(ctx.getExternalCacheDir(), "secret").createNewFile();
        try {
            ctx.getContentResolver().openInputStream(Uri.parse("content://" + IMAGES + "/..%2Fsecret")).close();
            fail();
        } catch (FileNotFoundException expected) {
        }
    }

    @Test
    public void onlineCountNotificationFollowsItsSettings() {
        addFriend("Alpha", "Y", "Halo", "Y");
        addFriend("Beta", "Y", "Forza", "Y");
        addFriend("Delta", "N", "", "Y");
        NotificationManager notifications = ctx.getSystemService(NotificationManager.class);
        // The setting is turned on before the first draw, which then posts the notification under
        // id 1.
        PreferenceStore.putBoolean(ctx, ctx.getString(R.string.pref_persistent_online_count_notification), true);

        draw(new FriendsWidgetProvider(), 1, 0);
        Notification inbox = shadowOf(notifications).getNotification(1);
        assertEquals(R.drawable.onlinenotification2, inbox.getSmallIcon().getResId());
        // The first inbox line lists only online friends, so offline Delta is left out.
        assertEquals("Alpha, Beta", inbox.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)[0].toString());
        // The large icon is a grid of the online friends' pictures (the served ones are black).
        Bitmap grid = ((BitmapDrawable) inbox.getLargeIcon().loadDrawable(ctx)).getBitmap();
        assertEquals(Color.BLACK, grid.getPixel(0, 0));

        // With the custom setting on, the big view shows online friends in numbered slots: slot 2
        // is Beta, and slot 3 is empty because only two friends are online.
        PreferenceStore.putBoolean(ctx, ctx.getString(R.string.pref_persistent_online_count_custom_notification), true);
        XboxUtils.updateFriendsWidgets(ctx, null, null);
        // Idling lets posted main-thread work finish before the notification is read.
        idle();
        Notification custom = shadowOf(notifications).getNotification(1);
        View content = custom.bigContentView.apply(ctx, new FrameLayout(ctx));
        assertEquals("Beta", text(content, R.id.gamertag2));
        assertNotNull(((ImageView) content.findViewById(R.id.gamerpic2)).getDrawable());
        assertEquals("", text(content, R.id.gamertag3));

        PreferenceStore.putBoolean(ctx, ctx.getString(R.string.pref_persistent_online_count_notification), false);
        XboxUtils.updateFriendsWidgets(ctx, null, null);
        idle();
        // Turning the main setting off removes notification 1.
        assertNull(shadowOf(notifications).getNotification(1));
    }

    /** Stores a friend the way a refresh does: a row for the xuid, its profile, then its settings. */
    private Friend addFriend(String name, String online, String shortStatus, String selected) {
        Friend friend = new Friend();
        // The xuid is x plus the name, so Alpha gets xAlpha, the primary xuid set in setUp.
        friend.setXuid("x" + name);
        friend.setGamertag(name);
        friend.setOnline(online);
        friend.setShortStatus(shortStatus);
        // An online friend's status becomes Playing plus the short status, for example Playing
        // Halo; an offline friend's is Offline.
        friend.setStatus("Y".equals(online) ? "Playing " + shortStatus : "Offline");
        friend.setGamerscore("1234");
        friend.setGamerpicUrl(url("/" + name + ".png"));
        friend.setSelectedFlag(selected);
        // The id of the newly created row is copied onto the friend before the two updates.
        friend.setId(store.createGamertag(friend.getXuid()).getId());
        store.updateGamertag(friend);
        store.updateGamertagSettings(friend);
        return friend;
    }

    /** Stores one of the friend's games, its box art served at boxArtPath, sorted by sort (highest first). */
    private GamertagGame addGame(Friend friend, String name, String boxArtPath, int sort) {
        GamertagGame game = new GamertagGame();
        // The title id is the game's name.
        game.setTitleId(name);
        game.setName(name);
        game.setBoxartImageUrl(url(boxArtPath));
        game.setEarnedGamerscore("10");
        game.setAvailableGamerscore("100");
        game.setGamertagId(friend.getId());
        game.setSortColumn(sort);
        // The saved game is returned so that tests can check its id against the achievements
        // intent.
        return store.saveGamertagGame(game);
    }

    /** Redraws game widget 2 until the given row's first game name gives way to its box art. */
    private View boxArtShown(View widget, int row) throws InterruptedException {
        // The loop polls up to 400 times, 10 ms apart, about four seconds, and always reads widget
        // 2. If the art never shows, it returns the last view and the caller's asserts fail.
        for (int i = 0; i < 400 && row(widget, row).findViewById(R.id.gameName1).getVisibility() == View.VISIBLE; i++) {
            Thread.sleep(10);
            widget = view(2);
        }
        return widget;
    }

    private String url(String path) {
        // The URL points at the local server's chosen port.
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Places a widget as a launcher does: binds the id with its size, then asks for its update. */
    private View draw(AppWidgetProvider provider, int appWidgetId, int minWidthDp) {
        AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
        Bundle options = new Bundle();
        options.putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, minWidthDp);
        // Recreating views on every update means each update builds fresh views instead of
        // reapplying onto the old ones.
        shadowOf(manager).setAlwaysRecreateViewsDuringUpdate(true);
        shadowOf(manager).bindAppWidgetId(appWidgetId, new ComponentName(ctx, provider.getClass()));
        // The options are set before onUpdate so the provider can read the width; the friends
        // widget passes 0.
        manager.updateAppWidgetOptions(appWidgetId, options);
        provider.onUpdate(ctx, manager, new int[] {appWidgetId});
        return view(appWidgetId);
    }

    /** The widget as last drawn, laid out so its list has its rows. */
    private View view(int appWidgetId) {
        // Idling first runs main-looper work that the update posted.
        idle();
        View widget = shadowOf(AppWidgetManager.getInstance(ctx)).getViewFor(appWidgetId);
        // The widget is measured and laid out at 480 by 2000 px, tall enough for the list to
        // create a child view for each row. getChildAt reads those rows, and an unlaid ListView
        // has no children.
        widget.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 480, 2000);
        return widget;
    }

    private View row(View widget, int index) {
        ListView list = widget.findViewById(R.id.widgetList);
        // The friends widget has widgetList. The game widget only has widgetGameList, which is
        // used when the first lookup returns null.
        return (list != null ? list : (ListView) widget.findViewById(R.id.widgetGameList)).getChildAt(index);
    }

    private List<String> rowNames(View widget) {
        ListView list = widget.findViewById(R.id.widgetList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            names.add(text(list.getChildAt(i), android.R.id.text1));
        }
        return names;
    }

    private static String text(View view, int id) {
        // This throws if the id is missing or is not a TextView.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private Intent nextActivity() {
        // Each call takes the next started activity off Robolectric's queue and returns null when
        // none is left.
        return shadowOf(ctx).getNextStartedActivity();
    }

    private static void idle() {
        // The main looper runs until no task is due.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
