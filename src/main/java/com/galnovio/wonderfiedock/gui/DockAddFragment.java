/*
 * Shows every known dock in a grid and marks those that DockManager.getMyModels contains with a
 * check icon. Tapping a cell calls DockManager.moveToFront for that dock and finishes the hosting
 * activity. On each resume the shared items list is rebuilt from DockManager. The adapter reads
 * that list directly, so the adapter must be created in onActivityCreated before the first
 * refresh. Fragment arguments decide the title bar, the back button and a title button that opens
 * the manage screen; when "isEnd" is true that button is left out and back-button handling falls
 * to the base class.
 */
package com.galnovio.wonderfiedock.gui;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.device3.ResourceIds;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.ItemData;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;

public class DockAddFragment extends BaseFragment {

    /**
     * The adapter holds this same list instance, so edits only appear on screen after
     * notifyDataSetChanged. The list is locked on itself while it is rebuilt.
     */
    private final List<DockItem> items = new ArrayList<DockItem>();
    private DockAdapter adapter;

    /**
     * Refills items from every dock id, flagging each entry as selected when the saved list
     * contains it, then notifies the adapter. It runs from onResume, which comes after
     * onActivityCreated, so adapter is already set.
     */
    private void registerActionReceiver(){

        synchronized (items) {
            items.clear();
            for(String dockName : DockManager.getInstance().getDockIds()){
                items.add(new DockItem(dockName, DockManager.getInstance().getDockItem(dockName),
                        DockManager.getInstance().getMyModels().contains(dockName)));
            }

            adapter.notifyDataSetChanged();
        }

    }

    /**
     * Caches a row's child views once per inflated row, so recycled rows skip findViewById.
     */
    private static class ViewHolder {
        ImageView icon;
        TextView title;
        View check;
    }

    /**
     * Row model pairing a dock id with its model info and whether it was in the saved list when
     * the items were loaded.
     */
    private static class DockItem {
        String dockName;
        com.galnovio.wonderfiedock.model.DockItem dockInfo;
        boolean selected;

        DockItem(String dockName, com.galnovio.wonderfiedock.model.DockItem dockInfo, boolean selected){
            this.dockName = dockName;
            this.dockInfo = dockInfo;
            this.selected = selected;
        }

    }

    private static class DockAdapter extends BaseAdapter {
        private Context context;
        private List<DockItem> items;

        private DockAdapter(Context context, List<DockItem> items){
            this.context = context;
            this.items = items;
        }

        @Override
        public int getCount(){
            return items.size();
        }

        @Override
        public Object getItem(int position){
            return items.get(position);
        }

        @Override
        public long getItemId(int position){
            // Ids are just positions, so they are not stable across rebuilds of items.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent){
            ViewHolder viewHolder;
            if(convertView == null){
                viewHolder = new ViewHolder();
                convertView = LayoutInflater.from(context).inflate(R.layout.wf_dock_activity_dock_add_item, parent, false);
                viewHolder.icon = (ImageView) convertView.findViewById(android.R.id.icon);
                viewHolder.title = (TextView) convertView.findViewById(android.R.id.title);
                viewHolder.check = convertView.findViewById(R.id.iv_check);

                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            DockItem item = (DockItem) getItem(position);

            // The dock name is tried as a string resource id; a positive id shows the localized
            // text, otherwise the raw name is shown.
            int strId = ResourceIds.getStringId(context, item.dockInfo.getName());
            if (strId > 0) {
                viewHolder.title.setText(strId);
            } else {
                viewHolder.title.setText(item.dockInfo.getName());
            }

            viewHolder.icon.setImageResource(ResourceIds.getDrawableId(context, item.dockInfo.getIcon()));
            // Visibility is set on every bind because a recycled view may still show the previous
            // row's check.
            viewHolder.check.setVisibility(item.selected ? View.VISIBLE : View.GONE);

            return convertView;
        }
    }

    @Override
    public void onInit(){
        // An absent "isEnd" key counts as false, so arguments without it still get the manage
        // button; null arguments get none.
        if(getArguments() != null && !getArguments().getBoolean("isEnd", false)){
            addTitleButton(new ItemData(BUTTON_MINE, getString(R.string.wf_dock_manage), 0));
        }
    }

    @Override
    protected boolean hasBackButton(){
        if(getArguments() != null && !getArguments().getBoolean("isEnd", false)){
            return true;
        } else {
            return super.hasBackButton();
        }
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.wf_dock_activity_dock_add;
    }

    /**
     * Id given to addTitleButton and matched again in onTitleButtonClick.
     */
    private static final int BUTTON_MINE = Menu.FIRST;

    @Override
    public void onTitleButtonClick(int buttonId){
        if(buttonId == BUTTON_MINE){
            PageState state = new PageState();
            // Sends isEnd=true; DockManageActivity forwards it to its fragment, where true
            // suppresses the add button, so the two screens do not keep offering each other.
            state.setSavedState(DockManageActivity.createArgs(true));
            launchClassWithParams(state, DockManageActivity.class);
            trackEventById(R.string.ga_dock_mine);
        }
    }

    @Override
    protected boolean isTitleBarVisible(){
        // The title bar is shown when there are no arguments or when "isTitle" is absent or true;
        // DockAddActivity always passes true.
        return getArguments() == null || getArguments().getBoolean("isTitle", true);
    }

    @Override
    protected String getTitleString(){
        return getString(R.string.wf_dock_add);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        GridView gvDock = (GridView) getView().findViewById(R.id.gv_dock);
        // Created here because getView() only exists once the view has been built.
        adapter = new DockAdapter(getContext(), items);
        gvDock.setAdapter(adapter);

        gvDock.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l){
                DockItem item = (DockItem) adapterView.getItemAtPosition(i);
                // The activity closes right after the reorder, so this grid never needs to reflect
                // the new order.
                DockManager.getInstance().moveToFront(item.dockName);
                getActivity().finish();
            }
        });

    }

    @Override
    public void onResume(){
        super.onResume();
        // Rebuilding on every resume keeps the check marks current after returning from the manage
        // screen.
        registerActionReceiver();
    }

}
