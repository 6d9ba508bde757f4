/*
 * Runs the magazine template loads that AsyncLoader passes to loadInBackground, picking one
 * private loader per request ID and returning its LoadResult. The loaders read bundled magazines
 * from MagazineLoader, downloaded type-4 templates from DownloadedTemplateStore, the online list
 * through TemplateQuery, and page details through MagDetailDao. MagazineTemplateAdapter in this
 * package sends the detail request when a download starts.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.template.storage.TemplateQuery;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MagazineRequestHandler extends AsyncLoader {

	public MagazineRequestHandler(Activity context) {
		super(context);
	}

	/**
	 * 获取本地杂志模板列表。
	 */
	private LoadResult loadLocalTemplates(LoadRequest request) {
		LoadResult result = new LoadResult();

		List<TemplateObject> templates = new ArrayList<TemplateObject>();
		// Bundled magazines are added first, so they come before the downloaded ones in the
		// returned list.
		templates.addAll(MagazineLoader.loadMagazines());
		DownloadedTemplateStore templateManager = new DownloadedTemplateStore();
		List<TemplateObject> localTemplates = templateManager.getTemplatesByType(4);
		if (localTemplates != null) {
			templates.addAll(localTemplates);
		}

		result.setPayload(templates);

		return result;
	}

	/**
	 * 获取缓存的杂志模板列表。
	 */
	private LoadResult loadCachedTemplates(LoadRequest request) {
		// Unlike loadLocalTemplates, only downloaded templates are returned, as an empty list
		// rather than null when the store has none.
		List<TemplateObject> templates = new ArrayList<TemplateObject>();
		DownloadedTemplateStore templateManager = new DownloadedTemplateStore();
		List<TemplateObject> localTemplates = templateManager.getTemplatesByType(4);
		if (localTemplates != null) {
			templates.addAll(localTemplates);
		}

		return new LoadResult(templates);
	}

	private LoadResult fetchTemplateSeq(LoadRequest request) {
		LoadResult result = new LoadResult();

		TemplateQuery setting = new TemplateQuery(Magazine.op, Magazine.plugin, 4);
		Activity context = getActivity();
		// The cast assumes the loader was built with a BaseActivity; any other Activity throws
		// ClassCastException.
		BaseActivity activity = (BaseActivity)context;

		// An unavailable query marks the result failed with the network error text, but the query
		// below still runs and its list is set as the payload either way.
		if (!setting.isAvailable(activity)) {
			result.setFailed(true);
			result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
		}
		result.setPayload(setting.queryTemplates(Magazine.kSeq));

		return result;
	}

	private LoadResult saveTemplates(LoadRequest request) {
		// 逐个删除传入的模板，再返回本地模板列表。
		List<TemplateObject> activeTemplates = (List<TemplateObject>)request.getPayload();
		if (activeTemplates != null) {
			DownloadedTemplateStore templateManager = new DownloadedTemplateStore();
			for(int i = 0, length = activeTemplates.size(); i < length; i++) {
				templateManager.deleteTemplate(activeTemplates.get(i));
			}
		}

		// The reply is the list loadCachedTemplates gives, read after the deletions.
		return loadCachedTemplates(request);
	}

	/**
	 * 读取杂志模板详情，结果放在 Map 中（detail / detailList / isdl）。
	 */
	private LoadResult loadMagazineDetail(LoadRequest request) {
		LoadResult result = new LoadResult();

		Map response = new HashMap();
		Magazine temp = (Magazine)request.getPayload();

		DownloadedTemplateStore templateManager = new DownloadedTemplateStore();
		// Local templates and ones already downloaded skip MagDetailDao.loadDetail and take the
		// items getTempItems returns instead.
		if (temp.getType() != TemplateObject.TYPE_LOCAL && !templateManager.isDownloaded(temp)) {
			response.put("isdl", false);
			MagazineDetail detail = MagDetailDao.loadDetail((BaseActivity)getActivity(), temp.getSeq());
			if (detail != null) {
				// A detail whose tick is lower than the template's counts as stale. With a
				// template tick of 5 and a detail tick of 3, the cache is cleared and the detail
				// is loaded again.
				if (temp.getDetailTick() > detail.getDetailTick()) {
					MagDetailDao.clearCache();
					detail = MagDetailDao.loadDetail((BaseActivity)getActivity(), temp.getSeq());
					if (detail == null) {
						result.setFailed(true);
						result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
					}
				}
			} else {
				result.setFailed(true);
				result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
			}
			// The detail key is set only when a detail loaded, so callers must expect it to be
			// absent on failure.
			if (detail != null) {
				response.put("detail", detail);
			}
		} else {
			response.put("detailList", new MagDetailDao().getTempItems(temp.getSeq()));
			response.put("isdl", true);
		}

		result.setPayload(response);

		return result;
	}

	/**
	 * 计算当前项的位置。
	 *
	 * @return Integer
	 */
	private LoadResult findDetailIndex(LoadRequest request) {
		Map params = (Map)request.getPayload();
		List<MagDetailItem> magTempList = (List<MagDetailItem>)params.get("magTempList");

		MagDetailItem magDetailItem = (MagDetailItem)params.get("magDetail");
		// Index 0 is returned when no item has a matching seq, and -1 only when magDetail is
		// missing. With seqs 7, 9 and 12 and a target of 9 the result is 1; a target of 5 gives 0.
		int index = 0;
		if (magDetailItem != null) {
			// magTempList must be present whenever magDetail is, and the first match wins.
			for (int i = 0, length = magTempList.size(); i < length; i++) {
				MagDetailItem item = magTempList.get(i);
				if (magDetailItem.getSeq() == item.getSeq()) {
					index = i;
					break;
				}
			}
		} else {
			index = -1;
		}
		return new LoadResult(index);
	}

	@Override
	public LoadResult loadInBackground(int requestId, LoadRequest request) {
		LoadResult result = null;

		// Any ID not listed here leaves result null.
		switch (requestId) {
			case 2015052101: {
				result = loadLocalTemplates(request);
			}
			break;
			case 2015052301: {
				result = loadCachedTemplates(request);
			}
			break;
			case 2015052102: {
				result = fetchTemplateSeq(request);
			}
			break;
			case 2015052302: {
				result = saveTemplates(request);
			}
			break;
			case 2015052201: {
				result = loadMagazineDetail(request);
			}
			break;
			case 2015031201: {
				result = findDetailIndex(request);
			}
			break;
		}

		return result;
	}

}
