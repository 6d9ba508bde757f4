/*
 * Backs a single-choice ListView of Choice items. Each row shows its label, is checked when its id
 * equals selectedValue, and is greyed and unclickable when the Choice is disabled.
 * setSelectedValue only stores the value, so the list must be redrawn for the check to move.
 */
package com.torrodor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import com.torrodor.settings.Choice;

import java.util.List;

/**
 * Rows of a settings chooser: one Choice a row, the row whose id is the selected value checked.
 */
public class ItemAdapter extends BaseAdapter {
    private final Context context;
    private final List<Choice> items;
    /**
     * This is compared with Choice.getId(), not with the row position. If no id matches, no row is
     * checked.
     */
    private int selectedValue;

    public ItemAdapter(Context context, List<Choice> items) {
        this.context = context;
        this.items = items;
    }

    public void setSelectedValue(int value) {
        selectedValue = value;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // A false here makes the ListView ignore taps on that row, on top of the greyed text set
        // in getView.
        return items.get(position).isEnabled();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The platform single-choice layout's root is a CheckedTextView, which is why
            // convertView is cast to it directly below.
            convertView = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
        }
        Choice choice = items.get(position);
        CheckedTextView textView = (CheckedTextView) convertView;
        textView.setText(choice.getLabel());
        // Exactly one row is checked only if the ids are unique.
        textView.setChecked(choice.getId() == selectedValue);
        textView.setEnabled(choice.isEnabled());
        return convertView;
    }
}
