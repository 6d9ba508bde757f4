/*
 * Caches a book's comments in bookcmt_mstr and pages through them newest first, pageSize rows at a
 * time, joined with user_mstr for each writer's name and photo. refreshComments and
 * loadMoreComments each run on a new thread. They read the cache, sync through a lazily made
 * TickSync that writes back via onClear, onRows and onDeleteRows, and post results to the
 * callback's Handler. offset and hasMore are paging state shared by every call on the instance and
 * are not keyed by book.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.object.BookRecord;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.callback.SyncListener;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookCommentStore extends DbHelper implements SyncListener {
	/**
	 * The module name is used both for the addComment gateway call and for the TickSync.
	 */
	private final String moduleName = "album";
	
	private int pageSize = 20;
	/**
	 * offset counts the rows already returned for the current paging run. queryComments advances
	 * it, and resetAndLoadComments sets it back to 0.
	 */
	private int offset = 0;
	private boolean hasMore = true;

	private TickSync syncManager;
	
	private void updateHasMore(List<BookRecord> list) {
		// A full page counts as "maybe more". For example, 20 rows give true, while 13 rows or
		// null give false.
		this.hasMore = (list!=null && list.size()==this.pageSize);
	}
	
	/**
	 * Gathers each record's owner and passes them to UserCache.fetchUsers. A null or empty list
	 * returns true with no lookup.
	 */
	private boolean checkUsersPermission(BaseActivity activity, List<BookRecord> recordList) {
		if (recordList == null || recordList.size() == 0) {
			return true;
		}
		List<User> userList = new ArrayList<User>();
		int userCount = recordList.size();
		
		for (int i=0; i<userCount; i++) {
			userList.add(recordList.get(i).getOwner());
		}
		
		UserCache cache = new UserCache();
		return cache.fetchUsers(activity, userList);
	}
	
	/**
	 * Counts the cached rows in the next page window without reading them: the offset is
	 * concatenated into the SQL and the limit is bound to pageSize. For example, 45 cached rows at
	 * offset 40 give 5.
	 */
	private int countComments(String nbr) {
		int count = 0;
		Cursor cursor = query("bookcmt_mstr", "bookcmt_seq", "bookcmt_nbr=? order by bookcmt_seq desc limit ? offset " + offset, 
				new String[]{nbr, String.valueOf(this.pageSize)});
		if (cursor != null) {
			count = cursor.getCount();
			cursor.close();
		}
		return count;
	}
	
	/**
	 * Created on first use and shared by the refresh and load-more threads. It is synchronized so
	 * that concurrent first calls can't create two managers.
	 */
	private synchronized TickSync getSyncManager() {
		if (syncManager == null) {
			syncManager = new TickSync(moduleName, this);
		}
		return syncManager;
	}
	
	/**
	 * Reads one page at the current offset and advances offset by the rows read. An empty page
	 * returns null, not an empty list, and leaves offset unchanged. It locks the same monitor as
	 * resetAndLoadComments, so a reset and a page read can't interleave.
	 */
	private synchronized List<BookRecord> queryComments(String nbr) {
		List<BookRecord> recordList = null;
		Cursor cursor = query("bookcmt_mstr as a left join user_mstr as b on a.bookcmt_userNbr=b.user_nbr", "a.*,b.*", "bookcmt_nbr=? order by bookcmt_seq desc limit ? offset " + offset, 
				new String[]{nbr, String.valueOf(this.pageSize)});
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				recordList = new ArrayList<BookRecord>();
				do {
					BookRecord record = new BookRecord();
					record.setSeq(cursor.getInt(cursor.getColumnIndex("bookcmt_seq")));
					record.setContent(cursor.getString(cursor.getColumnIndex("bookcmt_comment")));
					record.setTimestamp(cursor.getLong(cursor.getColumnIndex("bookcmt_added")));
					User user = new User();
					user.setProvider(cursor.getString(cursor.getColumnIndex("bookcmt_userNbr")));
					user.setUserTick(cursor.getLong(cursor.getColumnIndex("bookcmt_userTick")));
					user.setDisplayName(cursor.getString(cursor.getColumnIndex("user_name")));
					user.setPhotoUrl(cursor.getString(cursor.getColumnIndex("user_photo")));
					user.setVip(cursor.getString(cursor.getColumnIndex("user_vip")));
					record.setOwner(user);
					recordList.add(record);
				} while(cursor.moveToNext());
				this.offset += recordList.size();
			}
			cursor.close();
		}
		if (recordList != null) {
			if (recordList.size() > 0) {
				checkUsersPermission(null, recordList);
			}
		}
		
		return recordList;
	}
	
	/**
	 * Sends the comment to the server first and caches it only on success, keyed by the CmmtSeq
	 * the server returns. The added time is the local clock in milliseconds, and userTick is 0
	 * until a synced row replaces it. Any exception, including a missing CmmtSeq, returns
	 * ResponseParser.unknownError().
	 */
	public LoadResult addComment(String bookNbr, String comment) {
		try {
			GatewayUrl apiGateway = new GatewayUrl(moduleName, "addComment", true);
			apiGateway.addParam("AlbumNbr", bookNbr);
			apiGateway.addParam("Comment", comment);
			LoadResult result = ResponseParser.fromResult(apiGateway);
			if (!result.isFailed()) {
				JSONObject json = (JSONObject) result.getPayload();
				int cmtSeq = json.getInt("CmmtSeq");
	        	ContentValues values = new ContentValues();
	        	values.put("bookcmt_seq", cmtSeq);
	            values.put("bookcmt_nbr", bookNbr);
	            values.put("bookcmt_comment", comment);
	            values.put("bookcmt_added", System.currentTimeMillis());
	            values.put("bookcmt_userNbr", MemberManager.getInstance().getUserNumber());
	            values.put("bookcmt_userTick", 0);
	            replace("bookcmt_mstr", values);
			}
			
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			return ResponseParser.unknownError();
		}
	}
	
	/**
	 * Restarts paging from the newest comment. It is used for the first page and again after a
	 * forward sync.
	 */
	public synchronized List<BookRecord> resetAndLoadComments(String bookNbr) {
		this.offset = 0;
		return queryComments(bookNbr);
	}
	
	@Override
	protected void init() {
		// The lists left-join user_mstr, which UserCache creates.
		new UserCache();
		// Below 100, the table is created and stamped 100. One more pass clears checkCreate, and
		// the next stamps 108 and exits. A table already at 100 or more skips creation.
		int version = getVersion("bookcmt_mstr");
		// the version is logged once more before the table is stamped 108
		boolean checkCreate = true;
		while (version < 108) {
			Logger.debug(getClass(), "version:" + version);
			if (checkCreate) {
				if (version < 100) {
					// create
					StringBuffer SQL = new StringBuffer();
					SQL.append("create table IF NOT EXISTS ")
							.append("bookcmt_mstr")
							.append("(")
							.append("bookcmt_seq").append(" INTEGER PRIMARY KEY,")
							.append("bookcmt_nbr").append(" varchar NOT NULL default '',")
							.append("bookcmt_comment").append(" varchar NOT NULL default '',")
							.append("bookcmt_added").append(" long NOT NULL default 0,")
							.append("bookcmt_userNbr").append(" varchar NOT NULL default '',")
							.append("bookcmt_userTick").append(" long NOT NULL default 0")
							.append(")");
					execSql(SQL.toString());
					setVersion(100, "bookcmt_mstr");
					version = 100;
					continue;
				}
				checkCreate = false;
				continue;
			}
			setVersion(108, "bookcmt_mstr");
			break;
		}
		DatabaseHelper.releaseMemory();
	}
	
	public void refreshComments(final String bookNbr, final LoadCallback<BookRecord> callback) {
		// The handler is read on the caller's thread, so callback must not be null here. With a
		// null handler, the cache read and every post are skipped, but the sync still runs.
		final Handler callbackHandler = callback.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					if (callbackHandler != null) {
						final List<BookRecord> recordList = resetAndLoadComments(bookNbr);
						updateHasMore(recordList);
						callbackHandler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onLocalLoaded(recordList);
								}
							}
						});
					}
					
					Map<String, String> args = new HashMap<String, String>();
					args.put("AlbumNbr", bookNbr);
					// The list key is the book number prefixed with bookcmt_mstr_. It lives on the
					// shared manager, so it is set again before each sync.
					getSyncManager().setListKey("bookcmt_mstr_"+bookNbr);
					boolean isUpdated = getSyncManager().syncForward("commentNewList", args);
					// A false result posts onSyncFailed. Otherwise the cache is reread from offset
					// 0 and the page goes to onSyncLoaded.
					if (!isUpdated) {
						if (callbackHandler != null) {
							callbackHandler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onSyncFailed();
									}
								}
							});
						}
					} else {
						final List<BookRecord> recordList = resetAndLoadComments(bookNbr);
						updateHasMore(recordList);
						if (callbackHandler != null) {
							callbackHandler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onSyncLoaded(recordList);
									}
								}
							});
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if (callbackHandler != null) {
						callbackHandler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onFinished();
								}
							}
						});
					}						
				}
			}
		}).start();
	}

	@Override
	public void onClear(Map<String, String> args) {
		// Removes every cached comment of the book named by AlbumNbr, which args must contain.
		delete("bookcmt_mstr", "bookcmt_nbr=?", new String[]{args.get("AlbumNbr").toString()});
	}

	@Override
	public void onRows(Map<String, String> args, JSONObject json) {
		// Rows are written with replace, so a seq that is already cached is overwritten. The added
		// value is multiplied by 1000, so 1500 becomes 1500000. A row that fails to parse or write
		// is skipped, and the rest continue.
		if (json == null || !json.has("Rows")) {
			return;
		}
		JSONArray array = null;
		try {
			array = json.getJSONArray("Rows");
			if (array == null || array.length() == 0) {
				return;
			}
			String bookNbr = args.get("AlbumNbr").toString();
			int count = array.length();
			for (int i = 0; i < count; i++) {
				try {
					JSONObject jComment = array.getJSONObject(i);
					ContentValues values = new ContentValues();
					values.put("bookcmt_seq", AppUtils.getInt(jComment, "CmmtSeq", 0));
		            values.put("bookcmt_nbr", bookNbr);
		            values.put("bookcmt_comment", AppUtils.getString(jComment, "Comment", ""));
		            values.put("bookcmt_added", AppUtils.getLong(jComment, "added", 0L) * 1000L);
		            values.put("bookcmt_userNbr", AppUtils.getString(jComment, "UserNbr", ""));
		            values.put("bookcmt_userTick", AppUtils.getLong(jComment, "UserTick", 0L));
		            replace("bookcmt_mstr", values);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
		} catch (Exception e) {
			// a malformed response is ignored
		}
	}

	@Override
	public void onDeleteRows(JSONArray ids) {
		if (ids == null || ids.length() == 0) {
			return;
		}
		// Builds one IN list from the ids and deletes in a single call. For example, [3, 8] gives
		// "bookcmt_seq in (3,8)".
		int length = ids.length();
		String sql = "bookcmt_seq in (";
		for (int i = 0; i < length; i++) {
			try {
				sql += ids.getInt(i);
				if (i != length - 1) {
					sql += ",";
				} else {
					sql += ")";
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		delete("bookcmt_mstr", sql, null);
	}

	public void loadMoreComments(final String bookNbr, final LoadCallback<BookRecord> callback) {
		final Handler callbackHandler = callback.getHandler();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// 读取下一条缓存记录数
					int count = countComments(bookNbr);
					Logger.debug(getClass(), "next list count:" + count);
					if (count < pageSize) {
						// 如果缓存中的文章数不够一页，则尝试远端更新
						Map<String, String> args = new HashMap<String, String>();
						args.put("AlbumNbr", bookNbr);
						getSyncManager().setListKey("bookcmt_mstr_"+bookNbr);
						// After a backward sync that brings rows, hasMore comes from the sync
						// manager, and the page is read at the current offset without a reset.
						boolean isUpdated = getSyncManager().syncBackward("commentOldList", args);
						if (!isUpdated) {
							// 没有更新，也就是说，没有更多的数据
							if (callbackHandler != null) {
								callbackHandler.post(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.onSyncFailed();
										}
									}
								});
							}
						} else {
							// 有新的数据，查询缓存
							hasMore = getSyncManager().hasNext();
							final List<BookRecord> recordList = queryComments(bookNbr);
							if (callbackHandler != null) {
								callbackHandler.post(new Runnable() {
									@Override
									public void run() {
										if (callback != null) {
											callback.onSyncLoaded(recordList);
										}
									}
								});
							}
						}
					} else {
						// 缓存数据足够一页，直接返回缓存
						hasMore = true;
						// hasMore is set true on any full cached page, even the last one. The next
						// call then finds fewer rows and asks the server.
						final List<BookRecord> recordList = queryComments(bookNbr);
						if (callbackHandler != null) {
							callbackHandler.post(new Runnable() {
								@Override
								public void run() {
									if (callback != null) {
										callback.onLocalLoaded(recordList);
									}
								}
							});
						}
					}
				} catch(Exception e) {
					e.printStackTrace();
				} finally {
					if (callbackHandler != null) {
						callbackHandler.post(new Runnable() {
							@Override
							public void run() {
								if (callback != null) {
									callback.onFinished();
								}
							}
						});
					}
				}
			}
		}).start();
	}
	
	/**
	 * True before any load. After that, refreshComments sets it from the page size, and
	 * loadMoreComments sets it from the cache count or the sync manager.
	 */
	public boolean hasMoreComments() {
		return this.hasMore;
	}
}
