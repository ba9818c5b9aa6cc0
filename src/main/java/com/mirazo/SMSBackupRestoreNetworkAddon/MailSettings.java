/*
 * Plain holder for the values needed to build and send one email, filled field by field from
 * stored preferences.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

public class MailSettings {
    public static final String GmailSmtpServer = "smtp.gmail.com";
    /**
     * Values for SecurityType.
     */
    public static final int SecurityTypeNone = 0;
    public static final int SecurityTypeSslTls = 1;
    public static final int SecurityTypeStartTls = 2;
    public static final String YahooSmtpServer = "smtp.mail.yahoo.com";
    public static final String HotmailSmtpServer = "smtp.live.com";

    public String Subject;
    public String Body;
    public String RecipientEmail;
    public String SenderEmail;
    public String Server;
    /**
     * The port is kept as text, as read from preferences.
     */
    public String Port;
    public int SecurityType;
    boolean UseAuthentication;
    public String UserName;
    public String Password;

}
