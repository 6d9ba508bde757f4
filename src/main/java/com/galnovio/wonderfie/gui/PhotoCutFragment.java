/*
 * Shows a portrait screen with camera, gallery and network-picture buttons over a background, plus
 * a sliding panel that holds a grid of saved portraits. initViews runs from onActivityCreated once
 * the view exists. It wires the buttons, sizes the panel and fills the grid from the portrait
 * directory through refreshHistory. Panel state, grid long-press and the title-bar icon change
 * together: dragging the panel turns long-press on and shows the close icon, and collapseToNormal
 * and hidePanel turn them back. A long press starts a selection mode whose title bar offers
 * select-all and delete; deleting goes through a confirmation dialog and a load request, then
 * rescans the grid.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gallery.PhotoGridAdapter;
import com.galnovio.wonderfie.ui.ViewHelper;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.photo.action.PhotoActionHandler;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.source.star.StarListActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.BgImageView;
import com.galnovio.wonderfie.view.GraphGridView;
import com.galnovio.wonderfie.view.SlideView;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.List;

public class PhotoCutFragment extends BaseFragment implements View.OnClickListener,
        AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener,
        SlideView.PanelSlideListener {

    private SlideView slidePanel;
    private RelativeLayout mainView;
    private LinearLayout dragView;
    private GraphGridView historyGrid;

    /**
     * Backs historyGrid; the select/delete flow, the back handling and the refresh broadcast all
     * read its count, mode and selection.
     */
    PhotoGridAdapter historyAdapter;

    @Override
    protected boolean hasBackButton() {
        return true;
    }

    /**
     * Looks the title up through getView(), so it is only valid after the view has been created.
     */
    private void setTitleText(String text) {
        TextView title = (TextView) getView().findViewById(R.id.title_tv_title);
        title.setText(text);
    }

    /**
     * Non-positive resource ids are ignored, which leaves the current icon in place.
     */
    private void setBackIcon(int resId) {
        if (resId > 0) {
            ImageView back = (ImageView) getView().findViewById(R.id.title_iv_back);
            back.setImageResource(resId);
        }
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.graph_photocut;
    }

    /**
     * Must run after the view exists (it is called from onActivityCreated), because every lookup
     * goes through getView().
     */
    private void initViews() {
        LinearLayout layout = (LinearLayout) getView().findViewById(R.id.btn_camera);
        layout.setOnClickListener(this);
        // The press effect goes to the first child, which the cast requires to be an ImageView;
        // the same holds for the other two buttons.
        ViewHelper.attachPressEffect(layout, (ImageView) layout.getChildAt(0));

        layout = (LinearLayout) getView().findViewById(R.id.btn_gallery);
        layout.setOnClickListener(this);
        ViewHelper.attachPressEffect(layout, (ImageView) layout.getChildAt(0));

        LinearLayout btnNetworkPic = (LinearLayout) getView().findViewById(R.id.btn_networkpic);
        btnNetworkPic.setOnClickListener(this);
        ViewHelper.attachPressEffect(btnNetworkPic, (ImageView) btnNetworkPic.getChildAt(0));

        ImageDisplayer displayer = new ImageDisplayer();
        Bitmap bmpBg = displayer.loadBitmap(R.drawable.graph_chgbg_bg);
        BgImageView biv = (BgImageView) getView().findViewById(R.id.biv_bg);
        biv.setBitmap(bmpBg);
        slidePanel = (SlideView) getView().findViewById(R.id.sv_panel);
        slidePanel.setPanelSlideListener(this);
        mainView = (RelativeLayout) getView().findViewById(R.id.rl_main);

        dragView = (LinearLayout) getView().findViewById(R.id.ll_drag);

        historyAdapter = new PhotoGridAdapter(getActivity());
        historyGrid = (GraphGridView) getView().findViewById(R.id.gv_history);
        historyGrid.setAdapter(historyAdapter);
        // A ColorDrawable of 0 is fully transparent, so the grid draws no selection highlight.
        historyGrid.setSelector(new ColorDrawable(0));
        historyGrid.setOnItemClickListener(this);
        historyGrid.setOnItemLongClickListener(this);
        // Long press stays off until the panel is dragged; onPanelDragged turns it on and
        // collapseToNormal/hidePanel turn it off again.
        historyGrid.setLongClickable(false);
        historyGrid.setMode(GraphGridView.GRAPH_HEIGHT_WRAP);

        // The grid is filled before the sizing below, so the empty check at the end sees the real
        // file count.
        refreshHistory();

        // The collapsed panel is a quarter of the screen width plus the 16dp handle; for example,
        // a 1080-pixel-wide screen gives 270 plus the handle. The anchored height is the handle
        // plus a grid that takes the usable screen height minus 45dp.
        int screenWidth = DeviceUtils.getActivityScreenWidth(getActivity());
        int panelHeight = screenWidth / 4;
        int handleHeight = AppUtils.dpToPixels(getActivity(), 16);
        int gridViewHeight = FileUtils.getUsableScreenHeight(getActivity())
                - AppUtils.dpToPixels(getActivity(), 45);
        int anchoredHeight = handleHeight + gridViewHeight;
        android.widget.FrameLayout.LayoutParams dragLp = new android.widget.FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, anchoredHeight);
        dragView.setLayoutParams(dragLp);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                gridViewHeight);
        historyGrid.setLayoutParams(lp);
        historyGrid.setPadding(0, 0, 0, 0);

        // The slide view gets its main and drag views and both heights before any state is set;
        // with an empty history it starts hidden.
        slidePanel.setMainView(mainView);
        slidePanel.setDragView(dragView);
        slidePanel.setPanelHeight(panelHeight + handleHeight + 0);
        slidePanel.setAnchoredHeight(anchoredHeight);
        if (historyAdapter == null || historyAdapter.getCount() == 0) {
            slidePanel.setPanelState(SlideView.PanelState.HIDDEN);
        }
    }

    /**
     * Rescans the portrait directory on each call and replaces the adapter's whole file list;
     * callers then decide whether to hide or collapse the panel.
     */
    private void refreshHistory() {
        String dir = FileStorage.getPortraitDir();
        List<File> files = PhotoUtils.listImageFiles(dir);
        historyAdapter.setFiles(files);
        historyAdapter.notifyDataSetChanged();
    }

    /**
     * Called when the edit title bar closes: puts the adapter back in normal mode and re-enables
     * long press on the grid.
     */
    final void exitSelectMode() {
        historyGrid.setLongClickable(true);
        historyAdapter.setMode(PhotoGridAdapter.MODE_NORMAL);
    }

    /**
     * Undoes onPanelDragged: gives touch back to the panel, disables long press, restores
     * wrap-height mode, scrolls the grid to the top and puts the back icon back.
     */
    private void collapseToNormal() {
        slidePanel.setTouchEnabled(true);
        historyGrid.setLongClickable(false);
        historyGrid.setMode(GraphGridView.GRAPH_HEIGHT_WRAP);
        historyGrid.smoothScrollToPositionFromTop(0, 0);
        slidePanel.setPanelState(SlideView.PanelState.COLLAPSED);
        setBackIcon(R.drawable.basic_ic_title_back);
    }

    /**
     * Same reset as collapseToNormal but ends HIDDEN; used when the history has become empty.
     */
    private void hidePanel() {
        slidePanel.setTouchEnabled(true);
        historyGrid.setLongClickable(false);
        historyGrid.setMode(GraphGridView.GRAPH_HEIGHT_WRAP);
        historyGrid.smoothScrollToPositionFromTop(0, 0);
        slidePanel.setPanelState(SlideView.PanelState.HIDDEN);
        setBackIcon(R.drawable.basic_ic_title_back);
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.galnovio.wonderfie.action.history.refresh".equals(action)) {
            refreshHistory();
            if (historyAdapter.getCount() == 0) {
                hidePanel();
            } else {
                collapseToNormal();
            }
        }
    }

    @Override
    protected void addActions(IntentFilter intentFilter) {
        // Registers the single action that onActionReceived handles.
        addActionIfPresent("com.galnovio.wonderfie.action.history.refresh", intentFilter);
    }

    @Override
    public void onPanelAnchored(View panel) {
    }

    /**
     * Once the panel is dragged, panel touch is turned off, and the grid switches to fixed height
     * and allows long press. The back icon becomes a close icon.
     */
    @Override
    public void onPanelDragged(View panelView) {
        slidePanel.setTouchEnabled(false);
        historyGrid.setLongClickable(true);
        historyGrid.setMode(GraphGridView.GRAPH_HEIGHT_FIXED);
        setBackIcon(R.drawable.basic_ic_title_close);
    }

    @Override
    public void onPanelHidden(View panel) {
    }

    @Override
    protected boolean isTitleBarVisible() {
        return true;
    }

    /**
     * Returns false when it handled the back press itself (leaving select mode, or collapsing an
     * anchored panel) and true otherwise. Select mode is checked first, so one press only ends the
     * selection and a second press collapses the panel.
     */
    public boolean handleBack() {
        if (historyAdapter.isSelectMode()) {
            exitEditMode();
            return false;
        }
        if (slidePanel.getPanelState() == SlideView.PanelState.ANCHORED) {
            collapseToNormal();
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initViews();
        // The title back icon shares onClick, which turns its click into the activity's back
        // press.
        getView().findViewById(R.id.title_iv_back).setOnClickListener(this);
        setTitleText(getString(R.string.wf_graph_portriat));
    }

    @Override
    public void onClick(View v) {
        // The tapped view is unclickable while the handler runs and is re-enabled at the end.
        v.setClickable(false);

        int id = v.getId();
        if (id == R.id.btn_camera) {
            trackEventById(R.string.ga_graph_portrit_camera);
            Bundle inBundle = new Bundle();
            inBundle.putString("UseFor", "ChangeBackground");
            PageState pageState = new PageState();
            pageState.setSavedState(inBundle);
            launchClassWithParams(pageState, CameraActivity.class);
        } else if (id == R.id.btn_gallery) {
            // The gallery picker is launched by class name and is told, also by name, which
            // activity to open next; these extras are read by those activities.
            trackEventById(R.string.ga_graph_portrit_gallery);
            Bundle inBundle = new Bundle();
            inBundle.putString("TargetActivity",
                    "com.galnovio.wonderfie.gui.GrabCutActivity");
            inBundle.putString("UseFor", "ChangeBackground");
            inBundle.putBoolean("camera", true);
            inBundle.putBoolean("ShowHistory", false);
            PageState pageState = new PageState();
            pageState.setSavedState(inBundle);
            launchByNameWithParams(pageState,
                    "com.galnovio.wonderfie.photo.gui.PhotoSelectActivity");
        } else if (id == R.id.title_iv_back) {
            getActivity().onBackPressed();

        } else if (id == R.id.btn_networkpic) {
            launch(StarListActivity.class);
        }
        v.setClickable(true);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // In select mode a tap toggles that item and refreshes the count in the title; otherwise
        // it opens the file at that position in the preview, flagged as coming from history.
        if (historyAdapter.isSelectMode()) {
            historyAdapter.toggleSelection(position);
            updateSelectionTitle();
        } else {
            trackEventById(R.string.ga_graph_portrit_history);
            Bundle inBundle = new Bundle();
            inBundle.putString("filepath", historyAdapter.getPathAt(position));
            inBundle.putBoolean("ChooseUse", true);
            inBundle.putBoolean("history", true);
            inBundle.putString("Title", getString(R.string.wf_graph_portriat));
            PageState pageState = new PageState();
            pageState.setSavedState(inBundle);
            launchClassWithParams(pageState, PhotoPreviewActivity.class);
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        // Ignored (returns false) while already selecting. Otherwise the pressed item becomes the
        // only selection, the adapter switches to selectable mode and the edit title bar opens.
        // Returning true consumes the press, so no item click follows.
        if (historyAdapter.isSelectMode())
            return false;
        historyAdapter.clearSelection();
        historyAdapter.selectItem(position);
        historyAdapter.setMode(PhotoGridAdapter.MODE_SELECTABLE);

        enterEditMode(new EditTitleHelper() {

            @Override
            public void buildButtons() {
                // Button ids 100 (select all) and 101 (delete) are matched again in onButtonClick.
                addButton(new ItemData(100,
                        getString(R.string.wf_basic_select_all), 0));
                addButton(new ItemData(101,
                        getString(R.string.wf_basic_delete), 0));
            }

            @Override
            public void onButtonClick(int id) {
                if (id == 100) {
                    trackEvent(R.string.ga_select_all, "history");
                    historyAdapter.refreshSelectedPaths();
                    updateSelectionTitle();

                } else if (id == 101) {
                    trackEvent(R.string.ga_delete, "history");
                    confirmDelete();
                }
            }

            @Override
            public void onClose() {
                exitSelectMode();
            }
        });
        updateSelectionTitle();
        return true;
    }

    final void confirmDelete() {
        // Does nothing when no item is selected, so the dialog never opens for an empty selection.
        if (historyAdapter.getSelectedCount() == 0) {
            return;
        }
        ButtonDialog dialog = new ButtonDialog(getActivity());
        dialog.setMessage(R.string.wf_basic_delete_confirm);
        dialog.setNegativeButton(android.R.string.cancel, null);
        dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {

            @Override
            public void onClick(View btn) {
                // The selected paths are read once when OK is pressed; the callback then loops
                // over this same list after clearSelection has already run.
                final List<String> selectedPaths = historyAdapter.getSelectedPaths();
                LoadRequest req = new LoadRequest(selectedPaths);
                req.setBlocking(true);
                req.setDialog(true);
                // Blocking request with a progress dialog; all cleanup below runs only in its
                // callback.
                new PhotoActionHandler(getActivity()).requestLoad(2014121501, req,
                        new ResultCallback() {

                            @Override
                            public void callBack(LoadResult result) {
                                // After the action: notify photo listeners, drop each path's
                                // grab-cut session, clear the selection, rescan, close the edit
                                // bar, and hide the panel if the grid is empty. Otherwise the
                                // panel keeps its current state.
                                PhotoUtils.notifyPhotosChanged();

                                for (String path : selectedPaths) {
                                    GrabCutSession.deleteSession(path);
                                }

                                historyAdapter.clearSelection();
                                refreshHistory();
                                exitEditMode();
                                if (historyAdapter.getCount() == 0) {
                                    hidePanel();
                                }
                            }
                        });

            }
        });
        dialog.show();
    }

    /**
     * The edit helper is null when no edit title bar is open, and then nothing happens; otherwise
     * the title shows the selected count through a format string.
     */
    final void updateSelectionTitle() {
        int count = historyAdapter.getSelectedCount();
        EditTitleHelper helper = getEditHelper();
        if (helper != null) {
            helper.setTitle(getString(R.string.wf_basic_selected, count));
        }
    }

}
