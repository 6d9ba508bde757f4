/*
 * Small tip dialog that shows a fixed icon above a message, which callers set after construction.
 * Window size, transparency and dimming are chosen in the constructor, and touches outside the
 * window do not close it.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebasic.R;

public class MessageDialog extends Dialog {

    private ImageView tipImage;
    private TextView tipText;
    private Context context;

    public MessageDialog(Context context) {
        this(context, 0);
    }

    /**
     * 构造函数
     *
     * @param context 界面上下文
     * @param flag    未使用
     */
    public MessageDialog(Context context, int flag) {
        super(context, R.style.MessageDialogStyle);
        this.context = context;
        setContentView(R.layout.dialog_message);
        tipImage = (ImageView) findViewById(R.id.tipImage);
        tipText = (TextView) findViewById(R.id.tipText);
        tipImage.setImageResource(R.drawable.basic_ic_tool_ok);

        // set default size
        WindowManager.LayoutParams params = getWindow().getAttributes();
        int height = AppUtils.dpToPixels(this.context, 150.0f);
        int width = AppUtils.dpToPixels(this.context, 150.0f);
        params.height = height;
        params.width = width;

        params.alpha = 0.5f;
        params.dimAmount = 0.0f;

        // do not dismiss when touch outside of its window
        setCanceledOnTouchOutside(false);
    }

    public void setMessage(String msg) {
        tipText.setText(msg);
    }

    @Override
    public void show() {
        super.show();
    }
}
