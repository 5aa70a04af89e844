/*
 * Robolectric tests of the app's SQLite layer. They cover creating the schema at version 82,
 * upgrading from versions 81 and 13, and FriendsDataStore's reads and writes for gamertags, games,
 * presence, counts, achievements and the image cache. Each test gets a fresh application from
 * TestHost.newProcess, a new store and the primary xuid preference set to "100". The helpers at
 * the bottom write rows through the same store calls the app uses, and each test asserts on what
 * the store reads back.
 */
package com.fentavik.xboxlivefriends;

import static com.fentavik.xboxlivefriends.TestHost.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.fentavik.xboxlivefriends.lite.R;

import app.data.Achievement;
import app.data.CacheEntry;
import app.data.DatabaseHelper;
import app.data.Friend;
import app.data.Presence;
import app.data.FriendsDataStore;
import app.data.FriendsSummary;
import app.data.GamertagGame;
import app.data.GamePage;
import app.data.IndexedLabel;
import app.data.WidgetInfo;
import app.imageloader.PreferenceStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

    /**
     * Both fields are replaced before and after every test by forgetSingletons.
     */
    private Application app;
    private FriendsDataStore store;

    /** Both singletons keep the first test's context and database: each test starts a fresh one. */
    @Before
    @After
    public void forgetSingletons() throws Exception {
        app = newProcess();
        store = FriendsDataStore.getInstance(app);
        // Written only after the store exists, under systemPrimaryXuid. Several tests create a
        // gamertag with this same xuid.
        PreferenceStore.putString(app, "systemPrimaryXuid", "100");
    }

    /**
     * Reads table names from sqlite_master. containsAll still passes if extra tables exist, and
     * the list's toString becomes the failure message.
     */
    @Test
    public void freshInstallCreatesEveryTableAtVersion82() {
        SQLiteDatabase db = DatabaseHelper.getInstance(app).getReadableDatabase();
        // Nothing has touched the file before this call, so the version is read from a database
        // the helper has just created.
        assertEquals(82, db.getVersion());
        List<String> tables = new ArrayList<>();
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type = ? ORDER BY name", new String[] {"table"})) {
            while (c.moveToNext()) tables.add(c.getString(0));
        }
        assertTrue(tables.toString(), tables.containsAll(List.of("achievements", "gamertag_games", "gamertags", "games",
                "imagecache", "popular_games", "presence", "presence_title")));
    }

    @Test
    public void installFromVersion81UpgradesAndKeepsItsRows() {
        // Writes the old database directly at the path the helper later opens, before the helper
        // has touched it.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("xboxlivefriends.db"), null);
        // Version 81 had today's tables, but achievements without participation_type (step 82 adds it).
        DatabaseHelper.getInstance(app).onCreate(old);
        // Swaps in the old achievements table without participation_type, so the step to 82 finds
        // the column missing.
        old.execSQL("DROP TABLE achievements");
        old.execSQL("create table achievements(gamertag_id integer , game_id integer, achievement_id text, title text, description text, "
                + "gamerscore integer, image_url text, timestamp bigint, unlock_text text, progress_current integer, progress_target integer, "
                + "PRIMARY KEY (gamertag_id,game_id,achievement_id))");
        ContentValues row = new ContentValues();
        row.put("gamertag", "OldFriend");
        row.put("xuid", "7");
        // This gamertag row must survive the upgrade; it is read back by xuid below.
        old.insert("gamertags", null, row);
        row = new ContentValues();
        row.put("gamertag_id", 1);
        row.put("game_id", 2);
        row.put("achievement_id", "a1");
        row.put("timestamp", 5L);
        // An achievement row holding only its key columns and a timestamp; participation_type does
        // not exist yet.
        old.insert("achievements", null, row);
        // Marking the file as version 81 makes the helper upgrade it, not create it, when it next
        // opens it.
        old.setVersion(81);
        // Closes this handle before the helper opens the same file.
        old.close();

        // The gamertag inserted before the upgrade is still readable through the store.
        assertEquals("OldFriend", store.getGamertagByXuid("7").getGamertag());
        assertEquals(82, DatabaseHelper.getInstance(app).getReadableDatabase().getVersion());
        List<Achievement> locked = store.getAchievements(1, 2, "A", true, false);
        assertEquals(1, locked.size());
        // The pre-upgrade row, which had no participation type, now reads as "Individual".
        assertEquals("Individual", locked.get(0).getParticipationType());
        Achievement group = achievement("a2", "Group", "Unlocked today");
        // A new achievement saved after the upgrade keeps the "Group" type it was given.
        assertEquals("Group", store.saveAchievement(group).getParticipationType());
    }

    /** Steps 14, 21, 44 and 49 build tables with today's schema: later steps find their tables and columns there. */
    @Test
    public void installFromVersion13UpgradesThroughEveryStep() {
        // Builds a version-13 file holding only the two early tables and their indexes, so every
        // other table has to come from the upgrade steps.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("xboxlivefriends.db"), null);
        old.execSQL("create table gamertags(gamertag_id integer primary key autoincrement, gamertag text)");
        old.execSQL("create table imagecache(image_resource_id integer primary key autoincrement, image_url text)");
        old.execSQL("CREATE INDEX imagecache_idx ON imagecache(image_url)");
        old.execSQL("CREATE INDEX gamertag_idx ON gamertags(gamertag)");
        old.setVersion(13);
        old.close();

        // Opening the file takes it from 13 all the way to 82.
        assertEquals(82, DatabaseHelper.getInstance(app).getReadableDatabase().getVersion());
        // Writing and reading back a short status shows that the upgraded gamertags table has the
        // columns the store uses.
        friend("100", "Primary", "Y", "Y", "Halo");
        assertEquals("Halo", store.getGamertagByXuid("100").getShortStatus());
    }

    @Test
    public void gamertagIsFoundByNameXuidAndIdAndItsFlagsAreReadAsYN() {
        // Both gamertags are offline; only Primary is selected.
        Friend primary = friend("100", "Primary", "N", "Y", null);
        Friend other = friend("200", "Other", "N", "N", null);

        assertEquals("100", store.getGamertagByName("Primary").getXuid());
        assertEquals("Other", store.getGamertagByXuid("200").getGamertag());
        assertEquals("Primary", store.getGamertagById(primary.getId()).getGamertag());
        // An unknown name returns null rather than throwing.
        assertNull(store.getGamertagByName("Nobody"));

        other.setFavouriteFlag("Y");
        other.setNotifyFlag("Y");
        other.setNotifyRingtone("content://sound/1");
        // updateGamertagSettings writes the favourite, notify and ringtone fields. The Y/N strings
        // are stored as given, and isNotify reads "Y" as true.
        store.updateGamertagSettings(other);
        Friend read = store.getGamertagByName("Other");
        assertEquals("Y", read.getFavouriteFlag());
        assertTrue(read.isNotify());
        assertEquals("content://sound/1", read.getNotifyRingtone());
        // Other was created with selected "N", and the later settings update leaves it "N".
        assertEquals("N", read.getSelectedFlag());

        // With every filter off, both names come back, Primary first.
        assertEquals(List.of("Primary", "Other"), store.getGamertagNames(false, false, false, false, null));
        // The third argument leaves only Primary, the one gamertag whose selected flag is "Y".
        assertEquals(List.of("Primary"), store.getGamertagNames(false, false, true, false, null));
        PreferenceStore.putBoolean(app, app.getString(R.string.pref_show_online_only), true);
        // With the online-only preference set and the first argument true, the result is Other
        // alone; both gamertags here are offline.
        assertEquals(List.of("Other"), store.getGamertagNames(true, false, false, false, null));
    }

    @Test
    public void gamesAreInsertedUpdatedAndReadInPages() {
        int id = friend("100", "Primary", "N", "Y", null).getId();
        // Three games, T1 to T3, with sort values 1 to 3.
        for (int i = 1; i <= 3; i++) store.saveGamertagGame(game(id, "T" + i, "Game " + i, i));
        GamertagGame renamed = game(id, "T2", "Game Two", 9);
        renamed.setEarnedGamerscore("50");
        // Saving T2 again, with a new name, sort 9 and gamerscore "50", updates the stored game
        // instead of adding one, so the count below stays 3.
        store.saveGamertagGame(renamed);

        assertEquals("Game Two", store.getGameByTitleId("T2").getName());
        // The lookup uses the id held by renamed after it was saved.
        GamertagGame stored = store.getGamertagGame(id, renamed.getId());
        assertEquals("50", stored.getEarnedGamerscore());
        assertEquals(3, store.getGamertagGames(id, null).size());

        // Pages of 2 over 3 games give 2 pages. Game Two, with the highest sort value of 9, opens
        // the first page.
        List<GamePage> pages = store.getGamertagGamePages(id, 2, null, -1);
        assertEquals(2, pages.size());
        assertEquals("Game Two", ((GamertagGame) pages.get(0).getGames().get(0)).getName());
        // The second page holds the one remaining game.
        assertEquals(1, pages.get(1).getGames().size());
        // With a page size of 1, passing 1 as the last argument returns a single page instead of
        // three.
        assertEquals(1, store.getGamertagGamePages(id, 1, null, 1).size());
        // The filter "two" matches only "Game Two", even though the case differs.
        assertEquals(1, ((GamePage) store.getGamertagGamePages(id, 2, "two", -1).get(0)).getGames().size());
    }

    @Test
    public void presenceTitlesCountTheSelectedFriendsOnThem() {
        // A and B are online, selected and on Halo; C is online on Forza but not selected.
        friend("1", "A", "Y", "Y", "Halo");
        friend("2", "B", "Y", "Y", "Halo");
        friend("3", "C", "Y", "N", "Forza");
        title("T1", "Halo");
        title("T2", "Forza");
        // Saving title T1 a second time as "Renamed" does not change the title read back below,
        // which is still "Halo".
        title("T1", "Renamed");
        store.savePresence(new Presence("T1", "1", "A"));
        store.savePresence(new Presence("T1", "2", "B"));
        // B's presence on T1 is saved twice but counts once: T1 reports 2 friends, A and B.
        store.savePresence(new Presence("T1", "2", "B"));
        store.savePresence(new Presence("T2", "3", "C"));
        // A presence whose title id has no saved title is still listed, under the title id "ZZZZ"
        // itself.
        store.savePresence(new Presence("ZZZZ", "1", "A"));

        List<WidgetInfo> titles = store.getPresenceTitles();
        // Only 2 titles are listed: Halo and ZZZZ. T2 is missing because its only friend, C, is
        // not selected.
        assertEquals(2, titles.size());
        assertEquals("Halo", titles.get(0).getTitle());
        assertEquals(2, titles.get(0).getItemCount());
        assertEquals("ZZZZ", titles.get(1).getTitle());
        // C is not selected, so T2 lists no friends.
        assertEquals(0, store.getPresenceFriends("T2").size());
    }

    @Test
    public void countsCoverTheSelectedOnlineFriends() {
        friend("1", "A", "Y", "Y", "Halo");
        friend("2", "B", "Y", "Y", "Halo");
        friend("3", "C", "Y", "Y", "Home");
        friend("4", "D", "N", "Y", null);
        friend("5", "E", "Y", "N", "Forza");

        FriendsSummary counts = store.getGamertagCounts();
        // The count covers the 4 selected friends, A to D. Of those, A, B and C are online, giving
        // 3; E is online but not selected, so it is left out.
        assertEquals(4, counts.getFriendCount());
        assertEquals(3, counts.getOnlineOtherCount());
        List<IndexedLabel> statuses = store.getShortStatusCounts();
        // Short statuses of the selected online friends: Halo 2 and Home 1, so 2 entries with Halo
        // first. E's Forza is left out.
        assertEquals(2, statuses.size());
        assertEquals("Halo", statuses.get(0).getLabel());
        assertEquals(2, statuses.get(0).getCount());
    }

    @Test
    public void achievementsAreFilteredAndDeletingAFriendRemovesItsRows() {
        int id = friend("100", "Primary", "N", "Y", null).getId();
        // saveGamertagGame returns the game with its id, which becomes game_id below.
        GamertagGame game = store.saveGamertagGame(game(id, "T1", "Game 1", 1));
        for (Achievement a : List.of(achievement("locked", "Individual", ""), achievement("solo", "Individual", "Unlocked"),
                achievement("team", "Group", "Unlocked"))) {
            // Replaces the helper's default gamertag 1 and game 2 with this test's ids.
            a.setGamertagId(id);
            a.setGameId(game.getId());
            store.saveAchievement(a);
        }

        // "A" with both types allowed gives the row whose unlock text is empty.
        assertEquals(List.of("locked"), ids(store.getAchievements(id, game.getId(), "A", true, true)));
        // "C" gives unlocked rows; true then false keeps Individual only, so "solo" but not
        // "team".
        assertEquals(List.of("solo"), ids(store.getAchievements(id, game.getId(), "C", true, false)));
        // false then true keeps Group only, so "team" is the only row.
        assertEquals(List.of("team"), ids(store.getAchievements(id, game.getId(), "C", false, true)));
        // None of the saved rows set a timestamp, so none counts as recent.
        assertFalse(store.hasRecentAchievements(id, game.getId()));
        Achievement recent = achievement("recent", "Individual", "Unlocked");
        recent.setGamertagId(id);
        recent.setGameId(game.getId());
        // A timestamp of the current time makes this row recent.
        recent.setTimestamp(System.currentTimeMillis());
        store.saveAchievement(recent);
        assertTrue(store.hasRecentAchievements(id, game.getId()));

        // Deleting the gamertag also removes its games and achievements, as the three checks below
        // show.
        store.deleteGamertag(id);
        assertNull(store.getGamertagByName("Primary"));
        assertEquals(0, store.getGamertagGames(id, null).size());
        assertEquals(0, store.getAchievements(id, game.getId(), "C", true, true).size());
    }

    @Test
    public void imagesAreCachedByUrl() {
        // Caches the URL and returns an entry carrying the new resource id.
        CacheEntry cached = store.cacheImage("http://127.0.0.1/pic.png");
        CacheEntry read = store.getCachedImage("http://127.0.0.1/pic.png");
        assertNotNull(read.getImageResourceId());
        assertEquals(cached.getImageResourceId(), read.getImageResourceId());
        // Caching stored a timestamp above zero.
        assertTrue(read.getImageTimestamp() > 0);
        // An unknown URL returns an entry with a null id, not a null entry.
        assertNull(store.getCachedImage("http://127.0.0.1/other.png").getImageResourceId());
    }

    private Friend friend(String xuid, String gamertag, String online, String selected, String shortStatus) {
        // Two writes: updateGamertag stores the name, online flag and statuses, then
        // updateGamertagSettings stores the selected flag. The long status is the short status
        // plus " - playing", or empty when there is none.
        Friend friend = store.createGamertag(xuid);
        friend.setGamertag(gamertag);
        friend.setOnline(online);
        friend.setStatus(shortStatus == null ? "" : shortStatus + " - playing");
        friend.setShortStatus(shortStatus);
        store.updateGamertag(friend);
        friend.setSelectedFlag(selected);
        store.updateGamertagSettings(friend);
        return friend;
    }

    /**
     * Builds an unsaved game; the sort value orders the pages in
     * gamesAreInsertedUpdatedAndReadInPages.
     */
    private static GamertagGame game(int gamertagId, String titleId, String name, long sort) {
        GamertagGame game = new GamertagGame();
        game.setGamertagId(gamertagId);
        game.setTitleId(titleId);
        game.setName(name);
        game.setSortColumn(sort);
        return game;
    }

    /**
     * Saves a presence title directly through the store.
     */
    private void title(String titleId, String name) {
        WidgetInfo title = new WidgetInfo();
        title.setTitleId(titleId);
        title.setTitle(name);
        store.savePresenceTitle(title);
    }

    /**
     * The defaults, gamertag 1 and game 2, match the row inserted in the version-81 test; other
     * tests overwrite them before saving.
     */
    private static Achievement achievement(String id, String participation, String unlockText) {
        Achievement a = new Achievement();
        a.setGamertagId(1);
        a.setGameId(2);
        a.setAchievementId(id);
        a.setParticipationType(participation);
        a.setUnlockText(unlockText);
        return a;
    }

    /**
     * Keeps the store's order, so the assertions check order as well as membership.
     */
    private static List<String> ids(List<Achievement> achievements) {
        List<String> ids = new ArrayList<>();
        for (Achievement a : achievements) ids.add(a.getAchievementId());
        return ids;
    }
}
