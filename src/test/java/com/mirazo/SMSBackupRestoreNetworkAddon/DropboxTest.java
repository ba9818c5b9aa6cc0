/*
 * Robolectric tests that push Dropbox uploads through the shared update helper from TestSupport
 * and drive DropboxSetupActivity by clicking its views. Uploaded files are checked under
 * sData/dropbox, where the tests expect them to land. All settings travel through PreferenceHelper
 * on one application context. The servers start once per class. Any test that expects an upload to
 * succeed must call logIn first, which hands a granted token to the DropboxHelper singleton.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import static com.mirazo.SMSBackupRestoreNetworkAddon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.dropbox.client2.android.AuthActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.FileTime;
import java.util.Calendar;

import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    /**
     * Every preference read and write in these tests goes through this one context, so the
     * provider and the setup screen see the values a test stores.
     */
    private final Context mContext = context();

    /**
     * Runs once before any test in the class, so the servers are already up when the first upload
     * or sign-in runs.
     */
    @BeforeClass
    public static void servers() throws Exception {
        startServers();
    }

    @Test
    public void providerUploadsIntoTheFolderAddsTheExtraFileOnceAndDeletesOldBackups() throws Exception {
        // Without a granted token the provider returns -1, as the next test shows, so the token
        // must be in place before any setup of the folder matters.
        logIn();
        PreferenceHelper.setStringPreference(mContext, "dropbox_folder", "Backups");
        // Keeps three days of backups. The cutoff the assertions imply is midnight three days
        // back: sms-old, one minute before it, must go, and sms-recent, one minute after it, must
        // stay.
        PreferenceHelper.setIntPreference(mContext, "dropbox_delete_old_files", 3);
        File folder = new File(sData, "dropbox/Backups");
        folder.mkdirs();
        // Seconds and milliseconds are left as they are now, so "midnight" is only exact to the
        // minute; the 60000 ms margin on each side keeps both files clearly on their side of the
        // cutoff.
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, -3);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        File old = remoteFile(folder, "sms-old.xml", midnight.getTimeInMillis() - 60000);
        File recent = remoteFile(folder, "sms-recent.xml", midnight.getTimeInMillis() + 60000);
        // Dated at epoch 0, older than anything, yet the test expects the cleanup to leave it,
        // because its name is not a backup's.
        File notBackup = remoteFile(folder, "notes.txt", 0);
        File backup = backupFile("sms-1.xml", "<smses/>");
        File extra = backupFile("calls-1.xml", "<calls/>");

        // A result of 0 means success here; the null-extra and failure cases below return -1.
        assertEquals(0, update("Dropbox", backup.getPath(), extra.getPath()));
        assertEquals("<smses/>", new String(Files.readAllBytes(new File(folder, "sms-1.xml").toPath())));
        assertTrue(new File(folder, "calls-1.xml").exists());
        assertFalse(old.exists());
        assertTrue(recent.exists() && notBackup.exists());
        String history = PreferenceHelper.getStringPreference(mContext, "dropbox_history");
        // The history records both the upload and the count of deleted backups, here exactly one.
        assertTrue(history.contains("sms-1.xml uploaded") && history.contains("1 old backups deleted"));

        // The local extra file changes, but the remote copy must still hold "<calls/>" after a
        // second run. So an extra file already present in the folder is not uploaded again.
        Files.write(extra.toPath(), "<calls>changed</calls>".getBytes());
        assertEquals(0, update("Dropbox", backup.getPath(), extra.getPath()));
        assertEquals("<calls/>", new String(Files.readAllBytes(new File(folder, "calls-1.xml").toPath())));
    }

    @Test
    public void providerFailsWhenNotLoggedInOrWhenDropboxRefusesTheToken() throws Exception {
        File backup = backupFile("sms-2.xml", "<smses/>");
        // No login has happened in this test, so the provider fails with -1 before any upload. A
        // null extra path is accepted.
        assertEquals(-1, update("Dropbox", backup.getPath(), null));

        logIn();
        // The server is told to refuse the saved token, given as key and secret joined by "&". The
        // failure is then written to the history as the file-not-uploaded message, wrapped around
        // authentication_failed.
        StandInServer.revoke(PreferenceHelper.getStringPreference(mContext, "dropbox_token_key") + "&"
                + PreferenceHelper.getStringPreference(mContext, "dropbox_token_secret"));
        assertEquals(-1, update("Dropbox", backup.getPath(), null));
        assertTrue(PreferenceHelper.getStringPreference(mContext, "dropbox_history").contains(String.format(
                mContext.getString(R.string.history_file_not_uploaded_error), "sms-2.xml",
                mContext.getString(R.string.authentication_failed))));
    }

    @Test
    public void wifiOnlyUploadStopsWhenWifiIsLost() throws Exception {
        logIn();
        PreferenceHelper.setBooleanPreference(mContext, "dropbox_wifi_only", true);

        // With true, the helper drops Wi-Fi while the upload runs and hands back what the call
        // produced. Here that is the IllegalStateException it threw.
        Object result = updateWhileWifiChanges("Dropbox", backupFile("sms-3.xml", "<smses/>").getPath(), true);

        assertEquals(mContext.getString(R.string.wifi_connectivity_lost), ((IllegalStateException) result).getMessage());
        assertTrue(PreferenceHelper.getStringPreference(mContext, "dropbox_history").contains(
                mContext.getString(R.string.wifi_connectivity_lost)));
        // The file must not reach the Dropbox root, so the lost Wi-Fi stops the upload before it
        // is written.
        assertFalse(new File(sData, "dropbox/sms-3.xml").exists());
    }

    @Test
    public void setupLogsInShowsTheAccountAndLogsOut() throws Exception {
        // setup() takes the screen through create, start and resume, so the click below hits a
        // fully shown activity.
        ActivityController<DropboxSetupActivity> controller = Robolectric.buildActivity(DropboxSetupActivity.class).setup();
        DropboxSetupActivity activity = controller.get();
        activity.findViewById(R.id.dropbox_authenticate_button).performClick();

        // While logged out, the button starts Dropbox's AuthActivity rather than logging out.
        Intent signIn = shadowOf(activity).getNextStartedActivity();
        assertEquals(AuthActivity.class.getName(), signIn.getComponent().getClassName());
        // Creating AuthActivity from that intent plays the sign-in. The screen then needs pause
        // and resume to pick up the result in its resume step.
        Robolectric.buildActivity(AuthActivity.class, signIn).create();
        controller.pause().resume();
        TextView user = activity.findViewById(R.id.dropbox_user_textview);
        // Polled, because the account name may appear only after resume has returned.
        waitFor(() -> AuthActivity.ACCOUNT_NAME.equals(user.getText().toString()) && user.getVisibility() == View.VISIBLE);

        // A second click on the same button, now logged in, logs out. It clears
        // dropbox_authenticated and hides the user name.
        activity.findViewById(R.id.dropbox_authenticate_button).performClick();
        assertFalse(PreferenceHelper.getBooleanPreference(mContext, "dropbox_authenticated"));
        assertEquals(View.GONE, user.getVisibility());
    }

    @Test
    public void setupRefusesToLogInOnceTheSettingsWereTransferred() {
        // Once settings_transferred is set, the log-in click shows the app_no_longer_supported
        // dialog and starts no sign-in activity.
        PreferenceHelper.setBooleanPreference(mContext, "settings_transferred", true);
        DropboxSetupActivity activity = Robolectric.buildActivity(DropboxSetupActivity.class).setup().get();
        activity.findViewById(R.id.dropbox_authenticate_button).performClick();

        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(mContext.getString(R.string.app_no_longer_supported),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void setupAsksBeforeDeletingOldFilesAndSavesOnlyOnYes() {
        // The stored history is shown on the screen as it is.
        PreferenceHelper.setStringPreference(mContext, "dropbox_history", "an upload");
        DropboxSetupActivity activity = Robolectric.buildActivity(DropboxSetupActivity.class).setup().get();
        assertEquals("an upload", ((TextView) activity.findViewById(R.id.dropbox_history_textview)).getText().toString());
        Spinner days = activity.findViewById(R.id.dropbox_delete_old_files_spinner);
        ((EditText) activity.findViewById(R.id.dropbox_folder_edittext)).setText("Backups");
        activity.findViewById(R.id.dropbox_wifi_checkbox).performClick();

        // Position 3 stands for three days, which the confirmation message must name.
        days.setSelection(3);
        activity.findViewById(R.id.dropbox_save_button).performClick();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(shadowOf(question).getMessage().toString().contains("3 days"));
        // Answering No puts the spinner back to position 0, keeps the screen open and saves
        // nothing. The folder stays at the empty default even though "Backups" was typed.
        question.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets the handlers that the dialog button posted run before the checks.
        ShadowLooper.idleMainLooper();
        assertEquals(0, days.getSelectedItemPosition());
        assertFalse(activity.isFinishing());
        assertEquals("", PreferenceHelper.getStringPreference(mContext, "dropbox_folder"));

        days.setSelection(3);
        activity.findViewById(R.id.dropbox_save_button).performClick();
        // Answering Yes saves every field on the screen (days, folder and Wi-Fi-only) and closes
        // it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());
        assertEquals(3, PreferenceHelper.getIntPreference(mContext, "dropbox_delete_old_files"));
        assertEquals("Backups", PreferenceHelper.getStringPreference(mContext, "dropbox_folder"));
        assertTrue(PreferenceHelper.getBooleanPreference(mContext, "dropbox_wifi_only"));
    }

    @Test
    public void setupTestUploadsATestFileIntoTheFolder() throws Exception {
        // The test button uses the folder typed on screen, which was never saved. It writes
        // BackupRestoreTest.txt holding the test_file string there.
        logIn();
        DropboxSetupActivity activity = Robolectric.buildActivity(DropboxSetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.dropbox_folder_edittext)).setText("Tests");
        activity.findViewById(R.id.dropbox_test_button).performClick();

        String success = mContext.getString(R.string.dropbox_test_successful);
        // String.valueOf turns a missing message into "null", which never matches, so polling
        // simply goes on until the success dialog shows.
        waitFor(() -> success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(mContext.getString(R.string.test_file),
                new String(Files.readAllBytes(new File(sData, "dropbox/Tests/BackupRestoreTest.txt").toPath())));
    }

    /** Dropbox's sign-in, then the helper takes the granted token, as the setup screen does. */
    private void logIn() {
        // DropboxHelper is one shared instance, so it is initialized only on first use and keeps
        // its state across calls.
        DropboxHelper helper = DropboxHelper.Instance();
        if (!helper.isInitialized()) {
            helper.Initialize(mContext);
        }
        // Creating AuthActivity with no intent completes Dropbox's sign-in, so a token is ready
        // for the helper to take.
        Robolectric.buildActivity(AuthActivity.class).create();
        assertTrue(helper.processAuthenticationResult(mContext));
    }

    /**
     * Writes a file whose content is its own name and backdates it to the given time in ms, so the
     * age-based cleanup can be tested.
     */
    private static File remoteFile(File folder, String name, long modified) throws Exception {
        File file = new File(folder, name);
        Files.write(file.toPath(), name.getBytes());
        Files.setLastModifiedTime(file.toPath(), FileTime.fromMillis(modified));
        return file;
    }
}
