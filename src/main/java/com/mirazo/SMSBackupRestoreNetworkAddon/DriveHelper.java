/*
 * Wraps the Google Drive API for the add-on: picking and authorizing an account, resolving or
 * creating folders by path, uploading backup files with retries and optional Wi-Fi-only
 * enforcement, and trashing or deleting old backups. An OAuth2 credential and the Drive service
 * built from it are shared state; mService stays null until initialize or a completed account pick
 * builds it, so one of those must run before any Drive call. Authentication starts in
 * startAuthentication, and the picker's result returns through processAuthenticatedIntent, which
 * saves the account and starts a token fetch. Each upload first looks up an existing file by name
 * to choose between updating and inserting.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.FileContent;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.DriveRequest;
import com.google.api.services.drive.DriveScopes;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;
import com.mirazo.SMSBackupRestoreNetworkAddon.exceptions.UploadAbortedException;
import com.mirazo.SMSBackupRestoreNetworkAddon.utilities.SdkHelper;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

public class DriveHelper {

    private static final String ROOT_FOLDER_ALIAS = "root";
    /**
     * Counts total attempts, not extra retries: 3 means one try plus two retries.
     */
    private static final int MaxUploadRetries = 3;

    /**
     * Built by getDriveService; every Drive request in this class goes through it.
     */
    private Drive mService;
    /**
     * Created lazily by initialize or startAuthentication with the full Drive scope, then reused
     * so the selected account carries over.
     */
    private GoogleAccountCredential mCredential;

    /**
     * Set only by initialize; the account-picker path also builds mService but leaves this false.
     */
    private boolean mInitialized = false;

    /**
     * Trashes, or with permanentDelete removes outright, .xml backups in the folder whose last
     * change is before midnight at the start of the day that is days ago, and returns how many
     * were removed. days below 1 does nothing and returns 0. folder is a folder id, with empty
     * meaning root. Any error ends the loop and is logged, and the count reached so far is
     * returned.
     */
    public int deleteOldFiles(String folder, int days, boolean permanentDelete) {
        int deletedFiles = 0;

        if (days >= 1) {
            Calendar date = Calendar.getInstance();
            date.add(Calendar.DATE, -days);
            // The literal time part pins the cutoff to the start of the day: run on the 10th with
            // days = 7, the cutoff is the 3rd at 00:00:00, so files changed on the 3rd or later
            // are kept.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00", Locale.US);
            String dateToUse = df.format(date.getTime());

            try {
                Drive.Files.List request = mService.files().list();
                // The title condition is a substring match and can return names with .xml in the
                // middle; the check below keeps only names that end in .xml.
                request.setQ("title contains '.xml' AND modifiedDate < '" + dateToUse + "'" +
                        " AND mimeType = '" + Definitions.BACKUP_FILE_MIME_TYPE + "' " +
                        " AND '" + (TextUtils.isEmpty(folder) ? ROOT_FOLDER_ALIAS : folder) + "' in parents");

                FileList response = request.execute();
                if (response != null && !response.isEmpty()) {
                    List<File> fileList = response.getItems();
                    for (int i = 0; i < fileList.size(); i++) {
                        File file = fileList.get(i);

                        // Lower-cased first, so BACKUP.XML also counts.
                        if (file.getTitle().toLowerCase(Locale.US).endsWith(".xml")) {
                            if (permanentDelete)
                                mService.files().delete(file.getId()).execute();
                            else
                                mService.files().trash(file.getId()).execute();

                            deletedFiles++;
                        }
                    }
                }

            } catch (Exception ex) {
                LogHelper.logError("Could not delete old files", ex);
            }
        }

        return deletedFiles;
    }

    /**
     * Resolves a slash-separated path to a Drive folder id, creating whatever is missing. Segments
     * are looked up under their parent until one is not found; that segment and every later one
     * are then created without further lookups. For example, with "Backups" present and "SMS"
     * absent, "Backups/SMS" finds Backups and creates SMS inside it. An empty path gives the root
     * alias. Null is returned when the path has no non-empty segment, such as "/", or when
     * creating any segment fails.
     */
    public String getFolderId(String folderToLookup) {
        String folderId;

        if (TextUtils.isEmpty(folderToLookup)) {
            folderId = ROOT_FOLDER_ALIAS;
        } else {
            // Collapses doubled slashes; any empty segments split still produces are skipped in
            // the loop.
            folderToLookup = folderToLookup.replace("//", "/");

            String[] folders = folderToLookup.split("/");

            Boolean startingToCreate = false;
            // Empty means root: retrieveFolderId searches the root alias, and a folder created
            // with no parent set is placed in root.
            String currentFolderId = "";
            String newFolder = "";

            for (int i = 0; i < folders.length; i++) {
                String folderName = folders[i];

                if (!TextUtils.isEmpty(folderName)) {
                    // The accumulated path is used only in log messages.
                    newFolder = newFolder + folderName + "/";

                    // If we didn't start creating folders then try to get its id
                    if (!startingToCreate) {
                        // A lookup error also yields null, so it is handled as not found and the
                        // segment gets created.
                        String lookupFolderId = retrieveFolderId(folderName, currentFolderId);

                        if (!TextUtils.isEmpty(lookupFolderId)) {
                            currentFolderId = lookupFolderId;

                            // String.split drops trailing empty strings, so with a trailing slash
                            // the real last segment still ends the loop here.
                            if (i == folders.length - 1) {
                                return currentFolderId;
                            }

                            continue;
                        }
                    }

                    // Once a segment is missing its children cannot exist, so every later segment
                    // is created without a lookup.
                    startingToCreate = true;
                    LogHelper.logDebug("Creating new Folder: " + newFolder);

                    File body = new File();
                    body.setTitle(folderName);
                    body.setMimeType("application/vnd.google-apps.folder");

                    if (!TextUtils.isEmpty(currentFolderId)) {
                        ParentReference parentRef = new ParentReference();
                        parentRef.setId(currentFolderId);
                        parentRef.setKind("drive#fileLink");
                        List<ParentReference> parentsList = new ArrayList<ParentReference>();
                        parentsList.add(parentRef);
                        body.setParents(parentsList);
                    }

                    try {
                        File file = mService.files().insert(body).execute();
                        currentFolderId = file.getId();

                        if (i == folders.length - 1) {
                            return currentFolderId;
                        }
                    } catch (IOException e) {
                        LogHelper.logError("Could not create folder: " + newFolder, e);
                        // Folders already created during this call are left in place.
                        return null;
                    }
                }
            }

            folderId = null;
        }

        return folderId;
    }

    /**
     * Points the credential at the account saved in preferences and rebuilds the service; it does
     * not check that the account exists on the device or is authorized.
     */
    public void initialize(Context context) {
        if (mCredential == null) {
            mCredential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
        }

        LogHelper.logDebug("Initialize - DriveAccount");

        mCredential.setSelectedAccountName(PreferenceHelper.getStringPreference(context, PreferenceKeys.DriveAccount));
        mService = getDriveService();
        mInitialized = true;
    }

    /**
     * True only when a Google account on the device has the saved account name.
     */
    public boolean isAccountValid(Context context) {
        String driveAccount = PreferenceHelper.getStringPreference(context, PreferenceKeys.DriveAccount);

        GoogleAccountManager accountManager = new GoogleAccountManager(context);

        return (accountManager.getAccountByName(driveAccount) != null);
    }

    public boolean isInitialized() {
        return mInitialized;
    }

    /**
     * Clears only the stored flag and account name; the in-memory credential, service and
     * mInitialized keep their values.
     */
    public void logOut(Context context) {
        PreferenceHelper.setBooleanPreference(context, PreferenceKeys.DriveAuthenticated, false);
        PreferenceHelper.setStringPreference(context, PreferenceKeys.DriveAccount, "");
    }

    /**
     * REQUEST_ACCOUNT_PICKER is the account picker started by startAuthentication.
     * REQUEST_AUTHORIZATION marks authorization as granted on RESULT_OK. Any other code is ignored.
     */
    public void processAuthenticatedIntent(DriveSetupActivity context, int requestCode, int resultCode, Intent data) {
        LogHelper.logDebug("processAuthenticatedIntent Called");

        switch (requestCode) {
            case GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER:
                // A cancelled pick or missing extras is only logged, and authentication goes no
                // further.
                if (resultCode == Activity.RESULT_OK && data != null &&
                        data.getExtras() != null) {
                    String accountName =
                            data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

                    LogHelper.logDebug("Got Drive account");

                    if (accountName != null) {
                        PreferenceHelper.setStringPreference(context, PreferenceKeys.DriveAccount, accountName);
                        // The credential and service switch to the new account before the token
                        // fetch so the fetch runs for that account.
                        mCredential.setSelectedAccountName(accountName);
                        mService = getDriveService();

                        // The fetcher gets the key of the authenticated flag along with the
                        // credential.
                        new GoogleAuthTokenFetcher(context, PreferenceKeys.DriveAuthenticated, mCredential).execute();
                    }
                } else {
                    LogHelper.logDebug("User declined Account picker request");
                }
                break;
            case GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION:
                if (resultCode == Activity.RESULT_OK) {
                    // The only place in this class that sets the flag to true.
                    PreferenceHelper.setBooleanPreference(context, PreferenceKeys.DriveAuthenticated, true);
                } else {
                    LogHelper.logDebug("User declined authorization request");
                }
                break;
        }
    }

    /**
     * Opens the Google account chooser; the chosen account comes back to
     * processAuthenticatedIntent under REQUEST_ACCOUNT_PICKER once the activity passes its result
     * on.
     */
    public void startAuthentication(Activity context) {
        if (mCredential == null) {
            mCredential = GoogleAccountCredential.usingOAuth2(context, Collections.singleton(DriveScopes.DRIVE));
        }

        // Start by authenticating user
        context.startActivityForResult(mCredential.newChooseAccountIntent(), GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER);
    }

    /**
     * Uploads a small text file holding the test_file string to show the account can write,
     * optionally into a folder path. Errors are logged and rethrown to the caller.
     */
    public void testFileUpload(Activity context, String optionalRemoteFolderName) throws Exception {
        final String testFileName = "BackupRestoreTest.txt";
        LogHelper.logDebug("Trying to upload: " + testFileName);

        try {
            File body = new File();
            body.setTitle(testFileName);
            body.setMimeType("text/plain");

            if (!TextUtils.isEmpty(optionalRemoteFolderName)) {
                // Takes a path, unlike uploadFile, which takes an id; getFolderId creates any
                // missing folders along the way.
                String folderId = getFolderId(optionalRemoteFolderName);
                ParentReference parentRef = new ParentReference();
                parentRef.setId(folderId);
                parentRef.setKind("drive#fileLink");
                List<ParentReference> parentsList = new ArrayList<ParentReference>();
                parentsList.add(parentRef);
                body.setParents(parentsList);
            }

            String testFileContent = context.getString(R.string.test_file);
            ByteArrayContent streamContent = new ByteArrayContent("text/plain", testFileContent.getBytes("UTF-8"));

            // Always inserts, so repeated tests leave several files with the same name.
            File file = mService.files().insert(body, streamContent).execute();

            if (file != null) {
                LogHelper.logDebug("Finished Uploading:" + file.getTitle());
            } else {
                LogHelper.logDebug("Could not upload file:" + testFileName);
            }

        } catch (Exception ex) {
            LogHelper.logError("Could not upload file: " + testFileName, ex);
            throw ex;
        }
    }

    /**
     * optionalRemoteFolderId must be a Drive folder id, because it is used directly as the
     * parent. Makes up to MaxUploadRetries attempts with a 5 s pause between them, so the worst
     * case adds 10 s of waiting. Returns null when the file exists and overwriting is off.
     * overwriteExistingFile is unboxed and must not be null.
     */
    public String uploadFile(String fileToUpload, String optionalRemoteFolderId, final Boolean overwriteExistingFile, final boolean wifiOnly) throws Exception {
        File file;
        int retryCount = 0;

        do {
            LogHelper.logDebug("Trying to upload: " + fileToUpload);
            retryCount++;

            // This check sits outside the try, so a missing Wi-Fi link aborts at once and is never
            // retried.
            if (wifiOnly && !NetworkStateReceiver.isWiFiConnected()) {
                throw new UploadAbortedException("Cancel upload because wifiOnly is enabled && there's no WiFi connection");
            }

            try {
                final java.io.File f = new java.io.File(fileToUpload);
                FileContent mediaContent = new FileContent(Definitions.BACKUP_FILE_MIME_TYPE, f);
                String fileName = f.getName();

                File body = new File();
                body.setTitle(fileName);
                body.setMimeType(Definitions.BACKUP_FILE_MIME_TYPE);

                if (!TextUtils.isEmpty(optionalRemoteFolderId)) {
                    ParentReference parentRef = new ParentReference();
                    parentRef.setId(optionalRemoteFolderId);
                    parentRef.setKind("drive#fileLink");
                    List<ParentReference> parentsList = new ArrayList<ParentReference>();
                    parentsList.add(parentRef);
                    body.setParents(parentsList);
                }

                // With no folder id, the search matches the name in any folder, not just root; a
                // lookup error gives null and leads to a new insert.
                String existingFileId = getFileId(fileName, optionalRemoteFolderId);
                // Attached only when wifiOnly is set. Closing the stream stops the transfer, and
                // the exception thrown here surfaces from execute into the catch below, which
                // counts it as a failed attempt; the next attempt then stops at the Wi-Fi check
                // above if the link is still down.
                MediaHttpUploaderProgressListener progressListener = new MediaHttpUploaderProgressListener() {
                    @Override
                    public void progressChanged(MediaHttpUploader uploader) throws IOException {
                        if (wifiOnly && !NetworkStateReceiver.isWiFiConnected()) {
                            LogHelper.logError("WiFi only is enabled and WiFi connection lost after the upload process started. Stopping upload...");
                            mediaContent.setCloseInputStream(true);
                            mediaContent.getInputStream().close(); // calling close() will make the ongoing upload stop immediately

                            throw new UploadAbortedException("Cancel upload due to a loss in WiFi connectivity when WiFi only is enabled");
                        }
                    }
                };

                if (!TextUtils.isEmpty(existingFileId)) {
                    // Unboxed here; a null value throws NullPointerException, which the catch
                    // below treats as a failed attempt.
                    if (overwriteExistingFile) {
                        // Previous file will be overwritten
                        Drive.Files.Update update = mService.files().update(existingFileId, body, mediaContent);

                        if (wifiOnly) {
                            setProgressListener(update, progressListener);
                        }

                        // On these older Android versions keep-alive is turned off for the whole
                        // process, and a single direct upload is used unless wifiOnly needs
                        // chunked uploads for progress callbacks.
                        if (SdkHelper.isIceCreamSandwich() || SdkHelper.isJellyBean()) {
                            LogHelper.logDebug("Setting property 'http.keepAlive' to 'false'");

                            System.setProperty("http.keepAlive", "false");
                            update.getMediaHttpUploader().setDirectUploadEnabled(!wifiOnly);
                        }

                        file = update.execute();
                    } else {
                        LogHelper.logDebug("File: " + fileName + " exists and overwriting not allowed");
                        return null; // return null to indicate that there was no failure but, at the same time, that the file was not uploaded
                    }
                } else {
                    // Creating new file
                    Drive.Files.Insert insert = mService.files().insert(body, mediaContent);

                    if (wifiOnly) {
                        setProgressListener(insert, progressListener);
                    }

                    if (SdkHelper.isIceCreamSandwich() || SdkHelper.isJellyBean()) {
                        LogHelper.logDebug("Setting property 'http.keepAlive' to 'false'");

                        System.setProperty("http.keepAlive", "false");
                        insert.getMediaHttpUploader().setDirectUploadEnabled(!wifiOnly);
                    }

                    file = insert.execute();
                }

                if (file != null) {
                    LogHelper.logDebug("Finished Uploading:" + file.getTitle());
                }

                return file.getTitle();
            } catch (Exception ex) {
                LogHelper.logError("Could not upload file: " + fileToUpload, ex);

                // With MaxUploadRetries = 3, attempts 1 and 2 each wait 5 s and try again, and
                // attempt 3 rethrows.
                if (retryCount < MaxUploadRetries) {
                    int retryWaitTime = 5000;
                    LogHelper.logDebug("Retrying (" + retryCount + ") in " + retryWaitTime / 1000 + " seconds...");
                    Thread.sleep(retryWaitTime);
                } else {
                    // In case we have multiple retries and they all fail, then re-throw exception
                    throw ex;
                }
            }
        } while (true);
    }

    /**
     * Builds a Drive client whose requests are authorized by mCredential for its currently
     * selected account.
     */
    private Drive getDriveService() {
        final Drive.Builder b = new Drive.Builder(
                AndroidHttp.newCompatibleTransport(),
                new GsonFactory(),
                mCredential);

        b.setApplicationName("com.mirazo.SMSBackupRestoreNetworkAddon");

        return b.build();
    }

    /**
     * Returns the id of a non-trashed file with exactly this title, searched only in the given
     * folder or, with no folder id, in every folder. No match and a lookup error both give null.
     */
    private String getFileId(String fileName, String optionalRemoteFolderId) {
        String fileId = null;

        LogHelper.logDebug("Trying to look for: " + fileName);

        try {
            Drive.Files.List request = mService.files().list();
            // One match is enough to decide between update and insert; when several files match,
            // Drive chooses which one is returned.
            request.setMaxResults(1);

            // Single quotes are backslash-escaped so the title stays inside the quoted value, e.g.
            // it's.xml becomes it\'s.xml in the query.
            request.setQ("title = '" + fileName.replace("'", "\\'") +
                    "'" + (TextUtils.isEmpty(optionalRemoteFolderId) ? "" : " AND '" + optionalRemoteFolderId + "' in parents") +
                    " AND trashed = false");

            FileList response = request.execute();

            if (response != null && !response.isEmpty() && response.getItems().size() > 0) {
                File file = response.getItems().get(0);
                return file.getId();
            }

        } catch (IOException e) {
            LogHelper.logError("Could not look for file: " + fileName, e);
        }

        LogHelper.logDebug("File not Found:" + fileName);

        return fileId;
    }

    /**
     * Returns the id of a non-trashed folder with exactly this name directly under the parent id,
     * with empty meaning root, or null when there is no match or the lookup fails.
     */
    private String retrieveFolderId(String folderName, String currentFolderId) {
        String folderId = null;

        try {
            LogHelper.logDebug("Trying to retrieve folderId for: '" + folderName + "' in " + currentFolderId);

            Drive.Files.List request = mService.files().list();
            request.setMaxResults(1);

            request.setQ(
                    "title = '" + folderName.replace("'", "\\'") + "' AND " +
                            "mimeType = 'application/vnd.google-apps.folder'  AND '" + (TextUtils.isEmpty(currentFolderId) ? ROOT_FOLDER_ALIAS : currentFolderId) + "' in parents AND trashed = false");

            FileList response = request.execute();

            if (response != null && !response.isEmpty() && response.getItems().size() > 0) {
                File file = response.getItems().get(0);
                folderId = file.getId();
            }

        } catch (IOException ex) {
            LogHelper.logError("Could not lookup folderId for : " + folderName, ex);
        }

        return folderId;
    }

    private void setProgressListener(DriveRequest driveRequest, MediaHttpUploaderProgressListener progressListener) {
        // Progress callbacks only work with direct upload disabled
        MediaHttpUploader uploader = driveRequest.getMediaHttpUploader();
        uploader.setDirectUploadEnabled(false);
        // The smallest chunk size allowed, so progressChanged runs, and Wi-Fi is checked, as often
        // as the uploader permits.
        uploader.setChunkSize(MediaHttpUploader.MINIMUM_CHUNK_SIZE); // 256KB chunks

        uploader.setProgressListener(progressListener);
    }
}
