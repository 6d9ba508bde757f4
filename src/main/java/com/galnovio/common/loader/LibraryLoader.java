package com.galnovio.common.loader;

import android.util.Log;

/**
 * Loads a native library by name; a library that is not there is logged, not thrown.
 */
public class LibraryLoader {

    public static boolean loadLibrary(String name) {
        try {
            System.loadLibrary(name);
            return true;
        } catch (Throwable e) {
            Log.w("LibraryLoader", "cannot load " + name + ": " + e.getMessage());
            return false;
        }
    }
}
