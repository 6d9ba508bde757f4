/*
 * Shows one star's detail page from a JSON string in the "stardetail" extra. The title is set to
 * the star name, a large image loads into a temp cache while a spinner shows, and the view link
 * opens the origin url. The portrait menu action downloads the PNG to the portrait folder as the
 * md5 of its url plus ".png", then opens the photo preview and tells the gallery and history about
 * the new file. The temp image cache is cleared in onDestroy.
 */
package com.galnovio.wonderfie.source.star;

import android.os.Bundle;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfiesource.R;

import org.json.JSONException;
import org.json.JSONObject;

public class StarDetailActivity extends BaseActivity implements View.OnClickListener{

	private String pngUrl;
	private String imageOrigin;
	private ImageDisplayer imageLoader;

	@Override
	protected int getLayoutResId() {
		return R.layout.star_detail;
	}

	@Override
    protected String getPageName() {
        return getString(R.string.ga_star_detail);
    }

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// The launching intent must carry "stardetail", which StarJs puts there.
		String starDetail = getIntent().getExtras().getString("stardetail");
		
		try {
			Logger.debug(getClass(), starDetail);
			JSONObject jsonObject = new JSONObject(starDetail);
			// Each field is read with "" passed as the default value.
			String starName = AppUtils.getString(jsonObject, "star_name", "");
			getTitleView().setText(starName);
			imageOrigin = AppUtils.getString(jsonObject, "img-origin", "");
			findViewById(R.id.tv_view).setOnClickListener(this);
			ImageView ivImage = (ImageView) findViewById(R.id.iv_image);
			String imgl = AppUtils.getString(jsonObject, "img-l", "");
			String cacheDir = FileStorage.getStarTempDir();
			// Images go into the star temp directory, which onDestroy clears through this loader.
			imageLoader = new ImageDisplayer(cacheDir);
			imageLoader.displayAndDownload(imgl, ivImage,
					new MessageCallback() {
						@Override
						public void handleCallBack(Message caller, Message result) {
							// Callbacks can arrive while the activity is finishing, and this check
							// skips view work then. Both paths hide the spinner, and only the
							// failure path also shows the network error toast.
							if (isFinishing()) return;
							findViewById(R.id.pb_loading).setVisibility(
									View.GONE);
						}
					},
					new MessageCallback() {
						@Override
						public void handleCallBack(Message caller, Message result) {
							if (isFinishing()) return;
							findViewById(R.id.pb_loading).setVisibility(
									View.GONE);
							Toast.makeText(getApplicationContext(),
									R.string.wf_basic_network_error,
									Toast.LENGTH_SHORT).show();
						}
					});
			
			// Kept for the portrait menu action.
			pngUrl = AppUtils.getString(jsonObject, "png", "");
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.tv_view) {
			trackEvent(R.string.ga_star_view_orig, imageOrigin);
			IntentUtils.openUrl(this, imageOrigin);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.star_detail, menu);
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (imageLoader != null) {
			imageLoader.clearDiskCache();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_portrait) {
			WFApp.getInstance().showProgress(this, "", "", true);
			// The name comes from the md5 of the url, so the same star's PNG always goes to the
			// same path.
			final String path = FileStorage.getPortraitDir() + AppUtils.md5(pngUrl.getBytes()) + ".png";
			if (imageLoader != null) {
				imageLoader.downloadImageTo(pngUrl, path, 
						new MessageCallback() {
							
							@Override
							public void handleCallBack(Message caller, Message result) {
								// Runs only after the PNG is written to path, which is then passed
								// to the preview with the ChooseUse and history flags.
								if (isFinishing()) return;
								WFApp.getInstance().dismissProgress();
								Bundle bundle = new Bundle();
								bundle.putString("filepath", path);
								bundle.putBoolean("ChooseUse", true);
								bundle.putBoolean("history", true);
								PageState pageState = new PageState();
								pageState.setSavedState(bundle);
								launchByNameWithParams(pageState, "com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity");
								// Asks ActivityStack to close the activities above the star list
								// once the preview is launched.
								ActivityStack.getInstance().finishAbove(StarListActivity.class);
								// Media scan and change notices make the new file appear in
								// galleries and in the history view.
								AppUtils.scanImages(WFApp.getInstance(), new String[] {path}, true);
								PhotoUtils.notifyPhotosChanged();
								WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.history.refresh");
								trackEvent(R.string.ga_star_portrait, pngUrl);
							}
						}, new MessageCallback() {
							
							@Override
							public void handleCallBack(Message caller, Message result) {
								if (isFinishing()) return;
								WFApp.getInstance().dismissProgress();
								Toast.makeText(getApplicationContext(), R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
							}
						});
			}
			// The item counts as handled even when no loader exists.
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
