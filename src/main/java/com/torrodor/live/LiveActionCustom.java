/*
 * A local live session in mode 2 whose connect, state and list methods do nothing, and whose
 * recording and playback queries all return false. Registering a status, action, failure or
 * complete callback invokes it at once on the calling thread: the status callback gets false, and
 * the others get onDone, onAbort or onComplete. A caller therefore has to be ready for the result
 * before it registers. The session round-trips through a Parcel as five fields: stream URL, title,
 * start time, stream name and thumbnail path.
 */
package com.torrodor.live;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.torrodor.ui.R;

import java.util.List;

public class LiveActionCustom extends LiveSession implements Parcelable {

    public LiveActionCustom() {
        // Nothing
    }

    @Override
    public String getConnectedLabel(Context context) {
        return context.getString(R.string.gw_live_custom_connected);
    }

    @Override
    public String getNetworkUnavailableLabel(Context context) {
        return context.getString(R.string.gw_live_custom_netwrokUnavailable);
    }

    @Override
    public String getNetworkAbnormalLabel(Context context) {
        return context.getString(R.string.gw_live_custom_networkAbnormal);
    }

    @Override
    public int getMode() {
        return 2;
    }

    @Override
    public int getDefaultCount() {
        return 2;
    }

    @Override
    public boolean isLocal() {
        return true;
    }

    @Override
    public int getPrivacyCode() {
        return 0;
    }

    public boolean isTakeEnabled() {
        return false;
    }

    @Override
    public String getOwnerName() {
        // Returns null for both owner name and owner image URL, so any caller that shows owner
        // details has to handle null.
        return null;
    }

    @Override
    public int getPrivacyLayoutId() {
        return 0;
    }

    @Override
    public String getOwnerImageUrl() {
        return null;
    }

    @Override
    public void setState(int state) {
        // Nothing
    }

    /**
     * connect never invokes the ConnectCallback, so code waiting on it gets no result.
     */
    @Override
    public void connect(int privacyCode, ConnectCallback callback) {
        // Nothing
    }

    @Override
    public void setStatusCallback(StatusCallback callback) {
        // A null callback is ignored, and a non-null one is answered before this method returns.
        if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override
    public void setActionCallback(ActionCallback callback) {
        if (callback != null) {
            callback.onDone();
        }
    }

    @Override
    public void setListCallback(ListCallback callback) {
        // Nothing
    }

    @Override
    public void setFailureCallback(FailureCallback callback) {
        if (callback != null) {
            callback.onAbort();
        }
    }

    @Override
    public void setCompleteCallback(CompleteCallback callback) {
        if (callback != null) {
            callback.onComplete();
        }
    }

    @Override
    public void setItems(List<LiveComment> items) {
        // Nothing
    }

    @Override
    public boolean isRecording() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        return false;
    }

    @Override
    public boolean isPaused() {
        return false;
    }

    @Override
    public boolean isSeekable() {
        return false;
    }

    @Override
    public boolean isFinished() {
        return false;
    }

    //----------------------------------------------------------------

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the read order in the Parcel constructor. Changing one
        // without the other shifts every later field.
        dest.writeString(streamUrl);
        dest.writeString(title);
        dest.writeLong(startTime);
        dest.writeString(streamName);
        dest.writeString(thumbnailPath);
    }

    protected LiveActionCustom(Parcel in) {
        // Only these five fields are restored from the Parcel, read in the same order
        // writeToParcel wrote them.
        streamUrl = in.readString();
        title = in.readString();
        startTime = in.readLong();
        streamName = in.readString();
        thumbnailPath = in.readString();
    }

    /**
     * Android calls createFromParcel to rebuild an instance from a Parcel, and newArray to build
     * typed arrays when reading Parcelable arrays.
     */
    public static final Parcelable.Creator<LiveActionCustom> CREATOR = new Parcelable.Creator<LiveActionCustom>() {
        @Override
        public LiveActionCustom createFromParcel(Parcel in) {
            return new LiveActionCustom(in);
        }

        @Override
        public LiveActionCustom[] newArray(int size) {
            return new LiveActionCustom[size];
        }
    };

}
