/*
 * Loads grid thumbnails for media items off the UI thread into the Universal Image Loader memory
 * cache, then sets them on whichever ImageView is currently tagged with the item. display() shows
 * a cache hit at once; otherwise it shows a grey placeholder, tags the view and queues a job on a
 * three-thread pool. The job picks a source (cache JPEG, stored thumbnail, or original file),
 * decodes it, corrects EXIF rotation or writes the cache file, and posts refreshView, which reads
 * the memory cache again. While a RecyclerView is settling, pause() holds queued jobs on a lock
 * until resume(). shutdownExecutor() stops the pool, and a later display() creates a new one.
 */
package com.galnovio.wonderfie.photo.loader;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.photo.object.MediaItem;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader {
    private ViewGroup container;
    private Drawable placeholder;
    /**
     * Bound to the looper of the thread that builds this loader, so posted refreshes run on that
     * thread.
     */
    private Handler handler = new Handler();
    private ExecutorService executor;
    private ImageSize targetSize;
    private DisplayImageOptions displayOptions;
    /**
     * Set by pause() and cleared by resume(); workers check it again in a loop while holding
     * pauseLock.
     */
    private boolean paused = false;
    private final Object pauseLock = new Object();
    /**
     * Bitmaps this class produced by rotating, shared by all instances and held weakly. If a job
     * gets back a bitmap already in this set, it does not rotate it a second time.
     */
    private static final Set<Bitmap> rotatedBitmaps = Collections.newSetFromMap(new WeakHashMap<Bitmap, Boolean>());
    public LoadCallback listener;

    public AsyncImageLoader(ViewGroup container, ImageSize size) {
        this.targetSize = size;
        this.container = container;
        this.placeholder = new ColorDrawable(Color.parseColor("#f0f0f0"));
        // Memory cache only, exact scaling to targetSize, EXIF orientation applied during
        // decoding, full 32-bit colour.
        this.displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(placeholder)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    /**
     * Builds the library's memory-cache key for a file URI at targetSize. Lookups in loadBitmap
     * and the manual put after rotation therefore use the same keys as loadImageSync's own
     * entries.
     */
    private String cacheKeyFor(String path) {
        return com.nostra13.universalimageloader.utils.MemoryCacheUtils.generateKey(FileStorage.toFileUri(path), targetSize);
    }

    private void loadAsync(final ImageView imageView, final MediaItem item) {
        // The pool is created lazily, so loading works again after shutdownExecutor() has cleared
        // it.
        if (executor == null) {
            executor = Executors.newFixedThreadPool(3);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // block while scrolling is settling, until resume() is called
                synchronized (pauseLock) {
                    // The loop re-waits after spurious wakeups; any exception, including
                    // interruption, is ignored and the wait continues.
                    while (paused) {
                        try {
                            pauseLock.wait();
                        } catch (Throwable e) {
                            // ignore
                        }
                    }
                }
                // The view may have been rebound to another item while this job was queued. Work
                // goes ahead only if its tag still equals this item, which is why display() tags
                // the view before queueing.
                if (imageView != null && imageView.getTag() != null &&
                        imageView.getTag() instanceof MediaItem && ((MediaItem) imageView.getTag()).equals(item)) {
                    String thumbnailPath = item.getThumbPath();
                    String localPath = null;
                    boolean addMetaData = true;
                    // If a cache JPEG already exists for this file it becomes the thumb path, and
                    // addMetaData=false skips both the rotation step and re-saving.
                    if (!TextUtils.isEmpty(item.getPath())) {
                        localPath = AlbumRepository.getCacheFilePath(item.getPath());
                        if (new File(localPath).exists()) {
                            item.setThumbPath(localPath);
                            addMetaData = false;
                            thumbnailPath = localPath;
                        }
                    }
                    boolean isOriginal = false;
                    // With no thumbnail and no cache file, the original is decoded; isOriginal
                    // marks that result to be written out as the cache JPEG.
                    if (TextUtils.isEmpty(thumbnailPath)) {
                        isOriginal = true;
                        thumbnailPath = item.getPath();
                    }
                    if (!TextUtils.isEmpty(thumbnailPath)) {
                        Bitmap bitmap = ImageLoader.getInstance().loadImageSync(FileStorage.toFileUri(thumbnailPath), targetSize, displayOptions);

                        if (bitmap != null) {
                            if (!isOriginal) {
                                if (addMetaData) {
                                    // The angle comes from the original file's EXIF, not from the
                                    // thumbnail file being decoded.
                                    int angle = BitmapUtils.getExifRotation(item.getPath());
                                    if (angle != 0) {
                                        // The lock on the set serialises check, rotate and put
                                        // across the workers. Trace with a 90 degree angle: the
                                        // first job gets bitmap B, which the cache also holds, so
                                        // it rotates B to R, records R, puts R under the key and
                                        // recycles B. A later job gets R back, finds it in the set
                                        // and leaves it alone.
                                        synchronized (rotatedBitmaps) {
                                            Bitmap cached = ImageLoader.getInstance().getMemoryCache().get(cacheKeyFor(thumbnailPath));
                                            if (cached != null && cached != bitmap) {
                                                bitmap = cached;
                                            } else if (!rotatedBitmaps.contains(bitmap)) {
                                                Bitmap rotatedBitmap = BitmapUtils.rotateBitmap(bitmap, angle);
                                                rotatedBitmaps.add(rotatedBitmap);
                                                ImageLoader.getInstance().getMemoryCache().put(cacheKeyFor(thumbnailPath), rotatedBitmap);
                                                bitmap.recycle();
                                                bitmap = rotatedBitmap;
                                            }
                                        }
                                    }
                                }
                            } else {
                                if (addMetaData) {
                                    try {
                                        // Writes the decoded original as the item's cache JPEG, so
                                        // later loads take the cache branch. The thumb path is set
                                        // to the original path, so loadBitmap computes the same
                                        // key as this decode. A failed write is only logged, and
                                        // the bitmap is still shown.
                                        BitmapUtils.saveAsLowQualityJpeg(bitmap, localPath);
                                        item.setThumbPath(thumbnailPath);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }

                        // Only a signal is posted, not the bitmap; refreshView reads the cache
                        // again on the main thread and finds the view by tag, so a view rebound to
                        // another item keeps its image.
                        if(bitmap != null)
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                if(DeviceUtils.isMainThread()){
                                    refreshView(item);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Finds the view currently tagged with this item inside the container. If the cache no longer
     * holds the bitmap, for example after eviction, the view falls back to the placeholder.
     */
    private void refreshView(MediaItem item) {
        if (container != null) {
            View v = container.findViewWithTag(item);
            if (v != null && v instanceof ImageView) {
                Bitmap bitmap = loadBitmap(item);
                if(bitmap != null) {
                    ((ImageView) v).setImageBitmap(bitmap);
                    v.setTag(item);
                }else{
                    ((ImageView) v).setImageDrawable(placeholder);
                }
            }
        }
    }

    /**
     * Only looks up the memory cache and never decodes. It uses the thumb path when set, otherwise
     * the original path, mirroring the path choice in loadAsync.
     */
    public Bitmap loadBitmap(MediaItem item){
        String path = item.getThumbPath();
        if (TextUtils.isEmpty(path)) {
            path = item.getPath();
        }
        if (!TextUtils.isEmpty(path)) {
            return ImageLoader.getInstance().getMemoryCache().get(cacheKeyFor(path));
        }
        return null;
    }

    public void pause() {
        paused = true;
    }

    public void display(ImageView imageView, MediaItem item) {
        Bitmap bitmap = loadBitmap(item);
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
            // Clearing the tag on a direct hit means no queued job for an earlier item matches
            // this view any more.
            imageView.setTag(null);
        } else {
            imageView.setImageDrawable(placeholder);
            imageView.setTag(item);
            loadAsync(imageView, item);
        }
    }

    /**
     * Loading runs while idle or while the finger drags, and pauses only during the settling phase
     * after a fling.
     */
    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
        switch (newState) {
            case RecyclerView.SCROLL_STATE_IDLE:
            case RecyclerView.SCROLL_STATE_DRAGGING:
                resume();
                break;
            case RecyclerView.SCROLL_STATE_SETTLING:
                pause();
                break;
        }
    }

    public void setListener(LoadCallback loadCallback) {
        this.listener = loadCallback;
    }

    /**
     * notifyAll under the lock wakes every worker blocked in the wait loop, and each then
     * re-checks paused.
     */
    public void resume() {
        paused = false;
        synchronized (pauseLock) {
            pauseLock.notifyAll();
        }
    }

    /**
     * Queued jobs may still run, but no new ones are accepted; the next display() builds a fresh
     * pool.
     */
    public void shutdownExecutor() {
        if (executor != null) {
            executor.shutdown();
            executor = null;
        }
    }

    public interface LoadCallback {}
}
