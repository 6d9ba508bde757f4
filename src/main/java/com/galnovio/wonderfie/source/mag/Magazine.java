/*
 * Models a magazine entry as a TemplateObject, with key, category sequence, cover image, price,
 * ordering index and a detail tick. Data comes in through parseData, which reads the inherited
 * rowData map. Data goes out through getRowData, which builds that map from the fields while it is
 * still null. Both use the same key names, so a built map parses back to the same values. The
 * Parcel pair carries these fields plus the inherited type, seq and name in one fixed order.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

import java.util.HashMap;
import java.util.Map;

public class Magazine extends TemplateObject implements Parcelable {

    int key;
    int categorySeq;
    String imgCover;
    float price;
    int byIndex;
    long detailTick;

    public Magazine() {
    }

    private Magazine(Parcel in) {
        readFromParcel(in);
    }

    public long getDetailTick() {
        return detailTick;
    }

    public void setDetailTick(long detailTick) {
        this.detailTick = detailTick;
    }

    public float getPrice() {
        return price;
    }

    public void setPrice(float price) {
        this.price = price;
    }

    public int getByIndex() {
        return byIndex;
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    /**
     * These are mutable statics shared by every instance. kSeq names the same "MagSeq" key that
     * parseData and getRowData spell out literally.
     */
    public static String plugin = "wftpl";
    public static String op = "magList";
    public static String kSeq = "MagSeq";

    public int getKey() {
        return key;
    }

    public void setKey(int key) {
        this.key = key;
    }

    public int getCategorySeq() {
        return categorySeq;
    }

    public void setCategorySeq(int categorySeq) {
        this.categorySeq = categorySeq;
    }

    /**
     * The cover is stored as a string. A numeric string comes back as an Integer and anything else
     * as the string: "42" gives 42, while "cover.jpg" stays a string. A null imgCover also makes
     * parseInt throw NumberFormatException, so null is returned.
     */
    public Object getImg() {
        try {
            return Integer.parseInt(imgCover);
        } catch (NumberFormatException e) {
            return imgCover;
        }
    }

    /**
     * String.valueOf lets int covers round-trip: setImg(42) stores "42" and getImg returns 42. A
     * null img is stored as the string "null".
     */
    public void setImg(Object img) {
        this.imgCover = String.valueOf(img);
    }

    @Override
    public String dlBasePath() {
        return FileStorage.getMagTempDir();
    }

    @Override
    public int getTempType() {
        return 4;
    }

    @Override
    public String getTempTypeName() {
        return "magazine";
    }

    /**
     * The map is built only when rowData is null. A map set earlier, for example before parseData,
     * is kept as it is, and setter calls made after the map exists are not reflected in it.
     */
    @Override
    public Map<String, Object> getRowData() {
        if (rowData == null) {
            rowData = new HashMap<>();
            rowData.put("key", key);
            rowData.put("MagSeq", seq);
            rowData.put("CategorySeq", categorySeq);
            rowData.put("name", name);
            rowData.put("price", price);
            rowData.put("imgCover", imgCover);
            rowData.put("byIndex", byIndex);
            rowData.put("DetailTick", detailTick);
        }
        return super.getRowData();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Must match writeFieldsToParcel field for field, including readFloat for price and readLong
     * for detailTick.
     */
    private void readFromParcel(Parcel in) {
        key = in.readInt();
        type = in.readInt();
        seq = in.readInt();
        categorySeq = in.readInt();
        name = in.readString();
        price = in.readFloat();
        imgCover = in.readString();
        byIndex = in.readInt();
        detailTick = in.readLong();
    }

    private void writeFieldsToParcel(Parcel out) {
        out.writeInt(key);
        out.writeInt(type);
        out.writeInt(seq);
        out.writeInt(categorySeq);
        out.writeString(name);
        out.writeFloat(price);
        out.writeString(imgCover);
        out.writeInt(byIndex);
        out.writeLong(detailTick);
    }

    public static final Creator<Magazine> CREATOR = new Creator<Magazine>() {
        public Magazine createFromParcel(Parcel in) {
            return new Magazine(in);
        }

        public Magazine[] newArray(int size) {
            return new Magazine[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFieldsToParcel(dest);
    }

    /**
     * Reads back the keys getRowData writes. The fallbacks passed to AppUtils are 0 for the
     * numbers and "" for name and imgCover.
     */
    @Override
    public void parseData() {
        this.key = AppUtils.getInt(rowData, "key", 0);
        this.seq = AppUtils.getInt(rowData, "MagSeq", 0);
        this.categorySeq = AppUtils.getInt(rowData, "CategorySeq", 0);
        this.name = AppUtils.getString(rowData, "name", "");
        this.price = AppUtils.getFloat(rowData, "price", 0);
        this.imgCover = AppUtils.getString(rowData, "imgCover", "");
        this.byIndex = AppUtils.getInt(rowData, "byIndex", 0);
        this.detailTick = AppUtils.getLong(rowData, "DetailTick", 0);
    }


}
