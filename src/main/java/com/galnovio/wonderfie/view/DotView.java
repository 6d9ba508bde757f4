/*
 * Builds a row or column of dot images for a paged view and marks the current one by disabling it
 * while the others stay enabled. Each dot carries its index as a tag; a click moves the selection
 * through setCurPoint and then notifies the MessageCallback with two nulls, leaving the receiver
 * to read getCurSel. Page changes made elsewhere are mirrored by calling setCurPoint, which does
 * not notify.
 */
package com.galnovio.wonderfie.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfiebasic.R;

/**
 * 引导点（引导页）
 */
public class DotView extends LinearLayout implements View.OnClickListener {
	/** 点点 */
	private ImageView[] dots;
	/** 数量 */
	private int dotCount = 0;
	/** 当前选择 */
	private int curSel;
    /**
     * Drawable resource for the dots; 0 leaves the default basic_dot_guide resource.
     */
    private int dotDrawable;
    private Context context;
	
	public MessageCallback callBack;

	public DotView(Context c, AttributeSet attrs) {
		super(c, attrs);
        this.context = c;
	}

	/**
	 * 绘制点点
	 */
	public void buildDots(int dcount) {
        buildDots(dcount, false);
	}

    public void buildDots(int dcount, boolean showWhenOne) {
        // Dots of an earlier call are removed first.
        removeAllViews();
        // With showWhenOne false, a count of 0 or 1 leaves the view empty and returns before
        // dotCount, dots and curSel are updated.
        if(!showWhenOne && dcount <= 1){
            return;
        }
        dotCount = dcount;
        // 界面上的点点
        for (int i = 0; i < dotCount; i++) {
            ImageView imageview = new ImageView(context);
            imageview.setImageResource((dotDrawable > 0) ? dotDrawable : R.drawable.basic_dot_guide);
            imageview.setClickable(true);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Pixel padding spaces the dots along the layout's axis; only the last dot also gets
            // the trailing 25, so the run is padded at both ends.
            if (getOrientation() == LinearLayout.VERTICAL) {
                imageview.setPadding(8, 25, 8, 0);
                if (i == dotCount - 1) {
                    imageview.setPadding(8, 25, 8, 25);
                }
                layoutParams.gravity = Gravity.CENTER_HORIZONTAL;
            } else {
                imageview.setPadding(25, 8, 0, 8);
                if (i == dotCount - 1) {
                    imageview.setPadding(25, 8, 25, 8);
                }
                layoutParams.gravity = Gravity.CENTER_VERTICAL;
            }

            addView(imageview, layoutParams);
        }
        // 设定点点
        dots = new ImageView[dotCount];
        for (int i = 0; i < dotCount; i++) {
            // Child i is the i-th dot because removeAllViews cleared the layout first.
            dots[i] = (ImageView) getChildAt(i);
            dots[i].setEnabled(true);
            dots[i].setOnClickListener(this);
            dots[i].setTag(i);
        }

        curSel = 0;
        if (dotCount > 0) {
            dots[curSel].setEnabled(false);
        }
    }
	
	public int getCurSel(){
		return curSel;
	}
	
	public int getDotCount(){
		return dotCount;
	}

    @Override
    public void onClick(View v) {
        int position = (Integer) v.getTag();
        if (curSel == position) {
            return;
        }
        setCurPoint(position);
        if (callBack != null) {
            callBack.handleCallBack(null, null);
        }
    }

	public void setCallBack(MessageCallback callBack) {
		this.callBack = callBack;
	}
	
	public void setCurPoint(int position) {
		// Out-of-range indexes and the current index are ignored, so with 3 dots only 0, 1 or 2
		// other than curSel change anything.
		if (position < 0 || position > dotCount - 1 || curSel == position) {
			return;
		}
		dots[curSel].setEnabled(true);
		dots[position].setEnabled(false);
		curSel = position;
	}

	public void setDotCount(int count) {
		dotCount = count;
	}

    public void setDotDrawable(int dotDrawable) {
        this.dotDrawable = dotDrawable;
    }
}
