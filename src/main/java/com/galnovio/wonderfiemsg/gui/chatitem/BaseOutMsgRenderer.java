/*
 * Builds the shared frame of an outgoing chat row: the bubble layout, the signed-in member's
 * avatar, an optional timestamp header, a status icon and a long-press hook. Concrete renderers
 * call bindBubble and pass its result to a content renderer, which finds the inner container
 * through the OutHolder tag set here. The avatar comes from MemberManager rather than from a User
 * passed in, and tapping it always opens MemberProfileActivity.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfie.member.MemberManager;
import com.galnovio.wonderfie.member.gui.MemberProfileActivity;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public abstract class BaseOutMsgRenderer {

	protected Activity activity;
	protected Msg msg;
	protected MessageFilter listener;
	protected boolean showTime = false;
	
	public BaseOutMsgRenderer(Activity ctx, Msg msg, MessageFilter listener) {
		this.activity = ctx;
		this.msg = msg;
		this.listener = listener;
	}

	/**
	 * A recycled view is reused only when its tag is an OutHolder. Any other view is returned
	 * unbound, so only views built here get a frame on reuse.
	 */
	protected View bindBubble(int pos, View view, ViewGroup parent) {
		
		OutHolder holder = null;
		if (view == null) {
			holder = new OutHolder();
			view = LayoutInflater.from(activity).inflate(R.layout.msg_chat_item_out, parent, false);
			holder.dateLayout = (LinearLayout) view.findViewById(R.id.ll_date);
			holder.photo = (ImageView) view.findViewById(R.id.iv_photo);
			holder.dateText = (TextView) view.findViewById(R.id.tv_date);
			holder.statusIcon = (ImageView) view.findViewById(R.id.iv_stat);
			holder.container = (ViewGroup) view.findViewById(R.id.rl_chatItemContainer);
			
			view.setTag(holder);
		} else {
			if (view.getTag() != null && view.getTag() instanceof OutHolder) {
				holder = (OutHolder) view.getTag();
			}
		}
		
		if (holder != null) {
			if (holder.photo != null) {
				// 用户头像
				if (URLUtil.isNetworkUrl(MemberManager.getInstance().getPhoto())) {
					MsgManager.getInstance().getUserAvatar().displayImage(MemberManager.getInstance().getPhoto(), holder.photo);
				} else {
					holder.photo.setImageResource(R.drawable.basic_ic_user_default_photo);
				}
				final OnClickListener clickListener =  new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						((BaseActivity)activity).launch(MemberProfileActivity.class);
					}
				};
				holder.photo.setOnClickListener(clickListener);
			}
			if (holder.dateText != null) {
				if (showTime) {
					// As with incoming rows, getTime is taken as seconds and scaled by 1000L to
					// milliseconds as a long before formatting.
					holder.dateText.setText(AppUtils.formatDate(msg.getTime() * 1000L, "yyyy-MM-dd HH:mm"));
					holder.dateLayout.setVisibility(View.VISIBLE);
				} else {
					holder.dateLayout.setVisibility(View.GONE);
				}
			}
			// Visibility is reset to VISIBLE first because the last branch may have hidden the
			// icon on a recycled row. Status 0 shows the wait icon, 9 shows the failed icon, and
			// any other value clears the bitmap and hides the icon.
			if (holder.statusIcon != null) {
				holder.statusIcon.setVisibility(View.VISIBLE);
				if (msg.getStatus() == 0) {
					holder.statusIcon.setImageResource(R.drawable.msg_stat_wait);
				} else if (msg.getStatus() == 9) {
					holder.statusIcon.setImageResource(R.drawable.msg_stat_failed);
				} else {
					holder.statusIcon.setImageBitmap(null);
					holder.statusIcon.setVisibility(View.GONE);
				}
			}
			if (holder.container != null) {
				// A null filter also removes any handler a recycled row still carries from an
				// earlier message.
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
	 * Adds statusIcon to the incoming fields, and as an ItemHolder it exposes container to the
	 * content renderers.
	 */
	private static class OutHolder extends ItemHolder {
		LinearLayout dateLayout;		
		ImageView photo;
		TextView dateText;
		ImageView statusIcon;
	}
}
