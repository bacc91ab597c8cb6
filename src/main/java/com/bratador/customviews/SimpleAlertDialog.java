/*
 * Shows a message over the given activity in a dialog whose OK button has no listener, so pressing
 * it only closes the dialog.
 */
package com.bratador.customviews;

import android.app.Activity;
import android.app.AlertDialog;

import com.groupapp.app.R;

/**
 * A message with an OK button.
 */
public class SimpleAlertDialog {
    public static void Show(String message, Activity activity) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setPositiveButton(R.string.global_Ok, null)
                .show();
    }
}
