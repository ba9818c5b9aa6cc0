/*
 * Reports whether the running device's API level equals one of the Ice Cream Sandwich or Jelly
 * Bean release codes.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon.utilities;

import android.os.Build;

public final class SdkHelper {

	@SuppressWarnings("deprecation")
	public static boolean isIceCreamSandwich() {
		// Only exact matches count, so later releases return false.
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1;
	}

	@SuppressWarnings("deprecation")
	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR2;
	}
}
