// Stand-in for Google Play services (a sign-in service, not rebuilt): only what this add-on calls.
package com.google.android.gms.common;

public class ConnectionResult {
    public static final int SUCCESS = 0;
}
