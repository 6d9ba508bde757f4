/*
 * Downloads URLs into a file cache and keeps at most one running download per key. startDownload
 * first checks the target file: if it exists, the success callback fires at once with the key in
 * Message.obj; if the key is already downloading, the new callbacks join that task; otherwise a
 * new DownloadTask is registered in the shared map and started. Each task writes to path plus
 * .det; on success it removes itself from the map, renames the file to path and notifies the
 * primary callback and then the extra ones, while on failure it removes itself and notifies the
 * failure callbacks. Every access to the task map is synchronized on the map itself.
 */
package com.galnovio.wonderfie.util;

import android.os.Message;
import android.webkit.URLUtil;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfiebasic.R;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.HttpHandler;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@SuppressWarnings("rawtypes")
class DownloadCache{
	/**
	 * One in-flight download: the first caller's callbacks go in successCallback and failCallback,
	 * callbacks from later callers for the same key go in the more* lists, and each runs once when
	 * the download ends.
	 */
	class DownloadTask{
		HttpHandler request;
		MessageCallback successCallback;
		MessageCallback failCallback;
		List<MessageCallback> moreSuccessCallbacks = new ArrayList<MessageCallback>();
		List<MessageCallback> moreFailCallbacks = new ArrayList<MessageCallback>();
			
		public void addCallbacks(MessageCallback s, MessageCallback f){
			if(s != null){
				moreSuccessCallbacks.add(s);
			}
			if(f != null){
				moreFailCallbacks.add(f);
			}
		}
		public void cancel(){
			// request is null until start has assigned it, so cancelling before then does nothing.
			if(request != null){
				request.cancel();
			}
		}
		public void setCallbacks(MessageCallback s, MessageCallback f){
			successCallback = s;
			failCallback = f;
		}
		
		@SuppressWarnings("unchecked")
		public void start(final Object key, final String path){
			HttpUtils http = new HttpUtils();
			// download to a temporary ".det" file, renamed to the final path on success
			request = http.download(key.toString(), path+".det", true, false, new RequestCallBack<File>(){
				String networkLabel = WFApp.getInstance().getString(R.string.ga_network);
				String downloadLabel = WFApp.getInstance().getString(R.string.ga_download);
				private long startTime;
				private int speed;
				private long totalBytes;
				@Override
				public void onLoading(long total, long current, boolean isUploading) {
					// total is kept as the byte count used for the speed figure reported on
					// success.
					totalBytes = total;
				}
				@Override
				public void onStart() {
					startTime = System.currentTimeMillis();
				}
				@Override
				public void onSuccess(ResponseInfo<File> responseInfo) {
					// The task leaves the map and the file is renamed before any callback runs, so
					// a callback that asks for the same key again finds the cached file.
					removeTask(key);
					File file = new File(path+".det");
					file.renameTo(new File(path));
					
					//successCallback
					if(successCallback != null){
						Message msg = new Message();
						msg.obj = key;
						successCallback.handleCallBack(null, msg);
					}
					for(MessageCallback cb : moreSuccessCallbacks){
						Message m = new Message();
						m.obj = key;
						cb.handleCallBack(null, m);
					}
					
					//Analytics
					long endTime = System.currentTimeMillis();  
			        // Kilobytes per second: e.g. 2,097,152 bytes in 4000 ms gives 2048 / 4 = 512,
			        // tracked as 512k/s.
			        speed =(int)(totalBytes/1024.0f/((endTime-startTime)/1000.0f));
					Analytics.getInstance().trackEvent(networkLabel, downloadLabel, speed+"k/s");
				}
				
				@Override
				public void onFailure(HttpException error, String msgText) {
					// Removing the task first lets a later request for this key start a fresh
					// attempt.
					removeTask(key);
					//fail
					if(failCallback != null){
						Message msg = new Message();
						msg.obj = key;
						failCallback.handleCallBack(null, msg);
					}
					for(MessageCallback cb : moreFailCallbacks){
						Message m = new Message();
						m.obj = key;
						cb.handleCallBack(null, m);
					}
					
					//Analytics
					Analytics.getInstance().trackEvent(networkLabel, downloadLabel, -1+"k/s");
				}
			});
		}
	}
	
	private String cachePrefix;
	/**
	 * Keys of in-flight tasks; each access locks on this map object.
	 */
	private Map<Object, DownloadTask> tasks = new HashMap<Object, DownloadTask>();
	public DownloadCache(String prefix){
		cachePrefix = prefix;
	}
	
	private boolean hasTask(Object k){
		synchronized (tasks) {
			return tasks.containsKey(k);
		}
	}
	
	private DownloadTask getTask(Object k){
		synchronized (tasks) {
			return tasks.get(k);
		}
	}
	
	private void cancelAll(){
		// Returns early if release has already run and the map is null.
		if(tasks == null){
			return;
		}
		
		synchronized (tasks) {
			for(Map.Entry<Object, DownloadTask> entry : tasks.entrySet()){
				entry.getValue().cancel();
			}
		}
	}
	
	private void removeTask(Object k){
		synchronized (tasks) {
			tasks.remove(k);
		}
	}
	
	public String getCachePath(String url){
		// The prefix is joined directly to the MD5 of the URL bytes, so a directory prefix must
		// end with a separator; the same URL always maps to the same path.
		return cachePrefix + AppUtils.md5(url.getBytes());
	}
	public void release(){
		cancelAll();
		// After this the map is null, so release must be the last call: download, prefetch and
		// startDownload lock on the map and would throw NullPointerException.
		tasks = null;
	}
	public void download(String url, MessageCallback success, MessageCallback fail){
		// An invalid URL is dropped silently, and neither callback is called.
		if(!URLUtil.isValidUrl(url)){
			return;
		}
		
		startDownload(url, getCachePath(url), success, fail);
	}
	
	@SuppressWarnings("unchecked")
	public void startDownload(Object key, String path, MessageCallback success, MessageCallback fail){
		File file = new File(path);
		// An existing file counts as a cache hit, reported synchronously on the caller's thread
		// with a null first argument and the key in obj.
		if(file.exists()){
			//The file exists
			if(success != null){
				final Message msg = new Message();
				msg.obj = key;
				success.handleCallBack(null, msg);
			}
		}else{
			//The file not exist
			if(hasTask(key)){
				getTask(key).addCallbacks(success, fail);
			}else{
				// The new task is put in the map before start, so calls for the same key made
				// while it runs join it instead of starting a second download.
				DownloadTask downloadTask = new DownloadTask();
				synchronized (tasks) {
					tasks.put(key, downloadTask);
				}
				downloadTask.setCallbacks(success, fail);
				downloadTask.start(key, path);
			}
		}
	}
	/**
	 * Downloads into the cache without callbacks; if the URL is already downloading, null
	 * callbacks are not added to the existing task.
	 */
	public void prefetch(String url){
		if(!URLUtil.isValidUrl(url)){
			return;
		}
		
		String path = getCachePath(url);
		startDownload(url, path, null, null);
	}
}
