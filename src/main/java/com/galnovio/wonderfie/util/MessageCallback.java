/*
 * Callback that receives two Messages, one sent and one received.
 */
package com.galnovio.wonderfie.util;

import android.os.Message;

public interface MessageCallback {

	public void handleCallBack(Message sendMessage,Message receiveMessage);
}
