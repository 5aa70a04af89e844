package com.fentavik.xboxlivefriends.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.FriendsViewFactory;

/**
 * Supplies a FriendsViewFactory for each collection widget request, built on the application
 * context.
 */
public class UpdateFriendsWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new FriendsViewFactory(getApplicationContext(), intent);
	}
}
