// Stand-in for Dropbox's sign-in activity (not served, not rebuilt): when started it grants a new
// access token pair, as if the person had signed in and allowed the app, has the stand-in server
// hold it, leaves it in result for the caller to take, and finishes.
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;

import com.dropbox.client2.session.AccessTokenPair;

import java.util.UUID;

import standin.StandInServer;

public class AuthActivity extends Activity {
    /** The account that the stand-in signs in. */
    public static final String ACCOUNT_NAME = "Dropbox user";

    /** The pair granted by the last sign-in; null until one is granted. */
    public static volatile AccessTokenPair result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        AccessTokenPair tokens = new AccessTokenPair(UUID.randomUUID().toString(), UUID.randomUUID().toString());
        StandInServer.grant(tokens.key + "&" + tokens.secret, ACCOUNT_NAME);
        result = tokens;
        finish();
    }
}
