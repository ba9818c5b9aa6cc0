/*
 * Background task that confirms a Google credential can produce an access token and then sets the
 * preference key it was given to true. It fetches a token, invalidates it and fetches again, so
 * success depends on a fresh token. A consent request is launched under REQUEST_AUTHORIZATION and
 * counts as neither success nor failure. The activity's result handler then decides the flag. The
 * progress dialog, status refresh and failure toast are handled only while the calling activity is
 * not destroyed.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;

public class GoogleAuthTokenFetcher extends AsyncTask<Void, Void, Boolean>
{
	/**
	 * Request codes shared with the activity result handling; GmailHelper switches on the first
	 * two.
	 */
	public static final int REQUEST_ACCOUNT_PICKER = 1;
	public static final int REQUEST_AUTHORIZATION = 2;
	public static final int REQUEST_GOOGLE_PLAY_SERVICES_INSTALL = 3;

	private GoogleAccountCredential mCredential;
	private ProgressDialog mProgressDialog;
	private final AddOnActivityBase mActivity;
	private final String mPreferenceKey;
	/**
	 * Set only for errors other than a consent request, so no failure toast appears while the user
	 * is on a consent screen.
	 */
	private boolean mTokenRetrievalFailed;

	public GoogleAuthTokenFetcher(
		AddOnActivityBase callingActivity,
		String authPreference,
		GoogleAccountCredential credential)
	{
		mActivity = callingActivity;
		mPreferenceKey = authPreference;
		mCredential = credential;
		mTokenRetrievalFailed = false;
	}

	private String getToken(Activity activity)
	{
		try
		{
			LogHelper.logDebug("Requesting Token to force Authorization");
			return mCredential.getToken();
		}
		catch (UserRecoverableAuthException e)
		{
			LogHelper.logDebug("Starting Activity for Authorization");
			// After launching consent this returns null, so doInBackground reports false without
			// marking a failure.
			activity.startActivityForResult(e.getIntent(), REQUEST_AUTHORIZATION);
		}
		catch (Exception e)
		{
			LogHelper.logError("Could not perform Authorization", e);
			mTokenRetrievalFailed = true;
		}

		return null;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		if (mActivity != null && !mActivity.isActivityDestroyed())
		{
			// Invalidate first so it refreshes
			String token = getToken(mActivity);

			// A null or empty first token skips the invalidate-and-refresh step, and the check
			// below then returns false.
			if (!TextUtils.isEmpty(token))
			{
				GoogleAuthUtil.invalidateToken(mActivity, token);

				// Refresh now
				token = getToken(mActivity);
			}

			if (!TextUtils.isEmpty(token))
			{
				// Written from the background thread; onPostExecute then refreshes the activity's
				// status display.
				PreferenceHelper.setBooleanPreference(mActivity, mPreferenceKey, true);
				return true;
			}
		}
		else
		{
			LogHelper.logWarn("Activity state not valid");
		}

		return false;
	}

	@Override
	protected void onPostExecute(Boolean authenticated)
	{
		if (mActivity != null && !mActivity.isActivityDestroyed())
		{
			if (mProgressDialog != null && mProgressDialog.isShowing())
				mProgressDialog.dismiss();

			if (authenticated)
			{
				mActivity.updateAuthenticationStatus();
			}
			else if (mTokenRetrievalFailed)
			{
				Toast.makeText(mActivity, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
			}
		}
		else
		{
			LogHelper.logWarn("No valid activity or activity not in valid state to update UI");
		}
	}

	@Override
	protected void onPreExecute()
	{
		super.onPreExecute();

		// For a destroyed activity no dialog is created, which onPostExecute's null check allows
		// for.
		if (!mActivity.isActivityDestroyed())
		{
			mProgressDialog = new ProgressDialog(mActivity);
			mProgressDialog.setMessage(mActivity.getString(R.string.please_wait));
			mProgressDialog.setCanceledOnTouchOutside(false);

			mProgressDialog.show();
		}
	}
}
