/*
 * Composes a photo layer over a background scene or plain colour, with optional overlay text, and
 * saves the flattened result as a PNG. Tabs open one bottom sub panel at a time; selectTab and
 * deselectTab swap its contents between the scene list, four colour sliders, a font list and a
 * colour grid. Two MultiTouchView layers hold image widgets and text widgets. Slider changes go to
 * the last image widget when one exists, otherwise to the activity's own values, which
 * applyColorMatrix turns into a background filter. Other screens report back through
 * onActivityResult by request code, and saveResult captures contentLayout off the UI thread.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.graphlibray.GraphManager;
import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.graphlibray.view.MyImageView;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.dialog.MessageDialog;
import com.galnovio.wonderfie.ui.ViewHelper;
import com.galnovio.wonderfie.scenepicker.ScenePickerHandler;
import com.galnovio.wonderfie.photo.PhotoUtils;
import com.galnovio.wonderfie.photo.gui.PhotoGalleryActivity;
import com.galnovio.wonderfie.photo.gui.PhotoPreviewActivity;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontDataProvider;
import com.galnovio.wonderfie.source.font.ColorAdapter;
import com.galnovio.wonderfie.source.font.FontListAdapter;
import com.galnovio.wonderfie.source.scene.Scene;
import com.galnovio.wonderfie.source.scene.SceneFactory;
import com.galnovio.wonderfie.template.adapter.TemplateAdapter;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.BubbleLinearLayout;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiegraph.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ChangeBackgroundActiviy extends BaseActivity implements
		View.OnClickListener, View.OnTouchListener, SeekBar.OnSeekBarChangeListener {

	/**
	 * Read once when the class loads; every layout branch in this class compares it with "PicBot",
	 * which moves the sub panel into a bubble under the tab and replaces the options menu with a
	 * custom title bar.
	 */
	private static final String uiMode = ConfigManager.getInstance()
			.getConfig("GalleryUi", "ui");

	/**
	 * Space available for the picture: the activity width, and the usable height minus the title
	 * and tab bars (see onInitViews). Backgrounds and loaded images are scaled to fit inside it.
	 */
	private int screenWidth, screenHeight;
	/**
	 * Size of the current background after fitting it into screenWidth by screenHeight; stays 0
	 * until setBackgrounds sees a first non-null background, and every image widget is resized to
	 * it.
	 */
	private int scaledWidth, scaledHeight;
	private int iconSize;
	/**
	 * Scene shown behind the picture; null means a custom background (a picked file or a plain
	 * colour), which saveResult reports as "Custom".
	 */
	private Scene currentScene = null;
	private ImageDisplayer bitmapLoader, imageLoader;
	private Bitmap backgroundBitmap, frontBitmap, closeIconBitmap,
			zoomIconBitmap;
	/**
	 * Background adjustments used only while no image widget exists. Each runs 0 to 255, matching
	 * the sliders' max, with 127 as the neutral middle that the reset actions restore.
	 */
	private int lumValue = 127, hueValue = 127, satValue = 127, conValue = 127;
	private SeekBar hueSeekBar, satSeekBar, lumSeekBar, conSeekBar;
	/**
	 * Tab whose panel is open in the sub panel, or null when the panel is closed; selectTab,
	 * deselectTab and the colour grid's click handler branch on it.
	 */
	private View currentTab;
	/**
	 * Intent extras from launch; saveResult reuses the same bundle (creating one if null) to carry
	 * "filepath" to the next screen or back to the caller.
	 */
	private Bundle arguments;
	private LinearLayout tabLayout, bgButtons, subContent, textTabLayout;
	/**
	 * sceneList is rebuilt each time the background panel opens and set to null when it closes, so
	 * the scene loader's callback checks it before use; fontList is created once and reused.
	 */
	private HListView sceneList, fontList;
	private GridView colorGrid;
	private RelativeLayout backgroundTab, portraitTab, sunTab, cutTab,
			textFontTab, textColorTab, textTab, subPanel, contentLayout;
	private ImageView backgroundImage, frontImage, arrowImage;
	private TextView resetText;
	private MultiTouchView imageTouchView, textTouchView;
	private LinearLayout subLayout;
	private View subMask;
	private FontListAdapter fontAdapter;
	private TemplateAdapter sceneAdapter;
	private ColorAdapter colorAdapter;
	private FontDataProvider fontLoader;
	private MyImageView picker, pickerBack, myPic;

	/**
	 * Must run before the first selectTab call, because the panel builders use subContent,
	 * subLayout, bgButtons and resetText bound here.
	 */
	private void bindSubPanelViews() {
		arrowImage = (ImageView) findViewById(R.id.iv_arrow);
		arrowImage.setOnClickListener(this);

		resetText = (TextView) findViewById(R.id.tv_reset);
		resetText.setOnClickListener(this);

		subLayout = (LinearLayout) findViewById(R.id.ll_sub);
		subLayout.setOnClickListener(this);
		subContent = (LinearLayout) findViewById(R.id.ll_sub_content);
		subPanel = (RelativeLayout) findViewById(R.id.rl_sub);
		subMask = findViewById(R.id.view_sub_mask);

		bgButtons = (LinearLayout) findViewById(R.id.ll_bg_btn);
		picker = (MyImageView) findViewById(R.id.iv_picker);
		picker.setOnClickListener(this);
		myPic = (MyImageView) findViewById(R.id.iv_mypic);
		myPic.setOnClickListener(this);

		pickerBack = (MyImageView) findViewById(R.id.iv_picker_back);
		pickerBack.setOnClickListener(this);
	}

	/**
	 * Each main tab gets both listeners: onTouch gives pressed feedback by swapping its icon, and
	 * onClick performs the action.
	 */
	private void bindTabViews() {
		tabLayout = (LinearLayout) findViewById(R.id.ll_tab);

		backgroundTab = (RelativeLayout) findViewById(R.id.btn_background);
		backgroundTab.setOnClickListener(this);
		backgroundTab.setOnTouchListener(this);

		portraitTab = (RelativeLayout) findViewById(R.id.btn_portrait);
		portraitTab.setOnClickListener(this);
		portraitTab.setOnTouchListener(this);

		sunTab = (RelativeLayout) findViewById(R.id.btn_sun);
		sunTab.setOnClickListener(this);
		sunTab.setOnTouchListener(this);

		cutTab = (RelativeLayout) findViewById(R.id.btn_cut);
		cutTab.setOnClickListener(this);
		cutTab.setOnTouchListener(this);

		textTab = (RelativeLayout) findViewById(R.id.btn_text);
		textTab.setOnClickListener(this);
		textTab.setOnTouchListener(this);
	}

	/**
	 * The font and colour tabs sit in a separate row that replaces the main tab row while a text
	 * widget is being edited.
	 */
	private void bindTextTabViews() {
		textTabLayout = (LinearLayout) findViewById(R.id.ll_text_tab);

		textFontTab = (RelativeLayout) findViewById(R.id.btn_text_font);
		textFontTab.setOnClickListener(this);
		textFontTab.setOnTouchListener(this);

		textColorTab = (RelativeLayout) findViewById(R.id.btn_text_color);
		textColorTab.setOnClickListener(this);
		textColorTab.setOnTouchListener(this);
	}

	/**
	 * Treats the last widget in imageTouchView's list as the selected one; returns null when the
	 * list is null or empty, which is the signal used throughout to fall back to adjusting the
	 * background instead.
	 */
	private PinchWidget getSelectedWidget() {
		List<PinchWidget> widgets = imageTouchView.getWidgets();
		if (widgets != null && widgets.size() != 0)
			return widgets.get(widgets.size() - 1);
		else
			return (null);
	}

	/**
	 * The reset label is made visible only by the adjust panel, so only the sun tab has anything
	 * to reset.
	 */
	private void resetCurrent() {
		if (currentTab == sunTab) {
			resetAdjustments();
		}
	}

	/**
	 * Rebuilds subContent from scratch on every call: an optional download entry opening the scene
	 * shop, followed by a horizontal scene list 70dp high whose items load asynchronously through
	 * loadScenes.
	 */
	private void showBackgroundPanel() {
		subContent.removeAllViews();

		int padding = AppUtils.dpToPixels(this, 5f);
		int listHeight = AppUtils.dpToPixels(this, 70f);

		subContent.setPadding(padding, padding, padding, padding);

		LinearLayout bgContent = new LinearLayout(this);
		bgContent.setOrientation(LinearLayout.HORIZONTAL);

		// The download entry is left out only when the config value is exactly the string "true";
		// a missing value keeps it.
		if (!"true".equals(ConfigManager.getInstance().getConfig(
				"WonderfieSource", "disableDownload"))) {
			LinearLayout downloadLayout = new LinearLayout(this);
			downloadLayout.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openSceneShop();
				}
			});
			downloadLayout.setOrientation(LinearLayout.VERTICAL);
			downloadLayout.setPadding(0, padding * 2, 0, padding * 2);

			LinearLayout.LayoutParams imageLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT, 0);
			imageLp.weight = 1;
			imageLp.gravity = Gravity.CENTER_HORIZONTAL;
			ImageView downloadImage = new ImageView(this);
			downloadImage.setImageResource(R.drawable.basic_ic_download_more);
			downloadImage.setScaleType(ScaleType.CENTER_INSIDE);
			downloadLayout.addView(downloadImage, imageLp);

			LinearLayout.LayoutParams textLp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			textLp.gravity = Gravity.CENTER_HORIZONTAL;
			TextView downloadText = new TextView(this);
			downloadText.setTextSize(10.0f);
			downloadText.setTextColor(getResources().getColor(
					R.color.text_normal));
			downloadText.setText(R.string.wf_source_download_more);
			downloadLayout.addView(downloadText, textLp);

			bgContent.addView(downloadLayout,
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.MATCH_PARENT);
		}

		sceneList = new HListView(this);
		sceneList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Clicking the already-selected scene does nothing, so the background
						// bitmap is not decoded again.
						if (sceneAdapter == null)
							return;
						if (sceneAdapter.getSelectedPosition() == position)
							return;
						sceneAdapter.setSelectedPosition(position);
						sceneAdapter.notifyDataSetChanged();
						currentScene = (Scene) sceneAdapter.getItem(position);
						applyScene();
					}
				});
		bgContent.addView(sceneList, LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		loadScenes();

		subContent.addView(bgContent, LayoutParams.MATCH_PARENT, listHeight);

		// In PicBot mode the sub panel is a bubble whose pointer is centred over the background
		// tab; otherwise the picker and my-photo buttons are shown under the list instead.
		if (uiMode.equals("PicBot")) {
			RelativeLayout.LayoutParams layoutPrams = (RelativeLayout.LayoutParams) subLayout
					.getLayoutParams();
			layoutPrams.setMargins(5, 0, 5, 0);
			subLayout.setLayoutParams(layoutPrams);
			((BubbleLinearLayout) subLayout).setMidByView(backgroundTab);
			Rect rect = new Rect();
			backgroundTab.getGlobalVisibleRect(rect);
			((BubbleLinearLayout) subLayout).applyBottomPadding(0);
		} else {
			bgButtons.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Swaps the scene list for the colour grid; the grid's click handler then paints the
	 * background with the chosen colour because currentTab is still the background tab.
	 */
	private void showPicker() {
		showColorGrid();
		bgButtons.setVisibility(View.GONE);
		pickerBack.setVisibility(View.VISIBLE);

		if (!uiMode.equals("PicBot")) {
			arrowImage.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Undoes showPicker by rebuilding the whole background panel, which also reloads the scene
	 * list.
	 */
	private void hidePicker() {
		showBackgroundPanel();
		if (!uiMode.equals("PicBot")) {
			bgButtons.setVisibility(View.VISIBLE);
			arrowImage.setVisibility(View.VISIBLE);
		}
		pickerBack.setVisibility(View.GONE);
	}

	/**
	 * Asks the scene loader for the scene list plus the index of currentScene; the callback
	 * receives a map with "list" and "index". The adapter is created once and later only has its
	 * items replaced, so a selection made by the user survives reloads. The callback can arrive
	 * after the background panel has closed and sceneList is null, in which case the adapter is
	 * updated but not attached.
	 */
	private void loadScenes() {
		ScenePickerHandler loader = new ScenePickerHandler(ChangeBackgroundActiviy.this);
		loader.requestLoad(
				2014101301,
				new LoadRequest(currentScene),
				new ResultCallback() {
					@SuppressWarnings("unchecked")
					@Override
					public void callBack(LoadResult result) {
						Map<String, Object> map = (Map<String, Object>) result
								.getPayload();
						final List<Scene> list = (List<Scene>) map.get("list");
						int currentIndex = (Integer) map.get("index");

						if (sceneAdapter == null) {
							sceneAdapter = new TemplateAdapter(
									ChangeBackgroundActiviy.this,
									list,
									new ImageDisplayer(true),
									new TemplateAdapter.ItemProvider() {
										@Override
										public Object provideItem(int position) {
											return list.get(position)
													.getThumb();
										}
									});
						} else {
							sceneAdapter.setItems(list);
						}
						if (sceneList != null)
							sceneList.setAdapter(sceneAdapter);
						sceneAdapter.setSelectedPosition(currentIndex);
						sceneAdapter.notifyDataSetChanged();
						if (sceneList != null)
							sceneList.setSelection(currentIndex);
					}
				});
	}

	/**
	 * With no current scene both layers are cleared by passing nulls to setBackgrounds; otherwise
	 * the scene decodes its background and front layers at the screen-fitted size.
	 */
	private void applyScene() {
		Bitmap bg = null;
		Bitmap front = null;
		if (currentScene != null) {
			bg = currentScene.getBgBitmap(imageLoader, screenWidth,
					screenHeight);
			front = currentScene.getFrontBitmap(imageLoader, screenWidth,
					screenHeight);
		}
		setBackgrounds(bg, front);
	}

	/**
	 * The shop's answer comes back in onActivityResult under request code 14801, carrying the
	 * chosen scene as "selectedBg".
	 */
	private void openSceneShop() {
		openActivityByName("com.galnovio.wonderfie.source.scene.SceneShopActivity",
						14801);
	}

	/**
	 * The picked file returns under request code 14900 and becomes the background via
	 * loadBackgroundFile.
	 */
	private void openPhotoSelect() {
		openActivityByName("com.galnovio.wonderfie.photo.gui.PhotoSelectActivity",
						14900);
	}

	/**
	 * Dropping sceneList makes the next showBackgroundPanel create a fresh list; the adapter
	 * itself is kept.
	 */
	private void hideBackgroundPanel() {
		sceneList = null;
		pickerBack.setVisibility(View.GONE);
		bgButtons.setVisibility(View.GONE);

		if (!uiMode.equals("PicBot")) {
			arrowImage.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Created lazily and shared by the font list and the colour grid, which both load their data
	 * through it.
	 */
	private FontDataProvider getFontLoader() {
		if (fontLoader == null) {
			fontLoader = new FontDataProvider(this);
		}
		return fontLoader;
	}

	/**
	 * Closes any open panel first; the chosen photo returns under request code 15430 and is added
	 * as a new image widget.
	 */
	private void openPortraitPicker() {
		deselectTab(true);
		launchForResult(PhotoSelectActivity.class, 15430);
	}

	/**
	 * Builds four identical rows (brightness, contrast, saturation, colour), each with a label, a
	 * 0 to 255 slider and a reset button. Each slider starts at the selected widget's own value
	 * when an image widget exists, otherwise at the background value. setProgress here does not
	 * change any value, since onProgressChanged ignores changes not made by the user.
	 */
	private void showAdjustPanel() {
		int textSize;

		// PicBot mode uses a smaller label text and, below, a wider label column and narrower
		// slider padding.
		if (uiMode.equals("PicBot")) {
			textSize = 8;
		} else {
			textSize = 12;
		}

		subContent.removeAllViews();
		subContent.setOrientation(LinearLayout.VERTICAL);

		resetText.setVisibility(View.VISIBLE);

		PinchWidget foundWidget = getSelectedWidget();

		int labelSize = AppUtils.dpToPixels(this, 50f);

		if (uiMode.equals("PicBot")) {
			labelSize = AppUtils.dpToPixels(this, 60f);
		}

		int progressHeight = AppUtils.dpToPixels(this, 10f);
		int buttonHeight = AppUtils.dpToPixels(this, 20f);

		// progressHeight doubles as a general 10dp spacing for panel padding, row gaps and the
		// slider's left margin.
		subContent.setPadding(progressHeight, progressHeight, progressHeight, 0);

		LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rowParams.bottomMargin = progressHeight;

		LinearLayout.LayoutParams seekbarParams = new LinearLayout.LayoutParams(
				0, LayoutParams.WRAP_CONTENT);
		seekbarParams.weight = 1;
		LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
				buttonHeight, buttonHeight);
		seekbarParams.leftMargin = progressHeight;

		Drawable thumb;
		Drawable track;

		// Each slider gets its own drawable instances; the thumb and progress drawables keep
		// per-view state, so the four rows load them separately.
		track = getResources().getDrawable(
				R.drawable.graph_seekbar_progress_style);
		thumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);

		LinearLayout lumRow = new LinearLayout(this);
		lumRow.setOrientation(LinearLayout.HORIZONTAL);
		lumRow.setGravity(Gravity.CENTER);

		TextView lumLabel = new TextView(this);
		lumLabel.setTextColor(getResources().getColor(R.color.text_normal));
		lumLabel.setTextSize(textSize);
		lumLabel.setText(R.string.wf_graph_edit_brightness);
		lumRow.addView(lumLabel, labelSize, LayoutParams.WRAP_CONTENT);

		int progress;
		if (foundWidget != null)
			progress = foundWidget.getBrightness();
		else
			progress = lumValue;

		lumSeekBar = new SeekBar(this);

		lumSeekBar.setProgressDrawable(track);
		lumSeekBar.setThumb(thumb);
		// The four slider ids are distinct from the reset buttons' shared id, so onClick never
		// routes a slider to resetSlider; onProgressChanged tells sliders apart by reference
		// instead.
		lumSeekBar.setId(2014070900);
		lumSeekBar.setMax(255);

		if (uiMode.equals("PicBot")) {
			lumSeekBar.setPadding(progressHeight, 0, progressHeight, 0);
		} else {
			lumSeekBar.setPadding(buttonHeight, 0, buttonHeight, 0);
		}

		lumSeekBar.setProgress(progress);
		lumSeekBar.setOnSeekBarChangeListener(this);
		lumRow.addView(lumSeekBar, seekbarParams);

		// All reset buttons share one id; the tag tells which slider to reset
		MyImageView lumReset = new MyImageView(this);
		lumReset.setImageResource(R.drawable.graph_refresh);
		lumReset.setId(2014070904);
		lumReset.setTag("Lum");
		lumReset.setOnClickListener(this);
		lumRow.addView(lumReset, imageParams);

		subContent.addView(lumRow, rowParams);

		Drawable conThumb, conTrack;

		conTrack = getResources().getDrawable(
				R.drawable.graph_seekbar_progress_style);
		conThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);

		LinearLayout conRow = new LinearLayout(this);
		conRow.setOrientation(LinearLayout.HORIZONTAL);
		conRow.setGravity(Gravity.CENTER);

		TextView conLabel = new TextView(this);
		conLabel.setTextColor(getResources().getColor(R.color.text_normal));
		conLabel.setTextSize(textSize);
		conLabel.setText(R.string.wf_graph_edit_contrast);
		conRow.addView(conLabel, labelSize, LayoutParams.WRAP_CONTENT);

		int conProgress;
		if (foundWidget != null)
			conProgress = foundWidget.getContrast();
		else
			conProgress = conValue;

		conSeekBar = new SeekBar(this);

		conSeekBar.setProgressDrawable(conTrack);
		conSeekBar.setThumb(conThumb);
		conSeekBar.setId(2014070903);
		conSeekBar.setMax(255);

		if (uiMode.equals("PicBot")) {
			conSeekBar.setPadding(progressHeight, 0, progressHeight, 0);
		} else {
			conSeekBar.setPadding(buttonHeight, 0, buttonHeight, 0);
		}

		conSeekBar.setProgress(conProgress);
		conSeekBar.setOnSeekBarChangeListener(this);
		conRow.addView(conSeekBar, seekbarParams);

		MyImageView conReset = new MyImageView(this);
		conReset.setImageResource(R.drawable.graph_refresh);
		conReset.setId(2014070904);
		conReset.setTag("Con");
		conReset.setOnClickListener(this);
		conRow.addView(conReset, imageParams);

		subContent.addView(conRow, rowParams);

		Drawable satThumb;
		Drawable satTrack;

		satTrack = getResources().getDrawable(
				R.drawable.graph_seekbar_progress_style);
		satThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);

		LinearLayout satRow = new LinearLayout(this);
		satRow.setOrientation(LinearLayout.HORIZONTAL);
		satRow.setGravity(Gravity.CENTER);

		TextView satLabel = new TextView(this);
		satLabel.setTextColor(getResources().getColor(R.color.text_normal));
		satLabel.setTextSize(textSize);
		satLabel.setText(R.string.wf_graph_edit_saturation);
		satRow.addView(satLabel, labelSize, LayoutParams.WRAP_CONTENT);

		int satProgress;
		if (foundWidget != null)
			satProgress = foundWidget.getSaturation();
		else
			satProgress = satValue;

		satSeekBar = new SeekBar(this);

		satSeekBar.setProgressDrawable(satTrack);
		satSeekBar.setThumb(satThumb);
		satSeekBar.setId(2014070902);
		satSeekBar.setMax(255);

		if (uiMode.equals("PicBot")) {
			satSeekBar.setPadding(progressHeight, 0, progressHeight, 0);
		} else {
			satSeekBar.setPadding(buttonHeight, 0, buttonHeight, 0);
		}

		satSeekBar.setProgress(satProgress);
		satSeekBar.setOnSeekBarChangeListener(this);
		satRow.addView(satSeekBar, seekbarParams);

		MyImageView satReset = new MyImageView(this);
		satReset.setImageResource(R.drawable.graph_refresh);
		satReset.setId(2014070904);
		satReset.setTag("Sat");
		satReset.setOnClickListener(this);
		satRow.addView(satReset, imageParams);

		subContent.addView(satRow, rowParams);

		Drawable hueThumb, hueTrack;

		hueTrack = getResources().getDrawable(
				R.drawable.graph_seekbar_progress_style);
		hueThumb = getResources().getDrawable(R.drawable.graph_seekbar_thumb);

		LinearLayout hueRow = new LinearLayout(this);
		hueRow.setOrientation(LinearLayout.HORIZONTAL);
		hueRow.setGravity(Gravity.CENTER);

		TextView hueLabel = new TextView(this);
		hueLabel.setTextColor(getResources().getColor(R.color.text_normal));
		hueLabel.setTextSize(textSize);
		hueLabel.setText(R.string.wf_graph_edit_color);
		hueRow.addView(hueLabel, labelSize, LayoutParams.WRAP_CONTENT);

		int hueProgress;
		if (foundWidget != null)
			hueProgress = foundWidget.getHue();
		else
			hueProgress = hueValue;

		hueSeekBar = new SeekBar(this);

		hueSeekBar.setProgressDrawable(hueTrack);
		hueSeekBar.setThumb(hueThumb);
		hueSeekBar.setId(2014070901);
		hueSeekBar.setMax(255);

		if (uiMode.equals("PicBot")) {
			hueSeekBar.setPadding(progressHeight, 0, progressHeight, 0);
		} else {
			hueSeekBar.setPadding(buttonHeight, 0, buttonHeight, 0);
		}

		hueSeekBar.setProgress(hueProgress);
		hueSeekBar.setOnSeekBarChangeListener(this);
		hueRow.addView(hueSeekBar, seekbarParams);

		MyImageView hueReset = new MyImageView(this);
		hueReset.setImageResource(R.drawable.graph_refresh);
		hueReset.setId(2014070904);
		hueReset.setTag("Hue");
		hueReset.setOnClickListener(this);
		hueRow.addView(hueReset, imageParams);

		subContent.addView(hueRow, rowParams);

		// Hides the widgets' underlay while the sliders are open; hideAdjustPanel turns it back
		// on.
		setWidgetsSelected(false);

		if (uiMode.equals("PicBot")) {
			AppUtils.dpToPixels(this, 5f);
			AppUtils.dpToPixels(this, 15f);
			RelativeLayout.LayoutParams layoutPrams = (RelativeLayout.LayoutParams) subLayout
					.getLayoutParams();
			layoutPrams.setMargins(5, 0, 5, 0);
			subLayout.setLayoutParams(layoutPrams);
			((BubbleLinearLayout) subLayout).setMidByView(sunTab);
			((BubbleLinearLayout) subLayout).applyBottomPadding(0);
		}
	}

	// [1 0 0 0 a]
	// Matrix = [0 1 0 0 a]
	// [0 0 1 0 a]
	// [0 0 0 1 0]
	//
	// (like this) C=1 and B=a
	private void applyColorMatrix() {
		// Brightness is an offset added to R, G and B: lumValue 127 adds 0, 0 subtracts 127 and
		// 255 adds 128, on the 0 to 255 channel scale.
		int lum = lumValue - 127;

		ColorMatrix lumMatrix = new ColorMatrix();
		lumMatrix.set(new float[] { 1, 0, 0, 0, lum, // R
				0, 1, 0, 0, lum, // G
				0, 0, 1, 0, lum, // B
				0, 0, 0, 1, 0 // A
		});

		// Maps the slider to a small rotation in degrees: 127 gives 0, 255 gives 128 / 15.875 /
		// 127 * 180 ≈ 11.4 and 0 gives about -11.3. The same angle is applied around each of the
		// three colour axes in turn.
		float hueOffset = (hueValue - 127f) / 15.875f / 127f * 180f;

		ColorMatrix hueMatrix = new ColorMatrix();
		hueMatrix.setRotate(0, hueOffset);
		ColorMatrix axisMatrix = new ColorMatrix();
		axisMatrix.setRotate(1, hueOffset);
		hueMatrix.postConcat(axisMatrix);
		axisMatrix.setRotate(2, hueOffset);
		hueMatrix.postConcat(axisMatrix);

		ColorMatrix satMatrix = new ColorMatrix();
		// 127 gives factor 1.0 (unchanged), 0 gives full grey and 255 gives about 2.0.
		satMatrix.setSaturation(satValue / 127f);

		ColorMatrix conMatrix = new ColorMatrix();
		// Scales R, G and B without an offset: conValue 0 gives 0.5, the neutral 127 gives 255/256
		// ≈ 0.996 and 255 gives about 1.5.
		float contrastAdjust = (float) ((conValue + 128.0) / 256.0);
		conMatrix.set(new float[] { contrastAdjust, 0, 0, 0, 0,
				0, contrastAdjust, 0, 0, 0,
				0, 0, contrastAdjust, 0, 0,
				0, 0, 0, 1.0f, 0 });

		// postConcat applies each matrix after the ones already added, so colours pass through
		// brightness, then saturation, then hue, then contrast; changing the order changes the
		// result because the steps do not commute.
		ColorMatrix finalMatrix = new ColorMatrix();
		finalMatrix.postConcat(lumMatrix);
		finalMatrix.postConcat(satMatrix);
		finalMatrix.postConcat(hueMatrix);
		finalMatrix.postConcat(conMatrix);

		ColorMatrixColorFilter cmcf = new ColorMatrixColorFilter(finalMatrix);
		// Only the background view is filtered; image widgets keep their own adjustment values and
		// are redrawn by imageTouchView.
		backgroundImage.setColorFilter(cmcf);
	}

	/**
	 * setProgress does not reach the stored values because onProgressChanged only acts on user
	 * changes, so the values are reset explicitly afterwards, on the selected widget if there is
	 * one, otherwise on the background fields followed by a new filter.
	 */
	private void resetAdjustments() {
		lumSeekBar.setProgress(127);
		conSeekBar.setProgress(127);
		hueSeekBar.setProgress(127);
		satSeekBar.setProgress(127);

		PinchWidget foundWidget = getSelectedWidget();
		if (foundWidget != null) {
			foundWidget.setBrightness(127);
			foundWidget.setContrast(127);
			foundWidget.setHue(127);
			foundWidget.setSaturation(127);
			imageTouchView.invalidate();
		} else {
			lumValue = 127;
			conValue = 127;
			hueValue = 127;
			satValue = 127;
			applyColorMatrix();
		}
	}

	/**
	 * Dropping the slider references makes the image layer's selection callback skip syncing
	 * sliders while the panel is closed.
	 */
	private void hideAdjustPanel() {
		lumSeekBar = null;
		hueSeekBar = null;
		satSeekBar = null;
		resetText.setVisibility(View.INVISIBLE);
		setWidgetsSelected(true);
	}

	/**
	 * The selected widget's bitmap is handed to the crop screen through the GraphManager singleton
	 * rather than the intent; the crop result returns under request code 14710. Without an image
	 * widget only a tip dialog with an OK button is shown.
	 */
	private void openCrop() {
		deselectTab(true);
		PinchWidget foundWidget = getSelectedWidget();
		if (foundWidget != null) {
			GraphManager graphManager = GraphManager.getInstance();
			graphManager.setBitmap(foundWidget.getBitmap());
			launchForResult(CropActivity.class, 14710);
		} else {
			ButtonDialog dialog = new ButtonDialog(this);
			dialog.setMessage(R.string.wf_graph_background_crop_tip);
			dialog.setPositiveButton(android.R.string.ok,
					new ButtonDialog.ButtonClickListener() {
						@Override
						public void onClick(View v) {
						}
					});
			dialog.show();
		}
	}

	/**
	 * Image selection is cleared first so the text layer takes over editing; passing null to
	 * showTextDialog creates a new text widget.
	 */
	private void openTextEditor() {
		deselectTab(true);
		clearSelection();
		showTextDialog(null);
	}

	/**
	 * Replaces the main tab row with the font and colour tabs, both shown inactive until one is
	 * tapped.
	 */
	private void showTextTabs() {
		tabLayout.setVisibility(View.GONE);
		textTabLayout.setVisibility(View.VISIBLE);
		setTabActive(textFontTab, false);
		setTabActive(textColorTab, false);
	}

	/**
	 * Returns early when the text tabs are already hidden, so calling it from several touch
	 * callbacks is harmless.
	 */
	private void hideTextTabs() {
		if (textTabLayout.getVisibility() == View.GONE)
			return;
		tabLayout.setVisibility(View.VISIBLE);
		textTabLayout.setVisibility(View.GONE);
		deselectTab(true);
	}

	/**
	 * Reuses one font list view; the font data is requested only once, and later calls just
	 * refresh the adapter. The request is blocking, and a failed load shows a network error toast
	 * and leaves fontAdapter null, so the next opening tries again.
	 */
	private void showFontPanel() {
		subContent.removeAllViews();
		subContent.setOrientation(LinearLayout.VERTICAL);
		subContent.setPadding(0, 0, 0, 0);
		if (fontList == null) {
			fontList = new HListView(this);
			LinearLayout.LayoutParams fontListParams = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, AppUtils.dpToPixels(this, 65f));
			fontList.setLayoutParams(fontListParams);
		}
		subContent.addView(fontList);
		if (fontAdapter != null) {
			fontAdapter.notifyDataSetChanged();
		} else {
			LoadRequest request = new LoadRequest();
			request.setBlocking(true);
			getFontLoader().requestLoad(201504020,
					request, new ResultCallback() {
						@SuppressWarnings("unchecked")
						@Override
						public void callBack(LoadResult result) {
							if (result.isFailed()) {
								Toast.makeText(ChangeBackgroundActiviy.this,
										R.string.wf_basic_network_error,
										Toast.LENGTH_SHORT).show();
							} else {
								List<Font> list = (List<Font>) result
										.getPayload();
								// When downloads are disabled only fonts of type 1 are offered.
								if ("true".equals(ConfigManager.getInstance()
										.getConfig("WonderfieSource",
												"disableDownload"))) {
									List<Font> filtered = new ArrayList<Font>();
									for (Font font : list) {
										if (font.getType() == 1)
											filtered.add(font);
									}
									list = filtered;
								}
								fontAdapter = new FontListAdapter(
										ChangeBackgroundActiviy.this, list);
								fontList.setAdapter(fontAdapter);
								selectCurrentFont();
								fontAdapter
										.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener() {
											@Override
											public void onFontSelected(Font font) {
												if (textTouchView == null)
													return;
												PinchTextWidget widget = (PinchTextWidget) textTouchView
														.getSelectedItem();
												if (widget != null) {
													// A null font clears the widget's font name to an
													// empty string; otherwise the font's final path
													// becomes the name that selectCurrentFont later
													// matches against.
													widget.setFontName(font == null ? ""
															: font.getFinalPath());
													textTouchView.invalidate();
												}
											}
										});
							}
						}
					});
		}
	}

	/**
	 * Syncs the font list to the selected text widget's font name and scrolls to it; does nothing
	 * until the font list has loaded or when no text widget is selected.
	 */
	private void selectCurrentFont() {
		if (fontAdapter == null)
			return;
		if (textTouchView != null) {
			PinchTextWidget textWidget = (PinchTextWidget) textTouchView
					.getSelectedItem();
			if (textWidget != null) {
				fontAdapter.setSelectedFile(textWidget.getFontName());
				fontAdapter.notifyDataSetChanged();
				fontList.setSelection(fontAdapter.getSelectedPosition());
			}
		}
	}

	private void showColorPanel() {
		showColorGrid();
	}

	/**
	 * The widget is sized to the fitted background size; when no background has been set yet that
	 * size is 0, and setBackgrounds later re-centres and resizes every widget once a background
	 * arrives. Pixel hit testing makes touches on transparent pixels miss the widget.
	 */
	private void addWidget(final Bitmap bm) {
		PinchWidget newWidget = new PinchWidget(bm);
		newWidget.resize(scaledWidth, scaledHeight);
		newWidget.setInactiveBorderColor(Color.TRANSPARENT);
		imageTouchView.setPinchWidget(newWidget);
		newWidget.setActive(true);
		newWidget.setPixelHitTest(true);
		imageTouchView.invalidate();
	}

	/**
	 * Replaces both layers, recycling the previous bitmaps first, so callers must not use a bitmap
	 * after passing a different one here. The content area and widgets are refitted only when the
	 * size changes. For example a 2000x1000 background on a 1080x1485 area gives ratio min(0.54,
	 * 1.485) = 0.54 and a scaled size of 1080x540.
	 */
	private void setBackgrounds(Bitmap bitmap, Bitmap frontBitmap) {
		// Resize the content area when there was no background yet or the new
		// one has another size
		boolean zoom = bitmap != null
				&& (backgroundBitmap == null || (backgroundBitmap.getWidth() != bitmap
						.getWidth() || backgroundBitmap.getHeight() != bitmap
						.getHeight()));
		FileUtils.recycleBitmap(this.backgroundBitmap);
		this.backgroundBitmap = bitmap;
		FileUtils.recycleBitmap(this.frontBitmap);
		this.frontBitmap = frontBitmap;
		backgroundImage.setImageBitmap(this.backgroundBitmap);
		// White fill behind the image, which also replaces any colour chosen earlier from the
		// colour grid.
		backgroundImage.setBackgroundColor(0xffffffff);
		frontImage.setImageBitmap(this.frontBitmap);
		if (zoom) {
			int w = this.backgroundBitmap.getWidth();
			int h = this.backgroundBitmap.getHeight();
			float ratio = Math.min((float) screenWidth / (float) w,
					(float) screenHeight / (float) h);
			scaledWidth = (int) (w * ratio);
			scaledHeight = (int) (h * ratio);
			// In PicBot mode the content area keeps its layout size and only widgets are refitted.
			if (!uiMode.equals("PicBot")) {
				RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) contentLayout
						.getLayoutParams();
				layoutParams.width = scaledWidth;
				layoutParams.height = scaledHeight;
				contentLayout.setLayoutParams(layoutParams);
			}
			// Every image widget is moved back to the centre reference and resized to the new
			// fitted size, discarding earlier placement.
			for (PinchWidget widget : imageTouchView.getWidgets()) {
				widget.setCenterX(0f);
				widget.setCenterY(0f);
				widget.resize(scaledWidth, scaledHeight);
			}
		}
	}

	/**
	 * Reads which slider to reset from the button tag ("Lum", "Con", "Sat" or "Hue") and sets it
	 * back to 127, on the selected widget if there is one, otherwise in the background values.
	 */
	private void resetSlider(View view) {
		PinchWidget foundWidget = getSelectedWidget();
		String tag = view.getTag().toString();
		if (tag.equals("Lum")) {
			lumSeekBar.setProgress(127);
			if (foundWidget != null) {
				foundWidget.setBrightness(127);
			} else {
				lumValue = 127;
			}
		} else if (tag.equals("Con")) {
			conSeekBar.setProgress(127);
			if (foundWidget != null) {
				foundWidget.setContrast(127);
			} else {
				conValue = 127;
			}
		} else if (tag.equals("Sat")) {
			satSeekBar.setProgress(127);
			if (foundWidget != null) {
				foundWidget.setSaturation(127);
			} else {
				satValue = 127;
			}
		} else if (tag.equals("Hue")) {
			hueSeekBar.setProgress(127);
			if (foundWidget != null) {
				foundWidget.setHue(127);
			} else {
				hueValue = 127;
			}
		}

		if (foundWidget != null) {
			imageTouchView.invalidate();
		} else {
			applyColorMatrix();
		}
	}

	/**
	 * Expects each tab layout to hold its label as child 0 and its icon as child 1, with the
	 * icon's tag naming its drawable. The active icon is the drawable named by that tag plus
	 * "_active"; if no such drawable exists the current icon is left as is.
	 */
	private void setTabActive(View tab, boolean active) {
		RelativeLayout layout = (RelativeLayout) tab;
		ImageView imageView = (ImageView) layout.getChildAt(1);
		TextView textView = (TextView) layout.getChildAt(0);
		String tag = imageView.getTag().toString();
		if (active) {
			tag += "_active";
			textView.setTextColor(getResources().getColor(R.color.text_active));
		} else {
			textView.setTextColor(getResources().getColor(R.color.text_normal));
		}
		WFApp app = WFApp.getInstance();
		int id = app.getDrawableId(tag);
		if (id > 0)
			imageView.setImageResource(id);
	}

	/**
	 * Used both to create text (textWidget null) and to edit an existing text widget. Empty input
	 * changes nothing. New text is sized to the content area's current size, starts at 30dp and
	 * becomes the selected text item, after which the text tabs are shown.
	 */
	private void showTextDialog(final PinchTextWidget textWidget) {
		final ButtonDialog textDialog = new ButtonDialog(this);
		textDialog.setCancelable(false);
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		final EditText input = new EditText(this);
		input.setHint(R.string.wf_source_text_input_hint);
		if (textWidget != null) {
			input.setText(textWidget.getText());
			input.setSelection(input.getText().toString().length());
		}
		layout.addView(input, LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		textDialog.setCustomView(layout);
		textDialog.setPositiveButton(android.R.string.ok,
				new ButtonDialog.ButtonClickListener() {
					@Override
					public void onClick(View v) {
						String text = input.getText().toString();
						if (TextUtils.isEmpty(text)) {
							return;
						}
						if (textWidget == null) {
							int maxWidth = contentLayout.getWidth();
							int maxHeight = contentLayout.getHeight();
							PinchTextWidget textWidget = new PinchTextWidget(
									text);
							textWidget.resize(maxWidth, maxHeight);
							textWidget.setTextSize((float) AppUtils.dpToPixels(
									ChangeBackgroundActiviy.this, 30));
							textTouchView.setPinchTextWidget(textWidget);
							textTouchView.setSelectedItem(textWidget);
						} else {
							textWidget.setText(text);
						}
						textTouchView.invalidate();
						showTextTabs();
					}
				});
		textDialog.setNegativeButton(android.R.string.cancel, null);
		textDialog.show();
	}

	/**
	 * Rebuilds an image widget passed in the intent: its label is used as the path to load the
	 * bitmap, and the widget is added back only if that load succeeds.
	 */
	private void restoreWidget(PinchWidget foundWidget) {
		Bitmap bitmap = bitmapLoader.loadBitmap(foundWidget.getLabel());
		if (bitmap != null) {
			foundWidget.setBitmap(bitmap);
			foundWidget.setInactiveBorderColor(Color.TRANSPARENT);
			imageTouchView.setPinchWidget(foundWidget);
			foundWidget.setActive(true);
			foundWidget.setPixelHitTest(true);
			imageTouchView.invalidate();
		}
	}

	/**
	 * Decodes at most the screen-fitted size with the ARGB_8888 loader and adds the result as a
	 * new image widget; a failed decode adds nothing.
	 */
	private void loadImage(String path) {
		Bitmap bitmap = bitmapLoader.loadBitmapWithOptions(path, new com.nostra13.universalimageloader.core.assist.ImageSize(
				screenWidth, screenHeight));
		if (bitmap != null) {
			addWidget(bitmap);
		}
	}

	/**
	 * Toggles the underlay of every image widget and redraws; called with false while the adjust
	 * panel is open.
	 */
	private void setWidgetsSelected(boolean selected) {
		List<PinchWidget> widgets = imageTouchView.getWidgets();
		if (widgets != null) {
			for (PinchWidget widget : widgets) {
				widget.setUnderlayVisible(selected);
			}
			imageTouchView.invalidate();
		}
	}

	/**
	 * The grid view is built once. Example at 3x density: w = 90px, h = 9px, and a 1080px screen
	 * minus 60px fits 11 columns, reduced to 10, giving a width of 99 * 10 - 9 = 981px. Columns
	 * are capped at 15 before the decrement, so at most 14.
	 */
	private void showColorGrid() {
		subContent.removeAllViews();
		subContent.setOrientation(LinearLayout.VERTICAL);
		int padding = AppUtils.dpToPixels(this, 5);
		int paddingHor = AppUtils.dpToPixels(this, 10);
		subContent.setPadding(paddingHor, padding, paddingHor, padding);
		if (colorGrid == null) {
			colorGrid = new GridView(this);
			int h = AppUtils.dpToPixels(this, 3);
			int w = AppUtils.dpToPixels(this, 30);
			int columns = (DeviceUtils.getActivityScreenWidth(this)
					- AppUtils.dpToPixels(this, 20)) / w;
			if (columns > 15)
				columns = 15;
			columns--;
			LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(
					(w + h) * columns - h, LayoutParams.WRAP_CONTENT);
			colorGrid.setLayoutParams(gridParams);
			colorGrid.setColumnWidth(w);
			colorGrid.setNumColumns(columns);
			colorGrid.setHorizontalSpacing(h);
			colorGrid.setVerticalSpacing(h);
		}
		subContent.addView(colorGrid);
		// Colours load only once; clicks use currentTab at click time, so the same grid recolours
		// selected text under the text colour tab and fills the background under the background
		// tab.
		if (colorAdapter == null) {
			getFontLoader().requestLoad(201504021,
					new LoadRequest(), new ResultCallback() {
						@Override
						public void callBack(LoadResult result) {
							String[] colors = (String[]) result.getPayload();
							colorAdapter = new ColorAdapter(
									ChangeBackgroundActiviy.this, colors);
							colorGrid.setAdapter(colorAdapter);
							colorGrid
									.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {
										@Override
										public void onItemClick(
												android.widget.AdapterView<?> parent,
												View view, int position, long id) {
											if (textTouchView == null)
												return;
											String color = (String) colorAdapter
													.getItem(position);
											if (currentTab == textColorTab) {
												PinchTextWidget textWidget = (PinchTextWidget) textTouchView
														.getSelectedItem();
												if (textWidget != null) {
													textWidget.setColor(Color
															.parseColor(color));
													textTouchView.invalidate();
												}
											} else if (currentTab == backgroundTab) {
												// A plain colour background has no scene, so the
												// scene selection is cleared and the bitmap removed
												// to let the background colour show.
												currentScene = null;
												if (sceneAdapter != null) {
													sceneAdapter
															.setSelectedPosition(-1);
												}
												backgroundImage.setImageBitmap(null);
												backgroundImage
														.setBackgroundColor(Color
																.parseColor(color));
											}
										}
									});
						}
					});
		}
	}

	/**
	 * Shows a progress dialog and clears selections on both layers so borders and handles are left
	 * out of the capture. The capture, file write and analytics run on a new thread, and all UI
	 * work after it returns to the UI thread through runOnUiThread.
	 */
	private void saveResult() {
		WFApp.getInstance().showProgress(this, "", "", false);
		if (imageTouchView != null) {
			imageTouchView.deselectAll();
			imageTouchView.invalidate();
		}
		if (textTouchView != null) {
			textTouchView.deselectAll();
			textTouchView.invalidate();
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The one-second wait comes after the deselect and invalidate calls above,
					// leaving time for the views to redraw unselected before contentLayout is
					// captured.
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// Analytics label, e.g. "Background:Custom Lum:127 Con:127 Hue:127 Sat:127" when
				// no scene is set and an image widget exists.
				String backName;
				if (currentScene == null) {
					backName = "Background:" + "Custom";
				} else {
					backName = "Background:" + currentScene.getSeq();
				}
				PinchWidget widget = getSelectedWidget();
				if (widget != null) {
					backName += " Lum:" + widget.getBrightness()
							+ " Con:" + widget.getContrast() + " Hue:"
							+ widget.getHue() + " Sat:" + widget.getSaturation();

				}
				trackEvent(R.string.ga_save, backName);
				// File name from the current time in milliseconds, so two saves in the same
				// millisecond would share a path.
				final String path = FileStorage.getDefaultImageDir()
						+ "IMG_" + new Date().getTime() + ".png";
				try {
					Bitmap bitmap = BitmapUtils.getViewBitmap(contentLayout);
					PhotoUtils.saveBitmap(bitmap, path, "");
					// Recycled as soon as it is written, since the saved file is what the next
					// screen uses.
					bitmap.recycle();
					System.gc();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
							if (arguments == null)
								arguments = new Bundle();
							arguments.putString("filepath", path);
							// PicBot mode shows a short notice, and after 500 ms opens the gallery
							// with album_id 0 and closes this screen.
							if (uiMode.equals("PicBot")) {

								final MessageDialog dialog = new MessageDialog(
										ChangeBackgroundActiviy.this);
								dialog.setMessage("Saved to album");
								dialog.show();

								getWindow().getDecorView().postDelayed(
										new Runnable() {
											@Override
											public void run() {
												dialog.dismiss();
												arguments.putInt("album_id", 0);
												PageState pageState = new PageState();
												pageState
														.setSavedState(arguments);
												launchClassWithParams(
														pageState,
														PhotoGalleryActivity.class);
												finish();
											}
										}, 500);
							} else {
								// When the caller asked for a result, the bundle, now including
								// "filepath", goes back as RESULT_OK; otherwise the preview screen
								// opens, with ShowHome and the app's start class when photos are
								// unavailable, or the photo screen's class name otherwise.
								if (arguments.containsKey("forResult")
										&& arguments.getBoolean("forResult")) {
									// If started for result.
									Intent intent = new Intent();
									intent.putExtras(arguments);
									setResult(RESULT_OK, intent);
									finish();
								} else {
									arguments.putBoolean("ChooseUse", true);
									arguments.putString("Title",
											getTitleText());
									PageState pageState = new PageState();
									if (ViewHelper.isPhotoUnavailable()) {
										arguments.putBoolean("ShowHome", true);
										pageState.resetToAppClass();
									} else {
										pageState
												.setClassName(ViewHelper.getPhotoActivityClass());
									}
									pageState.setSavedState(arguments);
									launchClassWithParams(pageState,
											PhotoPreviewActivity.class);
								}
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							WFApp.getInstance().dismissProgress();
							Toast.makeText(ChangeBackgroundActiviy.this,
									"Save failed", Toast.LENGTH_SHORT).show();
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Clears image selection only; text selection is left untouched.
	 */
	private void clearSelection() {
		if (imageTouchView == null)
			return;
		imageTouchView.deselectAll();
		imageTouchView.invalidate();
	}

	private void showSubPanel() {
		subPanel.setVisibility(View.VISIBLE);
		Animation slideIn = AnimationUtils.loadAnimation(this,
				R.anim.slide_bottom_in);
		subPanel.startAnimation(slideIn);
	}

	/**
	 * Skips both the hide and the slide-out animation when the panel is already gone.
	 */
	private void hideSubPanel() {
		if (subPanel.getVisibility() == View.GONE)
			return;
		subPanel.setVisibility(View.GONE);
		Animation slideOut = AnimationUtils.loadAnimation(this,
				R.anim.slide_bottom_out);
		subPanel.startAnimation(slideOut);
	}

	/**
	 * Tapping the open tab closes it and the panel. Switching tabs calls deselectTab(false), which
	 * tears down the old panel content but keeps the sub panel visible for the new one. With no
	 * tab open, the panel is shown with its slide-in first. Tabs without a branch below only get
	 * highlighted.
	 */
	private void selectTab(View tab) {
		if (currentTab != null) {
			if (currentTab == tab) {
				deselectTab(true);
				return;
			} else {
				deselectTab(false);
			}
		} else {
			showSubPanel();
		}
		setTabActive(tab, true);
		currentTab = tab;
		if (tab == backgroundTab)
			showBackgroundPanel();
		else if (tab == sunTab)
			showAdjustPanel();
		else if (tab == textFontTab)
			showFontPanel();
		else if (tab == textColorTab)
			showColorPanel();
	}

	/**
	 * Every screen opened this way gets "fromCamera" set to true and a request code, so its answer
	 * reaches onActivityResult.
	 */
	private void openActivityByName(String className, int requestCode) {
		Bundle bundle = new Bundle();
		bundle.putBoolean("fromCamera", true);
		PageState pageState = new PageState();
		pageState.setSavedState(bundle);
		pageState.setRequestCode(requestCode);
		launchByNameWithParams(pageState, className);
	}

	/**
	 * With true the sub panel is also hidden (with its slide-out); with false it stays visible so
	 * selectTab can refill it. Does nothing when no tab is open.
	 */
	private void deselectTab(boolean noAnimation) {
		if (currentTab != null) {
			setTabActive(currentTab, false);
			if (currentTab == backgroundTab)
				hideBackgroundPanel();
			else if (currentTab == sunTab)
				hideAdjustPanel();
			if (noAnimation)
				hideSubPanel();
			currentTab = null;
		}
	}

	private void loadBackgroundFile(String path) {
		if (TextUtils.isEmpty(path))
			return;
		Bitmap bitmap = imageLoader.loadBitmapWithOptions(path, new com.nostra13.universalimageloader.core.assist.ImageSize(
				screenWidth, screenHeight));
		if (bitmap != null) {
			currentScene = null;
			if (sceneAdapter != null) {
				sceneAdapter.setSelectedPosition(-1);
				sceneAdapter.notifyDataSetChanged();
			}
			if (sceneList != null) {
				sceneList.setSelection(0);
			}
			setBackgrounds(bitmap, null);
		}
	}

	/**
	 * The first callback switches to the text tabs if they are hidden, clears image selection and
	 * syncs the font list; the second hides the text tabs; the third opens the edit dialog for the
	 * widget carried in the second message's obj.
	 */
	private void setupTextTouchView() {
		textTouchView = (MultiTouchView) findViewById(R.id.mtv_text);
		textTouchView.setCloseImage(closeIconBitmap, iconSize, iconSize, 1);
		textTouchView.setZoomImage(zoomIconBitmap, iconSize, iconSize, 4);
		textTouchView.setCallbacks(new MessageCallback() {
			@Override
			public void handleCallBack(Message widget, Message button) {
				if (textTabLayout.getVisibility() == View.GONE) {
					deselectTab(true);
					showTextTabs();
				}
				clearSelection();
				selectCurrentFont();
			}
		}, new MessageCallback() {
			@Override
			public void handleCallBack(Message firstParam, Message button) {
				hideTextTabs();
			}
		}, new MessageCallback() {
			@Override
			public void handleCallBack(Message firstParam, Message secondParam) {
				PinchWidget widget = (PinchWidget) secondParam.obj;
				showTextDialog((PinchTextWidget) widget);
				clearSelection();
			}
		});
	}

	/**
	 * The first callback leaves text editing and, when the adjust panel is open, moves the sliders
	 * to the selected widget's values; lumSeekBar is null exactly when that panel has been closed.
	 * The second hides the text tabs only when no text item is selected.
	 */
	private void setupImageTouchView() {
		imageTouchView = (MultiTouchView) findViewById(R.id.mtv_image);
		imageTouchView.setCloseImage(closeIconBitmap, iconSize, iconSize, 1);
		imageTouchView.setZoomImage(zoomIconBitmap, iconSize, iconSize, 4);
		imageTouchView.setCallbacks(new MessageCallback() {
			@Override
			public void handleCallBack(Message widget, Message button) {
				hideTextTabs();
				if (currentTab == sunTab) {
					PinchWidget pinchWidget = getSelectedWidget();
					if (lumSeekBar != null) {
						lumSeekBar.setProgress(pinchWidget.getBrightness());
						hueSeekBar.setProgress(pinchWidget.getHue());
						satSeekBar.setProgress(pinchWidget.getSaturation());
						conSeekBar.setProgress(pinchWidget.getContrast());
					}
				}
			}
		}, new MessageCallback() {
			@Override
			public void handleCallBack(Message firstParam, Message button) {
				if (textTouchView.getSelectedItem() == null)
					hideTextTabs();
			}
		}, null);
	}

	private void bindContentViews() {
		contentLayout = (RelativeLayout) findViewById(R.id.rl_content);
		backgroundImage = (ImageView) findViewById(R.id.iv_background);
		frontImage = (ImageView) findViewById(R.id.iv_front);
	}

	/**
	 * A scene-refresh broadcast reloads the scene list so changes made elsewhere show up.
	 */
	@Override
	protected void onActionReceived(Context context, Intent intent) {
		if ("com.galnovio.wonderfie.action.scene.temp.refresh".equals(intent.getAction())) {
			loadScenes();
		}
	}

	@Override
	protected void addActions(IntentFilter filter) {
		addActionIfPresent("com.galnovio.wonderfie.action.scene.temp.refresh", filter);
	}

	@Override
	protected String getPageName() {
		return getString(R.string.ga_graph_changebg);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.graph_changebg;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		// imageLoader (backed by the portrait temp directory) decodes scenes, backgrounds and
		// icons; bitmapLoader decodes photo widgets as ARGB_8888.
		imageLoader = new ImageDisplayer(FileStorage.getPortraitTempDir());
		bitmapLoader = new ImageDisplayer(Bitmap.Config.ARGB_8888);
		screenWidth = DeviceUtils.getActivityScreenWidth(this);
		// Example at 3x density: a 1800px usable height minus 135px and 180px leaves 1485px.
		screenHeight = FileUtils.getUsableScreenHeight(this)
				- AppUtils.dpToPixels(this, 45)
				- AppUtils.dpToPixels(this, 60);
		iconSize = AppUtils.dpToPixels(this, 25);
		// Close and zoom icons are loaded before the touch views are set up, because both views
		// receive them in setup.
		com.nostra13.universalimageloader.core.assist.ImageSize iconResize = new com.nostra13.universalimageloader.core.assist.ImageSize(iconSize, iconSize);
		closeIconBitmap = imageLoader.loadBitmapWithOptions(
				Integer.valueOf(R.drawable.basic_ic_border_close), iconResize);
		zoomIconBitmap = imageLoader.loadBitmapWithOptions(
				Integer.valueOf(R.drawable.basic_ic_border_zoom), iconResize);
		bindContentViews();
		setupImageTouchView();
		setupTextTouchView();
		bindTabViews();
		bindTextTabViews();
		bindSubPanelViews();
		// Opening the background tab here needs every view bound above.
		selectTab(backgroundTab);

		arguments = getIntent().getExtras();
		// A "Widget" extra means restoring an earlier composition: its background comes from
		// "filepath" and the widget is rebuilt, and no default scene is applied.
		if (arguments != null && arguments.containsKey("Widget")) {
			String filepath = arguments.getString("filepath");
			loadBackgroundFile(filepath);
			restoreWidget((PinchWidget) arguments.getParcelable("Widget"));
		} else {
			String path = null;
			if (arguments != null) {
				path = arguments.getString("filepath");
			}
			// Without a file path the photo comes from GraphManager's shared bitmap; with one, a
			// missing file returns before the default scene below is applied.
			if (TextUtils.isEmpty(path)) {
				Bitmap bitmap = GraphManager.getInstance().getBitmap();
				if (bitmap != null) {
					addWidget(bitmap);
				}
			} else {
				File file = new File(path);
				if (!file.exists())
					return;
				loadImage(path);
			}
			currentScene = SceneFactory.createDefaultScene();
			applyScene();
		}
	}

	@Override
	protected String getTitleText() {
		if (uiMode.equals("PicBot")) {
			return "";
		} else {
			return getString(R.string.wf_graph_synthesis_photo);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Whatever the shop returns, the scene list is reloaded; only RESULT_OK also switches to
		// the returned scene.
		if (requestCode == 14801) {
			if (resultCode == RESULT_OK) {
				currentScene = (Scene) data.getExtras().getParcelable("selectedBg");
				loadScenes();
				applyScene();
			} else {
				loadScenes();
			}
		} else if (requestCode == 14900) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				loadBackgroundFile(bundle.getString("filepath"));
			}
		} else if (requestCode == 14710) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				// The crop screen returns its file under "filePath" (capital P), unlike the other
				// screens' "filepath"; the selected widget's old bitmap is recycled and replaced,
				// and its transform reapplied for the new bitmap.
				String filePath = bundle.getString("filePath");
				if (!TextUtils.isEmpty(filePath)) {
					Bitmap bitmap = bitmapLoader.loadBitmap(filePath);
					if (bitmap != null) {
						PinchWidget widget = getSelectedWidget();
						FileUtils.recycleBitmap(widget.getBitmap());
						widget.setBitmap(bitmap);
						widget.reapplyTransform();
						imageTouchView.invalidate();
					}
				}
			}
		} else if (requestCode == 15430) {
			if (resultCode == RESULT_OK) {
				Bundle bundle = data.getExtras();
				String filepath = bundle.getString("filepath");
				if (!TextUtils.isEmpty(filepath)) {
					loadImage(filepath);
				}
			}
		}
	}

	@Override
	public void onClick(View v) {
		// The tapped view is made unclickable while its action runs and clickable again at the
		// end.
		v.setClickable(false);
		int id = v.getId();
		if (id == R.id.iv_arrow) {
			deselectTab(true);
		} else if (id == R.id.tv_reset) {
			resetCurrent();
		} else if (id == R.id.iv_mypic) {
			openPhotoSelect();
		} else if (id == R.id.iv_picker_back) {
			hidePicker();
		} else if (id == R.id.iv_picker) {
			showPicker();
		} else if (id == R.id.btn_cut) {
			trackEventById(R.string.ga_graph_cut);
			openCrop();
		} else if (id == 2014070904) {
			resetSlider(v);
		} else if (id == R.id.btn_text) {
			openTextEditor();
		} else if (id == R.id.btn_portrait) {
			openPortraitPicker();
		} else if (id == R.id.btn_background || id == R.id.btn_sun
				|| id == R.id.btn_text_font || id == R.id.btn_text_color) {
			selectTab(v);
		} else {
			// The PicBot title bar's save and back controls, registered in setupTitleBar, land
			// here.
			if (id == R.id.picbot_title_tv_ok
					|| id == R.id.picbot_title_iv_ok) {
				saveResult();
			} else {
				if (id == R.id.picbot_title_iv_back
						|| id == R.id.picbot_title_tv_back) {
					finish();
				}
			}
		}
		v.setClickable(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// PicBot mode saves from its custom title bar, so only the other mode inflates the save
		// menu.
		if (uiMode.equals("PicBot")) {
			return super.onCreateOptionsMenu(menu);
		} else {
			getMenuInflater().inflate(R.menu.basic_menu_txt_save, menu);
			return super.onCreateOptionsMenu(menu);
		}
	}

	@Override
	protected void onDestroy() {
		// Both bitmaps were produced for this screen by setBackgrounds and are recycled here;
		// widget bitmaps are not.
		super.onDestroy();
		FileUtils.recycleBitmap(backgroundBitmap);
		FileUtils.recycleBitmap(frontBitmap);
		imageLoader = null;
		bitmapLoader = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_save) {
			saveResult();
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Stops font downloads started from the font list while the screen is not in front.
		if (fontAdapter != null) {
			fontAdapter.cancelDownloads();
		}
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress,
			boolean fromUser) {
		// Programmatic setProgress calls from panel setup, resets and selection sync arrive with
		// fromUser false and are ignored, so they never write values back.
		if (!fromUser)
			return;
		PinchWidget foundWidget = getSelectedWidget();
		if (foundWidget != null) {
			if (seekBar == lumSeekBar) {
				foundWidget.setBrightness(progress);
			} else if (seekBar == hueSeekBar) {
				foundWidget.setHue(progress);
			} else if (seekBar == satSeekBar) {
				foundWidget.setSaturation(progress);
			} else if (seekBar == conSeekBar) {
				foundWidget.setContrast(progress);
			}
			imageTouchView.invalidate();
		} else {
			if (seekBar == lumSeekBar) {
				lumValue = progress;
			} else if (seekBar == hueSeekBar) {
				hueValue = progress;
			} else if (seekBar == satSeekBar) {
				satValue = progress;
			} else if (seekBar == conSeekBar) {
				conValue = progress;
			}
			applyColorMatrix();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// In PicBot mode the background panel is reopened on every resume unless it is already the
		// open tab, which also shows the sub panel if it was closed.
		if (uiMode.equals("PicBot") && currentTab != backgroundTab) {
			selectTab(backgroundTab);
		}
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	/**
	 * Only swaps the tab icon and colour for pressed feedback; returning false lets the click
	 * listener still receive the tap.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			setTabActive(v, true);
		} else if (event.getAction() == MotionEvent.ACTION_UP
				|| event.getAction() == MotionEvent.ACTION_CANCEL) {
			setTabActive(v, false);
		}
		return false;
	}

	@Override
	protected void setupTitleBar() {
		// PicBot mode replaces the action bar with a full-width custom title whose back and OK
		// controls route through onClick.
		if (uiMode.equals("PicBot")) {
			View view = LayoutInflater.from(this).inflate(R.layout.graph_common_title, null);
			getActionBar().setCustomView(view);
			view.getLayoutParams().width = DeviceUtils
					.getActivityScreenWidth(this);
			view.findViewById(R.id.picbot_title_iv_back).setOnClickListener(
					this);
			view.findViewById(R.id.picbot_title_iv_ok).setOnClickListener(this);
			view.findViewById(R.id.picbot_title_tv_back).setOnClickListener(
					this);
			view.findViewById(R.id.picbot_title_tv_ok).setOnClickListener(this);
		} else {
			super.setupTitleBar();
		}
	}

}
