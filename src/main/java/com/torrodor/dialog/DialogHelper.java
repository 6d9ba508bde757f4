/*
 * Shows a short centred notice through a Toast whose custom TextView is rotated to a given angle.
 * make builds the toast and its view once, and show, cancel and setOrientation then act on that
 * same pair, so a kept notice can be turned after it is built. showToast builds and shows in one
 * call, leaving no handle to cancel or turn it.
 */
package com.torrodor.dialog;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

/**
 * A short notice like a toast whose text is turned to the camera screen's orientation.
 */
public class DialogHelper {
    private final Toast toast;
    private final TextView textView;

    private DialogHelper(Context context, String text, int duration, int orientation) {
        textView = new TextView(context);
        textView.setText(text);
        textView.setTextColor(Color.WHITE);
        textView.setBackgroundColor(0xCC333333);
        // Twelve density-independent pixels converted to pixels, e.g. density 2.0 gives 24; the
        // cast drops any fraction.
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setRotation(orientation);
        toast = new Toast(context);
        toast.setView(textView);
        toast.setGravity(Gravity.CENTER, 0, 0);
        // Any value other than LENGTH_LONG, unknown ones included, falls back to LENGTH_SHORT.
        toast.setDuration(duration == Toast.LENGTH_LONG ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);
    }

    /**
     * duration is Toast.LENGTH_SHORT or LENGTH_LONG; orientation is in degrees.
     */
    public static DialogHelper make(Context context, String text, int duration, int orientation) {
        return new DialogHelper(context, text, duration, orientation);
    }

    public static void showToast(Context context, String text, int duration, int orientation) {
        make(context, text, duration, orientation).show();
    }

    public void setOrientation(int orientation) {
        // Only the text view turns; the toast itself keeps its centred gravity.
        textView.setRotation(orientation);
    }

    public void show() {
        toast.show();
    }

    public void cancel() {
        toast.cancel();
    }
}
