/*
 * Builds an incoming text row: bindBubble makes the frame, then a TextContentRenderer fills the
 * container with black text, passing 0 as the link color.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public class IncomingTextRenderer extends BaseInMsgRenderer {

	public IncomingTextRenderer(Activity ctx, Msg msg, User user, MessageFilter listener) {
		super(ctx, msg, user, listener);
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		return new TextContentRenderer(activity, msg, listener, Color.BLACK, 0).bindText(pos, bindBubble(pos, view, parent), parent);
	}

}
