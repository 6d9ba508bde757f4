/*
 * Holds one photo or video from the media store: id, file and thumbnail paths, owning album id,
 * file modified time, four extra strings, a video flag and a duration. The four-argument
 * constructor marks the item as a video; the three-argument one leaves it a photo with zero
 * duration. Parcel read and write must keep the same field order, with the flag stored as 1 or 0.
 * Equality and hash use only the id, so a photo and a video sharing a numeric id compare equal.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Description: An image
 */
public class ImageItem extends MediaItem implements Parcelable{

    private int id;
    private int albumId;
    /**
     * Milliseconds since the epoch, set by the repository from the file and used as the key for
     * newest-first sorting and day grouping.
     */
    private long dateModified;

    private String extra1;
    private String extra2;
    private String extra3;
    private String extra4;
    private boolean isVideo;
    private long duration;
    
    private ImageItem() {
    }

    public ImageItem(int id, String path, String thumbPath) {
        this.id = id;
        this.path = path;
        this.thumbPath = thumbPath;
    }

    public ImageItem(int id, String path, String thumbPath, long duration) {
        this.id = id;
        this.path = path;
        this.thumbPath = thumbPath;
        this.isVideo = true;
        this.duration = duration;
    }
    public ImageItem(Parcel p) {
        readFromParcel(p);
    }

    private void readFromParcel(Parcel p) {
        id = p.readInt();
        path = p.readString();
        thumbPath = p.readString();
        albumId = p.readInt();
        dateModified = p.readLong();
        extra1 = p.readString();
        extra2 = p.readString();
        extra3 = p.readString();
        extra4 = p.readString();
        // Any stored value other than 1 reads back as a photo.
        isVideo = (p.readInt() == 1) ? true : false;
        duration = p.readLong();
    }

    public int getId() {
        return id;
    }

    public void setAlbumId(int albumId) {
        this.albumId = albumId;
    }

    public void setDateModified(long dateModified) {
        this.dateModified = dateModified;
    }

    public long getDateModified() {
        return dateModified;
    }

    public boolean isVideo(){
    	return isVideo;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        return o != null && o instanceof ImageItem && ((ImageItem) o).getId() == this.getId();
    }

    @Override
    public int hashCode() {
        return id;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(path);
        dest.writeString(thumbPath);
        dest.writeInt(albumId);
        dest.writeLong(dateModified);
        dest.writeString(extra1);
        dest.writeString(extra2);
        dest.writeString(extra3);
        dest.writeString(extra4);
        dest.writeInt((isVideo) ? 1 : 0);
        dest.writeLong(duration);
    }
    
    public long getDuration(){
    	return duration;
    }

    public static final Parcelable.Creator<ImageItem> CREATOR = new Parcelable.Creator<ImageItem>() {
        public ImageItem createFromParcel(Parcel p) {
            return new ImageItem(p);
        }

        public ImageItem[] newArray(int size) {
            return new ImageItem[size];
        }
    };
}
