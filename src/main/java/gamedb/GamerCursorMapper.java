/*
 * Turns the cursor's current row into a Friend by reading columns by position in the order of
 * COLUMNS. Flags such as online, notification, favourite and selected are copied as raw strings
 * without parsing, while the timestamp columns are read as longs. Several column names differ from
 * the setters they feed, so the index, not the name, ties each column to its field.
 */
package gamedb;

import android.database.Cursor;

import app.data.Friend;

/**
 * Maps a Cursor to the Gamer POJO.
 */
public abstract class GamerCursorMapper {

    /**
     * The position of each name is the index toGamer reads; reordering this array without shifting
     * the reads below sends values into the wrong fields.
     */
    public static final String[] COLUMNS = new String[]{
            "gamertag_id",
            "gamertag",
            "gamerpic_url",
            "motto",
            "status",
            "previous_status",
            "online",
            "gamerscore",
            "notification",
            "favourite",
            "reputation",
            "avatar_image",
            "gamertag_sound",
            "exophaseTimestamp",
            "xboxOne",
            "exophase_id",
            "status_timestamp",
            "selected",
            "exophase_game_list_timestamp",
            "gamercard_timestamp",
            "last_online_timestamp",
            "full_game_list",
            "real_name",
            "usa_list_required",
            "secondry_info",
            "short_status",
            "japan_list_required",
            "japan_list_timestamp",
            "xuid",
            "primary_user"
    };

    public static Friend toGamer(Cursor cursor) {
        Friend result = new Friend();
        // The gamertag_id column becomes the Friend's id.
        result.setId(cursor.getInt(0));
        result.setGamertag(cursor.getString(1));
        result.setGamerpicUrl(cursor.getString(2));
        result.setMotto(cursor.getString(3));
        result.setStatus(cursor.getString(4));
        result.setPreviousStatus(cursor.getString(5));
        // The online flag is stored as text and passed through unchanged.
        result.setOnline(cursor.getString(6));
        result.setGamerscore(cursor.getString(7));
        // The notification column feeds the notify flag.
        result.setNotifyFlag(cursor.getString(8));
        result.setFavouriteFlag(cursor.getString(9));
        result.setReputation(cursor.getString(10));
        result.setAvatarImage(cursor.getString(11));
        // The gamertag_sound column feeds the notify ringtone.
        result.setNotifyRingtone(cursor.getString(12));
        // Timestamp columns at indexes 13, 16, 18, 19, 20 and 27 are read with getLong.
        result.setExophaseTimestamp(cursor.getLong(13));
        result.setXboxOne(cursor.getString(14));
        result.setExophaseId(cursor.getString(15));
        result.setStatusTimestamp(cursor.getLong(16));
        result.setSelectedFlag(cursor.getString(17));
        result.setExophaseGameListTimestamp(cursor.getLong(18));
        result.setGamercardTimestamp(cursor.getLong(19));
        result.setLastOnlineTimestamp(cursor.getLong(20));
        result.setFullGameList(cursor.getString(21));
        result.setRealName(cursor.getString(22));
        result.setUsaListRequired(cursor.getString(23));
        // The column is spelled secondry_info in COLUMNS and feeds setSecondaryInfo.
        result.setSecondaryInfo(cursor.getString(24));
        result.setShortStatus(cursor.getString(25));
        result.setJapanListRequired(cursor.getString(26));
        result.setJapanListTimestamp(cursor.getLong(27));
        result.setXuid(cursor.getString(28));
        return result;
    }
}
