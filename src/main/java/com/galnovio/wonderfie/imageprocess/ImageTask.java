/*
 * Describes one photo job for ImageProcessor: its bitmap, the two output paths, JPEG qualities,
 * rotation, size limits, and whether to keep the original and whether to filter it. Both
 * constructors read these flags from Settings when the task is built, so later Settings changes do
 * not affect a task already created. Output file names are made lazily from the shared image
 * directory, a prefix set by the constructor, and the current time.
 */
package com.galnovio.wonderfie.imageprocess;

import android.graphics.Bitmap;
import android.text.TextUtils;

import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileStorage;

public class ImageTask {
    private Bitmap bitmap;
    private String primaryPath;
    private String secondaryPath;
    /**
     * Passed to the native filter. applyDeviceFlags sets it to 3 when the white setting is on and
     * leaves it at 0 otherwise.
     */
    private int orientation = 0;
    /**
     * Passed to the native filter. It is 10 when the blur setting is on and 0 otherwise.
     */
    private int sharpness = 0;
    private int quality = 100;
    private int thumbnailQuality = 98;
    /**
     * -1 means unset. Together with 0, it makes ImageProcessor skip writing EXIF orientation.
     */
    private int rotation = -1;
    private int targetSize;
    private int maxSize;
    private boolean processEnabled;
    private boolean saveEnabled;
    private String filePrefix;

    public ImageTask() {
        filePrefix = "IMG_";
        applyDeviceFlags();
    }

    public ImageTask(String primaryPath, int targetSize, int maxSize) {
        this.primaryPath = primaryPath;
        filePrefix = "fiebot_";
        this.targetSize = targetSize;
        this.maxSize = maxSize;
        applyDeviceFlags();
    }

    /**
     * Processing needs the late-beauty setting plus at least one of white or blur. Whenever
     * processing ends up off, saveEnabled is forced true, so every task keeps at least its
     * original. Example: late beauty on, white off, blur off gives no processing and a saved
     * original.
     */
    private void applyDeviceFlags() {
        processEnabled = Settings.isGraphLateBeauty();
        boolean brightnessEnabled = Settings.isGraphLateBeautyWhite();
        boolean smoothenEnabled = Settings.isGraphLateBeautyBlur();
        if (brightnessEnabled) {
            orientation = 3;
        }
        if (smoothenEnabled) {
            sharpness = 10;
        }
        if (!brightnessEnabled && !smoothenEnabled) {
            processEnabled = false;
        }
        saveEnabled = Settings.isGraphSaveOriginal();
        if (!processEnabled) {
            saveEnabled = true;
        }
    }

    public int getTargetSize() {
        return targetSize;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public void setTargetSize(int targetSize) {
        this.targetSize = targetSize;
    }

    public int getMaxSize() {
        return maxSize;
    }

    public void setMaxSize(int maxSize) {
        this.maxSize = maxSize;
    }

    public boolean isSaveEnabled() {
        return saveEnabled;
    }

    public void setThumbnailQuality(int thumbnailQuality) {
        this.thumbnailQuality = thumbnailQuality;
    }

    public boolean isProcessEnabled() {
        return processEnabled;
    }

    public void setRotation(int rotation) {
        this.rotation = rotation;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    /**
     * The name is fixed on first call, using the "_0" suffix. A caller-supplied path is kept as
     * given.
     */
    public String getOrCreatePrimaryPath() {
        if (TextUtils.isEmpty(primaryPath)) {
            primaryPath = FileStorage.getDefaultImageDir()
                    + filePrefix + System.currentTimeMillis()
                    + "_0.jpg";
        }
        return primaryPath;
    }

    public String getPrimaryPath() {
        return primaryPath;
    }

    public String getOrCreateSecondaryPath() {
        if (TextUtils.isEmpty(secondaryPath)) {
            // The timestamp is taken separately from the primary one, so the "_1" name can carry a
            // different time than its "_0" pair.
            secondaryPath = FileStorage.getDefaultImageDir() + filePrefix + System.currentTimeMillis() + "_1.jpg";
        }
        return secondaryPath;
    }

    public String getSecondaryPath() {
        return secondaryPath;
    }

    public int getOrientation() {
        return orientation;
    }

    public int getSharpness() {
        return sharpness;
    }

    public int getQuality() {
        return quality;
    }

    public int getThumbnailQuality() {
        return thumbnailQuality;
    }

    public int getRotation() {
        return rotation;
    }

    /**
     * Recycles only this task's current bitmap. Bitmaps replaced earlier through setBitmap are not
     * covered here.
     */
    public void recycle() {
        BitmapUtils.recycleBitmap(bitmap);
    }

}
