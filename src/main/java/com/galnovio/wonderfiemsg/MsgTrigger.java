/*
 * Starts and stops the background message tasks in step with member login and logout, and fetches
 * messages when a push arrives.
 */
package com.galnovio.wonderfiemsg;

import com.galnovio.wonderfie.apn.MessageReceiver;
import com.galnovio.wonderfie.member.IMemberTrigger;
import com.galnovio.wonderfie.member.MemberManager;

import org.json.JSONObject;

public class MsgTrigger implements MessageReceiver, IMemberTrigger {
    @Override
    public void receiveMessage(JSONObject msgData) {
        // Pushes are ignored while no member is logged in.
        if (MemberManager.getInstance().isLoggedIn()) {
            MsgManager.getInstance().startGetMsgTask();
        }
    }

    @Override
    public void loginSuccess() {
        MsgManager.getInstance().startGetMsgTask();
        MsgManager.getInstance().startSendMsgTask();
        MsgManager.getInstance().setFollowMsg(null);

        // Follow messages and then the block list are pulled in that order, off the calling
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                MsgApi.pullFollowMsg();
                MsgApi.pullBlockList();
            }
        }).start();
    }

    @Override
    public void logoutSuccess() {
        MsgManager.getInstance().stopGetMsgTask();
        MsgManager.getInstance().stopSendMsgTask();
    }
}
