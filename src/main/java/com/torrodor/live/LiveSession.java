/*
 * Abstract base for a live-stream session. Subclasses supply the connection, recording state,
 * privacy options and callback wiring. The base keeps the stream's URL, name, title, thumbnail
 * path and start time behind plain setters and getters. saveToStore reads those values back
 * through the getters to record the broadcast in LiveStore and, on success, logs a publish event
 * chosen by getMode. The nested interfaces are the hooks subclasses report through, and the
 * Handler is only stored here for subclass use.
 */
package com.torrodor.live;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.torrodor.config.GaTracker;
import com.torrodor.ui.R;
import com.galnovio.wonderfie.member.cache.LiveStore;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.util.List;

public abstract class LiveSession {
    protected String streamUrl, streamName, title, thumbnailPath;
    protected long startTime;
    protected Handler handler;

    public abstract void setState(int state);
    public abstract void setListCallback(ListCallback callback);
    public abstract void setCompleteCallback(CompleteCallback callback);
    public abstract void setFailureCallback(FailureCallback callback);
    public abstract void setStatusCallback(StatusCallback callback);
    public abstract void setActionCallback(ActionCallback callback);
    public abstract void connect(int privacyCode, ConnectCallback callback);
    public abstract int getPrivacyCode();
    public abstract int getPrivacyLayoutId();
    public abstract String getOwnerImageUrl();
    public abstract String getOwnerName();
    public abstract int getMode();
    public abstract boolean isRecording();
    public abstract boolean isPaused();
    public abstract boolean isPlaying();
    public abstract void setItems(List<LiveComment> items);

    /**
     * Overridable defaults: the base answers as a seekable, non-local, unfinished, enabled session
     * with one item, and subclasses replace whichever differ.
     */
    public int getDefaultCount() {
        return 1;
    }
    public boolean isSeekable() {
        return true;
    }
    public boolean isLocal() {
        return false;
    }
    public boolean isFinished() {
        return false;
    }
    public boolean isEnabled() {
        return true;
    }
    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }
    public long getStartTime() {
        return startTime;
    }
    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }
    public String getStreamUrl() {
        return streamUrl;
    }
    public void setStreamName(String streamName) {
        this.streamName = streamName;
    }
    public String getStreamName() {
        return streamName;
    }
    public void setTitle(String title) {
        this.title = title;
    }
    public String getTitle() {
        return title;
    }
    public void setThumbnailPath(String path) {
        thumbnailPath = path;
    }
    /**
     * Falls back to firstFrame.jpeg under FileStorage's root directory when no path was set or the
     * path is not an existing regular file; the fallback itself is returned without checking that
     * it exists.
     */
    public String getThumbnailPath() {
        if (null != thumbnailPath && new File(thumbnailPath).isFile()) {
            return thumbnailPath;
        }

        return FileStorage.getRootDir() + "/firstFrame.jpeg";
    }

    public String getConnectedLabel(Context context) {
        return context.getString(R.string.gw_live_connected);
    }
    public String getNetworkAbnormalLabel(Context context) {
        return context.getString(R.string.gw_live_networkAbnormal);
    }
    public String getNetworkUnavailableLabel(Context context) {
        return context.getString(R.string.gw_live_netwrokUnavailable);
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    /**
     * Records the session only when a stream URL is set; an empty or null URL reports failure at
     * once without touching LiveStore. The caller's callback is invoked in every path without a
     * null check, so it must be non-null.
     */
    public void saveToStore(final LiveStore.AddLiveCallback callback) {
        String url = getStreamUrl();
        if (!TextUtils.isEmpty(url)) {
            // The mode is captured once, so the success handler logs against the mode at save time
            // rather than whatever getMode returns when LiveStore answers.
            final int mode = getMode();

            LiveStore.addLive(getTitle(), mode, getStartTime(), url, getThumbnailPath(), new LiveStore.AddLiveCallback() {
                @Override
                public void onSuccess() {
                    callback.onSuccess();
                    // Mode 0 logs logFbLivePublish and mode 1 logYtLivePublish; any other mode is
                    // saved without a tracking event, and tracking happens only after the caller's
                    // onSuccess.
                    if (mode == 0) {
                        GaTracker.getInstance().logFbLivePublish();
                    } else if (mode == 1){
                        GaTracker.getInstance().logYtLivePublish();
                    }
                }

                @Override
                public void onFailure() {
                    callback.onFailure();
                }
            });
        } else {
            callback.onFailure();
        }
    }

    /**
     * Failure reports carry a total and a progress count alongside the message, or an abort with
     * or without a code.
     */
    public interface FailureCallback {

        void onFailure(int total, int progress, String message);

        void onAbort();

        void onAbortCode(int errcode);

    }
    public interface CompleteCallback {

        void onComplete();

        void onCompleteError(int errcode);

    }
    public interface ConnectCallback {

        void onConnected();

        void onConnectError(int errcode);

    }
    public interface StatusCallback {

        void onResult(boolean isLandscape);

        void onStatus(int livecode);

    }
    public interface ActionCallback {

        void onDone();

        void onFail(int errcode);

    }
    public interface ListCallback {

        void onList(List<LiveItem> items);

        void onCode(int errcode);

    }

}
