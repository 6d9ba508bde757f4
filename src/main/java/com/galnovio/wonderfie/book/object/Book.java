/*
 * Holds one book's data (title, picture and share strings, page and attachment JSON, owner,
 * counters and two times) and carries it across a Parcel. The Parcel holds no field names, so
 * writeToParcel and readFromParcel must keep the same field order. MyBook appends its own fields
 * after this sequence and reads this part through readFromParcel. The page array and attachment
 * object travel as JSON text and are parsed again on read.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.member.object.User;

import org.json.JSONArray;
import org.json.JSONObject;

public class Book implements Parcelable
{
    private int seq;
    private String title;               // book title
    private String frontPic;            // book front picture
    private String albumNbr;
    private String shareUrl;             // book share link
    private String shareImageUrl;            // book share image URL
    private JSONArray pagesJson;        // a JSONArray object containing information of the pages
    /**
     * Kept as raw text, unlike pagesJson and attaches, so it crosses a Parcel without being
     * parsed.
     */
    private String layersJson;
    /**
     * Crosses a Parcel as its toString text and is parsed back, so the receiver gets a new
     * JSONObject, not the same instance.
     */
    private JSONObject attaches;
    private int tplSeq;
    private long updatedAt;             // when was the book last updated
    private User owner;                 // user who is the owner of the book
    private BookCounter counter;
    private long albumTick;             // when was the book created

    public Book()
    {

    }

    /**
     * Private, so it is reached only through CREATOR, and every field is filled by readFromParcel.
     */
    private Book(Parcel src)
    {
        readFromParcel(src);
    }

    public int getSeq()
    {
        return seq;
    }

    public void setSeq(int seq)
    {
        this.seq = seq;
    }

    public void setUpdatedAt(long updatedAt)
    {
        this.updatedAt = updatedAt;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them, so a change to one needs the
     * same change to the other. MyBook reads its own fields after this returns.
     */
    protected void readFromParcel(Parcel src)
    {
        seq = src.readInt();
        title = src.readString();
        frontPic = src.readString();
        albumNbr = src.readString();
        shareUrl = src.readString();
        shareImageUrl = src.readString();
        String pagesJsonStr = src.readString();
        // An empty string is what writeToParcel sends for a null array, so pagesJson stays null
        // then. A written empty array "[]" is not empty, so it comes back as an empty JSONArray.
        if(!TextUtils.isEmpty(pagesJsonStr))
        {
            try
            {
                pagesJson = new JSONArray(pagesJsonStr);
            }
            catch (Exception e)
            {
                // On text that fails to parse, the error is only printed and pagesJson keeps its
                // current value, which is null in a Book built from a Parcel.
                e.printStackTrace();
            }
        }
        layersJson = src.readString();
        String attachesStr = src.readString();
        // Same rule as pagesJson: an empty string means no attachments, and a parse failure leaves
        // the field as it was.
        if(!TextUtils.isEmpty(attachesStr))
        {
            try
            {
                attaches = new JSONObject(attachesStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        tplSeq = src.readInt();
        updatedAt = src.readLong();
        // Owner and counter may be null. The class loader is passed so readParcelable can load the
        // classes named in the stream and find their CREATORs.
        owner = src.readParcelable(getClass().getClassLoader());
        counter = src.readParcelable(getClass().getClassLoader());
        albumTick = src.readLong();
    }

    public void setCounter(BookCounter counter)
    {
        this.counter = counter;
    }

    public void setOwner(User owner)
    {
        this.owner = owner;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setPagesJson(JSONArray pagesJson)
    {
        this.pagesJson = pagesJson;
    }

    public void setAttaches(JSONObject attaches)
    {
        this.attaches = attaches;
    }

    public String getTitle()
    {
        return title;
    }

    public void setTplSeq(int tplSeq)
    {
        this.tplSeq = tplSeq;
    }

    public void setAlbumTick(long albumTick)
    {
        this.albumTick = albumTick;
    }

    public void setFrontPic(String frontPic)
    {
        this.frontPic = frontPic;
    }

    public String getFrontPic()
    {
        return frontPic;
    }

    public void setAlbumNbr(String albumNbr)
    {
        this.albumNbr = albumNbr;
    }

    public String getAlbumNbr()
    {
        return albumNbr;
    }

    public void setShareUrl(String shareUrl)
    {
        this.shareUrl = shareUrl;
    }

    public String getShareUrl()
    {
        return shareUrl;
    }

    public void setShareImageUrl(String shareImageUrl)
    {
        this.shareImageUrl = shareImageUrl;
    }

    public String getShareImageUrl()
    {
        return shareImageUrl;
    }

    public void setLayersJson(String layersJson)
    {
        this.layersJson = layersJson;
    }

    public JSONArray getPagesJson()
    {
        return pagesJson;
    }

    public String getLayersJson()
    {
        return layersJson;
    }

    public JSONObject getAttaches()
    {
        return attaches;
    }

    public int getTplSeq()
    {
        return tplSeq;
    }

    public long getUpdatedAt()
    {
        return updatedAt;
    }

    public User getOwner()
    {
        return owner;
    }

    public BookCounter getCounter()
    {
        return counter;
    }

    public long getAlbumTick()
    {
        return albumTick;
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(seq);
        dest.writeString(title);
        dest.writeString(frontPic);
        dest.writeString(albumNbr);
        dest.writeString(shareUrl);
        dest.writeString(shareImageUrl);
        // A null array is written as an empty string, which readFromParcel turns back into null.
        dest.writeString(pagesJson != null ? pagesJson.toString() : "");
        dest.writeString(layersJson);
        dest.writeString(attaches != null ? attaches.toString() : "");
        dest.writeInt(tplSeq);
        dest.writeLong(updatedAt);
        // writeParcelable writes a null marker when owner or counter is null, and readParcelable
        // then returns null.
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(counter, flags);
        dest.writeLong(albumTick);
    }

    /**
     * Rebuilds a Book through the private Parcel constructor. MyBook declares its own CREATOR, so
     * its instances are not rebuilt through this one.
     */
    public static final Parcelable.Creator<Book> CREATOR = new Creator()
    {
        public Book createFromParcel(Parcel src)
        {
            return new Book(src);
        }

        public Book[] newArray(int size)
        {
            return new Book[size];
        }
    };
}
