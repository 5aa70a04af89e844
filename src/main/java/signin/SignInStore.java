/*
 * Reads signed-in Google account data from a private shared-preferences file through one
 * process-wide instance. getInstance creates that instance under a static lock, and every
 * preference read goes through readString under a per-instance lock. getDefaultAccount first reads
 * the default account id, then reads the JSON stored under "googleSignInAccount:" plus that id,
 * and returns null if any step finds nothing or fails.
 */
package signin;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;

import com.google.android.gms.common.internal.Preconditions;

/**
 * Persistent storage for signed-in account information, kept in shared preferences.
 */
public class SignInStore {
    private static SignInStore instance;
    private static final Lock LOCK = new ReentrantLock();
    private final Lock lock = new ReentrantLock();
    private final SharedPreferences preferences;

    SignInStore(Context context) {
        preferences = context.getSharedPreferences("com.google.android.gms.signin",
                Context.MODE_PRIVATE);
    }

    /**
     * Only the first caller's context is used, and its application context is kept, so later calls
     * with other contexts get the same instance.
     */
    public static SignInStore getInstance(Context context) {
        Preconditions.checkNotNull(context);
        LOCK.lock();
        try {
            if (instance == null) {
                instance = new SignInStore(context.getApplicationContext());
            }
            return instance;
        } finally {
            LOCK.unlock();
        }
    }

    /**
     * Builds "prefix:id"; a null id becomes "null". Example: ("googleSignInAccount", "123") gives
     * "googleSignInAccount:123", capacity 19 + 1 + 3 = 23.
     */
    private static final String buildKey(String prefix, String id) {
        int len = String.valueOf(id).length();
        return new StringBuilder(prefix.length() + 1 + len).append(prefix).append(":").append(id).toString();
    }

    public GoogleSignInAccount getDefaultAccount() {
        String defaultId = readString("defaultGoogleSignInAccount");

        // A null or empty default id returns null without making the second preference read.
        if (TextUtils.isEmpty(defaultId)) {
            return null;
        }

        String accountJson = readString(buildKey("googleSignInAccount", defaultId));

        if (accountJson != null) {

            try {
                return GoogleSignInAccount.Z(accountJson);
            } catch (JSONException e) {
                return null;
            }
        }

        return null;
    }

    /**
     * Returns null when the key is absent, since null is passed as the default.
     */
    protected final String readString(String key) {
        lock.lock();
        try {
            return preferences.getString(key, null);
        } finally {
            lock.unlock();
        }
    }
}
