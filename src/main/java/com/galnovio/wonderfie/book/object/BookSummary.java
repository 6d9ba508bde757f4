/*
 * Plain holder for one summary row: an id, a timestamp, a title, a member key kept as a string,
 * and a book count. It has no logic, so each value is only what its setter was given, defaulting
 * to 0 or null.
 */
package com.galnovio.wonderfie.book.object;

public class BookSummary
{
    private int id;
    private long timestamp;
    private String title;
    /**
     * A String, not an int, like MyBook's memberSeq.
     */
    private String memberSeq;
    private int bookCount;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public String getTitle()
    {
        return title;
    }

    public String getMemberSeq()
    {
        return memberSeq;
    }

    public void setBookCount(int bookCount)
    {
        this.bookCount = bookCount;
    }

    public void setMemberSeq(String memberSeq)
    {
        this.memberSeq = memberSeq;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getBookCount()
    {
        return bookCount;
    }
}
