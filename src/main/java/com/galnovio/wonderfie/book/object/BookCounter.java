package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Two counts carried through a Parcel. The constructor must read them in the order writeToParcel
 * writes them: views, then likes.
 */
public class BookCounter implements Parcelable
{
    private int viewCount;
    private int likeCount;

    public BookCounter()
    {

    }

    private BookCounter(Parcel src)
    {
        viewCount = src.readInt();
        likeCount = src.readInt();
    }

    public int getViewCount()
    {
        return viewCount;
    }

    public void setViewCount(int viewCount)
    {
        this.viewCount = viewCount;
    }

    public int getLikeCount()
    {
        return likeCount;
    }

    public void setLikeCount(int likeCount)
    {
        this.likeCount = likeCount;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Order must match the private Parcel constructor.
        dest.writeInt(viewCount);
        dest.writeInt(likeCount);
    }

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
