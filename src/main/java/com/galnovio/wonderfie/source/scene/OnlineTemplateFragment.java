/*
 * Shows a grid of online templates for one op and type, loading it through a TemplateAction on
 * first display and on each pull to refresh. Callers set op and type before the fragment's views
 * are created, since both go into every request. Each load clears and refills one shared list. The
 * SceneGridAdapter is created only once, and later loads just notify it.
 */
package com.galnovio.wonderfie.source.scene;

import android.os.Bundle;
import android.widget.Toast;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.template.action.TemplateAction;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.TemplateQuery;
import com.galnovio.wonderfie.view.CustomGridRefreshLayout;
import in.srain.cube.views.GridViewWithHeaderAndFooter;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

public class OnlineTemplateFragment extends BaseFragment {

    /**
     * Created on first use by registerActionReceiver and reused for every later request.
     */
    private AsyncLoader dataHandler;
    private String op;
    private int type;
    private CustomGridRefreshLayout refreshLayout;
    private GridViewWithHeaderAndFooter gridView;
    private List<TemplateObject> templates;
    private SceneGridAdapter adapter;

    private AsyncLoader registerActionReceiver() {
        if (dataHandler == null) {
            dataHandler = new TemplateAction(getActivity());
        }
        return dataHandler;
    }

    private void getActionReceiver() {
        Bundle b = new Bundle();
        b.putString("op", op);
        b.putInt("type", type);
        LoadRequest request = new LoadRequest(b);
        request.setBlocking(true);
        registerActionReceiver().requestLoad(20141171, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                if (result.isFailed()) {
                    // A set isFailed flag is shown here as a network error. The payload is
                    // still applied below.
                    Toast.makeText(getActivity(), R.string.wf_basic_network_error, 0).show();
                }
                // The refresh spinner stops whether the load failed or not.
                refreshLayout.setRefreshing(false);
                // The same list object is cleared and refilled rather than replaced, because the
                // adapter was built with this list and notifyDataSetChanged below relies on it.
                if (templates == null) {
                    templates = new ArrayList<TemplateObject>();
                } else {
                    templates.clear();
                }
                List<TemplateObject> newObjects = (List<TemplateObject>) result.getPayload();
                if (newObjects != null) {
                    templates.addAll(newObjects);
                }
                if (adapter == null) {
                    adapter = new SceneGridAdapter(getActivity(), templates, type);
                    gridView.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                }
            }
        });
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.template_scene;
    }

    public void setOp(String op) {
        this.op = op;
    }

    public void setType(int type) {
        this.type = type;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        refreshLayout = (CustomGridRefreshLayout) getView().findViewById(R.id.pr_scene);
        gridView = (GridViewWithHeaderAndFooter) getView().findViewById(R.id.gv_scene);

        // Load-more is turned off, so loads come only from the first posted run and from pull to
        // refresh.
        refreshLayout.setCanLoadMore(false);
        refreshLayout.setListView(gridView);
        // Image loading pauses during flings but not during ordinary scrolling.
        refreshLayout.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                trackEventById(R.string.ga_pulltorefresh);
                // The TemplateQuery cache for this op, Scene.plugin and type is cleared before
                // reloading.
                new TemplateQuery(op, Scene.plugin, type).clearCache();
                getActionReceiver();
            }
        });
        // Posting runs the first load on the UI thread after onActivityCreated returns, with the
        // spinner shown first.
        refreshLayout.post(new Runnable() {
            @Override
            public void run() {
                refreshLayout.setRefreshing(true);
                getActionReceiver();
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The views and the list are released, while the loader and adapter fields are kept.
        refreshLayout = null;
        gridView = null;
        templates = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Download listeners are detached on every pause.
        DownloadManager.getInstance().detachListeners();
    }
}
