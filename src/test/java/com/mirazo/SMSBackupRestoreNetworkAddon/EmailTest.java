/*
 * Robolectric tests of the Email provider, MailSender and EmailSetupActivity. SMTP sends are
 * checked in sGreenMail, which is emptied before each test. Gmail sends are checked as files under
 * sData/gmail/<account>. The service spinner positions the tests rely on are: 0 with no server, 1
 * Gmail, 2 smtp.live.com, 3 smtp.mail.yahoo.com, 4 smtp.gmail.com and 5 any other server. Choosing
 * a position changes which fields show and which checks Save makes, so select idles the main
 * looper before anything else is done.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import static com.mirazo.SMSBackupRestoreNetworkAddon.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.icegreen.greenmail.util.GreenMailUtil;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;

import javax.mail.MessagingException;

@RunWith(RobolectricTestRunner.class)
public class EmailTest {
    private final Context mContext = context();

    @BeforeClass
    public static void servers() throws Exception {
        startServers();
    }

    @Before
    public void emptyMailboxes() throws Exception {
        sGreenMail.purgeEmailFromAllMailboxes();
        sGreenMail.setUser("phone@example.com", "phone@example.com", "right");
    }

    @Test
    public void providerSendsBothFilesThroughTheSavedSmtpServer() throws Exception {
        // localhost on port 587 with no login. The stored password is then the encryption of an
        // empty string.
        saveSmtpSettings("localhost", "587", false, null);
        File backup = backupFile("sms-1.xml", "<smses/>");
        File extra = backupFile("calls-1.xml", "<calls/>");

        assertEquals(0, update("Email", backup.getPath(), extra.getPath()));

        // Both files go out in one message, which holds both names and the backup's content.
        assertEquals(1, sGreenMail.getReceivedMessages().length);
        String message = GreenMailUtil.getWholeMessage(sGreenMail.getReceivedMessages()[0]);
        assertTrue(message.contains("sms-1.xml") && message.contains("calls-1.xml") && message.contains("<smses/>"));
    }

    @Test
    public void providerSkipsWifiOnlyMailWithoutWifiAndFailsARefusedLogin() throws Exception {
        File backup = backupFile("sms-1.xml", "<smses/>");
        // Yahoo's preset with a login whose password is "wrong". The refusal comes back from
        // update as an IllegalStateException carrying authentication_failed, not as a return code.
        saveSmtpSettings("smtp.mail.yahoo.com", "465", true, "wrong");
        PreferenceHelper.setIntPreference(mContext, "email_security_type", MailSettings.SecurityTypeSslTls);
        try {
            update("Email", backup.getPath(), null);
            fail();
        }
        catch (IllegalStateException ex) {
            assertEquals(mContext.getString(R.string.authentication_failed), ex.getMessage());
        }

        // With Wi-Fi only turned on and Wi-Fi off, update returns 2 and sends nothing, not even
        // the failing login.
        PreferenceHelper.setBooleanPreference(mContext, "email_wifi_only", true);
        ((WifiManager) mContext.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);
        assertEquals(2, update("Email", backup.getPath(), null));
        assertEquals(0, sGreenMail.getReceivedMessages().length);
    }

    @Test
    public void providerSendsThroughGmailAsTheStoredAccountAndLogsOutAGoneOne() throws Exception {
        // The account is added to the device, and is named as the Gmail account to send from.
        addGoogleAccount("me@gmail.com");
        PreferenceHelper.setStringPreference(mContext, "gmail_account", "me@gmail.com");
        PreferenceHelper.setStringPreference(mContext, "email_recipient", "me@gmail.com");
        File backup = backupFile("sms-2.xml", "<smses/>");

        assertEquals(0, update("Email", backup.getPath(), backupFile("calls-2.xml", "<calls/>").getPath()));
        // Gmail sends are written under sData/gmail/<account>. The last listed file is read and
        // must name both attachments.
        File[] sent = new File(sData, "gmail/me@gmail.com").listFiles();
        String message = new String(Files.readAllBytes(sent[sent.length - 1].toPath()));
        assertTrue(message.contains("sms-2.xml") && message.contains("calls-2.xml"));

        // If the saved account is not on the device, the provider returns -1 and clears
        // gmail_account to "".
        PreferenceHelper.setStringPreference(mContext, "gmail_account", "gone@gmail.com");
        assertEquals(-1, update("Email", backup.getPath(), null));
        assertEquals("", PreferenceHelper.getStringPreference(mContext, "gmail_account"));
    }

    @Test
    public void saveStoresTheServiceAndTheEncryptedPasswordAndReopensWithThem() throws Exception {
        EmailSetupActivity activity = open();
        // Position 5 is the custom server, the only choice that shows the server field.
        select(activity, 5);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.smtp_server_edittext).getVisibility());
        type(activity, R.id.smtp_sender_edittext, "phone@example.com");
        type(activity, R.id.smtp_recipient_edittext, "me@example.com");
        type(activity, R.id.smtp_server_edittext, "mail.example.com");
        type(activity, R.id.smtp_port_edittext, "2525");
        ((CheckBox) activity.findViewById(R.id.smtp_require_login_checkbox)).setChecked(true);
        type(activity, R.id.smtp_username_edittext, "phone");
        type(activity, R.id.smtp_password_edittext, "secret");
        ((Spinner) activity.findViewById(R.id.smtp_security_type_spinner)).setSelection(2);
        activity.findViewById(R.id.smtp_save_button).performClick();

        assertTrue(activity.isFinishing());
        String stored = PreferenceHelper.getStringPreference(mContext, "email_password");
        // The password is stored encrypted, and CryptoHelper.decryptData gives the typed text
        // back.
        assertNotEquals("secret", stored);
        assertEquals("secret", CryptoHelper.decryptData(stored));
        assertEquals("mail.example.com", PreferenceHelper.getStringPreference(mContext, "email_server"));
        assertEquals(2, PreferenceHelper.getIntPreference(mContext, "email_security_type"));

        // Reopening picks service 5 again from the saved server and fills the password field with
        // the decrypted text.
        EmailSetupActivity reopened = open();
        assertEquals(5, ((Spinner) reopened.findViewById(R.id.smtp_service_type_spinner)).getSelectedItemPosition());
        assertEquals("secret", ((EditText) reopened.findViewById(R.id.smtp_password_edittext)).getText().toString());
        // Switching to Gmail and back must keep the login fields visible, since the require-login
        // box is still checked.
        select(reopened, 1);
        select(reopened, 5);
        assertEquals(View.VISIBLE, reopened.findViewById(R.id.smtp_login_settings_linearlayout).getVisibility());
    }

    @Test
    public void theServiceIsGuessedFromTheSavedServer() {
        // Parallel arrays: servers[i] must reopen the screen at services[i]. The server is passed
        // as the assertion message, so a failure names the case.
        String[] servers = { "", "smtp.live.com", "smtp.mail.yahoo.com", "smtp.gmail.com", "mail.example.com" };
        int[] services = { 0, 2, 3, 4, 5 };
        for (int i = 0; i < servers.length; i++) {
            PreferenceHelper.setStringPreference(mContext, "email_server", servers[i]);
            Spinner spinner = (Spinner) open().findViewById(R.id.smtp_service_type_spinner);
            assertEquals(servers[i], services[i], spinner.getSelectedItemPosition());
        }
    }

    @Test
    public void presetServicesFillServerPortAndSecurity() {
        // For a preset at position i + 2, saving must store servers[i], ports[i] and
        // securityTypes[i]. For example, position 3 stores smtp.mail.yahoo.com, "465" and SSL/TLS.
        // The username is also saved as the sender and turns on authentication.
        String[] servers = { "smtp.live.com", "smtp.mail.yahoo.com", "smtp.gmail.com" };
        String[] ports = { "587", "465", "465" };
        int[] securityTypes = { MailSettings.SecurityTypeStartTls, MailSettings.SecurityTypeSslTls, MailSettings.SecurityTypeSslTls };
        for (int i = 0; i < servers.length; i++) {
            EmailSetupActivity activity = open();
            select(activity, i + 2);
            type(activity, R.id.smtp_username_edittext, "me@example.com");
            type(activity, R.id.smtp_password_edittext, "secret");
            type(activity, R.id.smtp_recipient_edittext, "me@example.com");
            activity.findViewById(R.id.smtp_save_button).performClick();

            assertTrue(activity.isFinishing());
            assertEquals(servers[i], PreferenceHelper.getStringPreference(mContext, "email_server"));
            assertEquals(ports[i], PreferenceHelper.getStringPreference(mContext, "email_port"));
            assertEquals(securityTypes[i], PreferenceHelper.getIntPreference(mContext, "email_security_type"));
            assertEquals("me@example.com", PreferenceHelper.getStringPreference(mContext, "email_sender"));
            assertTrue(PreferenceHelper.getBooleanPreference(mContext, "email_use_authentication"));
        }
    }

    @Test
    public void validationStopsAtTheFirstMistakeInTheServicesOrderAndSavesNothing() {
        EmailSetupActivity activity = open();
        select(activity, 5);
        ((CheckBox) activity.findViewById(R.id.smtp_require_login_checkbox)).setChecked(true);
        assertSaveSays(activity, R.string.smtp_please_enter_sender);
        type(activity, R.id.smtp_sender_edittext, "phone@example.com");
        assertSaveSays(activity, R.string.smtp_please_enter_recipient);
        // "me@example" has no dot after the @, and the test expects it to be refused as an invalid
        // recipient.
        type(activity, R.id.smtp_recipient_edittext, "me@example");
        assertSaveSays(activity, R.string.smtp_please_enter_valid_recipient);
        type(activity, R.id.smtp_recipient_edittext, "me@example.com");
        assertSaveSays(activity, R.string.smtp_please_enter_server);
        type(activity, R.id.smtp_server_edittext, "mail.example.com");
        assertSaveSays(activity, R.string.smtp_please_enter_port);
        type(activity, R.id.smtp_port_edittext, "25");
        assertSaveSays(activity, R.string.smtp_please_enter_username);
        type(activity, R.id.smtp_username_edittext, "phone");
        assertSaveSays(activity, R.string.smtp_please_enter_password);

        // Yahoo needs the username to be a full address, so "phone" fails as invalid, while an
        // empty username fails as missing.
        select(activity, 3);
        assertSaveSays(activity, R.string.smtp_please_enter_valid_username);
        type(activity, R.id.smtp_username_edittext, "");
        assertSaveSays(activity, R.string.smtp_please_enter_username);

        // Gmail without a logged-in account fails with login_before_test. None of the earlier
        // attempts stored the server.
        select(activity, 1);
        assertSaveSays(activity, R.string.login_before_test);
        assertEquals("", PreferenceHelper.getStringPreference(mContext, "email_server"));
    }

    @Test
    public void testSendsOneMessageWithTheValuesOnScreenAndShowsTheResult() throws Exception {
        EmailSetupActivity activity = open();
        select(activity, 3);
        type(activity, R.id.smtp_username_edittext, "phone@example.com");
        type(activity, R.id.smtp_password_edittext, "right");
        type(activity, R.id.smtp_recipient_edittext, "me@example.com");
        activity.findViewById(R.id.smtp_test_button).performClick();
        // Polled, because the result dialog appears only after the send finishes.
        waitFor(() -> dialogIs(mContext.getString(R.string.smtp_test_successful)));
        assertEquals(1, sGreenMail.getReceivedMessages().length);

        // The wrong password gives the unsuccessful dialog, wrapped around authentication_failed.
        type(activity, R.id.smtp_password_edittext, "wrong");
        activity.findViewById(R.id.smtp_test_button).performClick();
        waitFor(() -> dialogIs(String.format(mContext.getString(R.string.smtp_test_unsuccessful),
                mContext.getString(R.string.authentication_failed))));
    }

    @Test
    public void gmailLogsInWithThePickedAccountAndLogsOut() throws Exception {
        addGoogleAccount("me@gmail.com");
        EmailSetupActivity activity = open();
        // a result that comes back before the Gmail helper is set up, as on a recreated screen
        activity.onActivityResult(GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER, Activity.RESULT_OK, null);
        select(activity, 1);
        activity.findViewById(R.id.gmail_authenticate_button).performClick();

        // The log-in click asks for an account with REQUEST_ACCOUNT_PICKER. Feeding the chosen
        // name back completes the login.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK,
                new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "me@gmail.com"));
        TextView user = activity.findViewById(R.id.gmail_user_textview);
        // Polled, because the account name is shown only after the login finishes.
        waitFor(() -> "me@gmail.com".equals(user.getText().toString()) && user.getVisibility() == View.VISIBLE);
        assertTrue(PreferenceHelper.getBooleanPreference(mContext, "gmail_authenticated"));

        // Clicking again while logged in logs out and turns the button back into log_in.
        activity.findViewById(R.id.gmail_authenticate_button).performClick();
        assertFalse(PreferenceHelper.getBooleanPreference(mContext, "gmail_authenticated"));
        assertEquals(mContext.getString(R.string.log_in),
                ((TextView) activity.findViewById(R.id.gmail_authenticate_button)).getText().toString());
    }

    @Test
    public void mailSenderUsesTheSecurityTypeItIsGiven() throws Exception {
        // send(null) returns true when the message goes out. SSL/TLS on 465 and STARTTLS on 587
        // both work here.
        assertTrue(new MailSender(settings("smtp.gmail.com", "465", MailSettings.SecurityTypeSslTls)).send(null));
        assertTrue(new MailSender(settings("smtp.live.com", "587", MailSettings.SecurityTypeStartTls)).send(null));
        try {
            // SSL/TLS against localhost's port 587 must throw MessagingException. The count of 2
            // shows that only the first two sends reached sGreenMail.
            new MailSender(settings("localhost", "587", MailSettings.SecurityTypeSslTls)).send(null);
            fail();
        }
        catch (MessagingException expected) {
        }
        assertEquals(2, sGreenMail.getReceivedMessages().length);
    }

    /**
     * Builds settings with no login fields and an empty body, for a mail without authentication.
     */
    private MailSettings settings(String server, String port, int securityType) {
        MailSettings settings = new MailSettings();
        settings.Server = server;
        settings.Port = port;
        settings.SecurityType = securityType;
        settings.SenderEmail = "phone@example.com";
        settings.RecipientEmail = "me@example.com";
        settings.Body = "";
        return settings;
    }

    /**
     * Stores a full SMTP setup. The password is saved encrypted, and as the encryption of "" when
     * no login is used.
     */
    private void saveSmtpSettings(String server, String port, boolean login, String password) throws Exception {
        PreferenceHelper.setStringPreference(mContext, "email_recipient", "me@example.com");
        PreferenceHelper.setStringPreference(mContext, "email_sender", "phone@example.com");
        PreferenceHelper.setStringPreference(mContext, "email_subject", "Backup");
        PreferenceHelper.setStringPreference(mContext, "email_body", "Attached");
        PreferenceHelper.setStringPreference(mContext, "email_server", server);
        PreferenceHelper.setStringPreference(mContext, "email_port", port);
        PreferenceHelper.setBooleanPreference(mContext, "email_use_authentication", login);
        PreferenceHelper.setStringPreference(mContext, "email_username", "phone@example.com");
        PreferenceHelper.setStringPreference(mContext, "email_password", CryptoHelper.encryptData(login ? password : ""));
    }

    private static EmailSetupActivity open() {
        return Robolectric.buildActivity(EmailSetupActivity.class).setup().get();
    }

    /**
     * Idling the main looper lets the spinner's selection handler run, so the screen has switched
     * fields before the test types or saves.
     */
    private static void select(EmailSetupActivity activity, int service) {
        ((Spinner) activity.findViewById(R.id.smtp_service_type_spinner)).setSelection(service);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void type(EmailSetupActivity activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    /**
     * Save must show the given message in a dialog and leave the screen open.
     */
    private void assertSaveSays(EmailSetupActivity activity, int message) {
        activity.findViewById(R.id.smtp_save_button).performClick();
        assertTrue(dialogIs(mContext.getString(message)));
        assertFalse(activity.isFinishing());
    }

    /**
     * Returns false while no dialog has been shown yet, so it is safe to poll.
     */
    private static boolean dialogIs(String message) {
        return ShadowAlertDialog.getLatestAlertDialog() != null
                && message.equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
    }
}
