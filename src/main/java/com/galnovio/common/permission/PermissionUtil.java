package com.galnovio.common.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

/**
 * Runtime permission checks and requests. The request result comes back to the activity's
 * onRequestPermissionsResult, which hands it to handlePermissionResult.
 */
public class PermissionUtil {

    /** Called at once when every asked permission is already held. */
    public interface PermissionCallback {
        void onHasPermission();
    }

    public interface PermissionResultCallback {
        void onGranted();

        void onDenied(String... permissions);

        /** Denied with "don't ask again": only the settings screen can grant it now. */
        void onNeverAskAgain(String... permissions);
    }

    public static boolean hasPermission(Context context, String permission) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Context context, String permission, int requestCode) {
        requestPermissions(context, new String[]{permission}, requestCode, null);
    }

    public static void requestPermission(Context context, String permission, int requestCode, PermissionCallback callback) {
        requestPermissions(context, new String[]{permission}, requestCode, callback);
    }

    public static void requestPermissions(Context context, String[] permissions, int requestCode) {
        requestPermissions(context, permissions, requestCode, null);
    }

    /**
     * Asks only for the permissions not yet held; with none missing the callback runs at once.
     */
    public static void requestPermissions(Context context, String[] permissions, int requestCode, PermissionCallback callback) {
        List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (!hasPermission(context, permission)) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) {
                callback.onHasPermission();
            }
            return;
        }
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ((Activity) context).requestPermissions(missing.toArray(new String[0]), requestCode);
        }
    }

    public static boolean shouldShowRationale(Context context, String permission) {
        if (context instanceof Activity && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return ((Activity) context).shouldShowRequestPermissionRationale(permission);
        }
        return false;
    }

    public static void handlePermissionResult(Activity activity, String permission, int[] grantResults, PermissionResultCallback callback) {
        if (callback == null) {
            return;
        }
        boolean granted = grantResults != null && grantResults.length > 0;
        if (granted) {
            for (int result : grantResults) {
                if (result != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }
        }
        if (granted) {
            callback.onGranted();
        } else if (shouldShowRationale(activity, permission)) {
            callback.onDenied(permission);
        } else {
            callback.onNeverAskAgain(permission);
        }
    }

    public static void openAppSettings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null));
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
