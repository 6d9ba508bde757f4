/*
 * Row with a title, a subtitle and an arrow. The row's fields are the source of its text, and
 * updateViews copies them into the inflated views. A click listener, if set before createView,
 * makes the row tappable and shows the arrow. Subclasses change subtitle and call updateViews to
 * refresh what is shown.
 */
package com.torrodor.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.ui.R;

public class TextSettingItem implements SettingItem {
	
	protected Context context;
	protected String title;
	protected String subtitle;

	private View.OnClickListener clickListener;

	private TextView titleView;
	private TextView subtitleView;
	private ImageView arrowView;

	public TextSettingItem(Context context, String title, String subtitle) {
		this.context = context;
		this.title = title;
		this.subtitle = subtitle;
	}

	@Override
	public View createView(ViewGroup vg) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.gw_setting_item_text, vg, false);

		titleView = (TextView) rootView.findViewById(android.R.id.text1);
		subtitleView = (TextView) rootView.findViewById(android.R.id.text2);
		arrowView = (ImageView) rootView.findViewById(R.id.iv_arrow);
		updateViews();

		// Only a listener set before this call is wired. One set later is still invoked through
		// the wrapper only if an earlier listener caused the wrapper to be attached.
		if (clickListener != null) {
			rootView.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					if (clickListener != null) {
						clickListener.onClick(v);
					}
				}
			});
		}

		return rootView;
	}

	@Override
	public void release() {

	}

	@Override
	public void onRotate(int degrees) {

	}

	public void setClickListener(View.OnClickListener listener) {
		this.clickListener = listener;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * Requires createView to have run first, because the view fields start out null. The arrow
	 * appears only while a click listener is set.
	 */
	public void updateViews() {
		titleView.setText(title);
		subtitleView.setText(subtitle);

		arrowView.setVisibility(clickListener != null? View.VISIBLE : View.GONE);
	}

}
