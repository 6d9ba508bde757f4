package com.torrodor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.torrodor.rotate.ui.Orientable;
import com.torrodor.rotate.ui.RotateLayout;
import com.torrodor.ui.R;

/**
 * A dialog whose content turns with the camera screen. The layout given to the constructor holds
 * a RotateLayout (rotate_dialog_layout) with the views dialog_title, dialog_message,
 * dialog_positive and dialog_negative; a view the layout lacks is skipped.
 */
public class RotateDialog extends Dialog implements Orientable {
    protected final View contentView;
    private final RotateLayout rotateLayout;
    private int orientation;

    public RotateDialog(Context context, int layoutId) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        contentView = LayoutInflater.from(context).inflate(layoutId, null);
        setContentView(contentView);
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        setCancelable(false);
        rotateLayout = (RotateLayout) contentView.findViewById(R.id.rotate_dialog_layout);
    }

    @Override
    public void setOrientation(int orientation) {
        this.orientation = orientation;
        if (rotateLayout != null) {
            rotateLayout.setOrientation(orientation);
        }
    }

    public int getOrientation() {
        return orientation;
    }

    /**
     * Clears the text and buttons of an earlier call, so the dialog can be filled again.
     */
    public void reset() {
        setText(R.id.dialog_title, null);
        setText(R.id.dialog_message, null);
        setButton(R.id.dialog_positive, null, null);
        setButton(R.id.dialog_negative, null, null);
    }

    /**
     * Fills the dialog and shows it. A null button text hides that button; either button closes
     * the dialog and then runs its action, if any.
     */
    public void setContent(String title, String message, String positiveText, Runnable onPositive,
                           String negativeText, Runnable onNegative) {
        setText(R.id.dialog_title, title);
        setText(R.id.dialog_message, message);
        setButton(R.id.dialog_positive, positiveText, onPositive);
        setButton(R.id.dialog_negative, negativeText, onNegative);
        show();
    }

    protected void setText(int viewId, CharSequence text) {
        View view = contentView.findViewById(viewId);
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
            view.setVisibility(text == null || text.length() == 0 ? View.GONE : View.VISIBLE);
        }
    }

    private void setButton(int viewId, CharSequence text, final Runnable action) {
        View view = contentView.findViewById(viewId);
        if (view == null) {
            return;
        }
        if (text == null) {
            view.setVisibility(View.GONE);
            view.setOnClickListener(null);
            return;
        }
        if (view instanceof TextView) {
            ((TextView) view).setText(text);
        }
        view.setVisibility(View.VISIBLE);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (action != null) {
                    action.run();
                }
            }
        });
    }
}
