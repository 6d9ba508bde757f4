/*
 * Downloads the files of templates in the background and reports percent progress to a listener,
 * with one task per key. startDownload registers a DownloadTask, whose AsyncTask body asks the
 * listener for the total size and URL list and queues each missing file on a shared pool of three
 * threads. Each file streams into a .temp file with HTTP range resume and is renamed when done.
 * Bytes from all files of a task are summed against the total, and at 100 percent the task leaves
 * the map and notifies the listener and the notification tray. Pause and cancel save the last
 * percent in the "template_status" preferences.
 */
package com.galnovio.wonderfie.template.downloader;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Analytics;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfiesource.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadManager {
    private static DownloadManager instance;
    /**
     * Fixed pool of three threads shared by every task, so at most three file transfers run at
     * once across all downloads.
     */
    private ExecutorService executor;
    /**
     * Active tasks by key. An entry is removed on completion, on failure, by cancelTask and by
     * cancelAll, and its presence is what isDownloading reports.
     */
    private Map<String, DownloadTask> tasks;
    /**
     * While true, pool workers block on lock before starting a transfer, and a running transfer
     * stops after its current buffer.
     */
    private boolean paused = false;
    private final Object lock = new Object();

    public static DownloadManager getInstance() {
        if (instance == null) {
            instance = new DownloadManager();
        }
        return instance;
    }

    private DownloadManager(){
        executor = Executors.newFixedThreadPool(3);
        tasks = new HashMap<String, DownloadTask>();
    }

    /**
     * Persists the in-memory percent of the task. An unknown key stores 0 because getProgress
     * returns 0 for it, and commit writes synchronously.
     */
    private void saveStatus(String key) {
        int progress = getProgress(key);
        SharedPreferences pref = WFApp.getInstance().getSharedPreferences("template_status",0);
        SharedPreferences.Editor edit = pref.edit();
        edit.putInt(key, progress);
        edit.commit();
    }

    public void setListener(String key, DownloadListener listener) {
        DownloadTask task = tasks.get(key);
        if (task != null) {
            task.setListener(listener);
        }
    }

    /**
     * Synchronized, so two calls for the same key cannot both create a task. With no network
     * connection it only shows the error and creates nothing, and a key already running keeps its
     * task and only swaps the listener.
     */
    public synchronized void startDownload(String folderName, String key, DownloadListener listener, String dirPath, int progress) {
        if(!DeviceUtils.isNetworkConnected()){
            WFApp.showNetworkError();
            return;
        }
        // A task started while others are registered begins idle, which isPaused reports, until a
        // pool worker starts one of its transfers. Example: the first task starts with an empty
        // map and is not idle, while a second one started during it is idle.
        boolean isIdle = tasks.size() != 0;
        // The saved percent is dropped as soon as a download starts; the starting percent arrives
        // through the progress argument instead.
        removeStatus(key);
        DownloadTask task = tasks.get(key);
        if (task == null) {
            task = new DownloadTask(key, listener, dirPath);

            task.setIdle(isIdle);
            task.setFileName(folderName);
            task.setProgress(progress);
            tasks.put(key, task);
            // From API 11 plain execute runs AsyncTasks one after another, so the thread pool
            // executor lets several tasks read their info in parallel. The argument 0 is never
            // read.
            if(DeviceUtils.getSdkVersion() >= 11){
                task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, 0);
            } else {
                task.execute(0);
            }
        } else {
            task.setListener(listener);
        }
    }

    public boolean isDownloading(String m_templateSeq) {
        return tasks.containsKey(m_templateSeq);
    }

    public int getActiveCount() {
        return tasks.size();
    }

    public boolean isPaused(String key) {
        DownloadTask task = tasks.get(key);
        return task != null && task.isIdle();
    }

    /**
     * Listeners are cleared before cancelling so cancelled tasks make no further callbacks, and
     * each percent is saved while the task is still in the map.
     */
    public void cancelAll() {
        if (tasks == null || tasks.size() == 0) return;

        for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
            DownloadTask task = entry.getValue();
            if (task != null) {
                task.setListener(null);
                task.cancel(true);
                saveStatus(entry.getKey());
            }
        }
        tasks.clear();
    }

    public boolean hasStatus(String key) {
        SharedPreferences pref = WFApp.getInstance().getSharedPreferences("template_status",0);
        return pref.contains(key);
    }

    public int getStatus(String key) {
        SharedPreferences pref = WFApp.getInstance().getSharedPreferences("template_status",0);
        return pref.getInt(key,0);
    }


    /**
     * Downloads keep running without callbacks; setListener, or startDownload on the same key,
     * attaches a listener again.
     */
    public void detachListeners() {
        if (tasks == null || tasks.size() == 0) return;

        for (Map.Entry<String, DownloadTask> entry : tasks.entrySet()) {
            DownloadTask task = entry.getValue();
            if (task != null) {
                task.setListener(null);
            }
        }
    }

    public void removeStatus(String key) {
        SharedPreferences pref = WFApp.getInstance().getSharedPreferences("template_status",0);
        SharedPreferences.Editor edit = pref.edit();
        edit.remove(key);
        edit.commit();
    }


    /**
     * Saving must come before cancelTask, because cancelTask removes the task and getProgress
     * would then return 0.
     */
    public void pauseDownload(String key) {
        saveStatus(key);
        cancelTask(key);
    }


    /**
     * cancel(true) interrupts the task thread. Transfers already on the pool see isCancelled
     * before they start or after their next buffer.
     */
    public void cancelTask(String key) {
        DownloadTask task = tasks.get(key);
        if (task != null) {
            tasks.remove(key);
            task.setListener(null);
            task.cancel(true);
        }
    }

    public int getProgress(String key) {
        DownloadTask task = tasks.get(key);
        if (task != null) {
            return task.getProgress();
        }
        return 0;
    }

    /**
     * One download of a set of files, identified by key. Its AsyncTask body only queues transfers
     * and returns, so completion is detected when summed progress reaches 100. Failure comes from
     * an error status sent by the server, or from a missing listener or missing info.
     */
    public class DownloadTask extends AsyncTask<Integer, Integer, Boolean> {
        private String fileName;
        private String dirPath;
        /**
         * Last published percent, 0 to 100; setProgress seeds it with a resume value before
         * execution.
         */
        private int progress = 0;
        private String tempSuffix = ".temp";
        private long totalSize;
        private boolean idle = true;
        /**
         * Bytes counted so far across all files of the task, including existing complete and
         * partial files. It is guarded by progressLock because pool threads add to it
         * concurrently.
         */
        private long downloaded;
        private Object progressLock = new Object();
        private DownloadListener listener;
        private String key;
        private List<String> urls;


        public DownloadTask(String key, DownloadListener listener, String dirPath) {
            super();
            this.key = key;
            this.listener = listener;
            this.downloaded = 0;
            this.dirPath = dirPath;
        }

        /**
         * Example: with totalSize 2000, downloaded reaching 500 gives 25, which is stored and
         * published. A percent below the current one, as after a seeded resume value or a negative
         * correction, is not published, so published values never go back. Once 100 is set nothing
         * more is published. With totalSize 0, any positive count divides to Infinity, casts to
         * Integer.MAX_VALUE and clamps to 100.
         */
        private void addProgress(long count) {
            synchronized(progressLock){
                downloaded += count;
                float process = ((float) downloaded / (float) totalSize) * 100.0f;
                int pro = (int) process;
                if (progress == 100 || progress == pro) return;
                if (pro >= progress) {
                    progress = pro;
                    if(progress >= 100){
                        progress = 100;
                    }
                    publishProgress(progress);
                }
            }
        }


        /**
         * A complete file counts its full length at once. For a missing file, the length of any
         * partial .temp file is counted before the rest is queued, and downloadChunk counts only
         * bytes after it, so resumed bytes are not counted twice. Null or empty URLs are skipped.
         */
        private void downloadFile(String urlName) {
            Logger.debug(this.getClass(),"downloadFile:"+urlName);
            if(TextUtils.isEmpty(urlName)){
                return;
            }
            String p_FilePath = FileStorage.buildUrlFilePath(dirPath,urlName);
            File file = new File(p_FilePath);
            if (!file.exists())
            {
                File tempFile = new File(p_FilePath+tempSuffix);
                if(tempFile.exists()) {
                    long newProgress = tempFile.length();
                    addProgress(newProgress);
                }
                downloadWithRetry(urlName, p_FilePath);
            } else {
                Logger.debug(this.getClass(), "compare:" + file.length());
                addProgress(file.length());
            }
        }

        /**
         * Returns at once, and the transfer runs on the shared pool. A failed attempt queues the
         * same file again, so it is retried until it succeeds or the task is cancelled. Each
         * attempt logs its speed, or "-1k/s" on failure, to analytics.
         */
        private void downloadWithRetry(final String urlName, final String filePath) {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    // check for paused status
                    synchronized(lock) {
                        while(paused) {
                            try {
                                lock.wait();
                            } catch (Throwable e) {
                            }
                        }
                    }

                    // Marks the task active for isPaused as soon as any of its transfers starts.
                    idle = false;
                    if(isCancelled()) return;

                    long startTime = System.currentTimeMillis();
                    String category = WFApp.getInstance().getString(R.string.ga_network);
                    String action = WFApp.getInstance().getString(R.string.ga_download);
                    // size of the partial file before this attempt
                    File file = new File(filePath + tempSuffix);
                    long fileSizeBefore = file.exists() ? file.length() : 0;
                    boolean succeeded = downloadChunk(urlName, filePath);

                    if(isCancelled()) return;

                    if (!succeeded){
                        downloadWithRetry(urlName, filePath);
                        // fail
                        Analytics.getInstance().trackEvent(category, action, "-1k/s");
                    } else {
                        // Example: 512000 new bytes in 2000 ms give 500 KB over 2 s, logged as
                        // "250k/s".
                        long fileSize = new File(filePath).length() - fileSizeBefore;
                        int speed = (int) ((fileSize / 1024.0f) / ((System.currentTimeMillis() - startTime) / 1000f));
                        Analytics.getInstance().trackEvent(category, action, speed + "k/s");
                    }
                }
            });
        }


        /**
         * Returns true once the whole body is written and the .temp file renamed. It returns false
         * on an error status, on any I/O exception or timeout, and on pause or cancel, which leave
         * the .temp file to resume from.
         */
        private boolean downloadChunk(String urlName, String p_filePath)
        {
        	File file = null;
        	long pos = 0;
        	
        	file = new File(p_filePath + tempSuffix);
        	if (file.exists())
        	{
        		pos = file.length();
        	}
        	Logger.debug(this.getClass(),"pos:"+pos);
        	// Each read moves at most 1024 bytes, which also sets how often pause and cancel are
        	// checked.
        	int size = 1024;
        	int byteRead = 0;
        	
            try
            {
                URL url = new URL(urlName);
                HttpURLConnection urlCon = (HttpURLConnection) url.openConnection();
                BufferedInputStream bufferIn = null;
                RandomAccessFile writer = null;
                try {
                // Ten seconds each for connecting and for a stalled read; a timeout throws and
                // makes this attempt fail.
                urlCon.setConnectTimeout(10000);
                urlCon.setReadTimeout(10000);
				byte[] buffer = new byte[size];
                // Asks only for the bytes after the partial file, for example "bytes=4096-" when
                // 4096 bytes are already on disk.
                urlCon.setRequestProperty("Range", "bytes=" + pos + "-");
                urlCon.setAllowUserInteraction(true);
				
                // An error answer, such as a missing file or a range past a complete partial file,
                // stays the same on a retry: the task is cancelled, so no retry follows, and ends
                // as failed.
                if (urlCon.getResponseCode() >= HttpURLConnection.HTTP_BAD_REQUEST) {
                    cancel(false);
                    // onDownloadResult shows a notification and calls the listener, so it is
                    // posted to the main thread rather than run on this pool thread.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            onDownloadResult(false);
                        }
                    });
                    return false;
                }
                bufferIn = new BufferedInputStream(urlCon.getInputStream());
                // A server that ignores the range sends the whole body, so writing restarts at 0
                // and the bytes already counted for this file are taken back.
                if (pos > 0 && urlCon.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    addProgress(-pos);
                    pos = 0;
                }
				writer = new RandomAccessFile(p_filePath + tempSuffix, "rw");
				
				while ((byteRead = bufferIn.read(buffer)) > 0)
				{
					synchronized(writer){
						// Seeking to pos before each write keeps the offset right both when
						// appending to a partial file and after a restart at 0.
						writer.seek(pos);
						writer.write(buffer, 0, byteRead);
					}
					pos += byteRead;
					addProgress(byteRead);

					if( paused || isCancelled() ){
                        Logger.debug(this.getClass(),"interrupt stop current download");
                        writer.close();
                        // The exception is caught below and becomes a false result, leaving the
                        // partial file for the next attempt.
                        throw new java.lang.InterruptedException();
					}
				}
				writer.close();
				// Only after the rename does downloadFile treat this file as present on a later
				// run.
				file.renameTo(new File(p_filePath));

				} finally {
					if (writer != null) {
						try { writer.close(); } catch (Exception ignored) { }
					}
					if (bufferIn != null) {
						try { bufferIn.close(); } catch (Exception ignored) { }
					}
					urlCon.disconnect();
				}
                Logger.debug(this.getClass(),"end save file:"+urlName+",p_filepath:"+p_filePath);
			}
			catch (Exception e)
			{
				e.printStackTrace();
				return false;
			}
			return true;
        }


        /**
         * Every notification uses the same id, so cancel then notify replaces the previous
         * download notice instead of stacking another. A channel is created on API 26 and later.
         * The small icon falls back to the launcher icon when getDrawableId returns 0 for ic_push.
         */
        private void showNotification(String title) {
        	Intent intent=new Intent();
        	intent.setAction(System.currentTimeMillis()+"");
        	PendingIntent pendingIntent = PendingIntent.getActivity(WFApp.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

        	NotificationManager notificationManager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
			String channelId = "template_downloads";
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				notificationManager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance(), channelId);

            int pushId = WFApp.getInstance().getDrawableId("ic_push");
            builder.setSmallIcon(pushId == 0 ? R.drawable.ic_launcher : pushId);
        	Resources res = WFApp.getInstance().getResources();
        	Bitmap btm = BitmapFactory.decodeResource(res, R.drawable.ic_launcher);
        	builder.setLargeIcon(btm);
        	
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText("");
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            if(pendingIntent != null){
            	builder.setContentIntent(pendingIntent);
            }

            Notification notification = builder.build();
            
            notificationManager.cancel(R.string.app_name);
            notificationManager.notify(R.string.app_name, notification);
        }

        /**
         * Reads the size and URL list once from the listener. Without a listener or info the task
         * ends as failed through onPostExecute. The loop only queues transfers, so a true result
         * means the files were queued, not fetched, and onPostExecute(true) does nothing.
         */
        protected Boolean runDownloads(Integer... params) {
        	if(listener != null)
        	{
        		DownloadInfo m_info = listener.getInfo();
        		if(m_info == null) return false;
        		this.totalSize = m_info.totalSize;
        		this.urls = m_info.urls;
        		Logger.debug(this.getClass(), "m_totalSize:"+this.totalSize);
        		if(this.urls == null || this.urls.size() == 0){
        			return true;
        		}
        		for(int i = 0, size = urls.size(); i < size; i++){
    				downloadFile(urls.get(i));
    			}
        		return true;
        	}
        	return false;
        }

    	public void setProgress(int progress) {
			this.progress = progress;
		}    	
       	
        public void setListener(DownloadListener listener) {
            this.listener = listener;
        }

        /**
         * Runs on the main thread, both as onPostExecute and from the error-status post in
         * downloadChunk. A true result does nothing here, because completion is handled in
         * onUpdateProgress. Clearing the listener after onFailed stops later callbacks for this
         * task.
         */
        protected void onDownloadResult(Boolean result) {
            super.onPostExecute(result);
            if (!result) {
                //update task status
                showNotification(this.fileName+WFApp.getInstance().getString(R.string.wf_source_download_failed));
                tasks.remove(this.key);
                if (listener != null) {
                    listener.onFailed();
                    listener = null;
                }
            }
        }

        public void setFileName(String fileName) {
            this.fileName = fileName;
        }

        public void setIdle(boolean isIdle) {
            idle = isIdle;
        }

        public boolean isIdle() {
            return idle;
        }

        public int getProgress() {
            return progress;
        }
        
        /**
         * Ignored once the task is cancelled, so cancelTask and cancelAll stop progress callbacks
         * even for values already posted. At 100 the saved status and the map entry are removed
         * before onComplete, so isDownloading already returns false inside that callback.
         */
        protected void onUpdateProgress(Integer... params) {
            super.onProgressUpdate(params);
            int p = params[0];

            if(isCancelled()) return ;

        	if (this.listener != null && p <= 100){
                listener.onProgress(p);
        	}            
            if (p == 100 ){
                //update task status
                removeStatus(key);
                
                tasks.remove(this.key);
                if (this.listener != null ){
                    listener.onComplete();
                }
                
                showNotification(this.fileName+ " "+WFApp.getInstance().getString(R.string.wf_source_download_finish));
            }
        }

        @Override
        protected Boolean doInBackground(Integer... params) {
            return runDownloads(params);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            onDownloadResult(result);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            onUpdateProgress(values);
        }
    }

    //下载响应接口
    public interface DownloadListener
    {
    	/**
    	 * Called once from the task's background thread when it starts; returning null ends the
    	 * task as failed.
    	 */
    	DownloadInfo getInfo();
        /**
         * Receives the percent on the main thread; values never decrease within one task.
         */
        void onProgress(int progress);
        /**
         * Called on the main thread when summed progress reaches 100, after the task has left the
         * manager's map.
         */
        void onComplete();
        /**
         * Called on the main thread after missing info or an error status from the server, and the
         * task drops the listener right after.
         */
        void onFailed();
    }

    public static class DownloadInfo
    {
    	/**
    	 * Denominator of the percent: progress, and with it completion, reaches 100 when the
    	 * counted bytes reach this value.
    	 */
    	public long totalSize;
    	/**
    	 * Each file is saved under a path built from the task's dirPath and the URL.
    	 */
    	public List<String> urls;
    }

}
