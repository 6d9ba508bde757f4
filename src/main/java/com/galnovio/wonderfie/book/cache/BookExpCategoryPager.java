/*
 * Pages through exploration categories from the albumExpCategory plugin request in the wfmember
 * group. A CacheLoader is created on the first page load and reused for later pages. Each
 * loadNextPage call advances a zero-based page position, loads that page through the cache and
 * turns its rows into BookExpCg objects. A page shorter than pageSize ends the paging, and reset
 * invalidates every page loaded so far before starting over.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookExpCategoryPager {

	private CacheLoader cache;
	private int position = -1;
	private int pageSize = 24;
	private boolean morePages = true;
	private Object syncLock = new Object();

	public static String albumExpCategoryKey = "albumExpCategory";
	public static String memberGroup = "wfmember";
	
	/**
	 * Each flag field counts as true only when it equals 1; any other value, or a missing field,
	 * gives false.
	 */
	private static BookExpCg parseCategory(Map<String, Object> data) {
		BookExpCg ret = null;
		if (data != null) {
			ret = new BookExpCg();
			ret.setExpValue(AppUtils.getInt(data, "ExpNbr", 0));
			ret.setExpTitle(AppUtils.getString(data, "ExpName", ""));
			ret.setCgLocked(AppUtils.getInt(data, "ListUserYn", 0) == 1);
			ret.setCgViewed(AppUtils.getInt(data, "ListLikeYn", 0) == 1);
			ret.setCgUnlocked(AppUtils.getInt(data, "ListCmmtYn", 0) == 1);
			ret.setCgFavorite(AppUtils.getInt(data, "MarkYn", 0) == 1);
		}
		return ret;
	}
	
	private static List<BookExpCg> parseCategories(CacheResult result) {
		List<BookExpCg> ret = new ArrayList<BookExpCg>();
		if (result != null) {
			List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
			Map<String, Object> data = null;
			while (result.moveNext()) {
				data = result.toMap();
				BookExpCg cg = parseCategory(data);
				if (cg != null) {
					ret.add(cg);
				}
			}
		}
		return ret;
	}
	
	public static void clearCache(){
		PluginLoader.trimPluginCache(memberGroup, albumExpCategoryKey, false);
	}
	
	/**
	 * Only rewinds the position. morePages keeps its value, so once the last page has been seen,
	 * hasMore reports false until reset is called.
	 */
	public List<BookExpCg> refresh(BaseActivity activity) {
		position = -1;
		return loadNextPage(activity);
	}

	public boolean hasMore() {
		return morePages;
	}

	public List<BookExpCg> loadNextPage(BaseActivity activity) {
		synchronized (syncLock) {
			try { 
				if (cache == null) {
					HttpRequest request = PluginLoader.buildPluginRequest(
							albumExpCategoryKey, memberGroup, true);
					if (activity != null) {
						activity.addReleasable(request);
					}

					cache = CacheLoader.forList(request, memberGroup, albumExpCategoryKey);
					cache.setPageSize(pageSize);
				}
				// The position moves forward before the load and back again if the load fails, so
				// the next call retries the same page. The failure itself returns null.
				position++;
				cache.setPage(position);
				CacheResult result = cache.load(null);
				if (result == null || !result.isSuccess()) {
					position--;
					return null;
				}
				List<BookExpCg> ret = parseCategories(result);
				// With pageSize 24, a page of 24 rows keeps morePages true and a page of 10 sets
				// it false. A full last page therefore needs one more load that returns fewer
				// rows.
				if (ret.size() < pageSize) {
					morePages = false;
				}
				return ret;
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return null;
		}
	}
	
	/**
	 * Invalidates pages 0 through position, which is every page loaded since the last rewind, then
	 * rewinds. When no page has been loaded, position is -1 and the loop does not run.
	 */
	public void reset() {
		for (int i = 0, n = position + 1; i < n; i++) {
			cache.setPage(i);
			cache.invalidate();
		}
		position = -1;
		morePages = true;
	}

}
