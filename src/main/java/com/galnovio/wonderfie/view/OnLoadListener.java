package com.galnovio.wonderfie.view;

/**
 * Asked to load the next page of a list once it is pulled past its end.
 */
public interface OnLoadListener {
	void onLoad();
}
