// Stand-in for the sign-in SDK class of the same name: only the parse that SignInStore calls.
package com.google.android.gms.auth.api.signin;

import org.json.JSONException;
import org.json.JSONObject;

public class GoogleSignInAccount {
    private final JSONObject json;

    private GoogleSignInAccount(JSONObject json) {
        this.json = json;
    }

    /** Builds the account from its stored JSON; throws JSONException when that is not a JSON object. */
    public static GoogleSignInAccount Z(String json) throws JSONException {
        return new GoogleSignInAccount(new JSONObject(json));
    }
}
