/*
 * Shows the pages of one magazine template and either lets the user use the template or download
 * it first. The Magazine arrives in the intent extras under "magTemp". A blocking request with
 * code 2015052201 returns whether the template is downloaded, along with either a MagazineDetail
 * or a plain page list. Downloaded templates get a "use" button; otherwise a
 * DownloadButtonController drives the download. When the download finishes, the template and its
 * pages are stored and the refresh broadcast is sent. Using a template opens the free-collage
 * image picker with the Magazine in the extras.
 */
package com.galnovio.wonderfie.source.mag;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.template.downloader.DownloadButtonController;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 相册模板详情页Activity
 */
public class MagazineTemplateDetailActivity extends BaseActivity {

    private GridView detailGrid;
    private TextView emptyText;
    private Button downloadButton;

    private Magazine magazine;
    private List<MagDetailItem> detailItems;
    /**
     * Holds the detail object for templates that are not yet downloaded; it stays null when the
     * payload carries only a page list, and in that case no download button is bound.
     */
    private MagazineDetail detail;

    @Override
    protected String getPageName() {
        return getString(R.string.ga_template_magazine_detail);
    }

    @Override
    protected int getLayoutResId() {
        return R.layout.template_magazine_detail;
    }

    @Override
    protected void onInitViews(Bundle savedInstanceState) {
        final Bundle b = getIntent().getExtras();
        // The extras are required here; the title extra, when present, overrides the magazine
        // name.
        magazine = b.getParcelable("magTemp");
        String title = b.containsKey("title")?b.getString("title"):magazine.getName();
        setTitleText(title);

        downloadButton = (Button)findViewById(R.id.btn_dl);
        detailGrid = (GridView)findViewById(R.id.gv_temp);
        emptyText = (TextView) findViewById(R.id.tv_nodata);
        emptyText.setTextColor(0xffffffff);

        registerActionReceiver();
    }

    private void registerActionReceiver() {
        // 查询是否已下载本地
        LoadRequest request = new LoadRequest(magazine);
        request.setBlocking(true);

        new MagazineRequestHandler(this).requestLoad(2015052201, request, new ResultCallback() {
            @Override
            public void callBack(LoadResult result) {
                findViewById(R.id.ll_loading).setVisibility(View.GONE);
                findViewById(R.id.ll_content).setVisibility(View.VISIBLE);
                if (result.isFailed()) {
                    emptyText.setText(result.getMessage());
                } else {
                    detailGrid.setEmptyView(findViewById(R.id.ll_nodata));

                    Map payload = (Map)result.getPayload();
                    // The payload map must contain a Boolean under "isdl"; a missing value fails
                    // on unboxing.
                    boolean isdl = (Boolean)payload.get("isdl");
                    detail = (MagazineDetail)payload.get("detail");
                    // When a detail is present, its pages and name are used, and the name is only
                    // filled in if the passed Magazine has none.
                    if (detail != null) {
                        if (magazine.getName()==null) {
                            magazine.setName(detail.getName());
                        }
                        detailItems = detail.getItems();
                    } else {
                        detailItems = (List<MagDetailItem>)payload.get("detailList");
                    }

                    MagDetailAdapter adapter = new MagDetailAdapter(MagazineTemplateDetailActivity.this, detailItems);
                    detailGrid.setAdapter(adapter);

                    // A downloaded template just gets the use styling and a click handler;
                    // otherwise the download controller is set up.
                    if (isdl) {
                        releaseItemsAsync();
                        downloadButton.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Tapping "use" does nothing while the page list is null or empty.
                                if (detailItems == null || detailItems.size() == 0) {
                                    return;
                                }
                                getActionReceiver();
                            }
                        });
                    } else {
                        disablePermanentMenuKey();
                    }

                }
            }
        });
    }

    private void releaseItemsAsync() {
        downloadButton.setBackgroundResource(R.drawable.template_dl_bg);
        downloadButton.setText(R.string.wf_source_magazine_use);
    }

    private void disablePermanentMenuKey() {
        // When this check is true, the dialog replaces the download button setup entirely.
        if (MemberHelper.isPaiDuoLaLoginDisabled()) {
            // 不允许下载时，用弹出框提示
            new DownloadDialog(this).show();
            return;
        }

        if (detail==null) {
            return;
        }

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.pb_download);
        DownloadButtonController controller = new DownloadButtonController(new DownloadedTemplateStore(), downloadButton, progressBar);
        controller.setUseText(getString(R.string.wf_source_magazine_use));
        controller.setBackgrounds(R.drawable.template_undl_bg, R.drawable.template_undl_bg, R.drawable.template_dl_bg);
        controller.bind(magazine, new DownloadButtonController.Listener() {
            @Override
            public DownloadManager.DownloadInfo getDownloadInfo() {
                DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
                info.totalSize = detail.getFileSize();
                // 每项3张图，依次为背景、前景、缩略图
                List<String> urls = new ArrayList<String>();
                // Each item adds three URLs in the order background, front, thumb. For example, 5
                // items give 15 URLs.
                int size = detailItems.size();
                for (int i=0; i<size; i++) {
                    MagDetailItem item = detailItems.get(i);
                    // These casts require each page's images to be URL strings; pages whose images
                    // are drawable ids, such as those built by MagazineLoader, would throw
                    // ClassCastException here.
                    urls.add((String)item.getBackground());
                    urls.add((String)item.getFront());
                    urls.add((String)item.getThumb());
                }
                info.urls = urls;
                return info;
            }

            @Override
            public boolean isHidden() {
                return false;
            }

            @Override
            public void onUse(TemplateObject templateObject) {
                getActionReceiver();
            }

            @Override
            public void onDownloaded(TemplateObject templateObject) {
                // The raw detail data, minus "Rows", is merged into the downloaded template before
                // it is saved, and the pages are saved under the template's seq.
                if (detail != null) {
                    // 去掉Rows后并入模板数据
                    detail.getRawData().remove("Rows");
                    templateObject.getRowData().putAll(detail.getRawData());
                }
                // 保存模板记录
                new DownloadedTemplateStore().saveTemplate(templateObject);
                // 保存items数据
                new MagDetailDao().saveItems(templateObject.getSeq(), detailItems);

                // Tells MagazineTemplateActivity to reload its local list.
                WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.mag.temp.refresh");
            }
        });
    }

    /**
     * Reuses the incoming extras so any caller-supplied values are passed on along with the chosen
     * Magazine.
     */
    private void getActionReceiver() {
        Bundle b = getIntent().getExtras();
        if (b == null) {
            b = new Bundle();
        }
        b.putParcelable("magTemp", magazine);
        PageState pageState = new PageState();
        pageState.setSavedState(b);
        // 带着选中的模板信息跳转到选图页面
        launchByNameWithParams(pageState, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
    }
}
