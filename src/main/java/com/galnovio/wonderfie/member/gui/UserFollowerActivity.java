/*
 * Lists the followers of the user passed in the "user" extra, in a pull-to-refresh list backed by
 * a FollowerList loader keyed by that user's provider value. Pull-down refresh and load-more each
 * use their own LoadCallback, posted on uiHandler. Refresh clears the shared followers list before
 * adding; load-more appends. Both end in onFollowersLoaded, which sets load-more from the loader.
 * The adapter is built on the first add and reads the same followers list.
 */
package com.galnovio.wonderfie.member.gui;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.adapter.UserListAdapter;
import com.galnovio.wonderfie.member.cache.FollowerList;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.PullToRefreshView;
import com.galnovio.wonderfiemember.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;

import java.util.ArrayList;
import java.util.List;

public class UserFollowerActivity extends MemberLoginBaseActivity {
	private User user;
	private UserListAdapter adapter;
	private ListView listView;
	private List<User> followers = new ArrayList<User>();
	private View emptyView;
	private FollowerList followerLoader;
	private PullToRefreshView refreshView;

	private Handler uiHandler = new Handler();

	@Override
	protected String getPageName() {
		return getString(R.string.wf_follow_follower);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.user_list;
	}

	@Override
	protected void onInitViews(Bundle savedInstanceState) {
		this.user = this.getIntent().getParcelableExtra("user");

		this.followerLoader = new FollowerList(this.user.getProvider());
		this.refreshView = (PullToRefreshView) findViewById(R.id.pr_list);
		this.emptyView = findViewById(R.id.empty);
		// With pauseOnScroll false and pauseOnFling true, image loading pauses only while the list
		// is flinging.
		this.refreshView
				.setOnScrollListener(new PauseOnScrollListener(
						ImageLoader.getInstance(), false, true));
		listView = (ListView) this.findViewById(android.R.id.list);
		// The footer stays hidden until onFollowersLoaded finds that the loader has more pages.
		this.refreshView.hideFooterView();
		this.refreshView
				.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
					@Override
					public void onRefresh(PullToRefreshView view, boolean up) {
						refreshFollowers();
					}

					@Override
					public void onLoadMore(PullToRefreshView view, int newCount) {
						loadMoreFollowers();
					}
				});
		this.listView.setSelection(0);
		this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				User user = (User) parent.getItemAtPosition(position);
				// Tapping your own entry, while logged in and when your user number equals the
				// entry's provider, opens your own profile. Any other entry opens
				// UserProfileActivity by class name, with the user in the saved-state bundle.
				if (MemberManager.getInstance().isLoggedIn() && MemberManager.getInstance().getUserNumber().equals(user.getProvider())) {
					launch(MemberProfileActivity.class);
				} else {
					Bundle bundle = new Bundle();
					PageState state = new PageState();
					state.setSavedState(bundle);

					bundle.putParcelable(
								"user", user);
						launchByNameWithParams(state, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
				}
			}
		});

		// The first refresh is started 200 ms after the views are set up.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				refreshView.startRefresh(true);
			}
		}, 200);
	}

	@Override
	protected String getTitleText() {
		return this.getString(R.string.wf_follow_follower);
	}
	private void loadMoreFollowers() {
		if (this.user != null) {
			this.followerLoader.loadMore(this.loadMoreCallback);
		}
	}

	private void refreshFollowers() {
		if (this.user != null) {
			this.followerLoader.refresh(this.refreshCallback);
		}
	}
	/**
	 * The add and the adapter update share the followers lock, which is also held when the
	 * callbacks clear the list. A null batch adds nothing but still creates or refreshes the
	 * adapter.
	 */
	private void addFollowers(List<User> followers) {
		synchronized (this.followers) {
			if (followers != null) {
				this.followers.addAll(followers);
			}
			if (adapter == null) {
				adapter = new UserListAdapter(UserFollowerActivity.this,
						UserFollowerActivity.this.followers);
				UserFollowerActivity.this.listView.setAdapter(adapter);
			} else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();

		// The image memory cache is cleared each time the screen leaves the foreground.
		ImageDisplayer.clearMemoryCache();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// On return, the adapter rereads the followed ids before redrawing, so follow state
		// changed on other screens shows up.
		if (adapter != null) {
			adapter.refreshFollowedIds();
			adapter.notifyDataSetChanged();
		}
	}

	private void showNetworkError() {
		if (isFinishing()) {
			return;
		}
		Toast.makeText(this, R.string.wf_basic_network_error,
				Toast.LENGTH_SHORT).show();
	}

	

	/**
	 * Both the local and the sync result replace the whole list, so cached entries show first and
	 * are then swapped for server data. The data field keeps the last batch for onFinished.
	 */
	private LoadCallback<User> refreshCallback = new LoadCallback<User>() {
		private List<User> data;

		@Override
		public Handler getHandler() {
			return uiHandler;
		}

		@Override
		public void onLocalLoaded(List<User> item) {
			if (isFinishing()) {
				return;
			}
			this.data = item;
			synchronized (followers) {
				followers.clear();
			}
			addFollowers(item);
		}

		@Override
		public void onSyncLoaded(List<User> items) {
			if (isFinishing()) {
				return;
			}
			this.data = items;
			synchronized (followers) {
				followers.clear();
			}
			addFollowers(items);
			// The empty state is decided only after the sync load. For example, a sync result of
			// zero users hides the list and shows the empty view.
			if (followers.size() == 0) {
				emptyView.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.GONE);
			}else {
				emptyView.setVisibility(View.GONE);
				refreshView.setVisibility(View.VISIBLE);
			}

		}

		@Override
		public void onFinished() {
			onFollowersLoaded(this.data);
			// Only the refresh path ends the pull-to-refresh spinner here.
			refreshView.onRefreshComplete();
		}

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}
	};

	/**
	 * Both the local and the sync batches are appended to the existing entries, and the list is
	 * never cleared on this path.
	 */
	private LoadCallback<User> loadMoreCallback = new LoadCallback<User>() {
		private List<User> data;

		@Override
		public Handler getHandler() {
			return uiHandler;
		}

		@Override
		public void onLocalLoaded(List<User> item) {
			if (isFinishing()) {
				return;
			}
			this.data = item;
			addFollowers(item);
		}

		@Override
		public void onSyncLoaded(List<User> items) {
			if (isFinishing()) {
				return;
			}
			this.data = items;
			addFollowers(items);
		}

		@Override
		public void onFinished() {
			onFollowersLoaded(this.data);
		}

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}
	};

	/**
	 * The adapter is notified again, then load-more is set from the loader's hasMore flag. The
	 * footer is shown only when more pages exist.
	 */
	private void onFollowersLoaded(List<User> items) {
		if (isFinishing()) {
			return;
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}

		boolean canLoadMore = this.followerLoader.getHasMore();
		this.refreshView.setLoadMore(canLoadMore);
		if (canLoadMore) {
			refreshView.showFooterView();
		}
	}
}
