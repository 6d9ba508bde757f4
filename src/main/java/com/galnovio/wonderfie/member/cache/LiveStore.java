/*
 * Caches the logged-in member's uploaded live recordings in table mylive_mstr, keyed by the
 * server's liveId and scoped by user number. addLive and deleteLives run their requests on
 * AsyncTasks, each on a new cached thread pool, and report through callbacks. A successful add
 * triggers a full syncLives on the background thread, while a successful delete removes the local
 * rows itself and stamps the "mylive" local tick. syncLives is a paged, resumable pull like the
 * follow sync: it saves page, tick and finish flag per user, applies Deleted then Data, and tells
 * through its return value whether any row changed. listLives reads the cached rows back newest
 * first.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.live.LiveRecord;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveStore extends DbHelper {
	// 删除本地数据库的上传记录
	private void deleteLiveRow(int liveId) {
		// Matching on owner as well as id keeps other members' cached rows untouched.
		delete("mylive_mstr", "mylive_mem_seq=? and mylive_seq=?", new String[]{MemberManager.getInstance().getUserNumber(), String.valueOf(liveId)});
	}
	// 缓存记录到本地数据库
	private void insertLive(LiveRecord liveRecord){
		ContentValues values=new ContentValues();
		values.put("mylive_seq", liveRecord.getId());
		values.put("mylive_mem_seq", MemberManager.getInstance().getUserNumber());
		values.put("mylive_name", liveRecord.getTitle());
		values.put("mylive_image", liveRecord.getThumbnailUrl());
		values.put("mylive_duration", liveRecord.getDuration());
		values.put("mylive_live_url", liveRecord.getUrl());
		values.put("mylive_type", liveRecord.getSource());
		// mylive_added is a text column; it holds the "yyyy-MM-dd" string from AddLiveTask or
		// whatever string the server sends as "added".
		values.put("mylive_added", liveRecord.getDate());
		replace("mylive_mstr", values);
	}

	/**
	 * The callback runs in onPostExecute, which AsyncTask delivers on the main thread.
	 */
	public static void addLive(String title, int type, long duration, String videoUrl, String thumbUrl, final AddLiveCallback callback){
		(new AddLiveTask(title, type, duration, videoUrl, thumbUrl, callback)).executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * All ids go in one request; local rows are removed only when the server answers RetCode 1.
	 */
	public static void deleteLives(List<Integer> liveIds, final DeleteLiveCallback callback){
		(new DeleteLiveTask(liveIds, callback)).executeOnExecutor(Executors.newCachedThreadPool());
	}

	/**
	 * 获取我上传的记录
	 * @return 记录列表
	 */
	public ArrayList<LiveRecord> listLives(){
		ArrayList<LiveRecord> beans = new ArrayList<LiveRecord>();
		// With "yyyy-MM-dd" strings, text order equals date order; records on the same day fall
		// back to higher id first.
		Cursor cursor=queryOrdered("mylive_mstr", "*", "mylive_mem_seq=?", new String[]{MemberManager.getInstance().getUserNumber()}, "mylive_added desc,mylive_seq desc");
		if(cursor!=null){
			if(cursor.moveToFirst()){
				do{
					LiveRecord rec = new LiveRecord();
					rec.setId(cursor.getInt(cursor.getColumnIndex("mylive_seq")));
					rec.setTitle(cursor.getString(cursor.getColumnIndex("mylive_name")));
					rec.setThumbnailUrl(cursor.getString(cursor.getColumnIndex("mylive_image")));
					rec.setUrl(cursor.getString(cursor.getColumnIndex("mylive_live_url")));
					rec.setDate(cursor.getString(cursor.getColumnIndex("mylive_added")));
					// The duration column is declared int but is read as long into the record.
					rec.setDuration(cursor.getLong(cursor.getColumnIndex("mylive_duration")));
					rec.setSource(cursor.getInt(cursor.getColumnIndex("mylive_type")));
					beans.add(rec);
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return beans;
	}

	/**
	 * 保存本地存储的上传记录最后一次更新的时间（毫秒）
	 */
	private static void saveLocalTick(){
		WFApp appInstance=WFApp.getInstance();
		SharedPreferences preferences=appInstance.getSharedPreferences("mylive", Context.MODE_PRIVATE);
		// apply writes in the background, unlike the commit used by FollowStore; only
		// DeleteLiveTask calls this.
		preferences.edit().putLong("localTick", System.currentTimeMillis()).apply();
	}

	/**
	 * 同步上传的记录
	 * @return int 有记录变更时为1，同步完成且无变更时为0，否则为-1
	 */
	public int syncLives() {
		// Traced outcomes: reaching the last page with nothing deleted or inserted gives 0; any
		// applied deletion or insert gives 1, even if a later page then breaks the loop; breaking
		// before any change leaves -1.
		int lastRet = -1;
		WFApp appInstance = WFApp.getInstance();
		SharedPreferences preferences = appInstance.getPreferences();
		String pageKey = "mylive_page_" + MemberManager.getInstance().getUserNumber();
		String tickKey = "mylive_tick_" +MemberManager.getInstance().getUserNumber();
		String finKey = "mylive_finish_" + MemberManager.getInstance().getUserNumber();

		preferences.edit().putBoolean(finKey, false).apply();
		int page = preferences.getInt(pageKey, 0);
		int lastTick = preferences.getInt(tickKey, 0);
		boolean finish = false;
		do {
			try {
				GatewayUrl gatewayUrl = new GatewayUrl("live", "myLiveList", true);
				gatewayUrl.addParam("_page", String.valueOf(page));
				gatewayUrl.addParam("_pageSize", String.valueOf(100));
				gatewayUrl.addParam("_lastTick", String.valueOf(lastTick));
				gatewayUrl.post();
				if (!gatewayUrl.getError()) {
					if (MemberManager.getInstance().isLoggedIn()) {
						try {
							JSONObject obj = new JSONObject(gatewayUrl.getResponseText());
							if (obj.getInt("RetCode") == 1) {
								finish = AppUtils.getInt(obj, "IsFinish", 0) == 1;
								lastTick = AppUtils.getInt(obj, "Tick", 0);
								JSONArray deletedArray = AppUtils.getJSONArray(obj, "Deleted");
								for (int i = 0, c = deletedArray.length(); i < c; i++) {
									// After each deletion lastRet ends as 1; the id is only held
									// briefly to pass to deleteLiveRow.
									lastRet = deletedArray.getInt(i);
									deleteLiveRow(lastRet);
									lastRet = 1;
								}
								JSONArray dataArray = AppUtils.getJSONArray(obj, "Data");
								for (int i = 0, c = dataArray.length(); i < c; i++) {
									JSONObject objLive = dataArray.getJSONObject(i);
									// Entries lacking type or liveId are skipped and do not count
									// as a change.
									if (objLive != null && objLive.has("type") && objLive.has("liveId")) {
										LiveRecord rec = new LiveRecord();
										rec.setTitle(AppUtils.getString(objLive, "name", ""));
										rec.setThumbnailUrl(AppUtils.getString(objLive, "Image", ""));
										// Duration is parsed with getInt, so values beyond the int
										// range are not carried from the server.
										rec.setDuration(AppUtils.getInt(objLive, "duration", 0));
										rec.setDate(AppUtils.getString(objLive, "added", ""));
										rec.setId(AppUtils.getInt(objLive, "liveId", 0));
										rec.setUrl(AppUtils.getString(objLive, "liveUrl", ""));
										rec.setSource(AppUtils.getInt(objLive, "type", 0));
										insertLive(rec);
										lastRet = 1;
									}
								}
								final SharedPreferences.Editor editor = preferences.edit();
								if (finish) {
									editor.putBoolean(finKey, true);
									// apply queues the finish flag and tick; the later commit on
									// the same editor adds the reset page.
									editor.putInt(tickKey, lastTick).apply();
									page = 0;
									// Only a run that reaches the last page without any change
									// turns -1 into 0.
									if (lastRet == -1) {
										lastRet = 0;
									}
								} else {
									page++;
								}
								editor.putInt(pageKey, page);
								editor.commit();
							} else {
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							break;
						}
					} else {
						// continue jumps to the loop condition, which fails because the member is
						// logged out, so the loop ends with lastRet as it stands.
						continue;
					}
				} else {
					// A network error ends this run; the saved page and tick let the next login's
					// sync resume, rather than retrying at once in a tight loop.
					break;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
				break;
			}
		} while(!finish && MemberManager.getInstance().isLoggedIn());
		return lastRet;
	}

	private static class AddLiveTask extends AsyncTask{
		LiveRecord live;
		AddLiveCallback callback;

		AddLiveTask(String title, int type, long duration, String videoUrl, String thumbUrl, AddLiveCallback callback){
			live = new LiveRecord();
			live.setTitle(title);
			live.setSource(type);
			live.setDuration(duration);
			live.setThumbnailUrl(thumbUrl);
			live.setUrl(videoUrl);
			// Locale.US keeps the date digits ASCII regardless of device locale.
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
			live.setDate(format.format(new Date()));
			this.callback = callback;
		}

		protected Boolean requestAdd(Object... params) {
			try {
				GatewayUrl gatewayUrl = new GatewayUrl("live", "addLive", true);
				gatewayUrl.addParam("name", live.getTitle());
				gatewayUrl.addParam("type", String.valueOf(live.getSource()));
				gatewayUrl.addParam("duration", String.valueOf(live.getDuration()));
				gatewayUrl.addParam("added", live.getDate());
				gatewayUrl.addParam("liveUrl", live.getUrl());
				// The thumbnail value is handed to addFile and sent under the form field "Image".
				gatewayUrl.addFile(live.getThumbnailUrl(), "Image");
				gatewayUrl.post();
				// Success depends only on parsing RetCode 1 from the response; a parse failure is
				// caught below and yields false.
				JSONObject obj = new JSONObject(gatewayUrl.getResponseText());
				if (AppUtils.getInt(obj, "RetCode", 0) == 1) {
					// Runs on the background thread before onPostExecute, so the new record is
					// pulled into the table before the callback fires; the sync result does not
					// affect the returned true.
					new LiveStore().syncLives();
					return true;
				}
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return false;
		}

		protected void onAddResult(Boolean success) {
			// A null result is treated as failure.
			if(success != null && success){
				callback.onSuccess();
			}else{
				callback.onFailure();
			}
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestAdd(params);
		}

		@Override
		protected void onPostExecute(Object o) {
			onAddResult((Boolean) o);
		}
	}

	private static class DeleteLiveTask extends AsyncTask{
		DeleteLiveCallback callback;
		List<Integer> ids;

		DeleteLiveTask(List<Integer> liveIds, DeleteLiveCallback callback){
			this.callback = callback;
			ids = liveIds;
		}

		protected String requestDelete(Object... params) {
			GatewayUrl gatewayUrl = null;
			try {
				gatewayUrl = new GatewayUrl("live", "delLive", true);
				// The ids are joined with commas into the single liveId parameter.
				gatewayUrl.addParam("liveId", AppUtils.join(ids, ","));
				gatewayUrl.post();
				// Parsing is left to onDeleteResult; a URI error returns null, which that method
				// reports as failure.
				return gatewayUrl.getResponseText();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onDeleteResult(String json) {
			if(json != null){
				try{
					JSONObject obj = new JSONObject(json);
					if(obj.getInt("RetCode") == 1){
						// These local deletes run inside onPostExecute, that is on the main
						// thread.
						LiveStore store = new LiveStore();
						for(Integer i : ids){
							store.deleteLiveRow(i);
						}
						saveLocalTick();
						callback.onSuccess();
						return;
					}
				}catch (JSONException e){}
			}
			// Reached on a null response, a RetCode other than 1, or a JSON error swallowed by the
			// empty catch.
			callback.onFailure();
		}

		@Override
		protected Object doInBackground(Object[] params) {
			return requestDelete(params);
		}

		@Override
		protected void onPostExecute(Object o) {
			onDeleteResult((String) o);
		}
	}

	/**
	 * 添加上传记录回调
	 */
	public interface AddLiveCallback{
		void onSuccess();
		void onFailure();
	}
	/**
	 * 删除上传记录回调
	 */
	public interface DeleteLiveCallback{
		void onSuccess();
		void onFailure();
	}

	@Override
	protected void init() {
		// A stored version below 100 creates the table; any version below 108 is then raised to
		// 108 with no schema change.
		int newVer=108;
		int curVer=getVersion("mylive_mstr");
		boolean needUpgrade = curVer < newVer;
		if (needUpgrade) {
			Logger.debug(getClass(), "version:"+curVer);
			if (curVer < 100) {
				StringBuffer sql = new StringBuffer();
				sql.append("create table IF NOT EXISTS "+"mylive_mstr"+"(");
				sql.append("mylive_seq"+" int PRIMARY KEY,");
				sql.append("mylive_mem_seq"+" varchar NOT NULL default '',");
				sql.append("mylive_name"+" varchar NOT NULL default '',");
				sql.append("mylive_image"+" varchar NOT NULL default '',");
				sql.append("mylive_duration"+" int NOT NULL default 0,");
				sql.append("mylive_live_url"+" varchar NOT NULL default '',");
				sql.append("mylive_type"+" int NOT NULL default 0,");
				sql.append("mylive_added"+" varchar NOT NULL default 0");
				sql.append(")");
				execSql(sql.toString());
				setVersion(100, "mylive_mstr");
			}
			setVersion(newVer, "mylive_mstr");
		}
		DatabaseHelper.releaseMemory();
	}

}
