/*
 * Holds one cache lookup. It carries a status and message, plus either stored list rows walked
 * with a cursor or a single detail record. Either way the values line up with the column names in
 * the cache's dictionary. Factories load the column names first with loadColumns and then the rows
 * or raw record from CacheStore. Status-only results carry no data. Callers step through rows with
 * moveNext or moveTo, which load that row's values and key, and then read fields by column name
 * with getInt or toMap.
 */
package com.galnovio.wonderfie.cache;

import android.text.TextUtils;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class CacheResult {

    public enum ResultStatus {
        useCache,
        useCacheNeedRefresh,
        dictExpire,
        requestSuccess,
        requestFailed,
        needLogin,
        permissionDeny,
        connectFailed,
        kickOut,
        serverFailed,
        keepLocalCache,
        incrementNotFinish,
        incrementFinish
    }

    /**
     * Dictionary entries; each one is a JSON array whose first element is a column name.
     */
    JSONArray rawArray;
    // 临时变量
    List<Map<String, Object>> rows;
    /**
     * Column names in dictionary order, so index i names data.get(i).
     */
    List<Object> columns;

    /**
     * Detail payload as a JSON array string, as stored.
     */
    String rawRecord;
    // 游标
    int position;
    // 统计
    int count = 0;
    /**
     * Key of the detail record, or of the row the cursor is on.
     */
    int key;
    // 结果解析后的数据
    List<Object> data = new ArrayList<Object>();

    // 请求结果
    ResultStatus status;
    String message;
    CacheStore storage;

    private CacheResult(CacheStore store) {
        // A null store is resolved lazily by getStorage.
        this.storage = store;
    }

    /**
     * 返回请求结果
     */
    @SuppressWarnings("unused")
    public static CacheResult withStatus(ResultStatus status, String message) {
        // Status-only result with no columns, rows or data.
        CacheResult result = new CacheResult(null);
        result.status = status;
        result.message = message;
        return result;
    }

    @SuppressWarnings("unused")
    public static CacheResult forPage(String requestKey, String table, String plugin, int page, int pageSize, CacheStore store) {
        CacheResult result = new CacheResult(store);
        result.loadColumns(table, plugin);
        result.loadPage(requestKey, table, plugin, page, pageSize);
        return result;
    }

    public static CacheResult forRequest(String requestKey, String table, String plugin, CacheStore store) {
        return forPage(requestKey, table, plugin, 0, 0, store);
    }

    @SuppressWarnings("unused")
    public static CacheResult forList(String hashKey, String plugin, String table, boolean cacheSlowly,
                                      int sortType, int sortKey, CacheStore storage) {

        CacheResult result = new CacheResult(storage);
        result.loadColumns(plugin, table);
        result.loadList(hashKey, plugin, table, cacheSlowly, sortType, sortKey);
        return result;
    }

    public static CacheResult forDetail(String requestKey, String table, String plugin, CacheStore store) {
        CacheResult result = new CacheResult(store);
        result.loadColumns(table, plugin);
        result.loadRaw(requestKey);
        return result;
    }

    private void loadList(String requestKey, String plugin, String table, boolean cacheSlowly, int sortType,
                          int sortKey) {
        // The cursor starts before the first row, so the first moveNext lands on index 0.
        this.position = -1;
        this.rows = this.getStorage().getPagedList(requestKey, plugin, table, cacheSlowly, sortType, sortKey);

        this.count = this.rows.size();
    }

    public void loadPage(String requestKey, String plugin, String table, int page, int pageSize) {
        this.position = -1;
        this.rows = this.getStorage().getPagedListByRequest(requestKey, plugin, table, page, pageSize);
        this.count = this.rows.size();
    }

    @SuppressWarnings("unchecked")
    private void parseRaw() {
        // data is filled only when dictionary columns exist. An unparsable record leaves whatever
        // was added before the error.
        if (null == rawArray) {
            return;
        }

        data = new ArrayList<Object>();

        Logger.debug(getClass(), "m_rawRecord:" + rawRecord);
        if (TextUtils.isEmpty(rawRecord)) {
            return;
        }
        try {
            JSONArray records = new JSONArray(rawRecord);

            int size = records.length();
            for (int i = 0; i < size; i++) {
                data.add(records.get(i));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public CacheStore getStorage() {
        if (null == storage) {
            storage = CacheStore.getInstance();
        }
        return storage;
    }

    public void loadRaw(String requestKey) {
        this.rawRecord = this.getStorage().getDetailData(requestKey);
        if (!TextUtils.isEmpty(rawRecord)) {
            this.count = 1;
        } else {
            this.count = 0;
        }
        // The key column is read only when a record exists. A non-numeric key throws out of
        // loadRaw.
        if (this.count == 1) {
            this.key = Integer.valueOf(this.getStorage().getDetailColumn(CacheStore.keyColumn, requestKey));
        }

        this.parseRaw();
    }

    @SuppressWarnings("unchecked")
    public void loadColumns(String table, String plugin) {
        try {
            this.rawArray = this.getStorage().getDictArray(table, plugin);
            columns = new ArrayList<Object>();

            // columns is already an empty list here, so a cache with no dictionary gets no columns
            // instead of null.
            if (null == rawArray) {
                return;
            }
            int size = rawArray.length();
            for (int i = 0; i < size; i++) {
                JSONArray col = (JSONArray) rawArray.get(i);
                String column = col.getString(0);
                columns.add(column);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean moveTo(int index) {
        // An out-of-range index returns false and leaves position and data unchanged. Each row map
        // holds its values under "data" and its key under "key".
        if (index < 0 || index >= this.count) {
            return false;
        }
        this.position = index;
        Map<String, Object> rec = rows.get(index);
        this.data = (List<Object>) rec.get("data");
        this.key = AppUtils.getInt(rec, "key", 0);
        return true;
    }

    @SuppressWarnings("unused")
    public int getInt(String colname) {
        // Returns 0 when there is no dictionary, no data, an unknown column, or an index past the
        // end of the row. A non-integer value throws. For example, with columns [id, n] and data
        // [7, "3"], getInt("n") returns 3.
        if (this.rawArray == null) {
            return 0;
        }
        if (null == this.data) {
            return 0;
        }
        int index = this.columns.indexOf(colname);

        if (index == -1 || index >= this.data.size()) {
            return 0;
        }

        if (this.data.size() == 0) {
            return 0;
        }

        return Integer.valueOf(this.data.get(index).toString());
    }

    public boolean moveNext() {
        return this.moveTo(this.position + 1);
    }

    public int getKey() {
        return this.key;
    }

    @SuppressWarnings("unused")
    public boolean isSuccess() {
        // A stale cache hit still counts as success.
        return this.status == ResultStatus.requestSuccess || this.status == ResultStatus.useCache
                || this.status == ResultStatus.useCacheNeedRefresh;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("key", this.getKey());

        // Pairs each column name with the value at the same index, as a string. data must hold at
        // least as many entries as columns.
        if (null != this.columns && 0 != this.columns.size() && null != this.data && 0 != this.data.size()) {
            for (int i = 0; i < this.columns.size(); i++) {
                map.put(String.valueOf(this.columns.get(i)), this.data.get(i).toString());
            }
        }

        return map;
    }

    @SuppressWarnings("unused")
    public ResultStatus getStatus() {
        return status;
    }
}
