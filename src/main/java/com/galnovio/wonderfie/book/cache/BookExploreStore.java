/*
 * Fetches one album's details from the "album/albumInfo" gateway call and keeps a local copy in
 * the bookexplore_mstr table, so the album can later be rebuilt from the database with its owner's
 * profile columns joined in. fetchBook turns the JSON response into a Book, writes its like and
 * comment counts to BookCounterCache and stores the raw values as a table row. queryBook reads
 * that row back, left-joined to user_mstr on the owner number. init creates and upgrades the
 * table, recording its schema version through getVersion and setVersion.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookExploreStore extends DbHelper {

    /**
     * Returns null when the request reports an error. When an exception is thrown, it returns
     * whatever Book was built so far: null if the failure came while parsing the response before
     * the Book was created, and a partly filled Book if it came later, for example from the page
     * URL array, the counter cache or the database write.
     */
    public Book fetchBook(BaseActivity activity, String albumNbr) {
        Book book = null;
        Logger.debug(getClass(), "current:" + System.currentTimeMillis());
        try {
            HttpRequest req = new GatewayUrl("album", "albumInfo", false);
            req.addParam("AlbumNbr", albumNbr);
            // The request is registered with the activity only while the post runs, and is
            // unregistered once post returns normally.
            if (activity != null) {
                activity.addReleasable(req);
            }

            req.post();
            if(activity != null) {
                activity.removeReleasable(req);
            }

            if (req.getError()) {
                return null;
            }

            // The album fields sit under the "Data" object, and each field is read with a default
            // of an empty string or zero, so a response that lacks a field still yields a Book.
            JSONObject jsonObject = new JSONObject(req.getResponseText());
            JSONObject row = jsonObject.getJSONObject("Data");
            String nbr = AppUtils.getString(row, "AlbumNbr", "");
            String name = AppUtils.getString(row, "name", "");
            String shareLink = AppUtils.getString(row, "ShareLink", "");
            String shareImageUrl = AppUtils.getString(row, "ShareImageUrl", "");
            String pageUrls = AppUtils.getString(row, "PageUrls", "");
            String userNbr = AppUtils.getString(row, "UserNbr", "");
            long userTick = AppUtils.getLong(row, "UserTick", 0);
            // The server's "added" value is multiplied by 1000 before it is stored on the Book and
            // in the row, so 1700 becomes 1700000.
            long added = AppUtils.getLong(row, "added", 0) * 1000;
            int likeCnt = AppUtils.getInt(row, "LikeCnt", 0);
            int commentCnt = AppUtils.getInt(row, "CommentCnt", 0);
            long albumTick = AppUtils.getLong(row, "AlbumTick", 0);
            String layers = AppUtils.getString(row, "layers", "");
            int tplSeq = AppUtils.getInt(row, "TplSeq", 0);

            book = new Book();
            book.setAlbumNbr(nbr);
            book.setTitle(name);
            book.setShareUrl(shareLink);
            book.setShareImageUrl(shareImageUrl);
            // PageUrls is a JSON array carried as a string. It is parsed only when it is
            // non-empty, and a malformed value throws into the outer catch after the Book already
            // exists.
            if (!TextUtils.isEmpty(pageUrls)) {
                book.setPagesJson(new JSONArray(pageUrls));
            }
            book.setLayersJson(layers);
            book.setTplSeq(tplSeq);
            User newUser = new User();
            newUser.setUserTick(userTick);
            newUser.setProvider(userNbr);
            UserCache userCache = new UserCache();
            // A cached user replaces the one built here, so userTick and userNbr from this
            // response are dropped when a cache entry exists.
            User cachedUser = userCache.getUser(newUser.getProvider());
            if (cachedUser != null) {
                newUser = cachedUser;
            }
            book.setOwner(newUser);
            book.setUpdatedAt(added);
            book.setAlbumTick(albumTick);
            BookCounter counter = new BookCounter();
            counter.setLikeCnt(likeCnt);
            counter.setCommentCnt(commentCnt);
            book.setCounter(counter);

            // The counts also go to the shared counter cache, where BookListLoader looks them up
            // by album number when it builds list entries.
            BookCounterCache counterCache = new BookCounterCache();
            counterCache.saveCounter(nbr, likeCnt, commentCnt);

            // The row keeps the raw response values, including pageUrls as the unparsed string and
            // the response's userNbr and userTick, even when a cached user was used for the Book.
            ContentValues cv = new ContentValues();
            cv.put("bookexplore_nbr", nbr);
            cv.put("bookexplore_name", name);
            cv.put("bookexplore_sharelink", shareLink);
            cv.put("bookexplore_shareimageurl", shareImageUrl);
            cv.put("bookexplore_pageurls", pageUrls);
            cv.put("bookexplore_usernbr", userNbr);
            cv.put("bookexplore_usertick", userTick);
            cv.put("bookexplore_layers", layers);
            cv.put("bookexplore_tpl_seq", tplSeq);
            cv.put("bookexplore_added", added);
            cv.put("bookexplore_likecnt", likeCnt);
            cv.put("bookexplore_commentcnt", commentCnt);
            cv.put("bookexplore_tick", albumTick);
            // bookexplore_nbr is the table's primary key, so the table can hold only one row per
            // album number.
            replace("bookexplore_mstr", cv);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return book;
    }
    
    /**
     * Rebuilds a Book from the stored row for albumNbr, or returns null when no row matches or the
     * query gives no cursor. The left join keeps the album row even when no user_mstr row matches,
     * and in that case the owner's name, photo and vip come back null.
     */
    public Book queryBook(String albumNbr) {
        Book book = null;
        StringBuilder where = new StringBuilder();
        where.append("bookexplore_nbr=?");
        // Both tables are selected with a.*,b.*. Their column names carry different prefixes, so
        // getColumnIndex finds each one by its bare name.
        Cursor cr = query(new StringBuilder().append("bookexplore_mstr as a").append(" left join ").append("user_mstr as b").append(" on ").append("a.bookexplore_usernbr=b.user_nbr").toString(), "a.*,b.*", where.toString(), new String[] { String.valueOf(albumNbr) });
        if (cr != null) {
            if (cr.moveToFirst()) {
                book = new Book();
                book.setAlbumNbr(cr.getString(cr.getColumnIndex("bookexplore_nbr")));
                book.setTitle(cr.getString(cr.getColumnIndex("bookexplore_name")));
                book.setShareUrl(cr.getString(cr.getColumnIndex("bookexplore_sharelink")));
                book.setShareImageUrl(cr.getString(cr.getColumnIndex("bookexplore_shareimageurl")));
                String pageUrls = cr.getString(cr.getColumnIndex("bookexplore_pageurls"));
                // A stored page list that fails to parse is logged, and the Book is still returned
                // without pages.
                if(!TextUtils.isEmpty(pageUrls)) {
                    JSONArray array = null;
                    try {
                        array = new JSONArray(pageUrls);
                        book.setPagesJson(array);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                book.setLayersJson(cr.getString(cr.getColumnIndex("bookexplore_layers")));
                book.setTplSeq(cr.getInt(cr.getColumnIndex("bookexplore_tpl_seq")));
                book.setUpdatedAt(cr.getLong(cr.getColumnIndex("bookexplore_added")));
                // The owner number and tick come from this table, while the display name, photo
                // and vip come from the joined user row.
                User newUser = new User();
                newUser.setProvider(cr.getString(cr.getColumnIndex("bookexplore_usernbr")));
                newUser.setUserTick(cr.getLong(cr.getColumnIndex("bookexplore_usertick")));
                newUser.setDisplayName(cr.getString(cr.getColumnIndex("user_name")));
                newUser.setPhotoUrl(cr.getString(cr.getColumnIndex("user_photo")));
                newUser.setVip(cr.getString(cr.getColumnIndex("user_vip")));
                book.setOwner(newUser);
                BookCounter counter = new BookCounter();
                counter.setCommentCnt(cr.getInt(cr.getColumnIndex("bookexplore_commentcnt")));
                counter.setLikeCnt(cr.getInt(cr.getColumnIndex("bookexplore_likecnt")));
                book.setCounter(counter);

                book.setAlbumTick(cr.getLong(cr.getColumnIndex("bookexplore_tick")));
            }
            cr.close();
            cr = null;
        }
        return book;
    }

    /**
     * Upgrades run as a step loop that handles one version range per pass until the version
     * reaches 108. From 0 the passes create the table and set 100, add the layers and tpl_seq
     * columns and set 107, then clear flag, and a final pass records 108. A table already at 107
     * takes one pass that only clears flag, then records 108.
     */
    @Override
    protected void init() {
        // The lists left-join user_mstr, which UserCache creates.
        new UserCache();
        int version = getVersion("bookexplore_mstr");
        boolean flag = true;
        while (version < 108) {
            Logger.debug(getClass(), "version:" + version);
            // Implement the table creation
            if (flag) {
                // The create statement lacks layers and tpl_seq. A new table always goes on to the
                // 107 step in the next pass, which adds both columns, so every table ends up with
                // the same columns.
                if (version < 100) {
                    version = 100;
                    StringBuffer sb = new StringBuffer();
                    sb.append("create table IF NOT EXISTS ").append("bookexplore_mstr");
                    sb.append("(");
                    sb.append("bookexplore_nbr").append(" varchar PRIMARY KEY,");
                    sb.append("bookexplore_name").append(" varchar NOT NULL default '',");
                    sb.append("bookexplore_sharelink").append(" varchar NOT NULL default '',");
                    sb.append("bookexplore_shareimageurl").append(" varchar NOT NULL default '',");
                    sb.append("bookexplore_pageurls").append(" text NOT NULL default '',");
                    sb.append("bookexplore_usernbr").append(" varchar NOT NULL default '',");
                    sb.append("bookexplore_usertick").append(" long NOT NULL default 0,");
                    sb.append("bookexplore_added").append(" long NOT NULL default 0,");
                    sb.append("bookexplore_commentcnt").append(" int NOT NULL default 0,");
                    sb.append("bookexplore_likecnt").append(" int NOT NULL default 0,");
                    sb.append("bookexplore_tick").append(" long NOT NULL default 0");
                    sb.append(")");
                    execSql(sb.toString());
                    setVersion(version, "bookexplore_mstr");
                    // continue leaves flag true, so the next pass can still apply the 107 step.
                    continue;
                } else if (version < 107) {
                    StringBuffer sb = new StringBuffer();
                    sb.append("alter table ").append("bookexplore_mstr").append(" add column ").append("bookexplore_layers").append(" varchar NOT NULL default ''");
                    execSql(sb.toString());

                    sb = new StringBuffer();
                    sb.append("alter table ").append("bookexplore_mstr").append(" add column ").append("bookexplore_tpl_seq").append(" int NOT NULL default 0");
                    execSql(sb.toString());

                    version = 107;
                    setVersion(version, "bookexplore_mstr");
                }
                // Clearing flag sends the next pass to the branch that records 108, which ends the
                // loop.
                flag = false;
            } else {
                version = 108;
                setVersion(version, "bookexplore_mstr");
            }
        }
        DatabaseHelper.releaseMemory();
    }

}
