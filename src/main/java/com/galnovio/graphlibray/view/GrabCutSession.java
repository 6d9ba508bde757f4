/*
 * Keeps an undo/redo history of image-editing steps on disk, as numbered files in one directory
 * per source image. saveStep moves `index` forward and writes bitmap_N.png, mask_N.png and
 * dash_N.png for it. undo and redo only move `index` between 0 and `maxIndex`, and the load,
 * mask-path and landmark methods read the files for whatever step `index` points at. filename.txt
 * in the directory records the source image path, and hasSavedState checks it to decide whether a
 * session can be resumed. Static helpers find the session root under the app files directory and
 * delete sessions whose portrait image is gone.
 */
package com.galnovio.graphlibray.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import com.galnovio.graphlibray.file.FileUtils;
import com.galnovio.wonderfie.WFApp;
import com.galnovio.graphlibray.jni.JniBase;
import com.galnovio.wonderfie.util.BitmapUtils;
import com.galnovio.wonderfie.util.FileStorage;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.opencv.core.Mat;
import org.opencv.imgcodecs.Imgcodecs;

public class GrabCutSession extends JniBase {

	/**
	 * Session directory; file names are appended to it directly, so it must end with a path
	 * separator.
	 */
	private String directory;

	/**
	 * Format strings filled with a step number, e.g. step 3 gives bitmap_3.png inside the
	 * directory.
	 */
	private String bitmapPathPattern;

	private String maskPathPattern;

	private String dashPathPattern;

	/**
	 * Highest step that redo can reach; saveStep and setIndex both set it to `index`, which drops
	 * any steps ahead.
	 */
	private int maxIndex = 0;

	/**
	 * Step currently shown; 0 means no step yet, and step files start at 1.
	 */
	private int index = 0;

	private StepListener listener;

	/**
	 * Creates the directory if it is missing; the three patterns are built once here from the path
	 * as given.
	 */
	public GrabCutSession(String grabCutDirectoryPath) {
		directory = grabCutDirectoryPath;
		File dirFile = new File(directory);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}
		bitmapPathPattern = directory + "bitmap_%d.png";
		maskPathPattern = directory + "mask_%d.png";
		dashPathPattern = directory + "dash_%d.png";
	}

	/**
	 * Each session is a subdirectory of this root named after the source image's base name, as
	 * hasSavedState and deleteSession build it.
	 */
	public static String getGrubCutRoot(Context context) {
		return context.getFilesDir() + "/grubcut/";
	}

	/**
	 * A saved state counts only when filename.txt exists and the path stored in it still names an
	 * existing file.
	 */
	public static boolean hasSavedState(Context context, String orgImagePath) {
		String orgImageBasename = getBaseName(orgImagePath);
		String filenameFile = getGrubCutRoot(context) + orgImageBasename + "/" + "filename.txt";
		if (new File(filenameFile).exists()) {
			String org = FileStorage.readFileText(filenameFile, true);
			if (!TextUtils.isEmpty(org) && new File(org).exists()) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Drops the directory part and the last extension, e.g. /x/photo.v2.png gives photo.v2; an
	 * empty path gives "".
	 */
	public static String getBaseName(String imagePath) {
		if (TextUtils.isEmpty(imagePath)) {
			return "";
		}
		File imageFile = new File(imagePath);
		String imageName = imageFile.getName();
		return imageName.substring(0, imageName.lastIndexOf("."));
	}

	/**
	 * Deletes each session directory that has no matching <name>.png in the portrait directory;
	 * plain files in the root are left alone, and nothing happens if the root cannot be listed.
	 */
	public static void cleanOrphanDirs(Context context) {
		File[] subFiles = new File(getGrubCutRoot(context)).listFiles();
		String orgDir = FileStorage.getPortraitDir();
		if (subFiles == null) {
			return;
		}
		for (File grabCutDir : subFiles) {
			if (!grabCutDir.isDirectory()) {
				continue;
			}
			if (!new File(orgDir + grabCutDir.getName() + ".png").exists()) {
				FileUtils.deleteDirectory(grabCutDir);
			}
		}
	}

	/**
	 * Uses the application instance as the Context to locate the root, so it can be called without
	 * one.
	 */
	public static void deleteSession(String imagePath) {
		String baseName = getBaseName(imagePath);
		FileUtils.deleteDirectoryContents(new File(getGrubCutRoot(WFApp.getInstance()) + baseName), false);
	}

	/**
	 * Decodes the current step's bitmap and returns a mutable ARGB_8888 copy, recycling the
	 * decoded original. It returns null when the file is missing or undecodable, or when memory
	 * runs out during the decode or the copy.
	 */
	public Bitmap loadCurrentBitmap() {
		Bitmap bitmap = null;
		try {
			Bitmap temp = BitmapFactory.decodeFile(String
					.format(bitmapPathPattern, index));
			if (temp == null) {
				return null;
			}
			bitmap = temp.copy(Bitmap.Config.ARGB_8888, true);
			FileUtils.recycleBitmap(temp);
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Also makes the given step the redo limit, so canRedo is false right after this call.
	 */
	public void setIndex(int value) {
		index = value;
		this.maxIndex = value;
	}

	/**
	 * The step number advances before writing, so the files land under the new number; e.g. at
	 * index 2 with maxIndex 4 both become 3. If the bitmap write fails, both are rolled back and
	 * no mask, dash or listener call follows.
	 */
	public void saveStep(Bitmap bitmap, Mat mask, Bitmap dash) {
		index++;
		maxIndex = index;
		try {
			BitmapUtils.saveAsPng(bitmap,
					String.format(bitmapPathPattern, index));
		} catch (IOException e) {
			e.printStackTrace();
			index--;
			maxIndex = index;
			return;
		}
		// A null mask or dash deletes any file already at this number, so files left from a
		// discarded redo branch are not read back as this step's.
		if (mask != null) {
			Imgcodecs.imwrite(String.format(maskPathPattern,
					index), mask);
		} else {
			File maskFile = new File(String.format(maskPathPattern,
					index));
			if (maskFile.exists()) {
				maskFile.delete();
			}
		}

		if (dash != null) {
			try {
				BitmapUtils.saveAsPng(dash,
						String.format(dashPathPattern, index));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File dashFile = new File(String.format(dashPathPattern,
					index));
			if (dashFile.exists()) {
				dashFile.delete();
			}
		}
		// The listener still runs when only the dash write failed.
		if (listener != null) {
			listener.onStepSaved();
		}
	}

	public void setStepListener(StepListener listener) {
		this.listener = listener;
	}

	public void saveFilename(String orgImagePath) {
		FileStorage.writeFile(directory + "filename.txt", orgImagePath);
	}

	/**
	 * Rewrites the current step's mask and dash without changing `index`, with the same
	 * delete-on-null rule as saveStep.
	 */
	public void saveMask(Mat mask, Bitmap dash) {
		if (mask != null) {
			Imgcodecs.imwrite(String.format(maskPathPattern,
					index), mask);
		} else {
			File maskFile = new File(String.format(maskPathPattern,
					index));
			if (maskFile.exists()) {
				maskFile.delete();
			}
		}
		if (dash != null) {
			try {
				BitmapUtils.saveAsPng(dash,
						String.format(dashPathPattern, index));
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			File dashFile = new File(String.format(dashPathPattern,
					index));
			if (dashFile.exists()) {
				dashFile.delete();
			}
		}
	}

	/**
	 * Arrays.toString gives "[1.0, 2.5]"; removing the brackets stores "1.0, 2.5" in
	 * landmarks_<index>, the form readLandmarks splits on commas.
	 */
	public void saveLandmarks(float[] landmarks) {
		String string = Arrays.toString(landmarks);
		string = string.substring(0, string.length() - 1);
		string = string.substring(1);
		FileStorage.writeFile(directory + "landmarks_" + index, string);
	}

	public String getCurrentMaskPath() {
		return String.format(maskPathPattern, index);
	}

	/**
	 * Returns "" when no source path has been saved.
	 */
	public String readFilename() {
		String path = directory + "filename.txt";
		if (!new File(path).exists()) {
			return "";
		}
		return FileStorage.readFileText(path, true);
	}

	/**
	 * Float.valueOf trims whitespace, so the space after each comma written by saveLandmarks is
	 * accepted.
	 */
	public float[] readLandmarks() {
		String string = FileStorage.readFileContent(directory + "landmarks_"
				+ index);
		String[] split = string.split(",");
		float[] fs = new float[split.length];
		for (int i = 0; i < split.length; i++) {
			fs[i] = Float.valueOf(split[i]);
		}
		return fs;
	}

	/**
	 * Never goes below 0; no files are deleted, so redo can come back to the later steps.
	 */
	public void undo() {
		if (index == 0) {
			return;
		}
		index--;
	}

	/**
	 * Moves forward only up to maxIndex.
	 */
	public void redo() {
		if (index == maxIndex) {
			return;
		}
		index++;
	}

	public boolean canUndo() {
		if (index == 0) {
			return false;
		}
		return true;
	}

	public boolean canRedo() {
		if (index == maxIndex) {
			return false;
		}
		return true;
	}

	/**
	 * Counts every file whose name contains "bitmap", whatever its step number; returns 0 if the
	 * directory cannot be listed.
	 */
	public int countBitmaps() {
		String[] listFiles = new File(directory).list(new FilenameFilter() {

			@Override
			public boolean accept(File dir, String filename) {
				if (filename.contains("bitmap")) {
					return true;
				}
				return false;
			}
		});
		return listFiles == null ? 0 : listFiles.length;
	}

	public String getDirectory() {
		return directory;
	}

	public int getIndex() {
		return index;
	}

	public void clearDirectory() {
		FileUtils.deleteDirectoryContents(new File(directory), false);
	}

	/**
	 * Returns the decoded dash uncopied, or null if the file is missing or memory runs out.
	 */
	public Bitmap loadCurrentDashBitmap() {
		Bitmap bitmap = null;
		try {
			Bitmap temp = BitmapFactory.decodeFile(String
					.format(dashPathPattern, index));
			bitmap = temp;
		} catch (OutOfMemoryError e) {
			e.printStackTrace();
		}
		return bitmap;
	}

	/**
	 * Deletes every file except steps 1..i of bitmap, mask and dash, plus filename.txt and
	 * org.png. For example, i = 2 keeps bitmap_1/2, mask_1/2 and dash_1/2 and removes later steps
	 * and all landmarks files.
	 */
	public void cleanFilesBeyond(int i) {
		List<String> preserveFiles = new ArrayList<String>();
		for (int j = 1; j <= i; j++) {
			preserveFiles.add(String.format("bitmap_%d.png", j));
			preserveFiles.add(String.format("mask_%d.png", j));
			preserveFiles.add(String.format("dash_%d.png", j));
		}
		preserveFiles.add("filename.txt");
		preserveFiles.add("org.png");
		File[] listFiles = new File(directory).listFiles();
		if (listFiles == null) {
			return;
		}
		for (File file : listFiles) {
			if (preserveFiles.contains(file.getName())) {
				continue;
			}
			file.delete();
		}
	}

	/**
	 * Called at the end of saveStep whenever the step's bitmap was written.
	 */
	public interface StepListener {

		void onStepSaved();
	}
}
