/*
 * Runs background jobs for exploring books, chosen by task id: reporting an album, paging the
 * shelf list, fetching one book's detail, listing all explore categories, and paging books within
 * one category. Two pager holders are created on first use and kept across calls: one
 * BookListLoader for the shelf and one BookExpPager per category number, so each keeps its own
 * state between requests on the same handler. Both paging jobs return a map with list and hasNext,
 * and they also fetch the owners of the loaded books into UserCache.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.os.Bundle;

import androidx.collection.SparseArrayCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookExpCategoryPager;
import com.galnovio.wonderfie.book.cache.BookExpPager;
import com.galnovio.wonderfie.book.cache.BookExploreStore;
import com.galnovio.wonderfie.book.cache.BookListLoader;
import com.galnovio.wonderfie.book.cache.MyBookCache;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookExpCg;
import com.galnovio.wonderfie.book.api.AlbumReport;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class ExploreHandler extends AsyncLoader {

	/**
	 * Created by the first loadBookList call and reused afterwards, so its paging state lasts as
	 * long as this handler.
	 */
	private BookListLoader shelfLoader;
	/**
	 * Pagers keyed by ExpNbr, each created on the first request for that number.
	 */
	private SparseArrayCompat<BookExpPager> expLoaders;

	public ExploreHandler(Activity aActivity) {
		super(aActivity);
	}

	@Override
	public LoadResult loadInBackground(int taskId, LoadRequest aRequest) {
		// Unknown task ids return null instead of a LoadResult.
		LoadResult result = null;
		switch (taskId) {
		case 2015021001:
			result = reportAlbum(aRequest);
			break;
		case 2014121703:
			result = loadBookList(aRequest);
			break;
		case 2015082101:
			result = fetchBookDetail(aRequest);
			break;
		case 2016022001:
			result = loadExpCgList(aRequest);
			break;
		case 2016022002:
			result = loadExpBooks(aRequest);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Resolves a book by album number, taken from a parceled Book under bookExplore or else from
	 * the magNbr string, and prefers the local explore store. On a server fetch, the first page
	 * file is downloaded into the explore directory and fromServer is set. The book is then saved
	 * to MyBookCache with actExpire, which is an empty string when absent.
	 */
	private LoadResult fetchBookDetail(LoadRequest aRequest) {
		LoadResult result = new LoadResult();
		Bundle aRequestBundle = (Bundle) aRequest.getPayload();

		final String actExpire = aRequestBundle.containsKey("actExpire") ? aRequestBundle.getString("actExpire") : "";
		String bookNbr;
		long bookCreatedAt = -1;
		if (aRequestBundle.containsKey("bookExplore")) {
			Book book = (Book) aRequestBundle.getParcelable("bookExplore");
			bookNbr = book.getAlbumNbr();
			bookCreatedAt = book.getAlbumTick();
		} else {
			bookNbr = aRequestBundle.getString("magNbr");
		}

		final Map<String, Object> resultMap = new HashMap<String, Object>();
		final BookExploreStore exploreStore = new BookExploreStore();
		Book book = exploreStore.queryBook(bookNbr);
		// The server copy is fetched when there is no local book or when the passed tick is newer.
		// For example, a passed tick of 200 against a stored tick of 150 forces a refetch, while
		// equal ticks keep the local copy. bookCreatedAt stays -1 for magNbr requests, so those
		// refetch only when nothing is stored.
		if (book == null || bookCreatedAt > book.getAlbumTick()) {
			Book serverBook = exploreStore.fetchBook((BaseActivity) getActivity(), bookNbr);
			if (serverBook == null) {
				result.setFailed(true);
				result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
			} else {
				// download file
				try {
					String url = serverBook.getPagesJson().getString(0);
					String destPath = FileStorage.getBookExploreDir() + AppUtils.md5(url.getBytes());
					File destFile = new File(destPath);
					// The file name is the md5 of the URL bytes, so a URL whose file already
					// exists there is not downloaded again.
					if (!destFile.exists()) {
						FileStorage.downloadFile(url, destPath);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}

				resultMap.put("fromServer", true);
				book = serverBook;
			}
		}

		// put to mybook
		final MyBookCache myBookCache = new MyBookCache();
		myBookCache.saveBook(book, actExpire);

		resultMap.put("explore", book);
		result.setPayload(resultMap);

		return result;
	}

	/**
	 * Passes AlbumNbr and Reason from the payload map to the report call and returns its result
	 * unchanged.
	 */
	@SuppressWarnings("unchecked")
	private LoadResult reportAlbum(LoadRequest aRequest) {
		Map<String, String> payload = (Map<String, String>) aRequest.getPayload();
		final String albumNbr = payload.get("AlbumNbr");
		final String reason = payload.get("Reason");
		return AlbumReport.reportAbuse(albumNbr, reason);
	}

	/**
	 * handRefresh rewinds the shared loader before loading, and reset then chooses reload over the
	 * next page. Both keys must be present Booleans, or unboxing throws. A null list means failure
	 * with the network error message. Otherwise the map holds list and hasNext, and the owners of
	 * every listed book are fetched into UserCache without affecting the result.
	 */
	@SuppressWarnings("unchecked")
	private LoadResult loadBookList(LoadRequest aRequest) {
		if (shelfLoader == null) {
			shelfLoader = new BookListLoader();
		}
		Map<String, Object> payload = (Map<String, Object>) aRequest.getPayload();
		boolean fromRefresh = (Boolean) payload.get("reset");
		final boolean handRefresh = (Boolean) payload.get("handRefresh");

		if (handRefresh) {
			shelfLoader.rewind();
		}

		LoadResult result = new LoadResult();

		final List<Book> bookList;
		if (fromRefresh) {
			bookList = shelfLoader.reload((BaseActivity) getActivity());
		} else {
			bookList = shelfLoader.loadNextPage((BaseActivity) getActivity());
		}

		if (bookList == null) {
			result.setFailed(true);
			result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
		} else {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("list", bookList);
			resultMap.put("hasNext", shelfLoader.isHasMore());
			result.setPayload(resultMap);

			final int bookSize = bookList.size();
			final List<User> userList = new ArrayList<User>();
			for (int i = 0; i < bookSize; i++) {
				userList.add(bookList.get(i).getOwner());
			}
			final UserCache userCache = new UserCache();
			userCache.fetchUsers((BaseActivity) getActivity(), userList);
		}

		return result;
	}

	private LoadResult loadExpCgList(LoadRequest aRequest) {
		// A fresh pager is built on every call, so the category list is always read from its first
		// page.
		final BookExpCategoryPager cgLoader = new BookExpCategoryPager();
		cgLoader.reset();
		final List<BookExpCg> macros = new ArrayList<BookExpCg>();

		LoadResult result = new LoadResult();
		// The first pass calls refresh, each later pass calls loadNextPage, and the loop continues
		// while hasMore is true. For example, three pages give refresh, loadNextPage,
		// loadNextPage. Any null page fails the whole job and drops the pages already gathered, so
		// callers get all categories or none.
		for (boolean hasNext = true, macro = true; hasNext; hasNext = cgLoader.hasMore()) {
			final List<BookExpCg> tmpCgList = (macro) ? cgLoader.refresh((BaseActivity) getActivity()) : cgLoader.loadNextPage((BaseActivity) getActivity());
			if (tmpCgList != null) {
				macros.addAll(tmpCgList);
				macro = false;
			} else {
				result.setFailed(true);
				result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
				return result;
			}
		}
		result.setPayload(macros);
		return result;
	}

	@SuppressWarnings("unchecked")
	private LoadResult loadExpBooks(LoadRequest aRequest) {
		if (expLoaders == null) {
			expLoaders = new SparseArrayCompat<BookExpPager>();
		}

		Map<String, Object> payload = (Map<String, Object>) aRequest.getPayload();
		// A missing ExpNbr maps to category 0, which then gets its own pager like any other
		// number.
		final int expNbr = AppUtils.getInt(payload, "ExpNbr", 0);
		BookExpPager expPager = expLoaders.get(expNbr);
		if (expPager == null) {
			expPager = new BookExpPager(expNbr);
			expLoaders.put(expNbr, expPager);
		}

		boolean fromRefresh = (Boolean) payload.get("reset");
		final boolean handRefresh = (Boolean) payload.get("handRefresh");

		// handRefresh resets only this category's pager; pagers for other categories keep their
		// state.
		if (handRefresh) {
			expPager.reset();
		}

		LoadResult result = new LoadResult();

		final List<Book> bookList;
		if (fromRefresh) {
			bookList = expPager.refresh((BaseActivity) getActivity());
		} else {
			bookList = expPager.loadNextPage((BaseActivity) getActivity());
		}

		if (bookList == null) {
			result.setFailed(true);
			result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
		} else {
			Map<String, Object> resultMap = new HashMap<String, Object>();
			resultMap.put("list", bookList);
			resultMap.put("hasNext", expPager.hasMore());
			result.setPayload(resultMap);

			final int bookSize = bookList.size();
			final List<User> userList = new ArrayList<User>();
			for (int i = 0; i < bookSize; i++) {
				userList.add(bookList.get(i).getOwner());
			}
			final UserCache userCache = new UserCache();
			userCache.fetchUsers((BaseActivity) getActivity(), userList);
		}

		return result;
	}
}
