package com.galnovio.wonderfiemsg.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiemsg.object.Msg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Access to msg_mstr. Reads are scoped by msg_mem_seq to the current user number, and the static
 * lock is shared by all instances.
 */
public class MsgDao extends DbHelper {

    private static final Lock lock = new ReentrantLock();

    /**
     * Flags are stored as 1/0 integers, and any value other than 1 reads as false.
     */
    private Msg cursorToMsg(Cursor cursor) {
        Msg msg = new Msg();

        msg.setSeq(cursor.getInt(cursor.getColumnIndex("msg_seq")));
        msg.setMsgSeq(cursor.getInt(cursor.getColumnIndex("msg_msg_seq")));
        msg.setChatId(cursor.getString(cursor.getColumnIndex("msg_chat_id")));
        msg.setFromMe(cursor.getInt(cursor.getColumnIndex("msg_from_me")) == 1);
        msg.setTime(cursor.getInt(cursor.getColumnIndex("msg_time")));
        msg.setType(cursor.getString(cursor.getColumnIndex("msg_type")));
        msg.setContent(cursor.getString(cursor.getColumnIndex("msg_content")));
        msg.setMediaUrl(cursor.getString(cursor.getColumnIndex("msg_media_url")));
        msg.setExtra(cursor.getString(cursor.getColumnIndex("msg_extra")));
        msg.setPath(cursor.getString(cursor.getColumnIndex("msg_path")));
        msg.setPathThumb(cursor.getString(cursor.getColumnIndex("msg_path_thumb")));
        msg.setSendStat(cursor.getInt(cursor.getColumnIndex("msg_send_stat")));
        msg.setViewed(cursor.getInt(cursor.getColumnIndex("msg_viewed")) == 1);

        return msg;
    }

    /**
     * Returns only the first row, or null when nothing matches or the query throws.
     */
    private Msg queryMsg(String where, String[] values) {
        lock.lock();
        Msg msg = null;

        try {
            Cursor cursor = query("msg_mstr", "*", where, values);
            if(null!=cursor){
                if (cursor.moveToFirst()) {
                    msg = cursorToMsg(cursor);
                }
                cursor.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        DatabaseHelper.releaseMemory();
        return msg;
    }

    /**
     * Returns null, never an empty list, when nothing matches or the query throws.
     */
    private ArrayList<Msg> queryMsgList(String where, String[] values) {
        lock.lock();
        ArrayList<Msg> msgList = null;

        try {
            Cursor cursor = query("msg_mstr", "*", where, values);
            if(null!= cursor){
                if (cursor.moveToFirst()) {
                    msgList = new ArrayList<>();

                    do {
                        msgList.add(cursorToMsg(cursor));
                    } while(cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        DatabaseHelper.releaseMemory();
        return msgList;
    }

    public Msg getMsgBySeq(int seq) {
        String where = "msg_mem_seq=?and msg_seq="+seq;
        return queryMsg(where, new String[]{
                MemberManager.getInstance().getUserNumber()
        });
    }

    public Msg getLatestMsg(String chatId) {
        // msg_seq is AUTOINCREMENT and only grows, so the highest one is the newest row. "limit
        // 0,1" keeps just that row.
        String where = "msg_mem_seq=? and msg_chat_id=?"
                +" order by msg_seq desc"
                +" limit 0,1";

        return queryMsg(where, new String[]{
                MemberManager.getInstance().getUserNumber(),
                chatId
        });
    }

    /**
     * Returns rows with a seq above baseMsg's, or all rows when baseMsg is null. They are fetched
     * newest first and reversed, so the caller gets oldest first, or null when there are none.
     */
    public ArrayList<Msg> getMsgsAfter(String chatId, Msg baseMsg) {
        String where = "msg_mem_seq=? and msg_chat_id=?"
                +" and msg_seq>"+(baseMsg!=null ? baseMsg.getSeq() : 0)
                +" order by msg_time desc,msg_seq desc";

        ArrayList<Msg> historyMsgList = queryMsgList(where, new String[]{
                MemberManager.getInstance().getUserNumber(),
                chatId
        });

        if (historyMsgList != null && historyMsgList.size() > 0) {
            Collections.reverse(historyMsgList);
        }

        return historyMsgList;
    }

    /**
     * Pages backwards from fromMsg and returns oldest first. fromMsg filters by time and toMsg
     * filters by seq. A limitSize of 0 or below leaves the first query unlimited.
     */
    public ArrayList<Msg> getMsgHistory(String chatId, Msg fromMsg, Msg toMsg, int limitSize) {
        StringBuilder historyMsgWhereBuilder = new StringBuilder();
        historyMsgWhereBuilder.append("msg_mem_seq").append("=? and ").append("msg_chat_id").append("=?");

        if (fromMsg != null) {
            historyMsgWhereBuilder.append(" and ").append("msg_time").append("<=").append(fromMsg.getTime());
        }
        if (toMsg != null) {
            historyMsgWhereBuilder.append(" and ").append("msg_seq").append("<=").append(toMsg.getSeq());
        }
        historyMsgWhereBuilder.append(" order by ").append("msg_time").append(" desc,")
                .append("msg_seq").append(" desc");

        StringBuilder limitBuilder = new StringBuilder();
        if (limitSize > 0) {
            // Fetches one extra row, because fromMsg itself passes the "<=" time filter and is
            // removed below. For example, limitSize 20 gives "limit 0,21".
            limitBuilder.append(" limit").append(" 0,").append(limitSize+1);
        }

        ArrayList<Msg> historyMsgList = queryMsgList(historyMsgWhereBuilder.toString() + limitBuilder.toString(), new String[]{
                MemberManager.getInstance().getUserNumber(),
                chatId
        });

        if (historyMsgList != null && historyMsgList.size() > 0 && fromMsg != null) { // 防止fromMsg进入该列表
            int fromMsgIndex = 0;

            // Rows that share fromMsg's time but have a higher seq sort ahead of it. Index 0 means
            // fromMsg leads the page and is dropped. Otherwise the page is read again from just
            // past the rows scanned, so index 2 gives "limit 3,21".
            while (true) {
                int index = 0;
                for (Msg m : historyMsgList) {
                    if (m.getSeq() == fromMsg.getSeq()) {
                        break;
                    }
                    index++;
                }
                if (index == 0) {
                    historyMsgList.remove(0);
                    break;
                } else {
                    fromMsgIndex += index;
                    historyMsgList = queryMsgList(historyMsgWhereBuilder.toString()
                            + " limit " + (fromMsgIndex+1) + ","+(limitSize+1), new String[]{
                            MemberManager.getInstance().getUserNumber(),
                            chatId
                    });
                    if (historyMsgList == null || historyMsgList.size() == 0) break;
                }
            }
        }

        if (historyMsgList != null && historyMsgList.size() > 0) {
            Collections.reverse(historyMsgList);
        }

        return historyMsgList;
    }

    public ArrayList<Msg> getMsgsBySeqs(List<Integer> msgSeqList) {
        int size = 1000; // 分多次查询，防止sql语句过长
        // Ceiling division. For example, 2500 seqs give 3 queries covering 0-1000, 1000-2000 and
        // 2000-2500. An empty list runs no query and returns null.
        int step = (int)Math.ceil(msgSeqList.size() / (double)size);
        ArrayList<Msg> allMsgList = null;
        String where = "msg_mem_seq=? and msg_seq in(";
        for (int i = 0; i < step; i++) {
            int from = i * size;
            int to = from + size;
            if (to > msgSeqList.size()) to = msgSeqList.size();

            ArrayList<Msg> msgList = queryMsgList(
                    where + AppUtils.join(msgSeqList.subList(from, to), ",") + ")",
                    new String[]{
                            MemberManager.getInstance().getUserNumber()
                    }
            );

            if (msgList != null) {
                if (allMsgList == null) allMsgList = new ArrayList<>();

                allMsgList.addAll(msgList);
            }
        }

        // The combined list is reversed as a whole. Order within each chunk is whatever SQLite
        // returns, since no "order by" is given.
        if (allMsgList != null && allMsgList.size() > 0) {
            Collections.reverse(allMsgList);
        }

        return allMsgList;
    }

    @Override
    protected void init() {
        int oldVersion = getVersion("msg_mstr");
        // Same scheme as block_mstr: the table is created at 100, then the version jumps straight
        // to 108.
        for (int newVersion = 108; oldVersion < newVersion;) {
            boolean update = true;
            if (update) {
                if (oldVersion < 100) {// 版本号小于x00，全部初始化
                    // With AUTOINCREMENT, msg_seq values are never reused after a delete, so a
                    // resent message always sorts after older rows.
                    String sql = new StringBuffer()
                            .append("create table IF NOT EXISTS ").append("msg_mstr").append("(")
                            .append("msg_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                            .append("msg_msg_seq").append(" int not null default 0,")
                            .append("msg_time").append(" int not null default 0,")
                            .append("msg_mem_seq").append(" varchar NOT NULL default '',")
                            .append("msg_chat_id").append(" varchar NOT NULL default '',")
                            .append("msg_from_me").append(" int NOT NULL default 0,")
                            .append("msg_type").append(" varchar not null default '',")
                            .append("msg_content").append(" text NOT NULL default '',")
                            .append("msg_media_url").append(" varchar NOT NULL default '',")
                            .append("msg_extra").append(" text NOT NULL default '',")
                            .append("msg_path").append(" varchar NOT NULL default '',")
                            .append("msg_path_thumb").append(" varchar NOT NULL default '',")
                            .append("msg_send_stat").append(" int NOT NULL default 0,")
                            .append("msg_viewed").append(" int not null default 0")
                            .append(")")

                            .toString();

                    execSql(sql);
                    setVersion(oldVersion = 100, "msg_mstr");
                }

                if (update) {
                    setVersion(oldVersion = newVersion, "msg_mstr");
                }
            }
        }

        DatabaseHelper.releaseMemory();
    }

    /**
     * Inserts or updates. Null text fields are left out, so an insert takes the '' default and an
     * update keeps the stored value. msg_mem_seq is always the current user.
     */
    public void saveMsg(Msg msg) {
        ContentValues values = new ContentValues();
        values.put("msg_chat_id", msg.getChatId());
        if (msg.getContent() != null) values.put("msg_content", msg.getContent());
        if (msg.getExtra() != null) values.put("msg_extra", msg.getExtra());
        values.put("msg_from_me", msg.isFromMe() ? 1 : 0);
        if (msg.getPath() != null) values.put("msg_path", msg.getPath());
        if (msg.getPathThumb() != null) values.put("msg_path_thumb", msg.getPathThumb());
        if (msg.getMediaUrl() != null) values.put("msg_media_url", msg.getMediaUrl());
        values.put("msg_mem_seq", MemberManager.getInstance().getUserNumber());
        values.put("msg_msg_seq", msg.getMsgSeq());
        values.put("msg_send_stat", msg.getSendStat());
        values.put("msg_time", msg.getTime());
        if (msg.getType() != null) values.put("msg_type", msg.getType());
        values.put("msg_viewed", msg.isViewed() ? 1 : 0);

        Msg oldMsg = null;
        if (msg.getSeq() > 0) { // 通过 msg.getSeq() 判断重复
            oldMsg = getMsgBySeq(msg.getSeq());
        } else {
            // Without a local seq, a positive msg_msg_seq identifies an existing row. When seq and
            // msg_msg_seq are both 0, the message is always inserted.
            if (msg.getMsgSeq() > 0) {
                oldMsg = getMsgByMsgSeq(msg.getMsgSeq());
            }
        }

        if (oldMsg != null && oldMsg.getSeq() > 0) {
            String where = "msg_seq="+oldMsg.getSeq();
            update("msg_mstr", values, where, null);
        } else {
            values.remove("msg_seq");
            // The new row takes the next AUTOINCREMENT msg_seq, and msg itself is not given that
            // value.
            insert("msg_mstr", values);
        }
    }

    /**
     * Marks every message on one side of the chat as viewed, and fromMe selects which side.
     */
    public void markViewed(String chatId, boolean fromMe) {
        String where = "msg_mem_seq"+"=?"+" and "+"msg_chat_id"+"=?"
                +" and "+"msg_from_me"+"="+(fromMe ? 1 :0);

        ContentValues values = new ContentValues();
        values.put("msg_viewed", 1);

        lock.lock();

        try {
            update("msg_mstr", values, where, new String[]{
                    MemberManager.getInstance().getUserNumber(),
                    chatId
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns the oldest pending outgoing message, with ties broken by seq, or null when nothing
     * is waiting.
     */
    public Msg getFirstUnsentMsg() {
        String where = "msg_mem_seq"+"=?"
                +" and "+"msg_from_me"+"=1"
                +" and "+"msg_send_stat"+"="+0
                +" order by "+"msg_time"+" asc,"+"msg_seq"+" asc"
                +" limit 0,1";

        return queryMsg(where, new String[]{
                MemberManager.getInstance().getUserNumber()
        });
    }

    public Msg getMsgByMsgSeq(int msgSeq) {
        String where = "msg_mem_seq=?and msg_msg_seq="+msgSeq;
        return queryMsg(where, new String[]{
                MemberManager.getInstance().getUserNumber()
        });
    }

    public void deleteMsgs(String chatId) {
        String where = "msg_mem_seq"+"=?"+" and "+"msg_chat_id"+"=?";

        lock.lock();
        try {
            delete("msg_mstr", where, new String[] {
                    MemberManager.getInstance().getUserNumber(), chatId
            });
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    public void deleteMsg(int seq) {
        // Not scoped by msg_mem_seq. seq alone selects the row, and it is unique because it is the
        // primary key.
        String where = "msg_seq"+"="+seq;

        lock.lock();
        try {
            delete("msg_mstr", where, null);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Counts incoming messages not yet viewed, and returns 0 while logged out without touching the
     * database.
     */
    public int countUnviewed() {
        if (!MemberManager.getInstance().isLoggedIn()) return 0;

        String where = "msg_mem_seq"+"=?"
                +" and "+"msg_from_me"+"=0"
                +" and "+"msg_viewed"+"=0";

        return count("msg_mstr", where, new String[] {
                MemberManager.getInstance().getUserNumber()
        });
    }

    public int countUnviewedIn(String chatId) {
        if (!MemberManager.getInstance().isLoggedIn()) return 0;

        String where = "msg_mem_seq"+"=?"+" and "+"msg_chat_id"+"=?"
                +" and "+"msg_from_me"+"=0"
                +" and "+"msg_viewed"+"=0";

        return count("msg_mstr", where, new String[] {
                MemberManager.getInstance().getUserNumber(),
                chatId
        });
    }
}
