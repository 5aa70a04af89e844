package gamedb;

import android.database.Cursor;

import app.data.Presence;

/**
 * Maps a presence database record to the Presence POJO.
 */
public abstract class UserCursorMapper {

    /**
     * The projection must keep this order, because toPresence reads title id, xuid and gamertag by
     * position 0 to 2.
     */
    public static final String[] COLUMNS = new String[]{
            "title_id",
            "xuid",
            "gamertag"
    };

    public static Presence toPresence(Cursor cursor) {
        Presence result = new Presence();
        result.setTitleId(cursor.getString(0));
        result.setXuid(cursor.getString(1));
        result.setGamertag(cursor.getString(2));
        return result;
    }
}
