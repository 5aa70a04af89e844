/*
 * Turns the cursor's current row into a Game by reading the fourteen columns by position, so the
 * query must project COLUMNS in this order for each index below to match its name.
 */
package gamedb;

import android.database.Cursor;

import app.data.Game;

/**
 * Maps a Cursor to the Game POJO.
 */
public abstract class GameCursorMapper {

    /**
     * Index n in toGame reads COLUMNS[n]; adding or reordering a name here means shifting the
     * reads below.
     */
    public static final String[] COLUMNS = new String[]{
            "id",
            "name",
            "titleId",
            "description",
            "esrbRatingUrl",
            "tileImageUrl",
            "boxartImageUrl",
            "xboxOne",
            "exophaseId",
            "timestamp",
            "locale",
            "boxartImageUrlHiRes",
            "storeUrl",
            "backgroundImageUrl"
    };

    public static Game toGame(Cursor cursor) {
        Game result = new Game();
        // The id column is read as an int and the timestamp as a long; all other fields are copied
        // as strings.
        result.setId(cursor.getInt(0));
        result.setName(cursor.getString(1));
        result.setTitleId(cursor.getString(2));
        result.setDescription(cursor.getString(3));
        result.setEsrbRatingUrl(cursor.getString(4));
        result.setTileImageUrl(cursor.getString(5));
        result.setBoxartImageUrl(cursor.getString(6));
        // The xboxOne column holds text: "Y" in either case gives true, and any other string gives
        // false.
        result.setXboxOne(cursor.getString(7).equalsIgnoreCase("Y"));
        result.setExophaseId(cursor.getString(8));
        result.setTimestamp(cursor.getLong(9));
        result.setLocale(cursor.getString(10));
        result.setBoxartImageUrlHiRes(cursor.getString(11));
        result.setStoreUrl(cursor.getString(12));
        result.setBackgroundImageUrl(cursor.getString(13));
        return result;
    }
}
