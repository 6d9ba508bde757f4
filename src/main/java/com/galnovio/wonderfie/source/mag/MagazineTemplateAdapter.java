/*
 * Fills a list with magazine templates, one row per item with a thumbnail, title, use button and
 * progress bar. Each row binds a DownloadButtonController that asks the listener for download
 * info, hands off a use and reports a finished download. Download info comes from a
 * MagazineRequestHandler detail request whose pages supply the image URLs. A finished download
 * saves the template and its page items and sends the refresh action. Tapping the thumbnail opens
 * the detail screen unless a config flag turns that off.
 */
package com.galnovio.wonderfie.source.mag;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.DownloadDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.template.downloader.DownloadButtonController;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiesource.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MagazineTemplateAdapter extends BaseAdapter {

	private ImageDisplayer imageLoader;
	private Context context;
	/**
	 * Held by reference. getCount and getItem treat null as an empty list, but getView assumes it
	 * is set.
	 */
	private List<TemplateObject> templates;
	private DownloadedTemplateStore templateManager;

	class ViewHolder {
		ImageView thumbView;
		ProgressBar progressBar;
		Button useButton;
		TextView titleView;
	}

	public MagazineTemplateAdapter(Context context, List<TemplateObject> objects, ImageDisplayer imageLoader) {
		super();
		this.context = context;
		this.imageLoader = imageLoader;
		this.templates = objects;
		this.templateManager = new DownloadedTemplateStore();
	}

	@Override
	public int getCount() {
		return templates != null ? templates.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		return templates != null ? templates.get(position) : null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;

		// Rows are recycled. A new row is inflated, and its child views are cached in a ViewHolder
		// tag, only when no view is passed in.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.template_magazine_online_item, null);
			viewHolder = new ViewHolder();
			convertView.setTag(viewHolder);
			viewHolder.thumbView = (ImageView)convertView.findViewById(R.id.iv_temp_image);
			viewHolder.titleView = (TextView)convertView.findViewById(R.id.tv_temp_name);
			viewHolder.useButton = (Button)convertView.findViewById(R.id.btn_use);
			viewHolder.progressBar = (ProgressBar)convertView.findViewById(R.id.pb_download);
		} else {
			viewHolder = (ViewHolder)convertView.getTag();
		}

		// Every item must be a Magazine, or this cast throws.
		final Magazine magazine = (Magazine)templates.get(position);

		viewHolder.titleView.setText(magazine.getName());
		if (imageLoader != null) {
			imageLoader.displayImage(magazine.getImg(), viewHolder.thumbView);
		}

		// A new controller is bound on every call, recycled rows included, so the button and
		// progress bar follow the item now at this position.
		new DownloadButtonController(templateManager, viewHolder.useButton, viewHolder.progressBar).bind(magazine, new DownloadButtonController.Listener() {
			@Override
			public boolean isHidden() {
				return false;
			}

			@Override
			public DownloadManager.DownloadInfo getDownloadInfo() {
				final DownloadManager.DownloadInfo info = new DownloadManager.DownloadInfo();
				// The magazine itself is the payload that loadMagazineDetail reads.
				LoadRequest request = new LoadRequest(magazine);
				request.setBlocking(false);
				new MagazineRequestHandler((Activity)context).requestLoad(2015052201, request, new ResultCallback() {
					@Override
					public void callBack(LoadResult result) {
						// The map holds detail when a fresh detail loaded, and detailList when
						// saved items were read.
						Map map = (Map)result.getPayload();
						MagazineDetail detail = (MagazineDetail)map.get("detail");
						List<MagDetailItem> detailItems;
						if (detail != null) {
							detailItems = detail.getItems();
						} else {
							detailItems = (List<MagDetailItem>)map.get("detailList");
						}
						// No pages came back (the detail failed to load or lists none), so info stays
						// unfilled.
						if (detailItems == null) {
							return;
						}

						List<String> getUrls = new ArrayList<String>();
						// Each item adds three URLs in the order background, front, thumb. For
						// example, 2 items give 6 URLs.
						for (int i = 0, length = detailItems.size(); i < length; i++) {
							MagDetailItem magDetailItem = detailItems.get(i);
							getUrls.add((String)magDetailItem.getBackground());
							getUrls.add((String)magDetailItem.getFront());
							getUrls.add((String)magDetailItem.getThumb());
						}
						info.urls = getUrls;
						if (detail != null) {
							info.totalSize = detail.getFileSize();
						}
					}
				});

				// Unfilled info is returned as null, which ends the download as failed.
				return info.urls != null ? info : null;
			}

			@Override
			public void onUse(TemplateObject template) {
				// The current screen's extras are passed along with the chosen template under
				// magTemp; a new Bundle is used when there are none.
				Bundle bundle = ((BaseActivity)context).getIntent().getExtras();
				if (bundle == null) {
					bundle = new Bundle();
				}
				bundle.putParcelable("magTemp", template);
				PageState newState = new PageState();
				newState.setSavedState(bundle);
				((BaseActivity)context).launchByNameWithParams(newState, "com.galnovio.wonderfie.book.gui.FreeCombMagSelectImageActivity");
			}

			@Override
			public void onDownloaded(TemplateObject object) {
				MagazineDetail detail = MagDetailDao.loadDetail(null, object.getSeq());
				List<MagDetailItem> itmes = null;
				if (detail != null) {
					itmes = detail.getItems();
					// The Rows entry is dropped before the rest of the raw detail is merged into
					// the template's row data, because the page items are saved separately below.
					detail.getRawData().remove("Rows");
					object.getRowData().putAll(detail.getRawData());
				}
				new DownloadedTemplateStore().saveTemplate(object);
				// itmes stays null when the detail failed to load.
				new MagDetailDao().saveItems(object.getSeq(),itmes);
				WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.mag.temp.refresh");
			}

		});

		// Only the thumbnail opens the detail screen; the use button is driven by the controller.
		viewHolder.thumbView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				openDetail(magazine);
			}

		});

		return convertView;
	}

	private void openDetail(TemplateObject template) {
		String disable = ConfigManager.getInstance().getConfig("WonderfieSource", "disableDownloadForPaiDuoLa");
		// Comparing against the literal keeps a missing config value from throwing. Only the exact
		// text true shows the DownloadDialog instead of the detail screen.
		if ("true".equals(disable)) {
			new DownloadDialog((Activity)context).show();
		} else {
			Bundle bundle = ((BaseActivity)context).getIntent().getExtras();
			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putParcelable("magTemp", template);
			PageState newState = new PageState();
			newState.setSavedState(bundle);
			((BaseActivity)context).launchClassWithParams(newState, MagazineTemplateDetailActivity.class);
		}
	}

}
