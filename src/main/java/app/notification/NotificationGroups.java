/*
 * Builds a NotificationChannelGroup from an id and a name, and does not register it.
 */
package app.notification;

import android.app.NotificationChannelGroup;

public class NotificationGroups {

	public static NotificationChannelGroup create(String id, String name) {
		return new NotificationChannelGroup(id, name);
	}
}
