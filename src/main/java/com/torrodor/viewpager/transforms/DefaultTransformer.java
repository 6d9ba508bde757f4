package com.torrodor.viewpager.transforms;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * The plain page change: pages slide with the pager and are not transformed.
 */
public class DefaultTransformer implements ViewPager.PageTransformer {

    public DefaultTransformer() {
    }

    @Override
    public void transformPage(View page, float position) {
        page.setTranslationX(0f);
        page.setRotationY(0f);
    }
}
