/*
 * Shows two lists of magazine templates: a horizontal list of local templates with a count label,
 * and a grid loaded after a short delay. Both loads go through MagazineRequestHandler with
 * blocking requests. The results come back to callbacks that fill the adapters, and both adapters
 * share one lazily created ImageDisplayer. Tapping a template opens either the free-collage image
 * picker or MagazineTemplateDetailActivity, with the Magazine placed in the intent extras under
 * "magTemp". The refresh broadcast sent after a download or a delete reloads the local list and
 * redraws the grid.
 */
package com.galnovio.wonderfie.source.mag;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 相册模板列表Activity
 */
public class MagazineTemplateActivity extends BaseActivity {
    private TextView localCountView;
    private HListView localListView;
    private MagazineLocalAdapter localAdapter;
    /**
     * Owned by this activity and passed to MagazineLocalAdapter once; later reloads clear and
     * refill this same instance, so the adapter sees the new contents after notifyDataSetChanged.
     */
    private List<TemplateObject> localTemplates;

    private GridView gridView;
    private MagazineTemplateAdapter gridAdapter;

    private ImageDisplayer imageLoader;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.template_magazine;
    }

    @Override
    protected void onActionReceived(Context context, Intent intent) {
        String action = intent.getAction();
        // Reloads the local templates and redraws the grid, but does not reload the grid's data.
        if ("com.galnovio.wonderfie.action.mag.temp.refresh".equals(action)) {
            disablePermanentMenuKey();
            if (gridView!=null && gridView.getAdapter()!=null) {
                ((MagazineTemplateAdapter)gridView.getAdapter()).notifyDataSetChanged();
            }
        }
    }

    @Override
    protected void addActions(IntentFilter filter) {
        addActionIfPresent("com.galnovio.wonderfie.action.mag.temp.refresh", filter);
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        localCountView = (TextView)findViewById(R.id.tv_local);
        localListView = (HListView)findViewById(R.id.lv_local);
        gridView = (GridView)findViewById(R.id.gv_list);
        // Binds the local list's click handler and starts the local load, then binds the grid
        // handler and schedules the grid load; all three views must already be found above.
        releaseItemsAsync();
        getActionReceiver();
    }

    @Override
    protected String getTitleText() {
        return getString(R.string.wf_source_magazine_title);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.temp_manager, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (R.id.action_manager == item.getItemId()) {
            // 模板管理
            launch(MagazineTemplateManagerActivity.class);
        }
        return false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clears the shared image memory cache and cancels every pending download when the page
        // leaves the foreground; onResume only redraws the existing adapters.
        ImageDisplayer.clearMemoryCache();
        DownloadManager.getInstance().cancelAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (localAdapter != null) {
            localAdapter.notifyDataSetChanged();
        }
        if (gridAdapter != null) {
            gridAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Creates the image loader on first use with a grey placeholder and the magazine template
     * directory, and returns the same instance afterwards so both adapters share it.
     */
    private ImageDisplayer registerActionReceiver() {
        if (imageLoader==null) {
            Drawable defaultIcon = new ColorDrawable(0xff888888);
            String imageDir = FileStorage.getMagTempDir();
            imageLoader = new ImageDisplayer(imageDir, defaultIcon, true);
        }
        return imageLoader;
    }

    private void releaseItemsAsync() {
        localListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter's items are assumed to be Magazine instances; the cast fails for any
                // other TemplateObject.
                Magazine magazine = (Magazine) parent.getAdapter().getItem(position);
                Bundle b = getIntent().getExtras();
                if (b == null) {
                    b = new Bundle();
                }
                b.putParcelable("magTemp", magazine);
                PageState pageState = new PageState();
                pageState.setSavedState(b);
                // Only the free-collage entry (seq -9999) skips the detail page.
                if (magazine.getSeq()==-9999) {
                    // 功能：自由拼贴，直接进入选图
                    launchByNameWithParams(pageState, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
                } else {
                    launchClassWithParams(pageState, MagazineTemplateDetailActivity.class);
                }
            }
        });

        disablePermanentMenuKey();
    }

    private void disablePermanentMenuKey() {
        LoadRequest request = new LoadRequest();
        request.setBlocking(true);
        // Request code 2015052101 with an empty blocking request; the payload is read as a list of
        // TemplateObject and may be null.
        new MagazineRequestHandler(this).requestLoad(2015052101, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                // Reuses the list already handed to the adapter instead of replacing it, so the
                // adapter keeps pointing at the current data.
                if (localTemplates==null) {
                    localTemplates = new ArrayList<TemplateObject>();
                } else {
                    localTemplates.clear();
                }
                List<TemplateObject> list = (List<TemplateObject>) result.getPayload();
                if (list != null) {
                    localTemplates.addAll(list);
                }

                // The first load creates and attaches the adapter; later loads (from the refresh
                // broadcast) only notify it and scroll to the last entry.
                if (localAdapter == null) {
                    localAdapter = new MagazineLocalAdapter(MagazineTemplateActivity.this,
                            localTemplates, registerActionReceiver());
                    localListView.setAdapter(localAdapter);
                } else {
                    localAdapter.notifyDataSetChanged();
                    localListView.setSelection(list.size()-1);
                }

                // The label shows the local caption followed by the count in parentheses, for
                // example "(3)" for three templates, and is left unchanged when the payload is
                // null.
                if (list!=null) {
                    String text = getString(R.string.wf_source_local) + "(" + localTemplates.size() + ")";
                    localCountView.setText(text);
                }
            }
        });
    }

    private void getActionReceiver() {
        gridView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> parent, View view, int position, long id) {
                // When this config value is the string "true", grid taps only show DownloadDialog
                // and never open the detail page.
                String disableDownload = ConfigManager.getInstance().getConfig("WonderfieSource", "disableDownloadForPaiDuoLa");
                if ("true".equals(disableDownload)) {
                    // 不允许下载时，用弹出框提示
                    new DownloadDialog(MagazineTemplateActivity.this).show();
                    return;
                }

                Magazine magazine = (Magazine) parent.getAdapter().getItem(position);
                Bundle b = getIntent().getExtras();
                if (b == null) {
                    b = new Bundle();
                }
                b.putParcelable("magTemp", magazine);
                PageState pageState = new PageState();
                pageState.setSavedState(b);
                launchClassWithParams(pageState, MagazineTemplateDetailActivity.class);
            }
        });

        // The ll_nodata view is shown by the GridView whenever the grid's adapter is empty or
        // absent.
        gridView.setEmptyView(findViewById(R.id.ll_nodata));

        // The grid load starts 300 ms after view setup and runs on the main thread's handler.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                final TextView emptyView =  (TextView)findViewById(R.id.tv_nodata);
                emptyView.setTextColor(0xffffffff);

                LoadRequest request = new LoadRequest();
                request.setBlocking(true);

                new MagazineRequestHandler(MagazineTemplateActivity.this)
                        .requestLoad(2015052102, request, new ResultCallback() {
                    @Override
                    public void callBack(LoadResult result) {
                        // The loading view is hidden on both success and failure; on failure the
                        // handler's message replaces the empty-view text.
                        findViewById(R.id.ll_loading).setVisibility(View.GONE);
                        if(result.isFailed()) {
                            emptyView.setText(result.getMessage());
                        } else {
                            List<TemplateObject> list = (List<TemplateObject>)result.getPayload();
                            gridAdapter = new MagazineTemplateAdapter(MagazineTemplateActivity.this, list, registerActionReceiver());
                            gridView.setAdapter(gridAdapter);

                            int spacing = AppUtils.dpToPixels(getApplicationContext(), 10.0F);
                            // A spacing of 10 dp is converted to pixels and passed with 4 to
                            // AppUtils to size the grid's height.
                            AppUtils.setGridViewHeight(gridView, spacing, 4);
                        }
                    }
                });

            }
        }, 300);
    }
}
