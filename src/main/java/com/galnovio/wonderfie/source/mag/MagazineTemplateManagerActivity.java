/*
 * Lists downloaded magazine templates so they can be selected and deleted. The templates are
 * loaded with a blocking request (code 2015052301) and shown through a MagazineManagerAdapter that
 * keeps a single backing list. The delete action sends the adapter's selected templates with
 * request code 2015052302, then broadcasts the refresh action and shows the remaining templates it
 * returns. The activity closes when none are left.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册模板下载管理Activity
 */
public class MagazineTemplateManagerActivity extends BaseActivity {

    private GridView gridView;
    private MagazineManagerAdapter templateAdapter;

    /**
     * The same instance backs the adapter for the activity's lifetime; showTemplates clears and
     * refills it rather than replacing it.
     */
    private List<TemplateObject> templates;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine_manager);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.template_magazine_manager;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        gridView = (GridView)findViewById(R.id.gv_temp);
        gridView.setEmptyView(findViewById(R.id.ll_nodata));
        ((TextView)findViewById(R.id.tv_nodata)).setTextColor(0xffffffff);

        registerActionReceiver();
    }

    /**
     * A null list empties the grid, and the empty view is shown instead.
     */
    private void showTemplates(List<TemplateObject> list) {
        if (templates==null) {
            templates = new ArrayList<TemplateObject>();
        } else {
            templates.clear();
        }
        if (list!=null) {
            templates.addAll(list);
        }
        if (templateAdapter==null) {
            templateAdapter = new MagazineManagerAdapter(this, templates);
            gridView.setAdapter(templateAdapter);
        } else {
            templateAdapter.notifyDataSetChanged();
        }
    }

    private void registerActionReceiver() {
        LoadRequest request = new LoadRequest();
        request.setBlocking(true);
        new MagazineRequestHandler(this).requestLoad(2015052301, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                List<TemplateObject> list = (List<TemplateObject>)result.getPayload();
                showTemplates(list);
            }
        });
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_source_manage);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // 存在才显示删除
        boolean hasAny = new DownloadedTemplateStore().hasTemplatesOfType(4);
        // The delete menu appears only when the store reports templates of type 4; the check is
        // made when the options menu is created.
        if (hasAny) {
            getMenuInflater().inflate(R.menu.temp_delete, menu);
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (R.id.action_selectall == id) {
            // 全选
            trackEventById(R.string.ga_select_all);
            if (templateAdapter != null) {
                templateAdapter.selectAll();
            }
        } else if (R.id.action_delete == id) {
            // 删除
            List<TemplateObject> list = templateAdapter.getSelected();
            // With nothing selected, the delete request is not sent.
            if (list==null || list.size()==0) {
                return false;
            }
            // The selected templates travel in the request, and a dialog is shown while it runs.
            LoadRequest request = new LoadRequest(list);
            request.setBlocking(true);
            request.setDialog(true);
            new MagazineRequestHandler(this).requestLoad(2015052302, request, new ResultCallback() {
                @Override
                public void callBack(LoadResult result) {
                    templateAdapter.clearSelection();
                    trackEventById(R.string.ga_delete);

                    WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.mag.temp.refresh");

                    List<TemplateObject> list = (List<TemplateObject>)result.getPayload();
                    // The payload is taken as the templates still stored; an empty or null result
                    // closes the page.
                    if (list==null || list.size()==0) {
                        finish();
                    } else {
                        showTemplates(list);
                    }
                }
            });
        }

        // Both branches report false whether or not an item was handled.
        return false;
    }
}
