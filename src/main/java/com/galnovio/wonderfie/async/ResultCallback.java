/*
 * Receives each AsyncLoader result, on the UI thread when the load ran as a Task.
 */
package com.galnovio.wonderfie.async;

public interface ResultCallback {
	public void callBack(LoadResult result);

}
