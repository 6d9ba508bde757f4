/*
 * Stores the logged-in member's block list in table block_mstr, one row per block seq holding the
 * blocked member's number. Every read and write is filtered by the current user number from
 * MemberManager. A single static lock serialises access across all instances. init creates or
 * upgrades the table by stepping a stored version number.
 */
package com.galnovio.wonderfiemsg.db;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BlockDao extends DbHelper {

    private static final Lock lock = new ReentrantLock();

    @Override
    protected void init() {
        int oldVersion = getVersion("block_mstr");
        // A table below 100 is created and marked 100, then marked 108, e.g. 0 → 100 → 108. A
        // table at 100 to 107 is only bumped to 108, so the loop runs once.
        for (int newVersion = 108; oldVersion < newVersion;) {
            Logger.debug(getClass(), "version:"+oldVersion);
            boolean update = true;
            if (update) {
                if (oldVersion < 100) {// 版本号小于x00，全部初始化
                    String sql = new StringBuffer()
                            .append("create table if not exists ").append("block_mstr").append("(")
                            .append("block_block_seq").append(" int not null default 0,")
                            .append("block_mem_seq").append(" varchar not null default '',")
                            .append("block_nbr").append(" varchar not null default '',")
                            .append("primary key(").append("block_block_seq").append("))").toString();

                    execSql(sql);
                    setVersion(oldVersion = 100, "block_mstr");
                }

                if (update) {
                    setVersion(oldVersion = newVersion, "block_mstr");
                }
            }
        }

        DatabaseHelper.releaseMemory();
    }

    public void deleteBlock(int seq) {
        lock.lock();

        // Only the current user's row with this seq is removed; the seq is an int concatenated
        // into the clause, the owner is bound as a parameter.
        String where = "block_mem_seq=? and block_block_seq="+seq;
        delete("block_mstr", where, new String[] {
                MemberManager.getInstance().getUserNumber()
        });

        lock.unlock();
    }

    public void addBlock(int seq, String username) {
        lock.lock();

        ContentValues values = new ContentValues();
        values.put("block_mem_seq", MemberManager.getInstance().getUserNumber());
        values.put("block_block_seq", seq);
        values.put("block_nbr", username);

        // block_block_seq is the primary key, so adding an existing seq overwrites that row
        // instead of creating a duplicate.
        replace("block_mstr", values);

        lock.unlock();
    }

    public boolean isBlocked(String username) {
        // Only rows with a seq above 0 count, so a row stored with seq 0 or less reads as not
        // blocked.
        String where = "block_mem_seq"+"=?"+" and "+"block_nbr"+"=?"+" and "+"block_block_seq"+">0";

        lock.lock();

        int num = count("block_mstr", where, new String[]{
                MemberManager.getInstance().getUserNumber(),
                username
        });

        lock.unlock();

        return num > 0;

    }

    public int getBlockSeq(String username) {
        String where = "block_mem_seq"+"=?"+" and "+"block_nbr"+"=?"+" and "+"block_block_seq"+">0";

        Cursor cursor = null;
        // Stays 0 when there is no match or the query throws, so 0 also means not found.
        int seq = 0;

        lock.lock();
        try {
            cursor = query("block_mstr", "block_block_seq", where, new String[] {
                    MemberManager.getInstance().getUserNumber(),
                    username
            });

            if(null!=cursor){
                if (cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex("block_block_seq");
                    seq = cursor.getInt(index);
                }
                cursor.close();
            }
        } catch (Exception e){
            e.printStackTrace();
        } finally {
            lock.unlock();
        }

        DatabaseHelper.releaseMemory();
        return seq;
    }

    public List<String> getBlockedList() {
        // The ordering is appended to the selection text, so it reaches the query through the
        // where argument.
        String where = "block_mem_seq"+"=?"+" and "+"block_block_seq"+">0" +
                " order by " + "block_block_seq" + " asc";

        Cursor cursor = null;
        // Stays null, not empty, when no rows match or the query fails, so callers must check for
        // null.
        List<String> nbrList = null;

        lock.lock();

        try {
            cursor = query("block_mstr", "block_nbr", where, new String[] {
                    MemberManager.getInstance().getUserNumber()
            });

            if(null!=cursor){
                if (cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex("block_nbr");

                    nbrList = new ArrayList<>();
                    do {
                        nbrList.add(cursor.getString(index));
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
        return nbrList;
    }
}
