/*
 * Builds an incoming image row: bindBubble first makes the avatar and date frame, then a new
 * ImageContentRenderer fills its container. The order matters because the image step reads the
 * holder that bindBubble sets.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public class IncomingImageRenderer extends BaseInMsgRenderer {

	public IncomingImageRenderer(Activity ctx, Msg msg, User user, MessageFilter listener) {
		super(ctx, msg, user, listener);
	}

	@Override
	public View getView(int pos, View view, ViewGroup parent) {
		return new ImageContentRenderer(activity, msg, listener).bindImage(pos, bindBubble(pos, view, parent), parent);
	}

}
