/*
 * Refreshes the user's liked books in one background job: it syncs likes, reads the liked books
 * from the local db, and then fetches their owners and counters. The local list is always the
 * payload. A failed step only adds a network error message without setting failed, so callers
 * still get the list.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.upload.LikeSyncManager;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.List;

public class BookSyncHandler extends AsyncLoader {

	public BookSyncHandler(Activity aActivity) {
		super(aActivity);
	}

	@Override
	public LoadResult loadInBackground(int taskId, LoadRequest aRequest) {
		LoadResult result = null;
		switch (taskId) {
		case 2015100901:
			result = syncBooks(aRequest);
			break;
		default:
			break;
		}
		return result;
	}

	private LoadResult syncBooks(LoadRequest aRequest) {
		// The sync outcome is kept for the final check, and the local read runs whatever it
		// returned.
		final boolean likeSync = LikeSyncManager.getInstance().sync();

		final BookLikeDb bookLikeDb = new BookLikeDb();
		List<Book> myLikes = bookLikeDb.getLikedBooks();

		LoadResult result = new LoadResult();
		result.setPayload(myLikes);

		boolean userOK = true;
		boolean counterOK = true;
		// With no liked books, the user and counter steps are skipped and both count as
		// successful.
		if (myLikes != null && myLikes.size() > 0) {
			int size = myLikes.size();
			final List<User> userList = new ArrayList<User>();
			for (int i = 0; i < size; i++) {
				// Owners are collected in list order, one per book, with duplicates included.
				userList.add(myLikes.get(i).getOwner());
			}
			final UserCache userCache = new UserCache();
			userOK = userCache.fetchUsers((BaseActivity) getActivity(), userList);

			// load counters
			counterOK = BookCounterLoader.loadCounters((BaseActivity) getActivity(), myLikes);
		}

		if (!likeSync || !userOK || !counterOK) {
			result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
		}

		return result;
	}

}
