/*
 * Static logger that writes to logcat only while logging is enabled, and separately keeps two
 * newest-first text logs. After initialize, every message is prepended to an in-memory buffer
 * trimmed to Capacity characters. Errors and warnings are also prepended to a string preference
 * trimmed below PreferenceLogCapacity, but only once an application context is set. getLocalLog
 * returns the newest part of the buffer followed by the stored preference log.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.content.Context;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogHelper
{
	/**
	 * Both logs put the newest entry first, so trimming to the cap drops the oldest text.
	 */
	private static final int Capacity = 50000;
	private static final int PreferenceLogCapacity = 5000;
	private static final String PreferenceName = "ErrorLog";

	private static Context mApplicationContext;
	private static boolean mLoggingEnabled;

	private static StringBuilder mLogBuilder = new StringBuilder();
	private static boolean mLocalMode = false;
	/**
	 * Time only, without padding, e.g. 9:05:03 is written as 9:5:3.
	 */
	private static DateFormat mDateFormat = new SimpleDateFormat("H:m:s", Locale.US);

	private static String mTag = "SMSBackupRestoreNetworkAddOn";

	public static String getLocalLog(int remainingSize)
	{
		// Because entries are prepended, the first remainingSize characters are the most recent;
		// e.g. 1000 on a 3000-character buffer keeps the newest 1000. The stored preference log is
		// always appended in full.
		return mLogBuilder.length() >= remainingSize ?
			mLogBuilder.substring(
				0,
				remainingSize) + "\n\nStored Logs:\n" + PreferenceHelper.getStringPreference(mApplicationContext,
					PreferenceName) :
			mLogBuilder.toString() + "\n\nStored Logs:\n" + PreferenceHelper.getStringPreference(mApplicationContext,
				PreferenceName);
	}

	public static void initialize(Context applicationContext)
	{
		Log.e(mTag, "INITIALIZE " + applicationContext);
		mApplicationContext = applicationContext;
		// Buffering starts only here; messages logged before initialize go only to logcat.
		mLocalMode = true;
	}

	public static void logDebug(String message)
	{
		if (mLoggingEnabled)
		{
			Log.d(mTag, message);
		}

		appendToLocal(message);
	}

	public static void logError(String message, Throwable exception)
	{
		if (mLoggingEnabled)
		{
			Log.e(mTag, message, exception);
		}

		// The message, exception text and full stack trace go into both stores, whatever the
		// logcat switch says.
		String messageToLog = message + " : " + exception.getMessage() + ": " + Log.getStackTraceString(exception);

		appendToLocal("ERROR! " + messageToLog);
		logToPreferences(messageToLog);
	}

	public static void logError(String message)
	{
		if (mLoggingEnabled)
		{
			Log.e(mTag, message);
		}

		appendToLocal("ERROR! " + message + ": ");
		logToPreferences(message);
	}

	public static void logWarn(String message)
	{
		if (mLoggingEnabled)
		{
			Log.w(mTag, message);
		}

		appendToLocal("WARN! " + message + ": ");
		logToPreferences(message);
	}

	public static void logInfo(String message)
	{
		if (mLoggingEnabled)
		{
			Log.i(mTag, message);
		}

		appendToLocal(message);
	}

	public static void setLoggingEnabled(Context context, boolean enable)
	{
		mLoggingEnabled = enable;
		PreferenceHelper.setBooleanPreference(context, PreferenceKeys.EnableLogging, enable);
	}

	private static void appendToLocal(String string)
	{
		if (mLocalMode)
		{
			// Each entry is inserted at the front with a leading newline and timestamp.
			mLogBuilder.insert(0, "\n" + mDateFormat.format(new Date()) + ": " + string);

			if (mLogBuilder.length() > Capacity)
			{
				mLogBuilder.setLength(Capacity);
			}
		}
	}

	private static void logToPreferences(String message)
	{
		if (mApplicationContext != null)
		{
			try
			{
				String errorLog = PreferenceHelper.getStringPreference(mApplicationContext, PreferenceName);

				errorLog = mDateFormat.format(new Date()) + ": " + message + "\n" + errorLog;

				if (errorLog.length() > PreferenceLogCapacity)
				{
					// Over the cap, the log is cut to PreferenceLogCapacity - 1 characters, e.g.
					// 4999.
					errorLog = errorLog.substring(0, PreferenceLogCapacity - 1);
				}

				PreferenceHelper.setStringPreference(mApplicationContext, PreferenceName, errorLog);
			} catch (Exception ex)
			{
				// Reported with Log.e directly, since calling logError here would re-enter this
				// method.
				Log.e(mTag, "Could not store log to Preferences", ex);
			}
		}
	}
}
