/*
 * Keeps a process-wide flag telling whether the WiFi network is connected. The flag is refreshed
 * on every broadcast this receiver gets and each time setReceiverEnabledState switches the
 * receiver on or off. isWiFiConnected returns the last value computed.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkStateReceiver extends BroadcastReceiver {
    /**
     * Holds the last computed value; while the receiver is disabled, broadcasts no longer update
     * it.
     */
    private static boolean sWiFiConnected;

    public static boolean isWiFiConnected() {
        return sWiFiConnected;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        LogHelper.logDebug("onReceive " + intent.getAction());

        LogHelper.logDebug("Network connection changed. Connected = " + isNetworkConnected(context));
        // Refreshed on every broadcast, whatever its action.
        sWiFiConnected = isWiFiConnected(context);
        LogHelper.logDebug("WiFi state changed. Is WiFi connected? " + sWiFiConnected);
    }

    public static void setReceiverEnabledState(Context context, boolean enabled) {
        ComponentName receiver = new ComponentName(context, NetworkStateReceiver.class);
        PackageManager pm = context.getPackageManager();
        // DONT_KILL_APP changes the component state without stopping the running process.
        pm.setComponentEnabledSetting(receiver, enabled ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED
                : PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        LogHelper.logDebug("Network monitoring started: " + enabled);
        // Recomputed on both enable and disable, so the flag is current when monitoring begins.
        sWiFiConnected = NetworkStateReceiver.isWiFiConnected(context);
    }

    @SuppressWarnings("deprecation")
    private static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    private static boolean isWiFiConnected(Context context) {
        // Starts true and is cleared when there is no connectivity service, or when the WiFi
        // network is missing or not connected.
        boolean connected = true;

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm != null) {
            NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifi == null || !wifi.isConnected()) {
                connected = false;
            }
        }
        else {
            connected = false;
        }

        return connected;
    }
}
