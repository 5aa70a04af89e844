/*
 * Shows one gamertag's profile header and a grid of that gamertag's games, and handles favourite,
 * notification, delete and refresh actions for it. onCreate loads the gamertag by the name in the
 * launching intent and draws the header. The game grid is built only after both the shared-element
 * entry transition and the header colour extraction have finished. A refresh queues background
 * work, polls on a worker thread until that work ends, then reloads the gamertag and rebuilds the
 * grid on the main thread. Meanwhile a broadcast receiver draws per-task progress rows over the
 * layout. onPause finishes the activity unless `returningFromChild` was set just before.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.Fade;
import android.transition.Transition;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fentavik.xboxlivefriends.CustomRelativeLayout;
import com.fentavik.xboxlivefriends.CustomScrollView;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import app.imageloader.AvatarLoader;
import app.imageloader.BitmapLoader;
import app.imageloader.StatusBarHelper;
import app.imageloader.SyncBitmapRequest;
import app.imageloader.XboxUtils;

import app.data.FriendsDataStore;
import app.data.Friend;
import app.data.GamertagGame;
import app.data.GamePage;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.palette.graphics.Palette;
import app.notification.ErrorToast;
import app.notification.NotificationHelper;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import app.progress.ProgressKeys;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The activity also serves as the swipe-to-refresh listener. Most of its state lives in fields
 * shared by the UI callbacks, the broadcast receiver and the refresh worker thread.
 */
public class GamertagDetailActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private FriendsDataStore database = null;
    private Friend gamertag = null;
    private BroadcastReceiver progressReceiver;
    private SwipeRefreshLayout swipeRefresh;
    /**
     * Set true on the refresh worker thread and back to false on the main thread. While it is
     * true, selectGameOnClickHandler ignores taps on games.
     */
    private Boolean refreshing = false;
    private ListView gameList;
    /**
     * Read and cleared by onPause. When it is true the next pause keeps the activity; otherwise
     * the pause finishes it. It is set before refreshes and before opening a game, so those do not
     * close this screen.
     */
    private boolean returningFromChild = false;
    private int showcaseStep = 0;
    private boolean fromWidget = false;
    private AvatarLoader imageLoader;
    private ShowcaseView showcaseView;
    private int placeholderCount = 0;
    private int extraCount = 0;
    private CustomRelativeLayout mainLayout;
    private ImageView gamerPicView;
    private LinearLayout headerSection;
    private CustomScrollView backgroundScrollView;
    /**
     * Number of game cells per list row. updateGameColumns recomputes it from the list width, and
     * it is passed both to the database page query and to GameRowAdapter.
     */
    private int gameColumns = 4;
    /**
     * Maps a list position (boxed Integer) to the pixel height last measured for that row.
     * computeScrollOffset fills it as rows come into view.
     */
    private Dictionary rowHeights = new Hashtable();
    private int accentColor = 0;
    /**
     * Together with imageLoaded, this lets whichever of the entry transition and the palette
     * callback finishes second build the game list.
     */
    private boolean transitionFinished = false;
    private boolean imageLoaded = false;
    /**
     * The progress panel added to mainLayout by the broadcast receiver. It is null until the first
     * progress broadcast and is reset to null when a refresh ends.
     */
    private View progressView = null;
    /**
     * Serialises the receiver's panel updates. The receiver's onReceive holds it for the whole
     * update.
     */
    private Object lock = new Object();
    /**
     * Gamer picture edge, in dp, passed to XboxUtils.dpToPx. onCreate replaces it with a quarter
     * of the screen width, clamped back to 100 when out of range.
     */
    private float gamerPicSize = 100;
    /**
     * Header height in dp. It sizes the background scroll view, the shading, the empty view's top
     * padding and the gap row at the top of the list.
     */
    private float headerHeight = 205;

    /**
     * Converts dp to pixels using the screen's horizontal physical dpi over the 160-dpi baseline,
     * not the logical density. For example, xdpi 320 gives 80 dp → 80 × 2 = 160 px.
     */
    public int dpToPx(final int dip) {
        return Math.round(dip * (getApplicationContext().getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Replaces any earlier receiver with a new one for the app's progress action. At most one
     * receiver stays registered through this field; onPause, onDestroy and the end of a refresh
     * unregister it.
     */
    private void registerProgressReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.fentavik.xboxlivefriends.PROGRESS");
        // Unregistering a receiver that is no longer registered throws, so the exception is
        // swallowed and the new receiver is still created.
        try {
            if (progressReceiver != null) {
                this.unregisterReceiver(progressReceiver);
            }
        } catch (Exception e) {
        }
        // Each broadcast carries a ProgressKeys object. Its key identifies one row in the panel,
        // its type picks the warning list or the progress list, and its completion flag decides
        // whether the row is added, updated or removed.
        progressReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                System.err.println("progressBroadcastReceiver recevied progress");
                // Receivers registered without a Handler run on the main thread, so the view work
                // here happens on the UI thread. The lock also keeps panel creation and row
                // changes atomic with respect to anything else holding it.
                synchronized (lock) {
                    CustomRelativeLayout mainLayout = findViewById(R.id.mainLayout);
                    ProgressKeys progress = (ProgressKeys) (intent.getSerializableExtra("ProgressVO"));
                    LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                    View existingView = null;
                    LinearLayout progressList;
                    // The panel already exists, so the row for this key is searched for only in
                    // the list matching the broadcast's type. A warning and a progress row with
                    // the same key live in different lists.
                    if (progressView != null) {
                        if (progress.getType() == ProgressKeys.ProgressType.WARNING) {
                            progressList = (LinearLayout) progressView.findViewById(R.id.WarningListLayout);
                        } else {
                            progressList = (LinearLayout) progressView.findViewById(R.id.ProgressListLayout);
                        }
                        for (int i = 0; i < progressList.getChildCount(); i++) {
                            View view = progressList.getChildAt(i);
                            // Row tags hold the progress key set at 179, and they are compared
                            // ignoring case. The first matching row wins.
                            if (view.getTag() != null && view.getTag().toString().equalsIgnoreCase(progress.getKey())) {
                                existingView = view;
                                break;
                            }
                        }
                    } else {
                        // The panel is inflated and added on the first broadcast, even when that
                        // broadcast reports completion. In that case the panel stays on screen
                        // with empty lists.
                        progressView = inflater.inflate(R.layout.progress_view, mainLayout, false);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
                        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
                        progressView.setLayoutParams(params);
                        mainLayout.addView(progressView);
                        if (progress.getType() == ProgressKeys.ProgressType.WARNING) {
                            progressList = (LinearLayout) progressView.findViewById(R.id.WarningListLayout);
                        } else {
                            progressList = (LinearLayout) progressView.findViewById(R.id.ProgressListLayout);
                        }
                    }
                    // Three outcomes. An incomplete task updates its row, creating it if needed. A
                    // complete task with a row removes that row. A complete task without a row
                    // changes nothing.
                    if (!progress.isComplete() || existingView != null) {
                        if (!progress.isComplete()) {
                            if (existingView == null) {
                                if (progress.getType() == ProgressKeys.ProgressType.WARNING) {
                                    existingView = (LinearLayout) inflater.inflate(R.layout.progress_view_row_warning, mainLayout, false);
                                } else if (progress.getType() == ProgressKeys.ProgressType.PROGRESS_INDETERMINATE) {
                                    existingView = (RelativeLayout) inflater.inflate(R.layout.progress_view_row_indeterminate, mainLayout, false);
                                } else {
                                    existingView = (RelativeLayout) inflater.inflate(R.layout.progress_view_row_percentage, mainLayout, false);
                                }
                                // Tagging the new row with the key lets later broadcasts for the
                                // same task find and update it instead of adding a duplicate.
                                existingView.setTag(progress.getKey());
                                progressList.addView(existingView);
                            }
                            if (progress.getType() == ProgressKeys.ProgressType.WARNING) {
                                ((TextView) existingView.findViewById(R.id.progressViewText)).setText(progress.getText());
                            } else if (progress.getType() == ProgressKeys.ProgressType.PROGRESS_INDETERMINATE) {
                                ((TextView) existingView.findViewById(R.id.progressViewText)).setText(progress.getText());
                                ((ProgressBar) existingView.findViewById(R.id.pB1)).setProgress(progress.getValue());
                                ((ProgressBar) existingView.findViewById(R.id.pB1)).setMax(progress.getMax());
                            } else {
                                ((TextView) existingView.findViewById(R.id.progressViewText)).setText(progress.getText());
                                ((ProgressBar) existingView.findViewById(R.id.pB1)).setProgress(progress.getValue());
                                ((ProgressBar) existingView.findViewById(R.id.pB1)).setMax(progress.getMax());
                            }
                        } else {
                            // Always true at this point, since the outer condition only lets a
                            // completed task through when a row was found.
                            if (existingView != null) {
                                progressList.removeView(existingView);
                            }
                        }
                    }
                }
            }
        };
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps away from this receiver.
        registerReceiver(progressReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    /**
     * Buttons stay disabled and game clicks are ignored (see `refreshing`) until the background
     * refresh ends or the wait runs out. A new single-thread executor is created on every call and
     * shut down once its task is queued, so its thread ends with the task.
     */
    private void refreshGamertag() {
        // The worker thread only polls and sleeps. All view changes are posted back through the
        // main-looper handler.
        ExecutorService executor = Executors.newSingleThreadExecutor(); //using Executors to get Executor instance
        Handler handler = new Handler(Looper.getMainLooper()); //Handler is going to run operations on MainThread
        // The favourite and notify buttons stay disabled until the posted runnable re-enables
        // them. This keeps flag changes from being saved while the refresh is still writing this
        // gamertag.
        findViewById(R.id.favouriteButton).setEnabled(false);
        findViewById(R.id.notifyButton).setEnabled(false);

        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Set on the worker thread when the task starts, so there can be a short gap after
                // the buttons are disabled before game taps are ignored.
                refreshing = true;
                long started = System.currentTimeMillis();
                boolean refreshFinished;

                // Wait up to 20 minutes for the background refresh to finish.
                do {
                    refreshFinished = false;
                    if (!XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
                        refreshFinished = true;
                        break;
                    }
                    // One poll per second. The 20-minute limit is 1,200,000 ms, so at most about
                    // 1,200 polls happen before giving up.
                    SystemClock.sleep(1000);
                } while ((System.currentTimeMillis() - started) <= TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES));

                // Captures the result for the anonymous runnable below. False means the loop ended
                // on the time limit while a refresh was still running.
                final boolean finalRefreshFinished = refreshFinished;
                // The posted runnable below runs on the main thread.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Stops the swipe spinner whether the refresh was started by a swipe, the
                        // button or an automatic refresh on an empty list.
                        swipeRefresh.setRefreshing(false);
                        populateHeader();
                        findViewById(R.id.favouriteButton).setEnabled(true);
                        findViewById(R.id.notifyButton).setEnabled(true);
                        XboxUtils.updateFriendsWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
                        // Reloads the gamertag by name so the header and list show what the
                        // refresh stored. The first populateHeader call above still uses the
                        // object held in memory.
                        gamertag = database.getGamertagByName(gamertag.getGamertag());
                        populateHeader();
                        refreshGameList();
                        returningFromChild = false;
                        // After a timeout the reload and rebuild above still run, with whatever
                        // the database holds.
                        if (!finalRefreshFinished) {
                            Toast.makeText(getApplicationContext(), "Error connection timeout", Toast.LENGTH_LONG).show();
                        }
                        // Clears the progress panel so the next refresh's first broadcast starts a
                        // fresh one.
                        if (progressView != null) {
                            CustomRelativeLayout mainLayout = findViewById(R.id.mainLayout);
                            mainLayout.removeView(progressView);
                            progressView = null;
                        }
                        // Stops progress updates once the refresh is over. onResume or onRefresh
                        // registers a new receiver later.
                        if (progressReceiver != null) {
                            try {
                                unregisterReceiver(progressReceiver);
                                progressReceiver = null;
                            } catch (Exception e) {
                            }
                        }
                        // Cleared last, so game taps are accepted again only after the list has
                        // been rebuilt.
                        refreshing = false;
                    }
                });
            }
        });
        // shutdown lets the queued task finish, and then the executor's thread exits. Nothing more
        // can be submitted to this executor.
        executor.shutdown();
    }

    /**
     * Saves the favourite and notify settings, then redraws the home-screen widgets so they show
     * the change.
     */
    private void persistGamertag() {
        database.updateGamertagSettings(gamertag);
        XboxUtils.updateFriendsWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
    }

    private void updateGameColumns() {
        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();
        // Converts the list width to dp, takes off 12 dp and fits 80 dp cells with integer
        // division. For example, 1080 px at density 3 gives 360 dp, then (360 − 12) / 80 = 4
        // columns. A list not yet laid out has width 0, giving −12 / 80 = 0.
        gameColumns = (int) ((((ListView) findViewById(R.id.gameList)).getWidth() / displayMetrics.density) - 12) / 80;
    }

    private void refreshGameList() {
        ListView lv = ((ListView) findViewById(R.id.gameList));
        // The first visible row and its pixel offset are captured before the adapter is replaced.
        // setAdapter would reset the scroll position.
        int index = lv.getFirstVisiblePosition();
        View v = lv.getChildAt(0);
        int top = (v == null) ? 0 : (v.getTop());

        // Keep the scroll position roughly in place when the column count changes.
        int originalGameColumns = gameColumns;
        updateGameColumns();
        try {
            if (originalGameColumns > gameColumns) {
                // Fewer columns means more rows, so the index is divided by a ratio rounded down
                // to one decimal. Example: going from 4 to 3 columns gives 0.75 → 0.7, and index
                // 10 becomes 10 / 0.7 = 14.28 → 14.
                BigDecimal ratio = new BigDecimal((double) gameColumns / originalGameColumns);
                ratio = ratio.setScale(1, RoundingMode.DOWN);
                // A very large drop rounds the ratio to zero, for example 1 / 12 = 0.083 → 0.0.
                // Dividing by it would be meaningless, so the index is then left as it is.
                if (ratio.signum() == 0) {
                    ratio = new BigDecimal(1);
                }
                BigDecimal scaledIndex = new BigDecimal(((double) index / ratio.doubleValue()));
                index = scaledIndex.setScale(0, RoundingMode.DOWN).intValue();
            } else if (originalGameColumns < gameColumns) {
                // More columns means fewer rows, and both the ratio and the result round up.
                // Example: going from 3 to 4 columns gives 1.33 → 1.4, and index 12 becomes 8.57 →
                // 9. If the old count was 0, the division gives infinity, BigDecimal throws, and
                // the catch keeps the index unchanged.
                BigDecimal ratio = new BigDecimal((double) gameColumns / originalGameColumns);
                ratio = ratio.setScale(1, RoundingMode.UP);
                if (ratio.signum() == 0) {
                    ratio = new BigDecimal(1);
                }
                BigDecimal scaledIndex = new BigDecimal(((double) index / ratio.doubleValue()));
                index = scaledIndex.setScale(0, RoundingMode.UP).intValue();
            }
        } catch (Exception e) {
        }
        if (gamertag != null) {
            // Pages are built by the data store for the current column count and filter text, so
            // each GamePage is one list row. A null result is treated as an empty list.
            List<GamePage> rows = database.getGamertagGamePages(gamertag.getId(), gameColumns, filterText, -1);

            if (rows == null) {
                rows = new ArrayList<>();
            }
            // A new adapter is built on every call. The column count and filter are baked into the
            // rows, so a changed filter or width needs a fresh query.
            ArrayAdapter<GamePage> adapter = new GameRowAdapter(this, R.layout.gametag_game_row, rows);
            lv.setAdapter(adapter);
            // Restores the captured position, using the index after rescaling and the original
            // pixel offset.
            lv.setSelectionFromTop(index, top);


            // The first branch hides all three empty-state views. The other branch shows one of
            // them and hands it to mainLayout through setGapView.
            if (rows.size() > 0) {
                findViewById(android.R.id.empty).setVisibility(View.GONE);
                findViewById(R.id.emptyFilter).setVisibility(View.GONE);
                findViewById(R.id.emptyNotVisible).setVisibility(View.GONE);
            } else {
                findViewById(R.id.editTextFilter).setVisibility(View.VISIBLE);
                // A non-empty filter means the games exist but none match, so the filter box stays
                // visible with the no-match message.
                if (!TextUtils.isEmpty(filterText)) {
                    findViewById(R.id.emptyFilter).setVisibility(View.VISIBLE);
                    mainLayout.setGapView(findViewById(R.id.emptyFilter));
                } else if (autoRefreshAllowed) {
                    findViewById(android.R.id.empty).setVisibility(View.VISIBLE);
                    mainLayout.setGapView(findViewById(android.R.id.empty));
                    if (!XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
                        // Cleared before the refresh starts, so when the refresh finishes and
                        // rebuilds an empty list, that rebuild shows emptyNotVisible instead of
                        // refreshing again.
                        autoRefreshAllowed = false;
                        swipeRefresh.setRefreshing(true);
                        XboxUtils.enqueueRefreshWork(true, getApplicationContext(), true, false, gamertag.getGamertag());
                        returningFromChild = true;
                        refreshGamertag();
                    } else {
                        Toast.makeText(getApplicationContext(), "Please wait until current refresh has completed", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // With nothing to filter, the search box is made invisible, but it still keeps
                    // its space in the layout.
                    findViewById(R.id.editTextFilter).setVisibility(View.INVISIBLE);
                    findViewById(R.id.emptyNotVisible).setVisibility(View.VISIBLE);
                    mainLayout.setGapView(findViewById(R.id.emptyNotVisible));
                }
            }
        }
    }

    /**
     * Current search text, updated on every keystroke by the query listener and passed to the page
     * query. An empty string means no filter.
     */
    private String filterText = "";
    public ArrayList pendingGames = new ArrayList();

    /**
     * Fills the header views from `gamertag` and does nothing while it is null. It runs from
     * onCreate and twice at the end of each refresh.
     */
    private void populateHeader() {
        if (gamertag != null) {
            ImageView gamerPic = (ImageView) findViewById(R.id.gamerPic);
            TextView gamertagText = (TextView) findViewById(R.id.gamertag);
            TextView realnameText = (TextView) findViewById(R.id.realname);
            TextView onlineText = (TextView) findViewById(R.id.online);
            TextView offlineText = (TextView) findViewById(R.id.offline);
            TextView gamerscoreText = (TextView) findViewById(R.id.gamerscore);
            TextView statusText = (TextView) findViewById(R.id.status);
            TextView mottoText = (TextView) findViewById(R.id.motto);
            TextView lastUpdateText = (TextView) findViewById(R.id.lastUpdateTime);

            // All header sizes are set from headerHeight and gamerPicSize before the views are
            // filled, so the list's gap row and the header stay the same height.
            findViewById(R.id.backgroundScrollView).getLayoutParams().height = XboxUtils.dpToPx(this.getApplication(), (int) headerHeight);
            ((LinearLayout) findViewById(R.id.backgroundShading)).getLayoutParams().height = XboxUtils.dpToPx(this.getApplication(), (int) headerHeight);
            findViewById(android.R.id.empty).setPadding(0, XboxUtils.dpToPx(this.getApplication(), (int) headerHeight), 0, 0);
            gamerPic.getLayoutParams().height = XboxUtils.dpToPx(this.getApplication(), (int) gamerPicSize);
            gamerPic.getLayoutParams().width = XboxUtils.dpToPx(this.getApplication(), (int) gamerPicSize);
            ImageButton favouriteButton = (ImageButton) findViewById(R.id.favouriteButton);
            ImageButton notifyButton = (ImageButton) findViewById(R.id.notifyButton);

            // The picture is loaded synchronously on the calling thread, which is the main thread
            // in every call here. The bundled placeholder is used when the load returns null.
            Bitmap bitmap = new SyncBitmapRequest().load(getApplicationContext(), gamertag.getGamerpicUrl(), false, 999, null, null, null, null, false, false, 100, 100);
            if (bitmap == null) {
                bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.nogamertagicon);
            }
            if (bitmap != null) {
                gamerPic.setImageBitmap(bitmap);
                // Tint the header, status bar and buttons from the gamer picture's colours.
                Palette.Builder builder = new Palette.Builder(bitmap);
                // Palette generation runs asynchronously and calls back on the main thread. Every
                // view touched in the callback already exists by then.
                builder.generate(new Palette.PaletteAsyncListener() {
                    @Override
                    public void onGenerated(Palette p) {
                        Palette.Swatch swatch = p.getVibrantSwatch();
                        if (swatch != null) {
                            findViewById(R.id.detailLayout).setBackgroundColor(swatch.getRgb());
                            float[] hsv = new float[3];
                            Color.colorToHSV(swatch.getRgb(), hsv);
                            // Darkens the vibrant colour for the status bar by scaling its HSV
                            // value by 0.8. For example, a value of 1.0 becomes 0.8.
                            hsv[2] *= 0.8f;
                            int darkerRgb = Color.HSVToColor(hsv);
                            Window window = getWindow();
                            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                            StatusBarHelper.setStatusBarColor(GamertagDetailActivity.this, darkerRgb, true);
                            Color.colorToHSV(darkerRgb, hsv);
                            // A second 0.8 scaling darkens the colour further for the buttons and
                            // the top area, giving 0.64 of the original value (1.0 → 0.8 → 0.64).
                            hsv[2] *= 0.8f;
                            darkerRgb = Color.HSVToColor(hsv);
                            ((ImageButton) findViewById(R.id.favouriteButton)).setBackgroundColor(darkerRgb);
                            ((ImageButton) findViewById(R.id.notifyButton)).setBackgroundColor(darkerRgb);
                            findViewById(R.id.toptopparent).setBackgroundColor(darkerRgb);
                            // Stored for later use by other code. If the picture has no vibrant
                            // swatch, the accent and all of the tints above keep their previous
                            // values.
                            accentColor = XboxUtils.lightenColor(swatch.getRgb(), 0.8f);
                        }
                        // Set even when no swatch was found. If the entry transition has already
                        // ended and no adapter exists yet, the list is built here; otherwise
                        // onTransitionEnd builds it.
                        imageLoaded = true;
                        ListView gameList = ((ListView) findViewById(R.id.gameList));
                        if (gameList.getAdapter() == null && transitionFinished) {
                            refreshGameList();
                        }
                    }
                });
            }

            gamertagText.setText(gamertag.getGamertag());
            if (TextUtils.isEmpty(gamertag.getRealName())) {
                realnameText.setVisibility(View.INVISIBLE);
            } else {
                realnameText.setVisibility(View.VISIBLE);
                realnameText.setText("(" + gamertag.getRealName() + ")");
            }
            gamerscoreText.setText(gamertag.getGamerscore());
            String presenceText;
            // The same presence string goes into the status line and into the online or offline
            // view, depending on isOnline. Only one of those two is visible.
            if (TextUtils.isEmpty(gamertag.getSecondaryInfo())) {
                statusText.setText(gamertag.getStatus());
                presenceText = gamertag.getStatus();
            } else {
                statusText.setText(gamertag.getStatus() + " - " + gamertag.getSecondaryInfo());
                presenceText = gamertag.getStatus() + " - " + gamertag.getSecondaryInfo();
            }
            if (gamertag.isOnline()) {
                onlineText.setText(presenceText);
                onlineText.setVisibility(View.VISIBLE);
                offlineText.setVisibility(View.GONE);
            } else {
                onlineText.setVisibility(View.GONE);
                offlineText.setText(presenceText);
                offlineText.setVisibility(View.VISIBLE);
            }

            // The icons are only switched to the yellow "on" state here. Switching back to white
            // is left to the click handlers.
            if (gamertag.getFavouriteFlag() != null && gamertag.getFavouriteFlag().equalsIgnoreCase("Y")) {
                favouriteButton.setImageResource(R.drawable.star_large_yellow_transparent);
            }
            if (gamertag.getNotifyFlag() != null && gamertag.getNotifyFlag().equalsIgnoreCase("Y")) {
                notifyButton.setImageResource(R.drawable.notify_yellow_transparent);
            }
            if (gamertag.getMotto() != null && !gamertag.getMotto().equalsIgnoreCase("")) {
                mottoText.setText("\"" + gamertag.getMotto() + "\"");
            }
            // The timestamp is shown in the device's time format, for example "14:05" or "2:05
            // PM", and only when it is positive.
            if (gamertag.getStatusTimestamp() > 0) {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(gamertag.getStatusTimestamp());
                lastUpdateText.setText(DateFormat.getTimeFormat(this).format(cal.getTime()));
            }
        }
    }

    // Sums the heights of the rows scrolled past, remembering each row height as it is seen.
    private int computeScrollOffset() {
        // Example: the first visible row is position 2, its top is −30, and rows 0 and 1 were last
        // seen at 200 and 150 px. The offset is 30 + 200 + 150 = 380, so the header scrolls to
        // 190.
        View child = gameList.getChildAt(0);

        if (child == null) {
            return 0;
        }
        int offSet = -child.getTop();
        // The visible row's height is recorded first, so later calls can add it in once the row
        // has scrolled above the screen.
        rowHeights.put(gameList.getFirstVisiblePosition(), child.getHeight());

        // Rows never laid out have no stored height and add nothing. After a fast jump the offset
        // can therefore come out lower than the real distance.
        for (int i = 0; i < gameList.getFirstVisiblePosition(); i++) {
            if (rowHeights.get(i) != null) {
                offSet += (Integer) rowHeights.get(i);
            }
        }
        return offSet;
    }
    /**
     * Allows the single automatic refresh that refreshGameList starts when the unfiltered list is
     * empty.
     */
    private boolean autoRefreshAllowed = true;
    /**
     * Swipe-to-refresh entry point. It queues the background refresh for this gamertag, starts the
     * wait in refreshGamertag, then registers the progress receiver so the task rows appear while
     * the wait runs.
     */
    @Override
    public void onRefresh() {
        if (!XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
            if (gamertag != null) {
                XboxUtils.enqueueRefreshWork(true, getApplicationContext(), true, false, gamertag.getGamertag());
                returningFromChild = true;
                refreshGamertag();
                registerProgressReceiver();
            }
        } else {
            Toast.makeText(getApplicationContext(), "Please wait until current refresh has completed", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Handles results from child activities. Any result other than RESULT_OK is ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 5:
                Uri pickedUri = (Uri) data
                        .getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                // Request code 5 carries a picked ringtone URI. A non-null pick turns
                // notifications on with that ringtone and saves it; a null pick changes nothing.
                if (pickedUri != null) {
                    ImageButton notifyButton = (ImageButton) findViewById(R.id.notifyButton);
                    gamertag.setNotifyRingtone(pickedUri.toString());
                    gamertag.setNotifyFlag("Y");
                    notifyButton.setImageResource(R.drawable.notify_yellow_transparent);
                    persistGamertag();

                }
                break;
        }
    }

    /**
     * After a rotation or resize, the list is rebuilt at the next layout pass, when its width
     * reflects the new configuration and updateGameColumns can compute the new column count.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        gameList.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        refreshGameList();
                        // The listener removes itself so the rebuild happens once per
                        // configuration change, not on every later layout.
                        gameList.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    }
                });

    }

    /**
     * Sets up window transitions, the layout, search, scrolling, the tutorial overlay and the
     * touch-forwarding layout, then loads the gamertag named in the intent.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Transitions are set on the window before the content view is set. The status and
        // navigation bar backgrounds are excluded so they do not fade with the content.
        Transition transition = new Fade();
        transition.excludeTarget(android.R.id.statusBarBackground, true);
        transition.excludeTarget(android.R.id.navigationBarBackground, true);
        getWindow().setEnterTransition(transition);
        getWindow().setExitTransition(transition);

        super.onCreate(savedInstanceState);

        // A quarter of the screen width is used for the picture edge. For example, 1080 gives 270.
        // Results above 300 (for example, 1440 → 360) or at most 0 fall back to 100.
        gamerPicSize = XboxUtils.getScreenWidth(this.getApplication()) / 4.0f;
        if (gamerPicSize>300) {
            gamerPicSize = 100;
        }
        if (gamerPicSize <=0) {
            gamerPicSize = 100;
        }
        setContentView(R.layout.gamertag_detail_layout);

        // Gives mainLayout margins equal to the system bar insets, which keeps the content between
        // the bars. Returning CONSUMED stops the insets from reaching child views.
        ViewCompat.setOnApplyWindowInsetsListener(findViewById(R.id.mainLayout), (v, windowInsets) -> {
            Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) v.getLayoutParams();
            mlp.leftMargin = insets.left;
            mlp.topMargin = insets.top;
            mlp.rightMargin = insets.right;
            mlp.bottomMargin = insets.bottom;
            return WindowInsetsCompat.CONSUMED;
        });

        // Ads are loaded and shown only when isLiteBuild reports a lite build. Otherwise the ad
        // view keeps its layout visibility.
        if (XboxUtils.isLiteBuild(this)) {
            AdView mAdView = findViewById(R.id.adView);
            mAdView.loadAd(new AdRequest.Builder().build());
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }

        swipeRefresh = findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);
        // Opened from a widget, the activity rebuilds the list on every focus change and clears
        // the task's activities when it is paused.
        fromWidget = getIntent().getBooleanExtra(FriendsWidgetProvider.fromWidgetExtra, false);
        // change the color of the text
        EditText searchText = findViewById(R.id.editTextFilter).findViewById(R.id.search_src_text);
        searchText.setTextColor(getResources().getColor(R.color.black));
        searchText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        searchText.setHintTextColor(Color.parseColor("#D3D3D3"));
        ImageView searchIcon = (ImageView) findViewById(R.id.editTextFilter).findViewById(R.id.search_mag_icon);
        searchIcon.setColorFilter(getResources().getColor(R.color.green), PorterDuff.Mode.SRC_IN);
        ((SearchView) findViewById(R.id.editTextFilter)).setFocusableInTouchMode( true );
        ((SearchView) findViewById(R.id.editTextFilter)).setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            // Submitting only hides the keyboard by moving focus to a hidden view. The list
            // already follows the text through onQueryTextChange.
            @Override
            public boolean onQueryTextSubmit(String query) {
                ((SearchView) findViewById(R.id.editTextFilter)).clearFocus();
                ((LinearLayout) findViewById(R.id.hiddenFocus)).requestFocus();
                // Returning false lets the SearchView go on with its default submit handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Every keystroke re-queries the database and rebuilds the adapter with the new
                // filter.
                filterText = newText;
                refreshGameList();
                return false;
            }
        });
        ((SearchView) findViewById(R.id.editTextFilter)).setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                // On losing focus, focus is parked on the hidden view, so no other field picks it
                // up.
                if (!hasFocus) {
                    ((SearchView) findViewById(R.id.editTextFilter)).clearFocus();
                    ((LinearLayout) findViewById(R.id.hiddenFocus)).requestFocus();
                }

            }
        });
        ((SearchView) findViewById(R.id.editTextFilter)).setFocusable(true);

        // Without a shared-element enter transition, this listener is never added and
        // transitionFinished stays false. The palette callback then never builds the list.
        if (getWindow().getSharedElementEnterTransition() != null) {
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {

                @Override
                public void onTransitionStart(Transition transition) {
                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    ListView gameList = ((ListView) findViewById(R.id.gameList));
                    // The list is built here only when the palette callback has already run and
                    // left the list without an adapter. Otherwise the palette callback builds it
                    // once transitionFinished is true.
                    if (gameList.getAdapter() == null && imageLoaded) {
                        refreshGameList();
                    }
                    transitionFinished = true;
                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
        }

        // The data store is fetched with the application context, and the gamertag name comes from
        // the launching intent.
        database = FriendsDataStore.getInstance(this.getApplicationContext());
        String initialXboxLiveName = getIntent().getStringExtra(FriendsWidgetProvider.xboxLiveNameExtra);

        gameList = ((ListView)findViewById(R.id.gameList));
        imageLoader = new AvatarLoader(GamertagDetailActivity.this, gameList);
        gamerPicView = (ImageView) findViewById(R.id.gamerPic);
        headerSection = (LinearLayout) findViewById(R.id.headerSection);
        backgroundScrollView = (CustomScrollView) findViewById(R.id.backgroundScrollView);

        // mainLayout is given the background scroll view and three controls through
        // setSpecialChild and the list returned by getViewsToPassTouchEventsTo.
        mainLayout = (CustomRelativeLayout) findViewById(R.id.mainLayout);
        mainLayout.setSpecialChild(backgroundScrollView);
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.favouriteButton));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.notifyButton));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.editTextFilter));

        // Each row of the game list fades from transparent to opaque over 500 ms when the list is
        // laid out.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);
        // A delay of 0.5 of the 500 ms duration starts each successive row 250 ms after the
        // previous one.
        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        gameList.setLayoutAnimation(controller);
        gameList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            // Parallax: the header background scrolls at half the list's speed.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // The list's scroll offset comes from computeScrollOffset, and the background is
                // then set to half of it.
                int diff = computeScrollOffset();
                backgroundScrollView.setScrollY(diff / 2);
            }

        });


        // The three-step tutorial is single-shot, keyed by the favourite button's id, so the
        // ShowcaseView library shows it only once.
        showcaseView = new ShowcaseView.Builder(this,true)
                .setTarget(new ViewTarget(findViewById(R.id.favouriteButton)))
                .setContentTitle(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityFavouriteTitle))
                .singleShot(R.id.favouriteButton)
                .setContentText(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityFavouriteDetail))
                .setStyle(R.style.ShowcaseView)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicks walk the steps. The first click moves to the notify button, the
                        // second to the refresh area, and any later click hides the overlay.
                        switch (showcaseStep) {
                            case 0:
                                showcaseView.setShowcase(new ViewTarget(findViewById(R.id.notifyButton)), true);
                                showcaseView.setContentTitle(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityNotifyTitle));
                                showcaseView.setContentText(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityNotifyDetail));
                                break;
                            case 1:
                                showcaseView.setShowcase(new ViewTarget(findViewById(R.id.swipeRefresh)), true);
                                showcaseView.setContentTitle(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityRefreshTitle));
                                showcaseView.setContentText(getResources().getString(R.string.ShowcaseViewGamertagDetailActivityRefreshDetail));
                                break;
                            default:
                                showcaseView.hide();
                        }
                        showcaseStep++;
                    }
                })
                .build();

        // With no name in the intent, `gamertag` stays null. populateHeader and refreshGameList
        // then do nothing.
        if (!TextUtils.isEmpty(initialXboxLiveName)) {
            gamertag = database.getGamertagByName(initialXboxLiveName);
            populateHeader();
        }
    }

    /**
     * Unregisters the progress receiver if one is still held. Exceptions from an already
     * unregistered receiver are ignored.
     */
    @Override
    protected void onDestroy() {
        try {
            if (progressReceiver != null) {
                unregisterReceiver(progressReceiver);
                progressReceiver = null;
            }
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Along with unregistering the receiver, this decides whether the activity survives the pause,
     * based on returningFromChild.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (progressReceiver != null) {
            try {
                unregisterReceiver(progressReceiver);
                progressReceiver = null;
            } catch (Exception e) {
            }
        }

        // The flag covers only one pause and is reset here. The next pause without a new flag
        // finishes the activity.
        if (returningFromChild) {
            returningFromChild = false;
        } else {
            // When opened from a widget, finishAffinity also finishes the activities below this
            // one in the task that share its affinity.
            if (fromWidget) {
                this.finishAffinity();
            }
            finish();
        }
    }

    /**
     * Pairs with onPause, so a receiver is registered whenever the activity is in the foreground.
     */
    @Override
    protected void onResume() {
        super.onResume();
        System.err.println("GamertagDetailActivity.onResume");
        registerProgressReceiver();
    }

    /**
     * Runs on every gain and loss of focus. Each call attaches new click listeners, which replace
     * the earlier ones.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // When opened from a widget, the list is rebuilt on every focus change, which also covers
        // the case where the transition handshake never builds it.
        if (fromWidget) {
            refreshGameList();
        }
        ImageButton favouriteButton = (ImageButton) findViewById(R.id.favouriteButton);
        ImageButton notifyButton = (ImageButton) findViewById(R.id.notifyButton);
        ImageButton deleteButton = (ImageButton) findViewById(R.id.deleteButton);
        ImageButton refreshButton = (ImageButton) findViewById(R.id.refreshButton);
        ImageButton helpButton = (ImageButton) findViewById(R.id.helpButton);

        favouriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton favouriteButton = (ImageButton) findViewById(R.id.favouriteButton);
                // Toggles the favourite flag between "Y" and "N", switches the star icon to match,
                // and saves the change along with a widget update.
                if (gamertag.getFavouriteFlag().equalsIgnoreCase("Y")) {
                    gamertag.setFavouriteFlag("N");
                    favouriteButton.setImageResource(R.drawable.star_large_white_transparent);
                } else {
                    gamertag.setFavouriteFlag("Y");
                    favouriteButton.setImageResource(R.drawable.star_large_yellow_transparent);
                }
                persistGamertag();
            }
        });

        notifyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ImageButton notifyButton = (ImageButton) findViewById(R.id.notifyButton);
                // A flag of "Y" turns notifications off. Any other value, including null, turns
                // them on.
                if (gamertag.getNotifyFlag() != null && gamertag.getNotifyFlag().equalsIgnoreCase("Y")) {
                    gamertag.setNotifyFlag("N");
                    notifyButton.setImageResource(R.drawable.notify_white_transparent);
                    persistGamertag();
                    ErrorToast toast = new ErrorToast(getApplicationContext(), gamertag.getGamertag() + " online notification turned OFF");
                    toast.run();
                } else {
                    if (gamertag.getNotifyRingtone() == null) {
                        gamertag.setNotifyRingtone("");

                    }
                    // Either way the ringtone ends up as an empty string.
                    // testNotificationOnClickHandler treats that as the default notification
                    // sound.
                    gamertag.setNotifyRingtone("");
                    gamertag.setNotifyFlag("Y");
                    notifyButton.setImageResource(R.drawable.notify_yellow_transparent);
                    persistGamertag();
                    ErrorToast toast = new ErrorToast(getApplicationContext(), gamertag.getGamertag() + " online notification turned ON");
                    toast.run();
                }
            }
        });

        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Asks for confirmation before deleting. Cancel only closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(GamertagDetailActivity.this);
                builder.setTitle(getResources().getString(R.string.delete_confirmation));
                builder.setMessage(getResources().getString(R.string.delete_gamertag) + " " + gamertag.getGamertag() + "?");
                builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Deletes the gamertag by id, refreshes the widgets and closes the screen,
                        // because there is nothing left to show.
                        database.deleteGamertag(gamertag.getId());
                        XboxUtils.updateFriendsWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);
                        finish();
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                builder.show();
            }
        });

        refreshButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as onRefresh, but it does not register the progress receiver. The one
                // registered in onResume shows the progress instead.
                if (!XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
                    XboxUtils.enqueueRefreshWork(true, getApplicationContext(), true, false, gamertag.getGamertag());
                    returningFromChild = true;
                    refreshGamertag();
                } else {
                    Toast.makeText(getApplicationContext(), "Please wait until current refresh has completed", Toast.LENGTH_LONG).show();
                }
            }
        });

        ((RelativeLayout) findViewById(R.id.helpInfo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((ImageButton) findViewById(R.id.favouriteButton)).setEnabled(true);
                ((ImageButton) findViewById(R.id.notifyButton)).setEnabled(true);
                ((ImageButton) findViewById(R.id.deleteButton)).setEnabled(true);
                ((ImageButton) findViewById(R.id.refreshButton)).setEnabled(true);
                ((ImageButton) findViewById(R.id.helpButton)).setEnabled(true);
                ((RelativeLayout) findViewById(R.id.helpInfo)).setVisibility(View.GONE);
            }
        });

        // The help button only opens the options menu.
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GamertagDetailActivity.this.openOptionsMenu();
            }
        });
    }

    /**
     * Opens the achievement list for the tapped game. The cell's tag holds the game id that
     * GameRowAdapter set.
     */
    public void selectGameOnClickHandler(View v) {
        try {
            // Taps are ignored while a refresh is running, and on cleared cells, whose tag is set
            // to "".
            if (refreshing || v.getTag() == null || TextUtils.isEmpty(v.getTag().toString())) {
                return;
            }
            Intent intent = new Intent();
            intent.setPackage(this.getApplicationContext().getPackageName());
            intent.setClass(this, AchievementListActivity.class);
            Bundle bundle = new Bundle();
            bundle.putInt("GAMERTAG_ID", gamertag.getId());
            // A tag that is not a number makes parseInt throw. The catch prints the error, and no
            // activity is started.
            bundle.putInt("GAME_ID", Integer.parseInt(v.getTag().toString()));
            intent.putExtras(bundle);
            // Set before starting the child so the pause that follows keeps this activity alive.
            returningFromChild = true;
            startActivityForResult(intent, 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void selectGapOnClickHandler(View v) {
        try {
            System.err.println("selectGapOnClickHandler");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void GapRowClickHandler(View v) {
        return;
    }

    /**
     * Sends a sample notification when notifications are on for this gamertag, and shows a short
     * toast otherwise.
     */
    public void testNotificationOnClickHandler(View v) {
        if (this.gamertag.isNotify()) {
            String ringtoneUri = gamertag.getNotifyRingtone();
            // An empty ringtone means the device's default notification sound.
            if (TextUtils.isEmpty(ringtoneUri)) {
                Uri uri;
                uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                ringtoneUri = uri.toString();
            }
            Bitmap contactPicture = BitmapLoader.loadBitmap(getApplicationContext(), gamertag.getGamerpicUrl(), false, 999, null, null, null, null, false, false, 100, 100);

            // The notification id is the gamertag id plus 100, for example 7 → 107. Repeated tests
            // for one gamertag therefore reuse the same id.
            NotificationHelper.showNotification(gamertag.getId() + 100, this.getApplicationContext(), gamertag.getGamertag() + " Test Message", "Test Status", contactPicture, Uri.parse(ringtoneUri), false);
        } else {
            Toast.makeText(this, "Notification not set for gamertag", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Binds a GamePage to one horizontal row of gameColumns cells. Cells beyond the games in the
     * row are cleared.
     */
    private class GameRowAdapter extends ArrayAdapter {
        /**
         * Placeholder art for games whose box art is not available, scaled once when the adapter
         * is created.
         */
        private Bitmap blankBoxArt;
        public GameRowAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            blankBoxArt = BitmapFactory.decodeResource(getResources(), R.drawable.blank_box_art);
            if (blankBoxArt != null) {
                // Each side is capped at 80 dp (in dpToPx pixels) without enlarging. For example,
                // with dpToPx(80) = 160, a 200×200 image becomes 160×160, while a 120×120 image
                // keeps its size.
                blankBoxArt = Bitmap.createScaledBitmap(blankBoxArt, ( blankBoxArt.getWidth() < dpToPx(80) ? blankBoxArt.getWidth() : dpToPx(80)), (blankBoxArt.getHeight() < dpToPx(80) ? blankBoxArt.getHeight() : dpToPx(80)), false);
            }
        }
        /**
         * Reuses the recycled row and gives each column a cell filled from the page's games. The
         * first row also carries a spacer the height of the header.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = convertView;

            if(rowView == null) {
                rowView = inflater.inflate(R.layout.gametag_game_row, parent, false);
            }

            // Rows more than one position above the first visible one are returned without
            // binding. For example, when row 5 is first visible, rows 0–3 are skipped and row 4 is
            // bound.
            if (position < gameList.getFirstVisiblePosition() - 1) {
                return rowView;
            }

            GamePage gameRow = (GamePage)(getItem(position));
            if (gameRow == null) {
                return rowView;
            }

            LinearLayout rowLayout = (LinearLayout)(rowView.findViewById(R.id.gameRow));
            // With the weight sum equal to the column count and each cell's weight set to 1, the
            // cells share the row width equally.
            rowLayout.setWeightSum(gameColumns);
            View gapView = rowView.findViewById(R.id.gapGameRow);
            // Only row 0 shows the spacer, sized to headerHeight, so the first games start below
            // the header. That spacer is handed to mainLayout as the gap view.
            if (position == 0) {
                gapView.setVisibility(View.VISIBLE);
                gapView.getLayoutParams().height = XboxUtils.dpToPx(GamertagDetailActivity.this.getApplication(), (int) headerHeight);
                mainLayout.setGapView(gapView);
            } else {
                gapView.setVisibility(View.GONE);
            }
            rowLayout.setWeightSum(gameColumns);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1);

            String[] defaultImagesDone = new String[gameColumns];
            ImageView[]  defaultImageView = new ImageView[gameColumns];

            for (int columnIndex = 0; columnIndex < gameColumns; columnIndex++) {
                View gameView = rowLayout.getChildAt(columnIndex);
                // Cells are inflated only when the recycled row has fewer children than needed, so
                // rows reused at the same width keep their cells.
                if (gameView == null) {
                    gameView = inflater.inflate(R.layout.game_simple_layout, parent, false);
                    rowLayout.addView(gameView, layoutParams);
                }
                RelativeLayout backgroundLayout = (RelativeLayout) gameView.findViewById(R.id.gameSimpleLayoutBackgroud);
                ImageView boxArt = (ImageView) gameView.findViewById(R.id.boxart);
                ImageView gamerscoreImage = (ImageView) gameView.findViewById(R.id.gamerscoreImage);
                TextView gs = (TextView) gameView.findViewById(R.id.gamerscore);
                TextView ach = (TextView) gameView.findViewById(R.id.achievements);
                TextView name = (TextView) gameView.findViewById(R.id.gameName);
                RelativeLayout mainGameSimpleLayout = (RelativeLayout) gameView.findViewById(R.id.gameSimpleLayout);

                // A row may hold fewer games than columns; the missing cells are cleared.
                try {
                    // A row holds fewer games than columns when fewer are left, and the missing
                    // index throws. The catch then clears that cell.
                    GamertagGame game = (GamertagGame) gameRow.getGames().get(columnIndex);
                    defaultImagesDone[columnIndex] = game.getBoxartImageUrl();
                    defaultImageView[columnIndex] = boxArt;

                    // When loadAvatar returns no bitmap, the blank art is shown with the game's
                    // name as text. The name is hidden once real box art is shown.
                    Bitmap bitmap = imageLoader.loadAvatar(game.getBoxartImageUrl(), 30, true, position, 80, 80, false);
                    if (bitmap == null) {
                        bitmap = blankBoxArt;
                        boxArt.setImageBitmap(bitmap);
                        name.setVisibility(View.VISIBLE);
                        name.setText(game.getName());
                    } else {
                        boxArt.setImageBitmap(bitmap);
                        name.setVisibility(View.GONE);
                    }
                    // The cell and its name label are tagged with the game id, which
                    // selectGameOnClickHandler reads on tap.
                    gameView.setTag(game.getGameId());
                    name.setTag(game.getGameId());
                    // Shows earned over available gamerscore, for example "250/1000", or just
                    // "250" when the available value is empty.
                    gs.setText(game.getEarnedGamerscore() + (TextUtils.isEmpty(game.getAvailableGamerscore()) ? "" : "/" + game.getAvailableGamerscore()));
                    ach.setText(game.getEarnedAchievements());
                    gamerscoreImage.setVisibility(View.VISIBLE);
                    mainGameSimpleLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    // A cleared cell keeps its space but turns invisible, and its "" tag makes
                    // taps on it do nothing.
                    defaultImagesDone[columnIndex] = null;
                    boxArt.setImageBitmap(null);
                    gs.setText("");
                    ach.setText("");
                    gameView.setTag("");
                    gamerscoreImage.setVisibility(View.GONE);
                    name.setVisibility(View.GONE);
                    mainGameSimpleLayout.setVisibility(View.INVISIBLE);
                }
            }
            return rowView;
        }
    }
}
