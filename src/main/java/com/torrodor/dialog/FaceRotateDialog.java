package com.torrodor.dialog;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;

import com.torrodor.ui.R;

/**
 * A rotating notice with a title, a message and an icon (dialog_icon), and no buttons.
 */
public class FaceRotateDialog extends RotateDialog {

    public FaceRotateDialog(Context context, int layoutId) {
        super(context, layoutId);
        setCancelable(true);
    }

    /**
     * Shows the notice; an icon id of 0 or less hides the icon.
     */
    public void show(String title, String message, int iconId) {
        setText(R.id.dialog_title, title);
        setText(R.id.dialog_message, message);
        View icon = contentView.findViewById(R.id.dialog_icon);
        if (icon instanceof ImageView) {
            if (iconId > 0) {
                ((ImageView) icon).setImageResource(iconId);
                icon.setVisibility(View.VISIBLE);
            } else {
                icon.setVisibility(View.GONE);
            }
        }
        show();
    }
}
