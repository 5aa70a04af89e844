package app.imageloader;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * BitmapLoader.loadBitmap run on a worker thread that the caller waits for, so a widget update on
 * the main thread gets its picture without network access on that thread.
 */
public class SyncBitmapRequest {

    public Bitmap load(final Context context, final String url, final boolean flag, final int maxAgeDays,
                       final Object view, final Object progress, final Object handler, final Object extra,
                       final boolean option1, final boolean option2, final int width, final int height) {
        final Bitmap[] result = new Bitmap[1];
        Thread loader = new Thread(new Runnable() {
            @Override
            public void run() {
                result[0] = BitmapLoader.loadBitmap(context, url, flag, maxAgeDays, view, progress, handler, extra, option1, option2, width, height);
            }
        });
        loader.start();
        try {
            loader.join();
        } catch (InterruptedException e) {
            return null;
        }
        return result[0];
    }
}
