/*
 * Wraps the default shared preferences in static getters and setters, and each call fetches the
 * preferences again through the context. Every write uses apply, so the value is visible in memory
 * at once and saved to disk later.
 */
package app.imageloader;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Reads and writes the app's default shared preferences, the same file the settings screen edits.
 */
public class PreferenceStore {

	private static SharedPreferences preferences(Context context) {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	public static String getString(Context context, String key, String defaultValue) {
		return preferences(context).getString(key, defaultValue);
	}

	/**
	 * List preferences store their values as text, so a stored String is parsed.
	 */
	public static int getInt(Context context, String key, int defaultValue) {
		// getAll shows the stored type first, so a text value can be parsed instead of failing the
		// typed getter. For example, "15" gives 15 and "abc" gives the default.
		Object value = preferences(context).getAll().get(key);
		if (value instanceof String) {
			try {
				return Integer.parseInt((String) value);
			} catch (NumberFormatException e) {
				return defaultValue;
			}
		}
		// A missing key, or any type other than String and Integer, gives the default.
		return value instanceof Integer ? (Integer) value : defaultValue;
	}

	public static long getLong(Context context, String key, long defaultValue) {
		return preferences(context).getLong(key, defaultValue);
	}

	public static boolean getBoolean(Context context, String key, boolean defaultValue) {
		return preferences(context).getBoolean(key, defaultValue);
	}

	public static void putString(Context context, String key, String value) {
		preferences(context).edit().putString(key, value).apply();
	}

	public static void putInt(Context context, String key, int value) {
		preferences(context).edit().putInt(key, value).apply();
	}

	public static void putLong(Context context, String key, long value) {
		preferences(context).edit().putLong(key, value).apply();
	}

	public static void putBoolean(Context context, String key, boolean value) {
		preferences(context).edit().putBoolean(key, value).apply();
	}
}
