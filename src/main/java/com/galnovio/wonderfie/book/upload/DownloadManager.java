/*
 * Downloads the page images of the member's albums into local storage. Two WorkerThread queues
 * feed the same callback, CallBack_book_download. The first is a background queue that
 * startDownload fills with every undownloaded book. The second is a one-off queue for a book the
 * user asks for; it stops itself when empty and then restarts the background queue. Each dequeued
 * book runs a DownloadTask that fetches each page URL with HTTP range requests into a ".det"
 * partial file, renames the file when it is complete, and reports progress on the UI thread. The
 * downloadTask field holds the running task so other calls can cancel it or swap its progress
 * callback.
 */
package com.galnovio.wonderfie.book.upload;

import android.app.Activity;
import android.os.Message;
import android.text.TextUtils;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.activity.NetworkMonitor;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.WorkerThread;
import com.galnovio.wonderfiebook.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public class DownloadManager {
	/**
	 * Created lazily on the first getInstance() call.
	 */
	private static DownloadManager instance;
	private WorkerThread bookDownloadHandle;
	private WorkerThread coverDownloadHandle;
	/**
	 * Guards startDownload so that two restarts do not interleave their teardown and setup.
	 */
	private Object lock = new Object();
	/**
	 * The task now downloading, or null between books; methods copy it into a local first because
	 * the worker thread may clear it at any time.
	 */
	private DownloadTask downloadTask;

	private DownloadManager() {
	}

	public static DownloadManager getInstance() {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	/**
	 * queueCallback获取到的固定参数 book
	 */
	public void CallBack_book_download(Map<String, Object> queue,
			Map<String, Object> params) {
		// Runs on a worker thread for each queued map. A book that is no longer in the local
		// store, or is already downloaded, is skipped.
		if (params == null)
			return;
		MyBook book = (MyBook) params.get("book");
		if (book == null)
			return;
		BookRepository bookDb = new BookRepository();
		if (!bookDb.hasBookSeq(book.getSeq())
				|| bookDb.isBookDownloaded(book.getAlbumNbr())) {
			return;
		}

		MessageCallback callback = (MessageCallback) params.get("callback");
		downloadTask = new DownloadTask(book, callback);
		// downloadAll runs synchronously on this worker thread, so downloadTask stays set for the
		// whole book.
		downloadTask.downloadAll();
		// Losing the network ends downloadAll early. For a user-requested download, a toast
		// reports it. In background mode, the queue is asked to flush and the unfinished book is
		// queued again so it resumes later from its partial files.
		if (!DeviceUtils.isNetworkConnected()) {
			if (coverDownloadHandle != null) {
				WFApp.getInstance().showToast(WFApp.getInstance().getString(R.string.wf_basic_network_error));
			} else if (bookDownloadHandle != null) {
				bookDownloadHandle.requestFlush();
				queueBook(book);
			}
		}
		downloadTask = null;
	}

	/**
	 * Detaches the progress callback of the running task for this book.
	 */
	public void removeBook(MyBook book) {
		DownloadTask task = downloadTask;
		if (task != null) {
			// Books are matched by getSeq(), not by object identity.
			if (task.getBook().getSeq() == book.getSeq()) {
				task.setCallback(null);
				return;
			}
		}
	}

	/**
	 * If this book is already downloading, only its callback is replaced. Otherwise the book goes
	 * onto the user-request queue, which is created on demand. The background queue is stopped and
	 * any running task is cancelled so that this book is handled first.
	 */
	public void downloadBook(MyBook book, MessageCallback callback) {
		DownloadTask task = downloadTask;
		if (task != null) {
			// 如果有相同的支持更新callback
			if (task.getBook().getSeq() == book.getSeq()) {
				task.setCallback(callback);
				return;
			}
		}

		if (coverDownloadHandle == null) {
			coverDownloadHandle = WorkerThread
					.getNamedThread("book_notificationdownload");
			coverDownloadHandle.setTarget(this, "CallBack_book_download");
			coverDownloadHandle.setIntervalMinutes(3600);
			coverDownloadHandle.setRequireNetwork(true);
			coverDownloadHandle.setRequireSdcard(true);
			// Stopping when empty fires the callback below, which releases this queue and rebuilds
			// background downloading through startDownload.
			coverDownloadHandle.setStopWhenEmpty(true);
			coverDownloadHandle.setCallback(new MessageCallback() {

				@Override
				public void handleCallBack(Message msg, Message queue) {
					coverDownloadHandle.stopAndRelease(true);
					coverDownloadHandle = null;
					startDownload();
				}
			});
			coverDownloadHandle.startWorker();
		}
		HashMap<String, Object> queueCallBackParam = new HashMap<String, Object>();
		queueCallBackParam.put("book", book);
		queueCallBackParam.put("callback", callback);
		coverDownloadHandle.enqueue(queueCallBackParam);

		if (bookDownloadHandle != null) {
			bookDownloadHandle.stopAndRelease(true);
			bookDownloadHandle = null;
		}
		task = downloadTask;
		if (task != null) {
			task.cancel();
			downloadTask = null;
		}
	}

	/**
	 * Cancelling a task only sets its flag, so a running download ends at its next check rather
	 * than at once.
	 */
	public void cancelAll() {
		if (bookDownloadHandle != null) {
			bookDownloadHandle.stopAndRelease(true);
			bookDownloadHandle = null;
		}
		if (downloadTask != null) {
			downloadTask.cancel();
			downloadTask = null;
		}
		if (coverDownloadHandle != null) {
			coverDownloadHandle.stopAndRelease(true);
			coverDownloadHandle = null;
		}
	}

	public void cancelBook(MyBook book) {
		DownloadTask task = downloadTask;
		if (task != null) {
			if (task.getBook().getSeq() == book.getSeq()) {
				task.cancel();
				downloadTask = null;
			}
		}
	}

	/**
	 * Rebuilds the background queue from scratch: everything is cancelled first, and nothing
	 * restarts unless sync is on and a member is logged in. When wifi-only sync is set, the worker
	 * also requires wifi.
	 */
	public void startDownload() {
		Logger.debug(getClass(), "startDownload");
		synchronized (lock) {
			cancelAll();

			if (!(Settings.isSync() && MemberManager.getInstance()
					.isLoggedIn())) {
				return;
			}

			bookDownloadHandle = WorkerThread.getNamedThread("book_download");
			bookDownloadHandle.setTarget(this, "CallBack_book_download");
			bookDownloadHandle.setIntervalMinutes(3600);
			bookDownloadHandle.setRequireNetwork(true);
			bookDownloadHandle.setRequireSdcard(true);
			if (Settings.isSyncWifi()) {
				bookDownloadHandle.setRequireWifi(true);
			}
			bookDownloadHandle.startWorker();

			BookRepository bookDb = new BookRepository();
			List<MyBook> bookList = bookDb.listUndownloadedBooks();
			// A null or empty list leaves the new worker running with nothing queued.
			if (bookList == null || bookList.size() == 0) {
				return;
			}

			int iCount = bookList.size();
			Logger.debug(getClass(), "bookList size:" + bookList.size());
			for (int i = 0; i < iCount; i++) {
				MyBook book = bookList.get(i);
				queueBook(book);
			}
		}
	}

	public void queueBook(MyBook book) {
		// Ignored when there is no background queue, such as before startDownload, after cancelAll
		// or during a user-requested download.
		if (bookDownloadHandle == null) {
			return;
		}
		HashMap<String, Object> queueCallBackParam2 = new HashMap<String, Object>();
		queueCallBackParam2.put("book", book);
		bookDownloadHandle.enqueue(queueCallBackParam2);
	}

	public void onNetworkChanged() {
		if (bookDownloadHandle == null) {
			return;
		}
		// With wifi-only sync on and wifi gone, the queue is asked to flush, and the running book
		// is queued again and cancelled so it can resume later from its partial files. Otherwise
		// the wifi requirement is dropped and the worker is woken.
		if (Settings.isSyncWifi()) {
			bookDownloadHandle.setRequireWifi(true);
			if (!NetworkMonitor.getInstance().isWifiConnected()) {
				bookDownloadHandle.requestFlush();
				if (downloadTask != null) {
					queueBook(downloadTask.getBook());
					downloadTask.cancel();
					downloadTask = null;
				}
			}
		} else {
			bookDownloadHandle.setRequireWifi(false);
			bookDownloadHandle.signalWorker();
		}
	}

	/**
	 * Downloads one book's page images in order. completedCount counts the pages that are saved or
	 * already present, and the book is marked downloaded when that count equals the page count.
	 */
	public class DownloadTask {
		private MessageCallback callback;
		private JSONArray imageUrls;
		private MyBook book;
		private int completedCount = 0;
		private boolean cancelled = false;

		public DownloadTask(MyBook book, MessageCallback callback) {
			imageUrls = book.getPagesJson();
			this.callback = callback;
			this.book = book;
		}

		public MyBook getBook() {
			return book;
		}

		public void setCallback(MessageCallback callback) {
			this.callback = callback;
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		public void downloadAll() {
			try {
				// Stops before the next page when the task is cancelled or the device is offline;
				// a JSON error on any page ends the whole loop through the catch.
				int iCount = imageUrls.length();
				for (int i = 0; i < iCount; i++) {
					if (isCancelled()
							|| !DeviceUtils.isNetworkConnected()) {
						Logger.error(getClass(), "download is cacelled 1");
						return;
					}
					String filePath = imageUrls.getString(i);
					downloadImage(filePath);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		private void downloadImage(String filePath) {
			if (isCancelled()
					|| !DeviceUtils.isNetworkConnected()) {
				Logger.error(getClass(), "download is cacelled 2");
				return;
			}
			Logger.debug(getClass(), "downloadImage:" + filePath);

			// An empty URL or an already saved file counts as a finished page without any
			// download.
			boolean needToNotify = false;
			if (TextUtils.isEmpty(filePath)) {
				needToNotify = true;
			} else {
				String fullFileName = FileStorage.buildUrlFilePath(
						BookRepository.getBookDirByType(book.getBookType()),
						filePath);
				if (!new File(fullFileName).exists()) {
					downloadFile(filePath, fullFileName);
				} else {
					needToNotify = true;
				}
			}
			if (needToNotify) {
				notifyProgress();
			}
		}

		private void downloadFile(String filePath, String fullFileName) {
			if (isCancelled()) {
				Logger.error(getClass(), "download is cacelled 3");
				return;
			}

			long startTime = System.currentTimeMillis();
			String strNetwork = WFApp.getInstance().getString(R.string.ga_network);
			String strDownload = WFApp.getInstance().getString(R.string.ga_download);
			long preSize = 0;
			// Records the partial size before this attempt so the speed figure counts only the
			// newly received bytes.
			File file = new File(fullFileName + ".det");
			if (file.exists()) {
				preSize = file.length();
			}

			// When a save fails and the task is not cancelled, downloadImage retries the same
			// page. This repeats until the page saves, the task is cancelled or the network drops.
			// An HTTP error answer cancels the task inside saveFile, which ends the chain.
			boolean isSaved = saveFile(filePath, fullFileName);

			if (isCancelled()) {
				Logger.error(getClass(), "download is cacelled 4");
			} else if (!isSaved) {
				downloadImage(filePath);
				Analytics.getInstance().trackEvent(strNetwork, strDownload,
						"-1k/s");
			} else {
				notifyProgress();

				File savedFile = new File(fullFileName);
				// Speed is the new kilobytes divided by the elapsed seconds; for example, 512 KB
				// more in 2 s reports "256k/s". Failed saves report "-1k/s".
				int size = (int) (((savedFile.length() - preSize) / 1024.0f) / ((System
						.currentTimeMillis() - startTime) / 1000.0f));
				Analytics.getInstance().trackEvent(strNetwork, strDownload,
						size + "k/s");
			}
		}

		/**
		 * Does nothing once the task is cancelled. Otherwise it counts the page, then on the UI
		 * thread of the top activity it marks the book downloaded when all pages are counted and
		 * passes the count to the callback in arg1. With no activity on top, the count still grows
		 * but no one is told and the book is not marked.
		 */
		public void notifyProgress() {
			if (isCancelled()) {
				return;
			}

			completedCount++;
			Activity activity = ActivityStack.getInstance().getTop();
			if (activity != null) {
				activity.runOnUiThread(new Runnable() {

					@Override
					public void run() {
						if (completedCount == imageUrls.length()) {
							new BookRepository().markBookDownloaded(book);
						}

						if (callback != null) {
							Message msg = new Message();
							msg.arg1 = completedCount;
							callback.handleCallBack(null, msg);
						}
					}
				});
			}
		}

		/**
		 * Fetches the URL in path into p_filepath plus ".det", resuming at that file's current
		 * length, then renames it to p_filepath. Returns true when the final file exists
		 * afterwards, and false on an error, a cancel or a failed rename.
		 */
		private boolean saveFile(String path, String p_filepath) {
			File file = new File(p_filepath + ".det");
			long preSize = 0;
			if (file.exists()) {
				preSize = file.length();
			}
			HttpURLConnection urlConn = null;
			BufferedInputStream inStream = null;
			RandomAccessFile file2 = null;
			try {
				URL url = new URL(path);
				urlConn = (HttpURLConnection) url
						.openConnection();
				// Connecting and reading each time out after 15 seconds.
				urlConn.setConnectTimeout(15 * 1000);
				urlConn.setReadTimeout(15 * 1000);
				byte[] buffer = new byte[1024];// 缓冲区
				long byteSum = 0;
				int byteRead = 0;

				// resume from the size already in the partial file
				urlConn.setRequestProperty("Range", "bytes=" + preSize + "-");
				urlConn.setAllowUserInteraction(true);
				// An error answer, such as a missing page or a range past a complete partial file,
				// stays the same on a retry: the task is cancelled, so no retry follows.
				if (urlConn.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
					cancel();
					return false;
				}
				inStream = new BufferedInputStream(
						urlConn.getInputStream());
				// A server that ignores the range sends the whole body, so writing restarts at 0.
				if (preSize > 0 && urlConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					preSize = 0;
				}
				// byteSum is the write offset, and preSize follows it after each chunk so the next
				// chunk lands right after the last one. For example, with a 4096-byte partial file
				// and a ranged reply, the first 1024-byte chunk is written at 4096 and the offset
				// becomes 5120.
				byteSum = preSize;

				// The InterruptedException reaches the generic catch, so the method returns false
				// and keeps the partial file for a later resume.
				if (isCancelled()) {
					throw new InterruptedException();
				}

				file2 = new RandomAccessFile(p_filepath
						+ ".det", "rw");
				while ((byteRead = inStream.read(buffer)) > 0) {
					synchronized (file2) {
						file2.seek(preSize);
						file2.write(buffer, 0, byteRead);
					}

					byteSum += byteRead;
					preSize = byteSum;
					if (isCancelled()) {
						file2.close();
						throw new InterruptedException();
					}
				}
				file2.close();
				urlConn.disconnect();

				File newFile = new File(p_filepath);
				// If the final file already exists, success is reported and the ".det" file is
				// left in place.
				if (newFile.exists()) {
					return true;
				}
				boolean isrename = file.renameTo(new File(p_filepath));
				Logger.debug(DownloadManager.class, "end save file:" + path
						+ ",p_filepath:" + p_filepath);
				if (!isrename) {
					Logger.error(AppUtils.class, "rename failed");
				} else {
					return true;
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
				// Only a FileNotFoundException deletes the partial file, so the next try starts
				// from byte 0; other I/O errors keep it for resuming.
				if (ioe instanceof FileNotFoundException) {
					file.delete();
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (inStream != null) {
					try {
						inStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (file2 != null) {
					try {
						file2.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (urlConn != null) {
					urlConn.disconnect();
				}
			}
			return false;
		}
	}
}
