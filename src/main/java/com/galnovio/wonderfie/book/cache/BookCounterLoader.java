/*
 * Supplies album like and comment counts, using fresh rows in BookCounterCache first and falling
 * back to the gateway's album/getCounter call, whose results are saved back into the cache.
 * loadCounter handles one album number and returns its counter. loadCounters fills the counters of
 * a list of books in place and reports whether it succeeded. When an activity is given, each
 * request is registered with it as releasable for the length of the post.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookCounterLoader {

	/**
	 * Reads the stored counter whatever its age, so it may return stale counts but makes no
	 * network call; returns null when nothing is stored.
	 */
	public static BookCounter getCachedCounter(String nbr){
		BookCounterCache cache = new BookCounterCache();
		return cache.getCounter(nbr, false);
	}
	
	/**
	 * Returns the cached counter if it is under ten minutes old; otherwise it posts the single
	 * number and uses the first row of "Rows". Any exception, including bad JSON or a missing
	 * field, is printed and leaves the result null.
	 */
	public static BookCounter loadCounter(BaseActivity activity, String nbr){
		BookCounterCache cache = new BookCounterCache();
		BookCounter v = cache.getCounter(nbr, true);
		if (v == null) {
			try {
				HttpRequest request = null;
				request = new GatewayUrl("album", "getCounter");
				if (activity != null) {
					activity.addReleasable(request);
				}
				request.addParam("nbrs", nbr);
				request.post();
				if (activity != null) {
					activity.removeReleasable(request);
				}
				if (!request.getError()) {
					JSONObject obj = new JSONObject(request.getResponseText());
					JSONArray jarr = obj.getJSONArray("Rows");
					if (jarr != null && jarr.length() > 0) {
						JSONObject jobj = jarr.getJSONObject(0);
						String key = jobj.getString("AlbumNbr");
						BookCounter val = new BookCounter();
						val.setLikeCnt(jobj.getInt("LikeCnt"));
						val.setCommentCnt(jobj.getInt("CommentCnt"));
						// The row is saved under the AlbumNbr the server returned, not under the
						// nbr that was passed in.
						cache.saveCounter(key, val.getLikeCnt(), val.getCommentCnt());
						v = val;
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return v;
	}
	
	static String albumCountKey = "albumCount";
	
	public static void initCache(){
		PluginLoader.removePlugin("wfmember", albumCountKey);
	}
	
	/**
	 * Returns false for a null or empty list or on any exception, and true when every book was
	 * served from the cache. Otherwise it returns whether the server answered with a non-empty
	 * "Rows" array. Books the server leaves out keep whatever counter they had.
	 */
	public static boolean loadCounters(BaseActivity activity, List<Book> books) {
		if (books == null || books.size() == 0) {
			return false;
		}

		try {

			Map<String, Book> data = new HashMap<String, Book>();
			final int size = books.size();
			Book book = null;
			List<String> nbrs = new ArrayList<String>();
			for (int i = 0; i < size; i++) {
				book = books.get(i);
				// The album number is the key; with duplicates, data keeps only the
				// last book while nbrs keeps every entry.
				String nbr = book.getAlbumNbr();
				data.put(nbr, book);
				nbrs.add(nbr);
			}

			BookCounterCache cache = new BookCounterCache();
			// Each book that has a fresh cached counter gets it and is removed from data, so data
			// ends up holding only the numbers that still need fetching.
			for (Map.Entry<String, BookCounter> cached : cache.getCounters(nbrs,
					true).entrySet()) {
				String key = cached.getKey();
				data.get(key).setCounter(cached.getValue());
				data.remove(key);
			}

			if (data.size() > 0) {
				// The remaining numbers go out comma-joined in one request; two cache misses A1
				// and B2 are sent as "A1,B2".
				String join = AppUtils.join(data.keySet().iterator(), ",");
				boolean isLoaded = false;
				HttpRequest request = null;

				request = new GatewayUrl("album", "getCounter");
				if (activity != null) {
					activity.addReleasable(request);
				}
				request.addParam("nbrs", join);
				request.post();
				Logger.debug(BookCounterLoader.class, join);
				if (activity != null) {
					activity.removeReleasable(request);
				}
				if (!request.getError()) {
					JSONObject obj = new JSONObject(request.getResponseText());
					JSONArray jarr = obj.getJSONArray("Rows");
					if (jarr != null && jarr.length() != 0) {
						int length = jarr.length();
						for (int i = 0; i < length; i++) {
							JSONObject jobj = jarr.getJSONObject(i);
							String key = jobj.getString("AlbumNbr");
							BookCounter val = new BookCounter();
							val.setLikeCnt(jobj.getInt("LikeCnt"));
							val.setCommentCnt(jobj.getInt("CommentCnt"));
							// Each response row is matched back to its book by AlbumNbr. The
							// counts are also saved, so a call within the next ten minutes can
							// skip the network.
							data.get(key).setCounter(val);
							cache.saveCounter(key, val.getLikeCnt(),
									val.getCommentCnt());
						}
						// isLoaded becomes true only after a non-empty "Rows" array was processed;
						// an empty array or a request error returns false.
						isLoaded = true;
					}
				}
				return isLoaded;
			}

			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}
}
