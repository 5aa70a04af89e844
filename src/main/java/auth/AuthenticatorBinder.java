/*
 * Extends the platform's AbstractAccountAuthenticator, which routes AccountManager requests to
 * these overrides. None of the overrides reads its arguments or calls the response object, so each
 * result is only the returned value or the thrown exception.
 */
package auth;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.content.Context;
import android.os.Bundle;

/**
 * The account authenticator AuthenticatorService binds. It keeps no accounts: every request is
 * answered with null, and editing properties is not supported.
 */
public class AuthenticatorBinder extends AbstractAccountAuthenticator {

	/**
	 * The context goes only to the superclass, and the binder keeps no state of its own.
	 */
	public AuthenticatorBinder(Context context) {
		super(context);
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		// Throws instead of returning null, so a request to edit properties ends in an exception
		// rather than an empty answer.
		throw new UnsupportedOperationException();
	}

	@Override
	public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType, String[] requiredFeatures, Bundle options) {
		// Returns no Bundle whatever account type, features or options are passed.
		return null;
	}

	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return null;
	}

	/**
	 * No token is produced for any account or token type.
	 */
	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// No label exists for any token type.
		return null;
	}

	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType, Bundle options) {
		return null;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		return null;
	}
}
