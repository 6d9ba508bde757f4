/*
 * Syncs the user's album tags, each an ordered set of numbered books, between TagCache and the
 * server's album config. Downloads go through trySyncAlbumConfig, which runs pullAlbumConfig until
 * one pass does not fail and then stores a finished flag. Uploads run on a named WorkerThread that
 * calls CallBack_albumConfig, which serializes every tag and its books into a JSON array and posts
 * it. The enabled flag limits that to one upload per refresh. The selected tag seq is also kept in
 * preferences, with -1 meaning none.
 */
package com.galnovio.wonderfie.book.upload;

import android.content.SharedPreferences;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.api2.GatewayUrl;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.BookSummary;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.WorkerThread;

import java.net.URISyntaxException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class BookTagSyncer {

    private static BookTagSyncer instance;

    /**
     * Created by the first scheduleConfigSync call that passes its checks; refresh can only signal
     * it after that.
     */
    private WorkerThread configTask;
    /**
     * This starts true and is cleared when an upload attempt ends. CallBack_albumConfig returns
     * early while it is false, and refresh sets it back.
     */
    private boolean enabled;
    private Object lock;

    private BookTagSyncer() {
        enabled = true;
        lock = new Object();
    }

    public static synchronized BookTagSyncer getInstance() {
        if (instance == null) {
            instance = new BookTagSyncer();
        }

        return instance;
    }

    /**
     * Stored under a key not tied to the user number. -1 means no selection, as written by
     * clearSelectedTag and returned by default from getSelectedTag.
     */
    public static void saveSelectedTag(int seq) {
        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
        editor.putInt("tagSelected_seq", seq);
        editor.commit();
    }

    public static void clearSelectedTag() {
        saveSelectedTag(-1);
    }

    public static int getSelectedTag() {
        return WFApp.getInstance().getPreferences().getInt("tagSelected_seq", -1);
    }

    /**
     * Clears the finished flag so the next trySyncAlbumConfig downloads the config again.
     */
    public static void resetTagSync() {
        SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
        editor.putInt("booktag_syncFinished", 0);
        editor.commit();
    }

    /**
     * The name must match the string passed to setTarget in scheduleConfigSync. Each tag becomes
     * {name, time, albums:[{nbr, byIndex}]}, filled from the tag's books that have a number. With
     * no tags, nothing is sent. enabled is cleared afterwards whether the upload ran, threw or was
     * skipped.
     */
    public void CallBack_albumConfig(Map<String, Object> resultArray, Map<String, Object> paramArray) {
        if (!enabled) {
            return;
        }

        try {
            List<BookSummary> tags = new TagCache().getTags();
            if (tags != null && tags.size() != 0) {
                JSONObject tagObj;
                BookSummary tag;
                JSONArray albums;
                JSONObject albumObj;
                JSONArray data = new JSONArray();
                int tagSize = tags.size();
                for (int i = 0; i < tagSize; i++) {
                    tag = tags.get(i);
                    tagObj = new JSONObject();
                    // The object is added before it is filled; the array keeps the reference, so
                    // later puts still show in the output.
                    data.put(tagObj);
                    tagObj.put("name", tag.getTitle());
                    tagObj.put("time", tag.getTimestamp());
                    albums = new JSONArray();
                    tagObj.put("albums", albums);
                    List<MyBook> bookList = new BookRepository().listBooksWithNbrByTag(tag.getId());
                    if(bookList != null) {
                        int bookSize = bookList.size();
                        MyBook book;
                        for (int j = 0; j < bookSize; j++) {
                            book = bookList.get(j);
                            albumObj = new JSONObject();
                            albumObj.put("nbr", book.getAlbumNbr());
                            albumObj.put("byIndex", book.getTagIndex());
                            albums.put(albumObj);
                        }
                    }
                }
                uploadAlbumConfig(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        enabled = false;
    }

    /**
     * Re-enables the next upload. With forcibly true it also wakes the worker at once; otherwise
     * the upload waits for the worker's next run.
     */
    public void refresh(boolean forcibly) {
        enabled = true;
        if (forcibly && configTask != null) {
            configTask.signalWorker();
        }
    }

    public void scheduleConfigSync() {
        // Does nothing while sync is off in Settings or no member is logged in.
        if (!Settings.isSync() || !MemberManager.getInstance().isLoggedIn()) {
            return;
        }
        if (configTask == null) {
            configTask = WorkerThread.getNamedThread("book_albumconfig");
            configTask.setTarget(this, "CallBack_albumConfig");
            // The worker is set up only once; every later call just signals it to run again.
            configTask.setIntervalMinutes(24 * 3600);
            configTask.setRequireNetwork(true);
            configTask.startWorker();
        }
        configTask.signalWorker();
    }

    /**
     * Both 1 (nothing to sync) and 2 (applied) store the finished flag, so an empty server config
     * also counts as done. Only 0 leaves it open for a retry.
     */
    public boolean trySyncAlbumConfig() {
        synchronized (lock) {
            if (isTagSyncFinished()) {
                return true;
            }
            int r = pullAlbumConfig();
            if (r != 0) {
                SharedPreferences.Editor editor = WFApp.getInstance().getPreferences().edit();
                editor.putInt("booktag_syncFinished", 1);
                editor.commit();
            }

            return r != 0;
        }
    }

    /**
     * Downloads the album config (tags) and stores it in the local db
     * @return 0:fail;1:nothing to sync;2:succeed
     */
    public int pullAlbumConfig() {
        try {
            // Get album config
            GatewayUrl url = new GatewayUrl("mem", "getAlbumConfig");
            LoadResult result = ResponseParser.fromResult(url);
            if (!result.isFailed()) {
                JSONObject data = (JSONObject) result.getPayload();
                // AlbumConfig arrives as JSON text inside the payload and is parsed again into an
                // array.
                String str = data.getString("AlbumConfig");
                JSONArray tags = new JSONArray(str);

                int tagCount = tags.length();
                if (tagCount == 0) {
                    return 1;
                }

                JSONObject item;
                TagCache tagDb = new TagCache();
                int tagSeq;
                long tagTime;
                JSONObject tag;
                JSONArray albums;
                MyBook book;
                BookRepository bookDb;
                for (int i = 0; i < tagCount; i++) {
                    boolean isNewTag = false;
                    item = tags.getJSONObject(i);
                    tagTime = item.getLong("time");
                    // Tags are matched by their time value, not by name. A time not found locally
                    // creates a new tag, and a new tag's details are always rebuilt.
                    tagSeq = tagDb.getTagSeqByTime(tagTime);
                    if (tagSeq == -1) {
                        tagSeq = tagDb.insertTag(item.getString("name"), tagTime);
                        isNewTag = true;
                    }

                    // Albums in the tag
                    albums = item.getJSONArray("albums");
                    // A tag with no albums keeps its local details unchanged.
                    if (albums == null || albums.length() == 0) {
                        continue;
                    }
                    int albumSize = albums.length();
                    String nbr;

                    bookDb = new BookRepository();
                    // An existing tag is rebuilt if any album's book is missing locally or its
                    // byIndex differs from the stored index; the first mismatch is enough.
                    if (!isNewTag) {
                        // check if tag detail has been modified
                        boolean isTagDetailModified = false;
                        JSONObject modifiedAlbum;
                        for (int j = 0; j < albumSize; j++) {
                            modifiedAlbum = (albums.getJSONObject(j));
                            nbr = modifiedAlbum.getString("nbr");
                            if (!bookDb.hasBookWithNbr(nbr) || modifiedAlbum.getInt("byIndex") != tagDb.getTagIndexByBook(tagSeq, nbr)) {
                                isTagDetailModified = true;
                                break;
                            }
                        }
                        isNewTag = isTagDetailModified;
                    }

                    if (!isNewTag) {
                        continue; //do nothing;
                    }

                    // fetch books without nbr in the tag
                    List<MyBook> bookList = bookDb.listBooksWithoutNbrByTag(tagSeq);

                    // delete all books with nbr in the tag
                    tagDb.deleteBookDetailsByTag(tagSeq);

                    // insert all books with nbr into the tag
                    int bookCount = bookList != null ? bookList.size() : 0;
                    // Indexes count down from the total. With 3 albums and 2 local books without a
                    // number, desc is 5: albums get 5, 4 and 3, and the local books get 2 and 1.
                    // An album whose book is not found here leaves its index unused.
                    int desc = bookCount + albumSize;
                    for (int j = 0; j < albumSize; j++) {
                        tag = albums.getJSONObject(j);
                        nbr = tag.getString("nbr");
                        book = bookDb.findBookByNbr(nbr);
                        if (book != null) {
                            tagDb.insertTagDetail(tagSeq, desc - j, nbr, book.getSeq());
                        }
                    }

                    // update index of all books without nbr in the tag
                    for (int j = 0; j < bookCount; j++) {
                        book = bookList.get(j);
                        tagDb.updateTagIndex(tagSeq, book.getSeq(), bookCount - j);
                    }
                }

                return 2;
            }

        } catch (Exception e) {
            // Any JSON or repository error returns 0, so trySyncAlbumConfig tries again later.
            // Tags handled before the error keep their changes.
            e.printStackTrace();
        }

        return 0;
    }

    /**
     * The reply is not checked, so a failed post still counts as the upload that clears enabled.
     */
    private void uploadAlbumConfig(JSONArray albumConfig) throws URISyntaxException {
        Logger.debug(getClass(), "album config:" + albumConfig);
        GatewayUrl url = new GatewayUrl("mem", "setAlbumConfig");
        url.addParam("AlbumConfig", albumConfig.toString());
        ResponseParser.fromResult(url);
    }

    public boolean isTagSyncFinished() {
        return WFApp.getInstance().getPreferences().getInt("booktag_syncFinished", 0) == 1;
    }
}
