/*
 * Fetches like and comment counts for a batch of albums and publishes them. request(List) joins
 * the album numbers into one "nbrs" parameter. On success each entry of the response's "Rows"
 * array is written to a BookCounterCache keyed by album number. The numbers and counters are then
 * broadcast together under ACTION_ALBUM_GET_COUNTER_SUCCESS. An empty result or a failed call
 * returns false and sends no broadcast.
 */
package com.galnovio.wonderfie.api.album;

import android.content.Context;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api.BaseApiRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookCounterCache;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class getCounter extends BaseApiRequest{

	public getCounter(Context context) {
		super(context);
	}

	@Override
	protected String getFun() {
		return "album";
	}

	@Override
	protected String getOp() {
		return "getCounter";
	}

	@Override
	protected boolean onApiSuccess(Map<String, Object> resultMap,
			Map<String, Object> requestMap, String response) {
		
		try {
			JSONObject jsonObject = new JSONObject(response);
			JSONArray jsonArray = jsonObject.getJSONArray("Rows");
			if (jsonArray == null || jsonArray.length() == 0) {
				return false;
			} else {
				int length = jsonArray.length();
				
				BookCounterCache counterCache = new BookCounterCache();
				// Both lists are filled in the same loop step, so index i in "nbrs" and index i in
				// "list" always describe the same album.
				ArrayList<String> nbrs = new ArrayList<String>();
				ArrayList<BookCounter> counters = new ArrayList<BookCounter>();
				
				for (int i = 0; i < length; i++) {
					JSONObject json = jsonArray.getJSONObject(i);
					
					String nbr = json.getString("AlbumNbr");
					BookCounter bookCounter = new BookCounter();
					bookCounter.setLikeCnt(json.getInt("LikeCnt"));
					bookCounter.setCommentCnt(json.getInt("CommentCnt"));
					
					// Each row is cached before the broadcast, so listeners reading the cache
					// already see the new counts.
					counterCache.saveCounter(nbr, bookCounter.getLikeCnt(), bookCounter.getCommentCnt());
					
					nbrs.add(nbr);
					counters.add(bookCounter);
				}
				
				Bundle bundle = new Bundle();
				bundle.putStringArrayList("nbrs", nbrs);
				// putParcelableArrayList requires BookCounter to be Parcelable.
				bundle.putParcelableArrayList("list", counters);
				WFApp.getInstance().sendAction(ACTION_ALBUM_GET_COUNTER_SUCCESS, bundle);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
		// A JSONException partway through still returns true, but no broadcast is sent and rows
		// cached before the bad row stay cached.
		return true;
	}

	@Override
	protected boolean onApiFailure(Map<String, Object> resultMap,
			Map<String, Object> requestMap, String outResultContent,
			String message) {
		return false;
	}

	public LoadResult request(List<String> nbr) {
		Map<String, Object> params = new LinkedHashMap<String, Object>();
		// The list is comma-joined, so ["A1", "B2"] is sent as "A1,B2".
		params.put("nbrs", AppUtils.join(nbr, ","));
		return request(params);
	}
	
	/**
	 * Resolves to "com.galnovio.wonderfie.api.album.getCounter.SUCCESS".
	 */
	public static final String ACTION_ALBUM_GET_COUNTER_SUCCESS = getCounter.class.getName() + '.' + "SUCCESS";
	
}
