/*
 * Runs two background requests for a tag screen, picked by request code in loadInBackground:
 * building the tag list, headed by an all-books entry, and deleting a tag with or without its
 * books. Each request builds its own BookRepository, TagCache and PresetBookStore instances, so
 * nothing is kept between calls. An unknown code returns null. While the list is read from the
 * local cache, a logged-in member also gets a BookTagSyncer.trySyncAlbumConfig call on a separate
 * thread.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;

import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.BookSummary;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookListSyncer;
import com.galnovio.wonderfie.book.upload.BookTagSyncer;
import com.galnovio.wonderfie.member.MemberManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookTagHandler extends AsyncLoader {
	/**
	 * Both codes are matched in loadInBackground, and callers must send these same values.
	 */
	static final int LOAD_TAG_LIST = 2014101301;
	static final int DELETE_TAG_AND_BOOKS = 2014101302;

	public BookTagHandler(Activity activity) {
		super(activity);
	}

	@Override
	public LoadResult loadInBackground(int requestCode, LoadRequest request) {
		LoadResult result = null;
		switch (requestCode) {
		case LOAD_TAG_LIST:
			result = loadTagList(request);
			break;
		case DELETE_TAG_AND_BOOKS:
			result = deleteTagAndBooks(request);
			break;
		default:
			break;
		}
		
		return result;
	}
	
	private LoadResult deleteTagAndBooks(LoadRequest request) {
		LoadResult result = new LoadResult();
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) request.getPayload();
		// The tag seq comes from the BookSummary id. A missing "tag" or "deleteBooks" entry throws
		// a NullPointerException on the call or the unboxing.
		int tagSeq  = ((BookSummary) data.get("tag")).getId();
		boolean deleteBooks = (Boolean) data.get("deleteBooks");
		TagCache cache = null;
		// With deleteBooks, the tag is removed only when isFailed() is false after deleting its
		// books. Without it, the tag is removed and its books are kept.
		if (deleteBooks) {
			// The tag's books are fetched and deleted through the list syncer before the tag row
			// itself is touched.
			List<MyBook> list = new BookRepository().listAllBooksByTag(tagSeq);
			result = BookListSyncer.getInstance().deleteBooks(list);
			if (!result.isFailed()) {
				cache = new TagCache();
				cache.deleteTag(tagSeq);
			}
		} else {
			cache = new TagCache();
			cache.deleteTag(tagSeq);
		}
		
		return result;
	}

	private LoadResult loadTagList(LoadRequest request) {
		BookRepository rep = new BookRepository();
		
		TagCache cache = new TagCache();
		List<BookSummary> remoteTags = null;
		List<BookSummary> tags = new ArrayList<BookSummary>();
		
		// The first entry is the all-books tag with id -1. Its count is the stored books plus the
		// visible preset books, so 10 stored and 3 preset give 13.
		BookSummary summary = new BookSummary();
		summary.setId(-1);
		summary.setTitle(cache.getTagName(-1));
		int count = rep.countBooks();
		List<MyBook> list = new PresetBookStore().getVisibleLocalBooks();
		if (list != null){
			count += list.size();
		}
		summary.setBookCount(count);
		tags.add(summary);

		LoadResult result = new LoadResult();

		if (MemberManager.getInstance().isLoggedIn()) {
			// Nothing waits for this thread, so the tags read below are whatever the cache holds
			// at that moment.
			new Thread(new Runnable() {
				@Override
				public void run() {
					BookTagSyncer.getInstance().trySyncAlbumConfig();
				}
			}).start();
		}
		
		remoteTags = new TagCache().getTags();
		if (remoteTags != null) {
			tags.addAll(remoteTags);
		}

		// The payload is the seq of the tag to preselect. With no match, index stays 0, the
		// all-books entry. For example, ids -1, 4, 9 with payload 9 give index 2.
		int tag = (Integer) request.getPayload();
		int index = 0;
		int tagCount = tags.size();

		for (int i = 0; i < tagCount; i++) {
			if (tags.get(i).getId() == tag) {
				index = i;
				break;
			}
		}

		Map<String, Object> map  = new HashMap<String, Object>();
		map.put("list", tags);
		map.put("index", index);

		result.setPayload(map);
		return result;
	}

}
