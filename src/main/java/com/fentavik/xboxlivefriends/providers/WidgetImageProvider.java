/*
 * Gives read-only access to image files kept in a widget subfolder of the app's external cache.
 * Only openFile does any work. query and insert return null, update and delete return 0, and
 * getType reports every URI as an image.
 */
package com.fentavik.xboxlivefriends.providers;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public class WidgetImageProvider extends ContentProvider {

    public WidgetImageProvider() {
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        // at least called by the contentResolver to report the type
        return "image/*";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        return null;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    // interface for a file provider
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {

        List<String> path = uri.getPathSegments();
        if (path.isEmpty()) {
            throw new FileNotFoundException();
        }
        String baseName = path.get(0);

        // Reject names that would leave the widget image folder
        if (baseName.contains("/") || baseName.equals("..")) throw new FileNotFoundException(baseName);

        // Widget images are kept in the external cache folder
        File privateFile = new File(getContext().getExternalCacheDir(), "XboxLiveFriendsWidget" + "/" + baseName);
        // A missing file is reported with its full path. The mode the caller requested is ignored.
        if (privateFile.exists() == false) throw new FileNotFoundException(privateFile.getAbsolutePath());
        // and open it read-only
        return ParcelFileDescriptor.open(privateFile, ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
