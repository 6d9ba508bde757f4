/*
 * Post-processes captured photos. Each photo is optionally kept as the original, shrunk to a size
 * bounded by the task and the screen, run through the native beauty filter, and saved as a second
 * JPEG. processTask and saveAndProcess work synchronously on the caller's thread. enqueue instead
 * queues a file path for a single background worker, which is started on demand and ends when the
 * queue is empty. Both paths end in saveProcessed, which writes the filtered copy only when the
 * task has a non-zero filter setting, and in a media scan so galleries see the files.
 */
package com.galnovio.wonderfie.imageprocess;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.graphlibray.jni.BeautyJni;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

public class ImageProcessor {

    /**
     * Bounded to 100 tasks, so enqueue blocks while the queue is full.
     */
    private ArrayBlockingQueue<ImageTask> taskQueue;

    private BeautyJni beautyJni;

    /**
     * Non-null only while a worker thread is running. It is read and cleared under this object's
     * lock, together with enqueue.
     */
    private Thread worker;

    private ImageDisplayer imageLoader;

    /**
     * Multiplied by the activity's screen width to give the largest shorter side kept for
     * processing.
     */
    private float scaleFactor = 1.8f;

    private static ImageProcessor instance;

    /**
     * Scales so the shorter side becomes maxDimen, rounding both sides up. Example: 4000x3000 with
     * maxDimen 1800 gives a factor of 1.667 and a result of 2400x1800. A maxDimen larger than the
     * shorter side would enlarge the bitmap, so callers check first.
     */
    private Bitmap scaleBitmap(Bitmap bitmap, int maxDimen) {
        int origShortDimen = Math.min(bitmap.getWidth(), bitmap.getHeight());
        float scaleFactor = (float) origShortDimen / maxDimen;
        return Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() / scaleFactor), (int) Math.ceil(bitmap.getHeight() / scaleFactor), false);
    }

    /**
     * Same ratio as scaleBitmap, but taken from bounds-only decode options. The requested size
     * goes to BitmapUtils.decodeSampledBitmap instead of scaling a decoded bitmap.
     */
    private Bitmap decodeScaled(File file, BitmapFactory.Options options, int maxDimen) throws FileNotFoundException {
        int origShortDimen = Math.min(options.outWidth, options.outHeight);
        float scaleFactor = (float) origShortDimen / maxDimen;
        return BitmapUtils.decodeSampledBitmap(file, (int) Math.ceil(options.outWidth / scaleFactor), (int) Math.ceil(options.outHeight / scaleFactor));
    }

    public static ImageProcessor getInstance() {
        if (instance == null) {
            instance = new ImageProcessor();
        }
        return instance;
    }

    /**
     * Callers go through getInstance. The worker thread is not started until the first enqueue.
     */
    private ImageProcessor() {
        beautyJni = new BeautyJni();
        taskQueue = new ArrayBlockingQueue<>(100);
        imageLoader = new ImageDisplayer(Bitmap.Config.ARGB_8888);
    }

    public void processTask(ImageTask imageTask) {
        // The unmodified bitmap is written first at full quality, which also fixes the primary
        // path that the secondary name follows.
        if (imageTask.isSaveEnabled()) {
            PhotoUtils.saveBitmapWithQuality(imageTask.getBitmap(), imageTask.getOrCreatePrimaryPath(), "", imageTask.getQuality());
        }
        if (imageTask.isProcessEnabled()) {
            // Without a foreground activity there is no screen width, so the bitmap is passed to
            // saveProcessed at its original size.
            BaseActivity currentAct = ActivityStack.getInstance().getTop();
            if (currentAct != null) {
                Bitmap origBitmap = imageTask.getBitmap();
                final int actWidth = DeviceUtils.getActivityScreenWidth(currentAct);
                try {
                    // maxLimit is the smaller of the target size and 1.8 times the screen width.
                    // Example: width 1080 and target 3000 give 1944, while target 1500 stays 1500.
                    int maxLimit = imageTask.getTargetSize() > scaleFactor * actWidth ?
                            (int) (scaleFactor * actWidth) :
                            imageTask.getTargetSize();
                    // Scales only when the shorter side exceeds maxLimit.
                    if (Math.min(origBitmap.getWidth(), origBitmap.getHeight()) > maxLimit) {
                        imageTask.setBitmap(scaleBitmap(origBitmap, maxLimit));
                        // The original is recycled only after the scaled copy has replaced it in
                        // the task, so the task never holds a recycled bitmap.
                        origBitmap.recycle();
                        System.gc();
                    }
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                    try {
                        // Second try at plain screen width, which needs less memory. If that also
                        // runs out, the original bitmap stays in the task unchanged.
                        imageTask.setBitmap(scaleBitmap(origBitmap, actWidth));
                        origBitmap.recycle();
                        System.gc();
                    } catch (OutOfMemoryError ee) {
                        ee.printStackTrace();
                    }
                }
            }
            try {
                saveProcessed(imageTask);
            } catch (OutOfMemoryError err) {
                err.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the raw encoded bytes to the primary path first. The processing step decodes from
     * that file rather than from the byte array.
     */
    public void saveAndProcess(ImageTask imageTask, byte[] data) {
        try {
            File file = new File(imageTask.getOrCreatePrimaryPath());
            FileOutputStream outputStream = new FileOutputStream(file);
            try {
                outputStream.write(data, 0, data.length);
                outputStream.flush();
            } finally {
                outputStream.close();
            }

            if (imageTask.isSaveEnabled()) {
                // -1 means no rotation was set and 0 needs no tag, so EXIF is written only for a
                // real rotation.
                if (imageTask.getRotation() != -1 && imageTask.getRotation() != 0) {
                    setExifOrientation(imageTask.getPrimaryPath(), imageTask.getRotation());
                }
                AppUtils.scanImages(WFApp.getInstance(), new String[]{imageTask.getPrimaryPath()}, true);
                PhotoUtils.notifyPhotosChanged();
            }

            if (imageTask.isProcessEnabled()) {
                BaseActivity currentAct = ActivityStack.getInstance().getTop();
                if (currentAct != null) {
                    final int actWidth = DeviceUtils.getActivityScreenWidth(currentAct);
                    try {
                        BitmapFactory.Options options = BitmapUtils.getImageOptions(file);

                        int maxLimit = imageTask.getTargetSize() > scaleFactor * actWidth ?
                                (int) (scaleFactor * actWidth) :
                                imageTask.getTargetSize();
                        // maxLimit is lowered to the image's shorter side so the decode never asks
                        // for enlargement. Example: a 1080x1920 file with a limit of 1944 gets
                        // 1080, a scale factor of 1, and is decoded at full size. A square image
                        // matches neither branch and keeps the computed limit.
                        if (options.outWidth < options.outHeight && options.outWidth < maxLimit) {
                            maxLimit = options.outWidth;
                        } else if (options.outWidth > options.outHeight && options.outHeight < maxLimit) {
                            maxLimit = options.outHeight;
                        }
                        imageTask.setBitmap(decodeScaled(file, options, maxLimit));
                        System.gc();
                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // Retry at screen width
                        try {
                            // The bounds are read again here because the first attempt may have
                            // failed before they were assigned.
                            imageTask.setBitmap(decodeScaled(file, BitmapUtils.getImageOptions(file), actWidth));
                            System.gc();
                        } catch (OutOfMemoryError err) {
                            err.printStackTrace();
                        } catch (Exception ee) {
                            ee.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // Runs even when no foreground activity was found. In that case the task may still
                // hold no bitmap, and any resulting failure is caught below.
                try {
                    saveProcessed(imageTask);
                } catch (OutOfMemoryError err) {
                    err.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // The original is deleted only after saveProcessed, so the filtered copy exists
                // before the only other copy goes.
                if (!imageTask.isSaveEnabled()) {
                    // The unsaved original is removed now.
                    file.delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only 90, 180 and 270 set the orientation tag. Other values still call saveAttributes, which
     * rewrites the file with its existing tags.
     */
    private void setExifOrientation(String filepath, int degree) {
        try {

            ExifInterface exifInterface = new ExifInterface(filepath);
            String orientation;
            if (degree == 90) {
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_90);
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            } else if (degree == 180) {
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_180);
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            } else if (degree == 270) {
                orientation = String.valueOf(ExifInterface.ORIENTATION_ROTATE_270);
                exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            }
            exifInterface.saveAttributes();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startWorker() {
        worker = new Thread(new Runnable() {
            @Override
            public void run() {
                // Polling and clearing worker happen under the same lock that enqueue takes to
                // test worker. A task put in after the final empty poll therefore finds worker
                // null and starts a new thread, so no queued task is left without a worker.
                while (true) {
                    ImageTask task;
                    synchronized (ImageProcessor.this) {
                        task = taskQueue.poll();
                        if (task == null) {
                            worker = null;
                        }
                    }
                    if (task == null) {
                        // A single change notification is sent when the queue runs dry, instead of
                        // one for each task.
                        PhotoUtils.notifyPhotosChanged();
                        return;
                    }
                    if (task.isProcessEnabled()) {
                        try {
                            File file = new File(task.getPrimaryPath());
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // Reads only the image dimensions, without allocating pixels, to work
                            // out the decode size.
                            options.inJustDecodeBounds = true;
                            FileInputStream input = new FileInputStream(file);
                            try {
                                BitmapFactory.decodeStream(input, null, options);
                            } finally {
                                input.close();
                            }

                            task.getTargetSize();
                            task.getMaxSize();


                            int desiredWidth;
                            int desiredHeight;

                            // The shorter side is set to 1.8 times the smaller of targetSize and
                            // maxSize, and the longer side keeps the aspect ratio. Example:
                            // 4000x3000 with target 1000 and max 1500 gives a height of 1800, a
                            // factor of 1.667 and a width of 2400.
                            if(options.outWidth > options.outHeight) {
                                if (task.getTargetSize() < task.getMaxSize()) {
                                    desiredHeight = (int) Math.ceil(task.getTargetSize() * 1.8);
                                    float scaleFactor = (float) options.outHeight / desiredHeight;
                                    desiredWidth = (int) Math.ceil(options.outWidth / scaleFactor);
                                } else {
                                    desiredHeight = (int) Math.ceil(task.getMaxSize() * 1.8);
                                    float scaleFactor = (float) options.outHeight / desiredHeight;
                                    desiredWidth = (int) Math.ceil(options.outWidth / scaleFactor);
                                }
                            } else {
                                if (task.getTargetSize() < task.getMaxSize()) {
                                    desiredWidth = (int) Math.ceil(task.getTargetSize() * 1.8);
                                    float scaleFactor = (float) options.outWidth / desiredWidth;
                                    desiredHeight = (int) Math.ceil(options.outHeight / scaleFactor);
                                } else {
                                    desiredWidth = (int) Math.ceil(task.getMaxSize() * 1.8);
                                    float scaleFactor = (float) options.outWidth / desiredWidth;
                                    desiredHeight = (int) Math.ceil(options.outHeight / scaleFactor);
                                }
                            }

                            task.setBitmap(imageLoader.loadBitmapWithOptions(file, new ImageSize(desiredWidth, desiredHeight)));
                            saveProcessed(task);
                        } catch (OutOfMemoryError err) {
                            err.printStackTrace();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // This runs even if decoding or filtering failed above, so an unsaved
                        // original can be deleted without a processed copy having been written.
                        if (!task.isSaveEnabled()) {
                            FileStorage.deleteFile(task.getPrimaryPath());
                        } else {
                            AppUtils.scanImages(WFApp.getInstance(), new String[]{task.getPrimaryPath()}, true);
                        }
                    } else {
                        AppUtils.scanImages(WFApp.getInstance(), new String[]{task.getPrimaryPath()}, true);
                    }
                }
            }
        });
        worker.start();
    }

    /**
     * Only a non-zero orientation or sharpness produces a second file. The filtered result goes to
     * the secondary path at thumbnail quality and gets the same EXIF rotation rule as the primary.
     */
    private void saveProcessed(ImageTask task) {
        int orientation = task.getOrientation();
        int sharpness = task.getSharpness();
        if (orientation != 0 || sharpness != 0) {
            Bitmap bitmap = beautyJni.applySkinBeauty(task.getBitmap(), sharpness, orientation, 0);
            String secondaryPath = task.getOrCreateSecondaryPath();
            try {
                BitmapUtils.saveAsJpeg(bitmap, secondaryPath, task.getThumbnailQuality());
                if (task.getRotation() != -1 && task.getRotation() != 0) {
                    setExifOrientation(secondaryPath, task.getRotation());
                }
                AppUtils.scanImages(WFApp.getInstance(), new String[]{secondaryPath}, true);
                PhotoUtils.notifyPhotosChanged();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * put blocks while 100 tasks are waiting. An interrupt drops the task, but the worker check
     * below still runs.
     */
    public void enqueue(String sourcePath, int targetSize, int maxSize) {
        ImageTask task = new ImageTask(sourcePath, targetSize, maxSize);
        try {
            taskQueue.put(task);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        synchronized (this) {
            if (worker == null) {
                startWorker();
            }
        }
    }
}
