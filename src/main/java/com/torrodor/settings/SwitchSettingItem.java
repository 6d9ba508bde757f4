/*
 * Row with a title and an on/off switch. The row remembers its checked state in its own field, so
 * views created again when the panel rebuilds show the latest value. Each change is passed on to
 * the caller's listener. Rotation and release do nothing.
 */
package com.torrodor.settings;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.torrodor.ui.R;
import com.galnovio.wonderfie.view.SwitchButton;

public class SwitchSettingItem implements SettingItem {
	
	protected String title;
	protected boolean checked;

	private Context context;
	private CompoundButton.OnCheckedChangeListener checkListener;

	private TextView titleView;
	private SwitchButton switchView;

	SwitchSettingItem(Context context, String title, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
		this.context = context;
		this.title = title;
		this.checked = checked;
		this.checkListener = listener;
	}

	@Override
	public View createView(ViewGroup vg) {
		View rootView = LayoutInflater.from(context).inflate(R.layout.gw_setting_item_switch, vg, false);

		// The layout is expected to provide text1 for the title and checkbox for the switch.
		titleView = (TextView) rootView.findViewById(android.R.id.text1);
		titleView.setText(title);

		switchView = (SwitchButton) rootView.findViewById(android.R.id.checkbox);
		// The checked state is applied before the listener is attached, so setting up the view
		// does not report a change.
		switchView.setChecked(checked);
		if (checkListener != null) {
			switchView.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// The field is updated first, so a later createView restores the state the
					// user picked even if the callback fails.
					checked = isChecked;
					if (checkListener != null) {
						checkListener.onCheckedChanged(buttonView, isChecked);
					}
				}
			});
		}

		return rootView;
	}

	@Override
	public void onRotate(int degrees) {

	}

	@Override
	public void release() {

	}

}
