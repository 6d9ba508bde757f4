/*
 * Tracks album uploads by album seq and reports the outcome to a caller's callback or, with none
 * set, through system notifications. upload creates one UploadTask per seq, which registers itself
 * in uploadTasks and hands the book to BookUploadManager2. Progress and results come back through
 * handleResult. Tasks leave the map on completion or on an ordinary failure. The seq also serves
 * as notification id, so a later notice for an album replaces the earlier one. Storage errors open
 * a purchase dialog on the top activity instead.
 */
package com.galnovio.wonderfie.book.upload;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;

import androidx.core.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.async.LoadResult;
import com.galnovio.wonderfie.book.gui.BookActivity;
import com.galnovio.wonderfie.book.object.MyBook;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.log.Logger;
import com.galnovio.wonderfie.payment.gui.WFPaymentActivity;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiebook.R;

public class BookUploadManager {

    private static BookUploadManager instance;
    /**
     * Every access locks on this map itself, and its keys double as notification ids.
     */
    private SparseArray<UploadTask> uploadTasks; // key: album seq
    private NotificationManager notificationManager;

    private BookUploadManager() {
        uploadTasks = new SparseArray<>();
        notificationManager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public static BookUploadManager getInstance() {
        if (instance == null) {
            instance = new BookUploadManager();
        }

        return instance;
    }

    public void removeTask(int id) {
        synchronized (uploadTasks) {
            uploadTasks.remove(id);
        }
    }

    /**
     * Uses the book's seq because showNotification posts under the task's albumSeq.
     */
    public void cancelNotification(MyBook book) {
        if (notificationManager != null) {
            int id = book.getSeq();
            notificationManager.cancel(id);
        }
    }

    /**
     * Without a network it shows the error and starts nothing. A second call for the same seq
     * keeps the running task and only swaps in the new callback, so this method never queues the
     * same album twice while its task is in the map.
     */
    public void upload(MyBook book, MessageCallback callback) {
        if (!DeviceUtils.isNetworkConnected()) {
            WFApp.showNetworkError();
            return;
        }

        synchronized (uploadTasks) {
            UploadTask task = uploadTasks.get(book.getSeq());
            Logger.debug(getClass(), "upload:" + task);
            if (task == null) {
                // create task if it is first time upload.
                task = new UploadTask(book);
                task.setCallback(callback);
                task.start();
            } else {
                task.setCallback(callback);
            }
        }
    }

    /**
     * Cancels the notifications of all upload tasks.
     */
    public void cancelAllNotifications() {
        // Cancels by map key, so only albums that still have a task are covered. Notices posted
        // after a task left the map, such as success notices, stay.
        if (notificationManager != null) {
            synchronized (uploadTasks) {
                int size = uploadTasks.size();
                for (int i = 0; i < size; i++) {
                    int id = uploadTasks.keyAt(i);
                    notificationManager.cancel(id);
                }
            }
        }
    }

    /**
     * Drops the callback so later results go to notifications; the upload itself keeps running.
     */
    public void clearCallback(MyBook book) {
        if (book == null) {
            return;
        }

        synchronized (uploadTasks) {
            UploadTask task = uploadTasks.get(book.getSeq());
            if (task != null) {
                task.setCallback(null);
            }
        }
    }

    class UploadTask {

        private MyBook book;
        private MessageCallback callback;
        /**
         * Copied at construction and used as both map key and notification id for the task's whole
         * life.
         */
        private int albumSeq;

        public UploadTask(MyBook book) {
            this.book = book;
            this.albumSeq = book.getSeq();
        }

        /**
         * The task is in the map before queueUpload, so a result arriving at once can already find
         * and remove it.
         */
        public void start() {
            synchronized (uploadTasks) {
                uploadTasks.put(albumSeq, this);
            }
            BookUploadManager2.getInstance().queueUpload(book, new MessageCallback() {
                @Override
                public void handleCallBack(Message msg, Message response) {
                    handleResult(response);
                }
            });
        }

        public void setCallback(MessageCallback callback) {
            this.callback = callback;
        }

        private void resetProgress(int percent) {
        }

        private void handleResult(Message msg) {
            // arg1 carries the percent done and obj the LoadResult; a null result is handled as a
            // failure.
            final int percent = msg.arg1;
            final LoadResult result = (LoadResult) msg.obj;
            BaseActivity top = ActivityStack.getInstance().getTop();
            if (result == null || result.isFailed()) {
                if (top != null) {
                    // Switched to the UI thread because handleFailure may open a dialog. With no
                    // activity on top, it is handled on this thread.
                    top.runOnUiThread(new Runnable() {
                        public void run() {
                            handleFailure(percent, result, msg);
                        }
                    });
                } else {
                    handleFailure(percent, result, msg);
                }
            } else if (callback != null) {
                if (percent == 100) {
                    removeTask(albumSeq);
                }
                callback.handleCallBack(null, msg);
            } else {
                if (percent == 100) {
                    if (top != null) {
                        top.runOnUiThread(new Runnable() {
                            public void run() {
                                notifySuccess();
                            }
                        });
                    } else {
                        notifySuccess();
                    }
                } else {
                    resetProgress(percent);
                }
            }

        }

        private void handleFailure(int percent, LoadResult result, Message msg) {
            String content = String.format(WFApp.getInstance().getString(R.string.wf_book_upload_failed_withparam),
                    book.getTitle());

            // Codes 998 and 997 show the matching purchase dialog and return early, leaving the
            // task in the map with no notification. Any other failure, including a null result,
            // ends the task.
            if (result != null && result.isFailed()) {
                if (result.getCode() == 998) {
                    String message = WFApp.getInstance().getString(R.string.wf_book_space_full);
                    showSpaceDialog(R.string.wf_book_space_full_purchase);
                    return;
                } else if (result.getCode() == 997) {
                    String message = WFApp.getInstance().getString(R.string.wf_book_space_expire);
                    showSpaceDialog(R.string.wf_book_space_expire_purchase);
                    return;
                }
            }
            removeTask(albumSeq);
            notificationManager.cancel(albumSeq);
            if (callback != null) {
                callback.handleCallBack(null, msg);
            } else {
                // The notice opens BookActivity for this album with toReupload set.
                Intent intent = new Intent(WFApp.getInstance(), BookActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                Bundle bundle = new Bundle();
                int id = albumSeq;
                bundle.putInt("album_seq", id);
                bundle.putBoolean("toReupload", true);
                intent.putExtras(bundle);
                showNotification(content, percent, intent);
            }
        }

        private void showNotification(String content, int percent, Intent intent) {
            // A unique action makes each intent differ under Intent.filterEquals. With request
            // code 0 always used, this gets a new PendingIntent instead of an earlier one carrying
            // old extras.
            intent.setAction(System.currentTimeMillis() + "");
            String title = WFApp.getInstance().getString(R.string.app_name);
            PendingIntent contentIntent = PendingIntent.getActivity(WFApp.getInstance(), 0, intent, PendingIntent.FLAG_IMMUTABLE);

            String channelId = "album_uploads";
            // Channels exist only from API 26; creating the same id again leaves the existing
            // channel in place.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(channelId, title, NotificationManager.IMPORTANCE_DEFAULT));
            }
            NotificationCompat.Builder builder = new NotificationCompat.Builder(WFApp.getInstance(), channelId);
            builder.setSmallIcon(R.drawable.ic_launcher);
            builder.setLargeIcon(BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher));
            builder.setTicker(title);
            builder.setContentTitle(title);
            builder.setContentText(content);
            builder.setWhen(System.currentTimeMillis());
            builder.setAutoCancel(true);
            builder.setContentIntent(contentIntent);
            // Sound is added only when the beep setting is on.
            if (Settings.isSystemBeep()) {
                builder.setDefaults(Notification.DEFAULT_SOUND);
            }
            Notification notification = builder.build();
            // Posting under albumSeq replaces any earlier notice for this album.
            notificationManager.notify(albumSeq, notification);
        }

        /**
         * Success removes the task and posts a notice that opens BookActivity with toShare set.
         */
        private void notifySuccess() {
            // remove task
            removeTask(albumSeq);
            notificationManager.cancel(albumSeq);

            Intent intent = new Intent(WFApp.getInstance(), BookActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            Bundle bundle = new Bundle();
            int id = albumSeq;
            Logger.debug(getClass(), "id:" + id);
            bundle.putInt("album_seq", id);
            bundle.putBoolean("toShare", true);
            intent.putExtras(bundle);
            showNotification(String.format(
                            WFApp.getInstance().getString(R.string.wf_book_upload_success_withparam), book.getTitle()),
                    100, intent);
        }

        private void showSpaceDialog(int messageId) {
            // Without a visible activity the dialog is skipped, and the failure leaves no notice
            // at all.
            final BaseActivity activity = ActivityStack.getInstance().getTop();
            if (activity == null) {
                return;
            }
            ButtonDialog buttonDialog = new ButtonDialog(activity);
            buttonDialog.setMessage(messageId);
            buttonDialog.setPositiveButton(android.R.string.yes, new ButtonDialog.ButtonClickListener() {
                @Override
                public void onClick(View v) {
                    activity.launch(WFPaymentActivity.class);
                }
            });
            buttonDialog.setNegativeButton(android.R.string.cancel, null);
            buttonDialog.show();
        }
    }

}
