package com.galnovio.wonderfie.apn.data;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class NotifyStore extends DbHelper {
	final Lock lock = new ReentrantLock();

	private NotifyMessage cursorToMessage(Cursor cursor) {
		NotifyMessage message = new NotifyMessage();
		message.setSeq(cursor.getInt(cursor.getColumnIndex("apn_seq")));
		message.setMemSeq(cursor.getString(cursor.getColumnIndex("apn_mem_seq")));
		message.setAlert(cursor.getString(cursor.getColumnIndex("apn_alert")));
		message.setCategory(cursor.getString(cursor.getColumnIndex("apn_category")));
		message.setType(cursor.getString(cursor.getColumnIndex("apn_type")));
		message.setReq(cursor.getString(cursor.getColumnIndex("apn_req")));
		message.setSubtype(cursor.getString(cursor.getColumnIndex("apn_subtype")));
		message.setTime(cursor.getLong(cursor.getColumnIndex("apn_time")));
		message.setRead(cursor.getInt(cursor.getColumnIndex("apn_isread")) == 1);
		
		return message;
	}

	// Doubles single quotes so a value can sit inside a quoted SQL literal
	private static String escapeSql(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	// Upgrades the table step by step until it reaches version 108
	@Override
	protected void init() {
		final String apn_tbl_name = "apn_mstr";
		
		int db_Ver = getVersion(apn_tbl_name);
		boolean status = true;

		while (db_Ver < 108) {
			Logger.debug(getClass(), "version:" + db_Ver);
			if (status) {
				if (db_Ver < 100) {
					StringBuffer sql = new StringBuffer();
					sql.append("create table IF NOT EXISTS ");
					sql.append(apn_tbl_name);
					sql.append("(");
					sql.append("apn_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
					sql.append("apn_mem_seq").append(" varchar NOT NULL default '',");
					sql.append("apn_alert").append(" varchar NOT NULL default '',");
					sql.append("apn_category").append(" varchar NOT NULL default '',");
					sql.append("apn_type").append(" varchar NOT NULL default '',");
					sql.append("apn_req").append(" varchar NOT NULL default '',");
					sql.append("apn_subtype").append(" varchar NOT NULL default '',");
					sql.append("apn_time").append(" long not null default 0,");
					sql.append("apn_isread").append(" int NOT NULL default 0");
					sql.append(")");
					execSql(sql.toString());

					setVersion(100, apn_tbl_name);
					db_Ver = 100;
				} else {
					status = false;
				}
				continue;
			}

			setVersion(108, apn_tbl_name);
			break;
		}

		DatabaseHelper.releaseMemory();
	}

	public void insertMessage(JSONObject opt) {
		lock.lock();
		try {
			String alert = AppUtils.getString(opt, "alert", "");
			if (!alert.isEmpty()) {
				ContentValues cv = new ContentValues();
				cv.put("apn_mem_seq", MemberManager.getInstance().getUserNumber());
				cv.put("apn_alert", alert);
				cv.put("apn_category", AppUtils.getString(opt, "category", ""));
				cv.put("apn_type", AppUtils.getString(opt, "T", ""));
				cv.put("apn_req", AppUtils.getString(opt, "R", ""));
				cv.put("apn_subtype", AppUtils.getString(opt, "ST", ""));
				cv.put("apn_time", System.currentTimeMillis());
				
				insert("apn_mstr", cv);
				DatabaseHelper.releaseMemory();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		DatabaseHelper.releaseMemory();
	}
	
	public boolean hasType(String type) {
		String where = "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' and " +
				"apn_type='" + escapeSql(type) + "'";
		int count = count("apn_mstr", where, null);
		return count != 0;
	}

	public List<NotifyMessage> getAll() {
		lock.lock();
		List<NotifyMessage> msgList = null;
		
		try {			
			Cursor cursor = query("apn_mstr", "*", "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
					"and apn_type!='Main' order by apn_seq desc", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msgList = new ArrayList<NotifyMessage>();
					do {
						msgList.add(cursorToMessage(cursor));
					} while (cursor.moveToNext());
				}
				cursor.close();
			}
			
			cursor = query("apn_mstr", "*", "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
					"and apn_type='Main' order by apn_seq desc", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					if (msgList == null) {
						msgList = new ArrayList<NotifyMessage>();
					}
					do {
						msgList.add(cursorToMessage(cursor));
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
		return msgList;
	}

	public void upsert(JSONObject opt) {
		lock.lock();
		try {
			String type = AppUtils.getString(opt, "T", "");
			if (!hasType(type)) {
				insertMessage(opt);
			} else {
				String alert = AppUtils.getString(opt, "alert", "");
				if (!alert.isEmpty()) {
					ContentValues cv = new ContentValues();
					cv.put("apn_alert", alert);
					cv.put("apn_category", AppUtils.getString(opt, "category", ""));
					cv.put("apn_req", AppUtils.getString(opt, "R", ""));
					cv.put("apn_subtype", AppUtils.getString(opt, "ST", ""));
					cv.put("apn_time", System.currentTimeMillis());
					cv.put("apn_isread", 0);
					update("apn_mstr", cv, "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
							"and apn_type='" + escapeSql(type) + "'", null);
					
					DatabaseHelper.releaseMemory();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		DatabaseHelper.releaseMemory();
	}

	public boolean isAllRead(String type) {
		Cursor cursor = query("apn_mstr", "apn_isread", "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
				"and apn_type='" + escapeSql(type) + "'", null);
		if (cursor != null) {
			boolean isAllRead = true;
			while (cursor.moveToNext()) {
				if (cursor.getInt(cursor.getColumnIndex("apn_isread")) != 1) {
					isAllRead = false;
				}
			}
			cursor.close();
			
			return isAllRead;
		}
		
		return true;
	}

	public NotifyMessage getLatestMain() {
		lock.lock();
		NotifyMessage msg = null;
		try {
			Cursor cursor = query("apn_mstr", "*", "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
					"and apn_type='Main' order by apn_seq desc limit 0,1", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msg = cursorToMessage(cursor);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		DatabaseHelper.releaseMemory();
		return msg;
	}

	public void markRead(String type) {
		ContentValues cv = new ContentValues();
		cv.put("apn_isread", 1);
		update("apn_mstr", cv, "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
				"and apn_isread=0 " +
				"and apn_type='" + escapeSql(type) + "'", null);
		DatabaseHelper.releaseMemory();
	}

	public NotifyMessage getLatestAlbum() {
		lock.lock();
		NotifyMessage msg = null;
		try {
			Cursor cursor = query("apn_mstr", "*", "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
					"and apn_type='wfAlbum' order by apn_seq desc limit 0,1", null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					msg = cursorToMessage(cursor);
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		
		DatabaseHelper.releaseMemory();
		return msg;
	}
	
	public void markMainRead() {
		ContentValues cv = new ContentValues();
		cv.put("apn_isread", 1);
		update("apn_mstr", cv, "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
				"and apn_isread=0 " +
				"and apn_type='Main'", null);
		DatabaseHelper.releaseMemory();
	}

	public int countUnreadAlbum() {
		if (!MemberManager.getInstance().isLoggedIn()) return 0;
		
		String where = "apn_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' " +
				"and apn_isread=0 " +
				"and apn_type='wfAlbum'";
		int count = count("apn_mstr", where, null);
		
		return count;
	}
}
