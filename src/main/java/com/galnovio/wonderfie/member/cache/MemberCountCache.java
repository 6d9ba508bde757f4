/*
 * Keeps per-member counts (albums, followers, following, likes and a tick) in the SQLite table
 * usercnt_mstr, one row per usercnt_mem_seq. init creates the table, refreshCount pulls counts
 * from the "memCount" plugin and stores them through saveCount, and getCount reads a row back. The
 * add methods read a row with getCount, change one count and write the whole row back with
 * saveCount, so they act only on members that already have a row.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.object.UserStats;

import java.util.HashMap;
import java.util.Map;

public class MemberCountCache extends DbHelper {

	/**
	 * Returns null when the query gives no cursor or no row for memSeq; only the first row is
	 * read, and usercnt_mem_seq is the primary key.
	 */
	public UserStats getCount(String memSeq) {
		UserStats s = null;
		Cursor c = query("usercnt_mstr", "*", MemberCountCache.K_MSTR_MEM_SEQ + "=?", new String[] { memSeq });
		if (c != null) {
			if (c.moveToFirst()) {
				s = new UserStats();
				// Each UserStats slot holds the column of its name, and userTick holds
				// usercnt_tick. saveCount, refreshCount and the add methods use the same pairing,
				// so change them all together.
				s.setAlbumCount(c.getInt(c.getColumnIndex(MemberCountCache.K_MSTR_ALBUMCNT)));
				s.setFollowerCount(c.getInt(c.getColumnIndex(MemberCountCache.K_MSTR_FOLLOWERCNT)));
				s.setFollowingCount(c.getInt(c.getColumnIndex(MemberCountCache.K_MSTR_FOLLOWINGCNT)));
				s.setLikeCount(c.getInt(c.getColumnIndex(MemberCountCache.K_MSTR_LIKECNT)));
				s.setUserTick(c.getInt(c.getColumnIndex(MemberCountCache.K_MSTR_USERTICK)));
			}
			c.close();
		}
		return s;
	}

	public static final String K_MSTR_MEM_SEQ = "usercnt_mem_seq";
	public static final String K_MSTR_FOLLOWINGCNT = "usercnt_following";
	public static final String K_MSTR_FOLLOWERCNT = "usercnt_follower";
	public static final String K_MSTR_LIKECNT = "usercnt_like";
	public static final String K_MSTR_ALBUMCNT = "usercnt_album";
	public static final String K_MSTR_USERTICK = "usercnt_tick";

	@Override
	protected void init() {
		int version = getVersion("usercnt_mstr");
		boolean isNew = true;
		// Upgrades the table schema step by step up to version 108
		while (version < 108) {
			Logger.debug(this.getClass(), "version:" + version);
			// From a stored version of 0, the first pass creates the table and sets 100, the
			// second clears isNew, and the third sets 108 and exits; a stored version from 100 to
			// 107 skips creation and goes straight to 108.
			if (isNew) {
				if (version < 100) {
					StringBuffer sb = new StringBuffer();
					sb.append("create table IF NOT EXISTS ");
					sb.append("usercnt_mstr").append("(");
					sb.append(K_MSTR_MEM_SEQ).append(" varchar PRIMARY KEY,");
					sb.append(K_MSTR_FOLLOWINGCNT).append(" int NOT NULL default 0,");
					sb.append(K_MSTR_FOLLOWERCNT).append(" int NOT NULL default 0,");
					sb.append(K_MSTR_LIKECNT).append(" int NOT NULL default 0,");
					sb.append(K_MSTR_ALBUMCNT).append(" int NOT NULL default 0,");
					sb.append(K_MSTR_USERTICK).append(" int NOT NULL default 0");
					sb.append(")");
					execSql(sb.toString());

					version = 100;
					setVersion(version, "usercnt_mstr");
					continue;
				}
				isNew = false;
				continue;
			}
			setVersion(108, "usercnt_mstr");
			break;
		}
		DatabaseHelper.releaseMemory();
	}

	/**
	 * With no row for memSeq nothing is stored, since the row is not created here. A negative cnt
	 * lowers the count: 5 plus -2 stores 3.
	 */
	public void addAlbumCount(String memSeq, int cnt) {
		UserStats s = getCount(memSeq);
		if (s != null) {
			s.setAlbumCount(s.getAlbumCount() + cnt);
			saveCount(memSeq, s);
		}
	}

	/**
	 * All five columns are written from count, so the row ends up holding every value in count,
	 * not only the one a caller changed.
	 */
	public void saveCount(String memSeq, UserStats count) {
		ContentValues cv = new ContentValues();
		cv.put(K_MSTR_MEM_SEQ, memSeq);
		cv.put(K_MSTR_ALBUMCNT, count.getAlbumCount());
		cv.put(K_MSTR_FOLLOWERCNT, count.getFollowerCount());
		cv.put(K_MSTR_FOLLOWINGCNT, count.getFollowingCount());
		cv.put(K_MSTR_LIKECNT, count.getLikeCount());
		cv.put(K_MSTR_USERTICK, count.getUserTick());
		this.replace("usercnt_mstr", cv);
	}

	public boolean refreshCount(BaseActivity activity, String userNbr) {
		boolean success = false;
		Map<String, String> p = new HashMap<String, String>();
		p.put("UserNbr", userNbr);
		CacheResult r = PluginLoader.loadPluginCached(activity, true, "memCount", "wfmember", p);
		// A null or failed result leaves the table untouched and returns false. When the status is
		// useCache the stored row is kept as it is, yet the method still reports success.
		if (r != null && r.isSuccess()) {
			if (r.getStatus() != CacheResult.ResultStatus.useCache) {
				UserStats s = new UserStats();
				s.setAlbumCount(r.getInt("AlbumCnt"));
				s.setFollowerCount(r.getInt("FollowerCnt"));
				s.setFollowingCount(r.getInt("FollowingCnt"));
				s.setLikeCount(r.getInt("LikeCnt"));
				s.setUserTick(r.getInt("UserTick"));
				this.saveCount(userNbr, s);
			}
			success = true;
		}
		return success;
	}

	/**
	 * Same read, add and write as addAlbumCount, applied to usercnt_like.
	 */
	public void addLikeCount(String memSeq, int cnt) {
		UserStats s = getCount(memSeq);
		if (s != null) {
			s.setLikeCount(s.getLikeCount() + cnt);
			saveCount(memSeq, s);
		}
	}

	public void addFollowerCount(String memSeq, int cnt) {
		UserStats s = getCount(memSeq);
		if (s != null) {
			s.setFollowerCount(s.getFollowerCount() + cnt);
			saveCount(memSeq, s);
		}
	}

	public void addFollowingCount(String memSeq, int cnt) {
		UserStats s = getCount(memSeq);
		if (s != null) {
			s.setFollowingCount(s.getFollowingCount() + cnt);
			saveCount(memSeq, s);
		}
	}
}
