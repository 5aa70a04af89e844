/*
 * Shows one friend's achievements for one game. It reads the gamertag and game ids from the
 * launching Intent, binds a header with artwork and scores, and fills a list from the local data
 * store through AchievementRowAdapter. Two tabs ("A" achievements, "C" challenges) and two
 * switches for individual and group participation each rebuild the list through loadAchievements.
 * Network fetches run on a background thread in AchievementLoadTask, which reports back through
 * messageHandler; the handler reloads from the store and stops the swipe spinner. Scrolling the
 * list moves a background scroll view at half speed, using row heights cached as rows pass the
 * top.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.fentavik.xboxlivefriends.CustomRelativeLayout;
import com.fentavik.xboxlivefriends.CustomScrollView;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import app.data.Achievement;
import app.data.FriendsDataStore;
import app.data.Friend;
import app.data.GamertagGame;
import app.imageloader.AchievementFetcher;
import app.imageloader.AvatarLoader;
import app.imageloader.ImageLoader;
import app.imageloader.XboxUtils;

import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;

public class AchievementListActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {
    private FriendsDataStore dataStore;
    private Friend gamertag;
    /**
     * Holds -1 when the Intent carries no GAME_ID extra.
     */
    private int gameId;
    private ImageLoader gameImageLoader;
    private AvatarLoader achievementImageLoader;
    private ListView achievementList;
    private boolean firstLoad = true;
    /**
     * Maps a list position to the height last measured for that row when it was the first visible
     * row; positions never seen at the top have no entry.
     */
    private Dictionary rowHeights = new Hashtable();
    /**
     * Saved in onPause and restored by every loadAchievements call, so the scroll position
     * survives rebuilding the adapter.
     */
    private Parcelable listState;
    private boolean loaded = false;
    private GamertagGame game;
    /**
     * Either "A" or "C", set by the tab toggle; it picks which list the adapter shows and which
     * list the participation checks scan.
     */
    private String achievementFilter = "A";
    /**
     * Both flags go straight into the data store query, so switching one off drops that
     * participation type from both lists.
     */
    private boolean showIndividual = true;
    private boolean showGroup = true;
    private CustomScrollView backgroundScrollView;
    private SwipeRefreshLayout refreshLayout;
    private CustomRelativeLayout mainLayout;
    /**
     * True when the launching Intent came from the widget; finish then also closes the rest of the
     * task.
     */
    private boolean closeAllOnFinish = false;
    private ShowcaseView showcaseView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);

        setContentView(R.layout.achievement_list_layout);

        // Only the lite build loads and shows the banner ad.
        if (XboxUtils.isLiteBuild(this)) {
            AdView adView = (AdView) this.findViewById(R.id.adView);
            adView.loadAd(new AdRequest.Builder().build());
            findViewById(R.id.adView).setVisibility(View.VISIBLE);
        }

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        refreshLayout.setOnRefreshListener(this);

        dataStore = FriendsDataStore.getInstance(this.getApplicationContext());
        achievementList = (ListView) this.findViewById(R.id.achievementList);
        // Bound to the list so it can work with the list's rows; the adapter asks it for unlocked
        // achievement images.
        achievementImageLoader = new AvatarLoader(this, achievementList);

        gameImageLoader = new ImageLoader(this, this);

        gameId = getIntent().getIntExtra("GAME_ID", -1);
        closeAllOnFinish = getIntent().getBooleanExtra(FriendsWidgetProvider.fromWidgetExtra, false);
        // Later code reads gamertag and game without checks, so both lookups must find a record
        // for the ids passed in.
        gamertag = dataStore.getGamertagById(getIntent().getIntExtra("GAMERTAG_ID", -1));
        game = dataStore.getGamertagGame(gamertag.getId(), gameId);

        backgroundScrollView = findViewById(R.id.backgroundScrollView);

        mainLayout = findViewById(R.id.mainLayout);
        // These views are added to the list that mainLayout returns for passing touch events on.
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.gameDescriptionScollView));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.rbAchievements));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.rbChallengers));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.switchFilterIndividual));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.switchFilterGroup));

        // Rows fade in over 500 ms, and the 0.5 delay starts each row half an animation (250 ms)
        // after the one before.
        AnimationSet set = new AnimationSet(true);
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(500);
        set.addAnimation(animation);

        LayoutAnimationController controller = new LayoutAnimationController(set, 0.5f);
        achievementList.setLayoutAnimation(controller);

        achievementList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // Halving the list offset makes the background move at half speed: a list scrolled
                // 400 px puts the background at 200 px.
                int scrollY = computeScrollOffset() / 2;
                backgroundScrollView.setScrollY(scrollY);
            }
        });

        RadioGroup mainTabToggle = (RadioGroup) this.findViewById(R.id.toggle);
        mainTabToggle
                .setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(RadioGroup group, int checkedId) {
                        // Changing tab only reloads from the store; it never starts a fetch.
                        if (checkedId == R.id.rbAchievements) {
                            achievementFilter = "A";
                        }

                        if (checkedId == R.id.rbChallengers) {
                            achievementFilter = "C";
                        }

                        loadAchievements(false);
                    }
                });

        Switch filterSwitchIndividual = findViewById(R.id.switchFilterIndividual);

        filterSwitchIndividual.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The switch state feeds the next query, so the list is rebuilt right away.
                showIndividual = isChecked;
                loadAchievements(false);
            }
        });

        Switch filterSwitchGroup = findViewById(R.id.switchFilterGroup);

        filterSwitchGroup.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                showGroup = isChecked;
                loadAchievements(false);
            }
        });

        // The header is bound before the list because loadAchievements reads the same game record
        // for its counts.
        bindGameHeader();

        // A single-shot hint points at the swipe area to teach pull-to-refresh and hides itself
        // when clicked.
        showcaseView = new ShowcaseView.Builder(this, true)
                .setTarget(new ViewTarget(findViewById(R.id.swipeRefresh)))
                .setContentTitle(getResources().getString(R.string.ShowcaseViewFriendsListActivityRefreshTitle))
                .singleShot(2131296326L)
                .setContentText(getResources().getString(R.string.ShowcaseViewAchievementRefresh))
                .setStyle(R.style.ShowcaseView)
                .setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showcaseView.hide();
                    }
                })
                .build();

        // Passing true lets an empty store trigger the first network fetch.
        loadAchievements(true);
    }

    /**
     * Queries both lists on every call, so the challengers tab visibility and both counts stay
     * right whichever tab is showing. A fresh adapter is built each time, and the saved scroll
     * state is reapplied afterwards.
     */
    private void loadAchievements(boolean refreshIfEmpty) {
        ListView listView = (ListView) this.findViewById(R.id.achievementList);
        List<Achievement> achievements = dataStore.getAchievements(gamertag.getId(), gameId, "A", showIndividual, showGroup);
        List<Achievement> challengers = dataStore.getAchievements(gamertag.getId(), gameId, "C", showIndividual, showGroup);
        AchievementRowAdapter adapter = new AchievementRowAdapter(this, R.layout.list_achievement_row, achievementFilter == "A" ? achievements : challengers);
        listView.setAdapter(adapter);

        // The challengers tab is hidden whenever the current filters leave no challenger rows.
        if (challengers.size() == 0) {
            RadioButton rbchallengers = this.findViewById(R.id.rbChallengers);
            rbchallengers.setVisibility(View.GONE);
        } else {
            RadioButton rbchallengers = this.findViewById(R.id.rbChallengers);
            rbchallengers.setVisibility(View.VISIBLE);
        }

        // The participation switches are shown only when the displayed list holds both
        // "Individual" and "Group" rows; the scan stops as soon as both are found.
        boolean containsIndividual = false;
        boolean containsGroup = false;

        for (Achievement achievementFiltered : achievementFilter == "A" ? achievements : challengers) {
            if (achievementFiltered.getParticipationType().equalsIgnoreCase("Individual"))
                containsIndividual = true;
            if (achievementFiltered.getParticipationType().equalsIgnoreCase("Group"))
                containsGroup = true;
            if (containsIndividual && containsGroup)
                break;
        }

        if (!containsIndividual || !containsGroup) {
            RelativeLayout filterLayout = this.findViewById(R.id.filterLayout);
            filterLayout.setVisibility(View.GONE);
        } else {
            RelativeLayout filterLayout = this.findViewById(R.id.filterLayout);
            filterLayout.setVisibility(View.VISIBLE);
        }

        if (listState != null)
            listView.onRestoreInstanceState(listState);

        // Posted so the spinner is switched on after the layout has been attached, not during
        // onCreate. The fetch starts after it, so a fast failure still stops the spinner.
        if (refreshIfEmpty && achievements.size() == 0) {
            // The task is forced, so it fetches even when the store has nothing recent.
            AchievementLoadTask loadTask = new AchievementLoadTask(Thread.currentThread(), this.getApplicationContext(), true);
            refreshLayout.post(new Runnable() {
                @Override
                public void run() {
                    if (!refreshLayout.isRefreshing())
                        refreshLayout.setRefreshing(true);
                    new Thread(loadTask).start();
                }
            });
        } else {
            // The header shows earned achievements from the game record over the number of "A"
            // rows, e.g. 12 earned of 50 rows gives "12/50"; these counts are only set when no
            // fetch is started.
            TextView achievementGameAchievements = (TextView) this.findViewById(R.id.achievementGameAchievements);
            achievementGameAchievements.setText(game.getEarnedAchievements() + "/" + achievements.size());

            TextView achievementGameChallengers = (TextView) this.findViewById(R.id.achievementGameGifts);
            // A challenge counts as earned when its unlock text is non-empty: 3 of 10 rows with
            // text gives "3/10".
            int giftsEarned = 0;

            for (Achievement achievement : challengers) {
                if (!TextUtils.isEmpty(achievement.getUnlockText()))
                    giftsEarned++;
            }

            achievementGameChallengers.setText(giftsEarned + "/" + challengers.size());
        }
    }

    /**
     * Fills the header from the current game and gamertag records; messageHandler calls it again
     * after a fetch so new artwork and scores appear.
     */
    private void bindGameHeader() {
        RelativeLayout headerLayout = (RelativeLayout) this.findViewById(R.id.achievementGame);

        ImageView backgroundImage = (ImageView) this.findViewById(R.id.backgroundImage);
        ImageView boxart = (ImageView) this.findViewById(R.id.boxart);
        ImageView gamepic = (ImageView) this.findViewById(R.id.achievementGamePic);
        TextView gamertagText = (TextView) this.findViewById(R.id.achievementGametag);
        TextView gameDescription = (TextView) this.findViewById(R.id.gameDescription);
        TextView gamerscore = (TextView) this.findViewById(R.id.achievementGameGamerscore);
        ImageView esrbRating = (ImageView) this.findViewById(R.id.achievementGameESRBRating);

        // Without a background URL, the hi-res box art fills the wide picture at screen width by
        // 220; otherwise that picture is hidden and the background image is loaded instead.
        if (TextUtils.isEmpty(game.getBackgroundImageUrl())) {
            gamepic.setVisibility(View.VISIBLE);
            gameImageLoader.display(game.getBoxartImageUrlHiRes(), 99999, false, gamepic, true, (int) XboxUtils.getScreenWidthDp(getApplicationContext()), 220);
        } else {
            gamepic.setVisibility(View.GONE);
            gameImageLoader.display(game.getBackgroundImageUrl(), 99999, false, backgroundImage, true, (int) XboxUtils.getScreenWidthDp(getApplicationContext()), 220);
        }

        // The small box art view always gets the hi-res box art, sized 100 by 200.
        gameImageLoader.display(game.getBoxartImageUrlHiRes(), 99999, false, boxart, false, 100, 200);

        // Shows "earned/available" when an available score exists, e.g. "350/1000", and only the
        // earned score otherwise.
        gamerscore.setText(game.getEarnedGamerscore() + (TextUtils.isEmpty(game.getAvailableGamerscore()) ? "" : "/" + game.getAvailableGamerscore()));
        gamertagText.setText(gamertag.getGamertag());
        gameDescription.setText(game.getDescription());

        CustomRelativeLayout mainLayout = this.findViewById(R.id.mainLayout);

        // The main layout takes the window's status bar color as its background.
        mainLayout.setBackgroundColor(getWindow().getStatusBarColor());
    }

    /**
     * Returns how far the list has scrolled in pixels: the part of the first visible row pushed
     * above the top, plus the cached heights of every row before it. With the first visible
     * position at 2, its top at -30 and cached heights 100 and 120, the result is 30 + 100 + 120 =
     * 250. Rows never cached add 0, and an empty list returns 0.
     */
    private int computeScrollOffset() {
        View firstRow = achievementList.getChildAt(0);

        if (firstRow == null) {
            return 0;
        } else {
            int offset = -firstRow.getTop();
            // The current top row's height is recorded here, so heights are learned only for rows
            // that reach the top.
            rowHeights.put(achievementList.getFirstVisiblePosition(), firstRow.getHeight());

            for (int i = 0; i < achievementList.getFirstVisiblePosition(); i++) {
                if (rowHeights.get(i) != null) {
                    offset += (Integer) rowHeights.get(i);
                }
            }
            return offset;
        }
    }

    /**
     * Called by the swipe layout, which already shows its spinner; messageHandler turns it off
     * when the fetch reports back.
     */
    @Override
    public void onRefresh() {
        TextView errorText = (TextView) this.findViewById(R.id.achievementErrorText);
        // Any earlier connection error is hidden before the new attempt.
        errorText.setVisibility(View.GONE);

        AchievementLoadTask loadTask = new AchievementLoadTask(Thread.currentThread(), this.getApplicationContext(), true);
        new Thread(loadTask).start();
    }

    /**
     * When opened from the widget, finishAffinity closes every activity of this task below this
     * one as well before the normal finish and exit animation.
     */
    public void finish() {
        if (closeAllOnFinish) {
            super.finishAffinity();
        }

        super.finish();
        overridePendingTransition(R.anim.animation_finish_enter, R.anim.animation_finish_leave);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 with OK starts a forced fetch; with CANCELED it shows the connection
        // error text instead.
        if (requestCode == 1) {
            if (resultCode == Activity.RESULT_OK) {
                AchievementLoadTask loadTask = new AchievementLoadTask(Thread.currentThread(), this.getApplicationContext(), true);
                new Thread(loadTask).start();
            }

            if (resultCode == Activity.RESULT_CANCELED) {
                TextView errorText = (TextView) this.findViewById(R.id.achievementErrorText);
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(getResources().getString(R.string.dataConnectionError));
            }
        }
    }

    /**
     * Binds achievement rows; the list it wraps is the same one passed to the ArrayAdapter
     * constructor.
     */
    private class AchievementRowAdapter extends ArrayAdapter {
        private List achievements;

        private Bitmap tickIcon;
        private Bitmap tickIconGrayscale;

        public AchievementRowAdapter(Context context, int resource, List objects) {
            super(context, resource, objects);
            achievements = objects;

            // The tick bitmaps are decoded once per adapter, and a new adapter is built on each
            // loadAchievements call.
            tickIcon = BitmapFactory.decodeResource(AchievementListActivity.this.getResources(), R.drawable.tick_icon);
            tickIconGrayscale = BitmapFactory.decodeResource(AchievementListActivity.this.getResources(), R.drawable.tick_icon_grayscale);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View rowView = convertView;

            // A recycled row is reused as is, so every visibility set below must be set on both
            // branches.
            if (rowView == null) {
                LayoutInflater rowInflater = (LayoutInflater) AchievementListActivity.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                rowView = rowInflater.inflate(R.layout.list_achievement_row, parent, false);
            }

            View gapView = rowView.findViewById(R.id.gapAchievementRow);
            View multiplayerIcon = rowView.findViewById(R.id.achievementMultiplayerIcon);

            // Only the first row shows its gap view, and that view is handed to mainLayout each
            // time position 0 is bound, since recycled rows change which view sits there.
            if (position == 0) {
                gapView.setVisibility(View.VISIBLE);
                mainLayout.setGapView(gapView);
            } else {
                gapView.setVisibility(View.GONE);
            }

            Achievement achievement = (Achievement) achievements.get(position);

            if (achievement != null) {
                ImageView image = (ImageView) rowView.findViewById(R.id.achievementImage);
                TextView title = (TextView) rowView.findViewById(R.id.achievementTitle);
                TextView description = (TextView) rowView.findViewById(R.id.achievementDescription);
                TextView unlockedTimestamp = (TextView) rowView.findViewById(R.id.achievementUnlockedTimestamp);
                TextView gamerscore = (TextView) rowView.findViewById(R.id.achievementGamerscore);

                ProgressBar achievementProgress = rowView.findViewById(R.id.achievementProgress);

                ImageButton youtubeButton = (ImageButton) rowView.findViewById(R.id.youtubeButton);

                if (image != null) {
                    // Empty unlock text means locked: the locked icon and YouTube button show, and
                    // the progress bar appears only when both target and current are positive (3
                    // of 10 shows it, 0 of 10 hides it).
                    if (TextUtils.isEmpty(achievement.getUnlockText())) {
                        youtubeButton.setVisibility(View.VISIBLE);
                        image.setImageResource(R.drawable.achievementlocked);

                        if (achievement.getProgressTarget() > 0 && achievement.getProgressCurrent() > 0)
                            achievementProgress.setVisibility(View.VISIBLE);
                        else
                            achievementProgress.setVisibility(View.GONE);
                    } else {
                        try {
                            // The default unlocked icon is set first so a recycled row never keeps
                            // another achievement's image while the loader works.
                            image.setImageResource(R.drawable.unlock_achievement);
                            youtubeButton.setVisibility(View.GONE);
                            achievementProgress.setVisibility(View.GONE);

                            try {
                                // A null result leaves the default icon; a non-null bitmap
                                // replaces it at once.
                                Bitmap bitmap = achievementImageLoader.loadAvatar(achievement.getImageUrl(), 360, true, position, 65, 115, false);

                                if (bitmap == null) {
                                    image.setImageResource(R.drawable.unlock_achievement);
                                } else {
                                    image.setImageBitmap(bitmap);
                                }
                            } catch (Exception e) {
                                // The default unlocked icon stays when the image cannot be loaded
                            }
                        } catch (Exception ex) {
                            // Row keeps its current state when the unlocked view cannot be set up
                        }
                    }

                    // The multiplayer icon shows for every type other than "Individual", including
                    // a null type.
                    if (achievement.getParticipationType() != null && achievement.getParticipationType().equalsIgnoreCase("Individual")) {
                        multiplayerIcon.setVisibility(View.GONE);
                    } else {
                        multiplayerIcon.setVisibility(View.VISIBLE);
                    }
                }

                // Progress values are set on every row, whether or not the bar is visible.
                achievementProgress.setMax(achievement.getProgressTarget());
                achievementProgress.setProgress(achievement.getProgressCurrent());

                title.setText(achievement.getTitle());
                description.setText(achievement.getDescription());
                gamerscore.setText("" + achievement.getGamerscore());
                unlockedTimestamp.setText(achievement.getUnlockText());
                unlockedTimestamp.setVisibility(View.VISIBLE);
                // The tag becomes the YouTube search query: game "G" and title "T" give Xbox
                // "achievement" G T.
                youtubeButton.setTag("Xbox \"achievement\" " + game.getName() + " " + achievement.getTitle());
            }

            return rowView;
        }
    }

    @Override
    protected void onPause() {
        // Saved before pausing so the reload in onResume can put the list back at the same spot.
        listState = achievementList.onSaveInstanceState();

        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Resuming reloads from the store only, picking up data written while the screen was
        // hidden.
        loadAchievements(false);
    }

    /**
     * Runs a fetch off the main thread; the fetcher gets messageHandler and may send it bundles
     * keyed "P", "E" or "R" while it works.
     */
    private class AchievementLoadTask implements Runnable {
        Thread thread;
        Context context;
        boolean forceRefresh;

        public AchievementLoadTask(Thread thread, Context context, boolean forceRefresh) {
            this.thread = thread;
            this.context = context;
            this.forceRefresh = forceRefresh;
        }

        @Override
        public void run() {
            AchievementFetcher achievementFetcher = new AchievementFetcher(context);

            try {
                // A fetch happens when forced or when the store reports recent achievements for
                // this gamertag and game; otherwise the task ends without sending any message.
                boolean refreshNeeded = forceRefresh || dataStore.hasRecentAchievements(gamertag.getId(), gameId);

                if (refreshNeeded) {
                    XboxUtils.writeDebugLog(context, "Retrieving " + game.getName() + " achievements for " + gamertag.getGamertag());

                    boolean success = achievementFetcher.fetchAchievements(gamertag.getId(), gameId, gamertag.getXuid(), game.getTitleId(), messageHandler, game.getTitleType(), game.getTitleVersion());
                    if (!success)
                        return;
                } else {
                    return;
                }

                // The -1 message carries no bundle keys, so messageHandler takes its reload
                // branch.
                messageHandler.sendEmptyMessage(-1);
            } catch (Exception e) {
                // An exception ends the task without a message, so the handler is not called.
                e.printStackTrace();
            }
        }
    }

    /**
     * Created while the activity is constructed on the main thread, so handleMessage runs there
     * and may touch views.
     */
    Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            Bundle bundle = msg.getData();

            // Messages keyed "E" reload, show a toast, log and stop the spinner; "R" only logs;
            // "P" does nothing. Any other message, including the fetch's -1, reloads the list,
            // rereads the game record, rebinds the header and stops the spinner.
            if (bundle != null && (bundle.containsKey("P") || bundle.containsKey("E") || bundle.containsKey("R"))) {
                if (bundle.containsKey("E")) {
                    loadAchievements(false);

                    Toast.makeText(AchievementListActivity.this.getApplicationContext(), getResources().getString(R.string.dataConnectionError), Toast.LENGTH_LONG).show();
                    XboxUtils.writeDebugLog(getApplicationContext(), "Data conntection error on retrieving achievements");
                    refreshLayout.setRefreshing(false);
                } else if (bundle.containsKey("R")) {
                    XboxUtils.writeDebugLog(getApplicationContext(), "Achievements xbox live authentication key refreshed required");
                }
            } else {
                loadAchievements(false);

                game = dataStore.getGamertagGame(gamertag.getId(), gameId);
                bindGameHeader();

                refreshLayout.setRefreshing(false);
            }
        }
    };

    /**
     * Sends the row's tag as a search to the YouTube app only; an empty or missing tag does
     * nothing, and if the app cannot take the Intent the exception is caught and printed.
     */
    public void youtubeButtonClickHandler(View view) {
        Intent intent;

        try {
            if (view.getTag() != null && !TextUtils.isEmpty(view.getTag().toString())) {
                intent = new Intent(Intent.ACTION_SEARCH);
                intent.setPackage("com.google.android.youtube");
                intent.putExtra("query", view.getTag().toString());
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                startActivity(intent);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
