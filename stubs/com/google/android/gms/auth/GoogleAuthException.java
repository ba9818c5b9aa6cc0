// Stand-in for Google Play services (a sign-in service, not rebuilt): only what this add-on and
// GoogleAccountCredential call.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
