/*
 * Backs a grid of downloadable background templates, where each cell shows a thumbnail, a use
 * button and a download progress bar. getView reuses cells through a ViewHolder, loads the
 * thumbnail with the shared ImageDisplayer and gives the button and bar to a
 * DownloadButtonController bound to the item. When a download finishes, the template is saved to
 * the DownloadedTemplateStore and a refresh action is sent. Using a template returns it to the
 * hosting activity as its result and finishes that activity.
 */
package com.galnovio.wonderfie.source.scene;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.template.downloader.DownloadButtonController;
import com.galnovio.wonderfie.template.downloader.DownloadManager;
import com.galnovio.wonderfie.template.object.TemplateObject;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiesource.R;

import java.util.List;

public class SceneGridAdapter extends BaseAdapter{

	
	private List<TemplateObject> scenes;
	private LayoutInflater inflater;
	private Context context;
	private Drawable placeholder;
	private int thumbWidth;
	private int thumbHeight;
	private DownloadedTemplateStore templateManager;
	private int templateType;
	private ImageDisplayer imageLoader;

	class ViewHolder{
		ImageView thumb;
		Button useButton;
		ProgressBar progressBar;
	}

	/**
	 * The context must be an Activity, because onUse casts it to set the result and finish. Errors
	 * during setup are caught and printed, so later fields may stay null.
	 */
	public SceneGridAdapter(Context context, List<TemplateObject> scenes,
			int type) {
		super();
		try {
			this.context = context;
			this.scenes = scenes;
			inflater = LayoutInflater.from(context);
			placeholder = new ColorDrawable(Color.GRAY);
			// 80 by 120 dp, turned into pixels once and applied to each newly inflated cell.
			thumbWidth = AppUtils.dpToPixels(context, 80);
			thumbHeight = AppUtils.dpToPixels(context, 120);
			this.templateManager = new DownloadedTemplateStore();
			this.templateType = type;
			imageLoader = new ImageDisplayer(placeholder, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public int getCount() {
		if (scenes != null) {
			return scenes.size();
		}
		return 0;
	}

	@Override
	public Object getItem(int position) {
		if (scenes == null) {
			return null;
		}
		return scenes.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int position, View convertView,
			final ViewGroup parent) {
		ViewHolder holder = null;
		// Child views are looked up only when a cell is inflated and are kept in the tag, so
		// reused cells skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.template_online_grid_item, null);
			holder = new ViewHolder();
			holder.thumb = (ImageView) convertView
					.findViewById(R.id.iv_temp_image);
			holder.thumb.getLayoutParams().width = thumbWidth;
			holder.thumb.getLayoutParams().height = thumbHeight;
			holder.useButton = (Button) convertView.findViewById(R.id.btn_use);
			holder.progressBar = (ProgressBar) convertView
					.findViewById(R.id.pb_download);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Each item is cast to Scene, so the list must hold Scene instances.
		final Scene scene = (Scene) scenes.get(position);
		imageLoader.displayImage(scene.getThumb().toString(), holder.thumb);
		// A new controller is made on every bind, so a reused cell's button follows the item it
		// now shows.
		final DownloadButtonController buttonController = new DownloadButtonController(
				templateManager, holder.useButton, holder.progressBar);
		buttonController.bind(scene,
				new DownloadButtonController.Listener() {

					@Override
					public DownloadManager.DownloadInfo getDownloadInfo() {
						// Gives the controller the expected total size and the image urls to
						// fetch.
						DownloadManager.DownloadInfo downloadInfo = new DownloadManager.DownloadInfo();
						downloadInfo.totalSize = scene.getFsize();
						downloadInfo.urls = scene.getDownloadImages();
						return downloadInfo;
					}

					@Override
					public void onUse(TemplateObject template) {
						Intent intent = new Intent();
						Bundle bundle = new Bundle();
						// The caller reads the chosen template from the "selectedBg" key.
						bundle.putParcelable("selectedBg", template);
						intent.putExtras(bundle);
						((Activity) context).setResult(
								Activity.RESULT_OK, intent);
						((Activity) context).finish();
					}

					@Override
					public boolean isHidden() {
						return false;
					}

					@Override
					public void onDownloaded(TemplateObject template) {
						templateManager.saveTemplate(template);
						WFApp.getInstance().sendAction(
								"com.galnovio.wonderfie.action.scene.temp.refresh");
					}
				});
		// Tapping the thumbnail does the same primary action as the button.
		holder.thumb.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				buttonController.onPrimaryClick();
			}
		});

		return convertView;
	}
}
