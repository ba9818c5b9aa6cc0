/*
 * Each getter and setter opens the app's default SharedPreferences for the given context on every
 * call, so all callers share one store. Setters use apply, so the new value can be read back at
 * once while the write to disk finishes in the background.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Settings in the default SharedPreferences, which NetworkContentProvider's Settings query reads.
 * A string never stored reads as "", a boolean as false and an int as 0.
 */
public class PreferenceHelper {
    public static String getStringPreference(Context context, String key) {
        return getPreferences(context).getString(key, "");
    }

    public static void setStringPreference(Context context, String key, String value) {
        getPreferences(context).edit().putString(key, value).apply();
    }

    /**
     * The boolean is boxed; because a default is supplied it is never null.
     */
    public static Boolean getBooleanPreference(Context context, String key) {
        return getPreferences(context).getBoolean(key, false);
    }

    public static void setBooleanPreference(Context context, String key, boolean value) {
        getPreferences(context).edit().putBoolean(key, value).apply();
    }

    public static int getIntPreference(Context context, String key) {
        // Reading a key that was stored with another type throws ClassCastException from
        // SharedPreferences.
        return getPreferences(context).getInt(key, 0);
    }

    public static void setIntPreference(Context context, String key, int value) {
        getPreferences(context).edit().putInt(key, value).apply();
    }

    private static SharedPreferences getPreferences(Context context) {
        // Every context of the app maps to the same default file, so a screen and a helper see
        // each other's writes.
        return PreferenceManager.getDefaultSharedPreferences(context);
    }
}
