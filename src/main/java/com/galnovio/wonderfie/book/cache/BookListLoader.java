/*
 * Loads the album explore list in pages of 24 through a CacheLoader built from a plugin request,
 * and turns each record into a Book with its owner and counters. loadNextPage and reload share
 * pageIndex, hasMore and the lazily built CacheLoader under one lock. rewind invalidates the pages
 * read so far and starts over. getCachedBooks reads page 0 from the cache on its own loader,
 * without touching any instance state.
 */
package com.galnovio.wonderfie.book.cache;

import com.galnovio.wonderfie.api2.HttpRequest;
import com.galnovio.wonderfie.book.object.Book;
import com.galnovio.wonderfie.book.object.BookCounter;
import com.galnovio.wonderfie.cache.CacheLoader;
import com.galnovio.wonderfie.cache.CacheResult;
import com.galnovio.wonderfie.callback.PluginLoader;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BookListLoader {
    /**
     * These two keys are passed both to the plugin request and to CacheLoader.forList, so the
     * static reader and the instances use the same pair.
     */
    static String albumCacheKey = "albumExp";
    static String memberCacheKey = "wfmember";

    private CacheLoader bookCache;
    /**
     * Index of the last page loaded. -1 means none, so the next load asks for page 0.
     */
    private int pageIndex = -1;
    private int pageSize = 24;
    private boolean hasMore = true;
    private Object lock = new Object();

    /**
     * Returns null when building the request fails with URISyntaxException. Otherwise it returns a
     * list, possibly empty, built from readCache on page 0.
     */
    public static List<Book> getCachedBooks() {
        List<Book> books = null;
        try {
            HttpRequest request = PluginLoader.buildPluginRequest(albumCacheKey, memberCacheKey, true);
            CacheLoader cache = CacheLoader.forList(request, memberCacheKey, albumCacheKey);
            cache.setPageSize(24);
            cache.setPage(0);
            CacheResult result = cache.readCache();

            books = toBookList(result);
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return books;
    }

    /**
     * Resets to page 0 and loads it, and the same thread re-enters the lock inside loadNextPage.
     * hasMore is not reset here, only in rewind.
     */
    public List<Book> reload(BaseActivity activity) {
        synchronized(lock) {
            pageIndex = -1;
            return loadNextPage(activity);
        }
    }

    public boolean isHasMore() {
        return hasMore;
    }

    /**
     * activity is used only on the first call, when the request is built and registered with it.
     * On failure this returns null and moves pageIndex back: after pages 0 and 1 have loaded and
     * page 2 fails, pageIndex returns to 1, so the next call asks for page 2 again. A page shorter
     * than 24 sets hasMore to false.
     */
    public List<Book> loadNextPage(BaseActivity activity) {
        List<Book> books = null;
        synchronized(lock) {
            try {
                if (bookCache == null) {
                    HttpRequest request = PluginLoader.buildPluginRequest(albumCacheKey, memberCacheKey, true);
                    if(activity != null) {
                        activity.addReleasable(request);
                    }
                    bookCache = CacheLoader.forList(request, memberCacheKey, albumCacheKey);
                    bookCache.setPageSize(pageSize);
                }

                bookCache.setPage(++pageIndex);
                CacheResult cr = bookCache.load(null);
                if (cr != null && cr.isSuccess()) {
                    books = toBookList(cr);

                    if (books.size() < pageSize) {
                        hasMore = false;
                    }
                } else {
                    //not success
                    pageIndex--;
                }
            } catch (URISyntaxException e) {
                e.printStackTrace();
            }
        }
        return books;
    }

    /**
     * Invalidates cached pages 0 through pageIndex and resets paging: with pageIndex 2, that is
     * pages 0, 1 and 2. When no page has been loaded, count is 0 and nothing is invalidated.
     */
    public void rewind() {
        synchronized(lock) {
            int count = pageIndex+1;
            for(int i=0; i<count; i++) {
                bookCache.setPage(i);
                bookCache.invalidate();
            }
            pageIndex = -1;
            hasMore = true;
        }
    }


    /**
     * Works in two passes. The first collects each record and its album number, so the counters
     * for the whole page come from a single getCounters call, and the second builds the Books.
     * Never returns null, and records whose map is null are skipped.
     */
    private static List<Book> toBookList(CacheResult cacheResult) {
        List<Book> books = new ArrayList<Book>();
        if (cacheResult != null) {
            List<String> albumNbrs = new ArrayList<String>();
            List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
            while (cacheResult.moveNext()) {
                Map<String, Object> map = cacheResult.toMap();
                if (map != null) {
                    String _nbr = AppUtils.getString(map, "AlbumNbr", "");
                    albumNbrs.add(_nbr);
                    datas.add(map);
                }
            }

            Map<String, BookCounter> counterMap = null;
            if (albumNbrs.size() > 0) {
                counterMap = new BookCounterCache().getCounters(albumNbrs, true);
            }

            for (Map<String, Object> map : datas) {
                Book book = buildBook(map, counterMap);
                if (book != null) {
                    books.add(book);
                }
            }
        }
        return books;
    }

    /**
     * A cached user replaces the one built from the record when one exists. A counter already in
     * counterMap takes precedence over the record's LikeCnt and CommentCnt. Only an album missing
     * from the map takes the record's counts, which are then saved to BookCounterCache.
     */
    private static Book buildBook(Map<String, Object> map, Map<String, BookCounter> counterMap) {
        Book book = null;
        if (map != null) {
            book = new Book();

            String albumNbr = AppUtils.getString(map, "AlbumNbr", "");
            String shareImageUrl = AppUtils.getString(map, "ShareImageUrl", "");

            book.setAlbumNbr(albumNbr);
            book.setShareImageUrl(shareImageUrl);
            User newUser = new User();
            String _nbr = AppUtils.getString(map, "UserNbr", "");
            long _tick = AppUtils.getLong(map, "UserTick", 0);
            newUser.setProvider(_nbr);
            newUser.setUserTick(_tick);
            User cachedUser = new UserCache().getUser(newUser.getProvider());
            if (cachedUser != null) {
                newUser = cachedUser;
            }
            book.setOwner(newUser);
            long _added = AppUtils.getLong(map, "added", 0) * 1000;
            book.setUpdatedAt(_added);
            long albumTick = AppUtils.getLong(map, "AlbumTick", 0);
            book.setAlbumTick(albumTick);
            BookCounter counter = null;
            if (counterMap != null && counterMap.containsKey(book.getAlbumNbr())) {
                counter = counterMap.get(book.getAlbumNbr());
            } else {
                counter = new BookCounter();
                int comment_cnt = AppUtils.getInt(map, "CommentCnt", 0);
                counter.setCommentCnt(comment_cnt);
                int like_cnt = AppUtils.getInt(map, "LikeCnt", 0);
                counter.setLikeCnt(like_cnt);
                //Save counter
                new BookCounterCache().saveCounter(book.getAlbumNbr(), counter.getLikeCnt(), counter.getCommentCnt());
            }
            book.setCounter(counter);
        }
        return book;
    }
}
