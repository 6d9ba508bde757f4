/*
 * Keeps a per-member local list of followed albums in bookfollow_mstr, pages through it newest
 * first, and keeps it in step with the server through a TickSync that has this store as its
 * SyncListener. refreshAsync and loadMoreAsync run on new threads and post their results to the
 * callback's Handler. refreshAsync shows the local first page, syncs, then shows the first page
 * again, while loadMoreAsync only reads further local pages. The paging state is the shared offset
 * and hasMore fields: firstPage resets offset, queryPage advances it by the rows read, and both
 * methods are synchronized on the store. All rows are scoped by the member number read once at
 * construction.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.callback.SyncListener;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookFollowStore extends DbHelper implements SyncListener {

    /**
     * Written on worker threads and read through isHasMore, so it is volatile.
     */
    private volatile boolean hasMore = true;
    /**
     * offset counts the rows already handed out by queryPage, and firstPage sets it back to 0.
     */
    private int pageSize = 30, offset = 0;

    private TickSync syncManager;
    private final String syncKey = "follow";
    /**
     * The member number is captured once in the constructor, and this store keeps using it for
     * every query, insert and delete.
     */
    private String memberSeq;

    public BookFollowStore() {
        // Putting the member number in the list key gives each member a separate key on the sync
        // manager.
        memberSeq = MemberManager.getInstance().getUserNumber();
        getSyncManager().setListKey("bookfollow_mstr_"+memberSeq);
    }

    /**
     * A full page of exactly pageSize (30) rows means more may follow. A null list or a shorter
     * one, say 12 rows, sets hasMore to false.
     */
    private void updateHasMore(List<Book> followList) {
        hasMore = followList != null && followList.size() == pageSize;
    }

    /**
     * Built lazily with this store as its listener. The method is synchronized so that two threads
     * cannot build two instances.
     */
    private synchronized TickSync getSyncManager() {
        if (syncManager == null)
            syncManager = new TickSync(syncKey, this);
        return syncManager;
    }

    /**
     * Uses the same filter, order and window as queryPage but selects only bookfollow_seq, returns
     * the row count and leaves offset unchanged. This lets loadMoreAsync tell a full page from a
     * partial one before reading it. offset is written into the SQL text, while pageSize goes in
     * as a bound parameter.
     */
    private int countNextPageRows() {
        StringBuilder where = new StringBuilder();
        where.append("bookfollow_mem_seq=? order by ").append("bookfollow_added").append(" desc limit ? offset ").append(offset);
        String[] params = new String[] { memberSeq, String.valueOf(pageSize) };
        Cursor cr = query("bookfollow_mstr", "bookfollow_seq", where.toString(), params);
        int count = 0;
        if (cr != null) {
            count = cr.getCount();
            cr.close();
            cr = null;
        }
        return count;
    }

    /**
     * Returns null, not an empty list, when the window holds no rows, and moves offset forward by
     * the number of rows read. With offset 30 and 12 matching rows, the result holds 12 books and
     * offset becomes 42.
     */
    private synchronized List<Book> queryPage() {
        StringBuilder where = new StringBuilder();
        where.append("bookfollow_mem_seq=? order by ").append("bookfollow_added").append(" desc limit ? offset ").append(offset);
        String[] params = new String[] { memberSeq, String.valueOf(pageSize) };
        Cursor cr = query("bookfollow_mstr", "*", where.toString(), params);
        List<Book> items = null;
        if (cr != null) {
            if (cr.moveToFirst()) {
                items = new ArrayList<Book>();
                // Owners not found in UserCache are collected here, and their Book keeps the bare
                // User that holds only the owner number.
                ArrayList<User> fetchToCachedUsers = new ArrayList<User>();
                do {
                    Book book = new Book();
                    book.setSeq(cr.getInt(cr.getColumnIndex("bookfollow_seq")));
                    book.setAlbumNbr(cr.getString(cr.getColumnIndex("bookfollow_nbr")));
                    book.setShareImageUrl(cr.getString(cr.getColumnIndex("bookfollow_shareimageurl")));
                    book.setAlbumTick(cr.getLong(cr.getColumnIndex("bookfollow_albumtick")));
                    User user = new User();
                    user.setProvider(cr.getString(cr.getColumnIndex("bookfollow_user_nbr")));
                    UserCache userCache = new UserCache();
                    //Try load user from cache
                    User cachedUser = userCache.getUser(user.getProvider());
                    if(cachedUser != null) {
                        user = cachedUser;
                    } else {
                        //Must fetch the user and cache it
                        fetchToCachedUsers.add(user);
                    }
                    book.setOwner(user);
                    items.add(book);
                } while (cr.moveToNext());
                //Fetch users and cache it
                UserCache userCache = new UserCache();
                // Runs once after the cursor loop with every uncached owner in a single call, and
                // the list may be empty.
                userCache.fetchUsers(null, fetchToCachedUsers);
                offset += items.size();
            }
            cr.close();
            cr = null;
        }
        return items;
    }

    /**
     * In the upgrade loop, a table below 100 is created and set to 100. The next pass clears flag
     * and the pass after it records 108. A table already at 100 or above goes straight to those
     * last two passes, because this table has no column changes after 100.
     */
    @Override
    protected void init() {
        int version = getVersion("bookfollow_mstr");
        boolean flag = true;
        while (version < 108) {
            Logger.debug(getClass(), "version:" + version);
            // Implement the table creation
            if (flag) {
                if (version < 100) {
                    version = 100;
                    StringBuffer sb = new StringBuffer();
                    sb.append("create table IF NOT EXISTS ").append("bookfollow_mstr");
                    sb.append("(");
                    sb.append("bookfollow_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                    sb.append("bookfollow_nbr").append(" varchar NOT NULL default '',");
                    sb.append("bookfollow_mem_seq").append(" varchar NOT NULL default '',");
                    sb.append("bookfollow_added").append(" long NOT NULL default 0,");
                    sb.append("bookfollow_shareimageurl").append(" varchar NOT NULL default '',");
                    sb.append("bookfollow_albumtick").append(" long NOT NULL default 0,");
                    sb.append("bookfollow_user_nbr").append(" varchar not null default ''");
                    sb.append(")");
                    execSql(sb.toString());
                    setVersion(version, "bookfollow_mstr");
                    continue;
                }
                flag = false;
            } else {
                version = 108;
                setVersion(version, "bookfollow_mstr");
            }
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * callback must not be null, since getHandler is called on it before any check. With a null
     * Handler, the local first page is never read and no callback fires, though the sync still
     * runs. Otherwise the callback sees onLocalLoaded, then onSyncFailed or onSyncLoaded, then
     * onFinished, posted in that order to the Handler's thread.
     */
    public void refreshAsync(final LoadCallback<Book> callback) {
        final Handler callbackHandler = callback.getHandler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    if (callbackHandler != null) {
                        // firstPage resets offset, so this read always starts from the newest
                        // stored row.
                        final List<Book> _firstList = firstPage();
                        updateHasMore(_firstList);
                        callbackHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onLocalLoaded(_firstList);
                            }
                        });
                    }
                    //sync
                    if (!getSyncManager().syncForward("albumNewList", null)) {
                        //Callback notChanged
                        if (callbackHandler != null) {
                            // A false result from syncForward is reported as onSyncFailed, and the
                            // local page delivered earlier stands.
                            callbackHandler.post(new Runnable() {


                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onSyncFailed();
                                }
                            });
                        }
                    } else {
                        // After a successful sync, the page is read again from offset 0 so that it
                        // includes what the listener methods stored. When that page is short,
                        // hasMore falls back to the sync manager's hasNext, so more can still be
                        // signalled when the table holds fewer than 30 rows.
                        final List<Book> _newList = firstPage();
                        updateHasMore(_newList);
                        if (!hasMore)
                            hasMore = getSyncManager().hasNext();
                        if (callbackHandler != null) {
                            callbackHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onSyncLoaded(_newList);
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Posted even after an exception, so the caller gets onFinished whenever a
                    // Handler exists.
                    if (callbackHandler != null)
                        callbackHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onFinished();
                            }
                        });}
            }
        }).start();
    }


    /**
     * Removes only the current member's rows. extData is not used, which is why clearAll can pass
     * null.
     */
    @Override
    public void onClear(Map<String, String> extData) {
        delete("bookfollow_mstr", "bookfollow_mem_seq=?", new String[] { memberSeq });
    }

    /**
     * Each element of Rows becomes one new row for this member, with "added" multiplied by 1000 (5
     * becomes 5000). Inserts never replace existing rows: bookfollow_seq autoincrements and
     * bookfollow_nbr has no unique constraint, so an album number that arrives twice is stored
     * twice.
     */
    @Override
    public void onRows(Map<String, String> extData, JSONObject jsonObject) {
        if (jsonObject == null || !jsonObject.has("Rows"))
            return;
        try {
            JSONArray rows = jsonObject.getJSONArray("Rows");
            if (rows == null || rows.length() == 0)
                return;
            JSONObject row = null;
            int count = rows.length();
            for (int i = 0; i < count; i++) {
                try {
                    row = rows.getJSONObject(i);
                    String _nbr = AppUtils.getString(row, "AlbumNbr", "");
                    String _shareurl = AppUtils.getString(row, "ShareImageUrl", "");
                    long _albumtick = AppUtils.getLong(row, "AlbumTick", 0);
                    long _added = AppUtils.getLong(row, "added", 0) * 1000;
                    String _username = AppUtils.getString(row, "UserNbr", "");

                    ContentValues cv = new ContentValues();
                    cv.put("bookfollow_mem_seq", memberSeq);
                    cv.put("bookfollow_nbr", _nbr);
                    cv.put("bookfollow_albumtick", _albumtick);
                    cv.put("bookfollow_shareimageurl", _shareurl);
                    cv.put("bookfollow_added", _added);
                    cv.put("bookfollow_user_nbr", _username);
                    insert("bookfollow_mstr", cv);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
        }

    }

    /**
     * Deletes this member's rows whose album number appears in rows, with one bound placeholder
     * per element. Three numbers give "bookfollow_mem_seq=? and bookfollow_nbr in (?,?,?)" with
     * arguments [memberSeq, n1, n2, n3].
     */
    @Override
    public void onDeleteRows(JSONArray rows) {
        if (rows == null || rows.length() == 0)
            return;
        StringBuilder where = new StringBuilder();
        where.append("bookfollow_mem_seq=? and ").append("bookfollow_nbr").append(" in ");
        where.append("(");
        List<String> args = new ArrayList<String>();
        args.add(memberSeq);
        int count = rows.length();
        for (int i = 0; i < count; i++) {
            try {
                args.add(rows.getString(i));
                where.append("?");
                where.append((i != count - 1) ? "," : ")");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        delete("bookfollow_mstr", where.toString(), args.toArray(new String[0]));
    }


    /**
     * Starts paging again from the newest row. The method is synchronized so that offset cannot
     * move between the reset and the read.
     */
    public synchronized List<Book> firstPage() {
        offset = 0;
        return queryPage();
    }

    /**
     * Reads the next local page only and never syncs, and callback must be non-null, as in
     * refreshAsync. The count, the read and the hasMore update all run under the store's lock, so
     * a concurrent firstPage cannot shift offset between them.
     */
    public void loadMoreAsync(final LoadCallback<Book> callback) {
        final Handler callbackHandler = callback.getHandler();
        new Thread(new Runnable() {

            @Override
            public void run() {
                try {
                    synchronized (BookFollowStore.this) {
                    int count = countNextPageRows();
                    Logger.debug(getClass(), "next list count:"+count);
                    // Fewer than 30 rows left marks the last page. With offset 30 and 45 rows
                    // stored, count is 15, hasMore goes false and offset ends at 45. This short or
                    // empty tail is delivered through onSyncLoaded, while a full page goes through
                    // onLocalLoaded.
                    if (count < pageSize) {
                        hasMore = false;
                        // The trailing partial page is still read, so the last follows are shown.
                        final List<Book> _newList = count > 0 ? queryPage() : new ArrayList<Book>();
                        if (callbackHandler != null) {
                            callbackHandler.post(new Runnable() {


                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onSyncLoaded(_newList);
                                }
                            });
                        }
                    } else {
                        // A full page ahead keeps hasMore true, even when those are the last rows
                        // stored.
                        hasMore = true;
                        final List<Book> _newList = queryPage();
                        if (callbackHandler != null) {
                            callbackHandler.post(new Runnable() {

                                @Override
                                public void run() {
                                    if (callback != null)
                                        callback.onLocalLoaded(_newList);
                                }
                            });
                        }
                    }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (callbackHandler != null)
                        callbackHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (callback != null)
                                    callback.onFinished();
                            }
                        });}
            }
        }).start();
    }

    public boolean isHasMore() {
        return hasMore;
    }

    /**
     * Deletes this member's rows and also clears the sync manager's ticks.
     */
    public void clearAll(){
        onClear(null);
        getSyncManager().clearTicks();
    }
}
