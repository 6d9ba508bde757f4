/*
 * Describes one magazine page: its thumbnail, background and front image sources, image slots,
 * text boxes, layers and a highlighted flag. The image sources are kept as Object because local
 * items hold ints and server items hold strings. type decides which, both when parceling and when
 * decodeFront or decodeBackground skip the ImageDisplayer. Both constructors create texts and
 * layers as empty lists, while imagePositions stays null until it is set or read from a Parcel.
 */
package com.galnovio.wonderfie.source.mag;

import android.graphics.Bitmap;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.object.ImagePosition;

import java.util.ArrayList;
import java.util.List;

public class MagDetailItem implements Parcelable {
    public static final int TYPE_LOCAL = 1;
    public static final int TYPE_SERVER = 2;
    int seq;
    List<MagDetailText> texts;
    List<MagDetailLayer> layers;
    /**
     * Defaults to TYPE_SERVER, so an item whose type is never set is parceled with string sources
     * and is always sent to the displayer.
     */
    int type = TYPE_SERVER;
    List<ImagePosition> imagePositions;
    Object thumb, background, front;
    boolean highlighted;


    public MagDetailItem() {
        // The sources start as Integer 0. For local items, decodeBackground and decodeFront treat 0
        // as "no image".
        this.thumb = this.background = this.front = 0;
        this.texts = new ArrayList<>();
        this.layers = new ArrayList<>();
    }

    private MagDetailItem(Parcel in) {
        this.thumb = this.background = this.front = 0;
        this.texts = new ArrayList<>();
        this.layers = new ArrayList<>();
        readFromParcel(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * type is read first because it decides whether the three sources come back as ints or
     * strings. The order must match writeFieldsToParcel exactly.
     */
    private void readFromParcel(Parcel in) {
        type = in.readInt();
        seq = in.readInt();
        // local items keep their sources as ints, all others as strings
        if (type == TYPE_LOCAL) {
            thumb = in.readInt();
            background = in.readInt();
            front = in.readInt();
        } else {
            thumb = in.readString();
            background = in.readString();
            front = in.readString();
        }
        imagePositions = new ArrayList<>();
        // imagePositions and texts are replaced by new lists. layers, by contrast, is appended to
        // the list the constructor already created. readList uses the given class loader to
        // recreate each Parcelable element.
        in.readList(imagePositions, this.getClass().getClassLoader());
        highlighted = in.readInt() == 1;
        texts = new ArrayList<>();
        in.readList(texts, this.getClass().getClassLoader());
        in.readList(layers, MagDetailLayer.class.getClassLoader());
    }

    private void writeFieldsToParcel(Parcel out) {
        out.writeInt(type);
        out.writeInt(seq);
        // A local item must hold Integer sources here, or the casts throw ClassCastException. For
        // server items, String.valueOf turns a null source into the string "null", which is what
        // comes back out of the Parcel.
        if (type == TYPE_LOCAL) {
            out.writeInt((int) thumb);
            out.writeInt((int) background);
            out.writeInt((int) front);
        } else {
            out.writeString(String.valueOf(thumb));
            out.writeString(String.valueOf(background));
            out.writeString(String.valueOf(front));
        }
        out.writeList(imagePositions);
        out.writeInt(highlighted ? 1 : 0);
        out.writeList(texts);
        out.writeList(layers);
    }

    public static final Creator<MagDetailItem> CREATOR = new Creator<MagDetailItem>() {
        public MagDetailItem createFromParcel(Parcel in) {
            return new MagDetailItem(in);
        }

        public MagDetailItem[] newArray(int size) {
            return new MagDetailItem[size];
        }
    };

    /**
     * A local item with a null or 0 front gives null without calling the displayer. Server items
     * always go to the displayer.
     */
    public Bitmap decodeFront(ImageDisplayer imgDisplayer) {
        // Uses equals(0) so that an Integer source of 0 counts as no image. A non-zero int or any
        // string source goes to loadBitmap.
        if (type == TYPE_LOCAL && (front == null || front.equals(0))) {
            return null;
        }
        return imgDisplayer.loadBitmap(front);
    }

    /**
     * Same rule as decodeFront, applied to the background source.
     */
    public Bitmap decodeBackground(ImageDisplayer imgDisplayer) {
        if (type == TYPE_LOCAL && (background == null || background.equals(0))) {
            return null;
        }
        return imgDisplayer.loadBitmap(background);
    }

    public Object getThumb() {
        return thumb;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setThumb(Object thumb) {
        this.thumb = thumb;
    }

    public void setImagePositions(List<ImagePosition> imagePositions) {
        this.imagePositions = imagePositions;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public Object getFront() {
        return front;
    }

    public List<ImagePosition> getImagePositions() {
        return imagePositions;
    }

    public Object getBackground() {
        return background;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFieldsToParcel(dest);
    }

    public int getSeq() {
        return seq;
    }

    public int getDefaultWidth() {
        return 640;
    }

    public void setBackground(Object background) {
        this.background = background;
    }

    public void setFront(Object front) {
        this.front = front;
    }

    public List<MagDetailText> getTexts() {
        return texts;
    }

    public void setTexts(List<MagDetailText> texts) {
        this.texts = texts;
    }

    public List<MagDetailLayer> getLayers() {
        return layers;
    }

    public void setLayers(List<MagDetailLayer> layers) {
        this.layers = layers;
    }
}
