/*
 * Finds faces in a bitmap with OpenCV's LBP cascade classifier and returns them as Android Rects.
 * detectLargestFace derives a minimum face size from the bitmap, and findLargestFace keeps the
 * face with the largest area. The cascade file is copied from assets into the app's files
 * directory when it is missing. The classifier is loaded again on every detectFaces call.
 */
package com.galnovio.graphlibray.jni;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;

import com.galnovio.graphlibray.file.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.core.MatOfRect;
import org.opencv.core.Size;
import org.opencv.imgproc.Imgproc;
import org.opencv.objdetect.CascadeClassifier;

public class FaceDetector extends JniBase {


    /**
     * 获取最大的人脸
     * @param ctx
     * @param bitmap
     * @return
     */
    public static Rect detectLargestFace(Context ctx, Bitmap bitmap){
        // The minimum face side is 10% of the shorter bitmap side, so a 1080x1920 bitmap ignores
        // faces under 108 pixels; null comes back when no face is found.
        double scaleFactor=0.1;
        Rect rect =findLargestFace(ctx, bitmap, (int) ((Math.min(bitmap.getWidth(),bitmap.getHeight())) * scaleFactor));
        return rect;
    }

    /**
     * 获取捕捉的所有人脸
     *
     * @param ctx
     * @return
     */
    public static List<Rect> detectFaces(Context ctx, Bitmap bitmap, int minFaceSize) {
        List<Rect> faceRects = new ArrayList<Rect>();
        String cascadeSdDir = ctx.getFilesDir() + "/FaceDetect/";
        File cascadeFile1 = new File(cascadeSdDir, "lbpcascade_frontalface.xml");
        // Copied only when missing, so later calls reuse the file already on disk.
        if (!cascadeFile1.exists()) {
            FileUtils.copyAssetFile(ctx, "lbpcascade_frontalface.xml", cascadeSdDir, "lbpcascade_frontalface.xml");
        }

        try {
            // load cascade file from application resources
            CascadeClassifier cascadeFaceClassifier = new CascadeClassifier(cascadeFile1.getAbsolutePath());
            // An empty classifier means the cascade could not be loaded, so the empty list is
            // returned.
            if (cascadeFaceClassifier.empty()) {
                return faceRects;
            }
            Mat mRgba = new Mat();
            Mat mGray = new Mat();
            MatOfRect faces = new MatOfRect();
            org.opencv.android.Utils.bitmapToMat(bitmap, mRgba);
            Imgproc.cvtColor(mRgba, mGray, Imgproc.COLOR_RGBA2GRAY);//灰度
            // The maximum size is an empty Size, which sets no upper bound; the minimum is a
            // square of minFaceSize.
            cascadeFaceClassifier.detectMultiScale(mGray, faces, 1.1, 2, 2, new Size(minFaceSize, minFaceSize), new Size());
            for (org.opencv.core.Rect r : faces.toArray()) {
                // OpenCV gives x, y, width and height, while Android Rect takes left, top, right
                // and bottom: x=10 with width=50 becomes left 10 and right 60.
                faceRects.add(new Rect(r.x, r.y, r.x + r.width, r.y + r.height));
            }
            mRgba.release();
            mGray.release();
            faces.release();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return faceRects;
    }


    //取面积最大的人脸
    public static Rect findLargestFace(Context ctx, Bitmap sourceBitmap, int minFaceSize) {
        List<Rect> faces = detectFaces(ctx, sourceBitmap, minFaceSize);
        if (faces.size() == 0) {
            return null;
        }
        Rect largestFace = faces.get(0);
        int largestFaceArea = largestFace.width() * largestFace.height();
        int facesCount = faces.size();
        for (int i=1;i< facesCount;i++){
            Rect rect=faces.get(i);
            int rectFace=rect.width()* rect.height();
            // The strict comparison keeps the earliest face when two faces have equal area.
            if(rectFace>largestFaceArea){
                largestFace=rect;
                largestFaceArea=rectFace;
            }
        }

        return largestFace;
    }

}
