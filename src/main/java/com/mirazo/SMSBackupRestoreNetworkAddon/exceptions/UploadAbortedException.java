package com.mirazo.SMSBackupRestoreNetworkAddon.exceptions;

import java.io.IOException;

/**
 * Exception thrown when an upload is aborted.
 * 
 */
public class UploadAbortedException extends IOException {

	/**
	 * Construct a new instance.
	 * 
	 * @param errorMessage
	 *            The error message.
	 */
	public UploadAbortedException(String errorMessage) {
		// Being an IOException, an abort is also caught by plain IOException handlers.
		super(errorMessage);
	}
}
