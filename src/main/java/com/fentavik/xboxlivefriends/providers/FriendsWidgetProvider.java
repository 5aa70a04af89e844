/*
 * Builds the friends home-screen widget and, when a preference turns it on, a persistent
 * notification that shows how many friends are online. Each entry point (onEnabled, onReceive,
 * onUpdate) ends in updateWidget. updateWidget reads counts and names from FriendsDataStore and
 * posts or cancels notification 1. It then builds one RemoteViews per widget id, with click
 * intents, up to three status labels, totals and the list adapter. On API 31 (S) and later, list
 * rows are built inline from FriendsViewFactory; below that, the list comes from
 * UpdateFriendsWidgetService. onUpdate also enqueues a unique WorkManager request before it
 * redraws.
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
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.NetworkOnMainThreadException;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;

import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.activity.GamertagDetailActivity;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.receivers.RefreshBroadcastReceiver;
import com.fentavik.xboxlivefriends.services.UpdateFriendsWidgetService;
import com.fentavik.xboxlivefriends.worker.XboxLiveStatusRefreshWorker;

import app.imageloader.PreferenceStore;
import app.imageloader.SyncBitmapRequest;
import app.imageloader.XboxUtils;

import app.data.Friend;
import app.data.FriendsDataStore;
import app.data.FriendsSummary;
import app.data.IndexedLabel;

import app.widget.FriendsViewFactory;

import app.notification.NotificationHelper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;


import androidx.core.app.NotificationCompat;

@SuppressWarnings("deprecation")
public class FriendsWidgetProvider extends AppWidgetProvider {

    public static String xboxLiveNameExtra = "com.fentavik.xboxlivefriends.XBOX_LIVE_NAME";
    public static String fromWidgetExtra = "com.fentavik.xboxlivefriends.FROM_WIDGET";
    public static String settingsAction = "com.fentavik.xboxlivefriends.SETTINGS";
    private static final Object lock = new Object();

    /**
     * Does nothing below API 31. On newer devices it enqueues one XboxLiveStatusRefreshWorker
     * under the unique name "FriendsWidgetProvider" with REPLACE, so each call cancels any pending
     * request of that name and restarts its 3650-day initial delay. The request also waits until
     * the device is charging.
     */
    private void scheduleWorker(Context context) {

        if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {
            Constraints constraints = new Constraints.Builder()
                    .setRequiresCharging(true)
                    .build();

            // Enqueue a unique one-time request for the refresh worker.
            OneTimeWorkRequest refreshWorkRequest =
                    new OneTimeWorkRequest.Builder(XboxLiveStatusRefreshWorker.class)
                            .setInitialDelay(3650, TimeUnit.DAYS)
                            .setConstraints(constraints)
                            .build();

            WorkManager.getInstance(context).enqueueUniqueWork(
                    "FriendsWidgetProvider", ExistingWorkPolicy.REPLACE, refreshWorkRequest);

        }

    }

    /**
     * Redraws the notification and every widget. A null id array means all widget ids of this
     * provider, which is what onEnabled and onReceive pass. The store is read once, and the
     * results are shared by the notification and all widgets.
     */
    private void updateWidget(final Context context, final AppWidgetManager appWidgetManager, int[] appWidgetIdAll) {

        // Read once at the start; it drives both the progress bar and, below API 31, which update
        // path is taken.
        boolean hasRunningRefresh = XboxUtils.hasRunningRefresh(context, true);
        XboxUtils.writeDebugLog(context,"FriendsWidgetProvider.updateWidget");

        if(appWidgetIdAll == null) {
            appWidgetIdAll = appWidgetManager.getAppWidgetIds(new ComponentName(context, FriendsWidgetProvider.class));
        }

        final SyncBitmapRequest syncBitmapRequest = new SyncBitmapRequest();
        final FriendsDataStore store = FriendsDataStore.getInstance(context);
        final FriendsSummary summary = store.getGamertagCounts();
        List<IndexedLabel> gameCounts = store.getShortStatusCounts();
        String persistentOnlineCountKey = context.getResources().getString(R.string.pref_persistent_online_count_notification);

        // When the preference is off, notification 1 is cancelled instead.
        if(PreferenceStore.getBoolean(context, persistentOnlineCountKey, false)) {

            // The same sum is shown as the widget's total online count.
            final int gamertagsOnline = summary.getOnlineOtherCount() + summary.getOnlineXboxOneCount();
            int imageResId;

            // Maps the count to a small-icon drawable. Counts 0 to 20 each get their own drawable,
            // and any other value falls to onlinenotification21; for example, 7 gives
            // onlinenotification7 and 35 gives onlinenotification21.
            switch (gamertagsOnline) {
                case 0:
                    imageResId = R.drawable.onlinenotification0;
                    break;
                case 1:
                    imageResId = R.drawable.onlinenotification1;
                    break;
                case 2:
                    imageResId = R.drawable.onlinenotification2;
                    break;
                case 3:
                    imageResId = R.drawable.onlinenotification3;
                    break;
                case 4:
                    imageResId = R.drawable.onlinenotification4;
                    break;
                case 5:
                    imageResId = R.drawable.onlinenotification5;
                    break;
                case 6:
                    imageResId = R.drawable.onlinenotification6;
                    break;
                case 7:
                    imageResId = R.drawable.onlinenotification7;
                    break;
                case 8:
                    imageResId = R.drawable.onlinenotification8;
                    break;
                case 9:
                    imageResId = R.drawable.onlinenotification9;
                    break;
                case 10:
                    imageResId = R.drawable.onlinenotification10;
                    break;
                case 11:
                    imageResId = R.drawable.onlinenotification11;
                    break;
                case 12:
                    imageResId = R.drawable.onlinenotification12;
                    break;
                case 13:
                    imageResId = R.drawable.onlinenotification13;
                    break;
                case 14:
                    imageResId = R.drawable.onlinenotification14;
                    break;
                case 15:
                    imageResId = R.drawable.onlinenotification15;
                    break;
                case 16:
                    imageResId = R.drawable.onlinenotification16;
                    break;
                case 17:
                    imageResId = R.drawable.onlinenotification17;
                    break;
                case 18:
                    imageResId = R.drawable.onlinenotification18;
                    break;
                case 19:
                    imageResId = R.drawable.onlinenotification19;
                    break;
                case 20:
                    imageResId = R.drawable.onlinenotification20;
                    break;
                default:
                    imageResId = R.drawable.onlinenotification21;
                    break;
            }

            String customOnlineCountKey = context.getResources().getString(R.string.pref_persistent_online_count_custom_notification);

            // With the custom option off, an InboxStyle notification is built with a grid of
            // pictures as its large icon. With it on, a custom layout with 15 slots is used.
            if(!PreferenceStore.getBoolean(context, customOnlineCountKey, false)) {

                // Canvas target sized to the system large-icon dimensions; each picture is drawn
                // into one cell of it.
                Bitmap bitmap = Bitmap.createBitmap((int)context.getResources().getDimension(android.R.dimen.notification_large_icon_width)
                        , (int)context.getResources().getDimension(android.R.dimen.notification_large_icon_height)
                        , Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                NotificationCompat.InboxStyle style = new NotificationCompat.InboxStyle();
                Bitmap icon = null;
                List<String> onlineFriendsList = store.getGamertagNames(true, false, true, true, "");
                List<Friend> friends = new ArrayList<>();

                String friendsLine1 = "";
                String friendsLine2 = "";
                String friendsLine3 = "";
                String friendsLine4 = "";

                String onlineNames = "";

                // Set true as soon as the list has one entry, so only an empty or null list falls
                // back to the zero-friends icon.
                boolean showPics = false;
                int x = 0;
                int y = 0;
                int iconSize = 5;
                BigDecimal gridSide;
                Friend friend;

                if (onlineFriendsList != null) {
                    // Pictures are laid out in a square grid of at most 5 x 5 cells
                    gridSide = new BigDecimal(Math.sqrt(onlineFriendsList.size() < 25 ? onlineFriendsList.size() : 25));
                    // Rounding the square root up gives the smallest square grid that holds every
                    // picture, for example 7 names give sqrt 2.65, so a 3 x 3 grid, and 30 names
                    // are capped at 25, giving 5.
                    gridSide = gridSide.setScale(0, BigDecimal.ROUND_UP);
                    // The division is integer division, so leftover pixels are dropped. An empty
                    // list gives a gridSide of 0, which is divided as 1.
                    iconSize = Math.round((int)context.getResources().getDimension(android.R.dimen.notification_large_icon_width) / (gridSide.intValue() == 0 ? 1 : gridSide.intValue()));

                    for (int a = 0; a < onlineFriendsList.size(); a++) {

                        // Every name goes into the notification text, including names past the
                        // 25th, which get no picture or inbox line.
                        onlineNames = onlineNames + (a == 0 ? "" : ", ") + onlineFriendsList.get(a);
                        showPics = true;

                        if (a >= 25) {
                            continue;
                        }

                        // When no Friend is found, the name is not added to any inbox line and a
                        // fallback drawable fills its cell.
                        friend = store.getGamertagByName(onlineFriendsList.get(a));

                        if (friend != null) {

                            // Fill the lines in order, moving to the next once a line is longer than 26 characters
                            if(friendsLine3.length() > 26) {
                                // The fourth line has no length limit, so all remaining names
                                // collect here.
                                friendsLine4 = friendsLine4 + (TextUtils.isEmpty(friendsLine4) ? "" : ", ") + onlineFriendsList.get(a);
                            } else if(friendsLine2.length() > 26) {
                                friendsLine3 = friendsLine3 + (TextUtils.isEmpty(friendsLine3) ? "" : ", ") + onlineFriendsList.get(a);
                            } else if(friendsLine1.length() > 26) {
                                friendsLine2 = friendsLine2 + (TextUtils.isEmpty(friendsLine2) ? "" : ", ") + onlineFriendsList.get(a);
                            } else {
                                friendsLine1 = friendsLine1 + (TextUtils.isEmpty(friendsLine1) ? "" : ", ") + onlineFriendsList.get(a);
                            }

                            try {
                                // Any exception drops only this picture, and its cell stays blank.
                                icon = syncBitmapRequest.load(context, friend.getGamerpicUrl(), false, 9999999, null, null, null, null, true, false, iconSize, iconSize);
                            } catch (Exception ex) {
                                // Ignore a picture that can't be loaded, leaving the cell empty
                                icon = null;
                            }

                        } else {
                            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.refreshnotificationicon);
                        }

                        if (icon != null) {
                            // Scaling forces the exact cell size whatever size the loader
                            // returned.
                            Bitmap pic = Bitmap.createScaledBitmap(icon, iconSize, iconSize, false);
                            // x and y count grid cells, not pixels. x wraps to 0 and y advances
                            // after gridSide cells, filling the grid row by row.
                            canvas.drawBitmap(pic, x * iconSize, y * iconSize, null);
                        }
                        // x advances even when no picture was drawn, so each cell keeps its
                        // position in list order. With gridSide 3, entries 0 to 2 fill row 0 and
                        // entry 3 lands at x 0, y 1.
                        x++;
                        if (x >= gridSide.intValue()) {
                            y++;
                            x = 0;
                        }
                    }
                }

                if(!TextUtils.isEmpty(friendsLine1) && !TextUtils.isEmpty(friendsLine1) ) {
                    // Lines are added in order, skipping any that stayed empty.
                    if (!TextUtils.isEmpty(friendsLine1)) {
                        style.addLine(friendsLine1);
                    }
                    if (!TextUtils.isEmpty(friendsLine2)) {
                        style.addLine(friendsLine2);
                    }
                    if (!TextUtils.isEmpty(friendsLine3)) {
                        style.addLine(friendsLine3);
                    }
                    if (!TextUtils.isEmpty(friendsLine4)) {
                        style.addLine(friendsLine4);
                    }
                }

                style.setSummaryText(XboxUtils.getPrimaryGamertag(context, true));

                // The picture grid is used when at least one name was listed; otherwise a fixed
                // zero-friends image is used.
                Bitmap iconBitmap = showPics ? bitmap : BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_zero_friends);

                // Id 1 is shared by both notification styles and by the cancel call, so each
                // update replaces the previous notification.
                NotificationHelper.showNotification(1, context
                        , gamertagsOnline + " " + context.getResources().getString(R.string.showPersistentOnlineCountNotificationText)
                        , onlineNames, imageResId, iconBitmap, style);

            } else {

                RemoteViews mContentView = new RemoteViews(context.getPackageName(), R.layout.custom_online_notification);

                String notificationTitle = gamertagsOnline + " " + context.getResources().getString(R.string.showPersistentOnlineCountNotificationText);
                String subTitle = "";

                mContentView.setTextViewText(R.id.title, notificationTitle);
                // "hh" is the 12-hour hour with no AM/PM marker.
                mContentView.setTextViewText(R.id.time, DateFormat.format("hh:mm", System.currentTimeMillis()));

                List<String> onlineFriendsList = store.getGamertagNames(true, false, true, true, "");
                List<Friend> friends = new ArrayList<>();

                // All 15 slots are set empty first, so slots beyond the online count show nothing.
                for (int a = 0; a < 15; a++) {
                    // Slot ids are looked up by field name, "gamerpic1" to "gamerpic15" and
                    // "gamertag1" to "gamertag15". R.id must declare all 15 of each.
                    mContentView.setImageViewBitmap(XboxUtils.getStaticIntField("gamerpic" + (a+1), R.id.class), null);
                    mContentView.setTextViewText(XboxUtils.getStaticIntField("gamertag" + (a+1), R.id.class), "");
                }

                Bitmap icon = null;
                if (onlineFriendsList != null) {

                    for (int a = 0; a < onlineFriendsList.size(); a++) {

                        // Only the first 15 names get a slot; the rest are not shown.
                        if (a >= 15) {
                            break;
                        }

                        Friend friend = store.getGamertagByName(onlineFriendsList.get(a));

                        if (friend != null) {
                            try {
                                icon = syncBitmapRequest.load(context, friend.getGamerpicUrl(), false, 3, null, null, null, null, false, false, 50, 50);
                            } catch (NetworkOnMainThreadException ex) {
                                // Ignore a picture that can't be loaded, leaving the slot empty
                                icon = null;
                            }

                        } else {
                            icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.refreshnotificationicon);
                        }

                        // Fills slot a + 1, overwriting the blank set above.
                        mContentView.setImageViewBitmap(XboxUtils.getStaticIntField("gamerpic" + (a + 1), R.id.class), icon);
                        mContentView.setTextViewText(XboxUtils.getStaticIntField("gamertag" + (a + 1), R.id.class), onlineFriendsList.get(a));
                    }
                }

                NotificationHelper.showCustomNotification(1, context, notificationTitle, subTitle, imageResId,
                        BitmapFactory.decodeResource(context.getResources(), R.drawable.refreshnotificationicon), mContentView);

            }


        } else {
            NotificationHelper.cancelNotification(context, 1);
        }

        Intent intent = new Intent(context, RefreshBroadcastReceiver.class);
        intent.setPackage(context.getPackageName());
        intent.putExtra("gamertag", "");
        // A fresh time-based data URI makes the intent differ under Intent.filterEquals, which
        // ignores extras. With request code 10 and FLAG_UPDATE_CURRENT, this gives the refresh
        // broadcast its own PendingIntent.
        intent.setData(Uri.parse("widget://" + System.currentTimeMillis()));

        PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 10, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Intent settingsIntent = new Intent(context, FriendsListActivity.class);
        settingsIntent.setPackage(context.getPackageName());
        settingsIntent.putExtra("FROM_WIDGET", true);
        settingsIntent.setData(Uri.parse("widget://" + System.currentTimeMillis()));
        settingsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // From API 31 a PendingIntent must state its mutability; this one is created mutable.
        // Older versions take FLAG_UPDATE_CURRENT alone.
        PendingIntent settingsPendingIntent = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) :
                PendingIntent.getActivity(context, 0, settingsIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        // Used only on the API 31 path, where list rows are built here instead of by the service.
        FriendsViewFactory factory = new FriendsViewFactory(context);

        // For each widget that needs an update:
        //   - Create a RemoteViews object for it
        //   - Set the text in the RemoteViews object
        //   - Tell the AppWidgetManager to show that views object for the widget.

        for (int i = 0; i < appWidgetIdAll.length; i++) {

            int appWidgetId = appWidgetIdAll[i];

            Intent serviceIntent = new Intent(context, UpdateFriendsWidgetService.class);
            serviceIntent.setPackage(context.getPackageName());
            serviceIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    appWidgetId);

            // Putting the intent's own URI form in its data makes the intent for each widget id
            // distinct, since filterEquals ignores extras. Without it, widgets could share one
            // list adapter.
            serviceIntent.setData(Uri.parse(serviceIntent
                    .toUri(Intent.URI_INTENT_SCHEME)));

            // Construct RemoteViews object for the app widget
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.widget_layout);
            // The buttonSettings view sends the refresh broadcast, and the xboxlogo view opens
            // FriendsListActivity.
            views.setOnClickPendingIntent(R.id.buttonSettings, refreshPendingIntent);
            views.setOnClickPendingIntent(R.id.xboxlogo, settingsPendingIntent);

            // All three labels are cleared first, so fewer than three status counts leave the
            // unused ones blank.
            views.setTextViewText(R.id.popularGame1, "");
            views.setTextViewText(R.id.popularGame2, "");
            views.setTextViewText(R.id.popularGame3, "");

            // For example, two entries give popularGame1 and popularGame2 as "label - count", and
            // popularGame3 stays empty.
            for(int j = 0; j < gameCounts.size() && j < 3; j++) {

                if(j == 0)
                    views.setTextViewText(R.id.popularGame1, gameCounts.get(j).getLabel() + " - " + gameCounts.get(j).getCount());

                if(j == 1)
                    views.setTextViewText(R.id.popularGame2, gameCounts.get(j).getLabel() + " - " + gameCounts.get(j).getCount());

                if(j == 2)
                    views.setTextViewText(R.id.popularGame3, gameCounts.get(j).getLabel() + " - " + gameCounts.get(j).getCount());
            }

            if(hasRunningRefresh) {
                views.setViewVisibility(R.id.widgetProgressBar, View.VISIBLE);
            } else {
                views.setViewVisibility(R.id.widgetProgressBar, View.GONE);
            }

            // The two ints are added first and then turned into a string, so 3 and 2 show as "5".
            views.setTextViewText(R.id.totalOnline, summary.getOnlineXboxOneCount() + summary.getOnlineOtherCount() + "");
            views.setTextViewText(R.id.totalFriends, summary.getFriendCount() + " Friends");

            // Set up the collection
            views.setRemoteAdapter(R.id.widgetList, serviceIntent);

            // The list_empty view is shown whenever the list adapter has no items.
            views.setEmptyView(R.id.widgetList, R.id.list_empty);

            Intent clickIntentTemplate = new Intent(context, GamertagDetailActivity.class);
            clickIntentTemplate.setPackage(context.getPackageName());
            // List rows supply fill-in intents that are merged into this template. It is mutable
            // from API 31 so those fill-ins can be applied.
            clickIntentTemplate.setData(Uri.parse("widget://" + System.currentTimeMillis()));

            PendingIntent clickPendingIntentTemplate = android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S ?
                    PendingIntent.getActivity(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE) :
                    PendingIntent.getActivity(context, 0, clickIntentTemplate, PendingIntent.FLAG_UPDATE_CURRENT);

            views.setPendingIntentTemplate(R.id.widgetList, clickPendingIntentTemplate);

            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.S) {

                // The view type count must be at least the number of distinct row layouts the
                // factory returns. Stable ids are the row positions.
                RemoteViews.RemoteCollectionItems.Builder collectionItemBuilder = new RemoteViews.RemoteCollectionItems.Builder()
                                                                                         .setViewTypeCount(5)
                                                                                         .setHasStableIds(true);

                for (int position = 0, count = factory.getCount(); position < count; position++) {
                    collectionItemBuilder.addItem(position, factory.getViewAt(position));
                }

                // Replaces the service-backed adapter set above on the same list view.
                views.setRemoteAdapter(R.id.widgetList, collectionItemBuilder.build());

                appWidgetManager.updateAppWidget(appWidgetIdAll[i], views);

            } else {

                // Below API 31, while a refresh is running, the whole view is pushed at once.
                if(hasRunningRefresh) {
                    try {
                        appWidgetManager.updateAppWidget(appWidgetIdAll[i], views);
                    } catch (Exception ex) {
                    }
                } else {

                    try {
                        // Otherwise the service-backed list is told to reload, and the views are
                        // pushed 200 ms later on the main looper. Each step swallows its
                        // exceptions, so one failing widget does not stop the loop.
                        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIdAll[i], R.id.widgetList);
                    } catch (Exception ex) {
                    }

                    try {
                        // The values are copied into final locals so the delayed lambda can
                        // capture them.
                        final int id = appWidgetIdAll[i];
                        final RemoteViews view = views;

                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(() -> appWidgetManager.updateAppWidget(id, view), 200);
                    } catch (Exception ex) {
                    }
                }
            }
        }

        XboxUtils.writeDebugLog(context,"FriendsWidgetProvider.updateWidget - Completed");
    }

    @Override
    public void onDisabled(Context context) {
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {

        XboxUtils.writeDebugLog(context,"FriendsWidgetProvider.onEnabled ");

        super.onEnabled(context);
        // Alarms are rescheduled before the first draw of the widgets.
        XboxUtils.rescheduleAlarms(context);

        // Update all widget ids
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidget(context, appWidgetManager, null);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        XboxUtils.writeDebugLog(context,"FriendsWidgetProvider.onReceive " + intent.getAction());
        // For an update broadcast, super dispatches to onUpdate, which already calls updateWidget,
        // so the widgets are built a second time below. Every other broadcast also redraws all
        // widgets.
        super.onReceive(context, intent);

        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        updateWidget(context, appWidgetManager, null);

    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIdAll) {

        XboxUtils.writeDebugLog(context,"FriendsWidgetProvider.onUpdate");
        // The worker is scheduled before the widgets are drawn, on each update broadcast.
        scheduleWorker(context);
        updateWidget(context, appWidgetManager, appWidgetIdAll);
        super.onUpdate(context, appWidgetManager, appWidgetIdAll);

    }
}
