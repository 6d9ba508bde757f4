/*
 * Describes a placed layer on a page: a type string, a box given by width, height, top and left,
 * and an Extra string. fromJson and fromJsonArray build layers from org.json data, and toJson
 * writes the same six keys back. The Parcel constructor reads the fields in the order
 * writeToParcel writes them.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MagDetailLayer implements Parcelable {
    private String type;
    private int w;
    private int h;
    private int t;
    private int l;
    private String Extra;

    public MagDetailLayer() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Returns null only for a null object. The keys are read strictly with getString and getInt,
     * so the first missing or mistyped key ends the reads. For example, with "t" absent, type, w
     * and h are set, while t, l and Extra keep 0, 0 and null. The partly filled layer is still
     * returned.
     */
    public static MagDetailLayer fromJson(JSONObject object) {
        if (object != null) {
            MagDetailLayer layer = new MagDetailLayer();
            try {
                layer.setType(object.getString("type"));
                layer.setWidth(object.getInt("w"));
                layer.setHeight(object.getInt("h"));
                layer.setTop(object.getInt("t"));
                layer.setLeft(object.getInt("l"));
                layer.setExtra(object.getString("Extra"));
            } catch (JSONException e) {

            }
            return layer;
        }
        return null;
    }

    /**
     * Every element is passed to fromJson. An element that is not a JSONObject is logged and
     * skipped, so the list can be shorter than the array. A null jsonArray throws
     * NullPointerException at length().
     */
    public static List<MagDetailLayer> fromJsonArray(JSONArray jsonArray) {
        List<MagDetailLayer> allLayer = new ArrayList<>();
        int size = jsonArray.length();
        for (int i = 0; i < size; i++) {
            try {
                allLayer.add(fromJson(jsonArray.getJSONObject(i)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return allLayer;
    }

    /**
     * Each key has its own try, so one failure does not drop the rest. Under org.json, null type
     * or Extra values leave those keys out.
     */
    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("type", type);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("w", w);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("h", h);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("t", t);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("l", l);
        } catch (JSONException e) {

        }
        try {
            jsonObject.put("Extra", Extra);
        } catch (JSONException e) {

        }
        return jsonObject;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public int getWidth() {
        return w;
    }

    public void setWidth(int width) {
        this.w = width;
    }

    public int getHeight() {
        return h;
    }

    public void setHeight(int height) {
        this.h = height;
    }

    public int getTop() {
        return t;
    }

    public void setTop(int top) {
        this.t = top;
    }

    public int getLeft() {
        return l;
    }

    public void setLeft(int left) {
        this.l = left;
    }

    public String getExtra() {
        return Extra;
    }

    public void setExtra(String extra) {
        this.Extra = extra;
    }

    public static final Creator<MagDetailLayer> CREATOR = new Creator<MagDetailLayer>() {
        public MagDetailLayer createFromParcel(Parcel in) {
            return new MagDetailLayer(in);
        }

        public MagDetailLayer[] newArray(int size) {
            return new MagDetailLayer[size];
        }
    };

    /**
     * Must mirror writeToParcel field for field: type, w, h, t, l, Extra.
     */
    protected MagDetailLayer(Parcel in) {
        type = in.readString();
        w = in.readInt();
        h = in.readInt();
        t = in.readInt();
        l = in.readInt();
        Extra = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(type);
        dest.writeInt(w);
        dest.writeInt(h);
        dest.writeInt(t);
        dest.writeInt(l);
        dest.writeString(Extra);
    }
}
