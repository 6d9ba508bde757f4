/*
 * Keeps the message module's shared state: a per-user preferences file, lazily built avatar
 * loaders and two background workers. Outgoing text or image messages and resends follow one path.
 * The message is written through MsgDao, the chat's session row is rebuilt from the newest stored
 * message, an app action is broadcast, and the send worker is started or woken. The send worker
 * drains unsent messages through MsgApi.sendMsg, while the pull worker calls MsgApi.pullMsgs.
 */
package com.galnovio.wonderfiemsg;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiemsg.db.MsgDao;
import com.galnovio.wonderfiemsg.db.SessionStore;
import com.galnovio.wonderfiemsg.object.Msg;
import com.galnovio.wonderfiemsg.object.Session;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class MsgManager {

    private WorkerThread getMsgTask, sendMsgTask;
    private Drawable placeholderDrawable;
    private ImageDisplayer selfAvatar, userAvatar;
    private SharedPreferences prefs;

    /**
     * The holder class is initialised by the JVM only on first access, so the singleton and its
     * preferences are created lazily and exactly once.
     */
    public static MsgManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    private static class SingletonHolder {
        private static final MsgManager INSTANCE = new MsgManager();
    }

    private MsgManager() {
        prefs = WFApp.getInstance().getSharedPreferences("msg", Context.MODE_PRIVATE);
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    public Drawable getPlaceholder() {
        // Built on first use and shared, so the self-avatar loader and every caller get the same
        // drawable instance.
        if (placeholderDrawable == null) placeholderDrawable = new ColorDrawable(Color.parseColor("#e7e7e7"));
        return placeholderDrawable;
    }

    public ImageDisplayer getSelfAvatar() {
        if (selfAvatar == null) {
            selfAvatar = new ImageDisplayer(FileStorage.getMsgDir(), getPlaceholder(), true);
        }
        return selfAvatar;
    }

    public ImageDisplayer getUserAvatar() {
        if (userAvatar == null) {
            // API 21 and later use the overload that takes a theme (null here); older releases
            // fall back to the one-argument form.
            Drawable drawable = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                    ? WFApp.getInstance().getResources().getDrawable(R.drawable.basic_ic_user_default_photo, null)
                    : WFApp.getInstance().getResources().getDrawable(R.drawable.basic_ic_user_default_photo);
            userAvatar = new ImageDisplayer(FileStorage.getUserDir(), drawable, true);
        }
        return userAvatar;
    }

    public String getMsgDesc(Msg msg) {
        // Image messages get a localised label instead of their content; every other type returns
        // getContent() as is.
        if ("image".equals(msg.getType())) return WFApp.getInstance().getString(R.string.wf_msg_desc_image);
        return msg.getContent();
    }

    private Msg newMsg(String chatId) {
        Msg msg = new Msg();
        msg.setChatId(chatId);
        msg.setSendStat(0);
        msg.setFromMe(true);
        // Epoch seconds truncated to int, e.g. 12345678 ms becomes 12345.
        msg.setTime((int)(System.currentTimeMillis() / 1000));
        return msg;
    }

    public void setFollowMsg(String msg) {
        if (MemberManager.getInstance().isLoggedIn()) {
            // Keys are suffixed with the user number, so each logged-in account keeps its own
            // value; while logged out the call does nothing.
            String key = "follow_msg_" + MemberManager.getInstance().getUserNumber();
            (msg == null ? prefs.edit().remove(key) : prefs.edit().putString(key, msg))
                    .apply();
        }
    }

    public String getFollowMsg() {
        // Logged out yields "" but a logged-in user with nothing stored yields null, so callers
        // can tell the two apart.
        return MemberManager.getInstance().isLoggedIn() ?
                prefs.getString("follow_msg_" + MemberManager.getInstance().getUserNumber(), null) : "";
    }

    public boolean isMsgOpen() {
        return MemberManager.getInstance().isLoggedIn() ?
                prefs.getBoolean("follow_msg_open_" + MemberManager.getInstance().getUserNumber(), false) : false;
    }

    public void setMsgOpen(boolean open) {
        if (MemberManager.getInstance().isLoggedIn()) {
            prefs.edit().putBoolean("follow_msg_open_" + MemberManager.getInstance().getUserNumber(), open)
                    .apply();
        }
    }

    /**
     * The first call builds and starts the "GetMsg" worker; later calls only signal it so a pull
     * runs without waiting for the interval.
     */
    public void startGetMsgTask() {
        if (MemberManager.getInstance().isLoggedIn()) {
            if (getMsgTask == null) {
                getMsgTask = WorkerThread.getNamedThread("GetMsg");
                getMsgTask.setDefaultParams(new HashMap());
                getMsgTask.setRequireNetwork(true);
                getMsgTask.setRequireSdcard(true);
                getMsgTask.setIntervalMinutes(300);
                getMsgTask.setIntervalSeconds(300);
                getMsgTask.setListener(new WorkerThread.MessageListener() {
                    @Override
                    public void onMessage(Map<String, Object> info, Map<String, Object> params) {
                        // Runs on the worker thread, not the caller's.
                        MsgApi.pullMsgs();
                    }
                });
                getMsgTask.startWorker();
            } else {
                getMsgTask.signalWorker();
            }
        }
    }

    public void stopGetMsgTask() {
        if (getMsgTask != null) {
            getMsgTask.stopThread();
            // Cleared so the next startGetMsgTask builds a fresh worker instead of signalling the
            // stopped one.
            getMsgTask = null;
        }
    }

    /**
     * Resend flow: the stored copy is read by seq, reset to the current time and send state 0,
     * then moved to a new row. A delete broadcast goes out first, then an add broadcast for the
     * new row.
     */
    public void saveMsg(Msg msg) {
        MsgDao msgDao = new MsgDao();
        Msg oldMsg = msgDao.getMsgBySeq(msg.getSeq());
        // seq 0 makes the message be inserted again as a new row
        oldMsg.setSeq(0);
        oldMsg.setTime((int)(System.currentTimeMillis() / 1000));
        oldMsg.setSendStat(0);
        // The old row is removed before the copy is inserted, and the session is rebuilt only
        // after the insert, so it points at the new row.
        msgDao.deleteMsg(msg.getSeq());
        broadcastDeleteMsg(msg);
        msgDao.saveMsg(oldMsg);
        updateSessionFor(oldMsg);
        broadcastAddMsg(oldMsg);
        startSendMsgTask();
    }

    public void broadcastDeleteMsg(Msg msg) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Msg.class.getCanonicalName(), msg);
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.msg.delete", bundle);
    }

    public void broadcastAddMsg(Msg msg) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Msg.class.getCanonicalName(), msg);
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.msg.add", bundle);
    }

    public void broadcastUpdateMsg(Msg msg) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Msg.class.getCanonicalName(), msg);
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.msg.update", bundle);
    }

    /**
     * The list must be non-empty because element 0 is read. The list is put under both the
     * canonical class name and "b", its first item under "a", and its size as a string under "c".
     */
    public void broadcastMsgRefresh(ArrayList<Msg> msgList) {
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList(Msg.class.getCanonicalName(), msgList);
        bundle.putParcelableArrayList("b", msgList);
        bundle.putParcelable("a", msgList.get(0));
        bundle.putString("c", "" + msgList.size());
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.msg.refresh", bundle);
    }

    public void broadcastSessionRefresh(Session session) {
        Bundle bundle = new Bundle();
        bundle.putParcelable(Session.class.getCanonicalName(), session);
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.msg.session.refresh", bundle);
    }

    /**
     * Mirrors startGetMsgTask for the "SendMsg" worker; the send helpers call it after every save
     * so pending messages go out promptly.
     */
    public void startSendMsgTask() {
        if (MemberManager.getInstance().isLoggedIn()) {
            if (sendMsgTask == null) {
                sendMsgTask = WorkerThread.getNamedThread("SendMsg");
                sendMsgTask.setDefaultParams(new HashMap());
                sendMsgTask.setRequireNetwork(true);
                sendMsgTask.setRequireSdcard(true);
                sendMsgTask.setIntervalMinutes(60);
                sendMsgTask.setIntervalSeconds(60);
                sendMsgTask.setListener(new WorkerThread.MessageListener() {
                    @Override
                    public void onMessage(Map<String, Object> info, Map<String, Object> params) {
                        sendPendingMsgs();
                    }
                });
                sendMsgTask.startWorker();
            } else {
                sendMsgTask.signalWorker();
            }
        }
    }

    public void stopSendMsgTask() {
        if (sendMsgTask != null) {
            sendMsgTask.stopThread();
            sendMsgTask = null;
        }
    }

    private void sendPendingMsgs() {
        MsgDao msgDao = new MsgDao();
        // The loop only ends when getFirstUnsentMsg returns null, so each MsgApi.sendMsg call has
        // to move its message out of the unsent set.
        while (true) {
            Msg msg = msgDao.getFirstUnsentMsg();
            if (msg == null) break;

            MsgApi.sendMsg(msg);
        }
    }

    public void sendText(String chatId, String text) {
        Msg msg = newMsg(chatId);
        msg.setType("text");
        msg.setContent(text);

        MsgDao msgDao = new MsgDao();
        // Saved before updateSessionFor because the session is rebuilt by reading the latest
        // stored message for the chat.
        msgDao.saveMsg(msg);
        updateSessionFor(msg);
        broadcastAddMsg(msg);
        startSendMsgTask();
    }

    public void sendImage(String chatId, String path, String thumbPath) {
        Msg msg = newMsg(chatId);
        msg.setType("image");
        msg.setPath(path);
        msg.setPathThumb(thumbPath);

        MsgDao msgDao = new MsgDao();
        msgDao.saveMsg(msg);
        updateSessionFor(msg);
        broadcastAddMsg(msg);
        startSendMsgTask();
    }

    public void updateSessionFor(Msg msg) {
        updateSession(msg.getChatId());
    }

    /**
     * Builds a new Session from the database rather than editing an existing one. A chat with no
     * messages gets an empty lastMsgSeq and time 0; otherwise both come from getLatestMsg.
     */
    public void updateSession(String chatId) {
        MsgDao msgDao = new MsgDao();
        Msg latestMsg = msgDao.getLatestMsg(chatId);

        Session session = new Session();
        session.setChatId(chatId);
        int time = 0;
        if (latestMsg != null) {
            session.setLastMsgSeq(String.valueOf(latestMsg.getSeq()));
            time = latestMsg.getTime();
        } else {
            session.setLastMsgSeq("");
        }
        session.setTime(time);

        SessionStore sessionStore = new SessionStore();
        sessionStore.saveSession(session);
        broadcastSessionRefresh(session);
    }
}
