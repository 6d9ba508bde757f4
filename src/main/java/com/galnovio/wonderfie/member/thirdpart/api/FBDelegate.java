/*
 * Wraps the Facebook SDK for member login and for sharing a photo or a link. init must run first:
 * it creates the CallbackManager that every login and share registers with, and it registers
 * defaultLoginCallback with LoginManager once. The host forwards onActivityResult here so the SDK
 * can deliver results. Login results then pass through defaultLoginCallback to whichever caller
 * callback the latest login call stored. Each share method shows a ShareDialog when it can, or
 * else an error dialog that reports a cancel; release unregisters the login callback and stops
 * both trackers.
 */
package com.galnovio.wonderfie.member.thirdpart.api;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.Profile;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.share.Sharer;
import com.facebook.share.model.ShareLinkContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.ShareDialog;
import com.galnovio.wonderfie.dialog.ButtonDialog;
import com.galnovio.wonderfie.util.DeviceUtils;
import com.galnovio.wonderfiemember.R;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class FBDelegate {

    /**
     * The member login requests only the public_profile permission; loginForLive asks for what a
     * Facebook live publishes with.
     */
    private List<String> permissions = Collections.singletonList("public_profile");
    private List<String> livePermissions = Arrays.asList("publish_video", "manage_pages", "publish_pages",
            "publish_to_groups", "groups_access_member_info");
    /**
     * Holds only the latest caller's callback: each login call overwrites it, so an earlier caller
     * whose login has not finished gets no result.
     */
    private FacebookCallback<LoginResult> loginCallback;

    public void init() {
        callbackManager = CallbackManager.Factory.create();

        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                // A null token, as after logout, is ignored, so accessToken keeps the last
                // non-null token.
                if (currentAccessToken != null) {
                    accessToken = currentAccessToken;
                }
            }
        };

        // Seeds the field with the token already present, since the tracker only reports later
        // changes.
        accessToken = AccessToken.getCurrentAccessToken();

        // Its callback does nothing; the tracker is kept so release can stop it.
        profileTracker = new ProfileTracker() {
            @Override
            protected void onCurrentProfileChanged(Profile oldProfile, Profile currentProfile) {
            }
        };

        FBDelegate.this.isLoggedIn();

        // Registered once here; every login overload reuses it and forwards through loginCallback.
        LoginManager.getInstance().registerCallback(callbackManager, defaultLoginCallback);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Needs init to have run, otherwise callbackManager is null and this throws a
        // NullPointerException. Both login and share results arrive only through this call.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The Activity overload delivers the login result to that activity's onActivityResult, which
     * must forward it here.
     */
    public void login(Activity activity, FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
        LoginManager.getInstance().logIn(activity, permissions);
    }

    public void loginForLive(Activity activity, FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
        LoginManager.getInstance().logIn(activity, livePermissions);
    }

    /**
     * The result goes to the fragment's onActivityResult, so the fragment must forward it.
     */
    public void login(Fragment fragment, FacebookCallback<LoginResult> callback) {
        loginCallback = callback;
        LoginManager.getInstance().logIn(fragment, permissions);
    }

    public boolean sharePhoto(Activity activity, Bitmap bitmap, FacebookCallback<Sharer.Result> callback) {
        // Both checks must pass; if the Facebook app is absent or the dialog cannot show photo
        // content, the error dialog appears and false is returned.
        if (isFacebookInstalled(activity) && ShareDialog.canShow(SharePhotoContent.class)) {
            ShareDialog shareDialog = new ShareDialog(activity);
            // Registering on the shared callbackManager means the share result comes back through
            // onActivityResult, like a login result.
            shareDialog.registerCallback(callbackManager, callback);
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(new SharePhoto.Builder().setBitmap(bitmap).build())
                    .build();
            shareDialog.show(content);
            return true;
        } else {
            showShareErrorDialog(activity, callback);
            return false;
        }
    }

    public boolean shareLink(Activity activity, Link link, FacebookCallback<Sharer.Result> callback) {
        if (isFacebookInstalled(activity) && ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(activity);
            shareDialog.registerCallback(callbackManager, callback);
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            // Null Link fields are skipped, so a Link with only a url and title yields content
            // with just those two set.
            if (link.url != null) builder.setContentUrl(Uri.parse(link.url));
            if (link.imageUrl != null) builder.setImageUrl(Uri.parse(link.imageUrl));
            if (link.title != null) builder.setContentTitle(link.title);
            if (link.description != null) builder.setContentDescription(link.description);
            shareDialog.show(builder.build());
            return true;
        } else {
            showShareErrorDialog(activity, callback);
            return false;
        }
    }

    public boolean sharePhoto(Fragment fragment, Bitmap bitmap, FacebookCallback<Sharer.Result> callback) {
        // fragment.getContext() must be non-null, so the fragment must be attached when this is
        // called.
        if (isFacebookInstalled(fragment.getContext()) && ShareDialog.canShow(SharePhotoContent.class)) {
            ShareDialog shareDialog = new ShareDialog(fragment);
            shareDialog.registerCallback(callbackManager, callback);
            SharePhotoContent content = new SharePhotoContent.Builder()
                    .addPhoto(new SharePhoto.Builder().setBitmap(bitmap).build())
                    .build();
            shareDialog.show(content);
            return true;
        } else {
            showShareErrorDialog(fragment.getContext(), callback);
            return false;
        }
    }

    public boolean shareLink(Fragment fragment, Link link, FacebookCallback<Sharer.Result> callback) {
        if (isFacebookInstalled(fragment.getContext()) && ShareDialog.canShow(ShareLinkContent.class)) {
            ShareDialog shareDialog = new ShareDialog(fragment);
            shareDialog.registerCallback(callbackManager, callback);
            ShareLinkContent.Builder builder = new ShareLinkContent.Builder();
            if (link.url != null) builder.setContentUrl(Uri.parse(link.url));
            if (link.imageUrl != null) builder.setImageUrl(Uri.parse(link.imageUrl));
            if (link.title != null) builder.setContentTitle(link.title);
            if (link.description != null) builder.setContentDescription(link.description);
            shareDialog.show(builder.build());
            return true;
        } else {
            showShareErrorDialog(fragment.getContext(), callback);
            return false;
        }
    }

    /**
     * Dismissing the dialog, by OK or otherwise, calls callback.onCancel, so callers get a
     * callback even when the share method returns false; callback must not be null.
     */
    private void showShareErrorDialog(Context context, final FacebookCallback<Sharer.Result> callback) {
        ButtonDialog dialog = new ButtonDialog(context);
        dialog.setMessage(R.string.wf_member_share_fb_error);
        dialog.setPositiveButton(android.R.string.ok, null);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                callback.onCancel();
            }
        });
        dialog.show();
    }

    private boolean isFacebookInstalled(Context context) {
        // Checks for the Facebook app by its package name through DeviceUtils.
        return DeviceUtils.isPackageInstalled(context, "com.facebook.katana");
    }

    public void release() {
        // After this, login results no longer reach defaultLoginCallback; init must run again
        // before the next login.
        LoginManager.getInstance().unregisterCallback(callbackManager);
        accessTokenTracker.stopTracking();
        profileTracker.stopTracking();
    }

    public boolean isLoggedIn() {
        // Reads the SDK's current token rather than the accessToken field, so it reflects a logout
        // at once.
        return AccessToken.isCurrentAccessTokenActive();
    }

    public void logout() {
        // Ends the SDK session only; the accessToken field keeps its old value, since the tracker
        // ignores null tokens.
        LoginManager.getInstance().logOut();
    }

    /**
     * Package-private state set by init and shared by the login, share and release methods.
     */
    CallbackManager callbackManager;
    AccessTokenTracker accessTokenTracker;
    AccessToken accessToken;
    ProfileTracker profileTracker;

    private FacebookCallback<LoginResult> defaultLoginCallback = new FacebookCallback<LoginResult>() {

        @Override
        public void onSuccess(LoginResult loginResult) {
            // Each branch checks for null, so a result that arrives when no login call stored a
            // callback is dropped.
            if (loginCallback != null) loginCallback.onSuccess(loginResult);

        }

        @Override
        public void onCancel() {
            if (loginCallback != null) loginCallback.onCancel();
        }

        @Override
        public void onError(FacebookException e) {
            if (loginCallback != null) loginCallback.onError(e);
        }
    };

    /**
     * Carries the content of a link share; each setter returns this so calls can be chained, and
     * shareLink skips any field left null.
     */
    public static class Link implements Parcelable {
        private String url;
        private String title;
        private String description;
        private String imageUrl;

        public Link() {
        }

        public Link setUrl(String url) {
            this.url = url;
            return this;
        }

        public Link setTitle(String title) {
            this.title = title;
            return this;
        }

        public Link setDescription(String description) {
            this.description = description;
            return this;
        }

        public Link setImageUrl(String imageUrl) {
            this.imageUrl = imageUrl;
            return this;
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // Written in the order url, title, description, imageUrl; the Parcel constructor reads
            // in the same order. Changing one without the other shifts values into the wrong
            // fields.
            dest.writeString(this.url);
            dest.writeString(this.title);
            dest.writeString(this.description);
            dest.writeString(this.imageUrl);
        }

        protected Link(Parcel in) {
            this.url = in.readString();
            this.title = in.readString();
            this.description = in.readString();
            this.imageUrl = in.readString();
        }

        public static final Parcelable.Creator<Link> CREATOR = new Parcelable.Creator<Link>() {
            @Override
            public Link createFromParcel(Parcel source) {
                return new Link(source);
            }

            @Override
            public Link[] newArray(int size) {
                return new Link[size];
            }
        };
    }
}
