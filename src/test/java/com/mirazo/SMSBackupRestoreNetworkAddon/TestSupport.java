package com.mirazo.SMSBackupRestoreNetworkAddon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The outside parts for the tests and the start example: the SMTP servers (GreenMail), the
 * stand-in HTTPS server, Wi-Fi, a Google account on the device, and the main app's calls.
 */
public class TestSupport {
    static final Uri PROVIDER = Uri.parse("content://com.mirazo.SMSBackupRestoreNetworkAddon.NetworkContentProvider");

    static GreenMail sGreenMail;
    static File sData;

    /** Once per run: GreenMail on 465 (SSL) and 587 (plain; it offers no STARTTLS), and the stand-in server. */
    static synchronized void startServers() throws Exception {
        if (sData != null) {
            return;
        }
        sData = new File(System.getProperty("standin.data"));
        if (sData.exists()) {
            Files.walk(sData.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        }
        new StandInServer(sData).start(new File(System.getProperty("javax.net.ssl.trustStore")), "changeit");
        sGreenMail = new GreenMail(new ServerSetup[] { new ServerSetup(465, "127.0.0.1", "smtps"),
                new ServerSetup(587, "127.0.0.1", "smtp") });
        sGreenMail.start();
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The main app's send call. */
    static int update(String sendType, String fileName, String extraFileName) {
        ContentValues values = new ContentValues();
        values.put("SendType", sendType);
        values.put("DebugEnabled", true);
        values.put("FileName", fileName);
        values.put("ExtraFileName", extraFileName);
        return context().getContentResolver().update(PROVIDER, values, null, null);
    }

    static Cursor query(String selection) {
        return context().getContentResolver().query(PROVIDER, null, selection, null, null);
    }

    static void setWifi(boolean connected, boolean broadcast) {
        ConnectivityManager manager = (ConnectivityManager) context().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true,
                connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        if (broadcast) {
            context().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * The main app's send call on another thread while this one plays Wi-Fi: it connects while the
     * provider waits for it and, when lost is set, goes again once the provider goes on. Gives the
     * result, or what the call threw.
     */
    static Object updateWhileWifiChanges(String sendType, String fileName, boolean lost) throws Exception {
        setWifi(false, false);
        FutureTask<Integer> send = new FutureTask<Integer>(() -> update(sendType, fileName, null));
        new Thread(send).start();
        waitForNewestLog("Waiting for Network");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, context().getPackageManager()
                .getComponentEnabledSetting(new ComponentName(context(), NetworkStateReceiver.class)));
        setWifi(true, true);
        if (lost) {
            waitForNewestLog("Network is connected");
            setWifi(false, true);
        }
        try {
            return send.get();
        }
        catch (ExecutionException ex) {
            return ex.getCause();
        }
    }

    static void waitForNewestLog(String text) throws InterruptedException {
        waitFor(() -> {
            try {
                return LogHelper.getLocalLog(200).split("\n")[1].contains(text);
            }
            catch (RuntimeException notYet) {
                // the provider is not created yet, or the log is being written
                return false;
            }
        });
    }

    static void addGoogleAccount(String name) {
        shadowOf(AccountManager.get(context())).addAccount(new Account(name, "com.google"));
    }

    /** Runs the main looper until the condition holds, for work done by AsyncTasks. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!condition.getAsBoolean()) {
            fail("timed out");
        }
    }

    static File backupFile(String name, String content) throws Exception {
        File file = new File(Files.createTempDirectory("backup").toFile(), name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }
}
