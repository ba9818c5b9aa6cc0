// Stand-in for Google Play services (a sign-in service, not rebuilt): only what this add-on and
// GoogleAccountCredential call.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    /** The screen that lets the person recover, such as a consent screen. */
    public Intent getIntent() {
        return mIntent;
    }
}
