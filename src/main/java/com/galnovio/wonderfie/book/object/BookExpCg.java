/*
 * Holds an experience value and title with four on/off flags, and carries them across a Parcel.
 * The Parcel constructor reads the int, then the string, then the four flags as single bytes, in
 * the same order writeToParcel writes them. Adding or moving a field means changing both sides in
 * step.
 */
package com.galnovio.wonderfie.book.object;

import android.os.Parcel;
import android.os.Parcelable;

public class BookExpCg implements Parcelable {
    private int expValue;
    private String expTitle;
    /**
     * The four flags are independent setters, so nothing here stops, for example, locked and
     * unlocked from both being true.
     */
    private boolean cgLocked;
    private boolean cgViewed;
    private boolean cgUnlocked;
    private boolean cgFavorite;

    public BookExpCg() {

    }

    /**
     * Protected, so subclasses can chain to it. CREATOR is the entry point Parcel uses.
     */
    protected BookExpCg(Parcel in) {
        expValue = in.readInt();
        expTitle = in.readString();
        // Any non-zero byte reads as true. writeToParcel only writes 0 or 1, so a round trip keeps
        // each flag exactly.
        cgLocked = in.readByte() != 0;
        cgViewed = in.readByte() != 0;
        cgUnlocked = in.readByte() != 0;
        cgFavorite = in.readByte() != 0;
    }

    public int getExpValue() {
        return expValue;
    }

    public void setExpValue(int expValue) {
        this.expValue = expValue;
    }

    public void setExpTitle(String title) {
        this.expTitle = title;
    }

    public void setCgLocked(boolean cgLocked) {
        this.cgLocked = cgLocked;
    }

    public String getExpTitle() {
        return expTitle;
    }

    public void setCgViewed(boolean viewed) {
        this.cgViewed = viewed;
    }

    public void setCgUnlocked(boolean unlocked) {
        this.cgUnlocked = unlocked;
    }

    public boolean isCgLocked() {
        return cgLocked;
    }

    public void setCgFavorite(boolean cgFavorite) {
        this.cgFavorite = cgFavorite;
    }

    public boolean isCgViewed() {
        return cgViewed;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isCgUnlocked() {
        return cgUnlocked;
    }

    public boolean isCgFavorite() {
        return cgFavorite;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(expValue);
        dest.writeString(expTitle);
        dest.writeByte((byte) (cgLocked ? 1 : 0));
        dest.writeByte((byte) (cgViewed ? 1 : 0));
        dest.writeByte((byte) (cgUnlocked ? 1 : 0));
        dest.writeByte((byte) (cgFavorite ? 1 : 0));
    }

    /**
     * Typed Creator, so createFromParcel returns BookExpCg directly without a cast.
     */
    public static final Creator<BookExpCg> CREATOR = new Creator<BookExpCg>() {
        @Override
        public BookExpCg createFromParcel(Parcel in) {
            return new BookExpCg(in);
        }

        @Override
        public BookExpCg[] newArray(int size) {
            return new BookExpCg[size];
        }
    };
}
