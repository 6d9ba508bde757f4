/*
 * Mirrors the member's liked albums from the gateway into the local like store. sync() pages
 * through myLikeList from page 0, passing the tick saved after the last complete run, and applies
 * each page's deletions and inserts. When the server reports the last page, its tick is saved.
 * Once a whole run succeeds, a per-user finished flag is set, and later sync() calls return at
 * once until clearSyncFinished resets it. Preference keys carry the user number, so each member
 * keeps separate state.
 */
package com.galnovio.wonderfie.book.upload;

import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookLikeDb;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class LikeSyncManager {
	private static LikeSyncManager instance;
	/**
	 * Serializes sync() so two runs never page through the list at the same time.
	 */
	private Object lock = new Object();

	private LikeSyncManager() {
	}

	public static LikeSyncManager getInstance() {
		if (instance == null) {
			instance = new LikeSyncManager();
		}
		return instance;
	}

	private static String albumModule = "album";

	private void saveTick(String tick) {
		SharedPreferences pref = WFApp.getInstance().getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putString(tickKey(), tick);
		editor.commit();
	}

	/**
	 * Follows fetchPage's result codes: 0 stops with failure, 1 recurses to the next page, and 2
	 * ends with success. For example, a list of three pages yields 1, 1, 2 and returns true.
	 */
	private boolean syncPage(int page) {
		int res = fetchPage(page);
	    if (res == 0) {
	    	return false;
		} else if (res == 1) {
			return syncPage(page + 1);
		}

		return true;
	}

	/**
	 * 同步一页数据 0 有错误 1 还有下一页数据 2 没有数据可供同步
	 */
	private int fetchPage(int page) {
		try {
			JSONObject jObject = null;
			GatewayUrl gup;
			gup = new GatewayUrl(albumModule, "myLikeList");
			gup.addParam("_page", String.valueOf(page));
			// The tick is empty until a run has reached the last page.
			gup.addParam("_lastTick", getTick());
			LoadResult loadResult = ResponseParser.fromResult(gup);
			if (loadResult.isFailed()) {
				return 0;
			} else {
				jObject = (JSONObject) loadResult.getPayload();
			}
			BookLikeDb bookLikeDb = new BookLikeDb();

			// Deletions are applied before the empty-data check, so a page that has only deletions
			// still takes effect; such a page returns 2 without storing a new tick.
			JSONArray jDelete = jObject.getJSONArray("Deleted");
			int deleteCount = jDelete.length();
			for (int i = 0; i < deleteCount; i++) {
				String AlbumNbr = jDelete.getString(i);
				bookLikeDb.deleteLike(AlbumNbr);
			}

			JSONArray jData = jObject.getJSONArray("Data");
			int dataCount = jData.length();
			if (dataCount == 0) {
				return 2;
			}
			for (int i = 0; i < dataCount; i++) {
				// A malformed entry is skipped, and the rest of the page is still inserted.
				try {
					JSONObject jLike = jData.getJSONObject(i);
					int LikeSeq = AppUtils.getInt(jLike, "LikeSeq", 0);
					String AlbumNbr = AppUtils.getString(jLike, "AlbumNbr",
							"");
					String ShareImageUrl = AppUtils.getString(jLike,
							"ShareImageUrl", "");
					long AlbumTick = AppUtils.getLong(jLike, "AlbumTick", 0);
					long AlbumDate = AppUtils.getLong(jLike, "added", 0);
					// "added" arrives in seconds and is stored in milliseconds.
					AlbumDate *= 1000;
					String UserNbr = AppUtils.getString(jLike, "UserNbr", "");
					long UserTick = AppUtils.getLong(jLike, "UserTick", 0);
					bookLikeDb.insertLike(LikeSeq, AlbumNbr, ShareImageUrl,
							AlbumTick, AlbumDate, UserNbr, UserTick);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			// IsFinish defaults to 1, so a response without it counts as the last page.
			boolean isFinish = (0 == AppUtils.getInt(jObject, "IsFinish", 1)) ? false
					: true;
			if (!isFinish) {
				return 1;
			}

			// The tick is stored only after the last page, so an interrupted run starts again with
			// the previous tick.
			saveTick(AppUtils.getString(jObject, "Tick", ""));
			return 2;
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	public static void clearSyncFinished() {
		// Writing 0 makes the next sync() run page by page again.
		SharedPreferences pref = WFApp.getInstance().getPreferences();
		SharedPreferences.Editor editor = pref.edit();
		editor.putInt(syncFinishedKey(), 0);
		editor.commit();
	}

	public static boolean isSyncFinished() {
		SharedPreferences pref = WFApp.getInstance().getPreferences();
		return 1 == pref.getInt(syncFinishedKey(), 0);
	}

	private static String syncFinishedKey() {
		return "booklike_syncFinished_"
				+ MemberManager.getInstance().getUserNumber();
	}

	private String tickKey() {
		return "booklike_sync_list_tick"
				+ MemberManager.getInstance().getUserNumber();
	}

	private String getTick() {
		SharedPreferences pref = WFApp.getInstance().getPreferences();
		return pref.getString(tickKey(), "");
	}

	/**
	 * 同步喜欢的相簿，同步完成后，就不再进行
	 * 
	 * @return 是否同步成功
	 */
	public boolean sync() {
		// Once the finished flag is 1 for this user, no request is made.
		synchronized (lock) {
			if (isSyncFinished()) {
				return true;
			}

			boolean success = syncPage(0);
			if (success) {
				SharedPreferences pref = WFApp.getInstance()
						.getPreferences();
				SharedPreferences.Editor editor = pref
						.edit();
				editor.putInt(syncFinishedKey(), 1);
				editor.commit();
			}
			return success;
		}
	}
}
