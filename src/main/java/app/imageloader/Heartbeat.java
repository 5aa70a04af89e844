package app.imageloader;

import android.content.Context;

/**
 * Made at the start of a refresh; it keeps nothing.
 */
public class Heartbeat {

	public Heartbeat(Context context) {
	}
}
