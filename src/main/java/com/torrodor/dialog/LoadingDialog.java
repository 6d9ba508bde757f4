package com.torrodor.dialog;

import android.content.Context;

import com.torrodor.ui.R;

/**
 * A rotated notice holding one message, shown again on each display() until dismissed.
 */
public class LoadingDialog extends FaceRotateDialog {
    private final String message;

    public LoadingDialog(Context context, String message, int orientation) {
        super(context, R.layout.torrodor_notice_dialog);
        this.message = message;
        setOrientation(orientation);
    }

    public void display() {
        show(null, message, -1);
    }
}
