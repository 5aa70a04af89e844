package com.fentavik.xboxlivefriends.services;

import android.content.Intent;
import android.widget.RemoteViewsService;

import app.widget.GameViewFactory;

/**
 * Supplies a GameViewFactory for each collection widget request, built on the application
 * context.
 */
public class UpdateGameWidgetService extends RemoteViewsService {
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new GameViewFactory(getApplicationContext(), intent);
	}
}
