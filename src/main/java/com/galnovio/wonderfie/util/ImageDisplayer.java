package com.galnovio.wonderfie.util;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class ImageDisplayer {

    /**
     * Used only for uncached remote URLs in displayImageWithCallback, where the loader's own disk
     * cache is enabled.
     */
    private DisplayImageOptions displayOptions;
    /**
     * Used for non-local URIs by both synchronous loads, and by displayImageWithCallback when the
     * source is not an uncached remote URL.
     */
    private DisplayImageOptions noDiskCacheOptions;
    /**
     * Chosen whenever UrlUtils.isLocal accepts the resolved URI.
     */
    private DisplayImageOptions localOptions;
    /**
     * Shown by the loader while loading, and also set directly on the view at the start of
     * displayImageWithCallbacks. It is null unless a constructor supplied one.
     */
    private Drawable placeholder;
    /**
     * Null until a download-related method creates it. Once created, it keeps the cacheDir it was
     * created with.
     */
    private DownloadCache fileCache;
    /**
     * Prefixed directly to the MD5 name with no separator added, so it must end in a path
     * separator for cache files to land inside the directory. When it is null or empty,
     * displayImageWithCallback skips the cache lookup. The two loadBitmap methods still
     * concatenate it, which yields a path starting with null.
     */
    private String cacheDir;
    /**
     * Passed to cacheInMemory of displayOptions and noDiskCacheOptions. It is false by default, so
     * those two option sets keep nothing in memory unless a constructor sets it.
     */
    private boolean cacheOnDisk = false;

    public static void clearMemoryCache() {
        // Clears the loader singleton's memory cache, which every ImageDisplayer instance shares.
        ImageLoader.getInstance().clearMemoryCache();
    }

    /**
     * Reads cacheOnDisk, so constructors must assign that field first. displayOptions and
     * noDiskCacheOptions differ only in the cacheOnDisk flag. localOptions passes true to
     * cacheInMemory whatever cacheOnDisk is.
     */
    private void initOptions(Drawable placeholderImage, Bitmap.Config bitmapConfig) {
        placeholder = placeholderImage;
        displayOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(cacheOnDisk)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(placeholder)
                .considerExifParams(true)
                .bitmapConfig(bitmapConfig)
                .build();
        noDiskCacheOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(cacheOnDisk)
                .cacheOnDisk(false)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(placeholder)
                .considerExifParams(true)
                .bitmapConfig(bitmapConfig)
                .build();
        localOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .imageScaleType(ImageScaleType.EXACTLY)
                .showImageOnLoading(placeholder)
                .considerExifParams(true)
                .bitmapConfig(bitmapConfig)
                .build();
    }

    public ImageDisplayer() {
        // Constructors without a config use RGB_565, which takes two bytes per pixel and has no
        // alpha channel.
        initOptions(null, Bitmap.Config.RGB_565);
    }

    public ImageDisplayer(Bitmap.Config bitmapConfig) {
        initOptions(null, bitmapConfig);
    }

    public ImageDisplayer(String cacheDir) {
        this.cacheDir = cacheDir;
        initOptions(null, Bitmap.Config.RGB_565);
    }

    public ImageDisplayer(String cacheDir, Bitmap.Config bitmapConfig) {
        this.cacheDir = cacheDir;
        initOptions(null, bitmapConfig);
    }

    public ImageDisplayer(String cacheDir, Drawable placeholderImage) {
        this.cacheDir = cacheDir;
        initOptions(placeholderImage, Bitmap.Config.RGB_565);
    }

    public ImageDisplayer(boolean cacheOnDisk) {
        this.cacheOnDisk = cacheOnDisk;
        initOptions(null, Bitmap.Config.RGB_565);
    }

    public ImageDisplayer(Drawable placeholderImage, boolean cacheOnDisk) {
        this.cacheOnDisk = cacheOnDisk;
        initOptions(placeholderImage, Bitmap.Config.RGB_565);
    }

    public ImageDisplayer(String cacheDir, boolean cacheOnDisk) {
        this.cacheOnDisk = cacheOnDisk;
        this.cacheDir = cacheDir;
        initOptions(null, Bitmap.Config.RGB_565);
    }

    public ImageDisplayer(String cacheDir, Drawable placeholderImage, boolean cacheOnDisk) {
        this.cacheOnDisk = cacheOnDisk;
        this.cacheDir = cacheDir;
        initOptions(placeholderImage, Bitmap.Config.RGB_565);
    }

    private boolean isLocal(String url) {
        return UrlUtils.isLocal(url);
    }

    public Bitmap loadBitmap(Object source) {

        String uri;

        if (source instanceof Integer) {
            uri = "drawable://" + source.toString();

        } else {
            uri = source.toString();

            try {

                int resource = Integer.valueOf(uri);
                uri = "drawable://" + resource;

            } catch (Exception localCatch) {

                try {

                    if (URLUtil.isValidUrl(uri)) {

                        String cachePath = cacheDir + AppUtils.md5(uri.getBytes());
                        File cacheFile = new File(cachePath);

                        if (!cacheFile.exists()) {
                            uri = null;

                        } else {

                            uri = "file://" + cachePath;

                        }

                    } else {

                        uri = "file://" + uri;

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    uri = null;

                }

            }
        }

        if (uri == null) {
            return null;
        }

        if (isLocal(uri))
            return ImageLoader.getInstance().loadImageSync(uri, null, localOptions);
        else
            return ImageLoader.getInstance().loadImageSync(uri, null, noDiskCacheOptions);
    }

    /**
     * Same resolution as loadBitmap, with the target size passed to loadImageSync. A null size
     * behaves like loadBitmap.
     */
    public Bitmap loadBitmapWithOptions(Object source, ImageSize size) {

        String uri;

        if (source instanceof Integer) {
            uri = "drawable://" + source.toString();

        } else {
            uri = source.toString();

            try {

                int resource = Integer.valueOf(uri);
                uri = "drawable://" + resource;

            } catch (Exception localCatch) {

                try {

                    if (URLUtil.isValidUrl(uri)) {

                        String cachePath = cacheDir + AppUtils.md5(uri.getBytes());
                        File cacheFile = new File(cachePath);

                        if (!cacheFile.exists()) {
                            uri = null;

                        } else {

                            uri = "file://" + cachePath;

                        }

                    } else {

                        uri = "file://" + uri;

                    }

                } catch (Exception e) {

                    e.printStackTrace();

                    uri = null;

                }

            }
        }

        if (uri == null) {
            return null;
        }

        if (isLocal(uri))
            return ImageLoader.getInstance().loadImageSync(uri, size, localOptions);
        else
            return ImageLoader.getInstance().loadImageSync(uri, size, noDiskCacheOptions);
    }

    public Bitmap loadBitmapOrDownload(final String url,
                                       ImageSize targetSize,
                                       MessageCallback defaultCallback,
                                       MessageCallback successCallback,
                                       MessageCallback failureCallback) {

        Bitmap bitmap = null;

        if (URLUtil.isValidUrl(url)) {

            if (fileCache == null) {
                fileCache = new DownloadCache(cacheDir);
            }

            final String cachePath = fileCache.getCachePath(url);
            File cacheFile = new File(cachePath);

            if (cacheFile.exists()) {

                bitmap = loadBitmapWithOptions(cachePath, targetSize);

            } else {

                fileCache.startDownload(url, cachePath, successCallback, failureCallback);

                if (null != defaultCallback)
                    defaultCallback.handleCallBack(null, null);

            }

        } else {

            bitmap = loadBitmapWithOptions(url, targetSize);

        }

        return bitmap;
    }

    public void displayImage(Object source, ImageView imageView) {
        displayImageWithCallback(source, imageView, null);
    }

    /**
     * Displays asynchronously through the loader. Unlike loadBitmap, an uncached URL is not
     * dropped: the URL itself is passed on with displayOptions, so the loader downloads it and
     * caches it on disk.
     */
    public void displayImageWithCallback(Object source, ImageView imageView, final MessageCallback callback) {

        boolean isRemote = false;
        String uri;

        if (source instanceof Integer) {
            uri = "drawable://" + source.toString();

        } else {

            uri = source.toString();

            try {

                int resource = Integer.valueOf(uri);
                uri = "drawable://" + resource;

            } catch (Exception localCatch) {

                if (URLUtil.isValidUrl(uri)) {

                    boolean isCache = false;
                    // An empty or null cacheDir skips the lookup, so every valid URL is then
                    // treated as remote.
                    if (!TextUtils.isEmpty(cacheDir)) {
                        String cachePath = cacheDir + AppUtils.md5(uri.getBytes());
                        File cacheFile = new File(cachePath);
                        if (cacheFile.exists()) {
                            uri = "file://" + cachePath;
                            isCache = true;
                        }
                    }
                    // an uncached remote image is loaded from its URL
                    isRemote = !isCache;
                } else {
                    uri = "file://" + uri;
                }
            }
        }

        if (uri == null) {
            return;
        }

        ImageLoadingListener loadingListener = null;

        // The listener exists only when a callback is given. It reports only a completed load,
        // with the bitmap in msg.obj; failure and cancellation do not reach the callback.
        if (null != callback)
            loadingListener = new ImageLoadingListener() {

                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    Message msg = new Message();
                    msg.obj = loadedImage;
                    callback.handleCallBack(null, msg);
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {
                }

            };

        if (isRemote) {
            ImageLoader.getInstance().displayImage(uri, imageView, this.displayOptions, loadingListener);

        } else {

            if (isLocal(uri))
                ImageLoader.getInstance().displayImage(uri, imageView, localOptions, loadingListener);
            else
                ImageLoader.getInstance().displayImage(uri, imageView, this.noDiskCacheOptions, loadingListener);
        }
    }

    public void displayAndDownload(Object source, ImageView imageView, MessageCallback successCallback, MessageCallback failureCallback) {
        displayImageWithCallbacks(source, imageView, null, successCallback, failureCallback);
    }

    /**
     * Shows the placeholder at once and tags the view with the source string. The tag lets a late
     * download result tell whether the view has since been given another source. Cached URLs and
     * non-URL sources go through displayImage. For an uncached URL, defaultCallback runs before
     * the DownloadCache download starts.
     */
    public void displayImageWithCallbacks(Object source, final ImageView imageView, MessageCallback defaultCallback, final MessageCallback successCallback, MessageCallback failureCallback) {

        imageView.setImageDrawable(placeholder);

        final String uri = source.toString();
        imageView.setTag(uri);

        if (URLUtil.isValidUrl(uri)) {

            if (fileCache == null) {
                fileCache = new DownloadCache(cacheDir);
            }

            final String cachePath = fileCache.getCachePath(uri);
            File cacheFile = new File(cachePath);

            if (cacheFile.exists()) {

                displayImage(cachePath, imageView);

            } else {

                if (null != defaultCallback)
                    defaultCallback.handleCallBack(null, null);

                // Only the success path is wrapped. failureCallback goes to the download unchanged
                // and runs without the tag check.
                fileCache.download(uri, new MessageCallback() {

                    @Override
                    public void handleCallBack(Message sendMessage, Message receiveMessage) {

                        // A view reused for another source has a different tag by now, so this
                        // download neither replaces that view's image nor calls successCallback.
                        if (!uri.equals(imageView.getTag()))
                            return;

                        // Redisplays from the original URL, which displayImageWithCallback
                        // resolves to cacheDir plus its MD5 if that file exists and otherwise
                        // loads remotely. successCallback runs right after the asynchronous
                        // display starts, not when it finishes.
                        displayImage(uri, imageView);
                        if (null != successCallback)
                            successCallback.handleCallBack(null, null);
                    }

                }, failureCallback);
            }

        } else {

            displayImage(uri, imageView);

        }
    }

    public void setCacheDir(String cacheDir) {
        // Affects later cache lookups in the load and display methods, but not a DownloadCache
        // that already exists.
        this.cacheDir = cacheDir;
    }

    public void downloadImage(String url, MessageCallback successCallback,
                              MessageCallback failureCallback) {

        // The destination file is left for DownloadCache to choose.
        if (fileCache == null) {
            fileCache = new DownloadCache(cacheDir);
        }
        fileCache.download(url, successCallback, failureCallback);
    }

    public void downloadImageTo(String url, String absolutePath, MessageCallback successCallback,
                                MessageCallback failureCallback) {

        // Unlike downloadImage, writes to the given absolute path rather than a cache path.
        if (fileCache == null) {
            fileCache = new DownloadCache(cacheDir);
        }
        fileCache.startDownload(url, absolutePath, successCallback, failureCallback);
    }

    public void clearDiskCache() {
        // Releases only the DownloadCache, and only if one was created. The loader's own memory
        // and disk caches are untouched.
        if (fileCache != null) {
            fileCache.release();
        }
    }

    public void displayImageSimple(Object source, ImageView imageView) {
        // Same as displayAndDownload, with no callbacks.
        displayAndDownload(source, imageView, null, null);
    }

    public void removeCache(final String url) {

        // Creates the DownloadCache if needed, like the download methods, then passes the URL to
        // its prefetch method.
        if (fileCache == null) {
            fileCache = new DownloadCache(cacheDir);
        }

        fileCache.prefetch(url);
    }
}
