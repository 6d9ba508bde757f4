/*
 * Profile screen for a user passed in the "user" extra: it shows the avatar, the name, four counts
 * and follow and chat buttons, and it hosts a UserAlbumFragment. Every onResume first redraws from
 * local stores (FollowStore, MemberCountCache). A worker thread then fetches the user if it isn't
 * cached, refreshes the counts, and syncs follows if that isn't finished yet, posting each change
 * back with runOnUiThread. Toggling a follow also runs off the UI thread behind a progress dialog.
 * Clicks open chat, the like list, the following list or the follower list, passing data in a
 * PageState bundle. The profile counts as the viewer's own when the logged-in user number equals
 * user.getProvider().
 */
package com.galnovio.wonderfie.book.gui;

import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;
import android.widget.Toast;

import com.galnovio.wonderfie.WFApp;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.view.UserPhotoView;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.cache.FollowStore;
import com.galnovio.wonderfie.member.cache.MemberCountCache;
import com.galnovio.wonderfie.member.cache.UserCache;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.UserFollowerActivity;
import com.galnovio.wonderfie.member.gui.UserFollowingActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.member.object.UserStats;
import com.galnovio.wonderfiebook.R;

/**
 * Registered as the click listener for the follow, chat, like, following and follower views;
 * onClick tells them apart by view id.
 */
public class UserProfileActivity extends MemberLoginBaseActivity implements OnClickListener {
	private UserPhotoView avatar;
	private TextView nameView;
	private TextView followButton;
	private View chatButton;
	private User user;
    private TextView albumCountView;
    private TextView likeCountView;
    private TextView followingCountView;
    private TextView followerCountView;
    private View likeButton;
    private View followingButton;
    private View followerButton;

	@Override
	protected String getPageName() {
		return getString(R.string.ga_user_profile);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.user_profile;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		user = getIntent().getParcelableExtra("user");
		avatar = (UserPhotoView) findViewById(R.id.iv_user);
        // The avatar here only displays the picture and doesn't react to taps.
        avatar.setClickable(false);
		nameView = (TextView) findViewById(R.id.tv_name);
		followButton = (TextView) findViewById(R.id.tv_follow);
		chatButton = findViewById(R.id.ll_chat);
        albumCountView = (TextView) findViewById(R.id.tv_album);
        likeCountView = (TextView) findViewById(R.id.tv_like);
        followingCountView = (TextView) findViewById(R.id.tv_following);
        followerCountView = (TextView) findViewById(R.id.tv_follower);

        likeButton = findViewById(R.id.like);
        followingButton = findViewById(R.id.following);
        followerButton = findViewById(R.id.follower);

		followButton.setOnClickListener(this);
		chatButton.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        followingButton.setOnClickListener(this);
        followerButton.setOnClickListener(this);

        // The fragment is added only on first creation; on recreation the fragment manager
        // restores the "user_album" fragment itself, and replacing it would throw away that
        // restored instance.
        if (savedInstanceState == null) {
            UserAlbumFragment fragment = new UserAlbumFragment();

            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(R.id.ll_fragment, fragment, "user_album")
                    .commit();
        }
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_member_user_profile);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, so follow state and counts changed on other screens show up when
		// the user comes back.
		loadUser();
	}
	
	private void updateFollowButtons() {
		// No follow or chat buttons on the current user's own profile
		if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNumber().equals(user.getProvider())) {
			followButton.setVisibility(View.GONE);
			chatButton.setVisibility(View.GONE);
		} else {
			FollowStore followStore = new FollowStore();
			if (followStore.isFollowing(user.getProvider())) {
				followButton.setText(R.string.wf_follow_ing);
				followButton.setBackgroundResource(R.drawable.user_btn_follow);
				chatButton.setVisibility(View.VISIBLE);
			} else {
				followButton.setText(R.string.wf_follow_add);
				followButton.setBackgroundResource(R.drawable.user_btn_not_follow);
				chatButton.setVisibility(View.GONE);
			}
			
			followButton.setVisibility(View.VISIBLE);
		}
	}

	private void refreshCounts() {
        // When no stats are cached, getCount yields null and the four count views keep their
        // previous text.
        UserStats stats = new MemberCountCache().getCount(user.getProvider());
        if (stats != null) {
            albumCountView.setText(String.valueOf(stats.getAlbumCount()));
            followerCountView.setText(String.valueOf(stats.getFollowerCount()));
            followingCountView.setText(String.valueOf(stats.getFollowingCount()));
            likeCountView.setText(String.valueOf(stats.getLikeCount()));
        }
    }
	
	/**
	 * A logged-out viewer is sent to login instead. Otherwise the follow state is read on a worker
	 * thread and the opposite action is taken: following leads to removeFollow, not following to
	 * addFollow. The buttons and counts are then redrawn and the dialog is dismissed on the UI
	 * thread.
	 */
	private void toggleFollow() {
		if (MemberManager.getInstance().isLoggedIn()) {
			WFApp.getInstance().showProgress(this, "", getString(R.string.wf_basic_loading), false);
			
			new Thread(new Runnable() {
				@Override
				public void run() {
					FollowStore followStore = new FollowStore();
					if (followStore.isFollowing(user.getProvider())) {
						followStore = new FollowStore();
						followStore.removeFollow(UserProfileActivity.this, user.getProvider());
					} else {
						followStore = new FollowStore();
						followStore.addFollow(UserProfileActivity.this, user.getProvider());
					}
					
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							updateFollowButtons();
                            refreshCounts();
							WFApp.getInstance().dismissProgress();
						}
					});
				}
			}).start();
		} else {
			startLogin();
		}
	}
	
	private void loadUser() {
		// The cached state is drawn at once, before the worker thread below brings in fresh data.
		avatar.load(user);
		nameView.setText(user.getDisplayName());
		updateFollowButtons();
        refreshCounts();

		new Thread(new Runnable() {
			@Override
			public void run() {
				UserCache userCache = new UserCache();

				// The network fetch runs only when the user isn't in the cache; if it fails, a
				// toast appears on the UI thread.
				if (userCache.getUser(user.getProvider()) == null) {
					if (!userCache.fetchUser(UserProfileActivity.this, user)) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								showNetworkError();
							}
						});
					}
				}

                MemberCountCache cache = new MemberCountCache();

                // The counts are redrawn only when refreshCount returns true.
                if (cache.refreshCount(UserProfileActivity.this, user.getProvider())) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            refreshCounts();
                        }
                    });
                }
				
				// Follows are synced only for a logged-in viewer and only until the store reports
				// the sync finished; a successful sync redraws the follow and chat buttons.
				if (MemberManager.getInstance().isLoggedIn()) {
					FollowStore followStore = new FollowStore();
					if (!followStore.isSyncFinished()) {
						followStore = new FollowStore();
						if (followStore.syncFollows()) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									updateFollowButtons();
								}
							});
						}
					}
				}
			}
		}).start();
	}
	
	private void showNetworkError() {
		if (isFinishing()) {
			return;
		}

		Toast.makeText(UserProfileActivity.this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();

		if (id == R.id.tv_follow) {
            toggleFollow();
        } else if (id == R.id.ll_chat) {
            // Chat opens only for a logged-in viewer looking at another user's profile; otherwise
            // the click does nothing. The target is launched by its class name with the user's
            // provider as "ChatId".
            if (MemberManager.getInstance().isLoggedIn() && !MemberManager.getInstance().getUserNumber().equals(user.getProvider())) {
                PageState pageState = new PageState();
                Bundle data = new Bundle();
                data.putString("ChatId", user.getProvider());
                pageState.setSavedState(data);
                launchByNameWithParams(pageState, "com.galnovio.wonderfiemsg.gui.ChatActivity");
            }
        } else if (id == R.id.like) {
            // The viewer's own likes open BookLikeListActivity without extras; another user's open
            // UserBookLikeListActivity with that user in the bundle.
            if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNumber().equals(user.getProvider())) {
                launch(BookLikeListActivity.class);
            } else {
                PageState pageState = new PageState();
                Bundle data = new Bundle();
                data.putParcelable("user", user);
                pageState.setSavedState(data);
                launchClassWithParams(pageState, UserBookLikeListActivity.class);
            }
        } else if (id == R.id.following) {
            PageState pageState = new PageState();
            Bundle data = new Bundle();
            data.putParcelable("user", user);
            pageState.setSavedState(data);
            launchClassWithParams(pageState, UserFollowingActivity.class);
        } else if (id == R.id.follower) {
            PageState pageState = new PageState();
            Bundle data = new Bundle();
            data.putParcelable("user", user);
            pageState.setSavedState(data);
            launchClassWithParams(pageState, UserFollowerActivity.class);
        }
	}
}
