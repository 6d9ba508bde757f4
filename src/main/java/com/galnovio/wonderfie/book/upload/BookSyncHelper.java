/*
 * Starts, stops and resumes uploads and downloads together through BookUploadManager2 and
 * DownloadManager. Stop cancels downloads before uploads, and resume passes a network change to
 * both.
 */
package com.galnovio.wonderfie.book.upload;

public class BookSyncHelper {

    public static void startSync() {
        BookUploadManager2.getInstance().restartUploads();
        DownloadManager.getInstance().startDownload();
    }

    public static void stopSync() {
        DownloadManager.getInstance().cancelAll();
        BookUploadManager2.getInstance().cancelAll();
    }

    public static void resumeSync() {
        BookUploadManager2.getInstance().onNetworkChanged();
        DownloadManager.getInstance().onNetworkChanged();
    }
}
