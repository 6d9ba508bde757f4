/*
 * Runs the book editor's background jobs: laying selected photos out over template pages,
 * reopening a saved book for editing, reordering pages, swapping in a random template, capturing
 * an edited page, and saving the book. loadInBackground routes an action code to one handler. Each
 * handler reads its inputs from the request payload (a Map or a Bundle) and returns a LoadResult
 * whose payload is usually a Map with string keys that the calling side reads back.
 * renderTemplatePage renders pages into JPEG files under the book directory, while each page's
 * edit state (photo slots, text widgets, default texts and layers) lives in a FillInPicture. That
 * state is stored as a config JSON whose items are keyed by page index as a string, plus a
 * separate layers JSON keyed the same way. The *ToJson methods write the same keys that
 * parseFillInPicture and applyWidgetJson read, so both sides must change together.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galnovio.graphlibray.jni.FaceDetector;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.FillInPicture.ImagePos;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.upload.BookTagSyncer;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.object.ImagePosition;
import com.galnovio.wonderfie.source.font.FontHelper;
import com.galnovio.wonderfie.source.mag.LayerExtraArticle;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.TouchImageView;
import com.galnovio.wonderfie.view.autofittextview.AutoFitText;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.nostra13.universalimageloader.core.assist.ImageSize;

public class BookPageEditor extends AsyncLoader {

	public BookPageEditor(Activity activity) {
		super(activity);
	}

	/**
	 * Loads a saved book for editing. Page image paths come from the book's pages JSON. For each
	 * page index i, the config entry "items"."i" supplies the template seq and the saved slot and
	 * text state, and the layers JSON supplies that page's layers if present. All lists in the
	 * payload share the page index. Any JSONException, including a missing config item for some
	 * page, makes the whole load a failed result with the generic error message.
	 */
	@SuppressWarnings("unchecked")
	private LoadResult loadAlbumEditData(int album_seq, Bundle mBundle) {
		LoadResult result = new LoadResult();
		BookRepository rep = new BookRepository();
		MyBook myBook = rep.findBookBySeq(album_seq);
		//
		Magazine magTemp = mBundle.getParcelable("magTemp");
		MagDetailDao magDetailDao = new MagDetailDao();

		// magDetailList holds every template item of the magazine passed in the bundle, not only
		// those used by the pages.
		Map<String, Object> payload = new HashMap<String, Object>();
		List<MagDetailItem> magDetailList = magDetailDao.getAllItems(magTemp
				.getSeq());
		List<String> imageFinalPaths = new ArrayList<String>();
		ArrayList<MagDetailItem> tempList = new ArrayList<MagDetailItem>();
		ArrayList<FillInPicture> fillInPicList = new ArrayList<FillInPicture>();

		payload.put("magDetailList", magDetailList);
		try {
			JSONArray pages = myBook.getPagesJson();
			int page_count = pages.length();
			for (int i = 0; i < page_count; i++) {
				imageFinalPaths.add(pages.getString(i));
			}
			JSONObject configJson = new JSONObject(myBook.getConfigJson());
			Logger.info(getClass(), "config:" + myBook.getConfigJson());

			String backupLayerJson = myBook.getLayersJson();
			// An absent layers JSON is treated as an empty object, so pages get a null layer array
			// and parseFillInPicture skips its layer step.
			if (TextUtils.isEmpty(backupLayerJson)) {
				backupLayerJson = "{}";
			}
			JSONObject layerJson = new JSONObject(backupLayerJson);
			for (int i = 0; i < page_count; i++) {
				String num = String.valueOf(i);
				// Pages are matched to config items by position, through the string keys "0", "1"
				// and so on. getJSONObject throws if an item is missing, which aborts the load.
				JSONObject sub = configJson.getJSONObject("items")
						.getJSONObject(num);
				JSONArray layers = null;
				if (layerJson.has(num)) {
					layers = layerJson.getJSONArray(num);
				}

				// The page's template is looked up by the tempSeq that was stored with it when
				// saved.
				MagDetailItem temp = MagDetailDao.getDetailItem(sub
						.getInt("tempSeq"));
				FillInPicture fillInPic = parseFillInPicture(sub, layers);

				tempList.add(temp);
				fillInPicList.add(fillInPic);
			}

		} catch (JSONException e) {
			e.printStackTrace();
			result.setMessage(WFApp.getInstance().getString(
					R.string.wf_basic_unknown_error));
			result.setFailed(true);
			return result;
		}

		payload.put("imageFinalPaths", imageFinalPaths);
		payload.put("tempList", tempList);
		payload.put("fillInPicList", fillInPicList);
		payload.put("myBook", myBook);
		result.setPayload(payload);
		return result;
	}

	/**
	 * Persists the whole book. The config JSON holds the type, the magazine template seq and one
	 * item per page keyed by index. Each item carries the slot images, the template seq, the text
	 * widgets and the default texts. Layers go into a separate object, and only pages with at
	 * least one layer get a key. details and fillInList must be index-aligned, with fillInList at
	 * least as long. A zero album_seq inserts a new book; otherwise the existing row is updated.
	 * The result payload is the book's seq.
	 */
	@SuppressWarnings("unchecked")
	private LoadResult saveAlbum(LoadRequest loadRequest) {
		LoadResult result = new LoadResult();
		Map<String, Object> payload = (Map<String, Object>) loadRequest
				.getPayload();
		int albumSeq = AppUtils.getInt(payload, "album_seq", 0);
		int type = AppUtils.getInt(payload, "type", 0);
		List<String> imageList = (List<String>) payload.get("images");
		ArrayList<FillInPicture> fillInList = (ArrayList<FillInPicture>) payload
				.get("fillInList");
		ArrayList<MagDetailItem> mList = (ArrayList<MagDetailItem>) payload
				.get("details");// 最终每页模版列表
		Magazine magTemp = (Magazine) payload.get("magTemp");

		JSONObject configJsonObj = new JSONObject();
		JSONObject layerJsonObj = new JSONObject();
		try {
			configJsonObj.put("type", type);
			configJsonObj.put("magTempSeq", magTemp.getSeq());
			JSONObject itemsObj = new JSONObject();
			configJsonObj.put("items", itemsObj);
			Logger.debug(this.getClass(), "details:" + mList);
			// When details is null, items stays empty, but the book is still written with the
			// image list.
			if (mList != null) {
				int size = mList.size();
				for (int i = 0; i < size; i++) {
					MagDetailItem detail = mList.get(i);
					int tempSeq = detail.getSeq();
					JSONObject itemObj = new JSONObject();
					itemsObj.put(String.valueOf(i), itemObj);

					itemObj.put("images",
							imagePosesToJson(fillInList.get(i).getImagePositions()));
					itemObj.put("tempSeq", tempSeq);
					itemObj.put("texts", textWidgetsToJson(fillInList.get(i).getPinchWidgets()));
					itemObj.put("deftexts", textsToJson(fillInList.get(i).getTextDetails()));
					JSONArray layers = layersToJson(fillInList.get(i)
							.getLayerDetails(), detail, fillInList.get(i)
							.getImagePositions());
					// Empty layer arrays are left out, so on reload layerJson.has(num) is false
					// for that page.
					if (layers != null && layers.length() > 0) {
						layerJsonObj.put(String.valueOf(i), layers);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			result.setMessage(WFApp.getInstance().getString(
					R.string.wf_basic_unknown_error));
			result.setFailed(true);
			return result;
		}
		Logger.debug(this.getClass(), "config:" + configJsonObj);
		Logger.debug(this.getClass(), "layers:" + layerJsonObj);
		BookRepository bookRepo = null;
		// album_seq 0 marks a book that is not stored yet. insertBook returns the new seq, which
		// is then used for the tag row and returned.
		if (albumSeq == 0) {
			String title = (String) payload.get("name");
			boolean isSharePublic = (Boolean) payload
					.get("isSharePublic");
			bookRepo = new BookRepository();
			// The cover is a reduced copy of the first page image, so imageList must hold at least
			// one page.
			String replaceFrontPic = saveResizedCopy(imageList.get(0));
			albumSeq = bookRepo.insertBook(title, replaceFrontPic, imageList,
					configJsonObj.toString(), layerJsonObj.toString(),
					magTemp.getSeq(), type, isSharePublic);
			// tag_seq -1 means no tag was chosen, and the remembered selected tag is cleared. Any
			// other value adds a tag detail row at the next tag index and remembers that tag. Both
			// tag_seq and isSharePublic are unboxed, so they must be present in the payload.
			int tag_seq = (Integer) payload.get("tag_seq");
			if (tag_seq != -1) {
				TagCache tagCache = new TagCache();
				int tag_index = tagCache.nextTagIndex();
				tagCache.insertTagDetail(tag_seq, tag_index, "", albumSeq);
				BookTagSyncer.saveSelectedTag(tag_seq);
			} else {
				BookTagSyncer.clearSelectedTag();
			}
		} else {
			// The old page list is read before the update so that files no longer referenced can
			// be removed afterwards. Example: old pages [a,b,c] and new pages [a,c,d] delete only
			// b. Entries that cannot be read as strings are skipped.
			MyBook book = new BookRepository().findBookBySeq(albumSeq);
			JSONArray pages = book.getPagesJson();
			ArrayList<String> oldImageFinalPaths = new ArrayList<String>();
			for (int i = 0; i < pages.length(); i++) {
				try {
					oldImageFinalPaths.add(pages.getString(i));
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
			bookRepo = new BookRepository();
			String replaceFrontPic = saveResizedCopy(imageList.get(0));
			bookRepo.updateBookById(albumSeq, replaceFrontPic, imageList,
					configJsonObj.toString(), layerJsonObj.toString(),
					magTemp.getSeq(), type);
			for (int i = 0; i < imageList.size(); i++) {
				oldImageFinalPaths.remove(imageList.get(i));
			}
			for (String oldImage : oldImageFinalPaths) {
				File file = new File(oldImage);
				Logger.debug(this.getClass(), "oldImage:" + oldImage);
				if (file.exists()) {
					file.delete();
				}
			}
		}
		result.setPayload(albumSeq);
		return result;
	}

	/**
	 * Rebuilds one page's edit state from its config item, as the inverse of imagePosesToJson,
	 * textWidgetsToJson, textsToJson and layersToJson. "images" and "texts" are read with
	 * getJSONArray, which throws when the key is absent, so an item lacking either makes the
	 * caller fail. "deftexts" and the layer array are optional.
	 */
	private FillInPicture parseFillInPicture(JSONObject childJson,
			JSONArray layers) throws JSONException {
		FillInPicture fillInPictures = null;
		JSONArray items = childJson.getJSONArray("images");
		// The FillInPicture is sized by the number of image entries. Entries with an empty
		// filepath leave their slot unset, so slot i keeps matching template position i.
		if (items != null && items.length() != 0) {
			int size = items.length();
			fillInPictures = new FillInPicture(size);
			JSONObject itemObj = null;
			for (int i = 0; i < size; i++) {
				itemObj = items.getJSONObject(i);

				String filePath = AppUtils.getString(itemObj, "filepath", "");

				if (!TextUtils.isEmpty(filePath)) {
					ImagePos pos = new ImagePos();
					String filter = AppUtils.getString(itemObj, "filtername", "");
					pos.setTag(filter);
					pos.setImagePath(filePath);

					// The matrix is stored as nine comma-separated floats, the value layout of
					// android.graphics.Matrix. Any other count is ignored, and the slot then keeps
					// no matrix.
					String matrixText = AppUtils.getString(itemObj, "matrix", "");
					if (!TextUtils.isEmpty(matrixText)) {
						String[] ary = matrixText.split(",");
						int len = ary.length;
						if (len == 9) {
							float[] matrix = new float[len];
							for (int j = 0; j < len; j++) {
								matrix[j] = Float.parseFloat(ary[j]);
							}
							pos.setMatrix(matrix);
						}
					}
					// The z-order field carries the stored "facebasewidth". renderTemplatePage and
					// collectPicturePositions fill that field with the base image width.
					pos.setZOrder(AppUtils.getInt(itemObj, "facebasewidth", 0));

					// facerect is "left,top,right,bottom" as written by imagePosesToJson, and it
					// must have four integer parts.
					String faceRectText = AppUtils.getString(itemObj,"facerect", "");
					if (!TextUtils.isEmpty(faceRectText)) {
						String[] ary = faceRectText.split(",");
						Rect rect = new Rect(Integer.valueOf(ary[0]), Integer
								.valueOf(ary[1]), Integer.valueOf(ary[2]),
								Integer.valueOf(ary[3]));
						pos.setBounds(rect);
					}
					fillInPictures.setImagePosition(i, pos);
				}
			}
		}
		JSONArray texts = childJson.getJSONArray("texts");
		if (texts != null) {
			if (fillInPictures == null) {
				fillInPictures = new FillInPicture();
			}
			int len = texts.length();
			ArrayList<PinchWidget> widgetList = new ArrayList<PinchWidget>();
			for (int i = 0; i < len; i++) {
				JSONObject obj = texts.getJSONObject(i);
				String text = AppUtils.getString(obj,
						"text", "");
				// Widgets with empty text are dropped. When a value is missing, colour defaults to
				// white and size to 20.
				if (!TextUtils.isEmpty(text)) {
					PinchTextWidget textWidget = new PinchTextWidget(text);
					applyWidgetJson(textWidget, obj);
					textWidget.setColor(AppUtils.getInt(obj,
							"textColor", Color.WHITE));
					textWidget.setTextSize((float) AppUtils.getDouble(obj,
							"textSize", 20.0F));
					textWidget.setFontName(AppUtils.getString(obj,
							"fontpath", ""));
					widgetList.add(textWidget);
				}
			}
			fillInPictures.setPinchWidgets(widgetList);
		}

		// Default text keys are paired with differently named setters: "width" goes to setLeft,
		// "top" to setWidth, "align" to setColor, "rotate" to setAlpha, and so on. textsToJson
		// writes with the same pairing, so a round trip returns each value to the field it came
		// from. Any change must be made in both places.
		if (childJson.has("deftexts")) {
			if (fillInPictures == null) {
				fillInPictures = new FillInPicture();
			}
			JSONArray defTexts = childJson.getJSONArray("deftexts");
			int len = defTexts.length();
			ArrayList<MagDetailText> defTextList = new ArrayList<MagDetailText>();
			for (int i = 0; i < len; i++) {
				JSONObject obj = defTexts.getJSONObject(i);
				MagDetailText text = new MagDetailText();
				text.setLeft(obj.getInt("width"));
				text.setTop(obj.getInt("height"));
				text.setFont(AppUtils.getString(obj, "font", ""));
				text.setWidth(obj.getInt("top"));
				text.setHeight(obj.getInt("left"));
				text.setText(obj.getString("text"));
				text.setColor(obj.getString("align"));
				text.setBgColor(obj.getString("color"));
				text.setAlpha(obj.getInt("rotate"));
				defTextList.add(text);
			}
			fillInPictures.setTextDetails(defTextList);
		}

		// Layers are attached only when the array is non-empty. Entries for which
		// MagDetailLayer.fromJson returns null are dropped.
		if (layers != null) {
			int len = layers.length();
			if (len > 0) {
				if (fillInPictures == null) {
					fillInPictures = new FillInPicture();
				}
				ArrayList<MagDetailLayer> layerList = new ArrayList<MagDetailLayer>();
				for (int i = 0; i < len; i++) {
					JSONObject obj = layers.getJSONObject(i);
					MagDetailLayer layer = MagDetailLayer.fromJson(obj);
					if (layer != null) {
						layerList.add(layer);
					}
				}
				fillInPictures.setLayerDetails(layerList);
			}
		}
		return fillInPictures;
	}

	/**
	 * Rebuilds slot positions from the views the user edited. For each slot i that has a path, it
	 * finds the child of parentLayout tagged i and treats that child's first child as a
	 * TouchImageView. From that view it records the current matrix values, the face rect and the
	 * base width, along with the path and the filter tag. Slots with no path become null, and
	 * slots whose view is not found keep only the path and tag. The passed FillInPicture is
	 * changed in place and also returned; a null array leaves it with zero slots.
	 */
	@SuppressWarnings("unchecked")
	private FillInPicture collectPicturePositions(ImagePos[] finalPaths,
			FillInPicture fillInPicture, RelativeLayout parentLayout) {
		if (finalPaths != null) {
			int length = finalPaths.length;
			fillInPicture.allocatePositions(length);

			for (int i = 0; i < length; i++) {
				ImagePos imagePathData = finalPaths[i];
				if (imagePathData != null
						&& !TextUtils.isEmpty(imagePathData.getImagePath())) {
					ImagePos pos = new ImagePos();
					pos.setImagePath(imagePathData.getImagePath());
					pos.setTag(imagePathData.getTag());

					// findViewWithTag compares tags with equals, so the slot container's tag must
					// be the boxed Integer index, not a string.
					ViewGroup parent = (ViewGroup) parentLayout.findViewWithTag(i);
					if (parent != null) {
						TouchImageView imageStateView = (TouchImageView) parent
								.getChildAt(0);
						Matrix matrix = imageStateView.getState();
						float[] values = null;
						// A null matrix state is stored as a null value array, which
						// imagePosesToJson then leaves out.
						if (matrix != null) {
							values = new float[9];
							matrix.getValues(values);
						}
						pos.setMatrix(values);
						pos.setBounds(imageStateView.getFaceRect());
						pos.setZOrder(imageStateView.getBaseWidth());
					}
					fillInPicture.setImagePosition(i, pos);
				} else {
					fillInPicture.setImagePosition(i, null);
				}
			}
		} else {
			fillInPicture.allocatePositions(0);
		}

		return fillInPicture;
	}

	/**
	 * Writes a low-quality JPEG copy of an image into the type-0 book directory and returns the
	 * new path. The image is decoded for a 200x300 target, half of 400x600, and the file is named
	 * from the current time in milliseconds. If any step throws, the source path is returned
	 * instead.
	 */
	private String saveResizedCopy(String imageFinalPath) {
		try {
			int newWidth = 400;
			int newHeight = 600;
			ImageDisplayer imageLoader = new ImageDisplayer();
			Bitmap backupBitmapTemp = imageLoader.loadBitmapWithOptions(imageFinalPath, new ImageSize(newWidth / 2, newHeight / 2));
			final String newPath = BookRepository.getBookDirByType(0)
					+ System.currentTimeMillis() + ".jpg";
			BitmapUtils.saveAsLowQualityJpeg(backupBitmapTemp, newPath);
			return newPath;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return imageFinalPath;
	}

	/**
	 * Composes one page bitmap sized to the screen width and saves it as a JPEG in the book
	 * directory. The drawing order is background, then each photo cropped into its slot, then the
	 * front overlay, then article layers, then default texts. The returned map holds finalPath,
	 * template and fillInPic. If a step outside the per-photo block throws, the map comes back
	 * empty, and callers treat the missing finalPath as failure. images may be null or shorter
	 * than the slot count, and slots without a path stay empty.
	 */
	private Map<String, Object> renderTemplatePage(ImageDisplayer imageDisplayer, List<String> images, MagDetailItem template) {
		Map<String, Object> renderResult = new HashMap<String, Object>();

		Bitmap backgroundBitmap = null;
		Bitmap frontBitmap = null;
		Bitmap imageBitmap = null;
		final Paint paint;
		Matrix matrix = null;
		int page_width = 0;
		int page_height = 0;
		try {
			backgroundBitmap = template.decodeBackground(imageDisplayer);
			frontBitmap = template.decodeFront(imageDisplayer);
			if (backgroundBitmap != null) {
				page_width = backgroundBitmap.getWidth();
				page_height = backgroundBitmap.getHeight();
			}
			// Page size comes from the background. The front overlay's size is used only when that
			// yields 0x0. If both bitmaps are missing, page_width stays 0 and the division below
			// throws, giving an empty result.
			if (page_width == 0) {
				if (page_height == 0) {
					if (frontBitmap != null) {
						page_width = frontBitmap
								.getWidth();
						page_height = frontBitmap
								.getHeight();
					}
				}
			}
			// screenHeight keeps the page's aspect ratio at full screen width. Example: a 600x900
			// page on a 1080-wide screen gives 1080*900/600 = 1620.
			final int screenWidth = DeviceUtils
					.getActivityScreenWidth(getActivity());
			final int screenHeight = DeviceUtils
					.getActivityScreenWidth(getActivity())
					* page_height
					/ page_width;
			// determineScal converts template coordinates to pixels on the rendered page. Example:
			// a 1080-wide screen and a default width of 540 give 2.0, so a slot at left 20 with
			// width 200 is drawn at 40 with width 400.
			float determineScal = (float) screenWidth
					/ (float) template.getDefaultWidth();
			imageBitmap = BitmapUtils.createBitmapSafely(screenWidth,
					screenHeight);
			Canvas canvas = new Canvas(imageBitmap);
			paint = new Paint();
			paint.setAntiAlias(true);
			canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
			if (backgroundBitmap != null) {
				canvas.drawBitmap(backgroundBitmap, new Rect(0, 0, page_width, page_height), new Rect(
						0, 0, screenWidth, screenHeight), paint);
			}
			List<ImagePosition> imagePositions = template.getImagePositions();
			int size = imagePositions.size();
			FillInPicture fillInPicture = new FillInPicture(size);
			for (int i = 0; i < size; i++) {
				String imagePath = "";
				if (images != null) {
					if (images.size() > i)
						imagePath = images.get(i);
				}

				ImagePosition pos = imagePositions.get(i);
				int width = (int) (pos.width * determineScal);
				int height = (int) (pos.height * determineScal);
				int fillInLeft = (int) (pos.left * determineScal);
				int fillInTop = (int) (pos.top * determineScal);

				Rect faceRect = null;
				float widthScale = 1.0f;
				float heightScale = 1.0f;
				float scale = 1.0f;
				int faceWidth = 0;
				int faceHeight = 0;
				Bitmap baseBuiltBitmap;
				Canvas baseBuilder;
				if (!TextUtils.isEmpty(imagePath)) {
					// 单张图片出错时只跳过该图片
					try {
						ImageSize minImageSize = new ImageSize(width, height);
						// 取得图片
						Bitmap bitmap = imageDisplayer.loadBitmapWithOptions(imagePath, minImageSize);

						// 检测脸,确定要展示的区域及大小
						faceRect = FaceDetector.detectLargestFace(getActivity(), bitmap);

						// 确认缩放倍数
						faceWidth = bitmap.getWidth();
						faceHeight = bitmap.getHeight();
						// Taking the larger of the two ratios makes the photo cover the whole slot
						// and overflow in one direction. Example: a 400x400 slot and an 800x600
						// photo give a width ratio of 0.5 and a height ratio of 0.667. Scale 0.667
						// makes the photo about 533x400, overflowing horizontally by 133.
						widthScale = (float) width / (float) faceWidth;
						heightScale = (float) height / (float) faceHeight;

						// 确认缩放的大小
						scale = Math.max(widthScale, heightScale);

						// 在底板上重新制作图片
						baseBuiltBitmap = BitmapUtils.createBitmapSafely(width,
								height);
						baseBuilder = new Canvas(baseBuiltBitmap);
						Matrix builderMatrix = new Matrix();
						builderMatrix.preScale(scale, scale);

						Rect desRect = new Rect(fillInLeft, fillInTop, width
								+ fillInLeft, height + fillInTop);
						// 开始适应剪切及调整缩放
						if (faceRect == null) {
							// With no face, the overflow is split evenly. In the example above,
							// -(133)/2 = -66, so the photo shifts 66 pixels left and is centred.
							// fillInLeft appears on both sides of the subtraction and cancels,
							// because the slot bitmap is drawn from its own origin. When the width
							// ratio wins, the same is done vertically.
							if (scale == heightScale) {
								int pan = -(int) ((fillInLeft + faceWidth * scale) - desRect.right) / 2;
								builderMatrix.postTranslate(pan, 0);
							} else {
								int pan = -(int) ((fillInTop + faceHeight * scale) - desRect.bottom) / 2;
								builderMatrix.postTranslate(0, pan);
							}
						} else {
							float faceScale = (float) bitmap.getWidth() / (float) bitmap.getWidth();

							// The face rect is mapped from photo pixels into page coordinates,
							// using the photo scale and the slot offset, so it can be compared
							// with desRect.
							int faceLeft = (int) (faceRect.left * faceScale * scale)
									+ fillInLeft;
							int faceTop = (int) (faceRect.top * faceScale * scale)
									+ fillInTop;
							int faceRight = (int) (faceRect.right * faceScale * scale)
									+ fillInLeft;
							int faceBottom = (int) (faceRect.bottom * faceScale * scale)
									+ fillInTop;
							Rect realFillInFaceRect = new Rect(faceLeft, faceTop,
									faceRight, faceBottom);
							// When a face is found, the photo moves left by as much as the face
							// centre lies right of the slot centre (or up, in the vertical case),
							// capped at the overflow so the photo edge never enters the slot.
							// Example: an overflow of 133 and a face centre 180 right of the slot
							// centre give a shift of 133. A face left of or above the centre
							// leaves the photo aligned to the slot's left or top.
							if (scale == heightScale) {
								int pan = 0;
								if (realFillInFaceRect.centerX() > desRect.centerX()) {
									pan = realFillInFaceRect.centerX() - desRect.centerX();
									int overPan = (int) ((fillInLeft + faceWidth * scale) - desRect.right);
									if (overPan < pan)
										pan = overPan;
									builderMatrix.postTranslate(-pan, 0);
								}
							} else {
								int pan = 0;
								if (realFillInFaceRect.centerY() > desRect.centerY()) {
									pan = realFillInFaceRect.centerY() - desRect.centerY();
									int overPan = (int) ((fillInTop + faceHeight * scale) - desRect.bottom);
									if (overPan < pan)
										pan = overPan;
									builderMatrix.postTranslate(0, -pan);
								}
							}
						}
						if (bitmap != null) {
							baseBuilder.drawBitmap(bitmap, builderMatrix, paint);
							baseBuilder.save();
							baseBuilder.restore();
						}

						// The slot record keeps the path, the face rect and, in the z-order field,
						// the decoded photo width, which is later saved as facebasewidth.
						ImagePos pictureTemp = new ImagePos();
						pictureTemp.setImagePath(imagePath);
						pictureTemp.setBounds(faceRect);
						pictureTemp.setZOrder(faceWidth);
						fillInPicture.setImagePosition(i, pictureTemp);

						// Each temporary bitmap is recycled right after it is drawn, so only the
						// page bitmap stays alive across slots.
						if (bitmap != null && !bitmap.isRecycled()) {
							bitmap.recycle();
						}
						matrix = new Matrix();
						matrix.preTranslate(fillInLeft, fillInTop);
						canvas.drawBitmap(baseBuiltBitmap, matrix, paint);

						if (baseBuiltBitmap != null && !baseBuiltBitmap.isRecycled()) {
							baseBuiltBitmap.recycle();
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}

			// The front overlay is drawn after the photos so it lies on top of them. It is scaled
			// with the same source and target rects as the background.
			if (frontBitmap != null) {
				canvas.drawBitmap(frontBitmap, new Rect(0, 0, page_width, page_height), new Rect(
						0, 0, screenWidth, screenHeight), paint);
			}

			List<MagDetailLayer> templateLayers = template.getLayers();
			if (templateLayers != null) {
				int len = templateLayers.size();
				if (len > 0) {
					for (int i = 0; i < len; i++) {
						MagDetailLayer layerItem = templateLayers.get(i);
						String type = layerItem.getType();
						if ("article".equals(type)) {// 文章
							// Each article layer is rendered by laying out a TextView inside a
							// FrameLayout, capturing it to a bitmap and drawing that at the
							// layer's scaled position. Other layer types are not drawn here, but
							// they still go into the page's layer details.
							LayerExtraArticle article = LayerExtraArticle
									.fromJson(layerItem.getExtra());
							Activity activity = getActivity();
							FrameLayout spuare = new FrameLayout(activity);
							TextView textView = new TextView(getActivity());
							textView.setText(article.getText());
							textView.setEllipsize(TextUtils.TruncateAt.END);
							textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, article.getSize() * determineScal);
							textView.setTextColor(Color.parseColor(article.getColor()));
							textView.setTypeface(Typeface.MONOSPACE);
							int height = (int) (layerItem.getHeight() * determineScal);
							textView.setIncludeFontPadding(false);
							int correctDistance = AppUtils.dpToPixels(getActivity(), 2.0F);
							float add = 2;
							textView.setLineSpacing(add, 1);

							// The line count fits as many lines as the layer height allows,
							// counting a 2dp gap per line. Example: a height of 100px, a text size
							// of 30px and 2dp = 4px give (100+4)/(30+4) = 3 lines.
							textView.setLines((int) ((height + correctDistance) / (textView.getTextSize() + correctDistance)));

							// "center" and "right" are matched in any case; anything else aligns
							// left. Text always starts from the top.
							String alignment = article.getAlign();
							if (alignment.equalsIgnoreCase("center")) {
								textView.setGravity(Gravity.TOP
										| Gravity.CENTER_HORIZONTAL);
							} else if (alignment.equalsIgnoreCase("right")) {
								textView.setGravity(Gravity.TOP
										| Gravity.RIGHT);
							} else {
								textView.setGravity(Gravity.TOP | Gravity.LEFT);
							}
							int width = (int) (layerItem.getWidth() * determineScal);
							textView.setLayoutParams(new ViewGroup.LayoutParams(width,
									height));
							spuare.addView(textView);
							Bitmap bmp = BitmapUtils.captureView(spuare);
							float x = layerItem.getLeft() * determineScal;
							float y = layerItem.getTop() * determineScal;
							canvas.drawBitmap(bmp, x, y, null);
							canvas.save();
							canvas.restore();
						}
					}
					// Template layers are attached to the page state so that layersToJson can
					// later store them for this page.
					fillInPicture.setLayerDetails(templateLayers);
				}
			}
			
			List<MagDetailText> textList = template.getTexts();
			if (textList != null && textList.size() > 0) {
				int len = textList.size();
				MagDetailText text;
				
				TextPaint textP = new TextPaint();				
				for (int i = 0; i < len; i++) {
					text = textList.get(i);

					// In MagDetailText, the getter named color holds the alignment and bgColor
					// holds the text colour. textsToJson writes the same pairing as "align" and
					// "color".
					String align = text.getColor();
					if(align.equalsIgnoreCase("center")){
						textP.setTextAlign(Paint.Align.CENTER);
					} else if(align.equalsIgnoreCase("right")){
						textP.setTextAlign(Paint.Align.RIGHT);
					} else {
						textP.setTextAlign(Paint.Align.LEFT);
					}
					
                    textP.setTypeface(FontHelper.loadAssetTypeface(text.getFont()));
					textP.setColor(Color.parseColor(text.getBgColor()));

					// The starting font size is measured against the scaled getTop value.
					// AutoFitText.fitTextSize then adjusts it, using the scaled getLeft value as
					// the available width.
					float fitTextWidth = (float) text.getTop() * determineScal;
	                float textPaintSize = AutoFitText.measureFitSize(textP, fitTextWidth);
					textP.setTextSize(AutoFitText.fitTextSize(
							text.getText(), textP, text.getLeft() * determineScal,
							1, 0.0F,
							textPaintSize, 
							0.5F, 
							Resources.getSystem().getDisplayMetrics()
					));
				
					Matrix m = new Matrix();
					m.setTranslate(((float)text.getHeight() + (float)text.getLeft() / 2.0f) * determineScal,
							(text.getWidth() + (float)text.getTop() / 2.0f) * determineScal);
					m.setRotate((float) text.getAlpha(),
							page_width / 2,
							page_height / 2);
					canvas.setMatrix(m);
					canvas.translate(text.getHeight() * determineScal, text.getWidth() * determineScal);
					float maxTextHeight = (float) text.getTop() * determineScal;
					
					// With CENTER alignment drawText treats x as the text's centre, and with RIGHT
					// as its right end. So x is half the scaled box width or the full width, and
					// left alignment starts at 0.
					float left = 0;
					if (align.equalsIgnoreCase("center")){
						left = text.getLeft() * determineScal / 2;
					} else if(align.equalsIgnoreCase("right")){
						left = (float) text.getLeft() * determineScal;
					}
					// The baseline centres the font's full height in the box. Example: a box of
					// 60, font top -28 and bottom 8 give a height of 36, padding of 12 and a
					// baseline of 60 - 12 - 8 = 40.
					Paint.FontMetrics fontMetrics = textP.getFontMetrics();
					 float fontHeight=fontMetrics.bottom - fontMetrics.top;
					 float verticalPadding = (maxTextHeight - fontHeight) / 2;
					 float baselineForCenter = maxTextHeight - verticalPadding -fontMetrics.bottom;
					canvas.drawText(text.getText(), left, baselineForCenter, textP);
					canvas.save();
					canvas.restore();
				}
				
				fillInPicture.setTextDetails(textList);
			}
			
			canvas.save();
			canvas.restore();

			// The finished page is saved under a millisecond-time name in the type-0 book
			// directory. Its path is returned as finalPath.
			final String newPath = BookRepository.getBookDirByType(0)
					+ System.currentTimeMillis() + ".jpg";
			BitmapUtils.saveAsLowQualityJpeg(imageBitmap, newPath);

			renderResult.put("finalPath", newPath);
			renderResult.put("template", template);
			renderResult.put("fillInPic", fillInPicture);

			// The page bitmap can be recycled because only its saved JPEG path is returned.
			if (backgroundBitmap != null && !backgroundBitmap.isRecycled()) {
				backgroundBitmap.recycle();
			}
			if (frontBitmap != null && !frontBitmap.isRecycled()) {
				frontBitmap.recycle();
			}
			if (imageBitmap != null && !imageBitmap.isRecycled()) {
				imageBitmap.recycle();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return renderResult;
	}

	/**
	 * Stores one edited page back into the saved book named by the bundle's album_seq and index.
	 * The config item for that index is rewritten from slot positions gathered from the live
	 * views, and the page's layer entry is replaced. The page image path becomes viewshot, and the
	 * old file is deleted when the path differs. For index 0 the cover is also regenerated from
	 * viewshot, and the old cover file is deleted. Returns a map with index, config, layers and,
	 * for the cover, front. Any exception yields null.
	 */
	private Map<String, Object> updateBookPage(String viewshot, Map<String, Object> payload) {
		Map<String, Object> params = new HashMap<String, Object>();
		Bundle mBundle = (Bundle) payload.get("bundle");
		int index = 0;
		try {
			int albumSeq = mBundle.getInt("album_seq");
			index = mBundle.getInt("index");
			BookRepository bookRespo = new BookRepository();
			MyBook bookHub = bookRespo.findBookBySeq(albumSeq);
			JSONArray lssp_pages = bookHub.getPagesJson();
			String oldImage = lssp_pages.getString(index);
			MagDetailItem detailTemp = (MagDetailItem) payload
					.get("detailTemp");
			// 保存配置文件: 模板顺序+每页模版的附加内容
			JSONObject configJson = new JSONObject(bookHub.getConfigJson());

			JSONObject items = configJson.getJSONObject("items");
			JSONObject configItem = items.getJSONObject(String.valueOf(index));
			FillInPicture fillInPicture = (FillInPicture) payload.get("fill_picture");
			// Positions are read from the on-screen slot views before serialising, so the saved
			// matrices are the views' current state.
			fillInPicture = collectPicturePositions((ImagePos[]) payload.get("finalPaths"),fillInPicture, (RelativeLayout) payload.get("mypicView"));

			JSONArray imageArr = picturesToJson(fillInPicture);
			configItem.put("images", imageArr);
			configItem.put("tempSeq", detailTemp.getSeq());
			configItem.put("texts", textWidgetsToJson(fillInPicture.getPinchWidgets()));
			configItem.put("deftexts", textsToJson(fillInPicture.getTextDetails()));

			JSONObject layerJson = new JSONObject(TextUtils.isEmpty(bookHub.getLayersJson()) ? "{}" : bookHub.getLayersJson());
			JSONArray layers = layersToJson(fillInPicture.getLayerDetails(),
					detailTemp, fillInPicture.getImagePositions());
			// Unlike saveAlbum, this stores the page's layer array even when it is empty.
			layerJson.put(String.valueOf(index), layers);
			if (!oldImage.equals(viewshot)) {
				File deloldimage = new File(oldImage);
				if (deloldimage.exists()) {
					deloldimage.delete();
				}
			}
			lssp_pages.put(index, viewshot);
			bookRespo.setBookImages(bookHub, lssp_pages);
			if (index == 0) {// 封面
				String oldCover = bookHub.getFrontPic();

				File delfirstFrontpic = new File(oldCover);
				if (delfirstFrontpic.exists()) {
					delfirstFrontpic.delete();
				}
				String replaceFrontPic = saveResizedCopy(viewshot);
				bookRespo.setBookFrontPic(bookHub, replaceFrontPic);
				params.put("front", replaceFrontPic);
			}
			bookRespo.setBookConfig(bookHub, configJson.toString());
			bookRespo.setBookLayers(bookHub, layerJson.toString());
			params.put("index", index);
			params.put("config", configJson.toString());
			params.put("layers", layerJson.toString());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return params;
	}

	/**
	 * Serialises default texts with the same crossed key pairing that parseFillInPicture reads:
	 * getLeft under "width", getHeight under "left", getColor under "align", getAlpha under
	 * "rotate", and so on. An entry that throws is skipped, and a null list gives an empty array.
	 */
	public static JSONArray textsToJson(List<MagDetailText> list) {
		JSONArray jsonArray = new JSONArray();
		if (list != null) {
			int size = list.size();
			JSONObject json;
			MagDetailText pos;
			for (int i = 0; i < size; i++) {
				pos = list.get(i);
				json = new JSONObject();
				try {
					json.put("width", pos.getLeft());
					json.put("height", pos.getTop());
					json.put("font", pos.getFont());
					json.put("top", pos.getWidth());
					json.put("left", pos.getHeight());
					json.put("text", pos.getText()); 
					json.put("align", pos.getColor());
					json.put("color", pos.getBgColor());
					json.put("rotate", pos.getAlpha());
					jsonArray.put(json);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonArray;
	}

	/**
	 * Builds a page's layer array. Each "image" layer takes the next slot in order: its geometry
	 * is reset to that slot's template position, and its extra to an attachment of the slot's
	 * image. Other layers are copied unchanged. Slots left over after all layers are appended as
	 * new image layers; null slots are skipped but still use up their index. Example: layers
	 * [image, article] with three slots give image(slot 0), article, image(slot 1), image(slot 2).
	 * A null details list gives an empty array.
	 */
	private JSONArray layersToJson(List<MagDetailLayer> details,
			MagDetailItem template, List<ImagePos> imagepos) {
		JSONArray jsonArr = new JSONArray();
		if (details != null) {
			int len = details.size();
			JSONObject jo;
			int posIndex = 0;
			List<ImagePosition> templateImages = template.getImagePositions();
			MagDetailLayer layer;
			ImagePos image;
			for (int i = 0; i < len; i++) {
				layer = details.get(i);
				String type = layer.getType();
				if ("image".equals(type)
						&& posIndex < templateImages.size()
						&& posIndex < imagepos.size()) {
					image = imagepos.get(posIndex);
					// A null slot leaves the matched layer unchanged but still advances posIndex.
					if (image != null) {
						applyImagePosition(layer,
								templateImages.get(posIndex), image);
					}
					jo = layer.toJson();
					posIndex++;
				} else {
					jo = layer.toJson();
				}
				jsonArr.put(jo);
			}
			while (posIndex < templateImages.size() && posIndex < imagepos.size()) {
				image = imagepos.get(posIndex);
				if (image != null) {
					layer = new MagDetailLayer();
					layer.setType("image");
					applyImagePosition(layer, templateImages.get(posIndex),
							image);
					jsonArr.put(layer.toJson());
				}
				posIndex++;
			}
		}
		return jsonArr;
	}

	/**
	 * Serialises one text widget: the shared geometry from widgetToJson, plus text, colour, font
	 * path and size. Returns null for a null widget or on any exception, and textWidgetsToJson
	 * leaves such entries out.
	 */
	public static JSONObject textWidgetToJson(PinchTextWidget textWidget) {
		if (textWidget != null) {
			try {
				JSONObject json = widgetToJson(new JSONObject(), textWidget);
				json.put("text", textWidget.getText());
				json.put("textColor", textWidget.getColor());
				json.put("fontpath", textWidget.getFontName());
				json.put("textSize", textWidget.getTextSize());
				return json;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * Writes widget geometry under the keys applyWidgetJson reads back, including the key spelled
	 * "angel" for rotation. The two methods must stay in step.
	 */
	private static JSONObject widgetToJson(JSONObject widgetObj, PinchWidget widget)
			throws JSONException {
		widgetObj.put("displayWidth", widget.getViewWidth());
		widgetObj.put("displayHeight", widget.getViewHeight());
		widgetObj.put("centerX", widget.getCenterX());
		widgetObj.put("centerY", widget.getCenterY());
		widgetObj.put("angel", widget.getRotation());
		widgetObj.put("scaleFactor", widget.getScale());
		widgetObj.put("maxX", widget.getRight());
		widgetObj.put("maxY", widget.getBottom());
		widgetObj.put("minX", widget.getLeft());
		widgetObj.put("minY", widget.getTop());
		return widgetObj;
	}

	/**
	 * Geometry is copied from the template slot in template coordinates, not in scaled page
	 * pixels. The image is registered with AttachmentCache, and the returned value is stored in
	 * the layer's extra JSON.
	 */
	private void applyImagePosition(MagDetailLayer layer,
			ImagePosition imagePos, ImagePos image) {
		layer.setLeft(imagePos.left);
		layer.setTop(imagePos.top);
		layer.setWidth(imagePos.width);
		layer.setHeight(imagePos.height);
		LayerExtraImage extra = new LayerExtraImage();
		extra.setAttach(AttachmentCache.getInstance().saveAttachment(image.getImagePath()));
		layer.setExtra(extra.toJson().toString());
	}

	/**
	 * Inverse of widgetToJson. Every key is read with getInt or getDouble, which throw when it is
	 * absent, so a text entry missing any geometry key fails the whole page parse.
	 */
	private void applyWidgetJson(PinchWidget widget, JSONObject widgetObj)
			throws JSONException {
		widget.setViewSize(widgetObj.getInt("displayWidth"),
				widgetObj.getInt("displayHeight"));
		widget.setCenterX((float) widgetObj.getDouble("centerX"));
		widget.setCenterY((float) widgetObj.getDouble("centerY"));
		widget.setRotation((float) widgetObj.getDouble("angel"));
		widget.setScale((float) widgetObj.getDouble("scaleFactor"));
		widget.setRight((float) widgetObj.getDouble("maxX"));
		widget.setBottom((float) widgetObj.getDouble("maxY"));
		widget.setLeft((float) widgetObj.getDouble("minX"));
		widget.setTop((float) widgetObj.getDouble("minY"));
	}

	/**
	 * Handles a finished page edit. When fromReader is true, the page is written into the saved
	 * book through updateBookPage, and a null return becomes a failed result. Otherwise only the
	 * slot positions are gathered into fill_picture. In both cases the viewshot path is added to
	 * the result map. fromReader is unboxed, so it must be present in the payload.
	 */
	private LoadResult buildPreviewResult(LoadRequest loadRequest) {
		LoadResult result = new LoadResult();
		ActivityStack.getInstance().stopAll();
		@SuppressWarnings("unchecked")
		Map<String, Object> payload = (Map<String, Object>) loadRequest.getPayload();

		String viewshot = (String) payload.get("viewshot");
		Map<String, Object> resultPayload = new HashMap<String, Object>();
		boolean fromreader = (Boolean) payload.get("fromReader");
		if (fromreader) {
			resultPayload = updateBookPage(viewshot, payload);
			if (resultPayload == null) {
				result.setMessage(WFApp.getInstance().getString(R.string.wf_basic_unknown_error));
				result.setFailed(true);
				return result;
			}
		} else {
			resultPayload = buildPreviewPictures(viewshot, payload);
		}
		resultPayload.put("viewshot", viewshot);
		result.setPayload(resultPayload);
		return result;
	}

	/**
	 * Refreshes the FillInPicture from the live slot views without touching storage. The log line
	 * requires getPinchWidgets to be non-null.
	 */
	private Map<String, Object> buildPreviewPictures(String viewshot, Map<String, Object> payload) {
		Map<String, Object> params = new HashMap<String, Object>();
		// 再次编辑后的数据
		FillInPicture fillInPictures = (FillInPicture) payload.get("fill_picture");
		RelativeLayout reLayout = (RelativeLayout) payload.get("mypicView");
		ImagePos[] finalPaths = (ImagePos[]) payload.get("finalPaths");
		fillInPictures = collectPicturePositions(finalPaths, fillInPictures, reLayout);
		Logger.debug(getClass(),"text size:" + fillInPictures.getPinchWidgets().size());
		params.put("fill_picture", fillInPictures);
		return params;
	}

	/**
	 * Every element is cast to PinchTextWidget, so the list may hold only text widgets.
	 */
	public static JSONArray textWidgetsToJson(List<PinchWidget> widgetList) {
		JSONArray jsonArr = new JSONArray();
		if (widgetList != null) {
			int size = widgetList.size();
			PinchTextWidget textWidget;
			JSONObject json;
			for (int i = 0; i < size; i++) {
				textWidget = (PinchTextWidget) widgetList.get(i);
				json = textWidgetToJson(textWidget);
				if (json != null) {
					jsonArr.put(json);
				}
			}
		}
		return jsonArr;
	}

	/**
	 * Applies a new page order. finalList is the new order of page paths and list is the order
	 * before the change. tempList and fillInPicList are index-aligned with list and are permuted
	 * to follow finalList, so every path in finalList must also be in list. Paths in list but
	 * absent from finalList are deleted from disk. The returned index follows the page that was at
	 * index in list, or becomes 0 if that page was removed. Example: list [a,b,c], finalList [c,a]
	 * and index 0 give index 1 and templates [t2,t0], and b's file is deleted.
	 */
	@SuppressWarnings("unchecked")
	private LoadResult reorderImages(LoadRequest loadRequest) {
		LoadResult result = new LoadResult();
		Map<String, Object> payload = (Map<String, Object>) loadRequest.getPayload();
		int currentIndex = (Integer) payload.get("index");
		List<String> imageFinalPaths = (List<String>) payload.get("finalList");
		List<String> imageList = (List<String>) payload.get("list");
		List<String> lastImageList = new ArrayList<String>();
		if (imageList != null) {
			lastImageList.addAll(imageList);
		}
		ArrayList<MagDetailItem> tempList = (ArrayList<MagDetailItem>) payload.get("tempList");
		ArrayList<FillInPicture> fillInPicList = (ArrayList<FillInPicture>) payload.get("fillInPicList");
		String currentPagePath = imageList.get(currentIndex);
		if (imageFinalPaths.contains(currentPagePath)) {
			currentIndex = imageFinalPaths.indexOf(currentPagePath);
		} else {
			currentIndex = 0;
		}
		List<String> list = new ArrayList<String>();
		list.addAll(imageFinalPaths);

		int size = list.size();
		int index;
		ArrayList<MagDetailItem> tempFixList = new ArrayList<MagDetailItem>();
		ArrayList<FillInPicture> fillInPicFixList = new ArrayList<FillInPicture>();
		for (int i = 0; i < size; i++) {
			String path = list.get(i);
			index = imageList.indexOf(path);
			lastImageList.remove(path);
			tempFixList.add(tempList.get(index));
			fillInPicFixList.add(fillInPicList.get(index));
		}
		for (int i = 0; i < lastImageList.size(); i++) {
			String image = lastImageList.get(i);
			File imageDeFile = new File(image);
			if (imageDeFile.exists()) {
				imageDeFile.delete();
			}
		}
		Map<String, Object> params = new HashMap<String, Object>();
		params.put("index", currentIndex);
		params.put("imageFinalPaths", list);
		params.put("tempList", tempFixList);
		params.put("fillInPicList", fillInPicFixList);
		result.setPayload(params);
		return result;
	}

	/**
	 * Picks one template at random from the magazine's non-cover items, or from getItems when
	 * there are none, and renders it with no photos, so every slot is empty. The result payload is
	 * the render map. An empty template list or a missing finalPath gives the template error.
	 */
	private LoadResult pickRandomTemplate(LoadRequest loadRequest) {
		LoadResult result = new LoadResult();
		Bundle mBundle = (Bundle) loadRequest.getPayload();
		Magazine mag = mBundle.getParcelable("magTemp");
		MagDetailDao dao = new MagDetailDao();
		List<MagDetailItem> mDetails = dao.getNonCoverItems(mag.getSeq());
		if (mDetails == null || mDetails.size() == 0) {
			mDetails = dao.getItems(mag.getSeq());
		}
		int ran = -1;
		if (mDetails != null && mDetails.size() > 0) {
			ran = new Random().nextInt(mDetails.size());
		}

		if (ran != -1) {
			ImageDisplayer imageDisplayer = new ImageDisplayer(FileStorage.getMagTempDir());
			Map<String, Object> renderResult = renderTemplatePage(imageDisplayer, null, mDetails.get(ran));
			result.setPayload(renderResult);
			if (renderResult.get("finalPath") == null) {
				result.setFailed(true);
				result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
			}
		} else {
			result.setFailed(true);
			result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
		}
		return result;
	}

	/**
	 * A positive album_seq reopens a stored book. Zero, or a missing key (Bundle.getInt then
	 * returns 0), starts a new book from the selected photos.
	 */
	private LoadResult openBookEdit(LoadRequest loadRequest) {
		Bundle mBundle = (Bundle) loadRequest.getPayload();
		int album_seq = mBundle.getInt("album_seq");
		LoadResult result;
		if (album_seq > 0) {
			result = this.loadAlbumEditData(album_seq, mBundle);
		} else {
			result = this.createNewBookResult(loadRequest);
		}
		return result;
	}

	/**
	 * Lays the selected photos out over pages. The first page uses the first cover template from
	 * getItems if there is one, else the first non-cover template. Later pages cycle through the
	 * non-cover templates, or through the cover templates when there are no non-cover ones. Each
	 * page takes as many photos as its template has slots, and the last page takes whatever is
	 * left. Example: five photos, a one-slot cover, and non-cover templates with 2 and 3 slots
	 * give pages of 1, 2 and 2 photos. With no selected paths the lists stay empty.
	 */
	private LoadResult createNewBookResult(LoadRequest loadRequest) {
		LoadResult result = new LoadResult();
		Map<String, Object> payload = new HashMap<String, Object>();
		Bundle mBundle = (Bundle) loadRequest.getPayload();
		List<String> selectedPaths = mBundle.getStringArrayList("selectedPaths");
		final Magazine magTemp = (Magazine) mBundle.getParcelable("magTemp");
		MagDetailDao dao = new MagDetailDao();
		List<MagDetailItem> magDetailList = dao.getAllItems(magTemp.getSeq());
		payload.put("magDetailList", magDetailList);

		// 本地图片需要根据模板来生成
		List<String> finalPaths = new ArrayList<String>();
		ArrayList<MagDetailItem> tempList = new ArrayList<MagDetailItem>();
		ArrayList<FillInPicture> fillInPicList = new ArrayList<FillInPicture>();
		if (selectedPaths != null) {
			int selectedPathCount = selectedPaths.size();
			// 规划合成每一页
			List<MagDetailItem> mDetails = dao.getItems(magTemp.getSeq());// 封面模板
			List<MagDetailItem> mNonCoverDetails = dao.getNonCoverItems(magTemp.getSeq());

			// Only the case where both lists are null is rejected here. Two empty lists reach the
			// loop, where template stays null and the same error is returned.
			if (mDetails == null && mNonCoverDetails == null) {
				result.setFailed(true);
				result.setMessage(WFApp.getInstance().getString(
						R.string.wf_book_shelf_edit_temp_error));
				return result;
			}
			int mDetailCount = 0;
			if (mDetails != null) {
				mDetailCount = mDetails.size();
			}
			int mNonCoverDetailCount = 0;
			if (mNonCoverDetails != null) {
				mNonCoverDetailCount = mNonCoverDetails.size();
			}
			int mDetailIndex = -1;// 封面模板索引
			int mNonCoverDetailIndex = -1;// 正文模板索引

			ImageDisplayer imageDisplayer = new ImageDisplayer(FileStorage.getMagTempDir());

			int count = 0;
			MagDetailItem template;
			int needImageCount;
			List<String> images;
			for (int i = 0; i < selectedPathCount; i += needImageCount) {
				template = null;
				if (count == 0) {// 第一张为封面
					if (mDetailCount != 0) {
						mDetailIndex = mDetailIndex + 1;
						template = mDetails.get(mDetailIndex);
					} else if (mNonCoverDetailCount != 0) {
						mNonCoverDetailIndex = mNonCoverDetailIndex + 1;
						template = mNonCoverDetails.get(mNonCoverDetailIndex);
					}
				} else {
					if (mNonCoverDetailCount == 0) {
						if (mDetailCount != 0) {
							// With no non-cover templates, the cover list wraps around: after its
							// last item the index returns to 0.
							if (++mDetailIndex == mDetailCount) {
								mDetailIndex = 0;
							}
							template = mDetails.get(mDetailIndex);
						}
					} else {
						// The non-cover index wraps the same way. After a cover page, with three
						// non-cover templates, the following pages use items 0, 1, 2, 0 and so on.
						if (++mNonCoverDetailIndex == mNonCoverDetailCount) {
							mNonCoverDetailIndex = 0;
						}
						template = mNonCoverDetails.get(mNonCoverDetailIndex);
					}
				}

				if (template == null) {
					result.setFailed(true);
					result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
					return result;
				}

				needImageCount = template.getImagePositions().size();
				int subListEnd = i + needImageCount;
				if (subListEnd > selectedPathCount) {
					subListEnd = selectedPathCount;
				}
				// subList is a view of selectedPaths, not a copy, and renderTemplatePage only
				// reads it.
				images = selectedPaths.subList(i, subListEnd);
				Map<String, Object> renderResult = this.renderTemplatePage(imageDisplayer, images, template);
				if (renderResult.get("finalPath") == null) {
					result.setFailed(true);
					result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
					return result;
				}
				finalPaths.add((String) renderResult.get("finalPath"));
				tempList.add((MagDetailItem) renderResult.get("template"));
				fillInPicList.add((FillInPicture) renderResult.get("fillInPic"));
				count++;
			}
		}
		payload.put("imageFinalPaths", finalPaths);
		payload.put("tempList", tempList);
		payload.put("fillInPicList", fillInPicList);
		result.setPayload(payload);
		return result;
	}

	/**
	 * Maps each action code to its handler. An unknown code returns null rather than a failed
	 * result.
	 */
	@Override
	public LoadResult loadInBackground(int loadAction, LoadRequest loadRequest) {
		LoadResult result = null;
		switch (loadAction) {
			case 2014101101:
				result = this.openBookEdit(loadRequest);
				break;
			case 2015020502:
				result = this.reorderImages(loadRequest);
				break;
			case 2015020501: //随机更换模板
				result = this.pickRandomTemplate(loadRequest);
				break;
			case 20141193:  //生成预览时的附加数据保存
				result = this.buildPreviewResult(loadRequest);
				break;
			case 20141192: //完成编辑
				result = this.saveAlbum(loadRequest);
				break;
			default:
				break;
		}
		return result;
	}

	/**
	 * A null FillInPicture yields an empty array.
	 */
	public JSONArray picturesToJson(FillInPicture fillInPic) {
		List<ImagePos> list = null;
		if (fillInPic != null) {
			list = fillInPic.getImagePositions();
		}
		return imagePosesToJson(list);
	}

	/**
	 * Writes one JSON object per slot, keeping each array index equal to its slot index. A null
	 * slot becomes an empty object, which parseFillInPicture reads as an empty filepath and leaves
	 * unset. The matrix is joined as nine comma-separated floats and the face bounds as
	 * "left,top,right,bottom"; each is left out when null.
	 */
	public JSONArray imagePosesToJson(List<ImagePos> list) {
		JSONArray jsonArr = new JSONArray();
		if (list != null) {
			int size;
			if (list == null || (size = list.size()) == 0) {
				return jsonArr;
			}
			JSONObject jo;
			ImagePos picture;
			for (int i = 0; i < size; i++) {
				jo = new JSONObject();
				picture = list.get(i);
				if (picture != null) {
					try {
						jo.put("filepath", picture.getImagePath());
						jo.put("filtername", picture.getTag());
						float[] matrix = picture.getMatrix();
						if (matrix != null) {
							String mtx = "";
							for (int j = 0; j < 9; j++) {
								mtx = mtx + matrix[j];
								if (j != 8) {
									mtx += ",";
								}
							}
							jo.put("matrix", mtx);
						}
						// The z-order value is written under facebasewidth, the key that
						// parseFillInPicture reads back into setZOrder.
						jo.put("facebasewidth", picture.getZOrder());

						Rect bounds = picture.getBounds();
						if (bounds != null) {
							jo.put("facerect", bounds.left + ","
									+ bounds.top + "," + bounds.right + ","
									+ bounds.bottom);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				jsonArr.put(jo);
			}
		}
		return jsonArr;
	}
}
