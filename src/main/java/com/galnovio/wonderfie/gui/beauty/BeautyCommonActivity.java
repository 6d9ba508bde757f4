/*
 * Runs one of four brush-style retouch tools on the shared GraphManager picture, chosen by the
 * integer "type" extra. onInitViews binds views, makes a GrabCutSession under the files directory
 * the BeautyView's undo cache, and calls the matching setup method. That method sets the title,
 * seek bar range and brush size, and may show a one-time tip. The seek bar drives brush size, and
 * undo and redo go through the view and refresh button state from the session. OK commits the view
 * and stores its bitmap in GraphManager. A config value read at class load switches the PicBot
 * look.
 */
package com.galnovio.wonderfie.gui.beauty;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.beauty.BeautyView;
import com.galnovio.wonderfie.dialog.ImageTipDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiegraph.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BeautyCommonActivity extends BaseActivity implements View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener{

	/**
	 * Read once when the class loads and shared by all instances. "PicBot" selects other title
	 * layouts, drawables looked up by name, an extra compare control and custom BeautyView colors.
	 */
	private static final String uiMode ;
	static {
		uiMode = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
	}
	private TextView titleText;
	private SeekBar seekBar;
	private TextView resetTV;
	private MyImageView undoButton;
	private MyImageView redoButton;
	private MyImageView helpButton;
	private MyImageView okButton;
	private GrabCutSession graphCache;
	private TextView compareText;
	private BeautyView beautyView;
	/**
	 * Defaults to the acne code and is overwritten from the intent's "type" extra in onInitViews.
	 * Only the four codes handled there get a setup.
	 */
	private int beautyType = 2014120802;


	private void saveAndFinish(){// 切图完成后，点击确定输出图片
		trackEventById(R.string.ga_save);
		// The view is committed before getBitmap is read, and GraphManager is updated before
		// finish so the result is in place when RESULT_OK is delivered.
		beautyView.commit();
		
		Bitmap newGraphBmp = beautyView.getBitmap();
		GraphManager.getInstance().setBitmap(newGraphBmp);
		setResult(RESULT_OK, new Intent());
		finish();
		
	}
	
	/**
	 * Each button's icon and clickability follow canUndo and canRedo: PicBot mode looks its icons
	 * up by resource name, other modes use fixed drawables. This is also where undo and redo
	 * become clickable again after onClick disables them.
	 */
	private void updateUndoRedoState() {
		if (graphCache.canUndo()) {
			if(uiMode.equals("PicBot")){
				undoButton.setImageResource(getDrawableIdByName("graph_title_able_undo"));
			}else{
				undoButton.setImageResource(R.drawable.graph_matting_able_undo);
			}
			undoButton.setClickable(true);
		} else {
			if(uiMode.equals("PicBot")){
				undoButton.setImageResource(getDrawableIdByName("graph_title_unable_undo"));
			}else{
				undoButton.setImageResource(R.drawable.graph_matting_unable_undo);
			}
			undoButton.setClickable(false);
		}
		
		if (graphCache.canRedo()) {
			if(uiMode.equals("PicBot")){
				redoButton.setImageResource(getDrawableIdByName("graph_title_able_redo"));
			}else{
				redoButton.setImageResource(R.drawable.graph_matting_able_redo);
			}
			redoButton.setClickable(true);
		} else {
			if(uiMode.equals("PicBot")){
				redoButton.setImageResource(getDrawableIdByName("graph_title_unable_redo"));
			}else{
				redoButton.setImageResource(R.drawable.graph_matting_unable_redo);
			}
			redoButton.setClickable(false);
		}
	}

	private void undo() {// 点击撤销，切换到上一步
		beautyView.undo();
		updateUndoRedoState();
	}

	private void redo() {// 点击前进，切换到下一步
		beautyView.redo();
		updateUndoRedoState();
	}
	
	private void setActionBarLayout(int layoutResId) {// ActionBar样式
		LayoutInflater inflater = LayoutInflater.from(this);
		View titleLay = inflater.inflate(layoutResId, null);
		getActionBar().setCustomView(titleLay);
		// Layout params are read after setCustomView, since a view inflated with a null root has
		// none until the action bar assigns them; the width is then stretched to the screen width.
		titleLay.getLayoutParams().width = DeviceUtils.getActivityScreenWidth(this);
	}

	/**
	 * Builds a one-page ImageTipDialog from a single map holding the image, the text, its color
	 * and centered gravity.
	 */
	private void showTip(int imageResId, int descResId) {
		List<Map<String, Integer>> tipList = new ArrayList<Map<String,Integer>>();
		Map<String, Integer> tipMap = new HashMap<String, Integer>();
		tipMap.put(ImageTipDialog.KEY_IMAGE, imageResId);
		tipMap.put(ImageTipDialog.KEY_DESC, descResId);
		tipMap.put(ImageTipDialog.KEY_DESC_COLOR, getResources().getColor(R.color.graph_tip_desc));
		tipMap.put(ImageTipDialog.KEY_DESC_GRAVITY, Gravity.CENTER);
		tipList.add(tipMap);
		ImageTipDialog tipDialog = new ImageTipDialog(BeautyCommonActivity.this, tipList);
		tipDialog.show();
	}

	/**
	 * Returns true only the first time a key is seen. A missing key reads as true and the flag is
	 * written false at once with a synchronous commit, so every later call, including after a
	 * restart, returns false.
	 */
	private boolean shouldShowTip(String tipKey) {
		SharedPreferences preferences = getSharedPreferences("TIPS", MODE_PRIVATE);
		boolean should = preferences.getBoolean(tipKey, true);
		if (should) {
			preferences.edit().putBoolean(tipKey, false).commit();
		}
		return should;
	}

	private void setupAcne() {// 美容
		titleText.setText(R.string.wf_graph_common_acne);
		// For this tool brush size is progress + 20, so the range 0–15 gives 20–35 and the
		// starting progress 5 gives the 25 set below.
		seekBar.setMax(15);
		seekBar.setProgress(5);
		beautyView.setBrushSize(25);
		beautyView.setType(2014120802);
		if (shouldShowTip("AcneTip")) {
			showTip(R.drawable.graph_acne_tip, R.string.wf_graph_acne_tip);
		}
	}

	private void setupSlimming() {// 美体
		titleText.setText(R.string.wf_graph_common_slimming);
		// Here brush size is progress + 110: 0–100 maps to 110–210, and the start value 10 matches
		// the 120 set below.
		seekBar.setMax(100);
		seekBar.setProgress(10);
		beautyView.setBrushSize(120);
		beautyView.setType(2014120801);
		if (shouldShowTip("SlimmingTip")) {
			showTip(R.drawable.graph_slimming_tip, R.string.wf_graph_slimming_tip);
		}
	}

	private void setupEnlarger() {// 大眼
		titleText.setText(R.string.wf_graph_common_enlarger);
		// Progress + 20 again: 0–120 maps to 20–140, and progress 10 matches the brush size 30.
		seekBar.setMax(120);
		seekBar.setProgress(10);
		beautyView.setBrushSize(30);
		beautyView.setType(2014120800);
		if (shouldShowTip("EnlargerTip")) {
			showTip(R.drawable.graph_enlarger_tip, R.string.wf_graph_enlarger_tip);
		}
	}

	private void setupBreast() {// 丰胸
		// This tool has no undo, redo or help buttons, and no brush size. onProgressChanged
		// ignores its code, and the bar's final value reaches the view through
		// onStopTrackingTouch. tv_reset is hidden in PicBot mode, which wires iv_reset instead.
		redoButton.setVisibility(View.GONE);
		undoButton.setVisibility(View.GONE);
		if (uiMode.equals("PicBot")) {
			resetTV.setVisibility(View.GONE);
		} else {
			resetTV.setVisibility(View.VISIBLE);
		}
		helpButton.setVisibility(View.GONE);
		titleText.setText(R.string.wf_graph_common_breast);
		seekBar.setMax(100);
		seekBar.setProgress(0);
		beautyView.setType(2015010900);
		
		
	}
	

	/**
	 * 获取该帮助修图页面的Page name
	 */
	@Override
	protected String getPageName() {
		String actionArea = "";
		if(beautyType == 2014120802){
			actionArea = getString(R.string.ga_graph_edit_acne);
		}else if(beautyType == 2014120801){
			actionArea = getString(R.string.ga_graph_edit_slimming);
		}else if(beautyType == 2014120800){
			actionArea = getString(R.string.ga_graph_edit_enlarger);
		}else if(beautyType == 2015010900){
			actionArea = getString(R.string.ga_graph_edit_breast);
		}
		return actionArea;
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.graph_beautycommon;
	}
	
	public int getDrawableIdByName(String name) {
		Context ctx = getBaseContext();
		// getIdentifier returns 0 when the package has no drawable of that name.
		return getResources().getIdentifier(name, "drawable", ctx.getPackageName());
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		super.onInitViews(savedInstanceState);

		ImageView back_iv = (ImageView) findViewById(R.id.title_iv_back);
		back_iv.setOnClickListener(this);
		back_iv.setImageResource(R.drawable.basic_ic_title_close );

		undoButton = (MyImageView) findViewById(R.id.iv_undo);
		undoButton.setOnClickListener(this);
		// Undo and redo start disabled; updateUndoRedoState enables them once the session reports
		// a saved step.
		undoButton.setClickable(false);

		redoButton = (MyImageView) findViewById(R.id.iv_redo);
		redoButton.setOnClickListener(this);
		redoButton.setClickable(false);

		okButton = (MyImageView) findViewById(R.id.iv_ok);
		okButton.setOnClickListener(this);

		if(uiMode.equals("PicBot")){
			findViewById(R.id.picbot_title_compare).setOnTouchListener(this);
		}
		
		
		graphCache = new GrabCutSession(
				getFilesDir() + "/beauty/");
		graphCache.setStepListener(new GrabCutSession.StepListener() {

			@Override
			public void onStepSaved() {
				// The callback goes through runOnUiThread so the button updates run on the UI
				// thread whichever thread reports the step.
				BeautyCommonActivity.this.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						updateUndoRedoState();
					}
				});
			}
		});
		

		beautyView = (BeautyView) findViewById(R.id.bv_common);
		beautyView.setImageBitmap(GraphManager.getInstance().getBitmap());
		// The session becomes the view's cache, and its canUndo and canRedo drive the undo and
		// redo buttons.
		beautyView.setCacheHandle(graphCache);
		
		compareText = (TextView) findViewById(R.id.tv_compare);
		compareText.setOnTouchListener(this);
		titleText = (TextView) findViewById(R.id.tv_common);
		
		seekBar = (SeekBar) findViewById(R.id.sb_range);
		Drawable seekbarProgressStyle = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		Drawable seekbarThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		seekBar.setProgressDrawable(seekbarProgressStyle);
		seekBar.setThumb(seekbarThumb);
		seekBar.setOnSeekBarChangeListener(this);

		resetTV = (TextView) findViewById(R.id.tv_reset);
		resetTV.setOnClickListener(this);

		helpButton = (MyImageView) findViewById(R.id.iv_how);
		helpButton.setOnClickListener(this);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null && bundle.containsKey("type")) {
			beautyType = bundle.getInt("type");
		}
		// beautyType must be final before this dispatch, because onProgressChanged, which
		// setProgress inside each setup can trigger, branches on it too.
		if (beautyType == 2014120802) {
			setupAcne();
		} else if (beautyType == 2014120801) {
			setupSlimming();
		} else if (beautyType == 2014120800) {
			setupEnlarger();
		} else if (beautyType == 2015010900) {
			setupBreast();
		}
		
		//picBot加载资源
		if(uiMode.equals("PicBot")){
			findViewById(R.id.iv_reset).setOnClickListener(this);
			
			beautyView.setThumbnailBackgroundColor(0xff666666);
			beautyView.setThumbnailBorderColor(0xffffde00);
			beautyView.setCircleColor(0xffffde00);
			beautyView.setBreastBorderColor(0xffffffff);
			beautyView.setLineColor(0xffffde00);
			beautyView.setLineType(2017081600);
			
			Bitmap circleBmp=BitmapFactory.decodeResource(getResources(), R.drawable.graph_icon_slbar);
			beautyView.setCircleBitmap(circleBmp);
		}
		
	
	}

	@Override
	public void onClick(View v) {
		// The tapped view is disabled while its action runs so repeated taps are dropped. It is
		// re-enabled at the end except for undo and redo, whose clickability updateUndoRedoState
		// has just set from the session.
		v.setClickable(false);
		int viewId = v.getId();
		if (viewId == R.id.title_iv_back) {
			
			onBackPressed();
			
		} else if (viewId == R.id.iv_ok) {// 切图完成后，点击确定，输出图片
			saveAndFinish();
		} else if (viewId == R.id.iv_undo) {// 点击撤销，切换到上一步
			undo();
		} else if (viewId == R.id.iv_redo) {// 点击前进，切换到下一步
			redo();
		} else if (viewId == R.id.tv_reset || viewId == R.id.iv_reset) {// 点击重制
			beautyView.reset();
			seekBar.setProgress(0);
		} else if (viewId == R.id.iv_how) {// 查看帮助教程
			trackEventById(R.string.ga_graph_showtip);
			// Only three tools have a tip; the breast code matches none of these branches and its
			// help button is hidden.
			if (beautyType == 2014120802) {
				showTip(R.drawable.graph_acne_tip,R.string.wf_graph_acne_tip);
			} else if(beautyType == 2014120801){
				showTip(R.drawable.graph_slimming_tip, R.string.wf_graph_slimming_tip);
			} else if(beautyType == 2014120800){
				showTip(R.drawable.graph_enlarger_tip, R.string.wf_graph_enlarger_tip);
			}
		}
		if (viewId != R.id.iv_undo && viewId != R.id.iv_redo) {
			v.setClickable(true);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (graphCache != null) {
			// Deletes the undo steps cached under the beauty directory.
			graphCache.clearDirectory();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Maps progress to brush size per tool; the breast code and any unknown code leave the
		// brush unchanged.
		switch (beautyType) {
		case 2014120802:
		case 2014120800:
			beautyView.setBrushSize(progress+20);
			break;
		case 2014120801:
			beautyView.setBrushSize(progress+110);
			break;
		case 2015010900:
			break;
		default:
			break;
		}
		
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		beautyView.setSeekbarChange(true);
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		beautyView.setSeekbarChange(false);
		// The final progress is passed on when the drag ends, after the change flag is cleared.
		beautyView.setSeekbarEndProgress(seekBar.getProgress());
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Shared by tv_compare and, in PicBot mode, picbot_title_compare. Compare mode lasts while
		// the finger is down and ends on release or cancel. Returning true for every event keeps
		// the rest of the gesture coming here.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			beautyView.setCompare(true);
		}else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
			beautyView.setCompare(false);
		}
		return true;
	}
	@Override
	protected void setupTitleBar() {
		int layout = 0;
		if (uiMode.equals("PicBot")) {
			 layout = R.layout.graph_beauty_title;
		} else {
			 layout = R.layout.graph_grabcut_title;
		}
		setActionBarLayout(layout);
	}



}
