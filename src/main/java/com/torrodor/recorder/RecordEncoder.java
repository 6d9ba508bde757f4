/*
 * Feeds camera preview frames and optional microphone audio into the MediaEncoder it extends, and
 * adjusts the stored frame rate and preset from measured performance when recording stops. Setters
 * supply the profile, camera view, output path, rotation and stop type, and startRecord requires
 * the first three before calling init. Preview frames are posted to a dedicated HandlerThread that
 * encodes each one with a timestamp relative to startTime, while audio buffers arrive through
 * onRecord. When audio is recorded, startTime stays -1 until the first audio buffer after a
 * preview frame, so both streams count from the same zero. stopRecord detaches both sources, quits
 * the thread and tunes the profile.
 */
package com.torrodor.recorder;

import android.Manifest;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.torrodor.camera.CameraView;
import com.torrodor.device2.DeviceInfo;
import com.torrodor.lib.Logger;
import com.galnovio.media.record.HvAudioRecord;
import com.galnovio.media.record.MediaEncoder;
import com.galnovio.media.record.MediaProfile;
import com.galnovio.media.tools.DataCollect;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordEncoder extends MediaEncoder implements CameraView.PreviewFrameListener, HvAudioRecord.OnAudioRecordListener {

    private Context context;
    private MediaProfile profile;
    private CameraView cameraView;
    private String outputPath;
    private int rotate = 0;
    private VideoStopType stopType = MediaEncoder.VideoStopType.VIDEO_STOP;
    private Handler encodeHandler;
    private HandlerThread encodeThread;
    private HvAudioRecord audioRecord;
    private int status = 0;
    /**
     * Set by the first preview frame; onRecord drops audio buffers until it is true.
     */
    private boolean frameReceived = false;
    /**
     * Turned on in startRecord when isSonyD6653() matches; it enables silence padding in onRecord.
     */
    private boolean audioSyncEnabled = false;
    /**
     * Total PCM bytes passed to encodeAudio, padding included, counted while audioSyncEnabled is
     * set.
     */
    long audioSampleCount = 0;
    /**
     * Example: 44100 Hz with 2 channels gives 44100 * 2 * 2 = 176400 bytes per second.
     */
    float bytesPerSecond = 0;  // bytesPerSecond = sampleRate * channelCount * 2 (PCM_16BIT)
    /**
     * -1 while waiting for audio to start the clock; otherwise the wall-clock millisecond time
     * that all timestamps count from.
     */
    private long startTime;
    private DataCollect dataCollect;


    /**
     * Static, so every instance shares it. startRecord resets it to null, and the first encoded
     * frame after that sets it and is saved as a JPEG.
     */
    public static String firstFramePath = null;

    public RecordEncoder(Context c) {
        super();
        context = c;
    }

    private void log(String msg) {
        Logger.logDebug(msg);
    }

    private void initEncodeThread() {
        encodeThread = new HandlerThread("video encoder");
        encodeThread.start();
        // The timestamp is taken when the encoder thread handles the message, not when the frame
        // was captured. Each handled frame is counted in dataCollect for the rate statistics.
        encodeHandler = new Handler(encodeThread.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                long now = System.currentTimeMillis();
                dataCollect.add();
                encodeVideo((byte[]) msg.obj, now - startTime);
            }
        };
    }

    private void logProfile() {
        if (null == profile) {
            return;
        }
        log("getChannels:" + profile.getChannels());
        log("getWidth:" + profile.getWidth());
        log("getHeight:" + profile.getHeight());
        log("getPreset:" + profile.getPreset());
        log("getRotate:" + rotate);
        log("getSampleRate:" + profile.getSampleRate());
    }

    private boolean isSonyD6653() {
        return DeviceInfo.MANUFACTURER.equalsIgnoreCase("Sony") && DeviceInfo.MODEL.equalsIgnoreCase("D6653");
    }

    public void pauseRecord() {
        pause(System.currentTimeMillis() - startTime);
    }

    public void setRotate(int rotate) {
        this.rotate = rotate;
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    public void setStopType(VideoStopType stopType) {
        this.stopType = stopType;
    }

    public void setProfile(MediaProfile profile) {
        this.profile = profile;
    }

    public void setOutputPath(String outputPath) {
        this.outputPath = outputPath;
    }

    @Override
    public void onFrameProcessed(final byte[] data, final Camera camera) {
        frameReceived = true;
        // While audio has not yet started the clock, frames are dropped and no first-frame image
        // is saved.
        if (startTime == -1) {
            return;
        }
        if (encodeHandler != null) {
            Message msg = encodeHandler.obtainMessage();
            msg.what = 2;
            msg.obj = data;
            msg.sendToTarget();
        }

        if (firstFramePath == null) {
            File cacheFile = context.getExternalCacheDir();
            String basePath = "";
            if (cacheFile != null)
                basePath = cacheFile.getPath();
            firstFramePath = basePath + "/firstFrame.jpeg";

            // Compression and file writes run on a separate thread so the preview callback is not
            // held up.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File file = new File(firstFramePath);
                    if(file.exists()){
                        file.delete();
                    }
                    try {
                        file.createNewFile();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    FileOutputStream outStream = null;
                    try {
                        outStream = new FileOutputStream(file);
                        Camera.Parameters params = camera.getParameters();
                        int previewHeight = params.getPreviewSize().height;
                        int previewWidth = params.getPreviewSize().width;
                        // The preview bytes are treated as NV21 at the camera's current preview
                        // size, and the whole image is compressed at quality 100.
                        YuvImage image = new YuvImage(data, ImageFormat.NV21, previewWidth, previewHeight, null);
                        image.compressToJpeg(new Rect(0, 0, image.getWidth(), image.getHeight()), 100, outStream);
                        Log.e("lff compressToJpeg", "success");
                    } catch (FileNotFoundException e) {
                        Log.e("lff compressToJpeg", "faild");
                        e.printStackTrace();
                    } finally {
                        if (outStream != null) {
                            try {
                                outStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }).start();
        }
    }

    public void resumeRecord() {
        resume(System.currentTimeMillis() - startTime);
    }

    /**
     * Swaps 90 and 270 degrees, for example 90 becomes 360 - 90 = 270. Other rotations are left
     * unchanged and no call to setVideoRotate is made.
     */
    public void flipVideoRotation(int rotate) {
        if (this.rotate == 90 || this.rotate == 270) {
            this.rotate = 360 - this.rotate;
            setVideoRotate(this.rotate);
        }
    }

    public void stopRecord() {
        if (cameraView != null) {
            // Detaching the listener first stops new frames being posted while the encoder thread
            // shuts down.
            cameraView.setOnPreviewFrameListener(null);
        }
        if (audioRecord != null) {
            audioRecord.stop();
        }
        if (encodeThread != null) {
            encodeThread.quit();
            encodeThread = null;
        }
        if (dataCollect != null) {
            dataCollect.stopCalculate();
            // Whole seconds by integer division, so 45.9 s gives 45.
            long dur = (System.currentTimeMillis() - startTime) / 1000;
            // Tuning runs only for recordings longer than 30 s whose clock actually started.
            if (startTime != -1 && dur > 30) {
                float avg = (float) dataCollect.getFps() / dur;
                int maxLeave = getMaxLeaveSize();
                int frameRate = profile.getRate();
                // At rate 30 with an average of 26.5, the gap is 3.5, so the new rate is
                // Math.round(26.5) = 27. An average of 20 leaves a gap of 10, so the new rate is
                // 29, one step lower.
                if (frameRate - avg > 2) {
                    int newRate;
                    if (frameRate - avg < 5) {
                        newRate = Math.round(avg);
                    } else {
                        newRate = frameRate - 1;
                    }
                    if (newRate < 15) {
                        newRate = 15;
                    } // min fps=15
                    // Saved per video height and read back, so the profile holds the rate
                    // MediaProfile actually stored.
                    MediaProfile.setFpsByPro(context, profile.getHeight(), newRate);
                    profile.setRate(MediaProfile.getRateByPro(context, profile.getHeight()));
                }
                // if maxLeave>20 or the lowest fps fell more than 4 below the rate then use the next preset
                if (maxLeave > 20 || (frameRate - dataCollect.getMin()) > 4) {
                    MediaProfile.setPresetByProNext(context, profile.getHeight(), profile.getPreset());
                    profile.setPreset(MediaProfile.getPresetByPro(context, profile.getHeight()));
                }
            }
        }
        encodeHandler = null;
        audioRecord = null;
        // The base encoder is stopped after audio and video input have been cut off.
        stop();
    }

    public boolean startRecord(int mode) {
        // Cleared so this recording saves its own first frame.
        firstFramePath = null;
        frameReceived = false;
        audioSyncEnabled = isSonyD6653();
        if (profile != null) {
            bytesPerSecond = profile.getSampleRate() * profile.getChannels() * 2.0F;
        }
        audioSampleCount = 0;
        if (null == profile || null == cameraView || TextUtils.isEmpty(outputPath)) {
            error(MediaEncoder.ErrorCode.ERROR_UNKONWN.ordinal(), "Missing MediaProfile or CameraView or OutputPath.");
            return false;
        }
        logProfile();
        final int init = init(profile.getRate(), profile.getWidth(), profile.getHeight(), profile.getPreset(),
                rotate, profile.getSampleRate(), profile.getChannels(), outputPath, stopType.ordinal(), mode);
        // A result of 0 from init is a failure; nothing else has been started at that point.
        if (init == 0) {
            return false;
        }
        dataCollect = new DataCollect();
        dataCollect.startCalculate();

        // Audio is recorded only in mode 1 with RECORD_AUDIO granted. The clock then waits for the
        // first audio buffer.
        if (mode == 1 && com.galnovio.common.permission.PermissionUtil.hasPermission(context, Manifest.permission.RECORD_AUDIO)) {
            startTime = -1;
            audioRecord = new HvAudioRecord(context, profile.getSampleRate(), profile.getChannels());
            audioRecord.setOnRecordListener(this);
            audioRecord.start();
        } else {
            // Without audio the clock starts immediately and frames are encoded from the next
            // preview callback.
            startTime = System.currentTimeMillis();
        }
        cameraView.setOnPreviewFrameListener(this);
        // Frames that arrive before this call find encodeHandler null and are not encoded.
        initEncodeThread();
        return true;
    }

    @Override
    public void onRecord(byte[] data, int size) {
        // Audio from before the first preview frame is discarded, so the recording does not begin
        // with audio alone.
        if (!frameReceived){
            return;
        }
        if (startTime == -1) {
            startTime = System.currentTimeMillis();
        }
        encodeAudio(data, size);
        if (audioSyncEnabled) {
            audioSampleCount += size;
            // AudioSamplesTime = audioSampleCount / bytesPerSecond
            // If AudioSamplesTime < VideoWallTime then write blank data to fix sync
            if (audioSampleCount / bytesPerSecond - (float)((System.currentTimeMillis() - startTime) / 1000.0) < -1/20.0) {
                // The padding call encodes a zero-filled buffer of the same size, adds it to the
                // count and checks again, repeating until audio lags wall time by no more than 50
                // ms. At 176400 B/s, 2.0 s of wall time with 1.9 s of audio is 100 ms behind, so
                // silence is inserted.
                onRecord(new byte[size], size);
            }
        }
    }
}
