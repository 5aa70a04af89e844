package gamedb;

import android.database.Cursor;

import app.data.Friend2;

/**
 * Maps a User database record to the Friend2 POJO.
 */
public abstract class UserCursorMapper {

    /**
     * The projection must keep this order, because toUser reads title id, xuid and gamertag by
     * position 0 to 2.
     */
    public static final String[] COLUMNS = new String[]{
            "title_id",
            "xuid",
            "gamertag"
    };

    public static Friend2 toUser(Cursor cursor) {
        Friend2 result = new Friend2();
        result.setTitleId(cursor.getString(0));
        result.setXuid(cursor.getString(1));
        result.setGamertag(cursor.getString(2));
        return result;
    }
}
