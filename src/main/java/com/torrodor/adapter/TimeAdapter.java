package com.torrodor.adapter;

import android.content.Context;

/**
 * Grid cells of the move-fast video durations in seconds, shown as "30s" or "5min"; the selected
 * duration is highlighted.
 */
public class TimeAdapter extends SpeedAdapter {

    public TimeAdapter(Context context, int[] values, int selectedValue) {
        super(context, values, selectedValue);
    }

    @Override
    protected String label(int seconds) {
        return seconds % 60 == 0 ? seconds / 60 + "min" : seconds + "s";
    }
}
