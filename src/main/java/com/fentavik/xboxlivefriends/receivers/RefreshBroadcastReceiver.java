/*
 * Handles a manual refresh request, such as the broadcast behind the game widget's buttonSettings
 * click, which carries a gamertag extra. If no refresh is running and a connection exists, it may
 * play a click sound and then enqueues a refresh for that gamertag. Without a connection it only
 * logs.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.fentavik.xboxlivefriends.lite.R;

import app.imageloader.ConnectivityChecker;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

public class RefreshBroadcastReceiver extends BroadcastReceiver {
    private Context context;

    private Intent intent;

    @Override
    public void onReceive(Context context, Intent intent) {

        this.context = context;
        this.intent = intent;

        String gamertag = intent.getStringExtra("gamertag");
        // The extra is read once and removed from the intent. A missing extra leaves gamertag
        // null, and null is passed on as is.
        intent.removeExtra("gamertag");

        if (XboxUtils.hasRunningRefresh(context,false)) {
            XboxUtils.writeDebugLog(context, "RefreshBroadcastReceiver.onReceive Refresh already running");
            return;
        }

        if (ConnectivityChecker.isConnected(context)) {
            XboxUtils.writeDebugLog(context, "RefreshBroadcastReceiver.onReceive StartXboxLiveStatusRefreshAsyncTask " + gamertag);

            // The sound preference defaults to on. Any failure while playing the sound is caught,
            // so the refresh below is still enqueued.
            try {
                // Play the refresh sound only when the ringer is in normal mode
                if (PreferenceStore.getBoolean(context, context.getResources().getString(R.string.pref_manual_refresh_sound), true)) {
                    AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
                    // Only normal ringer mode plays the sound. Silent and vibrate modes do
                    // nothing.
                    switch (audio.getRingerMode()) {
                        case AudioManager.RINGER_MODE_SILENT:
                            break;
                        case AudioManager.RINGER_MODE_NORMAL:
                            AssetFileDescriptor afd = context.getAssets().openFd("button1.mp3");
                            MediaPlayer notifySFX = new MediaPlayer();
                            notifySFX.setOnCompletionListener((MediaPlayer mp) -> {
                                if (mp != null) {
                                    mp.reset();
                                    mp.release();
                                }
                            });

                            notifySFX.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            // The descriptor can be closed once setDataSource has returned. The
                            // completion listener resets and releases the player after playback.
                            afd.close();

                            notifySFX.prepare();
                            notifySFX.setVolume(1.0f, 1.0f);
                            notifySFX.start();
                            break;
                        case AudioManager.RINGER_MODE_VIBRATE:
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Unlike the alarm-driven receivers, this passes true for the first and third
            // arguments along with the requested gamertag.
            XboxUtils.enqueueRefreshWork(true, context, true, false, gamertag);
        } else {
            XboxUtils.writeDebugLog(context, "RefreshBroadcastReceiver.onReceive No Valid Data Connection");

        }
    }
}
