package com.torrodor.stick;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.imageprocess.ImageProcessor;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.nostra13.universalimageloader.core.assist.ImageSize;

import java.io.File;

/**
 * Saves one JPEG from the stick camera as getCameraDir()/fiebot_<millis>.jpg (photos are added to
 * the gallery, encoded preview frames are not), shows it as the gallery thumbnail and hands it to
 * the image processor. Runs on its own thread; only the thumbnail update goes to the UI thread.
 */
class SaveAndUploadTask implements Runnable {
    private final Main main;
    private final byte[] imageBytes;
    private final boolean notify;

    SaveAndUploadTask(Main main, byte[] imageBytes, boolean notify) {
        this.main = main;
        this.imageBytes = imageBytes;
        this.notify = notify;
    }

    @Override
    public void run() {
        if (main.cameraView == null) {
            return;
        }
        final String photoPath = FileStorage.getCameraDir() + File.separator + "fiebot_" + System.currentTimeMillis() + ".jpg";
        main.cameraView.savePhotoCorrected(imageBytes, photoPath, -1, notify);
        try {
            if (main.photoThumbIcon != null) {
                int size = Math.max(1, main.photoThumbIcon.getWidth());
                final Bitmap thumbnail = main.imageLoader.loadBitmapWithOptions(photoPath, new ImageSize(size, size));
                if (thumbnail != null) {
                    main.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (main.photoThumbIcon != null) {
                                main.photoThumbIcon.setImageBitmap(thumbnail);
                            }
                        }
                    });
                }
            }
            ImageProcessor.getInstance().enqueue(photoPath,
                    DeviceUtils.getScreenWidth(main), DeviceUtils.getScreenHeight(main));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
