package com.torrodor.displayingbitmaps.util;

import android.graphics.Bitmap;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

public class ImageCache {

    /**
     * JPEG keeps no alpha channel, so transparent pixels are lost in bitmaps compressed with this
     * format.
     */
    private static final Bitmap.CompressFormat COMPRESS_FORMAT = Bitmap.CompressFormat.JPEG;

    /**
     * A headless {@link Fragment} that is retained across configuration changes.
     */
    public static class RetainFragment extends Fragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Tell the framework to try to keep this fragment around
            // during a configuration change.
            setRetainInstance(true);
        }
    }
}
