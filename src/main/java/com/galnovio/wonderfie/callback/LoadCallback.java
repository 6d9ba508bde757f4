package com.galnovio.wonderfie.callback;

import android.os.Handler;

import java.util.List;

/**
 * Results of a list store's refresh or load-more, posted on getHandler().
 */
public interface LoadCallback<T> {

    Handler getHandler();

    /** Rows read from the local table before the sync. */
    void onLocalLoaded(List<T> items);

    /** Rows after a sync that changed them. */
    void onSyncLoaded(List<T> items);

    /** The sync brought nothing new or failed. */
    void onSyncFailed();

    void onFinished();
}
