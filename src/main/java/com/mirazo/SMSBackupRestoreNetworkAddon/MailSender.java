package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.text.TextUtils;

import java.util.List;
import java.util.Properties;

import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.MimeMessage;

/**
 * Sends a mail with the given files attached through the SMTP server that MailSettings names. A
 * refused login reaches the caller as AuthenticationFailedException, a bad address as
 * AddressException.
 */
public class MailSender {
    private final MailSettings mMailSettings;
    private boolean mDebugging;

    public MailSender(MailSettings mailSettings) {
        mMailSettings = mailSettings;
    }

    public void setDebugging(boolean debugging) {
        mDebugging = debugging;
    }

    /**
     * Null and empty file names are skipped, as GmailHelper.sendMessage does; a null list sends
     * the mail without attachments.
     */
    public boolean send(List<String> files) throws Exception {
        Properties props = new Properties();
        props.put("mail.smtp.host", mMailSettings.Server);
        props.put("mail.smtp.port", mMailSettings.Port);
        props.put("mail.smtp.auth", String.valueOf(mMailSettings.UseAuthentication));

        switch (mMailSettings.SecurityType) {
        case MailSettings.SecurityTypeSslTls:
            props.put("mail.smtp.ssl.enable", "true");
            break;
        case MailSettings.SecurityTypeStartTls:
            props.put("mail.smtp.starttls.enable", "true");
            break;
        }

        Session session = Session.getInstance(props);
        session.setDebug(mDebugging);

        MimeMessage msg = MailHelper.createEmail(mMailSettings, props, session);
        if (files != null) {
            for (String fileName : files) {
                if (!TextUtils.isEmpty(fileName)) {
                    MailHelper.addAttachment(msg, fileName);
                }
            }
        }

        if (mMailSettings.UseAuthentication) {
            Transport.send(msg, mMailSettings.UserName, mMailSettings.Password);
        }
        else {
            Transport.send(msg);
        }

        LogHelper.logDebug("Mail sent through " + mMailSettings.Server);
        return true;
    }
}
