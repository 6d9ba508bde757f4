/*
 * Runs loads that subclasses define in loadInBackground and hands each LoadResult to a
 * ResultCallback, either at once on the calling thread or later from a new background thread. A
 * request whose isBlocking() is true becomes a Task stored in pendingTasks under its integer id. A
 * newer request with the same id cancels the older Task, so only the latest result for an id
 * reaches a callback. The background thread posts its result to the activity's UI thread. There
 * the progress dialog is dismissed and the callback runs, unless the Task was cancelled or the
 * result is fatal.
 */
package com.galnovio.wonderfie.async;

import android.app.Activity;
import android.util.SparseArray;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.log.Logger;

public abstract class AsyncLoader {
	private Activity activity;

	private SparseArray<Task> pendingTasks = new SparseArray<Task>();

	private ResultCallback listener;

	public AsyncLoader(Activity activity) {
		this.activity = activity;
	}

	public Activity getActivity() {
		return activity;
	}

	public abstract LoadResult loadInBackground(int id, LoadRequest query);

	public void requestLoad(int id, LoadRequest query,
			ResultCallback callback) {
		this.listener = callback;
		if (query.isBlocking()) {
			if (query.isDialog()) {
				WFApp.getInstance().showProgress(activity, query.getLabel(), query.getKey(), query.isCached());
			}
			// A cancelled Task still finishes its loadInBackground call. Its UI step then returns
			// early, so it never removes the newer entry stored under the same id and never
			// dismisses the newer dialog.
			Task task = pendingTasks.get(id);
			if (task != null) {
				task.cancel();
				pendingTasks.remove(id);
			}
			task = new Task(id, query, callback);
			pendingTasks.put(id, task);
            task.start();
		} else {
			// Non-blocking requests run loadInBackground on the caller's thread. They get no
			// dialog, no Task and no cancellation, and the result goes to the listener field set
			// above.
			LoadResult result = loadInBackground(id, query);
			if (null != listener) {
				listener.callBack(result);
			}
		}
	}

	class Task {
		int requestCode;
		ResultCallback callback;
		LoadRequest request;
		private boolean cancelled = false;

		public Task(int requestCode, LoadRequest request,
				ResultCallback callback) {
			this.requestCode = requestCode;
			this.request = request;
			this.callback = callback;
		}

		public void cancel() {
			cancelled = true;
			this.callback = null;
		}

		public void start() {
			new Thread(new Runnable() {
				@Override
				public void run() {
					final LoadResult result = loadInBackground(requestCode, request);

					if (activity != null && !activity.isFinishing() && !cancelled) {
						activity.runOnUiThread(new Runnable() {
							@SuppressWarnings("ConstantConditions")
                            @Override
							public void run() {
                                if (cancelled) {
                                    return;
                                }
                                pendingTasks.remove(requestCode);
								if (request.isDialog()) {
									WFApp.getInstance().dismissProgress();
								}
                                // A fatal result (code 999) still clears the pending entry and the
                                // dialog, but the callback is skipped.
                                if (result != null && result.isFatal()) {
                                    return;
                                }
								if (callback != null) {
									callback.callBack(result);
								}
							}
						});
                    } else {
                        Logger.debug(getClass(), "activity is finishing,return");
                    }
                }
            }).start();
        }
    }

}
