/*
 * Holds what each side of a page shows: a bitmap and a fallback colour. The setters test side as a
 * bit mask, so SIDE_BOTH (1|2) writes both sides in one call. The getters test for equality, so
 * any side other than SIDE_BACK reads the front.
 */
package com.galnovio.wonderfie.view.curl;

import android.graphics.Bitmap;
import android.graphics.Color;

/**
 * One page of a CurlView: a texture and a blend colour for its front and back sides.
 */
public class CurlPage {
	public static final int SIDE_FRONT = 1;
	public static final int SIDE_BACK = 2;
	public static final int SIDE_BOTH = 3;

	private Bitmap frontTexture;
	private Bitmap backTexture;
	private int frontColor = Color.WHITE;
	private int backColor = Color.WHITE;

	public void setTexture(Bitmap texture, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontTexture = texture;
		}
		if ((side & SIDE_BACK) != 0) {
			backTexture = texture;
		}
	}

	public void setColor(int color, int side) {
		if ((side & SIDE_FRONT) != 0) {
			frontColor = color;
		}
		if ((side & SIDE_BACK) != 0) {
			backColor = color;
		}
	}

	public Bitmap getTexture(int side) {
		return side == SIDE_BACK ? backTexture : frontTexture;
	}

	public int getColor(int side) {
		return side == SIDE_BACK ? backColor : frontColor;
	}

	/**
	 * Drops both bitmaps and restores white, so the provider can refill the page.
	 */
	public void reset() {
		frontTexture = null;
		backTexture = null;
		frontColor = Color.WHITE;
		backColor = Color.WHITE;
	}
}
