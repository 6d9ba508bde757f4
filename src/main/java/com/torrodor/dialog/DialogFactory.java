package com.torrodor.dialog;

import android.app.ProgressDialog;
import android.content.Context;

/**
 * Builds the dialogs the camera screens show while they work.
 */
public class DialogFactory {

    /**
     * A spinner dialog that the user cannot cancel. The orientation (degrees) turns its window
     * content; the caller shows and dismisses it.
     */
    public static ProgressDialog createProgressDialog(Context context, String title, String message, int orientation) {
        ProgressDialog dialog = new ProgressDialog(context);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setIndeterminate(true);
        dialog.setCancelable(false);
        if (dialog.getWindow() != null) {
            dialog.getWindow().getDecorView().setRotation(orientation);
        }
        return dialog;
    }
}
