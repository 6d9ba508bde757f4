package com.galnovio.wonderfie.util;

import android.text.TextUtils;

import java.io.File;

public class UrlUtils {

    /**
     * A file:// or drawable:// uri, as opposed to a remote url.
     */
    public static boolean isLocal(String url) {
        if (TextUtils.isEmpty(url)) {
            return false;
        }
        return url.startsWith("file://") || url.startsWith("drawable://");
    }

    /**
     * An absolute file path.
     */
    public static boolean isValidPath(String path) {
        return !TextUtils.isEmpty(path) && new File(path).isAbsolute();
    }
}
