/*
 * Keeps a local SQLite cache, table myfollow_mstr, of the accounts the logged-in member follows,
 * and keeps it in step with the gateway; every query and write is scoped by the current user
 * number from MemberManager. addFollow and removeFollow each post one change, and only when the
 * server answers RetCode 1 while the member is still logged in do they update the table, adjust
 * MemberCountCache counters and stamp the "myFollow" local tick. syncFollows pulls the server list
 * page by page, applying deletions before inserts. It keeps page, tick and finish flag in
 * preferences keyed by user number, so an interrupted run resumes where it stopped.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowStore extends DbHelper {
	// 删除关注信息
	private void deleteFollowRow(int followSeq ){
		// Matching on owner as well as sequence means rows cached for another member are never
		// touched; a sequence with no row deletes nothing.
		delete("myfollow_mstr", "myfollow_mem_seq=? and myfollow_seq=?", new String[]{MemberManager.getInstance().getUserNumber(), String.valueOf(followSeq)});
	}
	// 把关注信息存入数据库
	private void insertFollow(int followSeq, String userNbr, int added){
		ContentValues values=new ContentValues();
		values.put("myfollow_seq", followSeq);
		values.put("myfollow_mem_seq", MemberManager.getInstance().getUserNumber());
		values.put("myfollow_nbr", userNbr);
		values.put("myfollow_added", added);
		// myfollow_seq is the table's primary key, so each server follow sequence maps to at most
		// one cached row.
		replace("myfollow_mstr", values);
	}
	// 获取关注信息
	private int getFollowSeq(String userNbr){
		// Stays 0 when the cursor is null or no row matches; only the first matching row is read.
		int followSeq=0;
		Cursor cursor=query("myfollow_mstr", "myfollow_seq", "myfollow_mem_seq=? and myfollow_nbr=?", new String[]{MemberManager.getInstance().getUserNumber(), userNbr});
		if(cursor!=null){
			if(cursor.moveToFirst()){
				followSeq=cursor.getInt(0);
			}
			cursor.close();
		}
		return followSeq;
	}

	/**
	 * 是否正在关注某用户
	 * @param userNbr 被关注用户ID
	 * @return 是否已关注
	 */
	public boolean isFollowing(String userNbr){
		boolean status = false;
		// Any matching row gives true, so two rows for the same user under different sequences
		// still count as following.
		Cursor cursor=query("myfollow_mstr", "count(*)", "myfollow_mem_seq=? and myfollow_nbr=?", new String[]{MemberManager.getInstance().getUserNumber(), userNbr});
		if(cursor!=null){
			if(cursor.moveToFirst()){
				status = cursor.getInt(0) > 0;
			}
			cursor.close();
		}
		return status;
	}

	/**
	 * 获取关注列表
	 * @return 关注列表
	 */
	public ArrayList<String> listFollowNbrs(){
		ArrayList<String> beans = new ArrayList<String>();
		// Newest first by myfollow_added, which holds seconds from addFollow or the server's
		// "added" value from syncFollows; no rows or a null cursor give an empty list.
		Cursor cursor=queryOrdered("myfollow_mstr", "myfollow_nbr", "myfollow_mem_seq=?", new String[]{MemberManager.getInstance().getUserNumber()}, "myfollow_added desc");
		if(cursor!=null){
			if(cursor.moveToFirst()){
				do{
					beans.add(cursor.getString(0));
				}while(cursor.moveToNext());
			}
			cursor.close();
		}
		return beans;
	}

	/**
	 * 添加关注
	 * @param userNbr 被关注者ID
	 * @return 添加结果
	 */
	public boolean addFollow(BaseActivity baseActivity, String userNbr){
		boolean result = false;
		try {
			GatewayUrl gatewayUrl=new GatewayUrl("follow", "addFollow", true);
			gatewayUrl.addParam("UserNbr", userNbr);
			// The request is registered with the activity only while post runs; with a null
			// activity it simply runs unregistered.
			if(baseActivity!=null){
				baseActivity.addReleasable(gatewayUrl);
			}
			// The response is read straight after post, so this call holds the calling thread
			// until the request ends.
			gatewayUrl.post();
			if(baseActivity!=null){
				baseActivity.removeReleasable(gatewayUrl);
			}
			if(!gatewayUrl.getError()){
				// If the member logged out while the request ran, nothing is cached and false is
				// returned even though the server may have accepted the follow.
				if(MemberManager.getInstance().isLoggedIn()){
					try {
						JSONObject obj=new JSONObject(gatewayUrl.getResponseText());
						if(obj.getInt("RetCode")==1){
							int followSeq=AppUtils.getInt(obj, "FollowSeq", 0);
							// A missing or non-positive FollowSeq leaves the cache and counters
							// untouched and returns false, since the row needs the sequence as its
							// key.
							if(followSeq>0){
								// Stored in whole seconds: 5,000,999 ms becomes 5000.
								insertFollow(followSeq, userNbr, (int)(System.currentTimeMillis()/1000));
								MemberCountCache cache = new MemberCountCache();
								// The followed user gains one follower and the current member
								// gains one followed account.
								cache.addFollowerCount(userNbr, 1);
								cache.addFollowingCount(MemberManager.getInstance().getUserNumber(), 1);
								saveLocalTick();
								result = true;
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 本地存储的关注列表最后一次更新的时间
	 */
	public static void saveLocalTick(){
		WFApp appInstance=WFApp.getInstance();
		SharedPreferences preferences=appInstance.getSharedPreferences("myFollow", Context.MODE_PRIVATE);
		// commit writes synchronously, so getLocalTick sees the new value as soon as this returns;
		// it returns 0 if nothing was ever saved.
		preferences.edit().putLong("localTick", System.currentTimeMillis()).commit();
	}

	/**
	 * 获得本地存储的关注列表最后一次更新的时间
	 * @return long 返回毫秒
	 */
	public static long getLocalTick(){
		WFApp appInstance=WFApp.getInstance();
		SharedPreferences preferences=appInstance.getSharedPreferences("myFollow", Context.MODE_PRIVATE);
		return preferences.getLong("localTick", 0);
	}

	/**
	 * 删除关注
	 * @param userNbr 待删除者ID
	 * @return 删除结果
	 */
	public boolean removeFollow(BaseActivity baseActivity, String userNbr) {
		boolean result = false;
		// Looked up before the request; when the user has no local row this is 0, and that 0 is
		// what is sent as FollowSeq.
		int followSeq=getFollowSeq(userNbr);
		try {
			GatewayUrl gatewayUrl=new GatewayUrl("follow", "delFollow", true);
			gatewayUrl.addParam("FollowSeq", String.valueOf(followSeq));
			if(baseActivity!=null){
				baseActivity.addReleasable(gatewayUrl);
			}
			gatewayUrl.post();
			if(baseActivity!=null){
				baseActivity.removeReleasable(gatewayUrl);
			}
			if(!gatewayUrl.getError()){
				if(MemberManager.getInstance().isLoggedIn()){
					try {
						JSONObject obj=new JSONObject(gatewayUrl.getResponseText());
						if(obj.getInt("RetCode")==1){
							// The row is removed by the sequence looked up above, then both
							// counters drop by one, mirroring addFollow.
							deleteFollowRow(followSeq);
							MemberCountCache cache = new MemberCountCache();
							cache.addFollowerCount(userNbr, -1);
							cache.addFollowingCount(MemberManager.getInstance().getUserNumber(), -1);
							saveLocalTick();
							result = true;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * 获取关注列表是否同步完成
	 * @return 是否同步完成
	 */
	public boolean isSyncFinished(){
		WFApp appInstance=WFApp.getInstance();
		SharedPreferences preferences=appInstance.getPreferences();
		// Stays false until a syncFollows run for this user receives IsFinish 1.
		return preferences.getBoolean("myfollow_finish_"+MemberManager.getInstance().getUserNumber(), false);
	}

	/**
	 * 获取关注列表全量同步
	 * @return true 同步成功
	 */
	public boolean syncFollows() {
		boolean result = false;
		WFApp appInstance = WFApp.getInstance();
		SharedPreferences preferences = appInstance.getPreferences();
		String pageKey = "myfollow_page_" + MemberManager.getInstance().getUserNumber();
		String tickKey = "myfollow_tick_" +MemberManager.getInstance().getUserNumber();
		String finKey = "myfollow_finish_" + MemberManager.getInstance().getUserNumber();

		// Cleared first, so isSyncFinished reads false while a run is in progress and after any
		// run that stops early.
		preferences.edit().putBoolean(finKey, false).commit();
		// Both start at 0 on a first run; after an interrupted run the page continues from the
		// last committed value.
		int page = preferences.getInt(pageKey, 0);
		int lastTick = preferences.getInt(tickKey, 0);
		boolean finish = false;
		do {
			try {
				GatewayUrl gatewayUrl = new GatewayUrl("follow", "myFollowList", true);
				gatewayUrl.addParam("_page", String.valueOf(page));
				gatewayUrl.addParam("_pageSize", String.valueOf(100));
				gatewayUrl.addParam("_lastTick", String.valueOf(lastTick));
				gatewayUrl.post();
				if (!gatewayUrl.getError()) {
					if (MemberManager.getInstance().isLoggedIn()) {
						try {
							JSONObject obj = new JSONObject(gatewayUrl.getResponseText());
							if (obj.getInt("RetCode") == 1) {
								// Tick is kept in memory for the next page but only saved to
								// preferences once the last page arrives.
								finish = AppUtils.getInt(obj, "IsFinish", 0) == 1;
								lastTick = AppUtils.getInt(obj, "Tick", 0);
								JSONArray deletedArray = AppUtils.getJSONArray(obj, "Deleted");
								// Deleted is applied before Data, so a sequence listed in both
								// within one page ends up present.
								for (int i = 0, c = deletedArray.length(); i < c; i++) {
									deleteFollowRow(deletedArray.getInt(i));
								}
								JSONArray dataArray = AppUtils.getJSONArray(obj, "Data");
								for (int i = 0, c = dataArray.length(); i < c; i++) {
									JSONObject objFollow = dataArray.getJSONObject(i);
									if (objFollow != null) {
										// Missing fields fall back to 0 and "" and the row is
										// still written.
										int followSeq = AppUtils.getInt(objFollow, "FollowSeq", 0);
										String userNbr = AppUtils.getString(objFollow, "UserNbr", "");
										int added = AppUtils.getInt(objFollow, "added", 0);
										insertFollow(followSeq, userNbr, added);
									}
								}
								final SharedPreferences.Editor editor = preferences.edit();
								// Example: page 0 not finished saves page 1; if the run then
								// breaks, the next run resumes at page 1 with the old tick. On the
								// final page, page resets to 0 and the tick is saved, so the next
								// run starts at page 0 from that tick.
								if (finish) {
									page = 0;
									editor.putBoolean(finKey, true);
									editor.putInt(tickKey, lastTick).commit();
									result = true;
								} else {
									page++;
								}
								editor.putInt(pageKey, page);
								editor.commit();
							} else {
								// Any RetCode other than 1 ends the run with result false, leaving
								// the last committed page in place.
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
							break;
						}
					} else {
						// In a do-while, continue jumps to the loop condition, which is false here
						// because the member is logged out, so the loop ends.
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
		return result;
	}

	@Override
	protected void init() {
		// A stored version below 100 creates the table; any version below 108 is then raised to
		// 108 with no schema change.
		int newVer=108;
		int curVer=getVersion("myfollow_mstr");
		boolean needUpgrade = curVer < newVer;
		if (needUpgrade) {
			Logger.debug(getClass(), "version:"+curVer);
			if (curVer < 100) {
				StringBuffer sql = new StringBuffer();
				sql.append("create table IF NOT EXISTS "+"myfollow_mstr"+"(").append("myfollow_seq"+" int PRIMARY KEY,").append("myfollow_mem_seq"+" varchar NOT NULL default '',").append("myfollow_nbr"+" varchar NOT NULL default '',").append("myfollow_added"+" int NOT NULL default 0").append(")");
				execSql(sql.toString());
				setVersion(100, "myfollow_mstr");
			}
			setVersion(newVer, "myfollow_mstr");
		}
		DatabaseHelper.releaseMemory();
	}

}
