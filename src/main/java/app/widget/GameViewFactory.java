/*
 * Supplies the rows of a collection widget showing the primary gamertag's games, in pages of up to
 * five columns. getCount finds the primary gamertag, derives the column count from the stored
 * widget width, loads pages into the games field and decides whether an error row comes first.
 * getView reads those fields, so it depends on a prior getCount. Box art that is already cached is
 * set directly. Otherwise a placeholder is shown and a BoxArtLoader thread fetches the image,
 * while BoxArtHandler on the main looper fills it in and counts down pendingLoads, shared under
 * pendingLoadsLock, to trigger one widget update when every load has finished.
 */
package app.widget;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import app.data.Friend;
import app.data.FriendsDataStore;
import app.data.GamertagGame;
import app.data.GamePage;
import app.imageloader.BitmapLoader;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import java.util.ArrayList;

public class GameViewFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	
	
	private FriendsDataStore repository;
	private Bitmap placeholderBitmap = null;
	
	private String lastKey = "";
	
	private int count = 0;
	
	private int imageSize = 80;
	
	private boolean hasError = false;
	private String errorMessage = "";

	private boolean showRealNames = true;
	private boolean showPopular = false;
	
	/**
	 * Gamertag record that getCount finds for the primary gamertag; its id goes into every click
	 * intent.
	 */
	private Friend currentGamer = null;
	
	/**
	 * GamePage objects from getCount, one per row after the optional error row.
	 */
	private ArrayList games = null;
	
	/**
	 * Columns per row from getColumnCount: 1 to 5 after a successful getCount, and 0 before it.
	 * getView picks its layout and its loop bound from this value.
	 */
	private int gameCount = 0;

	/**
	 * Number of started BoxArtLoader threads whose message has not yet been handled. It is read
	 * and changed only while holding pendingLoadsLock.
	 */
	private Integer pendingLoads = 0;
	private final Object pendingLoadsLock = new Object();
	/**
	 * Set when a handled load finds its image cached, and cleared when the widgets are updated so
	 * the next batch starts fresh.
	 */
	private boolean boxArtLoaded = false;

	/**
	 * Widget id from the service intent, left at INVALID_APPWIDGET_ID when the extra is missing;
	 * it selects the stored width key.
	 */
	private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	
	public GameViewFactory(Context context){
		super();
		this.context = context;
		repository = FriendsDataStore.getInstance(context);
	}

	public GameViewFactory(Context context, Intent intent){
		this(context);
		this.appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
	}
	
	/**
	 * Column count is the stored width for this widget id (default 240) divided by 80, never below
	 * 1 and never above the 5 slots of a row. For example, 240 gives 3 and 50 gives 1.
	 */
	private int getColumnCount(Context context, int appWidgetId){
		// approximate
		int largest = (PreferenceStore.getInt(context, "GAME_WIDGET_WIDTH"  + appWidgetId, 240)/80);
		if (largest < 1) {
			largest = 1;
		}
		if (largest > 5) {
			largest = 5;
		}
		return largest;
	}
	
	/**
	 * Returns 0 when no primary gamertag is set. Otherwise it returns the number of pages, plus
	 * one for the error row when it applies.
	 */
	public int getCount(int appWidgetId) {
		// return number of game rows
		int count = 0;
		try{
			
	        String defaultGamertag = XboxUtils.getPrimaryGamertag(this.context, false);
	        
	        if (TextUtils.isEmpty(defaultGamertag)){
	        	return 0;
	        }
			currentGamer = repository.getGamertagByName(defaultGamertag);

			gameCount = getColumnCount(context, appWidgetId);

			// Number of pages needed to cover about 50 games: 3 columns give ceil(50/3) = 17
			// pages, and 1 column gives 50.
			int rowCount = (int) Math.ceil(50D/gameCount);

			games = repository.getGamertagGamePages(currentGamer.getId(), gameCount, null, rowCount);
			count = games.size();
			
			// An error row is added only for a stored return code other than 0 and 1 when the hide
			// preference is false.
			int returnCode = PreferenceStore.getInt(this.context, "systemXboxLiveStatusLastReturnCode", 0);
			if (returnCode != 1
					&& PreferenceStore.getBoolean(this.context, "systemXboxLiveStatusErrorHide", false) == false
					&& returnCode != 0
					){
				this.hasError = true;
				count += 1;
				this.errorMessage = PreferenceStore.getString(this.context, "systemXboxLiveStatusError", "");
			}else{
				this.hasError = false;
				this.errorMessage = "";
			}	
			
			
            XboxUtils.writeDebugLog(this.context, "GameViewFactory.getCount = " + count);
            
		    
		    return count;
		}
	    
	    catch (Exception e)
        {
      	    // Returns what was counted before the failure, for example 0 if the gamertag lookup
      	    // threw.
      	    e.printStackTrace();    
      	    XboxUtils.writeDebugLog(this.context, "GameViewFactory.getCount Exception " + e.getMessage());
            return count;
        }
	}
	
	/**
	 * Runs on the main looper. Each finished load sets the box art if it is now cached and
	 * decrements pendingLoads, and widgets are refreshed once when the count reaches zero rather
	 * than once per image, if any box art was loaded (a redraw would only retry the failed ones).
	 */
	private class BoxArtHandler extends Handler {		
		/**
		 * The slot this handler fills: the row's views, the cache key of its box art, and the
		 * image view id.
		 */
		int viewId = 0;
		String imageKey = "";
		RemoteViews views = null;
		
		public BoxArtHandler(RemoteViews views, String imageKey, int viewId) {
			// Bound to the main looper, so handleMessage runs on the main thread whichever thread
			// sends to it.
			super(context.getMainLooper());
			this.views = views;
			this.imageKey = imageKey;
			this.viewId = viewId;
		}
		
		
		@Override
		
	    public void  handleMessage(Message msg){
			// The message content is not read; the cache is checked directly, so an empty message
			// from a failed load only decrements the count.
			if (BitmapLoader.isImageCached(context, imageKey)){
				views.setImageViewUri(viewId, BitmapLoader.getImageUri(context, imageKey));
				boxArtLoaded = true;
			} 
				synchronized(pendingLoadsLock){
					pendingLoads = pendingLoads - 1;
						
					// For example, with three loads where two cache their art and one fails, the
					// third message brings the count to 0 and, since boxArtLoaded is set, one
					// update runs.
					if (pendingLoads==0 && boxArtLoaded){
						boxArtLoaded = false;
						// update the widget when there are no more boxarts to load
						XboxUtils.updateGameWidgets(context);
					}
				}

			return;
		}            
	}
	
	/**
	 * Any exception while filling slots is printed and the row built so far is returned. The
	 * layout is inflated before the try, so a returned row is never null.
	 */
	public RemoteViews getView(int index){

		RemoteViews rv = null;
		
        
        
        // Layout follows the column count: 0 and 1 use the one-column row.
        switch (this.gameCount){
        	// A value of 0 occurs before getCount has set the column count. The value 4, and any
        	// value not listed, uses the four-column layout.
        	case 0:
        	case 1:
        		rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.game_widget_row_1);
        		break;
        	case 2:
        		rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.game_widget_row_2);
        		break;
        	case 3:
        		rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.game_widget_row_3);
        		break;
        	case 5:
        		rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.game_widget_row_5);
        		break;
        	case 4:
        	default:
        		rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.game_widget_row_4);
        }
        	
        try{
        	
	        // The error row replaces the column layout only at index 0; the pages follow it.
	        if (index == 0 && hasError){

	        	rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.widget_error_row);
	
	        	rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.errorText, this.errorMessage);
	        	
	
	        	System.err.println("getViewAt " + index + " error row");
	        }else{    	
	        	// Fills columns left to right and stops at the first null page, short page or null
	        	// game, leaving later slots as the layout defines them. A last page of 2 games in
	        	// a 3-column row fills two slots.
	        	for (int i=0; i < gameCount; i++){
	        		
	        		// The page index skips the error row: with the error row shown, position 3
	        		// reads games.get(2).
	        		GamePage page = (GamePage)games.get(hasError ? index - 1 : index);
	        		if (page == null) break;

	        		if (i>=page.getGames().size()) break;
	        		
	        		GamertagGame game = (GamertagGame)page.getGames().get(i);      
					if (game == null) break;
					
		        	// Fill-in intent for the box art, carrying the gamertag and game ids and the
		        	// from-widget flag.
		        	Intent intent = new Intent();
		    		intent.setPackage(this.context.getPackageName());
		            Bundle extras = new Bundle();
		            extras.putInt("GAMERTAG_ID", currentGamer.getId());
		            extras.putInt("GAME_ID", game.getId());
		            extras.putBoolean(FriendsWidgetProvider.fromWidgetExtra, true);
		            intent.putExtras(extras);

					int boxartId = 0;
					int gameNameId = 0;
					int gamerscoreId = 0;

					// Maps column i to its slot ids; i stays below gameCount, which is at most 5
					// here.
					switch (i){
						case 0:
							boxartId = com.fentavik.xboxlivefriends.lite.R.id
						        		.boxart1;
							gameNameId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gameName1;
							gamerscoreId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gamerscore1;
							break;
						case 1:
							boxartId = com.fentavik.xboxlivefriends.lite.R.id
						        		.boxart2;
							gameNameId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gameName2;
							gamerscoreId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gamerscore2;
							break;
						case 2:
							boxartId = com.fentavik.xboxlivefriends.lite.R.id
						        		.boxart3;
							gameNameId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gameName3;
							gamerscoreId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gamerscore3;
							break;

						case 3:
							boxartId = com.fentavik.xboxlivefriends.lite.R.id
						        		.boxart4;
							gameNameId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gameName4;
							gamerscoreId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gamerscore4;
							break;
						case 4:
							boxartId = com.fentavik.xboxlivefriends.lite.R.id
						        		.boxart5;
							gameNameId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gameName5;
							gamerscoreId = com.fentavik.xboxlivefriends.lite.R.id
					        		.gamerscore5;
							break;

					}

					rv.setOnClickFillInIntent(boxartId, intent);	   
					rv.setTextViewText(gameNameId, game.getName());
					
					// Shows earned over available gamerscore, such as "120/400", or just the
					// earned value when available is empty.
					rv.setTextViewText(gamerscoreId, game.getEarnedGamerscore() + (TextUtils.isEmpty(game.getAvailableGamerscore())? "" : "/" + game.getAvailableGamerscore() ));
					
					// Cached art hides the game name and shows the image. Otherwise the name stays
					// visible over a blank placeholder while the art loads.
					if (BitmapLoader.isImageCached(this.context, game.getBoxartImageUrl())){
						rv.setViewVisibility(gameNameId, View.GONE);
						rv.setImageViewUri(boxartId, BitmapLoader.getImageUri(this.context, game.getBoxartImageUrl()));
					}else{
						rv.setImageViewResource(boxartId, com.fentavik.xboxlivefriends.lite.R.drawable.blank_box_art);
						Handler boxArtHandler = new BoxArtHandler(rv, game.getBoxartImageUrl(), boxartId);
						try{
							// Incrementing the count and starting the thread inside the lock makes
							// the count rise before the handler can decrement it for this load.
							synchronized(pendingLoadsLock){
								pendingLoads = pendingLoads + 1;
								BoxArtLoader loader = new BoxArtLoader(rv, game.getName(), game.getBoxartImageUrl(), boxArtHandler);
								loader.start();
							}
							
						}catch (Exception e){
							e.printStackTrace();
						}
					}		    				            
	        	}
			}
        } catch (Exception e) {
          	e.printStackTrace();
        }       

        return(rv);
		
	}

	// RemoteViewsFactory for the widget id of the service intent; view types and stable ids match
	// what GameWidgetProvider sets on its collection items.
	public int getCount() { return getCount(appWidgetId); }
	public RemoteViews getViewAt(int position) { return getView(position); }
	public void onCreate() {}
	public void onDataSetChanged() {}
	public void onDestroy() {}
	public RemoteViews getLoadingView() { return null; }
	public int getViewTypeCount() { return 5; }
	public long getItemId(int position) { return position; }
	public boolean hasStableIds() { return true; }
    
    /**
     * Loads box art off the main thread. The handler receives a message when the load ends, with
     * the key under "P" only when a bitmap was loaded.
     */
    class BoxArtLoader extends Thread {
		
		RemoteViews views;
    	String title = "";
    	String imageKey = "";
    	Handler handler;
    	
    	public BoxArtLoader(RemoteViews views, String title, String imageKey, Handler handler){
    		this.views = views;
    		this.title = title;
    		this.imageKey = imageKey;
    		this.handler = handler;
    	}
    	
    	@Override
		public void run(){      	                	
    		
    		String s = this.imageKey;
    		Bitmap b  = BitmapLoader.loadBitmap(context, s, false, 99999, null, null, null, null, false, false, 100, 100);
    		
            if (b !=null){

            	Bitmap localBitmap;
            	
            	// Each side is capped separately at imageSize in dp converted to pixels. A 300×200
            	// bitmap with a 160-pixel cap becomes 160×160, and a smaller bitmap keeps its
            	// size.
            	int newBoxArtWidth = b.getWidth()<XboxUtils.dpToPx(context, imageSize)?  
        				b.getWidth() : XboxUtils.dpToPx(context, imageSize);
        		int newBoxArtHeight = b.getHeight()<XboxUtils.dpToPx(context, imageSize)?  
        				b.getHeight() : XboxUtils.dpToPx(context, imageSize);
        			
            	localBitmap = Bitmap.createScaledBitmap(b, 
            			newBoxArtWidth, newBoxArtHeight, false);
            	
            	if (handler!=null){
		
    				Message msg = new Message();
    				Bundle bundle = new Bundle();
    				bundle.putString("P", this.imageKey);
    				msg.setData(bundle);
    				handler.sendMessage(msg);
            	}
            } else if (handler!=null){
            	// A failed load still sends an empty message, so the handler decrements
            	// pendingLoads.
            	handler.sendMessage(new Message());
            }
		}
    }
}
