/*
 * Holds a book's like and comment counts so they can travel inside a Book's Parcel. Book writes
 * this object with writeParcelable, so a Book with no counter gets null back rather than a zeroed
 * counter.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two counts carried through a Parcel. The constructor must read them in the order writeToParcel
 * writes them: likes, then comments.
 */
public class BookCounter implements Parcelable
{
    private int likeCnt;
    private int commentCnt;

    public BookCounter()
    {

    }

    /**
     * Private, so it is reached only through CREATOR.
     */
    private BookCounter(Parcel src)
    {
        likeCnt = src.readInt();
        commentCnt = src.readInt();
    }

    public int getLikeCnt()
    {
        return likeCnt;
    }

    public void setLikeCnt(int likeCnt)
    {
        this.likeCnt = likeCnt;
    }

    public int getCommentCnt()
    {
        return commentCnt;
    }

    public void setCommentCnt(int commentCnt)
    {
        this.commentCnt = commentCnt;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(likeCnt);
        dest.writeInt(commentCnt);
    }

    /**
     * Book.readFromParcel finds this CREATOR by class name when it reads the counter.
     */
    public static final Parcelable.Creator<BookCounter> CREATOR = new Creator()
    {
        public BookCounter createFromParcel(Parcel src)
        {
            return new BookCounter(src);
        }

        public BookCounter[] newArray(int size)
        {
            return new BookCounter[size];
        }
    };
}
