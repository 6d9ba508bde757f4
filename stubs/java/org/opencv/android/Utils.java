// Stand-in for org.opencv.android.Utils (OpenCV's Android SDK, not served): copies pixels between an android Bitmap
// and an OpenCV Mat (CV_8UC4 RGBA, also CV_8UC3 / CV_8UC1 for matToBitmap) the way the Android SDK's class does,
// with Bitmap.getPixels/setPixels in place of its native code.
package org.opencv.android;

import android.graphics.Bitmap;

import org.opencv.core.CvType;
import org.opencv.core.Mat;

public class Utils {

    public static void bitmapToMat(Bitmap bitmap, Mat mat) {
        bitmapToMat(bitmap, mat, false);
    }

    public static void bitmapToMat(Bitmap bitmap, Mat mat, boolean unPremultiplyAlpha) {
        if (bitmap == null) throw new IllegalArgumentException("bitmap == null");
        if (mat == null) throw new IllegalArgumentException("mat == null");
        OpenCVLoader.initDebug();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        int[] pixels = new int[width * height];
        // getPixels reads a bitmap of any config. The Android class accepts only ARGB_8888 and
        // RGB_565 bitmaps and fails natively on any other.
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        byte[] data = new byte[width * height * 4];
        for (int i = 0; i < pixels.length; i++) {
            int color = pixels[i];
            int a = color >>> 24, r = (color >> 16) & 0xff, g = (color >> 8) & 0xff, b = color & 0xff;
            if (!unPremultiplyAlpha && a != 255) {
                // the Android class copies the bitmap's premultiplied memory as it is
                r = r * a / 255;
                g = g * a / 255;
                b = b * a / 255;
            }
            data[i * 4] = (byte) r;
            data[i * 4 + 1] = (byte) g;
            data[i * 4 + 2] = (byte) b;
            data[i * 4 + 3] = (byte) a;
        }
        mat.create(height, width, CvType.CV_8UC4);
        mat.put(0, 0, data);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap) {
        matToBitmap(mat, bitmap, false);
    }

    public static void matToBitmap(Mat mat, Bitmap bitmap, boolean premultiplyAlpha) {
        if (mat == null) throw new IllegalArgumentException("mat == null");
        if (bitmap == null) throw new IllegalArgumentException("bitmap == null");
        OpenCVLoader.initDebug();
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        if (mat.rows() != height || mat.cols() != width) {
            // The Android class checks size and type in its native code and raises its own
            // exception there, not an IllegalArgumentException.
            throw new IllegalArgumentException("Mat and Bitmap sizes differ");
        }
        int channels = mat.channels();
        if (mat.depth() != CvType.CV_8U || (channels != 1 && channels != 3 && channels != 4)) {
            throw new IllegalArgumentException("Mat type must be CV_8UC1, CV_8UC3 or CV_8UC4");
        }
        Mat source = mat.isContinuous() ? mat : mat.clone();
        byte[] data = new byte[width * height * channels];
        source.get(0, 0, data);
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            int r, g, b, a = 255;
            if (channels == 1) {
                r = g = b = data[i] & 0xff;
            } else {
                r = data[i * channels] & 0xff;
                g = data[i * channels + 1] & 0xff;
                b = data[i * channels + 2] & 0xff;
                if (channels == 4) a = data[i * channels + 3] & 0xff;
            }
            if (channels == 4 && !premultiplyAlpha && a != 255) {
                // the Mat holds premultiplied values; setPixels wants straight ones
                if (a == 0) {
                    r = g = b = 0;
                } else {
                    r = Math.min(255, r * 255 / a);
                    g = Math.min(255, g * 255 / a);
                    b = Math.min(255, b * 255 / a);
                }
            }
            pixels[i] = (a << 24) | (r << 16) | (g << 8) | b;
        }
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }
}
