/*
 * Computes the preview size for a photo ratio from the display's pixel size, keeping full height
 * except for 16:9 on a portrait screen, plus the offsets that centre it. Integer division rounds
 * sizes down, and offsetX can be negative.
 */
package com.torrodor.camare;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;

public class PreviewSizeCalculator {

    private Context context;
    private DisplayMetrics metrics;
    private String ratio = "";

    private int targetHeight;
    private int targetWidth;
    private int offsetX;
    private int offsetY;

    public PreviewSizeCalculator(Context context, String ratio) {
        this.context = context;
        this.metrics = context.getResources().getDisplayMetrics();
        this.ratio = ratio;
        computeSize();
    }

    private void computeSize() {
        // An empty or null ratio falls back to the full display.
        if (TextUtils.isEmpty(ratio)) {
            ratio = "default";
        }
        switch (ratio) {
            case "1:1":
                targetHeight = metrics.heightPixels;
                targetWidth = metrics.heightPixels;
                break;
            case "3:2":
                targetHeight = metrics.heightPixels;
                // Example: 1080 high gives 1080 / 2 * 3 = 1620 wide; on a 1920-wide screen offsetX
                // is 150.
                targetWidth = targetHeight / 2 * 3;
                break;
            case "4:3":
                targetHeight = metrics.heightPixels;
                targetWidth = targetHeight / 3 * 4;
                break;
            case "16:9":
                targetHeight = metrics.heightPixels;
                targetWidth = metrics.widthPixels;
                // The integer quotient is 0 only when width is below height. Example 1080×1920:
                // 1080 / 16 * 9 = 603 high, offsetY (1920 - 603) / 2 = 658.
                if (targetWidth / targetHeight < 1) {
                    targetHeight = targetWidth / 16 * 9;
                } else {
                    targetWidth = targetHeight / 9 * 16;
                }
                break;
            case "default":
            default:
                targetHeight = metrics.heightPixels;
                targetWidth = metrics.widthPixels;
                break;
        }
        offsetY = (metrics.heightPixels - targetHeight) / 2;
        offsetX = (metrics.widthPixels - targetWidth) / 2;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setRatio(String ratio) {
        this.ratio = ratio;
        // An empty ratio is stored, but the previous size and offsets stay.
        if (TextUtils.isEmpty(ratio))
            return;
        computeSize();
    }

    public int getOffsetX() {
        return offsetX;
    }
}
