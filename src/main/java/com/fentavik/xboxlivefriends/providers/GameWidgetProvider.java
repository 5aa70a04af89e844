/*
 * Drives a home-screen widget that shows the primary gamertag's name, gamerscore and picture above
 * a list of games. Enabling, updating and every received broadcast all lead into updateWidget.
 * That method looks the gamertag up in the friends data store, builds one RemoteViews per widget
 * id and pushes it through AppWidgetManager. The picture is loaded on a separate thread that
 * returns its result through the bitmap field and the static accessors. The caller joins that
 * thread before it reads the field.
 */
package com.fentavik.xboxlivefriends.providers;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import com.fentavik.xboxlivefriends.activity.AchievementListActivity;
import com.fentavik.xboxlivefriends.activity.GamertagDetailActivity;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.receivers.RefreshBroadcastReceiver;
import com.fentavik.xboxlivefriends.services.UpdateGameWidgetService;
import com.fentavik.xboxlivefriends.worker.XboxLiveStatusRefreshWorker;

import app.imageloader.BitmapLoader;
import app.imageloader.PreferenceStore;
import app.imageloader.SyncBitmapRequest;
import app.imageloader.XboxUtils;

import java.util.Locale;
import java.util.concurrent.TimeUnit;

import app.data.FriendsDataStore;
import app.data.Friend;

import app.widget.GameViewFactory;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

public class GameWidgetProvider extends AppWidgetProvider {

    /**
     * Set at the start of each updateWidget call and read by the picture thread through
     * getContext.
     */
    private Context context;

    /**
     * Written by the loader thread through setBitmap, then scaled and replaced on the calling
     * thread after join. Each widget id overwrites it before it is used.
     */
    private Bitmap bitmap;

    static void setBitmap(GameWidgetProvider provider, Bitmap bitmap) {
        provider.bitmap = bitmap;
    }

    static Context getContext(GameWidgetProvider provider) {
        return provider.context;
    }

    /**
     * Only runs on Android 12 (S) and later; on older versions nothing is scheduled here. 3650
     * days is about ten years. The name "GameWidgetProvider" is passed with ExistingWorkPolicy.REPLACE on every
     * call.
     */
    private void scheduleRefreshWork(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            OneTimeWorkRequest workRequest = new OneTimeWorkRequest.Builder(XboxLiveStatusRefreshWorker.class)
                    .setInitialDelay(3650, TimeUnit.DAYS)
                    .setConstraints(new Constraints.Builder()
                            .setRequiresCharging(true)
                            .build())
                    .build();


            // REPLACE under a fixed name cancels any pending request and queues a new one. At most
            // one such request exists, and its long delay starts over on every call.
            WorkManager
                    .getInstance(context)
                    .enqueueUniqueWork("GameWidgetProvider",
                            ExistingWorkPolicy.REPLACE,
                            workRequest
                    );
        }
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {
        // Create RemoteViews object with the widget's layout.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.game_widget_layout);

        // Get the widget's new dimensions.
        int minWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int maxWidth = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_WIDTH);
        int minHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        int maxHeight = newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT);

        // Create a string with the current dimensions.
        String widthsHeights = String.format(Locale.getDefault(), "[%d-%d] x [%d-%d]", minWidth, maxWidth, minHeight, maxHeight);

        // Only the minimum width is stored, keyed per widget, so widget 7 writes
        // "GAME_WIDGET_WIDTH7". A missing option is stored as 0, the Bundle.getInt default.
        PreferenceStore.putInt(context, "GAME_WIDGET_WIDTH" + appWidgetId, newOptions.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH));

        // Call superclass implementation.
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId, newOptions);
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        XboxUtils.writeDebugLog(context, "GameWidgetProvider.onEnabled ");

        super.onEnabled(context);
        // Runs when the first instance is placed. Passing null ids makes updateWidget find every
        // instance itself.
        XboxUtils.rescheduleAlarms(context);
        updateWidget(context, AppWidgetManager.getInstance(context), null);

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        XboxUtils.writeDebugLog(context, "GameWidgetProvider.onReceive " + intent.getAction());

        // super.onReceive dispatches standard widget broadcasts to onUpdate and the other
        // callbacks. An update broadcast therefore redraws the widgets there and once more below.
        // Any other broadcast also reschedules the work and redraws every instance.
        super.onReceive(context, intent);
        scheduleRefreshWork(context);
        updateWidget( context, AppWidgetManager.getInstance(context), null);

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        XboxUtils.writeDebugLog(context, "GameWidgetProvider.onUpdate");

        super.onUpdate(context, appWidgetManager, appWidgetIds);

        // Replays the options callback per id so the stored width matches each widget's current
        // options before the views are built.
        for (int appWidgetId : appWidgetIds) {
            onAppWidgetOptionsChanged(
                    context, appWidgetManager, appWidgetId, appWidgetManager.getAppWidgetOptions(appWidgetId));
        }
        updateWidget(context, appWidgetManager, appWidgetIds);

    }

    private void updateWidget(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        XboxUtils.writeDebugLog(context, "GameWidgetProvider.updateWidget");

        this.context = context;

        if (appWidgetIds == null) {
            appWidgetIds = appWidgetManager.getAppWidgetIds(
                    new ComponentName(context, GameWidgetProvider.class));
        }

        SyncBitmapRequest safeFuture = new SyncBitmapRequest();

        final FriendsDataStore friendsDataStore = FriendsDataStore.getInstance(context);
        final String xboxLiveName = XboxUtils.getPrimaryGamertag(context, false);

        // Nothing is drawn when no primary gamertag is set or the store has no entry for it, and
        // the widgets keep their last views.
        if (!TextUtils.isEmpty(xboxLiveName)) {
            final Friend friend = friendsDataStore.getGamertagByName(xboxLiveName);

            // If there is no friend, then do not continue
            if (friend != null) {
                final Intent refreshIntent =  new Intent(context, RefreshBroadcastReceiver.class);
                refreshIntent.setPackage(context.getPackageName());
                refreshIntent.putExtra("gamertag", friend.getGamertag());
                // All widgets share this broadcast under request code 12. FLAG_UPDATE_CURRENT
                // makes later calls overwrite the gamertag extra on the existing PendingIntent.
                final PendingIntent refreshPendingIntent =
                        PendingIntent.getBroadcast(context, 12, refreshIntent, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

                final Intent intent = new Intent(context, GamertagDetailActivity.class);
                intent.setPackage(context.getPackageName());
                intent.putExtra(FriendsWidgetProvider.fromWidgetExtra, true);
                intent.putExtra(FriendsWidgetProvider.xboxLiveNameExtra, friend.getGamertag());

                final PendingIntent showDetails;

                // From Android 12 a PendingIntent must declare its mutability. Both branches use
                // request code 2, shared by every widget.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    showDetails = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                } else {
                    showDetails = PendingIntent.getActivity(context, 2, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                }

                GameViewFactory gameViewFactory = new GameViewFactory(context);

                for (int i = 0; i < appWidgetIds.length; i++) {
                    final Intent serviceIntent = new Intent(context, UpdateGameWidgetService.class);
                    serviceIntent.setPackage(context.getPackageName());
                    // Intent.filterEquals ignores extras. Copying them into the data URI below
                    // makes each widget's service intent distinct, so widgets do not share one
                    // adapter binding.
                    serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetIds[i]);

                    // Embed the extras in the data URI
                    serviceIntent.setData(Uri.parse(serviceIntent.toUri(Intent.URI_INTENT_SCHEME)));

                    RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.game_widget_layout);

                    views.setOnClickPendingIntent(R.id.buttonSettings, refreshPendingIntent);
                    views.setOnClickPendingIntent(R.id.gamertagPic, showDetails);

                    // Update gamertag
                    views.setTextViewText(R.id.gamertag, friend.getGamertag());
                    views.setTextViewText(R.id.gamertagscore, friend.getGamerscore().toString());

                    // Set the collection adapter
                    views.setRemoteAdapter(R.id.widgetGameList, serviceIntent);
                    // On Android 12 and later this service adapter is overridden by the later
                    // setRemoteAdapter call with in-memory items.
                    views.setEmptyView(R.id.widgetGameList, R.id.list_empty);

                    // Set Progress bar visibility
                    // Optionally notify the users that a background update is happening
                    if (XboxUtils.hasRunningRefresh(context,true)) {
                        views.setViewVisibility(R.id.widgetProgressBar, View.VISIBLE);
                    } else {
                        views.setViewVisibility(R.id.widgetProgressBar, View.GONE);
                    }

                    try {
                        // Load the gamertag picture and scale it down to at most 33dp
                        Thread t = new Thread(new Runnable() {
                            public void run() {
                                setBitmap(GameWidgetProvider.this, BitmapLoader.loadBitmap(GameWidgetProvider.getContext(GameWidgetProvider.this), friend.getGamerpicUrl(), false, 99999, null, null, null, null, false, false, 100, 100));

                            }
                        });

                        // join blocks until the load finishes, which makes the load synchronous.
                        // It also makes the bitmap written by setBitmap visible on the next line.
                        t.start();
                        t.join();

                        // A failed load leaves the field null, so the bundled broken-file icon is
                        // used.
                        if (bitmap == null) {
                            bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.broken_file_icon_hi);

                        }

                        // Each side is capped at 33dp on its own, so the aspect ratio can change.
                        // With a 99px cap, 200x100 becomes 99x99 and 40x60 stays 40x60.
                        int width = bitmap.getWidth() < XboxUtils.dpToPx(context, 33) ? bitmap.getWidth() : XboxUtils.dpToPx(context, 33);
                        int height = bitmap.getHeight() < XboxUtils.dpToPx(context, 33) ? bitmap.getHeight() : XboxUtils.dpToPx(context, 33);

                        bitmap = Bitmap.createScaledBitmap(bitmap, width, height, false);
                        views.setImageViewBitmap(R.id.gamertagPic, bitmap);

                    } catch (Exception e) {
                        // A picture failure is only printed, and the remaining views are still
                        // built and pushed.
                        e.printStackTrace();

                    }

                    // On click intent template
                    final Intent detailsIntent = new Intent(context, AchievementListActivity.class);
                    detailsIntent.setPackage(context.getPackageName());

                    // List items merge their fill-in intents into this request-code-0 template,
                    // which needs FLAG_MUTABLE on Android 12 and later to accept them.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, detailsIntent, PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setPendingIntentTemplate(R.id.widgetGameList, viewPendingIntent);
                    } else {
                        PendingIntent viewPendingIntent = PendingIntent.getActivity(context, 0, detailsIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        views.setPendingIntentTemplate(R.id.widgetGameList, viewPendingIntent);
                    }

                    // On Android 12 and later the list items are handed to the widget directly
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                        // Item ids are the positions 0 to count-1 and are declared stable. The
                        // rows may use at most five distinct layouts.
                        RemoteViews.RemoteCollectionItems.Builder collectionBuilder = new RemoteViews.RemoteCollectionItems.Builder().setViewTypeCount(5).setHasStableIds(true);

                            for (int key = 0, count = gameViewFactory.getCount(appWidgetIds[i]); key < count; key++) {
                                collectionBuilder.addItem(key, gameViewFactory.getView(key));
                            }

                        views.setRemoteAdapter(R.id.widgetGameList, collectionBuilder.build());
                        // The items travel inside the RemoteViews, so pushing them updates the
                        // list without a data-changed notification.
                        appWidgetManager.updateAppWidget(appWidgetIds[i], views);
                    } else {

                        try {
                            // Before Android 12 the list comes from UpdateGameWidgetService, so
                            // the host is told to requery it. A failure here does not stop the
                            // view update.
                            appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds[i], R.id.widgetGameList);
                        } catch (Exception ex) {
                            // Do nothing.
                        }

                        try {
                            // Copied to a local because the lambda can only capture effectively
                            // final variables, and i keeps changing.
                            int appWidgetId = appWidgetIds[i];
                            Handler handler = new Handler(Looper.getMainLooper());

                            // The push runs on the main looper 200 ms later, after this method has
                            // returned and after the data-changed notice.
                            handler.postDelayed(() -> {
                                appWidgetManager.updateAppWidget(appWidgetId, views);
                            }, 200);

                        } catch (Exception ignored) {

                        }
                    }
                }

                XboxUtils.writeDebugLog(context, "GameWidgetProvider.updateWidget - Completed");

            }
        }
    }
}
