/*
 * Holds camera size choices as width/height pairs, grouped into default, fallback, video and
 * slow-motion sets, and carries them across a Parcel. The Builder fills one instance's arrays in
 * place. getDefaultSizes and getSizes then turn the pairs into Size lists, with null where a pair
 * was never set. writeToParcel and the Parcel constructor must handle the videoMode flag and the
 * thirteen arrays in the same order.
 */
package com.torrodor.camera;

import android.os.Parcel;
import android.os.Parcelable;

import com.android.camera.util.Size;

import java.util.ArrayList;

public class CameraParams implements Parcelable {
	private boolean videoMode;
	/**
	 * Each size array is [width, height]; the default zero means unset, and toSize turns such a
	 * pair into null.
	 */
	private int[] previewSize = new int[2];
	private int[] videoSize = new int[2];
	private int[] pictureSize = new int[2];
	private int[] fallbackPreviewSize = new int[2];
	private int[] fallbackVideoSize = new int[2];
	private int[] fallbackPictureSize = new int[2];
	private int[] videoPreviewSize = new int[2];
	private int[] videoRecordSize = new int[2];
	private int[] videoSnapshotSize = new int[2];
	private int[] videoPictureSize = new int[2];
	private int[] slowMotionPreviewSize = new int[2];
	private int[] slowMotionVideoSize = new int[2];
	private int[] slowMotionPictureSize = new int[2];
	
	public static final Creator<CameraParams> CREATOR = new Creator<CameraParams>() {
		@Override
		public CameraParams createFromParcel(Parcel source) {
			return new CameraParams(source);
		}

		@Override
		public CameraParams[] newArray(int size) {
			return new CameraParams[size];
		}
	};
	
	/**
	 * Every setter writes straight into the one CameraParams made in the constructor, and build
	 * returns that same object, so setter calls made after build still change it.
	 */
	public static class Builder {
		private final CameraParams params;
		
		public Builder(boolean videoMode) {
			params = new CameraParams(videoMode);
		}
		
		public Builder setPreviewSize(int width, int height) {
			params.previewSize[0] = width;
			params.previewSize[1] = height;
			return this;
		}
		
		public CameraParams build() {
			return params;
		}
		
		public Builder setVideoSize(int width, int height) {
			params.videoSize[0] = width;
			params.videoSize[1] = height;
			return this;
		}
		
		public Builder setPictureSize(int width, int height) {
			params.pictureSize[0] = width;
			params.pictureSize[1] = height;
			return this;
		}
		
		public Builder setFallbackPreviewSize(int width, int height) {
			params.fallbackPreviewSize[0] = width;
			params.fallbackPreviewSize[1] = height;
			return this;
		}
		
		public Builder setFallbackVideoSize(int width, int height) {
			params.fallbackVideoSize[0] = width;
			params.fallbackVideoSize[1] = height;
			return this;
		}
		
		public Builder setFallbackPictureSize(int width, int height) {
			params.fallbackPictureSize[0] = width;
			params.fallbackPictureSize[1] = height;
			return this;
		}
		
		public Builder setVideoPreviewSize(int width, int height) {
			params.videoPreviewSize[0] = width;
			params.videoPreviewSize[1] = height;
			return this;
		}
		
		public Builder setVideoRecordSize(int width, int height) {
			params.videoRecordSize[0] = width;
			params.videoRecordSize[1] = height;
			return this;
		}
		
		public Builder setVideoSnapshotSize(int width, int height) {
			params.videoSnapshotSize[0] = width;
			params.videoSnapshotSize[1] = height;
			return this;
		}
		
		public Builder setVideoPictureSize(int width, int height) {
			params.videoPictureSize[0] = width;
			params.videoPictureSize[1] = height;
			return this;
		}
		
		public Builder setSlowMotionPreviewSize(int width, int height) {
			params.slowMotionPreviewSize[0] = width;
			params.slowMotionPreviewSize[1] = height;
			return this;
		}
		
		public Builder setSlowMotionVideoSize(int width, int height) {
			params.slowMotionVideoSize[0] = width;
			params.slowMotionVideoSize[1] = height;
			return this;
		}
		
		public Builder setSlowMotionPictureSize(int width, int height) {
			params.slowMotionPictureSize[0] = width;
			params.slowMotionPictureSize[1] = height;
			return this;
		}
	}
	
	private CameraParams(boolean videoMode) {
		this.videoMode = videoMode;
	}
	
	/**
	 * Reads in exactly the order writeToParcel writes. readIntArray needs the stored length to
	 * equal the target's length of two, or it throws.
	 */
	private CameraParams(Parcel source) {
		videoMode = (source.readInt() == 1);
		source.readIntArray(previewSize);
		source.readIntArray(videoSize);
		source.readIntArray(pictureSize);
		source.readIntArray(fallbackPreviewSize);
		source.readIntArray(fallbackVideoSize);
		source.readIntArray(fallbackPictureSize);
		source.readIntArray(videoPreviewSize);
		source.readIntArray(videoRecordSize);
		source.readIntArray(videoSnapshotSize);
		source.readIntArray(videoPictureSize);
		source.readIntArray(slowMotionPreviewSize);
		source.readIntArray(slowMotionVideoSize);
		source.readIntArray(slowMotionPictureSize);
	}
	
	// Returns null unless both dimensions are positive.
	private Size toSize(int[] value) {
		Size size = null;
		if (value[0] > 0 && value[1] > 0) {
			size = new Size(value[0], value[1]);
		}
		return size;
	}
	
	/**
	 * The videoMode parameter picks the set, not the field. Video mode gives four entries
	 * (preview, record, snapshot, picture), or with fallback three slow-motion ones (preview,
	 * video, picture). Without video mode, the three fallback sizes come back whatever fallback
	 * is. Positions are fixed and unset pairs appear as null, so callers must index the list and
	 * not expect entries to be skipped.
	 */
	public ArrayList<Size> getSizes(boolean videoMode, boolean fallback) {
		ArrayList<Size> list = new ArrayList<Size>();
		Size size = null;
		if (videoMode) {
			if (fallback) {
				list.add(toSize(slowMotionPreviewSize));
				list.add(toSize(slowMotionVideoSize));
				size = toSize(slowMotionPictureSize);
			} else {
				list.add(toSize(videoPreviewSize));
				list.add(toSize(videoRecordSize));
				list.add(toSize(videoSnapshotSize));
				size = toSize(videoPictureSize);
			}
		} else {
			list.add(toSize(fallbackPreviewSize));
			list.add(toSize(fallbackVideoSize));
			size = toSize(fallbackPictureSize);
		}
		// The picture size always lands last, after the entries added in each branch, so its index
		// is the list size minus one.
		list.add(size);
		return list;
	}
	
	public boolean isVideoMode() {
		return videoMode;
	}
	
	/**
	 * Always returns three entries in the order preview, video, picture; a pair such as {1920, 0}
	 * yields null in its slot.
	 */
	public ArrayList<Size> getDefaultSizes() {
		ArrayList<Size> list = new ArrayList<Size>();
		list.add(toSize(previewSize));
		list.add(toSize(videoSize));
		list.add(toSize(pictureSize));
		return list;
	}

	@Override
	public int describeContents() {
		// No file descriptors are written, so no content flags are reported.
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The boolean goes out as 1 or 0; the reading constructor treats only 1 as true.
		dest.writeInt(videoMode ? 1 : 0);
		dest.writeIntArray(previewSize);
		dest.writeIntArray(videoSize);
		dest.writeIntArray(pictureSize);
		dest.writeIntArray(fallbackPreviewSize);
		dest.writeIntArray(fallbackVideoSize);
		dest.writeIntArray(fallbackPictureSize);
		dest.writeIntArray(videoPreviewSize);
		dest.writeIntArray(videoRecordSize);
		dest.writeIntArray(videoSnapshotSize);
		dest.writeIntArray(videoPictureSize);
		dest.writeIntArray(slowMotionPreviewSize);
		dest.writeIntArray(slowMotionVideoSize);
		dest.writeIntArray(slowMotionPictureSize);
	}
}
