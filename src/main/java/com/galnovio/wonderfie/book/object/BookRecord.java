/*
 * Holds one posted record (owner, text and time) and reaches its comments through a
 * BookCommentStore created on first use. Each comment call passes its page id, and any callback,
 * to that single store, so refreshing, loading more and hasMoreComments all act on the same store
 * whichever page id is given.
 */
package com.galnovio.wonderfie.book.object;

import com.galnovio.wonderfie.book.cache.BookCommentStore;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.member.object.User;

import java.util.List;

public class BookRecord
{
    private int seq;
    private long timestamp;
    private User owner;
    private String content;
    private BookCommentStore commentStore;

    /**
     * Synchronized so concurrent first calls share one store instead of creating two.
     */
    private synchronized BookCommentStore getCommentStore()
    {
        if(commentStore == null)
        {
            commentStore = new BookCommentStore();
        }
        return commentStore;
    }

    public String getContent()
    {
        return content;
    }

    public void setSeq(int seq)
    {
        this.seq = seq;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setOwner(User owner)
    {
        this.owner = owner;
    }

    public void setContent(String content)
    {
        this.content = content;
    }

    public void refreshComments(String pageId, LoadCallback<BookRecord> callback)
    {
        getCommentStore().refreshComments(pageId, callback);
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Unlike the other comment calls, this returns a list directly and takes no callback. What the
     * reset clears is up to the store's resetAndLoadComments.
     */
    public List<BookRecord> getComments(String pageId)
    {
        return getCommentStore().resetAndLoadComments(pageId);
    }

    public void loadMoreComments(String pageId, LoadCallback<BookRecord> callback)
    {
        getCommentStore().loadMoreComments(pageId, callback);
    }

    public User getOwner()
    {
        return owner;
    }

    public boolean hasMoreComments()
    {
        return getCommentStore().hasMoreComments();
    }
}
