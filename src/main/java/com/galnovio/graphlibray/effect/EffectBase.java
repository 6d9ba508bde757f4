/*
 * Applies a native filter, chosen by an int type, to a bitmap or a Mat. Java initializes the
 * superclass first, so JniBase's static block loads the native libraries before this class loads
 * the filter assets and passes their path to native code. filterBitmap creates and frees its own
 * Mats, while filterMat hands its output Mat to the caller.
 */
package com.galnovio.graphlibray.effect;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.jni.JniBase;

import org.opencv.core.Mat;

public class EffectBase extends JniBase {

    static {
        GraphManager.getInstance().loadFilterAssets();
        setFilterPath(GraphManager.filterPath);
    }

    public static native void setFilterPath(String filterPath);

    public native void applyEffect(long inMat, long outMat, int filtertype);


    /**
     * 直接生成bitmap
     * @param src
     * @param filtertype
     * @return
     */
    public Bitmap filterBitmap(Bitmap src, int filtertype) {
        Mat inMat = new Mat();
        Mat outMat = new Mat();
        try {
            org.opencv.android.Utils.bitmapToMat(src, inMat);
            // Native code fills outMat, so the result bitmap takes its size from outMat rather
            // than from src.
            applyEffect(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), filtertype);
            Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
            //将Mat转换成Bitmap
            org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
            return resultBitmap;
        } finally {
            releaseMat(inMat);
            releaseMat(outMat);
        }
    }

    /**
     * 返回mat对象
     *
     * @param inMat
     * @param filtertype
     * @return
     */
    public Mat filterMat(Mat inMat, int filtertype) {
        // The caller owns the returned Mat and must release it; inMat is neither changed nor
        // released here.
        Mat outMat = new Mat();
        applyEffect(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), filtertype);
        return outMat;
    }
}
