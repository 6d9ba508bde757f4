/*
 * Keeps like and comment counts per album number in the local table book_cnt_cache_mstr, so
 * callers can skip a network fetch. getCounter reads one number and getCounters reads a batch, and
 * each can either ignore or apply the ten-minute freshness window kept in book_cnt_cache_tick.
 * saveCounter writes a full row with a new tick, while the two update methods change counts on an
 * existing row and leave its tick alone. The write methods share one ReentrantLock per instance,
 * and reads take no lock. init creates and migrates the table schema through versioned steps.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class BookCounterCache extends DbHelper {

	/**
	 * Serializes the write methods of this instance only; another BookCounterCache instance has
	 * its own lock and does not wait on this one.
	 */
	final Lock lock = new ReentrantLock();
	
	/**
	 * Returns null when no row matches, or when checkExpire is true and the row's tick is ten
	 * minutes old or older; otherwise returns a new counter built from the stored like and comment
	 * columns.
	 */
	public BookCounter getCounter(String nbr, boolean checkExpire){
		Cursor c = null;
		// With checkExpire false the tick is ignored, so a stale row is still returned.
		if (!checkExpire) {
			c = this
					.query("book_cnt_cache_mstr", "*",
							"book_cnt_cache_seq=?",
							new String[] { nbr });
		}else{
			// cached counters count as expired after ten minutes
			c = this
					.query("book_cnt_cache_mstr", "*",
							"book_cnt_cache_seq=? and book_cnt_cache_tick>" + (System.currentTimeMillis() - 600000L),
							new String[] { nbr });
		}
		BookCounter ret = null;
		if (c != null) {
			if (c.moveToFirst()) {
				ret = new BookCounter();
				ret.setLikeCnt(c.getInt(c.getColumnIndex("book_cnt_cache_like")));
				ret.setCommentCnt(c.getInt(c.getColumnIndex("book_cnt_cache_cmt")));
			}
			c.close();
		}
		return ret;
	}
	
	/**
	 * Looks up many album numbers in one query and keys the map by the book_cnt_cache_seq read
	 * back from each row. Numbers with no fresh row are absent from the map, and an empty list
	 * returns an empty map without a query.
	 */
	public Map<String, BookCounter> getCounters(List<String> nbrs, boolean checkExpire){
		Map<String, BookCounter> ret = new HashMap<String, BookCounter>();
		if (nbrs.size() > 0) {
		Cursor c = null;
		// Builds one "?" per number, so three numbers give "?,?,?" and every value is bound as an
		// argument rather than spliced into the SQL.
		StringBuilder placeholders = new StringBuilder();
		for (int i = 0; i < nbrs.size(); i++) {
			if (i > 0) {
				placeholders.append(',');
			}
			placeholders.append('?');
		}
		String[] args = nbrs.toArray(new String[nbrs.size()]);
		if (!checkExpire) {
			c = this
					.query("book_cnt_cache_mstr", "*",
							"book_cnt_cache_seq in("
									+ placeholders + ")", args);
		}else{
			// The cutoff is the current time minus ten minutes, written into the SQL as a literal
			// value.
			c = this
					.query("book_cnt_cache_mstr", "*",
							"book_cnt_cache_seq in("
									+ placeholders + ") and book_cnt_cache_tick>" + (System.currentTimeMillis() - 600000L),
							args);
		}
		
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					BookCounter v = new BookCounter();
					v.setLikeCnt(c.getInt(c.getColumnIndex("book_cnt_cache_like")));
					v.setCommentCnt(c.getInt(c.getColumnIndex("book_cnt_cache_cmt")));
					// Duplicate numbers in nbrs collapse to a single entry, because they all match
					// the same row and share one map key.
					ret.put(
							c.getString(c.getColumnIndex("book_cnt_cache_seq")),
							v);
				} while (c.moveToNext());
			}
			c.close();
		}
		}
		return ret;
	}
	
	/**
	 * Inserts or replaces the whole row for nbr and stamps its tick with the current time, which
	 * restarts the ten-minute window. Exceptions are printed and swallowed, so callers get no
	 * failure signal.
	 */
	public void saveCounter(String nbr, int like, int comments) {
		lock.lock();
		try{
		ContentValues values = new ContentValues();
		values.put("book_cnt_cache_seq", nbr);
		values.put("book_cnt_cache_like", like);
		values.put("book_cnt_cache_cmt", comments);
		values.put("book_cnt_cache_tick", System.currentTimeMillis());
			this.replace("book_cnt_cache_mstr", values);
	} catch (Exception e) {
		e.printStackTrace();
	} finally {
		lock.unlock();
	}
	}
	
	/**
	 * Changes only the two count columns of an existing row. The tick is kept, so the row gets no
	 * fresher, and a number that has no row gets none.
	 */
	public void updateLikeAndComments(String nbr, int like, int comments) {
		lock.lock();
		try {
		ContentValues values = new ContentValues();
		values.put("book_cnt_cache_like", like);
		values.put("book_cnt_cache_cmt", comments);
			this.update("book_cnt_cache_mstr", values,
					"book_cnt_cache_seq=?",
					new String[] { nbr });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	public void updateComments(String nbr, int comments) {
		lock.lock();
		try {
			ContentValues values = new ContentValues();
			values.put("book_cnt_cache_cmt", comments);
			this.update("book_cnt_cache_mstr", values,
					"book_cnt_cache_seq=?",
					new String[] { nbr });
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * Target schema version; init walks the stored version up to this value.
	 */
	static final int PROTOCOL_VERSION = 108;

	@Override
	protected void init() {
		// upgrade the table schema step by step up to PROTOCOL_VERSION
		int version = this.getVersion("book_cnt_cache_mstr");
		boolean doUpgrade = version < PROTOCOL_VERSION;
		while (version < PROTOCOL_VERSION) {
			Logger.debug(getClass(), "version:" + version);
			if (doUpgrade) {
				// A version below 100 means the table does not exist yet. The table is created,
				// version 100 is recorded, and the loop runs again for the next step.
				if (version < 100) {
					StringBuffer sql = new StringBuffer();
					sql.append("create table IF NOT EXISTS ")
							.append("book_cnt_cache_mstr")
							.append("(")
							.append("book_cnt_cache_seq")
							.append(" int PRIMARY KEY,")
							.append("book_cnt_cache_like")
							.append(" int NOT NULL default 0,")
							.append("book_cnt_cache_cmt")
							.append(" int NOT NULL default 0)");
					this.execSql(sql.toString());
					version = 100;
					this.setVersion(version, "book_cnt_cache_mstr");
					continue;
				}
				
				// Old rows are deleted before the tick column is added. Any row kept would carry
				// tick 0 and could not pass the freshness check.
				if (version < 105) {
					this.execSql("delete from book_cnt_cache_mstr");
					StringBuffer sql = new StringBuffer();
					sql.append("alter table ").append("book_cnt_cache_mstr")
							.append(" add column ").append("book_cnt_cache_tick")
							.append(" long not null default 0");
					this.execSql(sql.toString());
					version = 105;
					this.setVersion(version, "book_cnt_cache_mstr");
					continue;
				}
				
				// Versions from 105 up to the target need no schema change, so the stored version
				// jumps straight to PROTOCOL_VERSION and the loop ends.
				version = PROTOCOL_VERSION;
				this.setVersion(version, "book_cnt_cache_mstr");
			} else {
				version = PROTOCOL_VERSION;
			}
		}
		DatabaseHelper.releaseMemory();
	}
}
