/*
 * Static helpers for decoding, resizing, rotating, capturing and saving Android bitmaps. The main
 * decode path is decodeSampledBitmap: it reads only the image bounds, fills in a missing target
 * dimension with adjustOptionsSize and picks a sample factor with calculateInSampleSize. It then
 * decodes through decodeFile, which fits the result with scaleBitmap and turns an OutOfMemoryError
 * into null so the caller can retry with a larger factor. getViewBitmap and saveViewAsImage read
 * the view's drawing cache after temporarily changing its cache flag and background colour, then
 * restore both. All saving goes through one compress routine that writes PNG or JPEG.
 */
package com.galnovio.wonderfie.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import androidx.core.graphics.drawable.DrawableCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BitmapUtils {

	/**
	 * Expects options already filled by a bounds-only decode. Returns the larger of the rounded
	 * height and width ratios, so the sampled image is at most about the requested size on both
	 * sides. A source within both limits keeps 1. Example: a 4000x3000 source with a 1000x1000
	 * request gives widthRatio round(4.0)=4 and heightRatio round(3.0)=3, so 4 is returned.
	 * Because the ratios are rounded rather than floored, 1.4 yields 1 and 1.6 yields 2.
	 */
	public static int calculateInSampleSize(android.graphics.BitmapFactory.Options options, int reqWidth, int reqHeight) {

		final int origHeight = options.outHeight;
		final int origWidth = options.outWidth;
		int inSampleSize = 1;

		if (origHeight > reqHeight || origWidth > reqWidth) {
			final int heightRatio = Math.round((float) origHeight / (float) reqHeight);
			final int widthRatio = Math.round((float) origWidth / (float) reqWidth);
			inSampleSize = heightRatio > widthRatio ? heightRatio : widthRatio;
		}
		return inSampleSize;
	}

	/**
	 * path is an absolute path of the file
	 *
	 * @param photoPath
	 * @return rotation
	 */
	public static int getExifRotation(String photoPath) {
		// Only the three pure-rotation EXIF orientations map to degrees. Normal, undefined,
		// mirrored and transposed values, a missing tag and any exception while reading the file
		// all leave 0.
		int rotation = 0;
		try {
			ExifInterface exif = new ExifInterface(photoPath);
			int rotationParam = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);

			switch (rotationParam) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					rotation = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					rotation = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					rotation = 270;
					break;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return rotation;
	}

	/**
	 * Allocates an ARGB_8888 bitmap, four bytes per pixel. After a first OutOfMemoryError it
	 * requests garbage collection and finalization and tries again. An OutOfMemoryError thrown
	 * inside the retry loop is not caught, so it reaches the caller.
	 */
	public static Bitmap createBitmapSafely(int width, int height) {

		Bitmap bitmap = null;
		try {
			bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		} catch (OutOfMemoryError e) {
			while (bitmap == null) {
				System.gc();
				System.runFinalization();
				bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			}
		}
		return bitmap;
	}

	/**
	 * Rotates by the given degrees with filtering, and the result starts at 0,0, so 90 on a
	 * 400x300 bitmap gives 300x400. On OutOfMemoryError the input bitmap itself is returned
	 * unrotated after a GC request.
	 */
	public static Bitmap rotateBitmap(Bitmap bitmap, int rotation) {

		try {

			Matrix matrix = new Matrix();
			matrix.setRotate(rotation);

			Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

			return rotatedBitmap;

		} catch (OutOfMemoryError e) {

			System.gc();
			System.runFinalization();

			return bitmap;
		}
	}

	/**
	 * A null bitmap passes through unchanged. A bitmap larger than the box on either side is
	 * resampled to fit inside it. A bitmap that already fits keeps its pixels and instead gets a
	 * lower density, so it draws larger.
	 */
	public static Bitmap scaleBitmap(Bitmap bitmap, int expectedWidth, int expectedHeight) {

		if (bitmap == null) {
			return bitmap;
		}

		float widthRatio = (float) expectedWidth / bitmap.getWidth();
		float heightRatio = (float) expectedHeight / bitmap.getHeight();

		if (bitmap.getWidth() > expectedWidth || bitmap.getHeight() > expectedHeight) {

			int bitmapWidth = 0, bitmapHeight = 0;

			// The smaller ratio marks the limiting side, and aspect ratio is kept. Example:
			// 800x600 into 400x400 gives widthRatio 0.5 and heightRatio 0.667, so width is 400 and
			// height is 600*400/800 = 300. Integer division truncates the derived side.
			if (widthRatio <= heightRatio) {
				bitmapWidth = expectedWidth;
				bitmapHeight = bitmap.getHeight() * bitmapWidth / bitmap.getWidth();
			} else {
				bitmapHeight = expectedHeight;
				bitmapWidth = bitmap.getWidth() * bitmapHeight / bitmap.getHeight();
			}

			return Bitmap.createScaledBitmap(bitmap, bitmapWidth, bitmapHeight, true);

		} else {

			// Enlargement happens only at draw time: the density is divided by the smaller ratio,
			// so a canvas that scales by density draws the bitmap up to the box. A density of 0,
			// meaning none is set, is treated as 160.
			int currentDensity = bitmap.getDensity();

			if (currentDensity == 0) {
				currentDensity = 160;
			}

			int density;

			// Example: 200x100 into 400x400 gives widthRatio 2 and heightRatio 4. The smaller
			// ratio, 2, is used, so density 160 becomes 80 and the bitmap draws at twice its pixel
			// size on a 160-density target. A bitmap exactly the box size gives ratio 1 and keeps
			// its density.
			if (widthRatio >= heightRatio) {
				density = (int) (currentDensity / heightRatio);
			} else {
				density = (int) (currentDensity / widthRatio);
			}

			bitmap.setDensity(density);

			return bitmap;
		}
	}

	/**
	 * Returns a copy of the view's drawing cache drawn over a transparent cache background, or
	 * null when no cache bitmap is produced. Focus and pressed state are cleared first so those
	 * highlights are not captured, and they are not restored afterwards.
	 */
	public static Bitmap getViewBitmap(View mView) {

		mView.clearFocus();
		mView.setPressed(false);

		boolean willNotCache = mView.willNotCacheDrawing();
		mView.setWillNotCacheDrawing(false);

		int color = mView.getDrawingCacheBackgroundColor();
		mView.setDrawingCacheBackgroundColor(0);

		// A non-zero previous background colour means any existing cache was drawn over that
		// colour, so it is discarded to force a rebuild over the transparent one.
		if (color != 0) {
			mView.destroyDrawingCache();
		}

		mView.buildDrawingCache(true);
		Bitmap cacheBmp = mView.getDrawingCache(true);

		if (cacheBmp != null) {

			// The copy is needed because destroyDrawingCache below releases the view's cache
			// bitmap. The caller owns the copy.
			Bitmap bmp = Bitmap.createBitmap(cacheBmp);

			mView.destroyDrawingCache();
			// Both branches restore the saved caching flag and background colour, so the view's
			// drawing-cache setup is left as it was.
			mView.setWillNotCacheDrawing(willNotCache);
			mView.setDrawingCacheBackgroundColor(color);

			return bmp;
		} else {
			mView.destroyDrawingCache();
			mView.setWillNotCacheDrawing(willNotCache);
			mView.setDrawingCacheBackgroundColor(color);
			return null;
		}
	}

	/**
	 * Throws FileNotFoundException before any decoding if the file cannot be opened. Returns null
	 * only when all ten decode attempts fail.
	 */
	public static Bitmap decodeSampledBitmap(File file, int expectedWidth, int expectedHeight) throws FileNotFoundException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap lastBmp = null;

		options.inJustDecodeBounds = true;
		// This stream serves only the bounds pass. Each decode attempt in decodeFile opens its own
		// stream, and this one is closed only after all attempts.
		FileInputStream fis = new FileInputStream(file);

		// here is only get bounds;
		BitmapFactory.decodeStream(fis, null, options);

		// adjust bounds according to expected size
		BitmapFactory.Options refOptions = adjustOptionsSize(options, expectedWidth, expectedHeight);
		// adjustOptionsSize returns the target in outWidth and outHeight of a fresh Options.
		// Example: a 2000x1000 source with expected width 0 and height 500 gives width
		// 2000*500/1000 = 1000, so the target is 1000x500 and inSampleSize becomes 2.
		expectedWidth = refOptions.outWidth;
		expectedHeight = refOptions.outHeight;

		// calculate inSampleSize according to source size & expected size
		options.inSampleSize = calculateInSampleSize(options, expectedWidth, expectedHeight);
		// The same options object, now carrying inSampleSize, is reused for the real decode. The
		// bounds flag must be cleared first, or decodeStream would again return no pixels.
		options.inJustDecodeBounds = false;

		// decode file with inSampleSize;
		for (int i = 0; i < 5; i++) {
			// The first round makes up to five attempts at the computed sample size. A failed
			// attempt caused by an OutOfMemoryError has already requested garbage collection
			// inside decodeFile. A null decode result also counts as a failure.
			lastBmp = decodeFile(file, expectedWidth, expectedHeight, options, options.inSampleSize);
			if (lastBmp != null) {
				break;
			}
		}

		if (lastBmp == null) {

			for (int i = 0; i < 5; i++) {

				// In the second round each failed attempt raises inSampleSize by one, so a factor
				// of 2 is tried as 2, 3, 4, 5 and 6. A larger factor decodes fewer pixels before
				// scaleBitmap fits the result.
				lastBmp = decodeFile(file, expectedWidth, expectedHeight, options, options.inSampleSize);

				if (lastBmp == null) {
					options.inSampleSize++;
				} else {
					break;
				}
			}
		}

		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return lastBmp;
	}

	/**
	 * Fills in one non-positive target dimension from the source aspect ratio. If both dimensions
	 * are positive, or both are non-positive, they are returned unchanged. The product is formed
	 * before the division, so truncation happens once, at the end.
	 */
	private static BitmapFactory.Options adjustOptionsSize(BitmapFactory.Options options, int expectedWidth, int expectedHeight) {

		BitmapFactory.Options refOptions = new BitmapFactory.Options();

		if (expectedWidth <= 0 && expectedHeight > 0) {
			expectedWidth = options.outWidth * expectedHeight / options.outHeight;
		} else if (expectedWidth > 0 && expectedHeight <= 0) {
			expectedHeight = options.outHeight * expectedWidth / options.outWidth;
		}

		refOptions.outHeight = expectedHeight;
		refOptions.outWidth = expectedWidth;

		return refOptions;
	}

	/**
	 * Decodes the whole file with the caller's options, including inSampleSize, then fits the
	 * result with scaleBitmap. inScaled is switched off so the decoder applies no density scaling
	 * of its own before scaleBitmap runs. Returns null when decoding yields nothing or an
	 * OutOfMemoryError is caught in either step, and the stream is closed in every case.
	 */
	private static Bitmap decodeFile(File file, int expectedWidth, int expectedHeight, BitmapFactory.Options options, int inSampleSize) throws FileNotFoundException {

		Bitmap bitmap = null;
		FileInputStream fis = new FileInputStream(file);

		try {

			options.inScaled = false;
			bitmap = BitmapFactory.decodeStream(fis, null, options);

			// scale bitmap to size
			bitmap = scaleBitmap(bitmap, expectedWidth, expectedHeight);

		} catch (OutOfMemoryError e) {

			Logger.error(BitmapUtils.class, "OutOfMemoryError");

			System.gc();
			System.runFinalization();

		} finally {
			try {
				fis.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		return bitmap;
	}

	/**
	 * Bounds-only decode of a resource from the application instance's resources. The returned
	 * options carry outWidth, outHeight and outMimeType but no pixels.
	 */
	public static BitmapFactory.Options getBitmapOptions(int resID) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(WFApp.getInstance().getResources(), resID, options);

		return options;
	}

	/**
	 * Bounds-only decode of a file. BitmapFactory reports an undecodable file with outWidth and
	 * outHeight of -1. Throws FileNotFoundException if the file cannot be opened.
	 */
	public static BitmapFactory.Options getImageOptions(File file) throws FileNotFoundException {

		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;

		FileInputStream fis = new FileInputStream(file);
		BitmapFactory.decodeStream(fis, null, options);

		try {
			fis.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return options;
	}

	/**
	 * With returnTinted true the drawable is mutated first, so the tint does not spread to other
	 * drawables sharing its constant state. With false, the tint can show on every drawable loaded
	 * from the same resource.
	 */
	public static Drawable tintDrawable(Drawable drawable, ColorStateList colors, boolean returnTinted) {
		Drawable tinted = DrawableCompat.wrap(returnTinted ? drawable.mutate() : drawable);
		DrawableCompat.setTintList(tinted, colors);
		return tinted;
	}

	public static String getPathFromUri(Context context, Uri uri) {

		String thePath = null;

		if (uri == null) {
			return null;
		}

		// Returns a filesystem path. For file URIs, and for URIs without a scheme, this is the URI
		// path itself. For content URIs it is the MediaStore DATA column of the first row. Any
		// other scheme, a null cursor, an empty result or a missing column yields null.
		String scheme = uri.getScheme();

		if (scheme == null || ContentResolver.SCHEME_FILE.equals(scheme)) {
			thePath = uri.getPath();
		} else if (ContentResolver.SCHEME_CONTENT.equals(scheme)) {

			ContentResolver cr = context.getContentResolver();
			Cursor cursor = cr.query(uri, new String[] { MediaStore.Images.ImageColumns.DATA }, null, null, null);

			if (cursor != null) {
				if (cursor.moveToFirst()) {
					int column_index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
					if (column_index > -1) {
						thePath = cursor.getString(column_index);
					}
				}
				cursor.close();
			}
		}

		return thePath;
	}

	/**
	 * Null and already recycled bitmaps are ignored, so the method can be called more than once on
	 * the same bitmap.
	 */
	public static void recycleBitmap(Bitmap bitmap) {

		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * The extension test is case-sensitive. Only a lower-case .png ending selects PNG, so a name
	 * ending in .PNG is written as JPEG at the given quality.
	 */
	public static void saveByExtension(Bitmap bitmap, String out, int quality) throws IOException {

		if (out.endsWith(".png")) {
			saveAsPng(bitmap, out);
		} else {
			saveAsJpeg(bitmap, out, quality);
		}
	}

	public static void saveAsPng(Bitmap bitmap, String out) throws IOException {
		// Quality 100 is passed here, though Bitmap.compress ignores quality for PNG.
		saveBitmap("png", bitmap, out, 100);
	}

	public static void saveAsJpeg(Bitmap bitmap, String out, int quality) throws IOException {
		saveBitmap("jpeg", bitmap, out, quality);
	}

	public static void saveAsLowQualityJpeg(Bitmap bmp, String out) throws IOException {
		// Fixed JPEG quality of 70, used by saveViewAsImage.
		saveBitmap("jpeg", bmp, out, 70);
	}

	/**
	 * A null bitmap returns without creating or touching the file. Any format string other than
	 * png, in any letter case, selects JPEG. The stream is closed in finally even when compress or
	 * flush throws. An existing file is overwritten because FileOutputStream truncates it,
	 * whatever createNewFile returns.
	 */
	private static void saveBitmap(String format, Bitmap bitmap, String out, int quality) throws IOException {

		if (bitmap == null) {
			return;
		}

		File file = new File(out);
		file.createNewFile();

		FileOutputStream fos = new FileOutputStream(file);

		try {
			Bitmap.CompressFormat cf = format.equalsIgnoreCase("png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
			bitmap.compress(cf, quality, fos);

			fos.flush();
		} finally {
			fos.close();
		}
	}

	/**
	 * Writes the view's drawing cache as a quality-70 JPEG, with the same flag and background
	 * handling as getViewBitmap. The cache is not copied because it is compressed before being
	 * destroyed. Returns true only when the write finishes without IOException. A null cache or an
	 * OutOfMemoryError gives false.
	 */
	public static boolean saveViewAsImage(final View view, String out) {

		System.gc();
		System.runFinalization();
		// save image
		boolean result = false;
		try {
			view.clearFocus();
			view.setPressed(false);

			boolean willNotCache = view.willNotCacheDrawing();
			view.setWillNotCacheDrawing(false);

			int color = view.getDrawingCacheBackgroundColor();
			view.setDrawingCacheBackgroundColor(0);

			if (color != 0) {
				view.destroyDrawingCache();
			}

			view.buildDrawingCache(true);
			Bitmap cacheBmp = view.getDrawingCache(true);
			if (cacheBmp == null) {
				view.destroyDrawingCache();
				view.setWillNotCacheDrawing(willNotCache);
				view.setDrawingCacheBackgroundColor(color);
				return false;
			}

			int width = cacheBmp.getWidth();
			int height = cacheBmp.getHeight();
			Logger.debug(BitmapUtils.class, width + "," + height);

			try {
				saveAsLowQualityJpeg(cacheBmp, out);
				result = true;
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				// Restoration runs in finally, so the view's cache settings return to their saved
				// values whether or not the write failed.
				view.destroyDrawingCache();
				view.setWillNotCacheDrawing(willNotCache);
				view.setDrawingCacheBackgroundColor(color);
			}
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
			return false;
		}

		return result;
	}

	/**
	 * Builds a 400x5 dashed horizontal line. The ALPHA_8 config stores only alpha, so only the
	 * alpha of color is kept in the bitmap.
	 */
	public static Bitmap createDashedLine(int color) {

		int height = 5;
		int width = 400;

		Bitmap dashed = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);

		Canvas canvas = new Canvas(dashed);
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.STROKE);
		paint.setColor(color);
		paint.setStrokeWidth(2);

		Path path = new Path();
		// The line runs at y=3 with stroke width 2, covering roughly rows 2 to 4 of the
		// 5-pixel-high bitmap.
		path.moveTo(0, 3);
		path.lineTo(width, 3);
		// Dashes alternate 5 pixels drawn and 5 pixels of gap, with the pattern shifted by a phase
		// of 1.
		PathEffect effects = new DashPathEffect(new float[] { 5, 5, 5, 5 }, 1);
		paint.setPathEffect(effects);
		canvas.drawPath(path, paint);
		canvas.save();
		canvas.restore();

		return dashed;
	}

	public static Bitmap captureView(View v) {
		// UNSPECIFIED specs let the view take its own preferred size, and it is laid out at the
		// origin. The returned bitmap is the view's own drawing cache, not a copy as in
		// getViewBitmap, so it stays owned by the view.
		v.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		v.layout(0, 0, v.getMeasuredWidth(), v.getMeasuredHeight());
		v.buildDrawingCache();
		return v.getDrawingCache();
	}
}
