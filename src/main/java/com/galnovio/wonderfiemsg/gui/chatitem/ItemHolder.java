/*
 * Holder whose container field the content renderers read to place message content.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.view.ViewGroup;

public class ItemHolder {
	public ViewGroup container;
}
