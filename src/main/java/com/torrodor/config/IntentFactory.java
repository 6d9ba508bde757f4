/*
 * Builds explicit intents for the photo and settings screens. The settings variants attach
 * CameraParams under its class's canonical name, so the receiving activity must read it with that
 * same key.
 */
package com.torrodor.config;

import android.content.Context;
import android.content.Intent;

import com.torrodor.camera.CameraParams;
import com.torrodor.integration.Setting;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;

public class IntentFactory {
    public static Intent createPhotoIntent(Context context) {
        return new Intent(context, PhotoActivity.class);
    }

    public static Intent createSettingIntent(Context context, CameraParams params) {
        Intent intent = new Intent(context, Setting.class);
        intent.putExtra(CameraParams.class.getCanonicalName(), params);
        return intent;
    }

    public static Intent createSettingIntentFromConfig(Context context, CameraParams params) {
        Class cls;
        try {
            // If the configured class name cannot be loaded, the built-in Setting activity is used
            // instead.
            cls = Class.forName(AppConfig.getInstance().getGimbalSettingActivityClassName());
        } catch (ClassNotFoundException e) {
            cls = Setting.class;
        }
        Intent intent = new Intent(context, cls);
        intent.putExtra(CameraParams.class.getCanonicalName(), params);
        return intent;
    }
}
