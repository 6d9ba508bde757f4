package com.galnovio.wonderfiemsg.gui;

import android.view.View;

import com.galnovio.wonderfiemsg.object.Msg;

/**
 * Handles a long press on a chat message's view; returns true when it consumed the press.
 */
public interface MessageFilter {
    boolean matches(View view, Msg msg);
}
