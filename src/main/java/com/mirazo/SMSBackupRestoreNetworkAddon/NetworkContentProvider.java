/*
 * Exposes a content provider through which a caller reads this app's settings and asks it to send
 * a backup file. query answers according to its selection string with one of three things: the
 * settings-transferred flag, a dump of all default shared preferences, or the recent local log.
 * update picks email, Dropbox or Google Drive from the send type, checks the network with
 * isNetworkOperationAllowed and sends the file and any extra file. For the cloud targets it also
 * records a timestamped history line in preferences, and it either returns a Definitions result
 * code or throws IllegalStateException carrying a user-facing message. NetworkStateReceiver is
 * switched on for the length of each update and off again afterwards.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.json.GoogleJsonError;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.mirazo.SMSBackupRestoreNetworkAddon.exceptions.UploadAbortedException;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

import javax.mail.AuthenticationFailedException;
import javax.mail.internet.AddressException;

public class NetworkContentProvider extends ContentProvider {
    /**
     * Column names shared by both name/value cursors that query builds.
     */
    private static final String VALUE_COLUMN_NAME = "Value";
    private static final String NAME_COLUMN_NAME = "Name";

    /**
     * Shared formatter for history timestamps. It is only used inside the synchronized addHistory,
     * which keeps calls to this formatter one at a time.
     */
    private static final DateFormat mDateFormat = SimpleDateFormat.getDateTimeInstance(DateFormat.MEDIUM,
            DateFormat.MEDIUM);

    /**
     * Deleting is not offered, so this always reports zero rows removed.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // Not supported
        return 0;
    }

    @Override
    public String getType(@NonNull Uri uri) {
        // The same type is returned for every uri.
        return "tmp/com.mirazo.SMSBackupRestoreNetworkAddon.NetworkContentProvider";
    }

    /**
     * Inserting is not offered, so this returns null for every call.
     */
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues values) {
        // Not supported
        return null;
    }

    @Override
    public boolean onCreate() {
        // Logging is set up here so that later query and update calls can log.
        LogHelper.initialize(getContext());
        return true;
    }

    /**
     * The reply depends only on selection, compared ignoring case; uri, projection, selectionArgs
     * and sortOrder are not used. A null or unknown selection falls through to the Error cursor,
     * because equalsIgnoreCase(null) is false.
     */
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        MatrixCursor cursor;
        if (Definitions.SETTINGS_TRANSFER_STATUS_SELECTION_NAME.equalsIgnoreCase(selection)) {
            LogHelper.logDebug("Query method called, sending settings transfer status");
            Context context = getContext();

            cursor = new MatrixCursor(new String[] { NAME_COLUMN_NAME, VALUE_COLUMN_NAME });
            String key = PreferenceKeys.SETTINGS_TRANSFERRED;
            // One row whose value is the flag's text, "true" or "false".
            cursor.addRow(new String[] { key, PreferenceHelper.getBooleanPreference(context, key).toString() });
        }
        else if (Definitions.SETTINGS_SELECTION_NAME.equalsIgnoreCase(selection)) {
            LogHelper.logDebug("Query method called, sending settings");
            Context context = getContext();

            // Disabling is tried before the settings are handed out. A failure is only logged and
            // does not stop the dump.
            disableDropboxAuthActivity(context);

            // The transferred flag is set before the preferences are read, so a later status query
            // reports true.
            PreferenceHelper.setBooleanPreference(context, PreferenceKeys.SETTINGS_TRANSFERRED, true);
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
            Map<String, ?> items = preferences.getAll();
            cursor = new MatrixCursor(new String[] { NAME_COLUMN_NAME, VALUE_COLUMN_NAME });
            LogHelper.logDebug("Settings being sent:");
            // Every stored preference is sent as text via toString, so the receiver loses the
            // original type. Entries with null values are skipped.
            for (String key : items.keySet()) {
                Object value = items.get(key);
                if (value != null) {
                    // Only the key is logged, not its value.
                    LogHelper.logDebug(key);
                    cursor.addRow(new String[] { key, value.toString() });
                }
            }
        }
        else {
            // Any other selection gets a one-column cursor named Error, whose single row is the
            // text returned by LogHelper.getLocalLog(3000).
            cursor = new MatrixCursor(new String[] { "Error" });
            cursor.addRow(new Object[] { LogHelper.getLocalLog(3000) });
        }

        return cursor;
    }

    /**
     * Returns the result of the chosen sender. The send type must be present in values, because
     * its toString is called directly; a missing key throws before any sending, while the finally
     * block still runs. Send types other than the three cloud names give RESULT_FAILURE.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // SendType: 0 => Email, 1 => Dropbox, 2 => Drive
        int sendType = -1;
        Context context = getContext();
        // Logging is switched on or off per call from the DebugEnabledKey flag sent by the caller.
        LogHelper.setLoggingEnabled(context, values.getAsBoolean(Definitions.DebugEnabledKey));

        try {
            // The state receiver is enabled only while a send runs; enabling it also refreshes its
            // stored WiFi flag.
            NetworkStateReceiver.setReceiverEnabledState(context, true);

            // Maps the send type string to 0, 1 or 2 as noted above; an unmatched string leaves
            // -1.
            switch (values.get(Definitions.SendTypeKey).toString()) {
            case Definitions.CLOUD_EMAIL:
                sendType = 0;
                break;
            case Definitions.CLOUD_DROPBOX:
                sendType = 1;
                break;
            case Definitions.CLOUD_GOOGLE_DRIVE:
                sendType = 2;
                break;
            }

            switch (sendType) {
            case 0:
                return sendEmail(context, values);
            case 1:
                return uploadToDropbox(context, values);
            case 2:
                return uploadToDrive(context, values);
            default:
                return Definitions.RESULT_FAILURE;
            }
        }
        finally {
            // Runs on every exit from the try block, including exceptions thrown by the senders,
            // so the receiver is switched off after each update call.
            NetworkStateReceiver.setReceiverEnabledState(context, false);
        }
    }

    private void addDriveHistory(Context context, String message) {
        addHistory(context, message, PreferenceKeys.DriveHistory);
    }

    private void addDropboxHistory(Context context, String message) {
        addHistory(context, message, PreferenceKeys.DropboxHistory);
    }

    /**
     * Prepends a line made of a timestamp, a colon, the message and a newline to the stored
     * history text, so the newest entries come first, then cuts the text to 5000 characters. It is
     * static synchronized because it reads, changes and writes back one preference, and two
     * interleaved calls could otherwise drop an entry.
     */
    private static synchronized void addHistory(Context context, String message, String historyContainer) {
        StringBuilder currentHistory = new StringBuilder(PreferenceHelper.getStringPreference(context, historyContainer));
        currentHistory.insert(0, mDateFormat.format(new Date()) + ": " + message + "\n");
        // Example: 4990 stored characters plus a 30-character line gives 5020, trimmed to 5000.
        // The last 20 characters of the oldest entries are lost, possibly mid-line.
        if (currentHistory.length() > 5000) {
            currentHistory.setLength(5000);
        }

        PreferenceHelper.setStringPreference(context, historyContainer, currentHistory.toString());
    }

    private void disableDropboxAuthActivity(Context context) {
        LogHelper.logDebug("Disabling Dropbox AuthActivity...");
        try {
            PackageManager pm = context.getPackageManager();
            // DONT_KILL_APP changes the component state without stopping the running process. Any
            // exception is caught, so query still returns the settings.
            pm.setComponentEnabledSetting(new ComponentName(context, AuthActivity.class),
                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
        }
        catch (Exception ex) {
            LogHelper.logError("Could not disable AuthActivity", ex);
        }
    }

    /**
     * Decides whether a send may start, and may block the calling thread for about eleven seconds.
     * With wifiOnly, WiFi must be enabled and the WiFi network is checked. Otherwise the active
     * network is used, falling back to WiFi when none is active and WiFi is enabled. The chosen
     * network must be available; if it is not yet connected, the method polls once a second up to
     * ten times.
     */
    private boolean isNetworkOperationAllowed(Context context, Boolean wifiOnly) {
        NetworkInfo networkInfo;
        // Only set in the already-connected branch; success after polling returns directly.
        boolean allowed = false;

        if (wifiOnly) {
            LogHelper.logDebug("Set to use Wifi Only, starting network check...");
        }
        else {
            LogHelper.logDebug("Starting network check...");
        }

        ConnectivityManager conMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (wifiOnly) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            // WiFi switched off ends the check at once, with no waiting.
            if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                LogHelper.logDebug("Wifi is not enabled, aborting...");
                return false;
            }

            networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        }
        else {
            networkInfo = conMgr.getActiveNetworkInfo();
            // No active network is not yet a failure, since the WiFi network may still be coming
            // up.
            if (networkInfo == null) {
                WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
                if (wifiManager == null || !wifiManager.isWifiEnabled()) {
                    LogHelper.logDebug("Wifi is not enabled and no other network available, aborting...");
                    return false;
                }

                networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            }
        }

        // An unavailable network fails at once; only an available but not yet connected one is
        // waited for.
        if (networkInfo == null || !networkInfo.isAvailable()) {
            LogHelper.logDebug("Network is not available, aborting...");
            return false;
        }

        if (!networkInfo.isConnected()) {
            // Example: if the network connects on the third poll, about three seconds pass, then
            // one more second before true is returned.
            for (int i = 1; i <= 10; i++) {
                LogHelper.logDebug("Waiting for Network to become available... " + i);
                try {
                    Thread.sleep(1000);
                }
                catch (InterruptedException ex) {
                    // An interrupted sleep is only logged, and polling carries on.
                    LogHelper.logError("Could not sleep", ex);
                }

                // Network info is fetched again on each poll so that the new connection state is
                // seen.
                if (wifiOnly) {
                    networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                }
                else {
                    networkInfo = conMgr.getActiveNetworkInfo();
                    if (networkInfo == null) {
                        // Here the WiFi fallback is taken without checking that WiFi is enabled.
                        networkInfo = conMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    }
                }

                if (networkInfo != null && networkInfo.isConnected()) {
                    LogHelper.logDebug("Network is connected, continuing with network operation...");

                    try {
                        // Waits one extra second after connecting before the caller starts its
                        // network work.
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException ex) {
                        LogHelper.logError("Could not sleep", ex);
                    }

                    return true;
                }
            }

            // All ten polls failed, so allowed stays false.
            LogHelper.logDebug("Could not connect to Network, aborting...");
        }
        else {
            LogHelper.logDebug("Network is connected, continuing with network operation...");
            allowed = true;
        }

        return allowed;
    }

    /**
     * Sends the backup by email, through the Gmail path when a Gmail account is stored and
     * otherwise over SMTP with MailSender. Address errors and a failed send return RESULT_FAILURE.
     * Authentication failures, Gmail re-authentication, out-of-memory and any other error are
     * rethrown as IllegalStateException, which leaves update through its finally block. Unlike the
     * cloud senders, this method writes no history.
     */
    private int sendEmail(Context context, ContentValues values) {
        int result;
        try {
            boolean wifiOnly = PreferenceHelper.getBooleanPreference(context, PreferenceKeys.EmailWifiOnly);
            if (!isNetworkOperationAllowed(context, wifiOnly)) {
                // With WiFi-only set, having no suitable network means the upload is skipped
                // rather than failed.
                return wifiOnly ? Definitions.RESULT_UPLOAD_SKIPPED : Definitions.RESULT_NETWORK_ERROR;
            }

            MailSettings settings = new MailSettings();
            settings.Subject = PreferenceHelper.getStringPreference(context, PreferenceKeys.EmailSubject);
            settings.Body = PreferenceHelper.getStringPreference(context, PreferenceKeys.EmailBody);
            settings.RecipientEmail = PreferenceHelper.getStringPreference(context, PreferenceKeys.EmailRecipient);
            settings.SenderEmail = PreferenceHelper.getStringPreference(context, PreferenceKeys.EmailSender);
            settings.Port = PreferenceHelper.getStringPreference(context, PreferenceKeys.EmailPort);
            settings.Server = PreferenceHelper.getStringPreference(context, PreferenceKeys.EmailServer);
            settings.SecurityType = PreferenceHelper.getIntPreference(context, PreferenceKeys.EmailSecurityType);
            settings.UseAuthentication = PreferenceHelper.getBooleanPreference(context, PreferenceKeys.EmailUseAuthentication);
            // The user name and password are read only when authentication is on; otherwise they
            // stay null.
            if (settings.UseAuthentication) {
                settings.UserName = PreferenceHelper.getStringPreference(context, PreferenceKeys.EmailUserName);
                // The stored password is encrypted and is decrypted just before use.
                settings.Password = CryptoHelper.decryptData(PreferenceHelper.getStringPreference(context,
                        PreferenceKeys.EmailPassword));
            }

            // The list always has two entries: the main file and the extra file. The extra file
            // may be null or empty when the caller sent none, and both entries are passed
            // unchanged to the sender.
            ArrayList<String> filesToSend = new ArrayList<>();
            filesToSend.add(values.getAsString(Definitions.FileNameKey));
            filesToSend.add(values.getAsString(Definitions.ExtraFileNameKey));

            // A non-empty stored Gmail account selects the Gmail path instead of SMTP.
            if (!TextUtils.isEmpty(PreferenceHelper.getStringPreference(context, PreferenceKeys.GmailAccount))) {
                GmailHelper gmailHelper = new GmailHelper();
                gmailHelper.initialize(context);

                if (!gmailHelper.isAccountValid(context)) {
                    LogHelper
                            .logError("The configured account is not valid, need re-authentication. Settings will be cleared.");
                    // An invalid account is logged out, and the call fails without throwing.
                    gmailHelper.logOut(context);
                    result = Definitions.RESULT_FAILURE;
                }
                else {
                    gmailHelper.sendMessage(settings, filesToSend);
                    result = Definitions.RESULT_SUCCESS;
                }
            }
            else {
                MailSender mailSender = new MailSender(settings);
                // Debug output is always turned on for SMTP sends.
                mailSender.setDebugging(true);

                // A false return from send becomes RESULT_FAILURE.
                result = mailSender.send(filesToSend) ? Definitions.RESULT_SUCCESS : Definitions.RESULT_FAILURE;
            }
        }
        catch (AddressException ex) {
            LogHelper.logError("Failed to send email", ex);
            result = Definitions.RESULT_FAILURE;
        }
        catch (AuthenticationFailedException ex) {
            LogHelper.logError("Failed to send email", ex);
            throw new IllegalStateException(context.getString(R.string.authentication_failed));
        }
        catch (UserRecoverableAuthIOException ex) {
            LogHelper.logError("Failed to send email", ex);
            throw new IllegalStateException(context.getString(R.string.gmail_authenticate_again));
        }
        catch (OutOfMemoryError ex) {
            LogHelper.logError("Failed to send email", ex);
            throw new IllegalStateException(context.getString(R.string.email_too_big));
        }
        catch (Exception ex) {
            LogHelper.logError("Failed to send email", ex);
            throw new IllegalStateException(ex);
        }

        return result;
    }

    /**
     * Uploads the backup to Google Drive. Without the stored authenticated flag it fails at once
     * and records nothing. Otherwise it checks the network, validates the account, resolves the
     * configured folder, uploads the main file and then any extra file, and optionally deletes old
     * files, adding history lines along the way. Plain IOExceptions become RESULT_NETWORK_ERROR,
     * while Google JSON errors, a lost WiFi connection and other exceptions are rethrown as
     * IllegalStateException.
     */
    private int uploadToDrive(Context context, ContentValues values) {
        int result;
        try {
            if (!PreferenceHelper.getBooleanPreference(context, PreferenceKeys.DriveAuthenticated)) {
                return Definitions.RESULT_FAILURE;
            }

            boolean wifiOnly = PreferenceHelper.getBooleanPreference(context, PreferenceKeys.DriveWifiOnly);
            if (!isNetworkOperationAllowed(context, wifiOnly)) {
                // Both network outcomes are written to the Drive history before returning, naming
                // the main file.
                if (wifiOnly) {
                    addDriveHistory(
                            context,
                            String.format(context.getString(R.string.history_file_not_uploaded_wifi),
                                    values.getAsString(Definitions.FileNameKey)));
                    return Definitions.RESULT_UPLOAD_SKIPPED;
                }
                else {
                    addDriveHistory(
                            context,
                            String.format(context.getString(R.string.history_file_not_uploaded_error),
                                    values.getAsString(Definitions.FileNameKey), context.getString(R.string.network_error)));
                    return Definitions.RESULT_NETWORK_ERROR;
                }
            }

            DriveHelper helper = new DriveHelper();
            if (!helper.isInitialized()) {
                helper.initialize(context);
            }

            // An account that is no longer valid is logged out, and history tells the user to sign
            // in again.
            if (!helper.isAccountValid(context)) {
                LogHelper
                        .logError("The configured account is not valid, need re-authentication. Settings will be cleared.");
                addDriveHistory(context, context.getString(R.string.drive_authenticate_again));
                helper.logOut(context);
                return Definitions.RESULT_FAILURE;
            }

            // The folder id is resolved from the stored folder preference and used for both
            // uploads and the cleanup.
            String folderId = helper.getFolderId(PreferenceHelper.getStringPreference(context, PreferenceKeys.DriveFolder));
            // Only the main file's returned name is written to history; the extra file's upload is
            // not recorded.
            String uploadedFile = helper.uploadFile(values.getAsString(Definitions.FileNameKey), folderId,
                    true, wifiOnly);
            addDriveHistory(context, String.format(context.getString(R.string.history_file_uploaded), uploadedFile));

            String extraFileName = values.getAsString(Definitions.ExtraFileNameKey);
            if (!TextUtils.isEmpty(extraFileName)) {
                // The extra file is uploaded with false as the third argument, where the main file
                // used true.
                helper.uploadFile(extraFileName, folderId, false, wifiOnly);
            }

            int deleteOldFileDays = PreferenceHelper.getIntPreference(context, PreferenceKeys.DriveDeleteOldFiles);
            // A day count of zero or less turns off old-file cleanup. Otherwise the number deleted
            // is recorded, even when it is zero.
            if (deleteOldFileDays > 0) {
                int deleteCount = helper.deleteOldFiles(folderId, deleteOldFileDays,
                        PreferenceHelper.getBooleanPreference(context, PreferenceKeys.DriveDeleteOldFilesPermanently));
                addDriveHistory(context, String.format(context.getString(R.string.old_files_deleted), deleteCount));
            }

            result = Definitions.RESULT_SUCCESS;
        }
        catch (UserRecoverableAuthIOException ex) {
            addDriveHistory(
                    context,
                    String.format(context.getString(R.string.history_file_not_uploaded_error),
                            values.getAsString(Definitions.FileNameKey), context.getString(R.string.authentication_failed)));
            LogHelper.logError("Could not upload File", ex);
            result = Definitions.RESULT_FAILURE;
        }
        catch (GoogleJsonResponseException ex) {
            LogHelper.logError("Could not upload File", ex);
            GoogleJsonError error = ex.getDetails();
            // The server's error details, when present, supply the message shown in history and in
            // the thrown exception; otherwise the exception's own message is used.
            if (error != null) {
                addDriveHistory(
                        context,
                        String.format(context.getString(R.string.history_file_not_uploaded_error),
                                values.getAsString(Definitions.FileNameKey), error.getMessage()));
                throw new IllegalStateException(error.getMessage());
            }
            else {
                addDriveHistory(
                        context,
                        String.format(context.getString(R.string.history_file_not_uploaded_error),
                                values.getAsString(Definitions.FileNameKey), ex.getMessage()));
                throw new IllegalStateException(ex);
            }
        }
        catch (UploadAbortedException ex) {
            // A lost WiFi connection during upload is recorded and rethrown with a user message.
            addDriveHistory(context,
                    String.format(context.getString(R.string.history_file_not_uploaded_error),
                            values.getAsString(Definitions.FileNameKey), context.getString(R.string.wifi_connectivity_lost)));
            throw new IllegalStateException(context.getString(R.string.wifi_connectivity_lost));
        }
        catch (IOException ex) {
            addDriveHistory(
                    context,
                    String.format(context.getString(R.string.history_file_not_uploaded_error),
                            values.getAsString(Definitions.FileNameKey), context.getString(R.string.network_error)));
            LogHelper.logError("Could not upload File", ex);
            result = Definitions.RESULT_NETWORK_ERROR;
        }
        catch (Exception ex) {
            LogHelper.logError("Could not upload File", ex);
            throw new IllegalStateException(ex);
        }

        return result;
    }

    /**
     * Uploads the backup to Dropbox through the shared DropboxHelper instance, following the same
     * steps as uploadToDrive. These are the authenticated-flag check, the network check with
     * history, the main upload, an extra-file upload, optional cleanup, and a history line per
     * outcome. File names arrive as uri strings and are parsed with Uri.parse.
     */
    private int uploadToDropbox(Context context, ContentValues values) {
        int result;
        try {
            if (!PreferenceHelper.getBooleanPreference(context, PreferenceKeys.DropboxAuthenticated)) {
                return Definitions.RESULT_FAILURE;
            }

            boolean wifiOnly = PreferenceHelper.getBooleanPreference(context, PreferenceKeys.DropboxWifiOnly);
            if (!isNetworkOperationAllowed(context, wifiOnly)) {
                if (wifiOnly) {
                    addDropboxHistory(
                            context,
                            String.format(context.getString(R.string.history_file_not_uploaded_wifi),
                                    values.getAsString(Definitions.FileNameKey)));
                    return Definitions.RESULT_UPLOAD_SKIPPED;
                }
                else {
                    addDropboxHistory(
                            context,
                            String.format(context.getString(R.string.history_file_not_uploaded_error),
                                    values.getAsString(Definitions.FileNameKey), context.getString(R.string.network_error)));
                    return Definitions.RESULT_NETWORK_ERROR;
                }
            }

            DropboxHelper dropboxHelper = DropboxHelper.Instance();
            if (!dropboxHelper.isInitialized()) {
                dropboxHelper.Initialize(context);
            }

            String uploadedFile = dropboxHelper.uploadFile(context,
                    Uri.parse(values.getAsString(Definitions.FileNameKey)), wifiOnly);
            addDropboxHistory(context, String.format(context.getString(R.string.history_file_uploaded), uploadedFile));

            String extraFileName = values.getAsString(Definitions.ExtraFileNameKey);
            if (!TextUtils.isEmpty(extraFileName)) {
                Uri extraFileNameUri = Uri.parse(extraFileName);
                // The extra file is uploaded only if no file with its last path segment already
                // exists, so a same-named remote file is kept and not replaced.
                if (!dropboxHelper.fileExists(context, extraFileNameUri.getLastPathSegment())) {
                    dropboxHelper.uploadFile(context, extraFileNameUri, wifiOnly);
                }
            }

            int deleteOldFileDays = PreferenceHelper.getIntPreference(context, PreferenceKeys.DropboxDeleteOldFiles);
            if (deleteOldFileDays > 0) {
                // Cleanup follows the same rule as Drive: a day count above zero enables it.
                int deleteCount = dropboxHelper.deleteOldFiles(context, deleteOldFileDays);
                addDropboxHistory(context, String.format(context.getString(R.string.old_files_deleted), deleteCount));
            }

            result = Definitions.RESULT_SUCCESS;
        }
        catch (UploadAbortedException ex) {
            addDropboxHistory(context,
                    String.format(context.getString(R.string.history_file_not_uploaded_error),
                            values.getAsString(Definitions.FileNameKey), context.getString(R.string.wifi_connectivity_lost)));
            throw new IllegalStateException(context.getString(R.string.wifi_connectivity_lost));
        }
        catch (DropboxIOException ex) {
            addDropboxHistory(
                    context,
                    String.format(context.getString(R.string.history_file_not_uploaded_error),
                            values.getAsString(Definitions.FileNameKey), context.getString(R.string.network_error)));
            LogHelper.logError("Could not upload File", ex);
            result = Definitions.RESULT_NETWORK_ERROR;
        }
        catch (DropboxUnlinkedException ex) {
            addDropboxHistory(
                    context,
                    String.format(context.getString(R.string.history_file_not_uploaded_error),
                            values.getAsString(Definitions.FileNameKey), context.getString(R.string.authentication_failed)));
            LogHelper.logError("Could not upload File", ex);
            result = Definitions.RESULT_FAILURE;
        }
        catch (DropboxException ex) {
            // Any other Dropbox error is recorded as a server error and returns RESULT_FAILURE.
            addDropboxHistory(
                    context,
                    String.format(context.getString(R.string.history_file_not_uploaded_error),
                            values.getAsString(Definitions.FileNameKey), context.getString(R.string.server_error)));
            LogHelper.logError("Could not upload File", ex);
            result = Definitions.RESULT_FAILURE;
        }
        catch (Exception ex) {
            // Anything else is logged and rethrown wrapped in IllegalStateException, without a
            // history line.
            LogHelper.logError("Could not upload File", ex);
            throw new IllegalStateException(ex);
        }

        return result;
    }
}
