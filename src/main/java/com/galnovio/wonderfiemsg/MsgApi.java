/*
 * Client side of the message gateway. The public methods send requests to "msg" actions through
 * GatewayUrl and parse the JSON reply, treating RetCode 1 as success. Only on success do they
 * mirror the change into the local MsgDao or BlockDao stores, or into MsgManager state, and then
 * notify MsgManager or the app. pullMsgs and pullBlockList page through server changes since a
 * stored tick, 100 rows per page, and keep that tick in MsgManager's preferences under a key
 * suffixed with the current user number. In both loops, request errors are retried up to five
 * times in a row with a one second sleep on the calling thread, while parse failures and
 * non-success replies end the loop.
 */
package com.galnovio.wonderfiemsg;

import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiemsg.db.BlockDao;
import com.galnovio.wonderfiemsg.db.MsgDao;
import com.galnovio.wonderfiemsg.object.Msg;

import java.io.File;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Msg后台API
 *
 */
public class MsgApi {

    /**
     * Syncs messages changed since the saved tick. Each page's rows are stored and broadcast, each
     * id in Deleted removes the matching local message, and the reply's Tick is saved once the
     * loop decides it is finished. The loop ends after a page with no rows, after any page that
     * lists deletions, when IsFinish is 1, on a parse error or non-success reply, or after five
     * request errors in a row.
     */
    public static void pullMsgs() {
        boolean isFinishLoadAll = false;
        int page = 0;
        // Counts consecutive request errors; any successful reply resets it to 5, so only five
        // failures in a row abandon the sync.
        int retry = 5;
        while (!isFinishLoadAll && retry > 0) {
            // Re-read on every pass, but the tick is written only when the loop finishes, so all
            // pages of one run are asked for against the same tick.
            int lastTick = getMsgLastTick();
            try {

                HttpRequest req = new GatewayUrl("msg", "getMsg");

                req.addParam("_lastTick", String.valueOf(lastTick));
                req.addParam("_page", String.valueOf(page));
                req.addParam("_pageSize", String.valueOf(100));

                req.sendRequest();

                req.getResponseText();

                if (!req.getError()) {
                    retry = 5;

                    try {
                        JSONObject jsonObj = new JSONObject(req.getResponseText());
                        // A missing RetCode reads as 0 and takes the non-success branch.
                        int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                        if (retCode == 1) {

                            // Starts true so that a page without rows ends the loop. It is cleared
                            // only after rows were stored, and set again if the same page also
                            // lists deletions.
                            boolean isResp = true;
                            // Deleted is kept as a string and parsed later in its own try block,
                            // so a malformed Deleted value does not undo the rows already stored
                            // from this page.
                            String deleted = AppUtils.getString(jsonObj, "Deleted", "[]");
                            JSONArray msgs = new JSONArray(AppUtils.getString(jsonObj, "Rows", "[]"));

                            int length = msgs.length();

                            if (length > 0) {
                                JSONObject msgObj;
                                Msg msg;

                                MsgDao dao = new MsgDao();

                                // Messages from others older than this member value are marked
                                // viewed. For example, with getmsg_time 1000, an incoming message
                                // with Time 990 is saved as viewed and one with Time 1000 stays
                                // unviewed. An empty or non-numeric value leaves maxTime at 0, so
                                // nothing is marked.
                                String lastMsgTime = MemberManager.getInstance().getMemInfoValue("getmsg_time");
                                int maxTime = 0;
                                if (!TextUtils.isEmpty(lastMsgTime)) {
                                    try {
                                        maxTime = Integer.parseInt(lastMsgTime);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                    }
                                }

                                ArrayList<Msg> msgList = new ArrayList<Msg>();
                                for (int i = 0; i < length; i++) {
                                    msgObj = msgs.getJSONObject(i);
                                    // Null for a row without a positive MsgSeq; such rows are
                                    // skipped and left out of the broadcast list.
                                    msg = parseMsg(msgObj);

                                    if (null != msg) {
                                        // Own messages coming back from the server get status 1,
                                        // the same status sendMsg sets after a successful send.
                                        if (msg.isFromMe()) {
                                            msg.setStatus(1);
                                        } else {
                                            if (msg.getTime() < maxTime) {
                                                msg.setViewed(true);
                                            }
                                        }

                                        dao.saveMsg(msg);

                                        MsgManager.getInstance().updateSessionFor(msg);
                                        msgList.add(msg);
                                    }
                                }

                                // One broadcast per page carries every stored message, while the
                                // session is updated per message inside the loop. The list is
                                // empty here if every row was skipped.
                                MsgManager.getInstance().broadcastMsgRefresh(msgList);

                                isResp = false;
                            }

                            try {
                                JSONArray deletedArray = new JSONArray(deleted);
                                length = deletedArray.length();
                                if (length > 0) {
                                    isResp = true;
                                    MsgDao dao = new MsgDao();
                                    for (int i = 0; i < length; i++) {
                                        int msgSeq = deletedArray.getInt(i);
                                        // Deleted holds server MsgSeq values. The local row is
                                        // found by MsgSeq and removed by its local Seq, and ids
                                        // with no local copy are ignored.
                                        Msg msg = dao.getMsgByMsgSeq(msgSeq);
                                        if (null != msg) {
                                            dao.deleteMsg(msg.getSeq());
                                            MsgManager.getInstance().updateSessionFor(msg);
                                            MsgManager.getInstance().broadcastDeleteMsg(msg);
                                        }
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            // Example: a page with 100 rows, no deletions and IsFinish 0 leaves
                            // isResp false, so page goes from 0 to 1 and the loop continues. The
                            // same page with one deleted id ends the loop and saves the tick.
                            if (isResp) {
                                isFinishLoadAll = true;
                            } else {
                                isFinishLoadAll =
                                        AppUtils.getInt(jsonObj, "IsFinish", 0) == 1;
                                if (!isFinishLoadAll) {
                                    page++;
                                }
                            }

                            if (isFinishLoadAll) {
                                // A reply without Tick stores 0, so the next run asks again from
                                // tick 0.
                                saveMsgLastTick(AppUtils.getInt(jsonObj, "Tick", 0));
                            }

                        } else {
                            // a non-success reply ends the loop
                            isFinishLoadAll = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Invalid JSON, or a row that is not an object, ends the loop without
                        // saving the tick. Rows already stored stay, and the next call starts from
                        // the old tick.
                        isFinishLoadAll = true;
                    }


                } else {
                    // A request error leaves page and tick unchanged, so the same page is asked
                    // for again after the one second pause.
                    retry--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Missing fields default to 0 or an empty string, and FromMe is true only for the value 1.
     * Returns null when MsgSeq is absent or not positive.
     */
    private static Msg parseMsg(JSONObject msgObj) {
        Msg msg = null;
        int msgSeq = AppUtils.getInt(msgObj, "MsgSeq", 0);
        if (msgSeq > 0) {
            msg = new Msg();
            msg.setMsgSeq(msgSeq);
            msg.setTime(AppUtils.getInt(msgObj, "Time", 0));
            msg.setChatId(AppUtils.getString(msgObj, "ChatId", ""));
            msg.setFromMe(AppUtils.getInt(msgObj, "FromMe", 0) == 1);
            msg.setMsgType(AppUtils.getString(msgObj, "MsgType", ""));
            msg.setContent(AppUtils.getString(msgObj, "Content", ""));
            msg.setMediaUrl(AppUtils.getString(msgObj, "MediaUrl", ""));
            msg.setExtra(AppUtils.getString(msgObj, "Extra", ""));
        }

        return msg;
    }

    private static int getMsgLastTick() {
        // The user-number suffix gives each account on the device its own sync point; 0 is
        // returned when none has been saved.
        return MsgManager.getInstance().getPrefs().getInt("get_msg_last_tick_" + MemberManager.getInstance().getUserNumber(), 0);
    }

    private static void saveMsgLastTick(int tick) {
        // apply() updates the in-memory preference at once and writes to disk in the background,
        // so the next getMsgLastTick in this process already sees the new tick.
        MsgManager.getInstance().getPrefs().edit().putInt("get_msg_last_tick_" + MemberManager.getInstance().getUserNumber(), tick).apply();
    }

    /**
     * Sends a locally created message and records the outcome on it. After RetCode 1 it gets
     * status 1 and any server-assigned fields; otherwise it gets status 9. In both cases it is
     * saved, its session updated and an update broadcast.
     */
    public static void sendMsg(Msg msg) {
        try {
            HttpRequest req = new GatewayUrl("msg", "sendMsg");
            req.addParam("ChatId", msg.getChatId());
            String type = msg.getMsgType();
            req.addParam("MsgType", type);
            // Only text and image types add content; any other type sends just ChatId and MsgType.
            if ("text".equals(type)) {
                req.addParam("Content", msg.getContent());
            } else if ("image".equals(type)) {
                // An image that already has a MediaUrl is sent by reference with its Extra.
                // Otherwise the original file is uploaded as Upfile_0, and the thumbnail as
                // Upfile_1 only when its path names an existing regular file.
                if (!TextUtils.isEmpty(msg.getMediaUrl())) {
                    req.addParam("MediaUrl", msg.getMediaUrl());
                    req.addParam("Extra", msg.getExtra());
                } else {
                    String uploadFile = msg.getUploadFile();
                    String thumbFile = msg.getThumbFile();

                    req.addFile(uploadFile, "Upfile_0");
                    if (!TextUtils.isEmpty(thumbFile) && (new File(thumbFile)).isFile()) {
                        req.addFile(thumbFile, "Upfile_1");
                    }
                }
            }

            req.sendRequest();

            boolean success = false;
            if (!req.getError()) {
                try {
                    JSONObject jsonObj = new JSONObject(req.getResponseText());
                    int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                    if (retCode == 1) {
                        success = true;

                        // Only fields present in the reply overwrite local values, so a reply
                        // carrying just MsgSeq keeps the local Time, MediaUrl and Extra.
                        if (jsonObj.has("MsgSeq")) {
                            msg.setMsgSeq(AppUtils.getInt(jsonObj, "MsgSeq", 0));
                        }
                        if (jsonObj.has("Time")) {
                            msg.setTime(AppUtils.getInt(jsonObj, "Time", 0));
                        }
                        if (jsonObj.has("MediaUrl")) {
                            msg.setMediaUrl(AppUtils.getString(jsonObj, "MediaUrl", ""));
                        }
                        if (jsonObj.has("Extra")) {
                            msg.setExtra(AppUtils.getString(jsonObj, "Extra", ""));
                        }

                        msg.setStatus(1);

                        MsgDao dao = new MsgDao();
                        dao.saveMsg(msg);
                        MsgManager.getInstance().updateSessionFor(msg);
                        MsgManager.getInstance().broadcastUpdateMsg(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            // Reached on a request error, a RetCode other than 1 or an unparsable reply; the
            // message is still saved and broadcast, with status 9.
            if (!success) {
                msg.setStatus(9);
                MsgDao dao = new MsgDao();
                dao.saveMsg(msg);
                MsgManager.getInstance().updateSessionFor(msg);
                MsgManager.getInstance().broadcastUpdateMsg(msg);
            }

        } catch (URISyntaxException e) {
            // When the request cannot be built, the message keeps its status and is neither saved
            // nor broadcast.
            e.printStackTrace();
        }
    }

    /**
     * Wraps one MsgSeq in a list, so single and batch deletes share the same server call and local
     * cleanup.
     */
    public static boolean deleteMsg(int msgSeq) {
        List<Integer> msgSeqList = new ArrayList<Integer>();
        msgSeqList.add(msgSeq);
        return deleteMsgs(msgSeqList);
    }

    /**
     * Deletes on the server first and removes local copies only after RetCode 1, so a failed call
     * leaves the local store untouched. Ids with no local row are skipped. The result reports
     * whether the server accepted the request.
     */
    public static boolean deleteMsgs(List<Integer> msgSeqList) {
        boolean success = false;
        try {
            HttpRequest req = new GatewayUrl("msg", "delMsg");
            req.addParam("MsgSeqs", AppUtils.join(msgSeqList, ","));
            req.sendRequest();

            if (!req.getError()) {
                try {
                    JSONObject jsonObj = new JSONObject(req.getResponseText());
                    int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                    if (retCode == 1) {
                        success = true;
                        MsgDao dao = new MsgDao();
                        for (int msgSeq : msgSeqList) {

                            Msg msg = dao.getMsgByMsgSeq(msgSeq);
                            if (null != msg) {
                                dao.deleteMsg(msg.getSeq());
                                MsgManager.getInstance().broadcastDeleteMsg(msg);
                                MsgManager.getInstance().updateSessionFor(msg);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Clears a whole chat on the server, then every local message of that chat. The session is
     * refreshed by chatId, since no single message is at hand.
     */
    public static boolean deleteAllMsgs(String chatId) {
        boolean success = false;
        try {
            HttpRequest req = new GatewayUrl("msg", "delAllMsg");
            req.addParam("ChatId", chatId);
            req.sendRequest();

            if (!req.getError()) {
                try {
                    JSONObject jsonObj = new JSONObject(req.getResponseText());
                    int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                    if (retCode == 1) {
                        success = true;
                        MsgDao dao = new MsgDao();
                        dao.deleteMsgs(chatId);
                        MsgManager.getInstance().updateSession(chatId);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Once the server accepts, an empty or null text turns the feature off and leaves the stored
     * text as it was. A non-empty text turns it on and stores the text. Nothing local changes when
     * the call fails.
     */
    public static boolean setFollowMsg(String text) {
        boolean success = false;
        try {
            HttpRequest req = new GatewayUrl("msg", "setFollowMsg");
            req.addParam("FollowMsg", text);
            req.sendRequest();

            if (!req.getError()) {
                try {
                    JSONObject jsonObj = new JSONObject(req.getResponseText());
                    int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                    if (retCode == 1) {

                        success = true;

                        if (TextUtils.isEmpty(text)) {
                            MsgManager.getInstance().setMsgOpen(false);
                        } else {
                            MsgManager.getInstance().setMsgOpen(true);
                            MsgManager.getInstance().setFollowMsg(text);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Applies the server's value with the same rule as setFollowMsg, so a missing or empty
     * FollowMsg turns the feature off.
     */
    public static boolean pullFollowMsg() {
        boolean success = false;

        try {
            HttpRequest req = new GatewayUrl("msg", "getFollowMsg");
            req.sendRequest();

            if (!req.getError()) {
                try {
                    JSONObject jsonObj = new JSONObject(req.getResponseText());

                    int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);
                    if (retCode == 1) {
                        success = true;

                        String followMsg = AppUtils.getString(jsonObj, "FollowMsg", "");
                        if (TextUtils.isEmpty(followMsg)) {
                            MsgManager.getInstance().setMsgOpen(false);
                        } else {
                            MsgManager.getInstance().setMsgOpen(true);
                            MsgManager.getInstance().setFollowMsg(followMsg);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Returns true on RetCode 1 even when the reply has no positive BlockSeq. The local block row
     * and the refresh action happen only when BlockSeq is positive.
     */
    public static boolean addBlock(String usrNbr) {
        boolean success = false;
        try {
            HttpRequest req = new GatewayUrl("msg", "addBlock");
            req.addParam("UsrNbr", usrNbr);
            req.sendRequest();

            if (!req.getError()) {
                try {
                    JSONObject jsonObj = new JSONObject(req.getResponseText());
                    int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                    if (retCode == 1) {
                        success = true;
                        int blockSeq = AppUtils.getInt(jsonObj, "BlockSeq", 0);
                        if (blockSeq > 0) {
                            new BlockDao().addBlock(blockSeq, usrNbr);
                            WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.msg.block.refresh");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return success;
    }

    /**
     * Uses the locally stored BlockSeq. When the user has no local block (seq 0 or less), no
     * request is sent and true is returned.
     */
    public static boolean removeBlock(String usrNbr) {
        int blockSeq = new BlockDao().getBlockSeq(usrNbr);

        if (blockSeq > 0) {
            List<Integer> blockSeqList = new ArrayList<Integer>();
            blockSeqList.add(blockSeq);

            return deleteBlocks(blockSeqList);
        } else {
            return true;
        }
    }

    /**
     * Each BlockSeq is removed from BlockDao only after the server returns RetCode 1; a failed
     * call leaves local blocks as they were.
     */
    public static boolean deleteBlocks(List<Integer> blockSeqList) {
        boolean success = false;

        try {
            HttpRequest req = new GatewayUrl("msg", "delBlock");

            req.addParam("BlockSeqs", AppUtils.join(blockSeqList, ","));

            req.sendRequest();

            if (!req.getError()) {
                try {
                    JSONObject jsonObj = new JSONObject(req.getResponseText());
                    int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                    if (retCode == 1) {
                        success = true;
                        BlockDao dao = new BlockDao();
                        for (int blockSeq : blockSeqList) {
                            dao.deleteBlock(blockSeq);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Pages through the block list 100 rows at a time and stores every row locally. Unlike
     * pullMsgs, the tick is saved only on a final page that has rows, and never on an empty page.
     */
    public static void pullBlockList() {
        boolean isFinishLoadAll = false;
        int page = 0;
        // As in pullMsgs, five request errors in a row end the loop, and any successful reply
        // resets the count.
        int retry = 5;
        while (!isFinishLoadAll && retry > 0) {
            int lastTick = getBlockLastTick();
            try {

                HttpRequest req = new GatewayUrl("msg", "getBlockList");

                req.addParam("_lastTick", String.valueOf(lastTick));
                req.addParam("_page", String.valueOf(page));
                req.addParam("_pageSize", String.valueOf(100));

                req.sendRequest();

                req.getResponseText();

                if (!req.getError()) {
                    retry = 5;

                    try {
                        JSONObject jsonObj = new JSONObject(req.getResponseText());
                        int retCode = AppUtils.getInt(jsonObj, "RetCode", 0);

                        if (retCode == 1) {

                            boolean isDataEmpty = false;

                            JSONArray rows = new JSONArray(AppUtils.getString(jsonObj, "Rows", "[]"));
                            int length = rows.length();

                            if (length > 0) {
                                JSONObject row;
                                int blockSeq;
                                String userNbr;

                                BlockDao dao = new BlockDao();
                                for (int i = 0; i < length; i++) {
                                    row = rows.getJSONObject(i);
                                    blockSeq = AppUtils.getInt(row, "BlockSeq", 0);
                                    userNbr = AppUtils.getString(row, "UserNbr", "");

                                    // Rows lacking a positive BlockSeq or a UserNbr are skipped,
                                    // but the page still counts as having data.
                                    if (blockSeq > 0 && !TextUtils.isEmpty(userNbr)) {
                                        dao.addBlock(blockSeq, userNbr);
                                    }
                                }

                                // Sent once per non-empty page, after all of its rows are stored.
                                WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.msg.block.refresh");
                            } else {
                                // Example: pages 0 and 1 carry 100 rows each with IsFinish 0, and
                                // page 2 comes back empty. The loop stops with the tick unchanged,
                                // so the next run asks again from the old tick.
                                isDataEmpty = true;
                            }

                            if (!isDataEmpty) {
                                isFinishLoadAll = AppUtils.getInt(jsonObj, "IsFinish", 0) == 1;
                                if (!isFinishLoadAll) {
                                    // The tick is saved only on the final page, so every page
                                    // of one run is requested against the same tick.
                                    page++;
                                } else {
                                    saveBlockLastTick(AppUtils.getInt(jsonObj, "Tick", 0));
                                    // isFinishLoadAll is already true here, so the loop would end
                                    // anyway; the break just skips the rest of the pass.
                                    break;
                                }
                            } else {
                                isFinishLoadAll = true;
                            }
                        } else {
                            // a non-success reply ends the loop
                            isFinishLoadAll = true;
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        // Malformed JSON ends the loop without a tick, and blocks stored from
                        // earlier pages stay.
                        isFinishLoadAll = true;
                    }


                } else {
                    // Page and tick stay the same, so the same page is retried after a one second
                    // pause on the calling thread.
                    retry--;
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }


            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
    }

    private static int getBlockLastTick() {
        // Its own key prefix keeps block and message sync points separate for each user.
        return MsgManager.getInstance().getPrefs().getInt("block_last_tick_" + MemberManager.getInstance().getUserNumber(), 0);
    }

    private static void saveBlockLastTick(int lastTick) {
        MsgManager.getInstance().getPrefs().edit().putInt("block_last_tick_" + MemberManager.getInstance().getUserNumber(), lastTick).apply();
    }

}
