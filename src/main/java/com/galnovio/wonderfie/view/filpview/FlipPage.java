package com.galnovio.wonderfie.view.filpview;

/**
 * How a FlipView shows a pull past its first or last page.
 */
public enum FlipPage {
	GLOW, RUBBER_BAND
}
