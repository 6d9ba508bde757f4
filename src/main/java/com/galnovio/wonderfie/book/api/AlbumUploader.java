/*
 * Wraps the album gateway calls: uploading page, cover and attachment files, adding and updating
 * an album, changing its public flag and fetching its statistics. The URL-based calls keep their
 * request in the request field while they run so cancel() can abort it, and each clears the field
 * in finally. File uploads go through one helper that uses a separate selector object, which
 * cancel() cannot reach. After a successful upload, handleUploadResult writes the server's sync
 * data into the local book store and broadcasts it. uploadCoverInBackground retries the cover
 * upload on its own thread before marking the cover synced.
 */
package com.galnovio.wonderfie.book.api;

import android.os.Bundle;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.GatewaySelector;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.MemberCountCache;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class AlbumUploader {
	/**
	 * Holds the GatewayUrl call now in flight so cancel() can abort it; it is null between those
	 * calls.
	 */
	private GatewayUrl request;
	public LoadResult upload(String filePath, String bookNo){
		return uploadWith(filePath, bookNo, "upload");
	}

	/**
	 * The method name picks the gateway action ("upload", "uploadCover" or "uploadAttach"), and
	 * the file always goes under the field name "Upload". Any exception yields null, so callers
	 * must check for null as well as isFailed().
	 */
	private LoadResult uploadWith(String filePath, String bookNo, String method) {
		try {
				GatewaySelector uploadRequest = new GatewaySelector("album", method);
				uploadRequest.addParam("nbr", bookNo);
				uploadRequest.addFile(filePath, "Upload");
				return uploadRequest.sendRequest();
		} catch (Exception e) {
			e.printStackTrace();
            return null;
		} finally {
			this.request = null;
		}
	}


	public LoadResult updateAlbum(String name, String bookType,
			String config, String layer, JSONArray jsonArray,
			JSONArray jsonArrayAttachment, String bookNo, boolean isPublic) {
		try {
			request = new GatewayUrl("album", "update");
			request.addParam("name", name);
			request.addParam("tag", bookType);
			request.addParam("config", "");
			request.addParam("layers", layer);
			request.addParam("img_req", jsonArray.toString());
			request.addParam("attach_req", jsonArrayAttachment.toString());
			request.addParam("nbr", bookNo);
			// The public flag is sent as the text "1" or "0".
			request.addParam("public_yn", String.valueOf(isPublic ? 1 : 0));
			return ResponseParser.fromResult(request);
		} catch (Exception e) {
			e.printStackTrace();
            return null;
		} finally {
			request = null;
		}
	}

	public LoadResult addAlbum(String name, String bookType,
			String magTemplate, String layer,
			boolean isPublic, JSONArray jsonArray, JSONArray jsonArrayAttachment) {
		try {
			request = new GatewayUrl("album", "add");
			request.addParam("name", name);
			request.addParam("tag", bookType);
			request.addParam("config", "");
			request.addParam("img_req", jsonArray.toString());
			request.addParam("public_yn", String.valueOf(isPublic ? 1 : 0));
			// magTemplate must be JSON text, and only its magTempSeq value is sent as tpl_seq, or
			// an empty string if it is absent. A parse failure lands in the catch, and the method
			// returns null.
			JSONObject tmpObj = new JSONObject(magTemplate);
			request.addParam("tpl_seq",
					AppUtils.getString(tmpObj, "magTempSeq", ""));
			request.addParam("layers", layer);
			request.addParam("attach_req", jsonArrayAttachment.toString());

			return ResponseParser.fromResult(request);
		} catch (Exception e) {
			e.printStackTrace();
            return null;
		} finally {
			request = null;
		}
	}

	/**
	 * Uses the same "update" action as updateAlbum but sends only the name, album number and
	 * public flag.
	 */
	public LoadResult updateAlbumStatus(String bookTitle, String bookNo,
			boolean isPublic) {
		try {
			request = new GatewayUrl("album", "update");
			request.addParam("name", bookTitle);
			request.addParam("nbr", bookNo);
			request.addParam("public_yn", String.valueOf(isPublic ? 1 : 0));

			return ResponseParser.fromResult(request);
		} catch (Exception e) {
			e.printStackTrace();
            return null;
		} finally {
			request = null;
		}
	}

	public String fetchStat(String bookNo) {
		try {
			request = new GatewayUrl("album", "stat");
			request.addParam("nbr", bookNo);
			request.post();
			// An empty string stands for both a gateway error and an exception, so callers cannot
			// tell "no statistics" from a failure.
			if (request.getError()) {
				return "";
			} else {
				return request.getResponseText();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		} finally {
			request = null;
		}
	}
	
	/**
	 * Only a GatewayUrl call that is in flight can be aborted; between calls this does nothing.
	 */
	public void cancel(){
		if( null != request ){
			request.abort();
		}
	}
	
	/**
	 * Does nothing for a null or front-synced book. Runs on its own thread, and the loop leaves after
	 * three passes without marking the front synced.
	 */
	public void uploadCoverInBackground(final MyBook book) {
		if (book == null) {
			return;
		}
		if (book.isFrontSynced()) {
			return;
		}

		new Thread(new Runnable() {
			@Override
			public void run() {
				String coverPath = book.getFrontPic();
				String bookNo = book.getAlbumNbr();

				// Trace: if tries one, two and three all fail, iCount reaches 3 and the thread
				// returns, so at most three uploads are attempted.
				int iCount = 0;
				LoadResult coverResult;
				// A null result (request not sent) counts as a failed try.
				while ((coverResult = uploadCover(coverPath, bookNo)) == null || coverResult.isFailed()) {
					iCount++;
					if (iCount == 3)
						return;
				}

				// upload success
				Logger.debug(getClass(), "uploadCover success");
				BookRepository bookDb = new BookRepository();
				// The front is marked synced only after a success, so a later call after three
				// failures tries again.
				bookDb.markFrontSynced(book.getSeq());
			}
		}).start();
	}
	
	public boolean handleUploadResult(MyBook book, JSONObject json){
		// Returns false unless the response's stat is 1, and then nothing local is changed.
		int stat = AppUtils.getInt(json, "stat", 0);
		if( stat != 1 )
			return false;

		Logger.debug(getClass(), "json:" + json);
		String bookNo = AppUtils.getString(json, "nbr", "");
		String bookTitle = AppUtils.getString(json, "name", "");
		String bookType = AppUtils.getString(json, "tag", "");
		String webUrl = AppUtils.getString(json, "ShareLink", "");
		String coverUrl = AppUtils.getString(json, "ShareImageUrl", "");
		String tick = AppUtils.getString(json, "tick", "");

		// addedTime arrives in seconds and becomes milliseconds; for example, 1500 becomes
		// 1500000. Only when it is missing or zero is the "added" date text parsed instead, and
		// the value stays 0 if that text is empty.
		long added = AppUtils.getLong(json, "addedTime", 0);
		added *= 1000;
		if (added == 0) {
			String addTime = AppUtils.getString(json, "added", "");
			if (!TextUtils.isEmpty(addTime)) {
				added = DeviceUtils.parseDateTime(addTime);
			}
		}

		BookRepository bookDb = new BookRepository();
		// Stores the server's album number, share link, cover URL, tick, title and tag on the
		// local book record.
		bookDb.updateBookSyncInfo(book, bookNo, webUrl, coverUrl, tick, bookTitle, bookType, added, true, book.isPublicAllowed(), null);

		// Checked before setSynced below, so the member's album count grows once, on the first
		// sync of a public-allowed book.
		if (book.isPublicAllowed() && !book.isSynced()) {
			MemberCountCache memberCache = new MemberCountCache();
			memberCache.addAlbumCount(MemberManager.getInstance()
					.getUserNumber(), 1);
		}
		book.setSynced(true);
		// Listeners keyed by seq are told first; then an app-wide action carries the updated book
		// in a Bundle under "book".
		BookRepository.notifyBookUpdatedBySeq(book.getSeq());

		Bundle bundle = new Bundle();
		bundle.putParcelable("book", book);
		WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.upload.done", bundle);
		return true;
	}
	
	public LoadResult uploadCover(String coverPath, String bookNo){
		return uploadWith(coverPath, bookNo, "uploadCover");
	}

	public LoadResult uploadAttach(String filePath, String bookNo) {
		Logger.info(getClass(), "file:" + filePath);
		return uploadWith(filePath, bookNo, "uploadAttach");
	}
}
