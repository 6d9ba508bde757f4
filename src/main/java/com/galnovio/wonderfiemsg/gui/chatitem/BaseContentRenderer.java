/*
 * Base for content renderers that fill a bubble's inner container, which they find through the
 * ItemHolder tag that bindBubble puts on the row view.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.wonderfiemsg.object.Msg;

public abstract class BaseContentRenderer {
	
	protected Activity activity;
	protected Msg msg;

	public BaseContentRenderer(Activity ctx, Msg msg) {
		activity = ctx;
		this.msg = msg;
	}
	
	public ViewGroup getContainer(View view) {
		return ((ItemHolder)view.getTag()).container;
	}
}
