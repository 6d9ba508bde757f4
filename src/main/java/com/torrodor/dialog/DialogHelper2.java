package com.torrodor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;

import com.torrodor.ui.R;

/**
 * One shared rotating notice (title, message, optional icon) for the camera screens. Callers
 * close it themselves after a delay.
 */
public class DialogHelper2 {
    private static FaceRotateDialog dialog;
    private static int orientation;

    /**
     * Drops a notice left from another screen, so the next show builds one for this context.
     */
    public static void init(Context context) {
        if (dialog != null && ((ContextWrapper) dialog.getContext()).getBaseContext() != context) {
            dismiss();
        }
    }

    /**
     * Shows the notice; iconId -1 (or 0) shows none.
     */
    public static void show(Context context, String title, String message, int iconId) {
        if (dialog == null) {
            dialog = new FaceRotateDialog(context, R.layout.torrodor_notice_dialog);
        }
        dialog.setOrientation(orientation);
        dialog.show(title, message, iconId);
    }

    public static void setOrientation(int angle) {
        orientation = angle;
        if (dialog != null) {
            dialog.setOrientation(angle);
        }
    }

    public static boolean hasDialog() {
        return dialog != null;
    }

    public static boolean isShowing() {
        return dialog != null && dialog.isShowing();
    }

    public static Dialog getDialog() {
        return dialog;
    }

    public static void dismiss() {
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            dialog = null;
        }
    }
}
