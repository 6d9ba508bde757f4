package com.galnovio.wonderfie.photo.loader;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.c.a.b.a.d;
import com.c.a.b.a.e;
import com.c.a.b.c_2;
import com.c.a.b.d_2;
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

/**
 * Writes low-quality local copies for the album with id 0, at a square size of a quarter of the
 * screen width.
 */
public class ThumbnailPreloader {
    private e targetSize;
    private Drawable placeholder;
    private c_2 displayOptions;

    public static void preloadThumbnails(Context context){
        // A 1080-pixel-wide screen gives size 270.
        final int size = DeviceUtils.getScreenWidth(context) / 4;
        // Runs on its own thread with no handle kept, so the caller cannot wait for it or stop it.
        new Thread(new Runnable() {
            @Override
            public void run() {
                ThumbnailPreloader preloader = new ThumbnailPreloader(new e(size, size));
                preloader.preloadFirstAlbum();
            }
        }).start();
    }

    public ThumbnailPreloader(e size) {
        this.targetSize = size;
        this.placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
        // Built with the same calls and placeholder colour as AsyncImageLoader's options.
        this.displayOptions = new c_2.a()
                .a(true)
                .b(false)
                .a(d.EXACTLY)
                .a(placeholder)
                .c(true)
                .a(Bitmap.Config.ARGB_8888)
                .a();
    }

    public void preloadFirstAlbum() {
        List<AlbumItem> albums = AlbumRepository.getAlbums(true);
        if (albums.size() > 0) {
            AlbumItem pal = null;
            for (AlbumItem ab : albums) {
                // Only the album with id 0 is preloaded; the first match wins.
                if (ab.getId() == 0) {
                    pal = ab;
                    break;
                }
            }
            if (pal != null) {
                List<ImageItem> images =  pal.getImages();
                // A null image list leaves nothing to preload.
                if (images != null) {
                    for (ImageItem image : images) {
                        MediaItem mi = new MediaItem();
                        mi.setPath(image.getPath());
                        mi.setThumbnailPath(image.getThumbnailPath());
                        preloadImage(mi);
                    }
                }
            }
        }
    }

    public void preloadImage(MediaItem item) {
        String localPath = AlbumRepository.getLocalPath(item.getPath());
        // Items already saved locally are skipped. An existing thumbnail file also skips the work,
        // so only items with neither read the original path.
        if (!new File(localPath).exists()) {
            if (!TextUtils.isEmpty(item.getThumbnailPath()) && new File(item.getThumbnailPath()).isFile()) {
            } else {
                Bitmap bitmap = d_2.a().a(FileStorage.toFileUri(item.getPath()), targetSize, displayOptions);
                if (bitmap != null) {
                    try {
                        // AsyncImageLoader later finds this file via getLocalPath and prefers it
                        // over the item's thumbnail.
                        BitmapUtils.saveAsLowQualityJpeg(bitmap, localPath);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
