/*
 * Wraps a CameraParams object with two live-capture flags, auto focus and stabilization, and
 * carries all three through a Parcel. Both flags start false. Their setters return this, so they
 * can be chained after the constructor.
 */
package com.torrodor.live;

import android.os.Parcel;
import android.os.Parcelable;

import com.torrodor.camera.CameraParams;

public class LiveCameraParams implements Parcelable {
    private CameraParams cameraParams;
    private boolean autoFocus;
    private boolean stabilization;

    /**
     * cameraParams is stored as given; both flags stay false until their setters are called.
     */
    public LiveCameraParams(CameraParams cameraParams) {
        this.cameraParams = cameraParams;
    }


    /**
     * Reads the nested CameraParams using its class's loader, then each flag as a byte where any
     * non-zero value counts as true. The order must match writeToParcel.
     */
    protected LiveCameraParams(Parcel in) {
        cameraParams = in.readParcelable(CameraParams.class.getClassLoader());
        autoFocus = in.readByte() != 0;
        stabilization = in.readByte() != 0;
    }


    public CameraParams getCameraParams() {
        return cameraParams;
    }

    public LiveCameraParams setAutoFocus(boolean b) {
        autoFocus = b;
        return this;
    }

    public LiveCameraParams setStabilization(boolean b) {
        stabilization = b;
        return this;
    }

    public boolean isAutoFocus() {
        return autoFocus;
    }

    public boolean isStabilization() {
        return stabilization;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each boolean is written as one byte, 1 or 0, in the same order the Parcel constructor
        // reads them.
        dest.writeParcelable(cameraParams, flags);
        dest.writeByte((byte) (autoFocus ? 1 : 0));
        dest.writeByte((byte) (stabilization ? 1 : 0));
    }


    public static final Creator<LiveCameraParams> CREATOR = new Creator<LiveCameraParams>() {
        @Override
        public LiveCameraParams createFromParcel(Parcel in) {
            return new LiveCameraParams(in);
        }

        @Override
        public LiveCameraParams[] newArray(int size) {
            return new LiveCameraParams[size];
        }
    };
}
