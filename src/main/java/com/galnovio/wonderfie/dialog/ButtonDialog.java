/*
 * Wraps a themed Dialog whose layout supplies a title, a message, a content area and two text-view
 * buttons. The constructor looks up those six views once, and every setter then writes into them.
 * Callers configure the dialog after construction. Each button setter makes its button visible and
 * attaches a click handler that may dismiss the dialog before passing the click to an optional
 * ButtonClickListener.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;

public class ButtonDialog extends Dialog {

    private TextView titleView;
    private TextView messageView;
    private LinearLayout contentLayout;
    private LinearLayout buttonLayout;
    private TextView positiveButton;
    private TextView negativeButton;

    public TextView getTitleView() {
        return titleView;
    }

    /**
     * Callback for the two buttons; it receives the clicked button view after any dismissal has
     * already run.
     */
    public interface ButtonClickListener {
        void onClick(View v);
    }

    public ButtonDialog(Context context) {
        this(context, R.layout.dialog);
    }


    /**
     * Any layout passed here must contain views with the ids looked up below, of the types they
     * are cast to; a missing id leaves the field null and the matching setter then throws a
     * NullPointerException.
     */
    public ButtonDialog(Context context, int layout) {
        super(context, R.style.PreviewDialog);
        setContentView(layout);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);
        buttonLayout = (LinearLayout) findViewById(R.id.ll_btn_content);
        positiveButton = (TextView) findViewById(R.id.btn_positive);
        negativeButton = (TextView) findViewById(R.id.btn_negative);
        titleView = (TextView) findViewById(R.id.tv_title);
        messageView = (TextView) findViewById(R.id.tv_message);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public TextView getMessageView() {
        return messageView;
    }

    /**
     * 设置否定按钮，点击后关闭对话框
     */
    public void setNegativeButton(int textResId, final ButtonClickListener listener) {
        // Dismissal runs before the listener, so the listener sees a closed dialog; with a null
        // listener the button only closes the dialog.
        negativeButton.setVisibility(View.VISIBLE);
        negativeButton.setText(textResId);
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setPositiveButton(String text, ButtonClickListener listener) {
        setPositiveButton(text, listener, true);
    }

    public void setPositiveButton(String text, final ButtonClickListener listener, final boolean dismiss) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(text);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With dismiss false the dialog stays open, and the listener decides whether to
                // close it.
                if (dismiss) {
                    dismiss();
                }

                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setPositiveButton(int textResId, ButtonClickListener listener) {
        setPositiveButton(textResId, listener, true);
    }

    /**
     * 设置肯定按钮，dismiss 为 true 时点击后关闭对话框
     */
    public void setPositiveButton(int textResId, final ButtonClickListener listener, final boolean dismiss) {
        positiveButton.setVisibility(View.VISIBLE);
        positiveButton.setText(textResId);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (dismiss) {
                    dismiss();
                }

                if (listener != null) {
                    listener.onClick(v);
                }
            }
        });
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }

    /**
     * Overrides Dialog.setTitle so the text goes into the layout's own title view, which is also
     * made visible, rather than into the window title.
     */
    @Override
    public void setTitle(int resId) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(resId);
    }

    /**
     * Existing children are removed first, so repeated calls replace the view instead of stacking;
     * the new view fills the width and wraps its height.
     */
    public void setCustomView(View view) {
        contentLayout.removeAllViews();
        contentLayout.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    public void setTitleText(String title) {
        titleView.setVisibility(View.VISIBLE);
        titleView.setText(title);
    }
}
