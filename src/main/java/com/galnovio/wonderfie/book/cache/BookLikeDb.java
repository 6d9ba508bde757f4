/*
 * Keeps a local SQLite table of the albums the current member has liked, keyed by the like seq the
 * server returns, and mirrors server like and unlike calls into it. like and unlike call the
 * gateway first. They write or delete the local row, and move the member's like count by one, only
 * when the response is not failed. Every query, insert and delete is scoped to MemberManager's
 * current user number, so a different signed-in member sees a different set of rows. getLikedBooks
 * rebuilds Book objects from the stored columns joined with user_mstr.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.cache.MemberCountCache;
import com.galnovio.wonderfie.member.object.User;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class BookLikeDb extends DbHelper {
    /**
     * Only insertLike takes this lock; deleteLike and the read methods run without it.
     */
    final Lock lock = new ReentrantLock();

    @Override
    protected void init() {
        // The lists left-join user_mstr, which UserCache creates.
        new UserCache();
        // Worked run on a fresh table: version 0 creates the table and sets 100. The next pass
        // finds 100 and clears createStructure. The pass after that writes the marker 108 and
        // returns. A table already at 108 skips straight to releaseMemory, and the step from 100
        // to 108 changes only the version marker.
        int version = getVersion("booklike_mstr");
        boolean createStructure = true;
        // upgrades the table step by step until it reaches version 108
        while (true) {
            if (version < 108) {
                Logger.debug(this.getClass(), "version:" + version);
                if (createStructure) {
                    if (version < 100) {
                        StringBuffer sql = new StringBuffer();
                        sql.append("create table IF NOT EXISTS ").append("booklike_mstr").append("(");
                        // booklike_seq is the primary key, so replace with a seq that already
                        // exists overwrites that row.
                        sql.append("booklike_seq").append(" int PRIMARY KEY,"); // 喜欢的seq
                        sql.append("booklike_albumnbr").append(" varchar NOT NULL default '',"); // 相册nbr
                        sql.append("booklike_mem_seq").append(" varchar NOT NULL default '',"); // 喜欢的会员ID
                        sql.append("booklike_shareimageurl").append(" varchar NOT NULL default '',"); // 相册图片
                        sql.append("booklike_albumtick").append(" long NOT NULL default 0,"); //相册的创建时间
                        sql.append("booklike_usernbr").append(" varchar NOT NULL default '',"); //相册的创建者nbr
                        sql.append("booklike_usertick").append(" long NOT NULL default 0,"); //相册的创建者ID
                        sql.append("booklike_added").append(" long NOT NULL default 0)"); //喜欢时间
                        execSql(sql.toString());
                        setVersion(100, "booklike_mstr");
                        version = 100;
                        continue;
                    }
                    createStructure = false;
                    continue;
                }
                setVersion(108, "booklike_mstr");
            }
            DatabaseHelper.releaseMemory();
            return;
        }
    }

    /**
     * Returns 0 when the cursor is null or no row matches; when several rows match, the first row
     * read is used.
     */
    private int likeSeq(String albumNbr) {
        int likeSeq = 0;
        String columns = "booklike_seq";
        String where = "booklike_albumnbr=? and booklike_mem_seq=?";
        String memberSeq = MemberManager.getInstance().getUserNumber();
        String[] whereArgs = {albumNbr, memberSeq};
        Cursor c = query("booklike_mstr", columns, where, whereArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                likeSeq = c.getInt(c.getColumnIndex("booklike_seq"));
            }
            c.close();
        }
        return likeSeq;
    }

    /**
     * insert like relation to DB
     */
    public void insertLike(int likeSeq, String albumNbr, String shareImageUrl, long albumTick, long added, String userNbr, long userTick) {
        lock.lock();
        try {
            ContentValues cv = new ContentValues();
            cv.put("booklike_seq", likeSeq);
            String mem_seq = MemberManager.getInstance().getUserNumber();
            cv.put("booklike_mem_seq", mem_seq);
            cv.put("booklike_albumnbr", albumNbr);
            cv.put("booklike_shareimageurl", shareImageUrl);
            cv.put("booklike_albumtick", albumTick);
            // A non-positive added value means "now"; like always passes 0, so likes stored
            // through like carry the local time of the insert.
            if (added > 0) {
                cv.put("booklike_added", added);
            } else {
                cv.put("booklike_added", System.currentTimeMillis());
            }
            cv.put("booklike_usernbr", userNbr);
            cv.put("booklike_usertick", userTick);
            // Exceptions from building or writing the row are printed and not rethrown, so a
            // caller such as like cannot tell whether the local write happened.
            replace("booklike_mstr", cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            lock.unlock();
        }
    }

    /**
     * delete like relation in DB
     */
    public void deleteLike(String albumNbr) {
        // Removes every row for this album and the current member, whatever their booklike_seq.
        String sql = "booklike_albumnbr=? and booklike_mem_seq=?";
        delete("booklike_mstr", sql, new String[]{albumNbr, MemberManager.getInstance().getUserNumber()});
    }

    /**
     * add like relationship on the server and store it locally
     */
    public boolean like(BaseActivity activity, Book book) {
        try {
            // The gateway request is run synchronously by ResponseParser.fromResult below, so this
            // method blocks the calling thread until it returns.
            GatewayUrl url = new GatewayUrl("album", "addLike");
            // The album nbr is sent and stored.
            String albumNbr = book.getAlbumNbr();
            url.addParam("AlbumNbr", albumNbr);
            if (activity != null) {
                // The URL is registered with the activity only while the request is in flight, and
                // is removed right after the result arrives.
                activity.addReleasable(url);
            }
            LoadResult result = ResponseParser.fromResult(url);
            if (activity != null) {
                activity.removeReleasable(url);
            }
            if (!result.isFailed()) {
                // The payload is read as a JSONObject holding LikeSeq; a missing key throws
                // JSONException, which the catch turns into a false return with nothing stored
                // locally.
                JSONObject o = (JSONObject) result.getPayload();
                int likeSeq = o.getInt("LikeSeq");
                // Book fields go into the like columns so that getLikedBooks can rebuild the same
                // Book: shareImageUrl to shareimageurl, owner provider to usernbr, and owner user
                // id into usertick.
                insertLike(likeSeq, albumNbr, book.getShareImageUrl(), book.getAlbumTick(), 0, book.getOwner().getProvider(), book.getOwner().getUserTick());

                // The local count is raised by one only after the server accepted the like; no
                // server count is read back.
                MemberCountCache memberCountCache = new MemberCountCache();
                memberCountCache.addLikeCount(MemberManager.getInstance().getUserNumber(), 1);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * delete like relationship on the server and remove it locally
     */
    public boolean unlike(BaseActivity activity, String albumNbr) {
        try {
            // If no local row exists for the album, LikeSeq is sent as "0".
            int likeSeq = likeSeq(albumNbr);
            GatewayUrl url = new GatewayUrl("album", "delLike");
            url.addParam("LikeSeq", String.valueOf(likeSeq));
            if (activity != null) {
                activity.addReleasable(url);
            }
            LoadResult result = ResponseParser.fromResult(url);
            if (activity != null) {
                activity.removeReleasable(url);
            }
            if (!result.isFailed()) {
                // The local row and the like count change only after the server reports success;
                // on failure the local like stays in place.
                deleteLike(albumNbr);

                MemberCountCache memberCountCache = new MemberCountCache();
                memberCountCache.addLikeCount(MemberManager.getInstance().getUserNumber(), -1);

                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * @return books liked by the current member, or null if there are none
     */
    public List<Book> getLikedBooks() {
        // The member number goes into the WHERE text directly, and ordering by booklike_seq desc
        // puts the highest server seq first.
        String sql = "booklike_mem_seq='" + MemberManager.getInstance().getUserNumber() + "' order by booklike_seq desc";
        List<Book> books = null;
        // The left join keeps likes whose owner has no user_mstr row; user_name, user_photo and
        // user_vip then read as null.
        Cursor c = query("booklike_mstr as a left join user_mstr as b on a.booklike_usernbr=b.user_nbr", "a.*,b.*", sql, null);
        if (c != null) {
            if (c.moveToFirst()) {
                books = new ArrayList<>();
                do {
                    Book book = new Book();

                    String albumNbr = c.getString(c.getColumnIndex("booklike_albumnbr"));
                    book.setAlbumNbr(albumNbr);
                    book.setShareImageUrl(c.getString(c.getColumnIndex("booklike_shareimageurl")));
                    book.setAlbumTick(c.getLong(c.getColumnIndex("booklike_albumtick")));
                    // The time the like was stored becomes the book's updatedAt, not the album's
                    // own update time.
                    book.setUpdatedAt(c.getLong(c.getColumnIndex("booklike_added")));

                    User user = new User();
                    user.setUserTick(c.getLong(c.getColumnIndex("booklike_usertick")));
                    user.setProvider(c.getString(c.getColumnIndex("booklike_usernbr")));
                    user.setDisplayName(c.getString(c.getColumnIndex("user_name")));
                    user.setPhotoUrl(c.getString(c.getColumnIndex("user_photo")));
                    user.setVip(c.getString(c.getColumnIndex("user_vip")));
                    // The counter comes from BookCounterLoader's cache for this album number; no
                    // network call is made here.
                    book.setCounter(BookCounterLoader.getCachedCounter(albumNbr));
                    book.setOwner(user);

                    books.add(book);
                }
                while (c.moveToNext());
            }
            c.close();
        }
        return books;
    }

    /**
     * True when at least one row exists for this album and the current member.
     */
    public boolean isLiked(String albumNbr) {
        String sql = "booklike_albumnbr=? and booklike_mem_seq=?";
        return count("booklike_mstr", sql, new String[]{albumNbr, MemberManager.getInstance().getUserNumber()}) > 0;
    }
}
