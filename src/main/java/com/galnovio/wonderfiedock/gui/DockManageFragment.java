/*
 * Lists the user's saved docks, each row showing an icon, a localized or raw name and a delete
 * control. Delete removes the dock from DockManager's saved list and re-renders. View references
 * are looked up once in onActivityCreated, and every resume reloads items from getMyModels and
 * rebuilds the rows, so additions made on the add screen appear on return. An empty list swaps the
 * scroll view for a no-data message. Unless "isEnd" is true, a title button opens the add screen
 * with isEnd set.
 */
package com.galnovio.wonderfiedock.gui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.torrodor.device3.ResourceIds;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.gui.ItemData;
import com.galnovio.wonderfiedock.R;
import com.galnovio.wonderfiedock.model.DockManager;

import java.util.ArrayList;
import java.util.List;

public class DockManageFragment extends BaseFragment {

    private final List<DockItem> items = new ArrayList<DockItem>();
    private TextView emptyView;
    private ScrollView scrollView;
    private LinearLayout container;

    /**
     * Inflates with container as the layout parent but unattached; renderItems adds the view. The
     * delete handler triggers a full reload and re-render rather than removing the single row.
     */
    private View createItemView(final DockItem item) {
        View itemView = LayoutInflater.from(getContext()).inflate(R.layout.wf_dock_activity_dock_manage_item, container, false);

        ((ImageView) itemView.findViewById(android.R.id.icon)).setImageResource(ResourceIds.getDrawableId(getContext(), item.dockInfo.getIcon()));

        // A positive string id means a localized label is used; otherwise the raw name is shown.
        int strId = ResourceIds.getStringId(getContext(), item.dockInfo.getName());
        if (strId > 0) {
            ((TextView) itemView.findViewById(android.R.id.title)).setText(strId);
        } else {
            ((TextView) itemView.findViewById(android.R.id.title)).setText(item.dockInfo.getName());
        }

        itemView.findViewById(R.id.tv_del).setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                DockManager.getInstance().removeMyModel(item.dockName);
                getActionReceiver();
            }
        });

        return itemView;
    }

    /**
     * Caches the three views; this must run before renderItems, which it does because
     * onActivityCreated precedes onResume.
     */
    private void registerActionReceiver(){

        emptyView = (TextView) getView().findViewById(R.id.tv_nodata);
        scrollView = (ScrollView) getView().findViewById(R.id.sv_outer);
        container = (LinearLayout) getView().findViewById(R.id.ll_dock);

    }

    /**
     * Order matters: renderItems draws whatever loadItems last put into items.
     */
    private void getActionReceiver() {
        loadItems();

        renderItems();
    }

    private void loadItems() {
        synchronized (items) {
            items.clear();
            for(String dockName : DockManager.getInstance().getMyModels()){
                DockItem item = new DockItem(dockName, DockManager.getInstance().getDockItem(dockName));
                items.add(item);
            }

        }
    }

    private void renderItems() {
        synchronized (items) {
            // Existing rows are removed first so repeated renders do not append duplicates.
            container.removeAllViews();

            if (items.size() > 0) {
                for (DockItem item : items) {
                    View view = createItemView(item);
                    container.addView(view);
                }
                scrollView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
            } else {
                scrollView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Two entries are equal when their dockName matches, whatever their dockInfo.
     */
    private static class DockItem {
        String dockName;
        com.galnovio.wonderfiedock.model.DockItem dockInfo;

        DockItem(String dockName, com.galnovio.wonderfiedock.model.DockItem dockInfo){
            this.dockName = dockName;
            this.dockInfo = dockInfo;
        }

        @Override
        public boolean equals(Object other) {
            if (other instanceof DockItem) {
                return dockName.equals(((DockItem) other).dockName);
            }
            return false;
        }

    }

    @Override
    public void onInit(){
        // A missing "isEnd" key counts as false, so the add button appears; null arguments get
        // none.
        if(getArguments() != null && !getArguments().getBoolean("isEnd", false)){
            addTitleButton(new ItemData(BUTTON_ADD, getString(R.string.wf_dock_add), R.drawable.wf_dock_ic_menu_add));
        }

    }

    @Override
    protected boolean hasBackButton(){
        return true;
    }

    @Override
    protected int getLayoutResId(){
        return R.layout.wf_dock_activity_dock_manage;
    }

    private static final int BUTTON_ADD = Menu.FIRST;

    @Override
    public void onTitleButtonClick(int buttonId){
        if(buttonId == BUTTON_ADD){

            PageState state = new PageState();
            // With isEnd=true the add screen omits its manage button, and tapping a dock there
            // finishes it, returning here to the refresh in onResume.
            state.setSavedState(DockAddActivity.createArgs(true));
            launchClassWithParams(state, DockAddActivity.class);
            trackEventById(R.string.ga_dock_add);

        }

    }

    @Override
    protected boolean isTitleBarVisible(){
        return true;
    }

    @Override
    protected String getTitleString(){
        return getString(R.string.wf_dock_mine);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState){
        super.onActivityCreated(savedInstanceState);

        // Runs after super so getView() is available for the lookups.
        registerActionReceiver();
    }

    @Override
    public void onResume(){
        super.onResume();

        // Reloads on every resume so docks added or reordered elsewhere are shown.
        getActionReceiver();
    }

}
