/*
 * Builds an outgoing text row: bindBubble draws the frame with its status icon, then
 * TextContentRenderer fills the container with white text and white links.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public class OutTextRenderer extends BaseOutMsgRenderer {

	public OutTextRenderer(Activity ctx, Msg msg, MessageFilter listener) {
		super(ctx, msg, listener);
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		return new TextContentRenderer(activity, msg, listener, Color.WHITE, Color.WHITE).bindText(pos, bindBubble(pos, view, parent), parent);
	}

}
