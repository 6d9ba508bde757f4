/*
 * Persists per-member key/value sessions in the session_mstr table, creating and versioning the
 * table in init and scoping every save, load and delete to the logged-in member's number from
 * MemberManager. Reads go through querySessions, which serializes them on a static lock and turns
 * each cursor row into a Session with toSession.
 */
package com.galnovio.wonderfiemsg.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfiemsg.object.Session;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 会话本地存储管理器
 *
 */
public class SessionStore extends DbHelper {

    /**
     * Static, so reads from every SessionStore instance are serialized against each other; saves
     * and deletes do not take it.
     */
    private static final Lock sessionLock = new ReentrantLock();

    /**
     * Reads the current cursor row by column name; session_mem_seq is not copied into the Session.
     */
    private Session toSession(Cursor cursor) {
        Session session = new Session();
        session.setKey(cursor.getString(cursor.getColumnIndex("session_key")));
        session.setValue(cursor.getString(cursor.getColumnIndex("session_value")));
        session.setTime(cursor.getInt(cursor.getColumnIndex("session_time")));
        return session;
    }

    private List<Session> querySessions(String selection, String[] selectionArgs) {
        // Stays null, not an empty list, when the cursor is null, has no rows or the query throws,
        // so callers must check for null.
        List<Session> sessions = null;
        sessionLock.lock();
        try {
            Cursor cursor = query("session_mstr", "*", selection, selectionArgs);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    sessions = new ArrayList<Session>();
                    do {
                        sessions.add(toSession(cursor));
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            sessionLock.unlock();
        }

        // 是否需要释放内存
        DatabaseHelper.releaseMemory();
        return sessions;
    }

    @Override
    protected void init() {

        // Steps the schema up from its stored version: below 100 the table is created and marked
        // 100, then the loop runs again and a version from 100 to 107 is marked 108. Example: a
        // stored version of 0 goes create, 100, then 108; at 108 or more the body never runs.
        int version = getVersion("session_mstr");
        while (version < 108) {
            Logger.debug(getClass(), "version:" + version);
            if (version < 100) {
                execSql(new StringBuffer()
                        .append("create table IF NOT EXISTS ").append("session_mstr").append("(")
                        .append("session_mem_seq").append(" varchar NOT NULL default '',")
                        .append("session_key").append(" varchar NOT NULL default '',")
                        .append("session_value").append(" text NOT NULL default '',")
                        .append("session_time").append(" int NOT NULL default 0,")
                        .append("primary key(").append("session_mem_seq").append(",").append("session_key").append("))")
                        .toString());
                setVersion(100, "session_mstr");
                version = 100;
                continue;
            }
            // 从 100 升级到 108 时版本日志会再记一次
            Logger.debug(getClass(), "version:" + version);
            setVersion(108, "session_mstr");
            break;
        }
        // 是否需要释放内存
        DatabaseHelper.releaseMemory();
    }

    /**
     * 保存会话，记录以 session_mem_seq 和 session_key 区分
     */
    public void saveSession(Session session) {
        ContentValues values = new ContentValues();
        values.put("session_key", session.getKey());
        // Rows are keyed by member number plus session key per the table's primary key, so the
        // same key can exist once for each member.
        values.put("session_mem_seq", MemberManager.getInstance().getUserNumber());
        values.put("session_value", session.getValue());
        values.put("session_time", session.getTime());
        replace("session_mstr", values);
    }

    /**
     * 获取当前会员的所有会话,按照session_time降序
     */
    public List<Session> loadSessions() {
        // The order-by clause is appended after the single placeholder, so the one argument binds
        // to the member number; the result may be null when the member has no sessions.
        String selection = new StringBuilder().append("session_mem_seq")
                .append("=? order by ").append("session_time").append(" desc").toString();
        return querySessions(selection, new String[]{MemberManager.getInstance().getUserNumber()});
    }

    /**
     * 删除会话,根据session_mem_seq,session_key
     */
    public void deleteSession(Session session) {
        String whereClause = new StringBuilder().append("session_mem_seq")
                .append("=?").append(" and ").append("session_key").append("=?").toString();
        // Only the current member's row is matched, so the same key saved under another member is
        // left in place.
        String[] whereArgs = new String[]{MemberManager.getInstance().getUserNumber(), session.getKey()};
        delete("session_mstr", whereClause, whereArgs);
    }
}
