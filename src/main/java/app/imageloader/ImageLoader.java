package app.imageloader;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Loads a picture on a worker thread and sets it on an ImageView from the UI thread. The view keeps
 * what it shows when the picture can't be had.
 */
public class ImageLoader {
    private final Context context;
    private final Activity activity;

    public ImageLoader(Context context, Activity activity) {
        this.context = context.getApplicationContext();
        this.activity = activity;
    }

    /**
     * Sizes are in dp; the flags go to BitmapLoader.loadBitmap.
     */
    public void display(final String url, final int maxAgeDays, final boolean flag, final ImageView imageView,
                        final boolean option, int width, int height) {
        final int w = XboxUtils.dpToPx(context, width);
        final int h = XboxUtils.dpToPx(context, height);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = BitmapLoader.loadBitmap(context, url, flag, maxAgeDays, null, null, null, null, option, false, w, h);
                if (bitmap != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        }).start();
    }
}
