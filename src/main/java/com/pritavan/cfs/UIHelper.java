/*
 * Builds and shows a one-button alert in a single call; the OK button has no listener, so pressing
 * it just closes the dialog.
 */
package com.pritavan.cfs;

import android.app.AlertDialog;
import android.content.Context;

public class UIHelper {

    /**
     * Shows a dialog with the given title, message and icon, closed by its OK button.
     */
    public static void alert(Context context, String title, String message, int icon) {
        new AlertDialog.Builder(context)
                .setTitle(title)
                .setMessage(message)
                .setIcon(icon)
                .setPositiveButton("OK", null)
                .show();
    }
}
