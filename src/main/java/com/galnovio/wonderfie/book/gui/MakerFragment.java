/*
 * Runs one editable page of a photo-book maker. Template background and front images fill a 2:3
 * box, and picture slots, default texts, article blocks and pinch text widgets sit over them at
 * template coordinates scaled to the drawn width. onCreate reads the template and saved fill data,
 * and onActivityCreated builds views and calls applyLayout. When the background or front first
 * draws at a real size, the scale listener positions slots, builds overlays and loads photos.
 * Edits set the shared changed flag, child editors report back through onActivityResult by request
 * code, and the host reads results through isChanged, getResultMap and saveSnapshot.
 */
package com.galnovio.wonderfie.book.gui;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListPopupWindow;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.graphlibray.effect.FilterPresets;
import com.galnovio.graphlibray.effect.FilterPresets.FilterType;
import com.galnovio.graphlibray.effect.FilterProcessor;
import com.galnovio.graphlibray.jni.FaceDetector;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.async.ResultCallback;
import com.galnovio.wonderfie.book.adapter.FilterAdapter;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.gui.BaseFragment;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.photo.gui.PhotoSelectActivity;
import com.galnovio.wonderfie.source.font.ColorGridAdapter;
import com.galnovio.wonderfie.source.font.FontDataProvider;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.source.font.Font;
import com.galnovio.wonderfie.source.font.FontListAdapter;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.view.HvScrollView;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.autofittextview.AutoFitText;
import com.galnovio.wonderfie.view.autofittextview.AutofitTextView;
import com.galnovio.wonderfie.view.horizontallist.AdapterView;
import com.galnovio.wonderfie.view.horizontallist.HListView;
import com.galnovio.wonderfie.view.multiview.MultiTouchView;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MakerFragment extends BaseFragment {
	/**
	 * Article font sizes the size button steps through in order. After the last it wraps to the
	 * first, and a size not in the list steps to the first: 11 goes to 13, 16 to 11, and 20 to 11.
	 */
	private static final int[] SIZE_OPTIONS = new int[] { 11, 13, 16 };
	/**
	 * Article alignments the align button cycles through. An unknown value steps to left, and
	 * right wraps back to left.
	 */
	private static final String[] ALIGN_OPTIONS = new String[] { "left",
			"center", "right" };

	/**
	 * Holds one placeholder ImageView per template picture slot. Its child count is the slot count
	 * that refreshImagePositions, isChanged and clearImageChanges iterate over.
	 */
	private RelativeLayout addFrameLayout;
	private RelativeLayout defTextLayout;
	private RelativeLayout defTextAnimLayout;
	private RelativeLayout defArticleLayout;
	private RelativeLayout defArticleAnimLayout;
	private HvScrollView scrollView;
	private LinearLayout filterLayout;
	private RelativeLayout imageArea;
	/**
	 * Holds one RelativeLayout per slot, tagged with its slot index, each wrapping a
	 * TouchImageView at child 0. Lookups go through findViewWithTag(index).
	 */
	private RelativeLayout myPicLayout;
	private MyImageView bgImage;
	private MyImageView fgImage;
	private HListView fontList;
	private HListView colorList;
	private HListView colorListText;
	private LinearLayout articleEditLayout;
	 private HListView filterList;
	 private EditText textEdit;
	 private View textEditTab;
	 private ImageView alignIcon;
	 private ImageView sizeIcon;
	 private ImageView fontSwitchButton;
	 
	/**
	 * Canvas of user-added text widgets drawn over the page. Its selected widget is what the text
	 * panel edits when the canvas is the active target.
	 */
	private MultiTouchView textCanvas;

	 private int addPicResId = R.drawable.mag_edit_addpic;

	/**
	 * Either may be null. onChangeCallback fires when an editor panel opens; onDoneCallback fires
	 * when editing ends or the page is reset.
	 */
	private MessageCallback onChangeCallback;
	private MessageCallback onDoneCallback;

	private MagDetailItem template;
	private FillInPicture fillInPicture;
	/**
	 * Working slot records, one per placeholder, copied from fillInPicture in
	 * refreshImagePositions. Entries past the saved count stay null until a photo is picked. Photo
	 * picks and filter choices update this array, and getResultMap returns it as finalPaths.
	 */
	private FillInPicture.ImagePos[] imagePositions;
	/**
	 * Must be set through setCacheDir before onCreate, since onCreate builds the image loader from
	 * it.
	 */
	private String cacheDir;
	/**
	 * Set by edits to texts, articles, widgets and photos, and cleared by setData and
	 * clearImageChanges. Changes inside each slot's TouchImageView are tracked by that view
	 * instead.
	 */
	private boolean changed = false;
	/**
	 * Becomes true at the end of applyLayout; until then isChanged reports false.
	 */
	private boolean hasLoaded = false;
	// when true, picture slots and default texts are laid out on the next draw
	private boolean pendingReset = true;
	/**
	 * Slot index saved by pickPhoto and read when the photo picker returns with request code
	 * 14102.
	 */
	private int pendingPicIndex = -1;

	//filter
	private SparseArray bitmapCache = new SparseArray();
	/**
	 * Shared filter engine. Each use first sets its own source bitmap, so onPicClicked and
	 * loadImageInto replace each other's source.
	 */
	private FilterProcessor filterHelper = new FilterProcessor();
	private FilterAdapter effectAdapter;
	private ImageDisplayer imageLoader;
	/**
	 * When true, the next loadImageAsync with a non-empty path keeps the view's current bitmap
	 * showing instead of clearing it, then resets the flag. loadTemplate sets it.
	 */
	private boolean skipNextLoad = false;

	 @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle args = getArguments();
		if (args == null) {
			return;
		}
		fillInPicture = args.getParcelable("fillInPic");
		template = args.getParcelable("template");
		 if (template == null) {
		 showTempError();
		 return;
		 }
		 // The loader keeps the cache directory string as it is at this moment, so a later
		 // setCacheDir does not reach it.
		 imageLoader = new ImageDisplayer(getCacheDir(),
		 Bitmap.Config.ARGB_8888);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.mag_maker_item, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.debug(getClass(), "onActivityCreated");
		if (template == null) {
			return;
		}
		// Views are built before the first layout; applyLayout(0) lays out without the page slide
		// animation.
		initViews();
		applyLayout(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Logger.debug(getClass(), "onDestroy");
		// Drops references to the view tree, template and slot records so the fragment no longer
		// holds them after destruction.
		registerActionReceiver();
		imageArea = null;
		myPicLayout = null;
		addFrameLayout = null;
		bgImage = null;
		fgImage = null;
		template = null;
		imagePositions = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancels font downloads started by the font adapter. A null adapter means the font list
		// was never loaded.
		if (fontAdapter != null) {
			fontAdapter.cancelDownloads();
		}
	}

	/**
	 * Clears the page flag and each slot view's own change flag, so isChanged returns false until
	 * the next edit. The slot count comes from the placeholders, and slot views are found by their
	 * index tag.
	 */
	public void clearImageChanges() {
		changed = false;
		int numChildren = addFrameLayout.getChildCount();
		for (int i = 0; i < numChildren; i++) {
			ViewGroup v = (ViewGroup) myPicLayout.findViewWithTag(i);
			if (v != null) {
				TouchImageView imageView = (TouchImageView) v.getChildAt(0);
				if (imageView != null) {
					imageView.resetChanged();
				}
			}
		}
	}

	public boolean hasLoadedPage() {
		return hasLoaded;
	}

	/**
	 * Check whether images or texts were modified
	 */
	public boolean isChanged() {
		Logger.debug(getClass(), "isChange" + changed);
		if (!hasLoaded) {
			return false;
		}
		if (changed) {
			return true;
		}
		int numChildren = addFrameLayout.getChildCount();
		for (int i = 0; i < numChildren; i++) {
			ViewGroup v = (ViewGroup) myPicLayout.findViewWithTag(i);
			if (v != null) {
				TouchImageView imageView = (TouchImageView) v.getChildAt(0);
				if (imageView != null) {
					if (imageView.isChanged()) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private String getCacheDir() {
		return cacheDir;
	}

	/**
	 * Finds the page views, then sizes bg and fg to the largest 2:3 box that fits the screen minus
	 * a 50dp side panel and a 105dp control panel. Example at 3 px per dp: width 1080 less 150
	 * gives 930, and height 1800 less 315 gives 1485. The width ratio 930/640 is about 1.45 and
	 * the height ratio 1485/960 about 1.55, so height is cut to 960*930/640 = 1395, giving
	 * 930x1395.
	 */
	private void initViews() {
		scrollView = (HvScrollView) getView().findViewById(R.id.scrollview);
		imageArea = (RelativeLayout) getView()
				.findViewById(R.id.rl_image_area);
		addFrameLayout = (RelativeLayout) getView().findViewById(
				R.id.rl_addFrame);
		defArticleLayout = (RelativeLayout)getView().findViewById(R.id.rl_defArticle);
		defArticleAnimLayout = (RelativeLayout) getView().findViewById(
				R.id.rl_defArticle_anim);
		defTextLayout = (RelativeLayout) getView()
				.findViewById(R.id.rl_defText);
		defTextAnimLayout = (RelativeLayout) getView().findViewById(
				R.id.rl_defText_anim);

		myPicLayout = (RelativeLayout) getView().findViewById(R.id.rl_mypic);
		bgImage = (MyImageView) getView().findViewById(R.id.iv_bg);
		fgImage = (MyImageView) getView().findViewById(R.id.iv_fg);
		bgImage.clearTouchListener();
		fgImage.clearTouchListener();
		// initTextCanvas needs imageLoader, which onCreate builds only when a template exists.
		initTextCanvas();
		initFilterViews();
		int panelHeight = AppUtils.dpToPixels(getActivity(), 50);
		int controlPanelHeight = AppUtils.dpToPixels(getActivity(), 105);
		int maxWidth = DeviceUtils.getActivityScreenWidth(getActivity())
				- panelHeight;
		int maxHeight = DeviceUtils.getContentHeight(getActivity())
				- controlPanelHeight;
		float widthRatio = maxWidth / 640f;
		float heightRatio = maxHeight / 960f;
		if (widthRatio > heightRatio) {
			maxWidth = (int) (640f * maxHeight / 960f);
		} else {
			maxHeight = (int) (960f * maxWidth / 640f);
		}
		bgImage.getLayoutParams().width = maxWidth;
		fgImage.getLayoutParams().width = maxWidth;
		bgImage.getLayoutParams().height = maxHeight;
		fgImage.getLayoutParams().height = maxHeight;
		// A tap on the background ends all editing: it clears selections, closes both editors,
		// then calls the host's done callback.
		bgImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clearArticleSelection();
				clearTextSelection();
				hideTextEditor();
				hideArticleEditor();
				if (onDoneCallback != null) {
					onDoneCallback.handleCallBack(null, null);
				}
			}
		});
	}

	private void initFilterViews() {
		filterLayout = (LinearLayout) getView().findViewById(R.id.ll_filter);
		filterList = (HListView) getView().findViewById(R.id.hl_filter);
		// Tapping the filter backdrop closes the filter strip and drops its adapter.
		filterLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hideFilter();
			}
		});
	}

	/**
	 * Return as Map with keys<br/> "fill_picture":FillInPicture<br/>
	 * "detailTemp":MagDetailItem<br/> "finalPaths":FillInPicture.ImagePos[]<br/>
	 * "mypicView":RelativeLayout<br/>
	 */
	public Map<String, Object> getResultMap() {
		if (fillInPicture != null && textCanvas != null) {
			List<PinchWidget> widgets = textCanvas.getWidgets();
			if (widgets != null) {
				List<PinchWidget> newWidgets = new ArrayList<PinchWidget>();
				newWidgets.addAll(widgets);
				fillInPicture.setPinchWidgets(newWidgets);
			}
		}
		if (defTexts != null && defTexts.size() > 0) {
			List<MagDetailText> textDetails = new ArrayList<MagDetailText>();
			textDetails.addAll(defTexts);
			fillInPicture.setTextDetails(textDetails);
		}
		if (defLayers != null && defLayers.size() > 0) {
			List<MagDetailLayer> layerDetails = new ArrayList<MagDetailLayer>();
			layerDetails.addAll(defLayers);
			fillInPicture.setLayerDetails(layerDetails);
		}
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("fill_picture", fillInPicture);
		map.put("detailTemp", template);
		map.put("finalPaths", imagePositions);
		map.put("mypicView", myPicLayout);
		return map;
	}

	/**
	 * Rebuilds the canvas from the widgets saved in fillInPicture. The canvas is emptied first, so
	 * with no fill data the page shows no text widgets. Each saved widget is cast to
	 * PinchTextWidget.
	 */
	private void refreshPinchWidgets() {
		textCanvas.clearWidgets();
		if (fillInPicture == null) {
			return;
		}
		List<PinchWidget> widgets = fillInPicture.getPinchWidgets();
		if (widgets != null) {
			int n = widgets.size();
			for (int i = 0; i < n; ++i) {
				textCanvas.setPinchTextWidget((PinchTextWidget) widgets.get(i));
			}
			textCanvas.invalidate();
		}
	}

	/**
	 * Deselects every article view and reports whether any was selected.
	 */
	private boolean clearArticleSelection() {
		boolean hasDeselected = false;
		int numChildren = defArticleLayout.getChildCount();
		for (int i = 0; i < numChildren; ++i) {
			View v = defArticleLayout.getChildAt(i);
			if (v.isSelected()) {
				v.setSelected(false);
				hasDeselected = true;
			}
		}
		return hasDeselected;
	}

	/**
	 * Deselects every default text view and reports whether any was selected.
	 */
	private boolean clearTextSelection() {
		boolean hasDeselected = false;
		int numChildren = defTextLayout.getChildCount();
		for (int i = 0; i < numChildren; ++i) {
			View v = defTextLayout.getChildAt(i);
			if (v.isSelected()) {
				v.setSelected(false);
				hasDeselected = true;
			}
		}
		return hasDeselected;
	}

	/**
	 * Rebuilds imagePositions with one entry per placeholder, copying path, z order, bounds and
	 * filter tag from fillInPicture. Saved entries beyond the slot count are dropped. It then
	 * matches myPicLayout's children to the slots: extra children are removed, existing ones are
	 * updated, missing ones are created, and a slot with a path hides its add-picture placeholder.
	 */
	private void refreshImagePositions() {
		Logger.debug(getClass(), "initSelectedPic");
		int size = addFrameLayout.getChildCount();
		imagePositions = new FillInPicture.ImagePos[size];
		if (fillInPicture != null) {
			int count = fillInPicture.getImagePositionCount();
			for (int i = 0; i < count; ++i) {
				// Stops when the saved data has more positions than the template has slots; for
				// example, 4 saved and 3 slots copies indices 0 to 2.
				if (size == i) {
					break;
				}
				FillInPicture.ImagePos pos = fillInPicture.getImagePosition(i);
				// A fresh ImagePos is made even for a null saved entry, so every slot within the
				// saved count gets a record.
				FillInPicture.ImagePos newPos = new FillInPicture.ImagePos();
				if (pos != null) {
					newPos.setImagePath(pos.getImagePath());
					newPos.setZOrder(pos.getZOrder());
					newPos.setBounds(pos.getBounds());
					newPos.setTag(pos.getTag());
				}
				imagePositions[i] = newPos;
			}
		}
		myPicLayout.setVisibility(View.VISIBLE);
		int childCount = myPicLayout.getChildCount();
		// Removing at index size each time trims from the end: with 5 children and 3 slots, two
		// removals at index 3 leave children 0 to 2.
		if (childCount > size) {
			for (int i = size; i < childCount; i++) {
				myPicLayout.removeViewAt(size);
			}
		}
		Logger.debug(getClass(), childCount + "," + size);
		for (int i = 0; i < size; i++) {
			ImageView frameView = (ImageView) addFrameLayout.getChildAt(i);
			FillInPicture.ImagePos pos = imagePositions[i];
			String finalPath = "";
			if (pos != null) {
				finalPath = pos.getImagePath();
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) frameView
					.getLayoutParams();
			// Children already present are reused in place and re-laid-out; only slots past the
			// current child count get new views.
			if (childCount > i) {
				Logger.debug(getClass(), "update");
				updateImageLayout(params, finalPath,
						(RelativeLayout) myPicLayout.getChildAt(i), i);
			} else {
				Logger.debug(getClass(), "add");
				addImageLayout(params, finalPath, i);
			}
			if (!TextUtils.isEmpty(finalPath)) {
				frameView.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Builds the callback the text editor runs once its color list is ready. It highlights the
	 * selected canvas widget's color, then binds color taps to recolor that widget. The listener
	 * is rebound on each open, replacing any listener a default text had set.
	 */
	private MessageCallback createColorCallback() {
        return new MessageCallback() {
            @Override
            public void handleCallBack(Message msg, Message msg1) {
                selectWidgetColor();
                textColorAdapter.setOnColorSelectedListener(new ColorGridAdapter.OnColorSelectedListener() {
                    @Override
                    public void onColorSelected(String color) {
                        // Set new color
                        if (textCanvas != null) {
                            PinchTextWidget textWidget = (PinchTextWidget) textCanvas.getSelectedItem();
                            if (textWidget != null) {
                                changed = true;
                                textWidget.setColor(Color.parseColor(color));
                                textCanvas.invalidate();
                            }
                        }
                    }
                });
            }
        };
    }

	/**
	 * Sets up the canvas's close and zoom handle bitmaps at 25dp, plus its callbacks. The first
	 * callback marks the page changed and opens the text editor without the keyboard, the second
	 * does nothing, and the third opens the editor with the keyboard.
	 */
	private void initTextCanvas() {
		textCanvas = (MultiTouchView) getView().findViewById(R.id.cv_text);
		int size = AppUtils.dpToPixels(getActivity(), 25);
		ImageSize frameSize = new ImageSize(size, size);
		Bitmap btnClose = imageLoader.loadBitmapWithOptions(
				R.drawable.basic_ic_border_close, frameSize);
		Bitmap btnZoom = imageLoader.loadBitmapWithOptions(
				R.drawable.basic_ic_border_zoom, frameSize);
		textCanvas.setCloseImage(btnClose, size, size, 1);
		textCanvas.setZoomImage(btnZoom, size, size, 4);
		textCanvas.setCallbacks(new MessageCallback() {
			@Override
			public void handleCallBack(Message msg, Message params) {
				changed = true;
				clearArticleSelection();
				clearTextSelection();
				showTextEditor(textCanvas, createFontCallback(),
						createColorCallback(), false);
			}
		}, new MessageCallback() {
			@Override
			public void handleCallBack(Message msg, Message params) {
			}
		}, new MessageCallback() {
			@Override
			public void handleCallBack(Message msg, Message params) {
				showTextEditor(textCanvas, createFontCallback(),
						createColorCallback(), true);
			}
		});
		// After a widget is deleted, the first remaining widget becomes selected. If none remain,
		// the editor closes and the host is told editing is done.
		textCanvas.setDeleteCallback(new MessageCallback() {
			@Override
			public void handleCallBack(Message msg, Message params) {
				List<PinchWidget> mItems = textCanvas.getWidgets();
				if (mItems == null || mItems.size() == 0) {
					hideTextEditor();
					if (onDoneCallback != null) {
						onDoneCallback.handleCallBack(null, null);
					}
				} else {
					PinchWidget first = mItems.get(0);
					textCanvas.setSelectedItem(first);
					textCanvas.invalidate();
				}
			}
		});
	}

	/**
	 * Closes the filter strip and releases its adapter; onPicClicked builds a new adapter each
	 * time.
	 */
	private void hideFilter() {
		filterLayout.setVisibility(View.GONE);
		filterList.setAdapter(null);
		effectAdapter = null;
	}

	/**
	 * Shows the filter list for the given picture
	 * 
	 * @param v the picture's view
	 */
	private void onPicClicked(final int index, final View v) {
		final Object tag = v.getTag();
		if (tag == null) { // No thumbnail
			return;
		}
		Bitmap bmp = (Bitmap) bitmapCache.get(index);
		if (bmp == null) {
			return;
		}
		setupTitleBarViews(v);
		filterLayout.setVisibility(View.VISIBLE);
		final FillInPicture.ImagePos pos = imagePositions[index];
		if (bmp.isRecycled()) {
			bmp = imageLoader.loadBitmapWithOptions(pos.getImagePath(), new ImageSize(bmp.getWidth(), bmp.getHeight()));
			bitmapCache.put(index, bmp);
		}
		filterHelper.setSourceBitmap(bmp);
		final String tagPath = pos.getTag();
		int thumbSize = AppUtils.dpToPixels(getActivity(), 60);
		ImageSize size = new ImageSize(thumbSize, thumbSize);
		Bitmap thumb = imageLoader.loadBitmapWithOptions(tag, size);
		effectAdapter = new FilterAdapter(thumb);
		effectAdapter.selectByName(tagPath);
		filterList.setAdapter(effectAdapter);
		filterList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Tapping the active filter is ignored. Otherwise the filter is applied to the
				// source bitmap set above, and the preset's name is stored as the slot tag, which
				// loadImageInto later resolves through findEffectByName to reapply the filter.
				if (effectAdapter.getSelected() == position) {
					return;
				}
				effectAdapter.setSelected(position);
				effectAdapter.notifyDataSetChanged();
				FilterType type = (FilterType) effectAdapter
						.getItem(position);
				Bitmap bmp = filterHelper.applyFilter(type
						.ordinal());
				((TouchImageView) v).setImageBitmap(bmp);
				pos.setTag(type.name());
			}
		});
	}

	/**
	 * Remembers the slot and opens the photo picker with request code 14102. onActivityResult
	 * writes the picked path into the slot stored here.
	 */
	private void pickPhoto(Activity activity, int index) {
		pendingPicIndex = index;
		((BaseActivity) activity).launchForResult(PhotoSelectActivity.class,
				14102);
	}

    /**
     * Handles results from the portrait, filter and synthesis editors. The slot index comes from
     * the result's extras, not from pendingPicIndex. The slot's filter tag is cleared so no saved
     * filter is reapplied. The view is reset and, for a non-empty path, reloaded at the view's
     * current size with a fresh gesture detector, and the bitmap is cached for later filtering.
     */
    private void applyPhotoResult(Intent data) {
        changed = true;
        Bundle extras = data.getExtras();
        int picIndex = extras.getInt("index");
        String finalPath = extras.getString("filepath");
        imagePositions[picIndex].setImagePath(finalPath);
        imagePositions[picIndex].setTag("");
        ViewGroup parent = (ViewGroup) myPicLayout
                .findViewWithTag(picIndex);
        if (parent != null) {
            TouchImageView imageView = (TouchImageView) parent
                    .getChildAt(0);
            imageView.setImageBitmap((Bitmap) null);
            imageView.resetImage();
            if (!TextUtils.isEmpty(finalPath)) {
                imageView.setGestureDetector(new GestureDetector(
                        getActivity(),
                        new ImageGestureListener(imageView, picIndex)));
                int w = imageView.getWidth();
                int h = imageView.getHeight();
                Bitmap bmp = imageLoader.loadBitmapWithOptions(
                        finalPath, new ImageSize(w, h));
                bitmapCache.put(picIndex, bmp);
                imageView.setImageBitmap(bmp);
                imageView.setTag(finalPath);
            }
        }
    }

	/**
	 * Places the filter strip near the tapped slot. Horizontally it starts at the slot's left edge
	 * but is pulled left to end inside the front image: at 3 px per dp, a slot at 800 with a 630px
	 * strip and a 930px image gives 300. Vertically it sits just above the slot if there is 45dp
	 * of room, else below a slot no taller than half the image, else 20dp from the top.
	 */
	private void setupTitleBarViews(View v) {
		int titleBarWidth = AppUtils.dpToPixels(getActivity(), 210);
		int titleBarHeight = AppUtils.dpToPixels(getActivity(), 45);
		Logger.debug(getClass(), "height:" + titleBarHeight + ",width:"
				+ titleBarWidth);
		Logger.debug(getClass(), "fg height:" + fgImage.getHeight()
				+ ",width:" + fgImage.getWidth());
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) filterList
				.getLayoutParams();
		int leftPos = ((ViewGroup) v.getParent()).getLeft();
		Logger.debug(getClass(), "bef left:" + leftPos);
		if (leftPos + titleBarWidth > fgImage.getWidth()) {
			leftPos = fgImage.getWidth() - titleBarWidth;
		}
		params.leftMargin = leftPos;
		Logger.debug(getClass(), "result left:" + leftPos);
		int topPos = ((ViewGroup) v.getParent()).getTop();
		Logger.debug(getClass(), "bef top:" + v.getTop());
		Logger.debug(getClass(), "image height:" + v.getHeight());
		if (topPos >= titleBarHeight) {
			topPos -= titleBarHeight;
		} else if (v.getHeight() <= (fgImage.getHeight() / 2)) {
			topPos += v.getHeight();
		} else {
			topPos = AppUtils.dpToPixels(getActivity(), 20);
		}
		params.topMargin = topPos;
	}

	/**
	 * Shown when arguments carry no template. OK finishes the whole activity, not just this page.
	 */
	private void showTempError() {
		ButtonDialog dialog = new ButtonDialog(getActivity());
		dialog.setMessage(R.string.wf_book_shelf_edit_temp_error);
		dialog.setPositiveButton(android.R.string.ok,
				new ButtonDialog.ButtonClickListener() {
					@Override
					public void onClick(View view) {
						getActivity().finish();
					}
				});
		dialog.show();
	}

	/**
	 * Loads another template and fill data into the existing views. type is passed to applyLayout
	 * as the animation selector: 1 and 2 slide the old page out, and any other value switches
	 * without animation.
	 */
	public void setData(MagDetailItem item, FillInPicture pic, int type) {
		changed = false;
		resetWithItem(item);
		fillInPicture = pic;
		applyLayout(type);
	}

	/**
	 * Clear states and parameters, reprepare for refresh
	 * 
	 * @param item
	 */
	private void resetWithItem(MagDetailItem item) {
		pendingReset = true;
		addFrameLayout.removeAllViews();
		// Overlay animations are cancelled before removal, so their end listeners do not run on
		// removed views.
		clearDefTextViews();
		clearDefArticleViews();
		defArticleLayout.removeAllViews();
		defTextLayout.removeAllViews();
		hideTextEditor();
		hideArticleEditor();
		hideFilter();
		registerActionReceiver();
		this.template = item;
		if (onDoneCallback != null) {
			onDoneCallback.handleCallBack(null, null);
		}
	}

	/**
	 * Reloads the page with the given template, keeping the current pictures
	 * 
	 * @param item
	 */
	public void loadTemplate(MagDetailItem item) {
		skipNextLoad = true;
		changed = true;
		// The count is taken from the current slots, since resetWithItem empties addFrameLayout.
		int size = imagePositions == null ? 0 : imagePositions.length;
		resetWithItem(item);
		if (fillInPicture == null) {
			// With no fill data yet, a new record is created with the current slot count as its
			// argument.
			fillInPicture = new FillInPicture(size);
		}
		fillInPicture.setTextDetails(null);
		fillInPicture.setLayerDetails(null);
		int imageCount = fillInPicture.getImagePositionCount();
		for (int i = 0; i < size; i++) {
			FillInPicture.ImagePos finalPath = imagePositions[i];
			if (imageCount <= i) {
				fillInPicture.addImagePosition(finalPath);
			} else {
				fillInPicture.setImagePosition(i, finalPath);
			}
		}
		applyLayout(0);
	}

	/**
	 * Lays out the page for the current template. It creates a hidden placeholder per template
	 * slot, then loads the background and front images, whose first real draw triggers the scale
	 * listener. For animRes 1 or 2, a snapshot of the old page is shown in the cache view first.
	 * When an image finishes loading, that snapshot slides out while the new page slides in: 1
	 * uses right-out and left-in, 2 uses left-out and right-in.
	 */
	private void applyLayout(final int animRes) {
		ImageView cacheIv = (ImageView) getView().findViewById(
				R.id.rl_cache);
		// The snapshot view takes the image area's current size, so the captured bitmap covers the
		// old page.
		cacheIv.getLayoutParams().width = imageArea.getWidth();
		cacheIv.getLayoutParams().height = imageArea.getHeight();
		if (animRes == 1 || animRes == 2) {
			bgImage.setDrawEnd(null);
			fgImage.setDrawEnd(null);
			Bitmap bmp = BitmapUtils.getViewBitmap(imageArea);
			Logger.debug(getClass(), "bmp:" + bmp);
			cacheIv.setImageBitmap(bmp);
			cacheIv.setVisibility(View.VISIBLE);
		}
		Object background = template.getBackground();
		Object front = template.getFront();
		List<ImagePosition> poses = template.getImagePositions();
		int count = 0;
		if (poses != null) {
			count = poses.size();
		}
		// A template without slots hides the photo layer; the scale listener then returns early
		// because there are no placeholders.
		if (count == 0) {
			myPicLayout.setVisibility(View.INVISIBLE);
		}
		for (int i = 0; i < count; i++) {
			ImageView imageView = new ImageView(getActivity());
			imageView.setBackgroundResource(addPicResId);
			// Placeholders start hidden; the scale listener shows and positions them once the
			// drawn size is known.
			imageView.setVisibility(View.GONE);
			final int index = i;
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					pickPhoto(getActivity(), index);
				}
			});
			addFrameLayout.addView(imageView);
		}

		MyImageView.DrawEndListener scaleListener = createScaleListener(template);
		MessageCallback doneCallback = new MessageCallback() {
			@Override
			public void handleCallBack(Message msg, Message params) {
				if (animRes == 1 || animRes == 2) {
					int out = R.anim.slide_left_out;
					int in = R.anim.slide_right_in;
					if (animRes == 1) {
						out = R.anim.slide_right_out;
						in = R.anim.slide_left_in;
					}
					Animation anim = AnimationUtils.loadAnimation(
							getActivity(), out);
					anim.setAnimationListener(new Animation.AnimationListener() {
						@Override
						public void onAnimationStart(Animation animation) {
						}

						@Override
						public void onAnimationEnd(Animation animation) {
							cacheIv.setVisibility(View.GONE);
							cacheIv.setImageBitmap(null);
						}

						@Override
						public void onAnimationRepeat(Animation animation) {
						}
					});
					cacheIv.startAnimation(anim);
					Animation animation = AnimationUtils.loadAnimation(
							getActivity(), in);
					imageArea.startAnimation(animation);
				}
			}
		};

		// A background equal to the integer 0 clears the image instead of loading one. Background
		// and front share one scale listener, and pendingReset lets only the first qualifying draw
		// lay the page out.
		if (background != null) {
			bgImage.setDrawEnd(scaleListener);
			if (background.equals(0)) {
				bgImage.setImageBitmap(null);
			} else {
				imageLoader.displayImageWithCallback(background, bgImage,
						doneCallback);
			}
		}
		if (front != null) {
			fgImage.setDrawEnd(scaleListener);
			if (front.equals(0)) {
				fgImage.setImageBitmap(null);
			} else {
				imageLoader.displayImageWithCallback(front, fgImage,
						doneCallback);
			}
		}
		refreshPinchWidgets();
		// hasLoaded is set here even though slot layout still waits for the first draw.
		hasLoaded = true;
	}

	/**
	 * Runs on each draw of bg or fg. It ignores sizes of 1 pixel or less, an empty slot list, or a
	 * layout already done. The ratio is drawn width over the template's default width, and each
	 * hidden placeholder gets its template rectangle times that ratio. With width 930 and default
	 * 640 the ratio is about 1.453, so a slot at left 100 lands at 145. Articles, default texts
	 * and slot photos are then built, in that order.
	 */
	private MyImageView.DrawEndListener createScaleListener(
			final MagDetailItem item) {
		return new MyImageView.DrawEndListener() {
			@Override
			public void onDrawn(int width, int height) {
				if (width <= 1 || height <= 1) {
					return;
				}
				int count = addFrameLayout.getChildCount();
				if (count == 0 || !pendingReset) {
					return;
				}
				pendingReset = false;
				float ratio = (float) width / item.getDefaultWidth();
				Logger.info(getClass(), "scale:" + ratio);
				Logger.info(getClass(), width + "," + height);
				List<ImagePosition> poses = template.getImagePositions();
				for (int i = 0; i < count; i++) {
					ImageView child = (ImageView) addFrameLayout.getChildAt(i);
					// Placeholders already visible are left as they are; only hidden ones are
					// shown and positioned.
					if (child.getVisibility() == View.VISIBLE) {
						continue;
					}
					child.setVisibility(View.VISIBLE);
					if (poses != null) {
						// Index i exists in the template's positions, since the placeholder count
						// was built from the same list in applyLayout.
						ImagePosition pos = poses.get(i);
						RelativeLayout.LayoutParams resultParams = (RelativeLayout.LayoutParams) child
								.getLayoutParams();
						resultParams.leftMargin = (int) (pos.left * ratio);
						resultParams.topMargin = (int) (pos.top * ratio);
						resultParams.width = (int) (pos.width * ratio);
						resultParams.height = (int) (pos.height * ratio);
						Logger.info(getClass(),
								"resultLeft:" + resultParams.leftMargin);
						Logger.info(getClass(),
								"resultTop:" + resultParams.topMargin);
						Logger.info(getClass(),
								"resultWidth:" + resultParams.width);
						Logger.info(getClass(),
								"resultHeight:" + resultParams.height);
					}
				}
				loadDefArticles(ratio);
				loadDefTexts(ratio);
				refreshImagePositions();
			}
		};
	}

	/**
	 * Opens the text panel for a default text view or for the canvas's selected widget. activeView
	 * is cleared first so that filling the edit box from src does not write back through the text
	 * watcher; it is set to src only afterwards. The panel's listeners are bound on the first
	 * call. Font and color lists are then prepared, and their callbacks bind taps to the chosen
	 * target.
	 */
	private void showTextEditor(final View src, MessageCallback fontListCallback,
                                MessageCallback colorListCallback, boolean needKeyboard) {
        activeView = null;
        hideArticleEditor();
        scrollView.setCanScroll(false);
        if (textEditTab == null) {
            textEditTab = getView().findViewById(R.id.mag_edit_txt_tab);
            textEditTab.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Every layout change of the panel scrolls the page so the edited view sits
                    // above it.
                    scrollToEditor();
                }
            });
            textEdit = (EditText) textEditTab.findViewById(R.id.et_txt);
            textEdit.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touching the edit box hides the font and color lists.
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        hideFontList();
                    }
                    return false;
                }
            });
            textEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    // Edits from the box go to the active target. A TextView gets the text
                    // directly; for the canvas, the selected widget gets it and the canvas
                    // redraws. Any other target, or none, leaves changed untouched.
                    if (activeView == null) {
                        return;
                    }
                    String curText = textEdit.getText().toString();
                    if (activeView instanceof TextView) {
                        ((TextView) activeView).setText(curText);
                    } else if (activeView instanceof MultiTouchView) {
                        PinchTextWidget textWidget = (PinchTextWidget) ((MultiTouchView) activeView)
                                .getSelectedItem();
                        if (textWidget != null) {
                            textWidget.setText(curText);
                        }
                        textCanvas.invalidate();
                    } else {
                        return;
                    }
                    changed = true;
                }
            });
            fontSwitchButton = (ImageView) textEditTab.findViewById(R.id.iv_txt_tab_font);
            fontSwitchButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Switches between the font and color lists and the keyboard; showFontList and
                    // hideFontList swap the button icon.
                    if (fontList.getVisibility() == View.VISIBLE) {
                        hideFontList();
                        textEdit.requestFocus();
                        DeviceUtils.toggleKeyboard();
                    } else {
                        showFontList();
                        DeviceUtils.hideKeyboard(textEdit);
                        textEdit.clearFocus();
                    }
                }
            });
            textEditTab.findViewById(R.id.iv_txt_tab_done)
                    .setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            scrollToEditor();
                            DeviceUtils.hideKeyboard(textEdit);
                            textEdit.clearFocus();
                            hideTextEditor();
                            if (onDoneCallback != null) {
                                onDoneCallback.handleCallBack(null, null);
                            }
                        }
                    });
        }
        CharSequence text = "";
        if (src instanceof TextView) {
            TextView textView = ((TextView) src);
            text = textView.getText();
        } else if (src instanceof MultiTouchView) {
            MultiTouchView textView = (MultiTouchView) src;
            PinchTextWidget widget = (PinchTextWidget) textView
                    .getSelectedItem();
            // A canvas source must have a selected widget, since its text is read without a null
            // check.
            text = widget.getText();
        }
        textEdit.setText(text);
        textEdit.setSelection(text.length());
        // needKeyboard true focuses the box and toggles the keyboard; false drops focus and hides
        // it.
        if (needKeyboard) {
            if (!textEdit.isFocused()) {
                textEdit.requestFocus();
            } else {
                DeviceUtils.hideKeyboard(textEdit);
            }
            DeviceUtils.toggleKeyboard();
        } else {
            textEdit.clearFocus();
            DeviceUtils.hideKeyboard(textEdit);
        }

        View previousView = activeView;
        activeView = src;
        // set up font list
        loadFontList(fontListCallback);
        // set up color list
        initColorList(colorListCallback);
        hideFontList();
        if (textEditTab.getVisibility() == View.VISIBLE) {
            scrollToEditor();
        } else {
            textEditTab.setVisibility(View.VISIBLE);
        }
        // animation
        if (src != previousView) {
            Animation anim = AnimationUtils.loadAnimation(getActivity(),
                    R.anim.slide_bottom_in);
            anim.setDuration(300);
            textEditTab.startAnimation(anim);
        }
        if (onChangeCallback != null) {
            onChangeCallback.handleCallBack(null, null);
        }
    }

	/**
	 * Maps the article's align string to top-anchored gravity. center and right match in any case,
	 * and anything else is left. getAlign is called on directly, so it must not return null.
	 */
	private void applyAlignment(TextView article, LayerExtraArticle extra) {
		int gravity = Gravity.LEFT | Gravity.TOP;
		String align = extra.getAlign();
		if (align.equalsIgnoreCase("center")) {
			gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		} else if (align.equalsIgnoreCase("right")) {
			gravity = Gravity.RIGHT | Gravity.TOP;
		}
		article.setGravity(gravity);
	}

	/**
	 * Sets the article's pixel text size to its template size times the page ratio, and picks how
	 * many lines fit the scaled layer height, counting a 2dp gap per line. Example at 3 px per dp:
	 * size 13 and ratio 1.453 give about 18.9px. A layer height of 200 gives 290px, so (290 + 6) /
	 * (18.9 + 6) truncates to 11 lines.
	 */
	private void fitArticleText(float ratio, TextView articleView,
			int layerHeight, LayerExtraArticle extra) {
		int spacing = AppUtils.dpToPixels(getActivity(), 2);
		articleView.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				extra.getSize() * ratio);
		articleView.setLineSpacing(2, 1);
		int height = (int) (layerHeight * ratio);
		int lines = (int) ((height + spacing) / (articleView.getTextSize() + spacing));
		articleView.setLines(lines);
	}

	/**
	 * Targets of an edit running in a separate activity. Each is set before the launch and read
	 * when the matching result arrives in onActivityResult.
	 */
	private MagDetailLayer editingLayer;
	private TextView editingView;
	private MagDetailText editingText;
	private PinchTextWidget editingWidget;

	/**
	 * Opens the article panel for one article view. The panel and its color list are built on the
	 * first call; later calls only reselect the color. The align, size and color handlers are
	 * rebound each time. Each parses the layer's extra JSON afresh, changes one field, writes the
	 * JSON back and updates the view, so the layer holds the current values across taps.
	 */
	private void showArticleEditor(final float ratio, final TextView article,
			final MagDetailLayer layer, final LayerExtraArticle extra) {
		hideTextEditor();
		scrollView.setCanScroll(false);
		if (articleEditLayout == null) {
			articleEditLayout = (LinearLayout) getView().findViewById(
					R.id.ll_edit_article);
			colorList = (HListView) articleEditLayout
					.findViewById(R.id.hlv_color);
			colorList.setCacheColorHint(Color.parseColor("#f0f0f0"));
			colorList.setSelector(android.R.color.transparent);
			colorAdapter = new ColorGridAdapter(getActivity());
			colorAdapter.setSelectedColorName(extra.getColor());
			colorList.setAdapter(colorAdapter);
			alignIcon = (ImageView) articleEditLayout
					.findViewById(R.id.iv_align);
			sizeIcon = (ImageView) articleEditLayout.findViewById(R.id.iv_size);
		} else {
			colorAdapter.setSelectedColorName(extra.getColor());
			colorAdapter.notifyDataSetChanged();
		}
		articleEditLayout.setVisibility(View.VISIBLE);
		updateAlignIcon(extra.getAlign());
		updateArticleSize(extra.getSize());
		articleEditLayout.findViewById(R.id.ll_align).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Finds the current alignment in ALIGN_OPTIONS and steps to the next. Not
						// found gives index 0, since -1 + 1 is 0.
						LayerExtraArticle extra = LayerExtraArticle
								.fromJson(layer.getExtra());
						int size = ALIGN_OPTIONS.length;
						int index = -1;
						for (int i = 0; i < size; ++i) {
							if (ALIGN_OPTIONS[i].equals(extra.getAlign())) {
								index = i;
								break;
							}
						}
						index++;
						if (index == size) {
							index = 0;
						}
						String align = ALIGN_OPTIONS[index];
						extra.setAlign(align);
						layer.setExtra(extra.toJson().toString());
						applyAlignment(article, extra);
						changed = true;
						updateAlignIcon(align);
					}
				});
		articleEditLayout.findViewById(R.id.ll_size).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						LayerExtraArticle extra = LayerExtraArticle
								.fromJson(layer.getExtra());
						// Steps through SIZE_OPTIONS the same way, then refits the line count for
						// the new size.
						int size = SIZE_OPTIONS.length;
						int index = -1;
						for (int i = 0; i < size; ++i) {
							if (SIZE_OPTIONS[i] == extra.getSize()) {
								index = i;
								break;
							}
						}
						index++;
						if (index == size) {
							index = 0;
						}
						int textSize = SIZE_OPTIONS[index];
						extra.setSize(textSize);
						layer.setExtra(extra.toJson().toString());
						fitArticleText(ratio, article, layer.getHeight(), extra);
						changed = true;
						updateArticleSize(textSize);
					}
				});
		colorAdapter
				.setOnColorSelectedListener(new ColorGridAdapter.OnColorSelectedListener() {
					@Override
					public void onColorSelected(String color) {
						LayerExtraArticle extra = LayerExtraArticle
								.fromJson(layer.getExtra());
						extra.setColor(color);
						layer.setExtra(extra.toJson().toString());
						article.setTextColor(Color.parseColor(color));
						changed = true;
					}
				});
		colorList.setSelection(colorAdapter.getSelectedIndex());
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.slide_bottom_in);
		anim.setDuration(300);
		articleEditLayout.startAnimation(anim);
		if (onChangeCallback != null) {
			onChangeCallback.handleCallBack(null, null);
		}
	}

	/**
	 * Picks the size icon: 11 small, 16 large, 20 its own icon, and anything else, including 13,
	 * normal.
	 */
	private void updateArticleSize(int textSize) {
		if (textSize == 11) {
			sizeIcon.setImageResource(R.drawable.article_size_small);
		} else if (textSize == 16) {
			sizeIcon.setImageResource(R.drawable.article_size_large);
		} else if (textSize == 20) {
			sizeIcon.setImageResource(R.drawable.article_size_larger_2);
		} else {
			sizeIcon.setImageResource(R.drawable.article_size_normal);
		}
	}

	/**
	 * Picks the align icon; any value other than right or center shows left.
	 */
	private void updateAlignIcon(String align) {
		if ("right".equals(align)) {
			alignIcon.setImageResource(R.drawable.article_align_right);
		} else if ("center".equals(align)) {
			alignIcon.setImageResource(R.drawable.article_align_center);
		} else {
			alignIcon.setImageResource(R.drawable.article_align_left);
		}
	}

	/**
	 * Adds an article TextView for one layer, plus a highlight view in the animation layer. Both
	 * are placed at the layer's rectangle scaled by ratio. The text view takes wrap-content height
	 * while the highlight takes the scaled layer height, and the highlight hides itself when its
	 * animation ends.
	 */
	private void addDefArticle(final float ratio, final MagDetailLayer layer) {
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		RelativeLayout.LayoutParams disableLp = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		lp.width = (int) (layer.getWidth() * ratio);
		lp.height = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.leftMargin = (int) (layer.getLeft() * ratio);
		lp.topMargin = (int) (layer.getTop() * ratio);
		disableLp.width = lp.width;
		disableLp.height = (int) (layer.getHeight() * ratio);
		disableLp.leftMargin = lp.leftMargin;
		disableLp.topMargin = lp.topMargin;
		Animation anim = AnimationUtils.loadAnimation(getActivity(),
				R.anim.deftext_anim);
		LayerExtraArticle extra = LayerExtraArticle.fromJson(layer.getExtra());
		final TextView article = new TextView(getActivity());
		article.setBackgroundResource(R.drawable.mag_edit_defarticle_bg);
		article.setTypeface(Typeface.MONOSPACE);
		final View view = new View(getActivity());
		view.setBackgroundResource(R.drawable.mag_edit_defarticle_bg_select);
		view.setAnimation(anim);
		anim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				view.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		article.setText(extra.getText());
		article.setEllipsize(TextUtils.TruncateAt.END);
		article.setTextColor(Color.parseColor(extra.getColor()));
		applyAlignment(article, extra);
		article.setIncludeFontPadding(false);
		fitArticleText(ratio, article, layer.getHeight(), extra);
		defArticleLayout.addView(article, lp);
		defArticleAnimLayout.addView(view, disableLp);
		article.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayerExtraArticle extra = LayerExtraArticle
						.fromJson(layer.getExtra());
				// A first tap selects the article and opens the inline panel. A tap on an already
				// selected article opens the full editor with request code 16322, storing the
				// layer and view for the result.
				if (v.isSelected()) {
					PageState page = new PageState();
					Bundle params = ArticleEditActivity.newArguments(extra);
					page.setSavedState(params);
					page.setRequestCode(16322);
					editingLayer = layer;
					editingView = article;
					((BaseActivity) getActivity()).launchClassWithParams(page,
							ArticleEditActivity.class);
				} else { // select
					Logger.debug(getClass(), "def article select");
					clearArticleSelection();
					clearTextSelection();
					v.setSelected(true);
					showArticleEditor(ratio, article, layer, extra);
				}
			}
		});
	}

	/**
	 * Rebuilds defLayers from the fill data's saved layers, falling back to the template's when
	 * none are saved, and adds a view for each layer of type article. Other layer types stay in
	 * the list but get no view. Without fill data nothing is built and defLayers keeps its old
	 * contents.
	 */
	private void loadDefArticles(float ratio) {
		if (fillInPicture == null) {
			return;
		}
		if (defLayers == null) {
			defLayers = new ArrayList<MagDetailLayer>();
		} else {
			defLayers.clear();
		}
		List<MagDetailLayer> layers = fillInPicture.getLayerDetails();
		if (layers == null || layers.size() == 0) {
			layers = template.getLayers();
		}
		if (layers != null && layers.size() > 0) {
			defLayers.addAll(layers);
		}
		final int N = defLayers.size();
		Logger.debug(getClass(), "def layer size:" + N);
		for (int i = 0; i < N; ++i) {
			final MagDetailLayer layer = defLayers.get(i);
			if ("article".equals(layer.getType())) {
				addDefArticle(ratio, layer);
			}
		}
	}

	/**
	 * Stops each highlight animation, dropping its listener first so the end callback does not
	 * run, then removes all highlight views. The text views themselves are removed separately.
	 */
	private void clearDefTextViews() {
		int N = defTextAnimLayout.getChildCount();
		for (int i = 0; i < N; ++i) {
			View anim = defTextAnimLayout.getChildAt(i);
			Animation a = anim.getAnimation();
			if (a != null) {
				a.setAnimationListener(null);
				a.cancel();
				anim.clearAnimation();
			}
		}
		defTextAnimLayout.removeAllViews();
	}

	/**
	 * Same as clearDefTextViews, for the article highlights.
	 */
	private void clearDefArticleViews() {
		int N = defArticleAnimLayout.getChildCount();
		for (int i = 0; i < N; ++i) {
			View anim = defArticleAnimLayout.getChildAt(i);
			Animation a = anim.getAnimation();
			if (a != null) {
				a.setAnimationListener(null);
				a.cancel();
				anim.clearAnimation();
			}
		}
		defArticleAnimLayout.removeAllViews();
	}

	/**
	 * Null while no text target is open; the text watcher ignores input then.
	 */
	private View activeView; // The editing text view

	/**
	 * Opens the full-screen text editor with request code 10002, seeded with the widget's text or
	 * an empty string. A null widget makes the result add a new widget instead of editing one.
	 */
	private void editWidgetText(final PinchTextWidget textWidget) {
		String text = "";
		if (textWidget != null) {
			text = textWidget.getText();
		}
		PageState page = new PageState();
		Bundle params = BookTextEditActivity.createTextBundle(text);
		page.setSavedState(params);
		page.setRequestCode(10002);
		editingWidget = textWidget;
		((BaseActivity) getActivity()).launchClassWithParams(page,
				BookTextEditActivity.class);
	}

	/**
	 * Re-enables scrolling in every case, and returns true only if the panel was visible.
	 */
	private boolean hideArticleEditor() {
		scrollView.setCanScroll(true);
		if (articleEditLayout != null
				&& articleEditLayout.getVisibility() == View.VISIBLE) {
			articleEditLayout.setVisibility(View.GONE);
			return true;
		}
		return false;
	}

	/**
	 * Also clears activeView, so the text watcher stops forwarding. Returns true only if the panel
	 * was showing.
	 */
	private boolean hideTextEditor() {
		activeView = null;
		scrollView.setCanScroll(true);
		if (textEditTab != null && textEditTab.getVisibility() != View.GONE) {
			textEditTab.setVisibility(View.GONE);
			textEdit.clearFocus();
			DeviceUtils.hideKeyboard(textEdit);
			return true;
		}
		return false;
	}

	/**
	 * Scrolls so the bottom of the edited view meets the top of the editor panel on screen. For
	 * the canvas, the bottom is the selected widget's bottom added to the canvas's screen
	 * position. Example: a view bottom at 1500 and a panel top at 1200 scrolls down by 300; a
	 * negative difference scrolls up.
	 */
	private void scrollToEditor() {
		if (activeView != null) {
			int[] containerPos = new int[2];
			int[] viewPos = new int[2];
			textEditTab.getLocationOnScreen(containerPos);
			activeView.getLocationOnScreen(viewPos);
			int minY = containerPos[1];
			int viewHeight = 0;
			if (activeView instanceof MultiTouchView) {
				PinchTextWidget widget = (PinchTextWidget) ((MultiTouchView) activeView)
						.getSelectedItem();
				viewHeight = (int) widget.getBottom();
				viewPos[1] += viewHeight;
			} else {
				viewHeight = activeView.getHeight();
				viewPos[1] += viewHeight;
			}
			int bottomY = viewPos[1];
			int deltaY = bottomY - minY;
			if (deltaY != 0) {
				scrollView.smoothScrollBy(0, deltaY);
			}
		}
	}

	private void showFontList() {
		fontList.setVisibility(View.VISIBLE);
		colorListText.setVisibility(View.VISIBLE);
		fontSwitchButton.setImageResource(R.drawable.mag_ic_edit_switch_kb);
	}

	private void hideFontList() {
		fontList.setVisibility(View.GONE);
		colorListText.setVisibility(View.GONE);
		fontSwitchButton.setImageResource(R.drawable.mag_ic_edit_switch_font);
	}

    private FontListAdapter fontAdapter;
    private ColorGridAdapter colorAdapter;
    private ColorGridAdapter textColorAdapter;
    private AsyncLoader fontLoader;

    private AsyncLoader getFontLoader() {
        if (fontLoader == null) {
            fontLoader = new FontDataProvider(getActivity());
        }
        return fontLoader;
    }

    /**
     * Built for canvas widgets. Once the font list is ready, it highlights the selected widget's
     * font, then binds taps to set that widget's font path; a null font sets an empty path.
     */
    private MessageCallback createFontCallback() {
        return new MessageCallback() {
            @Override
            public void handleCallBack(Message msg, Message msg1) {
                selectWidgetFont();
                fontAdapter.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener() {
                    @Override
                    public void onFontSelected(Font font) {
                        // Set new font
                        if (textCanvas != null) {
                            PinchTextWidget textWidget = (PinchTextWidget) textCanvas
                                    .getSelectedItem();
                            if (textWidget != null) {
                                changed = true;
                                textWidget.setFontName(font == null ? "" : font.getFinalPath());
                                textCanvas.invalidate();
                            }
                        }
                    }
                });
            }
        };
    }

    /**
     * Finds the font list once. When an adapter already exists, the callback runs at once.
     * Otherwise fonts are requested through FontDataProvider and, on success, an adapter is built
     * and the callback runs. On failure a network error toast shows and the callback is skipped,
     * so no font listener is bound.
     */
    private void loadFontList(final MessageCallback callback) {
        if (fontList == null) {
            fontList = (HListView) textEditTab.findViewById(R.id.gv_font);
            fontList.setCacheColorHint(Color.parseColor("#f0f0f0"));
            fontList.setSelector(android.R.color.transparent);
        }
        if (fontAdapter != null) {
            fontAdapter.notifyDataSetChanged();
            if (callback != null) {
                callback.handleCallBack(null, null);
            }
        } else {
            LoadRequest request = new LoadRequest();
            request.setBlocking(true);
            getFontLoader().requestLoad(201504020,
                    request, new ResultCallback() {
                        @Override
                        public void callBack(LoadResult result) {
                            if (result.isFailed()) {
                                Toast.makeText(getActivity(),
                                        R.string.wf_basic_network_error, Toast.LENGTH_SHORT)
                                        .show();
                            } else {
                                @SuppressWarnings("unchecked")
                                List<Font> newList = (List<Font>) result.getPayload();
                                fontAdapter = new FontListAdapter(getActivity(), newList);
                                fontList.setAdapter(fontAdapter);
                                if (callback != null) {
                                    callback.handleCallBack(null, null);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Highlights and scrolls to the font matching the path; does nothing before the font list has
     * loaded.
     */
    private void selectFont(String fontPath) {
        if (fontAdapter == null) {
            return;
        }
        fontAdapter.setSelectedFile(fontPath);
        fontAdapter.notifyDataSetChanged();
        fontList.setSelection(fontAdapter.getSelectedPosition());
    }

    /**
     * Builds the text color list and its adapter once; the callback then binds them to the current
     * target.
     */
    private void initColorList(MessageCallback callback) {
        if (colorListText == null) {
            colorListText = (HListView) textEditTab.findViewById(R.id.hlv_color);
            colorListText.setCacheColorHint(Color.parseColor("#f0f0f0"));
            colorListText.setSelector(android.R.color.transparent);
            textColorAdapter = new ColorGridAdapter(getActivity());
            colorListText.setAdapter(textColorAdapter);
        }
        if (callback != null) {
            callback.handleCallBack(null, null);
        }
    }

    private void selectWidgetFont() {
        if (textCanvas != null) {
            PinchTextWidget textWidget = (PinchTextWidget) textCanvas.getSelectedItem();
            if (textWidget != null) {
                selectFont(textWidget.getFontName());
            }
        }
    }

    private void selectWidgetColor() {
        if (textCanvas != null) {
            PinchTextWidget textWidget = (PinchTextWidget) textCanvas.getSelectedItem();
            if (textWidget != null) {
                selectTextColorIndex(textWidget.getColor());
            }
        }
    }

	/**
	 * Rebuilds defTexts from the fill data's saved texts, falling back to the template's. For each
	 * it adds a single-line auto-fitting text view and a highlight view sharing one scaled layout.
	 * The text size is measured to fill the scaled box height, with 10 as the lower bound for
	 * fitting. Tapping a text selects it and opens the editor with the keyboard, binding font and
	 * color taps to that text record and view.
	 */
	private void loadDefTexts(float ratio) {
		if (fillInPicture == null) {
			return;
		}
		if (defTexts == null) {
			defTexts = new ArrayList<MagDetailText>();
		} else {
			defTexts.clear();
		}
		List<MagDetailText> texts = fillInPicture.getTextDetails();
		if (texts == null || texts.size() == 0) {
			texts = template.getTexts();
		}
		if (texts != null && texts.size() > 0) {
			defTexts.addAll(texts);
		}
		final int N = defTexts.size();
		Logger.debug(getClass(), "def text size:" + N);
		for (int i = 0; i < N; ++i) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(),
					R.anim.deftext_anim);
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
					RelativeLayout.LayoutParams.MATCH_PARENT);
			final MagDetailText text = defTexts.get(i);
			final AutofitTextView tv = new AutofitTextView(getActivity());
			tv.setTypeface(FontHelper.loadTypefaceFromPath(text.getFont()));
			tv.setBackgroundResource(R.drawable.mag_edit_deftext_bg);
			final View view = new View(getActivity());
			view.setBackgroundResource(R.drawable.mag_edit_deftext_bg_select);
			view.setRotation(text.getAlpha());
			view.setAnimation(anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					view.setVisibility(View.GONE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}
			});
			// Box height kept so the text can be refitted after a font change.
			final int textHeight = (int) (text.getTop() * ratio);
			tv.setMaxLines(1);
			tv.setLines(1);
			tv.setSingleLine();
			tv.setText(text.getText());
			fitTextSize(tv, textHeight);
			tv.setMinTextSize(10);
			tv.setPadding(0, 0, 0, 0);
			tv.setTextColor(Color.parseColor(text.getBgColor()));
			tv.setRotation(text.getAlpha());
			tv.setSizeToFit(true);
			// A value of center or right, in any case, sets that gravity; any other value is left.
			// All three are vertically centered.
			String align = text.getColor();
			int gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
			if (align.equalsIgnoreCase("center")) {
				gravity = Gravity.CENTER;
			} else if (align.equalsIgnoreCase("right")) {
				gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
			}
			tv.setGravity(gravity);
			lp.width = (int) (text.getLeft() * ratio);
			lp.height = textHeight;
			lp.leftMargin = (int) (text.getHeight() * ratio);
			lp.topMargin = (int) (text.getWidth() * ratio);
			Logger.debug(getClass(), "text height:" + lp.height);
			defTextLayout.addView(tv, lp);
			defTextAnimLayout.addView(view, lp);
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					clearArticleSelection();
					clearTextSelection();
					tv.setSelected(true);
					showTextEditor(tv, new MessageCallback() {
						@Override
						public void handleCallBack(Message msg, Message params) {
							selectFont(text.getFont());
							fontAdapter
									.setOnFontSelectedListener(new FontListAdapter.OnFontSelectedListener() {
										@Override
										public void onFontSelected(Font font) {
											// A new font refits the size to the same box height,
											// since the measured fit depends on the typeface in
											// the paint.
											text.setFont(font.getFinalPath());
											tv.setTypeface(FontHelper
													.loadTypefaceFromPath(text
															.getFont()));
											fitTextSize(tv, textHeight);
											changed = true;
										}
									});
						}
					}, new MessageCallback() {
						@Override
						public void handleCallBack(Message msg, Message params) {
							selectTextColor(text.getBgColor());
							textColorAdapter
									.setOnColorSelectedListener(new ColorGridAdapter.OnColorSelectedListener() {
										@Override
										public void onColorSelected(String color) {
											text.setBgColor(color);
											tv.setTextColor(Color
													.parseColor(color));
											changed = true;
										}
									});
						}
					}, true);
				}
			});
		}
	}

	/**
	 * Reuses a slot view: retags it with the index, resizes it and its image to the placeholder's
	 * rectangle, clears its change flag and reloads the photo.
	 */
	private void updateImageLayout(RelativeLayout.LayoutParams resultParams,
			String picPath, RelativeLayout parent, int index) {
		if (parent != null) {
			parent.setTag(index);
			parent.setLayoutParams(resultParams);
			TouchImageView imageView = (TouchImageView) parent.getChildAt(0);
			imageView.resetChanged();
			imageView.getLayoutParams().width = resultParams.width;
			imageView.getLayoutParams().height = resultParams.height;
			loadImageInto(imageView, resultParams, picPath, index);
		}
	}

	/**
	 * Creates a slot view tagged with its index, with a TouchImageView at child 0 as the lookups
	 * elsewhere expect, then loads the photo. Any exception is printed and swallowed.
	 */
	private void addImageLayout(ViewGroup.LayoutParams resultParams, String finalPath,
			int index) {
		try {
			RelativeLayout layout = new RelativeLayout(getActivity());
			layout.setTag(index);
			layout.setLayoutParams(resultParams);
			myPicLayout.addView(layout);
			TouchImageView imageView = new TouchImageView(getActivity());
			layout.addView(imageView, resultParams.width, resultParams.height);
			loadImageInto(imageView, resultParams, finalPath, index);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles gestures on one slot's photo. A tap either closes an open editor or shows the slot
	 * menu, a touch-down clears selections and editors, and a long press opens the filter strip.
	 */
	class ImageGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		private View imageView;
		private int picIndex;

		public ImageGestureListener(View imageView, int picIndex) {
			this.imageView = imageView;
			this.picIndex = picIndex;
		}

		/**
		 * When an editor was open, the tap only closes it and reports done; the menu shows only
		 * when nothing was closed.
		 */
		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			Logger.debug(getClass(), "single tap");
			boolean hasDeselectedTxt = hideTextEditor(); // clear selection
			boolean hasDeselectedArticle = hideArticleEditor();
			boolean hasDeselected = hasDeselectedTxt || hasDeselectedArticle;
			if (hasDeselected) {
				if (onDoneCallback != null) {
					onDoneCallback.handleCallBack(null, null);
				}
				return super.onSingleTapConfirmed(e);
			}
			showImageMenu();
			return super.onSingleTapConfirmed(e);
		}

		@Override
		public boolean onDown(MotionEvent e) {
			clearArticleSelection();
			clearTextSelection();
			hideTextEditor();
			hideArticleEditor();
			return super.onDown(e);
		}

		@Override
		public void onLongPress(MotionEvent e) {
			super.onLongPress(e);
			hideTextEditor();
			hideArticleEditor();
			if (onDoneCallback != null) {
				onDoneCallback.handleCallBack(null, null);
			}
			onPicClicked(picIndex, imageView);
		}

		/**
		 * Shows a 120dp modal menu anchored to the slot's image. offsetX is the image's horizontal
		 * center minus 60dp, half the menu width, and the vertical offset moves the menu up by the
		 * image's vertical center.
		 */
		private void showImageMenu() {
			ListPopupWindow popupWindow = new ListPopupWindow(getActivity());
			popupWindow.setListSelector(getResources().getDrawable(
					R.drawable.basic_list_selector));
			popupWindow.setBackgroundDrawable(getResources().getDrawable(
					R.drawable.basic_pop_menu_light_bg));
			popupWindow
					.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(
								android.widget.AdapterView<?> adapterView,
								View view, int position, long id) {
							// Positions follow buildMenuItems: replace photo, portrait editor,
							// filter editor, synthesis editor, add text. Each editor returns
							// through onActivityResult with the request code passed here.
							switch (position) {
							case 0:
								pickPhoto(getActivity(), picIndex);
								break;
							case 1:
								launchEditor(picIndex, 14101,
										"com.galnovio.wonderfie.gui.GrabCutActivity");
								break;
							case 2:
								launchEditor(picIndex, 15427,
										"com.galnovio.wonderfie.gui.EditActivity");
								break;
							case 3:
								launchEditor(picIndex, 15426,
										"com.galnovio.wonderfie.gui.ChangeBackgroundActiviy");
								break;
							case 4:
								editWidgetText(null);
								break;
							}
							popupWindow.dismiss();
						}
					});
			popupWindow.setModal(true);
			SimpleAdapter menuAdapter = new SimpleAdapter(WFApp.getInstance(),
					buildMenuItems(), R.layout.popwindow_item, new String[] {
							"img", "name" }, new int[] {
							R.id.iv_image, R.id.tv_name });
			popupWindow.setAdapter(menuAdapter);
			int offsetX = (imageView.getLeft() + imageView.getWidth() / 2)
					- AppUtils.dpToPixels(WFApp.getInstance(), 60);
			int offsetY = (imageView.getTop() + imageView.getHeight() / 2);
			popupWindow.setHorizontalOffset(offsetX);
			popupWindow.setVerticalOffset(-offsetY);
			if (imageView != null) {
				popupWindow.setAnchorView(imageView);
			}
			popupWindow
					.setWidth(AppUtils.dpToPixels(getActivity(), 120));
			popupWindow.show();
		}

		/**
		 * The order here must match the switch in showImageMenu.
		 */
		private List<Map<String, Object>> buildMenuItems() {
			List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
			Map<String, Object> item = new HashMap<String, Object>();
			item.put("img", R.drawable.mag_ic_edit_menu_replace);
			item.put("name", getString(R.string.wf_book_make_img_replace));
			items.add(item);
			item = new HashMap<String, Object>();
			item.put("img", R.drawable.mag_ic_edit_menu_people);
			item.put("name", getString(R.string.wf_graph_portriat));
			items.add(item);
			item = new HashMap<String, Object>();
			item.put("img", R.drawable.mag_ic_edit_menu_filter);
			item.put("name", getString(R.string.wf_graph_filter));
			items.add(item);
			item = new HashMap<String, Object>();
			item.put("img", R.drawable.mag_ic_edit_menu_change);
			item.put("name", getString(R.string.wf_graph_synthesis_photo));
			items.add(item);
			item = new HashMap<String, Object>();
			item.put("img", R.drawable.mag_ic_edit_menu_text);
			item.put("name", getString(R.string.wf_book_make_text_add));
			items.add(item);
			return items;
		}

	}

	/**
	 * Starts an editor activity by class name for one slot, passing the slot index and its current
	 * photo path; resultCode is used as the request code. applyPhotoResult reads the index and
	 * filepath extras back from the result.
	 */
	private void launchEditor(int index, int resultCode, String path) {
		Bundle bundle = new Bundle();
		bundle.putInt("index", index);
		bundle.putBoolean("forResult", true);
		bundle.putString("filepath", imagePositions[index].getImagePath());
		PageState page = new PageState();
		page.setSavedState(bundle);
		page.setRequestCode(resultCode);
		((BaseActivity) getActivity()).launchByNameWithParams(page, path);
	}

	
	/**
	 * Gives the view a new gesture detector for the slot. For an empty path it clears the image;
	 * otherwise it defers the load to the next global layout, so the view has been laid out when
	 * the loader displays into it. The layout listener removes itself, so each call loads once.
	 */
	private void loadImageAsync(TouchImageView imageView,
			ViewGroup.LayoutParams resultParams, String path, int index,
			MessageCallback toReturn) {
		imageView.setGestureDetector(new GestureDetector(getActivity(),
				new ImageGestureListener(imageView, index)));
		if (TextUtils.isEmpty(path)) { // Not set image
			imageView.setImageBitmap((Bitmap) null);
		} else {
			// Clears the old picture unless loadTemplate asked to keep it; the flag covers one
			// load only.
			if (!skipNextLoad) {
				imageView.setImageBitmap((Bitmap) null);
			} else {
				skipNextLoad = false;
			}
			imageView.getViewTreeObserver().addOnGlobalLayoutListener(
					new ViewTreeObserver.OnGlobalLayoutListener() {

						@Override
						public void onGlobalLayout() {
							imageView.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							imageLoader.displayImageWithCallback(path,
									imageView, toReturn);
						}
					});
		}
	}

	/**
	 * Tags the view with its path and loads it. When loading ends, the bitmap is cached for the
	 * slot and that slot's saved state is reapplied from fillInPicture: the matrix, the face
	 * rectangle, the base width from ZOrder, and any filter named by the tag.
	 */
	private void loadImageInto(final TouchImageView imageView,
			ViewGroup.LayoutParams resultParams, final String path, final int index) {
		imageView.setTag(path);
		loadImageAsync(imageView, resultParams, path, index, new MessageCallback() {

			@Override
			public void handleCallBack(Message message, Message params) {
                // params.obj carries the loaded bitmap; it is stored for the slot as given.
                bitmapCache.put(index, params.obj);
                imageView.resetImage();
				if (fillInPicture != null
						&& fillInPicture.getImagePositionCount() > index) {
					FillInPicture.ImagePos pos = fillInPicture.getImagePosition(index);
					if (pos != null) {
                        float[] matrix = pos.getMatrix();
                        if (matrix != null) {
                            Matrix m = new Matrix();
                            m.setValues(matrix);
                            imageView.setMatrix(m);
                        }
                        imageView.setFaceRect(pos.getBounds());
                        imageView.setBaseWidth(pos.getZOrder());
                        FilterType effect = findEffectByName(pos.getTag());
                        if (effect != null) {
                            // Apply existing filter effect
                            filterHelper.setSourceBitmap(
                                    (Bitmap) params.obj);
                            Bitmap result = filterHelper.applyFilter(effect
                                    .ordinal());
                            imageView.setImageBitmap(result);
                        }
					}
				}
			}

		});
	}

	/**
	 * Linear search of the presets by enum name. It returns null for an unknown or empty name,
	 * meaning no filter.
	 */
	private FilterType findEffectByName(String name) {
		List<FilterType> types = FilterPresets.getPresets();
		int n = types.size();
		for (int i = 0; i < n; i++) {
			FilterType type = types.get(i);
			if (type.name().equals(name)) {
				return type;
			}
		}
		return null;
	}

	/**
	 * Measures the largest size at which a line fits the height, and makes it both the current and
	 * the maximum size, so auto-fit can only shrink the text below it.
	 */
	private void fitTextSize(AutofitTextView tv, int height) {
		float max = AutoFitText.measureFitSize(tv.getPaint(), height);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, max);
		tv.setMaxTextSize(TypedValue.COMPLEX_UNIT_PX, max);
	}

	public void registerActionReceiver() {
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		String finalPath;
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
		case 10001:
			if (resultCode == Activity.RESULT_OK) {
				finalPath = data.getStringExtra("result");
				if (editingText == null || editingView == null) {
					break;
				}
				editingText.setText(finalPath);
				editingView.setText(finalPath);
				changed = true;
				break;
			}
			editingText = null;
			editingView = null;
			break;
		case 14102:
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			trackEventById(R.string.ga_freecombmag_changepic);
			Bundle bundle = data.getExtras();
			finalPath = bundle.getString("filepath");
			// An empty path leaves the slot as it is.
			if (!TextUtils.isEmpty(finalPath)) {
				FillInPicture.ImagePos pos = imagePositions[pendingPicIndex];
				if (pos == null) {
					pos = new FillInPicture.ImagePos();
					imagePositions[pendingPicIndex] = pos;
				}
				String nowPath = pos.getImagePath();
				// Picking the photo already in the slot is not a change.
				if (nowPath != null && nowPath.equals(finalPath)) {
					break;
				}
				changed = true;
				pos.setTag(""); // set to normal
				pos.setImagePath(finalPath);
				ImageView mView = (ImageView) addFrameLayout
						.getChildAt(pendingPicIndex);
				ViewGroup.LayoutParams params = mView.getLayoutParams();
				ViewGroup finalView = (ViewGroup) myPicLayout
						.findViewWithTag(pendingPicIndex);
				if (finalView != null) {
					TouchImageView imageView = (TouchImageView) finalView
							.getChildAt(0);
					imageView.setImageBitmap((Bitmap) null);
					imageView.resetImage();
					imageView.setTag(finalPath);
					final FillInPicture.ImagePos imagePos = pos;
					loadImageAsync(imageView, params, finalPath,
							pendingPicIndex, new MessageCallback() {
								@Override
								public void handleCallBack(Message msg,
								                           final Message result) {
									bitmapCache.put(pendingPicIndex, result.obj);
									// Face detection runs off the UI thread; its result is written
									// into the captured ImagePos back on the UI thread. ZOrder
									// receives the bitmap width, which loadImageInto later passes
									// to setBaseWidth.
									new Thread(new Runnable() {
										@Override
										public void run() {
											Bitmap bmp = (Bitmap) result.obj;
											if (bmp != null) {
												final Rect r = FaceDetector
														.detectLargestFace(
																getActivity(),
																bmp);
												final int bmpWidth = bmp.getWidth();
												imageView.post(new Runnable() {
													@Override
													public void run() {
														imagePos.setBounds(r);
														imagePos.setZOrder(bmpWidth);
													}
												});
											}
										}
									}).start();
								}
							});
					// Hides the add-picture placeholder now that the slot has a photo.
					if (!TextUtils.isEmpty(finalPath)) {
						mView.setVisibility(View.GONE);
					} else {
						mView.setVisibility(View.VISIBLE);
					}
				}
			}
			break;
		case 14101:
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			trackEventById(R.string.ga_portrit);
			applyPhotoResult(data);
			break;
		case 15426:
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			trackEventById(R.string.ga_bookbasic_synthesis);
			applyPhotoResult(data);
			break;
		case 15427:
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			trackEventById(R.string.ga_filter);
			applyPhotoResult(data);
			break;
		case 10002:
			if (resultCode != Activity.RESULT_OK) {
				break;
			}
			finalPath = data.getStringExtra("result");
			Logger.verbose(getClass(), finalPath + " " + editingWidget);
			if (TextUtils.isEmpty(finalPath)) {
				editingWidget = null;
				break;
			}
			// No editing target means the menu's add-text entry started this: a new widget sized
			// to the image area with 40dp text is added and selected.
			if (editingWidget == null) {
				int width = imageArea.getWidth();
				int height = imageArea.getHeight();
				PinchTextWidget newWidget = new PinchTextWidget(finalPath);
				newWidget.resize(width, height);
				newWidget.setTextSize((float) AppUtils.dpToPixels(
						getActivity(), 40));
				textCanvas.setPinchTextWidget(newWidget);
				textCanvas.setSelectedItem(newWidget);
			} else {
				editingWidget.setText(finalPath);
			}
			textCanvas.invalidate();
			// The editor is reopened on the canvas with the keyboard, showing the new or edited
			// widget's text.
			showTextEditor(textCanvas, createFontCallback(),
					createColorCallback(), true);
			changed = true;
			break;
		case 16322:
			if (resultCode == Activity.RESULT_OK) {
				finalPath = data.getStringExtra("result");
				if (editingLayer == null || editingView == null) {
					break;
				}
				LayerExtraArticle extra = LayerExtraArticle
						.fromJson(editingLayer.getExtra());
				extra.setText(finalPath);
				editingLayer.setExtra(extra.toJson().toString());
				editingView.setText(finalPath);
				changed = true;
				break;
			}
			editingLayer = null;
			editingView = null;
			break;
		}
	}

	/**
	 * Leaves every editing state: highlight animations are stopped and removed, all selections are
	 * cleared including canvas widgets, panels and the filter strip are closed, and the host is
	 * notified.
	 */
	public void endEditing() {
		clearDefTextViews();
		clearDefArticleViews();
		clearTextSelection();
		clearArticleSelection();
		if (textCanvas != null) {
			textCanvas.deselectAll();
			textCanvas.invalidate();
		}
		hideTextEditor();
		hideArticleEditor();
		if (onDoneCallback != null) {
			onDoneCallback.handleCallBack(null, null);
		}
		hideFilter();
	}

	/**
	 * Save current page into an image file
	 * 
	 * @return Path of the file, or an empty string on failure
	 */
	public String saveSnapshot() {
		String dir = BookRepository.getBookDirByType(0);
		String filepath = dir + System.currentTimeMillis() + ".jpg";
		boolean success = BitmapUtils.saveViewAsImage(imageArea, filepath);
		Logger.verbose(getClass(), "viewshot:" + success);
		return success ? filepath : "";
	}

	/**
	 * Either callback may be null; every call site checks before invoking.
	 */
	public void setChangeAndDoneCallbacks(MessageCallback onChangeCallback,
			MessageCallback onDoneCallback) {
		this.onChangeCallback = onChangeCallback;
		this.onDoneCallback = onDoneCallback;
	}

	public void setCacheDir(String cacheDir) {
		this.cacheDir = cacheDir;
	}

	public MagDetailItem getTemplate() {
		return template;
	}

	/**
	 * Highlights a text color by its name and scrolls to it; does nothing before the color list
	 * exists.
	 */
	private void selectTextColor(String color) {
		if (textColorAdapter == null) {
			return;
		}
		textColorAdapter.setSelectedColorName(color);
		textColorAdapter.notifyDataSetChanged();
		colorListText.setSelection(textColorAdapter.getSelectedIndex());
	}

	/**
	 * Highlights a text color by its int value and scrolls to it; does nothing before the color
	 * list exists.
	 */
	private void selectTextColorIndex(int color) {
		if (textColorAdapter == null) {
			return;
		}
		textColorAdapter.setSelectedColor(color);
		textColorAdapter.notifyDataSetChanged();
		colorListText.setSelection(textColorAdapter.getSelectedIndex());
	}

	/**
	 * Working copies of the page's default texts and article layers, rebuilt at each layout and
	 * copied out by getResultMap.
	 */
	private List<MagDetailText> defTexts;
	private List<MagDetailLayer> defLayers;
}
