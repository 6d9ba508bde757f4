/*
 * Fits the largest preview rectangle of a chosen aspect ratio inside a view and centers it.
 * setRatio computes size and offsets in one pass, so the getters return zeros until it has been
 * called.
 */
package com.torrodor.camera;

import android.text.TextUtils;

public class PreviewSizeCalculator {
    private int viewWidth;
    private int viewHeight;
    private int previewWidth;
    private int previewHeight;
    private int offsetX;
    private int offsetY;

    public PreviewSizeCalculator(int viewWidth, int viewHeight) {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
    }

    void computeOffsets() {
        // Integer halves of the leftover space, so an odd leftover puts the extra pixel after the
        // preview.
        offsetX = (viewWidth - previewWidth) / 2;
        offsetY = (viewHeight - previewHeight) / 2;
    }

    public void setRatio(String ratio) {
        // Null or empty means 4:3, and any unrecognised string leaves flag at -1, which also falls
        // to the 4:3 default branch.
        if (TextUtils.isEmpty(ratio)) ratio = "4:3";

        int flag = -1;
        switch (ratio) {
            case "1:1":
                flag = 0;
                break;
            case "16:9":
                flag = 2;
                break;
            case "3:2":
                flag = 1;
                break;

            case "4:3":
                flag = 3;
                break;


        }
        switch (flag) {
            case 0:
                previewWidth = previewHeight = Math.min(viewWidth, viewHeight);
                offsetX = (viewWidth - previewWidth) / 2;
                offsetY = (viewHeight - previewHeight) / 2;
                break;
            case 2:
                previewWidth = viewWidth;
                // Dividing before multiplying truncates: width 1080 gives 1080 / 16 = 67, then 603
                // rather than 607.
                previewHeight = previewWidth / 16 * 9;
                if (previewHeight > viewHeight) {
                    previewHeight = viewHeight;
                    previewWidth = previewHeight / 9 * 16;
                }
                computeOffsets();
                break;
            case 1:
                previewWidth = viewWidth;
                previewHeight = previewWidth / 3 * 2;
                if (previewHeight > viewHeight) {
                    previewHeight = viewHeight;
                    previewWidth = previewHeight / 2 * 3;
                }
                computeOffsets();
                break;


            default:
                previewWidth = viewWidth;
                // Width is tried first. For a 1920×1080 view, height comes out 1440, which is too
                // tall, so height becomes 1080 and width 1080 / 3 * 4 = 1440, with offsets 240 and
                // 0.
                previewHeight = previewWidth / 4 * 3;
                if (previewHeight > viewHeight) {
                    previewHeight = viewHeight;
                    previewWidth = previewHeight / 3 * 4;
                }
                computeOffsets();


        }
    }


    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int getPreviewWidth() {
        return previewWidth;
    }

    public int getPreviewHeight() {
        return previewHeight;
    }
}
