package com.galnovio.wonderfie.photo;

import android.graphics.Bitmap;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.photo.object.AlbumRepository;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.BitmapUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Utility methods for photo file operations.
 */
public class PhotoUtils {

	/**
	 * Returns the .png/.jpg/.jpeg files directly inside path, newest modified first. If path is
	 * not a directory or cannot be listed, listFiles gives null and an empty list is returned,
	 * never null.
	 */
	public static List<File> listImageFiles(String path) {
		List<File> files = new ArrayList<File>();

		File[] imageFiles = new File(path).listFiles(imageFileFilter());

		if (imageFiles == null) {
			return files;
		}

		for (File image : imageFiles) {
			files.add(image);
		}
		// Sort images by modified time (newest first).
		Collections.sort(files, new Comparator() {
			// An older o1 returns 1, so older files sort after newer ones. Comparing with < and >
			// avoids truncating a long difference to int. Equal times keep listFiles order, since
			// Collections.sort is stable.
			public int compareFiles(File o1, File o2) {
				if (o1.lastModified() < o2.lastModified()) {
					return 1;
				} else if (o1.lastModified() > o2.lastModified()) {
					return -1;
				} else {
					return 0;
				}
			}

			@Override
			public int compare(Object lhs, Object rhs) {
				// This is a raw Comparator. The casts hold because the list only ever contains
				// File objects.
				return compareFiles((File) lhs, (File) rhs);
			}
		});

		return files;
	}

	/**
	 * Called when media database changed after photo file operation.
	 *
	 */
	public static void notifyPhotosChanged() {
		// The refresh action is sent only after both repository calls have returned.
		AlbumRepository.clearCache();
		AlbumRepository.reloadCache();
		// Refresh lists.
		WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.photo.refresh");
	}

	/**
	 * Scanning and notifying run only if the PNG write succeeds. An IOException is printed and
	 * swallowed, so the caller gets no failure signal.
	 */
	public static void saveBitmap(Bitmap bitmap, String filepath, String filename) {
		try {
			BitmapUtils.saveAsPng(bitmap, filepath);
			// Update media store table, so we can see updated pictures in albums.
			String[] paths = {filepath};
			AppUtils.scanImages(WFApp.getInstance(), paths, true);

			notifyPhotosChanged();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same flow as saveBitmap. quality is passed to the JPEG encoder unchanged.
	 */
	public static void saveBitmapWithQuality(Bitmap bitmap, String filepath, String filename, int quality) {
		try {
			BitmapUtils.saveAsJpeg(bitmap, filepath, quality);
			// Update media store table, so we can see updated pictures in albums.
			String[] paths = {filepath};
			AppUtils.scanImages(WFApp.getInstance(), paths, true);

			notifyPhotosChanged();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static void updateModifiedTime(String filepath, long datetaken) {
		String[] paths = {filepath};
		long[] revisedTimes = {datetaken};
		// paths and revisedTimes are parallel arrays, and index i of one pairs with index i of the
		// other.
		AppUtils.scanVideos(WFApp.getInstance(), paths, revisedTimes, true);

		notifyPhotosChanged();
	}

	/**
	 * Same flow as saveBitmap, but writes a low-quality JPEG.
	 */
	public static void saveBitmapAsJpeg(Bitmap bitmap, String filepath, String filename) {
		try {
			BitmapUtils.saveAsLowQualityJpeg(bitmap, filepath);
			// Update media store table, so we can see updated pictures in albums.
			String[] paths = {filepath};
			AppUtils.scanImages(WFApp.getInstance(), paths, true);

			notifyPhotosChanged();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Return true if photo activity was opened.
	 */
	public static boolean isPhotoActivityOpen() {
		return ActivityStack.getInstance().contains(PhotoActivity.class);
	}

	/**
	 * Filter images.
	 *
	 */
	public static FileFilter imageFileFilter() {
		FileFilter fileFilter = new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				// Lower-casing makes ".JPG" and ".Png" match. Only the name is checked, so a
				// directory named "a.jpg" is accepted too.
				String filename = pathname.getName().toLowerCase();
				return  filename.endsWith(".png") ||
						filename.endsWith(".jpg") ||
						filename.endsWith(".jpeg");
			}
		};
		return fileFilter;
	}

}
