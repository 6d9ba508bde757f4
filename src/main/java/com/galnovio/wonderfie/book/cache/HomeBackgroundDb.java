/*
 * Stores, for each member, the book seqs chosen as home backgrounds in bookhomebg_mstr, and
 * resolves those seqs to MyBook objects. Positive seqs are looked up in BookRepository and must
 * belong to the current member. Negative seqs come from PresetBookStore or MyBookCache, and local
 * books added by nbr get the negated parsed nbr as their seq. Most writes broadcast the home
 * background refresh action. When the table is first created, initData seeds it from the
 * per-member SharedPreferences set read by getHomeAlbumSeqs. getHomeBookSeqs and pruneInvalidSeqs
 * put -1 into a list that would otherwise be empty.
 */
package com.galnovio.wonderfie.book.cache;

import android.content.ContentValues;
import android.content.SharedPreferences;
import android.database.Cursor;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.DatabaseHelper;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.db.DbHelper;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class HomeBackgroundDb extends DbHelper {
    @Override
    protected void init() {
        // A table below 100 is created, marked 100 and seeded by initData; the following passes
        // only move the version marker to 108.
        int version = getVersion("bookhomebg_mstr");
        boolean createStructure = true;
        // upgrades the table step by step until it reaches version 108
        while (true) {
            if (version < 108) {
                Logger.debug(this.getClass(), "version:" + version);
                if (createStructure) {
                    if (version < 100) {
                        StringBuffer sql = new StringBuffer();
                        sql.append("create table IF NOT EXISTS ").append("bookhomebg_mstr").append("(");
                        sql.append("bookhomebg_seq").append(" INTEGER PRIMARY KEY AUTOINCREMENT,");
                        sql.append("bookhomebg_mem_seq").append(" varchar NOT NULL default '',");
                        sql.append("bookhomebg_nbr").append(" varchar NOT NULL default '',");
                        sql.append("bookhomebg_bseq").append(" int NOT NULL default 0,");
                        sql.append("bookhomebg_type").append(" int NOT NULL default 0)");
                        execSql(sql.toString());
                        setVersion(100, "bookhomebg_mstr");
                        // Seeding runs only on the pass that creates the table, so rows are taken
                        // from preferences once.
                        initData();
                        version = 100;
                        continue;
                    }
                    createStructure = false;
                    continue;
                }
                setVersion(108, "bookhomebg_mstr");
            }
            DatabaseHelper.releaseMemory();
            return;
        }
    }

    /**
     * No duplicate check: calling this twice with the same seq stores two rows, which both match
     * the seq in removeBook. nbr stays empty and type stays 0.
     */
    public void addHomeBook(int book_seq) {
        ContentValues cv = new ContentValues();
        String mem_seq = MemberManager.getInstance().getUserNumber();
        cv.put("bookhomebg_mem_seq", mem_seq);
        cv.put("bookhomebg_bseq", book_seq);
        insertWithId("bookhomebg_mstr", cv, false, "bookhomebg_seq");
        sendRefreshBroadcast();
    }

    public void removeBook(Object book_seq) {
        removeBookBg(book_seq, true);
    }

    public void addLocalBookByNbr(String nbr) {
        // A second call with the same nbr for the same member does nothing and sends no broadcast.
        if (existsNbr(nbr)) {
            return;
        }
        ContentValues cv = new ContentValues();
        String mem_seq = MemberManager.getInstance().getUserNumber();
        cv.put("bookhomebg_mem_seq", mem_seq);
        // Worked example: if parseAlphaNumeric yields 42, the stored bseq is -42. getBook then
        // treats it as a negative seq and tries PresetBookStore, then MyBookCache.
        cv.put("bookhomebg_bseq", -(int) AppUtils.parseAlphaNumeric(nbr));
        cv.put("bookhomebg_nbr", nbr);
        // Type 1 marks rows added from an album nbr, the same type setHomeBooks uses when it keeps
        // nbr.
        cv.put("bookhomebg_type", 1);
        insertWithId("bookhomebg_mstr", cv, false, "bookhomebg_seq");
        sendRefreshBroadcast();
    }

    public void removeBooks(List<MyBook> list) {
        // A null or empty list returns early and sends no refresh broadcast.
        if (list == null || list.size() == 0) {
            return;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
            MyBook book = list.get(i);
            String mem_seq = MemberManager.getInstance().getUserNumber();
            String type = String.valueOf(book.getSeq());
            // Rows are matched on book.getSeq(), the same value setHomeBooks writes as bseq.
            delete("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_bseq=?", new String[]{mem_seq, type});
        }
        sendRefreshBroadcast();
    }

    public void setHomeBooks(List<MyBook> list) {
        //删除本地缓存
        String mem_seq = MemberManager.getInstance().getUserNumber();
        // Every row of the current member is deleted first, so a null or empty list clears that
        // member's backgrounds without a broadcast.
        delete("bookhomebg_mstr", "bookhomebg_mem_seq=?", new String[]{mem_seq});
        //不为空，则一条条添加到数据库
        if (list != null && list.size() != 0) {
            int count = list.size();
            for (int i = 0; i < count; i++) {
                MyBook book = list.get(i);
                ContentValues cv = new ContentValues();
                mem_seq = MemberManager.getInstance().getUserNumber();
                cv.put("bookhomebg_mem_seq", mem_seq);
                cv.put("bookhomebg_bseq", book.getSeq());
                // The album number is kept as nbr only for books whose book type is 1.
                if (book.getBookType() == 1) {
                    cv.put("bookhomebg_nbr", book.getAlbumNbr());
                }
                insertWithId("bookhomebg_mstr", cv, false, "bookhomebg_seq");
            }
            sendRefreshBroadcast();
        }
    }

    /**
     * When a seq cannot be resolved, its rows are deleted, a refresh is broadcast and null is
     * returned. Seq 0 takes the repository branch.
     */
    public MyBook getBook(int book_seq) {
        Logger.debug(this.getClass(), "book_seq:" + book_seq);
        MyBook book;
        // Negative seqs try the preset store first, then MyBookCache. Positive seqs count only
        // when the repository book's member seq equals the current member number.
        if (book_seq < 0) {
            book = new PresetBookStore().getBook(book_seq);
            if (book != null) {
                return book;
            }
            book = new MyBookCache().getBook(book_seq);
            Logger.debug(this.getClass(), "book :" + book);
            if (book != null) {
                return book;
            }
        } else {
            book = new BookRepository().findBookBySeq(book_seq);
            if (book != null && book.getMemberSeq().equals(MemberManager.getInstance().getUserNumber())) {
                return book;
            }
        }
        removeBook(book_seq);
        return null;
    }

    public List<Integer> getHomeBookSeqs() {
        List<Integer> list = new ArrayList<Integer>();
        String columns = "bookhomebg_bseq";
        String where = "bookhomebg_mem_seq=?";
        String mem_seq = MemberManager.getInstance().getUserNumber();
        String[] whereArgs = {mem_seq};
        Cursor c = query("bookhomebg_mstr", columns, where, whereArgs);
        if (c != null) {
            if (c.moveToFirst()) {
                do {
                    int book_seq = c.getInt(c.getColumnIndex("bookhomebg_bseq"));
                    list.add(book_seq);
                }
                while (c.moveToNext());
            }
            c.close();
        }
        // An empty result becomes [-1], so callers always get at least one element.
        if (list.size() == 0) {
            list.add(-1);
        }
        return list;
    }

    /**
     * Edits seqList in place, and the index advances only when an entry is kept, because remove
     * shifts later entries left. Example: [5, -3, 7] with 5 invalid removes index 0, leaving [-3,
     * 7] with i still 0. Seq 0 is neither positive nor negative, so it is kept.
     */
    public boolean pruneInvalidSeqs(List<Integer> seqList) {
        BookRepository repo = new BookRepository();
        boolean modified = false;
        int i = 0, count = seqList.size();
        while (i < count) {
            int seq = seqList.get(i);
            boolean valid = true;
            if (seq > 0) {
                MyBook book = repo.findBookBySeq(seq);
                if (book == null || !book.getMemberSeq().equals(MemberManager.getInstance().getUserNumber())) {
                    valid = false;
                }
            } else if (seq < 0) {
                valid = new PresetBookStore().getBook(seq) != null || new MyBookCache().getBook(seq) != null;
            }
            if (!valid) {
                seqList.remove(i);
                count--;
                modified = true;
                // Each invalid seq is also deleted from the table, and each of those deletions
                // sends its own broadcast through removeBook.
                removeBook(seq);
            } else {
                i++;
            }
        }
        if (modified) {
            sendRefreshBroadcast();
        }
        // As in getHomeBookSeqs, an emptied list is refilled with -1.
        if (seqList.size() == 0) {
            seqList.add(-1);
        }
        return modified;
    }

    private boolean existsNbr(String nbr) {
        return count("bookhomebg_mstr", "bookhomebg_mem_seq=? and bookhomebg_nbr=?", new String[]{MemberManager.getInstance().getUserNumber(), nbr}) > 0;
    }

    private void initData() {
        // Replaces the member's rows with the seqs from preferences. With no saved set and no old
        // key, this seeds a single row with seq -1.
        List<Integer> list = getHomeAlbumSeqs();
        if (list == null || list.size() == 0) {
            return;
        }
        String mem_seq = MemberManager.getInstance().getUserNumber();
        delete("bookhomebg_mstr", "bookhomebg_mem_seq=?", new String[]{mem_seq});
        if (list == null || list.size() == 0) {
            return;
        }
        int count = list.size();
        for (int i = 0; i < count; i++) {
            int bookSeq = list.get(i);
            ContentValues cv = new ContentValues();
            mem_seq = MemberManager.getInstance().getUserNumber();
            cv.put("bookhomebg_mem_seq", mem_seq);
            cv.put("bookhomebg_bseq", bookSeq);
            insertWithId("bookhomebg_mstr", cv, false, "bookhomebg_seq");
        }
        sendRefreshBroadcast();
    }

    /**
     * The set is stored per member under "<user number>_home_albums". When that set is empty and
     * the older single-int key home_album_seq exists, its value is moved into the set, the old key
     * is removed, and the change is written synchronously with commit. With neither key present,
     * the result is [-1].
     */
    public static List<Integer> getHomeAlbumSeqs() {
        List<Integer> list = new ArrayList<>();
        SharedPreferences p = Settings.getPrefs();
        Set<String> seqs = p.getStringSet(homeAlbumsKey(), new HashSet<>());
        if (seqs.size() == 0) {
            int album_seq = -1;
            if (p.contains("home_album_seq")) {
                album_seq = p.getInt("home_album_seq", -1);
                seqs.add(String.valueOf(album_seq));
                SharedPreferences.Editor editor = p.edit();
                editor.putStringSet(homeAlbumsKey(), seqs);
                editor.remove("home_album_seq");
                editor.commit();
            }
            list.add(album_seq);
        } else {
            // Entries come from a Set, so the order of the returned seqs is not fixed and
            // duplicates cannot appear.
            for (String seq : seqs) {
                list.add(Integer.valueOf(seq));
            }
        }
        return list;
    }

    /**
     * book_seq is turned into text with String.valueOf, so an Integer seq matches the stored bseq.
     * needReset decides whether to broadcast, and removeBook always passes true.
     */
    private void removeBookBg(Object book_seq, boolean needReset) {
        String mem_seq = MemberManager.getInstance().getUserNumber();
        String where = "bookhomebg_mem_seq=? and bookhomebg_bseq=?";
        String[] whereArgs = {mem_seq, String.valueOf(book_seq)};
        delete("bookhomebg_mstr", where, whereArgs);
        if (needReset) {
            sendRefreshBroadcast();
        }
    }

    private void sendRefreshBroadcast() {
        WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.home.bg.refresh");
    }

    /**
     * The key depends on the member signed in when it is called, so each member's saved set is
     * read and written separately.
     */
    private static String homeAlbumsKey() {
        return MemberManager.getInstance().getUserNumber() + "_home_albums";
    }
}
