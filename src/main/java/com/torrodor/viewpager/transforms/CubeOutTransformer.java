package com.torrodor.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages turn as the outer faces of a cube: each page rotates about its edge by -90 degrees per
 * page of offset.
 */
public class CubeOutTransformer implements ViewPager.PageTransformer {

    public CubeOutTransformer() {
    }

    @Override
    public void transformPage(View page, float position) {
        page.setPivotX(position < 0f ? page.getWidth() : 0f);
        page.setPivotY(page.getHeight() * 0.5f);
        page.setRotationY(-90f * position);
    }
}
