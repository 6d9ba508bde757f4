/*
 * Extends Book with local state (member key, tag, config text, download and sync flags, type
 * numbers, and delete, public and front-sync flags) and carries it across a Parcel after the Book
 * fields. writeToParcel calls the Book writer first and then appends its own fields. The Parcel
 * constructor mirrors this by calling readFromParcel before reading the rest, so both halves must
 * keep matching orders. deleted starts false and publicAllowed and frontSynced start true, but a
 * parceled copy takes the values written, not these defaults.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class MyBook extends Book
{
    private boolean deleted = false;
    private boolean publicAllowed = true;
    private boolean frontSynced = true;
    private String memberSeq;
    private String tag;
    private String configJson;
    private boolean downloaded;
    private boolean synced;
    private int bookType;
    private int subType;
    private int tagIndex;

    public MyBook()
    {

    }

    private MyBook(Parcel src) {
        // the Book part comes first in the parcel
        readFromParcel(src);
        // The reads below follow the order of writeToParcel's appended part exactly, field for
        // field.
        memberSeq = src.readString();
        tag = src.readString();
        configJson = src.readString();
        // Booleans travel as ints here, and any non-zero int reads as true. writeToParcel writes
        // only 1 or 0.
        downloaded = src.readInt() != 0;
        synced = src.readInt() != 0;
        // Book type, sub type and tag index are kept as given, unchecked against each other.
        bookType = src.readInt();
        subType = src.readInt();
        tagIndex = src.readInt();
        deleted = src.readInt() != 0;
        publicAllowed = src.readInt() != 0;
        frontSynced = src.readInt() != 0;
    }

    public void setDownloaded(boolean downloaded)
    {
        this.downloaded = downloaded;
    }

    public void setSynced(boolean synced)
    {
        this.synced = synced;
    }

    public void setBookType(int bookType)
    {
        this.bookType = bookType;
    }

    public void setDeleted(boolean deleted)
    {
        this.deleted = deleted;
    }

    public void setSubType(int subType)
    {
        this.subType = subType;
    }

    public void setPublicAllowed(boolean publicAllowed) {
        this.publicAllowed = publicAllowed;
    }

    public void setTagIndex(int tagIndex) {
        this.tagIndex = tagIndex;
    }

    public void setFrontSynced(boolean frontSynced) {
        this.frontSynced = frontSynced;
    }

    public void setMemberSeq(String memberSeq)
    {
        this.memberSeq = memberSeq;
    }

    public void setTag(String tag) {
        this.tag = tag;
    }

    public void setConfigJson(String configJson) {
        this.configJson = configJson;
    }

    public String getMemberSeq()
    {
        return memberSeq;
    }

    public String getTag() {
        return tag;
    }

    public String getConfigJson() {
        return configJson;
    }

    public boolean isDownloaded()
    {
        return downloaded;
    }

    public boolean isSynced() {
        return synced;
    }

    public int getBookType()
    {
        return bookType;
    }

    public int getSubType()
    {
        return subType;
    }

    public int getTagIndex()
    {
        return tagIndex;
    }

    public boolean isDeleted()
    {
        return deleted;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Must stay first so the stream matches the constructor, which reads the Book part before
        // anything else.
        super.writeToParcel(dest, flags);
        dest.writeString(memberSeq);
        dest.writeString(tag);
        dest.writeString(configJson);
        dest.writeInt(downloaded ? 1 : 0);
        dest.writeInt(synced ? 1 : 0);
        dest.writeInt(bookType);
        dest.writeInt(subType);
        dest.writeInt(tagIndex);
        // deleted, publicAllowed and frontSynced come last, after the type numbers, matching the
        // constructor's final three reads.
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(publicAllowed ? 1 : 0);
        dest.writeInt(frontSynced ? 1 : 0);
    }

    public boolean isPublicAllowed() {
        return publicAllowed;
    }

    public boolean isFrontSynced() {
        return frontSynced;
    }

    /**
     * Hides Book's CREATOR, so a MyBook written with writeParcelable is rebuilt as a MyBook with
     * all its fields rather than as a plain Book.
     */
    public static final Parcelable.Creator<MyBook> CREATOR = new Creator()
    {
        public MyBook createFromParcel(Parcel src)
        {
            return new MyBook(src);
        }

        public MyBook[] newArray(int size)
        {
            return new MyBook[size];
        }
    };
}
