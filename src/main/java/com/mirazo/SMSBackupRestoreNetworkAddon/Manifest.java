/*
 * Holds the name of the custom access permission as a constant.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

public final class Manifest {
    public static final class permission {
        public static final String ACCESS = "com.mirazo.SMSBackupRestoreNetworkAddon.ACCESS";
    }
}
