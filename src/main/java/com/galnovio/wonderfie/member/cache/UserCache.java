/*
 * Caches other users' profile data (number, name, photo, vip flag and a tick) in the SQLite table
 * user_mstr, keyed by user_nbr. fetchUsers picks the users whose tick is newer than the stored one
 * and requests them all from the "mem"/"getUserInfo" gateway as one comma-separated list. It
 * stores each returned row and then refreshes the passed User objects from the table. getUser
 * reads a cached row, but for the logged-in user it answers from the session instead.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserCache extends DbHelper {

	/**
	 * Overwrites u's fields in place from the row matching u.getProvider() and returns the same
	 * object; when there is no row, u comes back unchanged.
	 */
	private User fillUser(User u) {
		// User fields hold columns under other names: provider is user_nbr, photoUrl is user_photo,
		// vip is user_vip and userTick is user_tick. getUser and needsUpdate rely on the same
		// pairing.
		Cursor c = query("user_mstr", "*", K_MSTR_NBR + "=?", new String[] { String.valueOf(u.getProvider()) });
		if (c != null) {
			if (c.moveToFirst()) {
				u.setProvider(c.getString(c.getColumnIndex(K_MSTR_NBR)));
				u.setDisplayName(c.getString(c.getColumnIndex(K_MSTR_NAME)));
				u.setPhotoUrl(c.getString(c.getColumnIndex(K_MSTR_PHOTO)));
				u.setVip(c.getString(c.getColumnIndex(K_MSTR_VIP)));
				u.setUserTick(c.getLong(c.getColumnIndex(K_MSTR_TICK)));
			}
			c.close();
		}
		return u;
	}

	/**
	 * All five columns are written, so absent values must already be replaced by defaults, as
	 * fetchUsers does.
	 */
	private void saveUser(String nbr, String name, String photo, String vip, long tick) {
		ContentValues cv = new ContentValues();
		cv.put(K_MSTR_NBR, nbr);
		cv.put(K_MSTR_NAME, name);
		cv.put(K_MSTR_PHOTO, photo);
		cv.put(K_MSTR_VIP, vip);
		cv.put(K_MSTR_TICK, tick);
		this.replace("user_mstr", cv);
	}

	/**
	 * Does nothing when no one is logged in; vip is stored empty and the tick as 0.
	 */
	private void saveCurrentUser() {
		if (!MemberManager.getInstance().isLoggedIn()) {
			return;
		}
		saveUser(MemberManager.getInstance().getUserNumber(), MemberManager.getInstance().getName(), MemberManager.getInstance().getPhoto(), "",
			0);
	}

	public static final String K_MSTR_NBR = "user_nbr";
	public static final String K_MSTR_NAME = "user_name";
	public static final String K_MSTR_PHOTO = "user_photo";
	public static final String K_MSTR_VIP = "user_vip";
	public static final String K_MSTR_TICK = "user_tick";

	@Override
	protected void init() {
		int version = getVersion("user_mstr");
		boolean isNew = true;
		// Upgrades the table schema step by step up to version 108
		while (version < 108) {
			Logger.debug(this.getClass(), "version:" + version);
			if (isNew) {
				if (version < 100) {
					StringBuffer sb = new StringBuffer();
					sb.append("create table IF NOT EXISTS ");
					sb.append("user_mstr").append("(");
					sb.append(K_MSTR_NBR).append(" varchar PRIMARY KEY,");
					sb.append(K_MSTR_NAME).append(" varchar NOT NULL default '',");
					sb.append(K_MSTR_PHOTO).append(" varchar NOT NULL default '',");
					sb.append(K_MSTR_VIP).append(" varchar NOT NULL default '',");
					sb.append(K_MSTR_TICK).append(" long NOT NULL default 0");
					sb.append(")");
					execSql(sb.toString());
					version = 100;
					setVersion(version, "user_mstr");
					// Right after the table is created, the logged-in user's row is seeded; this
					// pass is the only caller in this class.
					saveCurrentUser();
					continue;
				}
				isNew = false;
				continue;
			}
			setVersion(108, "user_mstr");
			break;
		}
		DatabaseHelper.releaseMemory();
	}

	/**
	 * A fetch is needed for a null user, for a number with no cached row, or when the user's
	 * userTick is greater than the stored user_tick. With a stored tick of 5, userTick 5 skips the
	 * fetch and userTick 6 triggers it.
	 */
	private boolean needsUpdate(User u) {
		if (u == null) {
			return true;
		}
		boolean result = true;
		Cursor c = query("user_mstr", K_MSTR_TICK, K_MSTR_NBR + "=?", new String[] { String.valueOf(u.getProvider()) });
		if (c != null) {
			if (c.moveToFirst()) {
				long tick = c.getLong(c.getColumnIndex(K_MSTR_TICK));
				if (u.getUserTick() <= tick) {
					result = false;
				}
			}
			c.close();
		}
		return result;
	}

	public User getUser(String userNbr) {
		// The logged-in user is built from the session and never read from user_mstr. For anyone
		// else the result is null when no row is cached.
		if (MemberManager.getInstance().getUserNumber().equals(userNbr)) {
			return User.fromCurrentSession();
		}
		User u = null;
		Cursor c = query("user_mstr", "*", K_MSTR_NBR + "=?", new String[] { String.valueOf(userNbr) });
		if (c != null) {
			if (c.moveToFirst()) {
				u = new User();
				u.setProvider(c.getString(c.getColumnIndex(K_MSTR_NBR)));
				u.setDisplayName(c.getString(c.getColumnIndex(K_MSTR_NAME)));
				u.setPhotoUrl(c.getString(c.getColumnIndex(K_MSTR_PHOTO)));
				u.setVip(c.getString(c.getColumnIndex(K_MSTR_VIP)));
				u.setUserTick(c.getLong(c.getColumnIndex(K_MSTR_TICK)));
			}
			c.close();
		}
		return u;
	}

	final Lock lock = new ReentrantLock();

	public boolean fetchUser(BaseActivity activity, User u) {
		List<User> users = new ArrayList<User>();
		users.add(u);
		return fetchUsers(activity, users);
	}

	public boolean fetchUsers(BaseActivity activity, List<User> users) {
		// Returns false for a null or empty list, when no user needs fetching, when the gateway
		// reports an error, and when any exception is thrown; the exception is printed and
		// swallowed.
		if (users == null || users.size() == 0) {
			return false;
		}
		try {
			String resp;
			final int size = users.size();
			User u;
			String userNbrs = "";
			// Null users, users without a provider, the logged-in user and users that needsUpdate
			// reports as current are all skipped. For users A (stale), B (logged in) and C
			// (current), userNbrs becomes "A,".
			for (int i = 0; i < size; i++) {
				u = users.get(i);
				if (u != null && !TextUtils.isEmpty(u.getProvider())) {
					if (u.getProvider().equals(MemberManager.getInstance().getUserNumber())) {
						continue;
					}
					if (needsUpdate(u)) {
						userNbrs += u.getProvider() + ",";
					}
				}
			}
			if (TextUtils.isEmpty(userNbrs)) {
				return false;
			}
			// Drops the trailing comma, so "A,B," is sent as "A,B".
			userNbrs = userNbrs.substring(0, userNbrs.length() - 1);
			GatewayUrl gatewayUrl = new GatewayUrl("mem", "getUserInfo", false);
			gatewayUrl.addParam("UserNbr", userNbrs);
			// The request is registered with the activity only while post runs and is removed once
			// it returns.
			if (activity != null) {
				activity.addReleasable(gatewayUrl);
			}
			gatewayUrl.post();
			if (activity != null) {
				activity.removeReleasable(gatewayUrl);
			}
			if (!gatewayUrl.getError()) {
				resp = gatewayUrl.getResponseText();
				JSONObject rst = new JSONObject(resp);
				JSONArray rows = rst.getJSONArray("Rows");
				int length = rows.length();
				JSONObject item;
				String nbr, name, photo, vip;
				long tick;
				// Each row in Rows is stored under its UserNbr, with missing fields defaulting to
				// empty strings and a tick of 0.
				for (int i = 0; i < length; i++) {
					item = rows.getJSONObject(i);
					nbr = AppUtils.getString(item, "UserNbr", "");
					name = AppUtils.getString(item, "UserName", "");
					photo = AppUtils.getString(item, "UserPhoto", "");
					vip = AppUtils.getString(item, "UserVip", "");
					tick = AppUtils.getLong(item, "UserTick", 0L);
					saveUser(nbr, name, photo, vip, tick);
				}
				// Every non-null passed user is then refilled from the table, including those not
				// requested, so callers see the cached values for all of them.
				for (int i = 0; i < size; i++) {
					u = users.get(i);
					if (u != null) {
						fillUser(u);
					}
				}
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}
}
