/*
 * Builds and shows an alert dialog titled with the app name, with configurable buttons and
 * listeners. Every DisplayMessage overload fills in defaults and ends in the seven-argument
 * version: the positive button text defaults to the OK string, -1 as negative text means no
 * negative button, and a null cancel listener leaves cancel handling as Android sets it.
 */
package com.mirazo.SMSBackupRestoreNetworkAddon;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

public class AlertDialogHelper {
    public static void DisplayMessage(Context context, String message) {
        DisplayMessage(context, message, R.string.button_ok, null, -1, null);
    }

    public static void DisplayMessage(Context context, String message, DialogInterface.OnClickListener positiveButtonClickListener) {
        DisplayMessage(context, message, R.string.button_ok, positiveButtonClickListener, -1, null);
    }

    public static void DisplayMessage(Context context, String message,
                                      DialogInterface.OnClickListener positiveButtonClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        DisplayMessage(context, message, R.string.button_ok, positiveButtonClickListener, -1, null, onCancelListener);
    }

    public static void DisplayMessage(Context context, String message, int positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener) {
        DisplayMessage(context, message, positiveButtonText, positiveButtonClickListener, -1, null);
    }

    public static void DisplayMessage(Context context, String message, int positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener, int negativeButtonText, DialogInterface.OnClickListener negativeButtonClickListener) {
        DisplayMessage(context, message, positiveButtonText, positiveButtonClickListener, negativeButtonText, negativeButtonClickListener, null);
    }

    public static void DisplayMessage(Context context, String message, int positiveButtonText, DialogInterface.OnClickListener positiveButtonClickListener,
                                      int negativeButtonText, DialogInterface.OnClickListener negativeButtonClickListener,
                                      DialogInterface.OnCancelListener onCancelListener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // The dialog is created from an empty builder and then configured through AlertDialog's
        // own setters.
        AlertDialog alert = builder.create();

        alert.setTitle(context.getString(R.string.app_name));
        alert.setMessage(message);
        // Only outside touches are blocked; the back key can still cancel the dialog and reach
        // onCancelListener.
        alert.setCanceledOnTouchOutside(false);

        // A null listener still gives a positive button, which then just dismisses the dialog.
        alert.setButton(AlertDialog.BUTTON_POSITIVE,
                context.getText(positiveButtonText),
                positiveButtonClickListener);

        // Resource ids are never negative, so the -1 passed by the shorter overloads skips the
        // negative button.
        if (negativeButtonText >= 0)
            alert.setButton(AlertDialog.BUTTON_NEGATIVE,
                    context.getText(negativeButtonText),
                    negativeButtonClickListener);

        // Skipped when null, leaving any default cancel behaviour unchanged.
        if (onCancelListener != null) {
            alert.setOnCancelListener(onCancelListener);
        }

        alert.show();
    }

    /**
     * Click callback for a dialog with a checkbox, passing the checkbox state along with the
     * clicked button.
     */
    public interface CheckboxDialogOnClickListener {
        public abstract void onClick(DialogInterface dialog, int which, boolean isChecked);
    }
}
