/*
 * Wraps the native panorama stitch and crop routines from the loaded libraries. startStitch runs
 * on the caller's thread: it reports onStart, stitches the frame files through stitchAll and hands
 * the result to onMat. It then crops the result and converts it to a Bitmap through a temporary
 * JPEG, ending with onBitmap, or with onDone when no bitmap results. stitchAll stitches in one
 * native call, or, for more than 12 files outside smart mode, stitches overlapping batches to
 * cache files and then stitches those. singlePass records which path ran and reaches the listener
 * only through onDone.
 */
package com.torrodor.panorama;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.torrodor.lib.Logger;
import com.galnovio.common.loader.LibraryLoader;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class Stitcher {
    private File cacheDir;
    private Activity activity;
    private boolean singlePass = true;
    private StitchCallback listener;
    private int width, height;
    /**
     * Both routines take a Mat's native address; stitch returns 1 on success, and crop operates on
     * the Mat at that address.
     */
    private static native int stitch(long img, String[] paths, int size);
    private static native void crop(long img);

    public Stitcher(Activity activity, int width, int height) {
        this.activity = activity;
        this.width = width;
        this.height = height;
        this.cacheDir = new File(this.activity.getExternalCacheDir() + File.separator + "stitch");
        loadNativeLibs();
    }

    /**
     * Round-trips the Mat through a JPEG named by the current second in the stitch cache
     * directory, releasing the Mat and deleting the file afterwards. Returns null when the file is
     * missing, empty or cannot be decoded.
     */
    private Bitmap matToBitmap(Mat out) {
        Date now = new Date();
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.TRADITIONAL_CHINESE);
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdir();
        }
        String imgpath = String.format("%s" + File.separator + "pano%s.jpg", new Object[]{this.cacheDir.getPath(), format.format(now)});
        Imgcodecs.imwrite(imgpath, out);
        out.release();
        File f = new File(imgpath);
        Bitmap bmp = null;
        if (f.isFile() && f.length() > 0) {
            bmp = BitmapFactory.decodeFile(imgpath);
        }
        f.delete();
        return bmp;
    }

    private String getOutputPath(String name) {
        if (!this.cacheDir.exists()) {
            this.cacheDir.mkdir();
        }
        return cacheDir.getAbsolutePath() + File.separator + name + ".jpg";
    }

    private Mat stitchFiles(List<File> files, int size) {
        // The native stitch fills this Mat through its address; on any flag other than 1 the Mat
        // is released and null is returned.
        Mat out = new Mat(this.width, this.height, CvType.CV_8UC3);
        String[] paths = new String[files.size()];
        int j = 0;
        for (File f : files) {
            paths[j++] = f.getAbsolutePath();
        }
        int flag = stitch(out.getNativeObjAddr(), paths, size);
        if (flag == 1) {
            return out;
        }
        out.release();
        return null;
    }

    private Mat stitchAll(List<File> files, boolean smartMode) {
        int MIN_SIZE = files.size();
        // Smart mode, or 12 files or fewer, stitch in one call; with exactly two files, a failed
        // attempt is made once more.
        if (smartMode || MIN_SIZE <= 12) {
            if (files.size() == 2) {
                Mat pano = stitchFiles(files, 1);
                if (pano != null) {
                    return pano;
                }
            }
            return stitchFiles(files, 1);
        }
        this.singlePass = false;
        // Larger sets are cut into windows of half the files, rounded up, plus one, so
        // neighbouring windows overlap. For 15 files the batch is 9: files 0 to 8 first, then,
        // since 18 passes the end, the last nine, 6 to 14. A successful window moves j to its end
        // and is saved as smartN.jpg; a failed one shifts the window by one file.
        int batch = (MIN_SIZE / 2) + (MIN_SIZE % 2) + 1;
        int j = 0;
        int end;
        List<File> panos = new ArrayList();
        do {
            List<File> neighbours = new ArrayList();
            List<File> temp = new ArrayList();
            int start = j;
            end = j + batch;
            if (end > MIN_SIZE) {
                temp.clear();
                temp.addAll(files.subList(MIN_SIZE - batch, MIN_SIZE));
            } else {
                temp.clear();
                temp.addAll(files.subList(start, end));
            }
            neighbours.addAll(temp);
            Mat out = stitchFiles(neighbours, 1);
            if (out != null) {
                String imgpath = getOutputPath("smart" + panos.size());
                panos.add(new File(imgpath));
                Imgcodecs.imwrite(imgpath, out);
                out.release();
                j = end;
            } else {
                j++;
            }
        } while (end < MIN_SIZE);
        // The partial panoramas are stitched by a recursive call, which with 12 or fewer inputs
        // takes the single-call path; their cache files are deleted afterwards.
        Mat result = stitchAll(panos, false);
        for (File f : panos) {
            f.delete();
        }
        return result;
    }

    private void log(String msgs) {
        Logger.logDebug(msgs);
    }

    /**
     * Runs in every constructor. A missing library is logged rather than thrown, and later native
     * calls would then fail with UnsatisfiedLinkError.
     */
    public void loadNativeLibs() {
        try {
            LibraryLoader.loadLibrary("opencv_java3");
            LibraryLoader.loadLibrary("panorama_stitcher_v1.8");
            log("Load panorama_stitcher_v1.8");
        } catch (UnsatisfiedLinkError err) {
            err.printStackTrace();
            log("Load Error");
        }
    }
    public void setListener(StitchCallback listener) {
        this.listener = listener;
    }
    /**
     * An empty queue returns without any callback, and the listener must be set beforehand. onMat
     * may receive null, and a non-null Mat is cropped and released right after, so listeners
     * should use it only inside onMat. fullMode is passed to stitchAll as smart mode.
     */
    public void startStitch(List<File> queue, boolean fullMode) {
        if (!queue.isEmpty()) {
            this.singlePass = true;
            this.listener.onStart();
            log("Done writing disk. Starting stitching " + queue.size() + " images");
            log("Panorama stitching.");
            Bitmap bitmap = null;
            Mat out = stitchAll(queue, fullMode);
            log("Done stitching. Writing panarama");
            this.listener.onMat(out);
            if (out != null) {
                crop(out.getNativeObjAddr());
                bitmap = matToBitmap(out);
            }
            if (bitmap != null) {
                this.listener.onBitmap(bitmap);
            } else {
                this.listener.onDone(this.singlePass);
            }
        }
    }

    public interface StitchCallback {
        void onStart();
        void onMat(Mat mat);
        void onBitmap(Bitmap bitmap);
        void onDone(boolean singlePass);
    }
}
