/*
 * Stores books for the signed-in member in the local table becache_mstr, with one row per member
 * and album number, and reads them back as MyBook objects. saveBook inserts or updates a row and
 * marks it as a home row when an expiry time is given. getBook and getHomeBooks read the current
 * member's rows through readBook, which drops rows whose expiry has passed. clearExpired finds
 * rows older than seven days or past their expiry, for every member, and deletes the page image
 * files they refer to in the book-explore directory. init creates the table and clears that
 * directory when it does.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class MyBookCache extends DbHelper {

	/**
	 * Returns null when becache_expire is set and already past; an expiry of 0 means the row does
	 * not expire. If the pages JSON fails to parse, the book is still returned with its pages
	 * unset.
	 */
	private MyBook readBook(Cursor cursor){
		MyBook book = null;
		long expireAt = cursor
				.getLong(cursor.getColumnIndex("becache_expire"));

		if (expireAt == 0 || expireAt > System.currentTimeMillis()) {
			book = new MyBook();
			book.setSeq(cursor
					.getInt(cursor
							.getColumnIndex("becache_bseq")));
			book.setAlbumNbr(cursor.getString(cursor
					.getColumnIndex("becache_nbr")));
			// Every book read from this cache gets template seq 1.
			book.setTplSeq(1);
			book.setTitle(cursor.getString(cursor
					.getColumnIndex("becache_name")));
			book.setFrontPic(cursor.getString(cursor
					.getColumnIndex("becache_front_pic")));
			String images = cursor.getString(cursor
					.getColumnIndex("becache_images"));
			if (!TextUtils.isEmpty(images)) {
				try {
					book.setPagesJson(new JSONArray(images));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return book;
	}
	
	/**
	 * Matches on becache_bseq within the current member's rows. saveBook stores a negated number
	 * there, so cached books are found by negative bseq values. Only the first matching row is
	 * read.
	 */
	public MyBook getBook(int bseq) {
		Cursor c = this
				.query("becache_mstr",
						"*",
						"becache_mem_seq=? and becache_bseq=? ",
						new String[] { MemberManager.getInstance().getUserNumber(), String.valueOf(bseq) });
		MyBook ret = null;
		if (c != null) {
			if (c.moveToFirst()) {
				ret = readBook(c);
			}
			c.close();
		}
		return ret;
	}
	
	static final int PROTOCOL_VERSION = 108;

	@Override
	protected void init() {
		// upgrade the table schema step by step up to PROTOCOL_VERSION
		int version = this.getVersion("becache_mstr");
		boolean doUpgrade = version < PROTOCOL_VERSION;
		while (version < PROTOCOL_VERSION) {
			Logger.debug(getClass(), "version:" + version);
			if (doUpgrade) {
				// Below version 100 the table does not exist yet, so the book-explore directory is
				// emptied before the table is created.
				if (version < 100) {
					FileStorage.clearDirectory(FileStorage.getBookExploreDir());
					StringBuffer sql = new StringBuffer();
					sql.append("create table IF NOT EXISTS ")
							.append("becache_mstr")
							.append("(")
							.append("becache_seq")
							.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
							.append("becache_time")
							.append(" long not null default 0,")
							.append("becache_mem_seq")
							.append(" varchar NOT NULL default '',")
							.append("becache_name")
							.append(" varchar NOT NULL default '',")
							.append("becache_front_pic")
							.append(" varchar NOT NULL default '',")
							.append("becache_images")
							.append(" text NOT NULL default '',")
							.append("becache_ishomebg")
							.append(" int NOT NULL default 0,")
							.append("becache_bseq")
							.append(" int not null default 0,")
							.append("becache_expire")
							.append(" long not null default 0,")
							.append("becache_nbr")
							.append(" varchar NOT NULL default '')");
					this.execSql(sql.toString());
					version = 100;
					this.setVersion(version, "becache_mstr");
					continue;
				}
				// Versions from 100 up to the target need no schema change, so the stored version
				// jumps to PROTOCOL_VERSION.
				version = PROTOCOL_VERSION;
				this.setVersion(version, "becache_mstr");
			} else {
				version = PROTOCOL_VERSION;
			}
		}
		DatabaseHelper.releaseMemory();
	}

	/**
	 * A non-empty expireAt both sets the expiry and marks the row for getHomeBooks. With an empty
	 * expireAt, an insert keeps the column defaults (0, no expiry, not a home book), while an
	 * update leaves the existing values as they are.
	 */
	public void saveBook(Book book, String expireAt) {
		if (book == null) {
			return;
		}
		ContentValues values = new ContentValues();
		if (!TextUtils.isEmpty(expireAt)) {
			values.put("becache_expire",
					DeviceUtils.parseDateTime(expireAt));
			values.put("becache_ishomebg", 1);
		}

		// The first page entry becomes the front picture. If the array has no first entry, the
		// exception is printed and the front picture is left out of the values.
		try {
			values.put("becache_front_pic", book
					.getPagesJson().getString(0));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		values.put("becache_images", book.getPagesJson()
				.toString());
		values.put("becache_mem_seq", MemberManager.getInstance()
				.getUserNumber());
		values.put("becache_name", book.getTitle());
		// cached books get a negative sequence derived from the album number
		values.put("becache_bseq", -(int) AppUtils.parseAlphaNumeric(book.getAlbumNbr()));
		values.put("becache_nbr", book.getAlbumNbr());
		values.put("becache_time", System.currentTimeMillis());

		// Upserts by member and album number: it counts matching rows first, then updates them if
		// any exist or inserts a new row otherwise. A second save of the same album therefore
		// updates the row rather than adding one.
		if (this
				.count("becache_mstr", "becache_mem_seq=? and becache_nbr=?",
						new String[] { MemberManager.getInstance().getUserNumber(),
								book.getAlbumNbr() }) > 0) {
			this.update("becache_mstr", values,
					"becache_mem_seq=? and becache_nbr=?",
					new String[] { MemberManager.getInstance().getUserNumber(),
							book.getAlbumNbr() });
		} else {
			this.insert("becache_mstr", values);
		}
	}

	/**
	 * Returns the current member's home rows that have not expired. Expired rows stay in the table
	 * but are skipped here.
	 */
	public List<MyBook> getHomeBooks() {
		List<MyBook> ret = new ArrayList<MyBook>();
		Cursor c = this
				.query("becache_mstr",
						"*",
						"becache_mem_seq=? and becache_ishomebg=1",
						new String[] { MemberManager.getInstance().getUserNumber() });
		if (c != null) {
			if (c.moveToFirst()) {
				do {
					MyBook book = readBook(c);
					Logger.debug(getClass(), "book:" + book);
					if (book != null) {
						ret.add(book);
					}
				} while (c.moveToNext());
			}
			c.close();
		}
		return ret;
	}

	public void clearExpired() {
		// Matches rows saved more than seven days ago (7*24*3600*1000 = 604800000 ms) and rows
		// with a set expiry that has already passed.
		Cursor c = this.query("becache_mstr", "*",
				"becache_time<"
						+ (System.currentTimeMillis() - 7 * 24 * 3600 * 1000L)
						+ " or ( becache_expire!=0 and becache_expire<"
						+ System.currentTimeMillis() + ")", null);
		
		if (c != null) {
			if (c != null) {
				if (c.moveToFirst()) {
					do {
						String images = c
								.getString(c
										.getColumnIndex("becache_images"));
						if (!TextUtils.isEmpty(images)) {
							try {
								JSONArray pages = new JSONArray(images);
								final int size = pages.length();
								for (int i = 0; i < size; i++) {
									// Each page's file path is the book-explore directory plus the
									// MD5 hash of the page string's bytes, so every page listed in
									// a matching row is looked up and deleted if present.
									String path = FileStorage.getBookExploreDir()
											+ AppUtils.md5(pages.getString(i)
													.getBytes());
									File f = new File(path);
									if (f.exists()) {
										f.delete();
									}
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					} while (c.moveToNext());
				}

			}
			c.close();
		}
	}
}
