/*
 * Shows magazines as a checkable list: tapping a thumbnail toggles its checkbox and adds or
 * removes that magazine in selected. A null selected means nothing is chosen. selectAll fills it
 * with every template and redraws; clearSelection empties it and sets it back to null. Selected
 * rows show the thumbnail at full opacity and the others at half.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public class MagazineManagerAdapter extends BaseAdapter {
    private Context context;
    private List<TemplateObject> templates;
    /**
     * Created on demand by selectAll or the first tap. Membership is tested with contains, so it
     * follows TemplateObject's equals.
     */
    private List<TemplateObject> selected;
    private ImageDisplayer imageLoader;

    public MagazineManagerAdapter(Context context, List<TemplateObject> templates) {
        this.context = context;
        this.templates = templates;
        ColorDrawable failDrawable = new ColorDrawable(Color.GRAY);
        imageLoader = new ImageDisplayer(failDrawable, true);
    }

    public List<TemplateObject> getSelected() {
        return selected;
    }

    /**
     * Does not call notifyDataSetChanged, so visible checkboxes keep their state until the list is
     * redrawn.
     */
    public void clearSelection() {
        if (selected != null) {
            selected.clear();
            selected = null;
        }
    }

    public void selectAll() {
        if (selected == null) {
            selected = new ArrayList<TemplateObject>();
        } else {
            selected.clear();
        }
        selected.addAll(templates);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        if (templates != null) {
            return templates.size();
        }
        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (templates != null) {
            return templates.get(position);
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.template_magazine_manager_item, null);
            viewHolder = new ViewHolder();
            convertView.setTag(viewHolder);

            viewHolder.thumbView = (ImageView) convertView.findViewById(R.id.iv_temp_image);
            viewHolder.nameView = (TextView) convertView.findViewById(R.id.tv_temp_name);
            viewHolder.checkBox = (CheckBox) convertView.findViewById(R.id.cb_select);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Every template must be a Magazine, or this cast throws.
        final Magazine magazine = (Magazine) templates.get(position);
        viewHolder.nameView.setText(magazine.getName());
        imageLoader.displayImage(magazine.getImg(), viewHolder.thumbView);
        // Recycled rows must be reset from selected, since the CheckBox and alpha still hold the
        // previous position's state.
        if (selected != null && selected.contains(magazine)) {
            viewHolder.checkBox.setChecked(true);
            viewHolder.thumbView.setAlpha(1f);
        } else {
            viewHolder.checkBox.setChecked(false);
            viewHolder.thumbView.setAlpha(0.5f);
        }

        final CheckBox checkBox = viewHolder.checkBox;
        // Attached again on every bind, so the listener acts on this position's magazine and not
        // one from the row's earlier use. The checkbox toggles first, and its new state decides
        // whether the magazine is added or removed.
        viewHolder.thumbView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkBox.toggle();
                if (selected == null) {
                    selected = new ArrayList<TemplateObject>();
                }
                float alpha;
                if (checkBox.isChecked()) {
                    selected.add(magazine);
                    alpha = 1f;
                } else {
                    selected.remove(magazine);
                    alpha = 0.5f;
                }
                v.setAlpha(alpha);
            }
        });

        return convertView;
    }

    class ViewHolder {
        ImageView thumbView;
        TextView nameView;
        CheckBox checkBox;
    }
}
