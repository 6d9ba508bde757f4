/*
 * Reads, writes and deletes magazine page rows (thumb, background and front images, positions,
 * texts, layers and a cover flag) in dlmagdetail_mstr, merged with items that MagazineLoader
 * supplies. init brings the table up to schema version 108 through chained steps. The read methods
 * choose a where clause by magSeq, run it through queryItems, which maps each row with readItem
 * under the instance lock, and append the results to MagazineLoader's lists. For magSeq -9999 the
 * clause comes from buildTempWhere over downloaded type-4 templates. loadDetail and clearCache
 * share cacheKey to read and drop a magazine's cached plugin result.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Storage for the pages of downloaded magazines in dlmagdetail_mstr. lock serialises the reads
 * and writes that this instance runs.
 */
public class MagDetailDao extends DbHelper {

	/**
	 * Shared by loadDetail and clearCache so both address the same cached entry.
	 */
	static String cacheKey = "magDetail";

	final Lock lock = new ReentrantLock();

	/**
	 * Maps the cursor's current row. A coveryn of exactly 1 marks the item highlighted, and the
	 * position, text and layer columns are JSON strings handed to their parsers.
	 */
	private MagDetailItem readItem(Cursor cursor) {
		MagDetailItem item = new MagDetailItem();
		item.setSeq(cursor.getInt(cursor
				.getColumnIndex("dlmagdetail_seq")));
		item.setHighlighted(cursor.getInt(cursor
				.getColumnIndex("dlmagdetail_coveryn")) == 1);
		item.setBackground(cursor.getString(cursor
				.getColumnIndex("dlmagdetail_img_bg")));
		item.setFront(cursor.getString(cursor
				.getColumnIndex("dlmagdetail_img_front")));
		item.setThumb(cursor.getString(cursor
				.getColumnIndex("dlmagdetail_thumb")));
		item.setImagePositions(TemplateObject.parseImagePostion(cursor.getString(cursor
				.getColumnIndex("dlmagdetail_position"))));
		item.setTexts(MagazineDetail.parseTexts(cursor.getString(cursor
				.getColumnIndex("dlmagdetail_texts"))));
		item.setLayers(MagazineDetail.parseLayers(cursor.getString(cursor
				.getColumnIndex("dlmagdetail_layers"))));
		return item;
	}

	/**
	 * Fetches detail through PluginLoader's cache with MagSeq as the only parameter. A null result
	 * gives null; otherwise the raw map is stored and parsed, so the getters are filled on return.
	 */
	public static MagazineDetail loadDetail(BaseActivity baseActivity,
			int magSeq) {
		Map<String, String> params = new HashMap<String, String>();
		params.put("MagSeq", String.valueOf(magSeq));
		CacheResult result = PluginLoader.loadPluginCached(baseActivity, false,
				cacheKey, "wftpl", params);
		if (result != null) {
			MagazineDetail md = new MagazineDetail();
			md.setRawData(result.toMap());
			md.parseFields();
			return md;
		} else {
			return null;
		}
	}

	/**
	 * With withCover, a blank item from MagazineLoader comes first. If MagazineLoader has items
	 * for magSeq they are used alone, except for -9999, which also appends rows for the non-fixed
	 * downloaded templates. If it has none, the rows whose temp_seq equals magSeq are used. An
	 * empty or failed query adds nothing.
	 */
	private List<MagDetailItem> loadItems(int magSeq, boolean withCover) {
		List<MagDetailItem> items = new ArrayList<MagDetailItem>();
		if (withCover) {
			MagDetailItem coverItem = MagazineLoader.createBlankItem();
			items.add(coverItem);
		}
		List<MagDetailItem> list = MagazineLoader.getDetailItems(magSeq);
		List<MagDetailItem> dbItems = null;
		if (list != null) {
			items.addAll(list);
			if (magSeq != -9999) {
				return items;
			} else {
				String where = buildTempWhere();
				if (TextUtils.isEmpty(where)) {
					return items;
				}
				dbItems = queryItems(where);
				if (dbItems == null) {
					return items;
				}
			}
		} else {
			String where = "dlmagdetail_temp_seq=" + magSeq;
			dbItems = queryItems(where);
			if (dbItems == null) {
				return items;
			}
		}
		items.addAll(dbItems);
		return items;
	}

	/**
	 * Returns null, not an empty list, when the query finds no rows or throws, so callers check
	 * for null before addAll.
	 */
	private List<MagDetailItem> queryItems(String where) {
		lock.lock();
		List<MagDetailItem> dbItems = null;
		try {
			Cursor cursor = query("dlmagdetail_mstr", "*", where, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					dbItems = new ArrayList<MagDetailItem>();
					do {
						dbItems.add(readItem(cursor));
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
		return dbItems;
	}

	public static void clearCache() {
		PluginLoader.removePlugin("wftpl", cacheKey);
	}

	/**
	 * Empty paths are ignored. A URL is turned into the local path it is cached under in the mag
	 * temp dir, and only an existing file is deleted.
	 */
	private void deleteFile(String path) {
		if (TextUtils.isEmpty(path)) {
			return;
		}
		if (URLUtil.isValidUrl(path)) {
			path = FileStorage.buildUrlFilePath(FileStorage.getMagTempDir(),
					path);
		}
		File f = new File(path);
		if (f.exists()) {
			f.delete();
		}
	}

	/**
	 * Builds an IN clause over the seqs of downloaded type-4 templates whose FixYn is 0; a missing
	 * FixYn counts as 0. For example, seqs 5 and 8 give "dlmagdetail_temp_seq in (5,8)". Returns
	 * an empty string when none qualify, which callers treat as nothing to query.
	 */
	private String buildTempWhere() {
		List<TemplateObject> tos = new DownloadedTemplateStore()
				.getTemplatesByType(4);
		String where = "";
		if (tos != null && tos.size() > 0) {
			for (TemplateObject templateObject : tos) {
				if (AppUtils.getInt(templateObject.getRowData(),
						"FixYn", 0) == 0) {
					if (TextUtils.isEmpty(where)) {
						where = "dlmagdetail_temp_seq in ("
								+ templateObject.getSeq();
					} else {
						where += "," + templateObject.getSeq();
					}
				}
			}
			if (!TextUtils.isEmpty(where)) {
				where += ")";
			}
		}
		Logger.debug(getClass(), "get wc:" + where);
		return where;
	}

	/**
	 * Negative seqs come from MagazineLoader; all others are row keys in dlmagdetail_mstr.
	 */
	public static MagDetailItem getDetailItem(int seq) {
		if (seq < 0) {
			return MagazineLoader.getDetailItem(seq);
		} else {
			// The new instance has its own lock, separate from any other instance's.
			return new MagDetailDao().getItemBySeq(seq);
		}
	}

	/**
	 * Returns cover items only. MagazineLoader's list is returned as is, and for -9999 it is
	 * extended with the coveryn=1 rows of the non-fixed templates. When MagazineLoader has none,
	 * the result is the coveryn=1 rows for magSeq, or null if there are none.
	 */
	public List<MagDetailItem> getItems(int magSeq) {
		List<MagDetailItem> items = MagazineLoader.getCoverItems(magSeq);
		List<MagDetailItem> dbItems = null;
		if (items != null) {
			if (magSeq == -9999) {
				String where = buildTempWhere();
				if (!TextUtils.isEmpty(where)) {
					where = "dlmagdetail_coveryn=1 and "
							+ where;
				} else {
					return items;
				}
				dbItems = queryItems(where);
				if (dbItems != null) {
					items.addAll(dbItems);
				}
			}
		} else {
			String where = "dlmagdetail_temp_seq=" + magSeq
					+ " and dlmagdetail_coveryn=1";
			items = queryItems(where);
		}
		return items;
	}

	@Override
	protected void init() {
		// Each pass runs the steps still due and records every version as it is reached. Traced
		// from 0: the first pass creates the table, records 100 and continues; the second adds
		// texts (103) and layers (107) and clears upgrading; the third sees upgrading false and
		// records 108. A table at 107 skips both column steps and is marked 108 on the next pass.
		// At 108 or above the loop does not run.
		int version = getVersion("dlmagdetail_mstr");
		// Schema steps run first; the next pass marks the table as version 108
		boolean upgrading = true;
		while (version < 108) {
			Logger.debug(getClass(), "version:" + version);
			if (!upgrading) {
				setVersion(108, "dlmagdetail_mstr");
				break;
			}
			if (version < 100) {
				StringBuffer sb = new StringBuffer();
				// The base schema has no texts or layers columns; later steps add them, so a new
				// install passes through every step.
				sb.append("create table IF NOT EXISTS ")
						.append("dlmagdetail_mstr").append("(")
						.append("dlmagdetail_seq")
						.append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
						.append("dlmagdetail_temp_seq")
						.append(" int not null default 0,")
						.append("dlmagdetail_thumb")
						.append(" varchar NOT NULL default '',")
						.append("dlmagdetail_img_bg")
						.append(" varchar NOT NULL default '',")
						.append("dlmagdetail_img_front")
						.append(" varchar NOT NULL default '',")
						.append("dlmagdetail_position")
						.append(" varchar NOT NULL default '',")
						.append("dlmagdetail_coveryn")
						.append(" int NOT NULL default 0 )");
				execSql(sb.toString());
				setVersion(100, "dlmagdetail_mstr");
				version = 100;
				continue;
			}
			if (version < 103) {
				StringBuffer sb = new StringBuffer("alter table ")
						.append("dlmagdetail_mstr")
						.append(" add column ")
						.append("dlmagdetail_texts")
						.append(" varchar NOT NULL default ''");
				execSql(sb.toString());
				setVersion(103, "dlmagdetail_mstr");
				version = 103;
			}
			if (version < 107) {
				StringBuffer sb = new StringBuffer("alter table ")
						.append("dlmagdetail_mstr")
						.append(" add column ")
						.append("dlmagdetail_layers")
						.append(" varchar NOT NULL default ''");
				execSql(sb.toString());
				setVersion(107, "dlmagdetail_mstr");
				version = 107;
			}
			upgrading = false;
		}
		DatabaseHelper.releaseMemory();
	}

	/**
	 * One ContentValues is reused for every row. temp_seq is set once and every other column is
	 * overwritten per item, so no value carries over. Thumb, background and front are cast to
	 * String, and any exception ends the loop, leaving the rows already inserted in place. A null
	 * or empty list writes nothing.
	 */
	public void saveItems(int tempSeq, List<MagDetailItem> items) {
		if (items == null || items.size() == 0) {
			return;
		}
		lock.lock();
		try {
			ContentValues values = new ContentValues();
			values.put("dlmagdetail_temp_seq", tempSeq);
			int size = items.size();
			for (int i = 0; i < size; i++) {
				MagDetailItem item = items.get(i);
				values.put("dlmagdetail_coveryn",
						item.highlighted ? 1 : 0);
				values.put("dlmagdetail_img_bg",
						(String) item.getBackground());
				values.put("dlmagdetail_img_front",
						(String) item.getFront());
				values.put("dlmagdetail_thumb",
						(String) item.getThumb());
				// Null texts or layers serialise to an empty JSON array, which the parsers read
				// back as null.
				values.put(
						"dlmagdetail_position",
						TemplateObject.parse2JsonArray(item.getImagePositions())
								.toString());
				values.put("dlmagdetail_texts",
						MagazineDetail.textsToJson(item.getTexts()).toString());
				values.put("dlmagdetail_layers",
						MagazineDetail.layersToJson(item.getLayers())
								.toString());
				insert("dlmagdetail_mstr", values);
			}
			DatabaseHelper.releaseMemory();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Works like getItems, but with coveryn=0 rows and MagazineLoader's inside items.
	 */
	public List<MagDetailItem> getNonCoverItems(int magSeq) {
		List<MagDetailItem> items = MagazineLoader.getInsideItems(magSeq);
		List<MagDetailItem> dbItems = null;
		if (items != null) {
			if (magSeq == -9999) {
				String where = buildTempWhere();
				if (!TextUtils.isEmpty(where)) {
					where = "dlmagdetail_coveryn=0 and "
							+ where;
				} else {
					return items;
				}
				dbItems = queryItems(where);
				if (dbItems != null) {
					items.addAll(dbItems);
				}
			}
		} else {
			String where = "dlmagdetail_temp_seq=" + magSeq
					+ " and dlmagdetail_coveryn=0";
			items = queryItems(where);
		}
		return items;
	}

	public List<MagDetailItem> getAllItems(int magSeq) {
		return loadItems(magSeq, true);
	}

	public List<MagDetailItem> getTempItems(int magSeq) {
		return loadItems(magSeq, false);
	}

	/**
	 * On a hit the item is returned right after the cursor closes; releaseMemory runs only when
	 * nothing matches or the query throws.
	 */
	public MagDetailItem getItemBySeq(int seq) {
		lock.lock();
		try {
			String where = "dlmagdetail_seq=" + seq;
			Cursor cursor = query("dlmagdetail_mstr", "*", where, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					MagDetailItem item = readItem(cursor);
					cursor.close();
					return item;
				}
				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
		DatabaseHelper.releaseMemory();
		return null;
	}

	/**
	 * getAllItems includes the blank cover item. Every listed item's background, front and thumb
	 * files are removed before the rows for magSeq are deleted, since the paths come from those
	 * rows.
	 */
	public void deleteItems(int magSeq) {
		List<MagDetailItem> items = getAllItems(magSeq);
		if (items != null) {
			int size = items.size();
			for (int i = 0; i < size; i++) {
				MagDetailItem item = items.get(i);
				deleteFile(String.valueOf(item.getBackground()));
				deleteFile(String.valueOf(item.getFront()));
				deleteFile(String.valueOf(item.getThumb()));
			}
		}
		String where = "dlmagdetail_temp_seq=" + magSeq;
		delete("dlmagdetail_mstr", where, null);
	}
}
