/*
 * Stores and reads the friends app's local SQLite data: gamertags, games and per-gamertag game
 * stats, achievements, presence rows and titles, and an image cache. The database methods share
 * one pattern: beginOperation opens the shared handle on first use and returns a token, the query
 * or write runs on that handle, and endOperation drops the token in a finally block. Database
 * failures are caught and printed, so callers get null, an empty list, a default object or no
 * change instead of an exception. Composite methods such as saveGamertagGame and getPresenceTitles
 * call the single-table methods, each of which takes its own token around its own query.
 */
package app.data;

import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.fentavik.xboxlivefriends.lite.R;

import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import gamedb.AchievementCursorMapper;
import gamedb.GameCursorMapper;
import gamedb.GamerCursorMapper;
import gamedb.GamerStatsCursorMapper;
import gamedb.ImageCursorMapper;
import gamedb.TitleCursorMapper;
import gamedb.UserCursorMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

public class FriendsDataStore {

    /**
     * Created lazily by getInstance and never reset in this class, so the Context passed on the
     * first call is the one every later caller shares.
     */
    private static FriendsDataStore instance;

    /**
     * Used for preferences, string resources, the primary xuid lookup in updateGamertag and widget
     * refreshes.
     */
    private Context context;
    /**
     * Null until the first beginOperation. Methods read it only after beginOperation has run in
     * the same call chain, which is what guarantees it is open.
     */
    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;
    /**
     * Goes up in beginOperation and down in endOperation for each non-null token, in step with the
     * activeTokens list.
     */
    private int openOperations = 0;

    /**
     * Tokens of operations that have begun and not yet ended. The list is also the monitor that
     * serializes opening the database and changing this bookkeeping.
     */
    private List activeTokens;

    final static Object lock = new Object();

    public FriendsDataStore(Context context){
        this.context = context;
        this.dbHelper = DatabaseHelper.getInstance(context);
        activeTokens = new ArrayList();
    }

    /**
     * Static and synchronized, so two threads making the first call cannot create two stores.
     * Later calls ignore their context argument and return the first instance.
     */
    public synchronized static FriendsDataStore getInstance(Context context){

        if(instance == null){
            instance = new FriendsDataStore(context);
        }
        return instance;

    }

    // Opens the database on first use and registers a token for the running operation.
    public UUID beginOperation(){
        // Holding the token list's lock while checking database means concurrent first callers
        // open the writable database only once and then share that handle.
        synchronized (activeTokens){

            if(database == null){
                database = dbHelper.getWritableDatabase();
            }
            UUID operationToken = UUID.randomUUID();
            activeTokens.add(operationToken);
            openOperations++;
            return operationToken;
        }
    }

    /**
     * A null token does nothing. Finally blocks rely on this when an exception or early path
     * skipped beginOperation, for example the removed branch in saveGamertagGame.
     */
    public void endOperation(UUID operationToken){

        synchronized (activeTokens){
            if(operationToken != null){
                openOperations--;
                activeTokens.remove(operationToken);
            }
        }
    }

    /**
     * Returns only gamertag strings. Each enabled filter adds one clause joined with AND, and
     * xboxOneId is bound as the only argument. Example: widgetsOnly and showOnlineOnly give "
     * selected = 'Y'  AND (online = 'Y' ) ".
     */
    public List getGamertagNames(boolean uiOnly, boolean showXboxOneOnly, boolean widgetsOnly, boolean showOnlineOnly, String xboxOneId) {
        List names = new ArrayList();
        Cursor cursor = null;
        UUID op = null;
        String where = "";
        String[] whereArgs = null;
        if(widgetsOnly){
            where = where + " selected = 'Y' ";
        }
        if(showOnlineOnly){
            if(where != ""){
                where = where + " AND ";
            }
            where = where + "(online = 'Y' ) ";
        }
        if(TextUtils.isEmpty(xboxOneId)==false){
            if(where != ""){
                where = where + " AND ";
            }
            where = where + "(exophase_id = ? ) ";
            whereArgs = new String[] { xboxOneId };
        }
        // For UI lists, the stored show-online-only preference keeps online friends and
        // favourites, so an offline favourite still appears.
        if(uiOnly) {
            if (PreferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_show_online_only), false)) {
                if (where != "") {
                    where = where + " AND ";
                }
                where = where + "(online = 'Y' OR favourite = 'Y') ";
            }
        }
        try {
            op = beginOperation();
            // With no filters the selection stays empty and the query has no WHERE clause. Sorting
            // puts the primary user first, then favourites, then online friends, then names
            // case-insensitively.
            cursor = database.query(
                    "gamertags",
                    new String[] { "gamertag" },
                    where,
                    whereArgs,
                    null,
                    null,
                    "primary_user DESC,favourite DESC, online DESC, LOWER(gamertag) ASC");

            cursor.moveToFirst();

            int numResults = 0;
            while (cursor.isAfterLast() == false)
            {
                String result = cursor.getString(0);
                names.add(result);
                cursor.moveToNext();
                numResults++;
                // The count is checked after each row is added, so UI callers get at most 100
                // names.
                if (uiOnly==true && numResults >= 100) {
                    break;
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return names;
    }

    /**
     * Loads every gamertag row as a Friend, with the row flagged primary_user sorted first. A
     * failure part way returns the friends read so far.
     */
    public List getGamertags()
    {
        List gamertags = new ArrayList();
        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();

            cursor = database.query(
                    "gamertags",
                    GamerCursorMapper.COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    "primary_user desc ");


            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                Friend friend = GamerCursorMapper.toGamer(cursor);
                gamertags.add(friend);
                cursor.moveToNext();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return gamertags;
    }

    /**
     * Returns null when no row has this exact gamertag or the query fails.
     */
    public Friend getGamertagByName(String name)
    {
        Friend gamertag = null;
        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();

            cursor = database.query(
                    "gamertags",
                    GamerCursorMapper.COLUMNS,
                    "gamertag = ? ",
                    new String[] {name},
                    null,
                    null,
                    null);
            if(cursor.moveToFirst()) {
                // An empty gamertag is returned if reading the row fails.
                gamertag = new Friend();
                gamertag = GamerCursorMapper.toGamer(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return gamertag;
    }

    /**
     * Matches on xuid and returns null when nothing matches, unlike getGamertagById.
     */
    public Friend getGamertagByXuid(String xuid)
    {
        Friend gamertag = null;
        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();

            cursor = database.query(
                    "gamertags",
                    GamerCursorMapper.COLUMNS,
                    "xuid = ? ",
                    new String[] {"" + xuid},
                    null,
                    null,
                    null);
            if(cursor.moveToFirst()) {
                gamertag = GamerCursorMapper.toGamer(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return gamertag;
    }

    public Friend getGamertagById(int gamertagId)
    {
        Friend gamertag = null;
        Cursor cursor = null;
        UUID op = null;

        try {
            // Never returns null. With no matching row, or a failed query, the caller gets an
            // empty Friend, unlike the name and xuid lookups.
            gamertag = new Friend();
            op = beginOperation();

            cursor = database.query(
                    "gamertags",
                    GamerCursorMapper.COLUMNS,
                    "gamertag_id = ? ",
                    new String[] {"" + gamertagId},
                    null,
                    null,
                    null);
            if(cursor.moveToFirst()) {
                gamertag = GamerCursorMapper.toGamer(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return gamertag;
    }

    /**
     * Inserts a game row, then reads it back so the returned Game carries database-assigned fields
     * such as its id. Returns null if any step throws.
     */
    public Game insertGame(Game game){
        UUID op = null;
        Cursor cursor = null;
        try {
            ContentValues values = new ContentValues();
            values.put("name", game.getName());
            values.put("titleId", game.getTitleId());
            values.put("description", game.getDescription());
            values.put("esrbRatingUrl", game.getEsrbRatingUrl());
            values.put("tileImageUrl", game.getTileImageUrl());
            values.put("boxartImageUrl", game.getBoxartImageUrl());
            values.put("boxartImageUrlHiRes", game.getBoxartImageUrlHiRes());
            values.put("backgroundImageUrl", game.getBackgroundImageUrl());
            values.put("storeUrl", game.getStoreUrl());
            values.put("xboxOne", game.isXboxOne() ? "Y" : "N");
            values.put("exophaseId", game.getExophaseId());
            // The timestamp records when this row was written.
            values.put("timestamp", System.currentTimeMillis());
            values.put("locale", game.getLocale());
            op = beginOperation();
            database.insert("games", null, values);
            // A game without a title id is found again by name among Xbox One rows, otherwise by
            // titleId. If several rows match, moveToFirst takes the first one.
            if (TextUtils.isEmpty(game.getTitleId())) {
                cursor = database.query(
                        "games",
                        GameCursorMapper.COLUMNS,
                        "name = ? AND xboxOne = 'Y'",
                        new String[]{"" + game.getName()},
                        null,
                        null,
                        null);
            } else {
                cursor = database.query(
                        "games",
                        GameCursorMapper.COLUMNS,
                        "titleId = ?",
                        new String[]{"" + game.getTitleId()},
                        null,
                        null,
                        null);

            }

            cursor.moveToFirst();
            return GameCursorMapper.toGame(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            endOperation(op);
        }
        return null;
    }

    public void updateGame(Game game){
        UUID op = null;

        try {

            ContentValues values = new ContentValues();
            values.put("name", game.getName());
            values.put("titleId", game.getTitleId());
            values.put("description", game.getDescription());
            values.put("esrbRatingUrl", game.getEsrbRatingUrl());
            values.put("tileImageUrl", game.getTileImageUrl());
            values.put("boxartImageUrl", game.getBoxartImageUrl());
            values.put("boxartImageUrlHiRes", game.getBoxartImageUrlHiRes());
            values.put("backgroundImageUrl", game.getBackgroundImageUrl());
            values.put("storeUrl", game.getStoreUrl());
            values.put("xboxOne", game.isXboxOne() ? "Y" : "N");
            values.put("exophaseId", game.getExophaseId());
            values.put("timestamp", System.currentTimeMillis());
            values.put("locale", game.getLocale());

            op = beginOperation();
            // Rows are matched by id, so game must carry the stored id. The timestamp is reset to
            // now on every update.
            database.update("games", values, "id = ?", new String[]{"" + game.getId()});

        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            endOperation(op);
        }
    }

    /**
     * A null title id returns null without opening an operation. Otherwise the first row with that
     * titleId is returned, or null when none exists.
     */
    public Game getGameByTitleId(String titleId)
    {
        Game game = null;
        Cursor cursor = null;
        if(titleId == null){
            return null;
        }

        UUID op = null;
        try {
            op = beginOperation();

            cursor = database.query(
                    "games",
                    GameCursorMapper.COLUMNS,
                    "titleId = ? ",
                    new String[]{titleId},
                    null,
                    null,
                    null);
            if (cursor.moveToFirst()) {
                game = GameCursorMapper.toGame(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            endOperation(op);
        }
        return game;
    }

    /**
     * Keeps the gamertag_games link for one gamertag and game in step with gamertagGame. A removed
     * entry deletes the link. Otherwise the game row is found or inserted first, then the link row
     * is updated or inserted. The same object is returned, with its game id set.
     */
    public GamertagGame saveGamertagGame(GamertagGame gamertagGame){
        UUID op = null;
        try {
            if(gamertagGame.isRemoved()){
                Game game = getGameByTitleId(gamertagGame.getTitleId());
                if(game != null){
                    // No token is taken here. The handle is already open because getGameByTitleId
                    // just ran beginOperation. If the game is unknown, nothing is deleted.
                    database.delete("gamertag_games", "gamertag_id = ? AND game_id = ? ",
                            new String[]{
                                    "" + gamertagGame.getGamertagId(),
                                    "" + game.getId()
                            });
                }
            }else {

                Game game = getGameByTitleId(gamertagGame.getTitleId());
                // GamertagGame is passed where a Game is expected, so its game fields become the
                // new games row. An existing game is rewritten from this object only when
                // needsGameId reports it lacks the id.
                if (game == null) {
                    game = insertGame(gamertagGame);
                }else if(gamertagGame.needsGameId()){
                    gamertagGame.setGameId(game.getId());
                    updateGame(gamertagGame);
                }

                // Runs on both paths, so the link below always uses the id of the stored game row.
                gamertagGame.setGameId(game.getId());
                ContentValues values = new ContentValues();
                values.put("game_id", gamertagGame.getId());
                values.put("gamertag_id", gamertagGame.getGamertagId());
                values.put("available_achievements", gamertagGame.getAvailableAchievements());
                values.put("available_gamerscore", gamertagGame.getAvailableGamerscore());
                values.put("earned_achievements", gamertagGame.getEarnedAchievements());
                values.put("earned_gamerscore", gamertagGame.getEarnedGamerscore());
                values.put("last_played_date", gamertagGame.getLastPlayedDate());
                values.put("percentage_complete", gamertagGame.getPercentageComplete());
                values.put("xbox_one_achievement_url", gamertagGame.getXboxOneAchievementUrl());
                values.put("sort_column", gamertagGame.getSortColumn());

                op = beginOperation();
                // Update-or-insert keyed on gamertag_id and game_id keeps at most one link row per
                // pair through this path. hasGamertagGame takes its own nested token.
                if (hasGamertagGame(gamertagGame.getGamertagId(), gamertagGame.getId())) {

                    database.update("gamertag_games",
                            values,
                            "gamertag_id = ? AND game_id = ? ",
                            new String[]{
                                    "" + gamertagGame.getGamertagId(),
                                    "" + gamertagGame.getId()
                            });
                } else {
                    database.insert(
                            "gamertag_games",
                            null,
                            values);
                }
            }

        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }
        finally {

            endOperation(op);
        }

        return gamertagGame;
    }

    /**
     * True when at least one gamertag_games row links this gamertag and game. A failed query
     * counts as zero rows and gives false.
     */
    public boolean hasGamertagGame(int gamertagId, int gameId)
    {
        Cursor cursor = null;
        int recordCount = 0;
        UUID op = null;
        try {
            op = beginOperation();

            cursor = database.query(
                    "gamertag_games",
                    GamerStatsCursorMapper.COLUMNS,
                    "gamertag_id = ? AND game_id = ? ",
                    new String[]{
                            "" + gamertagId,
                            "" + gameId},
                    null,
                    null,
                    null);
            recordCount = cursor.getCount();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            endOperation(op);
        }
        return recordCount > 0;
    }

    /**
     * Joins each link row with its game, so link rows whose game row is gone are skipped. Rows
     * come in descending sort_column order.
     */
    public ArrayList getGamertagGames(int gamertagId, String filter)
    {
        ArrayList entries = new ArrayList();
        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();

            String query = "SELECT t1.gamertag_id, t1.game_id, t1.last_played_date, t1.earned_gamerscore, t1.available_gamerscore, t1.earned_achievements, t1.available_achievements, t1.percentage_complete, t1.xbox_one_achievement_url, t1.sort_column, t2.titleId, t2.name, t2.description, t2.esrbRatingUrl, t2.tileImageUrl, t2.boxartImageUrl, t2.boxartImageUrlHiRes, t2.backgroundImageUrl, t2.storeUrl, t2.xboxOne, t2.exophaseId, t2.timestamp, t2.locale FROM gamertag_games t1 INNER JOIN games t2 ON t2.id= t1.game_id WHERE gamertag_id = ? ORDER BY sort_column DESC ";

            cursor = database.rawQuery(query,
                    new String[] {
                            "" + gamertagId});

            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                GamertagGame game = GamerStatsCursorMapper.toGamerStats(cursor);

                // The filter is a case-insensitive substring match on the game name. Example:
                // "halo" keeps "Halo 5". A null filter keeps every row.
                if(filter != null && filter != "") {
                    if (game.getName().toUpperCase().contains(filter.toUpperCase())) {
                        entries.add(game);
                    }
                }
                else {
                    entries.add(game);
                }

                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return entries;
    }

    /**
     * Same join as getGamertagGames for a single pair. Returns null when the link or its game row
     * is missing.
     */
    public GamertagGame getGamertagGame(int gamertagId, int gameId)
    {
        GamertagGame game = null;
        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();

            String query = "SELECT t1.gamertag_id, t1.game_id, t1.last_played_date, t1.earned_gamerscore, t1.available_gamerscore, t1.earned_achievements, t1.available_achievements, t1.percentage_complete, t1.xbox_one_achievement_url, t1.sort_column, t2.titleId, t2.name, t2.description, t2.esrbRatingUrl, t2.tileImageUrl, t2.boxartImageUrl, t2.boxartImageUrlHiRes, t2.backgroundImageUrl, t2.storeUrl, t2.xboxOne, t2.exophaseId, t2.timestamp, t2.locale FROM gamertag_games t1 INNER JOIN games t2 ON t2.id= t1.game_id WHERE gamertag_id = ? AND game_id = ? ";

            cursor = database.rawQuery(query,
                    new String[] {
                            "" + gamertagId,
                            "" + gameId});

            if (cursor.moveToFirst()) {
                game = GamerStatsCursorMapper.toGamerStats(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return game;
    }

    /**
     * Splits the filtered game list into pages of pageSize. maxPages of 0 or less means no limit.
     * Example: 5 games, pageSize 2: with no limit the pages are [1,2],[3,4],[5]; with maxPages 2
     * the last partial page is dropped; with maxPages 1 it returns [1,2] once game 5 needs a new
     * page.
     */
    public ArrayList getGamertagGamePages(int gamertagId, int pageSize, String filter, int maxPages){
        ArrayList games = getGamertagGames(gamertagId, filter);
        ArrayList<GamePage> pages = new ArrayList<GamePage>();
        GamePage page = new GamePage();
        for (Object item : games) {
            GamertagGame game = (GamertagGame) item;
            if(page.getGames().size() < pageSize){
                page.getGames().add(game);
            }else{
                // The limit is checked only when a full page has to be stored. A reached limit
                // returns at once and ignores the remaining games.
                if(pages.size() == maxPages && maxPages > 0) return pages;
                pages.add(page);
                page = new GamePage();
                page.getGames().add(game);
            }
        }
        // Appends the last, partly filled page unless maxPages are already there. An empty game
        // list gives no pages.
        if(page.getGames().size() > 0 && (pages.size() < maxPages || maxPages <= 0)){
            pages.add(page);
        }
        return pages;
    }

    /**
     * Inserts a row holding only the xuid, then reads it back by xuid so the caller gets the row's
     * database-assigned fields. Returns null if any step throws.
     */
    public Friend createGamertag(String xuid)
    {
        Cursor cursor = null;
        UUID op = null;

        try {
            ContentValues values = new ContentValues();
            values.put("xuid", xuid);

            op = beginOperation();
            database.insert("gamertags", null, values);
            cursor = database.query("gamertags", GamerCursorMapper.COLUMNS, "xuid = ?", new String[] { xuid} , null, null, null);

            cursor.moveToFirst();
            return GamerCursorMapper.toGamer(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return null;
    }

    /**
     * Writes refreshed profile and status fields to the row with the friend's gamertag_id. It
     * leaves user settings and exophase_id untouched, because updateGamertagSettings and
     * updateExophaseId write those columns separately.
     */
    public void updateGamertag(Friend friend){

        UUID op = null;

        try {
            // The primary flag is recomputed on every update by comparing xuids
            // case-insensitively. It drives the primary-first ordering in getGamertagNames and
            // getGamertags.
            Boolean primaryUser = XboxUtils.getPrimaryXuid(this.context, false).equalsIgnoreCase(friend.getXuid());

            ContentValues values = new ContentValues();
            values.put("gamertag_id", friend.getId());
            values.put("gamertag", friend.getGamertag());
            values.put("gamerscore", friend.getGamerscore());
            values.put("gamerpic_url", friend.getGamerpicUrl());
            values.put("motto", friend.getMotto());
            values.put("status", friend.getStatus());
            values.put("online", friend.getOnline());
            values.put("previous_status", friend.getPreviousStatus());
            values.put("status_timestamp", friend.getStatusTimestamp());
            values.put("real_name", friend.getRealName());
            values.put("xuid", friend.getXuid());
            values.put("previous_status", friend.getPreviousStatus());
            values.put("status", friend.getStatus());
            values.put("online", friend.getOnline());
            values.put("secondry_info", friend.getSecondaryInfo());
            values.put("short_status", friend.getShortStatus());

            if(primaryUser){
                values.put("primary_user", "Y");
            }else{
                values.put("primary_user", "N");
            }

            op = beginOperation();
            database.update("gamertags", values, "gamertag_id = ? ", new String[]{"" + friend.getId()});

        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            endOperation(op);
        }
    }

    /**
     * Writes only the user-controlled flags. The column set does not overlap with
     * updateGamertag's, so a profile refresh and a settings change do not overwrite each other.
     */
    public void updateGamertagSettings(Friend friend) {

        UUID op = null;

        try {
            ContentValues values = new ContentValues();
            values.put("favourite", friend.getFavouriteFlag());
            values.put("notification", friend.getNotifyFlag());
            values.put("gamertag_sound", friend.getNotifyRingtone());
            values.put("selected", friend.getSelectedFlag());
            values.put("full_game_list", friend.getFullGameList());

            op = beginOperation();
            database.update("gamertags", values, "gamertag_id = ? ", new String[]{"" + friend.getId()});

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endOperation(op);
        }
    }

    /**
     * Changes only exophase_id, the column that getGamertagNames filters on when an xboxOneId is
     * given.
     */
    public void updateExophaseId(Friend friend)
    {
        UUID op = null;

        try {

            ContentValues values = new ContentValues();
            values.put("exophase_id", friend.getExophaseId());

            op = beginOperation();
            database.update("gamertags", values, "gamertag_id = ? ", new String[] { "" + friend.getId()});

        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            endOperation(op);
        }
    }


    /**
     * Adds an imagecache row stamped with the current time, then reads back the row for the URL.
     * If several rows share the URL, moveToFirst takes the first one. Returns null if any step
     * throws.
     */
    public CacheEntry cacheImage(String imageUrl){

        Cursor cursor = null;
        UUID op = null;

        try {
            ContentValues values = new ContentValues();
            values.put("image_url", imageUrl);
            values.put("image_timestamp", System.currentTimeMillis());

            op = beginOperation();
            database.insert("imagecache", null, values);
            cursor = database.query("imagecache", ImageCursorMapper.COLUMNS, "image_url = ?", new String[] { imageUrl } , null, null, null);

            cursor.moveToFirst();
            return ImageCursorMapper.toImage(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return null;
    }

    /**
     * Refreshes the friends widgets through XboxUtils only when uiOnly is true. Otherwise it does
     * nothing.
     */
    public void refreshWidgets(String packageName, boolean uiOnly){

        if(uiOnly){
            XboxUtils.updateFriendsWidgets(context, AppWidgetManager.getInstance(context), null);
        }

    }



    // Stores the refresh status message; a shown error is not hidden.
    public void saveStatusError(String error, boolean show){
        PreferenceStore.putString(context, "systemXboxLiveStatusError", error);
        PreferenceStore.putBoolean(context, "systemXboxLiveStatusErrorHide", !show);
    }

    /**
     * Marks a cached image as used now by resetting image_timestamp on rows with this URL. A null
     * URL skips the update.
     */
    public void updateImageTimestamp(String imageUrl){

        if(imageUrl != null && imageUrl != "") {

            UUID op = null;
            try {
                ContentValues values = new ContentValues();
                values.put("image_timestamp", System.currentTimeMillis());

                op = beginOperation();
                database.update("imagecache", values, "image_url = ?", new String[] { imageUrl });

            } catch (Exception ex) {
                ex.printStackTrace();
            } finally {
                endOperation(op);
            }
        }
    }

    /**
     * Three outcomes: null for a null URL, an empty CacheEntry when no row matches or the query
     * fails, otherwise the stored entry.
     */
    public CacheEntry getCachedImage(String imageUrl){

        CacheEntry cacheEntry = null;
        Cursor cursor = null;
        if(imageUrl == null){
            return null;
        }
        UUID op = null;
        try {
            cacheEntry = new CacheEntry();
            op = beginOperation();

            cursor = database.query(
                    "imagecache",
                    ImageCursorMapper.COLUMNS,
                    "image_url = ? ",
                    new String[] {imageUrl},
                    null,
                    null,
                    null);
            if(cursor.moveToFirst()) {
                cacheEntry = ImageCursorMapper.toImage(cursor);
            }


        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {

            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return cacheEntry;
    }

    /**
     * Removes the gamertag, its game links and its achievements. The games rows themselves and
     * presence rows are left as they are.
     */
    public void deleteGamertag(int gamertagId)
    {
        UUID op = null;
        try {
            op = beginOperation();
            database.delete("gamertags", "gamertag_id = ?", new String[]{"" + gamertagId});
            database.delete("gamertag_games", "gamertag_id = ?", new String[]{"" + gamertagId});
            database.delete("achievements", "gamertag_id = " + gamertagId, null);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            endOperation(op);
        }
    }

    /**
     * Clears one gamertag's achievements for one game, for example before the saveAchievement
     * calls that reload it.
     */
    public void deleteAchievements(int gamertagId, int gameId)
    {
        UUID op = null;
        try {

            op = beginOperation();
            database.delete("achievements",
                    "gamertag_id = ? AND game_id = ? ",
                    new String[]{
                            "" + gamertagId,
                            "" + gameId
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            endOperation(op);
        }
    }

    /**
     * Removes the presence row for this title and xuid pair. A null presence returns before any
     * operation starts.
     */
    public void deletePresence(Presence presence){

        if(presence == null){
            return;
        }

        UUID op = null;
        try {
            ContentValues values = new ContentValues();
            op = beginOperation();
            database.delete("presence",
                    "title_id = ? AND xuid = ? ",
                    new String[]{
                            presence.getTitleId(),
                            presence.getXuid()
                    });

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {

            endOperation(op);
        }
    }

    /**
     * Reads one gamertag's achievements for a game, newest timestamp first. Participation-type
     * flags drop Individual or Group entries. Only the filter codes "A" (locked) and "C"
     * (unlocked) add rows, so any other value leaves the list empty.
     */
    public List getAchievements(int gamertagId, int gameId, String filter, boolean includeIndividual, boolean includeGroup)
    {
        List achievements = new ArrayList();
        Cursor cursor = null;

        UUID op = null;
        try {
            op = beginOperation();
            cursor = database.query(
                    "achievements",
                    AchievementCursorMapper.COLUMNS,
                    "gamertag_id = ? AND game_id = ? ",
                    new String[]{
                            "" + gamertagId,
                            "" + gameId},
                    null,
                    null,
                    "timestamp DESC, achievement_id ASC ");

            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                Achievement achievement = AchievementCursorMapper.toAchievement(cursor);
                // A null participation type is never filtered out here. The type comparison
                // ignores case.
                if(achievement.getParticipationType()!=null && ((includeIndividual==false && achievement.getParticipationType().equalsIgnoreCase("Individual")) || ((includeGroup==false && achievement.getParticipationType().equalsIgnoreCase("Group"))))){
                    // participation type filtered out
                }else {
                    if (filter == "A" && achievement.isUnlocked() == false) {
                        achievements.add(achievement);
                    }
                    if (filter == "C" && achievement.isUnlocked() == true) {
                        achievements.add(achievement);
                    }
                }
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return achievements;
    }

    public boolean hasRecentAchievements(int gamertagId, int gameId)
    {
        Cursor cursor = null;
        int recordCount = 0;
        UUID op = null;
        try {
            // 15 * 60 * 1000 = 900000 ms. The query counts achievements whose timestamp is at or
            // after that cut-off, so only rows unlocked in the last 15 minutes are counted.
            long timestamp = System.currentTimeMillis() - (15*60*1000); // - 15 mins

            op = beginOperation();
            // The cut-off is written into the clause as a number, and the two ids are bound as
            // arguments.
            cursor = database.query(
                    "achievements",
                    AchievementCursorMapper.COLUMNS,
                    "gamertag_id = ? AND game_id = ? AND timestamp >= " + timestamp,
                    new String[]{
                            "" + gamertagId,
                            "" + gameId},
                    null,
                    null,
                    null);
            recordCount = cursor.getCount();

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (cursor != null)
                cursor.close();

            endOperation(op);
        }
        return recordCount > 0;
    }

    /**
     * Inserts an achievement and returns the row stored under its gamertag, game and achievement
     * ids. SQLiteDatabase.insert reports a rejected row by returning -1 rather than throwing, and
     * in that case the query returns an existing row with those keys. Returns null if any step
     * throws.
     */
    public Achievement saveAchievement(Achievement achievement)
    {
        Cursor cursor = null;
        UUID op = null;

        try {
            ContentValues values = new ContentValues();
            values.put("gamertag_id", achievement.getGamertagId());
            values.put("game_id", achievement.getGameId());
            values.put("achievement_id", achievement.getAchievementId());
            values.put("title", achievement.getTitle());
            values.put("description", achievement.getDescription());
            values.put("gamerscore", achievement.getGamerscore());
            values.put("image_url", achievement.getImageUrl());
            values.put("timestamp", achievement.getTimestamp());
            values.put("unlock_text", achievement.getUnlockText());
            values.put("progress_current", achievement.getProgressCurrent());
            values.put("progress_target", achievement.getProgressTarget());
            values.put("participation_type", achievement.getParticipationType());

            op = beginOperation();
            database.insert("achievements", null, values);
            cursor = database.query(
                    "achievements",
                    AchievementCursorMapper.COLUMNS,
                    "gamertag_id = ? AND game_id = ? AND achievement_id = ? ",
                    new String[]{
                            "" + achievement.getGamertagId(),
                            "" + achievement.getGameId(),
                            achievement.getAchievementId()},
                    null,
                    null,
                    null);

            cursor.moveToFirst();
            return AchievementCursorMapper.toAchievement(cursor);
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return null;
    }

    /**
     * Builds the presence widget list: each stored title gets the presence rows of selected
     * friends playing it, and titles with no friends are dropped. The sort runs after the finally
     * block, so even a partial list comes back ordered.
     */
    public List getPresenceTitles(){
        List games = new ArrayList();
        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();
            cursor = database.query("presence_title",
                    TitleCursorMapper.COLUMNS, null, null,
                    null, null, null);
            cursor.moveToFirst();

            while (cursor.isAfterLast() == false) {
                WidgetInfo title = TitleCursorMapper.toTitle(cursor);
                // Each getPresenceFriends call takes its own nested token, so the outer operation
                // and its cursor stay open meanwhile.
                title.setItems(getPresenceFriends(title.getStatus()));
                if(title.getItemCount() > 0) {
                    games.add(title);
                }
                cursor.moveToNext();
            }

            // One more entry, with the literal title and status "ZZZZ", collects presence rows
            // filed under that title id. It is added only when such rows exist.
            WidgetInfo title = new WidgetInfo();
            title.setTitle("ZZZZ");
            title.setStatus("ZZZZ");
            title.setItems(getPresenceFriends(title.getStatus()));
            if(title.getItemCount() > 0) {
                games.add(title);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        Collections.sort(games, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareInfos((WidgetInfo) o1, (WidgetInfo) o2);
            }
        });
        return games;
    }

    /**
     * Inserts a presence title keyed by the WidgetInfo's status value. An existing title with that
     * key is kept unchanged, so later titles, images or types for it are ignored.
     */
    public void savePresenceTitle(WidgetInfo title){
        UUID op = null;
        try {
            WidgetInfo game = getPresenceTitle(title.getStatus());
            if (game != null) {
                return;
            }


            ContentValues values = new ContentValues();
            values.put("title_id", title.getStatus());
            values.put("title", title.getTitle());
            values.put("imageUrl", title.getImageUrl());
            values.put("type", title.getType());
            op = beginOperation();
            database.insert("presence_title", null, values);
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            endOperation(op);
        }
    }

    /**
     * Deletes every presence row. Presence titles are not touched.
     */
    public void clearPresence(){
        UUID op = null;
        try {

            op = beginOperation();
            database.delete("presence", null, null);

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            endOperation(op);
        }
    }

    /**
     * Delete-then-insert keeps one presence row per title and xuid pair, replacing the stored
     * gamertag for a repeated save.
     */
    public void savePresence(Presence presence){

        deletePresence(presence);
        UUID op = null;
        try {
            ContentValues values = new ContentValues();
            values.put("title_id", presence.getTitleId());
            values.put("xuid", presence.getXuid());
            values.put("gamertag", presence.getGamertag());

            op = beginOperation();
            database.insert("presence", null, values);
        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            endOperation(op);
        }
    }


    /**
     * Deletes every game row. Link rows that pointed to them stay, but the inner join in
     * getGamertagGames no longer returns them.
     */
    public void clearGames(){
        UUID op = null;
        try {

            op = beginOperation();
            database.delete("games", null, null);

        }catch (Exception ex)
        {
            ex.printStackTrace();
        }
        finally {
            endOperation(op);
        }
    }

    /**
     * Returns null for a null title id. Otherwise the join keeps only presence rows whose xuid
     * belongs to a gamertag marked selected.
     */
    public List getPresenceFriends(String titleId){
        List users = new ArrayList();
        Cursor cursor = null;
        if(titleId == null){return null;}
        UUID op = null;

        try {
            op = beginOperation();

            cursor = database.rawQuery(
                    "SELECT t1.title_id, t1.xuid, t1.gamertag FROM presence t1 INNER JOIN gamertags t2 ON t2.xuid= t1.xuid WHERE t2.selected= 'Y' AND t1.title_id= ?"
                    , new String[] {
                            "" + titleId});

            cursor.moveToFirst();
            while (cursor.isAfterLast() == false) {
                Presence friend = UserCursorMapper.toPresence(cursor);
                users.add(friend);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return users;
    }

    /**
     * Returns the stored title for this key, or null when none exists or the id is null.
     * savePresenceTitle uses this to avoid duplicates.
     */
    public WidgetInfo getPresenceTitle(String titleId)
    {
        WidgetInfo game = null;
        Cursor cursor = null;
        if(titleId == null){
            return null;
        }
        UUID op = null;
        try {
            op = beginOperation();

            cursor = database.query(
                    "presence_title",
                    TitleCursorMapper.COLUMNS,
                    "title_id = ? ",
                    new String[] {titleId},
                    null,
                    null,
                    null);
            if(cursor.moveToFirst()) {
                game = TitleCursorMapper.toTitle(cursor);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {

            if(cursor != null)
                cursor.close();

            endOperation(op);
        }
        return game;
    }

    /**
     * Counts selected gamertags in one query, giving zeros on failure. A null xboxOne counts as
     * not Xbox One. Example: three selected rows, one online with xboxOne null and one online with
     * 'Y', give total 3, onlineOther 1, onlineXboxOne 1.
     */
    public FriendsSummary getGamertagCounts() {
        FriendsSummary counts = new FriendsSummary(0,0,0);
        String[] columns = new String[] {
                "COUNT(1)",
                "SUM(CASE WHEN online='Y' AND IFNULL(xboxOne,'N') != 'Y' THEN 1 ELSE 0 END)",
                "SUM(CASE WHEN online='Y' AND xboxOne = 'Y' THEN 1 ELSE 0 END)"};

        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();
            cursor = database.query(
                    "gamertags",
                    columns,
                    "selected = ? ",
                    new String[] {"Y"},
                    null,
                    null,
                    null);

            if(cursor.moveToFirst()) {
                counts.setTotal(cursor.getInt(0));
                counts.setOnlineOther(cursor.getInt(1));
                counts.setOnlineXboxOne(cursor.getInt(2));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();

            endOperation(op);
        }
        return counts;
    }

    /**
     * Groups selected, online friends with a non-empty status by short_status, largest group
     * first. Each IndexedLabel holds the count and the label.
     */
    public List getShortStatusCounts() {
        List counts = new ArrayList();
        Cursor cursor = null;
        UUID op = null;

        try {
            op = beginOperation();

            String query = "SELECT t1.short_status, SUM(1) FROM gamertags t1 WHERE online = ? AND selected = ? AND status != '' GROUP BY  t1.short_status ORDER BY 2 DESC ";

            cursor = database.rawQuery(query,
                    new String[] {
                            "Y",
                            "Y"
                    });

            cursor.moveToFirst();

            while (cursor.isAfterLast() == false) {
                String shortStatus = cursor.getString(0);
                int number = cursor.getInt(1);
                IndexedLabel label = new IndexedLabel(number, shortStatus);
                counts.add(label);
                cursor.moveToNext();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }finally {
            if (cursor != null)
                cursor.close();

            endOperation(op);
        }
        return counts;
    }

    // Titles with more friends come first, ties are ordered by title.
    private static int compareInfos(WidgetInfo first, WidgetInfo second) {

        if (first.getItemCount() != second.getItemCount()){
            if(first.getItemCount()> second.getItemCount()){
                return -1;
            }
            if(first.getItemCount()< second.getItemCount()){
                return 1;
            }
            return 0;
        }
        // String.compareTo is case-sensitive, so an uppercase title such as "Zoo" sorts before a
        // lowercase "apple".
        return first.getTitle().compareTo(second.getTitle());
    }
}
