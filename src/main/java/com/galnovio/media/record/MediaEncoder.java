/*
 * Wraps a native encoder loaded from the HVVideo library when the class initializes, so a missing
 * library fails at first use of the class. Video frames and audio buffers go in through native
 * methods. Results come back through the plain Java methods, which forward to the one registered
 * listener. Error and abnormal codes arrive as integers and are mapped to enum constants by
 * position.
 */
package com.galnovio.media.record;

public class MediaEncoder {

	static {
		System.loadLibrary("HVVideo");
	}

	public native int init(int width, int height, int rate, String preset, int audioSampleRate, int audioChannels, int audioBitRate, String path, int useTimestamp, int useMuxer);

	public native void encodeVideo(byte[] data, long timestamp);
	public native void encodeAudio(byte[] data, int size);
	public native void pause(long nowTime);
	public native void resume(long nowTime);
	public native void setVideoRotate(int rotate);

	public native int getLeaveSize();
	public native int getMaxLeaveSize();

	public native void stop();
	public native void cancel();

	public native String getABI();

	public native int initWaterMark(String open_resource_bytes, int open_resource_height, int water_mark_padding, int water_mark_postion);
	public native void showWaterMark(boolean isShow);

	public void complete() {
		if (mOnRecordListener != null) {
			mOnRecordListener.onComplete();
		}
	}

	public void onCancel() {
		if (mOnRecordListener != null) {
			mOnRecordListener.onCancel();
		}
	}

	public void error(int errorIndex, String message) {
		if (mOnRecordListener != null) {
			// The index is used as an ordinal, so the constant order must match the numbers sent;
			// e.g. 2 gives ERROR_NOT_FOUND_CODEC, and anything outside 0 to 8 throws
			// ArrayIndexOutOfBoundsException.
			ErrorCode code = ErrorCode.values()[errorIndex];
			mOnRecordListener.onError(code, message);
		}
	}

	public void abnormal(int abnormalIndex) {
		if (mOnRecordListener != null) {
			// Same positional lookup: 0 maps to ABNORMAL_UNKONWN and 1 to ABNORMAL_NETWORK_POOR.
			AbnormalCode code = AbnormalCode.values()[abnormalIndex];
			mOnRecordListener.onAbnormal(code);
		}
	}

	public enum ErrorCode {
		ERROR_UNKONWN, ERROR_NOT_FOUND_FORMAT, ERROR_NOT_FOUND_CODEC, ERROR_FAILED_ALLOCATE_MEMORY, ERROR_FAILED_CREATE_FILE, ERROR_FAILED_WRITE_HEADER, ERROR_FAILED_ENCODED, ERROR_FAILED_WRITE_FRAME, ERROR_FAILED_WRITE_TRAILER
	}

	public enum AbnormalCode {
		ABNORMAL_UNKONWN, ABNORMAL_NETWORK_POOR
	}

	public enum WaterMarkPosition {
		WATER_MARK_LEFT_TOP, WATER_MARK_RIGHT_TOP, WATER_MARK_RIGHT_BOTTOM, WATER_MARK_LEFT_BOTTON, WATER_MARK_CENTER
	}

	public enum VideoStopType {
		VIDEO_STOP, VIDEO_STOP_RTMP_CLOSE_PB, VIDEO_STOP_NOT_WRITE_TRAILER
	}


	/**
	 * A single listener; setting another replaces it, and with none set, every callback does
	 * nothing.
	 */
	private OnRecordListener mOnRecordListener;

	public void setOnRecordListener(OnRecordListener listener) {
		mOnRecordListener = listener;
	}

	public interface OnRecordListener {

		public void onCancel();
		public void onError(ErrorCode errorCode, String message);

		public void onAbnormal(AbnormalCode abnormalCode);
		public void onComplete();
	}
}
