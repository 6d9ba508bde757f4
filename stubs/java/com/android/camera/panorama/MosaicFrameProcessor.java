/* Stand-in for the camera app's panorama MosaicFrameProcessor, whose mosaic is built by a native library that is not served.
   It counts the frames handed to it, reports progress to its listener and, when asked for the result, gives a plain mid-grey
   NV21 image of the preview size followed by the 8-byte width/height trailer the caller reads. */
package com.android.camera.panorama;

import java.util.Arrays;

public class MosaicFrameProcessor {
    /** Frames after which a capture counts as complete. */
    private static final int MAX_FRAMES = 100;

    public interface ProgressListener {
        void onProgress(boolean isFinished, float panningRateX, float panningRateY, float progressX, float progressY);
    }

    private final int width, height;
    private int frameCount;
    private boolean initialized;
    private ProgressListener listener;

    public MosaicFrameProcessor(int previewWidth, int previewHeight, int bufferSize) {
        this.width = previewWidth;
        this.height = previewHeight;
    }

    public void initialize() {
        initialized = true;
        frameCount = 0;
    }

    public void clear() {
        initialized = false;
    }

    public void reset() {
        frameCount = 0;
    }

    public void setProgressListener(ProgressListener listener) {
        this.listener = listener;
    }

    public void processFrame() {
        if (!initialized) {
            return;
        }
        frameCount++;
        boolean finished = frameCount >= MAX_FRAMES;
        if (listener != null) {
            float progress = Math.min(1f, frameCount / (float) MAX_FRAMES);
            listener.onProgress(finished, 0f, 0f, progress, 0f);
        }
    }

    /** 0 on success, -1 when no frame was captured. */
    public int createMosaic(boolean highRes) {
        return frameCount > 0 ? 0 : -1;
    }

    public byte[] getFinalMosaicNV21() {
        int imageLength = width * height * 3 / 2;
        byte[] result = new byte[imageLength + 8];
        Arrays.fill(result, 0, imageLength, (byte) 128);
        int[] trailer = {width, height};
        for (int i = 0; i < 2; i++) {
            result[imageLength + i * 4] = (byte) (trailer[i] >> 24);
            result[imageLength + i * 4 + 1] = (byte) (trailer[i] >> 16);
            result[imageLength + i * 4 + 2] = (byte) (trailer[i] >> 8);
            result[imageLength + i * 4 + 3] = (byte) trailer[i];
        }
        return result;
    }

    /** Stitching progress in percent. */
    public int reportProgress(boolean highRes, boolean cancelComputation) {
        return 100;
    }
}
