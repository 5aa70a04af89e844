/*
 * Turns the cursor's current row into an Achievement by reading columns by position, so the query
 * must project COLUMNS in exactly this order, with index n read below being COLUMNS[n].
 */
package gamedb;

import android.database.Cursor;

import app.data.Achievement;

/**
 * Maps a Cursor to the Achievement POJO.
 */
public abstract class AchievementCursorMapper {

    public static String[] COLUMNS = new String[]{
            "gamertag_id",
            "game_id",
            "achievement_id",
            "title",
            "description",
            "gamerscore",
            "image_url",
            "timestamp",
            "unlock_text",
            "progress_current",
            "progress_target",
            "participation_type"
    };

    /**
     * Reads only the row the cursor already points at and does not move the cursor.
     */
    public static Achievement toAchievement(Cursor cursor) {
        Achievement result = new Achievement();
        result.setGamertagId(cursor.getInt(0));
        result.setGameId(cursor.getInt(1));
        result.setAchievementId(cursor.getString(2));
        result.setTitle(cursor.getString(3));
        result.setDescription(cursor.getString(4));
        result.setGamerscore(cursor.getInt(5));
        result.setImageUrl(cursor.getString(6));
        // The timestamp column is read as a long, unlike the other numeric fields, which are read
        // as ints.
        result.setTimestamp(cursor.getLong(7));
        result.setUnlockText(cursor.getString(8));
        result.setProgressCurrent(cursor.getInt(9));
        result.setProgressTarget(cursor.getInt(10));

        result.setParticipationType(cursor.getString(11));
        // A null or empty participation type is replaced with "Individual", so callers never see a
        // blank value here.
        if (result.getParticipationType() == null || result.getParticipationType().isEmpty())
            result.setParticipationType("Individual");

        return result;
    }
}
