/*
 * Reads the source, the two output paths and a size bound from the intent. It decodes the source
 * sampled to that bound, rotates it by its EXIF angle and shows it, or closes with a toast if
 * decoding fails. A send tap disables the button, shows progress and writes both JPEGs on a
 * background task. Setting the result and finishing happen on the main thread afterward.
 */
package com.galnovio.wonderfiemsg.gui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfiemsg.R;

import java.io.File;

/**
 * Shows the image picked for a chat before it is sent. Send writes a copy scaled to fit the given
 * width x height to target and a thumbnail to thumb, then returns RESULT_OK; back cancels.
 */
public class PreviewImageActivity extends BaseActivity implements View.OnClickListener {

    private static final int THUMB_SIZE = 200;

    private String src, target, thumb;
    private int width, height;
    private Bitmap preview;

    /**
     * These keys must match the extras read in onInitViews.
     */
    public static Bundle buildArguments(String src, String target, String thumb, int width, int height) {
        Bundle bundle = new Bundle();
        bundle.putString("src", src);
        bundle.putString("target", target);
        bundle.putString("thumb", thumb);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        return bundle;
    }

    @Override
    protected String getPageName() {
        return getString(R.string.wf_msg_preview_image);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.msg_preview_image;
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_msg_preview_image);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        src = getIntent().getStringExtra("src");
        target = getIntent().getStringExtra("target");
        thumb = getIntent().getStringExtra("thumb");
        // Without these extras the bound defaults to 1080 by 1920.
        width = getIntent().getIntExtra("width", 1080);
        height = getIntent().getIntExtra("height", 1920);
        try {
            preview = BitmapUtils.rotateBitmap(BitmapUtils.decodeSampledBitmap(new File(src), width, height),
                    BitmapUtils.getExifRotation(src));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Also reached after an exception, since preview then stays null.
        if (preview == null) {
            Toast.makeText(this, R.string.wf_msg_image_failed, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        ((ImageView) findViewById(R.id.iv_image)).setImageBitmap(preview);
        findViewById(R.id.btn_send).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Disabling the button keeps a second tap from starting another save.
        v.setEnabled(false);
        WFApp.getInstance().showProgress(this, null, null, false);
        // The body runs on a background thread; preview was assigned in onInitViews, before the
        // button's listener was set.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The full image goes to target at JPEG quality 90 and the thumbnail to thumb
                    // at 80; an exception from either write reports failure.
                    BitmapUtils.saveAsJpeg(BitmapUtils.scaleBitmap(preview, width, height), target, 90);
                    Bitmap small = BitmapUtils.scaleBitmap(preview, THUMB_SIZE, THUMB_SIZE);
                    BitmapUtils.saveAsJpeg(small, thumb, 80);
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean saved) {
                WFApp.getInstance().dismissProgress();
                // RESULT_OK is set only when both files were written; on failure the activity
                // finishes without setting a result.
                if (saved) {
                    setResult(Activity.RESULT_OK);
                } else {
                    Toast.makeText(PreviewImageActivity.this, R.string.wf_msg_image_failed, Toast.LENGTH_SHORT).show();
                }
                finish();
            }
        }.execute();
    }
}
