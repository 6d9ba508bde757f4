/*
 * Reads the image sources from the intent extras and loads them into one ImageView through an
 * ImageDisplayer built with the messaging placeholder. The thumbnail is requested before the full
 * image so the view has something to show first.
 */
package com.galnovio.wonderfiemsg.gui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;

/**
 * Shows a chat image full screen: the thumbnail first (when given), then the full image from its
 * local path or url. A tap closes it.
 */
public class ViewImageActivity extends BaseActivity {

    /**
     * These keys must match the extras read in onInitViews.
     */
    public static Bundle buildArguments(String src, String thumb) {
        Bundle bundle = new Bundle();
        bundle.putString("src", src);
        bundle.putString("thumb", thumb);
        return bundle;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_msg_view_image);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.msg_view_image;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        // Hides the action bar, when there is one, so the image fills the screen.
        if (getActionBar() != null) getActionBar().hide();
        ImageView image = (ImageView) findViewById(R.id.iv_image);
        String src = getIntent().getStringExtra("src");
        String thumb = getIntent().getStringExtra("thumb");
        ImageDisplayer displayer = new ImageDisplayer(MsgManager.getInstance().getPlaceholder(), true);
        // Null and empty values are skipped, so either source may be absent.
        if (!TextUtils.isEmpty(thumb)) {
            displayer.displayImage(thumb, image);
        }
        if (!TextUtils.isEmpty(src)) {
            displayer.displayImage(src, image);
        }
        image.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
