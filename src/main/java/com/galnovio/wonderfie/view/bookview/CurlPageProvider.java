/*
 * Supplies curl-view textures: each page's image, fetched through ImageDisplayer, is aspect-fitted
 * and centered on a black bitmap of the requested size. The curl view reads the count from
 * getPageCount and asks for each page through updatePage. When the image is not yet available,
 * renderPage draws the loading drawable, and the loader gets the two callbacks BookView sets, one
 * of which calls updatePages on the curl view when a download finishes.
 */
package com.galnovio.wonderfie.view.bookview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.webkit.URLUtil;

import com.nostra13.universalimageloader.core.assist.ImageSize;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.view.curl.CurlPage;
import com.galnovio.wonderfie.view.curl.CurlView;
import com.galnovio.wonderfiebasic.R;

import org.json.JSONArray;
import org.json.JSONException;

public class CurlPageProvider implements CurlView.PageProvider {

	private Context context;
	private JSONArray pages;
	private ImageDisplayer loader;
	private int backgroundColor = Color.BLACK;
    private MessageCallback updateCallback;
    private MessageCallback loadCallback;

	public CurlPageProvider(Context context, JSONArray pages, ImageDisplayer loader) {
		this.context = context;
		this.pages = pages;
		this.loader = loader;
	}

	/**
	 * key is the zero-based index into pages; width and height come from the curl view. Alpha 127
	 * makes the white about half opaque.
	 */
	@Override
	public void updatePage(CurlPage page, int width, int height, int key) {
        // the rendered page on side 3, a translucent white on side 2
        page.setTexture(renderPage(width, height, key),
                3);
        page.setColor(Color.argb(127, 255, 255, 255), 2);
	}

	@Override
	public int getPageCount() {
        return (pages != null ? pages.length() : 0);
	}

	/**
	 * Any JSONException, such as an out-of-range key, is printed and the plain black bitmap is
	 * returned.
	 */
	private Bitmap renderPage(int width, int height, int key) {
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(backgroundColor);
		try {
            String url = pages.get(key).toString();

			Canvas c = new Canvas(b);
            ImageSize size = new ImageSize(width, height);

            // When this returns null, the loading placeholder is decoded at the same size and
            // drawn instead.
            Bitmap loaded = loader.loadBitmapOrDownload(url, size, updateCallback, loadCallback, null);

            if (loaded == null) {
                loaded = loader.loadBitmapWithOptions(R.drawable.book_loading, size);
            }

            // For URL entries, the cache entries of the pages right before and after this one are
            // removed. With 10 pages, key 9 removes only entry 8, and key 0 removes only entry 1.
            if (URLUtil.isValidUrl(url)) {
                int nextPosition = key + 1;
                if (nextPosition != getPageCount()) {
                    loader.removeCache(pages.get(nextPosition).toString());
                }

                int previousPosition = key - 1;
                if (previousPosition != -1) {
                    loader.removeCache(pages.get(previousPosition).toString());
                }
            }

            Drawable d = new BitmapDrawable(loaded);

			// A 3dp inset on every side.
			int margin = AppUtils.dpToPixels(context, 3);
			Rect rect = new Rect(margin, margin, width - margin, height - margin);
					
			// Fits the image to the inset rect while keeping its ratio. Rect 600x900 with a
			// 1000x500 image gives 600x300. A 500x1000 image first gives height 1200, which
			// exceeds 900, so it becomes 900 tall and 450 wide. The centering below then shifts
			// left by (600 - 450) / 2 = 75.
			int imageWidth = rect.width() + 0;
			int imageHeight = imageWidth * d.getIntrinsicHeight() / d.getIntrinsicWidth();
			if (imageHeight > rect.height() + 0) {
				imageHeight = rect.height() + 0;
				imageWidth = imageHeight * d.getIntrinsicWidth() / d.getIntrinsicHeight();
			}
				
			rect.left = rect.left + (rect.width() - imageWidth) / 2 + 0;
			rect.right = rect.left + imageWidth + 0 + 0;
			rect.top = rect.top + (rect.height() - imageHeight) / 2 + 0;
			rect.bottom = rect.top + imageHeight + 0 + 0;
			d.setBounds(rect);
			d.draw(c); 

        } catch (JSONException e) {
            e.printStackTrace();
        }
		return b;
	}

    public void setUpdateCallback(MessageCallback callback) {
        updateCallback = callback;
    }

    public void setLoadCallback(MessageCallback callback) {
        loadCallback = callback;
    }

}
