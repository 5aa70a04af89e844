/*
 * Runs one refresh of the Xbox Live friends list and records the outcome in preferences.
 * runRefreshLoop copies its arguments into fields, builds the data store and API client, then
 * calls refreshFriends, retrying once with a refreshed OAuth token after an UnauthorizedException.
 * Any other exception is turned into a status code and message. refreshFriends flags every stored
 * friend as removed and passes the list through the API client; friends still flagged afterwards
 * are deleted, and the rest have their details and presence stored. After every attempt,
 * broadcastRefresh redraws the widgets and sends a refresh broadcast.
 */
package app.imageloader;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;

import com.fentavik.xboxlivefriends.lite.R;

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

import app.data.FriendsDataStore;
import app.data.Friend;
import app.data.Presence;
import app.data.GamertagGame;
import app.data.WidgetInfo;
import app.widget.XboxApiHelper;
import app.notification.ErrorToast;
import app.notification.NotificationHelper;
import app.network.InvalidResponseException;
import app.network.NoConnectionException;
import app.network.TooManyRequestsException;
import app.network.RetriesExhaustedException;
import app.network.UnauthorizedException;
import app.progress.ProgressKeys;

public class ControlThread {
	private Context context;
	private XboxApiHelper apiClient;
	private FriendsDataStore dataStore;
	private boolean forceRefresh;
	private boolean silent;
	/**
	 * runRefreshLoop turns a null value into an empty string, so refreshFriends fetches games only
	 * when a non-empty gamertag was passed.
	 */
	private String focusGamertag;
	
	/**
	 * Set at the start of runRefreshLoop and cleared both in broadcastRefresh and in
	 * runRefreshLoop's outer finally.
	 */
	public static boolean running;
	
	/**
	 * Clears running, redraws every friends widget, then sends the REFRESH broadcast. setPackage
	 * limits delivery to this app's own package. Neither parameter is read here.
	 */
	private void broadcastRefresh(boolean silentRefresh, boolean forceRefresh){
			running = false;
			
			XboxUtils.updateFriendsWidgets(context.getApplicationContext(), AppWidgetManager.getInstance(context.getApplicationContext()), null);
			
            Intent i = new Intent("com.fentavik.xboxlivefriends.REFRESH");
			i.setPackage(context.getApplicationContext().getPackageName());
			context.getApplicationContext().sendBroadcast(i);
	}
	
	private void refreshFriends() throws InvalidKeyException, NoSuchAlgorithmException, ParseException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException, JSONException{
		// The TLS socket factory is installed before any API request is made in this method.
		initSslContext();
		XboxUtils.updateFriendsWidgets(context, AppWidgetManager.getInstance(context.getApplicationContext()), null);

		// Without a stored XUID, it is looked up from the primary gamertag and cached. If that
		// fails, status code -7 is stored and the friend list is left untouched; an expired login,
		// no connection or a timeout is thrown on to the retry and status codes in run.
		String primaryUserXuid =  XboxUtils.getPrimaryXuid(context, false);
		if(TextUtils.isEmpty(primaryUserXuid)){
			try {
				primaryUserXuid = apiClient.getXuidForGamertag(XboxUtils.getPrimaryGamertag(context, true));
				if(TextUtils.isEmpty(primaryUserXuid)){
					PreferenceStore.putString(context, "systemXboxLiveStatusError", "XUID missing, please login to Xbox Live");
					PreferenceStore.putInt(context, "systemXboxLiveStatusLastReturnCode", -7);
					PreferenceStore.putBoolean(context, "systemXboxLiveStatusErrorHide", false);
					return;
				}else{
					PreferenceStore.putString(context.getApplicationContext(), "systemPrimaryXuid", primaryUserXuid);
				}
			} catch (Exception exc) {
				if (exc instanceof UnauthorizedException || exc instanceof NoConnectionException || exc instanceof RetriesExhaustedException)
					throw exc;
				PreferenceStore.putString(context, "systemXboxLiveStatusError", "Invalid gamertag");
				PreferenceStore.putInt(context, "systemXboxLiveStatusLastReturnCode", -7);
				PreferenceStore.putBoolean(context, "systemXboxLiveStatusErrorHide", false);
				return;
			}
		}
		
		// Every stored friend starts flagged as removed. Any friend still flagged after the two
		// API updates is deleted in the loops below.
		List<Friend> followedFriends =  dataStore.getGamertags();
				
		for(Friend friend : followedFriends){
			friend.setRemoved(true);
		}

		// With no stored friends, the primary gamertag's own entry is given notify flag "Y"
		// further down.
		boolean firstTimeRun = false;
		if(followedFriends.size() == 0)
			firstTimeRun = true;

		// Both calls work on the same list in turn: first the followed users, then the user's own
		// details.
		followedFriends = apiClient.updateFollowedUsers(primaryUserXuid, followedFriends);		
		followedFriends = apiClient.updateMyDetails(primaryUserXuid, followedFriends);
		
		List<String> titleIds;
		List<String> newPresenceTitleIds = new ArrayList<String>();
		
        // Presence rows are rebuilt from scratch, so a friend given no presence in the second loop
        // ends up with no row.
        dataStore.clearPresence();
		for(Friend friend : followedFriends){
			if(friend.isRemoved()){
				dataStore.deleteGamertag(friend.getId());
			}else{
				if(friend.getGamertag().equalsIgnoreCase("(null"))
					continue; 
				
				// A stored row with the same XUID is reused even when the gamertag differs. Only
				// if none exists is the name tried, and then a new row is created.
				Friend gamertag = dataStore.getGamertagByXuid(friend.getXuid());
				if(gamertag == null)
					gamertag = dataStore.getGamertagByName(friend.getGamertag());
				
				boolean newFriend = false;
				if(gamertag == null){
					gamertag = dataStore.createGamertag(friend.getXuid());
					newFriend = true;
				}

				if(firstTimeRun && friend.getGamertag().equalsIgnoreCase(XboxUtils.getPrimaryGamertag(context, true))){
					friend.setNotifyFlag("Y");	
				}
				
				// Copying the matched row's id makes updateGamertag write to that row rather than
				// add a new one.
				friend.setId(gamertag.getId());
				dataStore.updateGamertag(friend);

				// A newly created friend has its settings saved and never triggers an online
				// notification on this pass. Only existing friends are passed to
				// notifyOnlineStatus.
				if(newFriend)
					dataStore.updateGamertagSettings(friend);
				else
					notifyOnlineStatus(friend);			
				
				// Only friends who are online and have a non-empty status contribute title IDs.
				// IDs are deduplicated across friends, and one fixed ID is left out.
				if (friend.getTitleIds().size() > 0 && friend.isOnline() && !TextUtils.isEmpty(friend.getStatus())) {
					titleIds = friend.getTitleIds();
					for (String titleId : titleIds) {
						if (!newPresenceTitleIds.contains(titleId) && !titleId.equalsIgnoreCase("1877036175")) {
							newPresenceTitleIds.add(titleId);
						}	
					}
				}
			}
				
		}
		
		if(newPresenceTitleIds.size() > 0){
			List<String> apiTitleIdsRequest = new ArrayList<String>();

			// Only titles not yet cached are requested, in a single getTitles call. If that call
			// fails, it is only logged: the refresh goes on, and those titles simply give no
			// presence below.
			for (String titleId : newPresenceTitleIds) {
				if (dataStore.getPresenceTitle(titleId) == null)
					apiTitleIdsRequest.add(titleId);
			}	
			
			if(apiTitleIdsRequest.size() > 0){
				try{
					List<WidgetInfo> apiAppsList = apiClient.getTitles(apiTitleIdsRequest);
					
					for (WidgetInfo title : apiAppsList){					
						dataStore.savePresenceTitle(title);
					}
				}catch(Exception e){
					XboxUtils.writeDebugLog(context, "Exception fetching batch titles " + apiTitleIdsRequest.toString() + "/r/n" + e.getMessage());
				}
			}
		}

		for(Friend friend : followedFriends){
			if(friend.isRemoved()){
				dataStore.deleteGamertag(friend.getId());
			}else{
		
			// Each friend's current game is reset first. An inactive friend gets the "ZZZZ" marker
			// as both current game and presence instead of any title.
			friend.setCurrentGame("");
			
			if(friend.isInactive()){
				friend.setCurrentGame("ZZZZ");
				dataStore.savePresence(new Presence("ZZZZ", friend.getXuid(), friend.getGamertag()));
			}
			else if (friend.getTitleIds().size() > 0 && friend.isOnline() && !TextUtils.isEmpty(friend.getStatus())) {
				titleIds = friend.getTitleIds();
				// A game title wins at once; otherwise the last app title is used,
				// but "750323071" never replaces an app already found
				WidgetInfo app = null;
					for (String titleId : titleIds) {
						WidgetInfo title = dataStore.getPresenceTitle(titleId);
						if(title == null)
							continue;
						
						// Titles are classed by the upper-cased image URL: one containing "GAME"
						// counts as a game, one starting with "APP" counts as an app. Titles
						// missing from the cache are skipped.
						if(title.getImageUrl().toUpperCase().contains("GAME")){
							friend.setCurrentGame(title.getStatus());
							dataStore.savePresence(new Presence(title.getStatus(), friend.getXuid(), friend.getGamertag()));
							app = null;
							break;
						}else if(title.getImageUrl().toUpperCase().startsWith("APP")){
							// With apps X then "750323071", X is kept. In the reverse order,
							// "750323071" is taken first while app is still null, and X then
							// replaces it.
							if(!title.getStatus().equalsIgnoreCase("750323071") || app == null)
								app = title;
						}
									
					}
					
				if(app != null){
					friend.setCurrentGame(app.getStatus());
					dataStore.savePresence(new Presence(app.getStatus(), friend.getXuid(), friend.getGamertag()));
				}		
			}
			
			dataStore.updateExophaseId(friend);
		}
		}
		
		// A silent refresh leaves the completion flag untouched. On failure, runRefreshLoop sets
		// it to false instead.
		if(!silent)
			PreferenceStore.putBoolean(context, "systemPrefRefreshComplete", true);
				
		if(!TextUtils.isEmpty(focusGamertag))
		{
			Friend gamertag = dataStore.getGamertagByName(focusGamertag);
			if(gamertag != null)
			{
				int progressCounter = 0;
				// A progress broadcast goes out for each saved game, e.g. 1 of 3, 2 of 3, 3 of 3,
				// then a final one with the done flag set. With no games, that final broadcast
				// reports 0 of 0.
				List<GamertagGame> allGames = apiClient.getGames(gamertag.getId(), gamertag.getXuid());
				for(GamertagGame game : allGames)
				{
					progressCounter++;
					XboxUtils.broadcastProgress(context, ProgressKeys.ProgressType.PROGRESS_PERCENTAGE, gamertag.getGamertag(), "Saving Games", progressCounter, allGames.size(), false);
					dataStore.saveGamertagGame(game);		
				}
    	
				XboxUtils.broadcastProgress(context, ProgressKeys.ProgressType.PROGRESS_PERCENTAGE, gamertag.getGamertag(), "Saving Games", progressCounter, progressCounter, true);
			}
			
		}
		
		// The timestamp uses the device's own date and time formats. The success message is stored
		// with its hide flag set to true.
		String ts = DateFormat.getDateFormat(context.getApplicationContext()).format(System.currentTimeMillis()) + " " + DateFormat.getTimeFormat(context.getApplicationContext()).format(System.currentTimeMillis());
    	PreferenceStore.putString(context.getApplicationContext(), "systemXboxLiveStatusError", "Refresh completed successfully at " + ts);
		PreferenceStore.putBoolean(context.getApplicationContext(), "systemXboxLiveStatusErrorHide", true);
		
	}
	
	/**
	 * Notification ids are the friend's id plus 100 (id 7 gives 107), so each friend's
	 * notification is shown and cancelled under one stable id.
	 */
	private void notifyOnlineStatus(Friend gamertag) 
	{

		boolean previouslyOnline = false;
		// A null previous status counts as offline, so a friend with no recorded status who is now
		// online can trigger a notification.
		if(gamertag.getPreviousStatus() != null)
			previouslyOnline = gamertag.getPreviousStatus().toUpperCase(Locale.getDefault()).equalsIgnoreCase("Y");
		
		XboxUtils.writeDebugLog(context.getApplicationContext(), "PublishProgress " + gamertag.getGamertag() + " " + previouslyOnline + " --> " + gamertag.isOnline()  + " : Notification " + gamertag.isNotify());
        // A notification is shown only on an offline-to-online change, and only for friends set to
        // notify. Going offline cancels it, and staying online does nothing.
        if(gamertag.isOnline() && gamertag.isOnline()!= previouslyOnline && gamertag.isNotify())
        {
        	XboxUtils.writeDebugLog(context.getApplicationContext(), "Notification needed" + gamertag.getGamertag());
            String uriString = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION).toString();
            // The gamerpic is loaded at 100 by 100 to serve as the notification's image, which
            // plays the default notification sound.
            Bitmap thumb = BitmapLoader.loadBitmap( context.getApplicationContext(), gamertag.getGamerpicUrl(),
        			false, 999, null, null, null, null,
					false, false,
        			100, 100);
            
        	NotificationHelper.showNotification(gamertag.getId() + 100, context.getApplicationContext(), gamertag.getGamertag() + " " + context.getResources().getString(R.string.online_notification_ticker), gamertag.getStatus(), thumb, Uri.parse(uriString), false);
        }else if(!gamertag.isOnline())
        	NotificationHelper.cancelNotification(context.getApplicationContext(), gamertag.getId() + 100);
	}

	// Installs a TLS socket factory that keeps the platform's certificate checks
	private void initSslContext()
	{
		SSLContext sc;
		try {
			sc = SSLContext.getInstance("TLS");
			// Null key and trust managers make SSLContext use the platform defaults. If setup
			// fails, the stack trace is printed and the existing default factory stays in place.
			sc.init(null, null, new java.security.SecureRandom());
	        // This sets the default for every HttpsURLConnection created in the process
	        // afterwards, not only for this refresh.
	        HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}

	/**
	 * Must be called before anything else, since it is the only place that sets context, dataStore
	 * and apiClient for refreshFriends.
	 */
	public void runRefreshLoop(Context context, boolean silent, boolean forceRefresh, String focusGamertag){
		try{
			running = true;
			
			this.context = context;
			this.silent = silent;
			this.forceRefresh = forceRefresh;
			this.focusGamertag = focusGamertag;
			
			if(focusGamertag == null)
				this.focusGamertag = "";
			
			dataStore = FriendsDataStore.getInstance(context);
			// A new API client is built for every run.
			apiClient = new XboxApiHelper(this.context.getApplicationContext(), false);
			
			XboxUtils.writeDebugLog(this.context, "ControlThread.run");
			
			new Heartbeat(this.context);
			boolean anotherRetry = true;
			boolean reAuthToken = false;
			boolean retrying = false;
			// There are at most two attempts. A first UnauthorizedException schedules a token
			// refresh followed by a second attempt. A second one, including one thrown by
			// refreshOAuthToken itself, stores code -12 and stops.
			while(anotherRetry){
				try{
					if(reAuthToken){
						apiClient.refreshOAuthToken();
						reAuthToken = false;
					}
					
					refreshFriends();
					anotherRetry = false;
					
				}catch(UnauthorizedException ae){
					if(!retrying){
						retrying = true;
						reAuthToken = true;
						anotherRetry = true;
						XboxUtils.writeDebugLog(this.context, "UnAuthorizedException - retrying");
					}else{
						XboxUtils.writeDebugLog(this.context.getApplicationContext(), "UnAuthorizedException");
						PreferenceStore.putInt(this.context, "systemXboxLiveStatusLastReturnCode", -12);
						PreferenceStore.putString(this.context.getApplicationContext(), "systemXboxLiveStatusError", "Login Expired - Please login to Xbox Live");
						PreferenceStore.putBoolean(this.context.getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
						anotherRetry = false;
					}
				}catch(Exception ce){
					anotherRetry = false;
					XboxUtils.writeDebugLog(this.context.getApplicationContext(), new Date().toLocaleString() + " " + ce.getMessage() + " : " +  Log.getStackTraceString(ce));
					ce.printStackTrace();
					if(!this.silent)
						PreferenceStore.putBoolean(this.context, "systemPrefRefreshComplete", false);
					
					if(ce instanceof RetriesExhaustedException){
						PreferenceStore.putInt(this.context, "systemXboxLiveStatusLastReturnCode", -4);
						PreferenceStore.putString(this.context.getApplicationContext(), "systemXboxLiveStatusError", "Connection to Xbox Live timed out");
						PreferenceStore.putBoolean(this.context.getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
						// The toast is posted to the main looper's Handler because a toast has to
						// be shown from a thread that has a Looper.
						new Handler(this.context.getMainLooper()).post(new ErrorToast(this.context,"Error - Xbox Live Connection Timeout"));
					}
					if(ce instanceof InvalidResponseException){
						PreferenceStore.putInt(this.context, "systemXboxLiveStatusLastReturnCode", -2);
						PreferenceStore.putString(this.context.getApplicationContext(), "systemXboxLiveStatusError", "Xbox Live is currently unavailable");
						PreferenceStore.putBoolean(this.context.getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
					}
					if(ce instanceof NoConnectionException){
						PreferenceStore.putInt(this.context, "systemXboxLiveStatusLastReturnCode", -8);
						PreferenceStore.putString(this.context.getApplicationContext(), "systemXboxLiveStatusError", "No valid data connection");
						PreferenceStore.putBoolean(this.context.getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
					}
					if(ce instanceof TooManyRequestsException){
						PreferenceStore.putInt(this.context, "systemXboxLiveStatusLastReturnCode", -13);
						PreferenceStore.putString(this.context.getApplicationContext(), "systemXboxLiveStatusError", "Too many requests, please wait before retrying");
						PreferenceStore.putBoolean(this.context.getApplicationContext(), "systemXboxLiveStatusErrorHide", false);
					}
				}finally{
					// Runs after every attempt, including the one that schedules the token retry,
					// so widgets and listeners are refreshed each time.
					broadcastRefresh(this.silent, this.forceRefresh);
				}
			}
		
		}finally{
			// Clears the flag even if setup before the loop throws.
			running = false;
		}
	}
}
