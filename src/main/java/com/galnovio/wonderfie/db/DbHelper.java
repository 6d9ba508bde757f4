/*
 * Thin wrapper over the app's shared SQLite database: each call fetches the database from
 * DatabaseHelper and runs SQL on it directly. Table, column, where and order strings are joined
 * into the SQL text, and only args are bound as parameters. Per-table data versions live in shared
 * preferences, not in the database. Callers own the cursors returned by the query methods and must
 * close them.
 */
package com.galnovio.wonderfie.db;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.log.Logger;

public class DbHelper {
    /**
     * Static, so instances of every subclass run their init one at a time across threads.
     */
    private static Object lock = new Object();

    public DbHelper() {
        synchronized (lock) {
            init();
        }
    }

    /**
     * Hook for subclasses, called once from the constructor while the lock is held.
     */
    protected void init() {

    }

    /**
     * Returns the largest idfield value after the insert, not the id that insert returned. It
     * returns -1 when values is null or updateId is false.
     */
    public int insertWithId(String table, ContentValues values, boolean updateId, String idfield) {
        if (null == values) {
            return -1;
        }
        database().insert(table, null, values);
        int id = -1;
        if (updateId) {
            id = maxValue(table, idfield);
        }
        return id;
    }

    protected SQLiteDatabase database() {
        return DatabaseHelper.getInstance().getDatabase();
    }

    public void execSql(String sql) {
        SQLiteDatabase db = database();
        db.execSQL(sql);
        Logger.verbose(getClass(), sql);
    }

    public void insert(String table, ContentValues values) {
        if (null == values) {
            return;
        }
        database().insert(table, null, values);
    }

    public Cursor query(String table, String columns, String where, String[] args) {
        StringBuffer sql = new StringBuffer();
        sql.append("select ").append(columns);
        sql.append(" from ").append(table);
        // 1=1 lets the optional condition be appended with "and" without checking whether a WHERE
        // clause already exists.
        sql.append(" where 1=1");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" and ").append(where);
        }
        Logger.verbose(getClass(), sql.toString());
        SQLiteDatabase db = database();
        return db.rawQuery(sql.toString(), args);
    }

    public Cursor queryOrdered(String table, String columns, String where, String[] args, String order) {
        StringBuffer sql = new StringBuffer();
        sql.append("select ").append(columns);
        sql.append(" from ").append(table);
        sql.append(" where 1=1");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" and ").append(where);
        }
        if (!TextUtils.isEmpty(order)) {
            sql.append(" order by ").append(order);
        }
        Logger.verbose(getClass(), sql.toString());

        SQLiteDatabase db = database();
        return db.rawQuery(sql.toString(), args);
    }

    public void update(String table, ContentValues values, String where, String[] args) {
        SQLiteDatabase db = database();

        db.update(table, values, where, args);
    }

    public void delete(String table, String where, String[] args) {
        SQLiteDatabase db = database();
        db.delete(table, where, args);
    }

    public Cursor rawQuery(String sql, String[] args) {

        Logger.verbose(getClass(), sql);
        SQLiteDatabase db = database();
        return db.rawQuery(sql, args);
    }

    /**
     * 数据库总计
     */
    public int count(String table, String where, String[] args) {
        StringBuffer sql = new StringBuffer();
        sql.append("select count(*)").append(" from ").append(table);
        sql.append(" where 1=1");
        if (!TextUtils.isEmpty(where)) {
            sql.append(" and ").append(where);
        }

        // count closes its own cursor and then asks DatabaseHelper to release memory.
        Cursor record = rawQuery(sql.toString(), args);
        int count = 0;
        if (null != record) {
            if (record.moveToFirst()) {
                count = record.getInt(0);
            }
            record.close();
        }

        DatabaseHelper.releaseMemory();

        return count;
    }

    public int maxValue(String table, String column) {
        int max = 0;
        // Returns 0 when the query yields no row.
        String uuid_sql = "select max(" + column + ") from " + table;
        SQLiteDatabase db = database();
        Cursor cursor = db.rawQuery(uuid_sql, null);
        if (null != cursor) {
            if (cursor.moveToFirst()) {
                max = cursor.getInt(0);
            }
            cursor.close();
        }
        return max;
    }

    /**
     * 当前表数据版本
     */
    public void setVersion(int version, String table) {
        SharedPreferences preferences = WFApp.getInstance().getPreferences();
        SharedPreferences.Editor ed = preferences.edit();
        // The key has the form "wf_db_<table>_version", and commit writes it synchronously.
        ed.putInt("wf_db_" + table + "_version", version);
        ed.commit();
    }

    public void replace(String table, ContentValues values) {
        // Uses SQLite's replace, so a conflicting row is swapped for the new values rather than
        // rejected.
        database().replace(table, null, values);
    }

    public int getVersion(String table) {
        SharedPreferences preferences = WFApp.getInstance().getPreferences();
        // Gives 0 for a table whose version was never set.
        return preferences.getInt("wf_db_" + table + "_version", 0);
    }

}
