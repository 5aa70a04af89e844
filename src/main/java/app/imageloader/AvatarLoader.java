package app.imageloader;

import android.app.Activity;
import android.graphics.Bitmap;
import android.util.LruCache;
import android.widget.ListView;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Pictures for list rows. loadAvatar returns a picture already in memory, or null after starting
 * its load; when a load succeeds the list's visible rows are redrawn and ask again.
 */
public class AvatarLoader {
    private final Activity activity;
    private final ListView listView;
    private final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(100);
    private final Set<String> loading = new HashSet<String>();
    private static final ExecutorService executor = Executors.newFixedThreadPool(3);

    public AvatarLoader(Activity activity, ListView listView) {
        this.activity = activity;
        this.listView = listView;
    }

    /**
     * Sizes are in dp; the flags go to BitmapLoader.loadBitmap. position is the caller's row, which
     * the redraw of the visible rows covers.
     */
    public Bitmap loadAvatar(final String url, final int maxAgeDays, final boolean flag, int position,
                             int width, int height, final boolean option) {
        if (url == null || url.length() == 0) {
            return null;
        }
        Bitmap bitmap = memory.get(url);
        if (bitmap != null) {
            return bitmap;
        }
        synchronized (loading) {
            if (!loading.add(url)) {
                return null;
            }
        }
        final int w = XboxUtils.dpToPx(activity, width);
        final int h = XboxUtils.dpToPx(activity, height);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap loaded = BitmapLoader.loadBitmap(activity.getApplicationContext(), url, flag, maxAgeDays, null, null, null, null, option, false, w, h);
                if (loaded != null) {
                    memory.put(url, loaded);
                }
                synchronized (loading) {
                    loading.remove(url);
                }
                if (loaded != null) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            listView.invalidateViews();
                        }
                    });
                }
            }
        });
        return null;
    }
}
