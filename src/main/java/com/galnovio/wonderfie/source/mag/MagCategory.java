/*
 * Models a magazine category as a TemplateObject. parseData copies key, sequence, name and byIndex
 * out of the inherited rowData. The Parcel pair carries key, type, seq, name and byIndex. getName
 * and setName work on categoryName rather than the inherited name, and the template hooks
 * dlBasePath, getTempType and getTempTypeName return null or 0.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.template.object.TemplateObject;

/**
 * 分类
 */
public class MagCategory extends TemplateObject implements Parcelable {
    int key;
    String categoryName;
    int byIndex;

    public MagCategory() {
    }

    private MagCategory(Parcel in) {
        readFromParcel(in);
    }

    public int getByIndex() {
        return byIndex;
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    @Override
    public String getName() {
        return categoryName;
    }

    @Override
    public String dlBasePath() {
        return null;
    }

    @Override
    public int getTempType() {
        return 0;
    }

    @Override
    public String getTempTypeName() {
        return null;
    }

    @Override
    public void parseData() {
        // rowData must be set before this runs. The sequence comes from the "CategorySeq" key and
        // goes into the inherited seq. The fallbacks passed to AppUtils are 0 for the numbers and
        // "" for the name.
        this.key = AppUtils.getInt(rowData, "key", 0);
        this.seq = AppUtils.getInt(rowData, "CategorySeq", 0);
        this.categoryName = AppUtils.getString(rowData, "name", "");
        this.byIndex = AppUtils.getInt(rowData, "byIndex", 0);
    }

    @Override
    public void setName(String name) {
        this.categoryName = name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads in the same order writeFieldsToParcel writes: key, type, seq, categoryName, byIndex.
     * type travels through the Parcel even though parseData does not set it.
     */
    private void readFromParcel(Parcel in) {
        key = in.readInt();
        type = in.readInt();
        seq = in.readInt();
        categoryName = in.readString();
        byIndex = in.readInt();
    }

    private void writeFieldsToParcel(Parcel out) {
        out.writeInt(key);
        out.writeInt(type);
        out.writeInt(seq);
        out.writeString(categoryName);
        out.writeInt(byIndex);
    }

    public static final Parcelable.Creator<MagCategory> CREATOR = new Parcelable.Creator<MagCategory>() {
        public MagCategory createFromParcel(Parcel in) {
            return new MagCategory(in);
        }

        public MagCategory[] newArray(int size) {
            return new MagCategory[size];
        }
    };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFieldsToParcel(dest);
    }
}
