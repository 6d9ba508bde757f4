package com.torrodor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Grid cells of the move-fast video durations in seconds, shown as "30s" or "5min"; the selected
 * duration is highlighted.
 */
public class TimeAdapter extends BaseAdapter {
    private final Context context;
    private final int[] values;
    private int selectedValue;

    public TimeAdapter(Context context, int[] values, int selectedValue) {
        this.context = context;
        this.values = values;
        this.selectedValue = selectedValue;
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    public void setSelectedValue(int value) {
        selectedValue = value;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    @Override
    public Object getItem(int position) {
        return Integer.valueOf(values[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        int seconds = values[position];
        textView.setText(seconds % 60 == 0 ? seconds / 60 + "min" : seconds + "s");
        boolean selected = seconds == selectedValue;
        textView.setTextColor(selected ? Color.BLACK : Color.WHITE);
        textView.setBackgroundColor(selected ? 0xFFFFC107 : 0xFF424242);
        return textView;
    }
}
