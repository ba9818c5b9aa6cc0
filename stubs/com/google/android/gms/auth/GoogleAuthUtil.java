// Stand-in for Google Play services (a sign-in service, not rebuilt): only what this add-on and
// GoogleAccountCredential call. It grants a token to a Google account that is on the device and
// has the stand-in server hold it; a cleared token is dropped and never handed out again.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import standin.StandInServer;

public final class GoogleAuthUtil {
    private static final Map<String, String> sTokens = new ConcurrentHashMap<String, String>();

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, GoogleAuthException {
        for (Account account : AccountManager.get(context).getAccountsByType("com.google")) {
            if (account.name.equals(accountName)) {
                String key = accountName + " " + scope;
                String token = sTokens.get(key);
                if (token == null) {
                    token = UUID.randomUUID().toString();
                    sTokens.put(key, token);
                    StandInServer.grant(token, accountName);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void clearToken(Context context, String token) {
        sTokens.values().remove(token);
        StandInServer.revoke(token);
    }

    public static void invalidateToken(Context context, String token) {
        clearToken(context, token);
    }
}
