/*
 * Cuts a subject out of an image on an Android screen. Two drawing views share one GrabCutSession
 * step cache. The grab-cut view serves the select, clear and curve tools, and the matting view
 * serves the brush and eraser. Switching between the two groups passes the mask, rect, scale and
 * modified flag from the outgoing view to the incoming one. Intent extras pick the source image
 * and whether the result goes back to the caller or on to a follow-up screen. A file already in
 * the portrait directory reopens its earlier session and history. Saving composites the mask on a
 * worker thread, writes a PNG, then finishes on the UI thread.
 */
package com.galnovio.wonderfie.gui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.view.GrabCutSession;
import com.galnovio.graphlibray.view.GrabCutView;
import com.galnovio.graphlibray.view.MattingView;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.graphlibray.view.PenView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.dialog.ImageTipDialog;
import com.galnovio.wonderfie.ui.ViewHelper;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageEditLauncher;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GrabCutActivity extends BaseActivity implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, MattingView.MattingListener, PenView.SizeChangeListener {

	/**
	 * Read once when the class loads; every PicBot check in this class compares against this
	 * value.
	 */
	private static final String uiStyle = ConfigManager.getInstance().getConfig("GalleryUi", "ui");
	private GrabCutView grabCutView;   //抠图视图
	/**
	 * Per-tool counters, raised each time the session reports a saved step, and sent as one
	 * analytics label when saving.
	 */
	private int foreCount = 0;
	private int backCount = 0;
	private int circleCount = 0;
	private int daubCount = 0;
	private int eraserCount = 0;
	private RelativeLayout clearLayout, selectLayout, curveLayout, brushLayout, eraserLayout;  //背景清除、 前景选中、区域、笔刷、橡皮擦
	private SeekBar penSizeSeekBar;   //画笔大小滑动条
	private LinearLayout penSizeLayout;
	private MattingView mattingView;    //涂抹抠图编辑View
	private View currentTool;  //当前选中的工具
	private PenView penView;
	
	private MyImageView okButton, undoButton, redoButton, howButton;
	private TextView nextText;
	private TextView penSizeNameText;
	
	private String filePath;  //需要抠图的文件路径
	private Bundle extras;  

	/**
	 * Session kept under the files directory at "/grubcut/<imageId>/"; it stays null when
	 * onInitViews leaves early for a missing input file.
	 */
	private GrabCutSession editCache;
	private String imageId;
	private boolean isEditingSaved = false;
	/**
	 * Set to the reopened session's bitmap count; leaving with back trims the cache to this count,
	 * so only steps made in this visit are dropped.
	 */
	private int savedUndoStep = 0;  //进入前已有的撤销步骤
	
	/**
	 * Stays "Return" unless the intent sets "UseFor"; "ChangeBackground" swaps the OK icon for the
	 * next text, and any value other than "Return" goes on to a preview screen after saving.
	 */
	private String useFor = "Return";
	
	/**
	 * The icon and the clickable flag both follow the session, and onClick leaves undo and redo as
	 * this method set them.
	 */
	private void updateUndoRedoState() {   //更新撤销、重做按钮状态
		if(editCache.canUndo()){
			undoButton.setImageResource(R.drawable.graph_matting_able_undo);
			undoButton.setClickable(true);
		}else{
			undoButton.setImageResource(R.drawable.graph_matting_unable_undo);
			undoButton.setClickable(false);
		}

		if(editCache.canRedo()){
			redoButton.setImageResource(R.drawable.graph_matting_able_redo);
			redoButton.setClickable(true);
		}else{
			redoButton.setImageResource(R.drawable.graph_matting_unable_redo);
			redoButton.setClickable(false);
		}
	}
	
	/**
	 * Routes to the view of the active tool group: index 0 is the grab-cut view, index 1 is the
	 * matting view.
	 */
	private void undoStroke() {   //撤销一步
		int index = getToolIndex(currentTool);
		if(index == 0) {
			grabCutView.undo();
		}else if(index == 1) {
			mattingView.undo();
		}
		updateUndoRedoState();
	}

	private void redoStroke() {    //重做一步
		int index = getToolIndex(currentTool);
		if(index == 0) {
			grabCutView.redo();
		}else if(index == 1) {
			mattingView.redo();
		}
		updateUndoRedoState();
	}
	
	private void showOriginalMissingDialog() {    //原始文件不存在对话框
		ButtonDialog dialog = new ButtonDialog(this);
		dialog.setCancelable(false);
		dialog.setMessage(R.string.wf_graph_matting_nofind_original);
		// Only OK closes the screen; the null cancel listener keeps the user here.
		dialog.setPositiveButton(android.R.string.ok, new ButtonDialog.ButtonClickListener() {
			@Override
			public void onClick(View button) {
				finish();
			}
		});
		dialog.setNegativeButton(android.R.string.cancel, null);
		dialog.show();
	}
	
	/**
	 * Writes the GraphManager bitmap as org.png into the session directory off the UI thread, then
	 * records its path so a later reopen finds it through readFilename; an IOException is only
	 * printed.
	 */
	private void saveOriginalToCache() {      //缓存原图
		new Thread(new Runnable() {
			@Override
			public void run() {
				String filepath = editCache.getDirectory() + "org.png";
				try {
					BitmapUtils.saveAsPng(GraphManager.getInstance().getBitmap(), filepath);
					editCache.saveFilename(filepath);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
	
	/**
	 * Brush and eraser map to 1; select, clear, curve and a null tool map to 0.
	 */
	private int getToolIndex(View tool) {
		int index = 0;
		if(tool == brushLayout || tool == eraserLayout) {
			index = 1;
		}
		return index;
	}

	/**
	 * Carries editing state across groups. Rect and scale are always copied, but the mask is
	 * copied only when the outgoing view was modified, or when the matting view has no mask yet.
	 * The matting view borrows its background from the grab-cut view the first time it is shown.
	 */
	private void swapToolState(int oldIndex, int newIndex) {    //交替工具显示
		Bitmap bitmap = null;
		Rect rect = null;
		float scale = 1;
		boolean modify = false;
		if(oldIndex == 0) {
			bitmap = grabCutView.getMaskBitmap();
			rect   = grabCutView.getRect();
			scale  = grabCutView.getScale();
			modify = grabCutView.getModife();
			grabCutView.setVisibility(View.GONE);
		}else if(oldIndex == 1) {
			bitmap = mattingView.getMaskBitmap();
			rect   = mattingView.getRect();
			scale  = mattingView.getScale();
			modify = mattingView.getModife();
			mattingView.setVisibility(View.GONE);
			penSizeLayout.setVisibility(View.GONE);
		}
		if(newIndex == 0) {
			if(modify) {
				grabCutView.setMaskBitmap(bitmap);
			}
			grabCutView.setRect(rect);
			grabCutView.setScale(scale);
			grabCutView.setModife(false);
			grabCutView.setFirst(false);
			grabCutView.setVisibility(View.VISIBLE);
		}else if(newIndex == 1) {
			if(mattingView.getBackGroundImage() == null) {
				mattingView.setBackGroundImage(grabCutView.getBackGroundImage());
			}
			if(modify || mattingView.getMaskBitmap() == null) {
				mattingView.setMaskBitmap(bitmap);
			}
			mattingView.setRect(rect);
			mattingView.setScale(scale);
			mattingView.setModife(false);
			mattingView.setVisibility(View.VISIBLE);
			penSizeLayout.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected int getLayoutResId() {   //设置页面布局
		return R.layout.graph_grabcut;
	}

	@Override
	protected void setupTitleBar() {     //设置顶端标题栏
		// Layout params are read only after setCustomView, because inflating with a null parent
		// leaves the view without any.
		View view = LayoutInflater.from(this).inflate(R.layout.graph_grabcut_title, null);
		getActionBar().setCustomView(view);
		view.getLayoutParams().width = DeviceUtils.getActivityScreenWidth(this);
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {  //初始化工作
		// Reads "UseFor" and "filepath"; without extras, filePath stays null and the image comes
		// from GraphManager.
		extras=getIntent().getExtras();
		if (extras != null) {
			if(extras.containsKey("UseFor")){
				useFor = extras.getString("UseFor");
			}
			filePath = extras.getString("filepath");
		}
		
		grabCutView = (GrabCutView) findViewById(R.id.gcv_grab);
		findViewById(R.id.title_iv_back).setOnClickListener(this);
		(okButton = (MyImageView)findViewById(R.id.iv_ok)).setOnClickListener(this);
		(undoButton = (MyImageView)findViewById(R.id.iv_undo)).setOnClickListener(this);
		undoButton.setClickable(false);
		(redoButton = (MyImageView)findViewById(R.id.iv_redo)).setOnClickListener(this);
		(redoButton).setClickable(false);
		(nextText = (TextView)findViewById(R.id.tv_next)).setOnClickListener(this);
		(selectLayout = (RelativeLayout)findViewById(R.id.btn_select)).setOnClickListener(this);
		(clearLayout = (RelativeLayout)findViewById(R.id.btn_clear)).setOnClickListener(this);
		(curveLayout = (RelativeLayout)findViewById(R.id.btn_curve)).setOnClickListener(this);
		(mattingView = (MattingView) findViewById(R.id.mv_matting)).setOnMyTouchListener(this);
		
		String template=ConfigManager.getInstance().getConfig("GalleryUi", "ui");
		penSizeSeekBar = (SeekBar) findViewById(R.id.sb_pensize);
		// PicBot 使用自己的标题按钮，其他界面设置滑动条样式
		if(template.equals("PicBot")){
			findViewById(R.id.picbot_title_tv_back).setOnClickListener(this);	
			findViewById(R.id.picbot_title_iv_ok).setOnClickListener(this);
		}else{
			
			
			this.stylePenSizeSeekBar();	
		}
		penView = (PenView) findViewById(R.id.pv_pen);
		if(uiStyle.equals("PicBot")){
			penView.setPenColor(Color.WHITE);
		}
		penSizeLayout = (LinearLayout) findViewById(R.id.ll_pensize);
		penSizeSeekBar.setOnSeekBarChangeListener(this);
		penView.setOnSizeChangeLinstener(this);
		(brushLayout = (RelativeLayout)findViewById(R.id.btn_brush)).setOnClickListener(this);
		(eraserLayout = (RelativeLayout)findViewById(R.id.btn_eraser)).setOnClickListener(this);
		penSizeNameText = (TextView)findViewById(R.id.pen_size_name);
		if(penSizeNameText !=null)
			penSizeNameText.setOnClickListener(this);
		
		(howButton = (MyImageView)findViewById(R.id.iv_how)).setOnClickListener(this);

		// consumeTipFlag runs first in the condition, so the flag is cleared even when PicBot
		// suppresses the tip.
		if(consumeTipFlag("GrabCutTip") && !uiStyle.equals("PicBot")){
			showTipDialog(R.drawable.graph_grabcut_tip,R.string.wf_graph_grabcut_tip);
		}
		// Three cases. A named file that is missing closes the screen. A file inside the portrait
		// directory reopens its session by base name and swaps filePath for the original it
		// recorded. Anything else starts a new session.
		if(!TextUtils.isEmpty(filePath) && !new File(filePath).exists()) {
			Toast.makeText(this, R.string.wf_basic_file_not_exist, Toast.LENGTH_LONG).show();
			// editCache is still null here, so onBackPressed skips the cache cleanup.
			onBackPressed();
			return;
		}else if(!TextUtils.isEmpty(filePath) && filePath.startsWith(FileStorage.getPortraitDir())) {
			
			isEditingSaved = true;
			imageId = GrabCutSession.getBaseName(filePath);
			editCache = new GrabCutSession(getFilesDir() + "/grubcut/" + imageId + "/");
			filePath = editCache.readFilename();
			if(TextUtils.isEmpty(filePath) || !new File(filePath).exists()) {
				showOriginalMissingDialog();
				return;
			}
			savedUndoStep = editCache.countBitmaps();

		}else {
			// Timestamped id, for example "IMG_" followed by the current millisecond value.
			imageId = "IMG_" + new Date().getTime();
			editCache = new GrabCutSession(getFilesDir() + "/grubcut/" + imageId + "/");
			if(!TextUtils.isEmpty(filePath))
				editCache.saveFilename(filePath);
		}
		// Step notifications are posted to the UI thread because updateUndoRedoState changes button
		// views.
		editCache.setStepListener(new GrabCutSession.StepListener() {
			
			@Override
			public void onStepSaved() {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						if(currentTool == selectLayout){
							foreCount++;
						}else if(currentTool == clearLayout){
							backCount++;
						}else if(currentTool == eraserLayout){
							daubCount++;
						}else if(currentTool == brushLayout){
							eraserCount++;
						}else if(currentTool == curveLayout){
							circleCount++;
						}
						updateUndoRedoState();
					}
				});
			}
		});
		grabCutView.setCacheHandle(editCache);
		grabCutView.setHints(getString(R.string.wf_graph_matting_already_selected), getString(R.string.wf_graph_matting_already_remove));
		mattingView.setCacheHandle(editCache);

		// With no path, the in-memory bitmap is also written to the cache, so a later reopen has
		// an original to load.
		if(!TextUtils.isEmpty(filePath)) {
			grabCutView.setBackGroundPath(filePath);
		}else {
			if(GraphManager.getInstance().getBitmap() != null) {
				grabCutView.setBackGroundImage(GraphManager.getInstance().getBitmap());
				saveOriginalToCache();
			}
		}
		
		// Puts the grab-cut view at the restored step, so undo can walk back through the earlier
		// visit's steps.
		if(isEditingSaved) {
			grabCutView.setCacheStep(savedUndoStep);
			updateUndoRedoState();
		}
		
		// Starts on the select tool without calling setToolActive, so its layout keeps whatever
		// look the layout file gives it.
		currentTool = selectLayout;
		
		if(useFor.equals("ChangeBackground")) {
			okButton.setVisibility(View.GONE);
			nextText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		if(editCache != null) {  //如果不存在曾进入时已有历史步骤，则清空整个缓存
			// A reopened session keeps its older steps and loses only the newer ones.
			if(isEditingSaved)
				editCache.cleanFilesBeyond(savedUndoStep);
			else
				editCache.clearDirectory();
		}
		super.onBackPressed();
	}

	@Override
	public void onClick(View button) {
			// The tapped view is disabled during handling and re-enabled at the end of this
			// method, before any background save finishes. Undo and redo keep the state that
			// updateUndoRedoState gave them.
			button.setClickable(false);
			int id = button.getId();
			// Dispatches on the view id; the PicBot title buttons reach the same save and back
			// actions as the standard ones.
			if (id == R.id.title_iv_back) {
				onBackPressed();
			} else if (id == R.id.iv_ok || id == R.id.tv_next) {
				saveResult();
			} else if (id == R.id.btn_select || id == R.id.btn_clear || id == R.id.btn_curve
					|| id == R.id.btn_brush || id == R.id.btn_eraser) {
				// In PicBot, the bubble panel is re-centred on the tapped brush or eraser before
				// the tool switches.
				if(uiStyle.equals("PicBot")){
					if(button.getId() == R.id.btn_eraser){
						// PicBot 时的处理
						((BubbleLinearLayout)penSizeLayout).setMidByView(eraserLayout);
						if(uiStyle.equals("PicBot"))
						this.penSizeNameText.setText("BRUSH SIZE");
					}else if( button.getId() == R.id.btn_brush){
							// PicBot 时的处理
						((BubbleLinearLayout)penSizeLayout).setMidByView(brushLayout);
						if(uiStyle.equals("PicBot"))
						this.penSizeNameText.setText("ERASER SIZE");
					}
					((BubbleLinearLayout)penSizeLayout).applyBottomPadding(0);
				}
				selectTool(button);
			} else if (id == R.id.iv_undo) {
				undoStroke();
			} else if (id == R.id.iv_redo) {
				redoStroke();
			} else if (id == R.id.iv_how) {
				trackEventById(R.string.ga_graph_showtip);
				int tipImageId,tipDescId;
				if(currentTool != curveLayout) {
					tipImageId = R.drawable.graph_grabcut_tip;
					tipDescId = R.string.wf_graph_grabcut_tip;
				}else {
					tipImageId = R.drawable.graph_curve_tip;
					tipDescId = R.string.wf_graph_curve_tip;
				}
				showTipDialog(tipImageId, tipDescId);
			} else if (id == R.id.picbot_title_iv_ok) {
				this.saveResult();
			} else if (id == R.id.picbot_title_tv_back) {
				this.onBackPressed();
			}
			
		if (id != R.id.iv_undo && id != R.id.iv_redo) {
			button.setClickable(true);
		}
	}

	/**
	 * Expects child 0 to be the label and child 1 the icon, whose tag holds a base drawable name.
	 * The active state looks up that name with "_active" added, and an id of 0 or less leaves the
	 * icon as it is.
	 */
	private void setToolActive(View tool, boolean active) {     // 点击按钮修改按钮视觉效果
		ImageView toolImage = (ImageView) ((RelativeLayout) tool).getChildAt(1);
		TextView toolText = (TextView) ((RelativeLayout) tool).getChildAt(0);
		String normalName = toolImage.getTag().toString();
		if(active) {
			toolText.setTextColor(getResources().getColor(R.color.text_active));
			normalName += "_active";
		}else {
			toolText.setTextColor(getResources().getColor(R.color.text_normal));
		}

		int id = WFApp.getInstance().getDrawableId(normalName);
		if (id > 0) {
			toolImage.setImageResource(id);
		}
	}

	/**
	 * Returns true only the first time a key is asked for, storing false at once with a
	 * synchronous commit so the tip is not shown again.
	 */
	private boolean consumeTipFlag(String key) {
		String filename = "TIPS";
		SharedPreferences sp = getSharedPreferences(filename, Context.MODE_PRIVATE);
		boolean ret = sp.getBoolean(key, true);
		if(ret) {
			sp.edit().putBoolean(key, false).commit();
		}
		return ret;
	}
	
	private void showTipDialog(int imageId, int descId) {
		List<Map<String, Integer>> tips = new ArrayList<Map<String, Integer>>();
		Map<String, Integer>tip = new HashMap<String, Integer>();
		tip.put(ImageTipDialog.KEY_IMAGE, imageId);
		tip.put(ImageTipDialog.KEY_DESC, descId);
		tip.put(ImageTipDialog.KEY_DESC_COLOR, getResources().getColor(R.color.graph_tip_desc));
		tip.put(ImageTipDialog.KEY_DESC_GRAVITY, Gravity.CENTER);
		tips.add(tip);
		ImageTipDialog itD=new ImageTipDialog(this, tips);
		itD.show();
	}
	
	/**
	 * Tapping the current tool does nothing. Views are swapped only when the tool group changes.
	 * The grab-cut view takes pen types 0, 1 and 2 for select, clear and curve, and the matting
	 * view takes painter types 2 and 5 for brush and eraser.
	 */
	private void selectTool(View newTool) {   //选择前景 背景 区域 画笔 橡皮擦
		View oldTool = currentTool;
		if(oldTool == newTool) {
			return;
		}
		int oldIndex = getToolIndex(oldTool);
		int newIndex = getToolIndex(newTool);
		if(oldIndex != newIndex) {
			swapToolState(oldIndex, newIndex);
		}
		setToolActive(currentTool, false);
		currentTool = newTool;
		setToolActive(newTool, true);
		
		if(currentTool == selectLayout) {
			grabCutView.setPenType(0);
		}else if(currentTool == clearLayout) {
			grabCutView.setPenType(1);
		}else if(currentTool == curveLayout) {
			grabCutView.setPenType(2);
			if(consumeTipFlag("GrabCutCurveTip") && !uiStyle.equals("PicBot")) {
				showTipDialog(R.drawable.graph_curve_tip, R.string.wf_graph_curve_tip);
			}
		}else if(currentTool == brushLayout) {
			mattingView.setCurrentPainterType(2);
		}else if(currentTool == eraserLayout) {
			mattingView.setCurrentPainterType(5);
		}
	}
	private void stylePenSizeSeekBar() {// 设置画笔大小滑动条样式
		Drawable seekbarDrawable = getResources().getDrawable(R.drawable.graph_seekbar_progress_style);
		Drawable thumbDrawable = getResources().getDrawable(R.drawable.graph_seekbar_thumb);
		penSizeSeekBar.setProgressDrawable(seekbarDrawable);
		penSizeSeekBar.setThumb(thumbDrawable);

	}

	/**
	 * Takes the mask from whichever view is active, so unswapped strokes in the other group are
	 * not used; the grab-cut view combines it with the original at filePath.
	 */
	private Bitmap compositeResult() {   //合成图像
		Bitmap bm = null;
		int id = getToolIndex(currentTool);
		if(id == 0) {
			bm = grabCutView.getMaskBitmap();
		}else if(id == 1) {
			bm = mattingView.getMaskBitmap();
		}
		return grabCutView.composite(bm, filePath);
	}
	
	/**
	 * Shows a blocking progress dialog, then works off the UI thread and hands the result back
	 * through runOnUiThread.
	 */
	private void saveResult() {
		WFApp.getInstance().showProgress(this, "", "", false);
		new Thread(new Runnable() {

			@Override
			public void run() {
				String  fileName = "Fore:"+foreCount+" "+"Back:"+backCount+" "+"Eraser:"+eraserCount+" "+"Daub" +
						":"+daubCount+" "+"Circle:"+circleCount;
				trackEvent(R.string.ga_save, fileName);
				int erroid = Activity.RESULT_OK;
				String filepath;
				// With nothing to undo, no compositing happens and the input path is returned
				// unchanged.
				if(editCache != null && !editCache.canUndo()){
					 filepath = filePath;
				}else {
					// The output is named after the session id, so saving a reopened session
					// overwrites its earlier portrait.
					filepath = FileStorage.getPortraitDir() + imageId + ".png";
					File f = new File(filepath);
					if(f.exists()) {
						f.delete();
					}
					Bitmap bm = compositeResult();
					// Drops cached steps after the current index, so redo steps discarded by this
					// save are not kept on disk.
					editCache.cleanFilesBeyond(editCache.getIndex());  //删除这次之后的所有记录
					if(bm != null)
						PhotoUtils.saveBitmap(bm, filepath, "");
					else {
						// A null composite is reported to the caller as result code -2 instead of
						// RESULT_OK.
						erroid = -2;
					}
				}
				Log.e("GrabCut", "filepath :" + filepath);
				final String savedPath = filepath;
				final int resultCode = erroid;
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						WFApp.getInstance().dismissProgress();
						if(useFor.equalsIgnoreCase("Return")) {
							// The incoming extras are reused, so the caller gets back its own
							// extras with "filepath" replaced by the saved path.
							if(extras == null) {
								extras = new Bundle();
							}
							extras.putString("filepath", savedPath);
							Intent returnIntent = new Intent();
							returnIntent.putExtras(extras);
							setResult(resultCode, returnIntent);
							finish();
						}else {
							Bundle params = new Bundle();
							params.putString("filepath", savedPath);
							params.putBoolean("ChooseUse", true);
							params.putBoolean("history", true);
							params.putString("Title", getString(R.string.wf_graph_portriat));
							PageState ps = new PageState();
							// When photos are unavailable, the preview's back path leads to the
							// app's home instead of the photo screen.
							if(ViewHelper.isPhotoUnavailable()) {
								params.putBoolean("ShowHome", true);
								ps.resetToAppClass();
							}else {
								ps.setClassName(ViewHelper.getPhotoActivityClass());
							}
							ps.setSavedState(params);
							if(uiStyle.equals("PicBot")){
								ImageEditLauncher.startChangeBackground(GrabCutActivity.this,savedPath);
							}else{
								launchClassWithParams(ps, PhotoPreviewActivity.class);
							}
						}
					}
				});
			}
		}).start();
	}
	
	@Override
	protected void onDestroy() {
		// Frees the grab-cut view's resources; the null check covers an early exit.
		super.onDestroy();
		if(grabCutView != null) {
			grabCutView.release();
		}
	}
	@Override
	protected String getPageName() {
		return getString(R.string.ga_portrit);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int size, boolean fromUser) {
		// Passes the seek bar level to the pen view; the size the pen view reports back through
		// onPenSizeChanged is what reaches the matting view.
		penView.setPenSizeLevel(size);

	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {

	}

	@Override
	public void onTouchDown() {
		// Hides the pen size panel while a finger is down on the matting view and shows it again
		// on release.
		penSizeLayout.setVisibility(View.GONE);
	}

	@Override
	public void onTouchUp() {
		penSizeLayout.setVisibility(View.VISIBLE);
	}

	@Override
	public void onPenSizeChanged(int size) {
		if(mattingView!=null)
		mattingView.setPenSize(size);
	}
}
