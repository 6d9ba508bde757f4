/*
 * Represents one album: an id, a display name, a cover path and thumbnail path inherited from
 * MediaItem, and its own list of ImageItem entries. It is built either from values, copying the
 * given list, or from a Parcel. writeToParcel and readFromParcel must keep the same field order:
 * id, name, path, thumbPath, then the image list. Identity rests on the id alone.
 */
package com.galnovio.wonderfie.photo.object;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

/**
 * Description: A set of photos group by a attribute
 */
public class AlbumItem extends MediaItem implements Parcelable{

    private int id;
    private String name;
    private List<ImageItem> images;

    public AlbumItem(int id, String name, String path, String thumb, List<ImageItem> list) {
        this.id = id;
        this.name = name;
        super.path = path;
        super.thumbPath = thumb;
        // Copies the caller's list, so later changes to that list do not reach this album; entries
        // added here keep their own album id, unlike those added through addImage.
        images = new ArrayList<ImageItem>();
        if (list != null) {
            images.addAll(list);
        }
    }

    public AlbumItem(Parcel p) {
        readFromParcel(p);
    }

    private void readFromParcel(Parcel p) {
        id = p.readInt();
        name = p.readString();
        path = p.readString();
        thumbPath = p.readString();
        images = new ArrayList<ImageItem>();
        // Each element is rebuilt with this class's loader, which resolves ImageItem through its
        // CREATOR.
        p.readList(images, this.getClass().getClassLoader());
    }

    public int getId() {
        return id;
    }

    public void addImage(ImageItem image) {
    	if (images == null) {
    		images = new ArrayList<ImageItem>();
    	}
    	// Stamps the image with this album's id; since one ImageItem object can be added to
    	// several albums, the last add sets its album id.
    	image.setAlbumId(id);
    	images.add(image);
    }
    
    public String getName() {
        return name;
    }

    public List<ImageItem> getImages() {
        return images;
    }

    public int describeContents() {
        return 0;
    }

    public boolean equals(Object o) {
        // Albums with the same id are equal whatever their names or images, and hashCode returns
        // the id to stay consistent with this.
        return o != null && o instanceof AlbumItem && ((AlbumItem) o).getId() == this.getId();
    }

    public int hashCode() {
        return id;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeString(path);
        dest.writeString(thumbPath);
        dest.writeList(images);
    }

    public static final Parcelable.Creator<AlbumItem> CREATOR = new Parcelable.Creator<AlbumItem>() {
        public AlbumItem createFromParcel(Parcel p) {
            return new AlbumItem(p);
        }

        public AlbumItem[] newArray(int size) {
            return new AlbumItem[size];
        }
    };
}
