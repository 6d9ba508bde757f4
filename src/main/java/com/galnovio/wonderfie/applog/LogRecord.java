/*
 * Stores pending app-log events in the SQLite table applog_mstr. Each LogRecord is both a row
 * value holding seq, category, op, nbr and ref, and the object that reads and writes the table.
 * The constructor creates the table when missing, save inserts a row, and loadAll returns every
 * row as new LogRecords. delete removes the row whose seq this object holds, so it only takes
 * effect on objects from loadAll.
 */
package com.galnovio.wonderfie.applog;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.galnovio.wonderfie.activity.DatabaseHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class LogRecord {

    private int seq;
    private String category, op, nbr, ref;

    /**
     * The lock belongs to each instance, so it orders only calls made on the same object.
     */
    final Lock lock = new ReentrantLock();

    public LogRecord() {
        createTable(getDatabase());
    }

    private LogRecord fromCursor(Cursor cursor) {
        // Each loaded record goes through the constructor, which finds the table already present
        // and returns early.
        LogRecord ntf = new LogRecord();
        ntf.setSeq(cursor.getInt(cursor.getColumnIndex("applog_seq")));
        ntf.setCategory(cursor.getString(cursor.getColumnIndex("applog_cg")));
        ntf.setNbr(cursor.getString(cursor.getColumnIndex("applog_nbr")));
        ntf.setOp(cursor.getString(cursor.getColumnIndex("applog_op")));
        ntf.setRef(cursor.getString(cursor.getColumnIndex("applog_ref")));
        return ntf;
    }

    private void createTable(SQLiteDatabase db) {
        if (DatabaseHelper.hasTable(db, "applog_mstr")) {
            return;
        }
        // Every text column is NOT NULL with an empty default, and applog_seq is assigned by
        // AUTOINCREMENT starting at 1.
        StringBuffer sb = new StringBuffer()
                .append("create table ").append("applog_mstr")
                .append("(")
                .append("applog_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                .append("applog_cg").append(" varchar(50) NOT NULL default '',")
                .append("applog_op").append(" varchar(50) NOT NULL default '',")
                .append("applog_nbr").append(" varchar(50) NOT NULL default '',")
                .append("applog_ref").append(" varchar(50) NOT NULL default '')");

        db.execSQL(sb.toString());
        DatabaseHelper.releaseMemory();
    }

    private SQLiteDatabase getDatabase() {
        return DatabaseHelper.getInstance().getDatabase();
    }

    /**
     * Returns null, not an empty list, when the table has no rows or the query throws.
     */
    public List<LogRecord> loadAll() {
        List<LogRecord> ret = null;
        Cursor cursor = null;

        lock.lock();
        try {
            StringBuffer sb = new StringBuffer().append("select * from ").append("applog_mstr");
            String query = sb.toString();
            cursor = getDatabase().rawQuery(query, null);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    ret = new ArrayList<LogRecord>();
                    do {
                        LogRecord record = fromCursor(cursor);
                        ret.add(record);
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
        return ret;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void save(String category, String op, String nbr, String ref) {
        lock.lock();
        try {
            ContentValues values = new ContentValues();
            values.put("applog_cg", category);
            values.put("applog_op", op);
            values.put("applog_nbr", nbr);
            values.put("applog_ref", ref);
            // Passing null for any value breaks a NOT NULL rule; SQLiteDatabase.insert then
            // returns -1 without throwing, so the event is not stored.
            getDatabase().insert("applog_mstr", null, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
    }

    public void delete() {
        lock.lock();
        try {
            // seq is 0 on a record not filled by loadAll, and no AUTOINCREMENT row has that value,
            // so such a delete removes nothing.
            String sql = "delete from applog_mstr where applog_seq=" + seq;
            getDatabase().execSQL(sql);
        }catch(Exception e){
            e.printStackTrace();
        }finally{
            lock.unlock();
        }
        DatabaseHelper.releaseMemory();
    }

    public void setOp(String op) {
        this.op = op;
    }

    public String getCategory() {
        return category;
    }

    public void setNbr(String nbr) {
        this.nbr = nbr;
    }

    public String getOp() {
        return op;
    }

    public void setRef(String ref) {
        this.ref = ref;
    }

    public String getNbr() {
        return nbr;
    }

    public String getRef() {
        return ref;
    }

}
