/*
 * Chooses a row renderer by message type, with one method for incoming rows, which also take the
 * sender User, and one for outgoing rows. "image" yields an image renderer, and any other type,
 * null included, yields a text renderer.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;

import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public class MsgViewFactory {

	public static BaseInMsgRenderer createIncoming(Activity ctx, Msg msg, User user, MessageFilter listener) {
		if ("image".equals(msg.getType())) {
			return new IncomingImageRenderer(ctx, msg, user, listener);
		} else {
			return new IncomingTextRenderer(ctx, msg, user, listener);
		}
	}

	public static BaseOutMsgRenderer createOutgoing(Activity ctx, Msg msg, MessageFilter listener) {
		if ("image".equals(msg.getType())) {
			return new OutImageRenderer(ctx, msg, listener);
		} else {
			return new OutTextRenderer(ctx, msg, listener);
		}
	}
}
