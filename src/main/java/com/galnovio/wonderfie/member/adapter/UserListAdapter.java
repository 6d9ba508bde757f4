/*
 * Adapts a list of users into rows with an avatar, a name and a follow toggle. A row shows as
 * followed when its user's provider value is in followedIds, a set copied from FollowStore at
 * construction and on refreshFollowedIds. The adapter is the click listener for every row's follow
 * button and stores the row's User as that button's tag, so updateFollowButton and onClick find
 * the user through the tag. A click toggles the follow in FollowStore on a new thread, then
 * updates the set and the button on the UI thread.
 */
package com.galnovio.wonderfie.member.adapter;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.util.FileStorage;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiemember.R;

import java.lang.ref.SoftReference;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class UserListAdapter extends BaseAdapter implements View.OnClickListener {
    /**
     * Held softly, so get() returns null once cleared; onClick does nothing in that case.
     */
    private SoftReference<MemberLoginBaseActivity> activityRef;
    /**
     * The caller's list is kept as given; a null list counts as empty in getCount and getItem.
     */
    private List<User> users;

    private ImageDisplayer imageLoader;
    private Drawable defaultPhoto;

    /**
     * A snapshot of the followed numbers. refreshFollowedIds reloads it, and onClick updates it
     * on the UI thread after the toggle completes on a worker thread.
     */
    private Set<String> followedIds;

    public UserListAdapter(MemberLoginBaseActivity activity, List<User> users) {
        activityRef = new SoftReference<MemberLoginBaseActivity>(activity);
        this.users = users;
        defaultPhoto = activity.getResources().getDrawable(R.drawable.basic_ic_user_default_photo);
        imageLoader = new ImageDisplayer(FileStorage.getUserDir(), defaultPhoto, true);
        // Copied into a LinkedHashSet so that contains here and the add and remove in onClick work
        // on a local set rather than on the store.
        followedIds = new LinkedHashSet<>(new FollowStore().listFollowNbrs());
    }

    /**
     * Reads the User from the button's tag, so getView sets the tag before calling this.
     */
    private void updateFollowButton(TextView tvFollow) {
        User tag = (User) tvFollow.getTag();
        if (tag != null) {
            if (followedIds.contains(tag.getProvider())) {
                tvFollow.setText(R.string.wf_follow_ing);
                tvFollow.setTextColor(activityRef.get().getResources().getColor(R.color.user_follow_text_following));
                tvFollow.setBackgroundResource(R.drawable.user_list_btn_follow);
            } else {
                tvFollow.setText(R.string.wf_follow_add);
                tvFollow.setTextColor(activityRef.get().getResources().getColor(R.color.user_follow_text_not_follow));
                tvFollow.setBackgroundResource(R.drawable.user_list_btn_not_follow);
            }
        }

        // The follow button is hidden on the logged-in user's own entry
        int visibility = View.VISIBLE;
        // Logged out, getUserNumber gives "", and the isLoggedIn check keeps the button visible on
        // every row.
        if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNumber().equals(tag.getProvider())) {
            visibility = View.GONE;
        }
        tvFollow.setVisibility(visibility);
    }

    /**
     * Only swaps the set; rows already drawn keep their button state until redrawn, for example
     * after notifyDataSetChanged.
     */
    public void refreshFollowedIds() {
        followedIds = new LinkedHashSet<>(new FollowStore().listFollowNbrs());
    }

    @Override
    public int getCount() {
        if (users != null) {
            return users.size();
        }

        return 0;
    }

    @Override
    public Object getItem(int position) {
        if (users != null) {
            return users.get(position);
        }

        return null;
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        User user = users.get(position);

        View cell;
        UserViewHolder viewHolder;
        // Recycled rows reuse their holder, so the click listener and the 24dp corner radius are
        // set only when a row is first inflated.
        if (convertView != null) {
            cell = convertView;
            viewHolder = (UserViewHolder) cell.getTag();
        } else {
            viewHolder = new UserViewHolder();
            cell = LayoutInflater.from(activityRef.get()).inflate(R.layout.user_item, parent, false);
            viewHolder.photoView = (MyImageView) cell.findViewById(R.id.iv_pic);
            viewHolder.nameView = (TextView) cell.findViewById(R.id.tv_name);
            viewHolder.photoView.setCornerRadius(AppUtils.dpToPixels(activityRef.get(), 24F));
            viewHolder.followButton = (TextView) cell.findViewById(R.id.tv_follow);
            viewHolder.followButton.setOnClickListener(this);
            cell.setTag(viewHolder);
        }

        viewHolder.nameView.setText(user.getDisplayName());

        String userNumber = MemberManager.getInstance().getUserNumber();
        // The user's own entry shows their own avatar. Other entries load by photoUrl, or fall back
        // to an icon chosen by login type.
        if (user.getProvider().equals(userNumber)) {
            MemberHelper.setAvatar(viewHolder.photoView);
        } else {
            String photoUrl = "";
            if (user != null) {
                photoUrl = user.getPhotoUrl();
            }
            // For other users the order is: photoUrl when it is non-empty and a loader exists,
            // else the system icon for special providers, else defaultPhoto.
            if (imageLoader != null && !TextUtils.isEmpty(photoUrl)) {
                imageLoader.displayImageWithCallbacks(photoUrl, viewHolder.photoView, null, null, null);
            } else {
                if (user.isSpecialProvider()) {
                    viewHolder.photoView.setImageResource(R.drawable.basic_ic_user_system_photo);
                } else {
                    viewHolder.photoView.setImageDrawable(defaultPhoto);
                }
            }
        }

        viewHolder.followButton.setTag(user);
        updateFollowButton(viewHolder.followButton);

        return cell;
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_follow) {
            final User tag = (User) v.getTag();
            if (tag != null) {
                final MemberLoginBaseActivity activity = activityRef.get();
                final TextView button = (TextView) v;
                if (activity != null) {
                    // Logged-out clicks start login instead of toggling.
                    if (MemberManager.getInstance().isLoggedIn()) {
                        WFApp.getInstance().showProgress(activity, "", activity.getString(R.string.wf_basic_loading), false);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // Toggles against the store's current state rather than the
                                // button's. isFollowing is read again afterwards, so the button
                                // shows what the store holds even if add or remove did not take.
                                if (new FollowStore().isFollowing(tag.getProvider())) {
                                    new FollowStore().removeFollow(activity, tag.getProvider());
                                } else {
                                    new FollowStore().addFollow(activity, tag.getProvider());
                                }

                                final boolean following = new FollowStore().isFollowing(tag.getProvider());

                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // followedIds changes only here on the UI thread, the same
                                        // thread getView reads it on.
                                        if (following) {
                                            followedIds.add(tag.getProvider());
                                        } else {
                                            followedIds.remove(tag.getProvider());
                                        }
                                        updateFollowButton(button);
                                        WFApp.getInstance().dismissProgress();
                                    }
                                });
                            }
                        }).start();
                    } else {
                        activity.startLogin();
                    }
                }
            }
        }
    }


    private static class UserViewHolder {
        MyImageView photoView;
        TextView nameView;
        TextView followButton;
    }

}
