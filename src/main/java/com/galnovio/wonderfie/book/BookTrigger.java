/*
 * Reacts to book push messages, member login and logout, and payment events. An incoming JSON
 * message is shown as a system notification when news alerts are on. It is then stored in
 * NotifyStore and announced by broadcasting a book-message action. Login resets local ownership
 * and sync state on a new thread and then starts list, like, general and tag syncing. Logout stops
 * syncing and clears upload notifications, and a successful payment restarts uploads.
 */
package com.galnovio.wonderfie.book;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.app.NotificationChannel;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.activity.Settings;
import com.galnovio.wonderfie.apn.MessageReceiver;
import com.galnovio.wonderfie.apn.data.NotifyStore;
import com.galnovio.wonderfie.book.cache.BookRepository;
import com.galnovio.wonderfie.book.cache.TagCache;
import com.galnovio.wonderfie.book.gui.BookMsgListActivity;
import com.galnovio.wonderfie.book.upload.BookListSyncer;
import com.galnovio.wonderfie.book.upload.BookSyncHelper;
import com.galnovio.wonderfie.book.upload.BookTagSyncer;
import com.galnovio.wonderfie.book.upload.BookUploadManager;
import com.galnovio.wonderfie.book.upload.BookUploadManager2;
import com.galnovio.wonderfie.book.upload.LikeSyncManager;
import com.galnovio.wonderfie.member.IMemberTrigger;
import com.galnovio.wonderfie.payment.IPaymentTrigger;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiebook.R;

import org.json.JSONObject;

public class BookTrigger implements MessageReceiver, IMemberTrigger, IPaymentTrigger {
    @Override
    public void receiveMessage(JSONObject msg) {
        // Any exception is printed and swallowed. A failure in one step skips the later steps but
        // does not propagate to the message source.
        try {
            showNotification(msg);

            NotifyStore store = new NotifyStore();
            store.upsert(msg);

            WFApp.getInstance().sendAction("com.galnovio.wonderfie.action.book.msg");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNotification(JSONObject data) {
        if (!Settings.isNewsAlert()) {
            return;
        }
        // The third argument is the fallback text used when the message carries no alert value.
        String message = AppUtils.getString(data, "alert", "");

        NotificationManager notificationManager = (NotificationManager) WFApp.getInstance().getSystemService(Context.NOTIFICATION_SERVICE);
        String ticker = WFApp.getInstance().getString(R.string.wf_apn_center);
        Intent intent = new Intent(WFApp.getInstance(), BookMsgListActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag on every PendingIntent. Request code 0
        // with the same intent makes every notification share one PendingIntent that opens the
        // message list.
        int pendingFlag = PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pendingIntent = PendingIntent.getActivity(WFApp.getInstance(), 0, intent, pendingFlag);
        String channelId = "book_messages";
        // Notification channels exist only from Android 8.0. Creating the channel again for each
        // message keeps a single channel with this id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(channelId, ticker, NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder b = new NotificationCompat.Builder(WFApp.getInstance(), channelId);
        // A zero id means no ic_push drawable was found, so the launcher icon is used instead.
        int notifyIconId = WFApp.getInstance().getDrawableId("ic_push");
        b.setSmallIcon(notifyIconId != 0 ? notifyIconId : R.drawable.ic_launcher);
        b.setLargeIcon(BitmapFactory.decodeResource(WFApp.getInstance().getResources(), R.drawable.ic_launcher));
        b.setTicker(ticker);
        b.setContentTitle(ticker);
        b.setContentText(message);
        b.setWhen(System.currentTimeMillis());
        b.setAutoCancel(true);
        b.setContentIntent(pendingIntent);
        if (Settings.isSystemBeep()) {
            b.setDefaults(Notification.DEFAULT_SOUND);
        }
        Notification notification = b.build();
        // The notification id is fixed, so each new message replaces the previous notification
        // instead of stacking.
        notificationManager.notify(R.drawable.ic_launcher, notification);
    }

    @Override
    public void logoutSuccess() {
        BookSyncHelper.stopSync();
        BookUploadManager.getInstance().cancelAllNotifications();
    }

    @Override
    public void loginSuccess() {
        // The repository and cache resets run off the caller's thread. They finish before any sync
        // below is started, so every sync begins from the reset ownership and sync state.
        new Thread(new Runnable() {
            @Override
            public void run() {
                BookRepository repository = new BookRepository();
                repository.resetPublicFlagForLocalBooks();

                new TagCache().resetTagOwner();
                BookTagSyncer.resetTagSync();
                BookListSyncer.resetSyncState();
                LikeSyncManager.clearSyncFinished();

                BookListSyncer.getInstance().startFullSync();

                LikeSyncManager.getInstance().sync();

                BookSyncHelper.startSync();

                BookTagSyncer.getInstance().scheduleConfigSync();
            }
        }).start();
    }

    @Override
    public void paymentSuccess() {
        BookUploadManager2.getInstance().restartUploads();
    }
}
