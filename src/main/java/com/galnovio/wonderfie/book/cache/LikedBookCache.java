/*
 * Keeps a local SQLite page cache of the books one user has liked. Rows come from the server
 * through a TickSync helper and are read back in pages of 30, newest added first. refresh and
 * loadMore each run on a new thread and read pages through loadBooks, which advances the shared
 * offset. They post results to the callback's Handler as onLocalLoaded, onSyncLoaded or
 * onSyncFailed, then onFinished. The helper writes the table through onClear, onRows and
 * onDeleteRows, so a sync has to return before the next loadFirstPage or loadBooks can see its
 * rows. hasMore is recomputed after each load and read through hasMore().
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.callback.SyncListener;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.log.Logger;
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

public class LikedBookCache extends DbHelper implements SyncListener {
    /**
     * Category handed to the TickSync helper when getSyncHelper first creates it.
     */
    private final String category = "album";
    private int pageSize = 30;
    /**
     * Position of the next page in the owner's rows. loadFirstPage resets it to 0 and loadBooks
     * advances it by the rows it read, so successive loadBooks calls walk the table page by page;
     * countRows reads it without changing it.
     */
    private int offset = 0;
    /**
     * Volatile because worker threads write it and hasMore() may read it from another thread. It
     * starts true so that a first loadMore is allowed.
     */
    private volatile boolean hasMore = true;

    /**
     * Owner whose likes are cached. It is used as the userbooklike_mem_seq filter, as the UserNbr
     * request parameter, in the sync list key and as the stamp on every inserted row.
     */
    private String userNbr;

    public LikedBookCache(String userNbr) {
        this.userNbr = userNbr;
    }

    /**
     * A full page means more rows may follow. With pageSize 30, a page of 30 sets true, while 12
     * rows, or null when nothing matched, sets false.
     */
    private void updateHasMore(List<Book> list) {
        hasMore = list != null && list.size() == pageSize;
    }

    private TickSync syncHelper;

    /**
     * Created on first use and then reused by every refresh and loadMore; synchronized so two
     * worker threads can't each build a helper.
     */
    private synchronized TickSync getSyncHelper() {
        if (syncHelper == null) {
            syncHelper = new TickSync(category, this);
        }
        return syncHelper;
    }

    /**
     * Counts the rows of the next page without reading them or moving offset. It uses the same
     * filter, order, limit and offset as loadBooks, so with offset 30 and 12 rows left it returns
     * 12.
     */
    private synchronized int countRows() {
        // The selection string carries the order and limit clauses too; the owner and page size
        // are bound as arguments, while the int offset is concatenated in.
        String sql = "userbooklike_mem_seq=? order by userbooklike_added desc limit ? offset " + offset;
        Cursor cursor = query("userbooklike_mstr", "userbooklike_seq", sql, new String[]{
                userNbr, String.valueOf(pageSize)
        });
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    /**
     * Reads one page at the current offset and builds a Book with an owner User from each row. It
     * returns null, not an empty list, when no row matches, and offset then stays put. It is
     * synchronized on this object like countRows and loadFirstPage, so reads and offset updates
     * from different threads don't interleave.
     */
    private synchronized List<Book> loadBooks() {
        String sql = "userbooklike_mem_seq=? order by userbooklike_added desc limit ? offset " + offset;
        Cursor cursor = query("userbooklike_mstr", "*", sql, new String[]{
                userNbr, String.valueOf(pageSize)
        });
        List<Book> list = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<>();
                ArrayList<User> users = new ArrayList<>();
                do {
                    Book book = new Book();
                    book.setSeq(cursor.getInt(cursor.getColumnIndex("userbooklike_seq")));
                    book.setAlbumNbr(cursor.getString(cursor.getColumnIndex("userbooklike_nbr")));
                    book.setShareImageUrl(cursor.getString(cursor.getColumnIndex("userbooklike_shareimageurl")));
                    book.setAlbumTick(cursor.getLong(cursor.getColumnIndex("userbooklike_albumtick")));

                    // The owner starts as a stub holding only the stored user number and tick, and
                    // is replaced by the UserCache entry when one exists.
                    User owner = new User();
                    owner.setProvider(cursor.getString(cursor.getColumnIndex("userbooklike_user_nbr")));
                    owner.setUserTick(cursor.getInt(cursor.getColumnIndex("userbooklike_user_tick")));
                    User cacheUser = new UserCache().getUser(owner.getProvider());
                    if (cacheUser != null) {
                        // Example: a stored tick of 5 against a cached tick of 3 queues the cached
                        // user for refetching but still shows the cached copy for now. An equal or
                        // lower stored tick uses the cached user without queueing.
                        if (owner.getUserTick() > cacheUser.getUserTick()) {
                            users.add(cacheUser);
                        }
                        owner = cacheUser;
                    } else {
                        users.add(owner);
                    }
                    book.setOwner(owner);

                    list.add(book);
                } while (cursor.moveToNext());
                // One fetchUsers call per page covers every queued owner, and it runs even when
                // nothing was queued.
                new UserCache().fetchUsers(null, users);
                // Moves offset past the rows just read, e.g. from 0 to 30 after a full page, so
                // the next loadBooks continues there.
                offset += list.size();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Creates or upgrades the table using a per-table version. A version below 100 creates the
     * table and records 100, then any version below 108 is raised to 108. Example: 0 creates the
     * table, then stores 100 and 108; 104 only stores 108; 108 or above does nothing except
     * releaseMemory, which runs on every path.
     */
    @Override
    protected void init() {
        String tableName = "userbooklike_mstr";
        int version = getVersion(tableName);
        boolean updated = version < 108;
        if (updated) {
            Logger.debug(getClass(), "version:" + version);
            if (version < 100) {
                String sql = "create table IF NOT EXISTS " + tableName + "(" +
                        "userbooklike_seq" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userbooklike_nbr" + " varchar NOT NULL default '',"+
                        "userbooklike_mem_seq" + " varchar NOT NULL default '',"+
                        "userbooklike_like_seq" + " int NOT NULL default 0,"+
                        "userbooklike_added" + " long NOT NULL default 0,"+
                        "userbooklike_shareimageurl" + " varchar NOT NULL default '',"+
                        "userbooklike_albumtick" + " long NOT NULL default 0,"+
                        "userbooklike_user_nbr" + " varchar not null default '',"+
                        "userbooklike_user_tick" + " long not null default 0" +
                        ")";
                execSql(sql);
                version = 100;
                setVersion(version, tableName);
                Logger.debug(getClass(), "version:" + version);
            }
            Logger.debug(getClass(), "version:" + version);
            setVersion(108, tableName);
        }
        DatabaseHelper.releaseMemory();
    }

    /**
     * Runs on a new thread, and callback must be non-null because its Handler is read right away.
     * With a null Handler the cached first page is not read and nothing is posted, but the server
     * sync still runs.
     */
    public void refresh(final LoadCallback<Book> callback) {
        final Handler mainHandler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // load from cache
                    if (mainHandler != null) {
                        // The cached page is posted before the network sync starts, so the UI has
                        // rows even if the sync fails.
                        final List<Book> list = loadFirstPage();
                        updateHasMore(list);
                        // post to ui thread
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onLocalLoaded(list);
                                }
                            }
                        });
                    }
                    // fetch from server and sync with local
                    Map<String, String> params = new HashMap<>();
                    params.put("UserNbr", userNbr);
                    // Scopes the shared helper's list key to this table and owner, e.g.
                    // "userbooklike_mstr_" followed by the user number; it is set before every
                    // sync call.
                    getSyncHelper().setListKey("userbooklike_mstr" + "_" + userNbr);
                    // When syncForward returns false, only onSyncFailed is posted and the cached
                    // page shown earlier stays.
                    if (!getSyncHelper().syncForward("likeNewList", params)) {
                        // 无新数据
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncFailed();
                                    }
                                }
                            });
                        }
                    } else {
                        // 有新数据
                        final List<Book> list = loadFirstPage();
                        updateHasMore(list);
                        // A short local page after a sync does not end paging by itself: the
                        // helper's hasNext decides, so loadMore can still fetch rows the server
                        // holds beyond this one.
                        if (!hasMore) {
                            hasMore = getSyncHelper().hasNext();
                        }
                        // post to ui thread
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncLoaded(list);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs after success, failure or an exception alike, so with a Handler
                    // onFinished is always posted. Posts from one thread run in order, so it comes
                    // after the earlier ones.
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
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
     * Drops every cached like of this owner; params are ignored and the field's userNbr is used.
     */
    @Override
    public void onClear(Map<String, String> params) {
        delete("userbooklike_mstr", "userbooklike_mem_seq=?", new String[]{userNbr});
    }

    @Override
    public void onRows(Map<String, String> params, JSONObject resp) {
        // A response without "Rows", or with an empty array, writes nothing. A row that throws is
        // skipped after its stack trace is printed, and the remaining rows are still inserted.
        if (resp != null && resp.has("Rows")) {
            try {
                JSONArray arr = resp.getJSONArray("Rows");
                if (arr != null && arr.length() != 0) {
                    int length = arr.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            // Each row is stamped with this cache's owner so the per-user queries
                            // and deletes find it.
                            values.put("userbooklike_mem_seq", userNbr);
                            values.put("userbooklike_like_seq", AppUtils.getInt(obj, "LikeSeq", 0));
                            values.put("userbooklike_nbr", AppUtils.getString(obj, "AlbumNbr", ""));
                            values.put("userbooklike_albumtick", AppUtils.getLong(obj, "AlbumTick", 0L));
                            values.put("userbooklike_shareimageurl", AppUtils.getString(obj, "ShareImageUrl", ""));
                            // The server's "added" value is multiplied by 1000 before it is
                            // stored, e.g. 1500 becomes 1500000; pages are ordered by this column,
                            // largest first.
                            values.put("userbooklike_added", 1000L * AppUtils.getLong(obj, "added", 0L));
                            values.put("userbooklike_user_nbr", AppUtils.getString(obj, "UserNbr", ""));
                            // Stored as sent, like every other cache, and later compared with the
                            // cached user's id in loadBooks.
                            values.put("userbooklike_user_tick", AppUtils.getLong(obj, "UserTick", 0L));
                            insert("userbooklike_mstr", values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onDeleteRows(JSONArray delArr) {
        // Deletes, in one statement, this owner's rows whose like_seq is listed, with the owner
        // bound first and the ids after it. Example: ids 7, 9, 12 give "userbooklike_mem_seq=? and
        // userbooklike_like_seq in (?,?,?)" with arguments userNbr, "7", "9", "12". A null or
        // empty array deletes nothing.
        if (delArr != null && delArr.length() != 0) {
            int length = delArr.length();
            String sql = "userbooklike_mem_seq=? and userbooklike_like_seq in (";
            List<String> args = new ArrayList<>();
            args.add(userNbr);
            for (int i = 0; i < length; i++) {
                try {
                    args.add(delArr.getString(i));
                    sql += "?";
                    sql = i != length - 1 ? sql + "," : sql + ")";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            delete("userbooklike_mstr", sql, args.toArray(new String[0]));
        }
    }

    /**
     * Resets offset and reads the first page as one synchronized step. The nested synchronized
     * loadBooks re-enters the same monitor.
     */
    public synchronized List<Book> loadFirstPage() {
        offset = 0;
        return loadBooks();
    }

    /**
     * Serves the next page from the table when a full one is already cached, and otherwise asks
     * the server for more rows first. Like refresh, it runs on a new thread and ends by posting
     * onFinished when a Handler exists.
     */
    public void loadMore(final LoadCallback<Book> callback) {
        final Handler mainHandler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // load from cache
                    int count = countRows();
                    Logger.debug(getClass(), "next list count:" + count);
                    // Example with pageSize 30 and offset 30: 30 cached rows take the local path,
                    // while 12 trigger syncBackward and then a read from offset 30.
                    if (count < pageSize) {
                        // fetch from server and sync with local
                        Map<String, String> params = new HashMap<>();
                        params.put("UserNbr", userNbr);
                        getSyncHelper().setListKey("userbooklike_mstr" + "_" + userNbr);
                        if (!getSyncHelper().syncBackward("likeOldList", params)) {
                            // 无旧数据
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncFailed();
                                        }
                                    }
                                });
                            }
                        } else {
                            // 有旧数据
                            hasMore = getSyncHelper().hasNext();
                            // hasMore comes from the helper rather than the page size. countRows
                            // left offset unchanged, so this read starts at the same position and
                            // now includes any rows the sync inserted there.
                            final List<Book> list = loadBooks();
                            // post to ui thread
                            if (mainHandler != null) {
                                mainHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncLoaded(list);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A full cached page exists, so more may follow. loadBooks reads it and
                        // advances offset.
                        hasMore = true;
                        final List<Book> list = loadBooks();
                        // post to ui thread
                        if (mainHandler != null) {
                            mainHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onLocalLoaded(list);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (mainHandler != null) {
                        mainHandler.post(new Runnable() {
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
     * Reflects the latest refresh or loadMore, and is readable from any thread because the field
     * is volatile.
     */
    public boolean hasMore() {
        return hasMore;
    }
}
