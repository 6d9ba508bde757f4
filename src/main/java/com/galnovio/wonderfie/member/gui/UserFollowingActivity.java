/*
 * Lists the users followed by the user passed in the intent extra "user", paging through a
 * FollowingList loader built from that user's provider. A pull-to-refresh goes through
 * followingCallback, which empties the shared users list, refills it and switches between the list
 * and the empty view. Loading more goes through loadMoreCallback, which appends to the same list.
 * Both callbacks share the users list and the adapter, which is created on the first append. When
 * loading finishes, the footer and load-more state follow the loader's hasMore flag. A first
 * refresh starts 200 ms after the views are set up.
 */
package com.galnovio.wonderfie.member.gui;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.listener.PauseOnScrollListener;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.callback.LoadCallback;
import com.galnovio.wonderfie.member.adapter.UserListAdapter;
import com.galnovio.wonderfie.member.cache.FollowingList;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.ImageDisplayer;
import com.galnovio.wonderfie.view.PullToRefreshView;
import com.galnovio.wonderfiemember.R;

import java.util.ArrayList;
import java.util.List;

public class UserFollowingActivity extends MemberLoginBaseActivity {

	private View emptyView;
	private ListView listView;
	private User user;
	private UserListAdapter adapter;
	private PullToRefreshView refreshView;

	/**
	 * Both load callbacks hand this handler out through getHandler.
	 */
	private Handler handler = new Handler();

	private FollowingList followingLoader;//关注列表加载管理器

	/**
	 * Backing list given to the adapter; it is changed only while holding its own lock, and the
	 * adapter is notified afterwards.
	 */
	private List<User> users = new ArrayList<User>();


	@Override
	protected String getPageName() {
		return getString(R.string.wf_follow_following);
	}

	@Override
	protected int getLayoutResId() {
		return R.layout.user_list;
	}
	
	@Override
	protected void onInitViews(Bundle savedInstanceState) {

		Intent it = getIntent();
		user = it.getParcelableExtra("user");
		followingLoader = new FollowingList(user.getProvider());
		
		refreshView = (PullToRefreshView) findViewById(R.id.pr_list);
		emptyView = findViewById(R.id.empty);
		refreshView.setOnScrollListener(new PauseOnScrollListener(ImageLoader.getInstance(), false, true));

		listView = (ListView) findViewById(android.R.id.list);

		// The footer stays hidden until a finished load reports further pages.
		refreshView.hideFooterView();

		refreshView.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {

			@Override
			public void onRefresh(PullToRefreshView pullToRefreshView, boolean refreshFlag) {
				refreshUsers();
			}

			@Override
			public void onLoadMore(PullToRefreshView pullToRefreshView,
					int freshMode) {
				loadMoreUsers();
			}
		});



		listView.setSelection(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
									int position, long id) {
				Bundle bundle = new Bundle();
				// Opens the profile of the tapped row's user, passing it under the key "user".
				User user = (User) parent.getItemAtPosition(position);
				PageState pageState = new PageState();
				pageState.setSavedState(bundle);
				bundle.putParcelable("user", user);
				launchByNameWithParams(pageState, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
			}

		});


		// The first refresh is started through the refresh view after a 200 ms delay rather than
		// called directly.
		new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshView.startRefresh(true);
            }
        }, 200);
	}

	@Override
	protected String getTitleText() {
		return getString(R.string.wf_follow_following);
	}


	@Override
	protected void onPause() {
		super.onPause();
		// Drops cached images from memory while the page is not in the foreground.
		ImageDisplayer.clearMemoryCache();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if(adapter != null) {
			// Re-reads the followed ids and redraws the rows when the page returns.
			adapter.refreshFollowedIds();
			adapter.notifyDataSetChanged();
		}
	}
	
	private void loadMoreUsers() {
		if (user != null) {
			followingLoader.loadMore(loadMoreCallback);
		}
	}

	private LoadCallback<User> loadMoreCallback = new LoadCallback<User>() {
		// Holds the last batch delivered; every local and every synced batch is appended to the
		// list.
		private List<User> loadedList;

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}

		@Override
		public void onLocalLoaded(List<User> result) {
			// Results arriving after the activity starts finishing are ignored, so no views are
			// touched.
			if (isFinishing()) {
				return;
			}
			loadedList = result;
			appendUsers(result);
		}

		@Override
		public void onSyncLoaded(List<User> result) {
			if (isFinishing()) {
				return;
			}
			loadedList = result;
			appendUsers(result);
		}

		@Override
		public void onFinished() {
			// Runs after the batches have been delivered and updates the footer from the loader's
			// state.
			showUsers(loadedList);
		}

		@Override
		public Handler getHandler() {
			return handler;
		}
	};
	
	private void showUsers(List<User> loadedUsers) {
		if (isFinishing()) {
			return;
		}
		if(adapter != null) {
			adapter.notifyDataSetChanged();
		}

		// hasMore sets load-more mode and shows the footer, but the footer is never hidden here
		// once it has been shown.
		boolean hasMore = followingLoader.getHasMore();

		refreshView.setLoadMore(hasMore);
		if(hasMore){
			refreshView.showFooterView();
		}
	}

	/**
	 * A null batch adds nothing but still creates and binds the adapter on the first call, so an
	 * empty result leaves an empty list shown.
	 */
	private 	void appendUsers(List<User> loadedUsers) {
		synchronized (users) {
			if (loadedUsers != null) {
				users.addAll(loadedUsers);
			}
			if(adapter == null){
				adapter = new UserListAdapter(UserFollowingActivity.this,users);
				listView.setAdapter(adapter);
			}else {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Shows a network error toast.
	 */
	private void showNetworkError() {
		if (isFinishing()) {
			return;
		}
		Toast.makeText(this, R.string.wf_basic_network_error, Toast.LENGTH_SHORT).show();
	}
	
	private void refreshUsers() {
		if (user != null) {
			followingLoader.refresh(followingCallback);
		}
	}
	
	private LoadCallback<User> followingCallback = new LoadCallback<User>() {
		// Each local or synced result replaces the whole list rather than adding to it.
		private List<User> loadedList;

		@Override
		public void onSyncFailed() {
			showNetworkError();
		}

		@Override
		public void onLocalLoaded(List<User> result) {
			if (isFinishing()) {
				return;
			}
			loadedList = result;
			// Clearing first makes a refresh replace the old contents; if a local and a synced
			// result both arrive, the synced one wins.
			synchronized (users) {
				users.clear();
			}
			appendUsers(result);
		}
		
		@Override
		public void onSyncLoaded(List<User> result) {
			if (isFinishing()) {
				return;
			}
			loadedList = result;
			synchronized (users) {
				users.clear();
			}
			appendUsers(result);
			// Only synced results switch to the empty view; local results never do.
			if(users.size() == 0){
				emptyView.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.GONE);
			}else{
				emptyView.setVisibility(View.GONE);
				refreshView.setVisibility(View.VISIBLE);
			}
		}


		@Override
		public void onFinished() {
			showUsers(loadedList);
			// Ends the pull-to-refresh indicator after the footer state is updated.
			refreshView.onRefreshComplete();
		}
		
		@Override
		public Handler getHandler() {
			return handler;
		}
	};
	
}
