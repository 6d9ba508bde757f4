/*
 * Contract for frame detectors: init sets them up for a frame size, detect fills rectangles,
 * release frees them.
 */
package com.torrodor.camare;

import android.content.Context;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public interface ObjectDetector {
    public void init(Context context, int width, int height, int orientation);

    public void detect(Mat frame, MatOfRect faces);

    public void release();
}
