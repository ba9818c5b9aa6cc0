/*
 * Robolectric tests of the provider's query and update selections, outside any one service. They
 * cover the settings transfer, the log, the network-state receiver during a Wi-Fi-only Google
 * Drive send, and the theme and logging extras each setup screen reads. Cursors are read with
 * rows, which maps column 0 to column 1. wifiOnlyDriveBackup gives a Drive backup that waits on
 * Wi-Fi.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import static com.mirazo.SMSBackupRestoreNetworkAddon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;

import com.dropbox.client2.android.AuthActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.FutureTask;

@RunWith(RobolectricTestRunner.class)
public class ProviderTest {
    private final Context mContext = context();

    @BeforeClass
    public static void servers() throws Exception {
        startServers();
    }

    @Test
    public void settingsAreSentAndMarkedTransferredAndDropboxLogInIsTurnedOff() {
        // Before Settings is queried, the transfer status is "false".
        assertEquals("false", rows(query("SettingsTransferStatus")).get("settings_transferred"));
        PreferenceHelper.setStringPreference(mContext, "email_server", "smtp.live.com");
        PreferenceHelper.setIntPreference(mContext, "dropbox_delete_old_files", 7);

        // Querying Settings returns every preference as a string pair, so 7 comes back as "7". It
        // also marks the settings transferred and disables Dropbox's AuthActivity.
        Map<String, String> settings = rows(query("Settings"));

        assertEquals("smtp.live.com", settings.get("email_server"));
        assertEquals("7", settings.get("dropbox_delete_old_files"));
        Map<String, String> status = rows(query("SettingsTransferStatus"));
        assertEquals(1, status.size());
        assertEquals("true", status.get("settings_transferred"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mContext.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mContext, AuthActivity.class)));
    }

    @Test
    public void anyOtherSelectionGivesTheLog() {
        // An unknown selection returns -1. The Log query then gives one row in one column,
        // "Error", holding the log text.
        assertEquals(-1, update("Fax", "sms.xml", null));

        Cursor log = query("Log");
        assertEquals(1, log.getCount());
        assertEquals("Error", log.getColumnName(0));
        log.moveToFirst();
        assertTrue(log.getString(0).contains("Network monitoring started: false"));
        log.close();
    }

    @Test
    public void networkStateReceiverFollowsWifiWhileTheProviderSends() throws Exception {
        File backup = wifiOnlyDriveBackup();

        // The upload waits for Wi-Fi with NetworkStateReceiver enabled. The receiver must be
        // disabled again once the upload succeeds.
        assertEquals(0, updateWhileWifiChanges("GoogleDrive", backup.getPath(), false));

        assertTrue(PreferenceHelper.getStringPreference(mContext, "drive_history").contains(backup.getName() + " uploaded"));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, mContext.getPackageManager()
                .getComponentEnabledSetting(new ComponentName(mContext, NetworkStateReceiver.class)));
    }

    @Test
    public void theProviderGoesOnWaitingWhenTheWifiNetworkIsGoneWhileItWaits() throws Exception {
        File backup = wifiOnlyDriveBackup();
        // Wi-Fi off, so the send blocks. It runs on its own thread while this one changes the
        // network.
        setWifi(false, false);
        FutureTask<Integer> send = new FutureTask<Integer>(() -> update("GoogleDrive", backup.getPath(), null));
        new Thread(send).start();

        // The log counts each wait. After the first wait, Wi-Fi info is removed entirely. A second
        // wait must still follow, and turning Wi-Fi on lets the send return 0.
        waitForNewestLog("available... 1");
        shadowOf((ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE))
                .setNetworkInfo(ConnectivityManager.TYPE_WIFI, null);
        waitForNewestLog("available... 2");
        setWifi(true, true);

        assertEquals(0, (int) send.get());
    }

    @Test
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public void screensOpenLightOrDarkAndTurnLoggingOnOrOff() {
        for (Class screen : new Class[] { EmailSetupActivity.class, DropboxSetupActivity.class, DriveSetupActivity.class }) {
            for (boolean dark : new boolean[] { true, false }) {
                // Both extras take the same value. True must give the dark theme and turn logging
                // on; false must give the light theme and turn it off.
                Intent start = new Intent().putExtra("Theme", dark).putExtra("DebugEnabled", dark);
                Activity activity = (Activity) Robolectric.buildActivity(screen, start).setup().get();

                assertEquals(dark ? R.style.BackupRestoreAppThemeDark : R.style.BackupRestoreAppThemeLight,
                        (int) shadowOf(activity).callGetThemeResId());
                assertEquals(dark, PreferenceHelper.getBooleanPreference(mContext, "Enable Logging"));
            }
        }
    }

    /** Logged in to Google Drive with Wi-Fi only on; gives a backup to send. */
    private File wifiOnlyDriveBackup() throws Exception {
        addGoogleAccount("me@gmail.com");
        PreferenceHelper.setStringPreference(mContext, "drive_account", "me@gmail.com");
        PreferenceHelper.setBooleanPreference(mContext, "drive_authenticated", true);
        PreferenceHelper.setBooleanPreference(mContext, "drive_wifi_only", true);
        // A random name gives each call its own backup file.
        File backup = backupFile("sms-" + UUID.randomUUID() + ".xml", "<smses/>");
        return backup;
    }

    /**
     * Reads column 0 as key and column 1 as value, then closes the cursor. A later row with the
     * same key overwrites the earlier one.
     */
    private static Map<String, String> rows(Cursor cursor) {
        Map<String, String> rows = new HashMap<String, String>();
        while (cursor.moveToNext()) {
            rows.put(cursor.getString(0), cursor.getString(1));
        }
        cursor.close();
        return rows;
    }
}
