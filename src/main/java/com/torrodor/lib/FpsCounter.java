/*
 * Estimates frames per second from tick calls, one per frame. The first tick only starts the
 * clock; after that, every fifth tick divides five frames by the milliseconds elapsed since the
 * last sample. getFps returns 0 until the first sample.
 */
package com.torrodor.lib;

import android.graphics.Color;
import android.graphics.Paint;

public class FpsCounter {

    private long lastSampleTime;
    private double sampleScale;
    Paint paint;
    private int frameCount;
    private double fps;

    boolean started = false;

    public void resetCounter() {
        frameCount = 0;
        sampleScale = 1000.0;
        lastSampleTime = System.currentTimeMillis();
        paint = new Paint();
        paint.setColor(Color.BLUE);
        paint.setTextSize(50);
    }

    public void tick() {
        if (!started) {
            resetCounter();
            started = true;
            return;
        }

        frameCount++;
        if ((frameCount % 5) != 0) {
            return;
        }

        long currentTime = System.currentTimeMillis();
        // For example, five frames in 100 ms give 1000 * 5 / 100 = 50 fps. The arithmetic is in
        // double, so 0 ms elapsed yields Infinity rather than an exception.
        double currentFps = sampleScale * 5 / (currentTime - lastSampleTime);
        lastSampleTime = currentTime;
        fps = currentFps;
    }

    public double getFps() {
        return fps;
    }
}
