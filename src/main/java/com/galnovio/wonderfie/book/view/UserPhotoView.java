/*
 * Shows a user's avatar as a rounded image and opens a profile screen when it is tapped. load
 * stores the user and picks an image source: the signed-in member's own avatar through
 * MemberHelper, or else the user's photo URL through a shared ImageDisplayer, with a default
 * drawable as the fallback. onClick reads the user that load stored, so a tap does nothing until
 * load has run with a user. The first instance creates the default drawable and the loader, and
 * they are static, so every later instance shares them.
 */
package com.galnovio.wonderfie.book.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import com.galnovio.wonderfie.activity.ActivityStack;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.gui.UserProfileActivity;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.MessageCallback;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiebook.R;

public class UserPhotoView extends MyImageView implements View.OnClickListener {
    /**
     * Loaded from resources by the first constructor call only. It serves both as the fallback
     * image and as the placeholder given to the loader.
     */
    private static Drawable defaultDrawable;
    /**
     * Built lazily with the user directory as its file storage and the default drawable as its
     * placeholder.
     */
    private static ImageDisplayer loader;
    private Context context;
    private User user;

    public UserPhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public UserPhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        // The radius is given in dp and converted to pixels for the current display density.
        this.setCornerRadius(AppUtils.dpToPixels(context, 100.0F));
        if (defaultDrawable == null) {
            defaultDrawable = context.getResources().getDrawable(R.drawable.basic_ic_user_default_photo);
        }

        if (loader == null) {
            loader = new ImageDisplayer(FileStorage.getUserDir(), defaultDrawable, true);
        }
        // The view listens to its own clicks; see onClick.
        this.setOnClickListener(this);
    }

    public void load(User user) {
        load(user, null);
    }

    /**
     * A non-null user must have a non-null provider, because equals is called on it. The callback
     * reaches only the loader on the URL path; the own-avatar and default-drawable paths never
     * call it.
     */
    public void load(User user, MessageCallback callback) {
        this.user = user;
        String memberNo = MemberManager.getInstance().getUserNumber();
        // When the user is the signed-in member, the avatar comes from MemberHelper and the photo
        // URL is ignored.
        if (user != null && user.getProvider().equals(memberNo)) {
            MemberHelper.setAvatar(this);
        } else {
            // The photoUrl field is used as the image url. A null user or an empty one shows the
            // default drawable.
            String url = "";
            if (user != null) {
                url = user.getPhotoUrl();
            }
            if (null != loader && !TextUtils.isEmpty(url)) {
                loader.displayAndDownload(url, this, callback, null);
            } else {
                this.setImageDrawable(defaultDrawable);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // A tap before any load, or after load(null), is ignored.
        if (user == null) {
            return;
        }
        // The profile screen is launched from the topmost activity in the stack; when there is
        // none, the tap is dropped.
        BaseActivity activity = ActivityStack.getInstance().getTop();
        if (activity == null) {
            return;
        }
        String memberNo = MemberManager.getInstance().getUserNumber();
        // This is the same self-check that load uses. The member's own profile opens the member
        // screen with no arguments. Anyone else opens the user profile, with the User passed as a
        // parcelable under "user" inside the PageState's saved state.
        if (user.getProvider().equals(memberNo)) {
            activity.launch(MemberProfileActivity.class);
        } else {
            Bundle extras = new Bundle();
            extras.putParcelable("user", user);
            PageState state = new PageState();
            state.setSavedState(extras);
            activity.launchClassWithParams(state, UserProfileActivity.class);
        }
    }
}
