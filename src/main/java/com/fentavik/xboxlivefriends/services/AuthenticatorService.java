/*
 * Bound service that returns, on each bind, the IBinder of a new AuthenticatorBinder created on
 * this service.
 */
package com.fentavik.xboxlivefriends.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import auth.AuthenticatorBinder;

public class AuthenticatorService extends Service {
	@Override
	public IBinder onBind(Intent intent) {		
		AuthenticatorBinder authenticator = new AuthenticatorBinder(this); 
	return authenticator.getIBinder();
	}
}
