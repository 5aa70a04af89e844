/*
 * Robolectric tests that open the achievement screen for one game of the shared test friend. They
 * check its header, rows, participation filters, the YouTube search intent and the empty-list
 * path. setUp loads GamertagDetailTest's data before each test and tearDown resets it afterwards,
 * so rows added through the achievement helper exist only for the running test. Each test stores
 * its rows first and only then calls open.
 */
package com.fentavik.xboxlivefriends;

import static com.fentavik.xboxlivefriends.GamertagDetailTest.bitmapWidth;
import static com.fentavik.xboxlivefriends.GamertagDetailTest.friend;
import static com.fentavik.xboxlivefriends.GamertagDetailTest.store;
import static com.fentavik.xboxlivefriends.GamertagDetailTest.text;
import static com.fentavik.xboxlivefriends.TestHost.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.Switch;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.fentavik.xboxlivefriends.activity.AchievementListActivity;
import com.fentavik.xboxlivefriends.lite.R;
import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import app.data.Achievement;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * AchievementListActivity opened as a game widget cell opens it, on GamertagDetailTest's data plus
 * achievements stored through FriendsDataStore.
 */
@RunWith(RobolectricTestRunner.class)
public class AchievementListTest {

    @Before
    public void setUp() throws Exception {
        GamertagDetailTest.setUpData();
    }

    @After
    public void tearDown() {
        GamertagDetailTest.reset();
    }

    /**
     * Looks up the database id the store gave a title id; a title id with no stored game makes
     * getId fail with a NullPointerException.
     */
    private static int gameId(String titleId) {
        return store.getGameByTitleId(titleId).getId();
    }

    /**
     * Every row belongs to the shared friend and game "1001" and has a fixed target of 5. The
     * gamerscore is ten times the numeric id, so "1" scores 10, and an id that does not parse as
     * an int throws.
     */
    private static void achievement(String id, String title, String unlocked, String type, int progress) {
        Achievement a = new Achievement();
        a.setGamertagId(friend.getId());
        a.setGameId(gameId("1001"));
        a.setAchievementId(id);
        a.setTitle(title);
        a.setDescription(title + " text");
        a.setGamerscore(10 * Integer.parseInt(id));
        a.setImageUrl(GamertagDetailTest.base + "a" + id + ".png");
        a.setUnlockText(unlocked);
        a.setProgressCurrent(progress);
        a.setProgressTarget(5);
        a.setParticipationType(type);
        store.saveAchievement(a);
    }

    /**
     * setup() runs create, start and resume, so the returned activity has already bound its list
     * once.
     */
    private AchievementListActivity open(int gameId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AchievementListActivity.class);
        intent.putExtra("GAMERTAG_ID", friend.getId());
        intent.putExtra("GAME_ID", gameId);
        intent.putExtra(FriendsWidgetProvider.fromWidgetExtra, true);
        return Robolectric.buildActivity(AchievementListActivity.class, intent).setup().get();
    }

    /**
     * Idles the main looper first so queued adapter work runs. getChildAt only sees rows that are
     * laid out, so i indexes visible children.
     */
    private static View row(AchievementListActivity a, int i) {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ListView) a.findViewById(R.id.achievementList)).getChildAt(i);
    }

    /**
     * Counts adapter items, including rows that are not laid out yet.
     */
    private static int rows(AchievementListActivity a) {
        return ((ListView) a.findViewById(R.id.achievementList)).getAdapter().getCount();
    }

    @Test
    public void showsHeaderRowsFiltersAndYoutubeSearch() throws Exception {
        achievement("1", "Solo", "", "Individual", 2);
        achievement("2", "Team", "", "Group", 0);
        achievement("3", "Done", "Unlocked 2 Jan", "Individual", 0);
        AchievementListActivity a = open(gameId("1001"));

        assertEquals("Tester", text(a, R.id.achievementGametag));
        assertEquals("250/1000", text(a, R.id.achievementGameGamerscore));
        assertEquals("5/2", text(a, R.id.achievementGameAchievements));
        assertEquals("1/1", text(a, R.id.achievementGameGifts));
        // The box art loads asynchronously, so waitFor polls until the decoded bitmap is 37 pixels
        // wide.
        waitFor(() -> bitmapWidth(a.findViewById(R.id.boxart)) == 37);

        // "A" lists the locked rows: locked icon, YouTube button, progress.
        assertEquals(2, rows(a));
        View solo = row(a, 0);
        assertEquals("Solo", text(solo, R.id.achievementTitle));
        assertEquals("Solo text", text(solo, R.id.achievementDescription));
        assertEquals("10", text(solo, R.id.achievementGamerscore));
        // A locked row shows the locked drawable resource instead of the achievement picture.
        assertEquals(R.drawable.achievementlocked, shadowOf(((ImageView) solo.findViewById(R.id.achievementImage)).getDrawable()).getCreatedFromResId());
        ProgressBar progress = solo.findViewById(R.id.achievementProgress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Progress 2 comes from the helper's progress argument for "Solo", and the max of 5 comes
        // from its fixed target.
        assertEquals(2, progress.getProgress());
        assertEquals(5, progress.getMax());
        solo.findViewById(R.id.youtubeButton).performClick();
        // Robolectric records the started intent instead of launching anything, so the search can
        // be read back here.
        Intent search = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEARCH, search.getAction());
        assertEquals("com.google.android.youtube", search.getPackage());
        // The query joins a fixed "Xbox "achievement"" prefix, the game name from the shared data
        // and the row's title.
        assertEquals("Xbox \"achievement\" Halo Wars Solo", search.getStringExtra("query"));

        // Both types are listed, so the switches show; Individual off leaves the Group row.
        assertEquals(View.VISIBLE, a.findViewById(R.id.filterLayout).getVisibility());
        ((Switch) a.findViewById(R.id.switchFilterIndividual)).setChecked(false);
        assertEquals(1, rows(a));
        assertEquals("Team", text(row(a, 0), R.id.achievementTitle));
        ((Switch) a.findViewById(R.id.switchFilterIndividual)).setChecked(true);

        // "C" lists the unlocked row with its picture and unlock time.
        ((RadioButton) a.findViewById(R.id.rbChallengers)).setChecked(true);
        assertEquals(1, rows(a));
        // The one unlocked row has a single participation type, so the filter switches are hidden.
        assertEquals(View.GONE, a.findViewById(R.id.filterLayout).getVisibility());
        assertEquals("Unlocked 2 Jan", text(row(a, 0), R.id.achievementUnlockedTimestamp));
        // Unlocked rows hide the YouTube button that locked rows show.
        assertEquals(View.GONE, row(a, 0).findViewById(R.id.youtubeButton).getVisibility());
        // Row 0 is looked up again on every poll while its picture loads.
        waitFor(() -> bitmapWidth(row(a, 0).findViewById(R.id.achievementImage)) == 37);
    }

    @Test
    public void emptyListFetchesAndEndsOnTheErrorPath() throws Exception {
        // Game "1002" has no stored achievements, so opening it starts a fetch. The test waits for
        // the data-connection error toast and then expects the spinner to be stopped.
        AchievementListActivity a = open(gameId("1002"));
        SwipeRefreshLayout spinner = a.findViewById(R.id.swipeRefresh);
        String error = a.getString(R.string.dataConnectionError);
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinner.isRefreshing());

        // Clears the recorded toast so the next wait only matches a toast raised by the manual
        // refresh.
        ShadowToast.reset();
        // Sets the spinner as a swipe would, then calls the refresh callback directly, without a
        // gesture.
        spinner.setRefreshing(true);
        a.onRefresh();
        waitFor(() -> error.equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(spinner.isRefreshing());

        // After both failed fetches the activity can still be finished normally.
        a.finish();
        assertTrue(a.isFinishing());
    }
}
