package helpers;

import android.content.Context;

/**
 * Made by PrimaryRefreshService when it starts; it keeps nothing.
 */
public class StorageHelper {

	public StorageHelper(Context context) {
	}
}
