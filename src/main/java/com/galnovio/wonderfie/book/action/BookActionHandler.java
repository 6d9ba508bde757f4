package com.galnovio.wonderfie.book.action;

import android.app.Activity;

import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.MyBookCache;
import com.galnovio.wonderfie.book.cache.PresetBookStore;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookListSyncer;
import com.galnovio.wonderfie.book.upload.BookPublisher;
import com.galnovio.wonderfie.member.MemberManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Runs book list and tag operations off the UI thread. Each private method casts the payload to
 * the shape its request code expects, so a wrong shape fails with a ClassCastException.
 */
public class BookActionHandler extends AsyncLoader {

	public BookActionHandler(Activity activity) {
		super(activity);
	}

	@Override
	public LoadResult loadInBackground(int requestCode, LoadRequest request) {
		LoadResult result = null;
		switch (requestCode) {
		case 2014101302:
			result = loadBookList(request);
			break;
		case 2014101301:
			result = saveTagBooks(request);
			break;
		case 2014101101:
			result = addBooksToTag(request);
			break;
		case 2014101102:
			result = removeInvalidBooks(request);
			break;
		case 2014111901:
			result = mergeBookData(request);
			break;
		case 2015040801:
			result = shareBooks(request);
			break;
		// Unknown request codes return null, not an empty LoadResult.
		default:
			break;
		}

		return result;
	}

	/**
	 * For each entry of "books", the first non-null entry of "list" with the same seq is passed
	 * with it to copyBookFields. A null book ends its inner loop. With 3 books and 4 list entries,
	 * at most 12 seq comparisons are made. The returned result has no payload.
	 */
	private LoadResult mergeBookData(LoadRequest request) {
		LoadResult result = new LoadResult();
		@SuppressWarnings("unchecked")
		Map<String, List<MyBook>> map  = (Map<String, List<MyBook>>) request.getPayload();
		List<MyBook> list = map.get("list");
		// This cast requires "books" to be an ArrayList, not just any List.
		ArrayList<MyBook> books = (ArrayList<MyBook>) map.get("books");
		int count = books.size();
		int mergeCount = list.size();
		MyBook book1 = null;
		MyBook book2 = null;
		BookRepository rep = new BookRepository();
		for (int i = 0; i < count; i++) {
			book1 = books.get(i);
			for (int j = 0; j < mergeCount; j++) {
				book2 = list.get(j);
				if (book2 == null) {
					continue;
				}
				if (book1 == null) {
					break;
				}
				if (book1.getSeq() == book2.getSeq()) {
					rep.copyBookFields(book1, book2);
					break;
				}
			}
		}
		return result;
	}

	private LoadResult shareBooks(LoadRequest request) {
		@SuppressWarnings("unchecked")
		Map<String, Object> data = (Map<String, Object>) request.getPayload();
		// Unboxing throws if "sharePublic" is missing.
		boolean bPublic = (Boolean) data.get("sharePublic");
		@SuppressWarnings("unchecked")
		List<MyBook> list = (List<MyBook>) data.get("books");
		return BookPublisher.setPublicStatus(list, bPublic);
	}

	private LoadResult removeInvalidBooks(LoadRequest request) {
		LoadResult result = new LoadResult();

		@SuppressWarnings("unchecked")
		List<MyBook> books = (List<MyBook>) request.getPayload();
		int bookSeq;
		List<MyBook> list = new ArrayList<MyBook>();
		PresetBookStore cache = null;
		// Negative seqs are marked in PresetBookStore, which is created only when the first such
		// book appears.
		for (MyBook book : books) {
			bookSeq = book.getSeq();
			if (bookSeq < 0) {
				if (cache == null) {
					cache = new PresetBookStore();
				}
				cache.markDeleted(bookSeq);
			} else {
				list.add(book);
			}
		}

		// With no stored (non-preset) book left, the sync call is skipped and a fresh LoadResult returned.
		if (list.size() > 0) {
			result = BookListSyncer.getInstance().deleteBooks(list);
		}

		return result;
	}

	private LoadResult addBooksToTag(LoadRequest request) {
		@SuppressWarnings("unchecked")
		Map<String, Object> action = (Map<String, Object>) request.getPayload();
		@SuppressWarnings("unchecked")
		List<MyBook> list = (List<MyBook>) action.get("list");
		int tagSeq = (Integer) action.get("tag_seq");

		TagCache cache = new TagCache();

		int count = list.size();
		MyBook book = null;
		// Books whose seq is already in the tag are skipped, so repeating the request adds
		// nothing twice.
		for (int i = 0; i < count; i++) {
			book = list.get(i);
			if (cache.hasTagBook(tagSeq, book.getSeq())) {
				continue;
			}
			cache.insertTagDetail(tagSeq, 0, book.getAlbumNbr(), book.getSeq());
		}

		return new LoadResult();
	}

	private LoadResult loadBookList(LoadRequest request) {
		LoadResult result = new LoadResult();
		// For a logged-in member, failed is true only while the list sync has not finished.
		// Otherwise it keeps LoadResult's default.
		if (MemberManager.getInstance().isLoggedIn()) {
			boolean isSyncFinished = BookListSyncer.getInstance().isSyncFinished();
			result.setFailed(!isSyncFinished);
		}
		// The payload must be a non-null Integer.
		int tagSeq = (Integer) request.getPayload();
		List<MyBook> list = null;

		BookRepository rep = new BookRepository();
		// -1 and -5 are handled specially. Any other value is read as a tag sequence.
		if (tagSeq == -1) {
			list = rep.listBooksOfCurrentMember();
		} else if (tagSeq == -5) {
			// The combined list is preset books first, then home books, then downloaded books.
			// Null results from the last two sources are skipped.
			PresetBookStore presetCache = new PresetBookStore();
			list = new ArrayList<MyBook>(presetCache.getAllBooks());
			
			MyBookCache cache = new MyBookCache();
			List<MyBook> listSnap = cache.getHomeBooks();
			if (listSnap != null) {
				list.addAll(listSnap);
			}
			
			List<MyBook> listDownloaded = rep.listDownloadedBooks();
			if (listDownloaded != null) {
				list.addAll(listDownloaded);
			}
		} else {
			list = rep.listAllBooksByTag(tagSeq);
		}
		result.setPayload(list);
		return result;
	}

	private LoadResult saveTagBooks(LoadRequest request) {
		@SuppressWarnings("unchecked")
		Map<String, Object> tagAndList = (Map<String, Object>) request.getPayload();
		int tagSeq = (Integer) tagAndList.get("tag_seq");
		@SuppressWarnings("unchecked")
		List<MyBook> list = (List<MyBook>) tagAndList.get("list");
		TagCache cache = new TagCache();
		cache.replaceTagBooks(tagSeq, list);
		return new LoadResult();
	}

}
