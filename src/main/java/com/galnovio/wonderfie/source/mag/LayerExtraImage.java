/*
 * Holds the single attach string of an image layer and converts it to and from JSON and Parcels.
 * fromJson passes an empty string as the fallback for attach, and the Parcel constructor mirrors
 * writeToParcel.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnovio.wonderfie.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class LayerExtraImage implements Parcelable {
    private String attach;

    public LayerExtraImage() {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * If jsonStr cannot be parsed, the stack trace is printed and an object with a null attach is
     * returned rather than null.
     */
    public static LayerExtraImage fromJson(String jsonStr) {
        LayerExtraImage object = new LayerExtraImage();
        try {
            JSONObject jsonObject = new JSONObject(jsonStr);
            object.attach = AppUtils.getString(jsonObject, "attach", "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Under org.json a null attach removes the key, so toJson then yields an empty object.
            jsonObject.put("attach", attach);
        } catch (JSONException e) {

        }
        return jsonObject;
    }

    public String getAttach() {
        return attach;
    }

    public void setAttach(String attach) {
        this.attach = attach;
    }

    public static final Creator<LayerExtraImage> CREATOR = new Creator<LayerExtraImage>() {
        public LayerExtraImage createFromParcel(Parcel in) {
            return new LayerExtraImage(in);
        }

        public LayerExtraImage[] newArray(int size) {
            return new LayerExtraImage[size];
        }
    };

    protected LayerExtraImage(Parcel in) {
        attach = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(attach);
    }
}
