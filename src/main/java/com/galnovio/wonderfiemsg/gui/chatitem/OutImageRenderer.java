/*
 * Builds an outgoing image row: bindBubble adds the member avatar, date and status icon, then
 * ImageContentRenderer fills the container with the picture and its tap and long-press handlers.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public class OutImageRenderer extends BaseOutMsgRenderer {

	public OutImageRenderer(Activity ctx, Msg msg, MessageFilter listener) {
		super(ctx, msg, listener);
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		return new ImageContentRenderer(activity, msg, listener).bindImage(pos, bindBubble(pos, view, parent), parent);
	}

}
