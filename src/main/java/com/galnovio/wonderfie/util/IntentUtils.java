package com.galnovio.wonderfie.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import com.galnovio.wonderfie.log.Logger;

import java.io.File;

/**
 * Intents to other apps: browser, camera, gallery, crop and video player. Results come back to the
 * caller's onActivityResult under the request codes below.
 */
public class IntentUtils {

    public static final int REQUEST_PICK_IMAGE = 500;
    public static final int REQUEST_TAKE_PHOTO = 501;
    public static final int REQUEST_CROP = 503;

    public static void openUrl(Context context, String url) {
        if (TextUtils.isEmpty(url)) {
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        start(context, intent);
    }

    /**
     * Asks the camera app to save a photo into a new file and returns that file's uri. The camera
     * app is given the file as a content uri of the app's FileProvider.
     */
    public static Uri takePhoto(Activity activity) {
        Uri uri = createPhotoUri();
        try {
            activity.startActivityForResult(createCaptureIntent(activity, uri), REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Logger.error(IntentUtils.class, "no camera app");
        }
        return uri;
    }

    public static Uri takePhoto(Fragment fragment) {
        Uri uri = createPhotoUri();
        try {
            fragment.startActivityForResult(createCaptureIntent(fragment.getActivity(), uri), REQUEST_TAKE_PHOTO);
        } catch (ActivityNotFoundException e) {
            Logger.error(IntentUtils.class, "no camera app");
        }
        return uri;
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        try {
            activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
        } catch (ActivityNotFoundException e) {
            Logger.error(IntentUtils.class, "no gallery app");
        }
    }

    /**
     * Crops source into output at the given aspect ratio and output size.
     */
    public static void cropImage(Activity activity, Uri source, Uri output, int aspectX, int aspectY, int outputX, int outputY) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType("file".equals(source.getScheme()) ? contentUri(activity, new File(source.getPath())) : source, "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", aspectX);
        intent.putExtra("aspectY", aspectY);
        intent.putExtra("outputX", outputX);
        intent.putExtra("outputY", outputY);
        intent.putExtra("scale", true);
        intent.putExtra("return-data", false);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, output);
        intent.putExtra("outputFormat", "JPEG");
        try {
            activity.startActivityForResult(intent, REQUEST_CROP);
        } catch (ActivityNotFoundException e) {
            Logger.error(IntentUtils.class, "no crop app");
        }
    }

    public static void openVideo(Context context, String path, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(contentUri(context, new File(path)), mimeType);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(context, intent);
    }

    private static Intent createCaptureIntent(Context context, Uri uri) {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri(context, new File(uri.getPath())));
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * From Android 7 on, a file uri passed to another app throws FileUriExposedException, so a
     * file goes out through the FileProvider declared in the manifest (res/xml/intent_file_paths.xml).
     */
    private static Uri contentUri(Context context, File file) {
        return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
    }

    private static Uri createPhotoUri() {
        File file = new File(FileStorage.getExternalCacheDir(), "photo_" + System.currentTimeMillis() + ".jpg");
        return Uri.fromFile(file);
    }

    private static void start(Context context, Intent intent) {
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.error(IntentUtils.class, "no app for " + intent);
        }
    }
}
