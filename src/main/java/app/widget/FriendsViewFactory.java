/*
 * Supplies the rows of a home-screen collection widget that lists friends held in
 * FriendsDataStore. getCount reloads the friend names into the friends field and reads stored
 * preferences to decide whether an error row and a popular-titles row come before the friend rows.
 * getView reads those same fields to map a position to a row, so it relies on getCount having run
 * first. Rows run in this order: the optional error row, the optional popular row, then one row
 * per friend name. Each picture is first scaled into BitmapLoader's cache on a worker thread that
 * getView joins, and the row then shows the cached image by URI.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import com.fentavik.xboxlivefriends.providers.FriendsWidgetProvider;

import app.data.Friend;
import app.data.FriendsDataStore;
import app.data.WidgetInfo;
import app.imageloader.BitmapLoader;
import app.imageloader.PreferenceStore;
import app.imageloader.XboxUtils;

import java.util.Calendar;
import java.util.List;

public class FriendsViewFactory implements RemoteViewsService.RemoteViewsFactory {
	private Context context;
	
	
	private FriendsDataStore repository;
	
	/**
	 * Friend names from the latest getCount call, in the order getGamertagNames returned them.
	 * getView indexes into this list after removing the header rows, and looks each name up again
	 * for its details.
	 */
	private List friends;
	/**
	 * Written just before each loader thread starts and read inside that thread through the
	 * enclosing instance, so getView joins each thread before these fields can be overwritten for
	 * the next image.
	 */
	private String picKey = "";
	private int picSize = 0;
	
	/**
	 * Width and height passed for popular title images; the number is also appended twice to their
	 * cache key.
	 */
	private int imageSize = 80;
	
	/**
	 * Set by getCount. When true, position 0 is the error row and every later position shifts down
	 * by one.
	 */
	private boolean hasError = false;
	private String errorMessage = "";

	/**
	 * Both flags are read again from preferences on each getCount. showPopular is also turned off
	 * when there are no presence titles, so getView never draws an empty popular row.
	 */
	private boolean showRealNames = true;
	private boolean showPopular = false;
	
	public FriendsViewFactory(Context context){
		super();
		this.context = context;
		repository = FriendsDataStore.getInstance(context);
	}

	/**
	 * The intent is not read; this builds the same factory as the one-argument constructor.
	 */
	public FriendsViewFactory(Context context, Intent intent){
		this(context);
	}
	
	/**
	 * The total is the number of friend names, plus one for the error row and one for the popular
	 * row when each applies. For example, 10 names, a stored error and popular titles present give
	 * 12.
	 */
	public int getCount() {
		// return number of friends
		int count = 0;
		try{
			friends = repository.getGamertagNames(true, false, true, false, "");
			count = friends.size();
			

			// The error row is counted only when the stored return code is neither 0 nor 1 and the
			// hide preference is false. A code of 0 or 1, or a set hide flag, clears both error
			// fields instead.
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
			
			
	        // Both preferences default to true when they are not yet stored.
	        this.showRealNames = PreferenceStore.getBoolean(this.context, this.context.getResources().getString(com.fentavik.xboxlivefriends.lite.R.string.pref_show_real_names), true);
	        
	        this.showPopular = PreferenceStore.getBoolean(this.context, this.context.getResources().getString(com.fentavik.xboxlivefriends.lite.R.string.pref_widget_show_popular_games), true);
	        if (this.showPopular){
	        	
	        	List<WidgetInfo> titles = repository.getPresenceTitles();
	        	if (titles.size() == 0){
	        		this.showPopular = false;
	        	}
	        }
	        if (this.showPopular){
	        	count += 1;
	        }
        
            XboxUtils.writeDebugLog(this.context, "FriendsViewFactory.getCount = " + count);
            
            
		    
		    return count;
		}
	    
	    catch (Exception e)
        {
      	    // The returned count holds only what was added before the failure, for example just
      	    // the name count if a later preference read threw. Fields set before the failure keep
      	    // their new values.
      	    e.printStackTrace();    
      	    XboxUtils.writeDebugLog(this.context, "FriendsViewFactory.getCount Exception " + e.getMessage());
            return count;
        }
	}
	
	/**
	 * Any exception is printed and whatever row was built so far is returned, which is null if no
	 * layout was inflated yet.
	 */
	public RemoteViews getView(int index){

		RemoteViews rv = null;    
		
        
        try{
        	
	        if (index == 0 && hasError){
	        	rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.widget_error_row);
	    		
	        	rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.errorText, this.errorMessage);
	
	        	System.err.println("getViewAt " + index + " error row");
	        }else if (this.showPopular && ((this.hasError && index == 1) || (!this.hasError && index==0))) {
	        	
	        	// The popular row sits at position 1 when the error row is shown, and at position
	        	// 0 otherwise.
	        	rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.widget_row_popular);
	    		// All five count labels start hidden; only slots that receive a title are made
	    		// visible below.
	    		rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount1, View.GONE);
	    		rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount2, View.GONE);
	    		rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount3, View.GONE);
	    		rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount4, View.GONE);
	    		rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount5, View.GONE);

	    		List<WidgetInfo> titles = repository.getPresenceTitles();
	    		
	    		// Clears the pictures of slots beyond the number of titles, so 3 titles clear
	    		// slots 4 and 5, and an empty list clears all five.
	    		if (titles.size() < 5){
	    			rv.setImageViewBitmap(com.fentavik.xboxlivefriends.lite.R.id.popularPic5, null);
	    		}
	    		
	    		if (titles.size() < 4){
	    			rv.setImageViewBitmap(com.fentavik.xboxlivefriends.lite.R.id.popularPic4, null);
	    		}
	    		
	    		if (titles.size() < 3){
	    			rv.setImageViewBitmap(com.fentavik.xboxlivefriends.lite.R.id.popularPic3, null);
	    		}
	    		
	    		if (titles.size() < 2){
	    			rv.setImageViewBitmap(com.fentavik.xboxlivefriends.lite.R.id.popularPic2, null);
	    		}
	    		
	    		if (titles.size()==0 ){
	    			rv.setImageViewBitmap(com.fentavik.xboxlivefriends.lite.R.id.popularPic1, null);
	    		}
	    		
		    	// Slot number starting at 1, matching the popularPic and presenceTitleCount ids in
		    	// the switch below.
		    	int i = 1;
	    		for (WidgetInfo wi : titles)
	    		{
	    	    	try{
	    	    		try{
		    	    		picKey = wi.getKey();
		    	    		
							// Scales the title image into the cache. The join below blocks this
							// call until the thread finishes, so the URI set afterwards points at
							// a cached file. An interrupt or failure here is printed, and the slot
							// is still filled.
							Thread loader = new Thread(new Runnable(){
								@Override
								public void run()
								{	    		
									BitmapLoader.cacheScaledImage(context, picKey, imageSize, imageSize);
							    }
			    			});
			    			
			    			loader.start();
			    			loader.join();
	    	    		}catch (Exception e)
	    	    		{
	    	    			e.printStackTrace();
	    	    		}
		    			

						{
							// Cache key of the scaled image is the key it was cached from followed
							// by width and height. For example, key "abc" with size 80 gives "abc8080".
							String panePicKey = wi.getKey() + this.imageSize + this.imageSize;

							switch (i)
	    	    			{
	    	    			case 1:
	    	    				// A status equal to "ZZZZ", ignoring case, shows the sleeping
	    	    				// drawable instead of the cached picture.
	    	    				if (wi.getStatus().equalsIgnoreCase("ZZZZ")){
		    	    				rv.setImageViewResource(com.fentavik.xboxlivefriends.lite.R.id.popularPic1, com.fentavik.xboxlivefriends.lite.R.drawable.sleeping);
	    	    				}else{
	    	    					rv.setImageViewUri(com.fentavik.xboxlivefriends.lite.R.id.popularPic1, BitmapLoader.getImageUri(this.context, panePicKey));		    	    				
	    	    				}
	    	    				
	    	    				// Shows the title's item count as text and reveals the label that
	    	    				// was hidden at the top.
	    	    				rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount1, wi.getItemCount() + "");
		    	    			rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount1, View.VISIBLE);
		    	    			break;
	    	    			case 2:
	    	    				if (wi.getStatus().equalsIgnoreCase("ZZZZ")){
		    	    				rv.setImageViewResource(com.fentavik.xboxlivefriends.lite.R.id.popularPic2, com.fentavik.xboxlivefriends.lite.R.drawable.sleeping);
	    	    				}else{
	    	    					rv.setImageViewUri(com.fentavik.xboxlivefriends.lite.R.id.popularPic2, BitmapLoader.getImageUri(this.context, panePicKey));		    	    				
	    	    				}
	    	    				
	    	    				rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount2, wi.getItemCount() + "");
		    	    			rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount2, View.VISIBLE);
		    	    			break;
	    	    			case 3:
	    	    				if (wi.getStatus().equalsIgnoreCase("ZZZZ")){
		    	    				rv.setImageViewResource(com.fentavik.xboxlivefriends.lite.R.id.popularPic3, com.fentavik.xboxlivefriends.lite.R.drawable.sleeping);
	    	    				}else{
	    	    					rv.setImageViewUri(com.fentavik.xboxlivefriends.lite.R.id.popularPic3, BitmapLoader.getImageUri(this.context, panePicKey));		    	    				
	    	    				}
	    	    				
	    	    				rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount3, wi.getItemCount() + "");
		    	    			rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount3, View.VISIBLE);
		    	    			break;
	    	    			case 4:
	    	    				if (wi.getStatus().equalsIgnoreCase("ZZZZ")){
		    	    				rv.setImageViewResource(com.fentavik.xboxlivefriends.lite.R.id.popularPic4, com.fentavik.xboxlivefriends.lite.R.drawable.sleeping);
	    	    				}else{
	    	    					rv.setImageViewUri(com.fentavik.xboxlivefriends.lite.R.id.popularPic4, BitmapLoader.getImageUri(this.context, panePicKey));		    	    				
	    	    				}
	    	    				
	    	    				rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount4, wi.getItemCount() + "");
		    	    			rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount4, View.VISIBLE);
		    	    			break;
	    	    			case 5:
	    	    				if (wi.getStatus().equalsIgnoreCase("ZZZZ")){
		    	    				rv.setImageViewResource(com.fentavik.xboxlivefriends.lite.R.id.popularPic5, com.fentavik.xboxlivefriends.lite.R.drawable.sleeping);
	    	    				}else{
	    	    					rv.setImageViewUri(com.fentavik.xboxlivefriends.lite.R.id.popularPic5, BitmapLoader.getImageUri(this.context, panePicKey));		    	    				
	    	    				}
	    	    				
	    	    				rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount5, wi.getItemCount() + "");
		    	    			rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.presenceTitleCount5, View.VISIBLE);
		    	    			break;
	    	    			}    
						}
					}catch (Exception e)
					{
						e.printStackTrace();
					}
					// Advances even when the slot threw, so a failing title leaves its slot as set
					// so far and the next title takes the next slot.
					i += 1;
					// the popular row shows at most five titles
					if (i > 5){
						break;
					}
	    		}
	    		
	        }else{
				
				// Style 1 picks the compact row with picture size 25. Any other value, including
				// the default 0, picks the standard row with size 48.
				int systemThemeStyle = PreferenceStore.getInt(this.context, this.context.getResources().getString(com.fentavik.xboxlivefriends.lite.R.string.pref_widget_style), 0);
				if (systemThemeStyle == 1){
		        	rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.widget_row_style1);
	
		        	this.picSize = 25;
				}else{
		        	rv = new RemoteViews(this.context.getPackageName(), com.fentavik.xboxlivefriends.lite.R.layout.widget_row);
					this.picSize = 48;
				}
					
		    	// Recomputes the row total from the same fields getCount set. A position at or
		    	// past this total returns the freshly inflated row with no data filled in.
		    	int size = this.friends.size();
		    	// add 1 for error row
		    	if (this.hasError){
		    		size += 1;
		    	}
		    	// add 1 for popular row
		    	if (this.showPopular){
		    		size += 1;
		    	}
		    	
		        if (index >= size ){
		        	
		        }else{
		        	
		        	
		        	// Status text is grey while the error row is showing and white otherwise.
		        	if (this.hasError){
		        		rv.setTextColor(com.fentavik.xboxlivefriends.lite.R.id.status, Color.GRAY);
		        	}else{
			    		rv.setTextColor(com.fentavik.xboxlivefriends.lite.R.id.status, Color.WHITE);
		        	}
		    		
	
		        	// Subtracts the header rows to find the name: with both the error and popular
		        	// rows shown, position 2 reads friends.get(0).
		        	Friend friend = repository.getGamertagByName((String)friends.get(index-(this.hasError?1:0)-(this.showPopular?1:0)));
		    		rv.setTextViewText(android.R.id.text1, friend.getGamertag());
		    		
		    		// The real name appears in parentheses only when it is non-empty, the
		    		// preference allows it, and it differs from the gamertag ignoring case.
		    		// Otherwise the field is blanked.
		    		if (!TextUtils.isEmpty(friend.getRealName()) && this.showRealNames && !friend.getRealName().equalsIgnoreCase(friend.getGamertag()) ){
			    		rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.realName, "(" + friend.getRealName() + ")");
		    		}else{
		    			rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.realName, "");
		    		}
		    		
		    		// The star shows only for a favourite flag of "Y" in any case; a null flag
		    		// hides it like any other value.
		    		if (friend.getFavouriteFlag()!=null && friend.getFavouriteFlag().equalsIgnoreCase("Y")){
		    			
			    		rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.starrow, View.VISIBLE);
		    		}else{
		    			rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.starrow, View.GONE);
		    		}
					
		    		rv.setTextViewText(android.R.id.text2, friend.getGamerscore());
		    		if (friend.getOnline()!=null && friend.getOnline().equalsIgnoreCase("Y")){
			    		rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.online, View.VISIBLE);
		    		}else{
		    			rv.setViewVisibility(com.fentavik.xboxlivefriends.lite.R.id.online, View.GONE);

		    		}
		    		try{
		    			System.err.println(friend.getGamertag());
		    			
		    			// The gamerpic URL and the size chosen above are handed to the loader
		    			// thread through the shared fields.
		    			picKey = friend.getGamerpicUrl();
		    			Thread loader = new Thread(new Runnable(){
							@Override
							public void run()
							{								
								BitmapLoader.cacheScaledImage(context, picKey, picSize, picSize);
						    }	
		    			});
		    			
		    			loader.start();
		    			loader.join();	
		    			
		    		}catch (Exception e){
		    			e.printStackTrace();
		    		}
		    		
		    		// Rebuilds the key under which the scaled picture was cached; with the compact
		    		// style the suffix is "2525".
		    		String panePicKey = friend.getGamerpicUrl() + this.picSize + this.picSize; 

		    		rv.setImageViewUri(com.fentavik.xboxlivefriends.lite.R.id.gamerPic, BitmapLoader.getImageUri(this.context, panePicKey));
		    		
		    		// The time is shown only for a positive timestamp, formatted with the device's
		    		// 12- or 24-hour setting. Otherwise the layout's own text stays.
		    		if (friend.getStatusTimestamp() > 0){
		    			Calendar c = Calendar.getInstance();
		    			c.setTimeInMillis(friend.getStatusTimestamp());
		    			rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.lastUpdateTime, DateFormat.getTimeFormat(this.context).format(c.getTime()));
		    		}
		    		// This text is overwritten immediately below; the secondary info is appended
		    		// after " - " only when it is non-empty.
		    		rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.status, friend.getStatus());
		    		if (TextUtils.isEmpty(friend.getSecondaryInfo())){
		    			rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.status, friend.getStatus());
		    		}else{
		    			rv.setTextViewText(com.fentavik.xboxlivefriends.lite.R.id.status, friend.getStatus() + " - " + friend.getSecondaryInfo());
		    		}
		    		
	
		    		
		    		// Fill-in intent that is merged with the provider's pending intent template
		    		// when the row is clicked. It carries the gamertag and a flag marking that the
		    		// click came from the widget.
		    		Intent i = new Intent();
		    		i.setPackage(this.context.getPackageName());
		    		Bundle extras = new Bundle();
		    		extras.putString(FriendsWidgetProvider.xboxLiveNameExtra, friend.getGamertag());
		    		extras.putBoolean(FriendsWidgetProvider.fromWidgetExtra, true);
					i.putExtras(extras);
		    		rv.setOnClickFillInIntent(com.fentavik.xboxlivefriends.lite.R.id
		    				.theWidgetRow, i);
		    	}
	        }
        } catch (Exception e) {
          	e.printStackTrace();
        }       

        return(rv);
		
	}

	// RemoteViewsFactory: the rows are built by getCount and getView; view types and stable ids
	// match what FriendsWidgetProvider sets on its collection items.
	public RemoteViews getViewAt(int position) { return getView(position); }
	public void onCreate() {}
	/**
	 * Nothing is reloaded here; getCount reloads the names each time the host asks for the count.
	 */
	public void onDataSetChanged() {}
	public void onDestroy() {}
	/**
	 * Returning null lets the host use its default loading view.
	 */
	public RemoteViews getLoadingView() { return null; }
	/**
	 * The service needs at least as many view types as the distinct layouts getView returns, which
	 * is four here.
	 */
	public int getViewTypeCount() { return 5; }
	/**
	 * The position doubles as the stable id.
	 */
	public long getItemId(int position) { return position; }
	public boolean hasStableIds() { return true; }
}
