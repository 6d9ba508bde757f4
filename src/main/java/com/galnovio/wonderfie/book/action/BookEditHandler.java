/*
 * Runs book-editing jobs on the AsyncLoader background path, chosen by numeric task id, and
 * returns a LoadResult that either is failed with a user-facing message or carries a payload. Two
 * jobs check that a template seq is present in DownloadedTemplateStore before going on. One job
 * rebuilds the editable FillInPicture for a single page from a JSON config plus a separate layers
 * string. Another copies page images to the default image directory, and the last updates a book's
 * name and public flag locally after an optional server update. The class declares no fields of
 * its own, so each job depends only on its request and the activity passed to the constructor.
 */
package com.galnovio.wonderfie.book.action;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.AsyncLoader;
import com.galnovio.wonderfie.async.LoadRequest;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.FillInPicture;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.book.api.AlbumUploader;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.source.mag.MagDetailDao;
import com.galnovio.wonderfie.source.mag.MagDetailItem;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.source.mag.MagDetailText;
import com.galnovio.wonderfie.source.mag.Magazine;
import com.galnovio.wonderfie.template.storage.DownloadedTemplateStore;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.view.multiview.PinchTextWidget;
import com.galnovio.wonderfie.view.multiview.PinchWidget;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookEditHandler extends AsyncLoader {

	public BookEditHandler(Activity aActivity) {
		super(aActivity);
	}

	@Override
	public LoadResult loadInBackground(int taskId, LoadRequest aRequest) {
		// Unknown task ids fall through to the default branch and return null instead of a
		// LoadResult, so callers get a result only for the four ids listed here.
		LoadResult result = null;
		switch (taskId) {
		case 2014101002:
			result = buildPictureConfig(aRequest);
			break;
		case 2018121101:
			result = prepareMagTemplate(aRequest);
			break;
		case 2015050801:
			result = cacheImages(aRequest);
			break;
		case 2014101101:
			result = shareBook(aRequest);
			break;
		default:
			break;
		}
		return result;
	}

	/**
	 * Takes the template seq from the stored book's tplSeq and returns it in a Magazine under
	 * "magTemp".
	 */
	private LoadResult prepareMagTemplate(LoadRequest aRequest) {
		Bundle payload = (Bundle) aRequest.getPayload();
		LoadResult result = new LoadResult();
		final int bookSeq = payload.getInt("album_seq");
		payload.getInt("index");
		final int magTempSeq = new BookRepository().findBookBySeq(bookSeq).getTplSeq();

		// A negative tplSeq skips the template lookup, and the Magazine is still returned with
		// that negative seq. A non-negative seq must resolve to a downloaded template (looked up
		// with second argument 4), or the job fails with the template error message.
		if (magTempSeq >= 0 && new DownloadedTemplateStore().getTemplate(magTempSeq, 4) == null) {
			result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
			result.setFailed(true);
			return result;
		}

		Bundle bundle = new Bundle();
		Magazine mag = new Magazine();
		mag.setSeq(magTempSeq);
		bundle.putParcelable("magTemp", mag);
		result.setPayload(bundle);
		return result;
	}

	/**
	 * Rebuilds the saved state of the page at curPos from the "config" JSON. It checks the
	 * template, reads the page item from config.items, and fills one FillInPicture with image
	 * positions, pinch text widgets, detail texts and layers, creating the picture the first time
	 * a section has data. Any exception, such as a missing required key, a malformed number or a
	 * short face rect, lands in the single catch and fails the whole page with the data error
	 * message.
	 */
	private LoadResult buildPictureConfig(LoadRequest aRequest) {
		Bundle payload = (Bundle) aRequest.getPayload();
		LoadResult result = new LoadResult();

		int magTempSeq;
		JSONObject curItem;
		String curPos;
		int tempSeq;
		FillInPicture picture = null;
		try {
			String configJson = payload.getString("config");

			JSONObject rootJson = new JSONObject(configJson);
			magTempSeq = rootJson.getInt("magTempSeq");

			final DownloadedTemplateStore templateStore = new DownloadedTemplateStore();
			// As in prepareMagTemplate, a negative magTempSeq bypasses the check; only a
			// non-negative seq must already be downloaded.
			if (magTempSeq >= 0 && !templateStore.hasTemplate(magTempSeq, 4)) {
				result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shelf_edit_temp_error));
				result.setFailed(true);
				return result;
			}

			JSONObject jsonItems = rootJson.getJSONObject("items");

			// items is a JSON object keyed by position strings, so curPos 3 reads items["3"]. The
			// same string is later the key into the layers holder.
			curPos = String.valueOf(payload.getInt("curPos"));
			curItem = jsonItems.getJSONObject(curPos);
			tempSeq = curItem.getInt("tempSeq");

			// 填充图片信息
			JSONArray jsonImages = curItem.getJSONArray("images");
			// A missing "images" key throws and fails the job in the catch; an empty array leaves
			// picture null until the texts section creates it.
			if (jsonImages != null && jsonImages.length() != 0) {
				int poss = jsonImages.length();
				// The picture is sized to the full array length and each slot keeps its array
				// index. An entry with an empty filepath therefore leaves a gap at that index
				// instead of shifting later images down.
				picture = new FillInPicture(poss);
				FillInPicture.ImagePos imgPos;
				for (int i = 0; i < poss; i++) {
					JSONObject jsonImg = jsonImages.getJSONObject(i);
					String filepath = AppUtils.getString(jsonImg, "filepath", "");
					if (TextUtils.isEmpty(filepath)) {
						continue;
					}

					imgPos = new FillInPicture.ImagePos();
					imgPos.setTag(AppUtils.getString(jsonImg, "filtername", ""));
					imgPos.setImagePath(filepath);

					String matrixStr = AppUtils.getString(jsonImg, "matrix", "");
					if (!TextUtils.isEmpty(matrixStr)) {
						String[] matrixArr = matrixStr.split(",");
						// Only a comma list of exactly nine values becomes a matrix, e.g.
						// "1,0,0,0,1,0,0,0,1"; any other count leaves the matrix unset. A
						// non-numeric value throws and fails the whole page.
						if (matrixArr != null && matrixArr.length == 9) {
							float[] matrix = new float[matrixArr.length];
							for (int j = 0, k = matrix.length; j < k; j++) {
								matrix[j] = Float.parseFloat(matrixArr[j]);
							}
							imgPos.setMatrix(matrix);
						}
					}

					imgPos.setZOrder(AppUtils.getInt(jsonImg, "facebasewidth", 0));

					String faceRect = AppUtils.getString(jsonImg, "facerect", "");
					if (!TextUtils.isEmpty(faceRect)) {
						String[] rectStr = faceRect.split(",");
						if (rectStr != null) {
							// facerect is read in Rect's left,top,right,bottom order, e.g.
							// "10,20,110,140". Fewer than four values throws an index exception,
							// which the outer catch turns into the data error.
							Rect rect = new Rect(Integer.valueOf(rectStr[0]), Integer.valueOf(rectStr[1]), Integer.valueOf(rectStr[2]), Integer.valueOf(rectStr[3]));

							imgPos.setBounds(rect);
						}
					}

					picture.setImagePosition(i, imgPos);
				}
			}

			// 可变文本和位置配置信息。
			JSONArray jsonTexts = curItem.getJSONArray("texts");
			// The picture is created even for an empty "texts" array, so it is non-null from here
			// on. Entries with empty text are dropped, so the widget list can be shorter than the
			// JSON array.
			if (jsonTexts != null) {
				if (picture == null) {
					picture = new FillInPicture();
				}
				int textCount = jsonTexts.length();
				List<PinchWidget> textWidgets = new ArrayList<PinchWidget>();
				for (int i = 0; i < textCount; i++) {
					JSONObject jsonText = jsonTexts.getJSONObject(i);
					String text = AppUtils.getString(jsonText, "text", "");
					if (TextUtils.isEmpty(text)) {
						continue;
					}
					PinchTextWidget widget = new PinchTextWidget(text);
					applyWidgetState(widget, jsonText);
					// A missing textColor defaults to -1 and a missing textSize to 20.
					widget.setColor(AppUtils.getInt(jsonText, "textColor", -1));
					widget.setTextSize((float) AppUtils.getDouble(jsonText, "textSize", 20.0F));
					widget.setFontName(AppUtils.getString(jsonText, "fontpath", ""));
					textWidgets.add(widget);
				}
				picture.setPinchWidgets(textWidgets);
			}

			// detail texts
			if (curItem.has("deftexts")) {
				if (picture == null) {
					picture = new FillInPicture();
				}
				JSONArray textArray = curItem.getJSONArray("deftexts");
				int textCount = textArray.length();
				List<MagDetailText> detailTexts = new ArrayList<MagDetailText>();
				for (int i = 0; i < textCount; i++) {
					JSONObject textObj = textArray.getJSONObject(i);
					MagDetailText detailText = new MagDetailText();
					detailText.setLeft(textObj.getInt("width"));
					detailText.setTop(textObj.getInt("height"));
					detailText.setFont(AppUtils.getString(textObj, "font", ""));
					detailText.setWidth(textObj.getInt("top"));
					detailText.setHeight(textObj.getInt("left"));

					detailText.setText(textObj.getString("text"));
					detailText.setColor(textObj.getString("align"));
					detailText.setBgColor(textObj.getString("color"));
					detailText.setAlpha(textObj.getInt("rotate"));

					detailTexts.add(detailText);
				}
				picture.setTextDetails(detailTexts);
			}

			// layers
			String layersJson = payload.getString("layers");
			JSONObject layersHolder = new JSONObject(TextUtils.isEmpty(layersJson) ? "{}" : layersJson);
			// Layers come from a separate "layers" string (missing or empty reads as "{}") keyed by
			// the same page position. Entries that fromJson returns null for are dropped.
			if (layersHolder.has(curPos)) {
				JSONArray layerArray = layersHolder.getJSONArray(curPos);
				if (layerArray != null) {
					int layerCount = layerArray.length();
					// An empty layer array leaves the layer details unset.
					if (layerCount > 0) {
						if (picture == null) {
							picture = new FillInPicture();
						}
						List<MagDetailLayer> layers = new ArrayList<MagDetailLayer>();
						MagDetailLayer layer;
						for (int i = 0; i < layerCount; i++) {
							JSONObject layerJson = layerArray.getJSONObject(i);
							layer = MagDetailLayer.fromJson(layerJson);
							if (layer != null) {
								layers.add(layer);
							}
						}
						picture.setLayerDetails(layers);
					}
				}
			}

			// magazine's detail items
			final MagDetailDao detailDao = new MagDetailDao();
			// Detail items are loaded for magTempSeq even when it is negative and the template
			// check was skipped.
			final List<MagDetailItem> detailItems = detailDao.getAllItems(magTempSeq);

			Bundle bundle = new Bundle();
			bundle.putParcelableArrayList("magDetailList", (ArrayList) detailItems);
			bundle.putInt("temp_seq", tempSeq);
			bundle.putParcelable("fillInPic", picture);

			result.setPayload(bundle);
		} catch (Exception e) {
			e.printStackTrace();
			result.setMessage(WFApp.getInstance().getString(R.string.wf_book_shlef_edit_data_error));
			result.setFailed(true);
		}
		return result;
	}

	/**
	 * Copies the geometry a pinch widget was saved with: view size, center, rotation from the
	 * "angel" key, scale and the min/max bounding box. Every key is required, and a missing one
	 * throws JSONException to buildPictureConfig, whose catch fails the page.
	 */
	private void applyWidgetState(PinchWidget aWidget, JSONObject aJson) throws JSONException {
		aWidget.setViewSize(aJson.getInt("displayWidth"), aJson.getInt("displayHeight"));
		aWidget.setCenterX((float) aJson.getDouble("centerX"));
		aWidget.setCenterY((float) aJson.getDouble("centerY"));
		aWidget.setRotation((float) aJson.getDouble("angel"));
		aWidget.setScale((float) aJson.getDouble("scaleFactor"));
		aWidget.setRight((float) aJson.getDouble("maxX"));
		aWidget.setBottom((float) aJson.getDouble("maxY"));
		aWidget.setLeft((float) aJson.getDouble("minX"));
		aWidget.setTop((float) aJson.getDouble("minY"));
	}

	/**
	 * Copies every page image into the default image directory and has it scanned. URL pages are
	 * first mapped to their cached file under the directory chosen by getBookType. Missing files
	 * and unreadable entries are skipped, and the result carries no payload.
	 */
	private LoadResult cacheImages(LoadRequest aRequest) {
		final LoadResult result = new LoadResult();
		MyBook book = (MyBook) aRequest.getPayload();
		JSONArray pages = book.getPagesJson();
		if (pages != null) {
			int pageCount = pages.length();
			for (int i = 0; i < pageCount; i++) {
				try {
					String imgPath = pages.getString(i);
					if (URLUtil.isValidUrl(imgPath)) {
						imgPath = FileStorage.buildUrlFilePath(BookRepository.getBookDirByType(book.getBookType()), imgPath);
					}
					File imgFile = new File(imgPath);
					if (!imgFile.exists()) {
						continue;
					}

					// The target keeps the source file name under the default image directory and
					// gains a .png suffix when it lacks one, so photo.jpg becomes photo.jpg.png.
					String targetPath = FileStorage.getDefaultImageDir() + imgFile.getName();
					if (!targetPath.endsWith(".png")) {
						targetPath = targetPath + ".png";
					}

					// Only a copy that reports success is passed on to the media scan.
					if (FileStorage.copyFile(imgPath, targetPath)) {
						AppUtils.scanImages(getActivity(), new String[] { targetPath }, true);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

	/**
	 * Applies a rename and public-sharing change. For a logged-in member whose book has an album
	 * number, the server update runs first, and a failed server result is returned as is, leaving
	 * the local record unchanged. Otherwise, or after server success, the local repository is
	 * updated and an empty successful result is returned. The payload map must hold book,
	 * sharePublicAllowed and name; a missing sharePublicAllowed throws when unboxed.
	 */
	@SuppressWarnings("unchecked")
	private LoadResult shareBook(LoadRequest aRequest) {
		final LoadResult result = new LoadResult();
		Map<String, Object> payload = (Map<String, Object>) aRequest.getPayload();

		final BookRepository bookRepository = new BookRepository();
		MyBook book = (MyBook) payload.get("book");
		boolean shared = (Boolean) payload.get("sharePublicAllowed");
		String bookName = payload.get("name").toString();
		String bookNbr = book.getAlbumNbr();

		// Books with an empty album number, and users who are not logged in, are changed only
		// locally.
		if (MemberManager.getInstance().isLoggedIn() && !TextUtils.isEmpty(bookNbr)) {
			AlbumUploader uploader = new AlbumUploader();
			final LoadResult loadResult = uploader.updateAlbumStatus(bookName, bookNbr, shared);
			if (loadResult.isFailed()) {
				return loadResult;
			}
		}

		bookRepository.updateBookNameAndPublic(book, bookName, shared);
		return result;
	}
}
