/*
 * Holds one entry tied to a MyBook: its text, type, owner and update time. It hands its message
 * paging to a BookMessageCache. refreshMessages, loadMoreMessages and canLoadMore all go through
 * the one cache, created on first use, so they act on the same cache object.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.cache.BookMessageCache;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.member.object.User;

public class BookDetail {
    private int seq;
    private String content;
    private String msgType;
    private MyBook book;
    private User owner;
    private long lastUpdated;
    private BookMessageCache messageCache;

    /**
     * Synchronized so two threads calling at once get the same cache, rather than each creating
     * one and one losing the other's state.
     */
    private synchronized BookMessageCache getMessageCache() {
        if (messageCache == null) {
            messageCache = new BookMessageCache();
        }
        return messageCache;
    }

    public String getContent() {
        return content;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public void setLastUpdated(long lastUpdated) {
        this.lastUpdated = lastUpdated;
    }

    public void setBook(MyBook book) {
        this.book = book;
    }

    /**
     * Hands the callback to the cache unchanged. How messages are fetched and reported is decided
     * by BookMessageCache.
     */
    public void refreshMessages(LoadCallback<BookDetail> callback) {
        getMessageCache().refresh(callback);
    }

    public void setOwner(User owner) {
        this.owner = owner;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public User getOwner() {
        return owner;
    }

    public void loadMoreMessages(LoadCallback<BookDetail> callback) {
        getMessageCache().loadMore(callback);
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    public String getMsgType() {
        return msgType;
    }

    public MyBook getBook()
    {
        return book;
    }

    public long getLastUpdated() {
        return lastUpdated;
    }

    /**
     * Calling this creates the cache if none exists yet, so before any load it reports a fresh
     * cache's answer.
     */
    public boolean canLoadMore()
    {
        return getMessageCache().canLoadMore();
    }
}
