/*
 * Builds outgoing MIME mail from a MailSettings object. createEmail sets an optional sender, one
 * TO recipient, the subject and a multipart body whose first part is the plain text. addAttachment
 * then appends file parts to that multipart. Call createEmail first, because addAttachment casts
 * the message content to Multipart and fails on a message not built this way.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.text.TextUtils;

import java.io.IOException;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class MailHelper {
    public static void addAttachment(MimeMessage msg, String filename) throws Exception {
        BodyPart messageBodyPart = new MimeBodyPart();

        DataSource source = new FileDataSource(filename);
        messageBodyPart.setDataHandler(new DataHandler(source));
        // The attachment name is the data source's name, which for a FileDataSource is the file's
        // name without its directory.
        messageBodyPart.setFileName(source.getName());

        ((Multipart) msg.getContent()).addBodyPart(messageBodyPart);
    }

    public static MimeMessage createEmail(MailSettings mailSettings, Properties props, Session session)
            throws MessagingException, IOException {
        MimeMessage msg = new MimeMessage(session);
        // A null or empty sender leaves From unset.
        if (!TextUtils.isEmpty(mailSettings.SenderEmail)) {
            msg.setFrom(new InternetAddress(mailSettings.SenderEmail));
        }

        // Only one recipient is used, wrapped in an array so setRecipients can take it.
        String[] recipientAddresses = new String[] { mailSettings.RecipientEmail };
        InternetAddress[] addressTo = new InternetAddress[recipientAddresses.length];
        for (int i = 0; i < recipientAddresses.length; i++) {
            addressTo[i] = new InternetAddress(recipientAddresses[i]);
        }
        msg.setRecipients(MimeMessage.RecipientType.TO, addressTo);

        msg.setSubject(mailSettings.Subject);

        BodyPart messageBodyPart = new MimeBodyPart();
        messageBodyPart.setText(mailSettings.Body);

        Multipart multipart = new MimeMultipart();
        multipart.addBodyPart(messageBodyPart);
        msg.setContent(multipart);
        return msg;
    }
}
