/*
 * Handles an intent from the friends widget without showing a screen. Unless the settings flag
 * extra is true, it shows the gamertag extra in a long toast, using a fallback text when that
 * extra is missing, and then finishes at once.
 */
package com.fentavik.xboxlivefriends.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Toast;

import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

public class FriendsActivity extends Activity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    boolean isSettingsAction = getIntent().getBooleanExtra(FriendsWidgetProvider.settingsAction, false);
    if (isSettingsAction == false) {
      String gamerTag = getIntent().getStringExtra(FriendsWidgetProvider.xboxLiveNameExtra);
      if (gamerTag == null)
        gamerTag = "We did not get a word!";
      Toast.makeText(this, gamerTag, Toast.LENGTH_LONG).show();
    }
    finish();
  }
}
