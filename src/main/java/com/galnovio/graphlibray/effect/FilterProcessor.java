/*
 * Keeps one source image as a Mat and renders filtered bitmaps from it through one EffectBase, so
 * many filters can be tried without converting the source again.
 */
package com.galnovio.graphlibray.effect;

import android.graphics.Bitmap;

import com.galnovio.graphlibray.jni.JniBase;

import org.opencv.core.Mat;

public class FilterProcessor extends JniBase {

    private Mat sourceMat;
    private EffectBase effectBase = new EffectBase();

    /**
     * 设置原图
     *
     * @param sourceBitmap
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        // Frees the previous source before replacing it; releaseMat ignores the null from the
        // first call.
        releaseMat(sourceMat);
        sourceMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, sourceMat);
    }

    /**
     * 对原图应用滤镜
     *
     * @param type
     */
    public Bitmap applyFilter(int type) {
        // sourceMat is null until setSourceBitmap runs, so that call must come first; the returned
        // Mat is freed in the finally block.
        Mat outMat = effectBase.filterMat(sourceMat, type);
        try {
            Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
            //将Mat转换成Bitmap
            org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
            return resultBitmap;
        } finally {
            releaseMat(outMat);
        }
    }


}
