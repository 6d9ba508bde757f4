package com.galnovio.wonderfie.widget;

import android.content.Context;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.teleprompter.R;

/**
 * Explains the teleprompter's controls: tap to play or pause, the remote's up and down keys to
 * step back or forward a line, left and right to change the speed.
 */
public class ActionDialogView extends LinearLayout {

    public ActionDialogView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16,
                getResources().getDisplayMetrics());
        setPadding(padding, padding, padding, padding);
        int[] lines = { R.string.wf_teleprompter_help_title, R.string.wf_teleprompter_help_play,
                R.string.wf_teleprompter_help_step, R.string.wf_teleprompter_help_speed };
        for (int i = 0; i < lines.length; i++) {
            TextView text = new TextView(context);
            text.setText(lines[i]);
            text.setTextSize(TypedValue.COMPLEX_UNIT_SP, i == 0 ? 18 : 15);
            text.setPadding(0, padding / 4, 0, padding / 4);
            addView(text);
        }
    }
}
