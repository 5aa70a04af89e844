/*
 * Builds a GamertagGame from one cursor row that carries a gamer's stats for a game followed by
 * that game's details. Indexes 0 to 9 match COLUMNS, but indexes 10 to 22 read game fields that
 * COLUMNS does not list, so the query must supply 23 columns. The game fields come in a different
 * order from GameCursorMapper.COLUMNS, so that array cannot simply be appended as the tail.
 */
package gamedb;

import android.database.Cursor;

import app.data.GamertagGame;

/**
 * Maps a GamerStats database record to the POJO.
 */
public abstract class GamerStatsCursorMapper {

    public static final String[] COLUMNS = new String[]{
            "gamertag_id",
            "game_id",
            "last_played_date",
            "earned_gamerscore",
            "available_gamerscore",
            "earned_achievements",
            "available_achievements",
            "percentage_complete",
            "xbox_one_achievement_url",
            "sort_column"
    };

    public static GamertagGame toGamerStats(Cursor cursor) {
        GamertagGame result = new GamertagGame();
        result.setGamertagId(cursor.getInt(0));
        // The game_id column becomes the object's id.
        result.setId(cursor.getInt(1));
        result.setLastPlayedDate(cursor.getString(2));
        // Gamerscore, achievement counts and percentage complete are copied as strings, not parsed
        // into numbers.
        result.setEarnedGamerscore(cursor.getString(3));
        result.setAvailableGamerscore(cursor.getString(4));
        result.setEarnedAchievements(cursor.getString(5));
        result.setAvailableAchievements(cursor.getString(6));
        result.setPercentageComplete(cursor.getString(7));
        result.setXboxOneAchievementUrl(cursor.getString(8));
        result.setSortColumn(cursor.getLong(9));
        // From here on the reads expect the game fields in this order: title id, name,
        // description, rating, tile, boxart, hi-res boxart, background, store, xboxOne, exophase
        // id, timestamp, locale.
        result.setTitleId(cursor.getString(10));
        result.setName(cursor.getString(11));
        result.setDescription(cursor.getString(12));
        result.setEsrbRatingUrl(cursor.getString(13));
        result.setTileImageUrl(cursor.getString(14));
        result.setBoxartImageUrl(cursor.getString(15));
        result.setBoxartImageUrlHiRes(cursor.getString(16));
        result.setBackgroundImageUrl(cursor.getString(17));
        result.setStoreUrl(cursor.getString(18));
        // Any case of "Y" gives true, and any other string gives false.
        result.setXboxOne(cursor.getString(19).equalsIgnoreCase("Y"));
        result.setExophaseId(cursor.getString(20));
        result.setTimestamp(cursor.getLong(21));
        result.setLocale(cursor.getString(22));
        return result;
    }
}
