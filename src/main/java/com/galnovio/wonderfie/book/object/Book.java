package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.galnovio.wonderfie.member.object.User;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Parcelable book model. writeToParcel and readFromParcel must handle the same fields in the same
 * order and types. MyBook appends its own fields after these.
 */
public class Book implements Parcelable
{
    private int type;
    private String title;               // book title
    private String subtitle;            // book subtitle
    private String coverPath;
    private String summary;             // book summary
    private String language;            // book content language
    private JSONArray pagesJson;        // a JSONArray object containing information of the pages
    private String previewUrl;
    private JSONObject extraInfo;
    private int status;
    private long updatedAt;             // when was the book last updated
    private User owner;                 // user who is the owner of the book
    private BookCounter counter;
    private long createdAt;             // when was the book created

    public Book()
    {

    }

    private Book(Parcel src)
    {
        readFromParcel(src);
    }

    public int getType()
    {
        return type;
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public void setUpdatedAt(long updatedAt)
    {
        this.updatedAt = updatedAt;
    }

    /**
     * Reads in exactly the order writeToParcel writes. It is protected so MyBook can read the Book
     * part before its own fields.
     */
    protected void readFromParcel(Parcel src)
    {
        type = src.readInt();
        title = src.readString();
        subtitle = src.readString();
        coverPath = src.readString();
        summary = src.readString();
        language = src.readString();
        // The pages travel as JSON text. An empty string stands for no pages and leaves pagesJson
        // unset. Text that fails to parse is only logged and also leaves it unset.
        String pagesJsonStr = src.readString();
        if(!TextUtils.isEmpty(pagesJsonStr))
        {
            try
            {
                pagesJson = new JSONArray(pagesJsonStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        previewUrl = src.readString();
        String extraInfoStr = src.readString();
        if(!TextUtils.isEmpty(extraInfoStr))
        {
            try
            {
                extraInfo = new JSONObject(extraInfoStr);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        status = src.readInt();
        updatedAt = src.readLong();
        // The owner and counter may be null. They are read with this class's loader so the User
        // and BookCounter creators can be found.
        owner = src.readParcelable(getClass().getClassLoader());
        counter = src.readParcelable(getClass().getClassLoader());
        createdAt = src.readLong();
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

    public void setExtraInfo(JSONObject extraInfo)
    {
        this.extraInfo = extraInfo;
    }

    public String getTitle()
    {
        return title;
    }

    public void setStatus(int status)
    {
        this.status = status;
    }

    public void setCreatedAt(long createdAt)
    {
        this.createdAt = createdAt;
    }

    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }

    public String getSubtitle()
    {
        return subtitle;
    }

    public void setCoverPath(String coverPath)
    {
        this.coverPath = coverPath;
    }

    public String getCoverPath()
    {
        return coverPath;
    }

    public void setSummary(String summary)
    {
        this.summary = summary;
    }

    public String getSummary()
    {
        return summary;
    }

    public void setLanguage(String language)
    {
        this.language = language;
    }

    public String getLanguage()
    {
        return language;
    }

    public void setPreviewUrl(String previewUrl)
    {
        this.previewUrl = previewUrl;
    }

    public JSONArray getPagesJson()
    {
        return pagesJson;
    }

    public String getPreviewUrl()
    {
        return previewUrl;
    }

    public JSONObject getExtraInfo()
    {
        return extraInfo;
    }

    public int getStatus()
    {
        return status;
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

    public long getCreatedAt()
    {
        return createdAt;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeInt(type);
        dest.writeString(title);
        dest.writeString(subtitle);
        dest.writeString(coverPath);
        dest.writeString(summary);
        dest.writeString(language);
        // Null pages are written as "" so the reader sees an empty string and skips parsing.
        dest.writeString(pagesJson != null ? pagesJson.toString() : "");
        dest.writeString(previewUrl);
        dest.writeString(extraInfo != null ? extraInfo.toString() : "");
        dest.writeInt(status);
        dest.writeLong(updatedAt);
        dest.writeParcelable(owner, flags);
        dest.writeParcelable(counter, flags);
        dest.writeLong(createdAt);
    }

    /**
     * Builds a plain Book only. A MyBook parcel needs MyBook.CREATOR, or its extra fields are left
     * unread.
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
