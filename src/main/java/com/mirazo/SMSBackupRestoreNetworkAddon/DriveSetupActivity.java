/*
 * In onCreate the screen fills its widgets from the Drive settings, creates one DriveHelper for
 * itself and attaches the button handlers. The authenticate button logs in or out depending on the
 * stored flag. A login comes back through onActivityResult, which passes the result to the helper;
 * that method and onResume redraw the status from the settings. The test button runs
 * TestUploaderTask, which uploads off the main thread with the folder typed in at that moment.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;

import java.util.Locale;

/**
 * Setup screen for Google Drive: login and logout, target folder, Wi-Fi-only and old-file deletion
 * settings, and a test upload. Settings are written only by saveData, which also closes the
 * screen.
 */
public class DriveSetupActivity extends AddOnActivityBase
{
	/**
	 * Created and initialized in onCreate before any handler is attached, then used by the
	 * authenticate button, onActivityResult and the test task.
	 */
	private DriveHelper mHelper;

	private Button mAuthenticateButton;
	private TextView mAuthenticatedUserTextView;
	private TextView mAuthenticationStatusTextView;
	private Spinner mDeleteOldFilesSpinner;
	private CheckBox mDeletePermanentlyCheckBox;
	private EditText mFolderEditText;
	private CheckBox mWifiOnlyCheckBox;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		Intent startIntent = this.getIntent();
		// The logging switch changes only when the start intent carries the key; otherwise the
		// earlier setting stays.
		if (startIntent != null && startIntent.hasExtra(Definitions.DebugEnabledKey))
		{
			LogHelper.setLoggingEnabled(this, startIntent.getBooleanExtra(Definitions.DebugEnabledKey, false));
		}

		LogHelper.logDebug("Setup - onCreate");

		setContentView(R.layout.drive_setup_activity);

		mHelper = new DriveHelper();
		// Initialization must come before any button can be clicked, because every handler and
		// onActivityResult call into the helper.
		mHelper.initialize(this);

		mAuthenticationStatusTextView = (TextView) findViewById(R.id.drive_authentication_status_textview);
		mAuthenticatedUserTextView = (TextView) findViewById(R.id.drive_user_textview);

		mAuthenticateButton = (Button) findViewById(R.id.drive_authenticate_button);
		mAuthenticateButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The button's action follows the stored flag, not the label it shows. Logging out
				// redraws the status at once; logging in is redrawn later, in onActivityResult.
				if (PreferenceHelper.getBooleanPreference(DriveSetupActivity.this, PreferenceKeys.DriveAuthenticated))
				{
					mHelper.logOut(DriveSetupActivity.this);
					updateAuthenticationStatus();
				} else
				{
					mHelper.startAuthentication(DriveSetupActivity.this);
				}
			}
		});

		mFolderEditText = (EditText) findViewById(R.id.drive_folder_edittext);
		// A folder that was never saved shows as an empty field, because string settings default
		// to "".
		mFolderEditText.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.DriveFolder));

		mWifiOnlyCheckBox = (CheckBox) findViewById(R.id.drive_wifi_checkbox);
		mWifiOnlyCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this, PreferenceKeys.DriveWifiOnly));

		mDeletePermanentlyCheckBox = (CheckBox) findViewById(R.id.drive_delete_permanently_checkbox);
		mDeletePermanentlyCheckBox.setChecked(PreferenceHelper.getBooleanPreference(this,
				PreferenceKeys.DriveDeleteOldFilesPermanently));

		mDeleteOldFilesSpinner = (Spinner) findViewById(R.id.drive_delete_old_files_spinner);
		// The stored int is used directly as the spinner position; a setting that was never saved
		// is 0 and selects the first entry.
		mDeleteOldFilesSpinner.setSelection(PreferenceHelper.getIntPreference(this, PreferenceKeys.DriveDeleteOldFiles), true);

		findViewById(R.id.drive_save_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// As on the Dropbox screen, turning deletion on asks first; No resets the choice and
				// saves nothing.
				if (PreferenceHelper.getIntPreference(DriveSetupActivity.this, PreferenceKeys.DriveDeleteOldFiles) == 0
						&& mDeleteOldFilesSpinner.getSelectedItemPosition() > 0)
				{
					// The question depends only on the stored value being 0. Stored 0 with
					// position 3 picked asks first; stored 2 with position 5 picked saves at once.
					// The picked position is put into the confirmation text.
					AlertDialogHelper.DisplayMessage(
						DriveSetupActivity.this,
						String.format(
							Locale.US, DriveSetupActivity.this.getString(R.string.delete_old_files_confirmation),
							mDeleteOldFilesSpinner.getSelectedItemPosition()),
						R.string.button_yes,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// Yes saves all four settings and closes the screen.
								saveData();
							}
						},
						R.string.button_no,
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog, int whichButton)
							{
								// No puts the spinner back to position 0 and leaves the screen
								// open, with nothing written.
								mDeleteOldFilesSpinner.setSelection(0, true);
							}
						});
				} else
				{
					saveData();
				}
			}
		});

		findViewById(R.id.drive_test_button).setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The test needs the stored login flag; otherwise it only shows a message.
				if (!PreferenceHelper.getBooleanPreference(DriveSetupActivity.this, PreferenceKeys.DriveAuthenticated))
				{
					AlertDialogHelper.DisplayMessage(DriveSetupActivity.this,
							DriveSetupActivity.this.getString(R.string.login_before_test));
				} else
				{
					// A new task is made for each click. The folder is taken from the field as it
					// is now, so a folder can be tested before it is saved.
					new TestUploaderTask(mFolderEditText.getText().toString()).execute();
				}
			}
		});

		TextView historyTextView = (TextView) findViewById(R.id.drive_history_textview);
		// The history is only displayed here; this screen never writes it.
		historyTextView.setText(PreferenceHelper.getStringPreference(this, PreferenceKeys.DriveHistory));
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Every activity result goes to the helper with its codes. The status is then redrawn from
		// the stored flag, whatever the helper stored.
		mHelper.processAuthenticatedIntent(this, requestCode, resultCode, data);
		updateAuthenticationStatus();
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// Redrawing on resume shows a login or logout made while the screen was in the background.
		updateAuthenticationStatus();
	}

	@Override
	public void updateAuthenticationStatus()
	{
		// The status text, the button label and the user line all come from this one stored flag.
		boolean isAuthenticated = PreferenceHelper.getBooleanPreference(this, PreferenceKeys.DriveAuthenticated);

		mAuthenticationStatusTextView.setText(String.format(
			getString(R.string.authentication_status),
			isAuthenticated ? getString(R.string.authenticated) : getString(R.string.not_authenticated)));
		mAuthenticateButton.setText(isAuthenticated ? getString(R.string.log_out) : getString(R.string.log_in));

		String userName = PreferenceHelper.getStringPreference(this, PreferenceKeys.DriveAccount);
		// The account name is shown only when logged in and a name is stored; otherwise the view
		// is GONE and takes up no space.
		if (isAuthenticated && !TextUtils.isEmpty(userName))
		{
			mAuthenticatedUserTextView.setText(userName);
			mAuthenticatedUserTextView.setVisibility(View.VISIBLE);
		} else
		{
			mAuthenticatedUserTextView.setVisibility(View.GONE);
		}
	}

	private void saveData()
	{
		// The spinner position is stored as the deletion setting, so position 0 stores 0.
		PreferenceHelper.setIntPreference(this, PreferenceKeys.DriveDeleteOldFiles,
				mDeleteOldFilesSpinner.getSelectedItemPosition());
		PreferenceHelper.setBooleanPreference(this, PreferenceKeys.DriveDeleteOldFilesPermanently,
				mDeletePermanentlyCheckBox.isChecked());
		PreferenceHelper.setStringPreference(this, PreferenceKeys.DriveFolder, mFolderEditText.getText().toString());
		PreferenceHelper.setBooleanPreference(this, PreferenceKeys.DriveWifiOnly, mWifiOnlyCheckBox.isChecked());

		// saveData writes four settings and then closes the screen; the login state and the
		// history are left as they are.
		finish();
	}

	/**
	 * onPreExecute shows a progress dialog on the main thread, doInBackground runs the upload on a
	 * worker thread, and onPostExecute replaces the dialog with the resulting message.
	 */
	private class TestUploaderTask extends AsyncTask<Void, Void, String>
	{
		private ProgressDialog mProgressDialog;
		/**
		 * The folder is fixed when the task is made, so edits typed while the upload runs do not
		 * change it.
		 */
		private final String mFolder;

		public TestUploaderTask(String folder)
		{
			mFolder = folder;
		}

		@Override
		protected String doInBackground(Void... params)
		{
			String reason;
			try
			{
				// Success returns the success text at once; each failure falls through to the
				// unsuccessful text with a reason.
				mHelper.testFileUpload(DriveSetupActivity.this, mFolder);
				return DriveSetupActivity.this.getString(R.string.drive_test_successful);
			} catch (UserRecoverableAuthIOException e)
			{
				// A recoverable auth error is shown as the general authentication-failed text, not
				// as the exception's own message.
				reason = DriveSetupActivity.this.getString(R.string.authentication_failed);
			} catch (Exception e)
			{
				// Any other failure uses the exception's message; a null message is formatted as
				// "null".
				reason = e.getMessage();
			}

			return String.format(DriveSetupActivity.this.getString(R.string.drive_test_unsuccessful), reason);
		}

		@Override
		protected void onPostExecute(String result)
		{
			// The screen may have been closed while the upload ran.
			if (!isActivityDestroyed())
			{
				// The progress dialog is only dismissed, and the result only shown, while the
				// screen still exists.
				mProgressDialog.dismiss();
				AlertDialog.Builder dlgAlert = new AlertDialog.Builder(DriveSetupActivity.this);
				dlgAlert.setMessage(result);
				dlgAlert.setPositiveButton(R.string.button_ok, null);
				dlgAlert.create().show();
			}
		}

		@Override
		protected void onPreExecute()
		{
			// An indeterminate progress dialog is shown for as long as the upload runs.
			mProgressDialog = ProgressDialog.show(
				DriveSetupActivity.this,
				DriveSetupActivity.this.getString(R.string.please_wait),
				DriveSetupActivity.this.getString(R.string.drive_testing),
				true);
		}
	}
}
