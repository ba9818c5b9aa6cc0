/*
 * Shared constants for the add-on: cloud provider names, preference and intent extra keys, the
 * backup MIME type and integer result codes.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

public class Definitions {
    // Constants
    public static final String CLOUD_GOOGLE_DRIVE = "GoogleDrive";
    public static final String CLOUD_DROPBOX = "Dropbox";
    public static final String CLOUD_EMAIL = "Email";

    public static final String SETTINGS_TRANSFER_STATUS_SELECTION_NAME = "SettingsTransferStatus";
    public static final String SETTINGS_SELECTION_NAME = "Settings";

    public static final String DebugEnabledKey = "DebugEnabled";
    public static final String SendTypeKey = "SendType";
    public static final String FileNameKey = "FileName";
    public static final String ExtraFileNameKey = "ExtraFileName";
    /**
     * Intent extra that AddOnActivityBase reads to choose the dark theme.
     */
    public static final String UseDarkThemeKey = "Theme";

    /**
     * DriveHelper uses this type both when uploading backups and when selecting old ones to
     * remove.
     */
    public static final String BACKUP_FILE_MIME_TYPE = "text/xml";

    // Results
    public static final int RESULT_FAILURE = -1;
    /**
     * Failure is -1 and success 0; the positive codes name specific non-success outcomes.
     */
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_NETWORK_ERROR = 1;
    public static final int RESULT_UPLOAD_SKIPPED = 2;
}
