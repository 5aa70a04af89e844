/*
 * Shows the signed-in user's Xbox Live friends as a list, with a header of online and friend
 * counts, up to three status lines with their counts, and a horizontal strip of presence titles
 * that filters the list when tapped. All data is read from the FriendsDataStore singleton.
 * rebuildFriendList and rebuildPresenceTitles redraw from it in that order, from onCreate,
 * onResume, a package-local REFRESH broadcast and the title click handler. Pull-to-refresh
 * enqueues background work, and a worker thread waits for it to end before stopping the spinner
 * and showing a step-by-step showcase tour. The fields selectedPresence, hasSystemError and
 * hasPresence are set by the activity and read by the list adapter, and lite builds go through a
 * consent check before ads are started once.
 */
package com.fentavik.xboxlivefriends.activity;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.transition.Fade;
import android.transition.Transition;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LayoutAnimationController;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.fentavik.xboxlivefriends.CustomRelativeLayout;
import com.fentavik.xboxlivefriends.CustomScrollView;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import app.data.Friend;
import app.data.FriendsDataStore;
import app.data.FriendsSummary;
import app.data.IndexedLabel;
import app.data.WidgetInfo;

import app.imageloader.AvatarLoader;
import app.imageloader.ImageLoader;
import app.imageloader.LoginPrompt;
import app.imageloader.PreferenceStore;
import app.imageloader.ReleaseNotesDialog;
import app.imageloader.StatusBarHelper;
import app.imageloader.XboxUtils;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.Calendar;
import java.util.Dictionary;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The activity's own onScroll and onScrollStateChanged bodies are empty; the list's background
 * scrolling comes from the separate listener set in onCreate.
 */
public class FriendsListActivity extends DrawerBaseActivity implements
        SwipeRefreshLayout.OnRefreshListener,
        AbsListView.OnScrollListener {
    /**
     * Assigned in onCreate before the first rebuild; every rebuild method and adapter row reads
     * it, so it must be set before any of them run.
     */
    private FriendsDataStore xboxLiveData;
    private ListView friendsList;
    private boolean firstLaunch = true;
    /**
     * Set by rebuildFriendList. While true, the adapter puts an extra error row at position 0, the
     * title strip hides its counts and friend status text is drawn grey.
     */
    private boolean hasSystemError = false;
    private boolean showRealNames = true;
    private String systemErrorMessage = "";
    private SwipeRefreshLayout swipeRefresh;
    private boolean hasPresence;
    /**
     * Counts clicks on the showcase. Steps 0 to 2 move the spotlight, and any later value closes
     * the tour.
     */
    private int showcaseStep = 0;
    private ShowcaseView showcaseView;
    /**
     * True from the start of the refresh wait until the showcase is built; both click handlers
     * return early while it is set.
     */
    private Boolean busy = false;
    private AvatarLoader imageLoader;
    private ImageLoader gameImageLoader;
    /**
     * Maps a list position to the last height measured for that row while it was the first visible
     * row. computeScrollOffset adds these up to estimate the scroll distance.
     */
    private Dictionary itemHeights = new Hashtable<>();
    private CustomScrollView backgroundScrollView;
    private CustomRelativeLayout mainLayout;
    /**
     * An empty string means no filter. Otherwise it holds the status tag of the chosen title and
     * is passed to getGamertagNames to narrow the list.
     */
    private String selectedPresence = "";
    /**
     * The image that last got the highlight border, so the next click can reset it before
     * highlighting another one.
     */
    private ImageView selectedPresenceImage = null;
    private ConsentInformation consentInformation;

    /**
     * Guards loadAds so ads start once, even though both the consent callback and the direct check
     * in initConsent may call it.
     */
    private final AtomicBoolean adsStarted = new AtomicBoolean(false);

    /**
     * Asks the consent library for an update, then shows its form if one is required, and starts
     * ads after the form closes if consent allows. The error callback does nothing, so in that
     * case ads can start only through the direct check below.
     */
    private void initConsent() {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        var consentInformation = UserMessagingPlatform.getConsentInformation(this);
        this.consentInformation = consentInformation;
        var localActivity = this;
        consentInformation.requestConsentInfoUpdate(this, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(localActivity, formError -> {
                    if (localActivity.consentInformation.canRequestAds()) {
                        localActivity.loadAds();
                    }
                }),
                formError -> {
                });

        // Consent stored on an earlier launch can already allow ads, so they start here without
        // waiting for the update callback.
        if (consentInformation.canRequestAds()) {
            loadAds();
        }
    }

    /**
     * Reuses the strip's child views by position, so it removes surplus children from the end,
     * inflates missing ones and then refills every child. It reads hasSystemError, so it must run
     * after rebuildFriendList.
     */
    private void rebuildPresenceTitles() {
        var gameTitles = xboxLiveData.getPresenceTitles();
        var linearLayout = (LinearLayout) findViewById(R.id.presenceTitleLayout);
        //remove the ones we dont need
        if (linearLayout.getChildCount() > gameTitles.size()) {
            // Removes from the last index downward. With 5 children and 3 titles, i=5 removes
            // index 4 and i=4 removes index 3, and the loop stops at i=3.
            for (int i = linearLayout.getChildCount(); i > gameTitles.size(); i--) {
                linearLayout.removeViewAt(i - 1);
            }
        }

        // pos counts from 1, so pos equal to the list size marks the last title, which gets the
        // extra right margin.
        int pos = 1;
        for (WidgetInfo presenceTitle : (List<WidgetInfo>) gameTitles) {
            View child = linearLayout.getChildAt(pos - 1);
            if (child == null) {
                LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                child = inflater.inflate(R.layout.presence_title, linearLayout, false);
                linearLayout.addView(child);
            }

            // The status string stored here is what selectPresenceOnClickHandler reads as the
            // filter key.
            child.setTag(presenceTitle.getStatus());

            ((TextView) child.findViewById(R.id.presenceTitleCount)).setText("" + presenceTitle.getItemCount());
            // The count is set first and then hidden when the last rebuild found a system error,
            // so a reused child never keeps a stale visibility.
            if (hasSystemError) {
                ((TextView) child.findViewById(R.id.presenceTitleCount)).setVisibility(View.INVISIBLE);
            } else {
                ((TextView) child.findViewById(R.id.presenceTitleCount)).setVisibility(View.VISIBLE);
            }
            ImageView iv = child.findViewById(R.id.popularPic);
            // A title whose status equals "ZZZZ", in any case, gets a bundled drawable instead of
            // an image loaded by key.
            if (presenceTitle.getStatus().equalsIgnoreCase("ZZZZ")) {
                iv.setImageResource(R.drawable.sleeping);
            } else {
                gameImageLoader.display(presenceTitle.getKey(), 99999, false, iv, false, 180, 180);
            }
            // Every image gets a 10dp left, top and bottom margin; only the last gets a 10dp right
            // margin, so the strip ends with the same gap it starts with. With 3 titles only the
            // third has a right margin.
            var layoutParams = new ViewGroup.MarginLayoutParams(iv.getLayoutParams());
            int left = XboxUtils.dpToPx(getApplicationContext(), 10);
            int right = 0;
            if (pos == gameTitles.size()) {
                right = XboxUtils.dpToPx(getApplicationContext(), 10);
            }
            layoutParams.setMargins(left, XboxUtils.dpToPx(getApplicationContext(), 10), right, XboxUtils.dpToPx(getApplicationContext(), 10));
            iv.setLayoutParams(new RelativeLayout.LayoutParams(layoutParams));


            // This highlights the title matching the current filter after a rebuild, and resets
            // the others, whose reused child may have been highlighted.
            if (!TextUtils.isEmpty(selectedPresence) && selectedPresence.equalsIgnoreCase(presenceTitle.getStatus())) {
                iv.setBackgroundResource(R.drawable.presence_title_image_border);
            } else {
                iv.setBackgroundResource(R.drawable.presence_title_image_border_default);
            }
            pos++;

        }


    }

    /**
     * Rebuilds the list before the title strip, so the strip reads the hasSystemError value just
     * updated.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            System.err.println("xboxRefreshReceiver.onReceive");
            rebuildFriendList(false);
            rebuildPresenceTitles();
        }
    };

    /**
     * Saves the first visible position and its pixel offset, replaces the adapter, then restores
     * both with setSelectionFromTop so a redraw does not jump back to the top.
     */
    private void rebuildFriendList(boolean updateHeaders) {
        var listView = (ListView) findViewById(R.id.friendsList);
        int index = listView.getFirstVisiblePosition();
        View v = listView.getChildAt(0);
        // An empty list has no child 0, so the offset is 0.
        int top = (v == null) ? 0 : v.getTop();

        int statusCode = PreferenceStore.getInt(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0);
        // An error is shown only when the last return code is neither 1 nor 0 and the user has not
        // chosen to hide it. Code 1 or 0 means no error; code 3 with the hide flag false sets the
        // flag and loads the stored message.
        if (statusCode != 1 && !PreferenceStore.getBoolean(getApplicationContext(), "systemXboxLiveStatusErrorHide", false) && PreferenceStore.getInt(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0) != 0) {
            hasSystemError = true;
            systemErrorMessage = PreferenceStore.getString(getApplicationContext(), "systemXboxLiveStatusError", "");
        } else {
            hasSystemError = false;
            systemErrorMessage = "";
        }
        showRealNames = PreferenceStore.getBoolean(getApplicationContext(), getResources().getString(R.string.pref_show_real_names), true);
        // hasPresence decides whether the background strip is visible and whether the adapter
        // shows the gap view in the first row.
        hasPresence = xboxLiveData.getPresenceTitles().size() > 0;


        var backgroundScrollView = findViewById(R.id.backgroundScrollView);
        backgroundScrollView.setVisibility(hasPresence ? View.VISIBLE : View.GONE);
        var popularGame1TextView = (TextView) findViewById(R.id.popularGame1);
        var popularGame2TextView = (TextView) findViewById(R.id.popularGame2);
        var popularGame3TextView = (TextView) findViewById(R.id.popularGame3);
        // The three lines are cleared first, so with only 2 entries the third stays blank instead
        // of keeping old text.
        popularGame1TextView.setText("");
        popularGame2TextView.setText("");
        popularGame3TextView.setText("");
        FriendsSummary friendsSummary = xboxLiveData.getGamertagCounts();
        List<IndexedLabel> shortStatusCounts = xboxLiveData.getShortStatusCounts();
        // Stops at three entries even when more counts exist.
        for (int i = 0; i < shortStatusCounts.size() && i < 3; i++) {
            if (i == 0) {
                popularGame1TextView.setText(shortStatusCounts.get(i).getCount() + " - " + shortStatusCounts.get(i).getLabel());
            }
            if (i == 1) {
                popularGame2TextView.setText(shortStatusCounts.get(i).getCount() + " - " + shortStatusCounts.get(i).getLabel());
            }
            if (i == 2) {
                popularGame3TextView.setText(shortStatusCounts.get(i).getCount() + " - " + shortStatusCounts.get(i).getLabel());
            }
        }
        var totalOnlineTextView = (TextView) findViewById(R.id.totalOnline);
        var totalFriendsTextView = (TextView) findViewById(R.id.totalFriends);
        // The online total adds both online counters; 4 and 2 show as "6".
        totalOnlineTextView.setText("" + (friendsSummary.getOnlineOtherCount() + friendsSummary.getOnlineXboxOneCount()));
        totalFriendsTextView.setText(friendsSummary.getFriendCount() + " Friends");
        // The list is narrowed by selectedPresence, and an empty value applies no filter.
        List<String> gamerTags = xboxLiveData.getGamertagNames(false, false, true, false, selectedPresence);
        // A new adapter is made on each rebuild, so its getCount and getViewTypeCount pick up the
        // current hasSystemError.
        listView.setAdapter(
                new FriendListAdapter(
                        this,
                        R.layout.list_friend_row,
                        gamerTags));
        listView.setSelectionFromTop(index, top);

    }

    /**
     * An empty primary gamertag shows only the login section and locks the drawer. Otherwise the
     * content is shown and the drawer unlocked. The ad view is hidden for every build when logged
     * out, but shown again only on lite builds.
     */
    public void updateLoginState() {
        var xboxLiveName = XboxUtils.getPrimaryGamertag(getApplicationContext(), false);
        if (TextUtils.isEmpty(xboxLiveName)) {
            findViewById(R.id.headerLayout).setVisibility(View.GONE);
            findViewById(R.id.backgroundScrollView).setVisibility(View.GONE);
            findViewById(R.id.swipeRefresh).setVisibility(View.GONE);
            findViewById(R.id.presenceTitleLayout).setVisibility(View.GONE);
            findViewById(R.id.adView).setVisibility(View.GONE);
            findViewById(R.id.loginSection).setVisibility(View.VISIBLE);
            lockDrawer();
        } else {
            findViewById(R.id.loginSection).setVisibility(View.GONE);
            findViewById(R.id.headerLayout).setVisibility(View.VISIBLE);
            findViewById(R.id.backgroundScrollView).setVisibility(View.VISIBLE);
            findViewById(R.id.swipeRefresh).setVisibility(View.VISIBLE);
            findViewById(R.id.presenceTitleLayout).setVisibility(View.VISIBLE);
            unlockDrawer();
            if (XboxUtils.isLiteBuild(this)) {
                findViewById(R.id.adView).setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    public void onRefresh() {
        // If a refresh is already running, the spinner is just cleared and nothing is enqueued.
        // Otherwise the spinner stays on until showRefreshShowcase sees the work end.
        if (!XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
            swipeRefresh.setRefreshing(true);
            XboxUtils.enqueueRefreshWork(true, getApplicationContext(), true, false, null);
            showRefreshShowcase();
        } else {
            swipeRefresh.setRefreshing(false);
        }
    }

    /**
     * A one-thread executor polls once a second until no refresh is running, then posts to the
     * main thread to stop the spinner and build the showcase tour.
     */
    private void showRefreshShowcase() {
        ExecutorService executorService = Executors.newSingleThreadExecutor();
        Handler mainThreadHandler = new Handler(Looper.getMainLooper());
        executorService.execute(
                new Runnable() {
                    public void run() {
                        busy = true;
                        long startTime = System.currentTimeMillis();
                        while (XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
                            SystemClock.sleep(1000);
                            // 20 minutes converts to 1,200,000 ms; after that the wait ends even
                            // if the refresh is still running.
                            if (System.currentTimeMillis() - startTime > (TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES))) {
                                break;
                            }
                        }
                        // Views may only be changed on the main thread, so the spinner and the
                        // showcase are handled in a Runnable posted to the main looper.
                        mainThreadHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                swipeRefresh.setRefreshing(false);
                                showcaseView = new ShowcaseView.Builder(FriendsListActivity.this, true)
                                        .setTarget(new ViewTarget(findViewById(R.id.swipeRefresh)))
                                        .setContentTitle(getResources().getString(R.string.ShowcaseViewFriendsListActivityRefreshTitle))
                                        .singleShot(2131296880L)
                                        .setContentText(getResources().getString(R.string.ShowcaseViewFriendsListActivityRefreshDetail))
                                        .setStyle(R.style.ShowcaseView).
                                        setOnClickListener(new View.OnClickListener() {

                                              @Override
                                              public void onClick(View view) {
                                                  // Step 0 broadcasts REFRESH so the list redraws,
                                                  // then points at the online total. Step 1 points at
                                                  // the first status line. Step 2 opens the drawer and
                                                  // points at the menu. Any later click closes the
                                                  // drawer, hides the tour and broadcasts REFRESH
                                                  // again.
                                                  switch (showcaseStep) {
                                                      case 0:
                                                          Intent intent = new Intent(
                                                                  "com.fentavik.xboxlivefriends.REFRESH"
                                                          );
                                                          intent.setPackage(getPackageName());
                                                          sendBroadcast(intent);
                                                          showcaseView.setShowcase(new ViewTarget(findViewById(R.id.totalOnline)), true);
                                                          showcaseView.setContentTitle(getResources().getString(R.string.ShowcaseViewFriendsListActivityFriendsSummaryTitle));
                                                          showcaseView.setContentText(getResources().getString(R.string.ShowcaseViewFriendsListActivityFriendsSummaryDetail));
                                                          break;
                                                      case 1:
                                                          showcaseView.setShowcase(new ViewTarget(findViewById(R.id.popularGame1)), true);
                                                          showcaseView.setContentTitle(getResources().getString(R.string.ShowcaseViewFriendsListActivityPopularGamesTitle));
                                                          showcaseView.setContentText(getResources().getString(R.string.ShowcaseViewFriendsListActivityPopularGamesDetail));
                                                          break;
                                                      case 2:
                                                          openDrawer();
                                                          showcaseView.setShowcase(new ViewTarget(findViewById(R.id.menuText)), true);
                                                          showcaseView.setContentTitle(getResources().getString(R.string.ShowcaseViewFriendsListActivityMenuTitle));
                                                          showcaseView.setContentText(getResources().getString(R.string.ShowcaseViewFriendsListActivityMenuDetail));
                                                          break;
                                                      default:
                                                          closeDrawer();
                                                          showcaseView.hide();
                                                          intent = new Intent("com.fentavik.xboxlivefriends.REFRESH");
                                                          intent.setPackage(getPackageName());
                                                          sendBroadcast(intent);
                                                          break;
                                                  }
                                                  showcaseStep++;
                                              }
                                          }
                                        )
                                        .build();
                                // busy is cleared only once the showcase exists, so taps during
                                // the whole wait are ignored.
                                busy = false;
                            }
                        });

                    }
                }
        );
        // The worker thread ends once its one task is done.
        executorService.shutdown();

    }


    @Override
    public void finish() {
        super.finish();
    }


    /**
     * Holds gamertag names. When hasSystemError is set, row 0 is the error row and every friend
     * row reads the name one index lower.
     */
    private class FriendListAdapter extends ArrayAdapter {
        private List friends;

        public FriendListAdapter(Context context, int textViewResourceId, List friends) {
            super(context, textViewResourceId, friends);
            this.friends = friends;
        }

        public int getCount() {
            // With 10 friends and an error the count is 11, and position 3 shows the name at index
            // 2.
            return friends.size() + (hasSystemError ? 1 : 0);
        }

        public int getViewTypeCount() {
            // Two view types while the error row exists, so the list keeps error and friend rows
            // apart when recycling.
            return hasSystemError ? 2 : 1;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;

            // The error row is always inflated fresh and ignores convertView.
            if (position == 0 && hasSystemError) {
                // Inflate Error view
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_friend_error_row, parent, false);
                ((TextView) v.findViewById(R.id.errorText)).setText(systemErrorMessage);
                if (hasPresence) {
                    var gap = v.findViewById(R.id.gapFriendsRow);
                    gap.setVisibility(View.VISIBLE);
                    mainLayout.setGapView(gap);
                }
                return v;
            }
            // A recycled view that is an error row has no friend fields, so a fresh friend row is
            // inflated in its place.
            if (v == null || v.findViewById(R.id.errorText) != null) {
                LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.list_friend_row, parent, false);
            }

            // Only position 0 shows the gap, and only when the title strip is visible. With an
            // error row that position is the error row, so every friend row hides its gap.
            var gap = v.findViewById(R.id.gapFriendsRow);
            if (position == 0 && hasPresence) {
                gap.setVisibility(View.VISIBLE);
                mainLayout.setGapView(gap);
            } else {
                gap.setVisibility(View.GONE);
            }

            String name = (String) friends.get(position - (hasSystemError ? 1 : 0));

            if (name != null) {
                ImageView gamerPic = (ImageView) v.findViewById(R.id.gamerPic);
                ImageView favouriteGamertag = (ImageView) v.findViewById(R.id.favouriteGamertag);
                TextView gamertag = (TextView) v.findViewById(R.id.gamertag);
                TextView realName = (TextView) v.findViewById(R.id.realName);
                TextView onlineIndicator = (TextView) v.findViewById(R.id.online);
                TextView onlineStatus = (TextView) v.findViewById(R.id.onlineStatus);

                TextView gamerscore = (TextView) v.findViewById(R.id.gamerscore);
                TextView lastOnlineText = (TextView) v.findViewById(R.id.timestamp);
                // Row fields are filled only when the store finds a Friend for this name.
                Friend xboxLiveGamertag = xboxLiveData.getGamertagByName(name);

                if (gamerPic != null) {
                    try {
                        if (xboxLiveGamertag != null) {
                            // The click layout's tag carries the gamertag that
                            // selectGamertagOnClickHandler sends to the detail screen.
                            v.findViewById(R.id.friendClickLayout).setTag(xboxLiveGamertag.getGamertag());
                            gamertag.setText(xboxLiveGamertag.getGamertag());
                            // The row position is kept as text so the click handler can find this
                            // row's picture for the shared-element transition.
                            gamertag.setTag("" + position);
                            // The real name appears in parentheses only when the preference is on,
                            // the name is not empty and it differs from the gamertag ignoring
                            // case. A gamertag "Foo" with real name "foo" shows nothing.
                            if (showRealNames && !TextUtils.isEmpty(xboxLiveGamertag.getRealName()) && !xboxLiveGamertag.getRealName().equalsIgnoreCase(xboxLiveGamertag.getGamertag())) {
                                realName.setText("(" + xboxLiveGamertag.getRealName() + ")");
                            } else {
                                realName.setText("");
                            }
                            gamerscore.setText(xboxLiveGamertag.getGamerscore());
                            if (TextUtils.isEmpty(xboxLiveGamertag.getSecondaryInfo())) {
                                onlineStatus.setText(xboxLiveGamertag.getStatus());
                            } else {
                                onlineStatus.setText(xboxLiveGamertag.getStatus() + " - " + xboxLiveGamertag.getSecondaryInfo());
                            }
                            if (hasSystemError) {
                                onlineStatus.setTextColor(Color.LTGRAY);
                            } else {
                                onlineStatus.setTextColor(Color.BLACK);
                            }

                            // A favourite flag of "Y" in either case shows the marker.
                            if ("Y".equalsIgnoreCase(xboxLiveGamertag.getFavouriteFlag())) {
                                favouriteGamertag.setVisibility(View.VISIBLE);
                            } else {
                                favouriteGamertag.setVisibility(View.GONE);
                            }
                            // The online indicator is hidden during a system error even for
                            // friends marked online.
                            if (xboxLiveGamertag.isOnline() && !hasSystemError) {
                                onlineIndicator.setVisibility(View.VISIBLE);
                            } else {
                                onlineIndicator.setVisibility(View.GONE);
                            }

                            // The time is written only when lastSeen is positive, and it is
                            // formatted with the device's 12/24-hour time setting. Otherwise it is
                            // cleared.
                            if (xboxLiveGamertag.getStatusTimestamp() > 0) {
                                Calendar cal = Calendar.getInstance();
                                cal.setTimeInMillis(xboxLiveGamertag.getStatusTimestamp());
                                java.text.DateFormat dateFormat = DateFormat.getTimeFormat(getApplicationContext());
                                lastOnlineText.setText(dateFormat.format(cal.getTime()));
                            } else {
                                lastOnlineText.setText("");
                            }
                            // When no bitmap is returned the picture is made INVISIBLE, not GONE,
                            // so the row keeps its layout.
                            Bitmap gamerPicBitmap = imageLoader.loadAvatar(xboxLiveGamertag.getGamerpicUrl(), 360, true, position, 60, 60, true);
                            if (gamerPicBitmap != null) {
                                gamerPic.setImageBitmap(gamerPicBitmap);
                                gamerPic.setVisibility(View.VISIBLE);
                            } else {
                                gamerPic.setVisibility(View.INVISIBLE);
                            }
                        }
                    } catch (Exception e) {
                    }
                }
            }

            return v;
        }
    }

    public void logoOnClickHandler(View view) {
        try {
            openDrawer();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Request code 1 matches the login screen started from the login button.
        if (requestCode == 1) {
            // After a successful login the primary gamertag is checked again. If it is still empty
            // the login prompt is shown; otherwise the UI is switched over and a refresh is
            // started through onRefresh.
            if (resultCode == RESULT_OK) {
                String xboxLiveName = XboxUtils.getPrimaryGamertag(getApplicationContext(), false);
                if (TextUtils.isEmpty(xboxLiveName)) {
                    var loginPrompt = new LoginPrompt(this);
                    loginPrompt.show();
                } else {
                    updateLoginState();
                    Toast.makeText(this, "Successfully logged into Xbox Live", Toast.LENGTH_LONG).show();
                    onRefresh();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The window transitions are set before super.onCreate and setContentView. The status and
        // navigation bar backgrounds are excluded so they do not fade with the content.
        Transition sharedElementTransition = new Fade();
        sharedElementTransition.excludeTarget(android.R.id.statusBarBackground, true);
        sharedElementTransition.excludeTarget(android.R.id.navigationBarBackground, true);
        getWindow().setEnterTransition(sharedElementTransition);
        getWindow().setExitTransition(sharedElementTransition);

        Window window = getWindow();
        // The window must draw the system bar backgrounds itself for the status bar colour set
        // next to take effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        StatusBarHelper.setStatusBarColor(this, getColor(R.color.appcolor), true);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.friends_list_layout);
        setupDrawerList(1);

        TextView loginText = (TextView) findViewById(R.id.loginAppText);
        loginText.setText("My Xbox Friends & Achievements" + (XboxUtils.isLiteBuild(getApplicationContext()) ? "\n(Free Version)" : ""));

        // Only lite builds go through consent, and consent is the only path here that starts ads.
        if (XboxUtils.isLiteBuild(this)) {
            initConsent();
        }

        Button loginButton = (Button) findViewById(R.id.loginButton);
        loginButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View button) {
                Intent intent = new Intent();
                intent.setPackage(getApplicationContext().getPackageName());
                intent.setClass(FriendsListActivity.this, XboxLiveAPILoginActivity.class);
                // The result code 1 is checked in onActivityResult.
                startActivityForResult(intent, 1);
            }
        });


        XboxUtils.getPrivateKey(getApplicationContext());

        requestNetworkPermissions();
        updateLoginState();

        // The store and both image loaders must exist before rebuildFriendList. Rows are built
        // during layout, after onCreate returns, by which time mainLayout is assigned too.
        xboxLiveData = FriendsDataStore.getInstance(getApplicationContext());
        friendsList = (ListView) findViewById(R.id.friendsList);
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.swipeRefresh);
        swipeRefresh.setOnRefreshListener(this);

        imageLoader = new AvatarLoader(this, friendsList);
        gameImageLoader = new ImageLoader(this, this);
        rebuildFriendList(true);

        // The REFRESH broadcasts in this class set the package and the receiver is not exported,
        // so only this app reaches it.
        IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("com.fentavik.xboxlivefriends.REFRESH");
        // 4: receiver not exported
        registerReceiver(refreshReceiver, refreshIntentFilter, Context.RECEIVER_NOT_EXPORTED);
        backgroundScrollView = (CustomScrollView) findViewById(R.id.backgroundScrollView);
        mainLayout = (CustomRelativeLayout) findViewById(R.id.mainLayout);
        mainLayout.setTrackActionMove(true);
        mainLayout.setSpecialChild(backgroundScrollView);

        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.xboxlogo));
        mainLayout.getViewsToPassTouchEventsTo().add(findViewById(R.id.backgroundScrollView));

        AnimationSet set = new AnimationSet(true);

        // Rows fade in over 200 ms, and the 0.5 delay staggers each row by half that time, 100 ms.
        Animation animation = new AlphaAnimation(0.0f, 1.0f);
        animation.setDuration(200);
        set.addAnimation(animation);
        var controller = new LayoutAnimationController(set, 0.5f);
        friendsList.setLayoutAnimation(controller);


        friendsList.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {
                // The background scrolls at half the list's estimated offset, so 300 px of list
                // scroll moves it 150 px.
                int scrollY = computeScrollOffset() / 2;
                backgroundScrollView.setScrollY(scrollY);
            }

        });


        // Called after rebuildFriendList so the strip sees the current hasSystemError.
        rebuildPresenceTitles();

        String appVersion = "";
        try {
            PackageManager manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(
                    getApplicationContext().getPackageName(), 0);
            // If the package lookup fails, the version stays an empty string.
            appVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // Release notes are shown only when friends are already stored and the saved version
        // differs from the current one. Saving the version right after means the dialog appears
        // once per version change, and never on a first run with no friends.
        if ((xboxLiveData.getGamertags().size() > 0) && (!PreferenceStore.getString(this, this.getResources().getString(R.string.pref_app_version), "").equalsIgnoreCase(appVersion))) {
            ReleaseNotesDialog releaseNotesDialog = new ReleaseNotesDialog(this);
            releaseNotesDialog.show();
        }
        PreferenceStore.putString(this, this.getResources().getString(R.string.pref_app_version), appVersion);

        XboxUtils.rescheduleAlarms(getApplicationContext());


    }

    @Override
    protected void onDestroy() {
        // unregisterReceiver throws when the receiver is not registered, which is the case here
        // after onPause has already unregistered it, so the exception is caught.
        try {
            System.err.println("FriendsListActivity.onDestroy");
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
        }

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        try {
            System.err.println("FriendsListActivity.onPause");
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onPause();
    }

    @Override
    protected void onResume() {
        // The receiver is off while paused, so the login state, drawer, list and title strip are
        // redrawn here before the receiver is registered again.
        super.onResume();
        System.err.println("FriendsListActivity.onResume");
        updateLoginState();
        setupDrawerList(1);
        rebuildFriendList(false);
        rebuildPresenceTitles();
        XboxUtils.rescheduleAlarms(getApplicationContext());

        IntentFilter refreshIntentFilter = new IntentFilter();
        refreshIntentFilter.addAction("com.fentavik.xboxlivefriends.REFRESH");
        // 4: receiver not exported
        registerReceiver(refreshReceiver, refreshIntentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    // Estimates how far the friends list is scrolled, using the cached heights of rows above the first visible one
    private int computeScrollOffset() {
        // Without rows there is nothing to measure, so the offset is 0.
        if (friendsList == null || friendsList.getCount() == 0) {
            return 0;
        }

        View child = friendsList.getChildAt(0);
        if (child == null) {
            return 0;
        }
        // A negative top means part of the first row is above the edge, and that part counts as
        // scrolled.
        int scrollY = -child.getTop();

        final int firstChildPosition = friendsList.getFirstVisiblePosition();
        // Records the current first row's height. Rows never seen as the first row are skipped
        // below, so the estimate is too low until every row above has been first once.
        itemHeights.put(firstChildPosition, child.getHeight());
        // With first visible position 2, stored heights {0:100, 1:120} and a top of -30, the
        // result is 30+100+120 = 250.
        for (int i = 0; i < friendsList.getFirstVisiblePosition(); ++i) {
            if (itemHeights.get(i) != null) { // (this is a sanity check)
                scrollY += (Integer) itemHeights.get(i); //add all heights of the views that are gone
            }
        }

        return scrollY;
    }


    @SuppressLint("NewApi")
    public void selectGamertagOnClickHandler(View view) {
        try {
            if (busy) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null || TextUtils.isEmpty(tag.toString())) {
                return;
            }

            var listView = (ListView) findViewById(R.id.friendsList);
            // The position stored on the gamertag TextView by the adapter is turned back into a
            // child index. Position 12 with first visible 10 gives child 2.
            int listViewItemPosition = Integer.parseInt(((TextView) view.findViewById(R.id.gamertag)).getTag().toString());
            System.err.println("position " + listViewItemPosition + "/" + listView.getFirstVisiblePosition() + "/" + listView.getLastVisiblePosition());

            View gamerPic = listView.getChildAt(listViewItemPosition - listView.getFirstVisiblePosition()).findViewById(
                    R.id.gamerPic);

            final Intent intent = new Intent();
            intent.setPackage(getApplicationContext().getPackageName());
            intent.setClass(getApplicationContext(), GamertagDetailActivity.class);
            Bundle bundle = new Bundle();
            bundle.putString(FriendsWidgetProvider.xboxLiveNameExtra, view.getTag().toString());
            intent.putExtras(bundle);

            // The transition pairs the row's picture with the name "transition_gamerpic", which
            // must match the transition name of the view it should land on.
            var profileTransitionBundle =
                    ActivityOptionsCompat.makeSceneTransitionAnimation(this, Pair.create(gamerPic, "transition_gamerpic")).toBundle();
            ContextCompat.startActivity(this, intent, profileTransitionBundle);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("NewApi")
    public void selectPresenceOnClickHandler(View view) {
        try {
            System.err.println("selectPresenceOnClickHandler");
            if (busy) {
                return;
            }
            Object tag = view.getTag();
            if (tag == null || TextUtils.isEmpty(tag.toString())) {
                return;
            }
            // Resets the previous highlight first, so at most one title shows the border.
            if (selectedPresenceImage != null) {
                selectedPresenceImage.setBackgroundResource(R.drawable.presence_title_image_border_default);
            }
            selectedPresenceImage = (ImageView) view.findViewById(R.id.popularPic);

            String clickedPresence = view.getTag().toString();

            // With "A" selected, clicking "A" clears the filter and border. Clicking "B" borders
            // "B" and sets the filter to "B".
            if (selectedPresence.equalsIgnoreCase(clickedPresence)) {
                selectedPresence = "";
                selectedPresenceImage.setBackgroundResource(R.drawable.presence_title_image_border_default);
            } else {
                selectedPresenceImage.setBackgroundResource(R.drawable.presence_title_image_border);
                selectedPresence = clickedPresence;
            }

            rebuildFriendList(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    private void loadAds() {
        // getAndSet returns the old value, so only the first caller sees false and goes on.
        if (this.adsStarted.getAndSet(true)) {
            return; // ads already started once, bail out
        }

        var activity = this;
        // Ads are initialised on a new thread. The ad request is posted back to the UI thread
        // because the ad view may only be touched there.
        Thread ads =
                new Thread(() -> {
                    MobileAds.initialize(activity, initializationStatus -> {
                    });
                    activity.runOnUiThread(
                            () -> {
                                AdView adView = (AdView) activity.findViewById(R.id.adView);
                                AdRequest adRequest = new AdRequest.Builder().build();
                                adView.loadAd(adRequest);
                            });
                });
        ads.start();
    }

}
