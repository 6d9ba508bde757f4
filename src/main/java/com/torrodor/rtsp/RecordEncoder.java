/*
 * Drives MediaEncoder for one output file. startEncoding initialises the encoder, optionally
 * starts audio capture and starts a video HandlerThread. Fed frames are queued to that thread and
 * encoded with a time relative to startTime. When audio is captured, startTime stays -1 until the
 * first audio buffer that follows a video frame, so neither stream is written before both are
 * flowing.
 */
package com.torrodor.rtsp;

import android.Manifest;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torrodor.device2.DeviceInfo;
import com.galnovio.common.permission.PermissionUtil;
import com.galnovio.media.record.HvAudioRecord;
import com.galnovio.media.record.MediaEncoder;

public class RecordEncoder extends MediaEncoder implements HvAudioRecord.OnAudioRecordListener {

    private HvAudioRecord audioRecord;
    private boolean hasFrame = false;

    private Context context;
    /**
     * True only for one manufacturer and model pair from DeviceInfo. It enables padding the audio
     * with silence when it falls behind the wall clock.
     */
    private boolean needsAudioPadding = false;

    public RecordEncoder(Context context) {
        this.context = context;
    }

    private HandlerThread videoThread;
    private Handler videoHandler;

    private long startTime;
    private String outputPath;

    private void startVideoThread() {
        videoThread = new HandlerThread("video encoder");
        videoThread.start();
        videoHandler = new Handler(videoThread.getLooper()) {
            @Override public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // The timestamp is milliseconds since startTime, read when this thread handles the
                // frame rather than when the frame was fed.
                encodeVideo((byte[]) msg.obj, System.currentTimeMillis() - startTime);
            }
        };
    }

    private boolean isSonyD6653Device() {
        return DeviceInfo.MANUFACTURER.equalsIgnoreCase("Sony") && DeviceInfo.MODEL.equalsIgnoreCase("D6653");
    }

    public void releaseResources() {
        if (audioRecord != null) audioRecord.stop();
        if (videoThread != null) {
            videoThread.quit();
            videoThread = null;
        }

        videoHandler = null;
        audioRecord = null;

        stop();
    }

    public void startEncoding(int recordingMode) {
        hasFrame = false;
        needsAudioPadding = isSonyD6653Device();
        // 176400 equals 44100 × 4. It is used only to turn counted audio bytes into seconds.
        bytesPerSecond = 176400;
        audioBytes = 0;

        if (TextUtils.isEmpty(outputPath)) {
            error(ErrorCode.ERROR_UNKONWN.ordinal(), "Missing MediaProfile or CameraView or OutputPath.");
            return;
        }

        // A zero result from init ends startup here, with no audio capture and no video thread.
        if (init(20, 800, 600, "ultrafast", 0, 44100, 2, outputPath, VideoStopType.VIDEO_STOP.ordinal(), recordingMode) == 0) return;

        // audio is only captured in mode 1 with the record permission granted
        if (recordingMode == 1 && PermissionUtil.hasPermission(context,
                Manifest.permission.RECORD_AUDIO)) {
            startTime = -1;
            audioRecord = new HvAudioRecord(context, 44100, 2);
            audioRecord.setOnRecordListener(this);
            audioRecord.start();
        } else {
            startTime = System.currentTimeMillis();
        }

        startVideoThread();
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    public void feedVideoFrame(byte[] data) {
        Log.e("leon","hasFrame:" + hasFrame + " mStart:" + startTime + " onPreviewFrame:" + data.length);
        hasFrame = true; //标记有数据了
        // Frames are dropped until audio sets startTime, but they still set hasFrame so that the
        // next audio buffer can start the clock.
        if (startTime == -1) return;

        // A local copy avoids releaseResources nulling the field between the check and the send.
        Handler handler = videoHandler;
        if (null != handler) handler.obtainMessage(2, data).sendToTarget();
    }

    long audioBytes = 0;
    float bytesPerSecond = 0;

    @Override
    public void onRecord(byte[] data, int length) {
        Log.e("leon", "hasFrame:" + hasFrame + " mStart:" + startTime + " onRecord:" + data.length + " length:" + length);
        if (hasFrame) { //没帧数据时，音频也不记录.
            if (startTime == -1) startTime = System.currentTimeMillis(); //这个时候才有计算的意义
            encodeAudio(data, length);

            if (needsAudioPadding) {
                audioBytes += length;

                float secondsSinceFrameStart = audioBytes / bytesPerSecond;
                float secondsSinceCallStart = (float) ((System.currentTimeMillis() - startTime) / 1000.0);
                float delta = secondsSinceFrameStart - secondsSinceCallStart;

                // Example: after 1.0 s of wall time with 158760 bytes counted (0.9 s), delta is
                // -0.1, so a zero-filled buffer of the same length is encoded. The recursive call
                // repeats this until the lag is within 50 ms.
                if (delta < -0.05) {
                    onRecord(new byte[length], length);
                }
            }
        }
    }
}
