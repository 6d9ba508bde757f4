/*
 * Builds the shared frame of an incoming chat row: it inflates or reuses the bubble layout, shows
 * the sender's avatar, shows an optional timestamp header and wires a long-press hook. Subclasses
 * implement getView by calling bindBubble first and then filling the container of the returned
 * view with content. The content renderers later read the holder stored as the row's tag through
 * getContainer, so bindBubble must run before them. The caller sets showTime through setShowTime
 * before getView, and it defaults to hidden.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.object.User;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public abstract class BaseInMsgRenderer {

	protected Activity activity;
	protected Msg msg;
	protected User user;
	protected MessageFilter listener;
	protected boolean showTime = false;
	
	public BaseInMsgRenderer(Activity ctx, Msg msg, User user, MessageFilter listener) {
		this.activity = ctx;
		this.msg = msg;
		this.user = user;
		this.listener = listener;
	}
	
	/**
	 * A recycled view is reused by reading its holder from the tag, and a recycled view with no
	 * tag is returned unbound. Each part is null-checked, so a layout without one of the ids skips
	 * that part.
	 */
	protected View bindBubble(int pos, View view, ViewGroup parent) {
		
		InHolder holder = null;
		if (view == null) {
			holder = new InHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.msg_chat_item_in, parent, false);
			holder.dateLayout = (LinearLayout) view.findViewById(R.id.ll_date);
			holder.photo = (ImageView) view.findViewById(R.id.iv_photo);
			holder.dateText = (TextView) view.findViewById(R.id.tv_date);
			holder.container = (ViewGroup) view.findViewById(R.id.rl_chatItemContainer);

			view.setTag(holder);
		} else {
			if (view.getTag() != null) {
				holder = (InHolder) view.getTag();
			}
		}
		
		if (holder != null) {
			if (holder.photo != null) {
				// 用户头像
				if (URLUtil.isNetworkUrl(user.getPhotoUrl())) {
					MsgManager.getInstance().getUserAvatar().displayImage(user.getPhotoUrl(), holder.photo);
				} else {
					if (user.isSpecialProvider()) {
						holder.photo.setImageResource(R.drawable.basic_ic_user_system_photo);
					} else {
						holder.photo.setImageResource(R.drawable.basic_ic_user_default_photo);
					}
				}

				final OnClickListener clickListener =  new OnClickListener() {

					@Override
					public void onClick(View v) {
						if (!user.isSpecialProvider()) {
							// The profile screen is launched by class name, with the user
							// parcelled under "user" inside the PageState's saved state.
							Bundle savedInstanceState = new Bundle();
							savedInstanceState.putParcelable("user", user);

							PageState pageState = new PageState();
							pageState.setSavedState(savedInstanceState);
							((BaseActivity)activity).launchByNameWithParams(pageState, "com.galnovio.wonderfie.book.gui.UserProfileActivity");
						}
					}
				};
				// The listener is set to null for special providers because views are recycled,
				// and without this a row could keep a previous sender's profile click.
				if (user.isSpecialProvider()) {
					holder.photo.setOnClickListener(null);
				} else {
					holder.photo.setOnClickListener(clickListener);
				}
			}
			if (holder.dateText != null) {
				if (showTime) {
					// The 1000L literal makes the product a long, so a seconds value such as
					// 1500000000 becomes 1500000000000 ms without int overflow before formatting.
					holder.dateText.setText(AppUtils.formatDate(msg.getTime() * 1000L, "yyyy-MM-dd HH:mm"));
					holder.dateLayout.setVisibility(View.VISIBLE);
				} else {
					holder.dateLayout.setVisibility(View.GONE);
				}
			}
			if (holder.container != null) {
				// A null filter also clears any old handler left on a recycled row. The long-press
				// result is whatever the filter returns, which tells Android whether the press was
				// consumed.
				if (listener == null) {
					holder.container.setOnLongClickListener(null);
				} else {
					holder.container.setOnLongClickListener(new OnLongClickListener() {
						
						@Override
						public boolean onLongClick(View v) {
							return listener.matches(v, msg);
						}
					});
				}
			}
		}
		
		return view;
	}
	
	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}
	
	public abstract View getView(int pos, View view, ViewGroup parent);

	/**
	 * Extends ItemHolder so content renderers can reach container without knowing the incoming
	 * layout.
	 */
	private static class InHolder extends ItemHolder {
		LinearLayout dateLayout;		
		ImageView photo;
		TextView dateText;
	}
	
}
