/*
 * Caches one user's books in a local SQLite table and serves them in pages of 20, newest added
 * first. Rows are synced from the server through a TickSync helper. The user number is passed to
 * each public call rather than held in a field, and the sync callbacks read it back from the
 * request params. refresh and loadMore each run on a new thread and hold pageLock for their whole
 * body, network sync included, so one thread at a time reads pages and moves the shared offset.
 * Results are posted to the callback's Handler as onLocalLoaded, onSyncLoaded or onSyncFailed,
 * then onFinished.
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
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserBookCache extends DbHelper implements SyncListener {
    private final String category = "album";
    /**
     * Rows per page; updateHasMore and loadMore compare page sizes against it.
     */
    private int pageSize = 20;
    /**
     * Next page position for this instance. loadFirstPage resets it and loadBooks advances it.
     */
    private int offset = 0;
    private volatile boolean hasMore = true;
    /**
     * Guards offset and the page reads. refresh calls loadFirstPage while already holding it,
     * which works because Java monitors are reentrant.
     */
    private final Object pageLock = new Object();

    /**
     * With pageSize 20, a page of 20 sets true, while 7 rows or null (no rows) sets false.
     */
    private void updateHasMore(List<Book> list) {
        hasMore = list != null && list.size() == pageSize;
    }

    /**
     * Counts the next page's rows at the current offset without moving it. It is not synchronized
     * itself and is called only from loadMore under pageLock. String.valueOf turns a null user
     * number into the text "null".
     */
    private int countRows(String userNbr) {
        String sql = "userbook_mem_seq=? order by userbook_added desc limit ? offset " + offset;
        Cursor cursor = query("userbook_mstr", "userbook_seq", sql, new String[]{
                String.valueOf(userNbr), String.valueOf(pageSize)
        });
        int count = 0;
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

    private TickSync syncHelper;

    private synchronized TickSync getSyncHelper() {
        if (syncHelper == null) {
            syncHelper = new TickSync(category, this);
        }
        return syncHelper;
    }

    /**
     * Reads one page of the given user's rows as Books holding only the book columns. It returns
     * null when nothing matches and advances offset only by the rows actually read. Callers hold
     * pageLock.
     */
    private List<Book> loadBooks(String userNbr) {
        String sql = "userbook_mem_seq=? order by userbook_added desc limit ? offset " + offset;
        Cursor cursor = query("userbook_mstr", "*", sql, new String[]{
                String.valueOf(userNbr), String.valueOf(pageSize)
        });
        List<Book> list = null;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                list = new ArrayList<>();
                do {
                    Book book = new Book();
                    book.setSeq(cursor.getInt(cursor.getColumnIndex("userbook_seq")));
                    book.setAlbumNbr(cursor.getString(cursor.getColumnIndex("userbook_nbr")));
                    book.setShareImageUrl(cursor.getString(cursor.getColumnIndex("userbook_shareimageurl")));
                    book.setAlbumTick(cursor.getLong(cursor.getColumnIndex("userbook_albumtick")));
                    list.add(book);
                } while (cursor.moveToNext());
                offset += list.size();
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Resets offset and reads under pageLock, so an outside call can't interleave with a running
     * refresh or loadMore.
     */
    public List<Book> loadFirstPage(String userNbr) {
        synchronized (pageLock) {
            offset = 0;
            return loadBooks(userNbr);
        }
    }

    /**
     * Same version scheme as the other caches: below 100 the table is created and 100 recorded,
     * then anything below 108 is raised to 108. For example, 0 creates the table and ends at 108,
     * while 104 only stores 108. releaseMemory runs on every path.
     */
    @Override
    protected void init() {
        String tableName = "userbook_mstr";
        int version = getVersion(tableName);
        boolean updated = version < 108;
        if (updated) {
            Logger.debug(getClass(), "version:" + version);
            if (version < 100) {
                String sql = "create table IF NOT EXISTS " + tableName + "(" +
                        "userbook_seq" + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "userbook_nbr" + " varchar NOT NULL default '',"+
                        "userbook_mem_seq" + " varchar NOT NULL default '',"+
                        "userbook_added" + " long NOT NULL default 0,"+
                        "userbook_shareimageurl" + " varchar NOT NULL default '',"+
                        "userbook_albumtick" + " long NOT NULL default 0" +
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
     * Runs on a new thread, and callback must be non-null because its Handler is read immediately.
     * With a null Handler the cached page is skipped and nothing is posted, but the sync still
     * runs.
     */
    public void refresh(final String userNbr, final LoadCallback<Book> callback) {
        final Handler mainHandler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The lock covers the cached read, the network sync and the reread, so a
                    // loadMore started meanwhile waits and then continues from the offset this
                    // refresh left.
                    synchronized (pageLock) {
                    // load from cache
                    if (mainHandler != null) {
                        final List<Book> list = loadFirstPage(userNbr);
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
                    // Scopes the shared helper to this table and user, e.g. "userbook_mstr_"
                    // followed by the user number. It is set before each sync because the same
                    // helper serves every user.
                    getSyncHelper().setListKey("userbook_mstr" + "_" + userNbr);
                    // When syncForward returns false, only onSyncFailed is posted and the cached
                    // page already shown remains.
                    if (!getSyncHelper().syncForward("albumNewList", params)) {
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
                        final List<Book> list = loadFirstPage(userNbr);
                        updateHasMore(list);
                        // A short page doesn't end paging if the helper reports that the server
                        // has more.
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
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Runs on every path, including exceptions, so with a Handler onFinished is
                    // always the last post.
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
     * params must contain "UserNbr", which refresh and loadMore always put there; only that user's
     * rows are removed.
     */
    @Override
    public void onClear(Map<String, String> params) {
        delete("userbook_mstr", "userbook_mem_seq=?", new String[]{params.get("UserNbr").toString()});
    }

    @Override
    public void onRows(Map<String, String> params, JSONObject resp) {
        if (resp != null && resp.has("Rows")) {
            try {
                JSONArray arr = resp.getJSONArray("Rows");
                if (arr != null && arr.length() != 0) {
                    // The owner is read from the request params because this cache holds no user
                    // of its own.
                    String userNbr = params.get("UserNbr").toString();
                    int length = arr.length();
                    for (int i = 0; i < length; i++) {
                        try {
                            JSONObject obj = arr.getJSONObject(i);
                            ContentValues values = new ContentValues();
                            values.put("userbook_mem_seq", userNbr);
                            values.put("userbook_nbr", AppUtils.getString(obj, "AlbumNbr", ""));
                            values.put("userbook_albumtick", AppUtils.getLong(obj, "AlbumTick", 0L));
                            values.put("userbook_shareimageurl", AppUtils.getString(obj, "ShareImageUrl", ""));
                            // The server's "added" value is stored multiplied by 1000, e.g. 1500
                            // becomes 1500000; pages sort on this column, largest first.
                            values.put("userbook_added", 1000L * AppUtils.getLong(obj, "added", 0L));
                            insert("userbook_mstr", values);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * Matches rows by userbook_nbr alone, with no owner condition, in one statement. Example:
     * numbers "a1", "b2" give "userbook_nbr in (?,?)" with those two arguments. A null or empty
     * array deletes nothing.
     */
    @Override
    public void onDeleteRows(JSONArray delArr) {
        if (delArr != null && delArr.length() != 0) {
            int length = delArr.length();
            String sql = "userbook_nbr in (";
            List<String> args = new ArrayList<>();
            for (int i = 0; i < length; i++) {
                try {
                    args.add(delArr.getString(i));
                    sql += "?";
                    sql = i != length - 1 ? sql + "," : sql + ")";
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            delete("userbook_mstr", sql, args.toArray(new String[0]));
        }
    }

    /**
     * Serves the next page from the table when a full one is cached, and otherwise fetches rows
     * from the server first. The whole step runs under pageLock on a new thread.
     */
    public void loadMore(final String userNbr, final LoadCallback<Book> callback) {
        final Handler mainHandler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    synchronized (pageLock) {
                    // load from cache
                    int count = countRows(userNbr);
                    Logger.debug(getClass(), "next list count:" + count);
                    // Example with pageSize 20 and offset 20: 20 cached rows take the local path,
                    // while 7 trigger syncBackward and then a read from offset 20.
                    if (count < pageSize) {
                        // fetch from server and sync with local
                        Map<String, String> params = new HashMap<>();
                        params.put("UserNbr", userNbr);
                        getSyncHelper().setListKey("userbook_mstr" + "_" + userNbr);
                        if (!getSyncHelper().syncBackward("albumOldList", params)) {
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
                            // left offset unchanged, so this read starts where the previous page
                            // ended and includes rows the sync just inserted.
                            final List<Book> list = loadBooks(userNbr);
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
                        // A full cached page exists, so more may follow. loadBooks then advances
                        // offset past it.
                        hasMore = true;
                        final List<Book> list = loadBooks(userNbr);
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
