/*
 * Sends e-mail through the Gmail API for one stored Google account. The credential asks only for
 * the compose scope. initialize, or a successful account pick, sets the account name and rebuilds
 * the Gmail service, so sendMessage needs one of them first. Login has two stages:
 * startAuthentication opens the account chooser, then processAuthenticatedIntent stores the chosen
 * account and starts a GoogleAuthTokenFetcher. If consent is needed, that result comes back here
 * too.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.googleapis.extensions.android.accounts.GoogleAccountManager;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Base64;
import com.google.api.services.gmail.Gmail;
import com.google.api.services.gmail.GmailScopes;
import com.google.api.services.gmail.model.Message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class GmailHelper
{
	/**
	 * Created by initialize or startAuthentication, whichever runs first; both request only
	 * GMAIL_COMPOSE.
	 */
	private GoogleAccountCredential mCredential;
	private Gmail mService;
	/**
	 * Set only by initialize; an account pick rebuilds the service without setting it.
	 */
	private boolean mInitialized;

	public GmailHelper()
	{
		this.mInitialized = false;
	}

	public void initialize(Context context)
	{
		if (mCredential == null)
		{
			mCredential = GoogleAccountCredential.usingOAuth2(
				context,
				Collections.singleton(GmailScopes.GMAIL_COMPOSE));
		}

		LogHelper.logDebug("Initialize - GmailAccount");
		// Reads the account from preferences on every call, so calling initialize again picks up a
		// changed account.
		mCredential.setSelectedAccountName(PreferenceHelper.getStringPreference(context, PreferenceKeys.GmailAccount));
		mService = getGmailService();

		mInitialized = true;
	}

	public boolean isAccountValid(Context context)
	{
		String accountName = PreferenceHelper.getStringPreference(context, PreferenceKeys.GmailAccount);
		GoogleAccountManager accountManager = new GoogleAccountManager(context);

		return accountManager.getAccountByName(accountName) != null;
	}

	public boolean isInitialized()
	{
		return mInitialized;
	}

	public void logOut(Context context)
	{
		// Only the preferences are reset; the credential and service keep the previous account
		// until the next initialize or account pick.
		PreferenceHelper.setBooleanPreference(context, PreferenceKeys.GmailAuthenticated, false);
		PreferenceHelper.setStringPreference(context, PreferenceKeys.GmailAccount, "");
	}

	public void processAuthenticatedIntent(EmailSetupActivity activity, int requestCode, int resultCode, Intent data)
	{
		LogHelper.logDebug("processAuthenticatedIntent Called");

		switch (requestCode)
		{
			case GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER :
			{
				// Needs RESULT_OK plus extras; a cancelled picker or missing data is only logged.
				if ((resultCode == Activity.RESULT_OK) && data != null
					&& data.getExtras() != null)
				{
					String accountName = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);

					LogHelper.logDebug("Got Gmail account");

					if (accountName != null)
					{
						PreferenceHelper.setStringPreference(activity, PreferenceKeys.GmailAccount, accountName);
						mCredential.setSelectedAccountName(accountName);
						// Rebuilt so the service is bound to the newly chosen account before the
						// token fetch runs.
						mService = getGmailService();

						// The fetcher sets GmailAuthenticated itself once it gets a token; if
						// consent is required, the result re-enters this method as
						// REQUEST_AUTHORIZATION.
						new GoogleAuthTokenFetcher(activity, PreferenceKeys.GmailAuthenticated, mCredential).execute();
					}
				} else
				{
					LogHelper.logDebug("User declined Account picker request");
				}

				break;
			}
			case GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION:
			{
				if (resultCode == Activity.RESULT_OK)
				{
					// Granted consent marks the account authenticated without fetching a token
					// here.
					PreferenceHelper.setBooleanPreference(activity, PreferenceKeys.GmailAuthenticated, true);
				} else
				{
					LogHelper.logDebug("User declined authorization request");
				}

				break;
			}
			default:
				break;
		}
	}

	public void sendMessage(MailSettings mailSettings, List<String> filesToSend) throws Exception
	{
		Properties props = new Properties();
		// The session is used only to build the MIME message; sending goes over the Gmail API, so
		// no mail properties are set.
		Session session = Session.getDefaultInstance(props);

		MimeMessage email = MailHelper.createEmail(mailSettings, props, session);

		// Attach the given files, if any
		if (filesToSend != null)
		{
			for (String fileName : filesToSend)
			{
				// Null and empty names in the list are skipped.
				if (!TextUtils.isEmpty(fileName))
				{
					MailHelper.addAttachment(email, fileName);
				}
			}
		}

		Message message = createMessageWithEmail(email);
		// "me" addresses the account the credential is signed in as; the returned Message replaces
		// the local one so its server id can be logged.
		message = mService.users().messages().send("me", message).execute();

		LogHelper.logDebug("Sent email Message id: " + message.getId());
	}

	public void startAuthentication(Activity activity)
	{
		if (mCredential == null)
		{
			mCredential = GoogleAccountCredential.usingOAuth2(
				activity,
				Collections.singleton(GmailScopes.GMAIL_COMPOSE));
		}

		// The chooser's result comes back to the activity under REQUEST_ACCOUNT_PICKER, the code
		// processAuthenticatedIntent handles.
		activity.startActivityForResult(mCredential.newChooseAccountIntent(), GoogleAuthTokenFetcher.REQUEST_ACCOUNT_PICKER);
	}

	private static Message createMessageWithEmail(MimeMessage email) throws MessagingException, IOException
	{
		// Serializes the whole MIME message and encodes it as URL-safe Base64, the form the API's
		// raw field takes.
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		email.writeTo(bytes);
		String encodedEmail = Base64.encodeBase64URLSafeString(bytes.toByteArray());
		Message message = new Message();
		message.setRaw(encodedEmail);
		return message;
	}

	private Gmail getGmailService()
	{
		Gmail.Builder builder = new Gmail.Builder(
			AndroidHttp.newCompatibleTransport(),
			new GsonFactory(),
			mCredential);
		builder.setApplicationName("com.mirazo.SMSBackupRestoreNetworkAddon");
		return builder.build();
	}
}
