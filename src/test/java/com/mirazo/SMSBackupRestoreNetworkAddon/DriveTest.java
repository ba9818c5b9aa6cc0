package com.mirazo.SMSBackupRestoreNetworkAddon;

import static com.mirazo.SMSBackupRestoreNetworkAddon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.client.util.DateTime;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    /**
     * Taken once per test instance and used for every setting the tests read or write.
     */
    private final Context mContext = context();

    @BeforeClass
    public static void servers() throws Exception {
        startServers();
    }

    @Before
    public void logIn() {
        // The account must be on the device; providerLogsOutAnAccountNoLongerOnTheDevice shows
        // that a stored account missing from the device is logged out.
        addGoogleAccount("me@gmail.com");
        PreferenceHelper.setStringPreference(mContext, "drive_account", "me@gmail.com");
        PreferenceHelper.setBooleanPreference(mContext, "drive_authenticated", true);
    }

    @Test
    public void providerUploadsIntoTheFolderPathOverwritesTheBackupKeepsTheExtraFileAndTrashesOldOnes() throws Exception {
        // The server's data directory is shared by all tests in the class, so random names keep
        // each test's files apart.
        String folder = "Backups-" + UUID.randomUUID();
        PreferenceHelper.setStringPreference(mContext, "drive_folder", folder + "/SMS");
        // Backups older than midnight three days ago count as old.
        PreferenceHelper.setIntPreference(mContext, "drive_delete_old_files", 3);
        File backup = backupFile("sms-" + folder + ".xml", "<smses/>");
        File extra = backupFile("calls-" + folder + ".xml", "<calls/>");

        // update returns 0 for both uploads here and -1 in the logout case below.
        assertEquals(0, update("GoogleDrive", backup.getPath(), extra.getPath()));
        // The path "<folder>/SMS" must produce exactly one top folder under root and exactly one
        // SMS folder inside it.
        String sms = only("SMS", only(folder, "root"));
        String fileId = only(backup.getName(), sms);
        // The old backup is placed after the first upload and dated one minute before the
        // three-day cutoff, so only the second run can remove it.
        JsonObject old = remoteFile("sms-old.xml", sms, daysAgoAtMidnight(3) - 60000);

        Files.write(backup.toPath(), "<smses>new</smses>".getBytes());
        Files.write(extra.toPath(), "<calls>new</calls>".getBytes());
        assertEquals(0, update("GoogleDrive", backup.getPath(), extra.getPath()));
        // The new backup content is uploaded under the same file id, replacing the old content.
        assertEquals(fileId, only(backup.getName(), sms));
        assertEquals("<smses>new</smses>", content(fileId));
        // The extra file keeps its first content even though the local copy changed, so it is not
        // overwritten.
        assertEquals("<calls/>", content(only(extra.getName(), sms)));
        // With the permanent setting unset, the old backup is trashed through its label rather
        // than removed.
        assertTrue(file(old.get("id").getAsString()).getAsJsonObject("labels").get("trashed").getAsBoolean());
        String history = PreferenceHelper.getStringPreference(mContext, "drive_history");
        assertTrue(history.contains(backup.getName() + " uploaded") && history.contains("1 old backups deleted"));
    }

    @Test
    public void providerLogsOutAnAccountNoLongerOnTheDevice() throws Exception {
        PreferenceHelper.setStringPreference(mContext, "drive_account", "gone@gmail.com");
        // The stored account is not on the device, so the upload fails with -1, the login is
        // cleared and the history asks for authentication again.
        assertEquals(-1, update("GoogleDrive", backupFile("sms-1.xml", "<smses/>").getPath(), null));
        assertFalse(PreferenceHelper.getBooleanPreference(mContext, "drive_authenticated"));
        assertEquals("", PreferenceHelper.getStringPreference(mContext, "drive_account"));
        assertTrue(PreferenceHelper.getStringPreference(mContext, "drive_history").contains(
                mContext.getString(R.string.drive_authenticate_again)));
    }

    @Test
    public void wifiOnlyUploadStopsWhenWifiIsLost() throws Exception {
        PreferenceHelper.setBooleanPreference(mContext, "drive_wifi_only", true);
        File backup = backupFile("sms-" + UUID.randomUUID() + ".xml", "<smses/>");

        // The result must be an IllegalStateException with the Wi-Fi-lost text; with no folder set
        // the target is root, which must hold no file of that name.
        Object result = updateWhileWifiChanges("GoogleDrive", backup.getPath(), true);

        assertEquals(mContext.getString(R.string.wifi_connectivity_lost), ((IllegalStateException) result).getMessage());
        assertTrue(PreferenceHelper.getStringPreference(mContext, "drive_history").contains(
                mContext.getString(R.string.wifi_connectivity_lost)));
        assertTrue(files(backup.getName(), "root").isEmpty());
    }

    @Test
    public void folderPathIsFoundPartlyCreatedOrCreated() {
        DriveHelper helper = helper();
        String top = "Top-" + UUID.randomUUID();

        // The first lookup creates both missing parts and returns the id of the innermost folder.
        String created = helper.getFolderId(top + "/A");
        String topId = only(top, "root");
        assertEquals(created, only("A", topId));
        // Leading, trailing and doubled slashes are ignored, so the same folder id comes back.
        assertEquals(created, helper.getFolderId("/" + top + "//A/"));
        // Only the missing B is created; the existing top folder is reused, as the next checks
        // confirm.
        String partly = helper.getFolderId(top + "/B");
        assertEquals(partly, only("B", topId));
        assertEquals(topId, only(top, "root"));
        // An empty path gives "root".
        assertEquals("root", helper.getFolderId(""));
    }

    @Test
    public void oldBackupsAreThoseLastModifiedBeforeMidnightDaysAgo() throws Exception {
        DriveHelper helper = helper();
        String folder = helper.getFolderId("Old-" + UUID.randomUUID());
        // The files lie one minute before and one minute after the two-day cutoff; the .txt file
        // dated 0 is very old but is skipped by its name.
        String old = remoteFile("sms-old.xml", folder, daysAgoAtMidnight(2) - 60000).get("id").getAsString();
        remoteFile("sms-recent.xml", folder, daysAgoAtMidnight(2) + 60000);
        remoteFile("sms.xml.txt", folder, 0);

        // With permanent false the old backup is only trashed, and counted once.
        assertEquals(1, helper.deleteOldFiles(folder, 2, false));
        assertTrue(file(old).getAsJsonObject("labels").get("trashed").getAsBoolean());
        // The trashed file is found again and, with permanent true, removed, so its metadata file
        // disappears.
        assertEquals(1, helper.deleteOldFiles(folder, 2, true));
        assertFalse(new File(sData, "drive/" + old + ".json").exists());
        // Zero days deletes nothing.
        assertEquals(0, helper.deleteOldFiles(folder, 0, true));
        // The recent backup and the .txt file are the two left.
        assertEquals(2, files(null, folder).size());
    }

    @Test
    public void uploadIsRetriedAfterAFailedAttempt() throws Exception {
        // The path is in the same directory as the other backups, but the file does not exist yet;
        // a thread writes it one second later.
        File backup = new File(backupFile("unused", "").getParentFile(), "sms-" + UUID.randomUUID() + ".xml");
        new Thread(() -> {
            try {
                Thread.sleep(1000);
                Files.write(backup.toPath(), "<smses/>".getBytes());
            }
            catch (Exception ex) {
                // A failure in the writer thread is rethrown unchecked, because a Runnable cannot
                // throw a checked exception.
                throw new RuntimeException(ex);
            }
        }).start();

        // uploadFile must keep trying until the file appears, then return its name.
        assertEquals(backup.getName(), helper().uploadFile(backup.getPath(), "root", true, false));
        assertEquals("<smses/>", content(only(backup.getName(), "root")));
    }

    @Test
    public void setupLogsInWithThePickedAccountAndLogsOut() throws Exception {
        // The screen is opened logged out, so the first click starts the account picker instead of
        // logging out.
        PreferenceHelper.setBooleanPreference(mContext, "drive_authenticated", false);
        DriveSetupActivity activity = Robolectric.buildActivity(DriveSetupActivity.class).setup().get();
        activity.findViewById(R.id.drive_authenticate_button).performClick();

        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
        TextView user = activity.findViewById(R.id.drive_user_textview);
        // The login completes after the result is handed back, so the user line is polled until it
        // shows the account.
        waitFor(() -> "me@gmail.com".equals(user.getText().toString()) && user.getVisibility() == View.VISIBLE);

        // The second click logs out synchronously; the flag and the hidden user line can be
        // checked at once.
        activity.findViewById(R.id.drive_authenticate_button).performClick();
        assertFalse(PreferenceHelper.getBooleanPreference(mContext, "drive_authenticated"));
        assertEquals(View.GONE, user.getVisibility());
    }

    @Test
    public void setupSavesTheSettingsAndShowsThemAgain() {
        // The history is stored beforehand only to check that the reopened screen displays it.
        PreferenceHelper.setStringPreference(mContext, "drive_history", "an upload");
        DriveSetupActivity activity = Robolectric.buildActivity(DriveSetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.drive_folder_edittext)).setText("Backups");
        // With fresh settings both boxes start unchecked, so each click checks them.
        activity.findViewById(R.id.drive_wifi_checkbox).performClick();
        activity.findViewById(R.id.drive_delete_permanently_checkbox).performClick();
        ((Spinner) activity.findViewById(R.id.drive_delete_old_files_spinner)).setSelection(2);
        activity.findViewById(R.id.drive_save_button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running the main looper lets the click on Yes, and so the save, finish before
        // isFinishing is checked.
        ShadowLooper.idleMainLooper();
        assertTrue(activity.isFinishing());

        // A new screen reads only the saved settings, so each value must come back as it was
        // entered.
        DriveSetupActivity reopened = Robolectric.buildActivity(DriveSetupActivity.class).setup().get();
        assertEquals("Backups", ((EditText) reopened.findViewById(R.id.drive_folder_edittext)).getText().toString());
        assertTrue(((CheckBox) reopened.findViewById(R.id.drive_wifi_checkbox)).isChecked());
        assertTrue(((CheckBox) reopened.findViewById(R.id.drive_delete_permanently_checkbox)).isChecked());
        assertEquals(2, ((Spinner) reopened.findViewById(R.id.drive_delete_old_files_spinner)).getSelectedItemPosition());
        assertEquals("an upload", ((TextView) reopened.findViewById(R.id.drive_history_textview)).getText().toString());
    }

    @Test
    public void setupTestUploadsATestFileIntoTheFolder() throws Exception {
        String folder = "Tests-" + UUID.randomUUID();
        // The folder is typed in but never saved; the test upload must still go into it.
        DriveSetupActivity activity = Robolectric.buildActivity(DriveSetupActivity.class).setup().get();
        ((EditText) activity.findViewById(R.id.drive_folder_edittext)).setText(folder);
        activity.findViewById(R.id.drive_test_button).performClick();

        String success = mContext.getString(R.string.drive_test_successful);
        // The upload runs in a background task, so the latest dialog is polled until it shows the
        // success text.
        waitFor(() -> success.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
        assertEquals(mContext.getString(R.string.test_file), content(only("BackupRestoreTest.txt", only(folder, "root"))));
    }

    private DriveHelper helper() {
        // A new helper is created and initialized on every call, so no state carries over between
        // uses.
        DriveHelper helper = new DriveHelper();
        helper.initialize(mContext);
        return helper;
    }

    /**
     * Seconds and milliseconds are kept from the current time, so the value can be up to 59.999 s
     * past midnight; the one-minute offsets used with it still fall clearly on the intended side.
     */
    private static long daysAgoAtMidnight(int days) {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, -days);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        return midnight.getTimeInMillis();
    }

    /** A backup already on Drive, last modified then. */
    private static JsonObject remoteFile(String title, String parent, long modified) throws Exception {
        // Seeded metadata is marked untrashed, typed text/xml and given one parent; no content
        // file is written for it.
        JsonObject file = JsonParser.parseString("{\"labels\":{\"trashed\":false},\"mimeType\":\"text/xml\"}").getAsJsonObject();
        file.addProperty("id", UUID.randomUUID().toString());
        file.addProperty("title", title);
        file.add("parents", JsonParser.parseString("[{\"id\":\"" + parent + "\"}]"));
        // The date is written in RFC 3339 as Drive metadata expects, for example
        // 2000-01-01T00:00:00.000Z for a time in UTC.
        file.addProperty("modifiedDate", new DateTime(modified).toStringRfc3339());
        // The file is written straight into the server's data directory, so the server finds it
        // without any upload.
        Files.write(new File(sData, "drive/" + file.get("id").getAsString() + ".json").toPath(), file.toString().getBytes());
        return file;
    }

    private static JsonObject file(String id) throws Exception {
        // The metadata is parsed from <id>.json; content reads the file named by the bare id
        // instead.
        return JsonParser.parseString(new String(Files.readAllBytes(new File(sData, "drive/" + id + ".json").toPath())))
                .getAsJsonObject();
    }

    private static String content(String id) throws Exception {
        return new String(Files.readAllBytes(new File(sData, "drive/" + id).toPath()));
    }

    /** The ids of the files on Drive with this title (any, if null) in this folder. */
    private static List<String> files(String title, String parent) {
        List<String> ids = new ArrayList<String>();
        // Only .json files are metadata; content files have no extension and are skipped.
        for (File metadata : new File(sData, "drive").listFiles((dir, name) -> name.endsWith(".json"))) {
            try {
                JsonObject file = file(metadata.getName().replace(".json", ""));
                if ((title == null || title.equals(file.get("title").getAsString()))
                        && file.get("parents").toString().contains("\"" + parent + "\"")) {
                    ids.add(file.get("id").getAsString());
                }
            }
            catch (Exception ex) {
                throw new RuntimeException(ex);
            }
        }
        return ids;
    }

    private static String only(String title, String parent) {
        List<String> ids = files(title, parent);
        // Fails with the title as the message unless exactly one file matches, so duplicates and
        // missing files are both caught.
        assertEquals(title, 1, ids.size());
        return ids.get(0);
    }
}
