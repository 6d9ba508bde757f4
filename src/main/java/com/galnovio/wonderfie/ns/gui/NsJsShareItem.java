/*
 * Immutable value that carries an NS page's share request between Android components as a
 * Parcelable. writeToParcel and the Parcel constructor handle the same six strings in the same
 * order, from type to callback. A Parcel is read back by position only, so both sides must change
 * together.
 */
package com.galnovio.wonderfie.ns.gui;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What an NS page asked to share: channel type, texts, image, link and the page's JS callback.
 */
public class NsJsShareItem implements Parcelable {
    private final String type;
    private final String title;
    private final String description;
    private final String imageUrl;
    private final String url;
    private final String callback;

    public NsJsShareItem(String type, String title, String description, String imageUrl, String url,
            String callback) {
        this.type = type;
        this.title = title;
        this.description = description;
        this.imageUrl = imageUrl;
        this.url = url;
        this.callback = callback;
    }

    /**
     * Reads in writeToParcel's order; if only one side were reordered, every later field would
     * shift (for example, a swap of title and description would put the description into title).
     */
    protected NsJsShareItem(Parcel in) {
        type = in.readString();
        title = in.readString();
        description = in.readString();
        imageUrl = in.readString();
        url = in.readString();
        callback = in.readString();
    }

    public String getType() {
        return type;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getUrl() {
        return url;
    }

    public String getCallback() {
        return callback;
    }

    @Override
    public int describeContents() {
        // No file descriptors are carried, so the flags are 0.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field may be null; Parcel.writeString and readString carry null through unchanged.
        dest.writeString(type);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(imageUrl);
        dest.writeString(url);
        dest.writeString(callback);
    }

    /**
     * Android finds this field by name when it unparcels, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<NsJsShareItem> CREATOR = new Creator<NsJsShareItem>() {
        @Override
        public NsJsShareItem createFromParcel(Parcel in) {
            return new NsJsShareItem(in);
        }

        @Override
        public NsJsShareItem[] newArray(int size) {
            return new NsJsShareItem[size];
        }
    };
}
