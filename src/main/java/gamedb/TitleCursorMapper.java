/*
 * Builds a WidgetInfo from a cursor row projected with COLUMNS, reading title id, title, image URL
 * and type by position, so the array order must match these indexes.
 */
package gamedb;

import android.database.Cursor;

import app.data.WidgetInfo;

public abstract class TitleCursorMapper {

    public static final String[] COLUMNS = new String[]{
            "title_id",
            "title",
            "imageUrl",
            "type"
    };

    public static WidgetInfo toTitle(Cursor cursor) {
        WidgetInfo result = new WidgetInfo();
        result.setTitleId(cursor.getString(0));
        result.setTitle(cursor.getString(1));
        result.setImageUrl(cursor.getString(2));

        result.setType(cursor.getString(3));
        return result;
    }
}
