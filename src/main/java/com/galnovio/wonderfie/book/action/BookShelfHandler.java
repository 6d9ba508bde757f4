/*
 * Runs book shelf jobs in the background, chosen by task id: loading one book's counters, posting
 * a comment, and toggling the current user's like on a book. After a successful comment or like
 * change, it calls BookCounterLoader.initCache before building the answer payload.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.os.Bundle;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookCommentStore;
import com.galnovio.wonderfie.book.cache.BookCounterLoader;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiebook.R;

public class BookShelfHandler extends AsyncLoader {

	public BookShelfHandler(Activity aActivity) {
		super(aActivity);
	}

	@Override
	public LoadResult loadInBackground(int taskId, LoadRequest aRequest) {
		// Unknown task ids return null instead of a LoadResult.
		LoadResult result = null;
		switch (taskId) {
		case 2015092801:
			result = queryBookStatus(aRequest);
			break;
		case 2015092802:
			result = submitComment(aRequest);
			break;
		case 2015092803:
			result = downloadBook(aRequest);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * The payload is the album number string. Whatever the counter loader returns becomes the
	 * payload as is, and this job never sets failed itself.
	 */
	private LoadResult queryBookStatus(LoadRequest aRequest) {
		LoadResult result = new LoadResult();
		String bookNbr = (String) aRequest.getPayload();
		result.setPayload(BookCounterLoader.loadCounter((BaseActivity) getActivity(), bookNbr));
		return result;
	}

	private LoadResult submitComment(LoadRequest aRequest) {
		Bundle bundle = (Bundle) aRequest.getPayload();
		final String newComment = bundle.getString("comment");
		final String bookNbr = bundle.getString("albumNbr");

		final BookCommentStore commentStore = new BookCommentStore();
		final LoadResult result = commentStore.addComment(bookNbr, newComment);
		// Only when addComment leaves failed unset is the counter cache cleared and the comment
		// list reloaded as the payload.
		if (!result.isFailed()) {
			BookCounterLoader.initCache();
			result.setPayload(commentStore.resetAndLoadComments(bookNbr));
		}

		return result;
	}

	/**
	 * Toggles the like state: an album that is already liked is unliked by its number, otherwise
	 * the whole Book is passed in to be liked. On success the payload is the like state read back
	 * from the db, e.g. true right after liking; on failure a network error message is set
	 * instead.
	 */
	private LoadResult downloadBook(LoadRequest aRequest) {
		LoadResult result = new LoadResult();
		Book book = (Book) aRequest.getPayload();
		final String albumNbr = book.getAlbumNbr();
		boolean done;
		final BookLikeDb dao = new BookLikeDb();
		if (dao.isLiked(albumNbr)) {
			done = dao.unlike((BaseActivity) getActivity(), albumNbr);
		} else {
			done = dao.like((BaseActivity) getActivity(), book);
		}
		if (!done) {
			result.setFailed(true);
			result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
		} else {
			BookCounterLoader.initCache();
			result.setPayload(dao.isLiked(albumNbr));
		}
		return result;
	}

}
