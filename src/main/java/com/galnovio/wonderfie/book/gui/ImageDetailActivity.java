/*
 * Shows the image named by the "path" extra full screen on black in a zoomable PhotoView. A tap
 * anywhere closes it with a zoom-out animation. getContentView creates the PhotoView, and
 * onInitViews then attaches the tap handling and loads the image into that same view.
 */
package com.galnovio.wonderfie.book.gui;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiebook.R;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

public class ImageDetailActivity extends BaseActivity {

    private PhotoView photoView;
    private PhotoViewAttacher photoViewAttacher;

    @Override
    protected String getPageName() {
        return null;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        super.onInitViews(savedInstanceState);
        // photoView must already exist here. It is created in getContentView, so the attacher
        // wraps that view.
        photoViewAttacher = new PhotoViewAttacher(photoView);
        photoViewAttacher.setOnViewTapListener(new PhotoViewAttacher.OnViewTapListener() {
            @Override
            public void onViewTap(View view, float x, float y) {
                finish();
            }
        });
        String path = getIntent().getStringExtra("path");
        new ImageDisplayer().displayImage(path, photoView);
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() so the closing uses no enter animation and the zoom_out exit.
        overridePendingTransition(0, R.anim.zoom_out);
    }

    @Override
    protected View getContentView() {
        // The PhotoView is the whole content view, and the field is kept for onInitViews.
        photoView = new PhotoView(this);
        photoView.setBackgroundColor(Color.BLACK);
        return photoView;
    }

}
