/*
 * Lets the user set up how backups are emailed. The user picks a service type in a spinner, and
 * that choice shows or hides the matching input fields. onCreate fills every field from saved
 * preferences and restores the saved service type. When no type is stored, it infers one from the
 * saved server and Gmail account. The new Gmail type signs in through GmailHelper after a Google
 * Play services check; the other types send over SMTP through MailSender. Both Test and Save call
 * validate() and then createMailSettings(). Test sends in a background task; Save encrypts the
 * password, writes the preferences and closes the activity.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.regex.Pattern;

import javax.mail.AuthenticationFailedException;

/**
 * Shows one screen whose fields change with the selected service; the spinner position is the
 * state that drives validation, settings building and saving.
 */
public class EmailSetupActivity extends AddOnActivityBase 
{
	/**
	 * Created lazily the first time the new Gmail type is selected, so it stays null if that type
	 * is never chosen or setup throws; code that reads it must allow for null.
	 */
	private GmailHelper mHelper;

	/**
	 * Positions in the service spinner, in the same order as serviceArrayItems in onCreate; the
	 * same int is saved as the EmailServiceType preference, so reordering either breaks saved
	 * choices.
	 */
	private static final int ServiceTypeSelect = 0;
	private static final int ServiceTypeGmailNew = 1;
	private static final int ServiceTypeHotmail = 2;
	private static final int ServiceTypeYahoo = 3;
	private static final int ServiceTypeGmailLegacy = 4;
	private static final int ServiceTypeCustom = 5;
	private static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");

	private TextView mServerTextView;
	private TextView mPortTextView;
	private TextView mSecurityTextView;
	private TextView mSenderEmailTextView;
	private TextView mAppPasswordTextView;
	private TextView mAuthenticationStatusTextView;
	private TextView mAuthenticatedUserTextView;
	private Button mAuthenticateButton;
	private EditText mServerEditText;
	private EditText mPortEditText;
	private EditText mUserNameEditText;
	private EditText mPasswordEditText;
	private EditText mSenderEditText;
	private EditText mRecipientEditText;
	private EditText mSubjectEditText;
	private EditText mBodyEditText;
	private CheckBox mUseAuthenticationCheckBox;
	private CheckBox mWifiOnlyCheckBox;
	private Spinner mSecuritySpinner;
	private Spinner mServiceTypeSpinner;
	private LinearLayout mAuthenticationLinearLayout;
	private LinearLayout mControlsLinearLayout;

	/**
	 * Views are bound and listeners attached before the saved values are loaded, so loading a
	 * value triggers the visibility rules tied to it.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		Intent startIntent = this.getIntent();
		// The debug flag is applied only when the launching intent carries the key; otherwise the
		// current logging setting is left as it is.
		if (startIntent != null && startIntent.hasExtra(Definitions.DebugEnabledKey))
		{
			LogHelper.setLoggingEnabled(this, startIntent.getBooleanExtra(Definitions.DebugEnabledKey, false));
		}

		this.setContentView(R.layout.email_setup_activity);

		mAppPasswordTextView = (TextView)findViewById(R.id.gmail_app_password_textview);
		// Makes links inside the app-password hint clickable.
		mAppPasswordTextView.setMovementMethod(LinkMovementMethod.getInstance());
		mServerTextView = (TextView)findViewById(R.id.smtp_server_textview);
		mPortTextView = (TextView)findViewById(R.id.smtp_port_textview);
		mSecurityTextView = (TextView)findViewById(R.id.smtp_security_type_textview);
		mSenderEmailTextView = (TextView)findViewById(R.id.smtp_sender_textview);
		mServerEditText = (EditText)findViewById(R.id.smtp_server_edittext);
		mPortEditText = (EditText)findViewById(R.id.smtp_port_edittext);
		mUserNameEditText = (EditText)findViewById(R.id.smtp_username_edittext);
		mPasswordEditText = (EditText)findViewById(R.id.smtp_password_edittext);
		mSenderEditText = (EditText)findViewById(R.id.smtp_sender_edittext);
		mRecipientEditText = (EditText)findViewById(R.id.smtp_recipient_edittext);
		mSubjectEditText = (EditText)findViewById(R.id.smtp_subject_edittext);
		mBodyEditText = (EditText)findViewById(R.id.smtp_body_edittext);
		mUseAuthenticationCheckBox = (CheckBox)findViewById(R.id.smtp_require_login_checkbox); 
		mSecuritySpinner = (Spinner)findViewById(R.id.smtp_security_type_spinner); 
		mServiceTypeSpinner = (Spinner)findViewById(R.id.smtp_service_type_spinner); 
		mAuthenticationLinearLayout = (LinearLayout)findViewById(R.id.smtp_login_settings_linearlayout);
		mControlsLinearLayout = (LinearLayout)findViewById(R.id.smtp_controls_linearlayout);
		mAuthenticationStatusTextView = (TextView)findViewById(R.id.gmail_authentication_status_textview);
		mAuthenticatedUserTextView = (TextView)findViewById(R.id.gmail_user_textview);
		mAuthenticateButton = (Button)findViewById(R.id.gmail_authenticate_button);
		// Toggles the Gmail sign-in: logs out when the saved flag says authenticated, otherwise
		// starts authentication, but only once Play services reports SUCCESS.
		mAuthenticateButton.setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				try
				{
					if(PreferenceHelper.getBooleanPreference(EmailSetupActivity.this, PreferenceKeys.GmailAuthenticated))
					{
						mHelper.logOut(EmailSetupActivity.this);
					}
					else
					{
						int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(EmailSetupActivity.this);

						if (status != ConnectionResult.SUCCESS)
						{
							Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(status, EmailSetupActivity.this, GoogleAuthTokenFetcher.REQUEST_GOOGLE_PLAY_SERVICES_INSTALL);
							// When Play services can resolve the problem itself, its own dialog is
							// shown; otherwise a generic message is shown. Both paths return
							// early, so the status is not refreshed here.
							if(errorDialog != null)
							{
								errorDialog.show();
								return;
							}
							
							AlertDialogHelper.DisplayMessage(EmailSetupActivity.this, 
									EmailSetupActivity.this.getString(R.string.common_google_play_services_unknown_issue)); 
							return;
						}
						else
						{
							mHelper.startAuthentication(EmailSetupActivity.this);
						}
					}
				}
				catch(Exception ex)
				{
					// Any failure is only logged, and the status below is still refreshed from the
					// stored flag.
					LogHelper.logError("could not authenticate", ex);
				}
				
				updateAuthenticationStatus();
			}
		});

		// Positions must line up with the ServiceType constants. For example, index 4 is the
		// legacy Gmail entry, so ServiceTypeGmailLegacy is 4.
		String[] serviceArrayItems = new String[]{getString(R.string.smtp_service_select), "Gmail", "Hotmail/Outlook.com", "Yahoo! Mail", "Gmail (Legacy)", getString(R.string.smtp_service_custom)}; 
		ArrayAdapter<String> serviceAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, serviceArrayItems);
		serviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mServiceTypeSpinner.setAdapter(serviceAdapter);
		mServiceTypeSpinner.setPromptId(R.string.smtp_service_label);

		// Hides the login fields whenever authentication is unchecked; setting the saved value
		// later fires this only if the value changes.
		mUseAuthenticationCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener()
		{
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
			{
				mAuthenticationLinearLayout.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			}
		});

		// Spinner positions double as the security type: in the Custom case createMailSettings
		// saves the selected position straight into SecurityType, so this order must match the
		// security codes.
		String[] securityArrayItems = new String[]{getString(R.string.smtp_security_none_label), getString(R.string.smtp_security_ssl_label), getString(R.string.smtp_security_starttls_label)}; 
		ArrayAdapter<String> securityAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item, securityArrayItems);
		securityAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSecuritySpinner.setAdapter(securityAdapter);
		mSecuritySpinner.setPromptId(R.string.smtp_security_label);

		findViewById(R.id.smtp_save_button).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				saveSettings();
			}
		});

		findViewById(R.id.smtp_test_button).setOnClickListener(new OnClickListener()
		{
			public void onClick(View v) 
			{
				// The Select entry is rejected here because validate() accepts it; without this
				// check, a test would run with blanked settings.
				if(mServiceTypeSpinner.getSelectedItemPosition() == ServiceTypeSelect)
				{
					showMessage(R.string.smtp_service_test_select);
				}
				else if(validate())
				{
					// The Boolean argument is never read by the task.
					new TestMailSenderTask().execute(false);
				}
			}
		});

		mServerEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailServer));
		mPortEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailPort));
		mUserNameEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailUserName));

		// The password is kept encrypted in preferences; an empty stored value means nothing is
		// saved, and the field is cleared.
		String encryptedPassword = PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailPassword);

		if(!encryptedPassword.equals(""))
		{
			try 
			{
				mPasswordEditText.setText(CryptoHelper.decryptData(encryptedPassword));
			} 
			catch (Exception e) 
			{
				// If decryption fails, the error is shown and the password field keeps its layout
				// default.
				e.printStackTrace();
				showMessage(e.getMessage());
			}
		}
		else
		{
			mPasswordEditText.setText("");
		}

		mSenderEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailSender));
		mRecipientEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailRecipient));
		mSubjectEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailSubject));
		mBodyEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailBody));
		mUseAuthenticationCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, PreferenceKeys.EmailUseAuthentication));
		// The stored int is used directly as the security spinner position.
		mSecuritySpinner.setSelection(PreferenceHelper.getIntPreference(this, PreferenceKeys.EmailSecurityType), true);
		mWifiOnlyCheckBox = (CheckBox)findViewById(R.id.email_wifi_checkbox);
		mWifiOnlyCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, PreferenceKeys.EmailWifiOnly));

		// Attached before the saved service type is selected below, so that the selection can
		// apply the matching field layout.
		mServiceTypeSpinner.setOnItemSelectedListener(new OnItemSelectedListener()
		{
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) 
			{
				if(position == ServiceTypeSelect)
				{
					mControlsLinearLayout.setVisibility(View.GONE);
				}
				else
				{
					mControlsLinearLayout.setVisibility(View.VISIBLE);
				}
				
				// Every selection first hides the Gmail and app-password views; each branch then
				// shows only what its service needs.
				mAppPasswordTextView.setVisibility(View.GONE);
				mAuthenticationStatusTextView.setVisibility(View.GONE);
				mAuthenticatedUserTextView.setVisibility(View.GONE);
				mAuthenticateButton.setVisibility(View.GONE);
				
				if(position == ServiceTypeCustom)
				{
					mPortEditText.setVisibility(View.VISIBLE);
					mPortTextView.setVisibility(View.VISIBLE);
					mSecurityTextView.setVisibility(View.VISIBLE);
					mSecuritySpinner.setVisibility(View.VISIBLE);
					mSenderEditText.setVisibility(View.VISIBLE);
					mSenderEmailTextView.setVisibility(View.VISIBLE);
					mServerEditText.setVisibility(View.VISIBLE);
					mServerTextView.setVisibility(View.VISIBLE);
					mUseAuthenticationCheckBox.setVisibility(View.VISIBLE);

					// Switching to Custom resets the checkbox to the saved value, dropping any
					// unsaved change made while another service was selected, and the login fields
					// follow it even when it did not change.
					mUseAuthenticationCheckBox.setChecked(PreferenceHelper.getBooleanPreference(EmailSetupActivity.this,
							PreferenceKeys.EmailUseAuthentication));
					mAuthenticationLinearLayout.setVisibility(mUseAuthenticationCheckBox.isChecked() ? View.VISIBLE : View.GONE);
				}
				else if(position == ServiceTypeGmailNew)
				{
					// VerifyError is an Error and not an Exception, so it needs its own catch. In
					// both failure cases mHelper stays null, but the sign-in controls below are
					// still shown.
					try
					{
						if(mHelper == null)
						{
							mHelper = getHelper();
						}
					}
					catch(VerifyError ex)
					{
						LogHelper.logInfo("Could not initialize Gmail Helper");
						AlertDialogHelper.DisplayMessage(EmailSetupActivity.this, 
								EmailSetupActivity.this.getString(R.string.device_not_supported_gmail)); 
					}
					catch(Exception ex)
					{
						LogHelper.logError("Could not initialize Gmail Helper", ex);
						AlertDialogHelper.DisplayMessage(EmailSetupActivity.this, 
								EmailSetupActivity.this.getString(R.string.device_not_supported_gmail)); 
					}

					mSecurityTextView.setVisibility(View.GONE);
					mSecuritySpinner.setVisibility(View.GONE);
					mPortEditText.setVisibility(View.GONE);
					mPortTextView.setVisibility(View.GONE);
					mSenderEditText.setVisibility(View.GONE);
					mSenderEmailTextView.setVisibility(View.GONE);
					mServerEditText.setVisibility(View.GONE);
					mServerTextView.setVisibility(View.GONE);
					mUseAuthenticationCheckBox.setVisibility(View.GONE);
					mAuthenticationLinearLayout.setVisibility(View.GONE);

					mAuthenticationStatusTextView.setVisibility(View.VISIBLE);
					mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
					mAuthenticateButton.setVisibility(View.VISIBLE);
				}
				else
				{
					mSecurityTextView.setVisibility(View.GONE);
					mSecuritySpinner.setVisibility(View.GONE);
					mPortEditText.setVisibility(View.GONE);
					mPortTextView.setVisibility(View.GONE);
					mSenderEditText.setVisibility(View.GONE);
					mSenderEmailTextView.setVisibility(View.GONE);
					mServerEditText.setVisibility(View.GONE);
					mServerTextView.setVisibility(View.GONE);
					mUseAuthenticationCheckBox.setVisibility(View.GONE);
					// Hotmail, Yahoo and legacy Gmail always authenticate, so the login fields
					// stay visible while server, port, security and sender are fixed by
					// createMailSettings.
					mAuthenticationLinearLayout.setVisibility(View.VISIBLE);
					
					if(position == ServiceTypeGmailLegacy)
					{
						mAppPasswordTextView.setVisibility(View.VISIBLE);
					}
				}
			}

			public void onNothingSelected(AdapterView<?> arg0) 
			{
			}
		});

		// A positive stored type wins. Otherwise the type is inferred in this order: an empty
		// server means Select, even if a Gmail account is stored; then a stored Gmail account
		// means new Gmail; then known servers are matched ignoring case; any other non-empty
		// server means Custom.
		int serviceType = PreferenceHelper.getIntPreference(this, PreferenceKeys.EmailServiceType);
		if(serviceType > 0)
		{
			mServiceTypeSpinner.setSelection(serviceType, true);
		}
		else
		{
			String server = PreferenceHelper.getStringPreference(this, PreferenceKeys.EmailServer);
			if(TextUtils.isEmpty(server))
			{
				mServiceTypeSpinner.setSelection(ServiceTypeSelect, true);
			}
			else if(!TextUtils.isEmpty(
					PreferenceHelper.getStringPreference(EmailSetupActivity.this, PreferenceKeys.GmailAccount)))
			{
				// this is Gmail Helper
				mServiceTypeSpinner.setSelection(ServiceTypeGmailNew, true);
			}
			else if(server.equalsIgnoreCase(MailSettings.GmailSmtpServer))
			{
				mServiceTypeSpinner.setSelection(ServiceTypeGmailLegacy, true);
			}
			else if(server.equalsIgnoreCase(MailSettings.HotmailSmtpServer))
			{
				mServiceTypeSpinner.setSelection(ServiceTypeHotmail, true);
			}
			else if(server.equalsIgnoreCase(MailSettings.YahooSmtpServer))
			{
				mServiceTypeSpinner.setSelection(ServiceTypeYahoo, true);
			}
			else
			{
				mServiceTypeSpinner.setSelection(ServiceTypeCustom, true);
			}
		}
	}
	
	/**
	 * Called after sign-in clicks, activity results, resume and test runs, so the label, button
	 * text and account line always follow the GmailAuthenticated preference.
	 */
	@Override
	public void updateAuthenticationStatus()
	{
		boolean isLoggedIn = PreferenceHelper.getBooleanPreference(this, PreferenceKeys.GmailAuthenticated);
		
		mAuthenticationStatusTextView.setText(String.format(
				getString(R.string.authentication_status),
				(isLoggedIn ? getString(R.string.authenticated) : getString(R.string.not_authenticated))));
		
		mAuthenticateButton.setText(isLoggedIn ? getString(R.string.log_out) : getString(R.string.log_in));

		if(isLoggedIn)
		{
			mAuthenticatedUserTextView.setText(
					PreferenceHelper.getStringPreference(EmailSetupActivity.this, PreferenceKeys.GmailAccount));
			mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
		}
		else
		{
			// INVISIBLE rather than GONE keeps the account line's space, so the layout does not
			// shift on log-out.
			mAuthenticatedUserTextView.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent)
	{
		// The helper, when set up, handles every result before the flag is read, so the toast below
		// reflects the outcome. Only REQUEST_AUTHORIZATION gets a toast.
		if(mHelper != null)
		{
			mHelper.processAuthenticatedIntent(this, requestCode, resultCode, intent);
		}

		if(requestCode == GoogleAuthTokenFetcher.REQUEST_AUTHORIZATION)
		{
			if(PreferenceHelper.getBooleanPreference(this, PreferenceKeys.GmailAuthenticated))
			{
				Toast.makeText(this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
			}
			else
			{
				Toast.makeText(this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
			}
		}

		// Runs for every request code, so any returning flow refreshes the sign-in controls.
		updateAuthenticationStatus();
		super.onActivityResult(requestCode, resultCode, intent);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		LogHelper.logDebug("Setup onResume");
		// Refreshes on every return to the screen, since sign-in state can change while another
		// activity is in front.
		updateAuthenticationStatus();
	}

	/**
	 * Writes preferences only after validate() passes, and closes the screen only if every write
	 * succeeds; on an exception the screen stays open with the error shown.
	 */
	protected void saveSettings()
	{
		if(validate())
		{
			try 
			{
				MailSettings settings = createMailSettings();
				// createMailSettings never sets a password, so it is taken from the field and
				// encrypted here before storing.
				settings.Password = CryptoHelper.encryptData(mPasswordEditText.getText().toString());

				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailBody, settings.Body);
				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailPassword, settings.Password);
				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailPort, settings.Port);
				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailRecipient, settings.RecipientEmail);
				PreferenceHelper.setIntPreference(this, PreferenceKeys.EmailSecurityType, settings.SecurityType);
				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailSender, settings.SenderEmail);
				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailServer, settings.Server);
				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailSubject, settings.Subject);
				PreferenceHelper.setBooleanPreference(this, PreferenceKeys.EmailUseAuthentication, settings.UseAuthentication);
				PreferenceHelper.setStringPreference(this, PreferenceKeys.EmailUserName, settings.UserName);
				PreferenceHelper.setBooleanPreference(this, PreferenceKeys.EmailWifiOnly, mWifiOnlyCheckBox.isChecked());
				
				// Saving Select is allowed because validate() accepts it. That stores position 0
				// along with the fields blanked by createMailSettings.
				PreferenceHelper.setIntPreference(this, PreferenceKeys.EmailServiceType, mServiceTypeSpinner.getSelectedItemPosition());
				
				// Any service other than new Gmail clears the stored Gmail account and sign-in
				// flag. This keeps the inference in onCreate from picking Gmail, and it also signs
				// out.
				if(mServiceTypeSpinner.getSelectedItemPosition() != ServiceTypeGmailNew)
				{
					PreferenceHelper.setStringPreference(EmailSetupActivity.this, PreferenceKeys.GmailAccount, null);
					PreferenceHelper.setBooleanPreference(EmailSetupActivity.this, PreferenceKeys.GmailAuthenticated, false);
				}
			}
			catch(Exception ex)
			{
				LogHelper.logError("Could not save settings", ex);
				showMessage(ex.getMessage());
				return;
			}

			finish();
		}
	}

	/**
	 * Sends one test message off the UI thread: onPreExecute builds the settings and picks the
	 * sender on the UI thread, doInBackground sends, and onPostExecute shows the resulting text.
	 */
	private class TestMailSenderTask extends AsyncTask<Boolean, Boolean, String>
	{
		private MailSender mSmtpSender;
		private ProgressDialog mProgressDialog;
		private MailSettings mMailSettings;
		private GmailHelper mGmailHelper;

		/**
		 * Returns a user-facing message in every case instead of throwing. A JavaMail
		 * authentication failure becomes "test unsuccessful" with the authentication-failed text,
		 * and any other exception uses its own message.
		 */
		@Override
		protected String doInBackground(Boolean... params) 
		{
			try
			{
				if(mGmailHelper != null)
				{
					mGmailHelper.sendMessage(mMailSettings, null);
				}
				else
				{
					// The null argument is passed straight through to MailSender.send.
					mSmtpSender.send(null);
				}
			}
			catch(AuthenticationFailedException ex)
			{
				LogHelper.logError("Failed to send email", ex);
				return String.format(EmailSetupActivity.this.getString(R.string.smtp_test_unsuccessful),
						EmailSetupActivity.this.getString(R.string.authentication_failed));
			}
			catch(UserRecoverableAuthIOException e) 
			{
				// A Google error that needs the user's action ends the session through the
				// activity's helper, so the user must sign in again before the next test.
				mHelper.logOut(EmailSetupActivity.this);
				return EmailSetupActivity.this.getString(R.string.gmail_authenticate_again);
			}
			catch(Exception ex)
			{
				LogHelper.logError("Failed to send email", ex);
				return String.format(EmailSetupActivity.this.getString(R.string.smtp_test_unsuccessful), ex.getMessage());
			}

			return EmailSetupActivity.this.getString(R.string.smtp_test_successful);
		}

		@Override
		protected void onPostExecute(String result) 
		{
			// A null dialog means the user cancelled, so no result is shown; the status is still
			// refreshed.
			if(mProgressDialog != null)
			{
				try
				{
					mProgressDialog.dismiss();
					showMessage(result);
				}
				catch(Exception ex)
				{

				}
			}

			updateAuthenticationStatus();
			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute() 
		{
			mProgressDialog = ProgressDialog.show(
					EmailSetupActivity.this,
					getString(R.string.please_wait),
					getString(R.string.smtp_testing), true);

			// Cancelling clears the sender references and the dialog, and onPostExecute relies on
			// the null dialog to skip the message.
			mProgressDialog.setOnCancelListener(new OnCancelListener()
			{
				public void onCancel(DialogInterface dialog) 
				{
					mSmtpSender = null;
					mProgressDialog = null;
					mGmailHelper = null;
				}
			});

			mProgressDialog.setCancelable(true);
			mMailSettings = createMailSettings();
			
			// New Gmail sends through a fresh GmailHelper and needs no password. The other types
			// put the plain field password into the settings for MailSender; only saveSettings
			// encrypts it.
			if(mServiceTypeSpinner.getSelectedItemPosition() == ServiceTypeGmailNew)
			{
				mGmailHelper = new GmailHelper();
				mGmailHelper.initialize(EmailSetupActivity.this);
			}
			else
			{
				mMailSettings.Password = mPasswordEditText.getText().toString();
				mSmtpSender = new MailSender(mMailSettings);
			}
			
			super.onPreExecute();
		}
	}

	/**
	 * Copies every field, then overrides by service type. Exceptions are caught and shown, and the
	 * partly filled settings are still returned, so callers always receive an object.
	 */
	private MailSettings createMailSettings()
	{
		MailSettings settings = new MailSettings();
		try
		{ 
			settings.Subject = mSubjectEditText.getText().toString();
			settings.Body = mBodyEditText.getText().toString();
			settings.RecipientEmail = mRecipientEditText.getText().toString();
			settings.SenderEmail = mSenderEditText.getText().toString();
			settings.UserName = mUserNameEditText.getText().toString();
			settings.Port = mPortEditText.getText().toString();
			settings.Server = mServerEditText.getText().toString();
			// Starts as none; only Hotmail, Yahoo, legacy Gmail and Custom change it.
			settings.SecurityType = MailSettings.SecurityTypeNone;
			settings.UseAuthentication = mUseAuthenticationCheckBox.isChecked();

			// security types: 0 = none, 1 = SSL, 2 = STARTTLS
			switch(mServiceTypeSpinner.getSelectedItemPosition())
			{
			// Select blanks all delivery fields and the body; only the subject and recipient are
			// kept.
			case ServiceTypeSelect:
				settings.Body = "";
				settings.SenderEmail = "";
				settings.UserName = "";
				settings.Port = "";
				settings.Server = "";
				settings.UseAuthentication = false;
				settings.SecurityType = MailSettings.SecurityTypeNone;
				break;
			// New Gmail keeps the subject, body and recipient but blanks the SMTP fields, since it
			// does not send through MailSender.
			case ServiceTypeGmailNew:
				settings.SenderEmail = "";
				settings.UserName = "";
				settings.Port = "";
				settings.Server = "";
				settings.UseAuthentication = false;
				settings.SecurityType = MailSettings.SecurityTypeNone;
				break;
	
			// Fixed services send from the login name, which validate() has checked as an address.
			// For example, Hotmail gives STARTTLS on port "587", while Yahoo and legacy Gmail use
			// SSL on "465".
			case ServiceTypeHotmail:
				settings.Server = MailSettings.HotmailSmtpServer;
				settings.SenderEmail = settings.UserName;
				settings.SecurityType = MailSettings.SecurityTypeStartTls;
				settings.Port = "587";
				settings.UseAuthentication = true;
				break;
	
			case ServiceTypeYahoo:
				settings.Server = MailSettings.YahooSmtpServer;
				settings.SenderEmail = settings.UserName;
				settings.SecurityType = MailSettings.SecurityTypeSslTls;
				settings.Port = "465";
				settings.UseAuthentication = true;
				break;
	
			case ServiceTypeGmailLegacy:
				settings.Server = MailSettings.GmailSmtpServer;
				settings.SenderEmail = settings.UserName;
				settings.SecurityType = MailSettings.SecurityTypeSslTls;
				settings.Port = "465";
				settings.UseAuthentication = true;
				break;
	
			// Only Custom reads the security spinner; its position becomes the security code.
			case ServiceTypeCustom:
				settings.SecurityType = mSecuritySpinner.getSelectedItemPosition();
				break;
			}
		}
		catch(Exception ex)
		{
			LogHelper.logError("Couldn't create mail settings", ex);
			showMessage(ex.getMessage());
		}
		
		return settings;
	}

	/**
	 * Creates a new helper each time and initializes it only if it reports that it is not yet
	 * initialized; the caller handles any errors.
	 */
	private GmailHelper getHelper() 
	{
		LogHelper.logDebug("Setup - getHelper");
		GmailHelper gmailHelper = new GmailHelper();
		if (!gmailHelper.isInitialized()) 
		{
			gmailHelper.initialize(this);
		}

		return gmailHelper;
	}
	
	/**
	 * Shows at most one message: the empty-field message first, or the format message if the text
	 * does not match EMAIL_ADDRESS.
	 */
	private boolean isRecipientValid()
	{
		boolean isValid = false;
		
		String recipientEmail = mRecipientEditText.getText().toString();
		
		if(TextUtils.isEmpty(recipientEmail))
		{
			showMessage(R.string.smtp_please_enter_recipient);
		}
		else if(!EMAIL_ADDRESS.matcher(recipientEmail).matches())
		{
			showMessage(R.string.smtp_please_enter_valid_recipient);
		}
		else
		{
			isValid = true;
		}
		
		return isValid;
	}

	/**
	 * Both overloads show a message through AlertDialogHelper; this one looks up a string resource
	 * first.
	 */
	private void showMessage(int messageId)
	{
		AlertDialogHelper.DisplayMessage(this, this.getString(messageId));
	}

	private void showMessage(String message)
	{
		AlertDialogHelper.DisplayMessage(this, message);
	}

	/**
	 * Checks fields in a fixed order per service, shows the first problem and stops through break,
	 * so the user only ever sees one message.
	 */
	private boolean validate()
	{
		boolean isValid = true;
		
		switch(mServiceTypeSpinner.getSelectedItemPosition())
		{
			// Select passes; the Test button rejects it separately, and Save stores it.
			case ServiceTypeSelect:
				break;
				
			// Custom needs sender, valid recipient, server and port, and it needs a username and
			// password only when authentication is checked. The sender is only checked for being
			// non-empty, not matched against the address pattern.
			case ServiceTypeCustom:
				if(TextUtils.isEmpty(mSenderEditText.getText()))
				{
					showMessage(R.string.smtp_please_enter_sender);
					isValid = false;
					break;
				}
				
				if(!isRecipientValid())
				{
					isValid = false;
					break;
				}
				
				if(TextUtils.isEmpty(mServerEditText.getText()))
				{
					showMessage(R.string.smtp_please_enter_server);
					isValid = false;
					break;
				}
				
				if(TextUtils.isEmpty(mPortEditText.getText()))
				{
					showMessage(R.string.smtp_please_enter_port);
					isValid = false;
					break;
				}
				
				if(mUseAuthenticationCheckBox.isChecked())
				{
					if(TextUtils.isEmpty(mUserNameEditText.getText()))
					{
						showMessage(R.string.smtp_please_enter_username);
						isValid = false;
						break;
					}
					
					if(TextUtils.isEmpty(mPasswordEditText.getText()))
					{
						showMessage(R.string.smtp_please_enter_password);
						isValid = false;
						break;
					}
				}
				
				break;
				
			// Requires the stored sign-in flag before the recipient is checked, so a signed-out
			// user gets only the log-in message.
			case ServiceTypeGmailNew:
				if(!PreferenceHelper.getBooleanPreference(this, PreferenceKeys.GmailAuthenticated))
				{
					showMessage(R.string.login_before_test);
					isValid = false;
					break;
				}
				
				isValid = isRecipientValid();
				break;
				
			case ServiceTypeGmailLegacy:
			case ServiceTypeHotmail:
			case ServiceTypeYahoo:
				if(TextUtils.isEmpty(mUserNameEditText.getText()))
				{
					showMessage(R.string.smtp_please_enter_username);
					isValid = false;
					break;
				}
				
				// The username becomes the sender in createMailSettings, so it must match the
				// address pattern too.
				if(!EMAIL_ADDRESS.matcher(mUserNameEditText.getText()).matches())
				{
					showMessage(R.string.smtp_please_enter_valid_username);
					isValid = false;
					break;
				}
				
				if(TextUtils.isEmpty(mPasswordEditText.getText()))
				{
					showMessage(R.string.smtp_please_enter_password);
					isValid = false;
					break;
				}
				
				isValid = isRecipientValid();
				break;

			// Any position outside the known constants fails validation.
			default:
				isValid = false;
				break;
		}

		return isValid;
	}
}
