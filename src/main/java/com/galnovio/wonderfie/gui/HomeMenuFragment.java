/*
 * Drives the home sidebar. onActivityCreated wires each menu entry to this fragment's onClick,
 * caches the login, mine, avatar and book-notify views, and fills the gift and book-notify rows.
 * onClick maps each view id to an activity to launch. Profile, live videos and feedback go through
 * the host's startLogin when no member is logged in, and each handled click reports one tracking
 * event. Login state is shown by toggling the login and mine views, both in onResume and in the
 * onLogin and onLogout callbacks. Broadcasts for a new member photo, a config update or a book
 * message refresh the avatar, the gift row or the notify dot.
 */
package com.galnovio.wonderfie.gui;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import com.galnovio.wonderfie.api2.AppConfig;
import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.book.cache.BookMessageCache;
import com.galnovio.wonderfie.book.gui.BookExplore2Activity;
import com.galnovio.wonderfie.book.gui.BookListMainActivity;
import com.galnovio.wonderfie.member.MemberHelper;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberLoginBaseActivity;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.member.live.MyLiveActivity;
import com.galnovio.wonderfie.photo.gui.PhotoActivity;
import com.galnovio.wonderfie.source.mag.MagazineTemplateActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.ConfigManager;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.view.MyImageView;
import com.galnovio.wonderfiehome.R;

/**
 * 主页侧边栏。
 * 
 */
public class HomeMenuFragment extends BaseFragment implements View.OnClickListener {

	/**
	 * Set in onActivityCreated; the receivers, login callbacks and onResume below dereference
	 * them, so they rely on that call having run first.
	 */
	private View loginView;
	private View mineView;
	private View bookNotifyView;
	private MyImageView avatarView;

	@Override
	protected int getLayoutResId() {
		return R.layout.home_sidebar;
	}

	/**
	 * Each branch handles one of the three actions registered in addActions; any other action
	 * falls through and is ignored.
	 */
	@Override
	protected void onActionReceived(Context context, Intent intent) {
		final String action = intent.getAction();
		if ("com.galnovio.wonderfie.action.member_updatephoto".equals(action)) {
			// 更新了头像
			avatarView.setTag("");
			loadAvatar();
		} else if ("com.galnovio.wonderfie.action.appconfig.update".equals(action)) {
			// 更新了配置
			updateGift();
		} else if ("com.galnovio.wonderfie.action.book.msg".equals(action)) {
			updateBookNotify();
		}
	}
	
	@Override
	protected void addActions(IntentFilter filter) {
		// These strings must match the ones compared in onActionReceived, or the matching branch
		// there is never reached.
		addActionIfPresent("com.galnovio.wonderfie.action.member_updatephoto", filter);
		addActionIfPresent("com.galnovio.wonderfie.action.appconfig.update", filter);
		addActionIfPresent("com.galnovio.wonderfie.action.book.msg", filter);
	}
	
	@Override
	protected boolean needsLoginReceiver() {
		return true;
	}
	
	@Override
	public void onLogin() {
		loginView.setVisibility(View.GONE);
		mineView.setVisibility(View.VISIBLE);
		loadAvatar();
	}
	
	@Override
	public void onLogout() {
		loginView.setVisibility(View.VISIBLE);
		mineView.setVisibility(View.GONE);
		showSidebarLogo();
		avatarView.setTag("");
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getActivity().findViewById(R.id.iv_home).setOnClickListener(this);
		getActivity().findViewById(R.id.iv_setting).setOnClickListener(this);

		getActivity().findViewById(R.id.tv_bookshelf).setOnClickListener(this);
		getActivity().findViewById(R.id.tv_explore).setOnClickListener(this);
		getActivity().findViewById(R.id.tv_photo).setOnClickListener(this);
		getActivity().findViewById(R.id.tv_live_videos).setOnClickListener(this);

		// The fbPage row is shown and given a click handler only when the fbPage config value is
		// non-empty. Otherwise it is hidden, so its onClick branch cannot be reached.
		if (!TextUtils.isEmpty(ConfigManager.getInstance().getConfig("WonderfieHome", "fbPage"))) {
			getActivity().findViewById(R.id.tv_fb_page).setOnClickListener(this);
			getActivity().findViewById(R.id.ll_fb_page).setVisibility(View.VISIBLE);
		} else {
			getActivity().findViewById(R.id.ll_fb_page).setVisibility(View.GONE);
		}
		getActivity().findViewById(R.id.tv_feedback).setOnClickListener(this);
		getActivity().findViewById(R.id.tv_template).setOnClickListener(this);
		getActivity().findViewById(R.id.rl_login).setOnClickListener(this);

		getActivity().findViewById(R.id.tv_shop).setOnClickListener(this);

		// update member photo
		loginView = getActivity().findViewById(R.id.tv_login);
		mineView = getActivity().findViewById(R.id.tv_mine);
		avatarView = getActivity().findViewById(R.id.iv_user);
		// The 100dp radius is converted to pixels for the screen density before being applied to
		// each corner of the avatar.
		final int radius = AppUtils.dpToPixels(getActivity(), 100f);
		avatarView.setRadii(radius, radius, radius, radius);
		avatarView.setOnClickListener(this);

		// Looked up in the fragment's own view, while the other rows are found through the host
		// activity.
		bookNotifyView = getView().findViewById(R.id.view_book_notify);

		// Both rows are filled once here; later changes arrive through the broadcasts handled in
		// onActionReceived.
		updateGift();
		updateBookNotify();
	}

	private void updateBookNotify() {
		// The dot is visible exactly when isAlbumFlagCleared returns true, and hidden otherwise.
		if (BookMessageCache.isAlbumFlagCleared()) {
			bookNotifyView.setVisibility(View.VISIBLE);
		} else {
			bookNotifyView.setVisibility(View.GONE);
		}
	}

	private void updateGift() {
		// Each call re-reads the event URL; an empty or missing URL hides both the gift divider
		// and the gift row.
		final String url = AppConfig.getInstance().getEventUrl();
		if (!TextUtils.isEmpty(url)) {
			getActivity().findViewById(R.id.view_gift).setVisibility(View.VISIBLE);
			final View giftView = getActivity().findViewById(R.id.tv_gift);
			giftView.setVisibility(View.VISIBLE);
			// The listener captures this call's url, so a later config update installs a new
			// listener carrying the new URL.
			giftView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// GiftActivity receives the URL under the "url" key of the PageState's saved
					// bundle.
					Bundle savedState = new Bundle();
					savedState.putString("url", url);
					PageState state = new PageState();
					state.setSavedState(savedState);
					launchClassWithParams(state, GiftActivity.class);
					trackEventById(R.string.ga_home_gift);
				}
			});
		} else {
			getActivity().findViewById(R.id.view_gift).setVisibility(View.GONE);
			getActivity().findViewById(R.id.tv_gift).setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(View v) {
		// Every branch that does not return assigns gaLabel, so exactly one event is tracked per
		// handled click. The home button and unknown ids return without tracking.
		final int id = v.getId();
		int gaLabel;
		// The login casts here require the host to extend MemberLoginBaseActivity, and the home
		// button requires it to be a HomeActivity.
		if (id == R.id.iv_user || id == R.id.rl_login) {
			// 个人中心或登录
			if (MemberManager.getInstance().isLoggedIn()) {
				launch(MemberProfileActivity.class);
				gaLabel = R.string.ga_member_profile;
			} else {
				((MemberLoginBaseActivity)getActivity()).startLogin();
				gaLabel = R.string.ga_member_login;
			}
		} else if (id == R.id.iv_home) {
			((HomeActivity)getActivity()).closeDrawer();
			return;
		} else if (id == R.id.tv_explore) {
			launch(BookExplore2Activity.class);
			gaLabel = R.string.ga_bookbasic_bookexplore;
		} else if (id == R.id.tv_photo) {
			launch(PhotoActivity.class);
			gaLabel = R.string.ga_photo;
		} else if (id == R.id.tv_live_videos) {
			// Live videos and feedback, like the profile entry, need a logged-in member; otherwise
			// the login flow starts and is tracked as a login event.
			if (MemberManager.getInstance().isLoggedIn()) {
				launch(MyLiveActivity.class);
				gaLabel = R.string.ga_live_record;
			} else {
				((MemberLoginBaseActivity)getActivity()).startLogin();
				gaLabel = R.string.ga_member_login;
			}
		} else if (id == R.id.tv_fb_page) {
			// Opens whatever URL the fbPage config holds at the moment of the click.
			IntentUtils.openUrl(getActivity(), ConfigManager.getInstance().getConfig("WonderfieHome", "fbPage"));
			gaLabel = R.string.ga_home_fb_page;
		} else if (id == R.id.tv_feedback) {
			if (MemberManager.getInstance().isLoggedIn()) {
				launch(FeedBackActivity.class);
				gaLabel = R.string.ga_home_feedback;
			} else {
				((MemberLoginBaseActivity)getActivity()).startLogin();
				gaLabel = R.string.ga_member_login;
			}
		} else if (id == R.id.iv_setting) {
			// 设置界面
			launch(SettingActivity.class);
			gaLabel = R.string.ga_home_setting;
		} else if (id == R.id.tv_bookshelf) {
			launch(BookListMainActivity.class);
			gaLabel = R.string.ga_bookbasic_bookshelf;
		} else if (id == R.id.tv_template) {
			launch(MagazineTemplateActivity.class);
			gaLabel = R.string.ga_template_magazine;
		} else if (id == R.id.tv_shop) {
			launch(ShopActivity.class);
			gaLabel = R.string.ga_bookbasic_shop;
		} else {
			return;
		}

		// 发送统计信息
		trackEventById(gaLabel);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Login may change while the fragment is paused, so the login and mine views are
		// re-derived from MemberManager on every resume.
		if (MemberManager.getInstance().isLoggedIn()) {
			// 已经登录
			loginView.setVisibility(View.GONE);
			mineView.setVisibility(View.VISIBLE);
			loadAvatar();
		} else {
			loginView.setVisibility(View.VISIBLE);
			mineView.setVisibility(View.GONE);
			// When logged out, the avatar view shows the sidebar logo instead of a member photo.
			showSidebarLogo();
		}
	}

	private void showSidebarLogo() {
		avatarView.setImageResource(R.drawable.home_sidebar_logo);
	}

	private void loadAvatar() {
		MemberHelper.setDefaultAvatarIfEmpty(avatarView);
	}
}
