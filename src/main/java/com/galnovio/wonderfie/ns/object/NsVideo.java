/*
 * Immutable value for one playable video, passed between Android components as a Parcelable. Its
 * eight fields are written as four strings, two ints, a long and one byte. The Parcel constructor
 * reads them back in that exact order. Any new field must be added at the same position on both
 * sides, or every later value is misread.
 */
package com.galnovio.wonderfie.ns.object;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One video of an NS page's playVideo list: texts, preview image, stream URL, size, duration in
 * seconds and whether it plays through the cache proxy.
 */
public class NsVideo implements Parcelable {
    private final String title;
    private final String desc;
    private final String preview;
    private final String url;
    private final int width;
    private final int height;
    /**
     * Kept as a long in seconds, for example 90 for a video a minute and a half long.
     */
    private final long duration;
    /**
     * When true, the video is played through the cache proxy rather than from url directly.
     */
    private final boolean cache;

    public NsVideo(String title, String desc, String preview, String url, int width, int height, long duration,
            boolean cache) {
        this.title = title;
        this.desc = desc;
        this.preview = preview;
        this.url = url;
        this.width = width;
        this.height = height;
        this.duration = duration;
        this.cache = cache;
    }

    /**
     * Reads back in writeToParcel's order: title, desc, preview and url, then width and height,
     * then duration, then the cache byte.
     */
    protected NsVideo(Parcel in) {
        title = in.readString();
        desc = in.readString();
        preview = in.readString();
        url = in.readString();
        width = in.readInt();
        height = in.readInt();
        duration = in.readLong();
        // Any non-zero byte reads as true; writeToParcel writes only 1 or 0.
        cache = in.readByte() != 0;
    }

    public String getTitle() {
        return title;
    }

    public String getDesc() {
        return desc;
    }

    public String getPreview() {
        return preview;
    }

    public String getUrl() {
        return url;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public long getDuration() {
        return duration;
    }

    public boolean isCache() {
        return cache;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(desc);
        dest.writeString(preview);
        dest.writeString(url);
        dest.writeInt(width);
        dest.writeInt(height);
        dest.writeLong(duration);
        // The boolean travels as one byte, 1 for true and 0 for false, to match the reader above.
        dest.writeByte((byte) (cache ? 1 : 0));
    }

    /**
     * Android finds this field by name when it unparcels, so it must stay public, static and named
     * CREATOR.
     */
    public static final Creator<NsVideo> CREATOR = new Creator<NsVideo>() {
        @Override
        public NsVideo createFromParcel(Parcel in) {
            return new NsVideo(in);
        }

        @Override
        public NsVideo[] newArray(int size) {
            return new NsVideo[size];
        }
    };
}
