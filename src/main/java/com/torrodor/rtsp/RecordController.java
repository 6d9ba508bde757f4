/*
 * Runs a recording session on a RecordEncoder and watches its health, restarting the encoder when
 * the network or the encoder fails. startRecording builds the encoder, starts it and arms a
 * ten-second watchdog. feedFrame counts frames and onAbnormal counts poor-network reports, and
 * each watchdog tick compares the two and then resets them. Error flags set by onError are turned
 * into stopRecording and stopAndRestart calls by the watchdog or by encoder callbacks. Events
 * meant for recordCallback are posted to the main thread.
 */
package com.torrodor.rtsp;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.torrodor.camera.CameraView;
import com.torrodor.camera.LiveRecordListener;
import com.torrodor.camera.MediaUtils;
import com.galnovio.media.record.MediaEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class RecordController implements MediaEncoder.OnRecordListener {

	/**
	 * Three minutes (180000 ms), measured from firstErrorTime. Past it, the watchdog stops
	 * retrying and reports an outage.
	 */
	private static final long MAX_POOR_TIME = 180000L;

	public boolean active = false;
	private boolean started = false;

	private Context context = null;
	private CameraView.FFmpegListener errorListener;
	private RecordEncoder encoder;

	private Handler handler = new Handler(Looper.getMainLooper());

	//每10秒检测一下截流状态
	private long poorNetworkCount = 0; //链接Server异常的次数
	/**
	 * Frames fed in the current ten-second window. Before each check the count is capped at
	 * timeLimit * 10, which is 300 while timeLimit is 30.
	 */
	private long frameTally = 0;
	private long timeLimit = 0;
	private boolean hasError = false;
	private boolean pendingStop = false;
	private String errorName = "";

	private Timer timer;
	private boolean paused = false;

	private LiveRecordListener recordCallback; //视频直播回调
	private MediaEncoder.OnRecordListener recordListener;
	/**
	 * Time of the first error since the last healthy tick, where 0 means unset. stopRecording
	 * leaves it alone, so the three-minute limit spans repeated restarts.
	 */
	private long firstErrorTime;

	public RecordController(Context context) {
		this.context = context;

		registerSelfAsListener();
	}

	private void notifyMediaScanner(String path) {
		Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		Uri uri = Uri.fromFile(new File(path));
		intent.setData(uri);
		context.sendBroadcast(intent);

		MediaUtils.scanAndInsert(context, new String[] { path }, true);
	}

	// 默认情况下, RecordController内部实现自己为Listener.
	private void registerSelfAsListener() {
		//在对外设置监听事件前,处理自己内部的业务.
		setRecordListener(this);
	}

	/**
	 * Resets the error and window counters, starts the existing encoder again in mode 1, posts
	 * onReStart to the main thread and re-arms the watchdog.
	 */
	private void stopAndRestart() {
		//注意:这个方法可能会在其他您没有指定的线程中被执行到
		hasError = false;
		poorNetworkCount = 0; //链接Server异常的次数
		frameTally = 0;
		errorName = "";
		pendingStop = false;

		encoder.startEncoding(1);

		//连接好了，初始化一些变量.
		if(!hasError){
			handler.post(new Runnable() {
				@Override public void run() {
					recordCallback.onReStart();//连接好视频服务器.
				}
			});
		}

		checkRecording();
	}

	//检测直播线路是否卡死
	public void checkRecording() {
		// Cancelling first keeps at most one watchdog timer alive, since each call may schedule a
		// new one.
		cancelTimer();

		// Once released or never started, no timer is armed and the restart cycle ends.
		if (!active || !started) return;

		if (hasError) {
			if (System.currentTimeMillis() - firstErrorTime > MAX_POOR_TIME) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						recordCallback.onNetworkOutage(errorName);//纠错无效直接返回错误码
					}
				});
			} else {
				// On the main looper the stop-and-restart runs inline. From any other thread it is
				// handed to a new thread.
				if (Looper.myLooper() == Looper.getMainLooper()) {
					stopRecording(true);
				} else {
					new Thread(new Runnable() {
						@Override
						public void run() {
							stopRecording(true);
						}
					}).start();
				}
			}
		} else {
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override public void run() {
					if (!active || !started) return;

					// Capping the count keeps a fast frame rate from shrinking the loss ratio.
					if (frameTally > timeLimit * 10) frameTally = timeLimit * 10;

					if (hasError) {
						if (System.currentTimeMillis() - firstErrorTime > MAX_POOR_TIME) {
							handler.post(new Runnable() {
								@Override public void run() {
									recordCallback.onNetworkOutage(errorName);
								}
							});
						} else {
							stopRecording(true);
						}
					} else {
						// The loss ratio is checked in integer form. With 300 frames, more than
						// 270 poor reports stops the encoder without an immediate restart, and
						// more than 180 only warns of instability.
						if (poorNetworkCount * 10 > frameTally * 9) {
							//丢包率高于90%
							stopRecording(false);
						} else if (poorNetworkCount * 10 > frameTally * 6) {
							//超过60%提示网络状态不好
							handler.post(new Runnable() {
								@Override public void run() {
									recordCallback.onNetworkInstability(errorName);
								}
							});
						}

						// A healthy tick clears the poor count and firstErrorTime, so the
						// three-minute window starts over at the next error.
						poorNetworkCount = 0;
						firstErrorTime = 0;
					}

					frameTally = 0;
				}
			}, 10000, 10000);
		}
	}

	//========================================================
	// Public Methods
	// ========================================================
	public void setErrorListener(CameraView.FFmpegListener errorListener) {
		this.errorListener = errorListener;
	}

	public void setPreviewListener(CameraView.RecordListener previewListener) {
	}

	public void setRecordCallback(LiveRecordListener recordCallback) {
		this.recordCallback = recordCallback;
	}

	public void setRecordListener(MediaEncoder.OnRecordListener listener) {
		this.recordListener = listener;
	}

	public void startRecording(String path) {
		started = true;
		hasError = false;
		errorName = "";
		firstErrorTime = 0;

		timeLimit = 0;
		pendingStop = false;

		active = true;
		paused = false;
		timeLimit = 30;

		// The listener is read only here, so setRecordListener must be called before
		// startRecording to reach this encoder. By default the listener is this controller.
		encoder = new RecordEncoder(context);
		encoder.setOnRecordListener(recordListener);
		encoder.setOutputPath(path);
		encoder.startEncoding(1);
		checkRecording();

		handler.post(new Runnable() {
			@Override public void run() {
				recordCallback.onStart();//连接服务器.
			}
		});
	}

	/**
	 * Both paths post onReStarting. With true, the encoder restarts at once. With false,
	 * pendingStop is left set, so the next onComplete or onError from the encoder performs the
	 * restart.
	 */
	public void stopRecording(boolean onStopAndResume) {
		cancelTimer();

		if (!active || !started || encoder == null) return;
		poorNetworkCount = 0;
		frameTally = 0;
		hasError = false;
		errorName = "";

		encoder.releaseResources();
		pendingStop = false;

		handler.post(new Runnable() {
			@Override public void run() {
				//返回断开链接.
				recordCallback.onReStarting();
			}
		});

		if (onStopAndResume) {
			stopAndRestart();
		} else {
			pendingStop = true;
		}
	}

	public void feedFrame(byte[] data) {
		if (null != encoder) encoder.feedVideoFrame(data);
		frameTally++;
	}

	/**
	 * Writes the JPEG bytes unchanged to fileName and optionally asks the media scanner to index
	 * the file. I/O failures are only printed.
	 */
	public void saveFile(byte[] jpegData, String fileName, int degrees, boolean reverseDegrees, boolean notifyScan) {
		File imageFile = new File(fileName);
		FileOutputStream outStream;
		try {
			outStream = new FileOutputStream(imageFile);
			// 已经传入合适的数据了，不需要传递角度信息.
			outStream.write(jpegData, 0, jpegData.length);
			outStream.flush();
			outStream.close();
			if (notifyScan) notifyMediaScanner(fileName);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

	//========================================================
	// MediaEncoder.OnRecordListener Methods
	// ========================================================
	@Override public void onAbnormal(MediaEncoder.AbnormalCode code) {
		if (code == MediaEncoder.AbnormalCode.ABNORMAL_NETWORK_POOR) {
			// Saturating increment: the count stops at Long.MAX_VALUE instead of wrapping
			// negative.
			if (poorNetworkCount < Long.MAX_VALUE) ++poorNetworkCount;
		}
	}

	@Override public void onComplete() {
		// Only a stop made with onStopAndResume false leaves pendingStop set, so only those
		// sessions restart here.
		if (active && started && pendingStop) stopAndRestart();
	}

	@Override public void onCancel() {
	}

	@Override public void onError(final MediaEncoder.ErrorCode errorCode, final String msg) {
		Log.e("leon","errorCode: " + errorCode + "  msg: " + msg);
		hasError = true; //标记异常
		errorName = errorCode.name();
		// Only the first error since the last healthy tick starts the three-minute clock.
		if (firstErrorTime == 0) {
			firstErrorTime = System.currentTimeMillis();
		}

		if (active && started && pendingStop) stopAndRestart();

		//致命错误
		if (errorCode == MediaEncoder.ErrorCode.ERROR_UNKONWN || errorCode == MediaEncoder.ErrorCode.ERROR_NOT_FOUND_FORMAT || errorCode == MediaEncoder.ErrorCode.ERROR_NOT_FOUND_CODEC || errorCode == MediaEncoder.ErrorCode.ERROR_FAILED_ALLOCATE_MEMORY || errorCode == MediaEncoder.ErrorCode.ERROR_FAILED_CREATE_FILE || errorCode == MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_HEADER || errorCode == MediaEncoder.ErrorCode.ERROR_FAILED_ENCODED || errorCode == MediaEncoder.ErrorCode.ERROR_FAILED_WRITE_FRAME) {
		}

		if (errorListener != null) {
			handler.post(new Runnable() {
				@Override public void run() {
					errorListener.onRecordError(errorCode, msg);
				}
			});
		}
	}

	public boolean isBusy() {
		return false;
	}

	public void release() {
		// Clearing active makes later watchdog ticks, checkRecording and stopRecording return
		// early.
		if (!active) return;

		active = false;
		paused = false;

		if (encoder != null) encoder.releaseResources();

		cancelTimer();
	}
}
