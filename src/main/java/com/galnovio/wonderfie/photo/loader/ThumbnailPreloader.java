/*
 * Warms the thumbnail cache for the album with id 0 on a background thread. For each image in that
 * album that has neither a cache JPEG nor an existing thumbnail file, it decodes the original into
 * a square a quarter of the screen width wide. It then writes the result to the same cache path
 * that AsyncImageLoader checks first.
 */
package com.galnovio.wonderfie.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.photo.object.AlbumItem;
import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.photo.object.ImageItem;
import com.galnovio.wonderfie.photo.object.MediaItem;

import java.io.File;
import java.io.IOException;
import java.util.List;

public class ThumbnailPreloader {
    private ImageSize targetSize;
    /**
     * Passed into displayOptions as the loading image; nothing in this class displays it.
     */
    private Drawable placeholder;
    private DisplayImageOptions displayOptions;

    public static void preloadThumbnails(Context context){
        // A square target a quarter of the screen width wide; a 1080 px wide screen gives 270 x
        // 270.
        final int size = DeviceUtils.getScreenWidth(context) / 4;
        // A one-off thread that runs to completion; nothing waits for it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThumbnailPreloader preloader = new ThumbnailPreloader(new ImageSize(size, size));
                preloader.preloadFirstAlbum();
            }
        }).start();
    }

    public ThumbnailPreloader(ImageSize size) {
        this.targetSize = size;
        this.placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
        // These options match AsyncImageLoader's, so each decode also goes into the library's
        // memory cache.
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(placeholder)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    public void preloadFirstAlbum() {
        List<AlbumItem> albums = AlbumRepository.getAlbums(true);
        if (albums.size() > 0) {
            AlbumItem pal = null;
            for (AlbumItem ab : albums) {
                // Takes the first album whose id is 0; if there is none, nothing is preloaded.
                if (ab.getId() == 0) {
                    pal = ab;
                    break;
                }
            }
            if (pal != null) {
                List<ImageItem> images =  pal.getImages();
                if (images != null) {
                    for (ImageItem image : images) {
                        // Each image is copied into a MediaItem carrying only its path and
                        // thumbnail path.
                        MediaItem mi = new MediaItem();
                        mi.setPath(image.getPath());
                        mi.setThumbPath(image.getThumbPath());
                        preloadImage(mi);
                    }
                }
            }
        }
    }

    public void preloadImage(MediaItem item) {
        // The same cache-file location that AsyncImageLoader checks before any other source.
        String localPath = AlbumRepository.getCacheFilePath(item.getPath());
        if (!new File(localPath).exists()) {
            // An existing thumbnail file is left as it is; only images with neither the cache file
            // nor a thumbnail file are decoded.
            if (!TextUtils.isEmpty(item.getThumbPath()) && new File(item.getThumbPath()).isFile()) {
            } else {
                // Decodes the original at targetSize; the result also lands in the memory cache
                // because cacheInMemory is on.
                Bitmap bitmap = ImageLoader.getInstance().loadImageSync(FileStorage.toFileUri(item.getPath()), targetSize, displayOptions);
                if (bitmap != null) {
                    try {
                        // A failed save is only logged, and the loop moves on to the next image.
                        BitmapUtils.saveAsLowQualityJpeg(bitmap, localPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
