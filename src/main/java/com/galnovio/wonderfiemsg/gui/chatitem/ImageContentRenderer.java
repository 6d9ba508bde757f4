/*
 * Fills a bubble's container with an image message. It inflates the image layout into the
 * container once, picks a local file or a network URL for both the full image and the thumbnail,
 * displays one of them, and wires tap-to-view and long-press. It depends on bindBubble having
 * tagged the row with an ItemHolder. It keeps its own ImageHolder on the container's tag so that
 * later binds reuse the inflated ImageView.
 */
package com.galnovio.wonderfiemsg.gui.chatitem;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.galnovio.wonderfie.async.PageState;
import com.galnovio.wonderfie.gui.BaseActivity;
import com.galnovio.wonderfiemsg.MsgManager;
import com.galnovio.wonderfiemsg.R;
import com.galnovio.wonderfiemsg.gui.MessageFilter;
import com.galnovio.wonderfiemsg.gui.ViewImageActivity;
import com.galnovio.wonderfiemsg.object.Msg;

import java.io.File;

public class ImageContentRenderer extends BaseContentRenderer{
	
	private MessageFilter listener;

	public ImageContentRenderer(Activity ctx, Msg msg, MessageFilter listener) {
		super(ctx, msg);
		this.listener = listener;
	}

	/**
	 * A null container leaves the view untouched, and the row view passed in is returned in every
	 * case.
	 */
	public View bindImage(int pos, View view, ViewGroup parent) {
		
		ViewGroup container = getContainer(view);
		if (container != null) {
			ImageHolder holder = null;
			if (container.getTag() != null && container.getTag() instanceof ImageHolder) {
				holder = (ImageHolder) container.getTag();
			} else {
				holder = new ImageHolder();
				
				// With attachToRoot set to true, inflate adds the layout to the container and
				// returns the container, so findViewById searches it for the image view.
				View image = LayoutInflater.from(activity).inflate(R.layout.msg_item_image, container, true).findViewById(R.id.iv_image);
				if (image != null) {
					holder.image = (ImageView) image;
				}
				container.setTag(holder);
			}
			
			if (holder.image != null) {
				String imagePath = msg.getImagePath();
				String thumbPath = msg.getThumbnailPath();
				// prefer local files, fall back to network URLs
				String imageSource = imagePath;
				String thumbSource = thumbPath;
				// Each source resolves on its own: an existing local file wins, then a network
				// URL, then null. For example, a missing local thumbnail with a thumbnail URL
				// takes the URL, while imageSource can still be a local path.
				if (TextUtils.isEmpty(imagePath) || !new File(imagePath).isFile()) {
					if (URLUtil.isNetworkUrl(msg.getImageUrl())) {
						imageSource = msg.getImageUrl();
					} else {
						imageSource = null;
					}
				}
				if (TextUtils.isEmpty(thumbPath) || !new File(thumbPath).isFile()) {
					if (URLUtil.isNetworkUrl(msg.getThumbnailUrl())) {
						thumbSource = msg.getThumbnailUrl();
					} else {
						thumbSource = null;
					}
				}
				
				// The thumbnail is shown when there is one. Without it the full image is loaded,
				// and with neither a placeholder drawable is set.
				if (thumbSource == null) {
					if (imageSource != null) {
						MsgManager.getInstance().getSelfAvatar().displayImage(imageSource, holder.image);
					} else {
						holder.image.setImageDrawable(MsgManager.getInstance().getPlaceholder());
					}
				} else {
					MsgManager.getInstance().getSelfAvatar().displayImage(thumbSource, holder.image);
				}
				
				final String imageSrc = imageSource;
				final String thumbSrc = thumbSource;
				// Tapping is disabled when there is no full-image source. Otherwise
				// ViewImageActivity opens with both sources, and thumbSrc may be null.
				if (imageSource == null) {
					holder.image.setOnClickListener(null);
				} else {
					holder.image.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View arg0) {
							PageState pageState = new PageState();
							pageState.setSavedState(ViewImageActivity.buildArguments(imageSrc, thumbSrc));
							((BaseActivity)activity).launchClassWithParams(pageState, ViewImageActivity.class);
							
							// The transition override comes right after the launch so that zoom_in
							// replaces the default opening animation.
							activity.overridePendingTransition(R.anim.zoom_in, R.anim.slide_static);
						}
					});
				}
				
				if (listener == null) {
					holder.image.setOnLongClickListener(null);
				} else {
					holder.image.setOnLongClickListener(new OnLongClickListener() {
						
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
	
	private static class ImageHolder {		
		ImageView image;
	}

}
