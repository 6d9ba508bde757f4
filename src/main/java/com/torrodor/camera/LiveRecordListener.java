package com.torrodor.camera;

/**
 * Live stream (RTMP) state callbacks of CameraView.startLiveMode and rtsp.RecordController.
 */
public interface LiveRecordListener {
    void onStart();

    void onNetworkOutage(String code);

    void onReStarting();

    void onNetworkInstability(String message);

    void onReStart();
}
