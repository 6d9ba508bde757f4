/*
 * Mirrors the follower cache for the accounts one user follows: rows live in following_mstr and
 * are paged 30 at a time, newest following_added first. refresh and loadMore run on their own
 * threads, serialized by pagingLock, and share the offset that loadFirstPage resets and loadPage
 * advances. Server changes arrive through a lazily built TickSync using the followingNewList and
 * followingOldList calls. This object is that sync's SyncListener, so its onClear, onRows and
 * onDeleteRows methods are where the table is rewritten. Results go back through the
 * LoadCallback's Handler, and getHasMore exposes whether paging can continue.
 */
package com.galnovio.wonderfie.member.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.callback.SyncListener;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FollowingList extends DbHelper implements SyncListener {
    /**
     * Stored in following_mem_seq of each row and used as the filter of every query and delete,
     * keeping each user's list separate in the shared table.
     */
    private String userNbr;
    private final String kind = "follow";

    /**
     * Page length bound as the SQL limit and used as the full-page test in updateHasMore.
     */
    private int pageSize = 30;
    /**
     * Start row of the next page read; it is 0 after loadFirstPage and grows by the size of each
     * non-empty page, e.g. 0, 30, 60.
     */
    private int offset = 0;
    /**
     * Volatile because worker threads set it while the caller's thread reads it through
     * getHasMore; the initial true lets a first loadMore run.
     */
    private volatile boolean hasMore = true;
    /**
     * Serializes refresh and loadMore so no two threads move offset or run a sync at once.
     */
    private final Object pagingLock = new Object();

    private TickSync sync;

    public FollowingList(String userNbr) {
        this.userNbr = userNbr;
    }

    /**
     * True only for an exactly full page: 30 rows means more may follow, while 12 rows or a null
     * page means none.
     */
    private void updateHasMore(List<User> userList) {
        this.hasMore = userList != null && userList.size() == pageSize;
    }

    /**
     * Synchronized lazy creation so every thread uses the same TickSync, which receives this
     * object as its listener.
     */
    private synchronized TickSync getSync() {
        if (sync == null) {
            sync = new TickSync(kind, this);
        }

        return sync;
    }

    /**
     * Upgrades the schema to version 108. A fresh install at 0 creates the table and stores 100 on
     * the first pass, then stores 108 on the second; versions 100 to 107 go straight to 108, and
     * 108 or above leaves the loop unentered.
     */
    @Override
    protected void init() {
        int version = getVersion("following_mstr");

        while (version < 108) {
            Logger.debug(getClass(), "version:" + version);
            boolean isContinue = true;

            if (version < 100) {
                //user 列表
                StringBuffer userList = new StringBuffer();
                userList.append("create table IF NOT EXISTS ").append("following_mstr").append("(")
                        .append("following_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,")
                        .append("following_mem_seq").append(" varchar NOT NULL default '',")
                        .append("following_follow_seq").append(" int not null default 0,")
                        .append("following_added").append(" long NOT NULL default 0,")
                        .append("following_user_nbr").append(" varchar not null default ''")
                        .append(")");
                // The IF NOT EXISTS guard makes this step harmless if the table exists while the
                // stored version is still below 100.
                execSql(userList.toString());

                // Defers the jump to 108 to the loop's next pass.
                isContinue = false;
                version = 100;
                setVersion(version, "following_mstr");
            }

            if (isContinue) {
                version = 108;
                setVersion(version, "following_mstr");
            }
        }

        DatabaseHelper.releaseMemory();
    }

    /**
     * 刷新数据
     * 先返回本地第1页数据，再从服务器同步最新数据
     */
    public void refresh(final LoadCallback<User> callback) {
        // getHandler runs on the caller's thread, so the callback must not be null. Without a
        // handler the local first page is skipped and nothing is reported, yet the sync still
        // runs.
        final Handler handler = callback.getHandler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                // The lock covers the local read, the sync and the second read, so a concurrent
                // loadMore cannot observe offset mid-refresh.
                synchronized (pagingLock) {
                try {
                    //首次先获取本地数据
                    if (handler != null) {
                        // Resets offset to 0; after the read offset equals the number of rows
                        // returned.
                        final List<User> list = loadFirstPage();
                        updateHasMore(list);

                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onLocalLoaded(list);
                                }
                            }
                        });
                    }

                    Map<String, String> data = new HashMap<String, String>();
                    data.put("UserNbr", userNbr);

                    // Keys the sync state to this user's following list.
                    getSync().setListKey("following_mstr_" + userNbr);

                    // If the forward sync succeeds, the first page is read again, since the
                    // listener methods onClear, onRows and onDeleteRows are what update
                    // following_mstr.
                    if (getSync().syncForward("followingNewList", data)) {
                        final List<User> list = loadFirstPage();
                        updateHasMore(list);

                        // A short page still allows more when the sync's hasNext reports older
                        // rows for loadMore to fetch.
                        if (!hasMore) {
                            hasMore = getSync().hasNext();
                        }

                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncLoaded(list);
                                    }
                                }
                            });
                        }
                    } else {
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncFailed();
                                    }
                                }
                            });
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Done in finally so onFinished is posted on every path, queued behind any
                    // result already posted to the Handler.
                    if (handler != null) {
                        handler.post(new Runnable() {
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
            }
        }).start();
    }

    /**
     * Drops all rows stored for this user; params is not consulted.
     */
    @Override
    public void onClear(Map<String, String> params) {
        //清空本地数据
        delete("following_mstr", "following_mem_seq=?", new String[]{userNbr});
    }

    /**
     * Adds a following_mstr row for each Rows entry, tagged with userNbr. The added value is
     * multiplied by 1000 before storing, and missing fields default to 0 or the empty string
     * through AppUtils. One bad entry is printed and skipped, and a Rows value that is not an
     * array is ignored silently. Only following_seq is unique, so repeated calls add further rows.
     */
    @Override
    public void onRows(Map<String, String> params, JSONObject result) {
        if (result != null) {
            if (result.has("Rows")) {
                try {
                    JSONArray rows = result.getJSONArray("Rows");
                    if (rows != null) {
                        if (rows.length() != 0) {
                            JSONObject row;
                            int num = rows.length();

                            for (int i=0; i < num; i++) {
                                try {
                                    row = rows.getJSONObject(i);

                                    ContentValues cv = new ContentValues();
                                    cv.put("following_mem_seq", userNbr);

                                    cv.put("following_follow_seq", AppUtils.getInt(row, "FollowSeq", 0));
                                    cv.put("following_added", AppUtils.getLong(row, "added", 0l)*1000);
                                    cv.put("following_user_nbr", AppUtils.getString(row, "UserNbr", ""));

                                    insert("following_mstr", cv);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {

                }
            }
        }
    }

    /**
     * Removes this user's rows whose following_follow_seq is in the given list, with one
     * placeholder per value. For ["3","8","11"] the clause ends in (?,?,?) with args userNbr, "3",
     * "8", "11". A null or empty list skips the delete.
     */
    @Override
    public void onDeleteRows(JSONArray list) {
        if (list != null) {
            if (list.length() != 0) {
                int num = list.length();

                String where = "following_mem_seq=? and following_follow_seq in (";
                List<String> args = new ArrayList<String>();
                args.add(userNbr);
                for (int i=0; i < num; i++) {
                    try {
                        args.add(list.getString(i));
                        where += "?";

                        if (i != num-1) {
                            where += ",";
                        } else {
                            where += ")";
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                delete("following_mstr", where, args.toArray(new String[0]));
            }
        }
    }

    /**
     * Restarts paging from the newest row; refresh calls it while holding pagingLock.
     */
    public List<User> loadFirstPage() {
        offset = 0;
        return loadPage();
    }

    /**
     * Reads the next page locally if a full page is already stored past offset, otherwise syncs
     * older rows from the server first. It follows the same Handler, threading and non-null
     * callback rules as refresh.
     */
    public void loadMore(final LoadCallback<User> callback) {
        final Handler handler = callback.getHandler();

        new Thread(new Runnable() {
            @Override
            public void run() {
                synchronized (pagingLock) {
                try {
                    //查看本地db中的数量，判断是直接从本地db取，还是从服务器拉下来再取
                    final int count = countRows();
                    Logger.debug(getClass(), "next list count:" + count);

                    // Example: offset 60 with 75 stored rows leaves count 15, below 30, so the
                    // server is asked; with 90 or more stored rows count is 30 and the table alone
                    // serves the page.
                    if (count < pageSize) {
                        //Load from server
                        Map<String, String> data = new HashMap<String, String>();
                        data.put("UserNbr", userNbr);

                        getSync().setListKey("following_mstr_" + userNbr);

                        if (getSync().syncBackward("followingOldList", data)) {
                            // Here hasMore follows the server's hasNext rather than the page size.
                            hasMore = getSync().hasNext();

                            //取本地db中数据
                            final List<User> list = loadPage();

                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncLoaded(list);
                                        }
                                    }
                                });
                            }
                        } else {
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncFailed();
                                        }
                                    }
                                });
                            }
                        }

                    } else {
                        // A full page is stored ahead, so more is assumed; when the stock runs
                        // short, the next loadMore goes to the server.
                        hasMore = true;

                        //直接取本地db中数据
                        final List<User> list = loadPage();

                        if (handler != null) {
                            handler.post(new Runnable() {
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
                    if (handler != null) {
                        handler.post(new Runnable() {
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
            }
        }).start();
    }

    /**
     * Returns how many rows a loadPage would get now, at most pageSize, leaving offset untouched.
     * The where string carries order by, limit and the appended offset text, and only userNbr and
     * pageSize are bound.
     */
    private int countRows() {
        int result = 0;

        String where = "following_mem_seq=? order by following_added desc limit ? offset " + offset;
        String[] args = new String[] {
                userNbr,
                String.valueOf(pageSize)
        };

        Cursor cursor = query("following_mstr", "following_seq", where, args);
        if (cursor != null) {
            result = cursor.getCount();

            cursor.close();
        }

        return result;
    }

    /**
     * Reads up to pageSize rows at offset, newest first, building a User from following_user_nbr.
     * Cached users come from UserCache; the rest are placeholders holding only the provider,
     * passed as one batch to fetchUsers and returned in the same list. With no rows it returns
     * null and offset stays put.
     */
    private List<User> loadPage() {
        List<User> result = null;

        String where = "following_mem_seq=? order by following_added desc limit ? offset " + offset;
        String[] args = new String[] {
                userNbr,
                String.valueOf(pageSize)
        };

        Cursor cursor = query("following_mstr", "*", where, args);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                result = new ArrayList<User>();
                User user;
                List<User> needLoadUserList = new ArrayList<User>();

                do {
                    user = new User();

                    user.setProvider(cursor.getString(cursor.getColumnIndex("following_user_nbr")));

                    //先从UserCache中取
                    UserCache cache = new UserCache();
                    User cachedUser = cache.getUser(user.getProvider());
                    if (cachedUser != null) {
                        user = cachedUser;
                    } else {
                        needLoadUserList.add(user);
                    }

                    result.add(user);
                } while (cursor.moveToNext());

                //获取缺少的user信息
                UserCache cache = new UserCache();
                cache.fetchUsers(null, needLoadUserList);

                // Each successful read moves offset forward, so repeated calls walk down the list
                // page by page.
                offset = offset + result.size();
            }

            cursor.close();
        }

        return result;
    }

    /**
     * Checked by the caller after a callback to decide whether more pages can be requested.
     */
    public boolean getHasMore() {
        return hasMore;
    }
}
