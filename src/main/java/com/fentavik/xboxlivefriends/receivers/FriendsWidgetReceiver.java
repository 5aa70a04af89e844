/*
 * Shows a long "Receiver" toast for the refresh action and ignores every other action.
 */
package com.fentavik.xboxlivefriends.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

public class FriendsWidgetReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // getAction must be non-null, since equals is called on it.
        if(intent.getAction().equals("com.fentavik.xboxlivefriends.intent.action.REFRESH")) {
            Toast.makeText(context, "Receiver", Toast.LENGTH_LONG).show();
        }
    }
}
