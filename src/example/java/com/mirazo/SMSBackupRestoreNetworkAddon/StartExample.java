/*
 * Runs the whole add-on once as a single Robolectric JUnit test and prints each outcome rather
 * than asserting it. servers() brings up the servers once for the class; start() then needs the
 * -Dbackup property, fills in and saves each setup screen by calling its widgets directly, sends
 * the backup with update for each send type, and lists the server's files and the query results.
 * The three screens run before any send, so their saved settings are in place when update is
 * called.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import static com.mirazo.SMSBackupRestoreNetworkAddon.TestSupport.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.widget.EditText;
import android.widget.Spinner;

import com.dropbox.client2.android.AuthActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/**
 * The start (see README): plays the main app and the person at the screen. It brings up the SMTP
 * server and the stand-in server, sets up Email, Dropbox and Google Drive through their screens,
 * sends the backup file named by -Dbackup with each, runs the three queries and prints what
 * happened and where each file landed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    /**
     * The same start extras are handed to each of the three setup screens built below.
     */
    private static final Intent MAIN_APP_EXTRAS = new Intent().putExtra("Theme", false).putExtra("DebugEnabled", true);

    /**
     * Runs once, before start, so the SMTP and Drive servers are already listening when the
     * screens and sends use them.
     */
    @BeforeClass
    public static void servers() throws Exception {
        startServers();
    }

    @Test
    public void start() throws Exception {
        // The path must name an existing regular file; a directory or a missing file stops the run
        // with the usage message before any server user or account is set up.
        File backup = new File(System.getProperty("backup"));
        if (!backup.isFile()) {
            throw new IllegalArgumentException("Name a backup file: -Dbackup=/path/to/backup.xml");
        }
        // The SMTP server is given the same login name and password that the Email screen types in
        // below, so the send is accepted.
        sGreenMail.setUser("phone@example.com", "phone@example.com", "secret");
        // The account goes onto the device first, so the account name returned to the Drive screen
        // below names an account that exists.
        addGoogleAccount("me@gmail.com");

        EmailSetupActivity email = Robolectric.buildActivity(EmailSetupActivity.class, MAIN_APP_EXTRAS).setup().get();
        ((Spinner) email.findViewById(R.id.smtp_service_type_spinner)).setSelection(3);
        // Spinner selection callbacks are posted to the main looper, so idling it lets the screen
        // react to the chosen service before the fields are typed in.
        ShadowLooper.idleMainLooper();
        ((EditText) email.findViewById(R.id.smtp_username_edittext)).setText("phone@example.com");
        ((EditText) email.findViewById(R.id.smtp_password_edittext)).setText("secret");
        ((EditText) email.findViewById(R.id.smtp_recipient_edittext)).setText("me@example.com");
        ((EditText) email.findViewById(R.id.smtp_subject_edittext)).setText("Backup");
        // Save only closes the screen when it accepts the settings, so isFinishing printed on the
        // next line shows whether they were saved.
        email.findViewById(R.id.smtp_save_button).performClick();
        System.out.println("Email set up (Yahoo! Mail): " + email.isFinishing());

        ActivityController<DropboxSetupActivity> dropboxScreen =
                Robolectric.buildActivity(DropboxSetupActivity.class, MAIN_APP_EXTRAS).setup();
        DropboxSetupActivity dropbox = dropboxScreen.get();
        // Clicking only records the start of AuthActivity; Robolectric does not launch it.
        dropbox.findViewById(R.id.dropbox_authenticate_button).performClick();
        // So the captured intent is used to build and create AuthActivity here.
        Robolectric.buildActivity(AuthActivity.class, shadowOf(dropbox).getNextStartedActivity()).create();
        // Pausing and resuming the Dropbox screen makes it pick up the sign-in result in its
        // onResume.
        dropboxScreen.pause().resume();
        // Storing the authenticated flag may finish after resume returns, so the flag is polled
        // until it is set.
        waitFor(() -> PreferenceHelper.getBooleanPreference(dropbox, "dropbox_authenticated"));
        ((EditText) dropbox.findViewById(R.id.dropbox_folder_edittext)).setText("Backups");
        dropbox.findViewById(R.id.dropbox_save_button).performClick();
        System.out.println("Dropbox set up as " + PreferenceHelper.getStringPreference(dropbox, "dropbox_account"));

        DriveSetupActivity drive = Robolectric.buildActivity(DriveSetupActivity.class, MAIN_APP_EXTRAS).setup().get();
        drive.findViewById(R.id.drive_authenticate_button).performClick();
        // The click started the account picker for a result; handing back RESULT_OK with the
        // account name reaches the screen's onActivityResult as if the user had picked it.
        shadowOf(drive).receiveResult(shadowOf(drive).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
        // Drive login completes after the result is handed back, so the stored flag is polled
        // rather than read once.
        waitFor(() -> PreferenceHelper.getBooleanPreference(drive, "drive_authenticated"));
        ((EditText) drive.findViewById(R.id.drive_folder_edittext)).setText("Backups/SMS");
        drive.findViewById(R.id.drive_save_button).performClick();
        System.out.println("Google Drive set up as " + PreferenceHelper.getStringPreference(drive, "drive_account"));

        for (String sendType : new String[] { "Email", "Dropbox", "GoogleDrive" }) {
            // Each send type gets the same backup path and no second file; the value update
            // returns is printed as is.
            System.out.println("update(" + sendType + ") = " + update(sendType, backup.getPath(), null));
        }
        // Reading element 0 needs at least one message on the SMTP server, so the Email send must
        // have arrived by now or this line throws.
        System.out.println("Email received by the SMTP server: " + sGreenMail.getReceivedMessages().length
                + " message(s), subject " + sGreenMail.getReceivedMessages()[0].getSubject());
        // The walk is closed by try-with-resources so its open directory handles are released.
        try (Stream<Path> files = Files.walk(sData.toPath())) {
            // Casting the method reference to Iterable lets the filtered stream drive a for-each
            // loop.
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                // a Drive file's metadata tells its title and folder; its content is beside it
                System.out.println("Stand-in server keeps: " + file
                        + (file.toString().endsWith(".json") ? " " + new String(Files.readAllBytes(file)) : ""));
            }
        }

        // Each of the three selections is queried in turn, and its rows are printed one per line.
        for (String selection : new String[] { "SettingsTransferStatus", "Settings", "Log" }) {
            Cursor cursor = query(selection);
            while (cursor.moveToNext()) {
                // Column 0 is always printed; " = " and column 1 are added only for cursors with
                // more than one column.
                System.out.println("query(" + selection + "): " + cursor.getString(0)
                        + (cursor.getColumnCount() > 1 ? " = " + cursor.getString(1) : ""));
            }
            // Each cursor is closed before the next selection is queried.
            cursor.close();
        }
    }
}
