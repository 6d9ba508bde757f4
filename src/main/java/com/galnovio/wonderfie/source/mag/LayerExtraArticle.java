/*
 * Holds the text-layer settings of a magazine page (text, size, alignment, foreground colour and
 * background colour). It moves them between JSON strings, JSONObjects and Android Parcels.
 * fromJson reads each key with a fallback value and toJson writes the same five keys back. The
 * Parcel constructor reads the fields in exactly the order writeToParcel writes them.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraArticle implements Parcelable {
    private String text;
    private int size;
    private String align;
    private String color;
    private String bgcolor;

    public LayerExtraArticle() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads each key through AppUtils with a fallback. For example, {"text":"Hi"} passes 11,
     * "center", "#000000" and "#ffffff" as the fallbacks for size, align, color and bgcolor. If
     * jsonStr cannot be parsed, the stack trace is printed and a non-null object is still
     * returned, with null strings and size 0.
     */
    public static LayerExtraArticle fromJson(String jsonStr) {
        LayerExtraArticle object = new LayerExtraArticle();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            object.text = AppUtils.getString(jsonObject, "text", "");
            object.size = AppUtils.getInt(jsonObject, "size", 11);
            object.align = AppUtils.getString(jsonObject, "align", "center");
            object.color = AppUtils.getString(jsonObject, "color", "#000000");
            object.bgcolor = AppUtils.getString(jsonObject, "bgcolor", "#ffffff");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    /**
     * Each put has its own try, so one failing key does not stop the others. Under org.json,
     * putting a null value removes the key, so null fields are simply absent from the result.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("text", text);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("size", size);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("align", align);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("color", color);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("bgcolor", bgcolor);
        } catch (JSONException e) {

        }

        return jsonObject;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getSize() {
        return size;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getBgcolor() {
        return bgcolor;
    }

    public static final Parcelable.Creator<LayerExtraArticle> CREATOR = new Parcelable.Creator<LayerExtraArticle>() {
        public LayerExtraArticle createFromParcel(Parcel in) {
            return new LayerExtraArticle(in);
        }

        public LayerExtraArticle[] newArray(int size) {
            return new LayerExtraArticle[size];
        }
    };

    /**
     * Must read the same types in the same order as writeToParcel. Reordering either side shifts
     * every later field.
     */
    protected LayerExtraArticle(Parcel in) {
        text = in.readString();
        size = in.readInt();
        align = in.readString();
        color = in.readString();
        bgcolor = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(text);
        dest.writeInt(size);
        dest.writeString(align);
        dest.writeString(color);
        dest.writeString(bgcolor);
    }
}
