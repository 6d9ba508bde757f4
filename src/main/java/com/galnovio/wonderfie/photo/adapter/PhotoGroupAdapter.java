/*
 * Shows a map of photo entries as an expandable list, with one group row per map key and one child
 * row per entry showing its title. Group positions are turned into keys through a key list copied
 * from the map's iteration order. notifyDataSetChanged rebuilds that copy before the base class
 * tells the list to redraw, so callers who change the map must call it.
 */
package com.galnovio.wonderfie.photo.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.util.AppUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * ExpandableListView adapter with one group per map key and one text row per entry
 */
public class PhotoGroupAdapter extends BaseExpandableListAdapter {

    private Context context;
    private Map<String, List<AlbumRepository.PhotoEntry>> groups;
    /**
     * Keys in the map's iteration order at the last refresh; group position i always means
     * groupKeys.get(i).
     */
    private List<String> groupKeys;

    public PhotoGroupAdapter(Context context, Map<String, List<AlbumRepository.PhotoEntry>> groups) {
        this.context = context;
        this.groups = groups;
        refreshKeys();
    }

    /**
     * Recreates the key list from the map's current entry set, so group order follows the map's
     * own iteration order (insertion order for a LinkedHashMap, unspecified for a HashMap).
     */
    private void refreshKeys() {
        groupKeys = new ArrayList<>();
        for (Map.Entry<String, List<AlbumRepository.PhotoEntry>> entry : groups.entrySet()) {
            groupKeys.add(entry.getKey());
        }
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        if (groups != null) {
            // The group position picks a key through groupKeys, and the child is then taken by
            // index from that key's list.
            return groups.get(groupKeys.get(groupPosition)).get(childPosition);
        }
        return null;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are plain positions, which matches hasStableIds() returning false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        // Rows are built in code rather than inflated; a recycled convertView keeps its styling
        // and only its text is replaced below.
        if (convertView == null) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.parseColor("#333333"));
            // 10 dp padding on every side, converted to pixels for the current screen density.
            int padding = AppUtils.dpToPixels(context, 10f);
            textView.setPadding(padding, padding, padding, padding);
            convertView = textView;
        }

        AlbumRepository.PhotoEntry photoEntry = (AlbumRepository.PhotoEntry) getChild(groupPosition, childPosition);
        ((TextView) convertView).setText(photoEntry.getTitle());

        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        if (groups != null) {
            return groups.get(groupKeys.get(groupPosition)).size();
        }
        return 0;
    }

    @Override
    public Object getGroup(int groupPosition) {
        if (groups != null) {
            return groups.get(groupKeys.get(groupPosition));
        }
        return null;
    }

    @Override
    public int getGroupCount() {
        if (groups != null) {
            return groups.size();
        }
        return 0;
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            TextView textView = new TextView(context);
            textView.setTextColor(Color.BLACK);
            // Group rows get 5 dp on the left and 10 dp on the other sides, so their text starts
            // further left than child rows, which use 10 dp all round.
            int paddingLeft = AppUtils.dpToPixels(context, 5f);
            int paddingTop = AppUtils.dpToPixels(context, 10f);
            textView.setPadding(paddingLeft, paddingTop, paddingTop, paddingTop);
            convertView = textView;
        }
        ((TextView) convertView).setText(String.valueOf(groupKeys.get(groupPosition)));
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

    @Override
    public void notifyDataSetChanged() {
        // Keys must be rebuilt before observers are notified, because the list immediately asks
        // for counts and views by position.
        refreshKeys();
        super.notifyDataSetChanged();
    }
}
