/*
 * Full-screen, heavily dimmed tip dialog that pages through a list of images with captions, one
 * per tap. Each list entry maps the KEY_ constants to an image id, a caption string resource and
 * an optional colour and gravity. showPage renders the entry at index. The tap handler advances
 * index up to the last entry, where a tap closes the dialog.
 */
package com.galnovio.wonderfie.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiebasic.R;

import java.util.List;
import java.util.Map;

public class ImageTipDialog extends Dialog {

    public static String KEY_IMAGE = "image";
    public static String KEY_DESC = "desc";
    public static String KEY_DESC_COLOR = "desc_color";
    public static String KEY_DESC_GRAVITY = "desc_gravity";

    private ImageView imageView;
    private TextView indexText;
    private TextView descText;
    private View mainLayout;
    private Context context;
    private int index = 0;
    private List<Map<String, Integer>> items;
    private ImageDisplayer imageLoader = new ImageDisplayer();

    /**
     * The context must be an Activity, because it is cast for the screen-size lookups. items must
     * hold at least one entry, or the first showPage call fails.
     */
    public ImageTipDialog(Context context, List<Map<String, Integer>> items) {
        super(context, R.style.PreviewDialog);
        setContentView(R.layout.base_tip_dialog);

        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.dimAmount = 0.9f;
        getWindow().setAttributes(params);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);

        this.context = context;
        // set activity width && height
        mainLayout = findViewById(R.id.ll_main);
        mainLayout.getLayoutParams().width = DeviceUtils.getActivityScreenWidth((Activity) context);
        mainLayout.getLayoutParams().height = DeviceUtils.getContentHeight((Activity) context);

        imageView = (ImageView) findViewById(R.id.iv_image);
        indexText = (TextView) findViewById(R.id.tv_index);
        descText = (TextView) findViewById(R.id.tv_desc);
        this.items = items;
        final int size = items.size();
        // With a single page the "1." counter carries no information, so it is hidden.
        if (size == 1) {
            indexText.setVisibility(View.GONE);
        }
        showPage();

        mainLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With three items, taps at index 0 and 1 show pages 2 and 3, and the tap at index
                // 2 closes the dialog.
                if (index == size - 1) {
                    ImageTipDialog.this.dismiss();
                    return;
                }

                index++;
                showPage();
            }
        });
    }

    private void showPage() {
        Map<String, Integer> item = items.get(index);
        imageView.setImageBitmap(imageLoader.loadBitmap(item.get(KEY_IMAGE)));
        indexText.setText((index + 1) + ".");
        // KEY_DESC is required and is read as a string resource id. A missing colour resets to
        // white and a missing gravity to left, so an earlier page's style never carries over.
        descText.setText(item.get(KEY_DESC).intValue());
        descText.setTextColor(item.containsKey(KEY_DESC_COLOR) ? item.get(KEY_DESC_COLOR).intValue() : Color.WHITE);
        if (item.containsKey(KEY_DESC_GRAVITY)) {
            descText.setGravity(item.get(KEY_DESC_GRAVITY).intValue());
        } else {
            descText.setGravity(Gravity.LEFT);
        }
    }
}
