package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.TextView;

import com.galnovio.emoji.EmojiTextUtils;
import com.galnovio.wonderfie.util.AppUtils;
import com.galnovio.wonderfie.util.IntentUtils;
import com.galnovio.wonderfie.util.TextLinkUtils;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.object.Msg;

public class TextContentRenderer extends BaseContentRenderer {
	
	private MessageFilter listener;
	private int textColor;
	private int linkColor;

	public TextContentRenderer(Activity ctx, Msg msg, MessageFilter listener, int textColor, int linkColor) {
		super(ctx, msg);
		this.listener = listener;
		this.textColor = textColor;
		this.linkColor = linkColor;
	}

	public View bindText(int pos, View view, final ViewGroup parent) {
		ViewGroup container = getContainer(view);
		if (container != null) {
			TextHolder holder = null;
			if (container.getTag() != null && container.getTag() instanceof TextHolder) {
				holder = (TextHolder) container.getTag();
			} else {
				holder = new TextHolder();

				// With attachToRoot set to true, the returned view is the container itself, so the
				// following lookup finds tv_content inside it.
				View text = LayoutInflater.from(activity).inflate(R.layout.msg_item_text, container, true);
				text = text.findViewById(R.id.tv_content);
				if (text != null) {
					holder.text = (TextView) text;
				}
				container.setTag(holder);
			}
			if (holder.text != null) {
				DisplayMetrics dm = new DisplayMetrics();
				activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
				// The width limit is the screen width minus 130 dp. For example, if dpToPixels
				// gives 390 px on a 1080 px screen, the text wraps at 690 px.
				holder.text.setMaxWidth(dm.widthPixels - AppUtils.dpToPixels(activity, 130.0F));
				holder.text.setText(msg.getContent());
				holder.text.setTextColor(textColor);
				
				TextLinkUtils.linkUrlsWithColor(holder.text, linkColor, new TextLinkUtils.LinkClickListener() {

					@Override
					public void onLinkClick(String url) {
						if (!TextUtils.isEmpty(url)) {
							if (URLUtil.isNetworkUrl(url)) {
								IntentUtils.openUrl(activity, url);
							} else {
								if (url.substring(0, 4).equalsIgnoreCase("www.")) {
									IntentUtils.openUrl(activity, "http://" + url);
								} else {
									Uri uri = Uri.parse(url);
									Intent intent = new Intent(Intent.ACTION_VIEW, uri);
									// EXTRA_APPLICATION_ID set to this package name lets a browser
									// reuse one window for links opened from this app.
									intent.putExtra(Browser.EXTRA_APPLICATION_ID, activity.getPackageName());
									activity.startActivity(intent);
								}
							}
						}
					}
				});
				EmojiTextUtils.replaceEmojiInView(holder.text);
				TextLinkUtils.enableLinks(holder.text);
				
				// A null filter clears the handler so a recycled text view does not keep an
				// earlier message's long-press action.
				if (listener == null) {
					holder.text.setOnLongClickListener(null);
				} else {
					holder.text.setOnLongClickListener(new OnLongClickListener() {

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
	
	private static class TextHolder {
		TextView text;
	}

}
