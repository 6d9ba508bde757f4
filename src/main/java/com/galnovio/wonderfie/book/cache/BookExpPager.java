/*
 * Pages through the albums of one exploration entry, chosen by the ExpNbr request parameter, with
 * a CacheLoader that is built on the first load and kept for later pages. Each row becomes a Book
 * with an owner and a counter. Counters come from fresh BookCounterCache rows, fetched in one
 * batch query per page; if there is none, the row's own counts are used and then saved to that
 * cache. syncLock guards the paging state in refresh, loadNextPage and reset, while
 * loadCachedBooks reads page 0 from the stored cache without a network load.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookExpPager {

	private CacheLoader cache;
	private int position = -1;
	private int pageSize = 24;
	private boolean morePages = true;
	private Object syncLock = new Object();
	private int expNbr;
	
	public BookExpPager(int expNbr){
		this.expNbr = expNbr;
	}
	
	static String albumExpKey = "albumExpByNbr";
	static String memberGroup = "wfmember";
	
	/**
	 * The owner starts as a User holding only UserNbr and UserTick, and is replaced by the locally
	 * cached user with that number when UserCache has one.
	 */
	private static Book parseBook(Map<String, Object> data, Map<String, BookCounter> dataCnt){
		if (data != null) {
			Book book = new Book();
			book.setAlbumNbr(AppUtils.getString(data, "AlbumNbr", ""));
			book.setShareImageUrl(AppUtils.getString(data, "ShareImageUrl", ""));
			// user info
			User user = new User();
			user.setProvider(AppUtils.getString(data, "UserNbr", ""));
			user.setUserTick(AppUtils.getLong(data, "UserTick", 0));
			UserCache userCache = new UserCache();
			User owner = userCache.getUser(user.getProvider());
			if (owner != null) {
				user = owner;
			}
			book.setOwner(user);

			// "added" is multiplied by 1000 before it is stored, so a value of 1000 becomes
			// 1000000.
			book.setUpdatedAt(AppUtils.getLong(data, "added", 0) * 1000);
			book.setAlbumTick(AppUtils.getLong(data, "AlbumTick", 0));

			BookCounter counter = null;
			// A fresh cached counter takes priority over the counts in the row. Otherwise the
			// row's counts are used and saved, which also restarts that album's ten-minute window.
			if (dataCnt != null && dataCnt.containsKey(book.getAlbumNbr())) {
				counter = dataCnt.get(book.getAlbumNbr());
			} else {
				counter = new BookCounter();
				counter.setCommentCnt(AppUtils.getInt(data, "CommentCnt",
						0));
				counter.setLikeCnt(AppUtils.getInt(data, "LikeCnt", 0));
				BookCounterCache cache = new BookCounterCache();
				cache.saveCounter(book.getAlbumNbr(), counter.getLikeCnt(),
						counter.getCommentCnt());
			}

			book.setCounter(counter);

			return book;
		}
		return null;
	}
	
	/**
	 * All rows are collected first so that every album number can be looked up in one getCounters
	 * call before any book is built. Null rows are skipped.
	 */
	private static List<Book> parseBooks(CacheResult result){
		List<Book> ret = new ArrayList<Book>();
		if (result != null) {
			List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
			List<String> nbrs = new ArrayList<String>();
			Map<String, Object> data = null;
			while (result.moveNext()) {
 				data = result.toMap();
				if (data != null) {
					nbrs.add(AppUtils.getString(data, "AlbumNbr", ""));
					datas.add(data);
				}
			}
			
			Map<String, BookCounter> dataCnt = null;
			if (nbrs.size() > 0) {
				BookCounterCache cache = new BookCounterCache();
				dataCnt = cache.getCounters(nbrs, true);
			}
			
			Book book = null;
			for (Map<String, Object> record : datas) {
				book = parseBook(record, dataCnt);
				if (book != null) {
					ret.add(book);
				}
			}
		}
		return ret;
	}
	
	/**
	 * Holds syncLock across both the rewind and the load. loadNextPage takes the same monitor
	 * again, which Java allows on the same thread. morePages is not reset here.
	 */
	public List<Book> refresh(BaseActivity activity) {
		synchronized (syncLock) {
			position = -1;
			return loadNextPage(activity);
		}
	}

	public boolean hasMore() {
		return morePages;
	}

	public List<Book> loadNextPage(BaseActivity activity) {
		synchronized (syncLock) {
			try { 
				if (cache == null) {
					HttpRequest request = PluginLoader.buildPluginRequest(
							albumExpKey, memberGroup, true);
					request.addParam("ExpNbr", String.valueOf(expNbr));
					if (activity != null) {
						activity.addReleasable(request);
					}
					
					cache = CacheLoader.forList(request, memberGroup, albumExpKey);
					cache.setPageSize(pageSize);
				}
				// The position moves forward before the load and back again on failure, so a
				// failed page is retried by the next call.
				position++;
				cache.setPage(position);
				CacheResult result = cache.load(null);
				if (result == null || !result.isSuccess()) {
					position--;
					return null;
				}
				List<Book> ret = parseBooks(result);
				// Fewer than 24 rows marks this page as the last one.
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
	
	public void reset() {
		synchronized (syncLock) {
			for (int i = 0, n = position + 1; i < n; i++) {
				cache.setPage(i);
				cache.invalidate();
			}
			position = -1;
			morePages = true;
		}
	}

	/**
	 * Builds a separate CacheLoader for page 0 with the same key and parameters and only reads
	 * what is already stored, leaving the pager's own position and cache untouched. Returns null
	 * if the request cannot be built.
	 */
	public List<Book> loadCachedBooks(){
		try {
		HttpRequest request = PluginLoader.buildPluginRequest(
				albumExpKey, memberGroup, true);
		request.addParam("ExpNbr", String.valueOf(expNbr));
		CacheLoader cache = CacheLoader.forList(request, memberGroup, albumExpKey);
		cache.setPageSize(24);
		cache.setPage(0);
		CacheResult result = cache.readCache();
		return parseBooks(result);
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;
	}
}
