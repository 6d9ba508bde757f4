package com.galnovio.wonderfie.book.object;

/**
 * Plain holder with no parceling. Unset fields stay 0 or null.
 */
public class BookSummary
{
    private int id;
    private long timestamp;
    private String title;
    private String coverUrl;
    private int pageCount;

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

    public String getCoverUrl()
    {
        return coverUrl;
    }

    public void setPageCount(int pageCount)
    {
        this.pageCount = pageCount;
    }

    public void setCoverUrl(String coverUrl)
    {
        this.coverUrl = coverUrl;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public int getPageCount()
    {
        return pageCount;
    }
}
