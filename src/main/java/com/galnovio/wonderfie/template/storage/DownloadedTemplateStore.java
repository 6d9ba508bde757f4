/*
 * Stores downloaded templates in a local SQLite table, one row per save, holding the template seq,
 * type, member number, save time and the template's row data as JSON. Reads rebuild objects
 * through TemplateObjectFactory from the stored type and parse the JSON back into the row data
 * that saveTemplate wrote. init creates the table and records its schema version. Single-row and
 * list reads and inserts are serialized by this instance's lock, and each of them ends by
 * releasing database memory.
 */
package com.galnovio.wonderfie.template.storage;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.applog.AppLogger;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.object.TemplateObjectFactory;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class DownloadedTemplateStore extends DbHelper{
    /**
     * Per-instance lock, so it only orders calls made on the same store object; the count and
     * delete calls do not take it.
     */
    final Lock lock10 = new ReentrantLock();

    private static final String TABLE_NAME_MSTR  = "downloaded_mstr";
    private static final String TABLE_FIELD_SEQ  = "downloaded_seq";
    private static final String TABLE_FIELD_TEMPLATE_SEQ = "downloaded_temp_seq";
    private static final String TABLE_FIELD_TYPE = "downloaded_type";
    private static final String TABLE_FIELD_MEM  = "downloaded_mem_seq";
    private static final String TABLE_FIELD_TIME = "downloaded_time";
    private static final String TABLE_FIELD_DATA = "downloaded_data";

    /**
     * Reads the cursor's current row without moving it. Returns null when the factory returns null
     * for the stored type or the JSON fails to parse.
     */
    private TemplateObject readTemplate(Cursor c){
        int type = c.getInt(c.getColumnIndex(TABLE_FIELD_TYPE));
        String data = c.getString(c.getColumnIndex(TABLE_FIELD_DATA));
        try {
            JSONObject obj = new JSONObject(data);
            TemplateObject downloadedTemplate = TemplateObjectFactory.create(type);
            if( downloadedTemplate != null ){
                downloadedTemplate.setRowData(AppUtils.toMap(obj));
                downloadedTemplate.parseData();
                return downloadedTemplate;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Returns the first row matching both seq and type, or null when none matches or the query
     * throws.
     */
    public TemplateObject getTemplate(int templateSeq, int type){
        TemplateObject template = null;
        lock10.lock();
        try{
            Cursor c = query(TABLE_NAME_MSTR, "*", TABLE_FIELD_TEMPLATE_SEQ + "=? and " + TABLE_FIELD_TYPE + "=?", new String[]{String.valueOf(templateSeq),String.valueOf(type)});
            if (c != null ) {
                if( c.getCount() > 0 ) {
                    if (c.moveToFirst()) {
                        template = readTemplate(c);
                    }
                }
                c.close();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }finally{
            lock10.unlock();
        }
        DatabaseHelper.releaseMemory();
        return template;
    }

    /**
     * The int type is written straight into the WHERE clause. A row that readTemplate cannot
     * rebuild adds a null entry, so the list can hold nulls, and an empty list means either no
     * rows or a failed query.
     */
    public List<TemplateObject> getTemplatesByType(int type){
        List<TemplateObject> contents = new ArrayList<TemplateObject>();
        lock10.lock();
        try{
            StringBuffer strBuffer=new StringBuffer();
            strBuffer.append(TABLE_FIELD_TYPE).append("=").append(type);
            Cursor c = query(TABLE_NAME_MSTR, "*", strBuffer.toString(), null);
            if (c != null ) {
                if (c.moveToFirst()) {
                    do {
                        contents.add(readTemplate(c));
                    } while (c.moveToNext());
                }
                c.close();
            }
        }catch(Exception e)
        {
            e.printStackTrace();
        }finally{
            lock10.unlock();
        }
        DatabaseHelper.releaseMemory();
        return contents;
    }

    @Override
    protected void init() {
        // Trace from a stored version below 100, such as 0: the first pass creates the table and
        // sets 100. The second sees 100 is not below 100 and clears needUpdateVersion, and the
        // third records 108 and stops. A stored version of 108 or more skips the loop.
        int oldVersion = getVersion(TABLE_NAME_MSTR);
        boolean needUpdateVersion = true;
        int max_version = 108;
        int incre_version = 100;

        while (oldVersion < max_version) {
            Logger.debug(this.getClass(),"version:"+oldVersion);
            if(needUpdateVersion){
                if(oldVersion < incre_version){
                    StringBuffer strBuffer=new StringBuffer();
                    // IF NOT EXISTS keeps an existing table and its rows if this runs again.
                    strBuffer.append("create table IF NOT EXISTS ").append(TABLE_NAME_MSTR).append("(").append(TABLE_FIELD_SEQ).append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                    strBuffer.append(TABLE_FIELD_TEMPLATE_SEQ).append(" int not null default 0,");
                    strBuffer.append(TABLE_FIELD_TYPE).append(" int not null default 0,");
                    strBuffer.append(TABLE_FIELD_MEM).append(" varchar NOT NULL default ''").append(",");
                    strBuffer.append(TABLE_FIELD_TIME).append(" long not null default 0,");
                    strBuffer.append(TABLE_FIELD_DATA).append(" text NOT NULL default ''").append(")");

                    execSql(strBuffer.toString());
                    setVersion(oldVersion = incre_version, TABLE_NAME_MSTR);
                }else{
                    needUpdateVersion = false;
                }
                continue;
            }
            // all upgrade steps done, record the final version
            setVersion(max_version, TABLE_NAME_MSTR);
            break;
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Same count as hasTemplate, with seq and type taken from the object.
     */
    public boolean isDownloaded(TemplateObject templateObject) {
        StringBuffer strBuffer=new StringBuffer();
        strBuffer.append(TABLE_FIELD_TEMPLATE_SEQ).append("=? and ").append(TABLE_FIELD_TYPE).append("=?");
        return count(TABLE_NAME_MSTR, strBuffer.toString(), new String[]{String.valueOf(templateObject.getSeq()),String.valueOf(templateObject.getTempType())}) > 0;
    }

    /**
     * Inserts a new row on every call without looking for one with the same seq and type, so
     * repeated calls add duplicate rows. Analytics and the app log run after the lock is released,
     * and they run even when the insert threw.
     */
    public void saveTemplate(TemplateObject templateObject) {
        lock10.lock();
        int type = templateObject.getTempType();
        try{
            ContentValues values = new ContentValues();
            values.put(TABLE_FIELD_TEMPLATE_SEQ, templateObject.getSeq());
            String mem_seq = MemberManager.getInstance().getUserNumber();
            values.put(TABLE_FIELD_MEM, mem_seq);
            values.put(TABLE_FIELD_TIME, System.currentTimeMillis());
            values.put(TABLE_FIELD_TYPE, type);
            values.put(TABLE_FIELD_DATA, AppUtils.toJsonObject(templateObject.getRowData()).toString());
            insert(TABLE_NAME_MSTR, values);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock10.unlock();
        }
        DatabaseHelper.releaseMemory();

        String category = WFApp.getInstance().getString(R.string.ga_template_scene);
        // type 4 is tracked as a magazine template
        String label = type == 4 ? WFApp.getInstance().getString(R.string.ga_template_magazine) : category;
        // The event value joins the seq and name with a colon.
        String value = templateObject.getSeq() + ":" + templateObject.getName();
        Analytics.getInstance().trackEvent(
                label,
                WFApp.getInstance().getString(R.string.ga_template_download),
                value
        );
        AppLogger.getInstance().log("tpl", "dl",  value, "");
    }

    public boolean hasTemplatesOfType(int type)
    {
        // Counts rows of this type, with the value written straight into the WHERE clause.
        return count(TABLE_NAME_MSTR, TABLE_FIELD_TYPE + "=" + type, null) > 0;
    }

    public boolean hasTemplate(int seq,int type)
    {
        StringBuffer strBuffer=new StringBuffer();
        strBuffer.append(TABLE_FIELD_TEMPLATE_SEQ).append("=? and ").append(TABLE_FIELD_TYPE).append("=?");
        return count(TABLE_NAME_MSTR, strBuffer.toString(), new String[]{String.valueOf(seq),String.valueOf(type)}) > 0;
    }

    public void deleteTemplate(TemplateObject template){
        if (template == null){
            return;
        }
        int seq = template.getSeq();
        StringBuffer strBuffer=new StringBuffer();
        // Matches on seq and type, so rows of other types with this seq are kept.
        strBuffer.append(TABLE_FIELD_TEMPLATE_SEQ).append("=? and ").append(TABLE_FIELD_TYPE).append("=?");
        delete(TABLE_NAME_MSTR, strBuffer.toString(), new String[]{String.valueOf(seq),String.valueOf(template.getTempType())});

        // Magazines also keep detail rows keyed by seq, and those are removed here too.
        if(template instanceof Magazine){
            MagDetailDao magDetailDao = new MagDetailDao();
            magDetailDao.deleteItems(seq);
        }
    }

}
