/*
 * An ImageView that drops to 40% opacity when disabled and returns to full opacity when enabled
 * again, as long as dimWhenDisabled is true.
 */
package com.galnovio.wonderfie.view.rotateimageview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class TwoStateImageView extends ImageView {
    private final float disabledAlpha = 0.4f;
    private boolean dimWhenDisabled = true;

    public TwoStateImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setEnabled (boolean enabled) {
        super.setEnabled(enabled);
        if (dimWhenDisabled) {
            setAlpha(enabled? 1.0f : disabledAlpha);
        }
    }
}
