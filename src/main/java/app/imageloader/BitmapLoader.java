package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import app.data.CacheEntry;
import app.data.FriendsDataStore;
import app.net.ImageDownloader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Loads pictures by URL through a file cache in the external cache folder "XboxLiveFriendsWidget",
 * which WidgetImageProvider serves to the widgets. A cache key becomes a file name through its
 * name-based UUID, so the name holds no "/". The imagecache table keeps when each URL was fetched.
 */
public abstract class BitmapLoader {
    public static final String AUTHORITY = "com.fentavik.xboxlivefriends.lite.widgetimageprovider";

    /**
     * Returns the picture at url: the cached file while its fetch is less than maxAgeDays old,
     * otherwise a fresh download, which is cached; if the download fails, the old file. It is
     * decoded no smaller than width x height pixels. The callers pass null for the four objects
     * and nothing here reads them or the last two flags; flag goes to the downloader.
     */
    public static Bitmap loadBitmap(Context context, String url, boolean flag, int maxAgeDays,
                                    Object view, Object progress, Object handler, Object extra,
                                    boolean option1, boolean option2, int width, int height) {
        if (url == null || url.length() == 0) {
            return null;
        }
        File file = getImageFile(context, url);
        FriendsDataStore store = FriendsDataStore.getInstance(context);
        CacheEntry entry = store.getCachedImage(url);
        boolean known = entry != null && entry.getImageResourceId() != null;
        if (!file.exists() || !known || System.currentTimeMillis() - entry.getImageTimestamp() > maxAgeDays * 86400000L) {
            byte[] bytes = new ImageDownloader().downloadBytes(context, url, flag);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            if (bytes != null) {
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
            }
            // Only a body that decodes as a picture replaces the cached file.
            if (bounds.outWidth > 0 && write(file, bytes, null)) {
                if (known) {
                    store.updateImageTimestamp(url);
                } else {
                    store.cacheImage(url);
                }
            }
        }
        return file.exists() ? decode(file, width, height) : null;
    }

    /**
     * Caches the picture under key (a URL) scaled to width x height dp, as the file read back by
     * getImageUri(context, key + width + height). It is rewritten only when the source file is newer.
     */
    public static void cacheScaledImage(Context context, String key, int width, int height) {
        int w = XboxUtils.dpToPx(context, width);
        int h = XboxUtils.dpToPx(context, height);
        Bitmap source = loadBitmap(context, key, false, 360, null, null, null, null, false, false, w, h);
        File scaled = getImageFile(context, key + width + height);
        if (source != null && scaled.lastModified() <= getImageFile(context, key).lastModified()) {
            write(scaled, null, Bitmap.createScaledBitmap(source, w, h, true));
        }
    }

    public static boolean isImageCached(Context context, String key) {
        return getImageFile(context, key).exists();
    }

    public static Uri getImageUri(Context context, String key) {
        return Uri.parse("content://" + AUTHORITY + "/" + getImageFile(context, key).getName());
    }

    private static File getImageFile(Context context, String key) {
        return new File(context.getExternalCacheDir(), "XboxLiveFriendsWidget/" + UUID.nameUUIDFromBytes(String.valueOf(key).getBytes()));
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps the picture at least
     * width x height.
     */
    private static Bitmap decode(File file, int width, int height) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), opts);
        opts.inSampleSize = 1;
        while (width > 0 && height > 0
                && opts.outWidth / (opts.inSampleSize * 2) >= width && opts.outHeight / (opts.inSampleSize * 2) >= height) {
            opts.inSampleSize *= 2;
        }
        opts.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), opts);
    }

    /**
     * Writes the bytes, or else the bitmap as PNG. Returns false when the file can't be written.
     */
    private static boolean write(File file, byte[] bytes, Bitmap bitmap) {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            if (bytes != null) {
                out.write(bytes);
            } else {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
