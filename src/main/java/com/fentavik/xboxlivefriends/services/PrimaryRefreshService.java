/*
 * Foreground service that runs one friends refresh per start on a worker thread. onStartCommand
 * reads the manual, peak and single-gamertag options from the start intent. It stops early when
 * the intent has no extras or there is no connection; otherwise it posts the ongoing refresh
 * notification and starts a RefreshTask. The task resolves the primary xuid and merges fetched
 * followed users into the local store. It posts online notifications, caches unknown title details
 * and picks each friend's current game, and for a single-gamertag run it saves that friend's
 * games. Outcomes are written to status preferences, and the static refreshing flag and the
 * finished field track whether a run is still active.
 */
package com.fentavik.xboxlivefriends.services;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.text.TextUtils;
import android.text.format.DateFormat;

import com.fentavik.xboxlivefriends.lite.R;

import app.data.FriendsDataStore;
import app.data.Friend;
import app.data.Presence;
import app.data.GamertagGame;
import app.data.WidgetInfo;
import app.imageloader.BitmapLoader;
import app.imageloader.ConnectivityChecker;
import app.imageloader.Heartbeat;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;
import app.net.ActivityClient;
import app.net.PresenceClient;
import app.widget.XboxApiHelper;

import app.notification.ErrorToast;
import app.notification.NotificationHelper;

import app.network.InvalidResponseException;
import app.network.NoConnectionException;
import app.network.RetriesExhaustedException;
import app.network.UnauthorizedException;

import helpers.ActivityHelper;
import helpers.StorageHelper;

import app.progress.ProgressKeys;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.json.JSONException;

import androidx.core.app.NotificationCompat;

public class PrimaryRefreshService extends Service {
	private FriendsDataStore database;
	private StorageHelper storage;
	private ActivityHelper activityHelper;
	private Integer counter;
	private XboxApiHelper refreshClient;
	private ActivityClient titleHelper;
	private PresenceClient presenceClient;
	/**
	 * These run options are copied from the start intent. manualRefresh is reset on every start,
	 * but peakRefresh and singleGamertag keep their previous values when an intent leaves those
	 * keys out.
	 */
	private boolean peakRefresh;
	private boolean manualRefresh;
	private String singleGamertag;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Set to false when a task starts and to true in finishRefresh. resetProgress redraws widgets
	 * only while it is false, so a destroy that lands before a run finishes still updates the
	 * widgets.
	 */
	public boolean finished;
	
	/**
	 * Static, so it is shared across the process. It is set in onStartCommand and cleared by
	 * finishRefresh, resetProgress and onDestroy.
	 */
	public static boolean refreshing = false;
	
	/**
	 * Every start path returns START_NOT_STICKY, so the system does not recreate the service after
	 * killing it.
	 */
	final int returnCode = START_NOT_STICKY;
	
	/**
	 * Puts the progress preferences back to 0 of 100, with no start time and empty text.
	 */
	private void resetProgress(boolean manual, boolean peak) {
		refreshing = false;

		PreferenceStore.putInt(getApplicationContext(), "refreshProgressTotal", 100);
		PreferenceStore.putInt(getApplicationContext(), "refreshProgressCurrent", 0);
		PreferenceStore.putLong(getApplicationContext(), "refreshProgressStartTime", 0);
		PreferenceStore.putString(getApplicationContext(), "refreshProgressText", "");		

		if (!finished)
			XboxUtils.updateFriendsWidgets(
				getApplicationContext(),
				AppWidgetManager.getInstance(getApplicationContext()),
				null);
	}

	public class PrimaryRefreshBinder extends Binder {
	}

	/**
	 * Treats an online string of "Y" as the earlier state and isOnline() as the fresh one. A
	 * notification is posted only when a friend with notify on changes to online. Every offline
	 * friend has its notification cancelled, even one that was already offline.
	 */
	private void updateOnlineNotification(Friend gamertag) {
		boolean wasOnline = false;
		if (gamertag.getOnline() != null) {
			wasOnline = gamertag.getOnline().toUpperCase(Locale.getDefault()).equalsIgnoreCase("Y");
		}

		boolean nowOnline = gamertag.isOnline();
		XboxUtils.writeDebugLog(getApplicationContext(),
				"PublishProgress " + gamertag.getGamertag() + " " + wasOnline + " --> " + nowOnline + " : Notification " + gamertag.isNotify());

		if (nowOnline != wasOnline
			&& gamertag.isOnline()
			&& gamertag.isNotify()) {

			XboxUtils.writeDebugLog(getApplicationContext(), "Notification needed" + gamertag.getGamertag());

			String ringtoneUri = gamertag.getNotifyRingtone();
			// A friend with an empty ringtone falls back to the system default notification sound.
			if (TextUtils.isEmpty(ringtoneUri))
				ringtoneUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();

			Bitmap bitmap = BitmapLoader.loadBitmap(getApplicationContext(), gamertag.getGamerpicUrl(), false, 999, null, null, null, null,
					false, false, 100, 100);

			// The id is the friend id plus 100, so friend 7 uses 107. Posting and cancelling for
			// one friend hit the same id and stay clear of the refresh notification's id 2.
			NotificationHelper.showNotification(
				gamertag.getId() + 100,
					getApplicationContext(),
				gamertag.getGamertag() + " "
						+ getResources().getString(R.string.online_notification_ticker),
					gamertag.getStatus(),
				bitmap,
					Uri.parse(ringtoneUri),
				false);
		}
		else if (!gamertag.isOnline()) {
			NotificationHelper.cancelNotification(getApplicationContext(), gamertag.getId() + 100);
		}
	}

	/**
	 * Builds the refresh notification and moves the service to the foreground with id 2.
	 * onStartCommand calls it before starting the worker thread.
	 */
	private void showRefreshNotification() {
		notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

		XboxUtils.ensureNotificationChannel(getApplicationContext(), null, null);

		notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "default");

		Intent intent = new Intent(getApplicationContext(), NotificationHelper.class);
		intent.setPackage(getApplicationContext().getPackageName());

		PendingIntent pendingIntent = null;

		// API 31 and up require an explicit mutability flag on a PendingIntent.
		// FLAG_CANCEL_CURRENT replaces any earlier intent for request code 0.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_MUTABLE);
		else //noinspection UnspecifiedImmutableFlag
			pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_autorenew_black_48dp);

		String contentText =
				getResources().getString(R.string.refresh_notification_content_text) + " ";

		// A manual run takes precedence over a peak run. A manual run for one gamertag appends
		// that name in parentheses instead of the manual text.
		if (manualRefresh)
			if (TextUtils.isEmpty(singleGamertag))
				contentText += getResources().getString(R.string.refresh_notification_content_text_manual);
			else
				contentText += "(" + singleGamertag + ")";
		else if (peakRefresh)
			contentText += getResources().getString(R.string.refresh_notification_content_text_peak);
		else
			contentText += getResources().getString(R.string.refresh_notification_content_text_normal);

		notificationBuilder.setContentIntent(pendingIntent)
				.setSmallIcon(R.drawable.refreshnotificationicon).setLargeIcon(bm).setTicker(getResources().getString(R.string.refresh_notification_ticker))
				.setWhen(System.currentTimeMillis()).setAutoCancel(true)
				.setContentTitle(getResources().getString(R.string.refresh_notification_content_title))
				.setContentText(contentText)
				.setColor(getApplicationContext().getResources().getColor(R.color.appcolor));
		Notification notification = notificationBuilder.build();
		// FLAG_NO_CLEAR keeps the user from dismissing the notification while the refresh runs;
		// stopForeground(true) in finishRefresh removes it.
		notification.flags |= Notification.FLAG_NO_CLEAR;
		startForeground(2, notification);
	}

	private final IBinder binder = new PrimaryRefreshBinder();

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		// These are built once per service instance, and every task thread started by this
		// instance shares them.
		database = FriendsDataStore.getInstance(getApplicationContext());
		storage = new StorageHelper(getApplicationContext());

		activityHelper = new ActivityHelper();

		titleHelper = new ActivityClient();
		presenceClient = new PresenceClient();

		counter = new Integer(0);

		refreshClient = new XboxApiHelper(getApplicationContext(), false);

		PreferenceStore.putLong(getApplicationContext(), "xboxLiveStatusActivityRunningTimestamp", 0);
	}

	@Override
	public void onDestroy() {
		// resetProgress reads finished. If a run already ended, it skips the extra widget update.
		refreshing = false;
		resetProgress(manualRefresh, peakRefresh);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This is set before any early exit, so a start without extras or without a connection
		// leaves the flag true until onDestroy clears it.
		refreshing = true;
		BaseBundle extras = intent.getExtras();
		// A start intent with no extras runs no refresh, and the service stops.
		if (extras == null) {
			stopSelf();
			return returnCode;
		}

		manualRefresh = false;
		if (extras.containsKey("INTENT_REFRESH_MANUAL")) {
			manualRefresh = extras.getBoolean("INTENT_REFRESH_MANUAL");
		}

		if (extras.containsKey("INTENT_REFRESH_PEAK"))
			peakRefresh = extras.getBoolean("INTENT_REFRESH_PEAK");

		if (extras.containsKey("INTENT_REFRESH_SINGLE_GAMERTAG"))
			singleGamertag = extras.getString("INTENT_REFRESH_SINGLE_GAMERTAG");

		XboxUtils.writeDebugLog(getApplicationContext(), new Date().toLocaleString() + " PrimaryRefreshService peak " + peakRefresh);

		// Without a connection, the service stops before posting the foreground notification or
		// starting a thread.
		if (!ConnectivityChecker.isConnected(getApplicationContext())) {
			stopSelf();
			return returnCode;
		}

		showRefreshNotification();

		// The task keeps this start's id, so its stopSelf(startId) stops the service only if no
		// newer start has arrived since.
		RefreshTask taskPerformer = new RefreshTask(Thread.currentThread(),
				getApplicationContext(), manualRefresh, this, startId, peakRefresh);
		new Thread(taskPerformer).start();

		return returnCode;
	}

	/**
	 * Runnable for one refresh. It copies the manual and peak flags at start, but it reads
	 * singleGamertag, database and refreshClient from the enclosing service. A later start can
	 * therefore change singleGamertag while a run is in progress.
	 */
	private class RefreshTask implements Runnable {
		Thread thread;
		Context context;
		private boolean manualRefresh;
		private PrimaryRefreshService service;
		private int startId;
		private boolean peakRefresh;

		public RefreshTask(Thread thread, Context context, boolean manualRefresh,
				PrimaryRefreshService service, int startId, boolean peakRefresh) {
			this.thread = thread;
			this.context = context;
			this.manualRefresh = manualRefresh;
			this.service = service;
			this.startId = startId;
			this.peakRefresh = peakRefresh;
		}

		/**
		 * Ends a run. It clears the flag and redraws the friend widgets, then broadcasts the
		 * REFRESH action to this package only. Next it marks the service finished so resetProgress
		 * skips a second widget update, and finally it drops the foreground notification and stops
		 * for this start id.
		 */
		private void finishRefresh(boolean manual, boolean peak) {
			refreshing = false;

			XboxUtils.updateFriendsWidgets(
					getApplicationContext(),
					AppWidgetManager.getInstance(getApplicationContext()),
					null);

			Intent updateCompletedIntent = new Intent("com.fentavik.xboxlivefriends.REFRESH");
			updateCompletedIntent.setPackage(getPackageName());
			sendBroadcast(updateCompletedIntent);

			if (service != null)		
				service.finished = true;

			stopForeground(true);
			stopSelf(startId);
		}

		/**
		 * A normal return counts as finished for run(), including the early returns after a xuid
		 * failure. Thrown exceptions are sorted out by run().
		 */
		private void runRefresh() throws InvalidKeyException, NoSuchAlgorithmException, ParseException,
				BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException {
			installDefaultSslContext();

			XboxUtils.updateFriendsWidgets(
					context,
					AppWidgetManager.getInstance(getApplicationContext()), null);

			// The stored primary xuid is used when present. Otherwise it is looked up from the
			// primary gamertag and saved. If the lookup fails, the run records return code -7 with
			// a message and ends before touching any friends.
			String xuid = XboxUtils.getPrimaryXuid(context, false);
			if (TextUtils.isEmpty(xuid)) {
				try {
					xuid = refreshClient.getXuidForGamertag(XboxUtils.getPrimaryGamertag(context, true));
					if (TextUtils.isEmpty(xuid)) {
						PreferenceStore.putString(
							context,
							"systemXboxLiveStatusError",
							"XUID missing, please login to Xbox Live");
						PreferenceStore.putInt(
							context,
							"systemXboxLiveStatusLastReturnCode",
							-7);
						PreferenceStore.putBoolean(
							context,
							"systemXboxLiveStatusErrorHide",
							false);
						return;
					}

					PreferenceStore.putString(
							getApplicationContext(),
						"systemPrimaryXuid",
						xuid);

				} catch (Exception ex) {
					// Any lookup failure, an authorization error included, is caught here as an
					// invalid gamertag, so it never reaches run()'s token retry.
					PreferenceStore.putString(
							context,
						"systemXboxLiveStatusError",
						"Invalid gamertag");

					PreferenceStore.putInt(
							context,
						"systemXboxLiveStatusLastReturnCode",
						-7);
					PreferenceStore.putBoolean(
							context,
								"systemXboxLiveStatusErrorHide",
								false);
					return;
				}
			}

			// Every stored friend is marked removed before the update calls. Entries still marked
			// afterwards are deleted in the loops below.
			List<Friend> xboxLiveGamertags = database.getGamertags();
			for (Friend gt : xboxLiveGamertags) {
				gt.setRemoved(true);
			}

			// An empty store marks a first run; on that run the primary user's own entry is set
			// online below.
			boolean firstTime = false;
			if (xboxLiveGamertags.size() == 0)
				firstTime = true;

			xboxLiveGamertags = refreshClient.updateFollowedUsers(xuid, xboxLiveGamertags);
			xboxLiveGamertags = refreshClient.updateMyDetails(xuid, xboxLiveGamertags);

			List<String> dynamicAppTitleIds = new ArrayList<String>();
			// Presence rows are wiped here and rebuilt in the second pass.
			database.clearPresence();

			for (Friend loopGamertag : xboxLiveGamertags) {
				if (loopGamertag.isRemoved()) {
					database.deleteGamertag(loopGamertag.getId());
					continue;
				}

				if (loopGamertag.getGamertag().equalsIgnoreCase("(null"))
					continue;

				// A friend is matched by xuid first, then by name, so a renamed friend keeps its
				// row. With no match, a new row is created and the friend counts as new.
				Friend existingGamertag = database.getGamertagByXuid(loopGamertag.getXuid());
				if (existingGamertag == null)
					existingGamertag = database.getGamertagByName(loopGamertag.getGamertag());

				boolean newGamertag = false;
				if (existingGamertag == null) {
					newGamertag = true;
					existingGamertag = database.createGamertag(loopGamertag.getXuid());
				}

				if (firstTime &&
					loopGamertag.getGamertag().equalsIgnoreCase(
							XboxUtils.getPrimaryGamertag(context, true)))
				loopGamertag.setOnline("Y");

				// The fetched object takes the stored row id before saving, so the update
				// overwrites that row.
				loopGamertag.setId(existingGamertag.getId());
				database.updateGamertag(loopGamertag);

				// Existing friends go through the online-notification check. New friends only get
				// their settings saved, so a newly added friend never triggers an online
				// notification.
				if (!newGamertag)
					updateOnlineNotification(loopGamertag);
				else
					database.updateGamertagSettings(loopGamertag);

				// Collects distinct title ids from online friends who have a status, leaving out
				// the home id. For example, friends on [A, B] and [A] yield [A, B].
				if (loopGamertag.getTitleIds().size() > 0 && loopGamertag.isOnline() 
						&& !TextUtils.isEmpty(loopGamertag.getStatus())) {
					for (String titleId : loopGamertag.getTitleIds()) {
						if (dynamicAppTitleIds.contains(titleId))
							continue;

						if (!titleId.equalsIgnoreCase("1877036175"/* home */)) {
							dynamicAppTitleIds.add(titleId);
						}
					}
				}
			}

			// Only titles without a cached row are fetched, all in one batch. A batch failure is
			// only logged, and friends on those titles get no current game in this run.
			if (dynamicAppTitleIds.size() > 0) {
				List<String> uncachedTitles = new ArrayList<String>();

				for (String id : dynamicAppTitleIds) {
					WidgetInfo p = database.getPresenceTitle(id);
					if (p == null) {
						uncachedTitles.add(id);
					}
				}

				if (uncachedTitles.size() > 0) {
					try {
						List<WidgetInfo> presenceTitles = refreshClient.getTitles(uncachedTitles);
						for (WidgetInfo p : presenceTitles) {
							database.savePresenceTitle(p);
						}
					} catch (Exception ex) {
						XboxUtils.writeDebugLog(context, "Exception fetching batch titles " 
							+ uncachedTitles.toString() + "/r/n" + ex.getMessage());
					}
				}
			}

			// The second pass sets each friend's current game and presence row from the cached
			// titles. Removed entries are deleted again here.
			for (Friend loopGamertag : xboxLiveGamertags) {
				if (loopGamertag.isRemoved()) {
					database.deleteGamertag(loopGamertag.getId());
					continue;
				}

				loopGamertag.setCurrentGame("");

				// Inactive friends get the marker "ZZZZ" as both current game and presence.
				if (loopGamertag.isInactive()) {
					loopGamertag.setCurrentGame("ZZZZ");
					database.savePresence(new Presence("ZZZZ" , loopGamertag.getXuid(), loopGamertag.getGamertag()));
				}
				else {
					WidgetInfo selectedTitle = null;

					if (loopGamertag.getTitleIds().size() > 0 && loopGamertag.isOnline() 
							&& !TextUtils.isEmpty(loopGamertag.getStatus())) {
						// A title whose image URL contains "GAME" is taken at once and discards
						// any app pick. Among titles starting with "APP", any title other than the
						// excluded value replaces the pick, and the excluded one is kept only if
						// nothing else was picked. So [X, Y] gives Y, and [excluded, X] gives X.
						for (String id : loopGamertag.getTitleIds()) {
							WidgetInfo p = database.getPresenceTitle(id);
							if (p == null)
								continue;

							if (p.getImageUrl().toUpperCase().contains("GAME")) {
								loopGamertag.setCurrentGame(p.getTitle());
								database.savePresence(new Presence(p.getTitle() , loopGamertag.getXuid(), loopGamertag.getGamertag()));

								selectedTitle = null;
								break;
							}

							if (p.getImageUrl().toUpperCase().startsWith("APP"))
								if (!p.getTitle().equalsIgnoreCase("750323071")
										|| selectedTitle == null)
									selectedTitle = p;
						}

						if (selectedTitle != null) {
							loopGamertag.setCurrentGame(selectedTitle.getTitle());
							database.savePresence(new Presence(selectedTitle.getTitle() , loopGamertag.getXuid(), loopGamertag.getGamertag()));
						}
					}
				}

				database.updateExophaseId(loopGamertag);
			}

			// Only scheduled runs, not manual ones, record completion.
			if (!manualRefresh)
				PreferenceStore.putBoolean(context, "systemPrefRefreshComplete", true);

			// For a single-gamertag run, it downloads that friend's games and saves each one.
			// Progress is broadcast as the count saved so far out of the total, such as 3 of 40.
			if (!TextUtils.isEmpty(singleGamertag)) {
				Friend singleFriend = database.getGamertagByName(singleGamertag);
				if (singleFriend != null) {
					List<GamertagGame> gameList = refreshClient.getGames(singleFriend.getId(), singleFriend.getXuid());

					int savedGames = 0;
					for (GamertagGame g : gameList)
					{
						savedGames = savedGames + 1;
						XboxUtils.broadcastProgress(context,
								ProgressKeys.ProgressType.PROGRESS_PERCENTAGE,
								singleFriend.getGamertag(),
								"Saving Games",
								savedGames,
								gameList.size(),
								false);
						database.saveGamertagGame(g);
					}
				}
			}

			// The success message is stamped using the device's locale date and time formats. The
			// hide flag marks it as not an error to show.
			String dateTimeString =
					DateFormat.getDateFormat(getApplicationContext()).format(System.currentTimeMillis()) + " " +
					DateFormat.getTimeFormat(getApplicationContext()).format(System.currentTimeMillis());

			PreferenceStore.putString(
					getApplicationContext(),
				"systemXboxLiveStatusError",
				"Refresh completed successfully at " +
						dateTimeString);
			PreferenceStore.putBoolean(
					getApplicationContext(),
				"systemXboxLiveStatusErrorHide",
				true);
		}

		/**
		 * Replaces the process-wide default HTTPS socket factory with a fresh TLS context before
		 * each run. If that fails, the error is printed and the previous default stays.
		 */
		private void installDefaultSslContext() {
			// Default HTTPS connections use the platform's trust managers, so certificates are validated
			try {
				SSLContext sc = SSLContext.getInstance("TLS");
				sc.init(null, null, new SecureRandom());
				HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}

		/**
		 * Runs runRefresh with one retry. The first UnauthorizedException forces an OAuth token
		 * refresh and loops again, and a second one records -12 with a login-expired message. Any
		 * other exception ends the loop and marks a scheduled run as incomplete. Known network
		 * errors are mapped to -4, -2 and -8.
		 */
		@Override
		public void run() {
			XboxUtils.writeDebugLog(context, "ControlThread.run");

			Heartbeat heartbeat = new Heartbeat(context);

			if (service != null)
				service.finished = false;

			int numTries = 0;
			boolean keepGoing = true;
			boolean forceTokenRefresh = false;
			while (keepGoing) {
				try {
					if (forceTokenRefresh) {
						forceTokenRefresh = false;
						refreshClient.refreshOAuthToken();
					}

					runRefresh();

					keepGoing = false;
				} catch (UnauthorizedException unauthException) {
					numTries = numTries + 1;
					if (numTries == 1) {
						XboxUtils.writeDebugLog(getApplicationContext(), "UnAuthorizedException - retrying");
						forceTokenRefresh = true;
						continue;
					} else {
						XboxUtils.writeDebugLog(getApplicationContext(), "UnAuthorizedException");

						PreferenceStore.putInt(
								context,
							"systemXboxLiveStatusLastReturnCode",
								-12);

						PreferenceStore.putString(
								getApplicationContext(),
							"systemXboxLiveStatusError",
							"Login Expired - Please login to Xbox Live");
						PreferenceStore.putBoolean(
								getApplicationContext(),
							"systemXboxLiveStatusErrorHide",
							false);

						stopSelf(startId);
					}

					keepGoing = false;
				} catch (Exception e) {
					keepGoing = false;
					XboxUtils.writeDebugLog(getApplicationContext(), new Date().toLocaleString() + " " + e.getMessage() +
							" : " +  android.util.Log.getStackTraceString(e));
					e.printStackTrace();

					if (!manualRefresh)
						PreferenceStore.putBoolean(context, "systemPrefRefreshComplete", false);

					stopSelf(startId);

					if (e instanceof RetriesExhaustedException) {
						PreferenceStore.putInt(
								context,
							"systemXboxLiveStatusLastReturnCode",
								-4);

						PreferenceStore.putString(
								getApplicationContext(),
							"systemXboxLiveStatusError",
							"Connection to Xbox Live timed out");
						PreferenceStore.putBoolean(
								getApplicationContext(),
							"systemXboxLiveStatusErrorHide",
							false);

						// Only a timeout also shows a toast. It is posted to the main looper
						// because this code runs on the worker thread.
						new Handler(context.getMainLooper()).post(new ErrorToast(context,
								"Error - Xbox Live Connection Timeout"));
					}

					if (e instanceof InvalidResponseException) {
						PreferenceStore.putInt(
								context,
							"systemXboxLiveStatusLastReturnCode",
								-2);

						PreferenceStore.putString(
								getApplicationContext(),
							"systemXboxLiveStatusError",
							"Xbox Live is currently unavailable");
						PreferenceStore.putBoolean(
								getApplicationContext(),
							"systemXboxLiveStatusErrorHide",
							false);
					}

					if (e instanceof NoConnectionException) {
						PreferenceStore.putInt(
								context,
							"systemXboxLiveStatusLastReturnCode",
								-8);
	
						PreferenceStore.putString(
								getApplicationContext(),
							"systemXboxLiveStatusError",
							"No valid data connection");
						PreferenceStore.putBoolean(
								getApplicationContext(),
							"systemXboxLiveStatusErrorHide",
							false);
					}
				}
				finally {
					// finally also runs when the first authorization failure continues the loop;
					// finishRefresh runs only once the loop ends, not before the retry.
					if (!keepGoing)
						finishRefresh(manualRefresh, peakRefresh);
				}
			}
		}
	}
}
