/*
 * Holds one fixed string constant per stored setting so that every caller spells each setting key
 * the same way. The constants are grouped by prefix into Gmail, Drive, Dropbox and email settings,
 * plus a logging switch and a transfer marker.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

public class PreferenceKeys {
	/**
	 * Gmail has only an account key and an authenticated flag, with no folder, history, delete or
	 * Wi-Fi-only key like Drive and Dropbox have.
	 */
	public static final String GmailAccount = "gmail_account";
	public static final String GmailAuthenticated = "gmail_authenticated";
	public static final String DriveFolder = "drive_folder";
	public static final String DriveHistory = "drive_history";
	public static final String DriveAccount = "drive_account";
	public static final String DriveAuthenticated = "drive_authenticated";
	/**
	 * Drive has two delete keys, one for removing old files and one for removing them permanently,
	 * while Dropbox has only the first.
	 */
	public static final String DriveDeleteOldFiles = "drive_delete_old_files";
	public static final String DriveDeleteOldFilesPermanently = "drive_delete_old_files_permanently";
	public static final String DriveWifiOnly = "drive_wifi_only";
	public static final String DropboxFolder = "dropbox_folder";
	public static final String DropboxHistory = "dropbox_history";
	public static final String DropboxAuthenticated = "dropbox_authenticated";
	public static final String DropboxDeleteOldFiles = "dropbox_delete_old_files";
	public static final String DropboxWifiOnly = "dropbox_wifi_only";
	/**
	 * Dropbox has an OAuth2 secret key and also a separate token key and token secret pair below.
	 */
	public static final String DropboxOAuth2Secret = "dropbox_oauth2_secret";
	public static final String DropboxAccount = "dropbox_account";
	public static final String DropboxTokenKey = "dropbox_token_key";
	public static final String DropboxTokenSecret = "dropbox_token_secret";
	public static final String EmailWifiOnly = "email_wifi_only";
	public static final String EmailRecipient = "email_recipient";
	public static final String EmailSender = "email_sender";
	public static final String EmailSubject = "email_subject";
	public static final String EmailBody = "email_body";
	public static final String EmailServer = "email_server";
	public static final String EmailPort = "email_port";
	public static final String EmailSecurityType = "email_security_type";
	/**
	 * Unlike the other values, this one has a space and capital letters, so lookups must use the
	 * constant rather than a lowercase snake_case form.
	 */
	public static final String EnableLogging = "Enable Logging";
	public static final String EmailUseAuthentication = "email_use_authentication";
	public static final String EmailUserName = "email_username";
	public static final String EmailPassword = "email_password";
	public static final String EmailServiceType = "email_service_type";
	/**
	 * The constant's name is upper case, unlike the others, but its value keeps the same lowercase
	 * snake_case form.
	 */
	public static final String SETTINGS_TRANSFERRED = "settings_transferred";
}
