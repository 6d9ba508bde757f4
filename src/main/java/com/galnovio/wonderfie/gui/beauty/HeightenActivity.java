/*
 * Lets the user stretch part of the shared GraphManager picture with a seek bar over a
 * HeightenView, then stores the view's result back in GraphManager. The view clamps each drag, and
 * a toast warns once per drag when the limit is hit. Reset and the view's adjustment callback put
 * the bar back to 0, and a press-and-hold control shows the comparison. A config value read at
 * class load chooses between a PicBot title bar with its own OK and back buttons and the base
 * title bar with a save menu item.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.view.HeightenView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfiegraph.R;

public class HeightenActivity extends BaseActivity implements View.OnClickListener {

	private HeightenView heightenView;
	private SeekBar seekBar;
	private TextView resetButton;
	private MyImageView resetImage;
	private TextView compareText;
	/**
	 * Set once the limit toast has shown so it appears once per drag; cleared when the drag stops
	 * or progress is back within the limit.
	 */
	private boolean maxToast = false;
	/**
	 * Read once at class load and shared by all instances.
	 */
	private static final String uiMode ;
	static {
		uiMode = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
	}

	private void saveAndFinish() {
		// The view is committed before getTaller is read, and GraphManager is updated before
		// finish so the result is in place when RESULT_OK is delivered.
		heightenView.commit();
		trackEventById(R.string.ga_save);
		Bitmap newGraphBmp = heightenView.getTaller();
		GraphManager.getInstance().setBitmap(newGraphBmp);
		setResult(RESULT_OK, new Intent());
		finish();
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_edit_heighten);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.graph_heighten;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		super.onInitViews(savedInstanceState);
		heightenView = (HeightenView) findViewById(R.id.hv_taller);
		heightenView.setImageBitmap(GraphManager.getInstance().getBitmap());
		heightenView.setTipsText(getString(R.string.wf_graph_heighten_rect_tip));
		ImageDisplayer displayer = new ImageDisplayer();
		
		heightenView.setLineBitmap(displayer.loadBitmap(R.drawable.graph_icon_dbarrow));
		heightenView.setOnLinstener(new HeightenView.HeightenListener() {
			
			@Override
			public void onAdjusted() {
				// When the view reports an adjustment the bar returns to 0. This setProgress is
				// not from the user, so onProgressChanged skips it.
				seekBar.setProgress(0);
			}
		});
		if(uiMode.equals("PicBot")){
			heightenView.setLineColor(0xffaaaaaa);
			resetImage = (MyImageView) findViewById(R.id.iv_reset);
			resetImage.setOnClickListener(this);
		}
		
		seekBar = (SeekBar) findViewById(R.id.sb_taller);
		Drawable seekbarProgressStyle = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		Drawable seekbarThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		seekBar.setProgressDrawable(seekbarProgressStyle);
		seekBar.setThumb(seekbarThumb);
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				heightenView.setChange(false);
				maxToast = false;
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				heightenView.setChange(true);
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				// Changes made by code, such as clamping, reset and onAdjusted, report fromUser
				// false and are skipped, so they never call heighten again.
				if (!fromUser) {
					return;
				}
				// clampOffset bounds the requested offset. For example, if it maps 80 to 60, the
				// view heightens by 60, the bar snaps back to 60 and the toast shows once.
				int clampProgress = heightenView.clampOffset(progress);
				heightenView.heighten(clampProgress);
				if (progress > clampProgress) {
					seekBar.setProgress(clampProgress);
					if (!maxToast) {
						Toast.makeText(HeightenActivity.this, R.string.wf_graph_heighten_max, Toast.LENGTH_SHORT).show();
						maxToast = true;
					}
				}else{
					maxToast = false;
				}
			}
		});

		resetButton = (TextView) findViewById(R.id.tv_reset);
		resetButton.setOnClickListener(this);
		
		compareText = (TextView) findViewById(R.id.tv_compare);
		compareText.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Compare mode lasts while the finger is down; returning true for every event
				// keeps the release coming to this listener.
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					boolean compare = true;
					heightenView.setCompare(compare);
				}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
					boolean compare = false;
					heightenView.setCompare(compare);
				}
				return true;
			}
		});
	}
	
	@Override
	protected String getTitleText() {
		if(uiMode.equals("PicBot")){
			// PicBot mode gets an empty title text.
			return "";
		}
		return getString(R.string.wf_graph_edit_shoes);
	}

	@Override
	public void onClick(View v) {
		int viewId = v.getId();
		// Both reset controls share this branch; iv_reset is only wired in PicBot mode.
		if (viewId == R.id.tv_reset || viewId == R.id.iv_reset) {
			heightenView.reset();
			seekBar.setProgress(0);
		}
		// These two ids belong to the PicBot title bar, whose buttons are wired in setupTitleBar.
		if(viewId == R.id.picbot_title_ok){
			saveAndFinish();
		}else if(viewId == R.id.picbot_title_back){
			onBackPressed();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// PicBot mode saves from its title OK button, so the save menu item is only added in other
		// modes.
		if(uiMode.equals("PicBot")){
			return super.onCreateOptionsMenu(menu);
		}else{
			getMenuInflater().inflate(R.menu.basic_menu_ic_save, menu);
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (heightenView != null) {
			heightenView.release();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			saveAndFinish();
		}
		return super.onOptionsItemSelected(item);
	}
	
	@Override
	protected void setupTitleBar() {
		if (uiMode.equals("PicBot")) {
			LayoutInflater inflater = LayoutInflater.from(this);
			View titleLay = inflater.inflate(R.layout.graph_common_title, null);
			getActionBar().setCustomView(titleLay);
			// Width is set after setCustomView, which gives the inflated view its layout params.
			titleLay.getLayoutParams().width = DeviceUtils.getActivityScreenWidth(this);
			
			titleLay.findViewById(R.id.picbot_title_ok).setOnClickListener(this);
			titleLay.findViewById(R.id.picbot_title_back).setOnClickListener(this);
			
		} else {
			super.setupTitleBar();
		}
	}

}
