/*
 * Wraps a native hand detector behind ObjectDetector and rebuilds it whenever the frame size
 * changes. detect and the rebuild in init both lock the instance, so a detection never runs on a
 * detector that is being swapped out.
 */
package com.torrodor.camare;

import android.content.Context;

import com.galnovio.objectdetect.HandDetect;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;

public class HandDetector implements ObjectDetector{

    HandDetect detector;
    int frameWidth;
    int frameHeight;


    public HandDetector() {
        detector=null;
    }

    @Override
    public void release() {
        if (detector!=null)
        detector.release();
    }

    @Override
    public void init(Context context, int width, int height,int orientation) {
        // Only a size change rebuilds; a new orientation at the same size keeps the current
        // detector.
        if (frameHeight!=height||frameWidth!=width){
            frameWidth=width;
            frameHeight=height;
            // Under the lock detect holds, so the old detector is not released while in use.
            synchronized (this) {
                if (detector!=null)
                detector.release();
                detector=new HandDetect(context,width,height,orientation);
            }
        }

    }

    @Override
    public synchronized void detect(Mat frame, MatOfRect faces) {
        if (detector!=null){
            detector.detect(frame,faces);
        }
    }
}
