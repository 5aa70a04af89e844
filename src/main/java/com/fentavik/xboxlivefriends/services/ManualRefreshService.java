/*
 * Short-lived started service behind a manual refresh. Unless another refresh is already running,
 * it may play a short bundled sound and then queue the refresh work. It stops itself in the same
 * call. Binding returns an empty binder with no methods.
 */
package com.fentavik.xboxlivefriends.services;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.fentavik.xboxlivefriends.lite.R;

import app.data.FriendsDataStore;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import androidx.core.app.NotificationCompat;

public class ManualRefreshService extends Service {

    private final IBinder binder = new ManualRefreshBinder();

    public class ManualRefreshBinder extends Binder {
    }

    /* (non-Javadoc)
     * @see android.app.Service#onBind(android.content.Intent) */
    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private MediaPlayer player;
    private FriendsDataStore database;

    /* (non-Javadoc)
     * @see android.app.Service#onCreate() */
    @Override
    public void onCreate() {
        XboxUtils.writeDebugLog(getApplicationContext(), "ManualRefreshService.onCreate");

        // On API 26 and up, it ensures the notification channel exists and prepares a builder on
        // the "default" channel id with a subtext and icons.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            XboxUtils.ensureNotificationChannel(this, null, null);

            NotificationCompat.Builder n = new NotificationCompat.Builder(this, "default");
            n.setSubText("Xbox Live Manual Refresh");

            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_autorenew_black_48dp);
            n.setSmallIcon(R.drawable.refreshnotificationicon).setLargeIcon(bm);
        }

        database = FriendsDataStore.getInstance(getApplicationContext());
    }

    /* (non-Javadoc)
     * @see android.app.Service#onDestroy() */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /* (non-Javadoc)
     * @see android.app.Service#onStartCommand(android.content.Intent, int, int) */
    @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
        XboxUtils.writeDebugLog(getApplicationContext(), "ManualRefreshService.onStartCommand");

        // When a refresh is already running, the service stops at once, with no sound and no new
        // work. START_NOT_STICKY keeps the system from recreating it after a kill.
        if (XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
            stopSelf();
            return START_NOT_STICKY;
        }

        // Any failure while opening, preparing or playing the sound is printed and swallowed, so
        // the refresh work below is still enqueued.
        try {
            // The sound preference counts as on when unset. Silent and vibrate ringer modes play
            // nothing; only normal mode plays the asset.
            if (PreferenceStore.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_manual_refresh_sound), true)) {
                AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
                switch (audioManager.getRingerMode()) {
                    case AudioManager.RINGER_MODE_SILENT:
                        break;
                    case AudioManager.RINGER_MODE_VIBRATE:
                        break;
                    case AudioManager.RINGER_MODE_NORMAL:
                        AssetFileDescriptor afd = getAssets()
                                .openFd("button1.mp3");

                        // When playback completes, the listener resets and releases the player and
                        // calls stopSelf again.
                        player = new MediaPlayer();
                        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mp) {
                                if (mp != null) {
                                    mp.reset();
                                    mp.release();
                                }

                                stopSelf();
                            }
                        });
                        // The asset descriptor gives the offset and length of the file inside the
                        // package, so the player reads only that slice. The descriptor is closed
                        // once the data source is set.
                        player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                        afd.close();
                        player.prepare();
                        player.setVolume(1F, 1F);
                        player.start();
                        break;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The refresh itself runs as queued work with these arguments; this service does no
        // network work of its own.
        XboxUtils.enqueueRefreshWork(false, getApplicationContext(), true, false, null);

        stopSelf();

        return START_NOT_STICKY;
    }
}
