/* Stand-in for the Facebook Android SDK's com.facebook.share.widget.ShareDialog: show opens the stand-in
   FacebookActivity, which posts under the signed-in account; its result reaches the callback through the
   CallbackManager. */
package com.facebook.share.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookActivity;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.internal.CallbackManagerImpl;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareContent;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhotoContent;

public final class ShareDialog {
    private final Activity activity;
    private final Fragment fragment;

    public ShareDialog(Activity activity) {
        this.activity = activity;
        this.fragment = null;
    }

    public ShareDialog(Fragment fragment) {
        this.activity = null;
        this.fragment = fragment;
    }

    public static boolean canShow(Class<? extends ShareContent> contentType) {
        // Decided by content class alone, while the SDK's answer also depends on what is installed
        // on the device.
        return contentType == SharePhotoContent.class || contentType == ShareLinkContent.class;
    }

    public void registerCallback(CallbackManager callbackManager, final FacebookCallback<Sharer.Result> callback) {
        ((CallbackManagerImpl) callbackManager).registerCallback(CallbackManagerImpl.SHARE_REQUEST_CODE,
                new CallbackManagerImpl.Callback() {
                    @Override
                    public boolean onActivityResult(int resultCode, Intent data) {
                        if (callback == null) return true;
                        if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra(FacebookActivity.EXTRA_POST_ID) != null) {
                            callback.onSuccess(new Sharer.Result(data.getStringExtra(FacebookActivity.EXTRA_POST_ID)));
                        } else if (resultCode == Activity.RESULT_CANCELED) {
                            callback.onCancel();
                        } else {
                            callback.onError(new FacebookException("Share failed"));
                        }
                        return true;
                    }
                });
    }

    public void show(ShareContent content) {
        Context context = activity != null ? activity : fragment.requireContext();
        // Only the content's class name reaches the activity and its link, text or photos are
        // never passed on, unlike the SDK's dialog, which shares that content.
        Intent intent = new Intent(context, FacebookActivity.class)
                .putExtra(FacebookActivity.EXTRA_ACTION, FacebookActivity.ACTION_SHARE)
                .putExtra(FacebookActivity.EXTRA_CONTENT_TYPE, content.getClass().getSimpleName());
        if (activity != null) {
            activity.startActivityForResult(intent, CallbackManagerImpl.SHARE_REQUEST_CODE);
        } else {
            fragment.startActivityForResult(intent, CallbackManagerImpl.SHARE_REQUEST_CODE);
        }
    }
}
