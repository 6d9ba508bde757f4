/*
 * Wraps native face and body retouching for Android bitmaps. Each apply method copies its bitmap
 * into a new RGBA Mat and hands it to one native call. Except for acne, that call writes a
 * separate output Mat. The method then copies the result into a fresh ARGB_8888 bitmap sized from
 * that Mat and releases its Mats, so the caller's bitmap is not written to. Face detection and the
 * copying of cascade files from raw resources sit beside these operations.
 */
package com.galnovio.graphlibray.jni;

import android.content.Context;
import android.graphics.Bitmap;

import com.galnovio.graphlibray.effect.FilterPresets;
import com.galnovio.graphlibray.file.FileUtils;

import java.io.File;

import org.opencv.core.Mat;

public class BeautyJni extends JniBase {


    /**
     * The three strength values pass straight through; no range check happens on this side.
     */
    public native void beautySkin(long matAddrRgba, long dstMatAddrRgba, int skinSmooth, int whitenSkin, int ruddy);

    public native void slimming(long inAddrRgba, long dstMatAddrRgba, int x, int y, int radius, int strength, int flag);

    public native void breast(long inAddrRgba, long dstMatAddrRgba, int x, int y, int radius, int strength, int lf, int rt, int ys);

    public native void dealFilter(long inAddrRgba, long dstMatAddrRgba, int x, int y, int radius, int strength, int type);

    /**
     * When isHD is false, applyHeighten builds no input Mat and passes -1 as addrInMat.
     */
    public native void heighten(long addrInMat, long addrOutMat, int x, int y, int radius, boolean isHD);

    public native void setDealType(int type);

    /**
     * Takes no output Mat: it changes addrInMat in place, which is why applyAcneRemoval reads its
     * result from the input Mat.
     */
    public native void acne(long addrInMat, int iw, int ih, int brushSize);

    public native void dealAuto(long addrInMat, long dstMatAddrRgba, int x, int y, int radius, int strength, int flag);

    public native void enlarger(long addrInMat, long dstMatAddrRgba, int x, int y, int radius);

    public native boolean detectFace(long addrInMat, String cascadePath);

    public native void resetFeatureTmp();

    public native float[] getFeatureTmp();

    public native void commitFeatureTmp();

    public native void setFeatureTmp(float[] rects);

    public native void releaseHeighten();

    /**
     * Replaced by a fresh Mat on each setSourceBitmap call.
     */
    private Mat sourceMat;

    /**
     * 设置原图
     *
     * @param sourceBitmap
     */
    public void setSourceBitmap(Bitmap sourceBitmap) {
        sourceMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, sourceMat);
    }

    /**
     * 检测图片中是否有人脸
     *
     * @param sourceBitmap
     */
    public boolean containsFace(Bitmap sourceBitmap, String cascadePath) {
        // The temporary Mat is released as soon as detection returns, before the result is handed
        // back.
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        boolean isFace = detectFace(inMat.getNativeObjAddr(), cascadePath);
        releaseMat(inMat);
        return isFace;
    }

    /**
     * 肌肤美化
     *
     * @param skinSmooth 磨皮
     * @param whitenSkin 美白
     * @param ruddy      红润
     * @return
     */
    public Bitmap applySkinBeauty(Bitmap sourceBitmap, int skinSmooth, int whitenSkin, int ruddy) {
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        Mat outMat = new Mat();
        // The native call sets outMat's size and content; the bitmap is created from outMat's size
        // afterwards, so it matches whatever the native side produced.
        beautySkin(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), skinSmooth, whitenSkin, ruddy);
        Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
        outMat.release();
        inMat.release();
        return resultBitmap;
    }

    /**
     * 瘦脸等功能
     *
     * @param x 位置坐标
     * @param y 位置坐标
     * @param r 范围半径
     * @param s 程度
     * @param f 模式
     */
    public Bitmap applySlimming(Bitmap sourceBitmap, int x, int y, int r, int s, int f) {
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        Mat outMat = new Mat();
        slimming(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), x, y, r, s, f);
        Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
        outMat.release();
        inMat.release();
        return resultBitmap;
    }

    /**
     * 丰胸等功能
     *
     * @param x 位置坐标
     * @param y 位置坐标
     * @param r 范围半径
     * @param s 程度
     * @param f 模式
     * @param h
     * @param m
     */
    public Bitmap applyBreast(Bitmap sourceBitmap, int x, int y, int r, int s, int f, int h, int m) {
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        Mat outMat = new Mat();
        // f, h and m go to the native lf, rt and ys parameters, in that order.
        breast(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), x, y, r, s, f, h, m);
        Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
        outMat.release();
        inMat.release();
        return resultBitmap;
    }

    /**
     * 滤镜
     *
     * @param x          位置坐标
     * @param y          位置坐标
     * @param r          范围半径
     * @param s          程度
     * @param filterType 为null时使用Original
     */
    public Bitmap applyFilter(Bitmap sourceBitmap, int x, int y, int r, int s, FilterPresets.FilterType filterType) {
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        Mat outMat = new Mat();
        // A null filterType falls back to Original, ordinal 0; otherwise the enum's ordinal is the
        // type code, so Hudson sends 14.
        int type = FilterPresets.FilterType.Original.ordinal();
        if (filterType != null) {
            type = filterType.ordinal();
        }
        dealFilter(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), x, y, r, s, type);
        // Unlike the other apply methods, the copy below passes true, so matToBitmap premultiplies
        // alpha while filling the bitmap.
        Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(outMat, resultBitmap, true);
        outMat.release();
        inMat.release();
        return resultBitmap;
    }


    /**
     * 增高；isHD为false时不传入原图
     *
     * @param x     位置坐标
     * @param y     位置坐标
     * @param r     范围半径
     * @param isHD
     */
    public Bitmap applyHeighten(Bitmap sourceBitmap, int x, int y, int r, boolean isHD) {
        // When isHD is false, no Mat is built from sourceBitmap and heighten receives -1 as its
        // input address.
        long inMatAddr = -1;
        Mat inMat = null;
        if (isHD) {
            inMat = new Mat();
            org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
            inMatAddr = inMat.getNativeObjAddr();
        }
        Mat outMat = new Mat();
        heighten(inMatAddr, outMat.getNativeObjAddr(), x, y, r, isHD);
        Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
        outMat.release();
        // inMat exists only when isHD was true.
        if (inMat != null)
            inMat.release();
        return resultBitmap;
    }

    /**
     * 去痘
     *
     * @param x
     * @param y
     * @param r
     * @return
     */
    public Bitmap applyAcneRemoval(Bitmap sourceBitmap, int x, int y, int r) {
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        // x, y and r fill acne's iw, ih and brushSize parameters in that order, and the result is
        // written back into inMat.
        acne(inMat.getNativeObjAddr(), x, y, r);
        Bitmap resultBitmap = Bitmap.createBitmap(inMat.cols(), inMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(inMat, resultBitmap);
        inMat.release();
        return resultBitmap;
    }


    /**
     * 自动美颜
     *
     * @param x 位置坐标
     * @param y 位置坐标
     * @param r 范围半径
     * @param s 程度
     * @param f 模式
     */
    public Bitmap applyAutoBeauty(Bitmap sourceBitmap, int x, int y, int r, int s, int f) {
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        Mat outMat = new Mat();
        // Same flow as applySlimming, but through the native dealAuto call.
        dealAuto(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), x, y, r, s, f);
        Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
        outMat.release();
        inMat.release();
        return resultBitmap;
    }

    /**
     * 大眼
     *
     * @param x 位置坐标
     * @param y 位置坐标
     * @param r 范围半径
     */
    public Bitmap applyEnlarge(Bitmap sourceBitmap, int x, int y, int r) {
        Mat inMat = new Mat();
        org.opencv.android.Utils.bitmapToMat(sourceBitmap, inMat);
        Mat outMat = new Mat();
        enlarger(inMat.getNativeObjAddr(), outMat.getNativeObjAddr(), x, y, r);
        Bitmap resultBitmap = Bitmap.createBitmap(outMat.cols(), outMat.rows(), Bitmap.Config.ARGB_8888);
        //将Mat转换成Bitmap
        org.opencv.android.Utils.matToBitmap(outMat, resultBitmap);
        outMat.release();
        inMat.release();
        return resultBitmap;
    }

    /**
     * 将人脸和眼睛的级联文件从raw资源复制到指定目录（已存在则跳过）
     *
     * @param ctx
     * @param cascadeSdDir
     * @param faceCascadeRes
     * @param leftEyeCascadeRes
     * @param rightEyeCascadeRes
     */
    public void loadCascadeFiles(Context ctx, String cascadeSdDir, int faceCascadeRes, int leftEyeCascadeRes, int rightEyeCascadeRes) {
        // Existing files are kept as they are, even if stale. faceCascadeRes, leftEyeCascadeRes and rightEyeCascadeRes must be the
        // face, left-eye and right-eye cascades, since they are written under those names.
        File cascadeFile1 = new File(cascadeSdDir, "haarcascade_frontalface_alt2.xml");
        // cascadeSdDir must already exist: copyRawResource creates no directories, and a failed
        // open is only printed.
        if (!cascadeFile1.exists()) {
            FileUtils.copyRawResource(ctx, faceCascadeRes, cascadeFile1);
        }
        File cascadeFile2 = new File(cascadeSdDir, "haarcascade_mcs_lefteye.xml");
        if (!cascadeFile2.exists()) {
            FileUtils.copyRawResource(ctx, leftEyeCascadeRes, cascadeFile2);
        }
        File cascadeFile3 = new File(cascadeSdDir, "haarcascade_mcs_righteye.xml");
        if (!cascadeFile3.exists()) {
            FileUtils.copyRawResource(ctx, rightEyeCascadeRes, cascadeFile3);
        }
    }

}
