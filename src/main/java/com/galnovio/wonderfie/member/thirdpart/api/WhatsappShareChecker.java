/*
 * Builds ACTION_SEND intents restricted to WhatsApp's package and starts them through one helper
 * that turns any launch exception into false. shareImage first checks that the path names an
 * existing regular file. It then attaches that file as a file Uri with an optional caption.
 * shareText sends the text as given.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;

/**
 * Shares text or an image through WhatsApp (package com.whatsapp). Each method returns false when
 * the share could not be started, for example when WhatsApp is not installed.
 */
public class WhatsappShareChecker {

    private static final String WHATSAPP_PACKAGE = "com.whatsapp";

    public static boolean shareText(Activity activity, String text) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WHATSAPP_PACKAGE);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        return start(activity, intent);
    }

    public static boolean shareImage(Activity activity, String path, String text) {
        // A null or empty path, a missing file or a directory returns false before any intent is
        // built.
        if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(WHATSAPP_PACKAGE);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
        // The caption is added only when it is non-empty, so an image can be sent with no text.
        if (!TextUtils.isEmpty(text)) {
            intent.putExtra(Intent.EXTRA_TEXT, text);
        }
        return start(activity, intent);
    }

    private static boolean start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
