/*
 * Drives native foreground segmentation and alpha matting on bitmaps. The mask field is the state
 * shared between calls. initMask creates and fills it, and loadMask replaces it from a file.
 * segment builds the mask if it is absent, then runs the native cut with it, and resetMask frees
 * it so the next segment starts over. Several methods write their result back into the bitmap they
 * are given and return that same instance.
 */
package com.galnovio.graphlibray.jni;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.util.BitmapUtils;

import org.opencv.core.Mat;
import org.opencv.core.CvType;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;

public class GrabCut extends JniBase {

    private native void hvMatting(long img_RGBA, long tri_RGBA, long alpha, int w, int h, String imgPath, int angle);

    private native void hvUpdateByCurve(long src, long drawing, int radius);

    private native void hvGrabCutInit(long m_input);

    private native void hvGrabCut(long m_input, long mask);

    private native boolean hvGenMask(long m_input, long mask, int current_mode);

    private native void hvGenDash(long m_input, long outData);

    public native void hvRelease();

    private native void hvGrabCutInitMask(long m_input, long mask, int current_mode);

    private Mat mask;

    /**
     * update mask by user drawings
     *
     * @param src
     * @param drawing
     * @param radius
     * @return
     */
    public Bitmap updateByCurve(Bitmap src, Bitmap drawing, int radius) {
        // convert bitmap to Mat
        Mat img = new Mat();
        // The true flag unpremultiplies alpha on reading; the same flag on writing back
        // premultiplies it again.
        org.opencv.android.Utils.bitmapToMat(src, img, true);
        Mat markings = new Mat();
        org.opencv.android.Utils.bitmapToMat(drawing, markings, true);
        try {
            // Native code updates img in place from the markings; the result is copied back into
            // src, and src is returned even if this step throws.
            hvUpdateByCurve(img.getNativeObjAddr(), markings.getNativeObjAddr(), radius);
            org.opencv.android.Utils.matToBitmap(img, src, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            img.release();
            markings.release();
        }

        return src;
    }

    public Bitmap mattingImage(Bitmap image, Bitmap nt, int r, int tr, String filePath) {
        Bitmap dstBitmap = null;
        Mat img = new Mat();
        Mat tri = new Mat();
        Mat outputImg = new Mat();
        try {
            org.opencv.android.Utils.bitmapToMat(image, img);
            org.opencv.android.Utils.bitmapToMat(nt, tri);
            // r and tr fill the native w and h parameters, and the angle is the EXIF rotation read
            // from filePath.
            hvMatting(img.getNativeObjAddr(), tri.getNativeObjAddr(), outputImg.getNativeObjAddr(), r, tr, filePath, BitmapUtils.getExifRotation(filePath));
            dstBitmap = Bitmap.createBitmap(outputImg.cols(), outputImg.rows(), Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(outputImg, dstBitmap, true);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            img.release();
            tri.release();
            outputImg.release();
        }
        // Stays null when any step throws, because the bitmap is created only after matting
        // returns.
        return dstBitmap;
    }


    /**
     * Returns the field itself, and loadMask and resetMask release that Mat, so a caller must not
     * use it after either call.
     */
    public Mat getMask() {
        return mask;
    }


    /**
     * init GrabCut
     *
     * @param img
     */
    public void initGrabCut(Bitmap img) {
        // convert bitmap to Mat
        Mat orig = new Mat();
        org.opencv.android.Utils.bitmapToMat(img, orig);
        hvGrabCutInit(orig.getNativeObjAddr());
    }


    /**
     * The mask Mat is created once and then reused; native code fills it.
     */
    public void initMask(Bitmap img, int current_mode) {
        if (mask == null) {
            mask=new Mat();
        }
        long imgAddr = -1;
        Mat orig = null;
        // In this overload only mode 2 passes image pixels; every other mode sends -1 as the image
        // address.
        if (current_mode == 2) {
            orig = new Mat();
            org.opencv.android.Utils.bitmapToMat(img, orig);
            imgAddr = orig.getNativeObjAddr();
        }
        hvGrabCutInitMask(imgAddr, mask.getNativeObjAddr(), current_mode);
        if (orig != null) {
            orig.release();
        }
    }

    /**
     * Mode 1 builds the mask of img's size from the outline drawn into stroke (the native side reads
     * the stroke Mat in the image's place), cuts, and writes the cut into img as segment does;
     * other modes work as initMask(img, mode).
     */
    public void initMask(Bitmap img, Bitmap stroke, int current_mode) {
        if (current_mode != 1) {
            initMask(img, current_mode);
            return;
        }
        if (mask == null) {
            mask = new Mat();
        }
        // Gives the mask img's size as a one-channel 8-bit Mat before native code fills it, with
        // rows from the height and columns from the width.
        mask.create(img.getHeight(), img.getWidth(), CvType.CV_8UC1);
        Mat strokeMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(stroke, strokeMat);
        hvGrabCutInitMask(strokeMat.getNativeObjAddr(), mask.getNativeObjAddr(), current_mode);
        // The stroke Mat is released before the cut, which reads only the image and the mask.
        releaseMat(strokeMat);
        Mat orig = new Mat();
        org.opencv.android.Utils.bitmapToMat(img, orig);
        hvGrabCut(orig.getNativeObjAddr(), mask.getNativeObjAddr());
        org.opencv.android.Utils.matToBitmap(orig, img, true);
        releaseMat(orig);
    }

    public void loadMask(String filePath) {
        // imread returns an empty Mat when the file cannot be read, and that empty Mat becomes the
        // mask.
        releaseMat(mask);
        mask = Imgcodecs.imread(filePath, CvType.CV_8UC1);
    }


    /**
     * generate dash image
     *
     * @param img
     * @return
     */
    public Bitmap generateDashImage(Bitmap img) {
        if (img == null) {
            return null;
        }
        // convert bitmap to Mat
        Mat orig = new Mat();
        org.opencv.android.Utils.bitmapToMat(img, orig);
        // The dash canvas has the image's size, four channels and fully transparent black pixels.
        Mat dashImage = new Mat(orig.size(), CvType.CV_8UC4, new Scalar(0, 0, 0, 0));
        hvGenDash(orig.getNativeObjAddr(), dashImage.getNativeObjAddr());        // get output bitmap
        Bitmap output = null;
        try {
            output = Bitmap.createBitmap(dashImage.cols(), dashImage.rows(), Bitmap.Config.ARGB_8888);
            org.opencv.android.Utils.matToBitmap(dashImage, output, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }
        releaseMat(orig);
        releaseMat(dashImage);
        return output;
    }

    /**
     * segment img
     *
     * @return
     */
    public Bitmap segment(Bitmap img, int current_mode) {
        // convert bitmap to Mat
        Mat orig = new Mat();
        org.opencv.android.Utils.bitmapToMat(img, orig);
        // With no mask yet, one is built from img first, so segment also works without an earlier
        // initMask call.
        if (mask == null) {
            initMask(img, current_mode);
        }
        // When no mask can be generated, orig is copied back without premultiplying and null is
        // returned.
        if (!hvGenMask(orig.getNativeObjAddr(), mask.getNativeObjAddr(), current_mode)) {
            org.opencv.android.Utils.matToBitmap(orig, img, false);
            orig.release();
            return null;
        }
        try {
            // On success img holds the cut and is returned; if an exception occurs, null is
            // returned and orig is still released.
            hvGrabCut(orig.getNativeObjAddr(), mask.getNativeObjAddr());
            org.opencv.android.Utils.matToBitmap(orig, img, true);
            orig.release();
            return img;
        } catch (Exception e) {
            e.printStackTrace();
            orig.release();
            return null;
        }
    }

    public void resetMask() {
        // Setting the field to null makes the next segment call rebuild the mask.
        releaseMat(mask);
        mask=null;
    }
}
