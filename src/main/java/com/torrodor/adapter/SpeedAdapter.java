/*
 * Backs a grid of integer values, one TextView cell each, labelled by label(). The cell equal to
 * selectedValue gets the dark-on-light colours; the rest get light-on-dark. Subclasses change only
 * the label, as TimeAdapter does for durations. setSelectedValue needs a redraw before the
 * highlight moves.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Grid cells of the move-fast video speed-up factors ("30x"); the selected factor is highlighted.
 */
public class SpeedAdapter extends BaseAdapter {
    private final Context context;
    private final int[] values;
    /**
     * Matched by value, not position. A value missing from the array leaves every cell
     * unhighlighted, and duplicate values highlight together.
     */
    private int selectedValue;

    public SpeedAdapter(Context context, int[] values, int selectedValue) {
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
        // The value is boxed so the grid hands an Integer back from getItem.
        return Integer.valueOf(values[position]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only a recycled TextView is reused; any other view gets replaced by a new TextView.
        TextView textView = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        // 8 dp in pixels; e.g. density 2.0 gives 16 px on every side.
        int padding = (int) (8 * context.getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);
        textView.setGravity(Gravity.CENTER);
        textView.setText(label(values[position]));
        boolean selected = values[position] == selectedValue;
        textView.setTextColor(selected ? Color.BLACK : Color.WHITE);
        textView.setBackgroundColor(selected ? 0xFFFFC107 : 0xFF424242);
        return textView;
    }

    /** The cell's text for a value: the speed-up factor. */
    protected String label(int value) {
        // A subclass can override this to change only the text, e.g. 30 becomes "30x" here.
        return value + "x";
    }
}
