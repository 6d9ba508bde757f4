/*
 * Reports the free bytes on external storage, computed from the StatFs available block count times
 * the block size. It returns -1 when storage is not mounted or the query throws, and logs both
 * cases under "TorroDor".
 */
package com.torrodor.device3;

import android.os.Environment;
import android.os.StatFs;
import android.util.Log;

import java.io.File;

public class StorageUtil {

    public static long getAvailableStorageBytes() {
        long maxBytes = -1L;
        try {
            if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                File externalStorageDirectory = StoragePaths.externalStorageDir();
                final StatFs statFs = new StatFs(externalStorageDirectory.getPath());
                long availableBlocks = statFs.getAvailableBlocksLong();
                long blockSize = statFs.getBlockSizeLong();
                // For example, 1,000 available blocks of 4,096 bytes give 4,096,000 bytes.
                maxBytes = availableBlocks * blockSize;
            } else {
                Log.e("TorroDor", "Fail to access external storage not MEDIA_MOUNTED");
            }
        } catch (Exception ex) {
            Log.e("TorroDor", "Fail to access external storage", ex);
        }

        return maxBytes;
    }
}
