/*
 * Uploads locally made books as server albums through two WorkerThread queues, and both queues
 * call CallBack_book_upload by name. uploadTask is built by restartUploads, only when sync is on
 * and the member is logged in, and it is fed every unsynced book. notificationTask is built by
 * queueUpload for books requested directly; it stops when empty and then rebuilds the background
 * queue. Each callback run creates an UploadTask, which sends a page and attachment manifest,
 * stores the returned album number, uploads each file the server lists and reports progress.
 * currentUpload is the shared handle that cancel, pause and network changes use to stop the
 * running upload.
 */
package com.galnovio.wonderfie.book.upload;

import android.os.Message;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.NetworkMonitor;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.api2.ResponseParser;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.cache.AttachmentCache;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.api.AlbumUploader;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.source.mag.LayerExtraImage;
import com.galnovio.wonderfie.source.mag.MagDetailLayer;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebook.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 管理在线书籍上传
 */
public class BookUploadManager2 {
	/**
	 * Holds the upload that CallBack_book_upload is running; volatile so other threads calling
	 * cancel or pause see it.
	 */
	private volatile UploadTask currentUpload;
	private static BookUploadManager2 instance;
	private WorkerThread uploadTask;
	private WorkerThread notificationTask;
	private Object lock = new Object();
	
	private BookUploadManager2() {
	}
	
	/**
	 * Created lazily, and every caller shares the same queues and current upload.
	 */
	public static BookUploadManager2 getInstance() {
		if (instance == null) {
			instance = new BookUploadManager2();
		}
		
		return instance;
	}
	
	/*
	 * 上传线程的回调，按方法名被调用
	 */
	public void CallBack_book_upload(Map<String, Object> param, Map<String, Object> data) {
		Logger.verbose(getClass(), "start upload book");
		
		// A new run first cancels whatever upload is still marked current.
		if (currentUpload != null) {
			currentUpload.cancel();
			currentUpload = null;
		}
		
		if (data == null) {
			return;
		}
		
		MyBook book = (MyBook)data.get("book");
		if (book == null) return;
		
		
		BookRepository repo = new BookRepository();
		// Skips books with no sequence entry and books already synced. getSeq() is the key used
		// throughout to identify a book.
		if (!repo.hasBookSeq(book.getSeq()) || repo.isBookSynced(book.getSeq())) {
			return;
		}
		
		// Entries added by sendBook carry no callback, so for them notifyResult falls back to
		// toasts.
		MessageCallback callback = (MessageCallback)data.get("callback");
		currentUpload = new UploadTask(book, callback);
		// start runs on this same thread and returns only after the whole upload ends, so the
		// lines below see its final state.
		currentUpload.start();
		
		// 无网络时，把书重新放回上传队列
		if (!DeviceUtils.isNetworkConnected() && uploadTask != null) {
			// The background queue is flushed, then this book alone is re-added so it is tried
			// again later.
			uploadTask.requestFlush();
			
			sendBook(book);
		}
		currentUpload = null;
	}
	
	public void cancelBookUpload(MyBook book) {
		UploadTask task = currentUpload;
		// Only the running upload for the same book is stopped; entries still waiting in a queue
		// stay there.
		if (task != null && task.getBook().getSeq() == book.getSeq()) {
			task.cancel();
			currentUpload = null;
		}
	}
	
	public void queueUpload(MyBook book, com.galnovio.wonderfie.util.MessageCallback callback) {
		UploadTask task = currentUpload;
		// The book is already uploading, so only its progress receiver changes and nothing new is
		// queued.
		if (task != null && task.getBook().getSeq() == book.getSeq()) {
			task.setCallback(callback);
		} else {
			if (notificationTask == null) {
				notificationTask = WorkerThread.getNamedThread("book_notificationupload");
				notificationTask.setTarget(this, "CallBack_book_upload");
				notificationTask.setIntervalMinutes(3600);
				notificationTask.setRequireNetwork(true);
				notificationTask.setRequireSdcard(true);
				notificationTask.setStopWhenEmpty(true);
				notificationTask.setCallback(new MessageCallback() {
					@Override
					public void handleCallBack(Message inputMsg, Message outputMsg) {
						// notificationTask is cleared before restartUploads, so the cancelAll
						// inside it does not stop this worker again; restartUploads then re-sends
						// all unsynced books.
						notificationTask.stopAndRelease(true);
						notificationTask = null;
						
						restartUploads();
					}
				});
			}
			
			Map<String, Object> data = new HashMap<String, Object>();
			data.put("book", book);
			data.put("callback", callback);
			
			notificationTask.enqueue(data);
			// Started after the book is queued: a worker started on an empty queue ends at once.
			notificationTask.startWorker();
			
			// 正在进行耗时的上传工作需停掉
			if (uploadTask != null) {
				uploadTask.stopAndRelease(true);
				uploadTask = null;
			}
		}
	}
	
	public void stopUploadTask() {
		if (uploadTask != null) {
			uploadTask.stopAndRelease(true);
			uploadTask = null;
		}
	}
	
	public void sendBook(MyBook book) {
		// With no background worker, for example when sync is off or logged out, the book is
		// dropped until restartUploads lists unsynced books again.
		if (uploadTask == null) return;
		
		Map<String, Object> data = new HashMap<String, Object>();
		data.put("book", book);
		
		uploadTask.enqueue(data);
	}
	
	public void pauseUploads() {
		if (uploadTask != null) {
			uploadTask.pause();
		}
		
		// With no on-demand worker running, the current upload belongs to the background queue, so
		// it is cancelled and re-queued to start over later.
		if (notificationTask == null && currentUpload != null) {
			MyBook book = currentUpload.getBook();
			currentUpload.cancel();
			currentUpload = null;
			sendBook(book);
		}
	}
	
	public void resumeUploads() {
		if (uploadTask != null) {
			uploadTask.resume();
		}
	}
	
	public void cancelAll() {
		stopUploadTask();
		
		if (notificationTask != null) {
			notificationTask.stopAndRelease(true);
			notificationTask = null;
		}
		
		if (currentUpload != null) {
			currentUpload.cancel();
			currentUpload = null;
		}
	}
	
	public void restartUploads() {
		// The lock keeps two calls from interleaving their cancel and rebuild steps.
		synchronized (lock) {
			cancelAll();
			
			if (!Settings.isSync() || !MemberManager.getInstance().isLoggedIn()) {
				return;
			}
			
			uploadTask = WorkerThread.getNamedThread("book_upload");
			uploadTask.setTarget(this, "CallBack_book_upload");
			uploadTask.setIntervalMinutes(3600);
			uploadTask.setRequireNetwork(true);
			uploadTask.setRequireSdcard(true);
			// The Wi-Fi requirement is only added here; onNetworkChanged turns it on or off later
			// when the setting changes.
			if (Settings.isSyncWifi()) {
				uploadTask.setRequireWifi(true);
			}
			uploadTask.startWorker();
			
			///////////////// 开始发送本地未上传的书//////////////////
			List<MyBook> bookList = new BookRepository().listUnsyncedBooks();
			if (bookList == null || bookList.size() == 0) {
				return;
			}
			int size = bookList.size();
			Logger.debug(getClass(), "bookList size:" + bookList.size());
			for (int i=0; i<size; i++) {
				sendBook(bookList.get(i));
			}
		}
	}
	
	public void onNetworkChanged() {
		if (uploadTask != null) {
			if (Settings.isSyncWifi()) {
				uploadTask.setRequireWifi(true);
				
				if (!NetworkMonitor.getInstance().isWifiConnected()) {
					// 没有Wifi：清空队列，把当前的书重新放回队列
					uploadTask.requestFlush();
					if (currentUpload != null) {
						// The book is re-queued before the cancel, so it is uploaded again once
						// Wi-Fi returns.
						sendBook(currentUpload.getBook());
						currentUpload.cancel();
						currentUpload = null;
					}
				}
			} else {
				uploadTask.setRequireWifi(false);
				// Wakes the worker so held items can go on now that Wi-Fi is no longer required.
				uploadTask.signalWorker();
			}
		}
	}
	
	/**
	 * One upload of one book. cancelled is checked between every network step, so cancel stops the
	 * work at the next check rather than at once.
	 */
	class UploadTask {
		private MessageCallback callback;
		private MyBook book;
		private volatile boolean cancelled = false;
		/**
		 * The entry at index i is the directory of page i with a trailing slash; handleResponse
		 * joins it with the file name the server returns.
		 */
		List<String> imagePaths = new ArrayList<String>(); 
		AlbumUploader uploader = new AlbumUploader();

		private float progress = 0;
		
		public UploadTask(MyBook book, MessageCallback callback) {
			super();
			this.book = book;
			this.callback = callback;
		}
		
		public MyBook getBook() {
			return book;
		}

		public void setCallback(MessageCallback callback) {
			this.callback = callback;
		}

		public void cancel() {
			this.cancelled = true;
			uploader.cancel();
		}
		
		public void start() {
			try {
				JSONArray pages = book.getPagesJson();

				JSONArray img_req = new JSONArray();
				for (int i=0, len=pages.length(); i<len; i++) {
					String path = pages.getString(i);
					File file = new File(path);
					// A page path with no parent directory makes getParentFile return null; the
					// exception is reported as a network error by the catch below.
					imagePaths.add(file.getParentFile().getPath() +"/");

					JSONObject obj = new JSONObject();
					obj.put("fname", file.getName());
					obj.put("fsize", file.length());
					img_req.put(obj);
				}

				Logger.debug(getClass(), "img_req:"+img_req);
				
				JSONArray attach_req = new JSONArray();
				// The layers JSON maps each key to an array of layers; every image layer adds its
				// attachment name and cached file size, and an attachment missing on disk is sent
				// with size 0.
				String preview = book.getLayersJson();
				try {
					JSONObject json = new JSONObject(preview);
					Iterator<String> iter = json.keys();
					while (iter.hasNext()) {
						String key = iter.next();
						JSONArray array = json.getJSONArray(key);
						List<MagDetailLayer> layers = MagDetailLayer.fromJsonArray(array);
						for(MagDetailLayer layer : layers) {
							if ("image".equals(layer.getType())) {
								LayerExtraImage extra = LayerExtraImage.fromJson(layer.getExtra());
								String fname = AttachmentCache.getInstance().getAttachmentPath(extra.getAttach());
								File f = new File(fname);
								
								JSONObject j = new JSONObject();
								j.put("fname", extra.getAttach());
								j.put("fsize", f.length());
								attach_req.put(j);
							}
						}
					}
				} catch (Exception e) {
					// 预览数据无法解析时不带附件
				}
				Logger.debug(getClass(), "attach_req:" + attach_req);

				if (cancelled) {
					return;
				}

				BookRepository repo = new BookRepository();
				int retry = 0;
				LoadResult result = null;
				// Up to three attempts, and the book is re-read before each one. After three
				// failures the last failed or null result goes to handleResponse, which reports
				// it.
				do {
					if (cancelled) {
						return ;
					}
					// 每次从数据库重新取最新的book
					book = repo.findBookBySeq(book.getSeq());
					// No album number means a new album. The argument order differs between addAlbum
					// and updateAlbum.
					if(TextUtils.isEmpty(book.getAlbumNbr())) {
						result = uploader.addAlbum(book.getTitle(), book.getTag(), book.getConfigJson(), preview, book.isPublicAllowed(), img_req, attach_req);
					} else {
						result = uploader.updateAlbum(book.getTitle(), book.getTag(), book.getConfigJson(), preview, img_req, attach_req, book.getAlbumNbr(), book.isPublicAllowed());
					}
					
					if (result != null && !result.isFailed()) {
						break;
					}
				} while (++retry != 3);
				
				handleResponse(result);
			} catch (Exception e) {
				e.printStackTrace();
				// Any exception while building the manifest or sending it is reported as a generic
				// network error.
				notifyResult(ResponseParser.fromMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error)));
			}
		}
		
		private void handleResponse(LoadResult result) {
			try {
				if (result == null || result.isFailed()) {
					notifyResult(result);
					return ;
				}
				
				JSONObject obj = (JSONObject)result.getPayload();
				Logger.info(getClass(), obj.toString());
				// A missing "nbr" is stored as an empty string.
				String nbr = AppUtils.getString(obj, "nbr", "");
				// 将nbr写回数据库
				BookRepository repo = new BookRepository();
				repo.setBookNbr(book, nbr);
				uploader.uploadCoverInBackground(book);
				
				// stat为1时已完成，为0时逐个上传文件
				int stat = AppUtils.getInt(obj, "stat", 0);
				if (stat == 1) {
					progress = 100f;
					notifyResult(result);
					uploader.handleUploadResult(book, (JSONObject)result.getPayload());
					return;
				}
				// Any stat other than 0 or 1 ends the upload without notifying the callback.
				if (stat != 0) {
					return ;
				}
				
				JSONArray files = null;
				if (obj.has("files")) {
					files = obj.getJSONArray("files");
				}
				
				JSONArray attachs = null;
				if (obj.has("attach")) {
					attachs = obj.getJSONArray("attach");
				}
				
				int files_len = (files != null) ? files.length() : 0;
				int attach_len = (attachs != null) ? attachs.length() : 0;
				
				int size = files_len + attach_len;
				if (size <= 0) {
					return ;
				}
				
				// For example, 3 pages and 1 attachment give size 4, so each item adds 25.
				float perItemProgress = 100f / size;
				
				for (int i=0; i<size; i++) {
					if (cancelled) {
						return;
					}
					
					LoadResult upload_result = null;
					int retry = 0;
					
					do {
						if (cancelled) {
							return ;
						}
						
						if (i < files_len) {
							// 上传页面图片
							if (files != null) {
								// The server's files array is matched to local pages by position,
								// so entry i uses the directory of page i.
								upload_result = uploader.upload(imagePaths.get(i) + files.getString(i), nbr);
							}
						} else {
							if (attachs != null) {
								String path = AttachmentCache.getInstance().getAttachmentPath(attachs.getString(i - files_len));
								Logger.info(getClass(), path);
								// An attachment missing on disk leaves upload_result null, so
								// after three tries it is reported as a null failure.
								if (new File(path).isFile()) {
									upload_result = uploader.uploadAttach(path, nbr);
								}
							}
						}
						
						if (upload_result != null && !upload_result.isFailed()) {
							break;
						}
					} while (++retry != 3);
					
					if (upload_result == null || upload_result.isFailed()) {
						notifyResult(upload_result);
						return ;
					}
					
					// 最后一项时进度直接置为100
					if (i == size - 1) { 
						// Setting 100 directly avoids float drift; three steps of 100f/3 need not
						// add up to exactly 100.
						progress = 100f;
					} else {
						progress += perItemProgress;
					}
					if (progress == 100f) { 
						// Only the last item asks the server for the final status before
						// reporting; earlier items report their own result.
						uploadWithRetry(upload_result, nbr);
					} else {
						notifyResult(upload_result);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Tries fetchStat up to three times. The first non-empty reply is applied to the book and
		 * the upload result is reported; three empty replies report a network error instead.
		 */
		private void uploadWithRetry(LoadResult result, String nbr) throws JSONException {
			int retry = 0;
			
			do {
				String json = uploader.fetchStat(nbr);
				
				if (!TextUtils.isEmpty(json)) {
					uploader.handleUploadResult(book, new JSONObject(json));
					break;
				}
				
				if (++retry == 3) {
					result = ResponseParser.fromMessage(WFApp.getInstance().getString(R.string.wf_basic_network_error));
					break;
				}
			} while(true);
			
			notifyResult(result);
		}
		
		private void notifyResult(LoadResult result) {
			if (cancelled) return ;
			
			// Codes 998 and 997, shown as space full and space expired below, stop the background
			// queue so later books are not attempted.
			if (result != null && (result.getCode() == 998 || result.getCode() == 997)) {
				BookUploadManager2.this.stopUploadTask();
			}
			
			if (callback != null) {
				Message msg = new Message();
				// Progress is cut to an int, so 33.33 is sent as 33.
				msg.arg1 = (int)progress;
				msg.obj = result;
				callback.handleCallBack(null, msg);
			} else if (result != null) {
				String msg = null;
				if (result.getCode() == 998) {
					msg = WFApp.getInstance().getString(R.string.wf_book_space_full);
				} else if (result.getCode() == 997) {
					msg = WFApp.getInstance().getString(R.string.wf_book_space_expire);
				} else {
					// Without a callback, only the two space errors reach the user as toasts;
					// other results are dropped.
					return;
				}
				WFApp.getInstance().showToast(msg);
			}
		}
	}
}
