/*
 * Instance returns one shared helper, and Initialize must run before any call that uses mApi.
 * Initialize builds the session and attaches a stored token pair if there is one.
 * startAuthentication opens AuthActivity, and processAuthenticationResult later takes the pair
 * from the static AuthActivity.result and stores it. Uploads, existence checks, old-file deletion
 * and the test upload all build their paths with getPath.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.ProgressListener;
import com.dropbox.client2.RESTUtility;
import com.dropbox.client2.android.AuthActivity;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxPartialFileException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;
import com.dropbox.client2.session.WebAuthSession;
import com.mirazo.SMSBackupRestoreNetworkAddon.exceptions.UploadAbortedException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * One shared Dropbox session with app-folder access. Files go into the folder that the
 * "dropbox_folder" setting names inside the app folder; the token pair and account are kept in the
 * Dropbox settings.
 */
public class DropboxHelper {
    private static final String APP_KEY = "YOUR_DROPBOX_APP_KEY";
    private static final String APP_SECRET = "YOUR_DROPBOX_APP_SECRET";
    /**
     * The name the test upload is written under in the chosen folder; an existing file of this
     * name is replaced.
     */
    private static final String TEST_FILE_NAME = "BackupRestoreTest.txt";

    /**
     * Created lazily by Instance and kept for the life of the process, so its session is shared by
     * every caller.
     */
    private static DropboxHelper sInstance;

    private DropboxAPI<WebAuthSession> mApi;
    private boolean mInitialized = false;

    /**
     * Synchronized so that two threads calling at once cannot each create an instance.
     */
    public static synchronized DropboxHelper Instance() {
        if (sInstance == null) {
            sInstance = new DropboxHelper();
        }

        return sInstance;
    }

    /**
     * Reads only the stored flag; it does not check the session or require Initialize.
     */
    public static boolean isAuthenticated(Context context) {
        return PreferenceHelper.getBooleanPreference(context, PreferenceKeys.DropboxAuthenticated);
    }

    public boolean isInitialized() {
        // Becomes true after the first Initialize and is never set back to false.
        return mInitialized;
    }

    /**
     * Each call replaces the session. A token pair is attached only when the stored key is
     * non-empty, so after logOut has blanked the keys the new session starts unlinked.
     */
    public void Initialize(Context context) {
        WebAuthSession session = new WebAuthSession(new AppKeyPair(APP_KEY, APP_SECRET), Session.AccessType.APP_FOLDER);

        String tokenKey = PreferenceHelper.getStringPreference(context, PreferenceKeys.DropboxTokenKey);
        if (!TextUtils.isEmpty(tokenKey)) {
            session.setAccessTokenPair(new AccessTokenPair(tokenKey,
                    PreferenceHelper.getStringPreference(context, PreferenceKeys.DropboxTokenSecret)));
        }

        mApi = new DropboxAPI<WebAuthSession>(session);
        mInitialized = true;
    }

    /**
     * Opens Dropbox's sign-in. The screen takes its result in processAuthenticationResult when it
     * resumes.
     */
    public void startAuthentication(Activity activity) {
        // Any earlier result is cleared first, so a pair left over from an older sign-in cannot be
        // taken as this one.
        AuthActivity.result = null;
        activity.startActivity(new Intent(activity, AuthActivity.class));
    }

    /**
     * Takes the token pair that the sign-in granted, checks it by reading the account, and stores
     * both. False when nothing was granted or Dropbox refuses the pair.
     */
    public boolean processAuthenticationResult(Context context) {
        AccessTokenPair tokens = AuthActivity.result;
        // Null means the sign-in granted nothing or has not returned yet; the session and settings
        // are left unchanged.
        if (tokens == null) {
            return false;
        }

        // The result is cleared before it is checked, so a second call returns false even when the
        // first one failed.
        AuthActivity.result = null;
        try {
            mApi.getSession().setAccessTokenPair(tokens);
            // Reading the account is the check. If it throws, nothing is stored, because the four
            // settings are written only after it succeeds.
            DropboxAPI.Account account = mApi.accountInfo();

            PreferenceHelper.setStringPreference(context, PreferenceKeys.DropboxTokenKey, tokens.key);
            PreferenceHelper.setStringPreference(context, PreferenceKeys.DropboxTokenSecret, tokens.secret);
            PreferenceHelper.setStringPreference(context, PreferenceKeys.DropboxAccount, account.displayName);
            // The authenticated flag is written last, after the token pair and the account name.
            PreferenceHelper.setBooleanPreference(context, PreferenceKeys.DropboxAuthenticated, true);
            return true;
        }
        catch (DropboxException ex) {
            LogHelper.logError("Could not finish Dropbox authentication", ex);
            // Unlinking drops the refused pair from the session, so later calls do not use it.
            mApi.getSession().unlink();
            return false;
        }
    }

    public void logOut(Context context) {
        mApi.getSession().unlink();

        PreferenceHelper.setBooleanPreference(context, PreferenceKeys.DropboxAuthenticated, false);
        // The keys are blanked rather than left in place, so the next Initialize attaches no token
        // pair.
        PreferenceHelper.setStringPreference(context, PreferenceKeys.DropboxTokenKey, "");
        PreferenceHelper.setStringPreference(context, PreferenceKeys.DropboxTokenSecret, "");
        PreferenceHelper.setStringPreference(context, PreferenceKeys.DropboxAccount, "");
    }

    /**
     * Uploads the file into the folder, replacing a file of that name. With wifiOnly, the upload
     * is aborted when NetworkStateReceiver reports that Wi-Fi is gone.
     */
    public String uploadFile(Context context, Uri fileUri, final boolean wifiOnly) throws Exception {
        // Checking before the file is opened aborts without creating a stream.
        if (wifiOnly && !NetworkStateReceiver.isWiFiConnected()) {
            throw new UploadAbortedException("Cancel upload because wifiOnly is enabled && there's no WiFi connection");
        }

        File file = new File(fileUri.getPath());
        LogHelper.logDebug("Trying to upload: " + file.getName());

        InputStream inputStream = new FileInputStream(file);
        try {
            // A one-element array lets the anonymous listener reach the request that the same call
            // creates and returns.
            final DropboxAPI.UploadRequest[] request = new DropboxAPI.UploadRequest[1];
            // The target is the setting's folder plus the local file's name, and the full file
            // length is given as the size.
            request[0] = mApi.putFileOverwriteRequest(getPath(context, file.getName()), inputStream, file.length(),
                    new ProgressListener() {
                        @Override
                        public void onProgress(long bytes, long total) {
                            // Wi-Fi is checked again at each progress callback, so losing it
                            // partway aborts the running request.
                            if (wifiOnly && !NetworkStateReceiver.isWiFiConnected()) {
                                LogHelper.logError("WiFi only is enabled and WiFi connection lost after the upload process started. Stopping upload...");
                                request[0].abort();
                            }
                        }
                    });

            DropboxAPI.Entry entry = request[0].upload();
            LogHelper.logDebug("Finished Uploading:" + entry.path);
            // Returns the file name from the entry Dropbox reports, not the local name.
            return entry.fileName();
        }
        catch (DropboxPartialFileException ex) {
            // Any partial-file exception, such as one caused by the abort above, reaches the
            // caller as UploadAbortedException.
            throw new UploadAbortedException("Cancel upload due to a loss in WiFi connectivity when WiFi only is enabled");
        }
        finally {
            // The stream is closed on success and on every exception.
            inputStream.close();
        }
    }

    public boolean fileExists(Context context, String fileName) throws DropboxException {
        try {
            // An entry that exists but is marked deleted counts as absent.
            return !mApi.metadata(getPath(context, fileName), 1, null, false, null).isDeleted;
        }
        catch (DropboxServerException ex) {
            // A 404 means no such file and gives false; any other server error is thrown to the
            // caller.
            if (ex.error == DropboxServerException._404_NOT_FOUND) {
                return false;
            }

            throw ex;
        }
    }

    /**
     * Deletes the .xml backups in the folder last modified before midnight, days days ago, the
     * rule of DriveHelper.deleteOldFiles. A failure ends the deletion; the count so far is
     * returned.
     */
    public int deleteOldFiles(Context context, int days) {
        int deletedFiles = 0;

        // Days below 1 return 0 without contacting Dropbox.
        if (days >= 1) {
            Calendar date = Calendar.getInstance();
            // Cutoff example: days 2 on the 10th at 15:30 gives midnight at the start of the 8th.
            // A backup modified on the 7th at 23:59 is deleted; one modified on the 8th at 00:01
            // is kept.
            date.add(Calendar.DATE, -days);
            date.set(Calendar.HOUR_OF_DAY, 0);
            date.set(Calendar.MINUTE, 0);
            date.set(Calendar.SECOND, 0);
            date.set(Calendar.MILLISECOND, 0);

            try {
                DropboxAPI.Entry folder = mApi.metadata(getPath(context, ""), 0, null, true, null);
                for (DropboxAPI.Entry entry : folder.contents) {
                    Date modified = RESTUtility.parseDate(entry.modified);

                    // Folders, files without a case-insensitive .xml ending and entries whose date
                    // cannot be parsed are all kept.
                    if (!entry.isDir && entry.fileName().toLowerCase(Locale.US).endsWith(".xml")
                            && modified != null && modified.before(date.getTime())) {
                        // The count rises only after a delete returns, so a delete that throws is
                        // not counted.
                        mApi.delete(entry.path);
                        deletedFiles++;
                    }
                }
            }
            catch (Exception ex) {
                // One catch covers the listing and the whole loop, so the first failure ends the
                // deletion; it is logged, and the count so far is returned.
                LogHelper.logError("Could not delete old files", ex);
            }
        }

        return deletedFiles;
    }

    public void testFileUpload(Context context, String folder) throws Exception {
        LogHelper.logDebug("Trying to upload: " + TEST_FILE_NAME);

        byte[] content = context.getString(R.string.test_file).getBytes("UTF-8");
        // The folder comes from the argument rather than the setting, so a folder typed on the
        // screen can be tested before it is saved.
        mApi.putFileOverwrite(getPath(folder, TEST_FILE_NAME), new ByteArrayInputStream(content), content.length, null);
    }

    private static String getPath(Context context, String fileName) {
        // Uses the folder from the saved setting; a folder never saved reads as "", which maps to
        // the app folder's root.
        return getPath(PreferenceHelper.getStringPreference(context, PreferenceKeys.DropboxFolder), fileName);
    }

    private static String getPath(String folder, String fileName) {
        // Runs of slashes collapse to one: folder "Backups/" with "a.xml" gives "/Backups/a.xml",
        // an empty folder gives "/a.xml", and "Backups" with an empty name gives "/Backups/".
        return ("/" + folder + "/" + fileName).replaceAll("/+", "/");
    }
}
