/*
 * Turns the cursor's current row, projected with COLUMNS, into a CacheEntry by reading the
 * resource id, URL, timestamp as a long, and hash by position.
 */
package gamedb;

import android.database.Cursor;

import app.data.CacheEntry;

public abstract class ImageCursorMapper {

    public static String[] COLUMNS = new String[]{
            "image_resource_id",
            "image_url",
            "image_timestamp",
            "image_hash",
    };

    public static CacheEntry toImage(Cursor cursor) {
        CacheEntry result = new CacheEntry();
        result.setImageResourceId(cursor.getString(0));
        result.setImageUrl(cursor.getString(1));
        result.setImageTimestamp(cursor.getLong(2));
        result.setImageHash(cursor.getString(3));
        return result;
    }
}
