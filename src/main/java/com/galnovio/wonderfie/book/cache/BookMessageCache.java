/*
 * Caches album messages for the signed-in member in the bookmsg_mstr table and serves them to a
 * LoadCallback one page at a time. refresh and loadMore each run on a new thread. They read pages
 * through queryMsgs and post results, sync failures and a final onFinished to the callback's
 * Handler. Both share the offset and hasMore fields, so page order depends on loadFirstPage
 * resetting offset before loadMore advances it. New and deleted rows arrive through the
 * SyncListener methods, because getSyncManager registers this cache with the TickSync it creates.
 * Each read joins user_mstr to get owner details.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Handler;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.apn.data.NotifyStore;
import com.galnovio.wonderfie.book.object.BookDetail;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.callback.SyncListener;
import com.galnovio.wonderfie.callback.TickSync;
import com.galnovio.wonderfie.gui.BaseActivity;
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

public class BookMessageCache extends DbHelper implements SyncListener {
    /**
     * Category name passed to the TickSync that getSyncManager builds.
     */
    private final String category = "album";
    /**
     * Created lazily by getSyncManager and shared by the refresh and loadMore threads.
     */
    private TickSync syncManager;

    /**
     * Rows per page. It is the SQL limit and also the size a page must reach to count as full.
     */
    private int pageSize = 20;
    /**
     * Row position of the next page to read. loadFirstPage resets it to 0 and queryMsgs advances
     * it.
     */
    private int offset = 0;
    /**
     * Volatile because worker threads write it while canLoadMore reads it on the caller's thread.
     */
    private volatile boolean hasMore = true;

    /**
     * Delivers the cached first page before syncing forward, so the list fills without waiting for
     * the network. After a successful syncForward the first page is read again, since onRows may
     * have inserted newer rows at the top. onFinished is posted from finally, so it follows
     * success, sync failure and exceptions alike.
     */
    public void refresh(final LoadCallback<BookDetail> callback) {
        final Handler callbackHandler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The local first page is read only when there is a Handler to deliver it;
                    // without one the sync still runs.
                    if (callbackHandler != null) {
                        final List<BookDetail> books = loadFirstPage();
                        updateHasMore(books);

                        callbackHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (callback != null) {
                                    callback.onLocalLoaded(books);
                                }
                            }
                        });
                    }

                    // The list key is the table name plus the member number, for example
                    // bookmsg_mstr_42 for member 42.
                    getSyncManager().setListKey("bookmsg_mstr_" + MemberManager.getInstance().getUserNumber());
                    if (!getSyncManager().syncForward("msgNewList", null)) {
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
                        // Reads from offset 0 again because rows newer than those already shown
                        // may have been stored by the sync.
                        final List<BookDetail> books = loadFirstPage();
                        updateHasMore(books);

                        if (callbackHandler != null) {
                            callbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onSyncLoaded(books);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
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
     * A page holding exactly pageSize items means more may follow: 20 items sets hasMore to true,
     * while 13 items or null sets it to false. The count is of built BookDetail objects, which can
     * be fewer than the rows read when an album is not in BookRepository.
     */
    private void updateHasMore(List<BookDetail> books) {
        hasMore = books != null && books.size() == pageSize;
    }

    /**
     * Synchronized like queryMsgs, so resetting offset and reading the page happen under one
     * monitor and a loadMore thread cannot move offset in between.
     */
    public synchronized List<BookDetail> loadFirstPage() {
        offset = 0;
        return queryMsgs();
    }

    /**
     * When a full page is already stored past the current offset, the page is read from the cache.
     * Otherwise older messages are fetched with syncBackward first, and hasMore is taken from the
     * sync manager rather than from the page size.
     */
    public void loadMore(final LoadCallback<BookDetail> callback) {
        final Handler callbackHandler = callback.getHandler();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Example: with offset 40 and only 12 stored rows past it, 12 < 20, so older
                    // messages are synced before reading.
                    if (countCachedMsgs() < pageSize) {
                        getSyncManager().setListKey("bookmsg_mstr_" + MemberManager.getInstance().getUserNumber());
                        if (!getSyncManager().syncBackward("msgOldList", null)) {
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
                            // Set before queryMsgs so that canLoadMore reflects whether the sync
                            // manager reports older messages.
                            hasMore = getSyncManager().hasNext();
                            final List<BookDetail> books = queryMsgs();
                            if (callbackHandler != null) {
                                callbackHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (callback != null) {
                                            callback.onSyncLoaded(books);
                                        }
                                    }
                                });
                            }
                        }
                    } else {
                        // A full local page is present, so another page is assumed to follow.
                        hasMore = true;
                        final List<BookDetail> books = queryMsgs();

                        if (callbackHandler != null) {
                            callbackHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    if (callback != null) {
                                        callback.onLocalLoaded(books);
                                    }
                                }
                            });
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if(callbackHandler != null) {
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

    public boolean canLoadMore() {
        return hasMore;
    }

    /**
     * Counts at most pageSize rows starting at offset, so the result lies between 0 and 20. Only
     * bookmsg_seq is selected because just the row count is used.
     */
    private int countCachedMsgs() {
        int count = 0;
        Cursor cursor = query("bookmsg_mstr", "bookmsg_seq",
                "bookmsg_mem_seq=?"
                        + " order by bookmsg_seq desc limit ? offset " + offset,
                new String[]{String.valueOf(MemberManager.getInstance().getUserNumber()), String.valueOf(pageSize)});
        if (cursor != null) {
            count = cursor.getCount();
            cursor.close();
        }

        return count;
    }

    /**
     * Returns null, not an empty list, when the cursor is null or has no rows at offset. Rows come
     * newest first by bookmsg_seq. Owner fields come from user_mstr through a left join, so they
     * are null for a user not stored there.
     */
    private synchronized List<BookDetail> queryMsgs() {
        List<BookDetail> books = null;
        Cursor cursor = query("bookmsg_mstr as a left join user_mstr as b on a.bookmsg_userNbr=b.user_nbr", "a.*,b.*",
                "bookmsg_mem_seq=?"
                        + " order by bookmsg_seq desc limit ? offset " + offset,
                new String[]{String.valueOf(MemberManager.getInstance().getUserNumber()), String.valueOf(pageSize)});
        if (cursor != null) {

            if (cursor.moveToFirst()) {
                books = new ArrayList<BookDetail>();
                BookRepository repository = new BookRepository();

                do {
                    BookDetail book = new BookDetail();

                    // A row whose album number yields no MyBook produces no BookDetail and is left
                    // out of the page.
                    MyBook my = repository.findBookByNbr(cursor.getString(cursor.getColumnIndex("bookmsg_nbr")));
                    if (my != null) {
                        book.setBook(my);

                        book.setSeq(cursor.getInt(cursor.getColumnIndex("bookmsg_seq")));
                        book.setContent(cursor.getString(cursor.getColumnIndex("bookmsg_content")));
                        book.setLastUpdated(cursor.getLong(cursor.getColumnIndex("bookmsg_added")));
                        book.setMsgType(cursor.getString(cursor.getColumnIndex("bookmsg_type")));

                        User user = new User();
                        user.setProvider(cursor.getString(cursor.getColumnIndex("bookmsg_userNbr")));
                        user.setUserTick(cursor.getLong(cursor.getColumnIndex("bookmsg_userTick")));

                        user.setDisplayName(cursor.getString(cursor.getColumnIndex("user_name")));
                        user.setPhotoUrl(cursor.getString(cursor.getColumnIndex("user_photo")));
                        user.setVip(cursor.getString(cursor.getColumnIndex("user_vip")));


                        book.setOwner(user);

                        books.add(book);
                    }
                } while (cursor.moveToNext());

                // offset advances by the cursor's row count, not by the number of BookDetail
                // objects built. Rows whose album is not found in BookRepository are still
                // counted, so they are not read again.
                offset += cursor.getCount();
            }

            cursor.close();
        }

        // Owners of the page are handed to UserCache.fetchUsers with no activity, and the result
        // is ignored here.
        if (books != null && books.size() > 0) {
            checkUsers(null, books);
        }
        return books;
    }

    /**
     * Returns true for a null or empty list without creating a UserCache. Otherwise it returns
     * what fetchUsers returns for the list of owners, in which duplicates are kept.
     */
    private boolean checkUsers(BaseActivity ctx, List<BookDetail> books) {
        if (books != null && books.size() != 0) {
            List<User> users = new ArrayList<User>();

            int size = books.size();
            for(int i = 0; i < size; i++) {
                users.add(books.get(i).getOwner());
            }

            UserCache cache = new UserCache();

            return cache.fetchUsers(ctx, users);

        } else {
            return true;
        }
    }

    /**
     * The loop runs at most twice. From version 0 it creates the table, records 100 and loops
     * again to record 108. From any version between 100 and 107 it records 108 at once.
     */
    @Override
    protected void init() {
        // The lists left-join user_mstr, which UserCache creates.
        new UserCache();
        int version = getVersion("bookmsg_mstr");
        while (version < 108) {
            Logger.debug(getClass(), "version:" + version);
            if (version < 100) {
                execSql("create table IF NOT EXISTS " + "bookmsg_mstr" + "("
                        + "bookmsg_seq" + " INTEGER PRIMARY KEY,"
                        + "bookmsg_nbr" + " varchar NOT NULL default '',"
                        + "bookmsg_mem_seq" + " varchar NOT NULL default '',"
                        + "bookmsg_type" + " varchar NOT NULL default '',"
                        + "bookmsg_content" + " varchar NOT NULL default '',"
                        + "bookmsg_added" + " long NOT NULL default 0,"
                        + "bookmsg_userNbr" + " varchar NOT NULL default '',"
                        + "bookmsg_userTick" + " long NOT NULL default 0"
                        + ")");
                setVersion(100, "bookmsg_mstr");
                version = 100;
            } else {
                // upgrading from 100 to 108 needs no schema change
                Logger.debug(getClass(), "version:" + version);
                setVersion(108, "bookmsg_mstr");
                break;
            }
        }
        DatabaseHelper.releaseMemory();
    }

    @Override
    public void onClear(Map<String, String> lastKey) {
        // Only the signed-in member's rows: the queries and inserts are filtered by bookmsg_mem_seq.
        delete("bookmsg_mstr", "bookmsg_mem_seq=?", new String[]{MemberManager.getInstance().getUserNumber()});
    }

    /**
     * Each element of Rows is written with replace and tagged with the current member number. A
     * row that throws is skipped and the rest are still stored. A missing or empty Rows array
     * stores nothing.
     */
    @Override
    public void onRows(Map<String, String> lastKey, JSONObject response) {
        if (response != null && response.has("Rows")) {
            try {
                JSONArray rows = response.getJSONArray("Rows");
                if (rows == null || rows.length() == 0) {
                    return;
                }
                int size = rows.length();
                for (int i = 0; i < size; ++i) {
                    try {
                        JSONObject row = rows.getJSONObject(i);

                        ContentValues values = new ContentValues();
                        // bookmsg_seq is the primary key, so replace overwrites a message
                        // received again. Rows without MsgSeq all get 0 and replace one another.
                        values.put("bookmsg_seq", AppUtils.getInt(row, "MsgSeq", 0));
                        values.put("bookmsg_mem_seq", MemberManager.getInstance().getUserNumber());
                        values.put("bookmsg_type", AppUtils.getString(row, "Type", ""));
                        values.put("bookmsg_nbr", AppUtils.getString(row, "AlbumNbr", ""));
                        values.put("bookmsg_content", AppUtils.getString(row, "Msg", ""));
                        // The added value is multiplied by 1000 before storing, so 1700 is stored
                        // as 1700000 and later read into lastUpdated.
                        values.put("bookmsg_added", AppUtils.getLong(row, "added", 0L) * 1000L);
                        values.put("bookmsg_userNbr", AppUtils.getString(row, "UserNbr", ""));
                        values.put("bookmsg_userTick", AppUtils.getLong(row, "UserTick", 0L));

                        replace("bookmsg_mstr", values);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                //ignore
            }
        }
    }

    /**
     * Builds one IN clause from the sequence numbers and deletes in a single statement with no
     * bound arguments. For example, [3, 7, 9] becomes bookmsg_seq in (3,7,9).
     */
    @Override
    public void onDeleteRows(JSONArray rows) {
        if (rows == null || rows.length() == 0) {
            return;
        }
        int size = rows.length();
        String where = "bookmsg_seq in (";
        for (int i = 0; i < size; ++i) {
            try {
                where += rows.getInt(i);
                if (i != size - 1) {
                    where += ",";
                } else {
                    where += ")";
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        delete("bookmsg_mstr", where, null);
    }

    /**
     * Returns true when NotifyStore reports that the wfAlbum notifications are not all read.
     */
    public static boolean isAlbumFlagCleared() {
        return !(new NotifyStore().isAllRead("wfAlbum"));
    }

    /**
     * Marks wfAlbum as read first, then sends the book message action through WFApp.sendAction.
     */
    public static void notifyAlbumChanged() {
        (new NotifyStore()).markRead("wfAlbum");
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.msg");
    }

    /**
     * Synchronized so the refresh and loadMore threads cannot each build their own TickSync. The
     * single instance is created with this cache as its listener.
     */
    private synchronized TickSync getSyncManager() {
        if (syncManager == null) {
            syncManager = new TickSync(category, this);
        }
        return syncManager;
    }

}
