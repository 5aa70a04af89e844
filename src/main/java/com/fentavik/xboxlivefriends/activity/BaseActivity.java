/*
 * Shared Activity base whose requestNetworkPermissions asks at runtime for INTERNET and
 * ACCESS_NETWORK_STATE, but only when XboxUtils reports a network permission error, and only for a
 * permission not yet granted. Each permission goes out in its own request, with code 1 for
 * INTERNET and 2 for ACCESS_NETWORK_STATE. Answers come back through onRequestPermissionsResult,
 * which switches on the request code.
 */
package com.fentavik.xboxlivefriends.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.imageloader.XboxUtils;

/**
 * Base class activity which has common methods accross the application
 */
public abstract class BaseActivity extends Activity {
    /**
     * An empty error text from XboxUtils means nothing is requested at all.
     */
    public void requestNetworkPermissions() {
        String networkPermissionError = XboxUtils.getNetworkPermissionError(this);

        if (!TextUtils.isEmpty(networkPermissionError)) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.INTERNET) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.INTERNET}, 1);
            }

            // Requested separately from INTERNET, so each permission gets its own result under its
            // own code.
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_NETWORK_STATE}, 2);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Each branch reads the first result only when the array is non-empty, which happens when
        // the request was interrupted.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0) {
                    int permission = grantResults[0];
                }
                break;
            case 2:
                if (grantResults.length > 0) {
                    int permission = grantResults[0];
                }
                break;
            case 3:
                if (grantResults.length > 0) {
                    int permission = grantResults[0];
                }
                break;
            case 5:
                if (grantResults.length > 0) {
                    int permission = grantResults[0];
                }
                break;
            default:
        }
    }
}
