package app.notification;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.fentavik.xboxlivefriends.lite.R;

import app.imageloader.XboxUtils;

/**
 * Posts and cancels the app's notifications on the "default" channel. Tapping one opens the app.
 */
public class NotificationHelper {

	/**
	 * A friend-online style notification with a picture and a sound. ongoing keeps it from being
	 * swiped away.
	 */
	public static void showNotification(int id, Context context, String title, String text, Bitmap largeIcon, Uri soundUri, boolean ongoing) {
		NotificationCompat.Builder builder = builder(context, R.drawable.refreshnotificationicon, title, largeIcon)
				.setContentText(text)
				.setSound(soundUri)
				.setOngoing(ongoing);
		notify(context, id, builder);
	}

	/**
	 * The online-count notification: the big view is the given style, for example the lines of
	 * online friends.
	 */
	public static void showNotification(int id, Context context, String title, String text, int smallIcon, Bitmap largeIcon, NotificationCompat.Style style) {
		NotificationCompat.Builder builder = builder(context, smallIcon, title, largeIcon)
				.setContentText(text)
				.setStyle(style);
		notify(context, id, builder);
	}

	/**
	 * The online-count notification drawn from a custom layout.
	 */
	public static void showCustomNotification(int id, Context context, String title, String subTitle, int smallIcon, Bitmap largeIcon, RemoteViews content) {
		NotificationCompat.Builder builder = builder(context, smallIcon, title, largeIcon)
				.setContentText(subTitle)
				.setCustomContentView(content)
				.setCustomBigContentView(content);
		notify(context, id, builder);
	}

	public static void cancelNotification(Context context, int id) {
		NotificationManagerCompat.from(context).cancel(id);
	}

	private static NotificationCompat.Builder builder(Context context, int smallIcon, String title, Bitmap largeIcon) {
		XboxUtils.ensureNotificationChannel(context, null, null);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "default")
				.setSmallIcon(smallIcon)
				.setLargeIcon(largeIcon)
				.setContentTitle(title)
				.setTicker(title)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setColor(context.getResources().getColor(R.color.appcolor));
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		if (intent != null)
			builder.setContentIntent(PendingIntent.getActivity(context, 0, intent,
					Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE : 0));
		return builder;
	}

	private static void notify(Context context, int id, NotificationCompat.Builder builder) {
		NotificationManagerCompat.from(context).notify(id, builder.build());
	}
}
