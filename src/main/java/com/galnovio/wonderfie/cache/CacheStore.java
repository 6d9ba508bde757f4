/*
 * Keeps a SQLite cache of list and detail data per entity id, with one shared store object per
 * entity id handed out by getEntityInstance. List results are stored in three layers: a
 * cp_list_request_mstr row per uniqueRequest holding expiry and tick, link rows in
 * cp_list_requestd_det giving each cached row's position in that request, and the rows themselves.
 * Those rows are JSON in cp_list_cache, or, once a cp_dict schema exists for the plugin and
 * cacheType, typed columns in a cache_<plugin>_<cacheType> table that ensureTable creates on
 * demand. Detail results sit in cp_detail_cache keyed by uniqueRequest, and cp_inform holds a
 * param per plugin and cacheType. Expiry values are epoch seconds from expireAt, and ages under
 * 600 seconds mark rows temporary so deleteTemporaryRequests can purge them later. Each public
 * method that runs SQL directly does so under the store's lock and catches exceptions, returning
 * an empty string, false or an empty list instead of throwing.
 */
package com.galnovio.wonderfie.cache;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CacheStore {
	
	/**
	 * Column names passed by the wrappers near the end of the class as the column argument of
	 * getDetailValue and getRequestColumn, so changing a value changes which column those lookups
	 * read.
	 */
	public static String keyColumn = "key";
	public static String dataColumn = "data";
	public static String tickColumn = "tick";
	public static String expireColumn = "expire";
	/**
	 * Entity id this store filters and writes with; queries built from it scope rows to this
	 * entity, while lookups by uniqueRequest alone ignore it.
	 */
	private int entityId = 0;
	/**
	 * Entity id used by the no-argument getInstance; volatile because getInstance(int) writes it
	 * outside the class lock while other threads may read it.
	 */
	private static volatile int defaultEntityId = 0;
	/**
	 * First store created; it only serves as the receiver for getCachedInstance and putInstance
	 * and is never returned, since getEntityInstance still creates and maps a second store for
	 * that same id.
	 */
	private static CacheStore instance = null;
	/**
	 * Map from entity id to its store, created lazily and only read or written inside the
	 * synchronized getEntityInstance.
	 */
	private static Map<Integer, CacheStore> instancesByEntity = null;
	/**
	 * Per-store lock: it serialises calls on this store, while stores for other entity ids use
	 * their own lock. Reentrancy matters because locked methods such as getPagedListByRequest
	 * reach getDictValue through ensureTable and take it again.
	 */
	final Lock lock = new ReentrantLock();

	/**
	 * Maps a cache age in seconds to the temporaryYn flag: 300 gives 1, 600 or more gives 0. Only
	 * rows flagged 1 are candidates for deleteTemporaryRequests.
	 */
	public int temporaryFlag(long age) {
		if (age < 600) {
			return 1;
		} else {
			return 0;
		}
	}

	private CacheStore(int entityId) {
		this.entityId = entityId;
	}

	/**
	 * Reads one column of the cp_dict row for this entity, plugin and cacheType. An empty string
	 * comes back when no row matches or the query fails, which getDictArray turns into "no
	 * schema".
	 */
	public String getDictValue(String column, String cacheType, String plugin) {
		lock.lock();
		String value = "";

		try {
			String sql = "select " + column + " from cp_dict where entityId="
					+ entityId + " and plugin='" + plugin
					+ "' and cacheType='" + cacheType + "'";

			Cursor cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					value = cursor.getString(cursor.getColumnIndex(column));
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return value;
	}

	/**
	 * A non-null uniqueRequest selects the detail row by that value alone, ignoring plugin,
	 * cacheType, key and the entity id; only with a null uniqueRequest are those four used. An
	 * empty string comes back when nothing matches.
	 */
	public String getDetailValue(String column, String uniqueRequest,
			String cacheType, String plugin, int key) {
		lock.lock();
		String value = "";

		try {
			String sql = "";

			if (uniqueRequest != null) {
				sql = "select " + column
						+ " from cp_detail_cache where uniqueRequest='"
						+ uniqueRequest + "'";
			} else {
				sql = "select " + column
						+ " from cp_detail_cache where entityId=" + entityId
						+ " and plugin='" + plugin + "' and cacheType='"
						+ cacheType + "' and key=" + key;
			}

			Cursor cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					value = cursor.getString(cursor.getColumnIndex(column));
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return value;
	}

	/**
	 * Reads one column of the request row for uniqueRequest, across all entities; an empty string
	 * means no row, which isRequestExpired and getRequestTick callers rely on.
	 */
	public String getRequestColumn(String column, String uniqueRequest) {
		lock.lock();
		String value = "";

		try {
			String sql = String
					.format("select %1$s from cp_list_request_mstr where uniqueRequest='%2$s' ",
							column, uniqueRequest);
			Logger.debug(getClass(), sql);

			Cursor cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					value = cursor.getString(cursor.getColumnIndex(column));
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return value;
	}

	/**
	 * Returns one page of the rows linked to a list request, in list_order. skip is a page index,
	 * not a row count: skip 2 with top 20 gives limit 20 offset 40, and top 0 returns every linked
	 * row. Each map holds data as a list and key, but key is a String for cp_list_cache rows and
	 * an Integer for per-type table rows.
	 */
	public List<Map<String, Object>> getPagedListByRequest(
			String uniqueRequest, String cacheType, String plugin, int skip,
			int top) {
		lock.lock();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		try {
			String sql = "";

			// 获得req值，cursor为空时，req为0，查无记录时为-1
			int request_seq = 0;

			{
				String req_sql = String
						.format("select req from cp_list_request_mstr where uniqueRequest='%1$s'",
								uniqueRequest);

				Cursor cursor = getDatabase().rawQuery(req_sql, null);

				if (cursor != null) {
					if (cursor.moveToFirst()) {
						request_seq = cursor.getInt(cursor.getColumnIndex("req"));
					} else {
						request_seq = -1;
					}

					cursor.close();
				}
			}

			// Determine whether the table name exists. If it does not exist, continue to use cp_list_cache.
			String tableName = ensureTable(cacheType, plugin);

			// An empty name means no cp_dict schema, so rows live as JSON in cp_list_cache and are
			// joined to links by seq, the id saveListCacheRow records as cache_seq for that
			// layout.
			if (TextUtils.isEmpty(tableName)) {
				if (top != 0) {
					// Using paging
					sql = String
							.format("select cp_list_cache.* from cp_list_cache ,cp_list_requestd_det where cp_list_cache.entityId="
									+ entityId
									+ " and cache_seq=cp_list_cache.seq and request_seq=%1$d order by list_order limit %2$d offset %3$d",
									request_seq, top, skip * top);

				} else {
					sql = String
							.format("select cp_list_cache.* from cp_list_cache ,cp_list_requestd_det where cp_list_cache.entityId="
									+ entityId
									+ " and cache_seq=cp_list_cache.seq and request_seq=%1$d order by list_order ",
									request_seq);
				}

				Cursor cursor = getDatabase().rawQuery(sql, null);

				if (cursor != null) {
					try {
					if (cursor.moveToFirst()) {
						do {
							Map<String, Object> map = new HashMap<String, Object>();
							List<Object> data = new ArrayList<Object>();
							// The data column holds a JSON array whose elements are copied into a
							// plain list. A malformed array throws here; the finally closes the
							// cursor and the outer catch returns the rows collected so far.
							JSONArray jsonArray = new JSONArray(cursor
									.getString(cursor.getColumnIndex("data")));

							for (int i = 0; i < jsonArray.length(); i++) {
								data.add(jsonArray.get(i));
							}

							map.put("data", data);
							map.put("key",
									cursor.getString(cursor
											.getColumnIndex("key")));
							list.add(map);
						} while (cursor.moveToNext());
					}
					} finally {
						cursor.close();
					}
				}
			} else {
				// Per-type tables are joined on key, because saveCacheTable returns the row's key
				// and saveListCache stores that as cache_seq.
				if (top != 0) {
					sql = String
							.format("select %1$s.* from %2$s,cp_list_requestd_det where %3$s.entityId=%4$d and cache_seq=%5$s.key and request_seq=%6$d order by list_order limit %7$d offset %8$d",
									tableName, tableName, tableName, entityId,
									tableName, request_seq, top, skip * top);
				} else {
					sql = String
							.format("select %1$s.* from %2$s,cp_list_requestd_det where %3$s.entityId=%4$d and cache_seq=%5$s.key and request_seq=%6$d order by list_order ",
									tableName, tableName, tableName, entityId,
									tableName, request_seq);
				}

				Logger.debug(getClass(), sql);

				fillListFromQuery(sql, cacheType, plugin, list);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return list;
	}

	/**
	 * Queries this entity's per-type table directly, inserting filter as a raw SQL condition,
	 * where empty means every row. With forMember only rows of the current member or of member 0
	 * are kept. Paging matches getPagedListByRequest: skip 1 with top 10 gives offset 10, and top
	 * 0 drops the limit.
	 */
	public List<Map<String, Object>> getPagedList(String filter,
			String cacheType, String plugin, boolean forMember, int skip, int top) {
		lock.lock();
		ArrayList<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		try {
			if (TextUtils.isEmpty(filter)) {
				filter = " 1=1 ";
			}

			String memberId = "";

			if (forMember) {
				memberId = String.format(" and memberId in ('%1$s',0) ",
						getMemberId());
			}
			String sql = "";
			// getTableName does not create the table; if it is missing, or rows exist with no
			// dict, the query or fillListFromQuery throws and the catch leaves the list empty.
			String tableName = getTableName(cacheType, plugin);
			sql = String
					.format("select * from %1$s where entityId=%2$d and %3$s %4$s limit %5$d offset %6$d ",
							tableName, entityId, filter, memberId, top, skip
									* top);

			if (top == 0) {
				sql = String
						.format("select * from %1$s where entityId=%2$d and %3$s %4$s",
								tableName, entityId, filter, memberId);
			}

			Logger.debug(getClass(), "sql:" + sql);

			fillListFromQuery(sql, cacheType, plugin, list);

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return list;
	}

	/**
	 * Returns the mapped store for entityId or null, creating the map on first use.
	 */
	private CacheStore getCachedInstance(int entityId) {
		if (instancesByEntity == null) {
			instancesByEntity = new HashMap<Integer, CacheStore>();
		}

		return instancesByEntity.get(entityId);
	}

	private void putInstance(int entityId, CacheStore store) {
		if (instancesByEntity == null) {
			instancesByEntity = new HashMap<Integer, CacheStore>();
		}

		instancesByEntity.put(entityId, store);
	}

	/**
	 * Sets a new expire and temporaryYn on every row of table whose uniqueRequest matches,
	 * whatever its entity; both values are derived from age as in saveListCache.
	 */
	private void updateExpireByRequest(String table, long age,
			String uniqueRequest) {
		lock.lock();
		int temporaryYn = temporaryFlag(age);
		long expire = expireAt(age);

		try {
			String sql = "update " + table + " set expire=" + expire
					+ ",temporaryYn=" + temporaryYn
					+ " where uniqueRequest='" + uniqueRequest + "'";
			getDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Like updateExpireByRequest but selects all rows of this entity with the given plugin and
	 * cacheType, so every request of that kind gets the same expiry.
	 */
	private void updateExpireByPluginType(String table, long age,
			String plugin, String cacheType) {
		lock.lock();
		int temporaryYn = temporaryFlag(age);
		long expire = expireAt(age);

		try {
			String sql = "update " + table + " set expire=" + expire
					+ ",temporaryYn=" + temporaryYn + " where entityId="
					+ entityId + " and plugin='" + plugin + "' and cacheType='"
					+ cacheType + "'";
			getDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Writes one list row and returns the id that saveListCache stores as cache_seq. With a schema
	 * that id is the row's key in the per-type table. Without one, the row goes to cp_list_cache
	 * as JSON and its seq is returned, or 0 if it is not found. It takes no lock and relies on its
	 * caller holding it.
	 */
	private int saveListCacheRow(JSONObject listCacheRow, String plugin,
			String cacheType, long tick) {
		String tableName = ensureTable(cacheType, plugin);
		if (!TextUtils.isEmpty(tableName)) {
			return saveCacheTable(listCacheRow, getDictArray(cacheType, plugin), tick,
					tableName);
		}
		int seq = 0;

		int key = AppUtils.getInt(listCacheRow, "key", 0);
		String data = AppUtils.getString(listCacheRow, "data", "");

		Object[] parameter = { entityId, getMemberId(), plugin, cacheType,
				key, data, tick };
		String sql = "replace into cp_list_cache (entityId,memberId,plugin,cacheType,key,data,tick) values(?,?,?,?,?,?,?)";
		getDatabase().execSQL(sql, parameter);

		// look up the seq of the replaced row by its key
		String seqGet = "select seq from " + "cp_list_cache"
				+ " where entityId=" + entityId + " and plugin='" + plugin
				+ "' and cacheType='" + cacheType + "' and key=" + key;

		Cursor cursor = getDatabase().rawQuery(seqGet, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {
				seq = cursor.getInt(cursor.getColumnIndex("seq"));
			}

			cursor.close();
		}
		return seq;
	}

	/**
	 * Builds a replace statement whose columns follow dict order, binding the i-th element of the
	 * row's data array to the i-th dict column. For a dict naming title and price, entity 3, key 7
	 * and tick 100, it yields replace into T (entityId,memberId,key,title,price,tick) values
	 * (3,'<member>',7,?,?,100). Extra data elements are ignored. A shorter or invalid array
	 * throws, nothing is written, and the key is still returned.
	 */
	private int saveCacheTable(JSONObject listCacheRow, JSONArray dict,
			long tick, String CacheTable) {
		int key = AppUtils.getInt(listCacheRow, "key", 0);
		try {

			String data = AppUtils.getString(listCacheRow, "data", "");

			StringBuffer sbSql = new StringBuffer();
			sbSql.append(String
					.format("replace into %1$s (entityId,memberId,key,",
							CacheTable));
			StringBuffer sbVal = new StringBuffer();
			sbVal.append(String.format(" values (%1$d,'%2$s',%3$d,", entityId,
					getMemberId(), key));

			JSONArray jsonArray = new JSONArray(data);

			int dictLen = dict.length();
			Object[] data_arr = new Object[dictLen];
			String field_name;
			for (int i = 0; i < dictLen; i++) {
				field_name = (String) dict.getJSONArray(i).get(0);
				sbSql.append(field_name + ",");
				sbVal.append("?,");
				data_arr[i] = jsonArray.get(i);
			}

			sbSql.append("tick)");
			sbVal.append(tick + ")");
			sbSql.append(sbVal);

			Logger.debug(getClass(), sbSql.toString());
			// The table's primary key is (entityId,key), so replace overwrites any earlier row of
			// this entity with the same key.
			getDatabase().execSQL(sbSql.toString(), data_arr);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return key;

	}

	/**
	 * Returns the store for the last entity id given to getInstance(int), or for 0 before any such
	 * call.
	 */
	public static CacheStore getInstance() {
		return getEntityInstance(defaultEntityId);
	}

	/**
	 * Also makes entityId the default for later no-argument getInstance calls.
	 */
	public static CacheStore getInstance(int entityId) {
		defaultEntityId = entityId;
		return getEntityInstance(entityId);
	}

	private SQLiteDatabase getDatabase() {
		return DatabaseHelper.getInstance().getDatabase();
	}

	/**
	 * Current user number as written to memberId columns; an empty number becomes 0, the value
	 * getPagedList's forMember filter accepts alongside the current member.
	 */
	private String getMemberId() {
		String memberId = MemberManager.getInstance().getUserNumber();
		if(memberId.equals("")){
			memberId = "0";
		}
		return memberId;
	}


	/**
	 * Creates at most one mapped store per entity id; synchronized on the class because the static
	 * map has no locking of its own.
	 */
	public static synchronized CacheStore getEntityInstance(int entityId) {
		if (instance == null) {
			instance = new CacheStore(entityId);
		}

		CacheStore store = instance.getCachedInstance(entityId);
		if (store == null) {
			store = new CacheStore(entityId);
			instance.putInstance(entityId, store);
		}

		return store;
	}

	/**
	 * Parses the cp_dict data column into column descriptors: entry i is an array whose element 0
	 * is a column name and element 2 its type. Returns null when no schema is stored and an empty
	 * array when the stored text is not valid JSON, so callers use null to choose the
	 * cp_list_cache layout.
	 */
	public JSONArray getDictArray(String cacheType, String plugin) {
		String column = "data";
		String dictStr = getDictValue(column, cacheType, plugin);

		if (TextUtils.isEmpty(dictStr)) {
			return null;
		}

		Logger.debug(getClass(), "dict:" + dictStr);
		try {
			return new JSONArray(dictStr);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return new JSONArray();
	}

	/**
	 * Stores a list response under uniqueRequest and links each row to it in array order.
	 * temporaryYn and expire are computed from age before any branch runs.
	 */
	public void saveListCache(String uniqueRequest, String plugin,
			String cacheType, JSONArray data, long age, long tick,
			boolean permanent) {
		lock.lock();
		int temporaryYn = temporaryFlag(age);
		long expire = expireAt(age);
		int request_seq = 0;

		try {
			String req_sql = "select req from cp_list_request_mstr where uniqueRequest='"
					+ uniqueRequest + "'";
			Cursor cursor = getDatabase().rawQuery(req_sql, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					request_seq = cursor.getInt(cursor.getColumnIndex("req"));

					// An existing non-permanent request gets fresh metadata and loses all its
					// links, so the new rows define the list. A permanent existing request keeps
					// its expiry, tick and links, and only missing links are added below.
					if (!permanent) {
						Object[] parameter = { plugin, cacheType, expire,
								tick, temporaryYn, uniqueRequest };
						String sql = "update cp_list_request_mstr set plugin=?,cacheType=?,expire=?,tick=?,temporaryYn=? where uniqueRequest=?";
						getDatabase().execSQL(sql, parameter);
						String del_sql = "delete from cp_list_requestd_det where request_seq="
								+ request_seq;
						getDatabase().execSQL(del_sql);
					}
				} else {
					// A new permanent request is inserted with expire 999 and tick 0 instead of
					// the values from age; temporaryYn still follows age.
					if (permanent) {
						expire = 999;
						tick = 0;
					}

					Object[] parameter = { uniqueRequest, entityId, plugin,
							cacheType, expire, tick, temporaryYn };
					String sql = "insert into cp_list_request_mstr (uniqueRequest,entityId,plugin,cacheType,expire,tick,temporaryYn) values(?,?,?,?,?,?,?)";
					getDatabase().execSQL(sql, parameter);

					// The new req id is read back by uniqueRequest; if that query gives no cursor,
					// request_seq stays 0.
					req_sql = "select req from cp_list_request_mstr where uniqueRequest='"
							+ uniqueRequest + "'";
					Cursor newCursor = getDatabase().rawQuery(req_sql, null);

					if (newCursor != null) {
						if (newCursor.moveToFirst()) {
							request_seq = newCursor.getInt(newCursor
									.getColumnIndex("req"));
						}

						newCursor.close();
					}
				}

				cursor.close();
			}

			Logger.debug(getClass(), "data:" + data);

			if (data != null && data.length() != 0) {
				int order = 0;
				int len = data.length();

				// order counts every element, including ones already linked, so list_order equals
				// the index in data: with three rows where the second is already linked, new links
				// get orders 0 and 2.
				for (int i = 0; i < len; i++) {
					JSONObject listCacheRow = data.getJSONObject(i);
					int cache_seq = saveListCacheRow(listCacheRow, plugin,
							cacheType, tick);

					String request_sql = String
							.format("select * from cp_list_requestd_det where request_seq=%1$d and cache_seq=%2$d",
									request_seq, cache_seq);
					Cursor cursor2 = getDatabase().rawQuery(request_sql, null);

					if (cursor2 != null) {
						// A link is added only when this request does not already point at
						// cache_seq, so a key appearing twice keeps its first position.
						if (!cursor2.moveToFirst()) {
							Object[] parameter3 = { request_seq, cache_seq,
									order };
							String sql3 = "insert into cp_list_requestd_det (request_seq,cache_seq,list_order) values(?,?,?)";
							getDatabase().execSQL(sql3, parameter3);
						}

						cursor2.close();
					}

					order++;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Replaces the detail row with data, the current member id, an expiry of now plus age seconds
	 * and the flag from temporaryFlag.
	 */
	public void saveDetailCache(String uniqueRequest, String plugin,String cacheType, int key, String data, long age, long tick) {
		this.lock.lock();

		int temporaryYn = temporaryFlag(age);
		long expire = expireAt(age);

		try {
			Object[] parameter = { uniqueRequest, entityId, getMemberId(), plugin,
					cacheType, key, data, expire, tick, temporaryYn };
			String sql = "replace into cp_detail_cache (uniqueRequest,entityId,memberId,plugin,cacheType,key,data,expire,tick,temporaryYn) values(?,?,?,?,?,?,?,?,?,?)";
			getDatabase().execSQL(sql, parameter);
		} catch (Exception e) {
			e.printStackTrace();
		}

		finally {
			this.lock.unlock();
		}
	}

	/**
	 * Removes cached list rows by key along with their links to uniqueRequest. keyIn is a
	 * bracketed list such as [4,9], stripped to 4,9 for the in clauses. A null or one-character
	 * string throws and is caught, deleting nothing. ensureTable runs first and may create the
	 * per-type table.
	 */
	public void deleteCacheEntries(String keyIn, String uniqueRequest,
			String cacheType, String plugin) {
		lock.lock();

		try {
			String seqIn;
			String sql;
			String tableName = ensureTable(cacheType, plugin);
			// strip the surrounding brackets from the key list
			keyIn = keyIn.substring(1, keyIn.length() - 1);
			if (!TextUtils.isEmpty(tableName)) {
				// With a per-type table cache_seq equals the key, so keyIn serves both deletes;
				// cache rows go for this entity whatever request or member they belong to.
				sql = String
						.format("delete from cp_list_requestd_det where request_seq=(select req from cp_list_request_mstr where uniqueRequest='%1$s') and cache_seq in (%2$s)",
								uniqueRequest, keyIn);
				getDatabase().execSQL(sql);

				sql = String
						.format("delete from %1$s where entityId=%2$d and key in (%3$s) ",
								tableName, entityId, keyIn);
				getDatabase().execSQL(sql);
			} else {
				// Without a schema the keys are mapped to cp_list_cache seqs in a subquery, so the
				// links must be deleted before the cache rows that subquery reads.
				sql = String
						.format("delete from cp_list_requestd_det where request_seq=(select req from cp_list_request_mstr where uniqueRequest='%1$s') and cache_seq in (select seq from cp_list_cache where entityId=%2$d and plugin='%3$s' and cacheType='%4$s' and key in (%5$s))",
								uniqueRequest, entityId, plugin, cacheType, keyIn);
				getDatabase().execSQL(sql);

				sql = String
						.format("delete from cp_list_cache where entityId=%1$d and key in (%2$s) and plugin='%3$s' and cacheType='%4$s' ",
								entityId, keyIn, plugin, cacheType);
				getDatabase().execSQL(sql);
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Purges temporary list requests whose expiry passed more than 1200 seconds ago, together with
	 * their links and cached rows: at epoch second 10,000 the cutoff is 8,800.
	 */
	public void deleteTemporaryRequests() {
		lock.lock();

		// expire is less than time
		long expire_time = (System.currentTimeMillis() / 1000 - 1200);

		try {
			String sql = "select req,entityId, plugin, cacheType from cp_list_request_mstr where temporaryYn=1 and expire<"
					+ expire_time;

			Cursor cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					int req = cursor.getInt(cursor.getColumnIndex("req"));
					// The row's entityId shadows the field and drives the deletes, while
					// ensureTable still looks up the dict, and may create the table, with this
					// store's entityId.
					int entityId = cursor.getInt(cursor.getColumnIndex("entityId"));
					String plugin = cursor.getString(cursor.getColumnIndex("plugin"));
					String cacheType = cursor.getString(cursor.getColumnIndex("cacheType"));
					String tableName = ensureTable(cacheType, plugin);
					
					// Without a schema every cp_list_cache row linked to this request is removed
					// for the row's entity, plugin and cacheType.
					if (tableName == null) {
						sql = String.format("delete from cp_list_cache where entityId=%1$d and plugin='%2$s' and cacheType='%3$s' and seq in (select cache_seq from cp_list_requestd_det where request_seq=%4$d )", entityId,plugin,cacheType,req);
	                    
						getDatabase().execSQL(sql);
					} else {
						//删除多表中 不被共享的缓存数据
	                    sql=String.format("delete from %1$s where entityid=%2$d and key in (select cache_seq from cp_list_requestd_det where request_seq=%3$d and cache_seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where request_seq=cp_list_request_mstr.req and request_seq!=%3$d and plugin='%4$s' and cacheType='%5$s'))",tableName,entityId,req,plugin,cacheType);
	                    
						getDatabase().execSQL(sql);
					}
					
					//delete cp_list_requestd_det
					sql = String.format("delete from cp_list_requestd_det where request_seq=%1$d", req);

					// Links and the master row are removed last because the cache deletes above
					// find their rows through cp_list_requestd_det.
					getDatabase().execSQL(sql);
					
					//delete cp_list_request_mstr
					sql = String.format("delete from cp_list_request_mstr where req=%1$d", req);

					getDatabase().execSQL(sql);
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Drops every list request of this entity for plugin and cacheType, their links, their
	 * cp_list_cache rows and this entity's rows in the per-type table. Links go first because
	 * their delete finds the requests through cp_list_request_mstr.
	 */
	public void deleteListCache(String cacheType, String plugin) {
		lock.lock();

		try {
			// delete cp_list_requestd_det
			String sql = String
					.format("delete from cp_list_requestd_det where request_seq in (select req from cp_list_request_mstr where entityId=%1$d and plugin='%2$s' and cacheType='%3$s')",
							entityId, plugin, cacheType);
			getDatabase().execSQL(sql);

			// delete cp_list_request_mstr
			sql = String
					.format("delete from cp_list_request_mstr where entityId=%1$d and plugin='%2$s' and cacheType='%3$s'",
							entityId, plugin, cacheType);
			getDatabase().execSQL(sql);

			// delete cp_list_cache
			sql = String
					.format("delete from cp_list_cache where entityId=%1$d and plugin='%2$s' and cacheType='%3$s'",
							entityId, plugin, cacheType);
			getDatabase().execSQL(sql);

			String tableName = getTableName(cacheType, plugin);

			DatabaseHelper.getInstance();
			// hasTable is used instead of ensureTable so clearing never creates the table. The
			// table name has no entity in it, so the table is dropped only once no entity has rows
			// left; ensureTable later rebuilds it from the current dict.
			if (DatabaseHelper.hasTable(getDatabase(), tableName)) {
				sql = String.format("delete from %1$s where entityId=%2$d",
						tableName, entityId);
				getDatabase().execSQL(sql);

				String getTableNullCountSql = String.format(
						"select count(*) from %1$s", tableName);
				Cursor cursor = getDatabase().rawQuery(getTableNullCountSql, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int refTableCount = cursor.getInt(0);
						// Table is empty
						if (refTableCount == 0) {
							sql = String.format("drop table if exists %1$s ",
									tableName);
							getDatabase().execSQL(sql);
						}
					}

					cursor.close();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Removes this entity's detail rows for plugin and cacheType across all uniqueRequests and
	 * members.
	 */
	public void deleteDetailCache(String cacheType, String plugin) {
		lock.lock();

		try {
			// delete cp_detail_cache
			String sql = String
					.format("delete from cp_detail_cache where entityId=%1$d and plugin='%2$s' and cacheType='%3$s'",
							entityId, plugin, cacheType);
			getDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stores the schema for plugin and cacheType; its columns value becomes the cp_dict data that
	 * getDictArray parses. Replacing it does not alter an existing per-type table, since
	 * ensureTable builds the table only when it is absent.
	 */
	public void saveDict(JSONObject schemaInfo, String plugin, String cacheType) {
		lock.lock();

		try {
			String version = AppUtils.getString(schemaInfo, "version", "");
			String columns = AppUtils.getString(schemaInfo, "columns", "");
			String isDetail = AppUtils.getString(schemaInfo, "isDetail", "");
			String loginRequired = AppUtils.getString(schemaInfo, "loginRequired", "");
			String isIncrement = AppUtils.getString(schemaInfo, "isIncrement", "");

			Object[] parameter = { entityId, plugin, cacheType, columns, version, isDetail, loginRequired, isIncrement};

			String sql = "replace into cp_dict(entityId,plugin,cacheType,data,version,isDetail,loginRequired,isIncrement) values(?,?,?,?,?,?,?,?)";

			getDatabase().execSQL(sql, parameter);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Lists this entity's cp_inform rows as maps keyed Plugin, cacheType and Param, with that
	 * exact casing.
	 */
	public List<Map<String, Object>> getInformList() {
		lock.lock();
		List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

		try {
			String sql = "select * from cp_inform where entityId=" + entityId;
			Cursor cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					do {
						Map<String, Object> map = new HashMap<String, Object>();
						map.put("Plugin",
								cursor.getString(cursor.getColumnIndex("plugin")));
						map.put("cacheType", cursor.getString(cursor
								.getColumnIndex("cacheType")));
						map.put("Param",
								cursor.getString(cursor.getColumnIndex("param")));
						list.add(map);
					} while (cursor.moveToNext());
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return list;
	}

	/**
	 * Upserts the param for this entity, plugin and cacheType: a count above zero updates the
	 * existing rows, otherwise a new row is inserted.
	 */
	public void saveInform(String plugin, String cacheType, String initParam) {
		lock.lock();

		try {
			Cursor cursor = getDatabase().rawQuery(
					"select count(*) from cp_inform where entityId="
							+ entityId + " and plugin=\"" + plugin
							+ "\" and cacheType=\"" + cacheType + "\"", null);

			if (cursor != null) {
				if (cursor.moveToFirst() && cursor.getInt(0) > 0) {
					Object[] parameter = { initParam, entityId, plugin,
							cacheType };
					Logger.debug(
							getClass(),
							"update:"
									+ "update cp_inform set param=? where entityId=? and plugin=? and cacheType=?");

					getDatabase()
							.execSQL(
									"update cp_inform set param=? where entityId=? and plugin=? and cacheType=?",
									parameter);
				} else {
					Object[] parameter = { entityId, plugin, cacheType,
							initParam };
					Logger.debug(getClass(),
							"insert:"
									+ "insert into cp_inform(entityId,plugin,cacheType,param) values(?,?,?,?)");

					getDatabase()
							.execSQL(
									"insert into cp_inform(entityId,plugin,cacheType,param) values(?,?,?,?)",
									parameter);
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	public void deleteInform(String plugin, String cacheType) {
		lock.lock();

		try {
			Logger.debug(getClass(),
					"delete:"
							+ "delete from cp_inform where entityId=? and plugin=? and cacheType=?");
			Object[] parameter = { entityId, plugin, cacheType };
			getDatabase()
					.execSQL(
							"delete from cp_inform where entityId=? and plugin=? and cacheType=?",
							parameter);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * True when at least one detail row has this uniqueRequest, whatever its entity or expiry.
	 */
	public boolean hasDetailCache(String uniqueRequest) {
		lock.lock();
		boolean hasDetail = false;

		try {
			String sql = "select count(*) from cp_detail_cache where uniqueRequest='"
					+ uniqueRequest + "'";
			Cursor cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					hasDetail = cursor.getInt(0) > 0;
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return hasDetail;
	}
	
	/**
	 * An expire equal to the current epoch second already counts as expired.
	 */
	public boolean isExpired(long expire) {
		return expire <= System.currentTimeMillis() / 1000l;
	}

	/**
	 * At epoch second 1,000,000 an age of 300 gives 1,000,300.
	 */
	public long expireAt(long age) {
		return System.currentTimeMillis() / 1000l + age;
	}

	/**
	 * Each delete takes the lock on its own, so other callers may run between the two steps.
	 */
	public void clearPluginCache(String cacheType, String plugin) {
		deleteDetailCache(cacheType, plugin);
		deleteListCache(cacheType, plugin);
	}

	/**
	 * Renews expiry and temporary flag of the list request with this uniqueRequest.
	 */
	public void updateListRequestExpire(long age, String uniqueRequest) {
		updateExpireByRequest("cp_list_request_mstr", age, uniqueRequest);
	}

	public void updateDetailExpire(long age, String uniqueRequest) {
		updateExpireByRequest("cp_detail_cache", age, uniqueRequest);
	}
	
	public void updateDetailExpireByPlugin(long age, String plugin, String cacheType) {
		updateExpireByPluginType("cp_detail_cache", age, plugin, cacheType);
	}
	
	/**
	 * Renews expiry and temporary flag of every list request of this entity for plugin and
	 * cacheType.
	 */
	public void updateListExpire(long age, String plugin, String cacheType) {
		updateExpireByPluginType("cp_list_request_mstr", age, plugin, cacheType);
	}
	
	
	/**
	 * Changes only the tick of the request row, leaving its expiry untouched.
	 */
	public void updateRequestTick(long tick, String uniqueRequest) {
		lock.lock();

		try {
			String sql = "update cp_list_request_mstr set tick=" + tick + " where uniqueRequest='" + uniqueRequest + "'";
			getDatabase().execSQL(sql);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * True when a request row exists for uniqueRequest in any entity, expired or not.
	 */
	public boolean hasListRequest(String uniqueRequest) {
		lock.lock();
		boolean hasRequest = false;

		try {
			String sql = "select count(*) from cp_list_request_mstr where uniqueRequest='"
					+ uniqueRequest + "'";
			Cursor cursor = getDatabase().rawQuery(sql, null);
			Logger.debug(getClass(), "sql:" + sql);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					hasRequest = cursor.getInt(0) > 0;
				}

				cursor.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}

		return hasRequest;
	}

	/**
	 * getDetailValue gives an empty string, not null, when no row exists; Long.valueOf then throws
	 * and the catch falls through to true, so a missing or unparsable expire reads as expired.
	 */
	public boolean isDetailExpired(String uniqueRequest) {
		String expire = getDetailValue(expireColumn, uniqueRequest, null, null,
				0);

		if (expire == null) {
			return true;
		}

		try {
			Long t = Long.valueOf(expire);

			return isExpired(t);
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * A missing row, an empty expire or a non-numeric one all count as expired.
	 */
	public boolean isRequestExpired(String uniqueRequest) {
		String expire = this.getRequestColumn(expireColumn, uniqueRequest);

		if (TextUtils.isEmpty(expire)) {
			return true;
		}

		try {
			Long t = Long.valueOf(expire);
			return isExpired(t);
		} catch (Exception e) {
		}

		return true;
	}

	/**
	 * For each entity, plugin and cacheType that still has request rows, deletes cached rows that
	 * no request of that combination links to. Combinations with no request row are not visited,
	 * so their cached rows stay.
	 */
	public void deleteOrphanListCache() {
		lock.lock();

		try {
			String sql = "select distinct entityId,plugin,cacheType from cp_list_request_mstr";

			Cursor cursor = getDatabase().rawQuery(sql, null);

			if (cursor != null) {
				while (cursor.moveToNext()) {
					// 从cp_list_request_mstr表中获取entityId, plugin,cacheType
					int entityId = cursor.getInt(cursor
							.getColumnIndex("entityId"));
					String plugin = cursor.getString(cursor
							.getColumnIndex("plugin"));
					String cacheType = cursor.getString(cursor
							.getColumnIndex("cacheType"));
					String tableName = ensureTable(cacheType, plugin);// 表存在与否
					// cp_list_cache rows are matched by seq and per-type rows by key, the ids
					// saveListCacheRow hands back as cache_seq for each layout.
					if (tableName == null) {
						sql = String.format(
								"delete from cp_list_cache where entityId=%1$d and plugin='%2$s' and cacheType='%3$s' and seq not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entityId=%4$d and request_seq=cp_list_request_mstr.req and plugin='%5$s' and cacheType='%6$s')",
								entityId, plugin, cacheType, entityId, plugin,
								cacheType);

						getDatabase().execSQL(sql);
					} else {
						sql = String
								.format("delete from %1$s where entityId=%2$d and key not in (select cache_seq from cp_list_requestd_det,cp_list_request_mstr where entityId=%3$d and request_seq=cp_list_request_mstr.req and plugin='%4$s' and cacheType='%5$s')",
										tableName, entityId, entityId, plugin,
										cacheType);

						getDatabase().execSQL(sql);
					}
				}

				cursor.close();
			}

		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			lock.unlock();
		}
	}

	public String getRequestTick(String uniqueRequest) {
		return getRequestColumn(tickColumn, uniqueRequest);
	}

	public String getDetailData(String uniqueRequest) {
		return getDetailColumn(dataColumn, uniqueRequest);
	}

	public String getDetailColumn(String column, String uniqueRequest) {
		return getDetailValue(column, uniqueRequest, null, null, 0);
	}

	public String getVersion(String cacheType, String plugin) {
		return getDictValue("version", cacheType, plugin);
	}

	/**
	 * Plugin news with cacheType list gives cache_news_list; the name is the same for every
	 * entity, whose rows the entityId column separates.
	 */
	public String getTableName(String cacheType, String plugin) {
		return "cache_" + plugin + "_" + cacheType;

	}

	/**
	 * Appends one map per result row: data holds the dict columns read as strings in dict order,
	 * and key the integer key column. The query must select every dict column and key. A null dict
	 * throws as soon as a row is read, and callers catch it.
	 */
	private void fillListFromQuery(String sql, String cacheType, String plugin,
			List<Map<String, Object>> list) throws JSONException {
		JSONArray dict = getDictArray(cacheType, plugin);

		List<Object> data = new ArrayList<Object>();

		Cursor cursor = getDatabase().rawQuery(sql, null);

		if (cursor != null) {
			if (cursor.moveToFirst()) {

				do {
					List<Object> value = new ArrayList<Object>();

					for (int i = 0; i < dict.length(); i++) {
						value.add(cursor.getString(cursor.getColumnIndex(dict
								.getJSONArray(i).get(0).toString())));

					}

					int key = cursor.getInt(cursor.getColumnIndex("key"));

					Map<String, Object> map = new HashMap<String, Object>();
					map.put("data", value);
					map.put("key", key);
					list.add(map);
				} while (cursor.moveToNext());
			}

			cursor.close();
		}
	}

	/**
	 * Returns the per-type table name when a schema exists, creating the table first if absent, or
	 * null with no schema. The table has fixed entityId, key, memberId, last_update and tick
	 * columns plus one per dict entry, typed int when element 2 is int in any case and vachar
	 * otherwise. Its primary key (entityId,key) lets saveCacheTable replace rows by key.
	 */
	private String ensureTable(String cacheType, String plugin) {
		String tableName = getTableName(cacheType, plugin);
		JSONArray dict = getDictArray(cacheType, plugin);
		if (dict == null) {
			return null;
		}
		if (!DatabaseHelper.hasTable(getDatabase(), tableName)) {
			StringBuffer create_table = new StringBuffer();

			// note: table don't have uniqueRequest field
			create_table
					.append(String
							.format("create table %1$s (entityId int not null default 0,key int not null default 0,memberId vachar default null,last_update timestamp not null default (datetime('now', 'localtime')),tick int not null default 0,",
									tableName));
			String fieldName = "";
			String defaultvalue = "";
			for (int i = 0; i < dict.length(); i++) {
				JSONArray tableColumn = null;
				try {
					tableColumn = dict.getJSONArray(i);
					fieldName = tableColumn.get(0).toString();
					defaultvalue = tableColumn.get(2).toString();
				} catch (JSONException e) {
					e.printStackTrace();
				}

				//数值型
				if ("int".equalsIgnoreCase(defaultvalue)) {
					defaultvalue = "int";
				}else {
					defaultvalue = "vachar";
				}
				create_table.append(String.format(" %1$s %2$s default null, ",
						fieldName,defaultvalue));
			}

			create_table.append(" primary key(entityId,key))");

			Logger.debug(getClass(), create_table.toString());

			getDatabase().execSQL(create_table.toString());
		}
		return tableName;
	}
}
