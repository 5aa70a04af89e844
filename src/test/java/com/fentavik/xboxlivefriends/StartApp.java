/*
 * Opens the launcher activity as a tap on the home screen would, then dumps what it shows for
 * inspection by eye; it asserts nothing. The resolved launch intent goes through the activity's
 * full setup, after which its window is walked for visible texts and rendered into a PNG file.
 */
package com.fentavik.xboxlivefriends;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.work.impl.WorkManagerInitializer;

import com.fentavik.xboxlivefriends.activity.FriendsListActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as the home screen would: WorkManager's initializer is installed as the host
 * installs manifest providers, then the launcher activity is opened. Prints the texts the screen
 * shows and saves it to target/launcher.png. Run: see README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
                "com.fentavik.xboxlivefriends.lite.workmanager-init");
        // The package manager resolves the intent from the launcher entry that the manifest
        // declares.
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.fentavik.xboxlivefriends.lite");
        Activity activity = Robolectric.buildActivity(FriendsListActivity.class, launch).setup().get();

        View root = activity.getWindow().getDecorView();
        printTexts(root);
        // NATIVE graphics mode makes draw produce real pixels. The bitmap takes the size that
        // setup's layout gave the root, and createBitmap throws if either side is 0.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // The relative path resolves against the working directory of the test run.
        File png = new File("target/launcher.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Saved " + png.getAbsolutePath());
    }

    private static void printTexts(View view) {
        // A view that is INVISIBLE or GONE is skipped together with all its children, whatever
        // their own visibility.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
