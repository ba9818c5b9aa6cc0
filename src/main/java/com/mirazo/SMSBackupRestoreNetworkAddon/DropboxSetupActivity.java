/*
 * Runs the Dropbox settings screen. onCreate copies the saved folder, Wi-Fi-only flag, history
 * text and delete-old-files choice from preferences into the views, and wires the log-in/out, save
 * and test buttons. Log-in goes through checkAndStartAuthentication, which sets
 * mAuthenticationStarted before handing off to the shared DropboxHelper. When the activity comes
 * back through onResume or onNewIntent, that flag decides whether ProcessAuthenticationResultTask
 * checks the result in the background. Save writes the settings back and closes the screen, while
 * Test runs an upload on a background task behind a progress dialog.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxIOException;
import com.dropbox.client2.exception.DropboxUnlinkedException;

import java.util.List;
import java.util.Locale;

public class DropboxSetupActivity extends AddOnActivityBase
{
	/**
	 * Used only as display text, formatted into the folder_inside string so the user sees the
	 * folder field as a path under this prefix; saving and uploading here never read it.
	 */
	private static final String mAppFolderName = "Apps/SMSBackupRestore/";
	/**
	 * Static, so one DropboxHelper is shared by every instance of this activity; onCreate creates
	 * it only while it is still null, and the buttons and both tasks all read it.
	 */
	private static DropboxHelper mHelper;

	private Button mAuthenticateButton;
	private TextView mAuthenticatedUserTextView;
	private TextView mAuthenticationStatusTextView;
	private Spinner mDeleteOldFilesSpinner;
	private EditText mFolderEditText;
	private CheckBox mWifiOnlyCheckBox;

	/**
	 * True from the hand-off to the helper until ProcessAuthenticationResultTask finishes;
	 * onResume and onNewIntent use it to tell a return from the login flow apart from an ordinary
	 * resume.
	 */
	private Boolean mAuthenticationStarted;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		mAuthenticationStarted = false;

		Intent startIntent = this.getIntent();
		// Only an explicit extra changes the logging switch, and setLoggingEnabled also persists
		// it; without the extra the current LogHelper state is kept.
		if (startIntent != null && startIntent.hasExtra(Definitions.DebugEnabledKey))
		{
			LogHelper.setLoggingEnabled(this, startIntent.getBooleanExtra(Definitions.DebugEnabledKey, false));
		}

		LogHelper.logDebug("Setup - onCreate");

		setContentView(R.layout.dropbox_setup_activity);

		mAuthenticationStatusTextView = (TextView) findViewById(R.id.dropbox_authentication_status_textview);
		mAuthenticatedUserTextView = (TextView) findViewById(R.id.dropbox_user_textview);

		mAuthenticateButton = (Button) findViewById(R.id.dropbox_authenticate_button);
		mAuthenticateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// Reads the stored flag rather than asking the helper, so the button acts on the
				// same value updateAuthenticationStatus displays.
				boolean isAuthenticated = PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this,
						PreferenceKeys.DropboxAuthenticated);

				if (isAuthenticated)
				{
					mHelper.logOut(DropboxSetupActivity.this);
					// Refreshed here directly because logging out does not pass through onResume.
					updateAuthenticationStatus();
				} else
				{
					checkAndStartAuthentication();
				}
			}
		});

		mFolderEditText = (EditText) findViewById(R.id.dropbox_folder_edittext);
		mFolderEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.DropboxFolder));

		mWifiOnlyCheckBox = (CheckBox) findViewById(R.id.dropbox_wifi_checkbox);
		mWifiOnlyCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, PreferenceKeys.DropboxWifiOnly));

		TextView textView = (TextView) findViewById(R.id.dropbox_folder_textview);
		String folderInsideText = String.format(this.getString(R.string.folder_inside), mAppFolderName);
		textView.setText(folderInsideText);

		findViewById(R.id.dropbox_save_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				int previousDeleteOption = PreferenceHelper.getIntPreference(DropboxSetupActivity.this,
						PreferenceKeys.DropboxDeleteOldFiles);

				// Confirmation is asked only when deletion goes from off to on (stored 0, new
				// position above 0). Moving between two non-zero positions, or back to 0, saves at
				// once. The selected position is the number shown in the message, e.g. position 3
				// is formatted as 3.
				if (previousDeleteOption == 0 && mDeleteOldFilesSpinner.getSelectedItemPosition() > 0)
				{
					AlertDialogHelper.DisplayMessage(
						DropboxSetupActivity.this,
						String.format(
							Locale.US, DropboxSetupActivity.this.getString(R.string.delete_old_files_confirmation),
							mDeleteOldFilesSpinner.getSelectedItemPosition()),
						R.string.button_yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								saveData();
							}
						},
						R.string.button_no,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Declining only resets the spinner to 0; nothing is saved and the
								// screen stays open, so Save can be pressed again.
								mDeleteOldFilesSpinner.setSelection(0, true);
							}
						});
				} else
				{
					saveData();
				}
			}
		});

		findViewById(R.id.dropbox_test_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				boolean isAuthenticated = PreferenceHelper.getBooleanPreference(DropboxSetupActivity.this,
						PreferenceKeys.DropboxAuthenticated);

				if (!isAuthenticated)
				{
					AlertDialogHelper.DisplayMessage(DropboxSetupActivity.this,
							DropboxSetupActivity.this.getString(R.string.login_before_test));
				} else
				{
					try
					{
						// Uses the folder text as currently typed, not the saved preference, so a
						// folder can be tested before saving.
						new TestUploaderTask(mFolderEditText.getText().toString()).execute();
					} catch (Exception e)
					{
						LogHelper.logError("Upload test failed", e);
					}
				}

			}
		});

		TextView historyTextView = (TextView) findViewById(R.id.dropbox_history_textview);
		historyTextView.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.DropboxHistory));

		mDeleteOldFilesSpinner = (Spinner) findViewById(R.id.dropbox_delete_old_files_spinner);

		// saveData stores the spinner position itself, so the stored int is restored directly as
		// an index into the same list.
		mDeleteOldFilesSpinner.setSelection(PreferenceHelper.getIntPreference(this, PreferenceKeys.DropboxDeleteOldFiles), true);

		if (mHelper == null)
		{
			mHelper = getHelper();
		}
	}

	@Override
	protected void onDestroy()
	{
		LogHelper.logDebug("onDestroy Called");
		super.onDestroy();
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		LogHelper.logDebug("onNewIntent Called");

		// Only a pending login is processed; any other new intent is logged and ignored.
		if (mAuthenticationStarted)
		{
			processAuthenticationResult();
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

		LogHelper.logDebug("Setup onResume");
		// If the helper already reports success, only a toast is shown and mAuthenticationStarted
		// stays set; otherwise the background task checks the result and clears the flag when it
		// finishes.
		if (mAuthenticationStarted)
		{
			if (DropboxHelper.isAuthenticated(this))
			{
				Toast.makeText(this, R.string.authentication_successful, Toast.LENGTH_SHORT).show();
			} else
			{
				processAuthenticationResult();
			}
		}

		// Runs on every resume, so the status reflects changes made while the screen was hidden.
		updateAuthenticationStatus();
	}

	@Override
	public void updateAuthenticationStatus()
	{
		// The label and the button text both come from the DropboxAuthenticated flag; the account
		// line is shown only when authenticated and a non-empty name is stored.
		boolean isAuthenticated = PreferenceHelper.getBooleanPreference(this, PreferenceKeys.DropboxAuthenticated);

		mAuthenticationStatusTextView.setText(String.format(
			getString(R.string.authentication_status),
			isAuthenticated ? getString(R.string.authenticated) : getString(R.string.not_authenticated)));
		mAuthenticateButton.setText(isAuthenticated ? getString(R.string.log_out) : getString(R.string.log_in));

		String userName = PreferenceHelper.getStringPreference(this, PreferenceKeys.DropboxAccount);
		if (isAuthenticated && !TextUtils.isEmpty(userName))
		{
			mAuthenticatedUserTextView.setText(userName);
			mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
		} else
		{
			mAuthenticatedUserTextView.setVisibility(View.GONE);
		}
	}

	private void checkAndStartAuthentication()
	{
		// Login starts only if exactly one activity in this package handles the auth URI and
		// settings have not been marked as transferred; any other case shows the unsupported
		// message.
		boolean badTokenSetupDetected = !validAuthActivityExists();
		boolean settingsTransferred = PreferenceHelper.getBooleanPreference(this, PreferenceKeys.SETTINGS_TRANSFERRED);

		if (!settingsTransferred && !badTokenSetupDetected)
		{
			mAuthenticationStarted = true;
			mHelper.startAuthentication(this);
		} else
		{
			AlertDialogHelper.DisplayMessage(this, this.getString(R.string.app_no_longer_supported));
		}
	}

	/**
	 * Returns the singleton, initializing it with this activity on first use; an already
	 * initialized instance is returned unchanged.
	 */
	private DropboxHelper getHelper()
	{
		LogHelper.logDebug("Setup - getHelper");
		DropboxHelper helper = DropboxHelper.Instance();

		if (!helper.isInitialized())
		{
			helper.Initialize(this);
		}

		return helper;
	}

	private void processAuthenticationResult()
	{
		// Passes this activity as the Context for the helper's background check.
		new ProcessAuthenticationResultTask().execute(this);
	}

	/**
	 * Stores the spinner position, folder text and Wi-Fi flag, then closes the screen;
	 * authentication and history are left untouched.
	 */
	private void saveData()
	{
		PreferenceHelper.setIntPreference(
			this,
			PreferenceKeys.DropboxDeleteOldFiles,
			mDeleteOldFilesSpinner.getSelectedItemPosition());
		PreferenceHelper.setStringPreference(this, PreferenceKeys.DropboxFolder, mFolderEditText.getText().toString());
		PreferenceHelper.setBooleanPreference(this, PreferenceKeys.DropboxWifiOnly, mWifiOnlyCheckBox.isChecked());

		finish();
	}

	private void showMessage(String message)
	{
		// OK-only dialog used to report the upload test outcome.
		AlertDialog.Builder dlgAlert = new AlertDialog.Builder(this);
		dlgAlert.setMessage(message);
		dlgAlert.setPositiveButton(R.string.button_ok, null);

		dlgAlert.create().show();
	}

	private boolean validAuthActivityExists()
	{
		// Starts false, so zero handlers or several handlers both count as invalid.
		boolean tokenValid = false;

		// Builds a VIEW intent for the app-key scheme's connect URI and asks the package manager
		// which activities would receive it.
		Intent testIntent = new Intent(Intent.ACTION_VIEW);
		String scheme = "db-YOUR_DROPBOX_APP_KEY";
		String uri = scheme + "://1/connect";
		testIntent.setData(Uri.parse(uri));
		PackageManager pm = getPackageManager();
		List<ResolveInfo> activities = pm.queryIntentActivities(testIntent, 0);

		if (activities != null && activities.size() > 0)
		{
			// Several handlers means another package also claims this scheme; the result stays
			// false.
			if (activities.size() > 1)
			{
				LogHelper.logDebug("Found " + activities.size() + " AuthActivities");
			} else
			{
				ActivityInfo aInfo = activities.get(0).activityInfo;
				LogHelper.logDebug("Found single activity: " + aInfo.toString() + ", packageName: "
						+ aInfo.packageName);
				// Valid only when the single handler belongs to this app's own package.
				tokenValid = aInfo.packageName.equals(this.getPackageName());
			}
		} else
		{
			LogHelper.logDebug("Could not find any AuthActivities");
		}
		return tokenValid;
	}

	/**
	 * Runs the helper's result check off the main thread, then shows a success or failure toast on
	 * the main thread, refreshes the status and clears mAuthenticationStarted.
	 */
	private class ProcessAuthenticationResultTask extends AsyncTask<Context, Void, Boolean>
	{
		@Override
		protected Boolean doInBackground(Context... args)
		{
			return mHelper.processAuthenticationResult(args[0]);
		}

		@Override
		protected void onPostExecute(Boolean authenticated)
		{
			if (authenticated)
			{
				Toast.makeText(DropboxSetupActivity.this, R.string.authentication_successful, Toast.LENGTH_SHORT)
						.show();
			} else
			{
				Toast.makeText(DropboxSetupActivity.this, R.string.authentication_failed, Toast.LENGTH_SHORT).show();
			}

			updateAuthenticationStatus();
			// Cleared after the result is reported, so later resumes and new intents are no longer
			// treated as login returns.
			mAuthenticationStarted = false;
		}
	}

	/**
	 * Runs the test upload in the background and turns the outcome into one message string, which
	 * onPostExecute shows after dismissing the progress dialog.
	 */
	private class TestUploaderTask extends AsyncTask<Boolean, Boolean, String>
	{
		private ProgressDialog mProgressDialog;
		private String mFolder;

		public TestUploaderTask(String folder)
		{
			mFolder = folder;
		}

		@Override
		protected String doInBackground(Boolean... params)
		{
			try
			{
				// Each failure type fills a reason into dropbox_test_unsuccessful: network error
				// for IO, failed authentication for an unlinked account, server error for other
				// Dropbox errors, and the exception's own message for anything else.
				mHelper.testFileUpload(DropboxSetupActivity.this, mFolder);
			} catch (DropboxIOException e)
			{
				LogHelper.logError("Could not upload File", e);
				return String.format(
					DropboxSetupActivity.this.getString(R.string.dropbox_test_unsuccessful),
					DropboxSetupActivity.this.getString(R.string.network_error));
			} catch (DropboxUnlinkedException e)
			{
				LogHelper.logError("Could not upload File", e);
				return String.format(
					DropboxSetupActivity.this.getString(R.string.dropbox_test_unsuccessful),
					DropboxSetupActivity.this.getString(R.string.authentication_failed));
			} catch (DropboxException e)
			{
				LogHelper.logError("Could not upload File", e);
				return String.format(
					DropboxSetupActivity.this.getString(R.string.dropbox_test_unsuccessful),
					DropboxSetupActivity.this.getString(R.string.server_error));
			} catch (Exception e)
			{
				e.printStackTrace();
				return String.format(
					DropboxSetupActivity.this.getString(R.string.dropbox_test_unsuccessful),
					e.getMessage());
			}

			return DropboxSetupActivity.this.getString(R.string.dropbox_test_successful);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The result dialog appears only while a progress dialog reference exists; exceptions
			// thrown while dismissing it or showing the message are ignored.
			if (mProgressDialog != null)
			{
				try
				{
					mProgressDialog.dismiss();
					showMessage(result);
				} catch (Exception ex)
				{
				}
			}

			super.onPostExecute(result);
		}

		@Override
		protected void onPreExecute()
		{
			// Indeterminate progress dialog shown on the main thread before the upload starts.
			mProgressDialog = ProgressDialog.show(
				DropboxSetupActivity.this,
				DropboxSetupActivity.this.getString(R.string.please_wait),
				DropboxSetupActivity.this.getString(R.string.dropbox_testing),
				true);
			super.onPreExecute();
		}
	}
}
