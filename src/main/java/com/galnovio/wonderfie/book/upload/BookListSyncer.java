/*
 * Keeps the local book list in step with the server's album list and deletes albums on both sides.
 * startFullSync runs once per user until resetSyncState clears the flag. It walks pages from 0
 * through syncFromPage and syncPage, and each page applies the server's deleted numbers and then
 * its new or changed albums to BookRepository and HomeBackgroundDb. Only the last page's Tick is
 * saved under a per-user key, and later requests send it back as _lastTick. A completed walk sets
 * the per-user finished flag and then starts DownloadManager.
 */
package com.galnovio.wonderfie.book.upload;

import android.content.SharedPreferences;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.HomeBackgroundDb;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookListSyncer {

    private static BookListSyncer instance;

    /**
     * Serializes startFullSync on the one shared instance, so two page walks and their flag writes
     * cannot overlap; the class lock in getInstance only covers creation.
     */
    private Object lock;

    private static String albumType = "album";

    private BookListSyncer() {
        lock = new Object();
    }

    public static synchronized BookListSyncer getInstance() {
        if (instance == null) {
            instance = new BookListSyncer();
        }

        return instance;
    }

    /**
     * commit writes synchronously, so the tick is stored before the last page reports success.
     */
    private void saveTick(String tick) {
        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
        editor.putString(tickKey(), tick);
        editor.commit();
    }

    /**
     * Turns syncPage's codes into a boolean: 1 recurses to the next page, 0 stops with false,
     * anything else ends with true. For example, page 0 returning 1 and page 1 returning 2 gives
     * true after two requests. A failure on a later page gives false and saves no tick, but
     * changes from earlier pages stay in the database.
     */
    private boolean syncFromPage(int page) {
        int result = syncPage(page);
        if (result == 0) {
            return false;
        } else if (result == 1) {
            return syncFromPage(page + 1);
        } else {
            return true;
        }
    }

    /**
     *
     * @param page page index, starting at 0
     * @return 0:fail;1:continue;2:succeed
     */
    private int syncPage(int page) {
        // A failed result and any exception fall through to 0. That includes a missing Deleted or
        // Data array or a payload that is not a JSONObject.
        try {
            Logger.debug(this.getClass(), "page:"+page);
            GatewayUrl url = new GatewayUrl(albumType, "getMyList");
            url.addParam("_page", String.valueOf(page));
            // This is an empty string until a last page has saved a tick for the current user.
            url.addParam("_lastTick", lastTick());
            LoadResult result = ResponseParser.fromResult(url);
            if (!result.isFailed()) {
                JSONObject itemData = (JSONObject) result.getPayload();
                BookRepository booksDb = new BookRepository();

                // Step 1: delete books removed on the server
                JSONArray deletedNbrs = itemData.getJSONArray("Deleted");
                int deleteCount = deletedNbrs.length();
                List<MyBook> deletedList = new ArrayList<>();
                MyBook deletedBook;
                for (int i = 0; i < deleteCount; i++) {
                    // Numbers with no local book are skipped, so deletedList holds only books
                    // removed here, and HomeBackgroundDb gets that same list.
                    deletedBook = booksDb.findBookByNbr(deletedNbrs.getString(i));
                    if (deletedBook == null) {
                        continue;
                    }
                    booksDb.deleteBook(deletedBook);
                    deletedList.add(deletedBook);
                }
                HomeBackgroundDb thumbnailDb = new HomeBackgroundDb();
                thumbnailDb.removeBooks(deletedList);
                // The shelf listens for this to reload the selected tag.
                if (!deletedList.isEmpty()) {
                    WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.delete");
                }

                // Step 2: insert or update synced books.
                JSONArray data = itemData.getJSONArray("Data");
                int dataCount = data.length();
                // An empty Data array ends the walk with 2 without reading IsFinish or saving a
                // tick, so the stored tick stays as it was.
                if (dataCount == 0) {
                    return 2;
                }
                String userNumber = MemberManager.getInstance().getUserNumber();
                JSONObject albumItem;
                String tick, nbr, shareLink, shareImageUrl, bookTick, name, tag, config;
                JSONArray pageUrls;
                JSONObject attachUrls;
                long addedTime;
                int tplSeq, readIndex;
                boolean isPublic;
                MyBook bookDb;
                for (int i = 0; i < dataCount; i++) {
                    try {
                        albumItem = data.getJSONObject(i);
                        Logger.info(getClass(), albumItem.toString());

                        tick = AppUtils.getString(albumItem, "tick", "");
                        // Query the corresponding record in the database
                        nbr = AppUtils.getString(albumItem, "nbr", "");
                        bookDb = booksDb.findBookByNbr(nbr);
                        bookTick = booksDb.getBookTick(nbr);
                        // This is a plain string comparison. The album is applied only when the
                        // server tick sorts after the local one, e.g. "0005" against a local
                        // "0004". An equal or smaller tick leaves the book alone.
                        if (tick.compareTo(bookTick) <= 0) {
                            // skip when the local copy is not older
                            Logger.debug(getClass(), "the newest version");
                            continue;// do nothing
                        }

                        // A missing PageUrls key makes getJSONArray throw, which the per-item
                        // catch also turns into a skip.
                        pageUrls = albumItem.getJSONArray("PageUrls");
                        if (pageUrls == null || pageUrls.length() == 0) {
                            continue;
                        }

                        name = AppUtils.getString(albumItem, "name", "");
                        shareImageUrl = AppUtils.getString(albumItem, "ShareImageUrl", "");
                        config = AppUtils.getString(albumItem, "config", "");
                        tplSeq = AppUtils.getInt(albumItem, "TplSeq", 0);
                        tag = AppUtils.getString(albumItem, "tag", "");
                        shareLink = AppUtils.getString(albumItem, "ShareLink", "");

                        // The server value is read as seconds and scaled to milliseconds, e.g.
                        // 1500 becomes 1500000. When it is absent or 0, the added text is parsed
                        // instead, and an empty added string leaves 0.
                        addedTime = AppUtils.getLong(albumItem, "addedTime", 0) * 1000;
                        if (addedTime == 0) {
                            String addedString = AppUtils.getString(albumItem, "added", "");
                            if (!TextUtils.isEmpty(addedString)) {
                                addedTime = DeviceUtils.parseDateTime(addedString);
                            }
                        }
                        // A missing PublicStat counts as public because the default 1 passes the
                        // test; any other number means private.
                        isPublic = AppUtils.getInt(albumItem, "PublicStat", 1) == 1;
                        // A malformed AttachUrls is treated as absent rather than dropping the
                        // whole album.
                        try {
                            attachUrls = albumItem.has("AttachUrls") ? albumItem.getJSONObject("AttachUrls") : null;
                        } catch (JSONException e) {
                            attachUrls = null;
                        }
                        // New albums are inserted with all page URLs and reading position 0.
                        // Existing ones get only sync fields, since page URLs and config are not
                        // passed to updateBookSyncInfo.
                        if (bookDb == null) {
                            //insert
                            List<String> urls = new ArrayList<>();
                            int urlSize = pageUrls.length();
                            for (int j = 0; j < urlSize; j++) {
                                urls.add(pageUrls.getString(j));
                            }
                            readIndex = 0;

                            booksDb.insertSyncedBook(name, urls, config, AppUtils.getString(albumItem, "layers", ""),
                                    tplSeq, readIndex, nbr, shareLink, shareImageUrl, tick, tag, addedTime, userNumber, isPublic, attachUrls);
                        } else {
                            booksDb.updateBookSyncInfo(bookDb, nbr, shareLink, shareImageUrl, tick, name, tag, addedTime, false, isPublic, attachUrls);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        continue;
                    }
                }

                // Is it the last page?
                int isFinished = AppUtils.getInt(itemData, "IsFinish", 1);
                if (isFinished == 0) { // not the last page
                    return 1;
                } else { // is the last page
                    tick = AppUtils.getString(itemData, "Tick", "");
                    saveTick(tick);
                    return 2;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    public static void resetSyncState() {
        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
        editor.putInt(syncFinishedKey(), 0);
        editor.commit();
    }

    public static boolean isSyncFinished() {
        return WFApp.getInstance().getPreferences().getInt(syncFinishedKey(), 0) == 1;
    }

    /**
     * The key carries the user number, so each account has its own finished flag, and tickKey does
     * the same for the tick.
     */
    private static String syncFinishedKey() {
        return "book_syncFinished_" + MemberManager.getInstance().getUserNumber();
    }

    private String tickKey() {
        return "book_sync_list_tick_" + MemberManager.getInstance().getUserNumber();
    }

    private String lastTick() {
        return WFApp.getInstance().getPreferences().getString(tickKey(), "");
    }

    /**
     * Deletes the books on the server in one delByNbrs call. Only when that call does not fail are
     * they removed from BookRepository and HomeBackgroundDb. Numbers are comma-joined, e.g. A, B
     * and C give "A,B,C". Books without a nbr are left out of the request but are still deleted
     * locally. When no book has a nbr, no request is sent and the outcome rests on a fresh
     * LoadResult. Exceptions become ResponseParser.unknownError().
     */
    public LoadResult deleteBooks(List<MyBook> bookList) {
        try {
            String nbrList = "";
            if (bookList != null) {
                int count = bookList.size();
                for (int i = 0; i < count; i++) {
                    String nbr = bookList.get(i).getAlbumNbr();
                    if (!TextUtils.isEmpty(nbr)) {
                        nbrList += nbr;
                        if (i != count - 1) {
                            nbrList += ",";
                        }
                    }
                }
            }

            LoadResult result = new LoadResult();
            if (!TextUtils.isEmpty(nbrList)) {
                // Execute online operation
                GatewayUrl url = new GatewayUrl(albumType, "delByNbrs");
                url.addParam("nbrs", nbrList);
                result = ResponseParser.fromResult(url);
            }
            if (!result.isFailed() && bookList != null) {
                // Execute local operation
                BookRepository booksDb = new BookRepository();
                int count = bookList.size();
                for (int i = 0; i < count; i++) {
                    booksDb.deleteBook(bookList.get(i));
                }
                HomeBackgroundDb thumbnailDb = new HomeBackgroundDb();
                thumbnailDb.removeBooks(bookList);
            }

            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return ResponseParser.unknownError();
        }
    }

    /**
     * Returns true at once when this user's flag is set. Otherwise it walks all pages and, on
     * success, stores the flag before DownloadManager starts. A failure leaves the flag unset, so
     * the next call retries from page 0.
     */
    public boolean startFullSync() {
        synchronized (lock) {
            if (isSyncFinished()) {
                return true;
            }
            boolean succeeded = syncFromPage(0);
            if (succeeded) {
                SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
                editor.putInt(syncFinishedKey(), 1);
                editor.commit();

                // start download after list is synced
                DownloadManager.getInstance().startDownload();
            }
            return succeeded;
        }
    }
}
