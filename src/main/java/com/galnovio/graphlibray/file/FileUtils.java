/*
 * Helpers that copy raw resources and assets to files, recycle bitmaps, delete directory trees and
 * measure the usable screen height through DeviceUtils.
 */
package com.galnovio.graphlibray.file;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.WindowManager;

import com.galnovio.wonderfie.util.DeviceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {

	public static int getStatusBarHeight(Activity activity) {

		return DeviceUtils.getStatusBarHeight();
	}

	/**
	 * 文件copy
	 * @param context
	 * @param id
	 * @param file
	 */
	public static void copyRawResource(Context context, int id, File file){
        // Copies in 4096-byte chunks until read returns -1; an IOException is only printed, so the
        // caller gets no signal and the file may be left partly written.
        try (InputStream is = context.getResources().openRawResource(id);
             FileOutputStream fos = new FileOutputStream(file)) {
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	
	/**
	 * Creates the target directory if needed and deletes any existing file first, so the asset
	 * always replaces it; open and read errors are printed and swallowed.
	 */
	public static void copyAssetFile(Context ctx, String assetName,String filePath,String fileName){
		File file = null;
		File dir = new File(filePath);
	    if (!dir.exists()) {
	        dir.mkdirs();
	    }
	    file = new File(dir, fileName);
	    if (file.exists()) {
	        file.delete();
	    }
	    try (InputStream is = ctx.getAssets().open(assetName);
	    		OutputStream output = new FileOutputStream(file)) {
	    	byte[] buffer = new byte[1024];
			int length = is.read(buffer);
			// Stops at the first read that returns 0 or -1.
			while ( length > 0){
				output.write(buffer,0,length);
				length = is.read(buffer);
			}
	  	} catch (FileNotFoundException e) {
	           e.printStackTrace();
	    } catch (IOException e) {
	           e.printStackTrace();
	    }
	}
	/**
	 * 回收bitmap
	 * @param bitmap
	 */
	public static void recycleBitmap(Bitmap bitmap){
		// Does nothing for null or an already recycled bitmap, so it may be called more than once
		// on the same bitmap.
		if (bitmap!= null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
	}

	/**
	 * 删除一个目录以及目录下面的所有文件
	 * @param directory 需要删除的目录
	 */
	public static void deleteDirectory(File directory){
		deleteDirectoryContents(directory,true);
	}

	/**
	 * 删除一个目录下面的所有文件
	 * @param directory 需要删除的目录
	 * @param isDeleteSelf 是否删除本目录
	 */
	public static void deleteDirectoryContents(File directory,boolean isDeleteSelf) {
		if (directory != null && directory.exists() && directory.isDirectory()) {
			for (File item : directory.listFiles()) {
				if (item.isFile()) {
					item.delete();
				}else if (item.isDirectory()) {
					// Subdirectories are always removed along with their contents; isDeleteSelf
					// only decides whether the top directory itself is deleted.
					deleteDirectoryContents(item,true);
				}
			}
			if (isDeleteSelf) {
				directory.delete();
			}
		}
	}
	/***
	 * 获取当前有效的屏幕高度
	 *
	 * @param homeActivity
	 * @return
	 */
	public static int getUsableScreenHeight(Activity homeActivity) {
		// 非全屏且状态栏未隐藏时，减去状态栏高度
		if ((homeActivity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != WindowManager.LayoutParams.FLAG_FULLSCREEN && !DeviceUtils.isStatusBarHidden()) {
			// Example: with an activity height of 2000 and a status bar of 60, this returns 1940.
			return DeviceUtils.getActivityScreenHeight(homeActivity) - DeviceUtils.getStatusBarHeight();
		} else {
			return DeviceUtils.getActivityScreenHeight(homeActivity);
		}
	}
}
