/*
 * Builds a NotificationChannel from an id, a name and an importance, and does not register it.
 */
package app.notification;

import android.app.NotificationChannel;

public class NotificationChannels {

	public static NotificationChannel create(String id, String name, int importance) {
		return new NotificationChannel(id, name, importance);
	}
}
