/*
 * Font template record, filled either from a server row map by parseData or from a Parcel. For
 * server fonts, getFinalPath resolves the file under the font directory; for other types it
 * returns the file as is. Parceling writes and reads the same fields in the same order, and the
 * icon is encoded as an int for local fonts and as a string for the rest.
 */
package com.galnovio.wonderfie.source.font;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;

public class Font extends TemplateObject implements Parcelable {
    /**
     * InformChecker matches against the plugin and op keys and FontDataProvider queries with them;
     * kSeq is the row key for the sequence value and is also passed to the template query.
     */
    public static String plugin = "wonderfie";
    public static String op = "fontList";
    public static String kSeq = "seq";
    int byIndex;
    String file;
    long fsize;
    Object icon;

    public Font() {
    }

    private Font(Parcel parcel) {
        readFields(parcel);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public String dlBasePath() {
        return FileStorage.getFontDir();
    }

    public int getByIndex() {
        return byIndex;
    }

    public String getFile() {
        return file;
    }

    /**
     * FontListAdapter uses a server font's file as its download URL, so the path here is that
     * file's download location under the font directory; other types keep file as a path that can
     * be used directly.
     */
    public String getFinalPath() {
        if (type == TYPE_SERVER) {
            return FileStorage.buildUrlFilePath(FileStorage.getFontDir(), getFile());
        } else {
            return getFile();
        }
    }

    public long getFsize() {
        return fsize;
    }

    public Object getIcon() {
        return icon;
    }

    @Override
    public int getTempType() {
        // This equals the formType 5 that InformChecker uses for the font cache.
        return 5;
    }

    @Override
    public String getTempTypeName() {
        return "font";
    }

    @Override
    public void parseData() {
        // Missing keys fall back to 0 or "", so a row without "file" leaves file empty, and
        // FontHelper turns an empty path into Typeface.DEFAULT.
        seq = AppUtils.getInt(rowData, Font.kSeq, 0);
        name = AppUtils.getString(rowData, "name", "");
        icon = AppUtils.getString(rowData, "icon", "");
        file = AppUtils.getString(rowData, "file", "");
        fsize = AppUtils.getInt(rowData, "fsize", 0);
        byIndex = AppUtils.getInt(rowData, "byIndex", 0);
        Logger.debug(this.getClass(), file + ":" + fsize);
    }

    public void setByIndex(int byIndex) {
        this.byIndex = byIndex;
    }

    public void setFile(String file) {
        this.file = file;
    }

    public void setFsize(long fsize) {
        this.fsize = fsize;
    }

    public void setIcon(Object icon) {
        this.icon = icon;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        writeFields(dest);
    }

    private void readFields(Parcel parcel) {
        // Type must be read first because it decides how the icon is read; this order must mirror
        // writeFields exactly, or every later field is misread.
        type = parcel.readInt();
        seq = parcel.readInt();
        name = parcel.readString();
        // Built-in fonts keep the icon as a resource id, others as a string
        if (type == TYPE_LOCAL) {
            icon = parcel.readInt();
        } else {
            icon = parcel.readString();
        }
        file = parcel.readString();
        fsize = parcel.readLong();
        byIndex = parcel.readInt();
    }

    private void writeFields(Parcel dest) {
        dest.writeInt(type);
        dest.writeInt(seq);
        dest.writeString(name);
        // For type 1, a non-null icon must hold an Integer, or the cast throws ClassCastException.
        // A null icon is written as 0, the platform's "no resource" id.
        if (type == TYPE_LOCAL) {
            dest.writeInt(icon == null ? 0 : (Integer) icon);
        } else {
            // String.valueOf writes a null icon as the text "null".
            dest.writeString(String.valueOf(icon));
        }
        dest.writeString(file);
        dest.writeLong(fsize);
        dest.writeInt(byIndex);
    }

    /**
     * Parcelable requires this creator; createFromParcel goes through the private constructor and
     * readFields.
     */
    public static final Parcelable.Creator<Font> CREATOR = new Parcelable.Creator<Font>() {
        public Font createFromParcel(Parcel in) {
            return new Font(in);
        }

        public Font[] newArray(int size) {
            return new Font[size];
        }
    };

}
