/*
 * Launches the friends list activity under Robolectric with an empty database. It checks that the
 * login section shows, the swipe-refresh list is hidden, and the login text names the free
 * version.
 */
package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.fentavik.xboxlivefriends.activity.FriendsListActivity;
import com.fentavik.xboxlivefriends.lite.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

    @Test
    public void opensOnEmptyDatabaseWithTheLoginSection() {
        // setupActivity drives the activity through create, start and resume, so the visibilities
        // are those of the shown screen.
        FriendsListActivity activity = Robolectric.setupActivity(FriendsListActivity.class);

        assertEquals(View.VISIBLE, activity.findViewById(R.id.loginSection).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.swipeRefresh).getVisibility());
        String appText = ((TextView) activity.findViewById(R.id.loginAppText)).getText().toString();
        assertTrue(appText, appText.contains("(Free Version)"));
    }
}
