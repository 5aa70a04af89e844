package com.fentavik.xboxlivefriends;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.WorkManagerInitializer;
import androidx.work.impl.constraints.trackers.Trackers;

import app.data.DatabaseHelper;
import app.data.FriendsDataStore;

import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

/** The host's part that Robolectric's runner leaves to the tests. */
final class TestHost {

    /**
     * The store, its database helper and WorkManager keep instances in statics that outlive each
     * test's application: clear them, as a new process starts without them.
     */
    static Application newProcess() {
        ReflectionHelpers.setStaticField(FriendsDataStore.class, "instance", null);
        ReflectionHelpers.setStaticField(DatabaseHelper.class, "instance", null);
        WorkManagerImpl.setDelegate(null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Trackers.setInstance(null);
        return RuntimeEnvironment.getApplication();
    }

    /** Installs WorkManager's initializer, as Android installs the manifest's providers. */
    static void installWorkManager() {
        Robolectric.setupContentProvider(WorkManagerInitializer.class,
                "com.fentavik.xboxlivefriends.lite.workmanager-init");
    }

    /** The validated network that WorkManager's CONNECTED constraint waits for comes up. */
    static void networkUp() {
        ConnectivityManager cm = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(cm).getNetworkCallbacks())) {
            callback.onCapabilitiesChanged(cm.getActiveNetwork(), caps);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds, while work and loaders run on their own threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }
}
