/*
 * Holds the picture slots of one page along with its pinch widgets, text details and layer
 * details, and carries all four lists across a Parcel. Slots are built in one of two ways:
 * allocatePositions fills the list with nulls so setImagePosition can place each picture at a
 * fixed index, or addImagePosition appends. The Parcel constructor reads the lists in the same
 * order writeToParcel writes them. The nested ImagePos keeps its own matching order for one
 * picture's path, optional matrix, bounds, z-order and tag.
 */
package com.galnovio.wonderfie.book.object;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.view.multiview.PinchWidget;

import java.util.ArrayList;
import java.util.List;

public class FillInPicture implements Parcelable
{
    /**
     * Package-visible. The no-arg and count constructors create only this list, so the other three
     * stay null until their setters run.
     */
    List<ImagePos> imagePositions;
    List<PinchWidget> pinchWidgets;
    List<MagDetailText> textDetails;
    List<MagDetailLayer> layerDetails;

    public FillInPicture() {
        imagePositions = new ArrayList<ImagePos>();
    }

    /**
     * Starts with totalPictures empty slots: 3 gives [null, null, null], ready for
     * setImagePosition with index 0, 1 or 2.
     */
    public FillInPicture(int totalPictures) {
        allocatePositions(totalPictures);
    }

    /**
     * Each list is created empty before reading because readList adds into the list it is given. A
     * list written as null reads back as an empty list here, not null.
     */
    public FillInPicture(Parcel src)
    {
        imagePositions = new ArrayList<ImagePos>();
        pinchWidgets = new ArrayList<PinchWidget>();
        textDetails = new ArrayList<MagDetailText>();
        layerDetails = new ArrayList<MagDetailLayer>();
        src.readList(imagePositions, getClass().getClassLoader());
        src.readList(pinchWidgets, getClass().getClassLoader());
        src.readList(textDetails, getClass().getClassLoader());
        src.readList(layerDetails, getClass().getClassLoader());
    }

    /**
     * Counts empty slots too: after allocatePositions(3) with nothing set, this returns 3.
     */
    public int getImagePositionCount() {
        if(imagePositions != null) {
            return imagePositions.size();
        } else {
            return 0;
        }
    }

    /**
     * Replaces any existing list, so earlier positions are dropped. A count of 0 or less leaves an
     * empty list.
     */
    public void allocatePositions(int totalPositions) {
        imagePositions = new ArrayList<ImagePos>();
        for (int index = 0; index < totalPositions; index++) {
            imagePositions.add(null);
        }
    }

    /**
     * The index must lie within the allocated size. List.set does not grow the list and throws
     * IndexOutOfBoundsException otherwise.
     */
    public void setImagePosition(int i, ImagePos position) {
        imagePositions.set(i, position);
    }

    public void addImagePosition(ImagePos position)
    {
        imagePositions.add(position);
    }

    public void setPinchWidgets(List<PinchWidget> pinchWidgets)
    {
        this.pinchWidgets = pinchWidgets;
    }

    /**
     * An index at or past the end gives null instead of throwing, as an empty slot does. With 2
     * slots, getImagePosition(2) returns null.
     */
    public ImagePos getImagePosition(int position)
    {
        if(imagePositions != null && imagePositions.size() > position)
        {
            return imagePositions.get(position);
        }
        return null;
    }

    public List<ImagePos> getImagePositions()
    {
        return imagePositions;
    }

    public void setTextDetails(List<MagDetailText> textDetails)
    {
        this.textDetails = textDetails;
    }

    public List<PinchWidget> getPinchWidgets()
    {
        return pinchWidgets;
    }

    public void setLayerDetails(List<MagDetailLayer> layerDetails)
    {
        this.layerDetails = layerDetails;
    }

    public List<MagDetailText> getTextDetails()
    {
        return textDetails;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public List<MagDetailLayer> getLayerDetails()
    {
        return layerDetails;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // writeList writes each element with writeValue, so each element must be of a type Parcel
        // can write.
        dest.writeList(imagePositions);
        dest.writeList(pinchWidgets);
        dest.writeList(textDetails);
        dest.writeList(layerDetails);
    }

    public static final Parcelable.Creator<FillInPicture> CREATOR = new Creator()
    {
        public FillInPicture createFromParcel(Parcel src)
        {
            return new FillInPicture(src);
        }

        public FillInPicture[] newArray(int size)
        {
            return new FillInPicture[size];
        }
    };

    /**
     * One picture's placement: its file path, an optional 9-value matrix, a bounds rectangle, a
     * drawing order and a tag.
     */
    public static class ImagePos implements Parcelable {
        private String imagePath;
        private float[] matrix;
        private Rect bounds;
        private int zOrder;
        private String tag;

        public ImagePos() {
        }

        public ImagePos(Parcel src) {
            readFromParcel(src);
        }

        public String getImagePath() {
            return imagePath;
        }

        public void setZOrder(int order) {
            zOrder = order;
        }

        public void setBounds(Rect bounds) {
            this.bounds = bounds;
        }

        /**
         * Public, so it can also refill an existing ImagePos. Fields are read in writeToParcel's
         * order.
         */
        public void readFromParcel(Parcel src) {
            imagePath = src.readString();
            // a leading 1 marks that a 9-value matrix follows
            if (src.readInt() == 1) {
                matrix = new float[9];
                // readFloatArray fills this array only when the written length is 9 and throws
                // otherwise, so setMatrix must be given 9 values for a round trip to work.
                src.readFloatArray(matrix);
            } else {
                matrix = null;
            }
            // A null bounds is written as a null marker and comes back null.
            bounds = src.readParcelable(getClass().getClassLoader());
            zOrder = src.readInt();
            tag = src.readString();
        }

        public void setImagePath(String imagePath) {
            this.imagePath = imagePath;
        }

        public void setMatrix(float[] matrix) {
            this.matrix = matrix;
        }

        public void setTag(String tag) {
            this.tag = tag;
        }

        public float[] getMatrix() {
            return matrix;
        }

        public Rect getBounds() {
            return bounds;
        }

        public int getZOrder() {
            return zOrder;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public String getTag() {
            return tag;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(imagePath);
            // The 1 or 0 marker lets a null matrix come back as null rather than an empty array.
            if (matrix != null) {
                dest.writeInt(1);
                dest.writeFloatArray(matrix);
            } else {
                dest.writeInt(0);
            }
            dest.writeParcelable(bounds, flags);
            dest.writeInt(zOrder);
            dest.writeString(tag);
        }

        /**
         * Raw Creator, so these methods return Object, but Parcel still receives ImagePos
         * instances.
         */
        public static final Parcelable.Creator<ImagePos> CREATOR = new Creator() {
            @Override
            public Object createFromParcel(Parcel source) {
                return new ImagePos(source);
            }

            @Override
            public Object[] newArray(int size) {
                return new ImagePos[size];
            }
        };
    }
}
