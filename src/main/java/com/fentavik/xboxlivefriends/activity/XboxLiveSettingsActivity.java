/*
 * Runs the settings screen where the user sets the primary gamertag, picks which friends are
 * selected, and watches a background friend refresh. refreshViews fills buttons and labels from
 * PreferenceStore and the friend store, then calls loadGamertags to rebuild the checklist.
 * Changing the gamertag deletes stored friends and games, queues refresh work and starts
 * RefreshTask. RefreshTask polls once a second on a background thread, posting to progressHandler
 * to redraw progress, then re-enables the controls. Checklist clicks store a Y/N selected flag and
 * set settingsChanged, so onPause updates the friends widgets.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.fentavik.xboxlivefriends.ExpandableHeightListView;
import com.fentavik.xboxlivefriends.lite.R;

import app.data.Friend;
import app.data.FriendsDataStore;
import app.imageloader.PreferenceStore;
import app.imageloader.StatusBarHelper;
import app.imageloader.XboxUtils;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class XboxLiveSettingsActivity extends BaseActivity {

    /**
     * Gamertag names in the same order as the adapter rows, so a list position indexes straight
     * into this list in the click handler.
     */
    private List gamertags;
    private ExpandableHeightListView gamertagList;
    private FriendsDataStore friendStore;
    /**
     * Set by checklist clicks; cleared in onResume and again in onPause after the widgets are
     * updated, so each batch of changes triggers one widget update.
     */
    private boolean settingsChanged;
    /**
     * Prefix for the refresh label, assigned before each RefreshTask starts; the shown values end
     * in a newline so the estimate appears on its own line.
     */
    private String statusMessage;
    private RefreshTask refreshTask;

    // Updates the refresh progress display while a refresh is running
    Handler progressHandler = new Handler() {
        @Override

        public void handleMessage(Message msg) {

            // Every value is read from preferences on each message, so the display follows
            // whatever progress the refresh work last stored.
            String statusParsedMessage = statusMessage;
            int progressTotal = PreferenceStore.getInt(getApplicationContext(), "refreshProgressTotal", 100);
            int progressPosition = PreferenceStore.getInt(getApplicationContext(), "refreshProgressCurrent", 0);
            long progressStartTime = PreferenceStore.getLong(getApplicationContext(), "refreshProgressStartTime", 0);
            String progressMessage = PreferenceStore.getString(getApplicationContext(), "refreshProgressText", "");
            TextView refreshText = (TextView) findViewById(R.id.refreshText);

            TextView progressMessageTextView = (TextView) findViewById(R.id.refreshProgressText);

            progressMessageTextView.setText(progressMessage);

            ProgressBar progressBar = (ProgressBar) findViewById(R.id.pB1);
            progressBar.setMax(progressTotal);
            progressBar.setProgress(progressPosition);
            // An estimate is shown only after three processed items and a recorded start time;
            // this also keeps the divisor below above zero.
            if (progressStartTime != 0 && progressPosition>=3) {
                long timeNow=System.currentTimeMillis();
                long progressTime=timeNow-progressStartTime;
                // Example: 6 of 20 items done 30000 ms after start gives 5000 ms per item and 14 ×
                // 5000 = 70000 ms left, so estMinutes is 1 and the label says "1 minute".
                long timePerItem=progressTime/progressPosition;
                long timeLeft=(progressTotal-progressPosition)*timePerItem;
                long estMinutes= TimeUnit.MINUTES.convert(timeLeft,TimeUnit.MILLISECONDS);
                // estSeconds is the whole remaining time in seconds, not the remainder after
                // minutes; it is shown only when estMinutes truncates to 0, such as 50000 ms
                // showing "50 seconds".
                long estSeconds= TimeUnit.SECONDS.convert(timeLeft,TimeUnit.MILLISECONDS);
                if (estMinutes>0)
                    refreshText.setText(statusParsedMessage+"(Estimate " + estMinutes + (estMinutes==1?" minute":" minutes")+ " remaining)");
                else
                    refreshText.setText(statusParsedMessage+"(Estimate " + estSeconds + " seconds remaining)");
            } else
                refreshText.setText(statusParsedMessage);
        }
    };


    /**
     * Waits off the UI thread for a refresh that XboxUtils is running, and owns the disabling and
     * re-enabling of the screen's controls around it.
     */
    private class RefreshTask extends AsyncTask<Void, Void, Boolean> {
        Button friendsButton = null;
        Button changeButton = null;
        Button logoutButton = null;

        /**
         * Touches views, so it must be constructed on the UI thread, as both click and onStart
         * call sites do.
         */
        public RefreshTask() {
            logoutButton = (Button) findViewById(R.id.logout);
            logoutButton.setEnabled(false);
            gamertagList.setEnabled(false);
        }


        // Waits until the running refresh has finished; gives up after 20 minutes
        protected Boolean waitForRefresh(Void... voids) {

            // After the inner loop ends, the outer loop sleeps another second and checks again, so
            // a short gap between refresh jobs is not taken as completion.
            boolean continueWait = true;
            long startTime = System.currentTimeMillis();
            while (continueWait) {

                while (XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {

                    // One poll per second; each pass posts an empty message so progressHandler
                    // redraws on the UI thread.
                    SystemClock.sleep(1000);

                    Message msg = new Message();
                    progressHandler.sendMessage(msg);
                    long timeNow = System.currentTimeMillis();
                    // The 20-minute limit is counted from the start of the wait and is only
                    // checked while a refresh is still running; returning false makes
                    // onRefreshFinished show the timeout toast.
                    long compare = TimeUnit.MILLISECONDS.convert(20, TimeUnit.MINUTES);
                    if (timeNow - startTime > compare)
                        return false;

                }

                SystemClock.sleep(1000);
                if (!XboxUtils.hasRunningRefresh(getApplicationContext(), false))
                    continueWait = false;
            }

            return true;
        }

        /**
         * Runs on the UI thread through onPostExecute; it restores the controls, fades out the
         * progress group, then rebuilds the views from the refreshed data.
         */
        protected void onRefreshFinished(Boolean result) {
            if (friendsButton != null)
                friendsButton.setEnabled(true);
            if (changeButton != null)
                changeButton.setEnabled(true);
            logoutButton.setEnabled(true);


            ExpandableHeightListView gamertagList = XboxLiveSettingsActivity.this.gamertagList;
            gamertagList.setEnabled(true);
            XboxUtils.fadeOutGroup((RelativeLayout) findViewById(R.id.refreshProgress));

            XboxLiveSettingsActivity.this.refreshViews();
            if (result) {


                // A refresh that finished in time but left no friends stored is reported as a
                // likely wrong gamertag.
                int gamertagCount = friendStore.getGamertags().size();
                if (gamertagCount == 0)
                    Toast.makeText(getApplicationContext(), "There was a problem retrieving your friends, please check your gamertag is correct and try again.", Toast.LENGTH_LONG).show();
            } else {
                Toast.makeText(getApplicationContext(), "Error connection timeout", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return this.waitForRefresh();
        }

        @Override
        protected void onPostExecute(Boolean result) {
            this.onRefreshFinished(result);
        }


    }

    /**
     * Builds the multiple-choice list from stored names; a row is checked only when its friend
     * exists and its selected flag equals "Y" ignoring case, so a null flag or unknown name leaves
     * it unchecked. Each call replaces both the adapter and the click listener.
     */
    private void loadGamertags() {

        this.gamertags = this.friendStore.getGamertagNames(false, true, false, false, "");


        this.gamertagList = (ExpandableHeightListView) findViewById(R.id.gamertagSelectList);
        ArrayAdapter adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, this.gamertags);
        gamertagList.setAdapter(adapter);


        for (int i = 0; i < this.gamertags.size(); i++) {
            Friend friend = friendStore.getGamertagByName((String) this.gamertags.get(i));
            if (friend != null)
                gamertagList.setItemChecked(i, (friend.getSelectedFlag() != null && friend.getSelectedFlag().equalsIgnoreCase("Y")));
            else
                gamertagList.setItemChecked(i, false);
        }

        // Expanded mode lets the list show all rows inside the scrolling layout rather than
        // scrolling on its own.
        if (!gamertagList.isExpanded())
            gamertagList.setExpanded(true);

        gamertagList.setOnItemClickListener(
                new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        ListView listView = (ListView) parent;
                        // The list has already toggled the row, so isSelected is the new state
                        // being applied.
                        boolean isSelected = listView.isItemChecked(position);

                        // Lite builds allow at most three checked rows: the count includes the row
                        // just checked, so checking a fourth undoes it, shows the lite message and
                        // returns before anything is stored.
                        if (isSelected && XboxUtils.isLiteBuild(getApplicationContext())) {
                            // Get total number of checked items

                            int totalSelected = 0;
                            for (int i = 0; i < gamertags.size(); i++) {
                                if (listView.isItemChecked(i)) {
                                    totalSelected = totalSelected + 1;
                                }
                            }

                            if (totalSelected > 3) {
                                listView.setItemChecked(position, false);

                                Toast.makeText(XboxLiveSettingsActivity.this, XboxLiveSettingsActivity.this.getResources().getString(R.string.lite_version_text), Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        // The toggled flag is written straight to the store, so the selection
                        // persists immediately, not when the screen closes.
                        Friend friend = friendStore.getGamertagByName((String) gamertags.get(position));
                        friend.setSelectedFlag(isSelected ? "Y" : "N");
                        friendStore.updateGamertagSettings(friend);
                        settingsChanged = true;


                    }
                });
    }


    /**
     * Refills every view from stored state; it runs from onCreate, onResume and after a refresh,
     * and ends by rebuilding the checklist.
     */
    private void refreshViews() {


        Button logoutButton = (Button) findViewById(R.id.logout);
        Button changeGamertagButton = (Button) findViewById(R.id.changeGamertagButton);
        EditText gamertagText = (EditText) findViewById(R.id.gamertag);


        long xboxLiveLoggedIn = PreferenceStore.getLong(getApplicationContext(), "systemXboxLiveLoggedIn", 0);
        String primaryGamertag = PreferenceStore.getString(getApplicationContext(), "systemPrimaryGamertag", "");


        // Logout is shown only when the stored logged-in value is above 0.
        logoutButton.setVisibility(xboxLiveLoggedIn > 0 ? View.VISIBLE : View.GONE);

        RelativeLayout gamertagRow = (RelativeLayout) findViewById(R.id.gamertagRow);
        RelativeLayout friendsRow = (RelativeLayout) findViewById(R.id.friendsRow);

        // The button reads "Change" only when a primary gamertag is stored and friends have been
        // retrieved; otherwise it reads "Set", including after a failed first retrieval.
        if (!TextUtils.isEmpty(primaryGamertag)) {
            if (this.friendStore.getGamertags().size() != 0)
                changeGamertagButton.setText("Change");
            else
                changeGamertagButton.setText("Set");
        } else
            changeGamertagButton.setText("Set");

        gamertagText.setText(XboxUtils.getPrimaryGamertag(getApplicationContext(), true));


        int returnCode = PreferenceStore.getInt(getApplicationContext(), "systemXboxLiveStatusLastReturnCode", 0);

        TextView lastSyncStatusLabel = (TextView) findViewById(R.id.lastSyncStatus);
        String lastSyncStatus = PreferenceStore.getString(getApplicationContext(), "systemXboxLiveStatusError", "");
        long authExpireTime = PreferenceStore.getLong(getApplicationContext(), "xboxAPIOauthExpireTime", 0);
        lastSyncStatusLabel.setText(lastSyncStatus);

        long nextRefresh = PreferenceStore.getLong(getApplicationContext(), "refreshNext", 0);
        long nextPeakRefresh = PreferenceStore.getLong(getApplicationContext(), "refreshNextPeak", 0);
        boolean usePeakScheduling = PreferenceStore.getBoolean(getApplicationContext(), getApplicationContext().getResources().getString(R.string.pref_refresh_peak), false);

        // With no scheduled refresh (0) the next-refresh label is left untouched.
        if (nextRefresh > 0) {

            if (usePeakScheduling) {

                // The peak time is shown only if it comes before the regular refresh and is still
                // in the future; a past or later peak time falls back to the regular time.
                if (nextPeakRefresh < nextRefresh && nextPeakRefresh > System.currentTimeMillis()) {
                    String nextRefreshTime = DateFormat.getDateFormat(getApplicationContext()).format(nextPeakRefresh) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(nextPeakRefresh);
                    TextView nextRefreshTimeLabel = (TextView) findViewById(R.id.nextRefreshTime);
                    nextRefreshTimeLabel.setText("Auto refesh scheduled for " + nextRefreshTime + " (Peak)");
                } else {
                    String nextRefreshTime = DateFormat.getDateFormat(getApplicationContext()).format(nextRefresh) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(nextRefresh);
                    TextView nextRefreshTimeLabel = (TextView) findViewById(R.id.nextRefreshTime);
                    nextRefreshTimeLabel.setText("Auto refesh scheduled for " + nextRefreshTime);
                }
            } else {
                String nextRefreshTime = DateFormat.getDateFormat(getApplicationContext()).format(nextRefresh) + " " + DateFormat.getTimeFormat(getApplicationContext()).format(nextRefresh);
                TextView nextRefreshTimeLabel = (TextView) findViewById(R.id.nextRefreshTime);
                nextRefreshTimeLabel.setText("Auto refesh scheduled for " + nextRefreshTime);


            }

        }
        this.loadGamertags();
    }

    /**
     * The exit animation is applied after super.finish so it replaces the default closing
     * transition.
     */
    public void finish() {
        super.finish();

        overridePendingTransition(R.anim.animation_finish_enter, R.anim.animation_finish_leave);
    }


    public void showMessageDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(XboxLiveSettingsActivity.this);
        builder.setTitle(title);
        builder.setMessage(message);
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Do nothing but close the dialog
            }
        });

        AlertDialog alert = builder.create();
        alert.show();

    }

    /**
     * Request code 2 is the logout screen started from the logout button; an OK result from it
     * closes this screen as well.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2 && resultCode == RESULT_OK) {
            finish();

        }
        super.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();

        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        // Clearing translucent status and drawing the system bar background are required for the
        // custom status bar color to show.
        StatusBarHelper.setStatusBarColor(XboxLiveSettingsActivity.this, getColor(R.color.appcolor), true);
        overridePendingTransition(R.anim.animation_enter, R.anim.animation_leave);
        sendBroadcast(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).setPackage(
                getApplicationContext().getPackageName()));
        setContentView(R.layout.xbox_live_settings_layout);


        ActionBar actionBar = getActionBar();

        if (actionBar != null)
            actionBar.setDisplayHomeAsUpEnabled(true);
        if (XboxUtils.isLiteBuild(getApplicationContext()))
            setTitle(getTitle() + " (Lite)");

        // friendStore must be assigned before refreshViews, which queries it for gamertags.
        this.friendStore = FriendsDataStore.getInstance(getApplicationContext());

        this.refreshViews();
        View v = getWindow().findViewById(android.R.id.title);


        // Tints the parent of the window's title view red when such a view is present.
        if (v != null) {
            // v could be null if it isn't present
            ViewParent parent = v.getParent();
            if (parent != null && parent instanceof View)
                ((View) parent).setBackgroundColor(Color.RED);
        }
        settingsChanged = false;
        Button logoutButton = (Button) findViewById(R.id.logout);
        // Opens the logout screen for a result so onActivityResult can close this screen once
        // logout succeeds.
        logoutButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        Intent intent = new Intent();
                        intent.setPackage(
                                getApplicationContext().getPackageName());
                        intent.setClass(XboxLiveSettingsActivity.this, XboxLiveLogoutActivity.class);

                        startActivityForResult(intent, 2);

                    }
                });
        Button changeGamertagButton = (Button) findViewById(R.id.changeGamertagButton);
        changeGamertagButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        InputMethodManager inputManager =
                                (InputMethodManager) getSystemService(
                                        Context.INPUT_METHOD_SERVICE);
                        // Hides the keyboard only when there is a focused view with a window
                        // token, since the hide call needs that token.
                        if (inputManager != null && getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null)
                            inputManager.hideSoftInputFromWindow(
                                    getCurrentFocus().getWindowToken(),
                                    InputMethodManager.HIDE_NOT_ALWAYS);
                        EditText gamertagTextBox = (EditText) findViewById(R.id.gamertag);
                        // The trimmed text is written back to the box so the comparison and the
                        // stored gamertag both use it.
                        gamertagTextBox.setText(gamertagTextBox.getText().toString().trim());
                        String primaryGamertag = PreferenceStore.getString(getApplicationContext(), "systemPrimaryGamertag", "");
                        // Proceeds only for non-empty text that differs from the stored gamertag
                        // ignoring case, or when no friends are stored, which lets the same
                        // gamertag be retried after an empty result.
                        if (!TextUtils.isEmpty(gamertagTextBox.getText().toString()) && (!primaryGamertag.equalsIgnoreCase(gamertagTextBox.getText().toString()) || friendStore.getGamertags().size() <= 0)) {


                            // A new gamertag is refused while a refresh runs, because the refresh
                            // would otherwise fill the cleared store with the old gamertag's
                            // friends.
                            if (!XboxUtils.hasRunningRefresh(getApplicationContext(), false)) {
                                XboxUtils.writeDebugLog(getApplicationContext(), "Setting gamertag to " + gamertagTextBox.getText());

                                PreferenceStore.putString(getApplicationContext(), "systemPrimaryGamertag", gamertagTextBox.getText().toString());


                                // Every stored friend is deleted by id and the games are cleared,
                                // so no data from the previous gamertag stays mixed in.
                                List<Friend> friends = friendStore.getGamertags();
                                for (int i = 0; i < friends.size(); i++) {

                                    friendStore.deleteGamertag(friends.get(i).getId());

                                }
                                friendStore.clearGames();
                                PreferenceStore.putString(getApplicationContext(), "systemPrimaryGamertag", gamertagTextBox.getText().toString());


                                String systemGamertag = XboxUtils.getSystemGamertag(getApplicationContext());
                                String newPrimaryGamertag = XboxUtils.getPrimaryGamertag(getApplicationContext(), false);

                                // The logged-in xuid is reused only when the new primary gamertag
                                // matches the logged-in one ignoring case; any other gamertag gets
                                // an empty xuid.
                                if (!systemGamertag.equalsIgnoreCase(newPrimaryGamertag)) {

                                    PreferenceStore.putString(getApplicationContext(), "systemPrimaryXuid", "");
                                } else
                                    PreferenceStore.putString(getApplicationContext(), "systemPrimaryXuid", PreferenceStore.getString(getApplicationContext(), "systemXboxLiveLoggedInXuid", ""));


                                XboxUtils.fadeInGroup((RelativeLayout) findViewById(R.id.refreshProgress));
                                // The refresh work is queued before RefreshTask starts, so the
                                // task's first poll finds it running.
                                XboxUtils.enqueueRefreshWork(true, getApplicationContext(), true, false, null);
                                statusMessage = "Please wait for this inital process of retrieving your friends to complete\n";


                                refreshTask = new RefreshTask();
                                refreshTask.execute(null, null);
                            } else
                                showMessageDialog("Change Gamertag", "Cannot change Gamertag until current refresh has completed.");
                        }


                    }
                });


        this.requestNetworkPermissions();


    }

    /**
     * Any menu item, including the home-as-up arrow, closes the screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();

        return true;
    }

    protected void onPause() {
        super.onPause();
        // Widgets are redrawn only when a selection changed while the screen was visible.
        if (this.settingsChanged) {
            XboxUtils.updateFriendsWidgets(getApplicationContext(), AppWidgetManager.getInstance(getApplicationContext()), null);

        }

        settingsChanged = false;
    }

    protected void onResume() {
        super.onResume();
        this.settingsChanged = false;
        // Rebuilds the views on every return to the screen so they match preferences changed
        // elsewhere.
        this.refreshViews();

    }

    @Override
    protected void onStart() {
        super.onStart();

        // Progress is shown again only for a refresh that runs while no friends are stored, which
        // is the first retrieval; refreshes over existing friends leave the screen usable.
        if (XboxUtils.hasRunningRefresh(getApplicationContext(), false) && this.friendStore.getGamertags().size() == 0) {
            statusMessage = "Please wait until the current refresh completes\n";
            XboxUtils.fadeInGroup((RelativeLayout) findViewById(R.id.refreshProgress));
            refreshTask = new RefreshTask();
            refreshTask.execute(null, null);
        }
    }


}
