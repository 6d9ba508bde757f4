package com.galnovio.wonderfie.callback;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Map;

/**
 * Table store filled by TickSync.
 */
public interface SyncListener {

    /** The server has more pages than this one: the stored rows are dropped. */
    void onClear(Map<String, String> params);

    /** One reply's Rows to store. */
    void onRows(Map<String, String> params, JSONObject result);

    /** The keys the server reports as deleted. */
    void onDeleteRows(JSONArray keys);
}
