/*
 * Themed loading dialog built from an inflated progress layout; its whole content can be rotated,
 * and it can show an optional message.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.galnovio.wonderfiebasic.R;

public class LoadingDialog extends Dialog {

    private View contentView;
    private View container;
    private TextView loadingText;

    public LoadingDialog(Context context) {
        super(context, R.style.PreviewDialog);
        contentView = LayoutInflater.from(context).inflate(R.layout.progressdialog, null);
        setContentView(contentView);
        container = contentView.findViewById(R.id.pd_container);
        loadingText = (TextView) contentView.findViewById(R.id.tv_loading);
    }

    /**
     * Rotates the entire inflated content by the given angle in degrees.
     */
    public void rotate(float rotation) {
        contentView.setRotation(rotation);
    }

    public void setMessage(CharSequence loadingMessage) {
        // Null or empty text, or a layout without these views, leaves the dialog unchanged; only
        // an actual message turns the container background white.
        if (container == null || loadingText == null || TextUtils.isEmpty(loadingMessage)) {
            return;
        }
        container.setBackgroundColor(Color.WHITE);
        loadingText.setText(loadingMessage);
    }
}
